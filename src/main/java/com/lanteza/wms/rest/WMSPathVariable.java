package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field filled from a {variable} of the REST path: name is the path variable (the field
 * name when empty), values a comma separated list of allowed values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSPathVariable
{
	String name() default "";

	/**
	 * Comma separated; empty by default, meaning no list is given.
	 */
	String values() default "";

	String description() default "";
}
