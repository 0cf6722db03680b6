/*
 * An unchecked exception with no members, which StoppingState.connect catches and ignores.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class StoppingStateException extends RuntimeException{

}
