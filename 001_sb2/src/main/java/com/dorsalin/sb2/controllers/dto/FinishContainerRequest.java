/*
 * Request body naming a container to finish and whether finishing is forced.
 */
package com.dorsalin.sb2.controllers.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FinishContainerRequest {

    private int container;
    private boolean forced;
}
