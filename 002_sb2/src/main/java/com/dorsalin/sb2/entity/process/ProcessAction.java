/*
 * JPA entity for one step of a process. It links to its Process through the processId column, to a
 * position type and to a rectifier profile, and holds current-density bounds, duration bounds and
 * a runoff time. The order column sorts the steps inside Process.actions. isDynamicLayer reads the
 * duration and profile fields together, and Process uses it to pick out dynamic-layer steps.
 */
package com.dorsalin.sb2.entity.process;

import com.dorsalin.sb2.entity.GeneratedIdEntity;
import com.dorsalin.sb2.entity.device.PositionType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "process_action")
public class ProcessAction extends GeneratedIdEntity {

    /**
     * Only the owning process is set. Order defaults to 0 and the other links and bounds stay null
     * until set, so two actions made this way tie when sorted by order.
     */
    public static ProcessAction create(Process process) {
        ProcessAction entity = new ProcessAction();
        entity.setProcess(process);
        return entity;
    }

    /**
     * True only when minDuration is null and a profile exists whose type is CURRENT. A VOLTAGE,
     * BUILT_IN or UNKNOWN profile, or no profile at all, gives false whatever the duration. The
     * profile null check runs before getType, so a step without a profile does not throw.
     */
    public boolean isDynamicLayer() {
        return this.getMinDuration() == null && this.getRectifierProfile() != null && this.getRectifierProfile().getType() == RectifierProfile.Type.CURRENT;
    }

    // fields

    @ManyToOne
    @JoinColumn(name = "processId")
    private Process process;

    // order is reserved word
    @Column(name = "\"order\"")
    private int order;

    @ManyToOne
    @JoinColumn(name = "positionTypeId")
    private PositionType positionType;

    @ManyToOne
    @JoinColumn(name = "rectifierProfileId")
    private RectifierProfile rectifierProfile;

    /**
     * Boxed so that an unset density bound stays null and can be told apart from a bound of zero.
     */
    private Float minCurrentDensity;
    private Float maxCurrentDensity;

    // null minDuration with a current rectifier profile means dynamic layer
    private Integer minDuration;
    /**
     * Null when unset, like minDuration, but only minDuration takes part in isDynamicLayer.
     */
    private Integer maxDuration;

    /**
     * Plain int, so it reads 0 when never set.
     */
    private int runoffTime;

    // ctor

    protected ProcessAction() {
    }

    // properties

    public Process getProcess() {
        return process;
    }

    public int getOrder() {
        return order;
    }

    public PositionType getPositionType() {
        return positionType;
    }

    public RectifierProfile getRectifierProfile() {
        return rectifierProfile;
    }

    public Float getMinCurrentDensity() {
        return minCurrentDensity;
    }

    public Float getMaxCurrentDensity() {
        return maxCurrentDensity;
    }

    public Integer getMinDuration() {
        return minDuration;
    }

    public Integer getMaxDuration() {
        return maxDuration;
    }

    public int getRunoffTime() {
        return runoffTime;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPositionType(PositionType positionType) {
        this.positionType = positionType;
    }

    public void setRectifierProfile(RectifierProfile rectifierProfile) {
        this.rectifierProfile = rectifierProfile;
    }

    public void setMinCurrentDensity(Float minCurrentDensity) {
        this.minCurrentDensity = minCurrentDensity;
    }

    public void setMaxCurrentDensity(Float maxCurrentDensity) {
        this.maxCurrentDensity = maxCurrentDensity;
    }

    public void setMinDuration(Integer minDuration) {
        this.minDuration = minDuration;
    }

    public void setMaxDuration(Integer maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setRunoffTime(int runoffTime) {
        this.runoffTime = runoffTime;
    }

}
