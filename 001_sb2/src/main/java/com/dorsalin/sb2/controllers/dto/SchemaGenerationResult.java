/*
 * Immutable pair of generated SVG markup and its matching PlayerData.
 */
package com.dorsalin.sb2.controllers.dto;

import com.dorsalin.sb2.service.positions.PlayerData;

public record SchemaGenerationResult(String svg, PlayerData playerData) {
}
