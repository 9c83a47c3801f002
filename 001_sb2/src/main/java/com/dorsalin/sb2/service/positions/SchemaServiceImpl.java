/*
 * Stores the line schema SVG in one content block and builds a new one from the positions and
 * transports. generateSvg first makes a visual for each position, its label and each transport,
 * and takes the largest widths and heights as one uniform cell size. It then gives each position a
 * column and row within its line, sizes the root svg from that grid, and appends position groups
 * before transport groups so transports paint over them. Every element is created or imported
 * through the one SchemaXml being built, and asString serialises it at the end.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.repository.ContentBlockRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.TransportRepository;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.support.FormatTool;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.w3c.dom.Element;

/**
 * The generated schema has one row per line (two rows when wrapLine is set, the second running
 * back under the first), positions in id order. Each position is a group with id "p" + position
 * id, each transport a group with id "t" + transport id; a transport stands at a position when it
 * has the same transform as that position's group, and draws above it.
 */
@Service
class SchemaServiceImpl implements SchemaService {
    /**
     * Spacing around and between cells, in SVG user units; with 3 columns and cellWidth 60 the
     * width is 10 + 3 * (60 + 10) = 220.
     */
    private static final float GAP = 10;
    /**
     * The four plain sizes are used only when no template block exists for a visual.
     */
    private static final float PLAIN_POSITION_WIDTH = 60;
    private static final float PLAIN_POSITION_HEIGHT = 80;
    private static final float PLAIN_TRANSPORT_WIDTH = 50;
    private static final float PLAIN_TRANSPORT_HEIGHT = 24;
    /**
     * Vertical step between text lines, also used for label height: lines * 14 + 6, so an id plus
     * two label lines gives 3 * 14 + 6 = 48.
     */
    private static final float TEXT_LINE_HEIGHT = 14;

    private final ContentBlockRepository contentBlockRepository;
    private final PositionRepository positionRepository;
    private final TransportRepository transportRepository;
    private final SystemPropertiesService systemPropertiesService;

    @Override
    @Transactional
    public String load() {
        // An absent block maps to null, which is what load promises while nothing has been saved.
        return contentBlockRepository.findById(ContentBlock.svgSchema).map(ContentBlock::getBody).orElse(null);
    }

    @Override
    @Transactional
    public void save(String svg) {
        // The existing block is reused, so only its body changes; a missing one is created with
        // type svg and title "Schema" in the same transaction.
        ContentBlock cb = contentBlockRepository.findById(ContentBlock.svgSchema).orElseGet(
                () -> ContentBlock.create(ContentBlock.svgSchema, ContentBlock.Type.svg, "Schema", null));
        cb.setBody(svg);
        contentBlockRepository.save(cb);
    }

    @Override
    @Transactional
    public String generateSvg() {
        SchemaXml schema = SchemaXml.createSvg();
        // A new loader per call, so templates edited since the last generation are read again.
        Visuals visuals = new Visuals(schema, new SchemaVisualLoader(contentBlockRepository));
        boolean wrapLine = systemPropertiesService.getProperties().isWrapLine();

        // Id order carries into each line's list, because groupingBy keeps encounter order, and so
        // fixes the left-to-right order in a row.
        List<Position> positions = positionRepository.findAllByOrderById();
        Map<Integer, SchemaVisual> positionVisuals = new HashMap<>();
        Map<Integer, SchemaVisual> labelVisuals = new HashMap<>();
        // The maxima start at 0, so with no positions the cell size stays 0.
        float cellWidth = 0;
        float positionHeight = 0;
        float labelHeight = 0;
        for (Position p : positions) {
            // A position type without a template gets a plain framed box; otherwise the template
            // name is prefixed to form the block code.
            String template = p.getType().getVisualTemplate();
            SchemaVisual pv = visuals.create(template == null ? null : ContentBlock.svgPtTemplatePrefix + template,
                    PLAIN_POSITION_WIDTH, PLAIN_POSITION_HEIGHT, true);
            List<String> lines = new ArrayList<>();
            lines.add(String.valueOf(p.getId()));
            // The label shows the position id on its first line, then each newline-separated part
            // of the type label.
            lines.addAll(Arrays.asList(FormatTool.getSchemaPositionLabel(p.getType()).split("\n")));
            SchemaVisual lv = visuals.create(ContentBlock.svgPtLabel,
                    PLAIN_POSITION_WIDTH, lines.size() * TEXT_LINE_HEIGHT + 6, false);
            visuals.addText(lv, lines);
            positionVisuals.put(p.getId(), pv);
            labelVisuals.put(p.getId(), lv);
            // Cells are as wide as the widest position or label visual, so all columns line up.
            cellWidth = Math.max(cellWidth, Math.max(pv.getSize().width, lv.getSize().width));
            positionHeight = Math.max(positionHeight, pv.getSize().height);
            labelHeight = Math.max(labelHeight, lv.getSize().height);
        }

        List<Transport> transports = transportRepository.findAllByOrderById();
        Map<Integer, SchemaVisual> transportVisuals = new HashMap<>();
        float transportHeight = 0;
        for (Transport t : transports) {
            // Any type other than AO uses the transfer block and the "TR" prefix.
            boolean ao = t.getType() == Transport.Type.AO;
            SchemaVisual tv = visuals.create(ao ? ContentBlock.svgAo : ContentBlock.svgTransfer,
                    PLAIN_TRANSPORT_WIDTH, PLAIN_TRANSPORT_HEIGHT, true);
            visuals.addText(tv, List.of((ao ? "AO" : "TR") + t.getNumber()));
            transportVisuals.put(t.getId(), tv);
            transportHeight = Math.max(transportHeight, tv.getSize().height);
        }

        // Cell of each position as {column, row}.
        Map<Integer, int[]> cells = new HashMap<>();
        // TreeMap puts lines in ascending line order, top to bottom.
        Map<Integer, List<Position>> lines = positions.stream()
                .collect(Collectors.groupingBy(Position::getLine, TreeMap::new, Collectors.toList()));
        int rows = 0;
        int columns = 0;
        for (List<Position> line : lines.values()) {
            // With wrapLine, 5 positions give (5 + 1) / 2 = 3 forward; index 3 goes to column 2 *
            // 3 - 1 - 3 = 2 and index 4 to column 1 on the next row, so the return row runs right
            // to left under the first.
            int firstRowSize = wrapLine ? (line.size() + 1) / 2 : line.size();
            for (int i = 0; i < line.size(); i++) {
                boolean back = i >= firstRowSize;
                cells.put(line.get(i).getId(), new int[] {back ? 2 * firstRowSize - 1 - i : i, back ? rows + 1 : rows});
            }
            // A second row is taken only when some position went back, so a one-position line uses
            // one row even with wrapLine.
            rows += line.size() > firstRowSize ? 2 : 1;
            // Only first-row sizes count, because the back row never holds more than the first.
            columns = Math.max(columns, firstRowSize);
        }

        // Each row stacks a transport band, the position band and the label band.
        float rowHeight = transportHeight + positionHeight + labelHeight;
        Element root = schema.getDocumentElement();
        float width = GAP + columns * (cellWidth + GAP);
        float height = GAP + rows * (rowHeight + GAP);
        // viewBox and size use the same numbers, so one unit is one pixel.
        root.setAttribute("viewBox", "0 0 " + width + " " + height);
        root.setAttribute("width", String.valueOf(width));
        root.setAttribute("height", String.valueOf(height));

        Map<Integer, String> translates = new HashMap<>();
        for (Position p : positions) {
            int[] cell = cells.get(p.getId());
            // The y offset skips the transport band, putting the group origin at the top of the
            // position band; cell {2,1} with cellWidth 60 and rowHeight 152 gives
            // translate(150,196).
            String translate = "translate(" + (GAP + cell[0] * (cellWidth + GAP)) + ","
                    + (GAP + cell[1] * (rowHeight + GAP) + transportHeight) + ")";
            translates.put(p.getId(), translate);
            Element group = schema.createElement("g");
            group.setAttribute("id", "p" + p.getId());
            group.setAttribute("class", "position");
            group.setAttribute("transform", translate);
            // Positions stand on the label row, labels below them.
            SchemaVisual pv = positionVisuals.get(p.getId());
            // Positions are centred horizontally and bottom-aligned to the tallest position, so
            // all meet the label row.
            group.appendChild(place(pv, (cellWidth - pv.getSize().width) / 2, positionHeight - pv.getSize().height));
            SchemaVisual lv = labelVisuals.get(p.getId());
            group.appendChild(place(lv, (cellWidth - lv.getSize().width) / 2, positionHeight));
            root.appendChild(group);
        }

        for (Transport t : transports) {
            // A transport with no current position is shown at the start of its range.
            Integer at = t.getPosition() != null ? t.getPosition() : t.getMinPosition();
            Element group = schema.createElement("g");
            group.setAttribute("id", "t" + t.getId());
            group.setAttribute("class", "transport");
            // When the position id is null or has no group, the transport falls back to the
            // top-left cell.
            group.setAttribute("transform", translates.getOrDefault(at, "translate(" + GAP + "," + (GAP + transportHeight) + ")"));
            SchemaVisual tv = transportVisuals.get(t.getId());
            // A negative y puts the transport just above the group origin, inside the transport
            // band.
            group.appendChild(place(tv, (cellWidth - tv.getSize().width) / 2, -tv.getSize().height));
            root.appendChild(group);
        }

        return schema.asString();
    }

    /**
     * Sets the visual's place and its size from the viewBox, which a template's own width and
     * height may differ from.
     */
    private static Element place(SchemaVisual visual, float x, float y) {
        // The visual's own element is changed and returned, so each visual can be placed once.
        Element element = visual.getElement();
        element.setAttribute("x", String.valueOf(x));
        element.setAttribute("y", String.valueOf(y));
        element.setAttribute("width", String.valueOf(visual.getSize().width));
        element.setAttribute("height", String.valueOf(visual.getSize().height));
        return element;
    }

    /**
     * Template visuals of one generation. A block that does not exist gives a plain svg of the
     * given size instead; a block that exists but is broken still throws.
     */
    private class Visuals {
        private final SchemaXml schema;
        private final SchemaVisualLoader loader;
        /**
         * Caches existsById per code, so a template shared by many positions is queried once per
         * generation.
         */
        private final Map<String, Boolean> blockExists = new HashMap<>();

        Visuals(SchemaXml schema, SchemaVisualLoader loader) {
            this.schema = schema;
            this.loader = loader;
        }

        SchemaVisual create(String code, float plainWidth, float plainHeight, boolean frame) {
            // A block that exists is loaded, and any load error is thrown rather than replaced by
            // a plain box.
            if (code != null && blockExists.computeIfAbsent(code, contentBlockRepository::existsById)) {
                return loader.load(schema, code);
            }
            Element svg = schema.createElement("svg");
            svg.setAttribute("viewBox", "0 0 " + plainWidth + " " + plainHeight);
            // Labels pass frame false and get no rectangle, only their text.
            if (frame) {
                Element rect = schema.createElement("rect");
                rect.setAttribute("width", String.valueOf(plainWidth));
                rect.setAttribute("height", String.valueOf(plainHeight));
                rect.setAttribute("fill", "#fff");
                rect.setAttribute("stroke", "#333");
                svg.appendChild(rect);
            }
            return new SchemaVisual(svg, new Rectangle2D.Float(0, 0, plainWidth, plainHeight));
        }

        /**
         * Lines of text centred on the visual, over its template.
         */
        void addText(SchemaVisual visual, List<String> lines) {
            Rectangle2D.Float size = visual.getSize();
            Element text = schema.createElement("text");
            text.setAttribute("font-family", "sans-serif");
            text.setAttribute("font-size", "12");
            text.setAttribute("text-anchor", "middle");
            text.setAttribute("dominant-baseline", "central");
            // Centres the block of lines: 3 lines in height 48 start at 24 - 2 * 14 / 2 = 10,
            // giving 10, 24 and 38.
            float y = size.height / 2 - (lines.size() - 1) * TEXT_LINE_HEIGHT / 2;
            for (String line : lines) {
                Element tspan = schema.createElement("tspan");
                // With text-anchor middle, x at half the width centres each line.
                tspan.setAttribute("x", String.valueOf(size.width / 2));
                tspan.setAttribute("y", String.valueOf(y));
                tspan.setTextContent(line);
                text.appendChild(tspan);
                y += TEXT_LINE_HEIGHT;
            }
            // The text is appended last, so it paints over the template.
            visual.getElement().appendChild(text);
        }
    }

    @Inject
    public SchemaServiceImpl(ContentBlockRepository contentBlockRepository,
                             PositionRepository positionRepository,
                             TransportRepository transportRepository,
                             SystemPropertiesService systemPropertiesService) {
        this.contentBlockRepository = contentBlockRepository;
        this.positionRepository = positionRepository;
        this.transportRepository = transportRepository;
        this.systemPropertiesService = systemPropertiesService;
    }
}
