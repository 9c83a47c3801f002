/*
 * Stores named content fragments, keyed by a string code, each holding a typed body such as text,
 * script, SVG or JSON. The static constants are fixed codes or code prefixes that other code
 * combines into lookup keys; a full code is a prefix plus a suffix, for example ptTemplate.
 * followed by a name.
 */
package com.dorsalin.sb2.entity.content;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "content_block")
public class ContentBlock {
    public static final String svgPtTemplatePrefix = "ptTemplate.";
    public static final String svgSchema = "schema";
    public static final String svgContainer = "container";
    public static final String svgContainerCss = "container.css";
    public static final String svgPtLabel = "ptLabel";

    public static final String svgAo = "ao";
    public static final String svgTransfer = "transfer";

    public static final String svgContainerTypePrefix = "icon.";
    public static final String systemProperties = "properties";

    public static final String motionScript = "js.baseMotionTime";

    public static final String nativeReportPrefix = "report.";

    public enum Type {
        hidden,
        text,
        javascript,
        svg,
        json
    }
    /**
     * The code is the primary key and is assigned by the caller, so a second block with the same
     * code refers to the same row.
     */
    @Id
    private String code;
    private Type type;
    private String title;
    /**
     * Mapped as an unbounded text column so large SVG or script bodies are not cut to the default
     * string length.
     */
    @Column(columnDefinition = "text")
    private String body;

    /**
     * Fills all four fields at once; nothing is checked, so null values are stored as given.
     */
    public static ContentBlock create(String code, Type type, String title, String body) {
        ContentBlock cb = new ContentBlock();
        cb.setCode(code);
        cb.setType(type);
        cb.setTitle(title);
        cb.setBody(body);
        return cb;
    }

    public String getCode() {
        return code;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
