/*
 * JPA entity for a transport command. It is a move when the start and target positions differ, and
 * a take or put at one position when they are equal, with load telling take from put. The
 * factories leave the finish time, processTime and program unset, and shift reads the finish, so
 * the caller must fill them first. Command.shift always moves this type whole and never stretches
 * it.
 */
package com.dorsalin.sb2.entity.program;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

@Entity
@Table(name = "motion_command")
public class MotionCommand extends Command {

    /**
     * If start equals target, load decides whether the command reads as a take or a put; otherwise
     * it is only carried along with the move.
     */
    public static MotionCommand create(long time, int startPosition, int targetPosition, int transport, boolean load) {
        MotionCommand mc = new MotionCommand();
        mc.setStartTime(new Date(time));
        mc.setStartPosition(startPosition);
        mc.setTargetPosition(targetPosition);
        mc.setTransport(transport);
        mc.setLoad(load);
        return mc;
    }

    /**
     * Delay is set only by this factory; create and createPutCommand leave it at 0.
     */
    public static MotionCommand createTakeCommand(long time, int position, int transport, int delay) {
        MotionCommand mc = new MotionCommand();
        mc.setStartTime(new Date(time));
        mc.setStartPosition(position);
        mc.setTargetPosition(position);
        mc.setTransport(transport);
        mc.setLoad(true);
        mc.setDelay(delay);
        return mc;
    }

    public static MotionCommand createPutCommand(long time, int position, int transport) {
        MotionCommand mc = new MotionCommand();
        mc.setStartTime(new Date(time));
        mc.setStartPosition(position);
        mc.setTargetPosition(position);
        mc.setTransport(transport);
        mc.setLoad(false);
        return mc;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("T").append(getTransport()).append(":");
        // The text here puts take or put after the position, while logCommandsSequence puts it
        // before.
        if (startPosition == targetPosition) {
            sb.append(startPosition).append(load ? "-take" : "-put");
        }
        else {
            sb.append(startPosition).append("-").append(targetPosition);
        }
        sb.append(":").append(getStartTime().getTime());
        return sb.toString();
    }

    /**
     * Every field is copied; dates and program are shared references.
     */
    @Override
    public Command clone() {
        MotionCommand mc = new MotionCommand();
        mc.setStartTime(getStartTime());
        mc.setProcessTime(getProcessTime());
        mc.setFinishTime(getFinishTime());
        mc.setStartPosition(getStartPosition());
        mc.setTargetPosition(getTargetPosition());
        mc.setTransport(getTransport());
        mc.setLoad(isLoad());
        mc.setDelay(getDelay());
        mc.setProgram(getProgram());
        return mc;
    }

    /**
     * For any state exactly one of the three predicates holds: differing positions make a move,
     * and equal positions split on load.
     */
    public boolean isMotionCommand() {
        return getStartPosition() != getTargetPosition();
    }

    public boolean isTakeCommand() {
        return getStartPosition() == getTargetPosition() && isLoad();
    }

    public boolean isPutCommand() {
        return getStartPosition() == getTargetPosition() && !isLoad();
    }

    // fields

    private int startPosition;
    private int targetPosition;

    private int transport;

    /**
     * When the two positions are equal, true means take and false means put.
     */
    private boolean load;
    private int delay;


    // ctor

    public MotionCommand() {
        super();
    }


    // properties

    public int getStartPosition() {
        return startPosition;
    }

    public int getTargetPosition() {
        return targetPosition;
    }

    public int getTransport() {
        return transport;
    }

    public boolean isLoad() {
        return load;
    }

    public int getDelay() {
        return delay;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setTargetPosition(int targetPosition) {
        this.targetPosition = targetPosition;
    }

    public void setTransport(int transport) {
        this.transport = transport;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
