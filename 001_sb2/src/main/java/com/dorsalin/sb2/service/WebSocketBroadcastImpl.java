/*
 * Sends each event to its own fixed topic through Spring's SimpMessageSendingOperations, which
 * converts the payload and delivers it to subscribers. Containers are described by
 * PlayerDataFactory for add and modify events, while a removal builds its ContainerInfo directly
 * from the container. The sending operations and the factory are supplied once through the
 * constructor.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.message.UpdateSchemeMessage;
import com.dorsalin.sb2.service.positions.PlayerData;
import com.dorsalin.sb2.service.positions.PlayerDataFactory;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.stereotype.Service;

@Service
class WebSocketBroadcastImpl implements WebSocketBroadcast {

    private static final Logger log = LoggerFactory.getLogger(WebSocketBroadcastImpl.class);

    private final SimpMessageSendingOperations sendingOperations;

    private final PlayerDataFactory playerDataFactory;

    /**
     * Synchronized, so status broadcasts from this instance go out one at a time; the log line
     * tolerates a null status and sends it as is.
     */
    public synchronized void sendStatus(final ProcessControlService.Status status) {
        log.info("broadcast status: {}", status == null ? null : status.getMode());
        this.sendingOperations.convertAndSend("/topic/status", status);
    }

    public void sendSchemeUpdate(final UpdateSchemeMessage... messages) {
        // Each non-null message is sent separately to the scheme topic, and null entries are
        // skipped.
        for (UpdateSchemeMessage message : messages) {
            if (message != null) {
                this.sendingOperations.convertAndSend("/topic/scheme", message);
            }
        }
    }

    @Override
    public void sendContainerAdd(final Container container) {
        PlayerData.ContainerInfo info = playerDataFactory.describeContainer(container);
        this.sendingOperations.convertAndSend("/topic/containers/add", info);
    }

    @Override
    public void sendContainerModify(Container container) {
        PlayerData.ContainerInfo info = playerDataFactory.describeContainer(container);
        this.sendingOperations.convertAndSend("/topic/containers/modify", info);
    }

    @Override
    public void sendContainerRemove(final Container container) {
        // Builds the info straight from the container without going through playerDataFactory.
        PlayerData.ContainerInfo info = new PlayerData.ContainerInfo(container);
        this.sendingOperations.convertAndSend("/topic/containers/remove", info);
    }

    @Override
    public void sendTelemetry(TelemetryMessageProcessor.BathTelemetry bathTelemetry) {
        // Sends the same BathTelemetry object that the processor keeps updating in its maps.
        this.sendingOperations.convertAndSend("/topic/telemetry", bathTelemetry);
    }

    @Inject
    public WebSocketBroadcastImpl(final SimpMessageSendingOperations sendingOperations, final PlayerDataFactory playerDataFactory) {
        this.sendingOperations = sendingOperations;
        this.playerDataFactory = playerDataFactory;
    }
}
