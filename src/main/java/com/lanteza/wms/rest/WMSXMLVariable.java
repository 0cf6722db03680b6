package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the node the xpath names in the configuration file ({key} parts are filled
 * from the request). canRemove tells whether the node may be taken out of the file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLVariable
{
	String xpath();

	/**
	 * False by default, so the node stays in the file unless the field allows removal.
	 */
	boolean canRemove() default false;
}
