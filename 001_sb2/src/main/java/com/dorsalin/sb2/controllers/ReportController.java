/*
 * Serves the report pages under /reports: a list page whose rows are fetched as JSON pages
 * filtered by a date period, one report as HTML or JSON, and a ZIP download of the reports in a
 * period. ReportViewService handles listing, loading and archiving. The native report flow uses
 * NativeReportService. /native shows the forms and past executions, and /native/{reportCode} also
 * adds a prepared execution. /native/execute either shows the form again or redirects to
 * /native/result/{id}, which shows the status and, once the execution is completed, its schema and
 * rows.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.service.reports.ContainerReportListItem;
import com.dorsalin.sb2.service.reports.ContainerReportView;
import com.dorsalin.sb2.service.reports.NativeReportService;
import com.dorsalin.sb2.service.reports.NativeReportStatus;
import com.dorsalin.sb2.service.reports.ReportViewService;
import com.dorsalin.sb2.support.ControllerTool;
import com.dorsalin.sb2.support.FormatTool;
import com.dorsalin.sb2.support.LangTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@NavigationSection("reports")
@NavigationListUrl(ReportController.BASE_URL)
@RolesAllowed({"operator", "admin", "tech"})
@AllArgsConstructor(onConstructor_ = @Inject)
public class ReportController extends ControllerTemplate {
	// Also used by the @NavigationListUrl annotation, so changing it moves both the routes and the
	// navigation link.
	public static final String BASE_URL = "/reports";
	private final ReportViewService reportViewService;
	private final NativeReportService nativeReportService;

	@GetMapping(BASE_URL)
	public String index() {
		return "reports/index";
	}

	@GetMapping(BASE_URL + "/listPage")
	@ResponseBody
	public Page<ContainerReportListItem> indexListPage(PeriodParameters period,
													   @RequestParam int limit,
													   @RequestParam int offset,
													   Locale locale) {
		// The period is bound from request parameters here, not from a body, and from/till go to
		// the parser as they are, without the null-to-empty step used in generateArchive.
		var fromDate = FormatTool.parseDateRu(period.from);
		var tillDate = FormatTool.parseDateRu(period.till);
		// Offset is turned into a page index by integer division, e.g. offset 40 and limit 20 give
		// page 2. Offset 30 gives page 1 (rows 20-39), so offsets that are not multiples of limit
		// are rounded down. A limit of 0 throws ArithmeticException.
		return reportViewService.listPage(fromDate, tillDate, locale, PageRequest.of(offset / limit, limit));
	}

	@GetMapping(BASE_URL + "/{id}")
	public String showOne(Model model, @PathVariable int id) {
		// The same loadReport result also backs the JSON endpoint below, so the template and JSON
		// clients see the same view object.
		model.addAttribute("report", reportViewService.loadReport(id));
		return "reports/one";
	}

	@GetMapping(value = BASE_URL + "/{id}.json", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ContainerReportView showOneJson(@PathVariable int id) {
		return reportViewService.loadReport(id);
	}

	@PostMapping(BASE_URL + "/generateArchive")
	public ResponseEntity<Resource> generateArchive(@RequestBody PeriodParameters period) throws Exception {
		// Null bounds become empty strings before parsing, so the file name never contains the
		// text null.
		var fromString = LangTool.orEmpty(period.from);
		var fromDate = FormatTool.parseDateRu(fromString);
		var tillString = LangTool.orEmpty(period.till);
		var tillDate = FormatTool.parseDateRu(tillString);
		var archive = reportViewService.createArchive(fromDate, tillDate);

		return ResponseEntity
				.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + ("reports_" +
						fromString + "-" + tillString + ".zip"))
				.contentType(MediaType.APPLICATION_OCTET_STREAM)
				.contentLength(archive.length())
				.body(new FileSystemResource(archive));
	}

	//region native reports
	@GetMapping(BASE_URL + "/native")
	public String viewNativeReports(Model model, Locale locale) {
		model.addAttribute("reportList", nativeReportService.listForms(locale));
		model.addAttribute("reportExecutions", nativeReportService.listExecutions());

		return "reports/native";
	}

	@GetMapping(BASE_URL + "/native/{reportCode}")
	public String viewNativeReports(Model model, @PathVariable String reportCode, Locale locale) {
		// Adds the same two lists as the plain native page, plus the execution prepared for
		// reportCode, so one template renders both views.
		model.addAttribute("reportList", nativeReportService.listForms(locale));
		model.addAttribute("reportExecutions", nativeReportService.listExecutions());
		model.addAttribute("report", nativeReportService.prepareExecution(reportCode, locale));

		return "reports/native";
	}

	@GetMapping(BASE_URL + "/native/execute")
	public String viewNativeReportPage(Model model, HttpServletRequest request, Locale locale) {
		model.addAttribute("reportList", nativeReportService.listForms(locale));
		model.addAttribute("reportExecutions", nativeReportService.listExecutions());

		// execute reads its inputs from the raw servlet request and returns a pair. The second
		// element is the execution id, and it is empty when nothing should be redirected to.
		var execution = nativeReportService.execute(request, locale);

		// An empty id means the form is rendered again with the first element as the report;
		// otherwise the browser is redirected to the result page for that id.
		if(execution.getSecond().isEmpty()) {
			model.addAttribute("report", execution.getFirst());

			return "reports/native";

		} else {
			return ControllerTool.redirectTo(BASE_URL + "/native/result/" + execution.getSecond());
		}
	}

	@GetMapping(BASE_URL + "/native/result/{id}")
	public String viewNativeReportPage(Model model, @PathVariable String id,
									   Locale locale) {
		var status = nativeReportService.getStatus(id);

		// An unknown id has no status and goes back to the native report list instead of rendering
		// an empty result page.
		if(status == null) {
			return ControllerTool.redirectTo(BASE_URL + "/native");
		}

		model.addAttribute("status", status);

		// Schema and rows are loaded only for COMPLETED executions. Any other status renders just
		// the status, and only the first 100 rows are shown.
		if(status.getStatus() == NativeReportStatus.Status.COMPLETED) {
			model.addAttribute("schema", nativeReportService.getResultSchema(id));
			model.addAttribute("rows", nativeReportService.getResultRows(id, PageRequest.of(0, 100), locale));
		}

		return "reports/native-result";
	}
	//endregion

	@Data
	public static class PeriodParameters {
		private String from;
		private String till;
	}
}
