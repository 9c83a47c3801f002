/*
 * Reads a summary of motion statistics.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.telemetry.MotionStat;
import com.dorsalin.sb2.repository.dto.MotionStatAverages;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MotionStatRepository extends ListCrudRepository<MotionStat, Integer> {

    /**
     * Aggregates every MotionStat row into one result; on an empty table each aggregate is null.
     */
    @Query("""
            select new com.dorsalin.sb2.repository.dto.MotionStatAverages(avg(avgStartTime), max(avgStartTime), max(stdDevMotionTime))
            from MotionStat
            """)
    MotionStatAverages averages();
}
