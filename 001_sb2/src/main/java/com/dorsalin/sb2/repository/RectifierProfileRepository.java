package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.process.RectifierProfile;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Lists rectifier profiles ordered by id.
 */
@Repository
public interface RectifierProfileRepository extends ListCrudRepository<RectifierProfile, Integer> {

    List<RectifierProfile> findAllByOrderById();
}
