/*
 * Mutable snapshot of one container's state, serialized under type tag C of UpdateSchemeMessage.
 * The int fields are always written. The boxed fields can hold null to mark a value that is absent
 * or unknown.
 */
package com.dorsalin.sb2.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.program.Program;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateContainerMessage implements UpdateSchemeMessage {

    private int id;
    private int number;
    private String owner;
    private Container.State state;
    private Integer position;

    private Integer transport;
    private Long startProgramTime;
    private Long currentTime;
    private Long finishProgramTime;
    private Long overexposureTime;
    private Integer finishProgramPosition;
    private Integer paIndex;
    private Integer processActions;
    private Integer lastProgramId;
    private Program.State lastProgramState;
    private Program.Type lastProgramType;

    /**
     * Only this field is dropped from the JSON when it is null; the other null fields are still
     * written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private int[] pendingPath;
}
