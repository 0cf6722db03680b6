/*
 * Opens an outbound SRT connection on top of the shared socket base. The constructor gives the
 * base a remote address and port and a local port, with no local IP. connect() asks the native API
 * to connect the base's session and socket reference to that remote endpoint. It reports the
 * outcome as a boolean instead of throwing, and toString() supplies the endpoint details used in
 * its log lines.
 */
package com.lanteza.wms.protocol.srt.socket;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.SRTStatisticsMonitor$1;

import java.util.List;

public class SRTCallerSocket extends SRTSocketBase
{
	private static final Class<SRTCallerSocket> logClass = SRTCallerSocket.class;
	
	public SRTCallerSocket(int remoteAddressPort, String remoteIpAddress, int localPort, String loggerContext, List<SRTSocketSetting> srtSocketSettings, boolean debug) 
	{
		// The null fills the base's local-address slot, which SRTListener uses for its bind
		// address; a caller picks only a local port.
		super(remoteAddressPort, remoteIpAddress, localPort, null, loggerContext, srtSocketSettings, debug);
	}
	
	public boolean connect()
	{
		try
		{
			long result = srtNativeAPI.srt_connect(srtNativeSession, srtSocketReference, remoteIpAddress, remoteAddressPort);
			// The native call signals failure with a negative value, so 0 or more counts as
			// connected; for example, -1 is logged with the connection details and false is
			// returned.
			if (result >= 0)
			{
				WMSLoggerFactory.getLogger(logClass).info(SRTNativeBooleanByReference$1.concat(86 - 51, ((4 * 15) / 3) % 5 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 54)) + this);
				return true;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(SRTNativeBooleanByReference$1.concat(90 + 6, SRTNativeBooleanByReference$1.concat() * 5 % SRTNativeBooleanByReference$1.concat() == 0 ? "" : SRTNativeBooleanByReference$1.concat(114, "")) + result+ SRTNativeBooleanByReference$1.concat(511 / 137, (29 * 4) % 2 != 0 ? SRTNativeBooleanByReference$1.concat(78, "") : "") + this);
				return false;
			}
		}
		catch(Exception e)
		{
			// Any exception from the native call is logged with its stack trace and falls through
			// to the false return below, so callers only need to check the boolean.
			WMSLoggerFactory.getLogger(logClass).error(SRTNativeBooleanByReference$1.concat(39 * 9, SRTNativeBooleanByReference$1.concat() * 5 % SRTNativeBooleanByReference$1.concat() != 0 ? SRTNativeBooleanByReference$1.concat(125, "") : "") + e.getMessage(), e);
		}
		
		return false;
	}
	
	public String toString()
	{
		// Joins remote address, remote port, native session, socket reference, local port, logger
		// context, bound state and settings, each after a fixed label.
		return SRTNativeBooleanByReference$1.concat(1186 / 228, (11 * 20) % 5 == 0 ? "" : SRTNativeBooleanByReference$1.concat(121, "")) + remoteIpAddress + SRTNativeBooleanByReference$1.concat(409 / 131, SRTNativeBooleanByReference$1.concat() * 11 % SRTNativeBooleanByReference$1.concat() == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 46)) + remoteAddressPort + SRTNativeBooleanByReference$1.concat(760 / 233, (30 * 3) % 2 != 0 ? SRTStatisticsMonitor$1.valueOf("", 115) : "") + srtNativeSession + SRTNativeBooleanByReference$1.concat(19 * 31, (29 * 4) % 4 == 0 ? "" : SRTNativeBooleanByReference$1.concat(79, "")) + srtSocketReference + SRTNativeBooleanByReference$1.concat(1030 / 182, (11 * 24) % 4 != 0 ? SRTNativeBooleanByReference$1.concat(40, "") : "") + localPort + SRTNativeBooleanByReference$1.concat(33 * 55, (32 * 22) % 2 != 0 ? SRTNativeBooleanByReference$1.concat(59, "") : "") + loggerContext + SRTNativeBooleanByReference$1.concat(76 - 4, (22 * 25) % 5 != 0 ? SRTNativeBooleanByReference$1.concat(10, "") : "") + bound + SRTNativeBooleanByReference$1.concat(62 - 41, (14 * 25) % 5 != 0 ? SRTNativeBooleanByReference$1.concat(86, "") : "") + settings + "";
	}
}
