package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Range a numeric field (or a number held in a String field) must lie in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSValidInt
{
	/**
	 * The defaults span the whole int range, so a bound left unset never limits.
	 */
	int min() default Integer.MIN_VALUE;

	int max() default Integer.MAX_VALUE;
}
