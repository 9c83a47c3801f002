/*
 * Turns a named SVG template, stored as a content block, into a SchemaVisual whose size comes from
 * the template's viewBox and whose element is imported through the caller's schema. Parsed
 * templates are kept in a per-loader map keyed by template name and never evicted, so a template
 * is read from the repository once per loader instance. Any problem, whether a blank name, an
 * unknown name or an unusable viewBox, ends in an IllegalStateException.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.repository.ContentBlockRepository;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class SchemaVisualLoader {

    private final ContentBlockRepository contentBlockRepository;

    private final Map<String, SchemaXml> contentBlockCache = new HashMap<>();

    private SchemaXml loadContentBlockSvg(String templateName) {
        return contentBlockCache.computeIfAbsent(templateName, name -> {
            // When the block is missing this throws inside computeIfAbsent, so nothing is cached
            // for that name and a later call queries the repository again.
            var cb = contentBlockRepository.findById(name).orElseThrow(() -> new IllegalStateException("No visual template svg for position type '" + name + "'"));
            return SchemaXml.parseSvg(cb.getCode(), cb.getBody());
        });
    }

    public SchemaVisual load(SchemaXml schema, String templateName) {
        if (templateName == null || templateName.isBlank()) {
            throw new IllegalStateException("No visual template svg");
        } else {
            Element svg = loadContentBlockSvg(templateName).getDocumentElement();
            var svgViewBox = svg.getAttribute("viewBox");
            // Only four non-negative integers separated by whitespace match, so decimals or a
            // negative min-x fail; for "0 0 800 600" width is 800 and height 600.
            var svgViewBoxPattern = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+) *$").matcher(svgViewBox);
            if (svgViewBoxPattern.matches()) {
                var svgWidth = Integer.parseInt(svgViewBoxPattern.group(3));
                var svgHeight = Integer.parseInt(svgViewBoxPattern.group(4));
                // The min-x and min-y groups are ignored, so the resulting size always starts at
                // the origin.
                if (svgWidth > 0 && svgHeight > 0) {
                    var element = schema.importElement(svg);
                    var size = new Rectangle2D.Float(0, 0, svgWidth, svgHeight);
                    return new SchemaVisual(element, size);
                }
            }
            // Reached both when the pattern does not match and when width or height is zero.
            throw new IllegalStateException("Visual template svg for position type '" + templateName + "' has no valid viewBox attribute");
        }
    }

    public SchemaVisualLoader(final ContentBlockRepository contentBlockRepository) {
        this.contentBlockRepository = contentBlockRepository;
    }

}
