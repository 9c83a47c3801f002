/*
 * Handles listing and manual editing of containers from forms. create and update share
 * validateEdit, which runs bean validation and a position-occupancy check before anything is
 * written; both then copy the form through assignForm and notify ProcessControlService. delete
 * chooses between two paths: an EMPTY container is removed together with its programs, while any
 * other container is terminated, meaning its last unfinished program is marked TERMINATED and the
 * container becomes FINISHED with its position cleared. The delete work runs in a programmatic
 * transaction, and the WebSocket removal notice is sent only after that work returns.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.WebSocketBroadcast;
import com.dorsalin.sb2.service.queue.ContainerListItem;
import com.dorsalin.sb2.service.queue.ContainerProgramTool;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.validation.Errors;
import org.springframework.validation.SmartValidator;

@AllArgsConstructor(onConstructor = @__(@Inject))
@Service
class ContainerAliveServiceImpl implements ContainerAliveService {

    private final ContainerRepository containerRepository;
    private final PositionRepository positionRepository;
    private final ProgramRepository programRepository;
    private final ContainerReportRepository containerReportRepository;
    private final SmartValidator smartValidator;
    private final ProcessControlService processControlService;
    private final WebSocketBroadcast webSocketBroadcast;
    private final TransactionOperations transactionOperations;

    /**
     * Shows up to 100 containers, oldest created first, leaving out PLANNED and FINISHED ones;
     * ContainerListBuilder attaches programs, detail names and report availability.
     */
    @Transactional
    @Override
    public Page<ContainerListItem> list(Locale locale) {
        return new ContainerListBuilder(programRepository, containerReportRepository, locale)
            .setSource(containerRepository
                .findAllByStateNotInOrderByCreateDate(
                    List.of(Container.State.PLANNED, Container.State.FINISHED),
                    Pageable.ofSize(100)))
            .build();
    }

    private void validateEdit(Integer id, EmptyContainerForm form, Errors errors)
        throws FormValidationException {
        smartValidator.validate(form, errors);

        // The occupancy lookup is skipped when the position field already carries a field error.
        if (form.getPosition() != null && !errors.hasFieldErrors("position")) {
            Position position = positionRepository.findById(form.getPosition()).orElseThrow();
            containerRepository.findByPosition(position)
                .filter(v -> id == null || v.getId() != id)
                .ifPresent(v -> errors.reject("container.error.positionOccupied"));
        }

        // Field errors and the global position rejection both surface here as one
        // FormValidationException, so nothing after this line runs on invalid input.
        FormValidationException.throwWhenErrors(errors);
    }

    @Transactional
    @Override
    public Container create(EmptyContainerForm form, User creator, Errors errors) {
        validateEdit(null, form, errors);

        // A new container always starts in EMPTY, which later lets delete remove it outright
        // instead of terminating it.
        Container container = Container.create(form.getType(), Container.State.EMPTY, creator);
        assignForm(container, form);
        containerRepository.save(container);

        processControlService.onContainerUpdated(container);

        return container;
    }

    private void assignForm(Container container, EmptyContainerForm form) {
        container.setType(form.getType());
        // A null position leaves the container unplaced; a non-null id that is not found throws
        // from orElseThrow.
        container.setPosition(form.getPosition() == null ? null :
            positionRepository.findById(form.getPosition()).orElseThrow());
    }

    @Override
    @Transactional
    public EmptyContainerForm edit(int id) {
        Container container = containerRepository.findById(id).orElseThrow();
        return new EmptyContainerForm(container);
    }

    @Override
    @Transactional
    public Container update(int id, EmptyContainerForm form, Errors errors) {
        validateEdit(id, form, errors);

        Container container = containerRepository.findById(id).orElseThrow();

        Set<Container.State> canUpdateInStates = Set.of(
            Container.State.EMPTY, Container.State.BLOCKED);
        Set<ProcessControlService.Mode> canUpdateInModes = Set.of(
            ProcessControlService.Mode.MANUAL, ProcessControlService.Mode.PLC,
            ProcessControlService.Mode.PAUSED);

        // && binds tighter than ||, so this reads as (mode set and MANUAL, PLC or PAUSED) or state
        // EMPTY or BLOCKED. For example, mode STOPPED with an EMPTY container is allowed, but mode
        // STOPPED with a container in any other state is rejected. The null check also matters
        // because Set.of collections throw on contains(null).
        boolean canUpdate = processControlService.getMode() != null
            && canUpdateInModes.contains(processControlService.getMode())
            || canUpdateInStates.contains(container.getState());

        if (!canUpdate) {
            FormValidationException.throwReject(errors, "container.error.cannotChangeContainerDueState");
        }

        assignForm(container, form);
        containerRepository.save(container);

        processControlService.onContainerUpdated(container);

        return container;
    }

    @Override
    public Container delete(int id, Errors errors) {

        // The state branch and all repository writes run inside this callback. An exception from
        // either cascade, such as the rejection from FormValidationException, propagates out of
        // execute, so no removal is broadcast.
        Container deleted = transactionOperations.execute(tx -> {
            Container c = containerRepository.findById(id).orElseThrow();

            if (c.getState() == Container.State.EMPTY) {
                deleteCascade(c, errors);
            } else {
                terminateCascade(c, errors);
            }

            return c;
        });

        webSocketBroadcast.sendContainerRemove(deleted);

        return deleted;
    }

    private void terminateCascade(Container container, Errors errors) {

        // BLOCKED containers can be terminated in any mode; other containers only when no mode is
        // reported or the mode is STOPPED, MANUAL, PLC or PAUSED.
        if (container.getState() != Container.State.BLOCKED) {
            Set<ProcessControlService.Mode> canDeleteInModes = Set.of(
                ProcessControlService.Mode.STOPPED, ProcessControlService.Mode.MANUAL,
                ProcessControlService.Mode.PLC, ProcessControlService.Mode.PAUSED);
            ProcessControlService.Mode mode = processControlService.getMode();

            if (mode != null && !canDeleteInModes.contains(mode)) {
                FormValidationException.throwReject(errors, "container.error.cannotDeleteContainerDueMode");
            }
        }

        ContainerProgramTool containerProgramTool = new ContainerProgramTool(programRepository, null);
        List<Program> containerPrograms = containerProgramTool.loadPrograms(container);
        Program lastProgram = ContainerProgramTool.selectLastProgram(containerPrograms);

        // Only the last program is touched: a FINISHED one keeps its state, and one in any other
        // state becomes TERMINATED.
        if (lastProgram != null && lastProgram.getState() != Program.State.FINISHED) {
            lastProgram.setState(Program.State.TERMINATED);
            programRepository.save(lastProgram);
        }

        container.setState(Container.State.FINISHED);
        // Clearing the position frees the slot, so validateEdit no longer finds this container
        // there when another container is placed on it.
        container.setPosition(null);
        containerRepository.save(container);

        processControlService.onContainerUpdated(container);
    }

    private void deleteCascade(Container container, Errors errors) {

        // Rejects anything not EMPTY; delete only routes EMPTY containers here.
        if (container.getState() != Container.State.EMPTY) {
            FormValidationException.throwReject(errors, "container.error.cannotDeleteContainerDueState");
        }

        // The container's programs are deleted before the container itself, and process control is
        // told of a deletion rather than an update.
        programRepository.deleteAllByContainerId(container.getId());
        containerRepository.delete(container);

        processControlService.onContainerDeleted(container);
    }
}
