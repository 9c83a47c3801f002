/*
 * Keeps the line's mode in step with the PLC, turns the PLC's transport and position reports into
 * tracked positions, loads and container moves, and runs manual transport commands and container
 * programs. Operator calls such as load, start, lock, unlock, relocate and unload check the
 * container's state first, then call planPrograms. planPrograms snapshots the queue, cuts the
 * running programs at their safepoints, has the local generator plan them all together with the
 * new ones, and splices the result into commandQueue. A dispatcher thread started in init takes
 * due commands off that queue, runs them outside the lock, and completes programs that have no
 * commands left. The monitor of commandQueue guards the queue and the maps of running commands and
 * active programs, and it is also what wakes the dispatcher; planLock serialises planning and
 * modeLock serialises mode changes.
 */
package com.dorsalin.sb2.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsalin.sb2.algorithm.CommandQueueExplorer;
import com.dorsalin.sb2.algorithm.SafepointExtractor;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.program.CheckDestinationCommand;
import com.dorsalin.sb2.entity.program.Command;
import com.dorsalin.sb2.entity.program.ContainerProcessGraph;
import com.dorsalin.sb2.entity.program.DestinationNotifyCommand;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.message.UpdateContainerMessage;
import com.dorsalin.sb2.message.UpdatePositionMessage;
import com.dorsalin.sb2.message.UpdateSchemeMessage;
import com.dorsalin.sb2.message.UpdateTransportMessage;
import com.dorsalin.sb2.pg.LocalProgramGenerator;
import com.dorsalin.sb2.pg.MotionDataProvider;
import com.dorsalin.sb2.pg.ProgramChecker;
import com.dorsalin.sb2.pg.ProgramGenerator;
import com.dorsalin.sb2.pg.ProgramGeneratorRequest;
import com.dorsalin.sb2.pg.ProgramGeneratorResponse;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.repository.dto.SessionEvent;
import com.dorsalin.sb2.repository.dto.SessionReport;
import com.dorsalin.sb2.service.queue.ContainerActionRules;
import com.dorsalin.sb2.service.timeprovider.TimeProvider;
import com.dorsalin.sb2.service.timeprovider.VirtualTimeProvider;
import com.dorsalin.sb2.support.FormatTool;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.transaction.Transactional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Runs the line: the mode, the PLC's reports, manual transport moves and the container programs.
 * Running programs are planned together: a new one is planned with the rest of the others, cut at
 * their safepoints. Their commands wait in one queue by start time, and a dispatcher thread runs
 * each when it is due in AUTOMATIC and SEMIAUTOMATIC mode: a container's commands in their order, a
 * motion when its transport is free, a process step once the container has been put down.
 */
@Service
class ProcessControlServiceImpl implements ProcessControlService {

    private static final Logger log = LoggerFactory.getLogger(ProcessControlServiceImpl.class);

    /**
     * Matches only the names that getRequestLogFile builds, such as request-42.json; group 1 is
     * the number that init reads back to continue the numbering.
     */
    private static final Pattern pRequestLog = Pattern.compile("request-([0-9]+)\\.json");

    @Inject
    private ContainerRepository containerRepository;

    @Inject
    private PositionRepository positionRepository;

    @Inject
    private TransportRepository transportRepository;

    @Inject
    private ProgramRepository programRepository;

    @Inject
    private PlcMessageSender plcMessageSender;

    @Inject
    private TelemetryMessageProcessor telemetryMessageProcessor;

    @Inject
    private WebSocketBroadcast webSocketBroadcast;

    @Inject
    private BathControlService bathControlService;

    @Inject
    private ContainerProcessGraphGenerator containerProcessGraphGenerator;

    @Inject
    private MotionDataProvider motionDataProvider;

    @Inject
    private ReportContainerGenerator reportContainerGenerator;

    @Inject
    private SystemPropertiesService systemPropertiesService;

    @Inject
    private TimeProvider timeProvider;

    @Inject
    private ObjectMapper objectMapper;

    /**
     * Gives the short programmatic transactions used throughout, because most methods here are not
     * transactional and also run on the dispatcher thread or on PLC callback threads.
     */
    @Inject
    private TransactionOperations transactionOperations;

    /**
     * Runs haltProcessing for PLC mode messages and the destination checks, so that these do not
     * run on the thread that called in.
     */
    @Inject
    private ScheduledExecutorService executorService;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Folder of the request logs, one JSON file per program generator request.
     */
    @Value("${sb2.control.requestLogFolder:requestLogs}")
    private String requestLogFolder;

    /**
     * Time limit of the program generator, ms. Plans start this long after the request.
     */
    @Value("${sb2.control.maxCalculationTime:10000}")
    private long maxCalculationTime;

    /**
     * Passed unchanged into the generator properties by generatorProperties, as are the two values
     * below.
     */
    @Value("${sb2.control.timeQuantum:100}")
    private int timeQuantum;

    @Value("${sb2.control.checkDestinationTimeDelta:3}")
    private int checkDestinationTimeDelta;

    @Value("${sb2.control.destinationNotifyTime:300}")
    private int destinationNotifyTime;

    /**
     * Written only by setMode, and every caller of setMode holds modeLock; volatile so that
     * readers outside both locks, such as isRunningMode and manualTransport, see the latest value.
     */
    private volatile Mode mode = Mode.UNKNOWN;

    /**
     * Time of the last switch into PAUSED, in timeProvider milliseconds; read on the next switch
     * out of PAUSED to shift the queued commands.
     */
    private long pausedAt;

    /**
     * Serialises mode changes from the operator and from PLC messages, together with their use of
     * sentPlcModes.
     */
    private final Object modeLock = new Object();

    /**
     * Modes sent to the PLC that it has not answered yet; it answers each with the mode it is in.
     */
    private final Deque<PlcMode> sentPlcModes = new ArrayDeque<>();

    /**
     * Held for a whole planPrograms call so that two plans never splice into the queue at the same
     * time; it is always taken before the commandQueue monitor, never inside it.
     */
    private final Object planLock = new Object();

    /**
     * Commands still to run, ordered by start time, each with its program set. Its monitor also
     * guards the three maps below.
     */
    private final List<Command> commandQueue = new ArrayList<>();

    /**
     * The process command each container on the line is in, by container id.
     */
    private final Map<Integer, ProcessCommand> processingPositionCommands = new HashMap<>();

    /**
     * The command each transport is running, by transport id.
     */
    private final Map<Integer, MotionCommand> processingMotionCommands = new HashMap<>();

    /**
     * Programs with commands in the queue, by container id.
     */
    private final Map<Integer, Program> activePrograms = new HashMap<>();

    /**
     * Where each transport is (position id), its last reported load, and the container it carries.
     */
    private final Map<Integer, Integer> transportPositions = new ConcurrentHashMap<>();
    /**
     * Keyed by transport id; concurrent maps because PLC callbacks, operator calls and planning
     * update them without the queue monitor.
     */
    private final Map<Integer, Boolean> transportLoads = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> transportContainers = new ConcurrentHashMap<>();

    /**
     * The position announced to the PLC as each container's destination.
     */
    private final Map<Integer, Integer> notifiedPositions = new ConcurrentHashMap<>();

    /**
     * Number of the last request log written; init raises it to the highest number found on disk
     * and writeRequestLog increments it before use, so the numbering goes on after the highest
     * file found.
     */
    private final AtomicInteger requestLogId = new AtomicInteger();

    /**
     * Built once in init; its own monitor guards the events that event() adds.
     */
    private SessionReport sessionReport;

    /**
     * Stays null under a virtual clock, and destroy then has nothing to interrupt.
     */
    private Thread dispatcherThread;

    /**
     * Seeds transportPositions with each transport's set-up position, snapshots container and
     * transport positions into the session report, resumes the request log numbering and starts
     * the dispatcher.
     */
    @PostConstruct
    public void init() {
        // If setUpPosition yields null, ConcurrentHashMap stores nothing, so that transport has no
        // entry until a report or a later lookup sets one.
        transportRepository.findAll().forEach(t -> transportPositions.computeIfAbsent(t.getId(), id -> setUpPosition(t)));
        Map<Integer, Integer> containerPositions = new HashMap<>();
        containerRepository.findAllWithPosition().forEach(c -> containerPositions.put(c.getId(), c.getPosition().getId()));
        sessionReport = new SessionReport(timeProvider.now(), containerPositions, transportPositions);

        // Request logs are numbered on from the last one kept in the folder.
        File folder = new File(requestLogFolder);
        // The result is ignored; if the folder cannot be made, list returns null and the numbering
        // starts from zero.
        folder.mkdirs();
        String[] names = folder.list();
        if (names != null) {
            for (String name : names) {
                Matcher m = pRequestLog.matcher(name);
                if (m.matches()) {
                    // Keeps the maximum: with request-7.json and request-12.json present,
                    // requestLogId ends at 12 and the next log written is request-13.json.
                    requestLogId.accumulateAndGet(Integer.parseInt(m.group(1)), Math::max);
                }
            }
        }

        // As with the rectifier thread, nothing runs the queue under a virtual clock.
        if (!(timeProvider instanceof VirtualTimeProvider)) {
            // Not a daemon thread; destroy's interrupt is what ends its loop.
            dispatcherThread = new Thread(this::dispatchCommands, "Process control thread");
            dispatcherThread.start();
        }
    }

    @PreDestroy
    public void destroy() {
        if (dispatcherThread != null) {
            // The dispatcher leaves its loop when the interrupt hits its wait or when it sees the
            // flag at the top of the loop.
            dispatcherThread.interrupt();
        }
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public Status getCurrentStatus() {
        // Read under the queue monitor so that the program count, the queue length and the latest
        // finish time all come from one consistent state.
        synchronized (commandQueue) {
            // Latest planned finish among the queued commands; null when the queue is empty or no
            // command has a finish time.
            Date lastFinishTime = commandQueue.stream().map(Command::getFinishTime).filter(Objects::nonNull)
                    .max(Date::compareTo).orElse(null);
            return new Status(mode, activePrograms.size(), commandQueue.size(), lastFinishTime);
        }
    }

    @Override
    public int getRequestLogId() {
        return requestLogId.get();
    }

    @Override
    public File getRequestLogFile(final int id) {
        // Same name pattern that pRequestLog parses in init.
        return new File(requestLogFolder, "request-" + id + ".json");
    }

    @Override
    public SessionReport getSessionReport() {
        return sessionReport;
    }

    /**
     * Calls from the operator and the PLC are kept in the session report.
     */
    private void event(String method, Object... args) {
        // Operator threads, the dispatcher and PLC callbacks all add events, so the additions are
        // serialised on the report.
        synchronized (sessionReport) {
            sessionReport.addEvent(new SessionEvent(timeProvider.now(), method, args));
        }
    }


    // modes

    @Override
    public void switchMode(final Mode newMode) {
        // Logged before the check, so refused switches are also kept in the report.
        event("switchMode", newMode);
        PlcMode plcMode = null;
        synchronized (modeLock) {
            Mode current = mode;
            // A current mode with no entry in the table allows no switch at all.
            if (!possibleModeSwitches.getOrDefault(current, EnumSet.noneOf(Mode.class)).contains(newMode)) {
                throw new BusinessLogicException(BusinessLogicException.cCannotSwitchMode, new Object[]{current, newMode});
            }
            if (newMode == Mode.STOPPED) {
                // STOPPED is sent to the PLC as an emergency stop from every mode the table allows
                // it from.
                plcMode = PlcMode.EMSTOP;
                setMode(Mode.STOPPED);
            } else {
                // The PLC takes commands from us only in its SB2 mode.
                if (current == Mode.UNKNOWN || current == Mode.STOPPED || current == Mode.PLC) {
                    plcMode = PlcMode.SB2;
                }
                // Commands held back during a pause are moved on by its length.
                if (current == Mode.PAUSED) {
                    // Example: paused at 10 000 and resumed at 13 500 gives 3 500, so a command
                    // due at 11 000 becomes due at 14 500.
                    long length = timeProvider.now() - pausedAt;
                    synchronized (commandQueue) {
                        commandQueue.forEach(c -> c.shift((int) length));
                    }
                }
                if (newMode == Mode.PAUSED) {
                    pausedAt = timeProvider.now();
                }
                setMode(newMode);
            }
            if (plcMode != null) {
                // Queued before the send, so that the PLC's answer, which may arrive on its
                // callback thread as soon as the publish completes, already finds it in
                // sentPlcModes.
                sentPlcModes.add(plcMode);
            }
        }
        // Out of the lock: the MQTT client ends a publish on its callback thread, which may be
        // waiting for the lock with a message from the PLC.
        if (plcMode != null) {
            plcMessageSender.sendSwitchModeCommand(plcMode);
        }
        if (newMode == Mode.STOPPED) {
            // Runs after the PLC has been told and on the operator's thread, unlike the PLC path,
            // which hands it to the executor.
            haltProcessing();
        }
        // Sent after halting, so clients see the emptied queue and the zero program count.
        broadcastStatus();
    }

    /**
     * Drops answers to our own switches; otherwise it maps the PLC's mode onto ours: EMSTOP to
     * STOPPED and PLC to PLC, both of which halt the line, and SB2 to MANUAL, but only from
     * UNKNOWN or PLC.
     */
    @Override
    public void processPlcModeMessage(PlcMode plcMode) {
        event("processPlcModeMessage", plcMode);
        boolean changed;
        boolean halt = false;
        synchronized (modeLock) {
            // An answer may come after the operator has switched again; only a change the PLC
            // makes itself counts.
            if (plcMode == sentPlcModes.peek()) {
                sentPlcModes.poll();
                return;
            }
            Mode current = mode;
            switch (plcMode) {
                case EMSTOP -> {
                    if (current != Mode.STOPPED) {
                        setMode(Mode.STOPPED);
                        halt = true;
                    }
                }
                case PLC -> {
                    if (current != Mode.PLC) {
                        setMode(Mode.PLC);
                        halt = true;
                    }
                }
                case SB2 -> {
                    // From any other mode an SB2 report keeps the current mode, so an answer that
                    // comes late cannot pull the line out of AUTOMATIC.
                    if (current == Mode.UNKNOWN || current == Mode.PLC) {
                        setMode(Mode.MANUAL);
                    }
                }
            }
            // Compared with the mode read at the start, so clients are told only when the mapping
            // really changed it.
            changed = current != mode;
        }
        // Not on this thread, the MQTT client's callback thread: its publishes would wait for it.
        if (halt) {
            executorService.execute(this::haltProcessing);
        }
        if (changed) {
            broadcastStatus();
        }
    }

    /**
     * Writes the mode under the queue monitor and wakes the dispatcher, so a switch into a running
     * mode starts dispatching at once and a switch out stops it from taking new commands on its
     * next pass.
     */
    private void setMode(Mode newMode) {
        log.info("Mode {} -> {}", mode, newMode);
        synchronized (commandQueue) {
            mode = newMode;
            commandQueue.notifyAll();
        }
    }

    /**
     * PAUSED, MANUAL, STOPPED, PLC and UNKNOWN all leave the queue untouched by the dispatcher.
     */
    private boolean isRunningMode() {
        return mode == Mode.AUTOMATIC || mode == Mode.SEMIAUTOMATIC;
    }

    /**
     * When the line stops or the PLC takes it over, the plans are dropped, the baths switched off
     * and the containers that were being processed blocked, to be unlocked later.
     */
    private void haltProcessing() {
        List<Integer> containers;
        synchronized (commandQueue) {
            // processingPositionCommands is kept here, so that finishRunning below can still end
            // each active container's step and switch off its bath.
            commandQueue.clear();
            // Clearing the motion map frees every transport for manual commands even before the
            // PLC reports its motion finished.
            processingMotionCommands.clear();
            containers = new ArrayList<>(activePrograms.keySet());
            activePrograms.clear();
        }
        // Runs outside the monitor because finishRunning writes to the database and broadcasts for
        // each container.
        containers.forEach(this::finishRunning);
        bathControlService.clearCommandQueue();
        containers.forEach(id -> updateContainer(id, c -> c.setState(Container.State.BLOCKED)));
    }

    private void broadcastStatus() {
        webSocketBroadcast.sendStatus(getCurrentStatus());
    }


    // PLC messages

    @Override
    public void processTransportStateMessage(Transport.Type type, int number, boolean load, boolean finished, int position) {
        event("processTransportStateMessage", type, number, load, finished, position);
        Transport t = transportRepository.findByTypeAndNumber(type, number);
        if (t == null) {
            log.warn("State of unknown transport {} {}", type, number);
            return;
        }
        // A transfer reports the line it stands at.
        int pos = type == Transport.Type.TRANSFER ? transferPosition(t, position) : position;
        // Position and load are recorded only when the report says the motion has finished.
        if (!finished) {
            telemetryMessageProcessor.onMotionStarted(t.getId());
            webSocketBroadcast.sendSchemeUpdate(transportMessage(t));
            return;
        }

        telemetryMessageProcessor.onMotionFinished(t.getId());
        MotionCommand mc;
        synchronized (commandQueue) {
            mc = processingMotionCommands.remove(t.getId());
        }
        // Id 0 means storeCommand never persisted the command, as with manual moves, so no real
        // time is kept and nothing is merged.
        if (mc != null && mc.getId() != 0) {
            // Real duration measured from the start time runMotion set: sent at 20 000 and
            // finished at 27 400 gives 7 400 ms.
            mc.updateProcessTime(timeProvider.now() - mc.getStartTime().getTime());
            updateCommand(mc);
        }
        // The previous position and load are kept so the code below can see what this report
        // changed.
        Integer previous = transportPositions.put(t.getId(), pos);
        Boolean loaded = transportLoads.put(t.getId(), load);
        // The save is skipped when the transport no longer exists in the database.
        transactionOperations.executeWithoutResult(tx -> transportRepository.findById(t.getId()).ifPresent(tr -> {
            tr.setPosition(pos);
            transportRepository.save(tr);
        }));

        if (type == Transport.Type.TRANSFER) {
            // The container put on the transfer travels with it.
            if (previous != null && previous != pos) {
                containerRepository.findByPositionId(previous).ifPresent(c -> moveContainer(c.getId(), pos));
            }
        } else if (load && !Boolean.TRUE.equals(loaded)) {
            containerRepository.findByPositionId(pos).ifPresent(c -> {
                transportContainers.put(t.getId(), c.getId());
                webSocketBroadcast.sendSchemeUpdate(containerMessage(c));
            });
        } else if (!load && Boolean.TRUE.equals(loaded)) {
            Integer carried = transportContainers.remove(t.getId());
            if (carried != null) {
                moveContainer(carried, pos);
            }
        } else if (transportContainers.containsKey(t.getId())) {
            containerRepository.findById(transportContainers.get(t.getId()))
                    .ifPresent(c -> webSocketBroadcast.sendSchemeUpdate(containerMessage(c)));
        }
        webSocketBroadcast.sendSchemeUpdate(transportMessage(t));

        // The transport is free for the next command.
        synchronized (commandQueue) {
            // Wakes the dispatcher, because canRun refuses a motion for a busy transport and a
            // process step for a container still being carried, and both may now pass.
            commandQueue.notifyAll();
        }
    }

    /**
     * The end of the transfer that lies on the given line.
     */
    private int transferPosition(Transport t, int line) {
        for (Integer id : new Integer[]{t.getMinPosition(), t.getMaxPosition()}) {
            if (id != null && positionRepository.findById(id).map(Position::getLine).orElse(-1) == line) {
                return id;
            }
        }
        log.warn("Transfer {} reported line {}, which none of its positions is on", t.getNumber(), line);
        return transportPositions.getOrDefault(t.getId(), line);
    }

    @Override
    public void processTransportEventMessage(Transport.Type type, int number, int position) {
        event("processTransportEventMessage", type, number, position);
        Transport t = transportRepository.findByTypeAndNumber(type, number);
        if (t == null) {
            log.warn("Event of unknown transport {} {}", type, number);
            return;
        }
        transportPositions.put(t.getId(), position);
        webSocketBroadcast.sendSchemeUpdate(transportMessage(t));
        Integer carried = transportContainers.get(t.getId());
        if (carried != null) {
            containerRepository.findById(carried).ifPresent(c -> webSocketBroadcast.sendSchemeUpdate(containerMessage(c)));
        }
    }

    /**
     * A non-zero value locks the position, as an operator's lock at the bath does.
     */
    @Override
    public void processPositionStateMessage(int position, int value) {
        event("processPositionStateMessage", position, value);
        Position p = positionRepository.findById(position).orElse(null);
        if (p == null) {
            log.warn("State of unknown position {}", position);
            return;
        }
        boolean locked = value != 0;
        // Saved only when the lock changes, but broadcast on every report.
        if (p.isHumanLock() != locked) {
            p.setHumanLock(locked);
            p = positionRepository.save(p);
        }
        webSocketBroadcast.sendSchemeUpdate(positionMessage(p));
    }


    // manual transport moves

    @Override
    public void sendTransportToPosition(int transportId, int position) {
        event("sendTransportToPosition", transportId, position);
        Transport t = manualTransport(transportId);
        // Throws when the transport has no tracked position, no stored position and no range.
        int current = transportPosition(t);
        if (current == position) {
            log.info("Transport {} already stands at {}", transportId, position);
            return;
        }
        // The load flag is the last one reported, or false if the transport has not reported yet.
        sendManualCommand(t, MotionCommand.create(timeProvider.now(), current, position, transportId,
                Boolean.TRUE.equals(transportLoads.get(transportId))));
    }

    @Override
    public void sendTransportTake(int transportId) {
        event("sendTransportTake", transportId);
        Transport t = manualTransport(transportId);
        sendManualCommand(t, MotionCommand.createTakeCommand(timeProvider.now(), transportPosition(t), transportId, 0));
    }

    @Override
    public void sendTransportPut(int transportId) {
        event("sendTransportPut", transportId);
        Transport t = manualTransport(transportId);
        sendManualCommand(t, MotionCommand.createPutCommand(timeProvider.now(), transportPosition(t), transportId));
    }

    /**
     * A transport added since the start stands where the database has it.
     */
    private int transportPosition(Transport t) {
        // computeIfAbsent gives null when setUpPosition finds neither a position nor a range;
        // nothing is stored then, so the next call looks again.
        Integer position = transportPositions.computeIfAbsent(t.getId(), id -> setUpPosition(t));
        if (position == null) {
            throw new BusinessLogicException(BusinessLogicException.cNoAvailablePositions, new Object[]{t.getId()});
        }
        return position;
    }

    /**
     * Where a transport stands as set up: its position, or else the first of its range.
     */
    private static Integer setUpPosition(Transport t) {
        return t.getPosition() == null ? t.getMinPosition() : t.getPosition();
    }

    /**
     * Manual commands are for MANUAL mode and a transport that is not moving.
     */
    private Transport manualTransport(int transportId) {
        if (mode != Mode.MANUAL) {
            throw new BusinessLogicException(BusinessLogicException.cCannotDoInThisMode, new Object[]{mode});
        }
        Transport t = transportRepository.findById(transportId).orElseThrow();
        synchronized (commandQueue) {
            // Checked under the monitor because the dispatcher and PLC callbacks change the motion
            // map; a transport running any motion, manual or planned, is refused.
            if (processingMotionCommands.containsKey(transportId)) {
                throw new BusinessLogicException(BusinessLogicException.cMotionConflict, new Object[]{transportId});
            }
        }
        return t;
    }

    /**
     * A take tells the PLC which container it lifts, so a manual command gets an unsaved program of
     * the container standing where it starts.
     */
    private void sendManualCommand(Transport t, MotionCommand mc) {
        // With no container at the start position this is a new, empty Container object, so the
        // program names no stored container.
        Container container = containerRepository.findByPositionId(mc.getStartPosition()).orElseGet(Container::new);
        mc.setProgram(Program.create(container, Program.Type.OUTER_COMMANDS));
        synchronized (commandQueue) {
            // Marked busy before sending, so the PLC's finished report, which removes this entry,
            // cannot arrive before the entry exists.
            processingMotionCommands.put(t.getId(), mc);
        }
        plcMessageSender.sendMotionCommand(mc, t);
        telemetryMessageProcessor.onMotionCommandSent(mc);
        webSocketBroadcast.sendSchemeUpdate(transportMessage(t));
    }


    // containers

    @Override
    public void sendContainerToLoad(int id, int position) {
        event("sendContainerToLoad", id, position);
        Container container = containerRepository.findById(id).orElseThrow();
        if (container.getState() != Container.State.PLANNED) {
            throw new BusinessLogicException("Cannot load container " + id + " in state " + container.getState());
        }
        Position p = positionRepository.findById(position).orElseThrow();
        checkTarget(container, p);
        Container occupant = containerRepository.findByPositionId(position).orElse(null);
        if (occupant != null) {
            // An occupied position is accepted only when empty container return is on and the
            // occupant is an EMPTY container.
            if (!systemPropertiesService.getProperties().isEmptyContainerReturn() || occupant.getState() != Container.State.EMPTY) {
                throw new BusinessLogicException(BusinessLogicException.cPositionIsNotEmpty, new Object[]{position});
            }
            // The planned container is loaded into the empty one waiting there, which it replaces.
            transactionOperations.executeWithoutResult(tx -> {
                // Its programs are deleted before the container itself, in the same transaction.
                programRepository.deleteAllByContainerId(occupant.getId());
                containerRepository.delete(occupant);
            });
            webSocketBroadcast.sendContainerRemove(occupant);
            webSocketBroadcast.sendSchemeUpdate(removedMessage(occupant));
        }
        // Loading only records the position and state; nothing is planned until
        // sendContainerToWork.
        updateContainer(id, c -> {
            c.setPosition(p);
            c.setState(Container.State.LOADING);
        });
    }

    /**
     * Refuses the position in a fixed order, with a distinct error for each: human lock, then
     * disabled, then a container type the position is not made for.
     */
    private void checkTarget(Container container, Position p) {
        if (p.isHumanLock()) {
            throw new BusinessLogicException(BusinessLogicException.cPositionLocked, new Object[]{p.getId()});
        }
        if (!p.isEnabled()) {
            throw new BusinessLogicException(BusinessLogicException.cNoAvailablePositions, new Object[]{p.getId()});
        }
        if (!ContainerProcessGraphGeneratorImpl.fitsContainerType(p, container.getType())) {
            throw new BusinessLogicException(BusinessLogicException.cIncorrectContainerType, new Object[]{container.getType(), p.getId()});
        }
    }

    /**
     * The loading container goes back to the queue; with empty container return the empty
     * container it was loaded into stays at the position and is returned, else null.
     */
    @Override
    public Container cancelContainerLoading(int containerId) {
        event("cancelContainerLoading", containerId);
        Container container = containerRepository.findById(containerId).orElseThrow();
        if (container.getState() != Container.State.LOADING) {
            throw new BusinessLogicException("Cannot cancel loading of container " + containerId + " in state " + container.getState());
        }
        Position position = container.getPosition();
        updateContainer(containerId, c -> {
            c.setPosition(null);
            c.setState(Container.State.PLANNED);
        });
        // A container that had no position gets no empty container back.
        if (position == null || !systemPropertiesService.getProperties().isEmptyContainerReturn()) {
            return null;
        }
        // The returned EMPTY container is one that sendContainerToLoad accepts as the occupant of
        // that position again.
        return transactionOperations.execute(tx -> addEmptyContainer(container, position));
    }

    @Override
    public void sendContainerToWork(int containerId) {
        event("sendContainerToWork", containerId);
        Container container = containerRepository.findById(containerId).orElseThrow();
        if (container.getState() != Container.State.LOADING) {
            throw new BusinessLogicException("Cannot start container " + containerId + " in state " + container.getState());
        }
        sendContainerToWork(container);
    }

    @Override
    public void sendContainerToWork(Container container) {
        if (!isRunningMode()) {
            throw new BusinessLogicException(BusinessLogicException.cIncorrectMode, new Object[]{mode});
        }
        if (container.getPosition() == null) {
            throw new BusinessLogicException(BusinessLogicException.cNoAvailablePositions, new Object[]{container.getId()});
        }
        Program program = findProgram(container, Program.State.NEW);
        if (program == null) {
            throw new BusinessLogicException(BusinessLogicException.cContainerHasNoActiveProgram, new Object[]{container.getId()});
        }
        Container.Type processType = program.getProcess() == null ? null : program.getProcess().getContainerType();
        // A missing process type, or NOT_DEFINED, accepts every container type.
        if (processType != null && processType != Container.Type.NOT_DEFINED && processType != container.getType()) {
            throw new BusinessLogicException(BusinessLogicException.cIncorrectContainerType, new Object[]{container.getType(), processType});
        }
        program.setContainer(container);
        // Empty maps: the graph is built from the program itself and no extra positions are
        // excluded.
        planPrograms(List.of(program), Map.of(), Map.of());
        // Saved after planning, which has set the state STARTED, the start date, the start
        // position and the target.
        saveProgram(program);
        updateContainer(container.getId(), c -> {
            c.setState(Container.State.PROCESSING);
            // The send date is the program start date that planPrograms has just set.
            c.setSendDate(program.getStartDate());
        });
        broadcastStatus();
    }

    /**
     * Takes a container that has not left its start position out of the line again: its program
     * goes back to NEW without the commands it ran, the container back to LOADING.
     */
    @Override
    public Container cancelContainerStarting(int containerId) {
        event("cancelContainerStarting", containerId);
        Program program;
        synchronized (commandQueue) {
            program = activePrograms.get(containerId);
            // Only a queued BY_PROCESS program can be cancelled; relocations and containers out of
            // the queue are refused.
            if (program == null || program.getType() != Program.Type.BY_PROCESS) {
                throw new BusinessLogicException(BusinessLogicException.cContainerHasNoActiveProgram, new Object[]{containerId});
            }
            ProcessCommand running = processingPositionCommands.get(containerId);
            // Counts as moved if it hangs on a transport, if its running command is a step
            // (paIndex set) or stands anywhere but the start position, or if any stored motion of
            // the program carried it.
            boolean moved = isCarried(containerId)
                    || (running != null && (running.getPaIndex() != null || !Objects.equals(running.getPosition(), program.getStartPosition())))
                    || program.getMotionCommands() != null && program.getMotionCommands().stream().anyMatch(mc -> movesContainer(mc, containerId));
            if (moved) {
                throw new BusinessLogicException(BusinessLogicException.cMotionConflict, new Object[]{containerId});
            }
        }
        // release drops its queued commands and destination notice and ends a wait still running
        // at the start position.
        release(containerId);
        transactionOperations.executeWithoutResult(tx -> {
            // Bulk deletes of the stored commands; the program's command lists are reset below to
            // match.
            entityManager.createQuery("delete from MotionCommand c where c.program.id = :program")
                    .setParameter("program", program.getId()).executeUpdate();
            entityManager.createQuery("delete from ProcessCommand c where c.program.id = :program")
                    .setParameter("program", program.getId()).executeUpdate();
            program.setMotionCommands(new ArrayList<>());
            program.setProcessCommands(null);
            program.setState(Program.State.NEW);
            program.setStartDate(null);
            program.setFinishDate(null);
            program.setStartPosition(null);
            program.setTargetPosition(null);
            program.setCurrentStep(null);
            program.setLastUpdate(timeProvider.currentDate());
            programRepository.save(program);
        });
        Container container = updateContainer(containerId, c -> {
            c.setState(Container.State.LOADING);
            c.setSendDate(null);
        });
        broadcastStatus();
        return container;
    }

    @Override
    public void moveToUnloading(int containerId) {
        event("moveToUnloading", containerId);
        Container container = containerRepository.findById(containerId).orElseThrow();
        if (container.getState() != Container.State.WAITING) {
            throw new BusinessLogicException("Cannot unload container " + containerId + " in state " + container.getState());
        }
        // Only WAITING, which completePrograms sets once a process program has run, can move on to
        // UNLOADING.
        updateContainer(containerId, c -> c.setState(Container.State.UNLOADING));
    }

    /**
     * Finishes an unloading container; with wasProcessed (the operator's "forced") also a container
     * in any other state on the line. Its program ends, its report is generated, and with empty
     * container return an empty container takes its place.
     */
    @Override
    public void finishUnloading(int containerId, boolean wasProcessed) {
        event("finishUnloading", containerId, wasProcessed);
        Container container = containerRepository.findById(containerId).orElseThrow();
        Container.State state = container.getState();
        // onlineStates is consulted only with the forced flag; an UNLOADING container is accepted
        // either way.
        if (state != Container.State.UNLOADING && !(wasProcessed && Container.State.onlineStates().contains(state))) {
            throw new BusinessLogicException("Cannot finish container " + containerId + " in state " + state);
        }
        // Throws while a transport carries the container, before anything is changed.
        takeOffLine(containerId);

        // Only a STARTED process program is closed; a container without one is still taken off the
        // line, but gets no report.
        Program program = findProgram(container, Program.State.STARTED);
        Integer position = container.getPosition() == null ? null : container.getPosition().getId();
        Date now = timeProvider.currentDate();
        boolean emptyReturn = systemPropertiesService.getProperties().isEmptyContainerReturn();
        transactionOperations.executeWithoutResult(tx -> {
            if (program != null) {
                // Example: a forced finish of a PROCESSING or BLOCKED container ends its program
                // TERMINATED; a WAITING or UNLOADING one ends it FINISHED.
                boolean done = state == Container.State.WAITING || state == Container.State.UNLOADING;
                program.setState(done ? Program.State.FINISHED : Program.State.TERMINATED);
                // A finish date already set by completePrograms is kept.
                if (program.getFinishDate() == null) {
                    program.setFinishDate(now);
                }
                program.setLastUpdate(now);
                programRepository.save(program);
            }
            Container c = containerRepository.findById(containerId).orElseThrow();
            c.setState(Container.State.FINISHED);
            c.setFinishDate(now);
            c.setPosition(null);
            containerRepository.save(c);
            if (!emptyReturn || position == null) {
                return;
            }
            // In the same transaction as the finish, so the position is freed and taken by the
            // empty container together.
            addEmptyContainer(c, positionRepository.findById(position).orElseThrow());
        });

        if (program != null) {
            // A report is generated only when a program was closed.
            reportContainerGenerator.generate(containerId);
        }
        // Read again after the transaction to get the FINISHED state and the cleared position.
        Container finished = containerRepository.findById(containerId).orElseThrow();
        webSocketBroadcast.sendContainerRemove(finished);
        webSocketBroadcast.sendSchemeUpdate(containerMessage(finished));
        broadcastStatus();
    }

    /**
     * Moves a container on its own (a SIMPLE_RELOCATION program), where the mode lets it be moved. A
     * container under a process program is taken out of it first and stays BLOCKED.
     */
    @Override
    public void sendContainerToPosition(int containerId, int position) {
        event("sendContainerToPosition", containerId, position);
        Container container = containerRepository.findById(containerId).orElseThrow();
        // The rules take the mode, the state and the current position and decide whether an
        // operator move is allowed.
        ContainerActionRules rules = new ContainerActionRules(mode, container.getState(),
                container.getPosition() == null ? null : container.getPosition().getId());
        if (!rules.isCanMove()) {
            throw new BusinessLogicException(BusinessLogicException.cCannotDoInThisMode, new Object[]{mode, container.getState()});
        }
        Position p = positionRepository.findById(position).orElseThrow();
        checkTarget(container, p);
        // Only the database is checked here; planning additionally excludes positions that other
        // containers are bound for.
        if (containerRepository.existsByPositionId(position)) {
            throw new BusinessLogicException(BusinessLogicException.cPositionIsNotEmpty, new Object[]{position});
        }
        boolean active;
        synchronized (commandQueue) {
            active = activePrograms.containsKey(containerId);
        }
        // A container in the queue loses its queued process commands and becomes BLOCKED; its
        // STARTED program stays for a later unlockContainer.
        if (active) {
            takeOffLine(containerId);
            container = updateContainer(containerId, c -> c.setState(Container.State.BLOCKED));
        }

        Program relocation = Program.create(container, Program.Type.SIMPLE_RELOCATION);
        relocation.setStartPosition(container.getPosition().getId());
        relocation.setTargetPosition(position);
        // Saved before planning so that it has an id: storeCommand keeps commands only for
        // programs with a non-zero id.
        programRepository.save(relocation);
        try {
            planPrograms(List.of(relocation), Map.of(), Map.of());
        } catch (RuntimeException e) {
            // A failed plan leaves no relocation program behind; a container taken off the line
            // above stays BLOCKED.
            programRepository.delete(relocation);
            throw e;
        }
        saveProgram(relocation);
        broadcastStatus();
    }

    /**
     * Takes a processing or waiting container out of the line: its commands are dropped, its bath
     * switched off, and it is BLOCKED until unlocked; its program stays STARTED.
     */
    @Override
    public void lockContainer(int containerId) {
        event("lockContainer", containerId);
        Container container = containerRepository.findById(containerId).orElseThrow();
        if (container.getState() != Container.State.PROCESSING && container.getState() != Container.State.WAITING) {
            throw new BusinessLogicException("Cannot lock container " + containerId + " in state " + container.getState());
        }
        takeOffLine(containerId);
        updateContainer(containerId, c -> c.setState(Container.State.BLOCKED));
        broadcastStatus();
    }

    /**
     * Puts a blocked container back into its program, which goes on from where the container stands
     * with its current step, or after it once begun; in the bath of that step it stays for the rest of it.
     */
    @Override
    public void unlockContainer(int containerId) {
        event("unlockContainer", containerId);
        Container container = containerRepository.findById(containerId).orElseThrow();
        if (container.getState() != Container.State.BLOCKED) {
            throw new BusinessLogicException("Cannot unlock container " + containerId + " in state " + container.getState());
        }
        if (!isRunningMode()) {
            throw new BusinessLogicException(BusinessLogicException.cIncorrectMode, new Object[]{mode});
        }
        if (container.getPosition() == null) {
            throw new BusinessLogicException(BusinessLogicException.cNoAvailablePositions, new Object[]{containerId});
        }
        Program program = findProgram(container, Program.State.STARTED);
        if (program == null) {
            throw new BusinessLogicException(BusinessLogicException.cContainerHasNoActiveProgram, new Object[]{containerId});
        }
        program.setContainer(container);
        // The continuation starts at the container's current position with the program's current
        // step.
        Program from = continuation(program, container.getPosition().getId(), program.getCurrentStep());
        // The time the container has already spent in its current step counts.
        from.setProcessCommands(program.getProcessCommands());
        // graphPrograms maps the container to the continuation, so its graph is built from the
        // continuation while the queue gets the original program.
        planPrograms(List.of(program), Map.of(containerId, from), Map.of());
        saveProgram(program);
        updateContainer(containerId, c -> c.setState(Container.State.PROCESSING));
        broadcastStatus();
    }

    /**
     * Sets the step a container out of the line is at; its program does it next unless it is begun.
     */
    @Override
    public void changeContainerStep(int cId, int step) {
        event("changeContainerStep", cId, step);
        synchronized (commandQueue) {
            // Refused while the container has queued commands, since the plan already follows the
            // old step.
            if (activePrograms.containsKey(cId)) {
                throw new BusinessLogicException("Container " + cId + " is being processed, lock it first");
            }
        }
        Container container = containerRepository.findById(cId).orElseThrow();
        // A STARTED program is preferred over a NEW one.
        Program program = findProgram(container, Program.State.STARTED);
        if (program == null) {
            program = findProgram(container, Program.State.NEW);
        }
        if (program == null) {
            throw new BusinessLogicException(BusinessLogicException.cContainerHasNoActiveProgram, new Object[]{cId});
        }
        program.setCurrentStep(step);
        saveProgram(program);
        webSocketBroadcast.sendSchemeUpdate(containerMessage(container));
    }

    /**
     * Positions a relocation of the container could reach: free, enabled, unlocked and made for its
     * type.
     */
    @Override
    @Transactional
    public Collection<Integer> getPossibleMovePositions(int containerId) {
        Container container = containerRepository.findById(containerId).orElseThrow();
        if (container.getPosition() == null) {
            return List.of();
        }
        Set<Integer> occupied = containerRepository.findOccupiedPositions();
        // The container's own spot is freed for the graph, since the container would leave it.
        occupied.remove(container.getPosition().getId());
        Date now = timeProvider.currentDate();
        List<Integer> result = new ArrayList<>();
        for (Position p : positionRepository.findAllByOrderById()) {
            if (p.getId() == container.getPosition().getId() || occupied.contains(p.getId()) || !p.isEnabled() || p.isHumanLock()
                    || !ContainerProcessGraphGeneratorImpl.fitsContainerType(p, container.getType())) {
                continue;
            }
            Program relocation = Program.create(container, Program.Type.SIMPLE_RELOCATION);
            relocation.setTargetPosition(p.getId());
            try {
                // One graph is built for every candidate; a position counts as reachable if the
                // graph builds, only a BusinessLogicException marks it unreachable, and other
                // exceptions reach the caller.
                containerProcessGraphGenerator.createGraph(relocation, now, occupied);
                result.add(p.getId());
            } catch (BusinessLogicException e) {
                log.debug("No way for container {} to {}", containerId, p.getId());
            }
        }
        return result;
    }

    @Override
    public void onContainerUpdated(Container container) {
        boolean onLine;
        synchronized (commandQueue) {
            Program program = activePrograms.get(container.getId());
            onLine = program == null || container.getState() == Container.State.PROCESSING;
            // The queued program gets the new copy, so later commands and planning see its current
            // fields.
            if (program != null && onLine) {
                program.setContainer(container);
            }
        }
        if (!onLine || container.getState() == Container.State.FINISHED) {
            release(container.getId());
        }
        webSocketBroadcast.sendSchemeUpdate(containerMessage(container));
    }

    @Override
    public void onContainerDeleted(Container container) {
        // Drops anything still queued for the container before the scheme is told it is gone.
        release(container.getId());
        webSocketBroadcast.sendSchemeUpdate(removedMessage(container));
    }


    // scheme messages

    @Override
    @Transactional
    public List<UpdateSchemeMessage> getInitialSchemeMessages() {
        List<UpdateSchemeMessage> messages = new ArrayList<>();
        // Positions first, then transports, then containers that stand on a position, each in the
        // order the repositories return them.
        positionRepository.findAllByOrderById().forEach(p -> messages.add(positionMessage(p)));
        transportRepository.findAllByOrderById().forEach(t -> messages.add(transportMessage(t)));
        containerRepository.findAllWithPosition().forEach(c -> messages.add(createUpdateContainerMessage(c)));
        return messages;
    }

    @Override
    @Transactional
    public UpdateContainerMessage createUpdateContainerMessage(Container container) {
        UpdateContainerMessage m = new UpdateContainerMessage();
        m.setId(container.getId());
        // The container id doubles as its displayed number.
        m.setNumber(container.getId());
        m.setOwner(container.getOwner() == null ? null : container.getOwner().getFullName());
        m.setState(container.getState());
        // Reverse lookup in transportContainers: the transport carrying this container, if there
        // is one.
        Integer transport = transportContainers.entrySet().stream().filter(e -> e.getValue() == container.getId())
                .map(Map.Entry::getKey).findAny().orElse(null);
        m.setTransport(transport);
        // A carried container is drawn at its transport's position, any other at its own stored
        // position.
        m.setPosition(transport != null ? transportPositions.get(transport)
                : container.getPosition() == null ? null : container.getPosition().getId());
        long now = timeProvider.now();
        m.setCurrentTime(now);

        Program active;
        ProcessCommand running;
        Date finish;
        int[] pendingPath;
        synchronized (commandQueue) {
            active = activePrograms.get(container.getId());
            running = processingPositionCommands.get(container.getId());
            // Latest planned finish among its queued commands; it is shown instead of the
            // program's finish date when present.
            finish = commandQueue.stream().filter(c -> containerId(c) == container.getId()).map(Command::getFinishTime)
                    .filter(Objects::nonNull).max(Date::compareTo).orElse(null);
            // Built from the queue while it is still under the same monitor hold as the values
            // above.
            pendingPath = new CommandQueueExplorer(commandQueue).getPendingPath(container.getId());
        }
        // Without a queued program, the newest stored program of any type or state is shown.
        Program program = active != null ? active
                : programRepository.findAllByContainerOrderByCreateDateDesc(container).stream().findFirst().orElse(null);
        if (program != null) {
            m.setLastProgramId(program.getId());
            m.setLastProgramState(program.getState());
            m.setLastProgramType(program.getType());
            m.setStartProgramTime(FormatTool.timeOf(program.getStartDate()));
            m.setFinishProgramTime(FormatTool.timeOf(finish != null ? finish : program.getFinishDate()));
            m.setFinishProgramPosition(program.getTargetPosition());
            m.setPaIndex(program.getCurrentStep());
            m.setProcessActions(program.getProcess() == null || program.getProcess().getActions() == null
                    ? null : program.getProcess().getActions().size());
        }
        // Time the container has stayed in its bath beyond the planned end of the step.
        if (running != null && running.getPaIndex() != null && now > running.getFinishTime().getTime()) {
            m.setOverexposureTime(now - running.getFinishTime().getTime());
        }
        m.setPendingPath(pendingPath);
        return m;
    }

    /**
     * A container message built in a transaction of its own, for use inside this class.
     */
    private UpdateContainerMessage containerMessage(Container container) {
        // Wrapped so that the owner and programs it reads are loaded within one transaction when
        // the caller has none.
        return transactionOperations.execute(tx -> createUpdateContainerMessage(container));
    }

    /**
     * Tells the scheme that the container is gone from the line.
     */
    private UpdateContainerMessage removedMessage(Container container) {
        // Leaves the position, transport and program fields unset.
        UpdateContainerMessage m = new UpdateContainerMessage();
        m.setId(container.getId());
        m.setNumber(container.getId());
        m.setState(container.getState());
        m.setCurrentTime(timeProvider.now());
        return m;
    }

    private UpdatePositionMessage positionMessage(Position p) {
        ProcessCommand pc;
        synchronized (commandQueue) {
            // The step running at this position, matched by position id, across all containers.
            pc = processingPositionCommands.values().stream().filter(c -> c.getPosition() == p.getId()).findAny().orElse(null);
        }
        long now = timeProvider.now();
        // Remaining time never goes negative: a step ending at 30 000 gives 0 at 31 000.
        UpdatePositionMessage m = pc == null ? new UpdatePositionMessage()
                : UpdatePositionMessage.create(p.getId(), now, (int) Math.max(0, pc.getFinishTime().getTime() - now));
        m.setId(p.getId());
        m.setTimeNow(now);
        m.setEnabled(p.isEnabled());
        m.setLocked(p.isHumanLock());
        return m;
    }

    private UpdateTransportMessage transportMessage(Transport t) {
        MotionCommand mc;
        synchronized (commandQueue) {
            mc = processingMotionCommands.get(t.getId());
        }
        // A transport without a tracked position falls back to the stored one.
        Integer position = transportPositions.getOrDefault(t.getId(), t.getPosition());
        if (!t.isEnabled()) {
            return UpdateTransportMessage.create(t.getId(), UpdateTransportMessage.State.DISABLED, position);
        }
        if (mc == null) {
            return UpdateTransportMessage.create(t.getId(), UpdateTransportMessage.State.STOPPED, position);
        }
        if (mc.isMotionCommand()) {
            // The check order is disabled, then idle, then a move with its target, else taking or
            // putting.
            return UpdateTransportMessage.create(t.getId(), position, mc.getTargetPosition());
        }
        return UpdateTransportMessage.create(t.getId(),
                mc.isTakeCommand() ? UpdateTransportMessage.State.TAKING : UpdateTransportMessage.State.PUTTING, position);
    }


    // planning

    /**
     * Plans the given programs together with the running ones. The running ones are cut at their
     * safepoints (found from the time the plan can start, after the generator's time limit) and go
     * on from there; their commands before the safepoints stay in the queue and are reserved. Each
     * request is kept as a request log.
     *
     * @param graphPrograms program to build a container's graph from, when it is not the program
     *                      itself
     * @param excepts       more positions a container must not be sent to, by container id
     */
    private void planPrograms(List<Program> programs, Map<Integer, Program> graphPrograms, Map<Integer, Set<Integer>> excepts) {
        synchronized (planLock) {
            // Example: with maxCalculationTime 10 000 and now 50 000 the plan starts at 60 000;
            // commands due before then run from the old plan while this one is made.
            long startTime = timeProvider.now() + maxCalculationTime;
            List<Command> snapshot;
            Map<Integer, ProcessCommand> running;
            List<MotionCommand> motions;
            Map<Integer, Program> planned = new LinkedHashMap<>();
            synchronized (commandQueue) {
                // Copies are taken under the monitor, so the extractor and generator work on a
                // fixed state while the dispatcher keeps running.
                snapshot = new ArrayList<>(commandQueue);
                running = new HashMap<>(processingPositionCommands);
                motions = new ArrayList<>(processingMotionCommands.values());
                planned.putAll(activePrograms);
            }
            // Containers already in the queue, taken before the new programs are added; a new
            // program for one of them replaces its entry in planned.
            Set<Integer> activeContainers = new HashSet<>(planned.keySet());
            // planned keeps the running programs first, then the new ones, in the order given.
            programs.forEach(p -> planned.put(p.getContainer().getId(), p));

            Set<Integer> transferPositions = new HashSet<>();
            transportRepository.findAll().forEach(t -> {
                // A transport added since the start stands where it was set up.
                transportPositions.computeIfAbsent(t.getId(), id -> setUpPosition(t));
                if (t.getType() != Transport.Type.TRANSFER) {
                    return;
                }
                if (t.getMinPosition() != null) {
                    transferPositions.add(t.getMinPosition());
                }
                if (t.getMaxPosition() != null) {
                    transferPositions.add(t.getMaxPosition());
                }
            });
            // Transfer end positions are handed to the extractor as a separate set.
            SafepointExtractor extractor = new SafepointExtractor(snapshot, running.values(), motions, transferPositions);
            extractor.findSafepointMap(startTime, activeContainers);
            Map<Integer, SafepointExtractor.Safepoint> safepoints = extractor.getSafepointMap();
            // Every running container must get a safepoint; otherwise nothing changes and the
            // caller gets the error.
            if (!safepoints.keySet().containsAll(activeContainers)) {
                throw new BusinessLogicException(BusinessLogicException.cCannotCreateProgram,
                        new Object[]{"no safepoint for containers " + activeContainers});
            }
            Map<Integer, Date> continueTimes = extractor.getContinueProgramMap();

            // Containers that are not planned now block the positions they stand on.
            Set<Integer> occupied = occupiedPositions(planned.keySet());
            List<ContainerProcessGraph> graphs = new ArrayList<>();
            for (Map.Entry<Integer, Program> entry : planned.entrySet()) {
                int containerId = entry.getKey();
                Program program = entry.getValue();
                // Positions other containers stand on or are bound for are not offered.
                Set<Integer> except = new HashSet<>(occupied);
                planned.forEach((other, p) -> {
                    if (other != containerId && p.getTargetPosition() != null) {
                        except.add(p.getTargetPosition());
                    }
                });
                except.addAll(excepts.getOrDefault(containerId, Set.of()));
                SafepointExtractor.Safepoint sp = safepoints.get(containerId);
                if (sp != null) {
                    ProcessCommand pc = sp.getProcessCommand();
                    // A relocation cut at its end only runs on to it: it holds its target from there.
                    if (program.getType() != Program.Type.BY_PROCESS && Objects.equals(pc.getPosition(), program.getTargetPosition())) {
                        // It gets no graph, so the generator plans nothing more for it.
                        continue;
                    }
                    // The graph starts where the safepoint command stands, after the step lastStep
                    // finds, at the time the extractor gives for that program.
                    Program from = continuation(program, pc.getPosition(), lastStep(containerId, snapshot, sp, running, program));
                    graphs.add(containerProcessGraphGenerator.createGraph(from, continueTimes.get(program.getId()), except));
                } else {
                    // A program with no safepoint, such as a new one, starts at the plan's start
                    // time, built from its graphPrograms entry when one is given, as
                    // unlockContainer does.
                    graphs.add(containerProcessGraphGenerator.createGraph(graphPrograms.getOrDefault(containerId, program),
                            new Date(startTime), except));
                }
            }

            ProgramGeneratorRequest request = new ProgramGeneratorRequest();
            request.setDate(new Date(startTime));
            request.setMaxCalculationTime(maxCalculationTime);
            // Transport positions as they will be at the safepoints, worked out from a copy of the
            // tracked ones.
            request.setTransportPositions(extractor.getSafepointTransportPositions(new HashMap<>(transportPositions)));
            // Reservations of the commands kept before the safepoints.
            request.setBaseReservations(extractor.getSafepointResourceReservation());
            request.setGraphs(graphs);
            // Written before generating, so a request that fails is logged as well.
            writeRequestLog(request);

            LocalProgramGenerator generator = new LocalProgramGenerator();
            generator.setMotionDataProvider(motionDataProvider);
            generator.setProperties(generatorProperties());
            // Measured in wall-clock time, not timeProvider time, to tell a timeout from a
            // failure.
            long began = System.currentTimeMillis();
            ProgramGeneratorResponse response;
            try {
                response = generator.generate(request);
            } catch (BusinessLogicException e) {
                // Business errors pass through unchanged; any other runtime error becomes
                // cCannotCreateProgram carrying its message.
                throw e;
            } catch (RuntimeException e) {
                throw new BusinessLogicException(BusinessLogicException.cCannotCreateProgram, new Object[]{e.getMessage()}, e);
            }
            if (response == null) {
                // A null response after at least maxCalculationTime, for example 10 200 ms against
                // 10 000, is reported as a timeout; a quicker null means no program.
                throw new BusinessLogicException(System.currentTimeMillis() - began >= maxCalculationTime
                        ? BusinessLogicException.cProgramCreationTimeout : BusinessLogicException.cCannotCreateProgram);
            }
            try {
                // The response is checked against the same transport positions the request started
                // from.
                new ProgramChecker().checkProgram(response, request.getTransportPositions());
            } catch (RuntimeException e) {
                throw new BusinessLogicException(BusinessLogicException.cCannotCreateProgram, new Object[]{e.getMessage()}, e);
            }

            // The new plan replaces the commands from each safepoint on; a step that begins at the
            // safepoint itself still runs, and the plan goes on from its end.
            Set<Command> replaced = Collections.newSetFromMap(new IdentityHashMap<>());
            // Identity sets: commands are compared as the same objects, not by equals.
            replaced.addAll(extractor.getRestQueue(snapshot));
            safepoints.values().stream().filter(sp -> sp.getProcessCommand().getPaIndex() != null)
                    .forEach(sp -> replaced.remove(sp.getProcessCommand()));
            synchronized (commandQueue) {
                Set<Command> queued = Collections.newSetFromMap(new IdentityHashMap<>());
                queued.addAll(commandQueue);
                // All or nothing: if the dispatcher has already taken any command to be replaced,
                // nothing changes and the plan is dropped.
                if (!queued.containsAll(replaced)) {
                    // A command to be replaced has run while the plan was made.
                    throw new BusinessLogicException(BusinessLogicException.cProgramCreationTimeout);
                }
                commandQueue.removeIf(replaced::contains);
                for (ProgramGeneratorResponse.ContainerCommands cc : response.getContainerCommands()) {
                    Program program = planned.get(cc.getContainerId());
                    for (Command c : cc.getCommands()) {
                        c.setProgram(program);
                        commandQueue.add(c);
                        if (c instanceof ProcessCommand pc) {
                            // The last process command in a container's list becomes its target
                            // position.
                            program.setTargetPosition(pc.getPosition());
                        }
                    }
                }
                // Sorted once after all inserts, because the dispatcher walks the queue from its
                // head and stops at the first future command.
                commandQueue.sort(Command.timeComparator);
                Date now = timeProvider.currentDate();
                for (Program program : programs) {
                    program.setState(Program.State.STARTED);
                    // Programs resumed by unlockContainer keep their first start date and start
                    // position.
                    if (program.getStartDate() == null) {
                        program.setStartDate(now);
                        program.setStartPosition(program.getContainer().getPosition().getId());
                    }
                }
                // Registers all planned programs, new and running; the running ones are the same
                // objects read from activePrograms.
                activePrograms.putAll(planned);
                log.info("Command queue: {}", Command.logCommandsSequence(commandQueue, new Date(startTime)));
                // Wakes the dispatcher, which may be waiting for the old head of the queue.
                commandQueue.notifyAll();
            }
        }
    }

    private ProgramGenerator.Properties generatorProperties() {
        ProgramGenerator.Properties properties = new ProgramGenerator.Properties();
        properties.setTimeQuantum(timeQuantum);
        properties.setCheckDestinationTimeDelta(checkDestinationTimeDelta);
        properties.setDestinationNotifyTime(destinationNotifyTime);
        return properties;
    }

    private void writeRequestLog(ProgramGeneratorRequest request) {
        // The number is taken even when the write fails, and a failed write is only logged, so
        // planning goes on.
        File file = getRequestLogFile(requestLogId.incrementAndGet());
        try {
            objectMapper.writeValue(file, request);
        } catch (IOException e) {
            log.error("Cannot write request log {}", file, e);
        }
    }

    /**
     * Positions of the containers that are not planned now.
     */
    private Set<Integer> occupiedPositions(Set<Integer> plannedContainers) {
        // Every positioned container not in the set; the planned ones' own spots stay free for
        // their graphs.
        return containerRepository.findAllWithPosition().stream().filter(c -> !plannedContainers.contains(c.getId()))
                .map(c -> c.getPosition().getId()).collect(Collectors.toSet());
    }

    /**
     * The step a container has begun last when it reaches its safepoint.
     */
    private static Integer lastStep(int containerId, List<Command> snapshot, SafepointExtractor.Safepoint sp,
                                    Map<Integer, ProcessCommand> running, Program program) {
        // Sources in order: the safepoint's own step, else this container's last step queued
        // before the safepoint, else the step running now, else the program's stored step.
        if (sp.getProcessCommand().getPaIndex() != null) {
            return sp.getProcessCommand().getPaIndex();
        }
        Integer step = null;
        // The snapshot is in start order, so the last match before the safepoint is the latest
        // step: with steps 2 and 3 queued before a safepoint wait, the result is 3.
        for (Command c : snapshot) {
            if (c == sp.getProcessCommand()) {
                break;
            }
            if (c instanceof ProcessCommand pc && pc.getPaIndex() != null && containerId(pc) == containerId) {
                step = pc.getPaIndex();
            }
        }
        if (step != null) {
            return step;
        }
        ProcessCommand pc = running.get(containerId);
        return pc != null && pc.getPaIndex() != null ? pc.getPaIndex() : program.getCurrentStep();
    }

    /**
     * An unsaved copy of a started program that begins at the given position after the given step,
     * for the graph of the rest of it.
     */
    private static Program continuation(Program program, int position, Integer step) {
        // The process, coating and current settings are copied, but no commands; unlockContainer
        // adds the process commands itself.
        Program copy = Program.create(program.getContainer(), program.getType());
        copy.setProcess(program.getProcess());
        copy.setCoating(program.getCoating());
        copy.setCurrentDensities(program.getCurrentDensities());
        copy.setCurrentValues(program.getCurrentValues());
        copy.setState(Program.State.STARTED);
        // A program that was never started uses the copy's own create date as its start date.
        copy.setStartDate(program.getStartDate() != null ? program.getStartDate() : copy.getCreateDate());
        copy.setStartPosition(position);
        copy.setCurrentStep(step);
        copy.setTargetPosition(program.getTargetPosition());
        return copy;
    }

    /**
     * The CheckDestinationCommand: when the destination cannot take the container any more, the
     * container is planned again without it.
     */
    private void checkDestination(CheckDestinationCommand cdc) {
        int containerId = containerId(cdc);
        // Only this container is left out of the occupied set, so every other positioned container
        // blocks its spot.
        Integer spare = containerProcessGraphGenerator.selectSpareFinishPosition(containerId, cdc,
                occupiedPositions(Set.of(containerId)));
        if (spare == null) {
            log.warn("No finish position can take container {}", containerId);
            return;
        }
        // Same position: the planned destination still works and the plan stays.
        if (spare == cdc.getPosition()) {
            return;
        }
        log.info("Container {} cannot go to {}, planning again", containerId, cdc.getPosition());
        try {
            // Plans every running program again with this destination excluded; a failure is
            // logged and the old plan stays.
            planPrograms(List.of(), Map.of(), Map.of(containerId, Set.of(cdc.getPosition())));
        } catch (RuntimeException e) {
            log.error("Container {} cannot be sent to another finish position", containerId, e);
        }
    }


    // dispatching

    private static int containerId(Command c) {
        // Needs a program with a container on every command; sendManualCommand attaches one to
        // manual moves.
        return c.getProgram().getContainer().getId();
    }

    /**
     * Take, put and loaded moves carry the container.
     */
    private static boolean movesContainer(MotionCommand mc, int containerId) {
        // A motion of another container, or a move without load, does not count.
        return mc.getProgram() != null && containerId(mc) == containerId
                && (mc.isTakeCommand() || mc.isPutCommand() || mc.isLoad());
    }

    /**
     * Whether the container hangs on a transport or is being moved; call under the queue monitor.
     */
    private boolean isCarried(int containerId) {
        return transportContainers.containsValue(containerId)
                || processingMotionCommands.values().stream().anyMatch(mc -> movesContainer(mc, containerId));
    }

    /**
     * A motion waits for its transport, a process step for the container to be put down; call
     * under the queue monitor.
     */
    private boolean canRun(Command c, int containerId) {
        if (c instanceof MotionCommand mc) {
            return !processingMotionCommands.containsKey(mc.getTransport());
        }
        if (c instanceof ProcessCommand) {
            return processingMotionCommands.values().stream().noneMatch(mc -> movesContainer(mc, containerId));
        }
        // Destination notify and check commands run whenever they are due.
        return true;
    }

    private void dispatchCommands() {
        log.info("Process control thread started");
        // The loop also ends when the wait is interrupted, since that clears the flag; hence the
        // break below.
        while (!Thread.currentThread().isInterrupted()) {
            List<Command> due = new ArrayList<>();
            synchronized (commandQueue) {
                // Zero waits until notified: by a new plan, a finished motion or a mode change.
                long wait = 0;
                if (isRunningMode()) {
                    long now = timeProvider.now();
                    // A container whose command has to wait holds back its later ones.
                    Set<Integer> held = new HashSet<>();
                    for (Iterator<Command> it = commandQueue.iterator(); it.hasNext(); ) {
                        Command c = it.next();
                        // The queue is sorted, so the first future command ends the pass and sets
                        // the wait: at now 40 000 with the next start at 42 500, it waits 2 500
                        // ms.
                        if (c.getStartTime().getTime() > now) {
                            wait = c.getStartTime().getTime() - now;
                            break;
                        }
                        int containerId = containerId(c);
                        // Example: if container 7's motion waits for a busy transport, its later
                        // step is held too, even if it could run, so the container's commands keep
                        // their order.
                        if (held.contains(containerId) || !canRun(c, containerId)) {
                            held.add(containerId);
                            continue;
                        }
                        it.remove();
                        if (c instanceof MotionCommand mc) {
                            // Marked busy while still under the monitor, so the next pass and
                            // manual commands see the transport taken before the PLC is told.
                            processingMotionCommands.put(mc.getTransport(), mc);
                        }
                        due.add(c);
                    }
                }
                // With nothing to run, the thread waits; outside running modes, or with only held
                // commands left, wait stays 0 until a notify.
                if (due.isEmpty()) {
                    try {
                        commandQueue.wait(wait);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
            }
            // Commands run outside the monitor, so PLC reports and planning can go on meanwhile;
            // one failing command does not stop the rest.
            for (Command c : due) {
                try {
                    run(c);
                } catch (Exception e) {
                    log.error("Command {} failed", c, e);
                }
            }
            try {
                completePrograms(due);
                broadcastStatus();
            } catch (Exception e) {
                log.error("Programs of commands {} cannot be completed", due, e);
            }
        }
        log.info("Process control thread stopped");
    }

    private void run(Command c) {
        if (c instanceof MotionCommand mc) {
            runMotion(mc);
        } else if (c instanceof ProcessCommand pc) {
            runProcess(pc);
        } else if (c instanceof DestinationNotifyCommand dnc) {
            notifyDestination(containerId(dnc), dnc.getPosition());
        } else if (c instanceof CheckDestinationCommand cdc) {
            // Planning again takes time, the queue goes on meanwhile.
            executorService.execute(() -> checkDestination(cdc));
        }
    }

    private void runMotion(MotionCommand mc) {
        int containerId = containerId(mc);
        // The step ends when the container is lifted out of the bath or driven off.
        if (mc.isTakeCommand() || (mc.isMotionCommand() && mc.isLoad())) {
            try {
                // Only a step at the motion's start position ends; a step running elsewhere is
                // left running.
                finishRunningAt(containerId, mc.getStartPosition());
            } catch (RuntimeException e) {
                log.error("Step of container {} at {} cannot be finished", containerId, mc.getStartPosition(), e);
            }
        }
        Transport t = transportRepository.findById(mc.getTransport()).orElse(null);
        if (t == null) {
            // Frees the transport again, since the dispatcher marked it busy.
            synchronized (commandQueue) {
                processingMotionCommands.remove(mc.getTransport());
            }
            log.error("Command {} names an unknown transport", mc);
            return;
        }
        long now = timeProvider.now();
        // The planned start is replaced by the real one and the finish is derived from the planned
        // duration: sent at 70 000 with 8 000 ms, it finishes at 78 000.
        mc.setStartTime(new Date(now));
        mc.setFinishTime(new Date(now + mc.getProcessTime()));
        // Sent first: the transport stays busy until the PLC reports the command finished.
        plcMessageSender.sendMotionCommand(mc, t);
        telemetryMessageProcessor.onMotionCommandSent(mc);
        storeCommand(mc);
        webSocketBroadcast.sendSchemeUpdate(transportMessage(t));
    }

    private void runProcess(ProcessCommand pc) {
        int containerId = containerId(pc);
        ProcessCommand running;
        synchronized (commandQueue) {
            running = processingPositionCommands.get(containerId);
        }
        // Example: step 4 running at bath 12 since 100 000 with 60 000 ms, and the new plan's step
        // 4 there ends at 175 000: processTime becomes max(60 000, 75 000) = 75 000.
        if (running != null && running.getPosition() == pc.getPosition()
                && (pc.getPaIndex() == null || Objects.equals(pc.getPaIndex(), running.getPaIndex()))) {
            // A plan made again goes on with the step already running there.
            running.updateProcessTime(Math.max(running.getProcessTime(), pc.getFinishTime().getTime() - running.getStartTime().getTime()));
            return;
        }
        // Any other running step of the container ends first, since the map holds one command per
        // container.
        finishRunning(containerId);

        long now = timeProvider.now();
        pc.setStartTime(new Date(now));
        pc.setFinishTime(new Date(now + pc.getProcessTime()));
        Program program = pc.getProgram();
        if (pc.getPaIndex() != null) {
            // A wait without paIndex does not change the program's step.
            program.setCurrentStep(pc.getPaIndex());
        }
        synchronized (commandQueue) {
            processingPositionCommands.put(containerId, pc);
        }
        storeCommand(pc);
        saveProgram(program);

        // The bath is started only for a step whose coating action has a rectifier profile; if
        // starting fails it is logged and the step still counts as running.
        if (pc.getPaIndex() != null && hasRectifierProfile(program, pc.getPaIndex())) {
            try {
                bathControlService.startProcessCommand(pc);
            } catch (RuntimeException e) {
                log.error("Bath {} cannot start step {} of program {}", pc.getPosition(), pc.getPaIndex(), program.getId(), e);
            }
        }
        positionRepository.findById(pc.getPosition()).ifPresent(p -> webSocketBroadcast.sendSchemeUpdate(positionMessage(p)));
        containerRepository.findById(containerId).ifPresent(c -> webSocketBroadcast.sendSchemeUpdate(containerMessage(c)));
    }

    /**
     * Reads the coating's process actions, not the program's own process; an index past their end
     * gives false.
     */
    private static boolean hasRectifierProfile(Program program, int paIndex) {
        List<ProcessAction> actions = program.getCoating() == null || program.getCoating().getProcess() == null
                ? null : program.getCoating().getProcess().getActions();
        return actions != null && paIndex < actions.size() && actions.get(paIndex).getRectifierProfile() != null;
    }

    /**
     * A new destination withdraws the earlier one first: notified 8 and then 11 sends 8 false and
     * 11 true; the same position again only repeats true.
     */
    private void notifyDestination(int containerId, int position) {
        Integer previous = notifiedPositions.put(containerId, position);
        if (previous != null && previous != position) {
            plcMessageSender.sendDestinationNotification(previous, false);
        }
        plcMessageSender.sendDestinationNotification(position, true);
    }

    /**
     * A container whose commands have all run is at the end of its program: after a process it
     * waits to be unloaded, after a relocation its program is finished.
     */
    private void completePrograms(List<Command> due) {
        Set<Integer> containers = due.stream().map(ProcessControlServiceImpl::containerId).collect(Collectors.toSet());
        for (int containerId : containers) {
            Program program;
            synchronized (commandQueue) {
                // A container with queued commands left is not done yet.
                if (commandQueue.stream().anyMatch(c -> containerId(c) == containerId)) {
                    continue;
                }
                program = activePrograms.remove(containerId);
            }
            if (program == null) {
                continue;
            }
            log.info("Program {} of container {} has run", program.getId(), containerId);
            program.setFinishDate(timeProvider.currentDate());
            if (program.getType() == Program.Type.BY_PROCESS) {
                // The program stays STARTED with its finish date set until finishUnloading closes
                // it, and its last step is left running.
                saveProgram(program);
                updateContainer(containerId, c -> c.setState(Container.State.WAITING));
            } else {
                program.setState(Program.State.FINISHED);
                saveProgram(program);
                // A relocation ends its final wait, so the position is shown free of a running
                // step.
                finishRunning(containerId);
                containerRepository.findById(containerId).ifPresent(c -> webSocketBroadcast.sendSchemeUpdate(containerMessage(c)));
            }
        }
    }

    /**
     * Ends the step the container is in: the bath is switched off and its telemetry flushed, and the
     * step keeps its planned time and records when it really ended.
     */
    private void finishRunning(int containerId) {
        ProcessCommand pc;
        synchronized (commandQueue) {
            // Removed under the monitor, so a concurrent caller finds nothing and returns.
            pc = processingPositionCommands.remove(containerId);
        }
        if (pc == null) {
            return;
        }
        pc.setFinishTime(timeProvider.currentDate());
        updateCommand(pc);
        // A wait without paIndex has no bath to switch off and no telemetry to flush.
        if (pc.getPaIndex() != null) {
            bathControlService.finishProcessCommand(pc.getPosition());
        }
        positionRepository.findById(pc.getPosition()).ifPresent(p -> {
            if (pc.getPaIndex() != null) {
                telemetryMessageProcessor.flushPositionTelemetry(p);
            }
            webSocketBroadcast.sendSchemeUpdate(positionMessage(p));
        });
    }

    private void finishRunningAt(int containerId, int position) {
        ProcessCommand pc;
        synchronized (commandQueue) {
            pc = processingPositionCommands.get(containerId);
        }
        // Does nothing when no step runs or the step runs at another position.
        if (pc != null && pc.getPosition() == position) {
            finishRunning(containerId);
        }
    }

    /**
     * Takes the container out of the queue; refused while a transport carries it.
     */
    private void takeOffLine(int containerId) {
        synchronized (commandQueue) {
            if (isCarried(containerId)) {
                throw new BusinessLogicException(BusinessLogicException.cMotionConflict, new Object[]{containerId});
            }
        }
        release(containerId);
    }

    /**
     * Drops the container's commands and program from the queue, ends its step and withdraws its
     * destination.
     */
    private void release(int containerId) {
        synchronized (commandQueue) {
            commandQueue.removeIf(c -> containerId(c) == containerId);
            activePrograms.remove(containerId);
        }
        finishRunning(containerId);
        // Sends false for the last announced destination, if there was one.
        Integer notified = notifiedPositions.remove(containerId);
        if (notified != null) {
            plcMessageSender.sendDestinationNotification(notified, false);
        }
    }


    // storage

    /**
     * Latest process program of the container in the given state, with its actions loaded.
     */
    private Program findProgram(Container container, Program.State state) {
        // The actions are initialised inside the transaction, so they can be read after it on any
        // thread.
        return transactionOperations.execute(tx -> {
            Program program = programRepository.findAllByContainerOrderByCreateDateDesc(container).stream()
                    .filter(p -> p.getType() == Program.Type.BY_PROCESS && p.getState() == state)
                    .findFirst().orElse(null);
            if (program != null) {
                if (program.getProcess() != null) {
                    Hibernate.initialize(program.getProcess().getActions());
                }
                if (program.getCoating() != null && program.getCoating().getProcess() != null) {
                    Hibernate.initialize(program.getCoating().getProcess().getActions());
                }
            }
            return program;
        });
    }

    private void saveProgram(Program program) {
        program.setLastUpdate(timeProvider.currentDate());
        transactionOperations.executeWithoutResult(tx -> programRepository.save(program));
    }

    /**
     * A command that has run is stored on its program; commands of unsaved programs (manual
     * moves) and the notify and check markers are not.
     */
    private void storeCommand(Command c) {
        Program program = c.getProgram();
        // Id 0 marks an unsaved program, such as the one attached to a manual command.
        if (program == null || program.getId() == 0) {
            return;
        }
        if (c instanceof MotionCommand mc) {
            transactionOperations.executeWithoutResult(tx -> entityManager.persist(mc));
            // Added to the in-memory program after it is persisted, so the program holds the
            // stored command.
            program.addCommand(mc);
        } else if (c instanceof ProcessCommand pc) {
            transactionOperations.executeWithoutResult(tx -> entityManager.persist(pc));
            program.addCommand(pc);
        }
    }

    private void updateCommand(Command c) {
        // A command that was never stored is not merged, so merge cannot insert it as new.
        if (c.getId() != 0) {
            transactionOperations.executeWithoutResult(tx -> entityManager.merge(c));
        }
    }

    /**
     * Changes and saves the container, keeps the running program's copy current and tells the
     * clients, still in the transaction, which the container's details are read in.
     */
    private Container updateContainer(int containerId, Consumer<Container> change) {
        Container container = transactionOperations.execute(tx -> {
            Container c = containerRepository.findById(containerId).orElseThrow();
            change.accept(c);
            c = containerRepository.save(c);
            webSocketBroadcast.sendContainerModify(c);
            webSocketBroadcast.sendSchemeUpdate(createUpdateContainerMessage(c));
            return c;
        });
        // The active program gets the saved copy, so planning reads the container's current
        // position and state.
        synchronized (commandQueue) {
            Program program = activePrograms.get(containerId);
            if (program != null) {
                program.setContainer(container);
            }
        }
        return container;
    }

    private void moveContainer(int containerId, int position) {
        // Throws inside the same transaction if the position no longer exists, leaving the
        // container unchanged.
        updateContainer(containerId, c -> c.setPosition(positionRepository.findById(position).orElseThrow()));
    }

    /**
     * With empty container return, an empty container of the same type and owner takes the given
     * container's place; call in a transaction.
     */
    private Container addEmptyContainer(Container like, Position position) {
        // Saved in the caller's transaction and announced to clients at once.
        Container empty = Container.create(like.getType(), Container.State.EMPTY, like.getOwner());
        empty.setPosition(position);
        empty = containerRepository.save(empty);
        webSocketBroadcast.sendContainerAdd(empty);
        webSocketBroadcast.sendSchemeUpdate(createUpdateContainerMessage(empty));
        return empty;
    }
}
