package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.service.system.PrometheusResponse;
import com.dorsalin.sb2.service.system.PrometheusService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RolesAllowed("admin")
@Controller
@NavigationSection("maintenance")
public class MaintenanceController extends ControllerTemplate {
    private final PrometheusService prometheusService;

    @RequestMapping("/maintenance")
    public String showMaintenance(Model model) {
        PrometheusResponse alertsResponse;
        try {
            alertsResponse = prometheusService.fetchAlerts();
        } catch (Throwable e) {
            model.addAttribute("prometheusError", e);
            return "system/maintenance";
        }
        model.addAttribute("prometheusStatus", alertsResponse.getStatus());
        // The full response is added only when the status is "success" and alerts are present.
        // Otherwise the template gets only the status.
        if ("success".equals(alertsResponse.getStatus()) && alertsResponse.getAlerts() != null) {
            model.addAttribute("prometheus", alertsResponse);
        }
        return "system/maintenance";
    }

    @RequestMapping(value = "/maintenance.json", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody Object showMaintenanceRaw() {
        return prometheusService.fetchAlerts();
    }

    @Inject
    public MaintenanceController(final PrometheusService prometheusService) {
        this.prometheusService = prometheusService;
    }
}
