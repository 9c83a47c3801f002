/*
 * Bean-validated input for creating or editing a transport; the copying constructor fills it from
 * a stored transport for the edit page.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.support.validation.ValidPosition;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TransportForm {
    @NotNull
    private Transport.Type type;
    /**
     * The number must be present and greater than zero.
     */
    @NotNull
    @Positive
    private Integer number;
    /**
     * A primitive, so a request without this field binds it as false.
     */
    private boolean enabled;
    /**
     * Position ids of the transport's range ends.
     */
    @ValidPosition
    private Integer min;
    @ValidPosition
    private Integer max;

    /**
     * min and max take the stored transport's range-end position ids.
     */
    public TransportForm(Transport transport) {
        type = transport.getType();
        number = transport.getNumber();
        enabled = transport.isEnabled();
        min = transport.getMinPosition();
        max = transport.getMaxPosition();
    }
}
