/*
 * Unchecked exception type that adds no fields, constructors or methods.
 */
package com.lanteza.wms.rest.vhosts.applications;

public class AppShortObjectIOException extends RuntimeException {
	
}
