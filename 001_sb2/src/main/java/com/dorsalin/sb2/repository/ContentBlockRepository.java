/*
 * Lists content blocks, whose primary key is a String, either all ordered by code or filtered by a
 * code prefix.
 */
package com.dorsalin.sb2.repository;

import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.repository.dto.ContentBlockCode;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ContentBlockRepository extends ListCrudRepository<ContentBlock, String> {

    List<ContentBlock> findAllByOrderByCode();

    /**
     * The text between find and By is ignored in derivation, so this is a prefix filter on code
     * returning the ContentBlockCode projection.
     */
    List<ContentBlockCode> findCodeTitleByCodeStartingWith(String code);

    List<ContentBlock> findAllByCodeStartingWith(String code);
}
