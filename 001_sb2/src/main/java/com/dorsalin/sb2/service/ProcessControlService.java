package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.message.UpdateContainerMessage;
import com.dorsalin.sb2.message.UpdateSchemeMessage;
import com.dorsalin.sb2.repository.dto.SessionReport;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/**
 * Controls technological process flow
 */
public interface ProcessControlService {

    /**
     * Available working modes
     */
    enum Mode {UNKNOWN, AUTOMATIC, SEMIAUTOMATIC, MANUAL, PAUSED, PLC, STOPPED}

    /**
     * Enumirates possible mode switches
     */
    EnumMap<Mode, EnumSet<Mode>> possibleModeSwitches = new EnumMap<>(Mode.class) {
        // The table is an anonymous subclass of EnumMap, which is serializable, so it declares its
        // own serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            // Each entry lists the modes reachable from the key mode in one switch. UNKNOWN and
            // PLC appear only as keys, never as targets, so no switch in this table leads into
            // them.
            put(Mode.UNKNOWN, EnumSet.of(Mode.MANUAL, Mode.STOPPED));
            // STOPPED leads only to MANUAL, so work resumes as STOPPED -> MANUAL -> AUTOMATIC or
            // SEMIAUTOMATIC.
            put(Mode.STOPPED, EnumSet.of(Mode.MANUAL));
            // From PLC, as from UNKNOWN, the only ways out are MANUAL or STOPPED.
            put(Mode.PLC, EnumSet.of(Mode.MANUAL, Mode.STOPPED));
            // MANUAL cannot go straight to PAUSED; pausing needs one of the automatic modes first.
            put(Mode.MANUAL, EnumSet.of(Mode.AUTOMATIC, Mode.SEMIAUTOMATIC, Mode.STOPPED));
            // PAUSED cannot return to MANUAL in one step; the path is PAUSED -> STOPPED -> MANUAL.
            put(Mode.PAUSED, EnumSet.of(Mode.AUTOMATIC, Mode.SEMIAUTOMATIC, Mode.STOPPED));
            // SEMIAUTOMATIC and AUTOMATIC switch to each other and to PAUSED, but reach MANUAL
            // only through STOPPED.
            put(Mode.SEMIAUTOMATIC, EnumSet.of(Mode.AUTOMATIC, Mode.PAUSED, Mode.STOPPED));
            // Every mode except STOPPED itself can switch to STOPPED.
            put(Mode.AUTOMATIC, EnumSet.of(Mode.SEMIAUTOMATIC, Mode.PAUSED, Mode.STOPPED));
        }
    };

    /**
     * Current mode + some additional parameters
     */
    class Status {

        /**
         * All fields are final and set only in the constructor. A Status is therefore a fixed
         * snapshot and does not follow later mode changes.
         */
        private final Mode mode;
        private final int programs, commands;
        private final Date lastFinishTime;

        public Mode getMode() {
            return mode;
        }

        public int getPrograms() {
            return programs;
        }

        public int getCommands() {
            return commands;
        }

        public Date getLastFinishTime() {
            return lastFinishTime;
        }

        public Status(final Mode mode, final int programs, final int commands, final Date lastFinishTime) {
            this.mode = mode;
            this.programs = programs;
            this.commands = commands;
            this.lastFinishTime = lastFinishTime;
        }

    }

    /**
     * PLC mode
     */
    enum PlcMode {EMSTOP, PLC, SB2}

    /**
     * Returns current process mode
     */
    Mode getMode();

    /**
     * Returns current process state
     */
    Status getCurrentStatus();

    /**
     * Returns request log id
     */
    int getRequestLogId();

    /**
     * Returns specified request log file
     */
    File getRequestLogFile(final int id);

    /**
     * Switches mode
     */
    void switchMode(final Mode mode);

    /**
     * Processes incoming plc mode message
     */
    void processPlcModeMessage(PlcMode plcMode);

    /**
     * Processes PLC transport state change messages
     */
    void processTransportStateMessage(Transport.Type type, int number, boolean load, boolean finished, int position);

    /**
     * Processes flying transport event
     */
    void processTransportEventMessage(Transport.Type type, int number, int position);

    /**
     * Processes PLC position state change
     */
    void processPositionStateMessage(int position, int value);

    /**
     * Sends transport to the specified position
     */
    void sendTransportToPosition(int transportId, int position);

    /**
     * Sends take transport command
     */
    void sendTransportTake(int transportId);

    /**
     * Sends put transport command
     */
    void sendTransportPut(int transportId);

    /**
     * Lock container for processing at the specified position
     */
    void sendContainerToPosition(int containerId, int position);

    /**
     * Notifies that unloading was finished for the current container
     *
     * @param containerId  container
     * @param wasProcessed true if container was from current program or the one needed system cleanup
     */
    void finishUnloading(int containerId, boolean wasProcessed);

    void moveToUnloading(int containerId);

    /**
     * Cancels loading of the task container from the specified position
     *
     * @param containerId container
     * @return container that was canceled
     */
    Container cancelContainerLoading(int containerId);

    /**
     * Cancels starting loading of the container from the specified position
     *
     * @param containerId container
     * @return container that was canceled
     */
    Container cancelContainerStarting(int containerId);

    /**
     * Processes container deletion
     *
     * @param container container
     */
    void onContainerDeleted(Container container);

    /**
     * Notifies system about container updates
     *
     * @param container updated container
     */
    void onContainerUpdated(Container container);

    /**
     * Sends container to the specified load position
     *
     * @param id       container
     * @param position position
     */
    void sendContainerToLoad(int id, int position);

    /**
     * Starts container processing from the current position, container should be already locked at this position
     */
    void sendContainerToWork(Container container);

    /**
     * Tries to send container (specified by id) to the processing
     */
    void sendContainerToWork(int containerId);

    /**
     * Creates all scheme update messages
     */
    List<UpdateSchemeMessage> getInitialSchemeMessages();

    /**
     * Tries to lock and prepare specified container for processing
     */
    void lockContainer(int containerId);

    /**
     * Releases container from the lock
     */
    void unlockContainer(int containerId);

    /**
     * Returns all possible move positions for the given program position
     */
    Collection<Integer> getPossibleMovePositions(int containerId);

    /**
     * Creates container update message
     */
    UpdateContainerMessage createUpdateContainerMessage(Container container);

    /**
     * Updates container current step
     */
    void changeContainerStep(int cId, int step);

    /**
     * Returns current session report
     */
    SessionReport getSessionReport();

}
