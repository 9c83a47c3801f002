/*
 * Rejects a position type equal to one of the configured buffer, loading or unloading types. Null
 * is accepted, and the service comes in by field injection.
 */
package com.dorsalin.sb2.support.validation;

import com.dorsalin.sb2.service.SystemPropertiesService;

import jakarta.inject.Inject;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class ProcessPositionTypeValidator implements ConstraintValidator<ProcessPositionType, Integer> {
	
	@Inject
	private SystemPropertiesService systemPropertiesService;
	
	@Override
	public boolean isValid(Integer value, ConstraintValidatorContext context) {
		
		if(value == null) {
		
			return true;
		
		}
		
		// Settings are read from the service on every call rather than held by the validator.
		SystemPropertiesService.Properties properties = systemPropertiesService.getProperties();
		
		Set<Object> nonSelectableTypes = new HashSet<>();
		
		// Unset types are skipped, so with none configured every value passes.
		Optional.ofNullable(properties.getPtBuffer()).ifPresent(nonSelectableTypes::add);
		Optional.ofNullable(properties.getPtLoading()).ifPresent(nonSelectableTypes::add);
		Optional.ofNullable(properties.getPtUnloading()).ifPresent(nonSelectableTypes::add);
		
		return !nonSelectableTypes.contains(value);

		
	}

}
