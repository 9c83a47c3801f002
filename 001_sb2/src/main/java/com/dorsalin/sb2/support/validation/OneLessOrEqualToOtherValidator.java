/*
 * Class-level check that the numeric property named by the annotation's left is not greater than
 * the one named by right. initialize stores both names. isValid reads the two values through
 * JavaBeans getters on each object checked.
 */
package com.dorsalin.sb2.support.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

public class OneLessOrEqualToOtherValidator implements ConstraintValidator<OneLessOrEqualToOther, Object> {

	private String left;
	private String right;

	@Override
	public void initialize(OneLessOrEqualToOther constraintAnnotation) {

		left = constraintAnnotation.left();
		right = constraintAnnotation.right();
	}

	@Override
	public boolean isValid(Object value, ConstraintValidatorContext context) {

		// A null object is valid. Reflection failures, such as a missing getter, become
		// IllegalStateException rather than a validation failure.
		if (value != null) {
			try {
				return isValidWithIntrospection(value, context);
			}
			catch (IntrospectionException 
					| InvocationTargetException
					| IllegalAccessException e) {
				
				throw new IllegalStateException(e);
			}
		}
		
		return true;
	}

	private boolean isValidWithIntrospection(Object value, ConstraintValidatorContext context)
			throws IntrospectionException,
			InvocationTargetException,
			IllegalAccessException {

		Object leftValue = new PropertyDescriptor(left, value.getClass())
				.getReadMethod()
				.invoke(value);
		
		// A non-numeric property counts as a misconfigured constraint, not as invalid input.
		if (leftValue != null && !(leftValue instanceof Number)) {
			throw new IllegalStateException("Field '" + left + "' is not of Number type");
		}

		Object rightValue = new PropertyDescriptor(right, value.getClass())
				.getReadMethod()
				.invoke(value);
		
		if (rightValue != null && !(rightValue instanceof Number)) {
			throw new IllegalStateException("Field '" + right + "' is not of Number type");
		}

		// Passes when either side is null or left is at most right; left 5 and right 3 compare as
		// 5.0 > 3.0 and fail.
		if (leftValue instanceof Number ln 
				&& rightValue instanceof Number rn
				&& Double.compare(ln.doubleValue(), rn.doubleValue()) > 0) {

			// Replaces the default violation so the same message is reported on the right property
			// instead of the whole object.
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
					.addPropertyNode(right)
					.addConstraintViolation();

			return false;
		}
		
		return true;
	}

}
