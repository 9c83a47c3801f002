package com.dorsalin.sb2.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.WebTestBase;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.repository.UserRepository;
import com.dorsalin.sb2.service.ReportContainerGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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

    @Test
    void finishedContainerReportOpensAsPageAndJson() throws Exception {
        int id = storeReport(null);
        var admin = admin();

        var page = admin.get("/reports/" + id);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/" + id + "</h1>"));
        assertTrue(page.body().contains("class=\"active\">Отчёты</a>"));

        var json = admin.getJson("/reports/" + id + ".json");
        assertEquals(id % 100, json.path("containerNumber").asInt());
        assertEquals("Administrator", json.path("ownerName").asText());
        assertEquals("Ванна w9", json.path("steps").path(0).path("positionName").asText());
    }

    @Test
    void listPageKeepsTheReportsOfThePeriod() throws Exception {
        int march10 = storeReport(LocalDate.of(2001, 3, 10));
        int march11 = storeReport(LocalDate.of(2001, 3, 11));
        var admin = admin();
        assertTrue(admin.get("/reports").body().contains("/reports/listPage"));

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
        try (var zip = new ZipInputStream(new ByteArrayInputStream(postAsAdmin("/reports/generateArchive",
                Map.of("from", "10.04.2001", "till", "11.04.2001"))))) {
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                pages.put(entry.getName(), new String(zip.readAllBytes()));
            }
        }
        assertEquals(List.of("2001.04.10/report-" + april10 + ".html", "2001.04.11/report-" + april11 + ".html"),
                new ArrayList<>(pages.keySet()));
        assertTrue(pages.get("2001.04.11/report-" + april11 + ".html").contains("/" + april11 + "</h1>"));
    }

    private List<Integer> listedIds(Browser browser, String period) throws Exception {
        JsonNode page = browser.getJson("/reports/listPage?limit=10&offset=0&" + period);
        return StreamSupport.stream(page.path("content").spliterator(), false).map(item -> item.path("id").asInt()).toList();
    }

    /**
     * A finished container with one program of one bath step, reported by the generator; a given day becomes the
     * report's date.
     */
    private int storeReport(LocalDate day) {
        var position = positions.findById(9901).orElseGet(() -> positions.save(Position.create(9901, 1,
                Container.Type.SUSPENSION, positionTypes.save(PositionType.create("Ванна w9", null, null)))));
        var start = new Date(System.currentTimeMillis() - 600_000);
        var finish = new Date(System.currentTimeMillis() - 60_000);
        var container = Container.create(Container.Type.SUSPENSION, Container.State.FINISHED, users.findByLogin("admin"));
        container.setSendDate(start);
        container.setFinishDate(finish);
        containers.save(container);

        var program = Program.create(container, Program.Type.BY_PROCESS);
        program.setStartDate(start);
        var step = ProcessCommand.create(position.getId());
        step.setStartTime(start);
        step.setFinishTime(finish);
        step.setProcessTime(finish.getTime() - start.getTime());
        step.setProgram(program);
        program.addCommand(step);
        programs.save(program);

        generator.generate(container.getId());
        var report = reports.findById(container.getId()).orElseThrow();
        if (day != null) {
            report.setCreateDate(Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
            reports.save(report);
        }
        return container.getId();
    }

    /**
     * A JSON post whose answer is a file, made by an admin session of its own.
     */
    private byte[] postAsAdmin(String path, Object body) throws Exception {
        var client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        client.send(HttpRequest.newBuilder(uri("/login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=admin&_csrf=" + csrf(client))).build(),
                HttpResponse.BodyHandlers.discarding());
        return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .header("X-CSRF-TOKEN", csrf(client))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    private String csrf(HttpClient client) throws Exception {
        return JSON.readTree(client.send(HttpRequest.newBuilder(uri("/csrf")).header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString()).body()).path("value").path("token").asText();
    }

    private URI uri(String path) {
        return URI.create("http://localhost:" + port + path);
    }
}
