package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name a field is reported under when it is missing from the configuration file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSFieldName
{
	/**
	 * No default, so each use must give the name.
	 */
	String name();
}
