/*
 * Unchecked exception type that adds no fields, constructors or methods.
 */
package com.lanteza.wms.rest.vhosts;

public class VHostsConfigIOException extends RuntimeException {
	
}
