/*
 * Form object for creating and editing a position type. The constructor copies the scalar
 * attributes from a PositionType entity and leaves both current-density lists empty; the service
 * or form binding fills them. Before saving, removeInvalidCurrentDensity drops density rows
 * lacking a usable number, and getShortTitleOrNull normalises the short title.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.device.CurrentDensity;
import com.dorsalin.sb2.entity.device.PositionType;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PositionTypeForm {

    private int id;

    @NotBlank
    private String name;

    private String shortTitle;

    private String coatingCode;

    private Float maxCurrent;

    @NotBlank
    private String visualTemplate;

    /**
     * The lists are final and never replaced, so Lombok generates no setter for them; callers add
     * rows through the getter.
     */
    private final List<CurrentDensityForm> suspensionCurrentDensity = new ArrayList<>();

    private final List<CurrentDensityForm> cylinderCurrentDensity = new ArrayList<>();

    /**
     * Densities are not copied here; callers that need them add them to the lists afterwards.
     */
    public PositionTypeForm(PositionType entity) {
        this.id = entity.getId();
        this.name = entity.getName();
        this.shortTitle = entity.getShortTitle();
        this.coatingCode = entity.getCoatingCode();
        this.maxCurrent = entity.getMaxCurrent();
        this.visualTemplate = entity.getVisualTemplate();
    }

    /**
     * A row is removed when value or speed is null, infinite or NaN, e.g. value 2.5 with speed
     * null is dropped.
     */
    public void removeInvalidCurrentDensity() {
        suspensionCurrentDensity.removeIf(
                t -> t.value == null
                        || t.value.isInfinite() || t.value.isNaN()
                        || t.speed == null
                        || t.speed.isInfinite() || t.speed.isNaN()
        );
        cylinderCurrentDensity.removeIf(
                t -> t.value == null
                        || t.value.isInfinite() || t.value.isNaN()
                        || t.speed == null
                        || t.speed.isInfinite() || t.speed.isNaN()
        );
    }

    /**
     * Blank or whitespace-only input returns null so no empty title is stored; otherwise it is
     * trimmed, e.g. " A1 " becomes "A1".
     */
    public String getShortTitleOrNull() {
        if (shortTitle == null || shortTitle.isBlank()) {
            return null;
        }
        return shortTitle.trim();
    }

    @Data
    @NoArgsConstructor
    public static class CurrentDensityForm {

        private int id;
        private Float value;
        private Float speed;

        public CurrentDensityForm(CurrentDensity currentDensity) {
            this.id = currentDensity.getId();
            this.value = currentDensity.getValue();
            // speed carries the entity's layer growth speed.
            this.speed = currentDensity.getLayerGrowthSpeed();
        }

    }

}
