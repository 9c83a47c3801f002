/*
 * Immutable snapshot of a Position for display; the constructor copies its id, line, enabled flag,
 * container type, type, rectifier number and lock zone. All fields are final, so Lombok generates
 * getters, equals, hashCode and toString but no setters.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.PositionType;

import lombok.Data;

@Data
public class PositionView {

    private final int id;
    private final int line;
    private final boolean enabled;
    private final Container.Type containerType;
    /**
     * Keeps the PositionType entity reference itself, not a copy of its fields.
     */
    private final PositionType type;
    /**
     * Boxed, so a position without a rectifier number holds null.
     */
    private final Integer rectifierNumber;
    private final int aoLockZone;

    public PositionView(Position position) {
        this.id = position.getId();
        this.enabled = position.isEnabled();
        this.line = position.getLine();
        this.type = position.getType();
        this.containerType = position.getContainerType();
        this.rectifierNumber = position.getRectifierNumber();
        this.aoLockZone = position.getAoLockZone();
    }

}
