/*
 * Picks one process command per active container as its safepoint and splits the command queue
 * around it. findSafepointMap gets each container's candidates from getContainerSafepoints, aligns
 * them on a common edge time, and stores the chosen one per container together with the start
 * time. The other queries read that stored map, so findSafepointMap must run before them. Queued
 * commands before a container's safepoint idx are treated as committed: they feed the transport
 * positions and the resource reservation. getRestQueue returns the remaining commands, and
 * getContinueProgramMap gives the time at which each program resumes.
 */
package com.dorsalin.sb2.algorithm;

import com.dorsalin.sb2.entity.program.Command;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.pg.ResourceReservationMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SafepointExtractor extends CommandQueueExplorer {

    /** We will lock a processing process until the program finish.
     *  It may take a long time if it's an "infinite loop" program. */
    static int maxPossibleTime = 360_000_000;

    /**
     * Commands now running on positions, copied at construction; getContainerSafepoints takes a
     * container's running command from here as an immediate candidate.
     */
    private final List<ProcessCommand> processingPositionCommands;
    /**
     * Running motions, copied at construction; their targets are applied before any queued motion
     * when transport positions are computed.
     */
    private final List<MotionCommand> processingMotionCommands;
    /**
     * Held by reference, not copied. BY_PROCESS commands on these positions never become
     * safepoints, and motions that target them reserve only the transport.
     */
    private final Set<Integer> transferPositions;

    /* Local session state */
    private Map<Integer, Safepoint> safepointMap;
    private long startTime;

    public SafepointExtractor(List<Command> commandQueue, Collection<ProcessCommand> processingPositionCommands,
                              Collection<MotionCommand> processingMotionCommands, Set<Integer> transferPositions) {
        super(commandQueue);
        this.processingPositionCommands = new ArrayList<>(processingPositionCommands);
        this.processingMotionCommands = new ArrayList<>(processingMotionCommands);
        this.transferPositions = transferPositions;
    }

    /**
     * Returns candidates in list order: first the running command (idx null, time startTime), if
     * it finishes no earlier than startTime and its program is BY_PROCESS or started after
     * startTime. Then comes every queued BY_PROCESS command of the container that is not on a
     * transfer position. For other program types a single candidate is kept and moved to the
     * latest matching queued command.
     */
    public List<Safepoint> getContainerSafepoints(int containerId, long startTime) {
        List<Safepoint> result = new ArrayList<>();

        ProcessCommand processingCommand = processingPositionCommands.stream()
                .filter(pc -> pc.getProgram().getContainer().getId() == containerId)
                .findAny()
                .orElse(null);

        if (processingCommand != null
                && processingCommand.getFinishTime().getTime() >= startTime
                && (processingCommand.getProgram().getType() == Program.Type.BY_PROCESS
                    || processingCommand.getProgram().getStartDate().getTime() > startTime)) {
            result.add(new Safepoint(null, startTime, processingCommand));
        }

        // Counts every queue entry, not only this container's, so idx values index the shared
        // queue that the other methods compare against.
        int idx = 0;
        Safepoint fullProgramProcess = null;

        for (Command cmd: queue) {
            if (cmd instanceof ProcessCommand pc) {
                if (pc.getProgram().getContainer().getId() == containerId
                        && pc.getFinishTime().getTime() >= startTime) {
                    if (pc.getProgram().getType() == Program.Type.BY_PROCESS) {
                        if (!transferPositions.contains(pc.getPosition())) {
                            // The time is clamped to startTime: a command that started at 800 with
                            // startTime 1000 yields 1000.
                            result.add(new Safepoint(idx, Math.max(startTime, pc.getStartTime().getTime()), pc));
                        }
                    }

                    else if (fullProgramProcess == null) {
                        fullProgramProcess = new Safepoint(idx, Math.max(startTime, pc.getStartTime().getTime()), pc);
                        result.add(fullProgramProcess);
                    }

                    else {
                        // The one non-BY_PROCESS candidate is updated in place, so it keeps its
                        // slot in the list but ends on the container's last matching process
                        // command.
                        fullProgramProcess.idx = idx;
                        fullProgramProcess.time = Math.max(startTime, pc.getStartTime().getTime());
                        fullProgramProcess.processCommand = pc;
                    }
                }
            }

            ++idx;
        }

        return result;
    }

    /**
     * The edge time is the latest of the containers' first candidates. Each container then takes
     * its latest candidate not after the edge. Example: first candidates 100 and 250 give edge
     * 250, so a container with 100, 200, 300 picks 200 and the other picks 250.
     */
    public void findSafepointMap(long startTime, Collection<Integer> activeContainers) {
        this.startTime = startTime;

        if (activeContainers.size() == 0) {
            safepointMap = Map.of();
            return;
        }

        Map<Integer, List<Safepoint>> safepoints = new HashMap<>();

        for (Integer cId: activeContainers) {
            safepoints.put(cId, getContainerSafepoints(cId, startTime));
        }

        // Removing through the live values view drops containers that have no candidate, so later
        // lookups return null for them.
        safepoints.values()
                .removeIf(list -> list.size() == 0);

        if (safepoints.size() == 0) {
            safepointMap = Map.of();
            return;
        }

        // Sorting in descending order and taking the first gives the maximum; the list is
        // non-empty here after the check above.
        long edgeTime = safepoints.values().stream()
                .map(spl -> spl.get(0))
                .sorted((sp1, sp2) -> Long.compare(sp2.getTime(), sp1.getTime()))
                .findFirst().get()
                .getTime();

        safepointMap = new HashMap<>();

        for (Map.Entry<Integer, List<Safepoint>> e: safepoints.entrySet()) {
            Safepoint edge = e.getValue().stream()
                    .filter(sp -> sp.getTime() <= edgeTime)
                    .sorted((sp1, sp2) -> Long.compare(sp2.getTime(), sp1.getTime()))
                    .findFirst()
                    .get();

            safepointMap.put(e.getKey(), edge);
        }
    }

    /**
     * Transport positions at the safepoints. Running motions are applied first, then the queued
     * motions that stay before their container's safepoint idx, as getRestQueue keeps them. Later
     * queue entries overwrite earlier ones.
     */
    public Map<Integer, Integer> getSafepointTransportPositions(Map<Integer, Integer> initialPositions) {
        Map<Integer, Integer> result = new HashMap<>(initialPositions);

        for (MotionCommand mc: processingMotionCommands) {
            if (mc.isMotionCommand()) {
                result.put(mc.getTransport(), mc.getTargetPosition());
            }
        }

        int idx = 0;

        for (Command cmd: queue) {
            if (cmd instanceof MotionCommand mc && mc.isMotionCommand()) {
                Safepoint sp = safepointMap.get(mc.getProgram().getContainer().getId());
                // A container with no safepoint or with a null idx contributes no queued motions;
                // the running motions applied above still count.
                if (sp != null && sp.idx != null && sp.idx > idx) {
                    result.put(mc.getTransport(), mc.getTargetPosition());
                }
            }

            ++idx;
        }

        return result;

    }

    /**
     * Keeps the commands at or after their container's safepoint idx, plus every command of a
     * container whose safepoint is missing or has a null idx; this is the complement of the idx >
     * position test used elsewhere. The index counts entries of the list passed in, while the
     * safepoint idx values come from this object's queue.
     */
    public List<Command> getRestQueue (List<Command> queue) {

        ArrayList<Command> result = new ArrayList<>();
        int idx = 0;

        for (Command cmd: queue) {

            Safepoint sp = safepointMap.get(cmd.getProgram().getContainer().getId());

            if (sp == null || sp.idx == null || sp.idx <= idx) {
                result.add(cmd);
            }

            ++idx;
        }

        return result;
    }

    /**
     * Create reservation for command if it is queued to start at <b>from</b>
     * (null means: as soon as possible, which currently as far as the command is processing)
     */
    protected ResourceReservationMap createReservation(Command cmd, Long from) {
        long fromTime;
        int length;

        if (from == null) {
            fromTime = cmd.getStartTime().getTime();
            length = (int) cmd.getProcessTime();
        }
        else {
            fromTime = from;
            // With an explicit start, the length runs to the command's planned end: start 1000,
            // process time 500 and from 1200 give 300 from 1200.
            length = (int) (cmd.getProcessTime() + cmd.getStartTime().getTime() - from);
        }

        ResourceReservationMap res = new ResourceReservationMap(
                cmd.getProgram() != null ? cmd.getProgram().getContainer().getId() : null);

        if (cmd instanceof ProcessCommand pc) {
            res.addPositionReservation(pc.getPosition(), fromTime, length);
        }

        else if (cmd instanceof MotionCommand mc) {
            res.addTransportReservation(mc.getTransport(), fromTime, length);

            // Motions whose target is a transfer position reserve only the transport. Otherwise a
            // command with isMotionCommand false holds its start position and space, and a motion
            // reserves the space from start to target.
            if (!transferPositions.contains(mc.getTargetPosition())) {
                if (!mc.isMotionCommand()) {
                    res.addPositionReservation(mc.getStartPosition(), fromTime, length);
                    res.addSpaceReservation(mc.getStartPosition(), fromTime, length);
                }

                else {
                    res.addSpaceReservations(mc.getStartPosition(), mc.getTargetPosition(), fromTime, length);
                }
            }
        }

        return res;
    }

    /**
     * First reserves each safepoint's position from startTime, then adds reservations from
     * startTime for every queued command that lies before its container's safepoint idx.
     */
    public ResourceReservationMap getSafepointResourceReservation() {
        ResourceReservationMap rrm = new ResourceReservationMap();

        for (Safepoint sp: safepointMap.values()) {
            ProcessCommand pc = sp.getProcessCommand();
            Program p = pc.getProgram();

            // On the program's target position, a BY_PROCESS command is held until it finishes and
            // other types for maxPossibleTime. Elsewhere, a command with a PA index is held until
            // it finishes and any other only until the safepoint time; with startTime 1000 and
            // finish 4000 the length is 3000.
            if (Objects.equals(pc.getPosition(), p.getTargetPosition())) {
                if (p.getType() == Program.Type.BY_PROCESS) {
                    rrm.addPositionReservation(pc.getPosition(), startTime, (int) (pc.getFinishTime().getTime() - startTime));
                }
                else {
                    rrm.addPositionReservation(pc.getPosition(), startTime, maxPossibleTime);
                }
            }

            else if (pc.getPaIndex() != null) {
                rrm.addPositionReservation(pc.getPosition(), startTime, (int) (pc.getFinishTime().getTime() - startTime));
            }

            else {
                rrm.addPositionReservation(pc.getPosition(), startTime, (int) (sp.getTime() - startTime));
            }
        }

        int idx = 0;

        for (Command cmd: queue) {
            Safepoint sp = safepointMap.get(cmd.getProgram().getContainer().getId());

            if (sp != null && sp.idx != null && sp.idx > idx) {
                rrm.add(createReservation(cmd, startTime));
            }

            idx++;
        }

        return rrm;
    }

    /**
     * Maps each safepoint's program id to the time it continues: the safepoint time, or the
     * command's finish time when it has a PA index.
     */
    public Map<Integer, Date> getContinueProgramMap() {
        HashMap<Integer, Date> result = new HashMap<>();

        for (Safepoint sp: safepointMap.values()) {

            ProcessCommand pc = sp.getProcessCommand();

            if (pc.getPaIndex() == null) {
                result.put(pc.getProgram().getId(), new Date(sp.getTime()));
            }

            else {
                result.put(pc.getProgram().getId(), pc.getFinishTime());
            }
        }

        return result;
    }

    /**
     * Return TRUE if there might be an action (motion or process) by the cmd, parameter, which execution depends on
     * planning changes in the container's program after Safepoint.
     */
    public boolean afterSafepoint(Command cmd) {
        Safepoint sp = safepointMap.get(cmd.getProgram().getContainer().getId());

        // A container with no safepoint treats every command as after it.
        if (sp == null) {
            return true;
        }

        // A process command that starts exactly at the safepoint time counts as before it; any
        // other command that starts then counts as after.
        if (cmd instanceof ProcessCommand) {
            return sp.getTime() < cmd.getStartTime().getTime();
        }

        return sp.getTime() <= cmd.getStartTime().getTime();
    }

    /**
     * Inner class bound to its extractor; the extractor reaches the private fields directly, which
     * is how getContainerSafepoints moves a candidate.
     */
    public class Safepoint {
        @Override
        public String toString() {
            return "SafepointExtractor.Safepoint(idx=" + idx + ", time=" + getTime() + ", processCommand=" + getProcessCommand() + ")";
        }

        /**
         *  Index means an inclusive execution limit. Commands located before the idx must be performed before
         *  the saveguard switch. For process commands the saveguard switches precisely after the program finishes.
         *  So in a process command can not be located on the limit. On the other hand, motion commands which process
         *  position equals to the safepoint limit must be performed before the process is finished. In this sense,
         *  it comes before the saveguard switch.
         *
         *  Null means: leave the saveguard mode as soon as possible (if it is not active, sandbox mode)
         */
        private Integer idx;

        /**
         * Epoch milliseconds, comparable with Date.getTime, and never earlier than the startTime
         * it was built with.
         */
        private long time;

        public long getTime() {
            return time;
        }

        private ProcessCommand processCommand;

        public ProcessCommand getProcessCommand() {
            return processCommand;
        }

        public Safepoint(final Integer idx, final long time, final ProcessCommand processCommand) {
            this.idx = idx;
            this.time = time;
            this.processCommand = processCommand;
        }
    }

    /**
     * Null until findSafepointMap has run.
     */
    public Map<Integer, Safepoint> getSafepointMap() {
        return safepointMap;
    }

    public long getStartTime() {
        return startTime;
    }
}
