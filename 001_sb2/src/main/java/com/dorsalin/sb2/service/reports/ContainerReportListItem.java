/*
 * Builds one row of the container report list from stored report data with a locale-formatted
 * creation date. When the report can be read, the container type and the last program's process
 * and coating are filled; otherwise those fields stay null.
 */
package com.dorsalin.sb2.service.reports;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.report.ContainerReportData;
import com.dorsalin.sb2.entity.report.ProgramReport;
import com.dorsalin.sb2.support.CollectionTool;
import com.dorsalin.sb2.support.FormatTool;

import java.util.Locale;

import lombok.Data;

@Data
public class ContainerReportListItem {
    private final int id;
    private final String createDate;
    private Container.Type containerType;
    private String programProcess;
    private String programCoating;

    public ContainerReportListItem(ContainerReportData reportData, Locale locale) {
        this.id = reportData.getId();
        this.createDate = FormatTool.dateTimeString(reportData.getCreateDate(), locale);
        // An unreadable or absent report leaves type, process and coating null instead of failing
        // the list.
        reportData.getReportQuietly().ifPresent(report -> {
            containerType = report.getContainer().getType();
            ProgramReport lastProgram = CollectionTool.emptyOrNull(report.getPrograms()) ? null : CollectionTool.last(report.getPrograms());
            if (lastProgram != null) {
                // Process text joins code and name with one space, e.g. code A1 and name Zinc give
                // "A1 Zinc".
                programProcess = lastProgram.getProcessCode() + " " + lastProgram.getProcessName();
                programCoating = lastProgram.getCoatingCode();
            }
        });
    }
}
