/*
 * Manages detail imports identified by a uuid string. A multipart file is added with its encoding
 * and delimiters. Its status and rows can then be read, paged and filtered by decision, its
 * updates run, and the file deleted.
 */
package com.dorsalin.sb2.service.importer;

import java.io.IOException;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

public interface ImportDetailService {

    String addFile(MultipartFile file, String encoding, String fieldDelimiter, String numberDelimiter) throws IOException;

    void deleteFile(String uuid) throws IOException;

    void runFileUpdates(String uuid) throws IOException;

    ImportStatus getStatus(String uuid);

    Page<ImportDetailRow> getRows(String uuid, Pageable pageable) throws IOException;

    List<ImportStatus> listStatuses();

    Page<ImportDetailRow> listDetails(String uuid, ImportDecision decision, PageRequest pageRequest);
}
