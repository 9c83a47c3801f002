/*
 * Response carrying one payload of any type next to the status kept by AjaxResponse; the value is
 * stored exactly as given.
 */
package com.dorsalin.sb2.controllers.dto;

import com.dorsalin.sb2.controllers.AjaxResponse;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class AjaxResponseWithValue<T> extends AjaxResponse {

    private final T value;

    public AjaxResponseWithValue(final String status,
                                 final T value) {
        super(status);
        this.value = value;
    }
}
