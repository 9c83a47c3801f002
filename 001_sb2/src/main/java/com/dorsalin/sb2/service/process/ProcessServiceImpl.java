/*
 * Manages processes and their ordered actions: listing with action counts, building edit and
 * delete forms, and creating, updating and deleting processes with their actions and coatings.
 * Create and update share one path: normalizeForm drops phantom rows and resolves position type
 * and rectifier profile ids into entities, validateForm runs bean validation and then the
 * adjacent-position rule, and then come updateEntityAttributes, a save of the process, and
 * updateEntityActions, which reconciles stored actions with the form by id. Create always adds a
 * default coating, and update adds one when the process has none. Delete removes coatings, their
 * detail links and actions before the process.
 */
package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.repository.CoatingRepository;
import com.dorsalin.sb2.repository.DetailRepository;
import com.dorsalin.sb2.repository.PositionTypeRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProcessRepository;
import com.dorsalin.sb2.repository.RectifierProfileRepository;
import com.dorsalin.sb2.repository.dto.IdCount;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.process.dto.RectifierProfileOption;
import com.dorsalin.sb2.support.CollectionTool;
import com.dorsalin.sb2.support.FormValidationException;
import com.dorsalin.sb2.support.FormatTool;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;
import org.springframework.validation.SmartValidator;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor_ = @Inject)
class ProcessServiceImpl implements ProcessService {
    /**
     * Code given to the coating that create always adds, and that update adds when the process has
     * no coatings.
     */
    private static final String DEFAULT_COATING_CODE = "без названия";

    private final ProcessRepository processRepository;
    private final ProcessActionRepository processActionRepository;
    private final RectifierProfileRepository rectifierProfiles;
    private final PositionTypeRepository positionTypes;
    private final SmartValidator smartValidator;
    private final CoatingRepository coatingRepository;
    private final DetailRepository detailRepository;

    /**
     * Supplies the suspension take delay factor passed to each ProcessFormAction, and the buffer,
     * loading and unloading position type ids that are marked not selectable for actions.
     */
    private final SystemPropertiesService systemPropertiesService;

    @Transactional
    @Override
    public Page<ProcessListItem> list(String search, PageRequest page) {
        // The search text is lower-cased and turned into an empty string when blank, so the
        // boolean passed first tells the repository whether to filter by text at all; for example
        // null or "  " gives false and an unfiltered page.
        String searchText = FormatTool.emptyIfBlank(FormatTool.toLowerCase(search));
        Page<Process> processes = processRepository.findAllByTextOrderByCode(
                !searchText.isEmpty(),
                searchText,
                page);
        // Runs one count query for each process on the page, inside the open transaction.
        return processes.map(t -> new ProcessListItem(t, loadActionsCount(t)));
    }

    @Transactional
    @Override
    public ProcessListItem singleListItem(int id) {
        Process process = processRepository.findById(id).orElseThrow();
        return new ProcessListItem(process, loadActionsCount(process));
    }

    private int loadActionsCount(Process process) {
        return processActionRepository.countByProcess(process);
    }

    /**
     * Prepares a submitted form before validation by dropping phantom rows and looking up entities
     * for the position type and rectifier profile ids of the rows that remain; an unknown id
     * throws NoSuchElementException.
     */
    private void normalizeForm(ProcessForm form) {
        form.getActions().removeIf(ProcessFormAction::isPhantom);
        form.getActions().forEach(action -> {
            PositionType positionType = action.getPositionType() == null ?
                    null :
                    positionTypes.findById(action.getPositionType()).orElseThrow();
            action.setPositionTypeEntity(positionType);
            // positions without a current source take no rectifier settings
            if (action.getPositionTypeEntity() == null || action.getPositionTypeEntity().getMaxCurrent() == null) {
                action.setRectifierProfile(null);
                action.setMinCurrentDensity(null);
                action.setMaxCurrentDensity(null);
            }
            // This lookup comes after the clearing above, so an action on a position type without
            // max current gets a null profile entity even if the form held a profile id.
            RectifierProfile rectifierProfile = action.getRectifierProfile() == null ?
                    null :
                    rectifierProfiles.findById(action.getRectifierProfile()).orElseThrow();
            action.setRectifierProfileEntity(rectifierProfile);
        });
    }

    @Transactional
    @Override
    public ProcessForm buildEditForm(int id) {
        // Read once per call and passed to every action row.
        int suspensionTakeDelayFactor = systemPropertiesService.getProperties().getSuspensionTakeDelayFactor();
        Process entity = processRepository.findById(id).orElseThrow();
        ProcessForm form = new ProcessForm(entity);
        // Actions are added in their stored order to the form's own list, which toCollection uses
        // as the target.
        processActionRepository.findAllByProcessOrderByOrder(entity)
                .stream()
                .map(pa -> new ProcessFormAction(pa, suspensionTakeDelayFactor))
                .collect(Collectors.toCollection(form::getActions));
        return form;
    }

    @Transactional
    @Override
    public ProcessDeleteForm buildDeleteForm(int id) {
        // Builds the same action rows as buildEditForm, and also lists the coatings that use this
        // process with the number of details on each.
        int suspensionTakeDelayFactor = systemPropertiesService.getProperties().getSuspensionTakeDelayFactor();
        Process entity = processRepository.findById(id).orElseThrow();
        ProcessDeleteForm form = new ProcessDeleteForm(entity);
        processActionRepository.findAllByProcessOrderByOrder(entity)
                .stream()
                .map(pa -> new ProcessFormAction(pa, suspensionTakeDelayFactor))
                .collect(Collectors.toCollection(form::getActions));
        List<Coating> coatings = coatingRepository.findAllByProcessOrderByCode(entity);
        // One grouped count query covers all the coatings; a coating with no details is missing
        // from the result and shows 0 through getOrDefault.
        Map<Integer, Long> details = detailRepository.countDetailsByCoatings(coatings).stream()
                .collect(Collectors.toMap(IdCount::getId, IdCount::getCount));
        coatings.stream()
                .map(c -> new ProcessDeleteForm.CoatingInfo(c, details.getOrDefault(c.getId(), 0L)))
                .collect(Collectors.toCollection(form::getProcessCoatings));
        return form;
    }

    /**
     * Normalizes before validating, so the rules see resolved entities and no phantom rows; the
     * process is saved before its actions are written, and a default coating is then added.
     */
    @Transactional
    @Override
    public void create(ProcessForm form, Errors errors) throws FormValidationException {
        normalizeForm(form);
        validateForm(form, errors);

        Process entity = Process.create(form.getName());
        updateEntityAttributes(entity, form);
        processRepository.save(entity);
        updateEntityActions(entity, form);
        createDefaultCoating(entity);
    }

    /**
     * Runs bean validation and stops on its errors before checking that no two consecutive actions
     * share a position type; for example, types 3, 3, 5 reject actions[1].positionType, and two
     * neighbours with no type count as equal. Each stage throws FormValidationException when
     * errors are present.
     */
    private void validateForm(ProcessForm form, Errors errors) {
        smartValidator.validate(form, errors);
        FormValidationException.throwWhenErrors(errors);
        for (int i = 0; i < form.getActions().size(); i++) {
            ProcessFormAction action = form.getActions().get(i);
            if (action == null) {
                continue;
            }
            ProcessFormAction previous = i > 0 ? form.getActions().get(i - 1) : null;
            if (previous == null) {
                continue;
            }
            if (Objects.equals(previous.getPositionType(), action.getPositionType())) {
                errors.rejectValue(
                        "actions[" + i + "].positionType",
                        "processAction.error.samePositionTypeAsBefore");
            }
        }
        FormValidationException.throwWhenErrors(errors);
    }

    private void updateEntityAttributes(Process entity, ProcessForm form) {
        entity.setName(form.getName());
        entity.setCode(form.getCode());
        entity.setDeleted(form.isDeleted());
        entity.setContainerType(form.getContainerType());
    }

    /**
     * Reconciles stored actions with the form rows by id. A stored action with no form row of the
     * same id is deleted. A matching action is updated in place, and its slot is set to null so it
     * cannot match again. Any form row left unmatched is inserted as a new action.
     */
    private void updateEntityActions(Process entity, ProcessForm form) {
        ArrayList<ProcessFormAction> updateActions = new ArrayList<>(form.getActions());
        for (ProcessAction currentAction : processActionRepository.findAllByProcess(entity)) {
            int updateIndex = CollectionTool.indexOf(updateActions, t -> t != null && t.getId() == currentAction.getId());
            if (updateIndex == -1) {
                processActionRepository.delete(currentAction);
                continue;
            }
            ProcessFormAction update = updateActions.get(updateIndex);
            updateActions.set(updateIndex, null);
            applyActionForm(currentAction, update);
            processActionRepository.save(currentAction);
        }
        for (ProcessFormAction update : updateActions) {
            if (update == null) {
                continue;
            }
            ProcessAction action = ProcessAction.create(entity);
            applyActionForm(action, update);
            processActionRepository.save(action);
        }
    }

    /**
     * Copies order, the resolved entities and the current and duration ranges; the entities come
     * from normalizeForm, so that method must run first.
     */
    private void applyActionForm(ProcessAction action, ProcessFormAction form) {
        action.setOrder(form.getOrder());
        action.setPositionType(form.getPositionTypeEntity());
        action.setRectifierProfile(form.getRectifierProfileEntity());
        action.setMinCurrentDensity(form.getMinCurrentDensity());
        action.setMaxCurrentDensity(form.getMaxCurrentDensity());
        action.setMinDuration(form.getMinDuration());
        action.setMaxDuration(form.getMaxDuration());
        action.setRunoffTime(form.getRunoffTime());
    }

    @Transactional
    @Override
    public void update(int id, ProcessForm form, Errors errors) throws FormValidationException {
        normalizeForm(form);
        validateForm(form, errors);

        Process entity = processRepository.findById(id).orElseThrow();
        updateEntityAttributes(entity, form);
        processRepository.save(entity);
        updateEntityActions(entity, form);

        List<Coating> coatings = coatingRepository.findAllByProcessOrderByCode(entity);
        if (coatings.isEmpty()) {
            createDefaultCoating(entity);
        }
    }

    private void createDefaultCoating(Process entity) {
        Coating coating = Coating.create(DEFAULT_COATING_CODE);
        coating.setProcess(entity);
        coatingRepository.save(coating);
    }

    /**
     * Works from dependents to the process: details are unlinked from each coating before the
     * coating is deleted, and all actions are removed before the process.
     */
    @Transactional
    @Override
    public void delete(int id) {
        Process entity = processRepository.findById(id).orElseThrow();
        for (Coating coating : coatingRepository.findAllByProcessOrderByCode(entity)) {
            coatingRepository.unlinkDetails(coating.getId());
            coatingRepository.delete(coating);
        }
        processActionRepository.deleteAllByProcess(entity);
        processRepository.delete(entity);
    }

    @Transactional
    @Override
    public Process findSure(int id) {
        // Throws NoSuchElementException for an unknown id instead of returning null.
        return processRepository.findById(id).orElseThrow();
    }

    /**
     * Lists every position type, sorted by name with case ignored. Buffer, loading and unloading
     * types set in system properties are marked not selectable but stay in the list. Types with a
     * max current are flagged, which ties in with normalizeForm clearing rectifier settings for
     * types without one.
     */
    @Transactional
    @Override
    public List<ProcessFormAction.PositionTypeOption> listPositionTypesForActions() {
        SystemPropertiesService.Properties properties = systemPropertiesService.getProperties();
        HashSet<Object> nonSelectableTypes = new HashSet<>();
        // Null settings are skipped, so an unset property marks nothing as not selectable.
        Optional.ofNullable(properties.getPtBuffer()).ifPresent(nonSelectableTypes::add);
        Optional.ofNullable(properties.getPtLoading()).ifPresent(nonSelectableTypes::add);
        Optional.ofNullable(properties.getPtUnloading()).ifPresent(nonSelectableTypes::add);
        return positionTypes.findAll().stream()
                .map(t -> new ProcessFormAction.PositionTypeOption(
                        t.getId(),
                        t.getName(),
                        t.getMaxCurrent() != null,
                        !nonSelectableTypes.contains(t.getId())
                ))
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()))
                .toList();
    }

    @Transactional
    @Override
    public List<RectifierProfileOption> listRectifierProfilesForActions() {
        // Each option holds the id, name and type, sorted by name with case ignored.
        return rectifierProfiles.findAll().stream()
                .map(t -> new RectifierProfileOption(t.getId(), t.getName(), t.getType()))
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()))
                .toList();
    }

}
