/*
 * Reads container reports newest first, either as pages or as streams, with four date-filter
 * variants each: none, both bounds, only a lower bound or only an upper bound.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.report.ContainerReportData;

import java.util.Date;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ContainerReportRepository extends ListCrudRepository<ContainerReportData, Integer> {

    Page<ContainerReportData> findAllByOrderByIdDesc(Pageable pageable);

    /**
     * Between includes both dates, while the IsAfter and IsBefore variants below are strict.
     */
    Page<ContainerReportData> findAllByCreateDateBetweenOrderByIdDesc(Date from, Date to, Pageable pageable);

    Page<ContainerReportData> findAllByCreateDateIsAfterOrderByIdDesc(Date from, Pageable pageable);

    Page<ContainerReportData> findAllByCreateDateIsBeforeOrderByIdDesc(Date to, Pageable pageable);

    /**
     * The stream variants must be consumed inside an open transaction and closed afterwards, as
     * Spring Data requires for Stream results.
     */
    Stream<ContainerReportData> streamByOrderByIdDesc();

    Stream<ContainerReportData> streamByCreateDateBetweenOrderByIdDesc(Date from, Date to);

    Stream<ContainerReportData> streamByCreateDateIsAfterOrderByIdDesc(Date from);

    Stream<ContainerReportData> streamByCreateDateIsBeforeOrderByIdDesc(Date to);

    /**
     * Returns which ids in the inclusive range exist. Example: min 10, max 20 with rows 10 and 12
     * gives {10, 12}.
     */
    @Query(value = "select id from ContainerReportData where id between :min and :max")
    Set<Integer> findIdByIdBetween(@Param("min") int min, @Param("max") int max);
}
