/*
 * Unchecked exception with no members; ActiveState catches it in getConnectedState and streamStop.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class ActiveStateException extends RuntimeException
{
}
