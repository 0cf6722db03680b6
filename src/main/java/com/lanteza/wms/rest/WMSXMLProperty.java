package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the Property called name in the Properties list under the root xpath of the
 * configuration file; defaultValue is used when the property is missing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLProperty
{
	/**
	 * root and name have no defaults and must be given on each use.
	 */
	String root();

	String name();

	String defaultValue() default "";
}
