package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a configuration resource: the REST path it answers (restLocation), the HTTP verbs it
 * accepts as a comma separated list (restVerbs), the configuration file it reads and writes
 * (xmlFilename), the build that added it (releaseBuild) and whether the API documentation leaves
 * it out (hiddenAPI).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSConfig
{
	String restLocation() default "";

	/**
	 * Comma separated, such as "GET,PUT"; empty by default.
	 */
	String restVerbs() default "";

	/**
	 * Empty by default, so each configuration resource is expected to name its file.
	 */
	String xmlFilename() default "";

	long releaseBuild() default 0;

	boolean hiddenAPI() default false;
}
