package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.CurrentDensity;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.program.CheckDestinationCommand;
import com.dorsalin.sb2.entity.program.ContainerProcessGraph;
import com.dorsalin.sb2.entity.program.ContainerProcessGraphNode;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.pg.MotionDataProvider;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.CurrentDensityRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.TransportRepository;

import jakarta.inject.Inject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Builds the graph of candidate positions for a container program: a root at the position the plan
 * starts from, one set of alternatives per remaining process action, and a finish position at the
 * end. Moves that one transport cannot make go through intermediate positions (AO handovers and
 * transfer ends). Times in the graph are milliseconds; durations, delays and lock times in the
 * settings are seconds.
 */
@Service
class ContainerProcessGraphGeneratorImpl implements ContainerProcessGraphGenerator {

    private static final Logger log = LoggerFactory.getLogger(ContainerProcessGraphGeneratorImpl.class);

    @Inject
    private PositionRepository positionRepository;

    @Inject
    private TransportRepository transportRepository;

    @Inject
    private ContainerRepository containerRepository;

    @Inject
    private CurrentDensityRepository currentDensityRepository;

    @Inject
    private SystemPropertiesService systemPropertiesService;

    @Inject
    private MotionDataProvider motionDataProvider;

    /**
     * One move of a route: the transport that makes it and the position where it puts the
     * container. A null transport means the container stays where it is.
     */
    private record Hop(Integer transport, int position) {
    }

    /**
     * The line as one graph sees it: its positions, its enabled transports and the positions it
     * must not send the container to.
     */
    private class Line {
        private final Map<Integer, Position> positions = new LinkedHashMap<>();
        private final List<Transport> transports;
        private final Container.Type containerType;
        private final Set<Integer> except;

        Line(Container.Type containerType, Set<Integer> except) {
            positionRepository.findAllByOrderById().forEach(p -> positions.put(p.getId(), p));
            this.transports = transportRepository.findAllByOrderById().stream().filter(Transport::isEnabled).toList();
            this.containerType = containerType;
            this.except = except == null ? Set.of() : except;
        }

        /**
         * Position the container may be put on: enabled, not locked by a person, not excluded and
         * made for its container type.
         */
        boolean usable(Position p) {
            return p.isEnabled() && !p.isHumanLock() && !except.contains(p.getId()) && fitsContainerType(p, containerType);
        }

        /**
         * Usable positions of the given type, in id order; the position the container stands on
         * counts even when it is excluded.
         */
        List<Position> candidates(Integer typeId, int current) {
            return positions.values().stream()
                    .filter(p -> p.getType() != null && typeId != null && p.getType().getId() == typeId)
                    .filter(p -> p.getId() == current || usable(p))
                    .toList();
        }

        private boolean inRange(Transport t, int position) {
            return (t.getMinPosition() == null || position >= t.getMinPosition())
                    && (t.getMaxPosition() == null || position <= t.getMaxPosition());
        }

        /**
         * Fewest moves from one position to another: an AO reaches every position within its range,
         * a transfer goes between its two ends. Empty when both are the same, a single move without
         * transport from position 0 (a container not on the line yet), null when there is no route.
         */
        List<Hop> route(int from, int to) {
            if (from == to) {
                return List.of();
            }
            if (from == 0) {
                return List.of(new Hop(null, to));
            }
            Map<Integer, Hop> cameBy = new HashMap<>();
            Map<Integer, Integer> cameFrom = new HashMap<>();
            Deque<Integer> queue = new ArrayDeque<>();
            queue.add(from);
            cameFrom.put(from, null);
            while (!queue.isEmpty() && !cameFrom.containsKey(to)) {
                int p = queue.poll();
                for (Transport t : transports) {
                    List<Integer> reachable = new ArrayList<>();
                    if (t.getType() == Transport.Type.AO && inRange(t, p)) {
                        positions.keySet().stream().filter(q -> inRange(t, q)).forEach(reachable::add);
                    } else if (t.getType() == Transport.Type.TRANSFER && t.getMinPosition() != null && t.getMaxPosition() != null) {
                        if (p == t.getMinPosition()) {
                            reachable.add(t.getMaxPosition());
                        } else if (p == t.getMaxPosition()) {
                            reachable.add(t.getMinPosition());
                        }
                    }
                    for (int q : reachable) {
                        Position position = positions.get(q);
                        // Positions on the way must take the container; the target is checked by the
                        // caller.
                        if (cameFrom.containsKey(q) || position == null || (q != to && !usable(position))) {
                            continue;
                        }
                        cameFrom.put(q, p);
                        cameBy.put(q, new Hop(t.getId(), q));
                        queue.add(q);
                    }
                }
            }
            if (!cameFrom.containsKey(to)) {
                return null;
            }
            List<Hop> route = new ArrayList<>();
            for (Integer q = to; cameBy.containsKey(q); q = cameFrom.get(q)) {
                route.add(cameBy.get(q));
            }
            Collections.reverse(route);
            return route;
        }
    }

    /**
     * Builds the nodes after the root for one program. Alternatives are shared between branches
     * that reach the same position at the same action.
     */
    private class Builder {
        private final Line line;
        private final Program program;
        private final List<ProcessAction> actions;
        private final Map<String, ContainerProcessGraphNode[]> built = new HashMap<>();

        Builder(Line line, Program program, List<ProcessAction> actions) {
            this.line = line;
            this.program = program;
            this.actions = actions;
        }

        /**
         * Puts the moves that bring the container from the previous position in front of the given
         * node, which carries the step. The first move takes the container with the run-off time of
         * the step it leaves. Returns the first node, or null when the node's position cannot be
         * reached.
         */
        ContainerProcessGraphNode chain(int previous, int runoff, ContainerProcessGraphNode last) {
            List<Hop> route = line.route(previous, last.getPosition());
            if (route == null) {
                return null;
            }
            if (route.isEmpty()) {
                return last;
            }
            last.setTransport(route.get(route.size() - 1).transport());
            last.setRunoffTime(route.size() == 1 ? runoff : 0);
            ContainerProcessGraphNode next = last;
            for (int i = route.size() - 2; i >= 0; i--) {
                ContainerProcessGraphNode hop = node(route.get(i).transport(), route.get(i).position(), null, 0, 0);
                hop.setRunoffTime(i == 0 ? runoff : 0);
                hop.setNextSteps(new ContainerProcessGraphNode[]{next});
                next = hop;
            }
            return next;
        }

        /**
         * Alternatives for the action at index from the previous position, or for the finish when
         * all actions are done. Null when the container has nothing more to do.
         */
        ContainerProcessGraphNode[] steps(int previous, int runoff, int index) {
            String key = previous + ":" + runoff + ":" + index;
            if (built.containsKey(key)) {
                return built.get(key);
            }
            ContainerProcessGraphNode[] result;
            if (index >= actions.size()) {
                result = finishSteps(previous, runoff);
            } else if (actions.get(index).getPositionType() == null) {
                // Actions without a position type have no place on the line.
                result = steps(previous, runoff, index + 1);
            } else {
                ProcessAction pa = actions.get(index);
                int min = minTime(program, pa, index);
                int max = maxTime(pa, min);
                List<ContainerProcessGraphNode> alternatives = new ArrayList<>();
                BusinessLogicException failure = null;
                for (Position p : line.candidates(pa.getPositionType().getId(), previous)) {
                    try {
                        ContainerProcessGraphNode last = node(null, p.getId(), index, min, max);
                        ContainerProcessGraphNode first = chain(previous, runoff, last);
                        if (first != null) {
                            last.setNextSteps(steps(p.getId(), pa.getRunoffTime(), index + 1));
                            alternatives.add(first);
                        }
                    } catch (BusinessLogicException e) {
                        // A later step cannot be done from this position; another one may do.
                        failure = e;
                    }
                }
                if (alternatives.isEmpty()) {
                    throw failure != null ? failure : new BusinessLogicException(BusinessLogicException.cNoPathToPositionAtStep,
                            new Object[]{index, pa.getPositionType().getName()});
                }
                result = alternatives.toArray(new ContainerProcessGraphNode[0]);
            }
            built.put(key, result);
            return result;
        }

        /**
         * The finish: a position of a finish type, held for the unload time, or a buffer at a
         * penalty. None when the container already stands on a finish position.
         */
        ContainerProcessGraphNode[] finishSteps(int previous, int runoff) {
            List<Integer> finishTypes = finishPositionTypes();
            Position current = line.positions.get(previous);
            if (current != null && current.getType() != null && finishTypes.contains(current.getType().getId())) {
                return null;
            }
            int unloadTime = getUnloadTime(program.getContainer().getType());
            Integer bufferType = systemPropertiesService.getProperties().getPtBuffer();
            List<ContainerProcessGraphNode> alternatives = new ArrayList<>();
            for (Position p : line.positions.values()) {
                if (p.getType() == null || !line.usable(p)) {
                    continue;
                }
                boolean finish = finishTypes.contains(p.getType().getId());
                boolean buffer = bufferType != null && p.getType().getId() == bufferType;
                if (!finish && !buffer) {
                    continue;
                }
                ContainerProcessGraphNode last = node(null, p.getId(), null, unloadTime, unloadTime);
                if (!finish) {
                    last.setScoreFixAddition(systemPropertiesService.getProperties().getBufferFinishPenalty());
                }
                ContainerProcessGraphNode first = chain(previous, runoff, last);
                if (first != null) {
                    alternatives.add(first);
                }
            }
            if (alternatives.isEmpty()) {
                throw new BusinessLogicException(BusinessLogicException.cNoAvailablePositions, new Object[]{previous});
            }
            return alternatives.toArray(new ContainerProcessGraphNode[0]);
        }

        /**
         * Buffers the container may wait in right after the start, each followed by the first
         * action. Buffers from which the process cannot go on are left out.
         */
        List<ContainerProcessGraphNode> bufferSteps(int start, int index) {
            var props = systemPropertiesService.getProperties();
            List<ContainerProcessGraphNode> result = new ArrayList<>();
            if (props.getPtBuffer() == null) {
                return result;
            }
            for (Position p : line.candidates(props.getPtBuffer(), start)) {
                if (p.getId() == start) {
                    continue;
                }
                try {
                    ContainerProcessGraphNode buffer = node(null, p.getId(), null, 0, seconds(props.getMaxStartBufferWait()));
                    buffer.setScoreFixAddition(props.getWaitInBufferAfterStartPenalty());
                    buffer.setScoreTimeFactor(props.getWaitInBufferAfterStartFactor());
                    ContainerProcessGraphNode first = chain(start, 0, buffer);
                    if (first != null) {
                        buffer.setNextSteps(steps(p.getId(), 0, index));
                        result.add(first);
                    }
                } catch (BusinessLogicException e) {
                    log.debug("Buffer {} left out: {}", p.getId(), e.getMessage());
                }
            }
            return result;
        }
    }

    private static ContainerProcessGraphNode node(Integer transport, int position, Integer paIndex, int min, int max) {
        ContainerProcessGraphNode node = new ContainerProcessGraphNode();
        node.setTransport(transport);
        node.setPosition(position);
        node.setPaIndex(paIndex);
        node.setMinProcessTime(min);
        node.setMaxProcessTime(max);
        return node;
    }

    static boolean fitsContainerType(Position p, Container.Type type) {
        return p.getContainerType() == null || p.getContainerType() == Container.Type.NOT_DEFINED || p.getContainerType() == type;
    }

    private static int seconds(Integer value) {
        return value == null ? 0 : value * 1000;
    }

    private static List<ProcessAction> actions(Program program) {
        var process = program.getProcess() != null ? program.getProcess()
                : program.getCoating() != null ? program.getCoating().getProcess() : null;
        return process == null || process.getActions() == null ? List.of() : process.getActions();
    }

    private List<Integer> finishPositionTypes() {
        var props = systemPropertiesService.getProperties();
        if (props.getFinishPositionTypes() != null && !props.getFinishPositionTypes().isEmpty()) {
            return props.getFinishPositionTypes();
        }
        return props.getPtUnloading() == null ? List.of() : List.of(props.getPtUnloading());
    }

    private int minTime(Program program, ProcessAction pa, int index) {
        return pa.isDynamicLayer() ? getDynamicLayerTime(program, index) : seconds(pa.getMinDuration());
    }

    /**
     * A dynamic layer takes exactly its time; a missing maximum gives no slack.
     */
    private static int maxTime(ProcessAction pa, int min) {
        return pa.isDynamicLayer() || pa.getMaxDuration() == null ? min : Math.max(min, seconds(pa.getMaxDuration()));
    }

    @Override
    public ContainerProcessGraph createGraph(Program program, Date startTime, Set<Integer> except) {
        Container container = program.getContainer();
        var props = systemPropertiesService.getProperties();
        Line line = new Line(container.getType(), except);
        List<ProcessAction> actions = actions(program);

        int start = program.getStartPosition() != null ? program.getStartPosition()
                : container.getPosition() != null ? container.getPosition().getId() : 0;
        ContainerProcessGraph graph = new ContainerProcessGraph();
        graph.setContainerId(container.getId());
        graph.setStartDate(startTime);
        graph.setPosition(start);

        Builder builder = new Builder(line, program, actions);
        // A container may wait where it stands for the transport to come, as a new program may.
        graph.setMaxProcessTime(seconds(props.getMaxStartProgramDelay()));
        if (program.getType() == Program.Type.SIMPLE_RELOCATION) {
            ContainerProcessGraphNode node = builder.chain(start, 0, node(null, program.getTargetPosition(), null, 0, 0));
            if (node == null) {
                throw new BusinessLogicException(BusinessLogicException.cNoPathToPositionAtStep,
                        new Object[]{null, program.getTargetPosition()});
            }
            graph.setNextSteps(new ContainerProcessGraphNode[]{node});
            return graph;
        }

        // The plan goes on after the current step once it is begun; a step the operator set and
        // the container has not begun is done next.
        Integer step = program.getCurrentStep();
        int next = step == null ? 0 : begun(program, step) ? step + 1 : step;
        int runoff = 0;
        Position startPosition = line.positions.get(start);
        if (program.getStartDate() == null) {
            // A new program waits at its start position before it leaves.
            graph.setMinProcessTime(seconds(props.getStartProgramDelay()));
            graph.setMaxProcessTime(Math.max(graph.getMinProcessTime(), seconds(props.getMaxStartProgramDelay())));
            graph.setScoreTimeFactor(props.getWaitInStartPositionFactor());
        } else if (step != null && step < actions.size() && startPosition != null && startPosition.getType() != null
                && actions.get(step).getPositionType() != null
                && actions.get(step).getPositionType().getId() == startPosition.getType().getId()) {
            // The container is in the bath of its current step: it stays for what is left of the
            // step's minimum after the time it has spent there, and may stay up to the maximum;
            // the plan goes on after that step.
            ProcessAction pa = actions.get(step);
            next = step + 1;
            int min = minTime(program, pa, step);
            int rest = Math.max(0, min - spentTime(program, step, start));
            graph.setPaIndex(step);
            graph.setMinProcessTime(rest);
            graph.setMaxProcessTime(maxTime(pa, min) - min + rest);
            runoff = pa.getRunoffTime();
        } else if (startPosition != null && startPosition.getType() != null && props.getPtBuffer() != null
                && startPosition.getType().getId() == props.getPtBuffer()) {
            graph.setMaxProcessTime(seconds(props.getMaxStartBufferWait()));
        }

        List<ContainerProcessGraphNode> nextSteps = new ArrayList<>();
        ContainerProcessGraphNode[] steps = builder.steps(start, runoff, next);
        if (steps != null) {
            nextSteps.addAll(List.of(steps));
        }
        if (program.getStartDate() == null && next < actions.size()) {
            nextSteps.addAll(builder.bufferSteps(start, next));
        }
        graph.setNextSteps(nextSteps.isEmpty() ? null : nextSteps.toArray(new ContainerProcessGraphNode[0]));
        return graph;
    }

    /**
     * Whether the container has begun the step: it is the step of the program's last process
     * command, or the program is planned again from its running step and so carries no commands.
     */
    private boolean begun(Program program, int step) {
        if (program.getStartDate() == null) {
            return false;
        }
        if (program.getProcessCommands() == null) {
            return true;
        }
        return program.getProcessCommands().stream().filter(pc -> pc.getPaIndex() != null && pc.getStartTime() != null)
                .max(Comparator.comparing(pc -> pc.getStartTime())).map(pc -> pc.getPaIndex() == step).orElse(false);
    }

    /**
     * Time in ms the program's commands have kept the container at the position in the step. A
     * program without commands, such as a plan made again from its running step, has done the step.
     */
    private int spentTime(Program program, int step, int position) {
        if (program.getProcessCommands() == null) {
            return Integer.MAX_VALUE;
        }
        return (int) program.getProcessCommands().stream()
                .filter(pc -> pc.getPosition() == position && Objects.equals(pc.getPaIndex(), step) && pc.getFinishTime() != null)
                .mapToLong(pc -> pc.getFinishTime().getTime() - pc.getStartTime().getTime()).sum();
    }

    /**
     * Time in ms to grow the layer of the dynamic-layer action at startLayerIndex (its index among
     * the process actions): the coating thickness of that layer (µm) at the growth speed (µm per
     * minute) of the bath type, scaled by the program's current density against the nominal one.
     */
    @Override
    public int getDynamicLayerTime(Program prog, int startLayerIndex) {
        List<ProcessAction> actions = actions(prog);
        ProcessAction pa = actions.get(startLayerIndex);
        int layer = (int) actions.subList(0, startLayerIndex).stream().filter(ProcessAction::isDynamicLayer).count();
        List<Integer> thicknesses = prog.getCoating() == null ? null : prog.getCoating().getThicknesses();
        if (thicknesses == null || layer >= thicknesses.size() || thicknesses.get(layer) == null) {
            throw new BusinessLogicException(BusinessLogicException.cCannotCreateProgram, new Object[]{startLayerIndex});
        }
        Float density = prog.getCurrentDensities() != null && startLayerIndex < prog.getCurrentDensities().length
                ? prog.getCurrentDensities()[startLayerIndex] : null;
        if (density != null && ((pa.getMinCurrentDensity() != null && density < pa.getMinCurrentDensity())
                || (pa.getMaxCurrentDensity() != null && density > pa.getMaxCurrentDensity()))) {
            throw new BusinessLogicException(BusinessLogicException.cCurrentDensityOutOfRange,
                    new Object[]{startLayerIndex, density});
        }
        CurrentDensity nominal = currentDensityRepository.find(pa.getPositionType(), prog.getContainer().getType()).stream()
                .filter(cd -> cd.getValue() > 0 && cd.getLayerGrowthSpeed() > 0)
                .min(Comparator.comparingDouble(cd -> density == null ? 0 : Math.abs(cd.getValue() - density)))
                .orElseThrow(() -> new BusinessLogicException(BusinessLogicException.cCurrentDensityOutOfRange,
                        new Object[]{startLayerIndex, density}));
        double speed = nominal.getLayerGrowthSpeed() * (density == null ? 1 : density / nominal.getValue());
        return (int) Math.round(thicknesses.get(layer) / speed * 60_000);
    }

    /**
     * Estimate along the first alternative of each step of the whole program, from its start
     * position (none for a container not on the line yet): minimum process times plus the motion
     * times the MotionDataProvider gives.
     */
    @Override
    public ProgramAnalyzeReport analyze(Program program) {
        Program whole = Program.create(program.getContainer(), program.getType());
        whole.setProcess(program.getProcess());
        whole.setCoating(program.getCoating());
        whole.setCurrentDensities(program.getCurrentDensities());
        whole.setCurrentValues(program.getCurrentValues());
        whole.setStartPosition(program.getStartPosition());
        whole.setTargetPosition(program.getTargetPosition());
        ContainerProcessGraph graph = createGraph(whole, new Date(), Set.of());

        int[] processTimeBySteps = new int[actions(program).size()];
        int processTime = 0;
        int transportTime = 0;
        int waitTime = 0;
        int previous = 0;
        for (ContainerProcessGraphNode node = graph; node != null;
             node = node.getNextSteps() == null || node.getNextSteps().length == 0 ? null : node.getNextSteps()[0]) {
            if (previous > 0 && node.getPosition() != previous && node.getTransport() != null) {
                transportTime += motionTime(previous, node);
            }
            if (node.getPaIndex() != null) {
                processTime += node.getMinProcessTime();
                processTimeBySteps[node.getPaIndex()] += node.getMinProcessTime();
            } else {
                waitTime += node.getMinProcessTime();
            }
            previous = node.getPosition();
        }
        return new ProgramAnalyzeReport(processTime + transportTime + waitTime, processTime, transportTime, processTimeBySteps);
    }

    private int motionTime(int previous, ContainerProcessGraphNode node) {
        int transport = node.getTransport();
        MotionCommand move = MotionCommand.create(0, previous, node.getPosition(), transport, true);
        if (motionDataProvider.getType(transport) != Transport.Type.AO) {
            return motionDataProvider.getTime(move);
        }
        return motionDataProvider.getTime(MotionCommand.createTakeCommand(0, previous, transport, node.getRunoffTime()))
                + motionDataProvider.getTime(move)
                + motionDataProvider.getTime(MotionCommand.createPutCommand(0, node.getPosition(), transport));
    }

    @Override
    public Optional<ProgramAnalyzeReport> analyzeOptional(Program program) {
        try {
            return Optional.of(analyze(program));
        } catch (Exception e) {
            log.debug("Program {} cannot be analyzed: {}", program.getId(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The destination the check names if it can still take the container, else the first of its
     * other positions, else any other finish position that can; null when none can.
     */
    @Override
    public Integer selectSpareFinishPosition(int containerId, CheckDestinationCommand cdc,
                                             Set<Integer> except) {
        Container container = containerRepository.findById(containerId).orElseThrow();
        Line line = new Line(container.getType(), except);
        Set<Integer> candidates = new LinkedHashSet<>();
        candidates.add(cdc.getPosition());
        if (cdc.getOtherPositions() != null) {
            candidates.addAll(cdc.getOtherPositions());
        }
        List<Integer> finishTypes = finishPositionTypes();
        line.positions.values().stream()
                .filter(p -> p.getType() != null && finishTypes.contains(p.getType().getId()))
                .forEach(p -> candidates.add(p.getId()));
        for (int id : candidates) {
            Position p = line.positions.get(id);
            if (p != null && line.usable(p) && containerRepository.findByPositionId(id)
                    .map(c -> c.getId() == containerId).orElse(true)) {
                return id;
            }
        }
        return null;
    }

    /**
     * finishPositionLockTime1 is for suspensions, finishPositionLockTime2 for cylinders; in ms.
     */
    @Override
    public int getUnloadTime(Container.Type type) {
        var props = systemPropertiesService.getProperties();
        return (type == Container.Type.CYLINDER ? props.getFinishPositionLockTime2() : props.getFinishPositionLockTime1()) * 1000;
    }
}
