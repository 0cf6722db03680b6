package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant holding the name of a query parameter that takes one of the comma separated
 * values (the first is the default).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSEnumQueryParameter
{
	/**
	 * Comma separated. For "a,b,c", a is the default.
	 */
	String values() default "";

	String description() default "";

	/**
	 * False by default, so the parameter may be left out.
	 */
	boolean required() default false;
}
