package com.dorsalin.sb2.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SgmlCssVariables {
    private final String output;
    private final Map<String, String> variables;

    public String getVariablesCss(String containerClass) {
        if (variables == null || variables.isEmpty()) {
            return "";
        }

        // Entries come in HashMap order, and the suffix follows the last line directly: ".x" with
        // one pair gives ".x {\n    --fg: #fff;}".
        return variables.entrySet().stream()
                .map(e -> "    " + e.getKey() + ": " + e.getValue() + ";")
                .collect(Collectors.joining("\n", containerClass + " {\n", "}"));
    }

    public static SgmlCssVariables process(String source) {

        // Null or empty input comes back unchanged as the output, with no variables.
        if (source == null || source.isEmpty()) {
            return new SgmlCssVariables(source, Collections.emptyMap());
        }

        Map<String, String> variables = new HashMap<>();

        String output = COLOR_VAR_PATTERN.matcher(source).replaceAll(match -> {
            String color = match.group(1).trim();
            String variable = match.group(2).trim();
            variables.put(variable, color);
            return "var(" + variable + ")";
        });

        return new SgmlCssVariables(output, variables);
    }

    /**
     * Group 1 is the colour plus trailing spaces, trimmed later; group 2 is a letters-and-dashes
     * name starting with two dashes.
     */
    private static final Pattern COLOR_VAR_PATTERN = Pattern.compile(
            "(#[\\da-f]+\\s*)/\\*\\s*(--[-a-z]+)\\s*\\*/", Pattern.CASE_INSENSITIVE);


    private SgmlCssVariables(final String output, final Map<String, String> variables) {
        this.output = output;
        this.variables = variables;
    }

    public String getOutput() {
        return output;
    }
}
