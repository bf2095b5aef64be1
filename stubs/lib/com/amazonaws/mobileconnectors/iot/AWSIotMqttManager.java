// Stand-in for the AWS IoT Device SDK for Android (com.amazonaws.mobileconnectors.iot): the MQTT
// client, over Eclipse Paho to the endpoint given ("host:port", plain TCP, e.g. the stand-in
// cloud's broker). Status and message callbacks arrive on Paho's thread.
package com.amazonaws.mobileconnectors.iot;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;

public class AWSIotMqttManager {
    private final String clientId;
    private final String endpoint;
    private int keepAlive = 300;
    private AWSIotMqttLastWillAndTestament lastWill;
    private MqttAsyncClient client;

    public AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    public void setKeepAlive(int seconds) {
        keepAlive = seconds;
    }

    public void setMqttLastWillAndTestament(AWSIotMqttLastWillAndTestament lwt) {
        lastWill = lwt;
    }

    public void connect(KeyStore keyStore, final AWSIotMqttClientStatusCallback statusCallback) {
        if (keyStore == null) throw new IllegalArgumentException("keyStore is null");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setKeepAliveInterval(keepAlive);
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        if (lastWill != null) {
            options.setWill(lastWill.topic, lastWill.message.getBytes(StandardCharsets.UTF_8), lastWill.qos.asInt(), false);
        }
        try {
            // The connection is plain TCP to the endpoint exactly as given, and the keystore is
            // checked only for null. The SDK's AWSIotMqttManager instead opens a TLS connection
            // that authenticates with the client certificate in that keystore.
            client = new MqttAsyncClient("tcp://" + endpoint, clientId, new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connected, null);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, cause);
                    statusCallback.onStatusChanged(AWSIotMqttClientStatus.Reconnecting, cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connecting, null);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, e);
                }
            });
        } catch (MqttException e) {
            statusCallback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, e);
        }
    }

    public void subscribeToTopic(String topic, AWSIotMqttQos qos, final AWSIotMqttNewMessageCallback callback) {
        try {
            client.subscribe(topic, qos.asInt(), null, null, (t, message) -> callback.onMessageArrived(t, message.getPayload()));
        } catch (MqttException e) {
            throw new IllegalStateException("Subscribe failed", e);
        }
    }

    public void publishString(String message, String topic, AWSIotMqttQos qos) {
        try {
            // While the client is not connected, Paho's publish fails and this throws
            // IllegalStateException. The SDK by default queues publishes made while it is
            // reconnecting and sends them once connected.
            client.publish(topic, message.getBytes(StandardCharsets.UTF_8), qos.asInt(), false);
        } catch (MqttException e) {
            throw new IllegalStateException("Publish failed", e);
        }
    }

    public void publishString(String message, String topic, AWSIotMqttQos qos,
                              final AWSIotMqttMessageDeliveryCallback callback, final Object userData) {
        try {
            client.publish(topic, message.getBytes(StandardCharsets.UTF_8), qos.asInt(), false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    callback.statusChanged(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success, userData);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    callback.statusChanged(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Fail, userData);
                }
            });
        } catch (MqttException e) {
            throw new IllegalStateException("Publish failed", e);
        }
    }

    public boolean disconnect() {
        try {
            client.disconnectForcibly(0, 1000, client.isConnected());
            client.close(true);
            return true;
        } catch (MqttException e) {
            throw new IllegalStateException("Disconnect failed", e);
        }
    }
}
