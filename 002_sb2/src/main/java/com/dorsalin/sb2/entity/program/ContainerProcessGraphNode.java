/*
 * Plain mutable node holding the timing, position and scoring data of one step, with nextSteps
 * linking nodes into a graph. No logic is attached, so whatever builds or walks the graph keeps
 * the min and max times consistent. ContainerProcessGraph extends it as the root.
 */
package com.dorsalin.sb2.entity.program;

public class ContainerProcessGraphNode {

    // fields

    private Integer transport;
    private int minProcessTime;
    private int maxProcessTime;
    private int runoffTime;

    private int position;
    private Integer paIndex;

    /**
     * The time factor starts at 1.0 and the fixed addition at 0, the neutral values for
     * multiplying and for adding.
     */
    private float scoreTimeFactor = 1.0f;
    private float scoreFixAddition;

    /**
     * Null unless set. The array is stored and returned as is, so changes made through either
     * reference show in the node.
     */
    private ContainerProcessGraphNode[] nextSteps;


    // properties

    public Integer getTransport() {
        return transport;
    }

    public int getMinProcessTime() {
        return minProcessTime;
    }

    public int getMaxProcessTime() {
        return maxProcessTime;
    }

    public int getRunoffTime() {
        return runoffTime;
    }

    public int getPosition() {
        return position;
    }

    public Integer getPaIndex() {
        return paIndex;
    }

    public float getScoreTimeFactor() {
        return scoreTimeFactor;
    }

    public float getScoreFixAddition() {
        return scoreFixAddition;
    }

    public ContainerProcessGraphNode[] getNextSteps() {
        return nextSteps;
    }

    public void setTransport(Integer transport) {
        this.transport = transport;
    }

    public void setMinProcessTime(int minProcessTime) {
        this.minProcessTime = minProcessTime;
    }

    public void setMaxProcessTime(int maxProcessTime) {
        this.maxProcessTime = maxProcessTime;
    }

    public void setRunoffTime(int runoffTime) {
        this.runoffTime = runoffTime;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPaIndex(Integer paIndex) {
        this.paIndex = paIndex;
    }

    public void setScoreTimeFactor(float scoreTimeFactor) {
        this.scoreTimeFactor = scoreTimeFactor;
    }

    public void setScoreFixAddition(float scoreFixAddition) {
        this.scoreFixAddition = scoreFixAddition;
    }

    public void setNextSteps(ContainerProcessGraphNode[] nextSteps) {
        this.nextSteps = nextSteps;
    }
}
