/*
 * An unchecked exception with no message or state of its own, caught around the assignment in
 * TranscoderStreamNameGroup.setLock.
 */
package com.lanteza.wms.transcoder.model;

@SuppressWarnings("serial")
public class TranscoderStreamNameGroup$ArrayOutOfBoundsException extends RuntimeException {}
