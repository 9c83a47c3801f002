/*
 * Report record for one processing step of a program: which program it belongs to, where it ran,
 * its timing, and for processing its set-points and recorded telemetry series. create fills only
 * the identity and timing from a ProcessCommand, and the processing fields are filled later
 * through setters. Null fields are dropped from the JSON, so a step without processing data
 * serializes with just its identity and timing.
 */
package com.dorsalin.sb2.entity.report;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.entity.program.ProcessCommand;

import java.util.Date;

/**
 * NON_NULL leaves unset object fields out of the JSON. The primitive program field is always
 * written, and appears as 0 when it was never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProgramReportStep {
    /**
     * An id rather than a Program object, so the step serializes without the program's own fields.
     */
    private int program;
    private Position position;
    private Date startTime;
    private Date finishTime;
    /**
     * Copied from the command's process time, so it uses whatever unit ProcessCommand uses. It can
     * differ from the actual span between startTime and finishTime.
     */
    private Long plannedProcessTime;

    // обработка
    private Float currentDensity;
    private Float nominalCurrent;
    private Float nominalVoltage;
    private RectifierProfile rectifierProfile;
    /**
     * Each is a separate TelemetryData series with its own base time. When the step has no such
     * data, the field stays null and is therefore omitted from the JSON.
     */
    private TelemetryData temp;
    private TelemetryData current;
    private TelemetryData voltage;
    private TelemetryData currentProfileValues;
    private TelemetryData voltageProfileValues;

    /**
     * The position is passed in separately because it is not read from the command. If the command
     * has no finish time, finishTime stays null and is left out of the JSON.
     */
    public static ProgramReportStep create(int program, Position position, ProcessCommand pc){
        ProgramReportStep step = new ProgramReportStep();
        step.setProgram(program);
        step.setPosition(position);
        step.setStartTime(pc.getStartTime());
        step.setFinishTime(pc.getFinishTime());
        step.setPlannedProcessTime(pc.getProcessTime());
        return step;
    }

    public int getProgram() {
        return program;
    }

    public Position getPosition() {
        return position;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public Long getPlannedProcessTime() {
        return plannedProcessTime;
    }

    public Float getCurrentDensity() {
        return currentDensity;
    }

    public Float getNominalCurrent() {
        return nominalCurrent;
    }

    public Float getNominalVoltage() {
        return nominalVoltage;
    }

    public RectifierProfile getRectifierProfile() {
        return rectifierProfile;
    }

    public TelemetryData getTemp() {
        return temp;
    }

    public TelemetryData getCurrent() {
        return current;
    }

    public TelemetryData getVoltage() {
        return voltage;
    }

    public TelemetryData getCurrentProfileValues() {
        return currentProfileValues;
    }

    public TelemetryData getVoltageProfileValues() {
        return voltageProfileValues;
    }

    public void setProgram(int program) {
        this.program = program;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public void setPlannedProcessTime(Long plannedProcessTime) {
        this.plannedProcessTime = plannedProcessTime;
    }

    public void setCurrentDensity(Float currentDensity) {
        this.currentDensity = currentDensity;
    }

    public void setNominalCurrent(Float nominalCurrent) {
        this.nominalCurrent = nominalCurrent;
    }

    public void setNominalVoltage(Float nominalVoltage) {
        this.nominalVoltage = nominalVoltage;
    }

    public void setRectifierProfile(RectifierProfile rectifierProfile) {
        this.rectifierProfile = rectifierProfile;
    }

    public void setTemp(TelemetryData temp) {
        this.temp = temp;
    }

    public void setCurrent(TelemetryData current) {
        this.current = current;
    }

    public void setVoltage(TelemetryData voltage) {
        this.voltage = voltage;
    }

    public void setCurrentProfileValues(TelemetryData currentProfileValues) {
        this.currentProfileValues = currentProfileValues;
    }

    public void setVoltageProfileValues(TelemetryData voltageProfileValues) {
        this.voltageProfileValues = voltageProfileValues;
    }
}
