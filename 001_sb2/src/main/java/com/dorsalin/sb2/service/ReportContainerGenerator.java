package com.dorsalin.sb2.service;

/**
 * Supports container reports
 */
public interface ReportContainerGenerator {

    /**
     * Generates and saves report container for the specified id
     */
    void generate(int id);

}
