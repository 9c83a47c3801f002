/*
 * Imports details from an uploaded CSV in two background phases. addFile stores the file in a new
 * folder named by a random UUID and starts resolve, which parses each data line, compares it with
 * the stored detail and saves each row, a decision array and a running status in that folder.
 * runFileUpdates then starts migrate, which reloads the decisions and writes the CREATE and UPDATE
 * rows to the database. All state between calls lives in the folder's files, and folder() rebuilds
 * the handle on every call. The status and listing methods therefore read whatever the background
 * tasks last wrote.
 */
package com.dorsalin.sb2.service.importer;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Detail;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.repository.CoatingRepository;
import com.dorsalin.sb2.repository.DetailRepository;
import com.dorsalin.sb2.repository.ProcessRepository;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reads back the CSV that ExportDetailServiceImpl writes. Resolving and migrating run on the
 * shared executor and report through the status file of the import.
 */
@Service
class ImportDetailServiceImpl implements ImportDetailService {

    private static final Logger log = LoggerFactory.getLogger(ImportDetailServiceImpl.class);

    /**
     * The uploaded file is kept under this name; its original name is only shown.
     */
    private static final String SOURCE_FILE_NAME = "source.csv";
    private static final String QUOTE = "\"";
    /**
     * The export writes two header lines, then the columns in a fixed order.
     */
    private static final int HEADER_LINES = 2;

    /**
     * Parent directory that holds one subfolder per import, each named by its UUID.
     */
    private final String folder;
    private final DetailRepository detailRepository;
    private final CoatingRepository coatingRepository;
    private final ProcessRepository processRepository;
    private final ScheduledExecutorService executorService;
    private final TransactionTemplate transactionTemplate;

    /**
     * A detail column: whether the cell equals the stored value, and how to store the cell.
     */
    private record Column(String name, BiPredicate<ImportDetailRow, Detail> same, BiConsumer<ImportDetailRow, Detail> copy) {
    }

    /**
     * Code is not a column here because it is the lookup key. Process and coating are compared and
     * stored separately. The list order is the order of the names in updateFields.
     */
    private static final List<Column> COLUMNS = List.of(
            new Column(ImportDetailRow.NAME, (r, d) -> sameText(r.getName(), d.getName()), (r, d) -> d.setName(r.getName())),
            new Column(ImportDetailRow.MATERIAL, (r, d) -> sameText(r.getMaterial(), d.getMaterial()), (r, d) -> d.setMaterial(r.getMaterial())),
            new Column(ImportDetailRow.LENGTH, (r, d) -> sameNumber(r.getLength(), d.getLength()), (r, d) -> d.setLength(r.getLength())),
            new Column(ImportDetailRow.WIDTH, (r, d) -> sameNumber(r.getWidth(), d.getWidth()), (r, d) -> d.setWidth(r.getWidth())),
            new Column(ImportDetailRow.HEIGHT, (r, d) -> sameNumber(r.getHeight(), d.getHeight()), (r, d) -> d.setHeight(r.getHeight())),
            new Column(ImportDetailRow.DIAMETER, (r, d) -> sameNumber(r.getDiameter(), d.getDiameter()), (r, d) -> d.setDiameter(r.getDiameter())),
            new Column(ImportDetailRow.AREA, (r, d) -> sameNumber(r.getArea(), d.getArea()), (r, d) -> d.setArea(r.getArea())));

    @Override
    public String addFile(final MultipartFile file, final String encoding, final String fieldDelimiter, final String numberDelimiter) throws IOException {
        // The random UUID both names the import folder and is the handle the caller passes to
        // every later method.
        String uuid = UUID.randomUUID().toString();
        ImportFolder<ImportDetailRow> importFolder = folder(uuid);
        importFolder.mkdir();
        try (InputStream in = file.getInputStream()) {
            // The upload stream is closed by the try block once its content has been moved into
            // the folder.
            importFolder.moveTo(SOURCE_FILE_NAME, in);
        }
        // The same defaults as the export.
        ImportStatus status = new ImportStatus(uuid, file.getOriginalFilename());
        status.setEncoding((encoding == null || encoding.isBlank()) ? "UTF-8" : encoding);
        status.setFieldDelimiter((fieldDelimiter == null || fieldDelimiter.isEmpty()) ? "," : fieldDelimiter);
        status.setNumberDelimiter((numberDelimiter == null || numberDelimiter.isEmpty()) ? "." : numberDelimiter);
        status.setResolveWarnings(new ArrayList<>());
        status.setResolveErrors(new ArrayList<>());
        // Resolving is set and saved before the task is queued, so a status read right after this
        // call already shows the import as running.
        status.setResolving(true);
        importFolder.saveStatus(status);
        executorService.execute(() -> resolve(importFolder, status));
        return uuid;
    }

    /**
     * Row numbers are the 1-based lines of the file, and decisions are indexed by them; the
     * header lines get none. A row that cannot be read or looked up stays IGNORE with an error.
     */
    private void resolve(ImportFolder<ImportDetailRow> importFolder, ImportStatus status) {
        try {
            List<String> lines = Files.readAllLines(importFolder.file(SOURCE_FILE_NAME), Charset.forName(status.getEncoding()));
            // One slot more than the line count, so decisions[n] is the decision of line n. Slot 0
            // and the header slots stay null, and listRows skips nulls. For a file of 5 lines the
            // array has 6 slots, and slots 3 to 5 get filled.
            ImportDecision[] decisions = new ImportDecision[lines.size() + 1];
            // The all-null array is saved up front, so the decisions file exists while resolving.
            // It is saved again, filled, only after the loop.
            importFolder.saveDecisions(decisions);
            status.setRowTotal(lines.size());
            for (int number = HEADER_LINES + 1; number <= lines.size(); number++) {
                List<String> cells = cells(lines.get(number - 1), status.getFieldDelimiter());
                ImportDetailRow row = new ImportDetailRow(number);
                try {
                    if (!cells.stream().allMatch(String::isBlank)) {
                        // Only the first character of the number delimiter is used.
                        readRow(row, cells, status.getNumberDelimiter().charAt(0));
                        // Each row is decided in its own transaction, so the repository reads are
                        // transactional on this executor thread.
                        transactionTemplate.executeWithoutResult(s -> decide(row, status));
                    }
                } catch (RuntimeException e) {
                    row.setDecision(ImportDecision.IGNORE);
                    status.getResolveErrors().add("row " + number + ": " + e.getMessage());
                }
                // A row is saved even when it is blank or failed. Its decision is still counted
                // and progress is written after every line.
                importFolder.saveRow(row);
                decisions[number] = row.getDecision();
                status.addDecision(row.getDecision());
                status.setRowCurrent(number);
                saveStatus(importFolder, status);
            }
            importFolder.saveDecisions(decisions);
            // Resolved is set only when the whole file was read. A failure while reading leaves it
            // unset and records the error instead. Either way, resolving is cleared afterwards.
            status.setResolved(true);
        } catch (IOException | RuntimeException e) {
            log.error("cannot resolve import {}", status.getUuid(), e);
            status.setError(e.toString());
        }
        status.setResolving(false);
        saveStatus(importFolder, status);
    }

    /**
     * The columns of ExportDetailServiceImpl, in its order.
     */
    private static void readRow(ImportDetailRow row, List<String> cells, char numberDelimiter) {
        row.setCode(cell(cells, 0));
        row.setName(cell(cells, 1));
        row.setMaterial(cell(cells, 2));
        row.setLength(number(cell(cells, 3), numberDelimiter));
        row.setWidth(number(cell(cells, 4), numberDelimiter));
        row.setHeight(number(cell(cells, 5), numberDelimiter));
        row.setDiameter(number(cell(cells, 6), numberDelimiter));
        row.setArea(number(cell(cells, 7), numberDelimiter));
        row.setProcess(cell(cells, 8));
        row.setCoating(cell(cells, 9));
    }

    /**
     * A blank cell, or one the line lacks, reads as null, as the export writes null.
     */
    private static String cell(List<String> cells, int i) {
        return (i >= cells.size() || cells.get(i).isBlank()) ? null : cells.get(i);
    }

    private static Float number(String cell, char numberDelimiter) {
        // The delimiter is mapped to a dot first, so with ',' the cell "1,5" reads as 1.5.
        return cell == null ? null : Float.valueOf(cell.replace(numberDelimiter, '.'));
    }

    /**
     * Code is required, and a coating when a process is named. A row of an unknown process is
     * ignored with a warning.
     */
    private void decide(ImportDetailRow row, ImportStatus status) {
        if (row.getCode() == null || (row.getProcess() != null && row.getCoating() == null)) {
            row.setDecision(ImportDecision.INCOMPLETE);
            return;
        }
        // A row without a process gets a null process here, and its coating is then looked up with
        // a null process.
        Process process = findProcess(row);
        if (row.getProcess() != null && process == null) {
            status.getResolveWarnings().add("row " + row.getRow() + ": process not found: " + row.getProcess());
            // This return leaves the decision as the row was created, so this check must stay
            // before the detail lookup.
            return;
        }
        Detail detail = detailRepository.findByCode(row.getCode());
        if (detail == null) {
            row.setDecision(ImportDecision.CREATE);
            return;
        }
        // The id is recorded for display. store looks the detail up again by code.
        row.setId(detail.getId());
        // The stream's list is copied into an ArrayList because toList returns an unmodifiable
        // list and COATING may be added below.
        List<String> changed = new ArrayList<>(COLUMNS.stream().filter(c -> !c.same().test(row, detail)).map(Column::name).toList());
        // When the coating named for this process is not among the detail's coatings, COATING
        // counts as a changed field.
        if (row.getCoating() != null && !detail.getCoatings().contains(coatingRepository.findByProcessAndCode(process, row.getCoating()))) {
            changed.add(ImportDetailRow.COATING);
        }
        // FOUND means every column compares equal and the coating is already linked. updateFields
        // is set only for UPDATE.
        row.setDecision(changed.isEmpty() ? ImportDecision.FOUND : ImportDecision.UPDATE);
        if (!changed.isEmpty()) {
            row.setUpdateFields(changed.toArray(String[]::new));
        }
    }

    private Process findProcess(ImportDetailRow row) {
        return row.getProcess() == null ? null : processRepository.findByCode(row.getProcess());
    }

    @Override
    public synchronized void runFileUpdates(final String uuid) throws IOException {
        ImportFolder<ImportDetailRow> importFolder = folder(uuid);
        ImportStatus status = importFolder.loadStatus();
        if (!status.isReadyToMigrate()) {
            return;
        }
        status.setMigrateErrors(new ArrayList<>());
        // Progress starts again from 0 for the migrate phase, then follows the numbers of stored
        // rows.
        status.setRowCurrent(0);
        status.setMigrating(true);
        importFolder.saveStatus(status);
        executorService.execute(() -> migrate(importFolder, status));
    }

    /**
     * Each CREATE or UPDATE row is stored in its own transaction, so a failing row is reported
     * and the others still go in.
     */
    private void migrate(ImportFolder<ImportDetailRow> importFolder, ImportStatus status) {
        ImportDecision[] decisions = importFolder.loadDecisions();
        // Row numbers are the decision indexes, so the number in an error is the file's line
        // number.
        for (int number = 0; number < decisions.length; number++) {
            if (decisions[number] == ImportDecision.CREATE || decisions[number] == ImportDecision.UPDATE) {
                try {
                    ImportDetailRow row = importFolder.loadRow(number);
                    transactionTemplate.executeWithoutResult(s -> store(row));
                } catch (IOException | RuntimeException e) {
                    log.error("cannot migrate import row", e);
                    status.getMigrateErrors().add("row " + number + ": " + e.getMessage());
                }
                status.setRowCurrent(number);
                saveStatus(importFolder, status);
            }
        }
        // Migrated is set even when some rows failed. The failures stay listed in migrateErrors.
        status.setMigrated(true);
        status.setMigrating(false);
        saveStatus(importFolder, status);
    }

    /**
     * The detail is looked up again, since an earlier row may have created it. Only changed
     * columns are written, so numbers the export rounded are not overwritten.
     */
    private void store(ImportDetailRow row) {
        Detail found = detailRepository.findByCode(row.getCode());
        // For a new detail every field starts null, so every non-blank cell counts as changed and
        // is copied.
        Detail detail = (found != null) ? found : Detail.create(row.getCode(), null, null, null);
        COLUMNS.stream().filter(c -> !c.same().test(row, detail)).forEach(c -> c.copy().accept(row, detail));
        if (row.getCoating() != null) {
            Process process = findProcess(row);
            Coating coating = coatingRepository.findByProcessAndCode(process, row.getCoating());
            // When no coating with this code exists for the process, it is created and saved
            // before being linked. A row without a process creates a coating with no process.
            if (coating == null) {
                // Thicknesses are left for the coating form.
                coating = Coating.create(row.getCoating());
                coating.setProcess(process);
                coatingRepository.save(coating);
            }
            detail.ensureCoatings().add(coating);
        }
        detailRepository.save(detail);
    }

    @Override
    public void deleteFile(final String uuid) throws IOException {
        folder(uuid).delete();
    }

    @Override
    public ImportStatus getStatus(final String uuid) {
        return folder(uuid).loadStatusOrNull();
    }

    @Override
    public Page<ImportDetailRow> getRows(final String uuid, final Pageable pageable) {
        return listRows(uuid, null, pageable);
    }

    @Override
    public List<ImportStatus> listStatuses() {
        // Each entry of the parent directory is taken as an import UUID. Entries without a
        // readable status are dropped, and the rest are sorted newest first by date.
        Path parent = Path.of(folder);
        if (!Files.isDirectory(parent)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.list(parent)) {
            return paths.map(p -> folder(p.getFileName().toString()).loadStatusOrNull())
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(ImportStatus::getDate).reversed())
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Page<ImportDetailRow> listDetails(final String uuid, final ImportDecision decision, final PageRequest pageRequest) {
        return listRows(uuid, decision, pageRequest);
    }

    /**
     * A null decision lists every row.
     */
    private Page<ImportDetailRow> listRows(String uuid, ImportDecision decision, Pageable pageable) {
        ImportFolder<ImportDetailRow> importFolder = folder(uuid);
        ImportDecision[] decisions = importFolder.loadDecisions();
        // Only filled slots count, so header lines and the unused slot 0 never appear. The total
        // for the page is the number of matching rows.
        List<Integer> numbers = IntStream.range(0, decisions.length)
                .filter(i -> decisions[i] != null && (decision == null || decisions[i] == decision))
                .boxed()
                .toList();
        // Only the rows of the requested page are loaded. Page 2 with size 20 skips 40 numbers and
        // loads up to 20 rows.
        List<ImportDetailRow> rows = numbers.stream()
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .map(importFolder::loadRowOrEmpty)
                .toList();
        return new PageImpl<>(rows, pageable, numbers.size());
    }

    /**
     * Built anew on each call. It holds no state beyond the folder path and the UUID.
     */
    private ImportFolder<ImportDetailRow> folder(String uuid) {
        return new ImportFolder<>(Path.of(folder), uuid, ImportDetailRow.class, ImportDetailRow::new);
    }

    /**
     * The background tasks only log a status they cannot write.
     */
    private static void saveStatus(ImportFolder<ImportDetailRow> importFolder, ImportStatus status) {
        try {
            importFolder.saveStatus(status);
        } catch (IOException e) {
            log.error("cannot save import status", e);
        }
    }

    /**
     * Splits one line into cells, undoing the export's quoting: a quoted cell may hold the
     * delimiter and doubled quotes.
     */
    private static List<String> cells(String line, String fieldDelimiter) {
        // A field such as "b,""c""" reads as b,"c". A quote outside a quoted cell starts a quoted
        // part. A trailing delimiter adds an empty last cell, and an empty line gives one empty
        // cell.
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < line.length()) {
            // Checked before the single quote, so a doubled quote inside a quoted cell is kept as
            // one quote and does not end the quoting.
            if (quoted && line.startsWith(QUOTE + QUOTE, i)) {
                cell.append(QUOTE);
                i += 2;
            } else if (line.startsWith(QUOTE, i)) {
                quoted = !quoted;
                i++;
            } else if (!quoted && line.startsWith(fieldDelimiter, i)) {
                cells.add(cell.toString());
                cell.setLength(0);
                i += fieldDelimiter.length();
            } else {
                cell.append(line.charAt(i));
                i++;
            }
        }
        cells.add(cell.toString());
        return cells;
    }

    private static boolean sameText(String a, String b) {
        // Blank and null are treated alike, so an empty cell matches a stored empty text.
        return Objects.equals(a == null || a.isBlank() ? null : a, b == null || b.isBlank() ? null : b);
    }

    /**
     * Numbers are compared as the export writes them (a default DecimalFormat, 3 decimals at
     * most), so an exported file reads back unchanged.
     */
    private static boolean sameNumber(Float a, Float b) {
        // For example, 12.3456 and 12.3459 both format as 12.346 and count as the same. Values
        // that differ only past the third decimal are not reported as changes.
        return Objects.equals(a == null ? null : new DecimalFormat().format(a), b == null ? null : new DecimalFormat().format(b));
    }

    @Inject
    public ImportDetailServiceImpl(
            @Value("${sb2.import.folder}") final String folder,
            final DetailRepository detailRepository,
            final CoatingRepository coatingRepository,
            final ProcessRepository processRepository,
            final ScheduledExecutorService executorService,
            final PlatformTransactionManager transactionManager
    ) {
        super();
        this.folder = folder;
        this.detailRepository = detailRepository;
        this.coatingRepository = coatingRepository;
        this.processRepository = processRepository;
        this.executorService = executorService;
        // The template is built here from the transaction manager, so the background tasks can
        // open one transaction per row themselves.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

}
