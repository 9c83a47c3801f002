/*
 * Common type for scheme update events. Jackson writes a _type property and reads it back to
 * choose the concrete class.
 */
package com.dorsalin.sb2.message;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type")
@JsonSubTypes({
        // These tag names are the values seen in the JSON, so any reader that matches on _type
        // relies on them.
        @JsonSubTypes.Type(value = UpdateContainerMessage.class, name = "C"),
        @JsonSubTypes.Type(value = UpdatePositionMessage.class, name = "P"),
        @JsonSubTypes.Type(value = UpdateTransportMessage.class, name = "T")
})
public interface UpdateSchemeMessage {
}
