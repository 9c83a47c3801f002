/*
 * Plain CRUD for motion log entries, with no extra queries.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.telemetry.MotionLog;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MotionLogRepository extends ListCrudRepository<MotionLog, Integer> {
}
