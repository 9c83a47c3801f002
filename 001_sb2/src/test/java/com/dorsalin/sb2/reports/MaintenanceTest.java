/*
 * Checks the maintenance page against a local HTTP server that answers the alerts query with a
 * fixed JSON body, and the snapshot feature against a temporary folder. Both tests change settings
 * on the injected ApplicationProperties beans, which the running application reads, and put the
 * old values back in finally so later tests see them unchanged.
 */
package com.dorsalin.sb2.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.WebTestBase;
import com.dorsalin.sb2.boot.ApplicationProperties;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Prometheus alerts and snapshots on the maintenance page; Prometheus is an HTTP answer given here.
 */
class MaintenanceTest extends WebTestBase {

    private static final String ALERTS = """
            {"status": "success", "data": {"alerts": [{"labels": {"alertname": "W9AlwaysFiring", "severity": "warning"},
             "annotations": {"summary": "always"}, "state": "firing", "activeAt": "2001-03-10T12:00:00.5Z", "value": "1e+00"}]}}""";

    @Autowired
    private ApplicationProperties.Prometheus prometheus;
    @Autowired
    private ApplicationProperties.Snapshots snapshots;

    @Test
    void maintenanceShowsPrometheusAlertsOrWhyNot() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/alerts", exchange -> {
            var body = ALERTS.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length sent is the byte count of the UTF-8 body, as sendResponseHeaders expects.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        var url = prometheus.getUrl();
        // The setting holds the whole alerts URL, path included.
        prometheus.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/alerts");
        try {
            var admin = admin();
            assertTrue(admin.get("/maintenance").body().contains("<td>W9AlwaysFiring</td><td>firing</td>"));
            assertEquals("W9AlwaysFiring", admin.getJson("/maintenance.json").path("alerts").path(0).path("labels").path("alertname").asText());
            // /op/prometheus also answers an anonymous browser() session and passes the answer
            // through under "value".
            assertEquals("firing", browser().getJson("/op/prometheus").path("value").path("data").path("alerts").path(0).path("state").asText());

            // With the server stopped the page still renders and shows an unavailability message
            // instead of alerts.
            server.stop(0);
            assertTrue(admin.get("/maintenance").body().contains("Prometheus недоступен"));
        } finally {
            server.stop(0);
            prometheus.setUrl(url);
        }
    }

    @Test
    void snapshotIsListedAfterItIsMadeAndGoneAfterDelete(@TempDir Path folder) throws Exception {
        var folderSetting = snapshots.getFolder();
        var filesSetting = snapshots.getFiles();
        var log = Files.writeString(folder.resolve("w9.log"), "w9 log");
        // Snapshots go into a subfolder of the temporary folder; the files map gives each archive
        // entry name its source file.
        snapshots.setFolder(folder.resolve("snapshots").toString());
        snapshots.setFiles(Map.of("w9-log.txt", log.toString()));
        try {
            var admin = admin();
            assertEquals(302, admin.postForm("/maintenance/snapshots").statusCode());
            // Each snapshot is listed by a fourteen-digit id in its download link.
            var listed = Pattern.compile("href=\"/maintenance/snapshots/(\\d{14})\"").matcher(admin.get("/maintenance").body());
            assertTrue(listed.find());
            var id = listed.group(1);

            var download = admin.get("/maintenance/snapshots/" + id);
            // A zip archive begins with "PK", and its entry names are stored as plain text, so the
            // body contains the listed file's name.
            assertTrue(download.body().startsWith("PK") && download.body().contains("w9-log.txt"));

            assertEquals(302, admin.postForm("/maintenance/snapshots/" + id + "/delete").statusCode());
            assertFalse(admin.get("/maintenance").body().contains("/maintenance/snapshots/" + id));
            // After deletion the link is gone and the download answers 404.
            assertEquals(404, admin.get("/maintenance/snapshots/" + id).statusCode());
        } finally {
            snapshots.setFolder(folderSetting);
            snapshots.setFiles(filesSetting);
        }
    }
}
