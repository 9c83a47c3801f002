package com.dorsalin.sb2.service;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Holds MQTT connection
 */
public interface MqttConnectionHolder {

    /**
     * Returns MQTT client
     */
    IMqttClient getClient();

    /**
     * Subscribes to specified topic with the specified message listener
     *
     * @param topicFilter     topic filter
     * @param messageListener incoming message listener
     */
    void subscribe(String topicFilter, IMqttMessageListener messageListener) throws MqttException;

}
