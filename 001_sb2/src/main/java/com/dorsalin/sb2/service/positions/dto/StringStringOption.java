package com.dorsalin.sb2.service.positions.dto;

import lombok.Value;

/**
 * A value/label pair for a select list.
 */
@Value
public class StringStringOption {
    String value;
    String label;

    /**
     * An option without a label shows its value instead.
     */
    public StringStringOption withNotNullLabel() {
        return label != null ? this : new StringStringOption(value, value);
    }
}
