/*
 * Accepts a null or empty list; otherwise every element must be strictly above zero, so a list
 * holding 0 or -1.5 fails.
 */
package com.dorsalin.sb2.support.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;

public class ListOfPositiveValidator implements ConstraintValidator<ListOfPositive, List<? extends Number>> {

	
	@Override
	public boolean isValid(List<? extends Number> value, ConstraintValidatorContext context) {
		
		return value == null || value.stream().allMatch(n -> Double.compare(n.doubleValue(), 0.0) > 0);
		
	}

}
