/*
 * Gives a caller a single method for resetting a stream's timecodes.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public abstract void resetTimecodes();
}
