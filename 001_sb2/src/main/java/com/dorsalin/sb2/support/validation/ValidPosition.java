/*
 * Declares a runtime constraint checked by ValidPositionValidator, usable on fields, getters,
 * parameters, type uses and composed annotations.
 */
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
 * An Integer that is null or the id of an existing position.
 */
@Documented
@Constraint(validatedBy = ValidPositionValidator.class)
@Target({ METHOD, FIELD, ANNOTATION_TYPE, PARAMETER, TYPE_USE })
@Retention(RUNTIME)
public @interface ValidPosition {

	// The engine resolves this key from the validation message bundle because of the braces.
	String message() default "{ValidPosition.message}";

	// Left empty, the check belongs to the Default group and runs on every ordinary validation.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
