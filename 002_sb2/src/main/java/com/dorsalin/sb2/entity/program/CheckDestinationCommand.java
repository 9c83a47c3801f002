/*
 * Non-entity scheduling command marking a check of a destination position at a single instant.
 * create places it timeDelta milliseconds before a given motion command and takes that command's
 * program. clone copies the optional list of other positions so that a copy can be changed on its
 * own.
 */
package com.dorsalin.sb2.entity.program;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckDestinationCommand extends Command {

    /**
     * Example: a motion starting at 10000 ms with timeDelta 500 gives start and finish both at
     * 9500. Because processTime stays 0, a later shift keeps start equal to finish.
     */
    public static CheckDestinationCommand create(int position, MotionCommand beforeCommand, long timeDelta) {
        CheckDestinationCommand cdc = new CheckDestinationCommand();
        cdc.setPosition(position);
        cdc.setStartTime(new Date(beforeCommand.getStartTime().getTime() - timeDelta));
        cdc.setFinishTime(cdc.getStartTime());
        cdc.setProgram(beforeCommand.getProgram());
        return cdc;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A fixed prefix character, then the position and the absolute start time in milliseconds.
        sb.append("\u0421").append(getPosition()).append(":");
        sb.append(getStartTime().getTime());
        return sb.toString();
    }

    @Override
    public Command clone() {
        CheckDestinationCommand cdc = new CheckDestinationCommand();
        cdc.setStartTime(getStartTime());
        cdc.setProcessTime(getProcessTime());
        cdc.setFinishTime(getFinishTime());
        cdc.setPosition(getPosition());
        // The list is copied so that edits to the clone's list do not reach the original; a null
        // list stays null. Dates and program are shared references, and Command's methods replace
        // dates rather than changing them.
        if (this.getOtherPositions() != null) {
            cdc.setOtherPositions(new ArrayList<>(this.getOtherPositions()));
        }
        cdc.setProgram(getProgram());
        return cdc;
    }

    // fields

    private int position;

    private List<Integer> otherPositions;


    // ctor

    public CheckDestinationCommand() {
        super();
    }


    // properties

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public List<Integer> getOtherPositions() {
        return otherPositions;
    }

    public void setOtherPositions(List<Integer> otherPositions) {
        this.otherPositions = otherPositions;
    }
}
