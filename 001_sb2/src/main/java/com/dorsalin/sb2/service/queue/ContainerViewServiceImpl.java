/*
 * Builds the container screen and runs container commands from the repositories and control
 * services injected at construction. view assembles details, the last program with its coating,
 * process actions and estimate, and passed programs into a ContainerView. cancelContainer either
 * hands loading over to ProcessControlService or deletes a planned container and broadcasts its
 * removal. The query methods read system properties and the latest process program to offer
 * loading positions and process steps to choose from. Every public method runs in a transaction,
 * and a missing container id fails through Optional.orElseThrow.
 */
package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.detail.ContainerDetail;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.service.ContainerProcessGraphGenerator;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.WebSocketBroadcast;
import com.dorsalin.sb2.service.details.DetailForm;
import com.dorsalin.sb2.service.positions.PositionSelectOption;
import com.dorsalin.sb2.support.FormatTool;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
class ContainerViewServiceImpl implements ContainerViewService {
    private final ContainerRepository containerRepository;
    private final PositionRepository positionRepository;
    private final ProgramRepository programRepository;
    private final ContainerReportRepository containerReportRepository;
    private final ProcessActionRepository processActionRepository;
    private final ProcessControlService processControlService;
    private final WebSocketBroadcast webSocketBroadcast;
    private final SystemPropertiesService systemPropertiesService;
    private final ContainerProcessGraphGenerator containerProcessGraphGenerator;
    private final MessageSource messageSource;

    @Override
    @Transactional
    public ContainerView view(int id, Locale locale) {
        var programTool = new ContainerProgramTool(programRepository, processActionRepository);
        var entity = containerRepository.findById(id).orElseThrow();
        var view = new ContainerView(entity);

        for (ContainerDetail detail : entity.getDetails()) {
            view.getDetails().add(new ContainerForm.DetailInfo(detail.getDetail(), detail.getAmount()));
        }
        // Weight is counted only after all details are added, since it is derived from the list
        // just filled.
        view.countDetailWeight();

        List<Program> programs = programTool.loadPrograms(entity);

        // последняя программа
        var program = ContainerProgramTool.selectLastProgram(programs);
        view.setProgram(program);
        if ((program != null) && (program.getCoating() != null)) {
            Coating coating = program.getCoating();
            view.setCoating(DetailForm.newCoatingData(coating));

            com.dorsalin.sb2.entity.process.Process process = coating.getProcess();
            view.setProcess(process);

            List<ProcessAction> actions = process.getActions();
            // Densities and values are stored per action by index; an array shorter than the
            // action list leaves the tail unset, e.g. 3 actions and 2 densities leave action 2
            // without a density.
            for (int i = 0; i < actions.size(); i++) {
                var actionData = ContainerForm.ActionForm.create(actions.get(i));
                if ((program.getCurrentDensities() != null) && (i < program.getCurrentDensities().length)) {
                    actionData.setCurrentDensity(program.getCurrentDensities()[i]);
                }
                if ((program.getCurrentValues() != null) && (i < program.getCurrentValues().length)) {
                    actionData.setCurrentValue(program.getCurrentValues()[i]);
                }
                view.getActions().add(actionData);
            }
        }


        // разнообразные показатели выполнения программы
        if ((program != null) && (program.getState() != Program.State.FINISHED) && (program.getState() != Program.State.TERMINATED)) {
            containerProcessGraphGenerator.analyzeOptional(program)
                    .map(ContainerProcessGraphGenerator.ProgramAnalyzeReport::getSumTime)
                    .map(FormatTool::msToDurationAround)
                    .map(d -> FormatTool.durationTextAround(d, messageSource, locale))
                    .ifPresent(view::setProgramEstimate);
        }


        // программы, пройденные ранее
        programTool.appendPassed(view.getPassedPrograms(), ContainerProgramTool.selectPassedProcesses(programs));

        // The report flag is keyed by the container id, so a report row shares its id with the
        // container.
        view.setReportAvailable(containerReportRepository.existsById(id));
        return view;
    }

    @Override
    @Transactional
    public Container cancelContainer(int id) {
        var container = containerRepository.findById(id).orElseThrow();
        return switch (container.getState()) {
            case LOADING -> processControlService.cancelContainerLoading(id);
            case PLANNED -> {
                deleteContainer(id);
                yield null;
            }
            default -> throw new BusinessLogicException("Cannot cancel container in this state");
        };
    }

    /**
     * Programs of the container are deleted before the container itself, and the broadcast uses
     * the entity loaded before deletion so its id is still available.
     */
    private void deleteContainer(int id) {
        var container = containerRepository.findById(id).orElseThrow();
        programRepository.deleteAllByContainerId(container.getId());
        containerRepository.delete(container);
        webSocketBroadcast.sendContainerRemove(container);
    }

    @Override
    @Transactional
    public ContainerActionRules getActionRules(Integer id) {
        if (id == null) {
            return new ContainerActionRules(null, null, null);
        }
        var container = containerRepository.findById(id).orElseThrow();
        var position = container.getPosition() == null ? null : container.getPosition().getId();
        return new ContainerActionRules(processControlService.getMode(), container.getState(), position);
    }

    @Override
    @Transactional
    public List<PositionSelectOption> queryLocationToLoad() {
        var properties = systemPropertiesService.getProperties();
        var loadingPositionType = properties.getPtLoading();
        if (loadingPositionType == null) {
            return Collections.emptyList();
        }
        boolean requireEmptyContainer = properties.isEmptyContainerReturn();
        Stream<Position> candidates;
        // With empty-container return on, only positions holding an EMPTY container qualify;
        // otherwise only positions of the loading type with no container at all, checked with one
        // query per position.
        if (requireEmptyContainer) {
            candidates = containerRepository.findAllByPositionTypeId(loadingPositionType).stream()
                    .filter(c -> c.getState() == Container.State.EMPTY)
                    .map(Container::getPosition);
        } else {
            candidates = positionRepository.findByTypeId(loadingPositionType).stream()
                    .filter(p -> !containerRepository.existsByPositionId(p.getId()));
        }
        // Both candidate sets then drop disabled or manually locked positions.
        return candidates
                .filter(p -> p.isEnabled() && !p.isHumanLock())
                .map(PositionSelectOption::new)
                .toList();
    }

    @Override
    @Transactional
    public List<ProgramStepSelectOption> queryContainerPaIndicesToChange(int id) {
        var container = containerRepository.findById(id).orElseThrow();
        // The step is changed on the latest process program, as changeContainerStep does.
        var program = programRepository.findLastByContainerAndTypeOrderByCreateDate(container, Program.Type.BY_PROCESS);
        if (program == null) {
            return Collections.emptyList();
        }

        var processActions = program.getProcess().getActions();
        if ((processActions == null) || processActions.isEmpty()) {
            return Collections.emptyList();
        }

        var containerPt = container.getPosition() == null ? null : container.getPosition().getType().getId();
        var out = new ArrayList<ProgramStepSelectOption>();
        for (int paIndex = 0; paIndex < processActions.size(); paIndex++) {
            var pa = processActions.get(paIndex);
            if (pa.getPositionType() != null) {
                var option = new ProgramStepSelectOption(paIndex, pa.getOrder(), pa.getPositionType().getName(), pa.getPositionType().getShortTitle());
                // Highlight marks steps whose position type matches the type of the container's
                // current position; current marks the program's current step index.
                option.setHighlight((containerPt != null) && containerPt == pa.getPositionType().getId());
                option.setCurrent((program.getCurrentStep() != null) && (paIndex == program.getCurrentStep()));
                out.add(option);
            }
        }

        return out;
    }

    @Inject
    public ContainerViewServiceImpl(final ContainerRepository containerRepository, final PositionRepository positionRepository,
        final ProgramRepository programRepository, final ContainerReportRepository containerReportRepository,
        final ProcessActionRepository processActionRepository, final ProcessControlService processControlService,
        final WebSocketBroadcast webSocketBroadcast, final SystemPropertiesService systemPropertiesService,
        final ContainerProcessGraphGenerator containerProcessGraphGenerator, final MessageSource messageSource) {
        this.containerRepository = containerRepository;
        this.positionRepository = positionRepository;
        this.programRepository = programRepository;
        this.containerReportRepository = containerReportRepository;
        this.processActionRepository = processActionRepository;
        this.processControlService = processControlService;
        this.webSocketBroadcast = webSocketBroadcast;
        this.systemPropertiesService = systemPropertiesService;
        this.containerProcessGraphGenerator = containerProcessGraphGenerator;
        this.messageSource = messageSource;
    }


}
