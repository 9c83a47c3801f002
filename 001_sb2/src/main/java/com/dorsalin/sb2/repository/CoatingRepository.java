/*
 * Spring Data access to coatings: finders page coatings by code fragment or list a process's
 * coatings, JPQL queries keep only a process's coatings shared by a set of details, and a native
 * delete clears a coating's detail links.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.process.Process;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CoatingRepository extends ListCrudRepository<Coating, Integer> {

    Page<Coating> findAllByCodeContainsIgnoreCaseOrderByCode(String code, Pageable pageable);

    Coating findByProcessAndCode(Process process, String code);

    List<Coating> findAllByProcessOrderByCode(Process process);

    /**
     * Only coatings linked to some detail can appear, since the query starts from Detail with
     * inner joins. A detailCount of 0 turns the detail filter off; otherwise a coating passes when
     * exactly detailCount distinct listed details carry it. Example: details [3, 7] with count 2
     * keep a coating on both and drop one found on 3 only.
     */
    @Query("""
            select distinct c
            from Detail d
            inner join d.coatings c
            inner join c.process p
            where p.id = :process
            and (
                :detailCount = 0
                or c.id in (
                        select c2.id
                        from Detail d2
                        inner join d2.coatings c2
                        where d2.id in :details
                        group by c2.id having count(distinct d2.id) = :detailCount
                )
            )
            """)
    List<Coating> findAllForProcessAndDetails(@Param("process") int processId, @Param("detailCount") int detailCount, @Param("details") List<Integer> detailIds);

    /**
     * The same filter keyed by the Process entity; with detailCount 0 the having clause passes
     * every coating of the process that has at least one detail.
     */
    @Query(value = """
        from Coating where id in (
            select c.id
            from Detail d
            inner join d.coatings c
            where c.process = :process and (:detailCount = 0 or d.id in :detailList)
            group by c.id having :detailCount = 0 or count(d.id) = :detailCount
        )
""")
    List<Coating> findAllCommonDetailCoatings(@Param("process") Process process, @Param("detailCount") int detailCount, @Param("detailList") List<Integer> detailList);

    /**
     * Deletes link-table rows directly, bypassing the entity mapping, so it needs a surrounding
     * transaction and detail collections already loaded in memory are not updated.
     */
    @Query(value = "delete from detail_coating where coatingid = :coatingId", nativeQuery = true)
    @Modifying
    void unlinkDetails(int coatingId);
}
