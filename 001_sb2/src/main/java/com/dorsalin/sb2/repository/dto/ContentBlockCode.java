package com.dorsalin.sb2.repository.dto;

/**
 * Projection of a content block to its code and title.
 */
public interface ContentBlockCode {

    String getCode();

    String getTitle();
}
