/*
 * Mutable state of one scheme position, sent under type tag P.
 */
package com.dorsalin.sb2.message;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class UpdatePositionMessage implements UpdateSchemeMessage {

    private int id;

    private boolean active;

    private boolean enabled;

    private Boolean locked;

    private long timeNow;

    private Integer timeLeft;

    /**
     * Marks the position as both active and enabled and copies the time values as given. Locked
     * stays null, so the message makes no statement about locking.
     */
    public static UpdatePositionMessage create(int id, long timeNow, Integer timeLeft) {
        UpdatePositionMessage upm = new UpdatePositionMessage();
        upm.setId(id);
        upm.setActive(true);
        upm.setEnabled(true);
        upm.setTimeNow(timeNow);
        upm.setTimeLeft(timeLeft);
        return upm;
    }
}
