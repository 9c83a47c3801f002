/*
 * Pairs a process's coating code pattern with its dynamic layers, for when a form needs layer
 * names before any coating exists.
 */
package com.dorsalin.sb2.service.details;

import java.util.List;

import lombok.Data;

@Data
public class CoatingFormLayers {
    private final String codePattern;
    private final List<CoatingForm.LayerThickness> dynamicLayers;

    public CoatingFormLayers(final String codePattern, final List<CoatingForm.LayerThickness> dynamicLayers) {
        this.codePattern = codePattern;
        this.dynamicLayers = dynamicLayers;
    }
}
