/*
 * Backing form for creating and editing a coating, holding the coating code, the process id and
 * list item, a code pattern, and one LayerThickness per dynamic layer of the process. Building the
 * form from a Coating first fills layer names and coating codes from the process, then lays the
 * stored thickness values over them by index. populateThickness is the merge step: it copies only
 * non-null fields, so names and values from the two sources combine in one list.
 */
package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.service.process.ProcessListItem;
import com.dorsalin.sb2.support.CoatingCodePattern;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CoatingForm {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LayerThickness {
        private String position;
        private String coatingCode;

        @NotNull
        @Positive
        private Integer value;

        /**
         * Describes a layer from its position type; the value stays null for the user to fill.
         */
        public LayerThickness(PositionType type) {
            this.position = type.getName();
            this.coatingCode = type.getCoatingCode();
        }

        /**
         * Holds only a value, as when stored coating thicknesses are loaded.
         */
        public LayerThickness(Integer value) {
            this.value = value;
        }
    }

    @NotBlank
    private String code;

    private String codePattern;

    private Integer process;

    private ProcessListItem processValue;

    @Valid
    private final List<LayerThickness> thickness = new ArrayList<>();

    public CoatingForm(String code) {
        this.code = code;
    }

    public CoatingForm(Coating coating) {
        this.code = coating.getCode();
        if (coating.getProcess() != null) {
            this.process = coating.getProcess().getId();
            // Runs before thicknesses are applied, so the layer names already exist when the
            // stored values are merged onto them.
            populateForm(coating.getProcess());
        }
        if (coating.getThicknesses() != null) {
            // For example, a process with two dynamic layers and stored values [10, 20] gives two
            // named layers with values 10 and 20.
            populateThickness(coating.getThicknesses().stream().map(LayerThickness::new).toList());
        }
    }

    public void populateForm(com.dorsalin.sb2.entity.process.Process process) {
        if (process == null) {
            return;
        }
        this.processValue = new ProcessListItem(process,
                Optional.ofNullable(process.getActions()).map(List::size).orElse(0));
        populateThickness(process.getActions().stream()
                .filter(ProcessAction::isDynamicLayer)
                .map(t -> new LayerThickness(t.getPositionType())).toList());
        this.codePattern = CoatingCodePattern.create(process).getPattern();
    }

    private void populateThickness(List<LayerThickness> desiredThickness) {
        // Merges by index: with 2 form entries and 3 desired ones, the third is appended and the
        // first two get the desired non-null fields; with fewer desired entries, the extra form
        // entries stay unchanged.
        int thicknessCount = Math.max(thickness.size(), desiredThickness.size());
        for (int i = 0; i < thicknessCount; i++) {
            if (i >= thickness.size()) {
                // The appended entry is the desired object itself, so the copy below writes it
                // onto itself and changes nothing.
                thickness.add(desiredThickness.get(i));
            }

            if (i < desiredThickness.size()) {
                LayerThickness desiredValue = desiredThickness.get(i);
                LayerThickness formValue = thickness.get(i);
                // Only non-null fields overwrite, so a value-only entry keeps the existing
                // position name and a name-only entry keeps the existing value.
                if (desiredValue.getPosition() != null) {
                    formValue.setPosition(desiredValue.getPosition());
                }
                if (desiredValue.getValue() != null) {
                    formValue.setValue(desiredValue.getValue());
                }
                if (desiredValue.getCoatingCode() != null) {
                    formValue.setCoatingCode(desiredValue.getCoatingCode());
                }
            }
        }
    }
}
