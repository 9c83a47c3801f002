/*
 * Creates and edits containers from a ContainerForm and answers the lookups the form's pickers
 * use. create and update follow one order: loadFormViewData fills the form's derived fields
 * (entities, weight, actions, passed programs) from the repositories, and validateForm checks it
 * and stops on errors. Then the attributes are saved, the detail rows are synced and the
 * container's program is replaced. editForm builds the form the other way round, from the
 * container and its last program. The search methods normalise their text and id lists before
 * passing them to repository queries.
 */
package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.detail.ContainerDetail;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.repository.CoatingRepository;
import com.dorsalin.sb2.repository.ContainerDetailRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.DetailRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProcessRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.details.CoatingListItem;
import com.dorsalin.sb2.service.details.DetailListItem;
import com.dorsalin.sb2.service.details.DetailListView;
import com.dorsalin.sb2.service.process.ProcessListItem;
import com.dorsalin.sb2.service.queue.ContainerForm.ActionForm;
import com.dorsalin.sb2.service.queue.ContainerForm.DetailInfo;
import com.dorsalin.sb2.support.CollectionTool;
import com.dorsalin.sb2.support.FormValidationException;
import com.dorsalin.sb2.support.FormatTool;
import com.dorsalin.sb2.support.LangTool;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;
import org.springframework.validation.SmartValidator;

import static java.util.Optional.ofNullable;

/**
 * Spring builds it through the generated constructor with every collaborator. Its only state is
 * these final references.
 */
@Service
@RequiredArgsConstructor(onConstructor = @__(@Inject))
class ContainerEditServiceImpl implements ContainerEditService {

  private final SmartValidator validator;

  private final ProcessRepository processRepository;
  private final ContainerRepository containerRepository;
  private final ProcessActionRepository processActionRepository;
  private final CoatingRepository coatingRepository;
  private final ProgramRepository programRepository;
  private final DetailRepository detailRepository;
  private final ContainerDetailRepository containerDetailRepository;

  private final SystemPropertiesService systemPropertiesService;
  private final ProcessControlService processControlService;

  /**
   * Each caller gets a fresh tool, so update uses one to load the form and updateContainerProgram
   * uses another after the details are saved.
   */
  private ContainerProgramTool newContainerProgramTool() {
    return new ContainerProgramTool(programRepository, processActionRepository);
  }

  /** Загрузить и дополнить данными представления из БД. */
  private void loadFormViewData(final ContainerForm form, Container entity, ContainerProgramTool tool, List<Program> passedProcesses) {
    // The entity is null on create, so a new form keeps the state it already holds.
    form.setServiceMode(processControlService.getMode());
    if (entity != null) {
      form.setState(entity.getState());
    }
    if (form.getProgramId() != null) {
      // A stale program, coating or process id ends in orElseThrow, not in a validation message.
      var program = programRepository.findById(form.getProgramId()).orElseThrow();
      form.setProgramType(program.getType());
      form.setProgramState(program.getState());
    }
    if (form.getCoating() != null) {
      var coating = coatingRepository.findById(form.getCoating()).orElseThrow();
      form.setCoatingEntity(coating);
      form.setCoatingValue(new CoatingListItem(coating));
    }
    if (form.getProcess() != null) {
      var process = processRepository.findById(form.getProcess()).orElseThrow();
      form.setProcessEntity(process);
      // The process item carries the process's action count, which is 0 when the process has no
      // action list.
      form.setProcessValue(new ProcessListItem(process, ofNullable(process.getActions()).map(List::size).orElse(0)));

      // дополнить список покрытий процесса с учетом выбранных деталей
      var formDetails = form.getDetails().stream().map(DetailInfo::getId).filter(id -> id != null && id > 0).toList();
      // Detail ids that are null or not positive are dropped, and the count is passed next to the
      // list. toCollection uses form::getProcessCoatings as its supplier, so results are appended
      // to the form's own list.
      var formCoatings = coatingRepository.findAllCommonDetailCoatings(process, formDetails.size(), formDetails);
      formCoatings.stream().map(CoatingListItem::new).collect(Collectors.toCollection(form::getProcessCoatings));
    }

    // Each detail adds its unit weight times its amount, and a missing weight counts as 0. For
    // example, weights 1.5 and null with amounts 4 and 10 give 6.0.
    float totalWeight = 0;
    for (var detail : form.getDetails()) {
      detail.initWith(detailRepository.findById(detail.getId()).orElse(null));
      totalWeight += ofNullable(detail.getWeight()).orElse(0F) * detail.getAmount();
    }
    form.setDetailWeight(totalWeight);

    // обновить информацию о действиях для процесса
    if (form.getProcessEntity() != null) {
      // Actions are refreshed only when a process was resolved above. Passed programs are appended
      // every time, from an empty list on create.
      tool.refreshActionForms(form.getProcessEntity(), form.getActions());
    }
    tool.appendPassed(form.getPassedPrograms(), passedProcesses);
  }

  /** Проверить правильность данных формы. */
  private void validateForm(ContainerForm form, Errors errors) throws FormValidationException {
    // The state check runs before field validation, so a non-editable container is rejected even
    // when its data is valid.
    if (!form.isEditable()) {
      FormValidationException.throwReject(errors, "updateContainer.error.wrongState");
    }
    validator.validate(form, errors);
    // Stops on field errors, so the checks below only see a form that passed them. Their own
    // errors are collected and raised together at the end.
    FormValidationException.throwWhenErrors(errors);

    // проверить нагрузку на контейнер
    Float weightMax = switch (form.getType()) {
      // Only cylinder and suspension types have a limit. For example, a cylinder limit of 50 with
      // 60 kg of details rejects detailWeight and passes 50 as the message argument.
      case CYLINDER -> systemPropertiesService.getProperties().getCylinderLoadMaxKg();
      case SUSPENSION -> systemPropertiesService.getProperties().getSuspensionLoadMaxKg();
      default -> null;
    };
    if (form.getDetailWeight() != null && weightMax != null && form.getDetailWeight() > weightMax) {
      errors.rejectValue("detailWeight", "updateContainer.error.containerOverloadKg", new Object[]{weightMax}, null);
    }

    // проверить корректность выбора процесса и покрытия
    var coating = form.getCoatingEntity();
    // A coating without a process is rejected here. The mismatch check below applies only when the
    // coating has a process.
    if (coating != null && coating.getProcess() == null) {
      errors.rejectValue("coating", "updateContainer.error.coatingHasNoProcess");
    }
    var process = form.getProcessEntity();
    if (coating != null && coating.getProcess() != null && process != null && coating.getProcess().getId() != process.getId()) {
      errors.rejectValue("coating", "updateContainer.error.coatingProcessMismatch");
    }

    // проверить, что покрытие допустимо для каждой детали
    for (int i = 0; i < form.getDetails().size(); i++) {
      var detail = form.getDetails().get(i);
      String detailField = "details[" + i + "]";
      // Each detail is reloaded, and an unknown id throws instead of adding an error. A detail
      // with no coatings list accepts any coating.
      var detailEntity = detailRepository.findById(detail.getId()).orElseThrow();
      if (coating != null && detailEntity.getCoatings() != null && !detailEntity.getCoatings().contains(coating)) {
        errors.rejectValue(detailField + ".id", "updateContainer.error.wrongCoatingForDetail");
      }
    }

    // проверить каждое действие на корректность
    for (int i = 0; i < form.getActions().size(); i++) {
      var action = form.getActions().get(i);
      // Null entries are skipped. Field paths use the list index, such as actions[2].currentValue,
      // so each error binds to its row.
      if (action == null) continue;
      String actionField = "actions[" + i + "]";
      // A value is required only for actions that need current density, and zero or negative
      // values fail as not positive: both 0 and -1.5 fail.
      if (action.isNeedCurrentDensity() && action.getCurrentValue() == null) {
        errors.rejectValue(actionField + ".currentValue", "NotNull.containerForm.actions.currentValue");
      }
      if (action.isNeedCurrentDensity() && action.getCurrentValue() != null && action.getCurrentValue() <= 0F) {
        errors.rejectValue(actionField + ".currentValue", "Positive.containerForm.actions.currentValue");
      }
    }

    FormValidationException.throwWhenErrors(errors);
  }

  @Transactional
  @Override
  public Container create(User user, ContainerForm form, Errors errors) throws FormValidationException {
    // A new container has no entity and no earlier programs, so the passed list starts empty.
    loadFormViewData(form, null, new ContainerProgramTool(programRepository, processActionRepository), Collections.emptyList());
    validateForm(form, errors);

    // A new container always starts in the PLANNED state.
    var container = Container.create(form.getType(), Container.State.PLANNED, user);
    updateContainerAttributes(container, form);
    // The container is saved before its detail rows and program are written, since both are built
    // with a reference to it.
    containerRepository.save(container);

    updateContainerDetails(container, form.getDetails());
    updateContainerProgram(container, form, errors);

    return container;
  }

  /** Создать форму редактирования для контейнера. */
  @Transactional
  @Override
  public ContainerForm editForm(int id) {
    var container = containerRepository.findById(id).orElseThrow();

    var form = new ContainerForm();
    form.setState(container.getState());
    form.setPosition(ofNullable(container.getPosition()).map(Position::getId).orElse(null));
    form.setType(container.getType());
    form.setDetailArea(container.getDetailsArea());
    form.setSelfArea(container.getSelfArea());
    form.addDetails(container.getDetails());

    // инициализировать программу и процесс
    var programTool = newContainerProgramTool();
    // The form shows the last of the container's programs. Its coating supplies both the coating
    // id and the process id, so without a program or coating the form has neither.
    var programs = programTool.loadPrograms(container);
    var program = ContainerProgramTool.selectLastProgram(programs);
    form.setProgramId(program == null ? null : program.getId());
    if (program != null && program.getCoating() != null) {
      form.setCoating(program.getCoating().getId());
      form.setProcess(program.getCoating().getProcess().getId());
    }
    // The other programs become passed processes. assignActionForms runs after loadFormViewData
    // has handed the same action list to refreshActionForms.
    loadFormViewData(form, container, programTool, ContainerProgramTool.selectPassedProcesses(programs));
    programTool.assignActionForms(program, form.getActions());

    return form;
  }

  @Transactional
  @Override
  public Container update(int id, User user, ContainerForm form, Errors errors) throws FormValidationException {
    var container = containerRepository.findById(id).orElseThrow();

    var programTool = newContainerProgramTool();
    // Programs are loaded here only to list the passed ones. updateContainerProgram reloads them
    // after the details are saved.
    var programs = programTool.loadPrograms(container);
    loadFormViewData(form, container, programTool, ContainerProgramTool.selectPassedProcesses(programs));
    validateForm(form, errors);

    updateContainerAttributes(container, form);
    containerRepository.save(container);

    updateContainerDetails(container, form.getDetails());
    updateContainerProgram(container, form, errors);

    return container;
  }

  /**
   * Only the type and the two areas are copied, and the state and position stay as they are.
   */
  private void updateContainerAttributes(Container container, ContainerForm form) {
    container.setType(form.getType());
    container.setDetailsArea(form.getDetailArea());
    container.setSelfArea(form.getSelfArea());
  }

  /** Пересоздать программу контейнера. */
  private void updateContainerProgram(Container container, ContainerForm form, Errors errors) {
    var programTool = newContainerProgramTool();
    var programs = programTool.loadPrograms(container);
    // The form must name the container's current last program, or none when there is none. A form
    // holding program 12 while the last is 15 is rejected.
    var program = ContainerProgramTool.selectLastProgram(programs);

    // проверить, можно ли изменить программу
    if (!isIdEqual(program, form.getProgramId())) {
      FormValidationException.throwReject(errors, "updateContainer.error.programIsDifferent");
    }
    // A program not made by process is left alone when the form selects no process or coating.
    // Otherwise it cannot be replaced.
    if (program != null && program.getType() != Program.Type.BY_PROCESS) {
      if (form.getProcessEntity() == null || form.getCoatingEntity() == null) return;
      FormValidationException.throwReject(errors, "updateContainer.error.programIsNotByProcess");
    }
    // A NEW program is deleted and rebuilt. A FINISHED one stays and a new program is added beside
    // it. Any other state is rejected.
    if (program != null && program.getState() == Program.State.NEW) {
      programRepository.delete(program);
      program = null;
    }
    if (program != null && program.getState() != Program.State.FINISHED) {
      FormValidationException.throwReject(errors, "updateContainer.error.programIsInProgress");
    }

    // пропуск обновления программы, если не выбраны процесс или покрытие
    if (form.getProcessEntity() == null || form.getCoatingEntity() == null) return;

    // создать и сохранить новую программу для выбранных параметров
    program = Program.create(container, form.getCoatingEntity());
    // Densities and values are stored as parallel arrays in the order of the form's actions, nulls
    // included, so index i matches action i.
    program.setCurrentDensities(form.getActions().stream().map(ActionForm::getCurrentDensity).toArray(Float[]::new));
    program.setCurrentValues(form.getActions().stream().map(ActionForm::getCurrentValue).toArray(Float[]::new));
    programRepository.save(program);
  }

  private boolean isIdEqual(Program program, Integer programId) {
    // The two match only when both are absent, or both are present with the same id.
    if (programId == null && program == null) return true;
    return programId != null && program != null && program.getId() == programId;
  }

  private void updateContainerDetails(Container container, List<DetailInfo> details) {
    // Existing rows are keyed by detail id, and if two rows share a detail the later one wins.
    var existingDetails = container.getDetails() == null
        ? new TreeMap<Integer, ContainerDetail>()
        : container.getDetails().stream().collect(Collectors.toMap(d -> d.getDetail().getId(), d -> d, (a, b) -> b));

    for (var update : details) {
      // Removing a row from the map marks it as kept. With rows for details 3 and 5 and form
      // details 5 and 7, detail 5 gets its new amount, 7 is created and 3 is deleted.
      var existing = existingDetails.remove(update.getId());
      if (existing == null) {
        existing = new ContainerDetail();
        existing.setContainer(container);
        existing.setDetail(detailRepository.findById(update.getId()).orElseThrow());
        // A new row is saved and added to the container's list first. Its amount is then set by
        // the save below, which every row shares.
        existing = containerDetailRepository.save(existing);
        container.getDetails().add(existing);
      }
      existing.setAmount(update.getAmount());
      containerDetailRepository.save(existing);
    }

    // Rows still in the map are not in the form, so they are deleted and dropped from the
    // container.
    existingDetails.forEach((k, d) -> {
      containerDetailRepository.delete(d);
      container.getDetails().remove(d);
    });
  }

  @Transactional
  @Override
  public List<ContainerForm.ActionForm> queryProcessActions(int processId) {
    var process = processRepository.findById(processId).orElseThrow();
    // One action form is built for each process action, in the process's order.
    return process.getActions().stream().map(ActionForm::create).toList();
  }

  @Transactional
  @Override
  public Page<DetailListItem> searchOtherDetailsByCoating(String searchText, Integer coatingId, List<Integer> details, DetailListView viewParams) {
    // A null or unknown coating id becomes a null coating for the query.
    var coating = ofNullable(coatingId).flatMap(coatingRepository::findById).orElse(null);
    // Blank text means no text filter. Other text is trimmed. Blank goes as "" rather than null,
    // which PostgreSQL cannot type inside lower(); "" is found in every code.
    searchText = searchText == null || searchText.isBlank() ? "" : searchText.trim();
    // details goes through LangTool.coalesce before its size is taken. The size goes to the query
    // with the list, and results are mapped through the view's builder.
    details = LangTool.coalesce(details);
    return detailRepository.findOthersByCoating(searchText, coating, details.size(), details, viewParams.getPage()).map(viewParams.getBuilder());
  }

  @Transactional
  @Override
  public Page<DetailListItem> searchOtherDetailsByDetails(String searchText, List<Integer> details, DetailListView viewParams) {
    // Same text handling as the coating search, but with no coating filter.
    searchText = searchText == null || searchText.isBlank() ? "" : searchText.trim();
    details = LangTool.coalesce(details);
    return detailRepository.findOthersBySameCoatings(searchText, details.size(), details, viewParams.getPage()).map(viewParams.getBuilder());
  }

  @Transactional
  @Override
  public List<CoatingListItem> queryAvailableCoatings(int process, List<Integer> details) {
    // With no details, all coatings of the process are listed by code, and a missing process
    // throws. With details, the query takes the process id, the id count and the ids.
    var searchForDetails = details == null ? Collections.<Integer>emptyList() : details;
    List<Coating> coatingList = searchForDetails.isEmpty()
        ? coatingRepository.findAllByProcessOrderByCode(processRepository.findById(process).orElseThrow())
        : coatingRepository.findAllForProcessAndDetails(process, searchForDetails.size(), searchForDetails);

    return coatingList.stream().map(t -> new CoatingListItem(t, 0)).toList();
  }

  @Transactional
  @Override
  public Page<ProcessListItem> queryAvailableProcesses(String search, List<Integer> details, PageRequest page) {
    var searchText = FormatTool.emptyIfBlank(FormatTool.toLowerCase(search));
    var searchForDetails = details == null ? CollectionTool.emptyIntegerList() : details;
    // The flag is true only when the lowercased, blank-normalised text is not empty, so the query
    // filters by text just then.
    Page<Process> processes = processRepository.findAllByTextAndDetailsOrderByCode(!searchText.isEmpty(), searchText, searchForDetails.size(), searchForDetails, page);

    return processes.map(t -> new ProcessListItem(t, 0));
  }
}
