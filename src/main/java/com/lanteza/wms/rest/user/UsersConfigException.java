/*
 * Unchecked exception type that declares no fields, constructors or methods.
 */
package com.lanteza.wms.rest.user;

@SuppressWarnings("serial")
public class UsersConfigException extends RuntimeException
{
}
