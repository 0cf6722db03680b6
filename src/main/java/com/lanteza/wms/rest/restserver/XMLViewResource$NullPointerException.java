/*
 * Unchecked exception type with no members beyond those inherited from RuntimeException.
 */
package com.lanteza.wms.rest.restserver;

public class XMLViewResource$NullPointerException extends RuntimeException {}
