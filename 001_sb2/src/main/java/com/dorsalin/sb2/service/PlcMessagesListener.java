/*
 * Subscribes at startup to every topic under sb2/plc/state/ and sb2/plc/event/ and turns each
 * message into a call on the process control service or the telemetry processor. State messages
 * are routed by the topic text after the prefix: mode, telemetry, transport state or position
 * state. Event messages are acted on only for AO position reports. Each handler catches and logs
 * its own errors, so one malformed message does not stop the ones after it.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.device.Transport;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Listener for plc messages
 */
@Service
public class PlcMessagesListener {

    private static final Logger log = LoggerFactory.getLogger(PlcMessagesListener.class);

    private static final String stateTopicPrefix = "sb2/plc/state/";
    private static final String eventTopicPrefix = "sb2/plc/event/";

    /**
     * Transport numbers and positions have as many digits as the sender writes. find() searches
     * the whole topic, not just its start.
     */
    private static final Pattern pTransportState = Pattern.compile("(AO|TR)([0-9]+)"),
            pPositionState = Pattern.compile("P([0-9]+)");

    @Inject
    private MqttConnectionHolder connectionHolder;

    @Inject
    private ProcessControlService processControlService;

    @Inject
    private TelemetryMessageProcessor telemetryMessageProcessor;

    @PostConstruct
    public void init() throws MqttException {
        // The "#" wildcard matches every subtopic under the prefix, however deep.
        connectionHolder.subscribe(stateTopicPrefix + "#", this::processStateMessage);
        connectionHolder.subscribe(eventTopicPrefix + "#", this::processEventMessage);
    }

    protected void processTransportStateMessage(Transport.Type type, int number, String message) {

        // parse message
        boolean load = false, finished = false;
        int position = 0;
        // Example: "load=1;finished=0;pos=5" gives load true, finished false and position 5.
        // Unknown keys are ignored, and missing keys keep false and 0. A part without "=" makes
        // pair[1] throw, and processStateMessage catches that.
        for (String kv : message.split(";")) {
            String[] pair = kv.split("=");
            if (pair[0].equals("load")) {
                load = pair[1].equals("1");
            } else if (pair[0].equals("finished")) {
                finished = pair[1].equals("1");
            } else if (pair[0].equals("pos")) {
                position = Integer.parseInt(pair[1]);
            }
        }

        // call service
        processControlService.processTransportStateMessage(type, number, load, finished, position);

    }

    protected void processStateMessage(String topic, MqttMessage message) {
        String payload = new String(message.getPayload());
        try {
            String deviceCode = topic.substring(stateTopicPrefix.length());
            log.info("New state message got from device {}: {}", deviceCode, payload);

            // check for mode message
            if (deviceCode.equals("mode")) {
                // The payload is a PlcMode ordinal, e.g. "1" means PLC; an index outside the enum
                // throws and is logged.
                processControlService.processPlcModeMessage(ProcessControlService.PlcMode.values()[Integer.parseInt(payload)]);
                return;
            }

            // check for telemetry message
            if (deviceCode.equals("telemetry")) {
                telemetryMessageProcessor.processMessage(payload);
                return;
            }

            // The pattern is matched against the full topic. Both the transport check and the
            // position check run, so a topic that matches both reaches both handlers; e.g.
            // sb2/plc/state/TR2 becomes TRANSFER number 2.
            Matcher m = pTransportState.matcher(topic);
            if (m.find()) {
                Transport.Type type = m.group(1).equals("AO") ? Transport.Type.AO : Transport.Type.TRANSFER;
                int number = Integer.parseInt(m.group(2));
                processTransportStateMessage(type, number, payload);
            }

            m = pPositionState.matcher(topic);
            // Example: topic sb2/plc/state/P7 with payload "3" reports value 3 for position 7.
            if (m.find()) {
                processControlService.processPositionStateMessage(Integer.parseInt(m.group(1)), Integer.parseInt(payload));
            }

        } catch (Exception e) {
            log.error("Message processing error (topic: {}, payload: {})", topic, payload, e);
        }
    }

    protected void processEventMessage(String topic, MqttMessage message) {
        String payload = new String(message.getPayload());
        log.info("New event message got from topic {}: {}", topic, payload);
        try {
            String topicSuffix = topic.substring(eventTopicPrefix.length());
            // Example: topic sb2/plc/event/AO2 with payload "pos=14" reports AO transport 2 at
            // position 14. Any other event is logged and ignored.
            if (topicSuffix.startsWith("AO") && payload.startsWith("pos=")) {
                int pos = Integer.parseInt(payload.substring(4));
				processControlService.processTransportEventMessage(Transport.Type.AO, Integer.parseInt(topicSuffix.substring(2)), pos);
            }
        } catch (Exception e) {
            log.error("Message processing error (topic: {}, payload: {})", topic, payload, e);
        }
    }

}
