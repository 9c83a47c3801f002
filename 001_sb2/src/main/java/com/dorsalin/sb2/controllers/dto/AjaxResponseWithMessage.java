package com.dorsalin.sb2.controllers.dto;

import com.dorsalin.sb2.controllers.AjaxResponse;

import lombok.Getter;
import lombok.ToString;

/**
 * Status plus a message text, e.g. an error shown to the user.
 */
@Getter
@ToString
public class AjaxResponseWithMessage extends AjaxResponse {

    private final String message;

    public AjaxResponseWithMessage(final String status,
                                   final String message) {
        super(status);
        this.message = message;
    }
}
