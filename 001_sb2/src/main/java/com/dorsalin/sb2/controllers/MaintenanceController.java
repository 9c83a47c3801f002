/*
 * Admin-only maintenance page and actions. It shows Prometheus alerts next to the snapshot list,
 * exposes the raw alert response as JSON, and creates, downloads or deletes snapshots or triggers
 * a reboot through RebootService. Creating and deleting snapshots redirect back to /maintenance.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.service.system.PrometheusResponse;
import com.dorsalin.sb2.service.system.PrometheusService;
import com.dorsalin.sb2.service.system.RebootService;
import com.dorsalin.sb2.support.ControllerTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;

import java.io.IOException;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RolesAllowed("admin")
@Controller
@NavigationSection("maintenance")
public class MaintenanceController extends ControllerTemplate {
    private final PrometheusService prometheusService;
    private final RebootService rebootService;

    @RequestMapping("/maintenance")
    public String showMaintenance(Model model) {
        // Snapshots are added first so the page still lists them when the Prometheus call below
        // fails.
        model.addAttribute("snapshots", rebootService.listSnapshots());
        PrometheusResponse alertsResponse;
        try {
            alertsResponse = prometheusService.fetchAlerts();
        } catch (Throwable e) {
            model.addAttribute("prometheusError", e);
            return "system/maintenance";
        }
        model.addAttribute("prometheusStatus", alertsResponse.getStatus());
        // Alerts are shown only for a "success" status with a non-null alert list; any other
        // status is still passed on as prometheusStatus.
        if ("success".equals(alertsResponse.getStatus()) && alertsResponse.getAlerts() != null) {
            model.addAttribute("prometheus", alertsResponse);
        }
        return "system/maintenance";
    }

    @RequestMapping(value = "/maintenance.json", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody Object showMaintenanceRaw() {
        // Unlike showMaintenance, failures here are not caught and reach Spring's error handling.
        return prometheusService.fetchAlerts();
    }

    @PostMapping("/maintenance/snapshots")
    public String createSnapshot() throws IOException {
        // Redirecting after the POST stops a browser refresh from creating another snapshot.
        rebootService.createSnapshot();
        return ControllerTool.redirectTo("/maintenance");
    }

    @GetMapping("/maintenance/snapshots/{id}")
    public ResponseEntity<Resource> downloadSnapshot(@PathVariable String id) {
        var file = rebootService.getSnapshotFile(id);
        // A null file from getSnapshotFile gives 404; otherwise the file is sent as an attachment
        // under its own name.
        if (file == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + file.getName())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(new FileSystemResource(file));
    }

    @PostMapping("/maintenance/snapshots/{id}/delete")
    public String deleteSnapshot(@PathVariable String id) {
        rebootService.deleteSnapshotFile(id);
        return ControllerTool.redirectTo("/maintenance");
    }

    /**
     * Takes a snapshot and ends the process; a service manager starts it again.
     */
    @PostMapping("/maintenance/reboot")
    public void reboot() {
        rebootService.reboot();
    }

    @Inject
    public MaintenanceController(final PrometheusService prometheusService, final RebootService rebootService) {
        this.prometheusService = prometheusService;
        this.rebootService = rebootService;
    }
}
