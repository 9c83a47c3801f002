/*
 * Serves the body of a content block as an SVG image at /content/{code}.svg. A block of any other
 * type, or an unknown code, returns null, so no body is written.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.service.content.ContentBlockService;

import jakarta.inject.Inject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ContentBlockResources {

    private final ContentBlockService backend;

    @ResponseBody
    @GetMapping(value = "/content/{code}.svg", produces = "image/svg+xml")
    public String show(@PathVariable String code) {
        // The filter keeps blocks of non-svg types from being sent with the image/svg+xml content
        // type.
        return backend.showBlock(code)
            .filter(cb -> cb.getType() == ContentBlock.Type.svg)
            .map(ContentBlock::getBody)
            .orElse(null);
    }

    @Inject
    public ContentBlockResources(final ContentBlockService backend) {
        this.backend = backend;
    }
}
