/*
 * Declares listing, viewing, editing, creating, updating and deleting of content blocks, each
 * addressed by its string code.
 */
package com.dorsalin.sb2.service.content;

import com.dorsalin.sb2.entity.content.ContentBlock;

import java.util.List;
import java.util.Optional;

public interface ContentBlockService {

    List<ContentBlock> list();

    Optional<ContentBlock> showBlock(String code);

    ContentBlockForm editBlock(String code);

    void createBlock(ContentBlockForm form);

    void updateBlock(String code, ContentBlockForm form);

    void deleteBlock(String code);
}
