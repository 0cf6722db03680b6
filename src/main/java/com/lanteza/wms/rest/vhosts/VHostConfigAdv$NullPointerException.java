/*
 * Unchecked exception declaring no fields, constructors or methods of its own.
 */
package com.lanteza.wms.rest.vhosts;

public class VHostConfigAdv$NullPointerException extends RuntimeException
{
}
