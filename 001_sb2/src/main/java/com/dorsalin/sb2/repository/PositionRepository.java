/*
 * Reads positions in id order, by type, or within an optional id range, and checks whether a type
 * is in use.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.PositionType;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PositionRepository extends ListCrudRepository<Position, Integer> {

    boolean existsByType(PositionType type);

    /**
     * The entity graph fetches each position's type in the same query instead of loading it lazily
     * per position.
     */
    @EntityGraph(value = Position.GRAPH_WITH_TYPE, type = EntityGraph.EntityGraphType.LOAD)
    List<Position> findAllByOrderById();

    List<Position> findByType(PositionType type);

    List<Position> findByTypeId(int typeId);

    /**
     * A null bound leaves that side open and given bounds are inclusive. Example: idFrom 5, idTill
     * null returns ids 5 and up.
     */
    @Query("""
        from Position where
        (:idFrom is null or id >= :idFrom)
        and
        (:idTill is null or id <= :idTill)
        order by id
""")
    List<Position> findAllBetweenOrderById(Integer idFrom, Integer idTill);
}
