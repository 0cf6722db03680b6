/*
 * Wraps one native SRT socket handle behind Java calls for binding, sending, receiving, reading
 * options and statistics, and closing. The first constructor creates the native API, a session and
 * an IPv4 datagram socket, applies the given settings, and then reads the payload size option into
 * packetSize. The second constructor reuses the API object, settings and packetSize of an existing
 * socket for another native handle, with a session of its own. Every later call passes the
 * srtNativeSession and srtSocketReference pair to SRTNativeAPI. The bound flag is set only by
 * bind.
 */
package com.lanteza.wms.protocol.srt.socket;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.SRTStatisticsMonitor$1;

import java.nio.ByteBuffer;
import java.util.List;

public class SRTSocketBase {
	protected final List<SRTSocketSetting> settings;
	protected final String localIpAddress;
	protected final int localPort;
	protected final String loggerContext;
	protected SRTNativeAPI srtNativeAPI;
	/**
	 * Session handle from createInstance, passed to every native call together with
	 * srtSocketReference.
	 */
	protected long srtNativeSession;
	/**
	 * Native socket handle; only values above zero are treated as a created socket by
	 * createNativeAPI and getSocketState.
	 */
	protected long srtSocketReference;
	protected String remoteIpAddress;
	protected int remoteAddressPort;
	protected boolean bound = false;
	/**
	 * Receive buffer size used by getData, read once from the socket after it is created.
	 */
	protected final int packetSize;
	protected boolean debug;

	public SRTSocketBase(int remoteAddressPort,String remoteIpAddress, int localPort, String localIpAddress ,String loggerContext, List<SRTSocketSetting> settings, boolean debug){
		// debug must be set before createNativeAPI, which reads it to set the native log level.
		this.debug = debug;
		this.loggerContext = loggerContext;
		this.localPort = localPort;
		this.localIpAddress = localIpAddress;
		this.remoteIpAddress = remoteIpAddress;
		this.remoteAddressPort = remoteAddressPort;
		this.settings = settings;
		// Must run before the packetSize read below, because that read needs the API, the session
		// and the socket handle that this call sets.
		createNativeAPI(settings);
		// SRT payload size option
		packetSize = getSocketSettingInt(49);
	}

	/**
	 * Creates the session and socket, writes the handle into srtSocketReference and applies
	 * settings to it. Settings are skipped when the handle is not positive or the list is empty; a
	 * null list fails at isEmpty.
	 */
	protected void createNativeAPI(List<SRTSocketSetting> settings) {
		srtNativeAPI = new SRTNativeAPI();
		srtNativeSession = srtNativeAPI.createInstance();
		SRTNativeLongByReference srtNativeSocket = new SRTNativeLongByReference();
		// AF_INET, SOCK_DGRAM
		srtNativeAPI.srt_socket(srtNativeSession, 2, 2, 0, srtNativeSocket);
		this.srtSocketReference = srtNativeSocket.value;
		if (srtSocketReference > 0 && !settings.isEmpty()) {
			srtNativeAPI.setSocketSettings(srtNativeSession, srtSocketReference, settings);
		}

		if (debug) {
			srtNativeAPI.srt_setloglevel(7);
		}
	}

	/**
	 * Takes the given handle as is and creates no native socket, so no settings are applied here;
	 * bound starts false.
	 */
	public SRTSocketBase(int remoteAddressPort, String remoteIpAddress, long sockfd, SRTSocketBase socket){
		this.debug = socket.debug;
		this.loggerContext = socket.loggerContext;
		this.localPort = socket.localPort;
		this.localIpAddress = socket.localIpAddress;
		this.srtNativeAPI = socket.srtNativeAPI;
		this.settings = socket.settings;
		this.packetSize = socket.packetSize;
		// Each wrapper gets a fresh session, while the API object is shared with the source
		// socket.
		this.srtNativeSession = srtNativeAPI.createInstance();
		this.remoteIpAddress = remoteIpAddress;
		this.remoteAddressPort = remoteAddressPort;
		this.srtSocketReference = sockfd;
	}

	public boolean isBound(){
		return bound;
	}

	/**
	 * Binds only once: if bound is already true it returns true with no native call. A status of 0
	 * marks the socket bound; any other status is logged with the local address and port and
	 * returns false, as does an SRTSocketParseException.
	 */
	public boolean bind(){
		try {
			if(!bound) {
				long bindStatus = srtNativeAPI.srt_bind(srtNativeSession, srtSocketReference, localIpAddress, localPort);
				if (bindStatus == 0) {
					bound = true;
					return true;
				} else {
					WMSLogger logger = WMSLoggerFactory.getLogger(getClass());
					String simpleName = this.getClass().getSimpleName();
					int key = SRTNativeBooleanByReference$1.concat();
					logger.info(simpleName + SRTNativeBooleanByReference$1.concat(35 * 29, key * 2 % key != 0 ? SRTNativeBooleanByReference$1.concat(112, "") : "") + localIpAddress + "" + localPort);
					bound = false;
					return false;
				}
			}else{
				return true;
			}

		}catch (SRTSocketParseException e){
			return false;
		}
	}

	/**
	 * Closes the native socket and logs the close result only in debug mode.
	 */
	public void close(boolean resetSRTService) {
		long result = srtNativeAPI.srt_close(srtNativeSession, srtSocketReference);
		if (debug) {
			WMSLogger logger = WMSLoggerFactory.getLogger(getClass());
			String simpleName = this.getClass().getSimpleName();
			int key = SRTStatisticsMonitor$1.valueOf();
			String text1 = SRTStatisticsMonitor$1.valueOf(key * 5 % key != 0 ? SRTNativeBooleanByReference$1.concat(98, "") : "", 61 * 5);
			int key2 = SRTStatisticsMonitor$1.valueOf();
			logger.info(simpleName + text1 + result + SRTStatisticsMonitor$1.valueOf(key2 * 5 % key2 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 116), 65 + 22) + toString());
		}
	}


	/**
	 * Returns 0 without a native call when there is no valid handle.
	 */
	public int getSocketState(){
		int srtStatus = 0;
		if(srtSocketReference > 0){
			srtStatus = (int) srtNativeAPI.srt_getsockstate(srtNativeSession, srtSocketReference);
		}
		return srtStatus;
	}

	/**
	 * Each getSocketSetting method reads one option through a by-reference holder and returns a
	 * default (false, 0, 0 or null) when SRTSocketParseException is thrown.
	 */
	public boolean getSocketSettingBoolean(int socketSetting){
		try{
			SRTNativeBooleanByReference stringValue = new SRTNativeBooleanByReference();
			srtNativeAPI.srt_getsockflag_boolean(srtNativeSession, srtSocketReference, socketSetting, stringValue);
			return stringValue.value;
		}catch(SRTSocketParseException se){
			return false;
		}
	}

	public int getSocketSettingInt(int socketSetting){
		try{
			SRTNativeIntByReference stringValue = new SRTNativeIntByReference();
			srtNativeAPI.srt_getsockflag_int(srtNativeSession, srtSocketReference, socketSetting, stringValue);
			return stringValue.value;
		}catch(SRTSocketParseException se){
			return 0;
		}
	}

	public long getSocketSettingLong(int socketSetting){
		try{
			SRTNativeLongByReference stringValue = new SRTNativeLongByReference();
			srtNativeAPI.srt_getsockflag_long(srtNativeSession, srtSocketReference, socketSetting, stringValue);
			return stringValue.value;
		}catch(SRTSocketParseException se){
			return 0;
		}
	}

	public String getSocketSettingString(int socketSetting){
		try{
			SRTNativeStringByReference stringValue = new SRTNativeStringByReference();
			srtNativeAPI.srt_getsockflag_string(srtNativeSession, srtSocketReference, socketSetting, stringValue);
			return stringValue.value;
		}catch(SRTSocketParseException se){
			return null;
		}
	}

	/**
	 * Sends packetSize bytes from offset 0 of dataBytes, using the argument rather than the field.
	 * Only a negative native result counts as failure; it returns false and logs a warning in
	 * debug mode.
	 */
	public boolean sendData(byte[] dataBytes, int packetSize){
		long sendResult = srtNativeAPI.srt_send(srtNativeSession, srtSocketReference, dataBytes, 0, packetSize);
		if (sendResult < 0) {
			if (debug) {
				WMSLogger logger = WMSLoggerFactory.getLogger(getClass());
				String name = getClass().getName();
				int key = SRTStatisticsMonitor$1.valueOf();
				String text1 = SRTStatisticsMonitor$1.valueOf(key * 3 % key == 0 ? "" : SRTNativeBooleanByReference$1.concat(116, ""), 655 / 115);
				int key2 = SRTStatisticsMonitor$1.valueOf();
				logger.warn(name + text1 + sendResult + SRTStatisticsMonitor$1.valueOf(key2 * 3 % key2 != 0 ? SRTStatisticsMonitor$1.valueOf("", 99) : "", 45 * 41) + toString());
			}
			return false;
		}
		return true;
	}

	/**
	 * Reads statistics without clearing them and returns null on SRTSocketParseException.
	 */
	public SRTNativeTraceStats getStats(){
		try {
			return getStats(false);
		}catch (SRTSocketParseException e){
			return null;
		}
	}

	/**
	 * Fills a new stats object; statsClear becomes the native clear flag, 1 or 0.
	 */
	public SRTNativeTraceStats getStats(boolean statsClear){
		SRTNativeTraceStats srtNativeTraceStats = new SRTNativeTraceStats();
		srtNativeAPI.srt_bistats(srtNativeSession, srtSocketReference, srtNativeTraceStats, 0, (statsClear?1:0));
		return srtNativeTraceStats;
	}

	/**
	 * getSocketSettingInt already turns a parse error into 0, so a failed read reports no data.
	 */
	public boolean hasData(){
		try {
			// SRT receive buffer data option
			if (getSocketSettingInt(20) > 0) {
				return true;
			}
			return false;
		}catch (SRTSocketParseException e){
			return false;
		}

	}

	/**
	 * Reads at most packetSize bytes and wraps only what arrived. For example, with packetSize
	 * 1316 and 188 bytes received, the buffer has position 0 and limit 188. Zero or negative reads
	 * return null.
	 */
	public ByteBuffer getData(){
		try {
			byte[] buffer = new byte[packetSize];
			int srtRecvBytes = srtNativeAPI.srt_recv(srtNativeSession, srtSocketReference, buffer, packetSize);
			if (srtRecvBytes > 0) {
				return ByteBuffer.wrap(buffer, 0, srtRecvBytes);
			}
			return null;
		}catch (SRTSocketParseException e){
			return null;
		}
	}

	/**
	 * Compares the native socket state with 5; any other state, including 0 for an invalid handle,
	 * gives false.
	 */
	public boolean isConnected(){
		// SRT connected socket state
		int socketConnectState = 5;
		int socketState = getSocketState();
		if(socketState == socketConnectState){
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		int key1 = SRTNativeBooleanByReference$1.concat();
		String text1 = SRTNativeBooleanByReference$1.concat(245 / 36, key1 * 2 % key1 != 0 ? SRTStatisticsMonitor$1.valueOf("", 32) : "");
		int key2 = SRTNativeBooleanByReference$1.concat();
		String text2 = SRTNativeBooleanByReference$1.concat(3 * 5, key2 * 5 % key2 != 0 ? SRTStatisticsMonitor$1.valueOf("", 55) : "");
		int key3 = SRTNativeBooleanByReference$1.concat();
		String text3 = SRTNativeBooleanByReference$1.concat(55 * 41, key3 * 5 % key3 == 0 ? "" : SRTNativeBooleanByReference$1.concat(108, ""));
		int key4 = SRTNativeBooleanByReference$1.concat();
		String text4 = SRTNativeBooleanByReference$1.concat(47 - -16, key4 * 4 % key4 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 117));
		int key5 = SRTNativeBooleanByReference$1.concat();
		String text5 = SRTNativeBooleanByReference$1.concat(7 * 49, key5 * 3 % key5 != 0 ? SRTNativeBooleanByReference$1.concat(54, "") : "");
		int key6 = SRTNativeBooleanByReference$1.concat();
		String text6 = SRTNativeBooleanByReference$1.concat(-66 - -2, key6 * 2 % key6 != 0 ? SRTNativeBooleanByReference$1.concat(17, "") : "");
		int key7 = SRTNativeBooleanByReference$1.concat();
		String text7 = SRTNativeBooleanByReference$1.concat(10 - -48, key7 * 2 % key7 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 12));
		int key8 = SRTNativeBooleanByReference$1.concat();
		String text8 = SRTNativeBooleanByReference$1.concat(43 - 4, key8 * 5 % key8 != 0 ? SRTStatisticsMonitor$1.valueOf("", 87) : "");
		return this.getClass().getName() +
				text1 + remoteIpAddress +
				text2 + remoteAddressPort +
				text3 + localPort +
				text4 + packetSize +
				text5 + srtNativeSession +
				text6 + srtSocketReference +
				text7 + loggerContext +
				text8 + bound +
				"";
	}
}
