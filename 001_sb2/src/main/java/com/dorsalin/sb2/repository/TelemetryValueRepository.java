/*
 * Reads the values of one telemetry parameter within a date window.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.telemetry.TelemetryParam;
import com.dorsalin.sb2.entity.telemetry.TelemetryValue;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;

public interface TelemetryValueRepository extends ListCrudRepository<TelemetryValue, Integer> {

    /**
     * Both bounds are inclusive and values come back in ascending date order.
     */
    @Query("from TelemetryValue where param = :param and date >= :from and date <= :to order by date")
    List<TelemetryValue> find(TelemetryParam param, Date from, Date to);
}
