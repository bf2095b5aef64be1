// Stand-in for the AWS IoT Device SDK for Android (com.amazonaws.mobileconnectors.iot): MQTT QoS.
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0(0), QOS1(1);

    private final int value;

    AWSIotMqttQos(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
