/*
 * A persisted job for one container: it holds the kind of job, its lifecycle state, the optional
 * coating and process it runs, positions, progress and timing, plus two eagerly loaded command
 * lists. The factories build a NEW program, and the addCommand overloads append commands, creating
 * the list when it is absent. Because of the cascade on both lists, commands are saved and removed
 * together with the program. Each command points back to its program through its own program
 * field, and that field is what the database link is stored from.
 */
package com.dorsalin.sb2.entity.program;

import com.dorsalin.sb2.entity.GeneratedIdEntity;
import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.process.Process;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Запрограммированная работа: список команд перемещения и список команд обработки.
 */
@Entity
@DynamicUpdate
@Table(name = "program")
public class Program extends GeneratedIdEntity {

    public enum Type{
        OUTER_COMMANDS,BY_PROCESS,SIMPLE_RELOCATION
    }
    private Type type;
    public enum State {
        NEW, CREATED, STARTED, FINISHED, TERMINATED
    }

    private State state;

    @ManyToOne
    @JoinColumn(name = "containerId")
    private Container container; // контейнер
    @ManyToOne
    @JoinColumn(name = "processId")
    private Process process; // обрабатывающий процесс
    @ManyToOne
    @JoinColumn(name = "coatingId")
    private Coating coating; // покрытие

    private Integer startPosition; // стартовая позиция
    private Integer targetPosition; // конечный пункт

    /**
     * Neither factory sets it, so it stays null until a caller assigns it.
     */
    private Integer currentStep;  // сколько сделано шагов.
    private Date createDate;
    private Date lastUpdate;
    private Date startDate;
    private Date finishDate;

    /**
     * These arrays stay null until set through their setters.
     */
    private Float[]  currentDensities;
    private Float[] currentValues;

    /**
     * Loaded with the program and saved or deleted with it. Adding to this list alone does not
     * link a command, because the side named by mappedBy, the command's program field, is the one
     * written to the database.
     */
    @OneToMany(mappedBy = "program", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<MotionCommand> motionCommands;

    @OneToMany(mappedBy = "program", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<ProcessCommand> processCommands;

    /**
     * Starts a program in state NEW with an empty motion command list. processCommands is left
     * null, so code reading it before addCommand(ProcessCommand) or setProcessCommands must allow
     * for null.
     */
    public static Program create(Container container, Type type){
        Program p = new Program();
        p.setState(State.NEW);
        p.setType(type);
        p.setContainer(container);
        p.setMotionCommands(new ArrayList<>());
        p.setCreateDate(new Date());
        // lastUpdate is the same Date object as createDate, so the two read equal until one is
        // replaced.
        p.setLastUpdate(p.getCreateDate());
        return p;

    }

    /**
     * Builds a BY_PROCESS program whose process is taken from the coating, so a null coating
     * throws NullPointerException here.
     */
    public static Program create(Container container, Coating coating){
        Program p = create(container, Type.BY_PROCESS);
        p.setCoating(coating);
        p.setProcess(coating.getProcess());
        return p;
    }

    /**
     * Creates the list when it is null, for example on a program built with new Program() rather
     * than a factory, so the add never meets a null list.
     */
    public void addCommand(MotionCommand mc){
        if(getMotionCommands() == null)
            setMotionCommands(new ArrayList<>());
        getMotionCommands().add(mc);
    }
    /**
     * Same pattern as the motion overload. For factory-built programs this is where the process
     * list first comes into being, since both factories leave it null.
     */
    public void addCommand(ProcessCommand pc){
        if(getProcessCommands() == null)
            setProcessCommands(new ArrayList<>());
        getProcessCommands().add(pc);
    }
    public Type getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    public Container getContainer() {
        return container;
    }

    public Process getProcess() {
        return process;
    }

    public Coating getCoating() {
        return coating;
    }

    public Integer getStartPosition() {
        return startPosition;
    }

    public Integer getTargetPosition() {
        return targetPosition;
    }

    public Integer getCurrentStep() {
        return currentStep;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public Float[] getCurrentDensities() {
        return currentDensities;
    }

    public Float[] getCurrentValues() {
        return currentValues;
    }

    public List<MotionCommand> getMotionCommands() {
        return motionCommands;
    }

    public List<ProcessCommand> getProcessCommands() {
        return processCommands;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public void setCoating(Coating coating) {
        this.coating = coating;
    }

    public void setStartPosition(Integer startPosition) {
        this.startPosition = startPosition;
    }

    public void setTargetPosition(Integer targetPosition) {
        this.targetPosition = targetPosition;
    }

    public void setCurrentStep(Integer currentStep) {
        this.currentStep = currentStep;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public void setCurrentDensities(Float[] currentDensities) {
        this.currentDensities = currentDensities;
    }

    public void setCurrentValues(Float[] currentValues) {
        this.currentValues = currentValues;
    }

    public void setMotionCommands(List<MotionCommand> motionCommands) {
        this.motionCommands = motionCommands;
    }

    public void setProcessCommands(List<ProcessCommand> processCommands) {
        this.processCommands = processCommands;
    }
}
