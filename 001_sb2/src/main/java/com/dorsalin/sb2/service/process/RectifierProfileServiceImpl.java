/*
 * Stores rectifier profiles from RectifierProfileForm. Create and update share assignAttributes,
 * which strips empty points, validates the group that matches the type, resets the type attributes
 * and fills those of the chosen type. Deletion is split: validateDelete reports a profile that
 * some process action still uses, and delete removes by id without that check.
 */
package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.RectifierProfileRepository;
import com.dorsalin.sb2.support.CollectionTool;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;
import org.springframework.validation.SmartValidator;

@Service
@RequiredArgsConstructor(onConstructor_ = @Inject)
class RectifierProfileServiceImpl implements RectifierProfileService {

    private final RectifierProfileRepository repository;
    private final ProcessActionRepository processActionRepository;
    private final SmartValidator validator;

    @Transactional
    @Override
    public List<RectifierProfile> list() {
        return repository.findAllByOrderById();
    }

    @Transactional
    @Override
    public RectifierProfileForm editForm(int id) {
        return new RectifierProfileForm(repository.findById(id).orElseThrow());
    }

    @Transactional
    @Override
    public void create(RectifierProfileForm form, Errors errors) throws FormValidationException {
        RectifierProfile entity = RectifierProfile.create();
        assignAttributes(entity, form, errors);
        repository.save(entity);
    }

    @Transactional
    @Override
    public void update(int id, RectifierProfileForm form, Errors errors) throws FormValidationException {
        RectifierProfile entity = repository.findById(id).orElseThrow();
        assignAttributes(entity, form, errors);
        repository.save(entity);
    }

    /**
     * Validation runs after removeNullPoints and before any change to the entity, so a
     * FormValidationException thrown here leaves the entity's attributes as they were.
     */
    private void assignAttributes(RectifierProfile entity, RectifierProfileForm form, Errors errors) throws FormValidationException {
        form.removeNullPoints();

        switch (form.getType()) {
            case BUILT_IN -> {
                validator.validate(form, errors, RectifierProfileForm.ValidateTypeBuiltIn.class);
                FormValidationException.throwWhenErrors(errors);
                entity.resetAllTypeAttributes();
                entity.setProgramNumber(form.getProgramNumber());
            }
            case CURRENT, VOLTAGE -> {
                validator.validate(form, errors, RectifierProfileForm.ValidateTimePoints.class);
                FormValidationException.throwWhenErrors(errors);
                entity.resetAllTypeAttributes();
                // Intervals and values are stored as two parallel lists of equal length, which is
                // the shape the form constructor requires when it reads the profile back.
                entity.setTimeIntervals(
                    form.getTimePoints().stream()
                    .map(RectifierProfileForm.TimePoint::getInterval)
                    .toList()
                );
                entity.setValues(
                    form.getTimePoints().stream()
                    .map(RectifierProfileForm.TimePoint::getValue)
                    .toList()
                );
                // The index of a flagged point becomes the cycled step; when no point is flagged,
                // the cycled step is left as reset.
                CollectionTool.indexOfOptional(
                    form.getTimePoints(),
                    RectifierProfileForm.TimePoint::isCycle
                ).ifPresent(entity::setCycledStep);
            }
            // Any other type is rejected with an error on the type field.
            default -> throw new FormValidationException(errors, all -> all.rejectValue("type", "rectifierProfile.error.noType"));
        }
        // Type and name are set after the switch, so only a type that passed one of the branches
        // is written.
        entity.setType(form.getType());
        entity.setName(form.getName());
    }

    @Transactional
    @Override
    public void delete(int id) {
        repository.deleteById(id);
    }

    @Override
    public void validateDelete(int id, Errors errors) {
        // Adds a global error instead of throwing, and leaves the decision to delete to the
        // caller; an unknown id throws NoSuchElementException.
        RectifierProfile db = repository.findById(id).orElseThrow();
        if (processActionRepository.existsByRectifierProfile(db)) {
            errors.reject("rectifierProfile.error.cannotDeleteUsedInActions");
        }
    }

}
