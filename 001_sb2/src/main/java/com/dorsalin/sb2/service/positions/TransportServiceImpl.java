/*
 * Manages transports through the transport and position repositories, with each public method
 * running in its own transaction. Create and update both go through assignAttributes. It runs bean
 * validation, then checks the min and max positions according to the transport type, and copies
 * the form onto the entity only once no error remains. A rejected form therefore throws before any
 * field is changed or anything is saved.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;
import org.springframework.validation.SmartValidator;

@Service
class TransportServiceImpl implements TransportService {

    private final TransportRepository transportRepository;
    private final PositionRepository positionRepository;
    private final SmartValidator validator;

    @Override
    @Transactional
    public List<Transport> list() {
        // Sorted by type, then by number within each type.
        return transportRepository.findAllByOrderByTypeAscNumberAsc();
    }

    @Override
    @Transactional
    public TransportForm editForm(int id) {
        // An unknown id makes orElseThrow throw NoSuchElementException.
        return new TransportForm(transportRepository.findById(id).orElseThrow());
    }

    @Override
    @Transactional
    public void create(TransportForm form, Errors errors) throws FormValidationException {
        // The entity is built from the form's type before validation; if validation fails, the
        // exception leaves this method before save.
        var entity = Transport.create(form.getType());
        assignAttributes(entity, form, errors);
        // A new transport starts parked at its minimum position; when no minimum is given, as an
        // AO form may do, the position stays as Transport.create set it.
        if(entity.getMinPosition() != null) {
            entity.setPosition(entity.getMinPosition());
        }
        transportRepository.save(entity);
    }

    @Override
    @Transactional
    public void update(int id, TransportForm form, Errors errors) throws FormValidationException {
        var entity = transportRepository.findById(id).orElseThrow();
        assignAttributes(entity, form, errors);
        transportRepository.save(entity);
    }

    private void assignAttributes(Transport entity, TransportForm form, Errors errors) throws FormValidationException {
        // The validator only records errors here; they are checked after the type-specific rules,
        // so both kinds can be reported together.
        validator.validate(form, errors);
        ArrayList<FormValidationException.Receiver> errorSource = new ArrayList<>();

        switch (form.getType()) {
            case AO -> {
                if(form.getMin() != null && form.getMax() != null) {
                    // An id with no position throws NoSuchElementException instead of becoming a
                    // field error.
                    var minPosition = positionRepository.findById(form.getMin()).orElseThrow();
                    var maxPosition = positionRepository.findById(form.getMax()).orElseThrow();
                    // For AO the range is optional, but a given max must be on the same line as
                    // the min.
                    if(maxPosition.getLine() != minPosition.getLine()) {
                        errorSource.add(all -> all.rejectValue("max", "transport.error.maxHasDifferentLine"));
                    }
                }
            }
            case TRANSFER -> {
                // For TRANSFER both ends are required, and the max must be on a different line
                // from the min.
                if(form.getMin() == null) {
                    errorSource.add(all -> all.rejectValue("min", "transport.error.minIsNull"));
                }
                if(form.getMax() == null) {
                    errorSource.add(all -> all.rejectValue("max", "transport.error.maxIsNull"));
                }
                if(form.getMin() != null && form.getMax() != null) {
                    var minPosition = positionRepository.findById(form.getMin()).orElseThrow();
                    var maxPosition = positionRepository.findById(form.getMax()).orElseThrow();
                    if(maxPosition.getLine() == minPosition.getLine()) {
                        errorSource.add(all -> all.rejectValue("max", "transport.error.maxShouldBeOnOtherLineForTransfer"));
                    }
                }
            }
            // Any other type fails at once with only the type error attached to the existing
            // errors.
            default -> throw new FormValidationException(errors,
                    all -> all.rejectValue("type", "transport.error.noType"));
        }

        if(!errorSource.isEmpty()) {
            // Type-specific errors are thrown together with the errors object already filled by
            // bean validation.
            throw new FormValidationException(errors, errorSource);
        }
        FormValidationException.throwWhenErrors(errors);

        // Fields are copied only after every check above has passed.
        entity.setType(form.getType());
        entity.setEnabled(form.isEnabled());
        entity.setNumber(form.getNumber());
        entity.setMaxPosition(form.getMax());
        entity.setMinPosition(form.getMin());
    }

    @Override
    @Transactional
    public boolean switchEnabled(int id, boolean enabled) {
        var entity = transportRepository.findById(id).orElseThrow();
        entity.setEnabled(enabled);
        transportRepository.save(entity);
        // Returns the flag read back from the entity after saving.
        return entity.isEnabled();
    }

    @Override
    @Transactional
    public void delete(int id) {
        transportRepository.deleteById(id);
    }

    @Override
    @Transactional
    public List<TransportSelectOption> listAsSelect() {
        // Unlike list(), this uses findAll with no explicit ordering.
        return transportRepository.findAll().stream().map(TransportSelectOption::new).toList();
    }

    @Inject
    public TransportServiceImpl(
            final TransportRepository transportRepository,
            final PositionRepository positionRepository,
            final SmartValidator validator
    ) {
        this.transportRepository = transportRepository;
        this.positionRepository = positionRepository;
        this.validator = validator;
    }
}
