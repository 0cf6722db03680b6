/*
 * Unchecked exception with no members, caught in SSLConfig's setters, loading and saving.
 */
package com.lanteza.wms.rest.vhosts;

public class SSLConfigNullPointerException extends RuntimeException
{
}
