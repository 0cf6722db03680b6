/*
 * Receives incoming data as an Apache MINA ByteBuffer.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public abstract void onData(ByteBuffer data);
}
