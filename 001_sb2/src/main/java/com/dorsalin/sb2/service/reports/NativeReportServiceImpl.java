/*
 * Runs report SQL stored in JSON content blocks whose codes start with the native report prefix;
 * each block's config holds a query and parameter definitions. prepareExecution builds a parameter
 * form from one block. execute fills that form from request parameters prefixed "fp.", validates
 * it, registers a status under a random UUID and queues the query on a single background thread.
 * That thread streams result tuples into a per-status file in a temporary folder: the first line
 * is a JSON schema of column alias and Java type name, and each later line is one JSON row.
 * getResultSchema and getResultRows read the file back through the in-memory status map, so start
 * must have run before execute.
 */
package com.dorsalin.sb2.service.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.repository.ContentBlockRepository;
import com.dorsalin.sb2.service.users.UserManager;
import com.dorsalin.sb2.support.FormatTool;
import com.dorsalin.sb2.support.JsonTool;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.transaction.Transactional;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.rest.webmvc.ResourceNotFoundException;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.util.StringUtils;

/**
 * Create and run native query reports
 */
@Service
public class NativeReportServiceImpl implements NativeReportService {

    private static final Logger log = LoggerFactory.getLogger(NativeReportServiceImpl.class);

    /**
     * Shared mapper for config bodies and data-file lines; unknown properties are ignored, so a
     * config JSON may carry fields that NativeReportConfig does not declare.
     */
    private static final ObjectMapper JSON = JsonTool.newMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * A report parameter named "from" is read by executeInitialize from the request parameter
     * "fp.from".
     */
    private static final String FORM_PARAMETER_PREFIX = "fp.";

    private final ContentBlockRepository contentBlockRepository;
    private final MessageSource messageSource;
    private final UserManager userManager;
    private final TransactionOperations transactionOperations;

    /**
     * Used only by executeInBackground, on the worker thread, inside the transaction that
     * transactionOperations opens there.
     */
    @PersistenceContext
    private final EntityManager entityManager;

    /**
     * Single-thread executor created in start and shut down in stop, so reports run one at a time
     * in submission order; execute needs start to have run.
     */
    private ExecutorService executor;

    /**
     * Execution statuses keyed by the UUID from execute. Entries are added by execute and never
     * removed in this class. The concurrent map lets the worker thread and request threads share
     * them.
     */
    private final Map<String, NativeReportStatus> reportStatuses = new ConcurrentHashMap<>();

    /**
     * Temporary directory holding one data file per execution id, set in start.
     */
    private Path reportDataFolder;

    /**
     * Initialize threads
     */
    @PostConstruct
    public void start() throws IOException {
        // createTempFile creates an empty file with a unique name; it is then deleted and
        // recreated as a directory under that same path, giving a unique folder.
        var reportDataFolder = File.createTempFile(NativeReportService.class.getName(), "-data");
        if (reportDataFolder.exists()) {
            reportDataFolder.delete();
            reportDataFolder.mkdir();
        }
        this.reportDataFolder = reportDataFolder.toPath();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Destroy threads
     */
    @PreDestroy
    public void stop() {
        // shutdownNow interrupts a running report and drops queued ones; nulling the field makes a
        // second stop call do nothing.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * List all available native reports
     */
    @Transactional
    @Override
    public List<NativeReportItem> listForms(Locale locale) {
        // Only JSON-typed blocks count as reports, and an item with a blank id, such as a code
        // equal to the bare prefix, is dropped; blocks with broken configs are still listed,
        // carrying their parse error.
        return contentBlockRepository.findAllByCodeStartingWith(ContentBlock.nativeReportPrefix).stream()
                .filter(cb -> cb.getType() == ContentBlock.Type.json)
                .map(cb -> newNativeReportItem(cb, locale))
                .filter(ri -> !ri.getId().isBlank())
                .toList();
    }

    /**
     * Never throws on bad JSON: a parse failure gives a null config with the Jackson message as
     * the error, otherwise the error is the validateConfig result, which is null when the config
     * is valid.
     */
    private NativeReportItem newNativeReportItem(ContentBlock cb, Locale locale) {
        var id = removePrefix(cb.getCode());
        var title = cb.getTitle();
        try {
            var config = deserializeConfig(cb.getBody());
            return new NativeReportItem(id, title, config, validateConfig(config, locale));
        } catch (JsonProcessingException e) {
            return new NativeReportItem(id, title,
                    null, /* config */
                    e.getMessage() /* error */
            );
        }
    }

    private static NativeReportConfig deserializeConfig(String body) throws JsonProcessingException {
        return JSON.readValue(body, NativeReportConfig.class);
    }

    /**
     * Codes reach here from a prefix search, so only the length is checked; a code shorter than
     * the prefix gives an empty id, which listForms filters out.
     */
    private static String removePrefix(String code) {
        return code.length() >= ContentBlock.nativeReportPrefix.length()
                ? code.substring(ContentBlock.nativeReportPrefix.length())
                : "";
    }

    /**
     * List all previous native report executions
     */
    @Override
    public List<NativeReportStatus> listExecutions() {
        // Newest first, by initiation time.
        return reportStatuses.values().stream()
                .sorted(Comparator.comparing(NativeReportStatus::getInitiated).reversed())
                .toList();
    }

    /**
     * Get execution state
     */
    @Override
    public NativeReportStatus getStatus(String id) {
        // Returns null for an unknown id.
        return reportStatuses.get(id);
    }

    /**
     * Prepare native report parameter form
     */
    @Transactional
    @Override
    public NativeReportForm prepareExecution(String reportCode, Locale locale) {
        // The content block id is the prefix plus the report code; a missing block raises
        // ResourceNotFoundException.
        var contentBlock = contentBlockRepository.findById(ContentBlock.nativeReportPrefix + reportCode)
                .orElseThrow(ResourceNotFoundException::new);
        var form = new NativeReportForm(reportCode, contentBlock.getTitle());

        try {
            // on errors exception is thrown here ...
            form.setFormConfig(deserializeConfig(contentBlock.getBody()));
        } catch (JsonProcessingException e) {
            // On a parse failure the form is returned with only this error and no parameters.
            form.setFormConfigError(e.getMessage());
            return form;
        }

        // Each configured parameter gets its own ExecutionParameter in the form, in config order;
        // these are the objects that executeInitialize later fills from the request.
        form.getFormConfig().getParameters().forEach(p -> {
            var executionParameter = new NativeReportForm.ExecutionParameter();
            p.copyTo(executionParameter);
            form.getParameters().add(executionParameter);
        });

        // Validated after parameters are copied, so a config without a query still shows its
        // parameters alongside the not-defined message.
        form.setFormConfigError(validateConfig(form.getFormConfig(), locale));

        return form;
    }

    /**
     * Returns null when the config has a non-blank query; a null config or a blank query gets the
     * localized not-defined message.
     */
    private String validateConfig(NativeReportConfig config, Locale locale) {
        if (config != null && StringUtils.hasText(config.getQuery())) {
            return null;
        }
        return messageSource.getMessage("reportNative.reportForm.errorNotDefined", null, locale);
    }

    /**
     * Execute native query
     */
    @Transactional
    @Override
    public Pair<NativeReportForm, String> execute(HttpServletRequest request, Locale locale) {
        var form = executeInitialize(request, locale);
        // An empty id in the returned pair means nothing was queued; the form carries the errors.
        if (!form.isValidForExecution()) {
            return Pair.of(form, "");
        }

        // Initiator name is the current user's full name, or an empty string when there is no
        // current user.
        var status = new NativeReportStatus(
                UUID.randomUUID().toString(),
                form.getId(),
                form.getTitle(),
                Optional.ofNullable(userManager.getCurrentUser())
                        .map(User::getFullName)
                        .orElse(""));
        // Registered before submission, so getStatus finds the id at once, even while the job is
        // still queued.
        reportStatuses.put(status.getId(), status);

        executor.submit(() -> {
            log.info("exec report {}", status.getId());
            try {
                // The worker thread has no request transaction, so the query and result streaming
                // run inside one opened by transactionOperations.
                transactionOperations.executeWithoutResult(tr -> executeInBackground(form, status));
                status.setStatus(NativeReportStatus.Status.COMPLETED);
            } catch (Throwable e) {
                log.info("error report {}", status.getId(), e);
                status.setStatus(NativeReportStatus.Status.ERROR);
                status.setError(e.getMessage());
            } finally {
                log.info("finish report {}", status.getId());
                // finished is set whether the run succeeded or failed.
                status.setFinished(new Date());
            }
        });

        return Pair.of(form, status.getId());
    }

    private NativeReportForm executeInitialize(HttpServletRequest request, Locale locale) {
        // The report code comes from the request parameter "report"; an invalid form, with a
        // config parse or validation error, is returned without reading any parameter values.
        var form = prepareExecution(request.getParameter("report"), locale);
        if (form == null || !form.isValid()) {
            return form;
        }

        var parameters = form.getParameters();
        // Each parameter takes its value from "fp.<name>"; one absent from the request is left as
        // it is, and validateExecution then flags it if it is required and has no query value.
        parameters.forEach(p -> resolveParameterValue(p, request.getParameter(FORM_PARAMETER_PREFIX + p.getName())));
        validateExecution(form, locale);

        return form;
    }

    private Path resolveDataFile(NativeReportStatus reportStatus) {
        // The data file is named by the status id, e.g. <folder>/<uuid>.
        return reportDataFolder.resolve(reportStatus.getId());
    }

    private void executeInBackground(NativeReportForm reportForm, NativeReportStatus status) {
        status.setStarted(new Date());

        // The Tuple result type exposes each column's alias and Java type, which are needed for
        // the schema line.
        var nativeQuery = entityManager.createNativeQuery(reportForm.getFormConfig().getQuery(), Tuple.class);
        // Every form parameter is bound by its name; in JPA an unknown parameter name throws
        // IllegalArgumentException, so the query must declare each configured name.
        for (NativeReportForm.ExecutionParameter parameter : reportForm.getParameters()) {
            nativeQuery.setParameter(parameter.getName(), parameter.getValueForQuery());
        }

        var schema = new ArrayList<String[]>();
        var dataFile = resolveDataFile(status);
        log.info("report {} data file: {}", status.getId(), dataFile);
        int count = 0;
        // Rows are streamed and written one line at a time, so they are not held in memory; the
        // writer and the result stream both close on exit.
        try (var dataWriter = Files.newBufferedWriter(dataFile); var stream = nativeQuery.getResultStream()) {
            var streamIt = stream.iterator();
            while (streamIt.hasNext()) {
                var tuple = (Tuple) streamIt.next();
                // The schema is written once, from the first row's elements; a query with no rows
                // leaves the file empty, and both readers then return empty results.
                if (count == 0) {
                    // Each schema entry is [alias, Java class name], e.g. ["total",
                    // "java.lang.Long"].
                    tuple.getElements().forEach(el -> schema.add(new String[]{el.getAlias(), el.getJavaType().getName()}));
                    dataWriter.write(JSON.writeValueAsString(schema));
                    dataWriter.newLine();
                }

                // Row values are written as a JSON array in column order; getResultRows expects
                // date-typed columns here as epoch-millisecond numbers.
                dataWriter.write(JSON.writeValueAsString(tuple.toArray()));
                dataWriter.newLine();
                ++count;
            }
        } catch (IOException e) {
            // Serialization failures are IOExceptions too; they are wrapped unchecked so they
            // reach the worker's catch and mark the status ERROR.
            throw new IllegalStateException("Cannot open data file: " + dataFile, e);
        }
        // Count is set only after every row is written, and it is the total that getResultRows
        // reports for its pages.
        status.setCount(count);
    }

    /**
     * A null value means the parameter was absent from the request, and it is left untouched.
     */
    private void resolveParameterValue(NativeReportForm.ExecutionParameter parameter, String value) {
        if (value == null) {
            return;
        }

        // The raw text is kept for redisplay even when parsing fails; a failure records the
        // exception message and does not set valueForQuery.
        parameter.setValue(value);
        // Types "int", "float" and "date" are parsed, the last in the browser datepicker format;
        // any other type passes the string through unchanged.
        switch (parameter.getType()) {
            case "int" -> {
                try {
                    parameter.setValueForQuery(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    parameter.setError(e.getMessage());
                }
            }
            case "float" -> {
                try {
                    parameter.setValueForQuery(Float.parseFloat(value));
                } catch (NumberFormatException e) {
                    parameter.setError(e.getMessage());
                }
            }
            case "date" -> {
                try {
                    parameter.setValueForQuery(FormatTool.parseBrowserDatepickerDate(value));
                } catch (DateTimeParseException e) {
                    parameter.setError(e.getMessage());
                }
            }
            default -> parameter.setValueForQuery(value);
        }
    }

    /**
     * Runs after value resolution: any required parameter still without a query value gets the
     * localized empty-value error.
     */
    private void validateExecution(NativeReportForm form, Locale locale) {
        form.getParameters().forEach(p -> {
            if (p.getValueForQuery() == null && p.isRequired()) {
                p.setError(messageSource.getMessage("reportNative.reportForm.errorParameterIsEmpty", null, locale));
            }
        });
    }

    /**
     * Read query result schema from file
     */
    @Override
    public List<Pair<String, String>> getResultSchema(String id) {
        var status = reportStatuses.get(id);
        // Schema is read only for COMPLETED executions; unknown, queued, running or failed ones
        // give an empty list.
        if (status == null || status.getStatus() != NativeReportStatus.Status.COMPLETED) {
            return Collections.emptyList();
        }

        try (var reader = Files.newBufferedReader(resolveDataFile(status))) {
            // The schema is the first line of the data file, and each [alias, type] entry becomes
            // a pair.
            var schema = readSchemaLine(reader.readLine());
            return schema.stream()
                    .map(el -> Pair.of(el[0], el[1]))
                    .toList();
        } catch (IOException e) {
            log.error("cannot load report schema {}", id, e);
            return Collections.emptyList();
        }
    }

    /**
     * A null line, as from an empty file, gives an empty list; otherwise the line is parsed as a
     * list of string arrays.
     */
    private List<String[]> readSchemaLine(String line) throws JsonProcessingException {
        if (line == null) {
            return Collections.emptyList();
        }
        return JSON.readValue(line,
                JSON.getTypeFactory().constructCollectionType(List.class, String[].class));
    }

    /**
     * Read query result rows from file
     */
    @Override
    public Page<Object[]> getResultRows(String id, Pageable pageRequest, Locale locale) {
        // Local named type for per-column value converters, used to type the mapper lambdas in the
        // list below.
        interface SchemaMapper extends Function<Object, Object> {
        }

        var status = reportStatuses.get(id);
        // The execution state is not checked here; a data file that does not exist yet raises an
        // IOException, which also gives an empty page.
        if (status == null) {
            return Page.empty();
        }

        // The row window is [offsetFrom, offsetTill); for example, page 2 of size 20 covers data
        // rows 40 to 59.
        long offsetFrom = pageRequest.getOffset();
        long offsetTill = offsetFrom + pageRequest.getPageSize();

        var out = new ArrayList<Object[]>();
        try (var reader = Files.newBufferedReader(resolveDataFile(status))) {
            var line = reader.readLine();
            if (line == null || line.isBlank()) {
                return Page.empty();
            }

            // One mapper per schema column. Date types, including subclasses such as
            // java.sql.Timestamp, turn their numeric millisecond value into a locale-formatted
            // date-time string. Every other type passes through unchanged, and so does a column
            // whose class name cannot be loaded, after it is logged.
            List<SchemaMapper> schemaMapper = readSchemaLine(line)
                    .stream()
                    .<SchemaMapper>map(cellSchema -> {
                        SchemaMapper defaultMapper = v -> v;
                        Class<?> cellClass;
                        try {
                            cellClass = Class.forName(cellSchema[1]);
                        } catch (ClassNotFoundException e1) {
                            log.error("cannot find class for native report cell", e1);
                            return defaultMapper;
                        }

                        if (Date.class.isAssignableFrom(cellClass)) {
                            return v -> {
                                if (v == null) return null;
                                var date = new Date(((Number) v).longValue());
                                return FormatTool.dateTimeString(date, locale);
                            };
                        }

                        return defaultMapper;
                    })
                    .toList();

            // offset counts data lines after the schema line, and reading stops once the window
            // end is reached, so later lines are never parsed.
            int offset = 0;
            while ((line = reader.readLine()) != null && offset < offsetTill) {
                // A blank line still advances offset but adds no row.
                if (offset >= offsetFrom && !line.isBlank()) {
                    var cells = JSON.readValue(line, Object[].class);

                    // process date cells
                    for (int i = 0; i < cells.length; i++) {
                        // Mapper index matches cell index, so each row must have no more cells
                        // than the schema has entries.
                        cells[i] = schemaMapper.get(i).apply(cells[i]);
                    }

                    out.add(cells);
                }
                offset += 1;
            }
        } catch (IOException e) {
            log.error("cannot load report schema {}", id, e);
            return Page.empty();
        }
        // The total comes from the count stored at completion, not from the number of lines read.
        return new PageImpl<>(out, pageRequest, status.getCount());
    }

    @Inject
    public NativeReportServiceImpl(
            final ContentBlockRepository contentBlockRepository,
            final MessageSource messageSource,
            final UserManager userManager,
            final TransactionOperations transactionOperations,
            final EntityManager entityManager) {
        this.contentBlockRepository = contentBlockRepository;
        this.messageSource = messageSource;
        this.userManager = userManager;
        this.transactionOperations = transactionOperations;
        this.entityManager = entityManager;
    }
}
