/*
 * Unchecked exception type with no members beyond those RuntimeException provides.
 */
package com.lanteza.wms.rest.user;

@SuppressWarnings("serial")
public class UserConfigException extends RuntimeException
{
}
