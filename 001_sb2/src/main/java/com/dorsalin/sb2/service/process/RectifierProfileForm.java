/*
 * Form object for a rectifier profile whose checks are split into groups by profile type: name and
 * type are in the default group, the program number is in ValidateTypeBuiltIn, and the
 * interval/value points are in ValidateTimePoints. A form built from an entity pairs its interval
 * and value lists index by index and flags the cycled step. removeNullPoints cleans the form
 * before validation.
 */
package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.entity.process.RectifierProfile;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RectifierProfileForm {

    /**
     * Marker groups passed to the validator; a constraint in a group is checked only when that
     * group is requested.
     */
    public interface ValidateTypeBuiltIn {}

    public interface ValidateTimePoints {}

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TimePoint {

        @NotNull(groups = ValidateTimePoints.class)
        @PositiveOrZero(groups = ValidateTimePoints.class)
        private Integer interval;

        @NotNull(groups = ValidateTimePoints.class)
        @Min(value = -1000, groups = ValidateTimePoints.class)
        @Max(value = 1000, groups = ValidateTimePoints.class)
        private Float value;

        /**
         * Marks the point whose index the service stores as the profile's cycled step.
         */
        private boolean cycle;
    }

    @NotBlank
    private String name;

    @NotNull
    private RectifierProfile.Type type;

    @NotNull(groups = ValidateTypeBuiltIn.class)
    @Min(value = 1, groups = ValidateTypeBuiltIn.class)
    private Integer programNumber;

    /**
     * The list is final, so binding fills it rather than replacing it, and the constructor
     * collects into it as well.
     */
    @Valid
    @NotEmpty(groups = ValidateTimePoints.class)
    private final List<TimePoint> timePoints = new ArrayList<>();

    /**
     * Points are loaded only when both entity lists are non-null. Unequal interval and value
     * counts, or a cycled step past the last point, throw IllegalStateException; for example, with
     * 3 points a cycled step of 3 fails and a step of 2 flags the last point.
     */
    public RectifierProfileForm(RectifierProfile profile) {
        this.type = profile.getType();
        this.name = profile.getName();
        this.programNumber = profile.getProgramNumber();
        if (profile.getTimeIntervals() != null && profile.getValues() != null) {
            if (profile.getTimeIntervals().size() != profile.getValues().size()) {
                throw new IllegalStateException("Profile is invalid - intervals count does not respond to values count");
            }
            IntStream.range(0, profile.getTimeIntervals().size())
                .mapToObj(index -> {
                    Integer interval = profile.getTimeIntervals().get(index);
                    Float value = profile.getValues().get(index);
                    return new TimePoint(interval, value, false);
                }).collect(Collectors.toCollection(() -> timePoints));
            if (profile.getCycledStep() != null) {
                if (profile.getCycledStep() >= timePoints.size()) {
                    throw new IllegalStateException("Profile is invalid - cycle index is out of bounds");
                }
                timePoints.get(profile.getCycledStep()).setCycle(true);
            }
        }
    }

    /**
     * Drops null rows and rows where both fields are null; a row with only one field set is kept,
     * so validation reports it.
     */
    public void removeNullPoints() {
        timePoints.removeIf(t -> t == null || t.getInterval() == null && t.getValue() == null);
    }
}
