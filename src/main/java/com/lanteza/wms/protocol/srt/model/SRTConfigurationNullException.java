/*
 * Unchecked exception carrying no state; appendError in SRTInvalidConfigurationException catches
 * it and ignores it.
 */
package com.lanteza.wms.protocol.srt.model;

public class SRTConfigurationNullException extends RuntimeException{
}
