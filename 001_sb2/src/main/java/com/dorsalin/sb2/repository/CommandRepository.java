/*
 * Lists the process commands that belong to one program, on top of plain CRUD.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.entity.program.Program;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface CommandRepository extends CrudRepository<ProcessCommand, Integer> {

    List<ProcessCommand> findAllProcessCommandsByProgram(Program program);
}
