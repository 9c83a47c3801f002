/*
 * Non-entity command that announces an upcoming process at a position. create starts it timeDelta
 * milliseconds before the destination ProcessCommand and ends it when that process starts. It
 * shares its program with that process.
 */
package com.dorsalin.sb2.entity.program;

import java.util.Date;

public class DestinationNotifyCommand extends Command {

    /**
     * Finish comes after start while processTime stays 0. Example: a process starting at 8000 with
     * timeDelta 1000 gives 7000 to 8000. Any later shift recomputes the finish as start plus 0,
     * which collapses this span.
     */
    public static DestinationNotifyCommand create(ProcessCommand destinationProcess, long timeDelta) {
        DestinationNotifyCommand dnc = new DestinationNotifyCommand();
        dnc.setPosition(destinationProcess.getPosition());
        dnc.setStartTime(new Date(destinationProcess.getStartTime().getTime() - timeDelta));
        dnc.setFinishTime(destinationProcess.getStartTime());
        dnc.setProgram(destinationProcess.getProgram());
        return dnc;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("N").append(getPosition()).append(":");
        sb.append(getStartTime().getTime());
        return sb.toString();
    }

    @Override
    public Command clone() {
        DestinationNotifyCommand dnc = new DestinationNotifyCommand();
        dnc.setStartTime(getStartTime());
        dnc.setProcessTime(getProcessTime());
        dnc.setFinishTime(getFinishTime());
        dnc.setPosition(getPosition());
        dnc.setProgram(getProgram());
        return dnc;
    }

    // fields

    private int position;


    // ctor

    public DestinationNotifyCommand() {
        super();
    }


    // properties

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
