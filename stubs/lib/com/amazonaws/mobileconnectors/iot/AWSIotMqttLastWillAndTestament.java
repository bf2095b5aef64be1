// Stand-in for the AWS IoT Device SDK for Android (com.amazonaws.mobileconnectors.iot): the last
// will that the broker publishes when the client drops.
package com.amazonaws.mobileconnectors.iot;

public class AWSIotMqttLastWillAndTestament {
    final String topic;
    final String message;
    final AWSIotMqttQos qos;

    public AWSIotMqttLastWillAndTestament(String topic, String message, AWSIotMqttQos qos) {
        this.topic = topic;
        this.message = message;
        this.qos = qos;
    }
}
