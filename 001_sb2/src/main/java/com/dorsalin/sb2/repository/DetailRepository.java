/*
 * Queries details for paged lists: by coating, by text matched case-insensitively in names and
 * codes, or by coatings shared with a set of already chosen details, which the searches then
 * exclude. The filtered queries select ids in an inner query and reload details outside it, so
 * rows multiplied by the coating joins collapse and each page counts every detail only once.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Detail;
import com.dorsalin.sb2.repository.dto.IdCount;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DetailRepository extends ListCrudRepository<Detail, Integer> {

    Page<Detail> findAllByOrderByCode(Pageable pageable);

    /**
     * Gives each coating id with its number of distinct details; coatings without details are
     * absent.
     */
    @Query("select new com.dorsalin.sb2.repository.dto.IdCount(coating.id , count(distinct d.id)) from Detail d join d.coatings coating where coating in (:coatings) group by coating.id")
    List<IdCount> countDetailsByCoatings(List<Coating> coatings);

    Page<Detail> findAllByCoatingsContainsOrderByCode(Coating coating, Pageable pageable);

    /**
     * A null coating or null searchText disables that filter, and the left join keeps details
     * without coatings when no coating is given. detailCount 0 keeps all, otherwise the listed ids
     * are left out.
     */
    @Query("""
            select d
            from Detail as d
            where d.id in (
                select d1.id
                from Detail d1 left join d1.coatings coating
                 where
                    (:coating is null or :coating = coating)
                    and
                    (:searchText is null or (locate(lower(:searchText), lower(d1.name)) > 0) or locate(lower(:searchText), lower(d1.code)) > 0)
             )
             and (:detailCount = 0 or d.id not in :detailList)
            order by d.code
            """)
    Page<Detail> findOthersByCoating(@Param("searchText") String searchText, @Param("coating") Coating coating, @Param("detailCount") int detailCount, @Param("detailList") List<Integer> detailList, Pageable pageable);

    /**
     * Keeps details carrying a coating that all detailCount listed details share, then excludes
     * the listed ones. Example: list [1, 2] with count 2 and coating 5 on both returns other
     * details with coating 5.
     */
    @Query("""
            select all
            from Detail all where all.id in (
                select d.id
                from Detail d
                left join d.coatings c
                where
                (:detailCount = 0 or c.id in (
                    select c1.id
                    from Detail d1 left join d1.coatings c1
                    where d1.id in :detailList
                    group by c1.id having count(d1.id) = :detailCount
                 ))
                and (:searchText is null or (locate(lower(:searchText), lower(d.name)) > 0) or locate(lower(:searchText), lower(d.code)) > 0)
                and (:detailCount = 0 or d.id not in :detailList)
            )
            order by all.code
            """)
    Page<Detail> findOthersBySameCoatings(@Param("searchText") String searchText, @Param("detailCount") int detailCount, @Param("detailList") List<Integer> detailList, Pageable pageable);

    /**
     * A searchTextLength of 0 returns every detail; otherwise the text may match the detail name
     * or code, a coating code or its process code, and the left joins still match details without
     * coatings by their own fields.
     */
    @Query("""
            select all
            from Detail all where all.id in (
                select d.id
                from Detail d
                left join d.coatings c
                left join c.process p
                where (:searchTextLength = 0 or (locate(lower(:searchText), lower(d.name)) > 0) or (locate(lower(:searchText), lower(d.code)) > 0) or (locate(lower(:searchText), lower(p.code)) > 0) or (locate(lower(:searchText), lower(c.code)) > 0))
            )
            order by all.code
            """)
    Page<Detail> findAllByTextOrderByCode(@Param("searchTextLength") int searchTextLength, @Param("searchText") String searchText, Pageable pageable);

    Detail findByCode(String code);

    /**
     * The stream needs an open transaction and must be closed by the caller.
     */
    Stream<Detail> streamAllBy();
}
