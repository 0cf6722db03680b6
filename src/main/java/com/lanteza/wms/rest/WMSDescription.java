package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text of a resource for the API documentation: the resource itself and each verb, and the
 * model class name a POST takes (postModel).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSDescription
{
	/**
	 * Every text is empty unless set, and a verb left empty has no description.
	 */
	String text() default "";

	String get() default "";

	String put() default "";

	String post() default "";

	String patch() default "";

	String delete() default "";

	/**
	 * Class name as text, not a class literal; empty by default.
	 */
	String postModel() default "";
}
