package com.dorsalin.sb2.service.reports;

import java.io.File;
import java.time.LocalDate;
import java.util.Locale;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Prepare DTO to show list of container reports
 */
public interface ReportViewService {

    /**
     * List of container reports with pars and details
     */
    Page<ContainerReportListItem> listPage(LocalDate fromDate, LocalDate tillDate, Locale locale, Pageable pageRequest);

    /**
     * Load and convert single container report
     */
    ContainerReportView loadReport(int id);

    /**
     * Create zip archive with html reports
     */
    File createArchive(LocalDate fromDate, LocalDate tillDate) throws Exception;
}
