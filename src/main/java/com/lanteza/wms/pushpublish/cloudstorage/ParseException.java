/*
 * Unchecked exception declaring no fields or constructors, so it carries no message.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

public class ParseException extends RuntimeException
{
}
