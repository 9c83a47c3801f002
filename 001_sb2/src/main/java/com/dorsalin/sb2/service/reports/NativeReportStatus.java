package com.dorsalin.sb2.service.reports;

import java.util.Date;

import lombok.Data;

/**
 * One native report execution. The worker thread updates it while request threads read it, hence
 * the volatile fields.
 */
@Data
public class NativeReportStatus {

    public enum Status {
        QUEUED,
        COMPLETED,
        ERROR
    }

    private final String id;
    private final String reportId;
    private final String title;
    private final String userName;
    private final Date initiated = new Date();

    private volatile Status status = Status.QUEUED;
    private volatile String error;
    private volatile Date started;
    private volatile Date finished;
    /**
     * Number of result rows, set when all of them are written.
     */
    private volatile int count;

}
