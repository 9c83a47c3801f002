/*
 * Integration tests that run containers over a six-position line of their own, with an AO
 * transport and rectifier 8, through the web endpoints and the control, generator and bath
 * services. The one-time setup saves positions, the transport, a current profile, two coatings and
 * a current density. It also swaps in a motion script and changes five system properties; the
 * matching teardown puts the script and those properties back. After each test, any container this
 * class created that still holds a position is taken off the line, so one test's leftovers cannot
 * block the next. The job tests go through HTTP as an admin and then read state back from the
 * repositories; the rule tests call the mode switch, the program generator, the checker and the
 * bath control directly.
 */
package com.dorsalin.sb2.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.WebTestBase;
import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.CurrentDensity;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.entity.program.Command;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.pg.LocalProgramGenerator;
import com.dorsalin.sb2.pg.MotionDataProvider;
import com.dorsalin.sb2.pg.ProgramChecker;
import com.dorsalin.sb2.pg.ProgramGeneratorRequest;
import com.dorsalin.sb2.pg.ProgramGeneratorResponse;
import com.dorsalin.sb2.repository.CoatingRepository;
import com.dorsalin.sb2.repository.CommandLogRepository;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.ContentBlockRepository;
import com.dorsalin.sb2.repository.CurrentDensityRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProcessRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.repository.RectifierProfileRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.repository.UserRepository;
import com.dorsalin.sb2.service.BathControlService;
import com.dorsalin.sb2.service.ContainerProcessGraphGenerator;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.ProcessControlService.Mode;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.SystemPropertiesService.Properties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Containers through a small line of its own (positions 801-806, AO 8, rectifier 8) with the emulator as the
 * PLC: loading, the program made and run, unloading and the report, moves out of the program; then the rules
 * these rest on. Motion and bath times are fractions of a second to a few seconds.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ContainerLineTest extends WebTestBase {

    /**
     * Motion times for the generator, read through the motion data provider once the setup stores
     * this script. An AO move costs 0.2 plus 0.3 per position crossed: from 801 to 804 that is 0.2
     * + 0.3 x 3 = 1.1. An AO take costs 0.3 plus the given delay and a put 0.3. Every transfer
     * function returns a flat 0.5.
     */
    private static final String MOTION_SCRIPT = """
            function getAOMotionTime(start, target, load) { return 0.2 + 0.3 * Math.abs(target - start); }
            function getAOTakeTime(start, delay) { return 0.3 + delay; }
            function getAOPutTime(start) { return 0.3; }
            function getTransferMotionTime(start, target, load) { return 0.5; }
            function getTransferTakeTime(start, delay) { return 0.5; }
            function getTransferPutTime(start) { return 0.5; }
            """;

    /**
     * Used for the current mode, the request log, the session report and the notice sent when a
     * container is taken off the line after a test.
     */
    @Autowired private ProcessControlService control;
    @Autowired private ContainerProcessGraphGenerator graphGenerator;
    /**
     * The same provider both serves the local generator in the rule tests and is reloaded whenever
     * the script changes.
     */
    @Autowired private MotionDataProvider motionDataProvider;
    @Autowired private BathControlService bathControl;
    @Autowired private SystemPropertiesService settings;
    @Autowired private MessageSource messages;
    @Autowired private PositionTypeRepository positionTypes;
    @Autowired private PositionRepository positions;
    @Autowired private TransportRepository transports;
    @Autowired private RectifierProfileRepository profiles;
    @Autowired private ProcessRepository processes;
    @Autowired private ProcessActionRepository actions;
    @Autowired private CoatingRepository coatings;
    @Autowired private CurrentDensityRepository densities;
    @Autowired private ContentBlockRepository blocks;
    @Autowired private ContainerRepository containers;
    @Autowired private ProgramRepository programs;
    @Autowired private CommandLogRepository commandLog;
    @Autowired private ContainerReportRepository reports;
    @Autowired private UserRepository users;

    /**
     * The nickel bath type, kept so the setup can bind the bath actions and the current density to
     * it.
     */
    private PositionType bath;
    /**
     * Only the id is kept; each request, each manual move and the check on generated motion
     * commands compare against it.
     */
    private int transport;
    private Coating nickel;
    private Coating dynamicNickel;
    /**
     * The motion script in place before these tests, or null when none existed; the teardown
     * deletes the block in the null case and saves this one back otherwise.
     */
    private ContentBlock oldScript;
    /**
     * Holds only the five properties the setup overwrites, copied from the live settings object
     * before they are changed.
     */
    private Properties oldSettings;
    /**
     * Ids of every container made by plannedContainer, including ones never loaded; the after-each
     * cleanup scans only these.
     */
    private final List<Integer> created = new ArrayList<>();

    /**
     * Runs once for the class, which the PER_CLASS lifecycle allows as an instance method. The
     * motion script is stored and reloaded before any test plans a program, and the settings are
     * changed on the object that getProperties returns.
     */
    @BeforeAll
    void line() {
        PositionType loading = positionTypes.save(PositionType.create("i8 загрузка", null, null));
        bath = positionTypes.save(PositionType.create("i8 никель", 50f, null));
        PositionType rinse = positionTypes.save(PositionType.create("i8 промывка", null, null));
        PositionType unloading = positionTypes.save(PositionType.create("i8 выгрузка", null, null));
        // Index i becomes position 801 + i: 801 loading, 802 bath, 803 rinse, 804 unloading, then
        // a second loading/unloading pair at 805 and 806.
        PositionType[] line = {loading, bath, rinse, unloading, loading, unloading};
        for (int i = 0; i < line.length; i++) {
            Position p = Position.create(801 + i, 8, null, line[i]);
            p.setEnabled(true);
            p.setAoLockZone(1);
            // Only 802 gets rectifier 8, which makes it the single position whose steps send
            // commands on the VP8 topic the tests read.
            p.setRectifierNumber(line[i] == bath ? 8 : null);
            positions.save(p);
        }
        Transport ao = Transport.create(Transport.Type.AO);
        ao.setNumber(8);
        ao.setEnabled(true);
        ao.setMinPosition(801);
        ao.setMaxPosition(806);
        // The transport starts at 801, the low end of its 801..806 range, which is also where the
        // generator requests place it.
        ao.setPosition(801);
        transport = transports.save(ao).getId();

        RectifierProfile profile = RectifierProfile.create();
        profile.setType(RectifierProfile.Type.CURRENT);
        profile.setName("i8 ток");
        // Two levels, 1 and 2, each held for one interval. At density 1 on an area of 100 this
        // gives the payloads 1.0 and 2.0 that the full-run test expects; at density 2 the
        // rectifier test expects 2.0 and 4.0.
        profile.setValues(List.of(1f, 2f));
        profile.setTimeIntervals(List.of(1, 1));
        profiles.save(profile);
        // The nickel process has step 0 in the bath with a minimum of 3 and step 1 in the rinse
        // with a minimum of 1. Those indexes are the paIndex values that the step-change tests
        // use.
        nickel = coating("i8-NI", action(bath, profile, 3), action(rinse, null, 1));
        // Without a minimum time the nickel layer is a dynamic one: 1 µm at 30 µm/min for density 1.
        dynamicNickel = coating("i8-NID", action(bath, profile, null));
        densities.save(CurrentDensity.create(bath, Container.Type.SUSPENSION, 1f, 30f));

        // Read before the overwrite, so the teardown can restore exactly what was there.
        oldScript = blocks.findById(ContentBlock.motionScript).orElse(null);
        blocks.save(ContentBlock.create(ContentBlock.motionScript, ContentBlock.Type.javascript, "i8", MOTION_SCRIPT));
        // Without the reload, the provider would keep planning with whatever script it had loaded
        // earlier.
        motionDataProvider.reloadConfig();

        // Position 804 and position 806 both have the unloading type, so both count as finish
        // positions. The tests accordingly expect containers to end up at 804 or 806.
        Properties p = settings.getProperties();
        oldSettings = new Properties();
        oldSettings.setPtLoading(p.getPtLoading());
        oldSettings.setPtUnloading(p.getPtUnloading());
        oldSettings.setFinishPositionTypes(p.getFinishPositionTypes());
        oldSettings.setStartProgramDelay(p.getStartProgramDelay());
        oldSettings.setFinishPositionLockTime1(p.getFinishPositionLockTime1());
        p.setPtLoading(loading.getId());
        p.setPtUnloading(unloading.getId());
        p.setFinishPositionTypes(List.of(unloading.getId()));
        // This start delay is the 1 s that the collision test expects one of the two containers to
        // exceed while waiting at its loading position.
        p.setStartProgramDelay(1);
        p.setFinishPositionLockTime1(1);
    }

    /**
     * Builds an unsaved action; coating() then sets its process and order. The maximum of 20 is
     * only set together with a minimum, so a null minimum leaves both durations open. The density
     * range 0.5..4 covers the densities 1 and 2 that the tests use.
     */
    private ProcessAction action(PositionType type, RectifierProfile profile, Integer minDuration) {
        ProcessAction a = ProcessAction.create(null);
        a.setPositionType(type);
        a.setRectifierProfile(profile);
        a.setMinDuration(minDuration);
        a.setMaxDuration(minDuration == null ? null : 20);
        a.setMinCurrentDensity(0.5f);
        a.setMaxCurrentDensity(4f);
        return a;
    }

    /**
     * The process is saved first so each step can point to it. Each step's array index becomes its
     * order, so the first action passed is step 0. The action list is set on the in-memory
     * process, and the coating that references it is saved. The single thickness of 1 is the 1 µm
     * layer the dynamic nickel time is reckoned from.
     */
    private Coating coating(String code, ProcessAction... steps) {
        Process process = Process.create(code);
        process.setCode(code);
        process = processes.save(process);
        for (int i = 0; i < steps.length; i++) {
            steps[i].setProcess(process);
            steps[i].setOrder(i);
            actions.save(steps[i]);
        }
        process.setActions(List.of(steps));
        Coating coating = Coating.create(code);
        coating.setProcess(process);
        coating.setThicknesses(List.of(1));
        return coatings.save(coating);
    }

    /**
     * Containers already off the line, such as ones cancelled back to PLANNED, are left as they
     * are.
     */
    @AfterEach
    void takeOffLine() {
        // What a failed test leaves on the line must not stand in the next one's way.
        containers.findAllById(created).stream().filter(c -> c.getPosition() != null).forEach(c -> {
            // The control service is told while the container still holds its position; only after
            // that are the position cleared and the state set to FINISHED.
            control.onContainerDeleted(c);
            c.setPosition(null);
            c.setState(Container.State.FINISHED);
            containers.save(c);
        });
    }

    /**
     * Containers, positions, coatings and the other rows the setup saved are left in place. Only
     * the motion script and the five properties go back.
     */
    @AfterAll
    void restore() {
        if (oldScript == null) {
            blocks.deleteById(ContentBlock.motionScript);
        } else {
            blocks.save(oldScript);
        }
        motionDataProvider.reloadConfig();
        Properties p = settings.getProperties();
        p.setPtLoading(oldSettings.getPtLoading());
        p.setPtUnloading(oldSettings.getPtUnloading());
        p.setFinishPositionTypes(oldSettings.getFinishPositionTypes());
        p.setStartProgramDelay(oldSettings.getStartProgramDelay());
        p.setFinishPositionLockTime1(oldSettings.getFinishPositionLockTime1());
    }


    // jobs

    @Test
    void loadAndCancel() throws Exception {
        // Covers loading at 801, refusal of a second container at an occupied position, and
        // cancellation back to PLANNED.
        var admin = admin();
        int id = plannedContainer(1f);
        // 801 has the loading type named in the settings, so it must be offered as a load target.
        assertTrue(admin.getJson("/op/listLoadTargets").path("value").findValuesAsText("value").contains("801"));
        ok(admin.postJson("/op/sendToLoad", Map.of("container", id, "position", 801)));
        Container loading = containers.findById(id).orElseThrow();
        assertEquals(Container.State.LOADING, loading.getState());
        assertEquals(801, loading.getPosition().getId());
        // The second container is created inline and never gets a position. It is still recorded
        // in created, but the cleanup skips it because it holds no position.
        assertError(BusinessLogicException.cPositionIsNotEmpty,
                admin.postJson("/op/sendToLoad", Map.of("container", plannedContainer(1f), "position", 801)));

        JsonNode cancelled = admin.postJson("/op/cancelContainer", Map.of("container", id));
        ok(cancelled);
        // On success the cancel returns a null value, and the container is left PLANNED with no
        // position.
        assertTrue(cancelled.path("value").isNull());
        Container planned = containers.findById(id).orElseThrow();
        assertEquals(Container.State.PLANNED, planned.getState());
        assertNull(planned.getPosition());
    }

    /**
     * Takes one container from loading to its report. On the way it checks that MANUAL refuses
     * work, that sending to work writes a request log file, the commands of the program, the
     * rectifier messages, the scheme state, unloading, and the finish.
     */
    @Test
    void workThroughTheLineToTheReport() throws Exception {
        var admin = admin();
        int id = plannedContainer(1f);
        ok(admin.postJson("/op/sendToLoad", Map.of("container", id, "position", 801)));
        mode(admin, Mode.MANUAL);
        assertError(BusinessLogicException.cIncorrectMode, admin.postJson("/op/sendToWork", Map.of("container", id)));

        mode(admin, Mode.AUTOMATIC);
        int requestLog = control.getRequestLogId();
        Date sent = new Date();
        ok(admin.postJson("/op/sendToWork", Map.of("container", id)));
        assertEquals(Container.State.PROCESSING, containers.findById(id).orElseThrow().getState());
        // Each sendToWork bumps the request log id by exactly one and leaves a file under the new
        // id.
        assertEquals(requestLog + 1, control.getRequestLogId());
        assertTrue(control.getRequestLogFile(control.getRequestLogId()).isFile());

        await(() -> state(id) == Container.State.WAITING, 30);
        Program program = latestProgram(id);
        assertEquals(Program.State.STARTED, program.getState());
        // Sorted by start time, the process commands follow the nickel line: loading, bath, rinse
        // and unloading.
        assertEquals(List.of(801, 802, 803, 804), program.getProcessCommands().stream()
                .sorted(Command.timeComparator).map(ProcessCommand::getPosition).toList());
        // Four positions mean three moves, 801 to 802, 802 to 803 and 803 to 804, and each move
        // has one take and one put.
        assertEquals(3, program.getMotionCommands().stream().filter(MotionCommand::isTakeCommand).count());
        assertEquals(3, program.getMotionCommands().stream().filter(MotionCommand::isPutCommand).count());
        // The rectifier ran the profile, scaled by area 100 dm² x 0.01 x density 1, and was switched off.
        List<String> vp8 = commandLog.find(sent, new Date(), "sb2/plc/cmd/VP8").stream().map(c -> c.getPayload()).toList();
        assertEquals(List.of("2;1.0;1", "2;2.0;1"), vp8.subList(0, 2));
        assertEquals("2;0.0;0", vp8.get(vp8.size() - 1));
        // The player's initial messages include one of type C per container; the one with this id
        // must show it waiting at 804.
        JsonNode scheme = admin.getJson("/op/playerStateData").path("value").path("initialMessages");
        JsonNode message = StreamSupport.stream(scheme.spliterator(), false)
                .filter(m -> m.path("_type").asText().equals("C") && m.path("id").asInt() == id).findAny().orElseThrow();
        assertEquals("WAITING", message.path("state").asText());
        assertEquals(804, message.path("position").asInt());

        ok(admin.postJson("/op/moveToUnloading", Map.of("container", id)));
        assertEquals(Container.State.UNLOADING, state(id));
        // A finish that is not forced, from UNLOADING, sets the container FINISHED, frees its
        // position, finishes the program and writes a report under the container id.
        ok(admin.postJson("/op/finishContainer", Map.of("container", id, "forced", false)));
        Container finished = containers.findById(id).orElseThrow();
        assertEquals(Container.State.FINISHED, finished.getState());
        assertNull(finished.getPosition());
        assertEquals(Program.State.FINISHED, programs.findById(program.getId()).orElseThrow().getState());
        assertTrue(reports.existsById(id));
        // The unloading step keeps its planned 1 s, though it ended at once when the container was finished.
        JsonNode unloadingStep = StreamSupport.stream(admin.getJson("/reports/" + id + ".json").path("steps").spliterator(), false)
                .filter(s -> s.path("position").asInt() == 804).findAny().orElseThrow();
        assertEquals("00:00:01", unloadingStep.path("plannedDuration").asText());
        assertEquals("00:00:00", unloadingStep.path("duration").asText());
    }

    @Test
    void twoContainersSentOneAfterTheOtherEndWhereThePlcPutThem() throws Exception {
        var admin = admin();
        int first = plannedContainer(1f);
        int second = plannedContainer(1f);
        ok(admin.postJson("/op/sendToLoad", Map.of("container", first, "position", 801)));
        ok(admin.postJson("/op/sendToLoad", Map.of("container", second, "position", 805)));
        park(admin, 806);
        mode(admin, Mode.AUTOMATIC);
        // The second plan is made while the transport's move to the first container is still to come.
        ok(admin.postJson("/op/sendToWork", Map.of("container", first)));
        ok(admin.postJson("/op/sendToWork", Map.of("container", second)));
        await(() -> state(first) == Container.State.WAITING && state(second) == Container.State.WAITING, 60);
        assertEquals(Set.of(804, 806), Set.of(position(first), position(second)));
    }

    @Test
    void relocationWaitsForTheTransport() throws Exception {
        var admin = admin();
        int id = plannedContainer(1f);
        int other = plannedContainer(1f);
        ok(admin.postJson("/op/sendToLoad", Map.of("container", id, "position", 801)));
        ok(admin.postJson("/op/sendToLoad", Map.of("container", other, "position", 805)));
        park(admin, 806);
        mode(admin, Mode.SEMIAUTOMATIC);
        ok(admin.postJson("/op/moveContainer", Map.of("container", id, "position", 804)));
        // Planned while the relocation runs, the other container keeps out of the position it goes to.
        ok(admin.postJson("/op/sendToWork", Map.of("container", other)));
        await(() -> position(id) == 804 && state(other) == Container.State.WAITING, 30);
        assertEquals(806, position(other));
    }

    @Test
    void unlockedInItsBathTheContainerStaysForTheRestOfTheStep() throws Exception {
        var admin = admin();
        int id = lockedInItsBath(admin);
        ok(admin.postJson("/op/unlockContainer", Map.of("container", id)));
        await(() -> state(id) == Container.State.WAITING, 30);
        // Before the lock and after the unlock together the bath step takes its minimum of 3 s.
        long inBath = latestProgram(id).getProcessCommands().stream().filter(pc -> pc.getPosition() == 802)
                .mapToLong(pc -> pc.getFinishTime().getTime() - pc.getStartTime().getTime()).sum();
        assertTrue(inBath > 2500, "in the bath for " + inBath + " ms");
    }

    @Test
    void cancelStarting() throws Exception {
        var admin = admin();
        int id = plannedContainer(1f);
        ok(admin.postJson("/op/sendToLoad", Map.of("container", id, "position", 801)));
        assertError(BusinessLogicException.cContainerHasNoActiveProgram,
                admin.postJson("/op/cancelContainerStarting", Map.of("container", id)));
        mode(admin, Mode.SEMIAUTOMATIC);
        ok(admin.postJson("/op/sendToWork", Map.of("container", id)));
        ok(admin.postJson("/op/cancelContainerStarting", Map.of("container", id)));
        assertEquals(Container.State.LOADING, state(id));
        Program program = latestProgram(id);
        assertEquals(Program.State.NEW, program.getState());
        assertTrue(program.getMotionCommands().isEmpty());
        // Cancelling sends the container back to PLANNED without a position, so the after-each
        // cleanup has nothing to do for it.
        ok(admin.postJson("/op/cancelContainer", Map.of("container", id)));
    }

    @Test
    void lockMoveChangeStepAndUnlock() throws Exception {
        var admin = admin();
        int id = plannedContainer(1f);
        ok(admin.postJson("/op/sendToLoad", Map.of("container", id, "position", 801)));
        mode(admin, Mode.AUTOMATIC);
        ok(admin.postJson("/op/sendToWork", Map.of("container", id)));
        // In AUTOMATIC mode with a running program, moving the container by hand is refused.
        assertError(BusinessLogicException.cCannotDoInThisMode,
                admin.postJson("/op/moveContainer", Map.of("container", id, "position", 803)));

        // Locked in the bath, during its 3 s step; not by a visitor who has not logged in.
        await(() -> position(id) == 802, 20);
        for (String op : List.of("lockContainer", "changeContainerStep", "unlockContainer")) {
            // browser() carries no login, so each of the three operations must return status 403
            // before any state changes.
            assertEquals(403, browser().postJson("/op/" + op, Map.of("container", id)).path("status").asInt());
        }
        ok(admin.postJson("/op/lockContainer", Map.of("container", id)));
        assertEquals(Container.State.BLOCKED, state(id));
        List<Integer> targets = new ArrayList<>();
        admin.getJson("/op/listMoveContainerTargets?container=" + id).path("value").forEach(o -> targets.add(o.path("value").asInt()));
        // The container's current position 802 must not be offered, while the other three line
        // positions must be.
        assertTrue(targets.containsAll(List.of(801, 803, 804)) && !targets.contains(802));
        ok(admin.postJson("/op/moveContainer", Map.of("container", id, "position", 803)));
        // The move runs as a program of its own, so waiting for the latest program to finish waits
        // for the move.
        await(() -> latestProgram(id).getState() == Program.State.FINISHED, 20);
        assertEquals(803, position(id));

        // Step 0 is done; from the rinse it stands in the program goes on with step 1 and the finish.
        ok(admin.postJson("/op/changeContainerStep", Map.of("container", id, "paIndex", 0)));
        ok(admin.postJson("/op/unlockContainer", Map.of("container", id)));
        assertEquals(Container.State.PROCESSING, state(id));
        await(() -> state(id) == Container.State.WAITING, 20);
        assertEquals(804, position(id));
        ok(admin.postJson("/op/finishContainer", Map.of("container", id, "forced", true)));
        assertEquals(Container.State.FINISHED, state(id));

        // An event belongs to this container when its first argument equals the id. The check
        // needs all four service calls, whatever order they came in.
        List<String> calls = control.getSessionReport().getEvents().stream()
                .filter(e -> e.getArgs().length > 0 && e.getArgs()[0].equals(id)).map(e -> e.getMethod()).toList();
        assertTrue(calls.containsAll(List.of("lockContainer", "sendContainerToPosition", "changeContainerStep", "unlockContainer")));

        // Set to step 1 while it stands in the bath of step 0, the container goes to the rinse for it.
        int next = lockedInItsBath(admin);
        ok(admin.postJson("/op/changeContainerStep", Map.of("container", next, "paIndex", 1)));
        ok(admin.postJson("/op/unlockContainer", Map.of("container", next)));
        await(() -> state(next) == Container.State.WAITING, 20);
        assertTrue(latestProgram(next).getProcessCommands().stream()
                .anyMatch(pc -> pc.getPosition() == 803 && Objects.equals(pc.getPaIndex(), 1)));
        ok(admin.postJson("/op/finishContainer", Map.of("container", next, "forced", true)));

        // Moved to the rinse and set there to step 1, the container does the rinse once and goes on.
        int third = lockedInItsBath(admin);
        ok(admin.postJson("/op/moveContainer", Map.of("container", third, "position", 803)));
        await(() -> latestProgram(third).getState() == Program.State.FINISHED, 20);
        ok(admin.postJson("/op/changeContainerStep", Map.of("container", third, "paIndex", 1)));
        ok(admin.postJson("/op/unlockContainer", Map.of("container", third)));
        await(() -> state(third) == Container.State.WAITING, 20);
        assertEquals(804, position(third));
        // The newest program of type BY_PROCESS is filtered for explicitly, rather than taking the
        // newest program, which could be a program of another type.
        Program process = programs.findAllByContainerOrderByCreateDateDesc(containers.findById(third).orElseThrow()).stream()
                .filter(p -> p.getType() == Program.Type.BY_PROCESS).findFirst().orElseThrow();
        // One rinse command of step 1 for the step's 1 s, not the step planned twice in a row.
        List<ProcessCommand> rinse = process.getProcessCommands().stream()
                .filter(pc -> pc.getPosition() == 803 && Objects.equals(pc.getPaIndex(), 1)).toList();
        assertEquals(1, rinse.size());
        assertEquals(1000, rinse.get(0).getProcessTime());
    }


    // rules

    @Test
    void modeSwitchTable() throws Exception {
        var admin = admin();
        // Passes through MANUAL to STOPPED so the walk does not depend on the mode a previous test
        // left.
        mode(admin, Mode.MANUAL);
        mode(admin, Mode.STOPPED);
        assertError(BusinessLogicException.cCannotSwitchMode, switchMode(admin, Mode.AUTOMATIC));
        ok(switchMode(admin, Mode.MANUAL));
        assertError(BusinessLogicException.cCannotSwitchMode, switchMode(admin, Mode.PAUSED));
        ok(switchMode(admin, Mode.SEMIAUTOMATIC));
        ok(switchMode(admin, Mode.PAUSED));
        assertError(BusinessLogicException.cCannotSwitchMode, switchMode(admin, Mode.MANUAL));
        ok(switchMode(admin, Mode.AUTOMATIC));
        assertEquals("AUTOMATIC", admin.getJson("/op/status").path("value").path("mode").asText());
        ok(switchMode(admin, Mode.STOPPED));
        assertEquals(Mode.STOPPED, control.getMode());
    }

    @Test
    void generatorFindsWayShiftsCollisionAndFindsNoPath() {
        // Planning starts a minute ahead, and the programs belong to containers that are not
        // stored. The generator and checker therefore run without touching the live line.
        Date start = new Date(System.currentTimeMillis() + 60_000);
        Program first = program(8001, 801, dynamicNickel);
        Program second = program(8002, 805, dynamicNickel);
        // The set holds 805, where the second container stands; the third graph shows that a
        // position in this set cannot be used, since adding 802 leaves no way to the bath.
        ProgramGeneratorRequest request = request(start, graphGenerator.createGraph(first, start, Set.of(805)));
        ProgramGeneratorResponse response = generate(request);
        // The dynamic layer takes 1 µm / (30 µm/min x density 2 / 1) = 1 s.
        ProcessCommand nickelStep = processCommands(response, 8001).get(1);
        assertEquals(802, nickelStep.getPosition());
        assertEquals(1000, nickelStep.getProcessTime());
        // The dynamic nickel has a single step, so there is no rinse: loading, bath and a finish
        // at 804.
        assertEquals(List.of(801, 802, 804), processCommands(response, 8001).stream().map(ProcessCommand::getPosition).toList());

        request = request(start, graphGenerator.createGraph(first, start, Set.of(805)), graphGenerator.createGraph(second, start, Set.of(801)));
        response = generate(request);
        ProcessCommand a = processCommands(response, 8001).get(1);
        ProcessCommand b = processCommands(response, 8002).get(1);
        assertEquals(802, b.getPosition());
        // The two bath commands at 802 must not overlap in either order.
        assertTrue(b.getStartTime().getTime() >= a.getFinishTime().getTime() || a.getStartTime().getTime() >= b.getFinishTime().getTime());
        // One of them waited longer than the start delay of 1 s at its loading position.
        assertTrue(processCommands(response, 8001).get(0).getProcessTime() > 1000 || processCommands(response, 8002).get(0).getProcessTime() > 1000);

        BusinessLogicException noPath = assertThrows(BusinessLogicException.class,
                () -> graphGenerator.createGraph(first, start, Set.of(802, 805)));
        assertEquals(BusinessLogicException.cNoPathToPositionAtStep, noPath.getCode());
    }

    @Test
    void checkerRefusesTwoContainersInOneBath() {
        Date start = new Date(System.currentTimeMillis() + 60_000);
        ProgramGeneratorRequest request = request(start, graphGenerator.createGraph(program(8001, 801, nickel), start, Set.of()));
        ProgramGeneratorResponse response = generate(request);
        ProcessCommand bathStep = processCommands(response, 8001).get(1);
        ProcessCommand intruder = ProcessCommand.create(bathStep.getPosition());
        intruder.setStartTime(new Date(bathStep.getStartTime().getTime() + 500));
        intruder.updateProcessTime(1000);
        response.createContainerCommands(8003).getCommands().add(intruder);
        BusinessLogicException refused = assertThrows(BusinessLogicException.class,
                () -> new ProgramChecker().checkProgram(response, request.getTransportPositions()));
        assertTrue(refused.getMessage().contains("position 802 collision"), refused.getMessage());
    }

    @Test
    void rectifierStepsForCurrentDensity() throws Exception {
        Program program = program(8004, 802, nickel);
        program.setCurrentDensities(new Float[]{2f, null});
        ProcessCommand step = ProcessCommand.create(802);
        step.setProgram(program);
        step.setPaIndex(0);
        Date from = new Date();
        step.setStartTime(from);
        step.updateProcessTime(2000);
        bathControl.startProcessCommand(step);
        try {
            await(() -> commandLog.find(from, new Date(), "sb2/plc/cmd/VP8").size() == 3, 10);
        } finally {
            // Runs even when the wait fails, so the bath's command is always finished before the
            // test ends.
            bathControl.finishProcessCommand(802);
        }
        // Area 100 dm² x 0.01 x 2 A/dm² doubles the profile's 1 and 2 A, each for its second, then off.
        assertEquals(List.of("2;2.0;1", "2;4.0;1", "2;0.0;0"),
                commandLog.find(from, new Date(), "sb2/plc/cmd/VP8").stream().map(c -> c.getPayload()).toList().subList(0, 3));
    }


    // helpers

    /** A planned container sent to work from 801 in AUTOMATIC mode and locked in its nickel bath 802. */
    private int lockedInItsBath(Browser admin) throws Exception {
        int id = plannedContainer(1f);
        ok(admin.postJson("/op/sendToLoad", Map.of("container", id, "position", 801)));
        // Switches to AUTOMATIC before the work is sent, going through STOPPED or MANUAL if the
        // table requires it.
        mode(admin, Mode.AUTOMATIC);
        ok(admin.postJson("/op/sendToWork", Map.of("container", id)));
        await(() -> position(id) == 802, 20);
        ok(admin.postJson("/op/lockContainer", Map.of("container", id)));
        return id;
    }

    /**
     * The density fills the bath step's slot; the rinse step, which has no rectifier profile, gets
     * null. The area of 100 is the one the rectifier payloads are scaled by. The id is recorded
     * before anything else can fail, so the after-each cleanup finds the container.
     */
    private int plannedContainer(float density) {
        Container c = Container.create(Container.Type.SUSPENSION, Container.State.PLANNED, users.findByLogin("admin"));
        c.setDetailsArea(100f);
        c = containers.save(c);
        created.add(c.getId());
        Program program = Program.create(c, nickel);
        program.setCurrentDensities(new Float[]{density, null});
        programs.save(program);
        return c.getId();
    }

    /**
     * A program of a container that is not stored, standing at the given position.
     */
    private Program program(int containerId, int position, Coating coating) {
        Container c = Container.create(Container.Type.SUSPENSION, Container.State.LOADING, null);
        c.setId(containerId);
        c.setDetailsArea(100f);
        c.setPosition(positions.findById(position).orElseThrow());
        Program program = Program.create(c, coating);
        program.setCurrentDensities(new Float[]{2f, null});
        return program;
    }

    /**
     * The transport is placed at 801, and the generator is given at most 5000 for the calculation.
     * Graphs keep the order in which they are passed.
     */
    private ProgramGeneratorRequest request(Date start, com.dorsalin.sb2.entity.program.ContainerProcessGraph... graphs) {
        ProgramGeneratorRequest request = new ProgramGeneratorRequest();
        request.setDate(start);
        request.setMaxCalculationTime(5000L);
        request.setTransportPositions(Map.of(transport, 801));
        request.setGraphs(List.of(graphs));
        return request;
    }

    /**
     * Every response goes through the checker. It must also carry motion commands only for this
     * line's transport, so a plan cannot borrow a transport from outside the line.
     */
    private ProgramGeneratorResponse generate(ProgramGeneratorRequest request) {
        LocalProgramGenerator generator = new LocalProgramGenerator();
        generator.setMotionDataProvider(motionDataProvider);
        ProgramGeneratorResponse response = generator.generate(request);
        assertNotNull(response);
        new ProgramChecker().checkProgram(response, request.getTransportPositions());
        assertTrue(response.getContainerCommands().stream().flatMap(cc -> cc.getCommands().stream())
                .filter(c -> c instanceof MotionCommand).allMatch(c -> ((MotionCommand) c).getTransport() == transport));
        return response;
    }

    /**
     * Returns the process commands in the order the response lists them. The tests read index 0 as
     * the loading step and index 1 as the bath step.
     */
    private static List<ProcessCommand> processCommands(ProgramGeneratorResponse response, int containerId) {
        return response.getContainerCommands().stream().filter(cc -> cc.getContainerId() == containerId)
                .flatMap(cc -> cc.getCommands().stream()).filter(c -> c instanceof ProcessCommand)
                .map(c -> (ProcessCommand) c).toList();
    }

    /**
     * The list is ordered newest first, so index 0 is the latest program; the call throws if the
     * container has none.
     */
    private Program latestProgram(int id) {
        return programs.findAllByContainerOrderByCreateDateDesc(containers.findById(id).orElseThrow()).get(0);
    }

    private Container.State state(int id) {
        return containers.findById(id).orElseThrow().getState();
    }

    private int position(int id) {
        Position p = containers.findById(id).orElseThrow().getPosition();
        // 0 stands for no position, so waits that compare with a position id stay false until the
        // container is placed.
        return p == null ? 0 : p.getId();
    }

    /**
     * Sends the line's transport to the position by hand, in MANUAL mode.
     */
    private void park(Browser admin, int position) throws Exception {
        // The move is sent in MANUAL mode, and the wait lasts until the stored transport reports
        // the target position.
        mode(admin, Mode.MANUAL);
        ok(admin.postJson("/op/moveTransport", Map.of("transport", transport, "position", position)));
        await(() -> transports.findById(transport).orElseThrow().getPosition() == position, 10);
    }

    private JsonNode switchMode(Browser admin, Mode mode) throws Exception {
        // The reply is returned without any check, so callers can assert either success or a
        // refusal.
        return JSON.readTree(admin.postForm("/switchMode", "mode", mode.name()).body());
    }

    /**
     * Reaches the mode from any other, through STOPPED and MANUAL where the table asks for it.
     */
    private void mode(Browser admin, Mode target) throws Exception {
        Mode current = control.getMode();
        if (current == target) {
            return;
        }
        if (!ProcessControlService.possibleModeSwitches.get(current).contains(target)) {
            if (!ProcessControlService.possibleModeSwitches.get(current).contains(Mode.MANUAL)) {
                ok(switchMode(admin, Mode.STOPPED));
            }
            ok(switchMode(admin, Mode.MANUAL));
        }
        if (control.getMode() != target) {
            ok(switchMode(admin, target));
        }
    }

    private static void ok(JsonNode response) {
        // On failure the whole response is shown, including any error message.
        assertEquals("ok", response.path("status").asText(), response.toString());
    }

    private void assertError(String code, JsonNode response) {
        assertEquals("error", response.path("status").asText(), response.toString());
        // The expected text is resolved from the message source under BusinessLogicException plus
        // the code, in the root locale. A response therefore passes only when both its status and
        // its message text match.
        assertEquals(messages.getMessage("BusinessLogicException." + code, null, Locale.ROOT), response.path("message").asText());
    }
}
