/*
 * JPA entity for a named process whose ordered ProcessAction rows are loaded through the process
 * link on the action side. It derives the dynamic-layer subset of those actions by asking each
 * action's isDynamicLayer. The constructor is protected, so the static factory is how a new
 * process is made, and it never leaves the container type null.
 */
package com.dorsalin.sb2.entity.process;

import com.dorsalin.sb2.entity.GeneratedIdEntity;
import com.dorsalin.sb2.entity.detail.Container;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.List;

@Entity
@Table(name = "process")
public class Process extends GeneratedIdEntity {

    /**
     * Only name and container type are set here; code stays null and deleted stays false until
     * their setters are called.
     */
    public static Process create(String name) {
        Process entity = new Process();
        entity.setName(name);
        entity.setContainerType(Container.Type.NOT_DEFINED);
        return entity;
    }

    /**
     * A null action list and an empty one both give 0.
     */
    public int getDynamicLayersCount() {
        if (this.getActions() == null) {
            return 0;
        }
        return (int) this.getActions().stream().filter(a -> a.isDynamicLayer()).count();
    }

    /**
     * Unlike the count, a null action list gives null rather than an empty list, so callers must
     * check for null. The result keeps the order-column sort and, as produced by Stream.toList,
     * cannot be modified.
     */
    public List<ProcessAction> getDynamicLayerActions() {
        if (this.getActions() == null) {
            return null;
        }
        return this.getActions().stream().filter(a -> a.isDynamicLayer()).toList();
    }

    // fields

    private String code;
    private String name;
    private Container.Type containerType;
    private boolean deleted;

    @OrderBy("order")
    @OneToMany(mappedBy = "process")
    private List<ProcessAction> actions;

    // ctor

    protected Process() {
    }

    // properties

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Container.Type getContainerType() {
        return containerType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public List<ProcessAction> getActions() {
        return actions;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContainerType(Container.Type containerType) {
        this.containerType = containerType;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setActions(List<ProcessAction> actions) {
        this.actions = actions;
    }
}
