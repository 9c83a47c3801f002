/*
 * Persisted carrier that groups details for processing, with a type, a lifecycle state,
 * timestamps, an owner and a current position. Its detail rows live in ContainerDetail, which owns
 * the foreign key, so the list here is only the inverse side. @DynamicUpdate makes Hibernate write
 * only the changed columns on update.
 */
package com.dorsalin.sb2.entity.detail;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsalin.sb2.entity.GeneratedIdEntity;
import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.device.Position;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.Getter;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "container")
public class Container extends GeneratedIdEntity {
    public enum Type {
        NOT_DEFINED,
        SUSPENSION,
        CYLINDER;

        /**
         * Drops the NOT_DEFINED placeholder, giving [SUSPENSION, CYLINDER] in declaration order.
         */
        public static List<Type> effectiveValues() {
            return Arrays.stream(Type.values())
                    .filter(t -> t != NOT_DEFINED).toList();
        }
    }
    /**
     * Stored by ordinal like Type, so reordering constants changes the meaning of saved rows.
     */
    public enum State {
        EMPTY,
        PLANNED,
        LOADING,
        PROCESSING,
        WAITING,
        UNLOADING,
        FINISHED,
        BLOCKED;

        public static List<State> plannedStates() {
            return List.of(PLANNED);
        }

        /**
         * Covers the states between planning and completion; EMPTY, PLANNED and FINISHED are left
         * out.
         */
        public static List<State> onlineStates() {
            return List.of(LOADING, PROCESSING, WAITING, UNLOADING, BLOCKED);
        }
    }

    /**
     * Creates the list on first call, so callers never get null; the returned list is the field
     * itself, and each ContainerDetail added to it must also have its container set, because the
     * detail side owns the join column.
     */
    public List<ContainerDetail> getDetails() {
        if (details == null) details = new ArrayList<>();
        return details;
    }

    /**
     * Stamps the creation time with the current clock; sendDate, finishDate, position and both
     * areas stay null.
     */
    public static Container create(Type type, State state, User creator) {
        Container c = new Container();
        c.setType(type);
        c.setState(state);
        c.setOwner(creator);
        c.setCreateDate(new Date());
        return c;
    }

    @Getter
    private Type type;

    @Getter
    private State state;

    @Getter
    private Date createDate;

    @Getter
    private Date sendDate;

    @Getter
    private Date finishDate;

    /**
     * Owner, position and details are kept out of JSON in both directions, as their setters carry
     * the same annotation.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name="ownerId")
    @Getter
    private User owner;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name="positionId")
    @Getter
    private Position position;

    @Getter
    private Float detailsArea;

    @Getter
    private Float selfArea;

    /**
     * CascadeType.ALL persists, merges and removes detail rows together with the container.
     */
    @JsonIgnore
    @OneToMany(mappedBy="container", cascade = CascadeType.ALL)
    private List<ContainerDetail> details;

    public void setType(Type type) {
        this.type = type;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    @JsonIgnore
    public void setOwner(User owner) {
        this.owner = owner;
    }

    @JsonIgnore
    public void setPosition(Position position) {
        this.position = position;
    }

    public void setDetailsArea(Float detailsArea) {
        this.detailsArea = detailsArea;
    }

    public void setSelfArea(Float selfArea) {
        this.selfArea = selfArea;
    }

    @JsonIgnore
    public void setDetails(List<ContainerDetail> details) {
        this.details = details;
    }
}
