package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a list of sub configurations to the repeated nodes the xpath names; keyxpath leads from a
 * node to its key and keyName is the key variable handed to each entry. relative makes the xpath
 * relative to the parent entry; readOnly lists are not written back.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLList
{
	/**
	 * xpath, keyxpath and keyName have no defaults, so each use must give all three.
	 */
	String xpath();

	String keyxpath();

	String keyName();

	/**
	 * When false, the xpath is taken from the file root.
	 */
	boolean relative() default false;

	boolean readOnly() default false;
}
