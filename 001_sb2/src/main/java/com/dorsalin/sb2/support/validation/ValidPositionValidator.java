/*
 * Accepts a null position id, or one that the injected repository confirms exists. Each non-null
 * value triggers one existsById lookup.
 */
package com.dorsalin.sb2.support.validation;

import com.dorsalin.sb2.repository.PositionRepository;

import jakarta.inject.Inject;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ValidPositionValidator implements ConstraintValidator<ValidPosition, Integer> {
	
	@Inject
	private PositionRepository positionRepository;
	
	@Override
	public boolean isValid(Integer value, ConstraintValidatorContext context) {
		return value == null || positionRepository.existsById(value);
	}

}
