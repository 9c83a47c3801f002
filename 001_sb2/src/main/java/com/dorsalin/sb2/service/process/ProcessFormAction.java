/*
 * Form-side copy of one process action, checked by bean validation, including cross-field rules
 * that the minimum duration and the minimum current density do not exceed their maxima. The entity
 * constructor stores related entities by id and snaps the runoff time to the suspension take delay
 * factor. A no-arg instance keeps id -1 and reports itself as a phantom, meaning it was not built
 * from an entity.
 */
package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.entity.GeneratedIdEntity;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.support.validation.OneLessOrEqualToOther;
import com.dorsalin.sb2.support.validation.ProcessPositionType;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.Collection;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

@Data
@NoArgsConstructor
@OneLessOrEqualToOther.List({
        @OneLessOrEqualToOther(left = "minDuration", right = "maxDuration",
                message = "{processAction.error.maxDurationIsLessThenMinDuration}"),
        @OneLessOrEqualToOther(left = "minCurrentDensity", right = "maxCurrentDensity",
                message = "{processAction.error.maxCurrentDensityIsLessThenMinCurrentDensity}")
})
public class ProcessFormAction {

    private static final int PHANTOM_ID = -1;
    // -1 marks an action not loaded from an entity; isPhantom tests for it.
    private int id = PHANTOM_ID;
    @Positive
    private int order;
    @ProcessPositionType
    @NotNull
    private Integer positionType;
    // The constructor leaves this and rectifierProfileEntity null; only the matching ids are
    // filled from the entity.
    private PositionType positionTypeEntity;
    private Integer rectifierProfile;
    private RectifierProfile rectifierProfileEntity;
    @PositiveOrZero
    private Float minCurrentDensity;
    @PositiveOrZero
    private Float maxCurrentDensity;
    @PositiveOrZero
    private Integer minDuration;
    @PositiveOrZero
    private Integer maxDuration;
    @PositiveOrZero
    private int runoffTime;
    private boolean dynamic;

    public ProcessFormAction(ProcessAction action, int suspensionTakeDelayFactor) {
        this.id = action.getId();
        this.order = action.getOrder();
        // A missing position type or rectifier profile on the entity becomes a null id.
        this.positionType = Optional.ofNullable(action.getPositionType()).map(GeneratedIdEntity::getId).orElse(null);
        this.rectifierProfile = Optional.ofNullable(action.getRectifierProfile()).map(GeneratedIdEntity::getId).orElse(null);
        this.minCurrentDensity = action.getMinCurrentDensity();
        this.maxCurrentDensity = action.getMaxCurrentDensity();
        this.minDuration = action.getMinDuration();
        this.maxDuration = action.getMaxDuration();
        this.runoffTime = action.getRunoffTime();
        // round the runoff time up to a multiple of the take delay factor, at most 9 times the factor
        if (runoffTime > 0 && suspensionTakeDelayFactor > 0) {
            // Example: runoff 25 with factor 10 gives ceil(2.5)=3, so 30; runoff 150 with factor
            // 10 gives 15, capped to 9, so 90. Zero runoff or a non-positive factor keeps the
            // stored value.
            var factorCorrected = (int) Math.min(9, Math.ceil(runoffTime / (double) suspensionTakeDelayFactor));
            runoffTime = suspensionTakeDelayFactor * factorCorrected;
        }
        this.dynamic = action.isDynamicLayer();
    }

    public boolean isPhantom() {
        return getId() == PHANTOM_ID;
    }

    // Finds the option whose id equals the selected position type and returns its hasMaxCurrent
    // flag; it returns false when options or positionType is null or when no option matches.
    public boolean isPositionTypeWithMaxCurrent(Collection<PositionTypeOption> options) {
        return options != null &&
                positionType != null &&
                options.stream()
                       .filter(t -> t.id == positionType)
                       .findFirst()
                       .map(t -> t.hasMaxCurrent)
                       .orElse(false);
    }

    @Value
    public static class PositionTypeOption {
        int id;
        String name;
        boolean hasMaxCurrent;
        boolean selectable;
    }

}
