package com.dorsalin.sb2.service.positions;

import java.awt.geom.Rectangle2D;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.w3c.dom.Element;

/**
 * A template svg element imported into a schema, with the size taken from its viewBox.
 */
@Getter
@AllArgsConstructor
public class SchemaVisual {

    private final Element element;

    private final Rectangle2D.Float size;
}
