package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.support.FormatTool;

import lombok.Value;

/**
 * A position in a select list: value is the position id, label the id followed by the first line
 * of the type name.
 */
@Value
public class PositionSelectOption {
    int value;
    String label;

    public PositionSelectOption(Position position) {
        this.value = position.getId();
        this.label = position.getType() == null
                ? String.valueOf(position.getId())
                : position.getId() + " " + FormatTool.getFirstLine(position.getType().getName());
    }
}
