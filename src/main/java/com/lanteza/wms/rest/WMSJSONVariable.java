package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the entry called name (the field name when empty) of a JSON configuration. The
 * default value matching the field type applies when hasDefault is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSJSONVariable
{
	String name() default "";

	/**
	 * Only the default of the field's type is used, and only when this is true; otherwise none
	 * applies.
	 */
	boolean hasDefault() default false;

	int defaultInt() default 0;

	boolean defaultBoolean() default false;

	String defaultString() default "";
}
