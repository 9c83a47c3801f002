package com.dorsalin.sb2.service.reports;

import lombok.Data;

/**
 * A native report in the list; error holds why it cannot run, or null.
 */
@Data
public class NativeReportItem {
    private final String id;
    private final String title;
    private final NativeReportConfig config;
    private final String error;
}
