/*
 * Plain, non-persisted snapshot of a container that ContainerReportData later serializes to JSON.
 * The factory copies the container's identity, owner and details, and leaves the step and program
 * lists empty for callers to fill with ProgramReportStep and ProgramReport entries.
 */
package com.dorsalin.sb2.entity.report;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.detail.ContainerDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContainerReport {
    private int id;
    private Date createDate;
    private User owner;
    private Container container;
    private List<ContainerDetail> details;
    private List<ProgramReportStep> steps;
    private List<ProgramReport> programs;

    /**
     * The report id is the container id, and ContainerReportData reuses it as its primary key, so
     * one stored report row exists per container. The details list is a new list, so later adding
     * or removing details on the container does not change it, though the detail objects
     * themselves are shared. A null details collection makes the ArrayList constructor throw
     * NullPointerException.
     */
    public static ContainerReport create(Container c){
        ContainerReport report = new ContainerReport();
        report.setCreateDate(new Date());
        report.setContainer(c);
        report.setOwner(c.getOwner());
        report.setId(c.getId());
        report.setDetails(new ArrayList<>(c.getDetails()));
        report.setSteps(new ArrayList<>());
        report.setPrograms(new ArrayList<>());
        return report;
    }

    public int getId() {
        return id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public User getOwner() {
        return owner;
    }

    public Container getContainer() {
        return container;
    }

    public List<ContainerDetail> getDetails() {
        return details;
    }

    public List<ProgramReportStep> getSteps() {
        return steps;
    }

    public List<ProgramReport> getPrograms() {
        return programs;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public void setDetails(List<ContainerDetail> details) {
        this.details = details;
    }

    public void setSteps(List<ProgramReportStep> steps) {
        this.steps = steps;
    }

    public void setPrograms(List<ProgramReport> programs) {
        this.programs = programs;
    }
}
