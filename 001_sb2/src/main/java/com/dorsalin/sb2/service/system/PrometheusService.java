/*
 * Contract for fetching Prometheus alert data as a PrometheusResponse.
 */
package com.dorsalin.sb2.service.system;

public interface PrometheusService {

    PrometheusResponse fetchAlerts();

}
