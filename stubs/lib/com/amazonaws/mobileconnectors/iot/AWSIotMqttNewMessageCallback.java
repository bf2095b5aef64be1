// Stand-in for the AWS IoT Device SDK for Android (com.amazonaws.mobileconnectors.iot): message
// callback of AWSIotMqttManager.subscribeToTopic.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
