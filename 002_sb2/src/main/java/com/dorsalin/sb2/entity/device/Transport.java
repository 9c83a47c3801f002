/*
 * Persisted transport unit of a given type, with a number, an enabled flag and a current position
 * inside a minimum and maximum position range. Instances are built through create, and
 * @DynamicUpdate writes only changed columns.
 */
package com.dorsalin.sb2.entity.device;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "transport")
public class Transport extends GeneratedIdEntity {
    public enum Type {
        UNKNOWN,
        AO,
        TRANSFER;

        /**
         * Drops the UNKNOWN placeholder, giving [AO, TRANSFER].
         */
        public static List<Type> effectiveValues() {
            return Arrays.stream(Type.values()).filter(t -> t != UNKNOWN)
                    .toList();
        }
    }

    /**
     * Sets only the type; number, the position fields stay null and enabled is false.
     */
    public static Transport create(Type type) {
        Transport entity = new Transport();
        entity.setType(type);
        return entity;
    }

    @Getter
    private Integer number;

    @Getter
    private Type type;

    @Getter
    private boolean enabled;

    @Getter
    private Integer minPosition;

    @Getter
    private Integer maxPosition;

    @Getter
    private Integer position;

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMinPosition(Integer minPosition) {
        this.minPosition = minPosition;
    }

    public void setMaxPosition(Integer maxPosition) {
        this.maxPosition = maxPosition;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     * Protected so code in other packages builds transports through create, while JPA still finds
     * the no-argument constructor it requires.
     */
    protected Transport() {}
}
