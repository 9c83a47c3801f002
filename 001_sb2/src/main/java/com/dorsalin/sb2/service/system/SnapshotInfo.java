package com.dorsalin.sb2.service.system;

import java.util.Date;

import lombok.Value;
import lombok.With;

/**
 * A snapshot zip "&lt;id&gt;_&lt;label&gt;.zip" in the snapshot folder; the id is its creation time as
 * yyyyMMddHHmmss.
 */
@Value
public class SnapshotInfo {
    String fileName;
    String id;
    String label;
    Date date;
    @With
    long sizeKb;
}
