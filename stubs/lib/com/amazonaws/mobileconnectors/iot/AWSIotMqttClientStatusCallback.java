// Stand-in for the AWS IoT Device SDK for Android (com.amazonaws.mobileconnectors.iot): connection
// status callback of AWSIotMqttManager.connect.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttClientStatusCallback {

    enum AWSIotMqttClientStatus { Connecting, Connected, ConnectionLost, Reconnecting }

    void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable);
}
