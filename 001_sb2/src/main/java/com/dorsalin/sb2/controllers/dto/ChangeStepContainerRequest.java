package com.dorsalin.sb2.controllers.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChangeStepContainerRequest {

    private int container;
    /**
     * Index in the full action list of the process, as offered by listChangeContainerStepOptions.
     */
    private int paIndex;
}
