/*
 * Keeps an import's files in a folder named by uuid under parent: the uploaded file, a status
 * JSON, a decisions array and one JSON file per row, named by row number. Every JSON read and
 * write, and the recursive delete, locks the one static mapper, so these operations run one at a
 * time across all folders. The load-or-default methods turn I/O failures into null, an empty array
 * or a fresh row from emptyFactory. mkdir must run before anything is saved, because the writes do
 * not create the folder.
 */
package com.dorsalin.sb2.service.importer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsalin.sb2.support.JsonTool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * The working folder of an import operation.
 */
record ImportFolder<RowClass extends ImportRow>(Path parent, String uuid, Class<RowClass> rowClass, IntFunction<RowClass> emptyFactory) {

    private static final Logger log = LoggerFactory.getLogger(ImportFolder.class);

    private static final String STATUS_JSON_NAME = "status.json";
    private static final String DECISIONS_JSON_NAME = "decisions.json";
    /**
     * Row files are named by row number, so row 7 is stored as 7.json and saving that row again
     * overwrites it.
     */
    private static final String ROW_JSON_NAME = "%d.json";

    /**
     * Static, so one lock guards JSON access for every import folder in the JVM.
     */
    private static final ObjectMapper json = JsonTool.newMapper();

    private Path folder() {
        return parent.resolve(uuid);
    }

    /**
     * Returns false when the folder already exists or cannot be created.
     */
    public boolean mkdir() {
        return folder().toFile().mkdirs();
    }

    public void moveTo(String fileName, InputStream inputStream) throws IOException {
        // Files.copy without options throws if the target exists. It leaves the stream open for
        // the caller to close.
        Files.copy(inputStream, folder().resolve(fileName));
    }

    public Path file(String fileName) {
        return folder().resolve(fileName);
    }

    public void saveStatus(ImportStatus status) throws IOException {
        synchronized (json) {
            Files.writeString(folder().resolve(STATUS_JSON_NAME), json.writeValueAsString(status), StandardCharsets.UTF_8);
        }
    }

    public ImportStatus loadStatus() throws IOException {
        synchronized (json) {
            return json.readValue(Files.readString(folder().resolve(STATUS_JSON_NAME), StandardCharsets.UTF_8), ImportStatus.class);
        }
    }

    /**
     * Any read or parse failure, including a missing status file, gives null.
     */
    public ImportStatus loadStatusOrNull() {
        try {
            return loadStatus();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveRow(RowClass row) throws IOException {
        Path file = folder().resolve(String.format(ROW_JSON_NAME, row.getRow()));
        synchronized (json) {
            Files.writeString(file, json.writeValueAsString(row), StandardCharsets.UTF_8);
        }
    }

    public RowClass loadRow(int row) throws IOException {
        Path file = folder().resolve(String.format(ROW_JSON_NAME, row));
        synchronized (json) {
            return json.readValue(Files.readString(file, StandardCharsets.UTF_8), rowClass);
        }
    }

    /**
     * On failure the error is logged and a blank row with the requested number is returned.
     */
    public RowClass loadRowOrEmpty(int row) {
        try {
            return loadRow(row);
        } catch (IOException e) {
            log.error("cannot load import row", e);
            return emptyFactory.apply(row);
        }
    }

    public void saveDecisions(ImportDecision[] decisions) {
        // A null array is stored as an empty one. Write failures are only logged.
        ImportDecision[] list = (decisions == null) ? new ImportDecision[0] : decisions;
        try {
            synchronized (json) {
                Files.writeString(folder().resolve(DECISIONS_JSON_NAME), json.writeValueAsString(list), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.error("cannot save decisions", e);
        }
    }

    /**
     * A missing or unreadable file gives an empty array, the same as a saved empty one.
     */
    public ImportDecision[] loadDecisions() {
        try {
            synchronized (json) {
                return json.readValue(Files.readString(folder().resolve(DECISIONS_JSON_NAME), StandardCharsets.UTF_8), ImportDecision[].class);
            }
        } catch (IOException e) {
            log.error("cannot load decisions", e);
            return new ImportDecision[0];
        }
    }

    /**
     * Returns false when the folder did not exist. Holding the lock keeps JSON reads and writes
     * from interleaving with the deletion.
     */
    public boolean delete() throws IOException {
        synchronized (json) {
            return FileSystemUtils.deleteRecursively(folder());
        }
    }
}
