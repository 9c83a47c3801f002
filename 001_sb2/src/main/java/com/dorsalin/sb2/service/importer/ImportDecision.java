/*
 * Outcomes an import row can be given. Rows start as IGNORE.
 */
package com.dorsalin.sb2.service.importer;

public enum ImportDecision {
    IGNORE,
    INCOMPLETE,
    FOUND,
    CREATE,
    UPDATE
}
