/*
 * Stores a current density value and a layer growth speed for one combination of position type and
 * container type.
 */
package com.dorsalin.sb2.entity.device;

import com.dorsalin.sb2.entity.GeneratedIdEntity;
import com.dorsalin.sb2.entity.detail.Container;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "current_density")
public class CurrentDensity extends GeneratedIdEntity {
    /**
     * The Float arguments are unboxed into primitive fields, so passing null for value or
     * layerGrowthSpeed throws NullPointerException.
     */
    public static CurrentDensity create(PositionType type, Container.Type containerType,
                                        Float value, Float layerGrowthSpeed) {
        CurrentDensity entity = new CurrentDensity();
        entity.setType(type);
        entity.setContainerType(containerType);
        entity.setValue(value);
        entity.setLayerGrowthSpeed(layerGrowthSpeed);
        return entity;
    }

    @ManyToOne
    @JoinColumn(name="typeId")
    @Getter @Setter
    private PositionType type;

    @Getter @Setter
    private Container.Type containerType;

    @Getter @Setter
    private float value;

    @Getter @Setter
    private float layerGrowthSpeed;


}
