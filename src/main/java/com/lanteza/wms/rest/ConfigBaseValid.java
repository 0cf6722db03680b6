package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * Bean validation constraint of the configuration classes: the object checks its own fields
 * (ConfigBase.isValid) and reports each fault as a violation on that field, besides the
 * violation of the object itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Constraint(validatedBy = ConfigBaseValid.Validator.class)
public @interface ConfigBaseValid
{
	String message() default "invalid configuration";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	public static class Validator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
	{
		public void initialize(ConfigBaseValid constraintAnnotation)
		{
		}

		public boolean isValid(ConfigBase config, ConstraintValidatorContext context)
		{
			// A null configuration counts as valid here, so a missing object is left to other
			// constraints such as a not-null check.
			if (config == null)
				return true;
			// The object reports its own field faults through the context; this result only
			// decides the violation of the whole object.
			return config.isValid(context);
		}
	}
}
