/*
 * Plain unchecked exception type; adds nothing beyond what RuntimeException provides.
 */
package com.lanteza.wms.rest.vhosts;

public class VHostConfig$ParseException extends RuntimeException
{
}
