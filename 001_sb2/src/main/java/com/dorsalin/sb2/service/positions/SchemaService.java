package com.dorsalin.sb2.service.positions;

/**
 * The line schema: an SVG kept in the content block "schema", or generated from the positions and
 * transports.
 */
public interface SchemaService {

    /**
     * Returns null while no schema has been saved.
     */
    String load();

    void save(String svg);

    /**
     * Builds the schema from the database without saving it.
     */
    String generateSvg();
}
