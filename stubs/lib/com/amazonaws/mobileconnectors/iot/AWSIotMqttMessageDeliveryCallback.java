// Stand-in for the AWS IoT Device SDK's delivery callback (see AWSIotMqttManager): told once
// whether a message given to publishString was sent.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttMessageDeliveryCallback {

    enum MessageDeliveryStatus {
        Success,
        Fail
    }

    void statusChanged(MessageDeliveryStatus status, Object userData);
}
