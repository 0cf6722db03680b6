/*
 * Creates the native transcoder session implementation for a type code. Only NATIVETYPE_NATIVE (0)
 * yields an object. Any other code returns null, which callers must handle.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.server.Server;

public class TranscoderSessionNativeFactory {

	private static final Class<TranscoderSessionNativeFactory> thisClass = TranscoderSessionNativeFactory.class;
	@SuppressWarnings("unused")
	private static final String className = "TranscoderSessionNativeFactory";

	public static final int NATIVETYPE_NATIVE = 0;
	
	public static ITranscoderSessionNative createTranscoderSessionNative(int nativeType) 
	{
		ITranscoderSessionNative nativeIface = null;
		
		// native interface for transcoder session

		switch(nativeType)
		{
		   	case NATIVETYPE_NATIVE:
		   		// Called before construction; its return value is not kept.
		   		Server.getInstance();
				nativeIface = new TranscoderSessionNative();
		   		break;
			default:
				break;
		}
		
		return nativeIface;
	}
}
