/*
 * Loads a container's programs and picks from them: the active program, the latest process run,
 * and the finished process runs. From those runs it builds the passed-program entries that
 * ContainerForm shows. Action forms are kept in the order of the process's actions. That ordering
 * matters because assignActionForms copies the per-action values by index. Within appendPassed,
 * each passed program runs refreshActionForms before assignActionForms.
 */
package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.service.queue.ContainerForm.ActionForm;
import com.dorsalin.sb2.service.queue.ContainerForm.PassedProgram;
import com.dorsalin.sb2.support.CollectionTool;
import com.dorsalin.sb2.support.LangTool;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ContainerProgramTool {
  private final ProgramRepository programRepository;
  private final ProcessActionRepository processActionRepository;

  public Map<Integer, List<Program>> loadPrograms(Collection<Container> containers) {

    // The id argument is ignored; every container that has a program gets its own new list.
    Function<Integer, List<Program>> listFactory = id -> new ArrayList<>();
    HashMap<Integer, List<Program>> programs = new HashMap<>();
    // Containers are queried 20 at a time and the results are grouped by container id. A container
    // with no programs gets no key at all.
    CollectionTool.consumeChunks(containers, 20, false,
      chunk -> programRepository.findAllByContainerIn(chunk)
        .forEach(p -> programs
          .computeIfAbsent(p.getContainer().getId(), listFactory)
          .add(p)));
    // Each list is sorted by create date, oldest first, so the last element is the newest.
    programs.values().forEach(list -> list.sort(Comparator.comparing(Program::getCreateDate)));

    return programs;
  }

  public List<Program> loadPrograms(Container container) {
    // This returns null rather than an empty list when the container has no programs;
    // selectLastProgram accepts that null.
    return loadPrograms(Collections.singleton(container))
      .get(container.getId());
  }

  public Program loadLastProgram(Container container) {
    return selectLastProgram(loadPrograms(container));
  }

  public static Program selectLastProgram(List<Program> programs) {
    if (programs == null || programs.isEmpty()) return null;
    // This sorts the caller's list in place, so the list must be mutable.
    programs.sort(Comparator.comparing(Program::getCreateDate));
    Program last = programs.get(programs.size() - 1);
    // Only a program that is still running counts as current. If the newest program is FINISHED or
    // TERMINATED, the result is null, even when an older program in the list is still open.
    return last.getState() == Program.State.FINISHED
        || last.getState() == Program.State.TERMINATED ?
      null : last;
  }

  /**
   * Returns the newest BY_PROCESS program that has a coating, whatever its state. Programs without
   * a coating are ignored.
   */
  public static Program selectLastProcess(List<Program> programs) {
    if (programs == null || programs.isEmpty()) return null;
    return programs.stream()
      .filter(p -> p.getType() == Program.Type.BY_PROCESS
        && p.getCoating() != null)
      .max(Comparator.comparing(Program::getCreateDate))
      .orElse(null);
  }

  public static List<Program> selectPassedProcesses(List<Program> programs) {
    // A null input gives an empty list. In every case the result is unmodifiable.
    if (programs == null) return List.of();
    // FINISHED and TERMINATED BY_PROCESS **WITH COATING**!!!
    return programs.stream()
      .filter(t -> t.getState() == Program.State.FINISHED
        || t.getState() == Program.State.TERMINATED)
      .filter(t -> t.getType() == Program.Type.BY_PROCESS
        && t.getCoating() != null)
      .toList();
  }

  public void refreshActionForms(Process process, List<ActionForm> actionForms) {
    // When ids repeat, the later form wins. Null forms, as a client may send, are dropped.
    var known = actionForms.stream().filter(Objects::nonNull)
      .collect(Collectors.toMap(ActionForm::getId, e -> e, (a, b) -> b));
    // The map above was built before this clear, so the forms the caller already had survive it
    // and can be reused by id.
    actionForms.clear();
    // Rebuilds the list in the order of the process's actions. A known form with a matching id is
    // reused; otherwise a new form is created. Either form is then initialised from the stored
    // action entity. Throws if an action has no stored row.
    for (var action : LangTool.coalesce(process.getActions())) {
      var actionEntity = processActionRepository
        .findById(action.getId()).orElseThrow();
      var actionForm = known.getOrDefault(action.getId(), new ActionForm())
        .initWith(ActionForm.create(actionEntity));
      actionForms.add(actionForm);
    }
  }

  public void assignActionForms(Program p, List<ActionForm> actionForms) {
    if (p == null) return;
    var currentDensities = LangTool.coalesce(p.getCurrentDensities());
    // Values are matched to forms by position. With 3 densities and 2 forms, only the first two
    // forms are set and the third density is dropped.
    for (int i = 0; i < currentDensities.length && i < actionForms.size(); i++) {
      var action = actionForms.get(i);
      action.setCurrentDensity(currentDensities[i]);
    }
    var currentValues = LangTool.coalesce(p.getCurrentValues());
    for (int i = 0; i < currentValues.length && i < actionForms.size(); i++) {
      var action = actionForms.get(i);
      action.setCurrentValue(currentValues[i]);
    }
  }

  public void appendPassed(List<PassedProgram> passedPrograms, List<Program> passedProcesses) {
    passedProcesses.forEach(program -> {
      Coating coating = program.getCoating();
      // Programs without a coating are skipped, so they add no entry.
      if (coating == null) return;
      var passedProgram = new PassedProgram(coating,
        program.getStartDate(), program.getFinishDate());
      // Refresh must come first: it fills the action list in process order, and assignActionForms
      // then writes into it by index.
      refreshActionForms(coating.getProcess(), passedProgram.getActions());
      assignActionForms(program, passedProgram.getActions());
      passedPrograms.add(passedProgram);
    });
  }

  @Inject
  public ContainerProgramTool(ProgramRepository programRepository, ProcessActionRepository processActionRepository) {
    this.programRepository = programRepository;
    this.processActionRepository = processActionRepository;
  }
}
