/*
 * Declares loading PlayerData from a TelemetryMessageProcessor and describing one Container as
 * PlayerData.ContainerInfo.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.TelemetryMessageProcessor;

public interface PlayerDataFactory {

    PlayerData loadPlayerData(TelemetryMessageProcessor telemetryMessageProcessor);

    PlayerData.ContainerInfo describeContainer(Container container);

}
