/*
 * Binds the editable fields of a detail, with the coatings chosen for it, for the detail form. The
 * entity constructor copies the stored values and turns each stored coating into a CoatingData of
 * id and code. Only the code is validated as required.
 */
package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Detail;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DetailForm {

    /**
     * A coating chosen for the detail. An id of -1 marks a new coating given only by its code.
     * The fields are package-private because DetailServiceImpl reads them directly.
     */
    @Data
    @NoArgsConstructor
    public static class CoatingData {
        int id;
        String code;
    }

    /**
     * Builds the id and code pair that both this form and DetailListItem use for a stored coating.
     */
    public static CoatingData newCoatingData(Coating coating) {
        var data = new CoatingData();
        data.id = coating.getId();
        data.code = coating.getCode();
        return data;
    }

    @NotBlank
    private String code;
    private String name;
    private String material;
    private Float area;
    private Float weight;
    private Float length;
    private Float width;
    private Float height;
    private Float diameter;
    private String info;

    private final List<CoatingData> coatings = new ArrayList<>();

    public DetailForm(Detail detail) {
        code = detail.getCode();
        name = detail.getName();
        material = detail.getMaterial();
        area = detail.getArea();
        weight = detail.getWeight();
        length = detail.getLength();
        width = detail.getWidth();
        height = detail.getHeight();
        diameter = detail.getDiameter();
        info = detail.getInfo();
        // Keeps the order in which the entity returns its coatings.
        detail.getCoatings().stream().map(DetailForm::newCoatingData).forEach(coatings::add);
    }
}
