/*
 * Reads, counts and deletes the actions of a process, and checks whether a position type or
 * rectifier profile is referenced by any action.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProcessActionRepository extends ListCrudRepository<ProcessAction, Integer> {

    int countByProcess(Process process);

    /**
     * Actions come back sorted by their order field, so a process's steps keep their sequence.
     */
    List<ProcessAction> findAllByProcessOrderByOrder(Process process);

    List<ProcessAction> findAllByProcess(Process process);

    /**
     * The derived delete removes each action one by one and needs a transaction.
     */
    void deleteAllByProcess(Process process);

    boolean existsByPositionType(PositionType type);

    boolean existsByRectifierProfile(RectifierProfile profile);
}
