package com.dorsalin.sb2.support.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * Class-level constraint: the number property named by left must not exceed the one named by
 * right. Both need a getter and a setter; the violation is reported on right.
 */
@Documented
@Constraint(validatedBy = OneLessOrEqualToOtherValidator.class)
@Target({ TYPE, ANNOTATION_TYPE })
@Retention(RUNTIME)
@Repeatable(OneLessOrEqualToOther.List.class)
public @interface OneLessOrEqualToOther {

	String message() default "{OneLessOrEqualToOther.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	String left();

	String right();

	@Documented
	@Target({ TYPE, ANNOTATION_TYPE })
	@Retention(RUNTIME)
	@interface List {

		OneLessOrEqualToOther[] value();
	}
}
