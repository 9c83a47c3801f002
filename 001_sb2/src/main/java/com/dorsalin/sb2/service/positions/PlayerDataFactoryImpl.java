/*
 * Builds the dashboard snapshot in one transaction. It loads the container SVG template and its
 * CSS from content blocks, pairs each position with the latest bath telemetry for it, and adds
 * every transport and each container that is not finished. Containers pass through
 * describeContainer, which callers can also use for a single container. That method fills in
 * location, area, owner and details. It then picks the container's latest process-type program and
 * copies its state, times, coating, process code and action position-type names, adding a time
 * estimate only while that program is still NEW.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.ContentBlockRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.ProcessActionRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.service.ContainerProcessGraphGenerator;
import com.dorsalin.sb2.service.TelemetryMessageProcessor;
import com.dorsalin.sb2.service.queue.ContainerProgramTool;
import com.dorsalin.sb2.support.FormatTool;
import com.dorsalin.sb2.support.SgmlCssVariables;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
class PlayerDataFactoryImpl implements PlayerDataFactory {
    /**
     * Every container state except FINISHED, so the dashboard lists only containers still in work.
     * It is computed once from the enum values when the class loads.
     */
    private static final List<Container.State> STATES_FOR_DASHBOARD = Arrays.stream(Container.State.values()).filter(s -> s != Container.State.FINISHED).toList();

    private final ProgramRepository programRepository;
    private final ProcessActionRepository processActionRepository;
    private final ContentBlockRepository contentBlockRepository;
    private final PositionRepository positionRepository;
    private final TransportRepository transportRepository;
    private final ContainerRepository containerRepository;
    private final ContainerProcessGraphGenerator containerProcessGraphGenerator;

    @Override
    @Transactional
    public PlayerData loadPlayerData(TelemetryMessageProcessor telemetryMessageProcessor) {
        PlayerData player = new PlayerData();

        // A missing SVG block yields null, which is passed to SgmlCssVariables.process as is. The
        // CSS block falls back to an empty string instead.
        String containerSvg = contentBlockRepository.findById(ContentBlock.svgContainer).map(ContentBlock::getBody).orElse(null);
        final SgmlCssVariables containerSvgProcessor = SgmlCssVariables.process(containerSvg);
        String containerCss = contentBlockRepository.findById(ContentBlock.svgContainerCss).map(ContentBlock::getBody).orElse("");

        // The variables taken from the SVG, scoped to .container-theme, come first and the stored
        // CSS follows after a blank line, so later stored rules win at equal specificity.
        player.setContainerCss(containerSvgProcessor.getVariablesCss(".container-theme") + "\n\n" + containerCss);
        player.setContainerSvg(containerSvgProcessor.getOutput());

        // Indexes telemetry by bath id. When two entries share an id the merge function keeps the
        // later one, so toMap does not throw on duplicates.
        final Map<Integer, TelemetryMessageProcessor.BathTelemetry> telemetry = telemetryMessageProcessor.getTelemetry().stream()
            .collect(Collectors.toMap(TelemetryMessageProcessor.BathTelemetry::getId, t -> t, (a, b) -> b));

        // Positions are added in id order, each with the telemetry whose bath id equals the
        // position id, or null when none matches.
        positionRepository.findAllByOrderById()
            .forEach(p -> player.addPosition(p, telemetry.get(p.getId())));

        transportRepository.findAll().forEach(player::addTransport);

        // Only non-finished containers, in id order, each described inside this method's
        // transaction.
        containerRepository.findAllByStateInOrderById(STATES_FOR_DASHBOARD)
            .forEach(c -> player.addContainer(describeContainer(c)));

        return player;
    }

    /**
     * Wraps a container in a ContainerInfo and fills its derived fields, reading the container's
     * relations and loading its programs through the repositories.
     */
    @Override
    @Transactional
    public PlayerData.ContainerInfo describeContainer(Container c) {
        PlayerData.ContainerInfo m = new PlayerData.ContainerInfo(c);
        initializeMessage(m, c);
        return m;
    }

    private void initializeMessage(PlayerData.ContainerInfo m, Container c) {
        // A container that is not at a position gets a null position id rather than failing.
        m.setPosition(Optional.ofNullable(c.getPosition()).map(Position::getId).orElse(null));

        m.setArea(FormatTool.nonNullAdd(c.getDetailsArea(), c.getSelfArea()));
        m.setCreateDate(FormatTool.dateTimeString(c.getCreateDate(), FormatTool.UI));
        m.setOwner(Optional.ofNullable(c.getOwner()).map(User::getFullName).orElse(null));
        // toCollection calls m.getDetails once and adds each DetailInfo to the list it returns, so
        // details are appended to the info's own list. A null details collection leaves that list
        // untouched.
        Optional.ofNullable(c.getDetails()).map(Collection::stream).ifPresent(stream ->
            stream.map(PlayerData.DetailInfo::new).collect(Collectors.toCollection(m::getDetails)));

        ContainerProgramTool programTool = new ContainerProgramTool(programRepository, processActionRepository);
        List<Program> programList = programTool.loadPrograms(c);
        Program lastProgram = ContainerProgramTool.selectLastProgram(programList);
        // If the newest program is itself BY_PROCESS it is used directly; otherwise
        // selectLastProcess is applied to the full program list.
        Program lastProcess = lastProgram != null && lastProgram.getType() == Program.Type.BY_PROCESS
            ? lastProgram
            : ContainerProgramTool.selectLastProcess(programList);

        // Program fields stay unset when no process program was found or it has no coating,
        // because the process code and actions are reached through the coating.
        if (lastProcess != null && lastProcess.getCoating() != null) {
            m.setProgram(lastProcess.getId());
            m.setProgramState(lastProcess.getState());
            m.setProgramStart(FormatTool.timeOf(lastProcess.getStartDate()));
            m.setProgramFinish(FormatTool.timeOf(lastProcess.getFinishDate()));

            // Only a program still in state NEW gets an estimated total time, and an empty
            // analysis result leaves the estimate unset.
            if (lastProcess.getState() == Program.State.NEW) {
                containerProcessGraphGenerator.analyzeOptional(lastProcess)
                    .ifPresent(report -> m.setProgramEstimate(report.getSumTime()));
            }

            Coating coating = lastProcess.getCoating();
            m.setProgramCoating(coating.getCode());
            com.dorsalin.sb2.entity.process.Process process = coating.getProcess();
            m.setProgramProcess(coating.getProcess().getCode());

            // A null action list is treated as empty. The result is one position-type name per
            // action, in list order.
            List<ProcessAction> actions = Optional.ofNullable(process.getActions()).orElse(Collections.emptyList());
            m.setProgramActions(actions.stream().map(a -> a.getPositionType().getName()).toList());
        }
    }

    @Inject
    public PlayerDataFactoryImpl(
        final ProgramRepository programRepository,
        final ProcessActionRepository processActionRepository,
        final ContentBlockRepository contentBlockRepository,
        final PositionRepository positionRepository,
        final TransportRepository transportRepository,
        final ContainerRepository containerRepository,
        final ContainerProcessGraphGenerator containerProcessGraphGenerator) {
        this.programRepository = programRepository;
        this.processActionRepository = processActionRepository;
        this.contentBlockRepository = contentBlockRepository;
        this.positionRepository = positionRepository;
        this.transportRepository = transportRepository;
        this.containerRepository = containerRepository;
        this.containerProcessGraphGenerator = containerProcessGraphGenerator;
    }
}
