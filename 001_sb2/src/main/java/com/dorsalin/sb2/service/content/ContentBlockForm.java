/*
 * Holds a content block's code, type, title and body for an edit form. The entity constructor
 * fills it from a stored block. Validation requires a non-blank code and a type, while title and
 * body may stay null.
 */
package com.dorsalin.sb2.service.content;

import com.dorsalin.sb2.entity.content.ContentBlock;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ContentBlockForm {

    @NotBlank
    private String code;

    @NotNull
    private ContentBlock.Type type;

    private String title;

    private String body;

    public ContentBlockForm(ContentBlock entity) {
        this.code = entity.getCode();
        this.type = entity.getType();
        this.title = entity.getTitle();
        this.body = entity.getBody();
    }

    /**
     * A form posted without a body gives an empty text, never null.
     */
    public String getBodyOrEmpty() {
        return body == null ? "" : body;
    }

}
