/*
 * Plain CRUD for process commands.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.program.ProcessCommand;

import org.springframework.data.repository.CrudRepository;

public interface ProcessCommandRepository extends CrudRepository<ProcessCommand, Integer> {
}
