/*
 * Spring service that turns PositionType entities into forms and writes forms back, each public
 * method in a transaction. Reads wrap an entity in a form and attach its suspension and cylinder
 * current densities sorted by value. Writes copy the scalar attributes, save the entity, then
 * reconcile the stored densities for each container type against the form lists by id. Deletion
 * removes densities, then the type, then publishes PositionTypeDeletedEvent.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.CurrentDensity;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.repository.ContentBlockRepository;
import com.dorsalin.sb2.repository.CurrentDensityRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.service.positions.dto.StringStringOption;
import com.dorsalin.sb2.support.FormValidationException;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;

@Service
class PositionTypeServiceImpl implements PositionTypeService {

    private final PositionTypeRepository positionTypeRepository;
    private final PositionRepository positionRepository;
    private final CurrentDensityRepository currentDensityRepository;
    private final ProcessActionRepository processActionRepository;
    private final ContentBlockRepository contentBlockRepository;
    private final ApplicationEventPublisher eventPublisher;

    @Transactional
    @Override
    public List<PositionTypeForm> list() {
        // Builds full forms with densities, costing two density queries per type.
        return positionTypeRepository.findAllByOrderById().stream()
                .map(this::newPositionTypeForm)
                .toList();
    }

    @Transactional
    @Override
    public List<PositionTypeForm> listForSelect() {
        // Only scalar attributes; density lists stay empty, so no density queries run.
        return positionTypeRepository.findAllByOrderById().stream()
                .map(PositionTypeForm::new)
                .toList();
    }

    /**
     * Sorting by value requires stored density values to be non-null.
     */
    private PositionTypeForm newPositionTypeForm(PositionType entity) {
        var form = new PositionTypeForm(entity);
        form.getSuspensionCurrentDensity().addAll(
                currentDensityRepository.find(entity, Container.Type.SUSPENSION).stream()
                        .map(PositionTypeForm.CurrentDensityForm::new)
                        .sorted(Comparator.comparing(PositionTypeForm.CurrentDensityForm::getValue))
                        .toList()
        );
        form.getCylinderCurrentDensity().addAll(
                currentDensityRepository.find(entity, Container.Type.CYLINDER).stream()
                        .map(PositionTypeForm.CurrentDensityForm::new)
                        .sorted(Comparator.comparing(PositionTypeForm.CurrentDensityForm::getValue))
                        .toList()
        );
        return form;
    }

    @Transactional
    @Override
    public void create(PositionTypeForm form) throws FormValidationException {
        // The factory takes name, max current and template; updateAttributes then sets every
        // attribute, including short title and coating code.
        var entity = PositionType.create(form.getName(), form.getMaxCurrent(), form.getVisualTemplate());
        updateAttributes(entity, form);
        // The instance returned by save is the one new densities are linked to.
        entity = positionTypeRepository.save(entity);
        updateDensities(entity, form);
    }

    private void updateAttributes(PositionType entity, PositionTypeForm form) {
        entity.setName(form.getName());
        entity.setShortTitle(form.getShortTitleOrNull());
        entity.setCoatingCode(form.getCoatingCode());
        entity.setMaxCurrent(form.getMaxCurrent());
        entity.setVisualTemplate(form.getVisualTemplate());
    }

    private void updateDensities(PositionType entity, PositionTypeForm form) {
        // Cleans the form's own lists in place before reconciliation.
        form.removeInvalidCurrentDensity();
        // ignore densities if maxCurrent has been removed
        if (form.getMaxCurrent() == null) {
            form.getSuspensionCurrentDensity().clear();
            form.getCylinderCurrentDensity().clear();
        }
        updateDensitiesForType(entity, form.getSuspensionCurrentDensity(), Container.Type.SUSPENSION);
        updateDensitiesForType(entity, form.getCylinderCurrentDensity(), Container.Type.CYLINDER);
    }

    /**
     * Stored densities whose id matches a form row get that row's value and speed; stored ones
     * without a match are deleted; leftover rows are inserted. Example: stored ids 3 and 4, form
     * rows with ids 3 and 0: 3 is updated, 4 deleted, row 0 created.
     */
    private void updateDensitiesForType(PositionType entity,
                                        List<PositionTypeForm.CurrentDensityForm> formDensities,
                                        Container.Type containerType) {
        // modify (or delete) densities
        var dbDensities = currentDensityRepository.find(entity, containerType);
        // Works on a copy so removing matched rows leaves the form's list intact.
        ArrayList<PositionTypeForm.CurrentDensityForm> densityList = new ArrayList<>(formDensities);
        for (var dbDensity : dbDensities) {
            // With duplicate ids only the first row matches; the other stays in the list and is
            // inserted as a new density.
            var formDensity = densityList.stream().filter(t -> t.getId() == dbDensity.getId()).findFirst();
            if (formDensity.isPresent()) {
                dbDensity.setValue(formDensity.get().getValue());
                dbDensity.setLayerGrowthSpeed(formDensity.get().getSpeed());
                currentDensityRepository.save(dbDensity);
                // Removing the matched row keeps it out of the insert step below.
                densityList.remove(formDensity.get());
            } else {
                currentDensityRepository.delete(dbDensity);
            }
        }
        // insert new densities
        densityList.forEach(formDensity ->
                currentDensityRepository.save(
                        CurrentDensity.create(
                                entity, containerType, formDensity.getValue(), formDensity.getSpeed()
                        )
                )
        );
    }

    @Transactional
    @Override
    public PositionTypeForm editForm(int id) {
        // An unknown id makes orElseThrow throw NoSuchElementException.
        return newPositionTypeForm(
                positionTypeRepository.findById(id).orElseThrow()
        );
    }

    @Transactional
    @Override
    public void update(int id, PositionTypeForm form) throws FormValidationException {
        // An unknown id fails here, before anything is written.
        var entity = positionTypeRepository.findById(id).orElseThrow();
        updateAttributes(entity, form);
        positionTypeRepository.save(entity);
        updateDensities(entity, form);
    }

    @Transactional
    @Override
    public void delete(int id) {
        var db = positionTypeRepository.findById(id).orElseThrow();
        // Densities reference the type, so they are removed before it.
        currentDensityRepository.deleteAllByType(db);
        positionTypeRepository.delete(db);
        // The event carries only the id, as the entity has just been deleted.
        eventPublisher.publishEvent(new PositionTypeDeletedEvent(id));
    }

    @Transactional
    @Override
    public void validateDelete(int id, Errors formErrors) {
        var db = positionTypeRepository.findById(id).orElseThrow();
        if (positionRepository.existsByType(db))
            formErrors.reject("type.error.hasPositions");
        if (processActionRepository.existsByPositionType(db))
            formErrors.reject("type.error.hasProcessActions");
    }

    @Transactional
    @Override
    public List<StringStringOption> listVisualTemplates() {
        // Templates are content blocks whose code starts with this prefix; the option value is the
        // code with the prefix stripped, the label its title, sorted case-insensitively by label.
        String prefix = ContentBlock.svgPtTemplatePrefix;
        return contentBlockRepository.findCodeTitleByCodeStartingWith(prefix).stream()
                .map(t -> new StringStringOption(t.getCode().substring(prefix.length()), t.getTitle()))
                .map(StringStringOption::withNotNullLabel)
                .sorted((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()))
                .toList();
    }

    /**
     * Dependencies arrive through constructor injection, so all fields stay final.
     */
    @Inject
    public PositionTypeServiceImpl(PositionTypeRepository positionTypeRepository,
                                   PositionRepository positionRepository,
                                   CurrentDensityRepository currentDensityRepository,
                                   ProcessActionRepository processActionRepository,
                                   ContentBlockRepository contentBlockRepository,
                                   ApplicationEventPublisher eventPublisher) {
        this.positionTypeRepository = positionTypeRepository;
        this.positionRepository = positionRepository;
        this.currentDensityRepository = currentDensityRepository;
        this.processActionRepository = processActionRepository;
        this.contentBlockRepository = contentBlockRepository;
        this.eventPublisher = eventPublisher;
    }

}
