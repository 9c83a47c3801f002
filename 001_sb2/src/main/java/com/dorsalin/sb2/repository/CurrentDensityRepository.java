/*
 * Reads and deletes current density rows keyed by position type and container type.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.CurrentDensity;
import com.dorsalin.sb2.entity.device.PositionType;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CurrentDensityRepository extends ListCrudRepository<CurrentDensity, Integer> {

    @Query(value = "from CurrentDensity where type = :type and containerType = :containerType")
    List<CurrentDensity> find(PositionType type, Container.Type containerType);

    /**
     * A derived delete loads the matching rows and removes each one, so it must run in a
     * transaction.
     */
    void deleteAllByType(PositionType type);
}
