/*
 * Join row recording how many of one detail sit in one container. The key is the pair of container
 * and detail, so each detail appears at most once per container and quantities must be summed
 * rather than added as new rows.
 */
package com.dorsalin.sb2.entity.detail;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "container_detail")
@IdClass(ContainerDetail.ID.class)
public class ContainerDetail {
    @Data
    public static class ID implements Serializable {
        private static final long serialVersionUID = 1L;
        @EqualsAndHashCode.Include
        private Container container;
        @EqualsAndHashCode.Include
        private Integer detail;
    }

    /**
     * Hidden from JSON so serializing a container's details does not loop back into the container.
     */
    @Id
    @ManyToOne
    @JoinColumn(name = "containerId")
    @JsonIgnore
    @Getter
    private Container container;

    @Id
    @ManyToOne
    @JoinColumn(name = "detailId")
    @Getter @Setter
    private Detail detail;

    @Getter @Setter
    private int amount;

    @JsonIgnore
    public void setContainer(Container container) {
        this.container = container;
    }
}
