/*
 * Unchecked exception with no fields of its own; callers need not declare it.
 */
package com.lanteza.wms.transcoder.model;

public class ArrayOutOfBoundsException extends RuntimeException
{
}
