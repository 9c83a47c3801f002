/*
 * Builds and stores a report for one container. The report lists the container's started,
 * non-relocation programs in start order and adds one step per process command. For steps whose
 * action has a rectifier profile or a maximum current, it also adds the expected set-point curve
 * rebuilt from logged rectifier commands and the measured temperature, current and voltage series.
 * generate drives the whole path inside one transaction. The helper methods only read repositories
 * and return null where data is missing, so report steps may carry null series.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.entity.program.Command;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.entity.report.ContainerReport;
import com.dorsalin.sb2.entity.report.ContainerReportData;
import com.dorsalin.sb2.entity.report.ProgramReport;
import com.dorsalin.sb2.entity.report.ProgramReportStep;
import com.dorsalin.sb2.entity.report.TelemetryData;
import com.dorsalin.sb2.entity.telemetry.CommandLog;
import com.dorsalin.sb2.entity.telemetry.TelemetryParam;
import com.dorsalin.sb2.entity.telemetry.TelemetryValue;
import com.dorsalin.sb2.repository.CommandLogRepository;
import com.dorsalin.sb2.repository.CommandRepository;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.repository.ContainerRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.ProgramRepository;
import com.dorsalin.sb2.repository.TelemetryParamRepository;
import com.dorsalin.sb2.repository.TelemetryValueRepository;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class ReportContainerGeneratorImpl implements ReportContainerGenerator {

	private static final Logger log = LoggerFactory.getLogger(ReportContainerGeneratorImpl.class);

	@Inject
    private ContainerRepository containerRepository;
	@Inject
    private PositionRepository positionRepository;
	@Inject
    private ProgramRepository programRepository;
	@Inject
    private CommandRepository commandRepository;
	@Inject
    private TelemetryParamRepository telemetryParamRepository;
	@Inject
    private TelemetryValueRepository telemetryValueRepository;
	@Inject
    private ContainerReportRepository containerReportRepository;
	@Inject
    private ContainerProcessGraphGenerator containerProcessGraphGenerator;
	@Inject
    private CommandLogRepository commandLogRepository;

    /**
     * Looks up the telemetry parameter by name and returns its values between from and to. It
     * returns null when the parameter is unknown or has no values in that range, so callers see
     * both cases the same way.
     */
    protected TelemetryData getTelemetryData(String name, Date from, Date to) {
        TelemetryParam tp = telemetryParamRepository.findByName(name);
        if (tp == null) {
            return null;
        }
        List<TelemetryValue> values = telemetryValueRepository.find(tp, from, to);
        if (values.size() == 0) {
            return null;
        }
        return TelemetryData.create(from, values);
    }

    /**
     * Fills the step's temperature series for its position. The current and voltage series are
     * filled only when the position has a rectifier number. Any series may stay null when
     * getTelemetryData finds nothing.
     */
    protected void loadTelemetry(ProgramReportStep step) {
		// range is extended 5 seconds past the step finish
		Date finishTime = new Date(step.getFinishTime().getTime() + 5000);
        // The parameter name is built from the position id, so position 7 reads "b7t". The
        // rectifier series use "r" plus the rectifier number with "i" or "v".
        step.setTemp(getTelemetryData("b" + step.getPosition().getId() + "t", step.getStartTime(), finishTime));
        Integer rn = step.getPosition().getRectifierNumber();
        if (rn != null) {
            step.setCurrent(getTelemetryData("r" + rn + "i", step.getStartTime(), finishTime));
            step.setVoltage(getTelemetryData("r" + rn + "v", step.getStartTime(), finishTime));
        }
    }

    /**
     * Returns the value at time now on the straight line from (timeFrom, valueFrom) to (timeTo,
     * valueTo), held at valueTo once now reaches timeTo. That early return also avoids dividing by
     * zero when both times are equal. Example: from (30000, 5) to (50000, 10) at now 40000 gives 5
     * + 5 * 10000 / 20000 = 7.5.
     */
    private float getLinePoint(long timeFrom, float valueFrom, long timeTo, float valueTo, long now) {
        if (timeTo <= now) {
            return valueTo;
        }
        return valueFrom + (valueTo - valueFrom) * (now - timeFrom) / (timeTo - timeFrom);
    }

    /**
     * Builds a piecewise linear curve of rectifier set points from the logged commands.
     * Times of the points are relative to startTime.
     */
    protected TelemetryData convertCommandsToPoints(Date startTime, Date finishTime, List<CommandLog> commands) {
        // times and values start with the point (0, 0). Inside the loop a value is sometimes added
        // before its time, but both lists have equal length at the end of each iteration.
        List<Long> times = new ArrayList<>();
        List<Float> values = new ArrayList<>();
        times.add(0L);
        values.add(0f);
        // timeTarget is null when no ramp is running; otherwise timeTarget and valueTarget mark
        // where the current ramp ends.
        Long timeTarget = null;
        float valueTarget = 0;
        for (CommandLog cmd : commands) {
            long time = cmd.getDate().getTime() - startTime.getTime();
            if (timeTarget == null) {
                // With no ramp running the level is flat, so the curve repeats the last value at
                // this command's time before any step change.
                values.add(values.get(values.size() - 1));
            } else {
                // A ramp that ended before this command keeps its end as a corner of the curve.
                if (timeTarget < time) {
                    times.add(timeTarget);
                    values.add(valueTarget);
                }
                // This is the value the ramp has reached at this command's time: the ramp end if
                // it has passed, or an interpolated point. For example, a ramp from 5 at 30 s to
                // 10 at 50 s that is interrupted at 40 s gives 7.5.
                values.add(getLinePoint(times.get(times.size() - 1), values.get(values.size() - 1),
                    timeTarget, valueTarget, time));
            }
            times.add(time);

            // Payload fields are split on ';': field 1 is the target value and field 2 the ramp
            // length in seconds. A missing field or a non-number throws, which
            // rectifierProfileValues catches.
            String[] parts = cmd.getPayload().split(";");
            int cmdTimeLength = Integer.parseInt(parts[2]) * 1000;
            float cmdValue = Float.parseFloat(parts[1]);
            // A zero length is an immediate step, drawn as a vertical segment by adding a second
            // point at the same time with the new value. That point is skipped when the value does
            // not change.
            if (cmdTimeLength == 0) {
                timeTarget = null;
                if (values.get(values.size() - 1) != cmdValue) {
                    times.add(time);
                    values.add(cmdValue);
                }
            } else {
                // A non-zero length starts a ramp whose end is resolved by the next command or
                // after the loop.
                timeTarget = time + cmdTimeLength;
                valueTarget = cmdValue;
            }
        }

        // A ramp still running after the last command is cut at finishTime if it would end later.
        // Example: a command at 10 s with value 5 and length 0, then one at 30 s with value 10 and
        // length 20, with finish at 60 s. This gives (0,0), (10 s,0), (10 s,5), (30 s,5), (50
        // s,10), (60 s,10).
        if (timeTarget != null) {
            long time = Math.min(finishTime.getTime() - startTime.getTime(), timeTarget);
            values.add(getLinePoint(times.get(times.size() - 1), values.get(values.size() - 1),
                timeTarget, valueTarget, time));
            times.add(time);
        }

        long time = finishTime.getTime() - startTime.getTime();
        // Extends the last level flat to finishTime so the curve covers the whole command; this is
        // skipped when the last point is already there.
        if (times.get(times.size() - 1) < time) {
            values.add(values.get(values.size() - 1));
            times.add(time);
        }

        // Copies the boxed lists into the primitive arrays that TelemetryData holds, in point
        // order.
        TelemetryData result = TelemetryData.create(startTime, new long[times.size()], new float[times.size()]);
        for (int i = 0; i < times.size(); i++) {
            result.getTime()[i] = times.get(i);
            result.getValues()[i] = values.get(i);
        }
        return result;
    }

	/**
	 * Reads the commands logged on the rectifier's command topic during the process command and
	 * turns them into a set-point curve. It returns null, with a log entry, when none were logged
	 * or a payload cannot be parsed.
	 */
	protected TelemetryData rectifierProfileValues(RectifierProfile profile, ProcessCommand pc) {
        Position pos = positionRepository.findById(pc.getPosition()).get();
        // The topic joins PlcMessageSenderImpl.cmdTopicPrefix, "VP" and the rectifier number of
        // the command's position.
        String topic = PlcMessageSenderImpl.cmdTopicPrefix + "VP" + pos.getRectifierNumber();
        List<CommandLog> commands = commandLogRepository.find(pc.getStartTime(), pc.getFinishTime(), topic);
        if (commands.size() == 0) {
			log.warn("Cannot find rectifier commands for process command {}: no data foung in time range {} - {} with topic {}",
					pc.getId(), pc.getStartTime(), pc.getFinishTime(), topic);
            return null;
        }
		try {
			return convertCommandsToPoints(pc.getStartTime(), pc.getFinishTime(), commands);
		} catch (Exception e) {
			log.error("Cannot process rectifier commands of process command {}", pc.getId(), e);
			return null;
		}
    }

	@Override
	@Transactional
	public void generate(int containerId) {

		log.info("Generating report for container {}", containerId);
		Container c = containerRepository.findById(containerId).orElseThrow();
        // подготавливаем отчет
        ContainerReport report = ContainerReport.create(c);
        // для каждой программы проходимся по командам и добавляем данные из ретификатора
        List<Program> programs = programRepository.findAllByContainerOrderByCreateDateDesc(c).stream()
            .filter(program -> program.getStartDate() != null)
            .sorted(Comparator.comparing(Program::getStartDate))
            .toList();
				
        // Programs arrive filtered to started ones and sorted by start date ascending, so the
        // report lists them in run order. The filter keeps null start dates away from the
        // comparator.
        for (Program p : programs) {
            // Simple relocations get no program entry and no steps.
            if (p.getType() == Program.Type.SIMPLE_RELOCATION) {
                continue;
            }
			// Total time comes from the process graph analysis when it yields a report; otherwise
			// the program entry gets null.
			Integer programTime = containerProcessGraphGenerator.analyzeOptional(p)
					.map(ContainerProcessGraphGenerator.ProgramAnalyzeReport::getSumTime)
					.orElse(null);
			report.getPrograms().add(ProgramReport.create(p, programTime));
            List<ProcessCommand> commands = commandRepository.findAllProcessCommandsByProgram(p);
            // The list from the repository is sorted in place, so steps are added in command start
            // order.
            commands.sort(Comparator.comparing(Command::getStartTime));
            for (ProcessCommand pc : commands) {
                // Every process command becomes a step, even one without an action index. A
                // position id with no stored position throws and aborts the report.
                ProgramReportStep step = ProgramReportStep.create(p.getId(), positionRepository.findById(pc.getPosition()).orElseThrow(), pc);
                report.getSteps().add(step);
                if (pc.getPaIndex() == null) {
                    continue;
                }
                // paIndex selects the action in the program's process. The same index is used
                // below for the program's per-action arrays.
                ProcessAction pa = pc.getProgram().getProcess().getActions().get(pc.getPaIndex());
                if (pa.getRectifierProfile() != null) {
                    step.setRectifierProfile(pa.getRectifierProfile());
                    // Only CURRENT or VOLTAGE profiles get a set-point curve, stored in the
                    // matching field. Other profile types keep only the profile itself.
                    if (pa.getRectifierProfile().getType() == RectifierProfile.Type.CURRENT) {
                        step.setCurrentProfileValues(rectifierProfileValues(pa.getRectifierProfile(), pc));
                    }
                    if (pa.getRectifierProfile().getType() == RectifierProfile.Type.VOLTAGE) {
                        step.setVoltageProfileValues(rectifierProfileValues(pa.getRectifierProfile(), pc));
                    }
                }
                // Nominal current, density and measured telemetry are loaded only for actions
                // whose position type has a maximum current. currentValues may be null, in which
                // case nominal current stays unset.
                if (pa.getPositionType().getMaxCurrent() != null) {
                    // add nominal current
                    // The program's currentDensities and currentValues hold one entry per action.
                    step.setCurrentDensity(pc.getProgram().getCurrentDensities()[pc.getPaIndex()]);
                    if (pc.getProgram().getCurrentValues() != null) {
                        step.setNominalCurrent(pc.getProgram().getCurrentValues()[pc.getPaIndex()]);
                    }
                    loadTelemetry(step);
                }
            }
        }
		// A failed save is logged and not rethrown, so generate returns normally either way.
		try {
			containerReportRepository.save(ContainerReportData.create(report));
		} catch (Exception e) {
			log.error("Cannot save report for container {}", containerId, e);
		}
	}
}
