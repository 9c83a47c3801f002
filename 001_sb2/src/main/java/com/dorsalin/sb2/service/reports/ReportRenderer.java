package com.dorsalin.sb2.service.reports;

import java.io.OutputStream;

/**
 * Container report rendering service
 */
public interface ReportRenderer {

    /**
     * Render container report to output stream as standalone html page
     */
    void renderHtml(ContainerReportView report, OutputStream outputStream) throws Exception;
}
