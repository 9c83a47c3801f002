package com.dorsalin.sb2.service.reports;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A native report as its content block "report.&lt;code&gt;" holds it in JSON: the SQL with named
 * parameters (":name") and the parameters the form asks for.
 */
@Data
@NoArgsConstructor
public class NativeReportConfig {

    private String query;

    private List<Parameter> parameters = new ArrayList<>();

    @Data
    @NoArgsConstructor
    public static class Parameter {
        /**
         * The named parameter of the query, also the form field "fp.&lt;name&gt;".
         */
        private String name;

        private String title;

        /**
         * "int", "float" or "date"; any other value binds the text as it is.
         */
        private String type = "string";

        private boolean required;

        public void copyTo(NativeReportForm.ExecutionParameter parameter) {
            parameter.setName(name);
            parameter.setTitle(title);
            parameter.setType(type);
            parameter.setRequired(required);
        }
    }

}
