/*
 * Copies a detail's identifying and size values into an immutable row for lists and searches. The
 * two shared functions let a caller choose per query whether each row also carries its coatings.
 * Leaving them out means the coatings collection is never touched for that row.
 */
package com.dorsalin.sb2.service.details;

import com.dorsalin.sb2.entity.detail.Detail;

import java.util.List;
import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A detail as a row of the lists and searches.
 */
@Getter
@ToString
@EqualsAndHashCode
public class DetailListItem {

    /**
     * Passed to mappings such as page conversions; it builds rows whose coatings are read from the
     * detail.
     */
    public static final Function<Detail, DetailListItem> CREATE_WITH_COATINGS = DetailListItem::new;
    /**
     * Leaves coatings null and never calls getCoatings, for lists that do not show them.
     */
    public static final Function<Detail, DetailListItem> CREATE_WITHOUT_COATINGS = d -> new DetailListItem(d, false);

    private final int id;
    private final String code;
    private final String name;
    private final String material;
    private final Float area;
    private final Float weight;
    private final Float length;
    private final Float width;
    private final Float height;
    private final Float diameter;
    /**
     * Null when the row was built without coatings, so they are not loaded.
     */
    private final List<DetailForm.CoatingData> coatings;

    public DetailListItem(Detail detail) {
        this(detail, true);
    }

    /**
     * Private, so callers choose between the two modes only through the public constructor or the
     * two functions.
     */
    private DetailListItem(Detail detail, boolean withCoatings) {
        id = detail.getId();
        code = detail.getCode();
        name = detail.getName();
        material = detail.getMaterial();
        area = detail.getArea();
        weight = detail.getWeight();
        length = detail.getLength();
        width = detail.getWidth();
        height = detail.getHeight();
        diameter = detail.getDiameter();
        // When built with coatings, the list is an unmodifiable copy made by toList, in the
        // detail's order.
        coatings = withCoatings
                ? detail.getCoatings().stream().map(DetailForm::newCoatingData).toList()
                : null;
    }
}
