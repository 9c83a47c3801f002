/*
 * Contract for writing all stored details to a CSV file with caller-chosen encoding and
 * delimiters.
 */
package com.dorsalin.sb2.service.importer;

import java.io.File;
import java.io.IOException;

public interface ExportDetailService {

    File generateFile(String encoding, String fieldDelimiter, String numberDelimiter) throws IOException;

}
