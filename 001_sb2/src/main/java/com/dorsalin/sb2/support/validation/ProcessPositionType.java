package com.dorsalin.sb2.support.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE_USE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * A position type id a process action may use: not the buffer, loading or unloading type set in
 * the system properties. Null passes.
 */
@Documented
@Constraint(validatedBy = ProcessPositionTypeValidator.class)
@Target({ METHOD, FIELD, ANNOTATION_TYPE, PARAMETER, TYPE_USE })
@Retention(RUNTIME)
public @interface ProcessPositionType {

	String message() default "{ProcessPositionType.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
