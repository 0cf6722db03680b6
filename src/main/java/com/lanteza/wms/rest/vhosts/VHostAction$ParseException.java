/*
 * Unchecked exception with only the default constructor and no extra state.
 */
package com.lanteza.wms.rest.vhosts;

public class VHostAction$ParseException extends RuntimeException
{
}
