/*
 * Carries one selectable process step: its action index and order, position titles, and highlight
 * and current flags set after construction.
 */
package com.dorsalin.sb2.service.queue;

import lombok.Data;

@Data
public class ProgramStepSelectOption {
    private final int paIndex;
    private final int order;
    private final String positionTitle;
    private final String positionShortTitle;
    private boolean highlight;
    private boolean current;
}
