/*
 * Reads and deletes the programs of containers, including the latest one by finish or by create
 * date.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.program.Program;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListCrudRepository;

public interface ProgramRepository extends ListCrudRepository<Program, Integer> {

    /**
     * Newest program first.
     */
    List<Program> findAllByContainerOrderByCreateDateDesc(Container container);

    List<Program> findAllByContainerIn(List<Container> containerList);

    void deleteAllByContainerId(int containerId);

    /**
     * limit 1 returns a single row; the result is null when the container has no program.
     */
    @Query("from Program where container = :container order by finishDate desc limit 1")
    Program findLastFinishedByContainer(Container container);

    /**
     * The latest program of the given type by create date, or null if none.
     */
    @Query("from Program where container = :container and type = :type order by createDate desc limit 1")
    Program findLastByContainerAndTypeOrderByCreateDate(Container container, Program.Type type);
}
