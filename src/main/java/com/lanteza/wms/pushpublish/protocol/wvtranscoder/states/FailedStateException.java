/*
 * Unchecked exception that declares no fields, constructors or methods of its own.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class FailedStateException extends RuntimeException
{
}
