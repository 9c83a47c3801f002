/*
 * Tracks the progress and outcome of one import job: the source file and its parsing settings, row
 * counters, the resolve and migrate phases with their warnings and errors, and counts of import
 * decisions. Callers fill it through the Lombok setters and addDecision. The three derived flags
 * are computed from those fields and kept out of JSON by @JsonIgnore, while @JsonInclude(NON_NULL)
 * drops null fields such as unset lists or error.
 */
package com.dorsalin.sb2.service.importer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@ToString
@Setter
@Getter
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportStatus {
    private Date date = new Date();
    private String uuid;
    private String file;
    private String encoding;
    private String fieldDelimiter;
    private String numberDelimiter;
    private int rowCurrent;
    private int rowTotal;
    private boolean resolving;
    private boolean resolved;
    private List<String> resolveWarnings;
    private List<String> resolveErrors;
    private boolean migrating;
    private boolean migrated;
    private List<String> migrateWarnings;
    private List<String> migrateErrors;
    private int ignoreCount;
    private int incompleteCount;
    private int foundCount;
    private int updateCount;
    private int createCount;
    private String error;

    public ImportStatus(String uuid, String file) {
        this.uuid = uuid;
        this.file = file;
    }

    /**
     * A null decision is ignored, and each listed decision increments its own counter; for
     * example, three CREATE calls leave createCount at 3.
     */
    public void addDecision(ImportDecision decision) {
        if (decision == null) {
            return;
        }
        switch (decision) {
            case FOUND -> foundCount++;
            case CREATE -> createCount++;
            case IGNORE -> ignoreCount++;
            case INCOMPLETE -> incompleteCount++;
            case UPDATE -> updateCount++;
        }
    }

    @JsonIgnore
    public boolean isLocked() {
        return isResolving() || isMigrating();
    }

    @JsonIgnore
    public boolean isReadyToMigrate() {
        // True only when at least one create or update was counted, resolving has finished, and
        // migration has neither started nor completed; for example, updateCount 2, createCount 0,
        // resolved true, and migrating and migrated false gives true.
        return (createCount > 0 || updateCount > 0)
            && resolved
            && !migrated
            && !migrating;
    }

    @JsonIgnore
    public boolean isProcessing() {
        return resolving || migrating;
    }
}
