/*
 * Keeps diagnostic snapshots as zip files in a configured folder and can stop the process. Each
 * snapshot file name holds a timestamp id and a label. Listing, lookup and deletion all rebuild
 * their view by rescanning that folder, so the class keeps no snapshot state of its own. A new
 * snapshot zips the configured archive files plus recent request logs, and reboot writes a
 * labelled snapshot before it logs the user and exits.
 */
package com.dorsalin.sb2.service.system;

import com.dorsalin.sb2.boot.ApplicationProperties;
import com.dorsalin.sb2.service.ProcessControlService;
import com.dorsalin.sb2.service.users.UserManager;
import com.dorsalin.sb2.support.LangTool;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RebootServiceImpl implements RebootService {

    private static final Logger log = LoggerFactory.getLogger(RebootServiceImpl.class);
    /**
     * Produces the 14-digit id that prefixes file names; when listing, the same pattern parses the
     * id back into the snapshot date.
     */
    private static final DateTimeFormatter SNAPSHOT_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private final ApplicationProperties.Snapshots snapshotConfig;
    private final UserManager userManager;
    private final ProcessControlService processControlService;

    /**
     * Resolves the configured folder to an absolute path and creates it with its parents if it is
     * missing. It throws IllegalStateException when the folder cannot be created or the path is
     * not a directory.
     */
    private Path requireSnapshotFolder() {
        var snapshotFolder = Path.of(snapshotConfig.getFolder()).toAbsolutePath().toFile();
        if(!snapshotFolder.exists()) {
            if(!snapshotFolder.mkdirs()) {
                throw new IllegalStateException("cannot create snapshot folder: " + snapshotFolder);
            }
        }
        if(!snapshotFolder.isDirectory()) {
            throw new IllegalStateException("snapshot folder is not a folder: " + snapshotFolder);
        }
        return snapshotFolder.toPath();
    }

    public List<SnapshotInfo> listSnapshots() {
        final var files = requireSnapshotFolder().toFile().listFiles();
        // listFiles returns null on an I/O error, which is treated like an empty folder.
        if(files == null || files.length == 0) {
            return Collections.emptyList();
        }
        // Names that do not match the snapshot pattern map to null and are dropped; the rest are
        // sorted newest first.
        return Arrays.stream(files)
                .map(this::getSnapshotInfoByFile)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(SnapshotInfo::getDate).reversed())
                .toList();
    }

    private SnapshotInfo getSnapshotInfoByFile(File file) {
        var fileName = file.getName();
        // The leading digits become the id and the text before .zip the label, so <id>_reboot.zip
        // gets the label reboot, and a name with no underscore is ignored. Digits that do not fit
        // the 14-digit format make the parse throw.
        var fileNamePattern = Pattern.compile("^(\\d+)_(.*)\\.zip$");
        var fileNameMatch = fileNamePattern.matcher(fileName);
        if(fileNameMatch.matches()) {
            final var id = fileNameMatch.group(1);
            final var label = fileNameMatch.group(2);
            final var date = ZonedDateTime.parse(id, SNAPSHOT_DATE_FORMATTER.withZone(ZoneId.systemDefault()));
            // Size is in whole kilobytes by integer division, so 1500 bytes reports 1 and anything
            // under 1024 bytes reports 0.
            return new SnapshotInfo(fileName, id, LangTool.coalesce(label, ""), Date.from(date.toInstant()), file.length() / 1024);
        }
        return null;
    }

    public SnapshotInfo createSnapshot() throws IOException {
        return createSnapshot("");
    }

    public void reboot() {
        // A snapshot failure is only logged, so the exit below still happens.
        try {
            createSnapshot("reboot");
        } catch (IOException e) {
            log.error("cannot create snapshot", e);
        }

        final var currentUser = userManager.getCurrentUser();
        log.warn("reboot by user '{}'!", currentUser == null ? "<unknown>" : currentUser.getLogin());
        System.exit(1);
    }

    private SnapshotInfo createSnapshot(String label) throws IOException {
        var date = ZonedDateTime.now();
        // Two snapshots with the same label in the same second share a file name, and
        // Files.newOutputStream truncates the earlier file.
        var id = SNAPSHOT_DATE_FORMATTER.format(date);
        label = LangTool.coalesce(label, "");
        var info = new SnapshotInfo(id + "_" + label + ".zip", id, label, Date.from(date.toInstant()), 0);
        log.info("create snapshot {}", info);

        var snapshotFolder = requireSnapshotFolder();
        var zipFile = snapshotFolder.resolve(info.getFileName());
        try(var zipOutput = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            // Each key becomes the entry name inside the zip and each value the source path;
            // missing sources are logged and skipped.
            for(var snapshotFile: snapshotConfig.archiveFileMap().entrySet()) {
                var sourceFile = Path.of(snapshotFile.getValue()).toFile();
                if(sourceFile.exists()) {
                    addFileToZip(snapshotFile.getKey(), sourceFile, zipOutput);
                } else {
                    log.warn("file for snapshot '{}' does not exist", sourceFile);
                }
            }
            var lastRequestLog = processControlService.getRequestLogId();
            // Covers the latest request log id and the 50 before it, so id 120 gives 70 through
            // 120; ids without an existing file are skipped.
            for(int requestLog = lastRequestLog - 50; requestLog <= lastRequestLog; requestLog++) {
                var requestLogFile = processControlService.getRequestLogFile(requestLog);
                if(requestLogFile.exists()) {
                    addFileToZip(requestLogFile.getName(), requestLogFile, zipOutput);
                }
            }
        }
        // The size is read after the try block, once the zip stream is closed and the file
        // complete.
        return info.withSizeKb(zipFile.toFile().length() / 1024);
    }

    private void addFileToZip(String zipFileName, File sourceFile, ZipOutputStream zipOutput) throws IOException {
        final var zipEntry = new ZipEntry(zipFileName);
        // The entry keeps the source file's modification time.
        zipEntry.setLastModifiedTime(FileTime.fromMillis(sourceFile.lastModified()));
        zipOutput.putNextEntry(zipEntry);
        try(InputStream sourceIn = Files.newInputStream(sourceFile.toPath())) {
            IOUtils.copyLarge(sourceIn, zipOutput);
        }
        zipOutput.closeEntry();
    }

    public File getSnapshotFile(String id) {
        // Rescans the folder and takes the first snapshot, in newest-first order, whose id equals
        // the given one. The id must not be null, and an unknown id yields null.
        var info = listSnapshots().stream().filter(l -> id.equals(l.getId())).findFirst().orElse(null);
        return info == null ? null : requireSnapshotFolder().resolve(info.getFileName()).toFile();
    }

    public void deleteSnapshotFile(String id) {
        var file = getSnapshotFile(id);
        // An unknown id does nothing, and a failed delete is only logged.
        if(file != null && !file.delete()) {
            log.error("cannot delete snapshot file {}", file);
        }
    }

    @Inject
    public RebootServiceImpl(ApplicationProperties.Snapshots snapshotConfig, UserManager userManager, ProcessControlService processControlService) {
        this.snapshotConfig = snapshotConfig;
        this.userManager = userManager;
        this.processControlService = processControlService;
    }
}
