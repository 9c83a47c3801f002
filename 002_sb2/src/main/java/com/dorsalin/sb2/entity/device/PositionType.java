/*
 * Persisted kind of position holding a name, a maximum current, a visual template name, a short
 * title and a coating code. It is shared by Position and CurrentDensity through their typeId
 * columns.
 */
package com.dorsalin.sb2.entity.device;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;

@Entity
@Table(name = "position_type")
public class PositionType extends GeneratedIdEntity {
    /**
     * Leaves shortTitle and coatingCode null; maxCurrent may also be null since it is boxed.
     */
    public static PositionType create(String name, Float maxCurrent, String visualTemplate) {
        PositionType instance = new PositionType();
        instance.setName(name);
        instance.setMaxCurrent(maxCurrent);
        instance.setVisualTemplate(visualTemplate);
        return instance;
    }

    @Getter
    private String name;

    @Getter
    private Float maxCurrent;

    @Getter
    private String visualTemplate;

    @Getter
    private String shortTitle;

    /**
     * A plain string, not a reference to the Coating entity, so no foreign key ties it to an
     * existing coating.
     */
    @Getter
    private String coatingCode;

    public void setName(String name) {
        this.name = name;
    }

    public void setMaxCurrent(Float maxCurrent) {
        this.maxCurrent = maxCurrent;
    }

    public void setVisualTemplate(String visualTemplate) {
        this.visualTemplate = visualTemplate;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public void setCoatingCode(String coatingCode) {
        this.coatingCode = coatingCode;
    }
}
