/*
 * Accepts a null coating id, or one for which the injected repository finds a record. Each
 * non-null value costs one existsById lookup.
 */
package com.dorsalin.sb2.support.validation;

import com.dorsalin.sb2.repository.CoatingRepository;

import jakarta.inject.Inject;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ValidCoatingValidator implements ConstraintValidator<ValidCoating, Integer> {
	
	@Inject
	private CoatingRepository coatingRepository;
	
	@Override
	public boolean isValid(Integer value, ConstraintValidatorContext context) {
		return value == null || coatingRepository.existsById(value);
	}

}
