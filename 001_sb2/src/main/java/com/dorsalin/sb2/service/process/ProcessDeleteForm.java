/*
 * Delete-confirmation form for a process: it carries the inherited process fields plus a list
 * pairing each coating with a detail count. The list starts empty and is filled by the caller.
 */
package com.dorsalin.sb2.service.process;

import com.dorsalin.sb2.entity.detail.Coating;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ProcessDeleteForm extends ProcessForm {

    private List<CoatingInfo> processCoatings = new ArrayList<>();

    public ProcessDeleteForm(com.dorsalin.sb2.entity.process.Process process) {
        super(process);
    }

    @Data
    public static class CoatingInfo {
        private final Coating coating;
        private final long details;

        public CoatingInfo(Coating coating, long details) {
            this.coating = coating;
            this.details = details;
        }
    }

}
