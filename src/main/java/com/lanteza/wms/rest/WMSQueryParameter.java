package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant holding the name of a query parameter the resource reads; value is the default
 * value shown in the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSQueryParameter
{
	String value() default "";

	/**
	 * Documentation text only; empty by default.
	 */
	String description() default "";

	/**
	 * False by default, so the parameter is documented as optional.
	 */
	boolean required() default false;
}
