/*
 * Mutable state of one transport, sent under type tag T. The fields are public and also have
 * Lombok accessors. Two factories build the usual cases.
 */
package com.dorsalin.sb2.message;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateTransportMessage implements UpdateSchemeMessage {

    public static enum State {
        DISABLED, STOPPED, TAKING, PUTTING, MOVING
    }

    public int id;

    public State state;

    public Integer position;

    public Integer targetPosition;

    /**
     * Sets id, state and position, and leaves targetPosition null.
     */
    public static UpdateTransportMessage create(int id,
                                                State state,
                                                Integer position) {
        UpdateTransportMessage m = new UpdateTransportMessage();
        m.setId(id);
        m.setState(state);
        m.setPosition(position);
        return m;
    }

    /**
     * Builds a moving transport with state fixed to MOVING plus a destination. Overloads are
     * resolved by the second argument, so create(1, 3, 5) means a move from position 3 to position
     * 5.
     */
    public static UpdateTransportMessage create(int id,
                                                Integer position,
                                                Integer targetPosition) {
        UpdateTransportMessage m = create(id,
                                          State.MOVING,
                                          position);
        m.setTargetPosition(targetPosition);
        return m;
    }
}
