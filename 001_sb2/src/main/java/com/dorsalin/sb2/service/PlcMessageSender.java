package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.entity.program.MotionCommand;

/**
 * Generates and sends messages to the PLC
 */
public interface PlcMessageSender {

    /**
     * Sends switch mode command to the PLC
     */
    void sendSwitchModeCommand(ProcessControlService.PlcMode mode);

    /**
     * Sends motion command to the PLC
     */
    void sendMotionCommand(MotionCommand motionCommand, Transport transport);

    /**
     * Commands rectifier to change to the specified setpoints
     */
    void sendRectifierCommand(int rectifierId, int cycleTime, RectifierProfile.Type type, float setPoint);

    /**
     * Sends destination notification
     *
     * @param value    true - is destination, false - is not
     */
    void sendDestinationNotification(int position, boolean value);

}
