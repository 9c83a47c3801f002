/*
 * Flattens a coating and its optional process into plain values for display, together with how
 * many details use the coating.
 */
package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.process.Process;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A coating as a list row or select option. The process fields are null for a coating without a
 * process.
 */
@Getter
@ToString
@EqualsAndHashCode
public class CoatingListItem {

    private final int id;
    private final String code;
    private final List<Integer> thicknesses;
    private final Integer processId;
    private final String processCode;
    private final String processName;
    private final int detailCount;

    public CoatingListItem(Coating coating) {
        // Used where no detail count is wanted, so the count reads as 0.
        this(coating, 0);
    }

    public CoatingListItem(Coating coating, int detailCount) {
        id = coating.getId();
        code = coating.getCode();
        thicknesses = coating.getThicknesses();
        Process process = coating.getProcess();
        // All three process fields follow the same null check, so they are either all set or all
        // null.
        processId = process == null ? null : process.getId();
        processCode = process == null ? null : process.getCode();
        processName = process == null ? null : process.getName();
        this.detailCount = detailCount;
    }
}
