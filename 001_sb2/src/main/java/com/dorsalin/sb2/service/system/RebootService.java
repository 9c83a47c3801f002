/*
 * Contract for listing, fetching, creating and deleting snapshot archives by id, and for stopping
 * the process.
 */
package com.dorsalin.sb2.service.system;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface RebootService {
    List<SnapshotInfo> listSnapshots();

    File getSnapshotFile(String id);

    void deleteSnapshotFile(String id);

    void reboot();

    SnapshotInfo createSnapshot() throws IOException;
}
