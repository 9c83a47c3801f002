/*
 * Unchecked exception that carries a Spring Errors object out of form processing, so
 * ControllerTool.consumeForm can fall back to the form view. The public constructors first hand
 * the Errors to receivers that may add rejections. The static helpers throw either when errors
 * already exist or right after rejecting with a global error code.
 */
package com.dorsalin.sb2.support;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.validation.Errors;

public class FormValidationException extends RuntimeException {

    private final Errors errors;



    protected FormValidationException(Errors errors) {
        this.errors = errors;
    }


    public FormValidationException(Errors errors, List<Receiver> errorsCollectors) {
        this(errors);

        if (errorsCollectors != null && !errorsCollectors.isEmpty()) {
            // Receivers run in list order, each writing into the same Errors instance.
            errorsCollectors.forEach((record) -> record.accept(errors));
        }

    }


    public FormValidationException(Errors errors, Receiver... errorsCollector) {
        this(errors, List.of(errorsCollector));
    }


    public static void throwWhenErrors(Errors errors) {
        if (errors.hasErrors()) {
            throw new FormValidationException(errors);
        }
    }

    public static void throwReject(Errors errors, String errorCode) {
        errors.reject(errorCode);
        throw new FormValidationException(errors);
    }



    public Errors getErrors() {
        return this.errors;
    }



    public interface Receiver extends Consumer<Errors> {
    }
    
}
