/*
 * Root node of a container's process graph: it adds a container id and a start date to the fields
 * inherited from the node class.
 */
package com.dorsalin.sb2.entity.program;

import java.util.Date;

public class ContainerProcessGraph extends ContainerProcessGraphNode {

    // fields

    private int containerId;

    private Date startDate;


    // properties

    public int getContainerId() {
        return containerId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
