/*
 * Creates SRT listener sockets and returns null when creation fails.
 */
package com.lanteza.wms.protocol.srt.socket;

import java.util.List;

public class SRTSocketFactory{

	public SRTSocketFactory(){
	}

	/**
	 * Builds an SRTListener from remotePort, localIpAddress, loggerContext, settings and debug,
	 * and returns null if SRTSocketCreateException is thrown.
	 */
	public SRTListener createSocket(int version, String remoteIpAddress, int remotePort, String localIpAddress, String loggerContext, List<SRTSocketSetting> settings, boolean debug){
		try {
			return new SRTListener(remotePort, localIpAddress, loggerContext, settings, debug);
		}catch (SRTSocketCreateException e){
			return null;
		}

	}

}
