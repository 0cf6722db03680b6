/*
 * Encodes outgoing messages by writing MINA ByteBuffers through unchanged, logging each call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Only ByteBuffer is listed, so the demux factory routes only ByteBuffer messages here; the
	 * static block builds the set once and makes it unmodifiable.
	 */
	private static final Set messageTypes;
	static
	{
		Set tempMessageTypes = new HashSet();
		
		tempMessageTypes.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(tempMessageTypes);
	}
	
	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.concat("", 18 - 17));
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.indexOf(29 * 55, ""));
		// The cast assumes a ByteBuffer, which the registered message types ensure when encode is
		// called through the demux codec.
		ByteBuffer buffer = (ByteBuffer)message;
		out.write(buffer);
	}
	
	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.concat("", 50 + 103));
		return messageTypes;
	}
}
