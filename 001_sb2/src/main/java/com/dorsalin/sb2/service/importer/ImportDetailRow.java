/*
 * Holds one detail row: its row number, the decision taken for it and the detail's values. Lombok
 * generates the accessors, and Jackson omits null fields when the row is written as JSON.
 */
package com.dorsalin.sb2.service.importer;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportDetailRow implements ImportRow {
    /**
     * Header labels. The export pairs its column writers with these, and their text matches its
     * header lines. The lowercase constants equal the property names below.
     */
    public static final String CODE_HEADER = "Обозначение ДСЕ";
    public static final String NAME_HEADER = "Наименование ДСЕ";
    public static final String NAME = "name";
    public static final String MATERIAL_HEADER = "Марка материала";
    public static final String MATERIAL = "material";
    public static final String LENGTH_HEADER = "длина";
    public static final String LENGTH = "length";
    public static final String WIDTH_HEADER = "ширина";
    public static final String WIDTH = "width";
    public static final String HEIGHT_HEADER = "высота";
    public static final String HEIGHT = "height";
    public static final String DIAMETER_HEADER = "Диаметр";
    public static final String DIAMETER = "diameter";
    public static final String AREA_HEADER = "Площадь покрываемой детали,м2";
    public static final String AREA = "area";
    public static final String COATING_HEADER = "Покрытие по чертежу";
    public static final String COATING = "coating";
    public static final String PROCESS_HEADER = "№ ТП";
    public static final String PROCESS = "process";

    /**
     * New rows start as IGNORE until a decision is set.
     */
    private ImportDecision decision = ImportDecision.IGNORE;

    /**
     * Row number. ImportFolder names each row's JSON file after it.
     */
    private int row;
    private int id;
    private String[] updateFields;
    private String code;
    private String name;
    private String material;
    private Float length;
    private Float width;
    private Float height;
    private Float diameter;
    private Float area;
    private String coating;
    private String process;

    /**
     * Creates a row with the given number and every other field at its default.
     */
    public ImportDetailRow(int row) {
        super();
        this.row = row;
    }


}
