/*
 * Declares coating operations: paged search, creation and update that report validation problems
 * through Spring Errors, lookup and deletion by id, attaching and detaching details, and listing
 * coatings per process. getDynamicLayerNames returns the code pattern and dynamic layers for a
 * process id.
 */
package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.entity.detail.Coating;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.validation.Errors;

public interface CoatingService {
    Page<CoatingListItem> list(String query, Pageable pageable);

    Coating create(CoatingForm form, Errors errors);

    CoatingForm edit(int id);

    void update(int id, CoatingForm form, Errors errors);

    void delete(int id);

    Coating findSure(int id);

    Page<DetailListItem> listDetails(int id, Pageable pageable);

    void addDetailToCoating(int coatingId, int detailId);

    void removeDetailFromCoating(int coatingId, int detailId);

    List<CoatingListItem> findAllCoatingForProcess(com.dorsalin.sb2.entity.process.Process process);

    CoatingFormLayers getDynamicLayerNames(int processId);
}
