package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.support.validation.ValidPosition;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Form of an empty container: its type and the position it stands on, if any.
 */
@Data
@NoArgsConstructor
public class EmptyContainerForm {
    @NotNull
    private Container.Type type;
    @Positive
    @ValidPosition
    private Integer position;

    public EmptyContainerForm(Container container) {
        type = container.getType();
        position = container.getPosition() == null ? null : container.getPosition().getId();
    }
}
