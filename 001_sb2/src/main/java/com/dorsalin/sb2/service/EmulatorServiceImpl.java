/*
 * Emulates the PLC over MQTT: it subscribes to command topics under sb2/plc/cmd/, turns each
 * command into timed messages, and publishes them back as state and event topics.
 * processCommandMessage routes mode, rectifier and transport take, move and put commands.
 * Transport commands take their duration from MotionDataProvider and queue a start message whose
 * action queues position events and the finish message. The time-ordered queue is drained by
 * processNextQueueCommand, which a dedicated thread calls in a loop unless time is virtual. A
 * scheduler publishes rectifier and bath-temperature telemetry every five seconds and picks new
 * temperature targets hourly.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.pg.MotionDataProvider;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.service.timeprovider.TimeProvider;
import com.dorsalin.sb2.service.timeprovider.VirtualTimeProvider;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("${emulator.enabled}")
class EmulatorServiceImpl implements EmulatorService {
    private static final Logger log = LoggerFactory.getLogger(EmulatorServiceImpl.class);

    static final String topicPrefix = "sb2/plc/";
    static final String tsState = "state/";
    static final String tsEvent = "event/";
    /**
     * Ohms per ampere used both ways: kind "3" rectifier values are divided by it, and telemetry
     * voltage is current times it, e.g. 50 A gives 6 V.
     */
    static final float loadResistance = 0.12f;

    @Inject
    private MqttConnectionHolder connectionHolder;

    @Inject
    private TransportRepository transportRepository;

    @Inject
    private PositionRepository positionRepository;

    @Inject
    private TimeProvider timeProvider;

    @Inject
    private MotionDataProvider motionDataProvider;

    /**
     * Ids between their start and finish actions; a second start while an id is here is refused
     * and logged.
     */
    private Set<Integer> transportInMotion = Collections.synchronizedSet(new HashSet<>());
    /**
     * Ids that finished a take and have not yet finished a put; read when a move decides its load
     * flag.
     */
    private Set<Integer> transportWithLoad = Collections.synchronizedSet(new HashSet<>());
    /**
     * Current position per transport id; for a transfer this is the line of its position, as set
     * by startPosition.
     */
    private Map<Integer, Integer> transportPositions = Collections.synchronizedMap(new HashMap<>());

    /**
     * Kept sorted by time. Its own monitor guards every access and is also the wait/notify object
     * for the executor thread.
     */
    private final LinkedList<ScheduledCommand> commands = new LinkedList<>();
    private Thread commandExecutorThread;
    /**
     * Group 1 is the device or command name and group 2 the optional action, e.g.
     * "sb2/plc/cmd/AO3/move" gives AO3 and move, while "sb2/plc/cmd/mode" gives mode and null.
     */
    private Pattern pCommandTopic = Pattern.compile("sb2/plc/cmd/([^/]+)/?([^/]+)?");
    /**
     * Used with find, so it is not anchored; e.g. "TR12" gives TR and 12.
     */
    private Pattern pTransportCode = Pattern.compile("(AO|TR)+([0-9]+)");
    private Pattern pRectifier = Pattern.compile("VP([0-9]+)");
    /**
     * Last mode received; motion commands run only in mode 2, and modes 0 and 1 clear the queue.
     */
    private int mode = 2;
    private Map<Integer, RectifierSetting> rectifierSettings = new ConcurrentHashMap<>();
    /**
     * Only positions whose type has a maximum current get an entry; values drift towards their
     * targets as telemetry is sent.
     */
    private Map<Integer, FloatingValue> bathTemps = new HashMap<>();
    private ScheduledExecutorService executorService;

    @Value("${emulator.sendTemperatureSpam:false}")
    private boolean sendTemperatureSpam = false;

    private float getRandomTemp() {
        // Uniform in the range 10 to 90.
        return (float) Math.random() * 80 + 10;
    }

    @PostConstruct
    public void init() throws MqttException {
        // Positions are seeded before subscribing so the first command already finds one.
        for (Transport t : transportRepository.findAll()) {
            transportPositions.put(t.getId(), startPosition(t));
        }

        for (Position p : positionRepository.findAll()) {
            if (p.getType().getMaxCurrent() != null) {
                bathTemps.put(p.getId(), new FloatingValue(getRandomTemp(), getRandomTemp()));
            }
        }

        // With virtual time no thread is started and the queue runs only when
        // processNextQueueCommand is called from elsewhere.
        if (!(timeProvider instanceof VirtualTimeProvider)) {
            commandExecutorThread = new Thread(this::doCommandQueueProcessing, "Emulator service command executor");
            commandExecutorThread.start();
        }

        connectionHolder.getClient().subscribe(topicPrefix + "cmd/#", this::processCommandMessage);

        executorService = Executors.newSingleThreadScheduledExecutor();
        // Telemetry every 5 s after a 5 s delay; targets change every 60 minutes, both on one
        // scheduler thread.
        executorService.scheduleAtFixedRate(this::sendTelemetryMessages, 5, 5, TimeUnit.SECONDS);
        executorService.scheduleAtFixedRate(this::updateTargetTemps, 60, 60, TimeUnit.MINUTES);
    }

    /**
     * Where the transport stands when the emulator first meets it: at start, or later for a
     * transport added since.
     */
    private int startPosition(Transport t) {
        // A transport without a position starts at its minimum position.
        Integer pos = t.getPosition() == null ? t.getMinPosition() : t.getPosition();
        if (t.getType() == Transport.Type.TRANSFER) {
            // A transfer is tracked by the line of that position; a missing position row throws
            // from get.
            pos = positionRepository.findById(pos).get().getLine();
        }
        return pos;
    }

    @PreDestroy
    public void destroy() {
        // Null when time is virtual, as no thread was started.
        if (commandExecutorThread != null) {
            commandExecutorThread.interrupt();
        }
        executorService.shutdown();
    }

    protected void add(final List<ScheduledCommand> cmds) {
        // Sorting after every add keeps the earliest command at the head; List.sort is stable, so
        // equal times keep insertion order. notify wakes the executor so it recomputes its wait.
        synchronized (commands) {
            commands.addAll(cmds);
            commands.sort(Comparator.comparingLong(ScheduledCommand::time));
            commands.notify();
        }
    }

    protected void add(ScheduledCommand cmd) {
        add(Arrays.asList(cmd));
    }

    /**
     * The action runs before publishing, so shared state already matches the message when it goes
     * out. Failures are logged, so one bad command does not stop the queue.
     */
    protected void executeCommand(ScheduledCommand cmd) {
        try {
            if (cmd.action() != null) {
                cmd.action().run();
            }
            connectionHolder.getClient().publish(topicPrefix + cmd.topic(), cmd.payload().getBytes(), 0, false);
        } catch (Exception e) {
            log.error("Cannot execute message {}", cmd, e);
        }
    }

    @Override
    public long processNextQueueCommand() {
        while (true) {
            ScheduledCommand cmd;

            synchronized (commands) {
                if (commands.size() == 0) {
                    return 0;
                }

                cmd = commands.peek();

                // Commands due within 20 ms run now, e.g. a head at now+15 runs while one at
                // now+300 makes the method return 300.
                long timeWait = cmd.time() - timeProvider.now();

                if (timeWait > 20) {
                    return timeWait;
                }

                // Popped under the lock but executed outside it, so publishing does not hold up
                // add from MQTT callbacks.
                commands.pop();
            }

            executeCommand(cmd);
        }
    }

    /**
     * Ends when destroy interrupts it, either at the loop test or through wait throwing
     * InterruptedException.
     */
    protected void doCommandQueueProcessing() {
        log.info("Emulator thread started");
        try {
            while (!Thread.interrupted()) {
                long timeWait = processNextQueueCommand();
                log.info("Waiting time for next command {}", timeWait);
                synchronized (commands) {
                    // A 0 returned for an empty queue makes wait block until add calls notify. A
                    // command added since then has notified already, so the queue is run again.
                    if (timeWait > 0 || commands.isEmpty()) {
                        commands.wait(timeWait);
                    }
                }
            }
        } catch (InterruptedException ie) {
        }
        log.info("Emulator thread finished");
    }

    public void processMode(String message) {
        // A non-numeric payload throws here and is logged by processCommandMessage.
        mode = Integer.parseInt(message);
        log.info("New PLC mode: {}", mode);

        // Modes 0 and 1 drop pending messages and motion flags; positions and load flags stay as
        // they are.
        if (mode == 0 || mode == 1) {
            synchronized (commands) {
                commands.clear();
                transportInMotion.clear();
            }
        }

        // Echoes the new mode on state/mode right away.
        add(new ScheduledCommand(timeProvider.now(), null, tsState + "mode", message));
    }

    public void processTransportMessage(Transport t, String devCode, MotionCommand cmd, String startMessage,
            String finishMessage, int finishPosition) {
        // A local list of position events, separate from the queue field of the same name.
        long time = motionDataProvider.getTime(cmd);
        List<ScheduledCommand> commands = new ArrayList<>();

        if (cmd.isMotionCommand() && t.getType() == Transport.Type.AO) {
            // Each position passed on the way gets an event at an equal share of the time, e.g. 3
            // to 7 taking 4000 ms gives pos=4, 5 and 6 at +1000, +2000 and +3000, and the finish
            // at +4000.
            int eventPoints = Math.abs(cmd.getStartPosition() - cmd.getTargetPosition()) - 1;
            int sign = cmd.getTargetPosition() > cmd.getStartPosition() ? 1 : -1;
            long timeInterval = time / (eventPoints + 1);
            for (int i = 0; i < eventPoints; i++) {
                int pos = cmd.getStartPosition() + sign * (i + 1);
                // Event times are counted from this request, while the finish below is counted
                // from when the start action runs.
                commands.add(new ScheduledCommand(timeProvider.now() + timeInterval * (i + 1),
                        () -> transportPositions.put(t.getId(), pos), tsEvent + devCode, "pos=" + pos));
            }
        }

        Runnable finished = () -> {
            // Fails when a mode reset cleared the flag meanwhile, so the position and load then
            // stay unchanged.
            if (transportInMotion.remove(t.getId())) {
                transportPositions.put(t.getId(), finishPosition);

                if (cmd.isTakeCommand()) {
                    transportWithLoad.add(t.getId());
                }

                if (cmd.isPutCommand()) {
                    transportWithLoad.remove(t.getId());
                }
            } else {
                log.error("Transport {} not in motion", devCode);
            }
        };
        Runnable started = () -> {
            // Position events and the finish are queued only if this start is accepted, so a
            // refused command leaves no trace in the queue.
            if (transportInMotion.add(t.getId())) {
                commands.forEach(this::add);
                add(new ScheduledCommand(timeProvider.now() + time, finished, tsState + devCode, finishMessage));
            } else {
                log.error("Transport {} already in motion", devCode);
            }
        };
        add(new ScheduledCommand(timeProvider.now(), started, tsState + devCode, startMessage));
    }

    public void processTakeMessage(Transport t, String devCode, String message) {
        // The payload must have exactly two parts, of which only the first is used.
        String[] parts = message.split(";");
        if (parts.length != 2) {
            throw new BusinessLogicException("Incorrect message");
        }
        int pos = transportPositions.computeIfAbsent(t.getId(), id -> startPosition(t));
        // The first part is multiplied by 5, e.g. "4;x" gives a delay of 20.
        int delay = Integer.parseInt(parts[0]) * 5;
        MotionCommand mc = MotionCommand.createTakeCommand(0, pos, t.getId(), delay);
        processTransportMessage(t, devCode, mc, "load=1;finished=0;pos=" + pos, "load=1;finished=1;pos=" + pos, pos);
    }

    public void processMoveMessage(Transport t, String devCode, String message) {
        int pos = transportPositions.computeIfAbsent(t.getId(), id -> startPosition(t));
        int target = Integer.parseInt(message);
        // The load flag is read at request time; a take still running is not counted.
        MotionCommand mc = MotionCommand.create(0, pos, target, t.getId(), transportWithLoad.contains(t.getId()));
        String load = "load=" + (transportWithLoad.contains(t.getId()) ? "1" : "0");
        processTransportMessage(t, devCode, mc, load + ";finished=0;pos=" + target, load + ";finished=1;pos=" + target,
                target);
    }

    public void processPutMessage(Transport t, String devCode, String message) {
        int pos = transportPositions.computeIfAbsent(t.getId(), id -> startPosition(t));
        MotionCommand mc = MotionCommand.createPutCommand(0, pos, t.getId());
        processTransportMessage(t, devCode, mc, "load=0;finished=0;pos=" + pos, "load=0;finished=1;pos=" + pos, pos);
    }

    /**
     * Payload is "kind;value;seconds". Value and seconds both "0" remove the setting. Kind "1"
     * holds the current value. Kind "3" divides the value by loadResistance, e.g. 6 / 0.12 = 50.
     * Positive seconds ramp linearly from the current value.
     */
    public void processRectifierMessage(int rId, String message) {
        // The current value is taken first so a ramp or a kind "1" hold continues from where the
        // old setting stands.
        RectifierSetting rs = rectifierSettings.get(rId);
        float currentValue = rs != null ? rs.getValue(timeProvider.now()) : 0;
        String[] parts = message.split(";");

        // Fewer than three parts or non-numeric ones throw, and processCommandMessage logs them.
        if (Float.parseFloat(parts[1]) == 0 && Integer.parseInt(parts[2]) == 0) {
            rectifierSettings.remove(rId);
            return;
        }

        if (parts[0].equals("1")) {
            rs = new RectifierSetting(timeProvider.now(), currentValue);
            rectifierSettings.put(rId, rs);
            return;
        }

        float newValue = Float.parseFloat(parts[1]);
        int timeInterval = Integer.parseInt(parts[2]);

        if (parts[0].equals("3")) {
            newValue /= loadResistance;
        }

        // Seconds become milliseconds, e.g. current 10 and "2;30;5" ramp from 10 to 30 over 5000
        // ms, reaching 20 after 2500 ms.
        rs = timeInterval > 0 ?
                new RectifierSetting(timeProvider.now(), timeProvider.now() + timeInterval * 1000, currentValue,
                        newValue) :
                new RectifierSetting(timeProvider.now(), newValue);
        rectifierSettings.put(rId, rs);
    }

    public void processCommandMessage(String topic, MqttMessage message) {
        String payload = new String(message.getPayload());
        try {
            log.info("Processing message from topic {}: {}", topic, message);
            Matcher m = pCommandTopic.matcher(topic);
            if (!m.find()) {
                log.error("Incorrect topic format: {}", topic);
                return;
            }

            // Topics without an action are mode or rectifier commands, which are accepted in every
            // mode.
            if (m.group(2) == null) {
                if (m.group(1).equals("mode")) {
                    processMode(payload);
                    return;
                }

                Matcher mRectifier = pRectifier.matcher(m.group(1));
                if (mRectifier.find()) {
                    processRectifierMessage(Integer.parseInt(mRectifier.group(1)), payload);
                    return;
                }

                log.warn("Unknown command in topic {}", topic);

                return;
            }

            if (mode != 2) {
                log.warn("PLC mode {}, ignoring motions", mode);
                return;
            }

            Matcher devM = pTransportCode.matcher(m.group(1));
            // Device names that are not AO or TR codes are dropped without logging.
            if (!devM.find()) {
                return;
            }

            Transport t = transportRepository.findByTypeAndNumber(
                    devM.group(1).equals("AO") ? Transport.Type.AO : Transport.Type.TRANSFER,
                    Integer.parseInt(devM.group(2)));

            // An unknown action throws, and the catch below logs it.
            switch (m.group(2)) {
                case "take" -> processTakeMessage(t, m.group(1), payload);
                case "move" -> processMoveMessage(t, m.group(1), payload);
                case "put" -> processPutMessage(t, m.group(1), payload);
                default -> throw new BusinessLogicException("Cannot parse topic");
            }
        } catch (Exception e) {
            log.error("Cannot process message {} (topic: {})", payload, topic, e);
        }
    }

    public void sendTelemetryMessages() {
        sendTelemetryByRectifier();
        sendTelemetryTemperatures();
    }

    private void sendTelemetryByRectifier() {
        if (rectifierSettings.size() == 0) {
            return;
        }

        // Each rectifier yields current and voltage, e.g. rectifier 2 at 50 gives
        // "r2i=50.0;r2v=6.0".
        String telemetry = rectifierSettings.entrySet().stream()
                .map(e -> "r" + e.getKey() + "i=" + e.getValue().getValue(timeProvider.now())
                        + ";r" + e.getKey() + "v=" + e.getValue().getValue(timeProvider.now()) * loadResistance)
                .collect(Collectors.joining(";"));
        // Runs after sampling: a fixed setting ends at its creation time, so it is reported once
        // and then dropped, while a ramp is reported until its end passes.
        rectifierSettings.values().removeIf(rs -> rs.to < timeProvider.now());

        try {
            connectionHolder.getClient().publish(topicPrefix + "state/telemetry", telemetry.getBytes(), 0, false);
        } catch (Exception e) {
            log.error("Cannot send telemetry message", e);
        }
    }

    private void sendTelemetryTemperatures() {
        // Temperatures go out when the flag is set or any rectifier setting is active.
        if (sendTemperatureSpam || rectifierSettings.size() > 0) {
            String telemetry = bathTemps.entrySet().stream()
                    .map(e -> "b" + e.getKey() + "t=" + e.getValue().getValue())
                    .collect(Collectors.joining(";"));

            try {
                connectionHolder.getClient()
                        .publish(topicPrefix + "state/telemetry", telemetry.getBytes(), 0,
                                false);
            } catch (Exception e) {
                log.error("Cannot send telemetry message", e);
            }

            // Each send moves every bath 1% towards its target, e.g. value 50 with target 70
            // becomes 50.2.
            bathTemps.values().forEach(v -> v.update(0.99f));
        }
    }

    public void updateTargetTemps() {
        log.info("Updating target temps");
        bathTemps.values().forEach(bt -> bt.setTarget(getRandomTemp()));
    }

    /**
     * Returns the live queue, not a copy; every access in this class holds its monitor.
     */
    public LinkedList<ScheduledCommand> getCommands() {
        return commands;
    }

    private static class RectifierSetting {
        private final long from;
        private final long to;
        private final float fromValue;
        private final float toValue;

        public RectifierSetting(long time, float value) {
            this(time, time, value, value);
        }

        /**
         * Linear between the end points and clamped outside them, e.g. from 0 to 1000 going 10 to
         * 30 gives 15 at 250.
         */
        float getValue(long time) {
            if (time >= to) {
                return toValue;
            }

            if (time <= from) {
                return fromValue;
            }

            return (time - from) * (toValue - fromValue) / (to - from) + fromValue;
        }

        public RectifierSetting(long from, long to, float fromValue, float toValue) {
            this.from = from;
            this.to = to;
            this.fromValue = fromValue;
            this.toValue = toValue;
        }

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        public float getFromValue() {
            return fromValue;
        }

        public float getToValue() {
            return toValue;
        }
    }

    private static class FloatingValue {
        private float value;
        private float target;

        public FloatingValue(float val, float target) {
            this.value = val;
            this.target = target;
        }

        void update(float valueWeight) {
            // Weighted average of value and target; a weight below 1 moves the value part of the
            // way each call.
            value = value * valueWeight + (1 - valueWeight) * target;
        }

        public float getValue() {
            return value;
        }

        public float getTarget() {
            return target;
        }

        public void setTarget(float target) {
            this.target = target;
        }
    }
}
