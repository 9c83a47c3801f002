/*
 * Defines a native report as a JSON content block holding a SQL query and two required parameters,
 * then uses it through the report pages as admin. The first test follows the redirect to the
 * result page and polls until its table appears; the second checks that a missing or unparsable
 * parameter brings the form back with an error.
 */
package com.dorsalin.sb2.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.WebTestBase;
import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.repository.ContentBlockRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A native report defined in the content block "report.w9rows".
 */
class NativeReportTest extends WebTestBase {

    @Autowired
    private ContentBlockRepository contentBlocks;

    @BeforeEach
    void defineReport() {
        // generate_series(1, :count) gives one row per number from 1 to count, each with the same
        // day, so count 3 yields three rows.
        contentBlocks.save(ContentBlock.create("report.w9rows", ContentBlock.Type.json, "Строки w9", """
                {"query": "select n as number, cast(:day as date) as day from generate_series(1, :count) n",
                 "parameters": [{"name": "count", "type": "int", "required": true},
                                {"name": "day", "type": "date", "required": true}]}"""));
    }

    @Test
    void nativeReportRunsAndShowsItsRows() throws Exception {
        var admin = admin();
        assertTrue(admin.get("/reports/native").body().contains("href=\"/reports/native/w9rows\""));
        // Form fields are named fp. followed by the parameter name, the form the execute URL uses
        // too.
        assertTrue(admin.get("/reports/native/w9rows").body().contains("name=\"fp.count\""));

        var run = admin.get("/reports/native/execute?report=w9rows&fp.count=3&fp.day=2001-03-10");
        assertEquals(302, run.statusCode());
        // Scheme and host are cut from the Location so Browser gets a path.
        var result = run.headers().firstValue("Location").orElseThrow().replaceFirst("^https?://[^/]+", "");
        var page = admin.get(result).body();
        // The result is not ready at once; the page is fetched up to 50 more times at 100 ms until
        // its table appears.
        for (int i = 0; i < 50 && !page.contains("<table>"); i++) {
            Thread.sleep(100);
            page = admin.get(result).body();
        }
        assertTrue(page.contains("<th>number</th><th>day</th>"));
        // The last row holds 3, and the date parameter comes back shown with a zero time.
        assertTrue(page.contains("<td>3</td><td>10.03.2001 00:00</td>"));
    }

    @Test
    void missingAndBadParametersComeBackToTheForm() throws Exception {
        var admin = admin();
        // Without the required count the form is shown again with status 200 instead of a
        // redirect.
        var missing = admin.get("/reports/native/execute?report=w9rows&fp.day=2001-03-10");
        assertEquals(200, missing.statusCode());
        assertTrue(missing.body().contains("Укажите значение"));

        // The day is given day-first with dots rather than in the year-first form the first test
        // uses, and is refused.
        var badDate = admin.get("/reports/native/execute?report=w9rows&fp.count=3&fp.day=10.03.2001");
        assertEquals(200, badDate.statusCode());
        assertTrue(badDate.body().contains("<span class=\"error\">"));
    }
}
