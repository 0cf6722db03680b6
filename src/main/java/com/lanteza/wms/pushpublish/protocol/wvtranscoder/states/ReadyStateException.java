/*
 * An unchecked exception with no members of its own, which ReadyState's try blocks catch and
 * ignore.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class ReadyStateException extends RuntimeException{

}
