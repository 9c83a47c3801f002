/*
 * Pages processes with an optional text search, optionally narrowed to processes with coatings on
 * every chosen detail.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.process.Process;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProcessRepository extends ListCrudRepository<Process, Integer> {

    /**
     * withText false skips matching; otherwise lower-cased code or name must contain the text.
     * Only the columns are lowered, so the text must be passed lowercase. With an explicit query
     * the name adds no ordering; the Pageable's sort decides it.
     */
    @Query("""
            from Process p
            where
                (:withText = false or lower(p.code) like %:text% or lower(p.name) like %:text%)
            """)
    Page<Process> findAllByTextOrderByCode(@Param("withText") boolean withText, @Param("text") String searchText, Pageable pageable);

    /**
     * detailsCount 0 skips the detail filter; else a process is kept when that many distinct
     * listed details have a coating under it. Example: details [4, 9] with count 2 keep a process
     * coated on both and drop one on 4 only.
     */
    @Query("""
            from Process p
            where
                (:withText = false or lower(p.code) like %:text% or lower(p.name) like %:text%)
                and
                (:detailsCount = 0 or p.id in (
                        select dp.id from Detail d inner join d.coatings c inner join c.process dp where d.id in :details
                        group by dp.id
                        having count(distinct d.id) = :detailsCount
                    )
                )
            """)
    Page<Process> findAllByTextAndDetailsOrderByCode(
            @Param("withText") boolean withText,
            @Param("text") String searchText,
            @Param("detailsCount") int detailsCount,
            @Param("details") List<Integer> details,
            Pageable pageable
    );

    Page<Process> findAllByOrderByCode(Pageable pageable);

    Process findByCode(String code);
}
