/*
 * Opens one MQTT client at startup from the configured server URL, client name and optional
 * credentials, and hands it to other services for publishing and subscribing. The client keeps
 * in-flight state only in memory and runs its work on the shared scheduled executor. It is
 * disconnected and closed on shutdown.
 */
package com.dorsalin.sb2.service;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
class MqttConnectionHolderImpl implements MqttConnectionHolder {

    private static final Logger log = LoggerFactory.getLogger(MqttConnectionHolderImpl.class);

    private MqttClient client;

    @Value("${mqtt.clientName}")
    private String mqttClientName;

    @Value("${mqtt.serverUrl}")
    private String mqttServerUrl;

    @Value("${mqtt.user:}")
    private String mqttUser;

    @Value("${mqtt.password:}")
    private String mqttPassword;

    @Inject
    private ScheduledExecutorService executorService;

    @PostConstruct
    public void init() throws MqttException {
        log.info("Initializing MQTT connection...");
        // A failing connect throws MqttException out of init, so the bean fails to start instead
        // of running without a client.
        client = new MqttClient(mqttServerUrl, mqttClientName, new MemoryPersistence(), executorService);
        MqttConnectOptions options = new MqttConnectOptions();
        // Reconnects are automatic, and an initial connect attempt gives up after 10 seconds.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setConnectionTimeout(10);
        // The empty-string defaults in the placeholders mean that, when nothing is configured, no
        // user name or password is sent.
        if (mqttUser != null && !mqttUser.isEmpty()) {
            options.setUserName(mqttUser);
        }
        if (mqttPassword != null && !mqttPassword.isEmpty()) {
            options.setPassword(mqttPassword.toCharArray());
        }
        client.connect(options);
        log.info("MQTT connection successfully initialized");
    }

    @PreDestroy
    public void destroy() throws MqttException {

        log.info("Destroying MQTT connection...");

        // Disconnects before close(true), the order the client requires for a connected client;
        // a failed disconnect still closes it.
        try {
            client.disconnect();
        } finally {
            client.close(true);
        }

        log.info("MQTT connection closed");

    }

    @Override
    public void subscribe(String topicFilter, IMqttMessageListener messageListener) throws MqttException {
        // Goes through getClient, which returns null until init has run.
        getClient().subscribe(topicFilter, messageListener);
    }

    @Override
    public MqttClient getClient() {
        return client;
    }

}
