/*
 * Push-publishes one stream through a replaceable state object and a live-stream API handler. init
 * builds the HTTP and live-streams handlers. connect creates a new stream monitor, installs
 * InitState and runs its connect. streamStart and streamStop pass on to the current state only for
 * the configured stream. disconnect tears the monitor down and, when permanent, moves to
 * StoppingState. stopTranscoderInstance asks the API for the live stream's state and stops it if
 * needed. Every state read and change goes through stateLock, so endState and startState of
 * successive states never interleave across threads.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.InitState;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.StoppingState;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.WVTranscoderHandlerState;
import com.lanteza.wms.pushpublish.streammonitor.IPushPublishStreamMonitorClient;
import com.lanteza.wms.pushpublish.streammonitor.PushPublishStreamMonitor;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoApiException;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.LiveStreamsRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStream;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStreamState;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

public class PushPublishWVTranscoderHandler extends PushPublishWVTranscoder implements IPushPublishStreamMonitorClient {
	/**
	 * Monitor for state; getStateLock hands out this same object.
	 */
	private final Object stateLock = new Object();
	/**
	 * Null until connect installs InitState, and replaced only through setState.
	 */
	private WVTranscoderHandlerState state;

	private LiveStreamsRequestHandler liveStreamsHandler;
	private HttpRequestHandler httpHandler;

	/**
	 * Created at construction, rebuilt by each connect and set to null by disconnect, so
	 * getStreamMonitor can return null between a disconnect and the next connect.
	 */
	protected PushPublishStreamMonitor streamMonitor = new PushPublishStreamMonitor();

	public PushPublishWVTranscoderHandler() throws LicensingException {
	}

	@Override
	public void init(IApplicationInstance appInstance, String entryName, IMediaStream liveStream, Map<String, String> myMap, Map<String, String> configMap, IPushPublisher pushPublish, boolean streamActive) {
		// Runs first so that getAppInstance and getEntryName below return the values passed in
		// here.
		super.init(appInstance, entryName, liveStream, myMap, configMap, pushPublish, streamActive);

		// The HTTP handler logs in debug mode only when both httpDebugLog and debugLogChildren are
		// set. The live-streams handler follows httpDebugLog alone and sends its requests through
		// this HTTP handler.
		httpHandler = new HttpRequestHandler(getAppInstance(), getEntryName(), httpDebugLog && debugLogChildren);
		liveStreamsHandler = new LiveStreamsRequestHandler(getAppInstance(), httpHandler, httpDebugLog);
		this.pushPublisher = pushPublish;
	}

	@Override
	public void streamStart(String streamName, IMediaStream stream) {
		// Start events for any other stream are ignored; isMatchingStream decides which stream
		// counts.
		if (!isMatchingStream(myMap, streamName))
			return;

		// getState is read again for the log line below, so if this call switched states, the log
		// names the new state.
		getState().streamStart(stream);

		int key = CdnStringDecoder.randomKey();
		String logSource = CdnStringDecoder.decode(key * 5 % key != 0 ? CdnStringDecoder.decode("", 92) : "", 3 * 5);
		key = CdnStringDecoder.randomKey();
		String messagePrefix = CdnStringDecoder.decode(key * 3 % key == 0 ? "" : CdnStringDecoder.decode("", 34), 766 / 141);
		key = CdnStringDecoder.randomKey();
		logDebug(logSource, messagePrefix
				+ streamName + CdnStringDecoder.decode(key * 4 % key == 0 ? "" : CdnStringDecoder.decode("", 32), 1 - 31) + getState().toString());
	}

	/**
	 * The app instance is looked up on each run rather than once here. A task scheduled before the
	 * instance exists, or after it is gone, simply does nothing.
	 */
	public TimerTask touchInstance() {
		try {

			return new TimerTask() {
				@Override
				public void run() {
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.touch();
				}
			};
		} catch (WVTranscoderHandlerException e) {
			return null;
		}

	}

	public void disconnect() {
		try {

			// The no-argument form always disconnects permanently.
			disconnect(true);
		} catch (WVTranscoderHandlerException e) {}
	}

	@Override
	public void disconnect(boolean permanent) {
		// The current state is notified first, then the monitor is destroyed and stopped. The
		// field is cleared so that the next connect builds a fresh monitor.
		getState().disconnect();
		if (streamMonitor != null) {
			streamMonitor.destroy();
			streamMonitor.stop();
		}
		streamMonitor = null;
		// For example, resetConnection passes false: the state object stays and the entry stays
		// enabled until connect replaces the state with InitState. With true, the handler moves to
		// StoppingState and disables the entry.
		if (permanent) {
			setState(new StoppingState(this));
			setEntryEnabled(false);
		}
	}

	@Override
	public void resetConnection() {
		int key = RtpBufferedStringDecoder.randomKey();
		String logSource = RtpBufferedStringDecoder.decode(18 - -10, key * 5 % key == 0 ? "" : CdnStringDecoder.decode("", 18));
		key = RtpBufferedStringDecoder.randomKey();
		logDebug(logSource, RtpBufferedStringDecoder.decode(-61 - 1, key * 2 % key != 0 ? CdnStringDecoder.decode("", 40) : "") + appInstance.getContextStr());

		// Disconnects non-permanently before reconnecting, so the old monitor is torn down before
		// connect creates a new one.
		disconnect(false);
		connect();
	}

	@Override
	public void streamStop(String streamName, IMediaStream stream) {

		if (!isMatchingStream(myMap, streamName))
			return;
		getState().streamStop();
	}

	/**
	 * Makes three map lookups with keys built by CdnStringDecoder.decode. Only the second lookup
	 * decides the match: the result is true exactly when streamName equals it. The first lookup
	 * appears only in the log message, and the third, when present, turns that info log on.
	 */
	private final boolean isMatchingStream(Map<String, String> map, String streamName) {
		boolean result = false;
		int key = CdnStringDecoder.randomKey();
		String streamsEntryName;
		streamsEntryName = map.get(CdnStringDecoder.decode(key * 3 % key == 0 ? "" : RtpBufferedStringDecoder.decode(51, ""), 871 / 127));

		key = CdnStringDecoder.randomKey();
		String playerEntryName = map.get(CdnStringDecoder.decode(key * 2 % key != 0 ? RtpBufferedStringDecoder.decode(112, "") : "", 14 + 5));
		boolean logStreamMatch = false;
		key = CdnStringDecoder.randomKey();
		// When this key is absent, logging stays off. Otherwise Boolean.parseBoolean gives true
		// only for the text "true", in any letter case.
		if (map.containsKey(CdnStringDecoder.decode(key * 3 % key == 0 ? "" : CdnStringDecoder.decode("", 57), 51 - 29))) {
			key = CdnStringDecoder.randomKey();
			logStreamMatch = Boolean.parseBoolean(map.get(CdnStringDecoder.decode(key * 2 % key != 0 ? CdnStringDecoder.decode("", 85) : "", 487 / 144)).toLowerCase(Locale.ENGLISH));
		}
		if (streamName.equals(playerEntryName)) {
			result = true;
			if (logStreamMatch) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				key = CdnStringDecoder.randomKey();
				String messageStart = CdnStringDecoder.decode(key * 4 % key != 0 ? CdnStringDecoder.decode("", 14) : "", 1161 / 207);
				key = CdnStringDecoder.randomKey();
				String messageMiddle = CdnStringDecoder.decode(key * 3 % key == 0 ? "" : CdnStringDecoder.decode("", 4), 1067 / 203);
				key = CdnStringDecoder.randomKey();
				logger.info(CLASSNAME + messageStart + streamsEntryName + messageMiddle + streamName + CdnStringDecoder.decode(key * 3 % key != 0 ? CdnStringDecoder.decode("", 91) : "", 74 - 33));
			}
		}
		return result;
	}

	public WVTranscoderHandlerState getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	/**
	 * Inside the lock, the old state's endState runs before the field changes, and the new state's
	 * startState runs after it. Because the lock is reentrant, getState called from within
	 * startState on the same thread already returns the new state.
	 */
	public void setState(WVTranscoderHandlerState state) {
		synchronized (stateLock) {
			if (this.state != null)
				this.state.endState();
			this.state = state;
			if (this.state != null)
				this.state.startState();
		}
	}

	@Override
	public void connect() {
		streamMonitor = new PushPublishStreamMonitor();
		// InitState is installed before its connect runs. A WowzaVideoApiException is logged with
		// its status and message, and any other exception with its message only. Neither is
		// rethrown to the caller.
		setState(new InitState(this));
		try {
			getState().connect();
		} catch (WowzaVideoApiException e) {
			int key = CdnStringDecoder.randomKey();
			String logSource = CdnStringDecoder.decode(key * 5 % key == 0 ? "" : CdnStringDecoder.decode("", 4), 123 - 41);
			key = CdnStringDecoder.randomKey();
			String messagePrefix = CdnStringDecoder.decode(key * 4 % key != 0 ? RtpBufferedStringDecoder.decode(56, "") : "", -41 + 57);
			int status = e.getStatus();
			key = CdnStringDecoder.randomKey();
			logError(logSource, messagePrefix + status
					+ CdnStringDecoder.decode(key * 3 % key == 0 ? "" : CdnStringDecoder.decode("", 100), -4 - 16) + e.getMessage());
		} catch (Exception e) {
			int key = CdnStringDecoder.randomKey();
			logError(CdnStringDecoder.decode(key * 5 % key != 0 ? CdnStringDecoder.decode("", 121) : "", -62 - -48), e.getMessage());
		}
	}

	/**
	 * Without a liveStreamId it logs an error and returns null with no API call. A fetched state
	 * of STOPPED or STOPPING is returned without sending a stop. Any other state leads to
	 * stopLiveStream, and its result is returned. On an exception it logs and returns the last
	 * value assigned: the fetched state if the fetch succeeded, otherwise null.
	 */
	public WowzaVideoLiveStreamState stopTranscoderInstance() {

		WowzaVideoLiveStreamState state = null;
		if (liveStreamId == null) {
			int key = CdnStringDecoder.randomKey();
			String logSource = CdnStringDecoder.decode(key * 2 % key == 0 ? "" : CdnStringDecoder.decode("", 1), 113 + 125);
			key = CdnStringDecoder.randomKey();
			logError(logSource, CdnStringDecoder.decode(key * 4 % key == 0 ? "" : RtpBufferedStringDecoder.decode(50, ""), 756 / 173));
			return state;
		}

		try {
			state = liveStreamsHandler.getLiveStreamState(liveStreamId);
			if (WowzaVideoLiveStreamState.STOPPED.equals(state) || WowzaVideoLiveStreamState.STOPPING.equals(state)) {

			} else
				state = liveStreamsHandler.stopLiveStream(liveStreamId);
		} catch (Exception e) {
			int key = CdnStringDecoder.randomKey();
			logError(CdnStringDecoder.decode(key * 4 % key != 0 ? CdnStringDecoder.decode("", 42) : "", 967 / 223), e);
		}

		return state;
	}

	/**
	 * Copies the HLS playback, embed code and hosted-page URL when they differ from the stored
	 * values. The hosted-page URL is skipped when there is no hosted page. saveEntry runs at most
	 * once, and only after a change; its IOException reaches the caller.
	 */
	public void updateLiveStreamInfo(WowzaVideoLiveStream liveStream) throws IOException {
		boolean saveEntry = false;

		if (liveStream.getHlsPlayback() != playbackUri) {
			playbackUri = liveStream.getHlsPlayback();
			saveEntry = true;
		}
		if (liveStream.getLiveStreamEmbedCode() != liveStreamEmbedCode) {
			liveStreamEmbedCode = liveStream.getLiveStreamEmbedCode();
			saveEntry = true;
		}
		if (liveStream.getHostedPage() != null && (liveStream.getHostedPage().getUrl() != liveStreamPlayerUrl)) {
			liveStreamPlayerUrl = liveStream.getHostedPage().getUrl();
			saveEntry = true;
		}
		if (saveEntry) {
			saveEntry();
		}
	}

	/**
	 * Code that synchronizes on this object is excluded from concurrent getState and setState
	 * calls.
	 */
	public Object getStateLock() {
		return stateLock;
	}

	public LiveStreamsRequestHandler getLiveStreamsApiHandler() {
		return liveStreamsHandler;
	}

	public void setLiveStreamsApiHandler(LiveStreamsRequestHandler liveStreamsHandler) {
		try {
			this.liveStreamsHandler = liveStreamsHandler;
		} catch (WVTranscoderHandlerException e) {}
	}

	public HttpRequestHandler getHttpRequestHandler() {
		return httpHandler;
	}

	public void setHttpRequestHandler(HttpRequestHandler httpHandler) {
		try {
			this.httpHandler = httpHandler;
		} catch (WVTranscoderHandlerException e) {}
	}

	@Override
	public int getConnectedState() {
		try {

			// Delegates to the current state, and reports 0 if a WVTranscoderHandlerException is
			// thrown.
			return getState().getConnectedState();
		} catch (WVTranscoderHandlerException e) {
			return 0;
		}
	}

	public PushPublishStreamMonitor getStreamMonitor() {
		return streamMonitor;
	}
}
