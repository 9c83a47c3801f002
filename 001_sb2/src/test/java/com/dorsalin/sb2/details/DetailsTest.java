/*
 * Drives the detail and coating admin screens over HTTP as an admin, seeding processes and
 * position types straight through repositories so that coatings have layers to follow. Helpers
 * post the create forms, read the new id out of the redirect, and collect codes from JSON pages
 * into sorted sets so that assertions do not depend on list order. The CSV tests export and upload
 * through a raw HttpClient session that logs in and sends a CSRF header, then poll the import
 * service until resolving or migrating ends. Tests may meet data left by earlier ones, which is
 * why process() reuses a process it finds by code.
 */
package com.dorsalin.sb2.details;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.WebTestBase;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProcessRepository;
import com.dorsalin.sb2.repository.RectifierProfileRepository;
import com.dorsalin.sb2.service.importer.ImportDetailService;
import com.dorsalin.sb2.service.importer.ImportStatus;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Details, coatings and their CSV export and import as an admin uses them. Codes start with T6-.
 */
class DetailsTest extends WebTestBase {

    /**
     * Repositories let the tests build a process, its actions and their position types without the
     * web forms, which offer no way to make them here.
     */
    @Autowired
    ProcessRepository processes;
    @Autowired
    PositionTypeRepository positionTypes;
    @Autowired
    RectifierProfileRepository profiles;
    @Autowired
    ProcessActionRepository actions;
    /**
     * Import service read directly so a test can poll the status of an upload by its uuid instead
     * of scraping pages.
     */
    @Autowired
    ImportDetailService imports;

    /**
     * A process of a static layer and a dynamic one (current profile, no minimum duration); found by code
     * when an earlier test made it.
     */
    int process(String code, String staticCoatingCode, String dynamicCoatingCode) {
        // The first call for a code creates the process; every later call returns the stored id
        // and ignores the coating codes it is given, so callers that share a code must pass the
        // same layers, as all uses of T6-P1 do with Н and Ц.
        Process found = processes.findByCode(code);
        if (found != null) {
            return found.getId();
        }
        // The profile and the process are saved first so that the actions saved afterwards point
        // at rows that already have ids.
        RectifierProfile current = RectifierProfile.create();
        current.setType(RectifierProfile.Type.CURRENT);
        profiles.save(current);
        Process process = Process.create(code);
        process.setCode(code);
        processes.save(process);
        ProcessAction first = ProcessAction.create(process);
        // Orders 1 and 2 fix the layer sequence: with Н static and Ц dynamic the coating pattern
        // is "Н.Ц{1}", the placeholder number counting the static layer before it, as
        // coatingFormFollowsProcessLayers checks.
        first.setOrder(1);
        // A minimum duration and no profile make this layer static; the second gets the current
        // profile and no minimum duration, which makes it the dynamic layer that needs a
        // thickness.
        first.setMinDuration(10);
        first.setPositionType(positionType(staticCoatingCode));
        ProcessAction second = ProcessAction.create(process);
        second.setOrder(2);
        second.setRectifierProfile(current);
        second.setPositionType(positionType(dynamicCoatingCode));
        actions.saveAll(List.of(first, second));
        return process.getId();
    }

    private PositionType positionType(String coatingCode) {
        // Each call saves a new position type named with the T6- prefix; the saved instance is
        // returned so the action refers to the persisted one.
        PositionType type = PositionType.create("T6-" + coatingCode, null, null);
        type.setCoatingCode(coatingCode);
        return positionTypes.save(type);
    }

    static int createdId(HttpResponse<String> response) {
        // A successful create or edit answers 302 with a Location ending in "/{id}/edit"; the
        // regex keeps those digits, so ".../details/42/edit" gives 42. Passing the body as the
        // message shows a re-rendered form with its validation errors when the status is not a
        // redirect.
        assertEquals(302, response.statusCode(), response.body());
        return Integer.parseInt(response.headers().firstValue("Location").orElseThrow().replaceAll(".*/(\\d+)/edit$", "$1"));
    }

    int createCoating(Browser admin, String code, int process, int thickness) throws Exception {
        // Only thickness[0] is posted, which covers processes from process(), each with a single
        // dynamic layer.
        return createdId(admin.postForm("/coatings/create", "code", code, "process", "" + process, "thickness[0].value", "" + thickness));
    }

    /**
     * coatings are id, code pairs; -1 makes a new coating of that code.
     */
    int createDetail(Browser admin, String code, Object... coatings) throws Exception {
        // Name and area are fixed so the CSV tests can predict the exported row, e.g. area 0.5
        // comes out as "0,5" with a comma number delimiter.
        List<String> form = new ArrayList<>(List.of("code", code, "name", "Деталь " + code, "area", "0.5"));
        // Coatings come in id, code pairs and the step of two walks them; i / 2 is the form index,
        // so (5, "A", -1, "B") posts coatings[0] and coatings[1]. An odd count is not allowed, as
        // coatings[i + 1] would then be read past the end.
        for (int i = 0; i < coatings.length; i += 2) {
            form.addAll(List.of("coatings[" + i / 2 + "].id", "" + coatings[i], "coatings[" + i / 2 + "].code", "" + coatings[i + 1]));
        }
        return createdId(admin.postForm("/details/create", form.toArray(String[]::new)));
    }

    static Set<String> codes(JsonNode items) {
        // A TreeSet sorts and drops duplicates, so comparisons with Set.of ignore the order the
        // server lists items in.
        Set<String> codes = new TreeSet<>();
        items.forEach(item -> codes.add(item.path("code").asText()));
        return codes;
    }

    JsonNode detailsFound(Browser browser, String search) throws Exception {
        // Only the first ten matches are read, enough for the few details each test searches for.
        return browser.getJson("/details/listPage?offset=0&limit=10&search=" + search).path("content");
    }

    @Test
    void detailListSearchesAndPages() throws Exception {
        var admin = admin();
        for (int i = 1; i <= 3; i++) {
            createDetail(admin, "T6-L" + i);
        }
        assertTrue(admin.get("/details").body().contains("/details/listPage"));
        // The search text is padded with spaces and in lower case, yet all three details match, so
        // the list trims and ignores case; offset 2 with limit 2 leaves only the third, while
        // totalElements still counts all three.
        JsonNode page = admin.getJson("/details/listPage?search=%20t6-l%20&offset=2&limit=2");
        assertEquals(3, page.path("totalElements").asInt());
        assertEquals(Set.of("T6-L3"), codes(page.path("content")));
        // The op search endpoints wrap the page in "value", unlike listPage, which returns the
        // page itself.
        assertEquals(Set.of("T6-L2"), codes(admin.getJson("/op/searchDetails?searchText=T6-L2").path("value").path("content")));
        assertEquals(Set.of("T6-L1", "T6-L2", "T6-L3"), codes(admin.getJson("/queue/op/searchDetails?searchText=T6-L").path("value").path("content")));
    }

    @Test
    void adminCreatesAndEditsDetailWithCoatings() throws Exception {
        var admin = admin();
        int coating = createCoating(admin, "T6-E-C", process("T6-P1", "Н", "Ц"), 5);
        // A blank code is refused with the form shown again rather than a redirect.
        assertTrue(admin.postForm("/details/create", "code", " ").body().contains("Укажите обозначение детали"));

        // The -1 id makes a new coating named T6-E-NEW next to the existing T6-E-C.
        int id = createDetail(admin, "T6-E1", coating, "T6-E-C", -1, "T6-E-NEW");
        JsonNode coatings = detailsFound(admin, "T6-E1").get(0).path("coatings");
        assertEquals(Set.of("T6-E-C", "T6-E-NEW"), codes(coatings));
        // The server's order of the two coatings is not assumed; the index whose code is T6-E-NEW
        // is picked and its id read.
        int typed = coatings.get(coatings.get(0).path("code").asText().equals("T6-E-NEW") ? 0 : 1).path("id").asInt();

        // The edit posts only the new coating, so T6-E-C is dropped from the detail, as the last
        // assertion shows, and the redirect leads back to the same id.
        var saved = admin.postForm("/details/" + id + "/edit", "code", "T6-E1", "name", "Ось длинная", "weight", "2.5",
                "coatings[0].id", "" + typed, "coatings[0].code", "T6-E-NEW");
        assertEquals(id, createdId(saved));
        String page = admin.get("/details/" + id + "/edit").body();
        assertTrue(page.contains("Сохранено") && page.contains("Ось длинная") && page.contains("2.5"), page);
        assertEquals(Set.of("T6-E-NEW"), codes(detailsFound(admin, "T6-E1").get(0).path("coatings")));
    }

    @Test
    void deletingDetailKeepsCoatingOtherDetailsShare() throws Exception {
        var admin = admin();
        int coating = createCoating(admin, "T6-D-C", process("T6-P1", "Н", "Ц"), 5);
        int first = createDetail(admin, "T6-D1", coating, "T6-D-C");
        int second = createDetail(admin, "T6-D2", coating, "T6-D-C");

        // A GET on delete shows a confirmation naming the detail; the form POST then redirects to
        // the list, while the JSON POST answers true under "value".
        assertTrue(admin.get("/details/" + first + "/delete").body().contains("T6-D1"));
        var deleted = admin.postForm("/details/" + first + "/delete");
        assertTrue(deleted.headers().firstValue("Location").orElseThrow().endsWith("/details"));
        assertTrue(admin.postJson("/details/" + second + "/delete", "").path("value").asBoolean());

        // Both details are gone, but the shared coating stays with a detail count of zero.
        assertEquals(0, detailsFound(admin, "T6-D").size());
        JsonNode kept = admin.getJson("/coatings/listPage?search=T6-D-C&offset=0&limit=10").path("content");
        assertEquals(1, kept.size());
        assertEquals(0, kept.get(0).path("detailCount").asInt());
    }

    @Test
    void coatingFormFollowsProcessLayers() throws Exception {
        var admin = admin();
        int process = process("T6-P1", "Н", "Ц");
        // The process's layer data gives the pattern a coating form shows and the dynamic layers
        // that need a thickness.
        JsonNode layers = admin.getJson("/coatings/op/dynamicLayerNames?process=" + process).path("value");
        assertEquals("Н.Ц{1}", layers.path("codePattern").asText());
        assertEquals("Ц", layers.path("dynamicLayers").get(0).path("coatingCode").asText());

        // Without thickness[0] the coating is refused and the form names the missing layer
        // thickness.
        String refused = admin.postForm("/coatings/create", "code", "T6-F", "process", "" + process).body();
        assertTrue(refused.contains("Укажите толщину слоя"), refused);
        int id = createCoating(admin, "T6-F", process, 12);
        String page = admin.get("/coatings/" + id + "/edit").body();
        assertTrue(page.contains("Покрытие сохранено") && page.contains("Н.Ц{1}") && page.contains("value=\"12\""), page);

        // The edit renames the coating and changes the thickness; createdId asserts the redirect
        // without using the id.
        createdId(admin.postForm("/coatings/" + id + "/edit", "code", "T6-F2", "process", "" + process, "thickness[0].value", "15"));
        JsonNode item = admin.getJson("/coatings/listPage?search=t6-f&offset=0&limit=10").path("content").get(0);
        assertEquals("T6-F2", item.path("code").asText());
        assertEquals(15, item.path("thicknesses").get(0).asInt());
        assertTrue(admin.get("/coatings").body().contains("/coatings/listPage"));
    }

    @Test
    void coatingOfAnotherProcessLinksToDetail() throws Exception {
        var admin = admin();
        // T6-P2 has a different dynamic layer, so the second coating belongs to another process
        // than the detail's first coating.
        int nickel = createCoating(admin, "T6-A-N", process("T6-P1", "Н", "Ц"), 5);
        int chrome = createCoating(admin, "T6-A-X", process("T6-P2", "Н", "Х"), 3);
        int detail = createDetail(admin, "T6-A1", nickel, "T6-A-N");

        assertTrue(admin.get("/coatings/" + chrome + "/details").body().contains("T6-A-X"));
        // Linking the chrome coating adds it to the detail's existing ones instead of replacing
        // them, and the detail search then finds the detail by that coating's process code in
        // lower case.
        assertTrue(admin.postJson("/coatings/" + chrome + "/addDetail?detail=" + detail, "").path("value").asBoolean());
        JsonNode linked = admin.getJson("/coatings/" + chrome + "/detailsPage?offset=0&limit=10").path("content");
        assertEquals(Set.of("T6-A-N", "T6-A-X"), codes(linked.get(0).path("coatings")));
        assertEquals(Set.of("T6-A1"), codes(detailsFound(admin, "t6-p2")));

        // Unlinking removes only this coating; the detail keeps the one it was created with.
        admin.postJson("/coatings/" + chrome + "/removeDetail?detail=" + detail, "");
        assertEquals(0, admin.getJson("/coatings/" + chrome + "/detailsPage?offset=0&limit=10").path("totalElements").asInt());
        assertEquals(Set.of("T6-A-N"), codes(detailsFound(admin, "T6-A1").get(0).path("coatings")));
    }

    @Test
    void deletingCoatingUnlinksItsDetails() throws Exception {
        var admin = admin();
        int coating = createCoating(admin, "T6-R-C", process("T6-P1", "Н", "Ц"), 5);
        createDetail(admin, "T6-R1", coating, "T6-R-C");

        assertTrue(admin.get("/coatings/" + coating + "/delete").body().contains("T6-R-C"));
        // Deleting the coating redirects to the list and leaves its detail in place with an empty
        // coatings array.
        var deleted = admin.postForm("/coatings/" + coating + "/delete");
        assertTrue(deleted.headers().firstValue("Location").orElseThrow().endsWith("/coatings"));
        assertEquals(0, admin.getJson("/coatings/listPage?search=T6-R-C&offset=0&limit=10").path("totalElements").asInt());
        assertEquals(0, detailsFound(admin, "T6-R1").get(0).path("coatings").size());
    }

    // CSV export and import

    /**
     * Posts as the import page's scripts do, in an admin session of its own: Browser sends only forms and
     * reads only JSON.
     */
    String post(String path, String contentType, String body) throws Exception {
        // A fresh client with its own CookieManager keeps a session apart from the test's Browser;
        // the login token is fetched with that same client so it matches its cookie.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        client.send(request("/login").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=admin&_csrf=" + token(client))).build(),
                HttpResponse.BodyHandlers.ofString());
        // A second token is fetched after logging in, because the one sent with the login need not
        // hold for the logged-in session.
        return client.send(request(path).header("Content-Type", contentType).header("X-CSRF-TOKEN", token(client))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private HttpRequest.Builder request(String path) {
        // port comes from WebTestBase and is the running server's port.
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    private String token(HttpClient client) throws Exception {
        // The /csrf answer carries the token under value.token.
        return JSON.readTree(client.send(request("/csrf").build(), HttpResponse.BodyHandlers.ofString()).body())
                .path("value").path("token").asText();
    }

    String export(String fieldDelimiter, String numberDelimiter) throws Exception {
        // The delimiters go as JSON and the answer body is the CSV text itself.
        return post("/import/downloadDetailsCsv", "application/json",
                JSON.writeValueAsString(Map.of("fieldDelimiter", fieldDelimiter, "numberDelimiter", numberDelimiter)));
    }

    /**
     * Uploads the file and waits until its rows are resolved.
     */
    ImportStatus upload(String csv, String fieldDelimiter, String numberDelimiter) throws Exception {
        StringBuilder body = new StringBuilder();
        // Each setting is its own multipart part with boundary T6; the order Map.of gives is
        // unspecified, which does not matter for named parts.
        Map.of("encoding", "UTF-8", "fieldDelimiter", fieldDelimiter, "numberDelimiter", numberDelimiter).forEach((name, value) ->
                body.append("--T6\r\nContent-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
        // The file part comes last and the closing "--T6--" ends the body.
        body.append("--T6\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t6.csv\"\r\n\r\n").append(csv).append("\r\n--T6--\r\n");
        // The upload answers with the import's uuid under "value".
        String uuid = JSON.readTree(post("/import/addDetailsCsv", "multipart/form-data; boundary=T6", body.toString())).path("value").asText();
        // Returns once the rows are no longer resolving, so the counts below are final.
        return waitFor(uuid, ImportStatus::isResolving);
    }

    ImportStatus waitFor(String uuid, java.util.function.Predicate<ImportStatus> busy) throws Exception {
        // Polls at most 200 times at 50 ms, about ten seconds, then returns the latest status even
        // if still busy, so a slow import fails at the assertions that follow.
        for (int i = 0; i < 200 && busy.test(imports.getStatus(uuid)); i++) {
            Thread.sleep(50);
        }
        return imports.getStatus(uuid);
    }

    JsonNode importRows(Browser admin, String uuid, String filter) throws Exception {
        // The filter picks one kind of row, as UPDATE, CREATE or INCOMPLETE.
        return admin.getJson("/import/details/" + uuid + "/list?offset=0&limit=10&filter=" + filter).path("content");
    }

    @Test
    void changedExportImportsAsOneUpdateAndOneCreate() throws Exception {
        var admin = admin();
        int coating = createCoating(admin, "T6-X-C", process("T6-P1", "Н", "Ц"), 5);
        createDetail(admin, "T6-X1", coating, "T6-X-C");
        // Semicolons split fields and commas mark decimals, so the area 0.5 is written "0,5"
        // unquoted.
        String exported = export(";", ",");
        // The process stands under "№ ТП" and the coating under "Покрытие по чертежу", as the header names them.
        assertTrue(exported.contains(";№ ТП;Покрытие по чертежу;\n"), exported);
        String row = "T6-X1;Деталь T6-X1;;;;;;0,5;T6-P1;T6-X-C\n";
        assertTrue(exported.contains(row), exported);
        // The changed row alters the name, the fourth column and the coating; the appended row is
        // a detail unknown to the database, with a material.
        String changed = exported.replace(row, "T6-X1;Вал;;120;;;;0,5;T6-P1;T6-X-C2\n") + "T6-X2;Новая;Ст3;;;;;0,25;T6-P1;T6-X-NEW\n";

        ImportStatus status = upload(changed, ";", ",");
        assertEquals(1, status.getUpdateCount());
        assertEquals(1, status.getCreateCount());
        JsonNode update = importRows(admin, status.getUuid(), "UPDATE").get(0);
        assertEquals("T6-X1", update.path("code").asText());
        // Only the cells that differ are listed, in column order, so the fourth column is the
        // length.
        assertEquals("[\"name\",\"length\",\"coating\"]", update.path("updateFields").toString());
        assertEquals(Set.of("T6-X2"), codes(importRows(admin, status.getUuid(), "CREATE")));
        assertTrue(admin.get("/import").body().contains(status.getUuid()));
        assertTrue(admin.get("/import/details/" + status.getUuid()).body().contains("value=\"migrate\""));

        // Posting "migrate" starts the migration and redirects; waitFor then polls while it runs.
        assertEquals(302, admin.postForm("/import/details/" + status.getUuid(), "submit", "migrate").statusCode());
        assertTrue(waitFor(status.getUuid(), ImportStatus::isMigrating).isMigrated());
        JsonNode updated = detailsFound(admin, "T6-X1").get(0);
        assertEquals("Вал", updated.path("name").asText());
        assertEquals(120, updated.path("length").asInt());
        // The imported coating is added to the detail next to its old one.
        assertEquals(Set.of("T6-X-C", "T6-X-C2"), codes(updated.path("coatings")));
        JsonNode created = detailsFound(admin, "T6-X2").get(0);
        assertEquals("Ст3", created.path("material").asText());
        assertEquals(Set.of("T6-X-NEW"), codes(created.path("coatings")));

        // Deleting the import removes its status, so the service returns null for the uuid.
        assertEquals(302, admin.postForm("/import/details/" + status.getUuid() + "/delete").statusCode());
        assertEquals(null, imports.getStatus(status.getUuid()));
    }

    @Test
    void exportedFileImportsWithoutChanges() throws Exception {
        var admin = admin();
        int coating = createCoating(admin, "T6-N-C", process("T6-P1", "Н", "Ц"), 5);
        // The name holds quotes and a comma and the area has five decimals, to test quoting and
        // rounding in the export.
        createdId(admin.postForm("/details/create", "code", "T6-N1", "name", "Вал \"полый\", длинный", "area", "0.33333",
                "diameter", "12.5", "coatings[0].id", "" + coating, "coatings[0].code", "T6-N-C"));
        createDetail(admin, "T6-N2");
        String exported = export(",", ",");
        // With commas as both field and decimal delimiter, numbers with decimals are quoted, inner
        // quotes are doubled, and the area is cut to three decimals, 0.33333 giving "0,333".
        assertTrue(exported.contains("T6-N1,\"Вал \"\"полый\"\", длинный\",,,,,\"12,5\",\"0,333\",T6-P1,T6-N-C"), exported);

        // The file is read back with the same delimiters it was written with.
        ImportStatus status = upload(exported, ",", ",");
        assertEquals(List.of(), status.getResolveErrors());
        assertEquals(0, status.getUpdateCount() + status.getCreateCount() + status.getIncompleteCount());
        // At least two rows are found unchanged; the export also holds details that other tests
        // made.
        assertTrue(status.getFoundCount() >= 2);
    }

    @Test
    void rowsWithMissingCellsAreIncomplete() throws Exception {
        var admin = admin();
        process("T6-P1", "Н", "Ц");
        // No code; a process without a coating; a blank line.
        ImportStatus status = upload("h\nh\n;Без обозначения;;;;;;0,5;T6-P1;T6-M-C\nT6-M1;Вал;;;;;;;T6-P1;\n;;;\n", ";", ",");
        assertEquals(2, status.getIncompleteCount());
        assertEquals(1, status.getIgnoreCount());
        assertEquals(2, importRows(admin, status.getUuid(), "INCOMPLETE").size());
        // The incomplete rows keep this import from being ready to migrate.
        assertTrue(!status.isReadyToMigrate());
    }
}
