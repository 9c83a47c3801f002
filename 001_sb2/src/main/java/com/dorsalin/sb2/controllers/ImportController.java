/*
 * Web endpoints for bulk transfer of details as CSV, limited to tech and admin by the class-level
 * role. An upload goes to ImportDetailService.addFile, which returns a uuid. That uuid then
 * addresses the import's status page, its paged row list filtered by decision, the migrate action
 * and deletion. Export asks ExportDetailService for a generated file and sends it back as an
 * attachment.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.service.importer.ExportDetailService;
import com.dorsalin.sb2.service.importer.ImportDecision;
import com.dorsalin.sb2.service.importer.ImportDetailRow;
import com.dorsalin.sb2.service.importer.ImportDetailService;
import com.dorsalin.sb2.service.importer.ImportStatus;
import com.dorsalin.sb2.support.ControllerTool;
import com.dorsalin.sb2.support.FormatTool;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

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
import org.springframework.web.multipart.MultipartFile;

@Controller
@NavigationSection("import")
@NavigationListUrl(ImportController.INDEX_URL)
@RolesAllowed({"tech", "admin"})
public class ImportController extends ControllerTemplate {
    public static final String INDEX_URL = "/import";

    private final ImportDetailService importDetailService;
    private final ExportDetailService exportDetailService;

    // Import/export
    //

    @GetMapping(INDEX_URL)
    public String index(Model model) {
        List<ImportStatus> statuses = importDetailService.listStatuses();
        model.addAttribute("importDetailList", statuses);
        // An import counts as pending only if it has no error and is migrating or resolving; a
        // failed import never counts.
        model.addAttribute("importPending", statuses.stream()
                .anyMatch(s -> s.getError() == null && (s.isMigrating() || s.isResolving())));
        return "import/index";
    }

    @PostMapping(
            value = INDEX_URL + "/addDetailsCsv",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public @ResponseBody AjaxResponse addDetailsCsv(
            @RequestParam("file") MultipartFile file,
            CsvOptions csv
    ) {
        try {
            String uuid = importDetailService.addFile(file, csv.encoding, csv.fieldDelimiter, csv.numberDelimiter);
            return AjaxResponse.value(uuid);
        } catch (IOException e) {
            return AjaxResponse.fail(e.getMessage());
        }
    }

    // Encoding and delimiter settings, bound from form parameters on upload and from a JSON body
    // on download; Lombok supplies the accessors that binding uses.
    @Getter
    @Setter
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    private static class CsvOptions {
        private String encoding;
        private String fieldDelimiter;
        private String numberDelimiter;
    }

    @PostMapping(INDEX_URL + "/downloadDetailsCsv")
    public ResponseEntity<Resource> downloadDetailsCsv(@RequestBody CsvOptions csv) throws Exception {
        File file = exportDetailService.generateFile(csv.encoding, csv.fieldDelimiter, csv.numberDelimiter);
        // The name is "details_" plus FormatTool.dateYMDHMS of the current time plus ".csv"; the
        // attachment disposition makes browsers save the file.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" +
                        "details_" + FormatTool.dateYMDHMS(new Date()) + ".csv")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(new FileSystemResource(file));
    }

    @GetMapping(INDEX_URL + "/details/{uuid}")
    public String viewDetailsImport(Model model, @PathVariable String uuid) {
        model.addAttribute("importStatus", importDetailService.getStatus(uuid));
        return "import/details";
    }

    // Matched only when the form posts submit=migrate; after starting the updates it redirects
    // back to the status page of the same uuid.
    @PostMapping(value = INDEX_URL + "/details/{uuid}", params = "submit=migrate")
    public String startDetailsImport(@PathVariable String uuid) throws IOException {
        importDetailService.runFileUpdates(uuid);
        return ControllerTool.redirectTo(INDEX_URL + "/details/" + uuid);
    }

    @PostMapping(INDEX_URL + "/details/{uuid}/delete")
    public String deleteDetailsImport(@PathVariable String uuid) throws IOException {
        importDetailService.deleteFile(uuid);
        return ControllerTool.redirectTo(INDEX_URL);
    }

    // Separate JSON endpoint despite the shared method name. filter is optional, and null reaches
    // listDetails when it is absent. The page is offset / limit, e.g. offset 60 with limit 30
    // gives page 2, and limit 0 throws ArithmeticException.
    @GetMapping(value = INDEX_URL + "/details/{uuid}/list", headers = AJAX_HEADERS)
    public @ResponseBody Page<ImportDetailRow> viewDetailsImport(
            @PathVariable String uuid,
            @RequestParam(required = false) ImportDecision filter,
            @RequestParam int offset,
            @RequestParam int limit
    ) {
        return importDetailService.listDetails(uuid, filter, PageRequest.of(offset / limit, limit));
    }

    @Inject
    public ImportController(
            final ImportDetailService importDetailService,
            final ExportDetailService exportDetailService
    ) {
        this.importDetailService = importDetailService;
        this.exportDetailService = exportDetailService;
    }
}
