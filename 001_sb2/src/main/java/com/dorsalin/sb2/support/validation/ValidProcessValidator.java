/*
 * Accepts a null process id, or one for which the injected repository finds a record. Each
 * non-null value costs one existsById call.
 */
package com.dorsalin.sb2.support.validation;

import com.dorsalin.sb2.repository.ProcessRepository;

import jakarta.inject.Inject;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ValidProcessValidator implements ConstraintValidator<ValidProcess, Integer> {
	
	@Inject
	private ProcessRepository processRepository;
	
	@Override
	public boolean isValid(Integer value, ConstraintValidatorContext context) {
		return value == null || processRepository.existsById(value);
	}

}
