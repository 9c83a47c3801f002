/*
 * Declares native report operations: listing report forms, preparing a form for a code, executing
 * from an HTTP request, then querying executions by id for status, result column schema and paged
 * result rows in a locale.
 */
package com.dorsalin.sb2.service.reports;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.util.Pair;

public interface NativeReportService {
    List<NativeReportItem> listForms(Locale locale);

    NativeReportForm prepareExecution(String reportCode, Locale locale);

    Pair<NativeReportForm, String> execute(HttpServletRequest request, Locale locale);

    List<NativeReportStatus> listExecutions();

    NativeReportStatus getStatus(String executionId);

    List<Pair<String, String>> getResultSchema(String executionId);

    Page<Object[]> getResultRows(String executionId, Pageable pageable, Locale locale);
}
