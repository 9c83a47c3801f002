package com.dorsalin.sb2.service.system;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of the Prometheus alerts API (/api/v1/alerts):
 * {"status": "success", "data": {"alerts": [...]}}, with the alerts grouped for the maintenance
 * page and the untouched response kept as raw.
 */
@Data
@NoArgsConstructor
public class PrometheusResponse {

    /**
     * The alert label that names the group of an alert.
     */
    public static final String GROUP_LABEL = "group";

    private String status;

    private AlertsData data;

    /**
     * The response map as Prometheus sent it.
     */
    @JsonIgnore
    private Object raw;

    /**
     * Alerts by the value of their "group" label, sorted by it; alerts without one are under "".
     */
    private Map<String, List<Alert>> groups = new TreeMap<>();

    /**
     * Null when the response has no data.
     */
    public List<Alert> getAlerts() {
        return data == null ? null : data.getAlerts();
    }

    public void distributeByGroup() {
        groups.clear();
        if (getAlerts() == null) {
            return;
        }
        for (Alert alert : getAlerts()) {
            String group = alert.getLabels() == null ? null : alert.getLabels().get(GROUP_LABEL);
            groups.computeIfAbsent(group == null ? "" : group, g -> new ArrayList<>()).add(alert);
        }
    }

    /**
     * Sets each alert's age from its activeAt to now.
     */
    public void calculateAges() {
        if (getAlerts() == null) {
            return;
        }
        OffsetDateTime now = OffsetDateTime.now();
        for (Alert alert : getAlerts()) {
            if (alert.getActiveAt() != null) {
                alert.setAgeSeconds(Duration.between(alert.getActiveAt(), now).toSeconds());
            }
        }
    }

    @Data
    @NoArgsConstructor
    public static class AlertsData {
        private List<Alert> alerts;
    }

    @Data
    @NoArgsConstructor
    public static class Alert {
        private Map<String, String> labels;
        private Map<String, String> annotations;
        /**
         * "pending" or "firing".
         */
        private String state;
        private OffsetDateTime activeAt;
        private String value;
        /**
         * Seconds since activeAt, filled by calculateAges.
         */
        private Long ageSeconds;
    }

}
