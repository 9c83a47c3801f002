/*
 * JPA entity for processing at one position, with paIndex pointing into a process's action list.
 * increaseProcessTime makes it longer in place. Command.shift stretches it when it has already
 * started and moves it when it has not.
 */
package com.dorsalin.sb2.entity.program;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@Table(name = "process_command")
public class ProcessCommand extends Command {

    /**
     * Only the position is set. Times stay null and processTime stays 0 until a start time is set
     * and updateProcessTime is called.
     */
    public static ProcessCommand create(int position) {
        ProcessCommand pc = new ProcessCommand();
        pc.setPosition(position);
        return pc;
    }

    /**
     * Keeps the start and moves the finish. Example: a command starting at 1000 with length 2000,
     * grown by 500, ends at 3500.
     */
    public void increaseProcessTime(int length) {
        updateProcessTime(getProcessTime() + length);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("P").append(getPosition()).append(":");
        sb.append(getStartTime().getTime()).append("+").append(getProcessTime());
        return sb.toString();
    }

    @Override
    public Command clone() {
        ProcessCommand pc = new ProcessCommand();
        pc.setStartTime(getStartTime());
        pc.setProcessTime(getProcessTime());
        pc.setFinishTime(getFinishTime());
        pc.setPosition(getPosition());
        pc.setProgram(getProgram());
        pc.setPaIndex(getPaIndex());
        return pc;
    }

    // fields

    private int position;
    /**
     * Boxed, so a command with no matching action keeps null here.
     */
    private Integer paIndex; // index in process actions


    // ctor

    public ProcessCommand() {
        super();
    }


    // properties

    public int getPosition() {
        return position;
    }

    public Integer getPaIndex() {
        return paIndex;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPaIndex(Integer paIndex) {
        this.paIndex = paIndex;
    }
}
