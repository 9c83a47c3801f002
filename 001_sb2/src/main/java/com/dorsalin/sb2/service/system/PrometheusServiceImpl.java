/*
 * Reads the configured Prometheus endpoint over HTTP into an untyped map and converts that map
 * into a PrometheusResponse with a lenient mapper. It then attaches the raw map to the response
 * and runs the response's grouping and age steps before returning it.
 */
package com.dorsalin.sb2.service.system;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsalin.sb2.boot.ApplicationProperties;
import com.dorsalin.sb2.support.JsonTool;

import jakarta.inject.Inject;

import java.util.HashMap;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestOperations;

@Service
class PrometheusServiceImpl implements PrometheusService {

    /**
     * Unknown and ignored properties are skipped, so extra fields in the endpoint's JSON do not
     * fail the conversion.
     */
    private static final ObjectMapper JSON = JsonTool.newMapper()
            .disable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final ApplicationProperties.Prometheus prometheus;
    private final RestOperations restClient;

    @Override
    public PrometheusResponse fetchAlerts() {
        // The body is read as a plain map first so the same data can be both converted and kept as
        // raw.
        var result = restClient.getForObject(prometheus.getUrl(), HashMap.class);
        var views = JSON.convertValue(result, PrometheusResponse.class);
        views.setRaw(result);
        views.distributeByGroup();
        views.calculateAges();
        return views;
    }

    @Inject
    public PrometheusServiceImpl(ApplicationProperties.Prometheus prometheus, RestOperations restClient) {
        this.prometheus = prometheus;
        this.restClient = restClient;
    }
}
