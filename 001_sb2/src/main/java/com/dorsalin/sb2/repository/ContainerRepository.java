/*
 * Looks up containers by state, by position or by position type, and gives aggregate views such as
 * per-state counts and occupied position ids.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.repository.dto.ContainerStateCount;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ContainerRepository extends ListCrudRepository<Container, Integer> {

    /**
     * Newest containers in the given state come first.
     */
    Page<Container> findAllByStateOrderByCreateDateDesc(Container.State state, Pageable pageable);

    List<Container> findAllByStateInOrderById(List<Container.State> states);

    /**
     * Excludes the listed states and orders oldest first.
     */
    Page<Container> findAllByStateNotInOrderByCreateDate(List<Container.State> states, Pageable pageable);

    Page<Container> findAllByStateInOrderById(List<Container.State> states, Pageable pageable);

    /**
     * Найти ванну по позиции
     */
    Optional<Container> findByPosition(Position position);

    /**
     * The Optional is empty when no container sits on that position.
     */
    Optional<Container> findByPositionId(int positionId);

    boolean existsByPositionId(int positionId);

    /**
     * Найти все ванны по типу позиции
     */
    List<Container> findAllByPositionTypeId(int positionTypeId);

    /**
     * Найти все ванны, установленные на позицию
     */
    @Query("from Container where position is not null")
    List<Container> findAllWithPosition();


    /**
     * Returns one row per pair of state and position id, with the number of containers in that
     * pair.
     */
    @Query("select new com.dorsalin.sb2.repository.dto.ContainerStateCount(c.state, c.position.id, count(c.id)) " +
            "from Container  c " +
            "group by c.state, c.position.id")
    List<ContainerStateCount> countByState();

    /**
     * The Set merges duplicates, so two containers on one position yield one id.
     */
    @Query("select c.position.id from Container c where c.position is not null")
    Set<Integer> findOccupiedPositions();
}
