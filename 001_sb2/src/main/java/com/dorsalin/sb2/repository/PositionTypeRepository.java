/*
 * Lists position types ordered by id.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.device.PositionType;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PositionTypeRepository extends ListCrudRepository<PositionType, Integer> {

    List<PositionType> findAllByOrderById();
}
