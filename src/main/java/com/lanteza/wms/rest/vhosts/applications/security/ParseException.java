/*
 * Unchecked exception with no members; SecurityConfig catches it when saving, validating or
 * checking warnings.
 */
package com.lanteza.wms.rest.vhosts.applications.security;

public class ParseException extends RuntimeException
{
}
