/*
 * Converts Spring validation Errors into a response body that extends AjaxResponse with a flat
 * list of error entries. Global errors are added first and field errors after them. Each entry
 * gets the error code and a message resolved through the given MessageSource for the given locale.
 * Field entries are a subclass that also carries the field name. A null Errors leaves the list
 * null rather than empty.
 */
package com.dorsalin.sb2.controllers.dto;

import com.dorsalin.sb2.controllers.AjaxResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;
import org.springframework.context.MessageSource;
import org.springframework.validation.Errors;

@Getter
@ToString
public class AjaxResponseWithErrors extends AjaxResponse {

    private final List<ObjectError> errors;

    public AjaxResponseWithErrors(final String status,
                                  final Errors errors,
                                  final MessageSource messageSource,
                                  final Locale locale) {
        super(status);
        // A null Errors keeps the field null, so the serialized body shows no list instead of an
        // empty one.
        if (errors == null) {
            this.errors = null;
            return;
        }
        this.errors = new ArrayList<>();
        // Both toCollection suppliers return the same list, so field errors are appended after
        // global errors rather than replacing them.
        errors.getGlobalErrors()
                .stream()
                .map(item -> new ObjectError(item, messageSource, locale))
                .collect(Collectors.toCollection(() -> this.errors));
        errors.getFieldErrors()
                .stream()
                .map(item -> new FieldError(item, messageSource, locale))
                .collect(Collectors.toCollection(() -> this.errors));
    }

    @Getter
    public static class ObjectError {

        private final String code;
        private final String message;

        public ObjectError(final org.springframework.validation.ObjectError error,
                           final MessageSource messageSource,
                           final Locale locale) {
            this.code = error.getCode();
            // The Spring error itself serves as the message resolvable, so its codes, arguments
            // and default message drive the lookup.
            this.message = messageSource.getMessage(error,
                                                    locale);
        }
    }

    @Getter
    public static class FieldError extends ObjectError {

        private final String field;

        public FieldError(final org.springframework.validation.FieldError error,
                          final MessageSource messageSource,
                          final Locale locale) {
            super(error,
                  messageSource,
                  locale);
            this.field = error.getField();
        }
    }
}
