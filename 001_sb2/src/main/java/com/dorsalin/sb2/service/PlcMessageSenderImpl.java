/*
 * Builds text payloads and publishes them over the shared MQTT client to topics under
 * sb2/plc/cmd/, all at QoS 0 and not retained. Mode and motion commands log a failure and return,
 * while rectifier commands and destination notifications throw BusinessLogicException instead.
 * Only rectifier commands are stored in the command log, and only after a successful publish. Move
 * commands to non-AO transports address a line that is looked up from the target position and
 * cached.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.telemetry.CommandLog;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.repository.CommandLogRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.service.timeprovider.TimeProvider;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class PlcMessageSenderImpl implements PlcMessageSender {

    private static final Logger log = LoggerFactory.getLogger(PlcMessageSenderImpl.class);

    static final String cmdTopicPrefix = "sb2/plc/cmd/";

    @Inject
    private MqttConnectionHolder connectionHolder;

    @Inject
    private PositionRepository positionRepository;

    @Inject
    private CommandLogRepository commandLogRepository;

    @Inject
    private TimeProvider timeProvider;

    @Inject
    private SystemPropertiesService systemPropertiesService;

    /**
     * Maps a position id to its line; it is filled on first use and never cleared. A position
     * missing from the repository makes get() throw, and sendMotionCommand catches and logs that.
     */
    private Map<Integer, Integer> positionLines = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void sendSwitchModeCommand(ProcessControlService.PlcMode mode) {
        // The mode goes out as its enum ordinal, e.g. SB2 gives "2", so reordering PlcMode changes
        // the values the PLC receives.
        String payload = Integer.toString(mode.ordinal());
        try {
            connectionHolder.getClient().publish(cmdTopicPrefix + "mode", payload.getBytes(), 0,
                    false);
        } catch (Exception e) {
            log.error("Cannot send message", e);
        }
    }

    private Integer getLine(int position) {
        return positionLines.computeIfAbsent(position, pos -> positionRepository.findById(position).get().getLine());
    }

    @Override
    public void sendMotionCommand(MotionCommand mc, Transport transport) {
        try {
            // Example: AO transport number 3 gives the prefix sb2/plc/cmd/AO3/, and every other
            // transport type uses TR.
            String topic = cmdTopicPrefix + (transport.getType() == Transport.Type.AO ? "AO" : "TR") + transport.getNumber() + "/";
            String payload;
            if (mc.isMotionCommand()) {
                topic += "move";
                // AO transports receive the target position itself, other transports the line of
                // that position.
                payload = Integer.toString(transport.getType() == Transport.Type.AO ? mc.getTargetPosition() : getLine(mc.getTargetPosition()));
            } else {
                if (mc.isTakeCommand()) {
                    topic += "take";
                    int delayFactor = systemPropertiesService.getProperties().getSuspensionTakeDelayFactor();
                    // The payload is delay divided by the factor using integer division, then the
                    // container id; e.g. delay 25, factor 10 and container 7 give "2;7", and a
                    // factor of 0 sends 0 instead of dividing.
                    payload = (delayFactor == 0 ? 0 : mc.getDelay() / delayFactor) + ";" + mc.getProgram().getContainer().getId();
                } else {
                    topic += "put";
                    // A put command carries the start position.
                    payload = Integer.toString(mc.getStartPosition());
                }
            }
            log.info("Sending message to topic {} : {}", topic, payload);
            connectionHolder.getClient().publish(topic, payload.getBytes(), 0, false);
        } catch (Exception e) {
            log.error("Cannot send message {}", mc, e);
        }
    }

    @Override
    public void sendRectifierCommand(int rId, int time, RectifierProfile.Type type, float value) {

        // format: rectifier type, setpoint, duration
        String payload = String.format(Locale.US, "%d;%.1f;%d", type.ordinal(), value, time);
        // Example: rectifier 4, type ordinal 1, setpoint 12.5 and time 60 give topic
        // sb2/plc/cmd/VP4 and payload "1;12.5;60"; Locale.US keeps the decimal point a dot.
        String topic = cmdTopicPrefix + "VP" + rId;

        log.info("Sending message to topic {} : {}", topic, payload);

        try {
            connectionHolder.getClient().publish(topic, payload.getBytes(), 0, false);
        } catch (Exception e) {
            // Throwing here skips the command log, so only published commands are recorded.
            throw new BusinessLogicException("Cannot send rectifier command", e);
        }

        // log command
        commandLogRepository.save(CommandLog.create(timeProvider.currentDate(), topic, payload));

    }

    @Override
    public void sendDestinationNotification(int position, boolean value) {
        String payload = value ? "1" : "0";
        // Example: position 12 with value true publishes "1" to sb2/plc/cmd/notify/P12.
        String topic = cmdTopicPrefix + "notify/P" + position;
        log.info("Sending message to topic {} : {}", topic, payload);
        try {
            connectionHolder.getClient().publish(topic, payload.getBytes(), 0, false);
        } catch (Exception e) {
            throw new BusinessLogicException("Cannot send notification command", e);
        }
    }
}
