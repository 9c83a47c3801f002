package com.dorsalin.sb2.controllers.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MoveContainerRequest {

    /**
     * Container id. Primitive int, like position, so a missing property binds as 0.
     */
    private int container;
    /**
     * Target position id.
     */
    private int position;
}
