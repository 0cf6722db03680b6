package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Length limits (-1: none) and pattern (empty: none) a text field must meet.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSValidString
{
	int min() default -1;

	/**
	 * -1 on either side switches that limit off, so the defaults check nothing.
	 */
	int max() default -1;

	String regexp() default "";
}
