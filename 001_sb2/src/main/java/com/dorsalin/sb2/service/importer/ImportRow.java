/*
 * Exposes a row's number, which ImportFolder uses to name that row's file.
 */
package com.dorsalin.sb2.service.importer;

public interface ImportRow {
    int getRow();
}
