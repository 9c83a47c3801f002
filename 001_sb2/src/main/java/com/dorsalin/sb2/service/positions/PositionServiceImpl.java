/*
 * Manages positions over the position, position type, transport and container repositories. Lists
 * map positions to views or select options in id order. Move targets come from
 * ProcessControlService for containers and from a transport's min/max positions for transports.
 * Writes first load the position, where a missing id throws from orElseThrow. Validation then
 * collects every rejection before throwing one FormValidationException, and only after that are
 * form fields copied through assignAttributes and saved.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;

@Service
class PositionServiceImpl implements PositionService {
    private final PositionRepository repository;
    private final PositionTypeRepository positionTypes;
    private final TransportRepository transportRepository;
    private final ContainerRepository containerRepository;
    private final ProcessControlService processControlService;

    @Override
    @Transactional
    public List<PositionView> list() {
        return repository.findAllByOrderById().stream().map(PositionView::new).collect(Collectors.toList());
    }

    @Override
    public List<PositionSelectOption> listAsSelect() {
        return repository.findAllByOrderById().stream().map(PositionSelectOption::new).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public List<PositionSelectOption> listMoveContainerTargets(int container) {
        // Candidate ids come from the process control service in its order. Each must exist or
        // NoSuchElementException is thrown, and disabled positions are dropped.
        return processControlService.getPossibleMovePositions(container).stream()
            .map(id -> repository.findById(id).orElseThrow())
            .filter(Position::isEnabled).map(PositionSelectOption::new).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public List<PositionSelectOption> listMoveTransportTargets(int transport) {
        ArrayList<PositionSelectOption> out = new ArrayList<>();
        Transport transportEntity = transportRepository.findById(transport).orElseThrow();
        // TRANSFER offers only its two end positions, while AO offers every position the
        // repository returns between min and max. Both leave out the transport's current position,
        // and any other type yields an empty list.
        switch (transportEntity.getType()) {
            case TRANSFER -> {
                Position first = transportEntity.getMinPosition() == null
                    ? null
                    : repository.findById(transportEntity.getMinPosition()).orElseThrow();
                // Skips the end the transport already stands at. For example, min 3, max 7 and
                // current 3 leaves only 7.
                if (first != null && !Objects.equals(first.getId(), transportEntity.getPosition())) {
                    out.add(new PositionSelectOption(first));
                }
                Position second = transportEntity.getMaxPosition() == null
                    ? null
                    : repository.findById(transportEntity.getMaxPosition()).orElseThrow();
                if (second != null && !Objects.equals(second.getId(), transportEntity.getPosition())) {
                    out.add(new PositionSelectOption(second));
                }
            }
            // Appends straight into out; with no current position nothing is filtered.
            case AO -> repository.findAllBetweenOrderById(
                transportEntity.getMinPosition(),
                transportEntity.getMaxPosition()).stream()
                    .filter(p -> transportEntity.getPosition() == null || !transportEntity.getPosition()
                        .equals(p.getId())).map(PositionSelectOption::new)
                    .collect(Collectors.toCollection(() -> out));
        }
        return out;
    }

    @Override
    @Transactional
    public List<PositionView> listFreeAndByContainer(Integer containerId) {
        // The given container's position id, or null when no id is given, the container is not
        // found, or it has no position.
        Integer containerPosition = containerId == null ? null : containerRepository.findById(containerId)
            .flatMap(c -> Optional.ofNullable(c.getPosition())).map(Position::getId).orElse(null);

        // The set returned here must allow remove, since the container's own position is taken out
        // of it below.
        Set<Integer> usedPositions = containerRepository.findOccupiedPositions();

        // Freeing the container's own position keeps it selectable. A container at 5, with 5 and 8
        // occupied, lists every position except 8.
        if (containerPosition != null) {
            usedPositions.remove(containerPosition);
        }

        return repository.findAllByOrderById().stream().filter(p -> !usedPositions.contains(p.getId()))
            .map(PositionView::new).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public PositionForm editForm(int id) {
        return new PositionForm(repository.findById(id).orElseThrow());
    }

    @Override
    @Transactional
    public void create(PositionForm form, Errors errors) throws FormValidationException {
        // The id comes from the form, so an existing id is rejected on the id field rather than
        // overwritten.
        Optional<Position> dbEntity = repository.findById(form.getId());
        if (dbEntity.isPresent()) {
            throw new FormValidationException(errors,
                all -> all.rejectValue("id", "position.error.idDuplicate"));
        }
        Position position = Position.create(form.getId());
        assignAttributes(position, form);
        repository.save(position);
    }

    @Override
    @Transactional
    public void update(int id, PositionForm form, Errors errors) throws FormValidationException {
        // The path id selects the row, and assignAttributes never copies the form id, so an update
        // cannot change a position's id.
        Position dbEntity = repository.findById(id).orElseThrow();
        validateUpdate(dbEntity, form, errors);
        assignAttributes(dbEntity, form);
        repository.save(dbEntity);
    }

    private void validateUpdate(Position position, PositionForm form, Errors errors) throws FormValidationException {
        ArrayList<FormValidationException.Receiver> out = new ArrayList<>();
        // A line change is blocked while any TRANSFER or AO transport has this position as its min
        // or max end. Both messages can be reported together.
        if (form.getLine() != position.getLine()) {
            List<Transport> transports = transportRepository
                .findAllByMinPositionOrMaxPosition(position.getId(), position.getId());
            if (transports.stream().anyMatch(t -> t.getType() == Transport.Type.TRANSFER)) {
                out.add(all -> all.rejectValue("line", "position.error.cannotChangeLineBecauseOfTransfer"));
            }
            if (transports.stream().anyMatch(t -> t.getType() == Transport.Type.AO)) {
                out.add(all -> all.rejectValue("line", "position.error.cannotChangeLineBecauseOfAO"));
            }
        }
        throwValidation(errors, out);
    }

    /**
     * Throws only when at least one rejection was collected; an empty list returns normally and
     * lets the caller go on to save.
     */
    private void throwValidation(Errors errors, ArrayList<FormValidationException.Receiver> out) throws FormValidationException {
        if (out.isEmpty()) {
            return;
        }
        throw new FormValidationException(errors, out);
    }

    /**
     * Shared by create and update. The type is reloaded by id, so an unknown type id fails with
     * NoSuchElementException before anything is saved.
     */
    private void assignAttributes(Position position, PositionForm form) {
        position.setLine(form.getLine());
        position.setEnabled(form.isEnabled());
        position.setContainerType(form.getContainerType());
        position.setType(positionTypes.findById(form.getType().getId()).orElseThrow());
        position.setRectifierNumber(form.getRectifierNumber());
        position.setAoLockZone(form.getAoLockZone());
    }

    /**
     * Returns the flag as stored after save, so the caller sees the resulting state.
     */
    @Override
    @Transactional
    public boolean switchEnabled(int id, boolean enabled) {
        Position dbEntity = repository.findById(id).orElseThrow();
        dbEntity.setEnabled(enabled);
        repository.save(dbEntity);
        return dbEntity.isEnabled();
    }

    @Override
    @Transactional
    public void delete(int id, Errors errors) throws FormValidationException {
        Position position = repository.findById(id).orElseThrow();
        validateDelete(position, errors);
        repository.delete(position);
    }

    /**
     * Deletion is refused while a TRANSFER or AO transport uses the position as its min or max
     * end. Both rejections are attached to the line field.
     */
    private void validateDelete(Position position, Errors errors) throws FormValidationException {
        ArrayList<FormValidationException.Receiver> out = new ArrayList<>();
        List<Transport> transports = transportRepository
            .findAllByMinPositionOrMaxPosition(position.getId(), position.getId());
        if (transports.stream().anyMatch(t -> t.getType() == Transport.Type.TRANSFER)) {
            out.add(all -> all.rejectValue("line", "position.error.cannotDeleteBecauseOfTransfer"));
        }
        if (transports.stream().anyMatch(t -> t.getType() == Transport.Type.AO)) {
            out.add(all -> all.rejectValue("line", "position.error.cannotDeleteBecauseOfAO"));
        }
        throwValidation(errors, out);
    }

    @Inject
    public PositionServiceImpl(
        final PositionRepository repository,
        final PositionTypeRepository positionTypes,
        final TransportRepository transportRepository,
        final ContainerRepository containerRepository,
        final ProcessControlService processControlService) {
        this.repository = repository;
        this.positionTypes = positionTypes;
        this.transportRepository = transportRepository;
        this.containerRepository = containerRepository;
        this.processControlService = processControlService;
    }
}
