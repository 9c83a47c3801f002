/*
 * Abstract base for the timed commands of a program: start time, finish time and a length in
 * milliseconds. shift and updateProcessTime always recompute the finish as start plus processTime.
 * timeComparator orders commands by start, and logCommandsSequence renders process, motion, check
 * and notify commands into one text line with times relative to a start date. Each subclass
 * supplies its own clone. As a mapped superclass, its fields and program link become columns of
 * the entity subclasses.
 */
package com.dorsalin.sb2.entity.program;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

@MappedSuperclass
public abstract class Command extends GeneratedIdEntity {

    /**
     * Compares start times only, so commands with equal starts compare as equal. A null start time
     * throws.
     */
    public static final Comparator<Command> timeComparator =
            (c1, c2) -> Long.compare(c1.getStartTime().getTime(), c2.getStartTime().getTime());

    @Override
    public abstract Command clone();

    /**
     * Entries follow the collection's iteration order, not time order. Times are divided by 1000f,
     * so a process starting 7300 ms after startDate with processTime 330000 prints as
     * [P1:7.3+330.0]. An empty collection returns before startDate is read.
     */
    public static String logCommandsSequence(Collection<? extends Command> commands, Date startDate) {
        if (commands.size() == 0) return "";
        // [yyyy-MM-dd HH:mm:ss] : [P1:7.3+330.0][T1:take-1:7.3][T1:1-2:9.3][P2:10.9+20.0][T1:2-3...
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDate)).append("] : ");
        long from = startDate.getTime();
        for (var c : commands) {
            if (c instanceof ProcessCommand pc) {
                sb.append("[P").append(pc.getPosition()).append(":")
                        .append((pc.getStartTime().getTime() - from) / 1000f);
                sb.append("+").append(pc.getProcessTime() / 1000f).append("]");
            }
            else if (c instanceof MotionCommand mc) {
                sb.append("[T").append(mc.getTransport()).append(":");
                if (mc.isMotionCommand()) {
                    sb.append(mc.getStartPosition()).append("-").append(mc.getTargetPosition());
                }
                else {
                    sb.append(mc.isTakeCommand() ? "take-" : "put-").append(mc.getStartPosition());
                }
                sb.append(":").append((mc.getStartTime().getTime() - from) / 1000f).append("]");
            }
            else if (c instanceof CheckDestinationCommand cdc) {
                sb.append("[C").append(cdc.getPosition()).append(":")
                        .append((cdc.getStartTime().getTime() - from) / 1000f).append("]");
            }
            else if (c instanceof DestinationNotifyCommand dnc) {
                sb.append("[N").append(dnc.getPosition()).append(":")
                        .append((dnc.getStartTime().getTime() - from) / 1000f).append("]");
            }
            else {
                // Any other subclass is logged only as a placeholder and shows no time.
                sb.append("[?]");
            }
        }
        return sb.toString();
    }

    // commands finished before time are kept; running non-motion ones are extended, others are moved
    public void shift(long time, int length) {
        // Commands that finished strictly before time are left unchanged; one finishing exactly at
        // time is still handled.
        if (getFinishTime().getTime() < time) {
            return;
        }
        // A non-motion command that has already started by time is stretched. Motion commands, and
        // commands starting after time, are moved whole. Example with time 2000 and length 500: a
        // process command running from 1000 to 3000 becomes 1000 to 3500, and a motion command
        // with the same times becomes 1500 to 3500.
        if (getStartTime().getTime() <= time && !(this instanceof MotionCommand)) {
            setProcessTime(getProcessTime() + length);
        }
        else {
            setStartTime(new Date(getStartTime().getTime() + length));
        }
        // Any earlier finish that differed from start plus processTime is overwritten here.
        setFinishTime(new Date(getStartTime().getTime() + getProcessTime()));
    }

    /**
     * Moves the command unconditionally, whatever its start and finish; processTime is kept.
     */
    public void shift(int length) {
        setStartTime(new Date(getStartTime().getTime() + length));
        setFinishTime(new Date(getStartTime().getTime() + getProcessTime()));
    }

    /**
     * Keeps the start and moves the finish. ProcessCommand.increaseProcessTime builds on this
     * method. The start time must already be set.
     */
    public void updateProcessTime(long time) {
        setProcessTime(time);
        setFinishTime(new Date(getStartTime().getTime() + time));
    }


    // fields

    private Date startTime;
    private Date finishTime;
    private long processTime;

    @ManyToOne
    @JoinColumn(name = "programId")
    private Program program;


    // ctor

    public Command() {
        super();
    }


    // properties

    public Date getStartTime() {
        return startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public long getProcessTime() {
        return processTime;
    }

    public Program getProgram() {
        return program;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public void setProcessTime(long processTime) {
        this.processTime = processTime;
    }

    public void setProgram(Program program) {
        this.program = program;
    }
}
