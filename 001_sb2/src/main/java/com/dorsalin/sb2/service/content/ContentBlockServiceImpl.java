/*
 * Implements content block handling over ContentBlockRepository, with the block code as the entity
 * id. Each method runs in its own transaction. editBlock and updateBlock require the block to
 * exist, while showBlock returns an empty Optional for an unknown code.
 */
package com.dorsalin.sb2.service.content;

import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.repository.ContentBlockRepository;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ContentBlockServiceImpl implements ContentBlockService {

    private final ContentBlockRepository repository;

    @Override
    @Transactional
    public List<ContentBlock> list() {
        return repository.findAllByOrderByCode();
    }

    @Override
    @Transactional
    public Optional<ContentBlock> showBlock(String code) {
        return repository.findById(code);
    }

    @Override
    @Transactional
    public ContentBlockForm editBlock(String code) {
        // orElseThrow throws NoSuchElementException when no block has this code.
        ContentBlock entity = repository.findById(code).orElseThrow();
        return new ContentBlockForm(entity);
    }

    @Override
    @Transactional
    public void createBlock(ContentBlockForm form) {
        ContentBlock entity = ContentBlock.create(form.getCode(), form.getType(), form.getTitle(), form.getBodyOrEmpty());
        repository.save(entity);
    }

    @Override
    @Transactional
    public void updateBlock(String code, ContentBlockForm form) {
        // The code from the path identifies the block; form.getCode() is not applied here, so an
        // update never renames a block.
        ContentBlock entity = repository.findById(code).orElseThrow();
        entity.setType(form.getType());
        entity.setTitle(form.getTitle());
        entity.setBody(form.getBodyOrEmpty());
        repository.save(entity);
    }

    @Override
    @Transactional
    public void deleteBlock(String code) {
        repository.deleteById(code);
    }

    @Inject
    public ContentBlockServiceImpl(final ContentBlockRepository repository) {
        this.repository = repository;
    }
}
