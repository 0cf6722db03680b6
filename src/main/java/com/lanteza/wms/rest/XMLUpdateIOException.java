/*
 * Unchecked exception that `applyLegacyUpdates` catches, then returns false.
 */
package com.lanteza.wms.rest;

public class XMLUpdateIOException extends java.lang.RuntimeException
{

}
