/*
 * Flat, display-ready view of one container report. The three final header fields are fixed at
 * construction, and the rest are set later. The nested DetailInfo and StepInfo are built from
 * their entities through their by factories and added to the final lists.
 */
package com.dorsalin.sb2.service.reports;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.detail.ContainerDetail;
import com.dorsalin.sb2.entity.detail.Detail;
import com.dorsalin.sb2.entity.report.ProgramReportStep;
import com.dorsalin.sb2.entity.report.TelemetryData;
import com.dorsalin.sb2.support.FormatTool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One container report as the report page and its JSON show it: dates, times and durations are
 * already formatted text.
 */
@Data
public class ContainerReportView {

    private final String lineTitle;
    private final String lineNumber;
    private final String reportNumber;

    private Container.Type containerType;
    private Container.State containerState;
    private int containerNumber;
    /**
     * Date, time and duration fields hold text that has already been formatted, not date values.
     */
    private String containerDate;
    private String containerTime;
    private String durationEstimate;
    private String durationReal;

    private String processTitle;
    private String coatingTitle;
    private String launchType;

    private String ownerName;
    private String ownerPersNumber;
    private String ownerPosition;

    private Float totalWeight;
    private float detailArea;
    private float containerArea;

    /**
     * Final lists are never replaced; rows are added to the list the getter returns.
     */
    private final List<DetailInfo> details = new ArrayList<>();

    private final List<StepInfo> steps = new ArrayList<>();

    @Data
    public static class DetailInfo {
        private String code;
        private String name;
        private String material;
        private Float area;
        private Float weight;
        private int amount;

        /**
         * A container detail without a detail leaves the descriptive fields null, but its amount
         * is still copied.
         */
        public static DetailInfo by(ContainerDetail containerDetail) {
            DetailInfo info = new DetailInfo();
            Detail detail = containerDetail.getDetail();
            if (detail != null) {
                info.setCode(detail.getCode());
                info.setName(detail.getName());
                info.setMaterial(detail.getMaterial());
                info.setArea(detail.getArea());
                info.setWeight(detail.getWeight());
            }
            info.setAmount(containerDetail.getAmount());
            return info;
        }
    }

    /**
     * One step of a program: the position, the times, the set values and the measured series.
     */
    @Data
    public static class StepInfo {
        /**
         * The program number of the step, as given by the report step.
         */
        private int program;
        private Integer position;
        private String positionName;
        private String startTime;
        private String finishTime;
        private String duration;
        private String plannedDuration;

        private Float currentDensity;
        private Float nominalCurrent;
        private Float nominalVoltage;
        private String rectifierProfileName;

        private TelemetryData temp;
        private TelemetryData current;
        private TelemetryData voltage;
        private TelemetryData currentProfileValues;
        private TelemetryData voltageProfileValues;

        /**
         * Position id and name stay null when the step has no position or the position has no
         * type.
         */
        public static StepInfo by(ProgramReportStep step) {
            StepInfo info = new StepInfo();
            info.setProgram(step.getProgram());
            if (step.getPosition() != null) {
                info.setPosition(step.getPosition().getId());
                if (step.getPosition().getType() != null) {
                    info.setPositionName(step.getPosition().getType().getName());
                }
            }
            info.setStartTime(FormatTool.timeHMS(step.getStartTime()));
            info.setFinishTime(FormatTool.timeHMS(step.getFinishTime()));
            // The duration is measured from the recorded start and finish, apart from the planned
            // duration.
            info.setDuration(FormatTool.durationHMS(FormatTool.safeDuration(step.getStartTime(), step.getFinishTime())));
            if (step.getPlannedProcessTime() != null) {
                // The planned process time is in milliseconds.
                info.setPlannedDuration(FormatTool.durationHMS(Duration.ofMillis(step.getPlannedProcessTime())));
            }
            info.setCurrentDensity(step.getCurrentDensity());
            info.setNominalCurrent(step.getNominalCurrent());
            info.setNominalVoltage(step.getNominalVoltage());
            // Only the profile name is kept, not the profile.
            if (step.getRectifierProfile() != null) {
                info.setRectifierProfileName(step.getRectifierProfile().getName());
            }
            // The measured series are passed on as the step holds them, for the page to chart.
            info.setTemp(step.getTemp());
            info.setCurrent(step.getCurrent());
            info.setVoltage(step.getVoltage());
            info.setCurrentProfileValues(step.getCurrentProfileValues());
            info.setVoltageProfileValues(step.getVoltageProfileValues());
            return info;
        }
    }

}
