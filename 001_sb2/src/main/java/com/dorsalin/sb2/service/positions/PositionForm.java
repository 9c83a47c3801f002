/*
 * Form-backing bean for creating or editing a position, with Bean Validation limits on its fields;
 * Lombok generates the accessors and the no-argument constructor used for binding.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PositionForm {
    @Positive
    private int id;
    @Positive
    private int line = 1;
    @NotNull
    private Container.Type containerType;
    @NotNull
    private PositionTypeForm type;
    @NotNull
    private boolean enabled;
    @Positive
    private Integer rectifierNumber;
    @PositiveOrZero
    private int aoLockZone;

    /**
     * Copies an existing position into the form for editing, wrapping its type in a
     * PositionTypeForm.
     */
    public PositionForm(Position position) {
        id = position.getId();
        line = position.getLine();
        containerType = position.getContainerType();
        enabled = position.isEnabled();
        type = new PositionTypeForm(position.getType());
        rectifierNumber = position.getRectifierNumber();
        aoLockZone = position.getAoLockZone();
    }
}
