package com.dorsalin.sb2.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dorsalin.sb2.WebTestBase;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.MotionLogRepository;
import com.dorsalin.sb2.repository.MotionStatRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.TelemetryValueRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.repository.dto.SessionEvent;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The line live with the emulator as its PLC, followed as the dashboard follows it: over STOMP on /websockets.
 * Line 31: positions 301 (loading) to 304, AO31 between them.
 */
class LineLiveTest extends WebTestBase {

    @Autowired
    private ProcessControlService control;

    @Autowired
    private MqttConnectionHolder mqtt;

    @Autowired
    private MotionLogService motionLogService;

    @Autowired
    private PositionTypeRepository positionTypes;

    @Autowired
    private PositionRepository positions;

    @Autowired
    private TransportRepository transports;

    @Autowired
    private ContainerRepository containers;

    @Autowired
    private MotionLogRepository motionLogs;

    @Autowired
    private MotionStatRepository motionStats;

    @Autowired
    private TelemetryValueRepository telemetryValues;

    /**
     * Database id of AO31, set before each test; messages and endpoints name the transport by this
     * id, not by its number 31.
     */
    private int ao;

    @BeforeEach
    void line() {
        // Setup runs only when position 301 is missing; if it exists, the types, positions and
        // transport are taken as already present and are not created again.
        if (!positions.existsById(301)) {
            PositionType loading = positionTypes.save(PositionType.create("t3 загрузка", null, null));
            PositionType bath = positionTypes.save(PositionType.create("t3 ванна", 100f, null));
            for (int id = 301; id <= 304; id++) {
                Position p = Position.create(id, 31, Container.Type.NOT_DEFINED, id == 301 ? loading : bath);
                p.setEnabled(true);
                positions.save(p);
            }
            // AO31 may travel only from 301 to 304 and starts at 301; a move leaves it elsewhere,
            // so later tests read its stored position.
            Transport t = Transport.create(Transport.Type.AO);
            t.setNumber(31);
            t.setEnabled(true);
            t.setMinPosition(301);
            t.setMaxPosition(304);
            t.setPosition(301);
            transports.save(t);
        }
        // Read every time, because the generated id is not fixed.
        ao = transports.findByTypeAndNumber(Transport.Type.AO, 31).getId();
    }

    @Test
    void dashboardShowsTheLine() throws Exception {
        var admin = admin();
        var page = admin.get("/").body();
        // The index page lists the transport by id in a select and contains the schema element.
        assertTrue(page.contains("<option value=\"" + ao + "\">AO31</option>"));
        assertTrue(page.contains("id=\"schema\""));

        // playerStateData holds the layout under playerData and the current state as
        // initialMessages, each tagged by _type (P for a position, T for a transport).
        var state = browser().getJson("/op/playerStateData").path("value");
        var positionNames = values(state.path("playerData").path("positions"), "typeName");
        assertEquals("t3 загрузка", positionNames.get(301));
        assertEquals("t3 ванна", positionNames.get(304));
        assertEquals("AO", values(state.path("playerData").path("transports"), "type").get(ao));
        var messages = state.path("initialMessages");
        assertTrue(find(messages, m -> m.path("_type").asText().equals("P") && m.path("id").asInt() == 302) != null);
        var transport = find(messages, m -> m.path("_type").asText().equals("T") && m.path("id").asInt() == ao);
        // The transport message must report the position stored in the database, which changes
        // between tests, and STOPPED since no move is running.
        assertEquals(transports.findById(ao).orElseThrow().getPosition(), transport.path("position").asInt());
        assertEquals("STOPPED", transport.path("state").asText());
    }

    @Test
    void modeSwitchReachesThePlcAndComesBack() throws Exception {
        var admin = admin();
        // The STOMP client is open before any switch, so no status message is missed; close()
        // aborts the socket.
        try (var stomp = new Stomp()) {
            // Leave any earlier mode first, because here MANUAL is entered from STOPPED, as
            // manualMode() also does.
            if (control.getMode() != ProcessControlService.Mode.STOPPED) {
                assertEquals("ok", admin.postJson("/switchMode?mode=STOPPED", Map.of()).path("status").asText());
                stomp.await("/topic/status", m -> m.path("mode").asText().equals("STOPPED"));
            }
            // Event count before the switch, so the wait below looks only at events added after
            // it.
            int events = events().size();
            assertEquals("ok", admin.postJson("/switchMode?mode=MANUAL", Map.of()).path("status").asText());
            stomp.await("/topic/status", m -> m.path("mode").asText().equals("MANUAL"));
            // The emulator answers on sb2/plc/state/mode with the mode it was told.
            await(() -> events().subList(events, events().size()).stream().anyMatch(e -> e.getMethod().equals("processPlcModeMessage")
                    && e.getArgs()[0] == ProcessControlService.PlcMode.SB2), 10);
            // browser() is a second session and sees the same mode through /op/status.
            assertEquals("MANUAL", browser().getJson("/op/status").path("value").path("mode").asText());

            // From MANUAL, PAUSED is refused with a message instead of an ok status.
            var refused = admin.postJson("/switchMode?mode=PAUSED", Map.of());
            assertEquals("Переключение в этот режим невозможно", refused.path("message").asText());

            // The PLC takes the line over: manual commands are refused until the operator switches back.
            mqtt.getClient().publish("sb2/plc/state/mode", "1".getBytes(), 0, false);
            // After payload 1 on the PLC mode topic, the application reports PLC mode.
            stomp.await("/topic/status", m -> m.path("mode").asText().equals("PLC"));
            // In PLC mode moveTransport is refused; 302 is just some target.
            var move = admin.postJson("/op/moveTransport", Map.of("transport", ao, "position", 302));
            assertEquals("Действие невозможно в этом режиме", move.path("message").asText());
            // Switching back to MANUAL is accepted from PLC mode, which leaves the line in MANUAL.
            assertEquals("ok", admin.postJson("/switchMode?mode=MANUAL", Map.of()).path("status").asText());
            stomp.await("/topic/status", m -> m.path("mode").asText().equals("MANUAL"));
        }
    }

    @Test
    void manualMovesCarryAContainerOnTheSchemaAndAreLogged() throws Exception {
        // Uses the service directly instead of HTTP, since no STOMP client is open yet.
        manualMode();
        int from = transports.findById(ao).orElseThrow().getPosition();
        // The target is 304, or 302 when the AO already stands at 304; from 301 or 302 the move to
        // 304 passes 303, and from 304 the move to 302 passes 303.
        int to = from == 304 ? 302 : 304;
        // An empty suspension container is placed where the AO stands, so transportTake has
        // something to pick up.
        Container c = Container.create(Container.Type.SUSPENSION, Container.State.EMPTY, null);
        c.setPosition(positions.findById(from).orElseThrow());
        int container = containers.save(c).getId();
        var admin = admin();
        var targets = admin.getJson("/op/listMoveTransportTargets?transport=" + ao).path("value");
        // The current position is excluded from the targets, so three of the four positions
        // remain.
        assertEquals(3, targets.size());
        assertTrue(find(targets, t -> t.path("value").asInt() == from) == null);

        try (var stomp = new Stomp()) {
            // After transportTake the container's scheme message names the AO, and the AO reports
            // STOPPED where it stands.
            assertEquals("ok", admin.postJson("/op/transportTake", Map.of("transport", ao)).path("status").asText());
            stomp.await("/topic/scheme", m -> m.path("id").asInt() == container && m.path("transport").asInt() == ao);
            stomp.await("/topic/scheme", m -> isTransport(m, "STOPPED", from));

            assertEquals("ok", admin.postJson("/op/moveTransport", Map.of("transport", ao, "position", to)).path("status").asText());
            // While the first move runs, a second move for the same AO is refused with the
            // motion-conflict message.
            var busy = admin.postJson("/op/moveTransport", Map.of("transport", ao, "position", from));
            assertEquals("Конфликт движений", busy.path("message").asText());
            // The emulator reports each position the AO passes.
            stomp.await("/topic/scheme", m -> isTransport(m, "MOVING", 303));
            // On arrival the container, still on the AO, is reported at the target.
            stomp.await("/topic/scheme", m -> m.path("id").asInt() == container && m.path("position").asInt() == to
                    && m.path("transport").asInt() == ao);
            stomp.await("/topic/scheme", m -> isTransport(m, "STOPPED", to));

            // After transportPut the container stays at the target and its scheme message has a
            // null transport.
            assertEquals("ok", admin.postJson("/op/transportPut", Map.of("transport", ao)).path("status").asText());
            stomp.await("/topic/scheme", m -> m.path("id").asInt() == container && m.path("position").asInt() == to
                    && m.path("transport").isNull());
        }
        // The scheme message goes out before the container's transaction commits.
        await(() -> containers.findById(container).orElseThrow().getPosition().getId() == to, 5);
        // The AO's stored position has followed the move.
        assertEquals(to, transports.findById(ao).orElseThrow().getPosition());

        // The scheduled flush may be saving these logs while this one finds none; the statistic is saved last.
        ((MotionLogServiceImpl) motionLogService).flushMotionLogs();
        // Once the from→to statistic has a positive average time, the logs before it are saved and
        // can be read.
        await(() -> motionStats.findAll().stream().anyMatch(s -> s.getTransport() == ao && s.getStartPosition() == from
                && s.getTargetPosition() == to && s.getAvgMotionTime() > 0), 5);
        var logs = motionLogs.findAll().stream().filter(l -> l.getTransport() == ao).toList();
        // Three logs for this AO: the take (from→from, loaded), the move (from→to, loaded, timed)
        // and the put (to→to, unloaded).
        assertEquals(3, logs.size());
        assertTrue(logs.stream().anyMatch(l -> l.getStartPosition() == from && l.getTargetPosition() == from && l.isLoad()));
        assertTrue(logs.stream().anyMatch(l -> l.getStartPosition() == from && l.getTargetPosition() == to && l.isLoad()
                && l.getMotionTime() > 0));
        assertTrue(logs.stream().anyMatch(l -> l.getStartPosition() == to && l.getTargetPosition() == to && !l.isLoad()));
    }

    @Test
    void positionStatesAndTelemetryFromThePlc() throws Exception {
        try (var stomp = new Stomp()) {
            // State 1 on a position topic locks it (the scheme message shows locked and humanLock
            // is set); 0 clears both.
            mqtt.getClient().publish("sb2/plc/state/P302", "1".getBytes(), 0, false);
            stomp.await("/topic/scheme", m -> m.path("_type").asText().equals("P") && m.path("id").asInt() == 302
                    && m.path("locked").asBoolean());
            assertTrue(positions.findById(302).orElseThrow().isHumanLock());
            mqtt.getClient().publish("sb2/plc/state/P302", "0".getBytes(), 0, false);
            // isBoolean stops a message without the field from matching, because asBoolean() on a
            // missing node is false.
            stomp.await("/topic/scheme", m -> m.path("id").asInt() == 302 && m.path("locked").isBoolean() && !m.path("locked").asBoolean());
            assertFalse(positions.findById(302).orElseThrow().isHumanLock());

            // A bath with no position, such as a deleted one, does not stop the rest of the message.
            mqtt.getClient().publish("sb2/plc/state/telemetry", "b399t=20.5;b303t=41.5".getBytes(), 0, false);
            // Telemetry is semicolon-separated key=value pairs; b303t becomes position 303's
            // temperature, while b399t matches no position.
            stomp.await("/topic/telemetry", m -> m.path("id").asInt() == 303 && m.path("temp").asDouble() == 41.5);

            // A finish that no command was sent for, as after a restart, is still taken.
            int at = transports.findById(ao).orElseThrow().getPosition();
            // The AO state payload gives load, finished and pos; finished=1 at its current
            // position returns the AO to STOPPED there.
            mqtt.getClient().publish("sb2/plc/state/AO31", ("load=0;finished=1;pos=" + at).getBytes(), 0, false);
            stomp.await("/topic/scheme", m -> isTransport(m, "STOPPED", at));
        }
        // The value is stored after the push, so it is polled; the exact float comparison holds
        // since 41.5 is exactly representable.
        await(() -> telemetryValues.findAll().stream().anyMatch(v -> v.getParam().getName().equals("b303t") && v.getValue() == 41.5f), 5);
        var state = browser().getJson("/op/playerStateData").path("value").path("playerData").path("positions");
        // values() uses asText, so the temperature reads as "41.5".
        assertEquals("41.5", values(state, "temp").get(303));
    }

    @Test
    void schemaIsGeneratedSavedAndShown() throws Exception {
        var admin = admin();
        // The schema page, then a generated SVG with one element per position (p301) and per
        // transport ("t" plus the id).
        assertEquals(200, admin.get("/schema").statusCode());
        var svg = admin.getJson("/schema/generate").path("value").path("svg").asText();
        assertTrue(svg.contains("id=\"p301\""));
        assertTrue(svg.contains("id=\"t" + ao + "\""));

        // The page posts the SVG text itself as the body.
        var saved = admin.postBody("/schema/save", "image/svg+xml", svg);
        // The save answers with JSON, parsed from the raw body.
        assertEquals("ok", JSON.readTree(saved.body()).path("status").asText());

        // The saved SVG is served unchanged as playerSvg, and the schema page then embeds it.
        assertEquals(svg, browser().getJson("/op/playerStateData").path("value").path("playerSvg").asText());
        assertTrue(admin.get("/schema").body().contains("<g class=\"position\" id=\"p301\""));
    }

    /**
     * Does nothing when already MANUAL; otherwise reaches STOPPED first if needed, then MANUAL.
     */
    private void manualMode() {
        if (control.getMode() != ProcessControlService.Mode.MANUAL) {
            if (control.getMode() != ProcessControlService.Mode.STOPPED) {
                control.switchMode(ProcessControlService.Mode.STOPPED);
            }
            control.switchMode(ProcessControlService.Mode.MANUAL);
        }
    }

    /**
     * Copies the events under the report's lock so callers can index and stream them without
     * holding it; a null list reads as empty.
     */
    private List<SessionEvent> events() {
        var report = control.getSessionReport();
        synchronized (report) {
            return report.getEvents() == null ? List.of() : new ArrayList<>(report.getEvents());
        }
    }

    /**
     * True for a transport message about AO31 in the given state and position.
     */
    private boolean isTransport(JsonNode m, String state, int position) {
        return m.path("_type").asText().equals("T") && m.path("id").asInt() == ao && m.path("state").asText().equals(state)
                && m.path("position").asInt() == position;
    }

    /**
     * First element that passes the test, or null; the tests compare with null to check presence
     * or absence.
     */
    private static JsonNode find(JsonNode array, Predicate<JsonNode> test) {
        return StreamSupport.stream(array.spliterator(), false).filter(test).findFirst().orElse(null);
    }

    /**
     * A field of each element by the element's id.
     */
    private static Map<Integer, String> values(JsonNode array, String field) {
        // A later element with the same id overwrites an earlier one; an element without an id is
        // stored under 0.
        var result = new java.util.HashMap<Integer, String>();
        array.forEach(e -> result.put(e.path("id").asInt(), e.path(field).asText()));
        return result;
    }

    /**
     * The dashboard's subscriptions: STOMP frames over the plain WebSocket of /websockets.
     */
    private class Stomp implements WebSocket.Listener, AutoCloseable {
        /**
         * Every MESSAGE frame received, as destination and body; onText fills it and await reads
         * it, so both lock it.
         */
        private final List<JsonNode> messages = new ArrayList<>();
        /**
         * Text of the frame being received, since one frame can arrive in several onText parts.
         */
        private final StringBuilder frame = new StringBuilder();
        private final WebSocket socket;

        Stomp() throws Exception {
            // Blocks until the WebSocket is open; port comes from the base class.
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + port + "/websockets"), this).get();
            send("CONNECT\naccept-version:1.2\nhost:localhost\n\n");
            int id = 0;
            // Each subscription gets its own id, counting from 0.
            for (String topic : List.of("/topic/status", "/topic/scheme", "/topic/containers/*", "/topic/telemetry", "/topic/t3")) {
                send("SUBSCRIBE\nid:" + id++ + "\ndestination:" + topic + "\n\n");
            }
            // Frames are handled in order, so once this comes back all subscriptions stand.
            send("SEND\ndestination:/topic/t3\ncontent-type:application/json\n\n{}");
            // Waits for the broker to deliver the empty message back on /topic/t3.
            await("/topic/t3", m -> true);
        }

        private void send(String text) {
            // A NUL ends each STOMP frame; join waits for the send, so the next frame goes out
            // only after it.
            socket.sendText(text + "\0", true).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            frame.append(data);
            if (last) {
                String f = frame.toString();
                frame.setLength(0);
                // The headers end at the first blank line and the body runs to the last NUL.
                int body = f.indexOf("\n\n");
                if (f.startsWith("MESSAGE\n")) {
                    // Keeps only the value of the destination header from the header block.
                    String destination = f.substring(0, body).replaceAll("(?s).*\ndestination:([^\n]*).*", "$1");
                    try {
                        // A body that isn't JSON is rethrown unchecked.
                        var message = JSON.createObjectNode().put("destination", destination)
                                .set("body", JSON.readTree(f.substring(body + 2, f.lastIndexOf('\0'))));
                        synchronized (messages) {
                            messages.add(message);
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            // Asks for the next message; without this request no further message is delivered.
            webSocket.request(1);
            return null;
        }

        /**
         * Waits for a message on the destination that passes the test.
         */
        JsonNode await(String destination, Predicate<JsonNode> test) throws InterruptedException {
            // Polls every 50 ms for up to 20 s over all messages received so far, including those
            // from before the call, so an earlier match counts.
            long until = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < until) {
                synchronized (messages) {
                    for (JsonNode m : messages) {
                        if (m.path("destination").asText().equals(destination) && test.test(m.path("body"))) {
                            return m.path("body");
                        }
                    }
                }
                Thread.sleep(50);
            }
            synchronized (messages) {
                // On timeout the failure lists every message seen.
                return fail("no such message on " + destination + " among " + messages);
            }
        }

        @Override
        public void close() {
            // Closes at once, without a STOMP DISCONNECT or a close handshake.
            socket.abort();
        }
    }
}
