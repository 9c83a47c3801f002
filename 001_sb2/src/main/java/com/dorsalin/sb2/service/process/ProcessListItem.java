/*
 * Immutable process summary for lists and pickers, built from a process entity plus an action
 * count; Lombok gives value equality over all six fields.
 */
package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.entity.detail.Container;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A process row in lists and process pickers, with the number of its actions.
 */
@Getter
@ToString
@EqualsAndHashCode
public class ProcessListItem {

    private final int id;
    private final String code;
    private final String name;
    private final Container.Type containerType;
    private final boolean deleted;
    /**
     * Taken as given by the caller, not counted from the process.
     */
    private final int actionsCount;

    public ProcessListItem(com.dorsalin.sb2.entity.process.Process process, int actionsCount) {
        this.id = process.getId();
        this.code = process.getCode();
        this.name = process.getName();
        this.containerType = process.getContainerType();
        this.deleted = process.isDeleted();
        this.actionsCount = actionsCount;
    }
}
