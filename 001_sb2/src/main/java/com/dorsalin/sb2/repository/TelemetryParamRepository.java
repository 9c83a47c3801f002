/*
 * Finds a telemetry parameter by its name; null when no match.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.telemetry.TelemetryParam;

import org.springframework.data.repository.ListCrudRepository;

public interface TelemetryParamRepository extends ListCrudRepository<TelemetryParam, Integer> {

    TelemetryParam findByName(String name);
}
