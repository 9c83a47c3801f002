/*
 * Immutable id, code and name that identify a detail.
 */
package com.dorsalin.sb2.service.details;

public record DetailLink(
		int id,
		String code,
		String name
) {
}
