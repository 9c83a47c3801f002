/*
 * Builds finished containers and their programs through repositories, calls
 * ReportContainerGenerator directly, and reads the stored reports through the report page, its
 * JSON form, the list by period and the zip archive. storeReport makes a one-step report at
 * position 9901 and can move its date; generate lays out one step per position, each a minute long
 * from the container's send time. The density test adds a plating bath with a rectifier and logged
 * commands, so the step's current curve comes from those commands. Report ids are container ids,
 * since generate returns the container id and the pages are opened with it.
 */
package com.dorsalin.sb2.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.WebTestBase;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.entity.telemetry.CommandLog;
import com.dorsalin.sb2.repository.CommandLogRepository;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProcessRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.repository.RectifierProfileRepository;
import com.dorsalin.sb2.repository.UserRepository;
import com.dorsalin.sb2.service.ReportContainerGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.StreamSupport;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Container reports as the generator stores them when a container finishes; this class uses position 9901 and
 * report dates in 2001.
 */
class ReportsTest extends WebTestBase {

    @Autowired
    private ReportContainerGenerator generator;
    @Autowired
    private ContainerReportRepository reports;
    @Autowired
    private ContainerRepository containers;
    @Autowired
    private ProgramRepository programs;
    @Autowired
    private PositionRepository positions;
    @Autowired
    private PositionTypeRepository positionTypes;
    @Autowired
    private UserRepository users;
    @Autowired
    private ProcessRepository processes;
    @Autowired
    private ProcessActionRepository actions;
    @Autowired
    private RectifierProfileRepository profiles;
    @Autowired
    private CommandLogRepository commandLog;

    @Test
    void finishedContainerReportOpensAsPageAndJson() throws Exception {
        // With no day the report keeps the date the generator gave it.
        int id = storeReport(null);
        var admin = admin();

        var page = admin.get("/reports/" + id);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/" + id + "</h1>"));
        assertTrue(page.body().contains("class=\"active\">Отчёты</a>"));

        var json = admin.getJson("/reports/" + id + ".json");
        // For these containers the number is the id modulo 100, so id 1234 shows as 34.
        assertEquals(id % 100, json.path("containerNumber").asInt());
        // The container's owner is the admin user, whose display name is Administrator.
        assertEquals("Administrator", json.path("ownerName").asText());
        // The step's position name is the type name that bathType gives position 9901.
        assertEquals("Ванна w9", json.path("steps").path(0).path("positionName").asText());
    }

    @Test
    void listPageKeepsTheReportsOfThePeriod() throws Exception {
        int march10 = storeReport(LocalDate.of(2001, 3, 10));
        int march11 = storeReport(LocalDate.of(2001, 3, 11));
        var admin = admin();
        assertTrue(admin.get("/reports").body().contains("/reports/listPage"));

        // The list is newest first and both ends of the period count; an empty from leaves the
        // period open below.
        assertEquals(List.of(march11, march10), listedIds(admin, "from=10.03.2001&till=11.03.2001"));
        assertEquals(List.of(march11), listedIds(admin, "from=11.03.2001&till=11.03.2001"));
        assertEquals(List.of(march10), listedIds(admin, "from=&till=10.03.2001"));
    }

    @Test
    void archiveOfAPeriodHoldsOnePagePerReport() throws Exception {
        int april10 = storeReport(LocalDate.of(2001, 4, 10));
        int april11 = storeReport(LocalDate.of(2001, 4, 11));
        storeReport(LocalDate.of(2001, 4, 12));

        var pages = new TreeMap<String, String>();
        // The period goes as JSON and the answer body is the zip archive's bytes.
        try (var zip = new ZipInputStream(new ByteArrayInputStream(admin().postBody("/reports/generateArchive",
                "application/json", JSON.writeValueAsString(Map.of("from", "10.04.2001", "till", "11.04.2001"))).body()))) {
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // A TreeMap sorts entry names, so the check does not depend on the order in the
                // archive.
                pages.put(entry.getName(), new String(zip.readAllBytes()));
            }
        }
        // Each report sits in a folder for its day; the third report falls after till and is left
        // out.
        assertEquals(List.of("2001.04.10/report-" + april10 + ".html", "2001.04.11/report-" + april11 + ".html"),
                new ArrayList<>(pages.keySet()));
        assertTrue(pages.get("2001.04.11/report-" + april11 + ".html").contains("/" + april11 + "</h1>"));
    }

    @Test
    void stepReadsTheCurrentDensityOfItsAction() throws Exception {
        // A rinse before the plating bath: the program holds one density and one current per action.
        var plating = positionTypes.save(PositionType.create("Никель w9", 50f, null));
        // Position 9902 carries rectifier 99, whose logged commands below belong to this bath.
        var bath = Position.create(9902, 1, Container.Type.SUSPENSION, plating);
        bath.setRectifierNumber(99);
        // The position is reused when an earlier test saved it.
        positions.findById(9902).orElseGet(() -> positions.save(bath));
        var process = processes.save(Process.create("w9 никелирование"));
        var rinse = ProcessAction.create(process);
        // The rinse takes the type of position 9901 and the default order, the plating action
        // order 1, so the plating action is action 1.
        rinse.setPositionType(bathType());
        var nickel = ProcessAction.create(process);
        nickel.setPositionType(plating);
        nickel.setOrder(1);
        var profile = RectifierProfile.create();
        profile.setType(RectifierProfile.Type.CURRENT);
        profile.setName("w9 ток");
        nickel.setRectifierProfile(profiles.save(profile));
        process.setActions(List.of(actions.save(rinse), actions.save(nickel)));

        var program = Program.create(finishedContainer(), Program.Type.BY_PROCESS);
        program.setProcess(process);
        // Densities and currents are indexed by action, null for the rinse, which has no
        // rectifier.
        program.setCurrentDensities(new Float[]{null, 2f});
        program.setCurrentValues(new Float[]{null, 80f});
        // The rectifier went up to 5 A in 10 s, down to 0 in 10 s, and was switched off 30 s later.
        long bathStart = program.getContainer().getSendDate().getTime() + 60_000;
        for (String[] sent : new String[][]{{"0", "2;5.0;10"}, {"10", "2;0.0;10"}, {"50", "2;0.0;0"}}) {
            // Each command is saved at the bath start plus its offset in seconds, on the topic of
            // rectifier 99.
            commandLog.save(CommandLog.create(new Date(bathStart + Long.parseLong(sent[0]) * 1000), "sb2/plc/cmd/VP99", sent[1]));
        }
        // Step 0 runs at 9901 for the rinse and step 1 at 9902 for the plating action.
        int id = generate(program, 9901, 9902);

        var step = admin().getJson("/reports/" + id + ".json").path("steps").path(1);
        assertEquals(2.0, step.path("currentDensity").asDouble());
        assertEquals(80.0, step.path("nominalCurrent").asDouble());
        // The end of the way down is a corner of the curve.
        assertEquals("[0,0,10000,20000,50000,60000]", step.path("currentProfileValues").path("time").toString());
    }

    private List<Integer> listedIds(Browser browser, String period) throws Exception {
        // The period parameters are appended as given, so an empty from is sent empty.
        JsonNode page = browser.getJson("/reports/listPage?limit=10&offset=0&" + period);
        return StreamSupport.stream(page.path("content").spliterator(), false).map(item -> item.path("id").asInt()).toList();
    }

    /**
     * A finished container with one program of one bath step, reported by the generator; a given day becomes the
     * report's date.
     */
    private int storeReport(LocalDate day) {
        // Makes sure position 9901 exists, since generate puts the step there.
        bathType();
        int id = generate(Program.create(finishedContainer(), Program.Type.BY_PROCESS), 9901);
        if (day != null) {
            var report = reports.findById(id).orElseThrow();
            // Noon in the system zone keeps the stored date on the given day.
            report.setCreateDate(Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
            reports.save(report);
        }
        return id;
    }

    private PositionType bathType() {
        // Position 9901 is made once and reused; the type returned is the one stored with it.
        return positions.findById(9901).orElseGet(() -> positions.save(Position.create(9901, 1,
                Container.Type.SUSPENSION, positionTypes.save(PositionType.create("Ванна w9", null, null))))).getType();
    }

    private Container finishedContainer() {
        var container = Container.create(Container.Type.SUSPENSION, Container.State.FINISHED, users.findByLogin("admin"));
        // Sent ten minutes ago and finished one minute ago, a window that leaves room for the
        // minute-long steps of generate.
        container.setSendDate(new Date(System.currentTimeMillis() - 600_000));
        container.setFinishDate(new Date(System.currentTimeMillis() - 60_000));
        return containers.save(container);
    }

    /**
     * The program gets one step per position, the n-th for action n, one after another; the generator reports it.
     */
    private int generate(Program program, int... stepPositions) {
        // The program starts at the container's send time, the point from which step times are
        // counted.
        long start = program.getContainer().getSendDate().getTime();
        program.setStartDate(new Date(start));
        for (int i = 0; i < stepPositions.length; i++) {
            var step = ProcessCommand.create(stepPositions[i]);
            step.setStartTime(new Date(start + i * 60_000L));
            step.setFinishTime(new Date(start + (i + 1) * 60_000L));
            step.setProcessTime(60_000L);
            // The action index is set only when the program has a process, step i for action i.
            step.setPaIndex(program.getProcess() == null ? null : i);
            step.setProgram(program);
            program.addCommand(step);
        }
        programs.save(program);
        // The generator finds the container by id and stores its report under that id.
        generator.generate(program.getContainer().getId());
        return program.getContainer().getId();
    }
}
