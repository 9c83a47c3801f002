/*
 * Persisted processing position on a line, with a caller-assigned integer id, a position type, the
 * container type it takes and lock and enable flags. The named entity graph lets queries load the
 * position type together with the position.
 */
package com.dorsalin.sb2.entity.device;

import com.dorsalin.sb2.entity.detail.Container;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "position")
@NamedEntityGraph(name = Position.GRAPH_WITH_TYPE, attributeNodes = @NamedAttributeNode("type"))
public class Position implements com.dorsalin.sb2.entity.Entity {
    /**
     * Name passed to repositories or queries that request the entity graph declared above.
     */
    public static final String GRAPH_WITH_TYPE = "Position.type";

    /**
     * The id is not generated, so the caller supplies it; enabled, humanLock and aoLockZone keep
     * their defaults of false, false and 0.
     */
    public static Position create(int id, int line, Container.Type containerType, PositionType type) {
        Position entity = new Position();
        entity.setId(id);
        entity.setLine(line);
        entity.setContainerType(containerType);
        entity.setType(type);
        return entity;
    }

    /**
     * Sets only the id; line is 0, type and containerType are null and the flags are false.
     */
    public static Position create(int id) {
        Position entity = new Position();
        entity.setId(id);
        return entity;
    }

    @Id
    @Getter
    private int id;

    @ManyToOne
    @JoinColumn(name="typeId")
    @Getter
    private PositionType type;

    @Getter
    private boolean enabled;

    @Getter
    private Container.Type containerType;

    @Getter
    private int line;

    /**
     * Boxed so a position without a rectifier can hold null, unlike the primitive fields beside
     * it.
     */
    @Getter
    private Integer rectifierNumber;

    @Getter
    private int aoLockZone;

    @Getter
    private boolean humanLock;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(PositionType type) {
        this.type = type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setContainerType(Container.Type containerType) {
        this.containerType = containerType;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public void setRectifierNumber(Integer rectifierNumber) {
        this.rectifierNumber = rectifierNumber;
    }

    public void setAoLockZone(int aoLockZone) {
        this.aoLockZone = aoLockZone;
    }

    public void setHumanLock(boolean humanLock) {
        this.humanLock = humanLock;
    }
}
