package com.dorsalin.sb2.service.reports;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parameter form of one native report, with the values and errors of an execution request.
 */
@Data
public class NativeReportForm {

    /**
     * The report code without the "report." prefix.
     */
    private final String id;

    private final String title;

    private NativeReportConfig formConfig;

    /**
     * Null when the config was read and has a query.
     */
    private String formConfigError;

    private final List<ExecutionParameter> parameters = new ArrayList<>();

    public boolean isValid() {
        return formConfig != null && formConfigError == null;
    }

    public boolean isValidForExecution() {
        return isValid() && parameters.stream().allMatch(p -> p.getError() == null);
    }

    @Data
    @NoArgsConstructor
    public static class ExecutionParameter {
        private String name;
        private String title;
        private String type;
        private boolean required;

        /**
         * The submitted text, kept for redisplay.
         */
        private String value;

        /**
         * The parsed value bound to the query; null when nothing valid was submitted.
         */
        private Object valueForQuery;

        private String error;
    }

}
