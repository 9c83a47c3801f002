/*
 * Reads command log entries for one topic within a date window.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.telemetry.CommandLog;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CommandLogRepository extends ListCrudRepository<CommandLog, Integer> {

    /**
     * Both bounds are inclusive and rows come back in ascending date order.
     */
    @Query("from CommandLog where date >= :from and date <= :to and topic = :topic order by date")
    List<CommandLog> find(Date from, Date to, String topic);
}
