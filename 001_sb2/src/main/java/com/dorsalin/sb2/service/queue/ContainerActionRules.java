/*
 * Works out which list actions a container allows, from the service mode, the container state and
 * its position, all held in final fields. Each check reads only these fields. A null state allows
 * editing but none of the state-based transitions.
 */
package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.ProcessControlService;

import java.util.List;
import java.util.Optional;

import lombok.Data;

/** Правила выполнения операций над контейнером из списка. */
@Data
public class ContainerActionRules {

  private final ProcessControlService.Mode serviceMode;
  private final Container.State state;
  private final Integer position;

  public boolean isEditable() {
    // A missing state counts as editable, while EMPTY, PLANNED and LOADING are the only states
    // that pass.
    return getState() == null || stateIsOneOf(getState(), List.of(Container.State.EMPTY, Container.State.PLANNED, Container.State.LOADING));
  }

  public boolean isCancelable() {
    return stateIsOneOf(getState(), List.of(Container.State.PLANNED, Container.State.LOADING));
  }

  /** Можно ли переместить контейнер. */
  public boolean isCanMove() {
    var hasPosition = position != null;
    // In semi-automatic mode any container that has a position can move, whatever its state. In
    // automatic mode it must also be EMPTY, FINISHED or BLOCKED. In any other mode nothing can
    // move, so STOPPED with a position gives false.
    if (serviceMode == ProcessControlService.Mode.SEMIAUTOMATIC) return hasPosition;
    return serviceMode == ProcessControlService.Mode.AUTOMATIC && hasPosition
        && stateIsOneOf(getState(), List.of(Container.State.EMPTY, Container.State.FINISHED, Container.State.BLOCKED));
  }

  public boolean isCanToLoad() {
    return getState() == Container.State.PLANNED;
  }

  public boolean isCanToWork() {
    return getState() == Container.State.LOADING;
  }

  public boolean isCanToUnload() {
    return getState() == Container.State.WAITING;
  }

  public boolean isCanFinish() {
    return getState() == Container.State.UNLOADING;
  }

  public boolean isCanToTerminate() {
    return isModeStopped();
  }

  private boolean isModeStopped() {
    return serviceMode == ProcessControlService.Mode.STOPPED;
  }

  private static boolean stateIsOneOf(Container.State state, List<Container.State> allowedStates) {
    // A null state yields false, so contains is never asked about null.
    return Optional.ofNullable(state).map(allowedStates::contains).orElse(false);
  }

}
