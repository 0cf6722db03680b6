package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action resource: the REST path it answers (restLocation), the HTTP verbs it accepts as
 * a comma separated list (restVerbs), the build that added it (releaseBuild) and whether the API
 * documentation leaves it out (hiddenAPI).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSAction
{
	String restLocation() default "";

	/**
	 * One comma separated text, such as "GET,PUT"; empty by default.
	 */
	String restVerbs() default "";

	/**
	 * 0 when no build is given.
	 */
	long releaseBuild() default 0;

	boolean hiddenAPI() default false;
}
