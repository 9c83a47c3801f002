/*
 * Declares the channel through which services push process status, scheme updates, container
 * changes and bath telemetry to websocket subscribers.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.message.UpdateSchemeMessage;

public interface WebSocketBroadcast {
    void sendStatus(ProcessControlService.Status status);

    void sendSchemeUpdate(UpdateSchemeMessage... messages);

    void sendContainerAdd(Container container);

    void sendContainerRemove(Container container);

    void sendContainerModify(Container container);

    void sendTelemetry(TelemetryMessageProcessor.BathTelemetry bathTelemetry);
}
