package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists a field among the advanced settings, under sectionName with the setting name. The default
 * value matching the field type applies when hasDefault is set; hidden settings are not shown and
 * documented tells whether the setting is a documented one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLAdvSetting
{
	/**
	 * sectionName and name have no defaults and must be given on each use.
	 */
	String sectionName();

	String name();

	boolean documented() default true;

	boolean hidden() default false;

	/**
	 * Only the default matching the field's type applies, and only when this is true. defaultLong
	 * serves long fields.
	 */
	boolean hasDefault() default false;

	int defaultInt() default 0;

	long defaultLong() default 0;

	boolean defaultBoolean() default false;

	String defaultString() default "";
}
