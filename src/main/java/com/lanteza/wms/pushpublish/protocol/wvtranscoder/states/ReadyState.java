/*
 * Holds the push-publish transcoder handler in its ready state, waiting for a source stream. On
 * entry it arms one timer with a one-shot stop task and a repeating instance touch. connect()
 * fetches live stream info through the handler's API client, turns it into the child session
 * config map and starts the stream monitor only if a config was built. A stream start moves the
 * handler to ActiveState, and the timeout moves it to StoppingState. Map keys and log text come
 * from the two decoder classes.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.LiveStreamsRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.SourceConnectionInformation;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStream;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadyState extends WVTranscoderHandlerState {

	/**
	 * Each ReadyState owns its own timer, because endState cancels it and a cancelled
	 * java.util.Timer can never schedule again.
	 */
	protected Timer timer;
	/**
	 * Delay in milliseconds before the stop task fires. It is read once from the handler.
	 */
	private long streamWaitTimeout;
	private IApplicationInstance appInstance;
	
	/**
	 * The timeout and app instance are copied from the handler at construction, so later changes
	 * on the handler do not reach this state.
	 */
	public ReadyState(PushPublishWVTranscoderHandler handler) {
		super(handler);
		this.timer= new Timer();
		this.streamWaitTimeout= this.handler.getStreamWaitTimeout();
		this.appInstance= this.handler.getAppInstance();
	}

	// Moves the handler to the stopping state when no stream has started within the wait timeout.
	private final TimerTask createStopTimerTask(){
		try
	     {
			// A new TimerTask is built on each call, since a TimerTask that has already been
			// scheduled cannot be scheduled a second time.
			return new TimerTask(){
				@Override
				public  void run(){
					int seed = CdnStringDecoder.lastIndexOf();
					String message = CdnStringDecoder.lastIndexOf(seed * 3 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 73) : "", (1209 / 175));
					int seed1 = CdnStringDecoder.lastIndexOf();
					handler.logWarn(message, 
							CdnStringDecoder.lastIndexOf(seed1 * 2 % seed1 == 0 ? "" :
					RtpBufferedStringDecoder.indexOf(38, ""), (38 - 45)));
					// The state switch runs on the timer's own thread, not the caller's.
					handler.setState(new StoppingState(handler));
				}
			};
	     } catch(ReadyStateException ignored) {
		 }
		return null;
	}
	
	@Override
	public void startState() {
		try
	     {
			long appInstanceTouchFreq= this.handler.getAppInstanceTouchFreq();
			// Both tasks share one timer thread, so they never run at the same time. For example,
			// with a 30000 ms timeout and a 10000 ms touch frequency, touches run at 0, 10 s and
			// 20 s, and the stop task runs at 30 s unless endState cancels the timer first.
			this.timer.schedule(createStopTimerTask(), this.streamWaitTimeout);
			// The delay is 0 and the period is repeated with fixed delay. Timer requires the
			// period to be positive, or it throws IllegalArgumentException.
			this.timer.schedule(this.handler.touchInstance(), 0, appInstanceTouchFreq);
	     } catch(ReadyStateException ignored) {
		 }
	}
	@Override
	public void endState() {
		try
	     {
			// Cancelling drops the pending stop task and the repeating touch task together.
			this.timer.cancel();
	     } catch(ReadyStateException ignored) {
		 }
	}
	@Override
	public void connect() {
		LiveStreamsRequestHandler apiHandler= this.handler.getLiveStreamsApiHandler();
		try {
			WowzaVideoLiveStream info= apiHandler.getLiveStreamInfo(this.handler.getLiveStreamId());
 			// The config is null when the stream has no source connection information, and this
 			// stops the monitor from starting below.
 			this.handler.childSessionConfig= buildChildSessionConfig(info);
			int seed = RtpBufferedStringDecoder.indexOf();
			String message = RtpBufferedStringDecoder.indexOf(113 - 27,
					seed * 5 % seed != 0 ? RtpBufferedStringDecoder.indexOf(68, "") : "");
			int seed1 = RtpBufferedStringDecoder.indexOf();
            this.handler.logInfo(message, RtpBufferedStringDecoder.indexOf(51 * 25,
            		seed1 * 5 % seed1 == 0 ? "" : CdnStringDecoder.lastIndexOf("", 54))+
            		this.appInstance.getContextStr());
			// The monitor is initialised even when the config is null. It is only started when a
			// config exists.
			this.handler.getStreamMonitor().init(this.appInstance, this.handler, false);
			if (this.handler.childSessionConfig != null)
				this.handler.getStreamMonitor().start();
		} catch (JsonProcessingException e) {
			int seed = RtpBufferedStringDecoder.indexOf();
			this.handler.logError(RtpBufferedStringDecoder.indexOf((413 / 88), seed * 2 % seed != 0 ?
							RtpBufferedStringDecoder.indexOf(60, "") : ""), e);
			// A failed fetch leaves no config, so an earlier config from a previous connect cannot
			// survive.
			this.handler.childSessionConfig = null;
		}	
	}

	/**
	 * Builds a map with three fixed entries: the handler's entry name plus a suffix, and two
	 * constant values. It then merges the source connection fields. It returns null and logs an
	 * error if the stream info has no source connection information, which throws away the partly
	 * built map.
	 */
	public HashMap<String, String> buildChildSessionConfig(WowzaVideoLiveStream info){
		HashMap<String, String> config = new HashMap<String, String>();
		int seed = CdnStringDecoder.lastIndexOf();
		String key = CdnStringDecoder.lastIndexOf(seed * 2 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 22) : "", (972/170));
		String entryName = this.handler.getEntryName();
		int seed1 = CdnStringDecoder.lastIndexOf();
		config.put(key, entryName + CdnStringDecoder.lastIndexOf(seed1 * 4 % seed1 == 0 ? "" : RtpBufferedStringDecoder.indexOf(123, ""),
								(2 - 4)));
		
		int seed2 = CdnStringDecoder.lastIndexOf();
		String key1 = CdnStringDecoder.lastIndexOf(seed2 * 3 % seed2 != 0 ? CdnStringDecoder.lastIndexOf("", 25) : "", (51+104));
		int seed3 = CdnStringDecoder.lastIndexOf();
		config.put(key1, CdnStringDecoder.lastIndexOf(seed3 * 5 % seed3 != 0 ? RtpBufferedStringDecoder.indexOf(95, "") : "", 
							(370/99)));
		
		int seed4 = CdnStringDecoder.lastIndexOf();
		String key2 = CdnStringDecoder.lastIndexOf(seed4 * 2 % seed4 == 0 ? "" : RtpBufferedStringDecoder.indexOf(78, ""),
					(622/111));
		int seed5 = CdnStringDecoder.lastIndexOf();
		config.put(key2, CdnStringDecoder.lastIndexOf(seed5 * 4 % seed5 == 0 ? "" : RtpBufferedStringDecoder.indexOf(77, ""),
							((-64) - (-62))));
		
		if (info.getSourceConnectionInformation() != null)
			addSourceConnectionInfo(config, info.getSourceConnectionInformation());
		else {
			int seed6 = CdnStringDecoder.lastIndexOf();
			String message = CdnStringDecoder.lastIndexOf(seed6 * 5 % seed6 == 0 ? "" : RtpBufferedStringDecoder.indexOf(28, ""), 
							(147/47));
			int seed7 = CdnStringDecoder.lastIndexOf();
			this.handler.logError(message, CdnStringDecoder.lastIndexOf(seed7 * 2 % seed7 == 0 ? "" :
						RtpBufferedStringDecoder.indexOf(7, ""), (120 + 105)));
			return null;
		}
		
		return config;
	}
	
	/**
	 * Copies only the fields that are not null, so a missing username or password leaves its key
	 * absent rather than empty.
	 */
	private final void addSourceConnectionInfo(HashMap<String, String> config, SourceConnectionInformation info){
		if (info.getPrimaryServer() != null) {
			// The server link is parsed into extra keys first, and then the raw link is stored
			// under its own key.
			extractDataFromRTMPLink(info.getPrimaryServer(), config);
			int seed = CdnStringDecoder.lastIndexOf();
			config.put(CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 6) : "",
						(33*23)), info.getPrimaryServer());
		}
		if (info.getUsername() != null) {
			String username = info.getUsername();
			int seed = CdnStringDecoder.lastIndexOf();
			config.put(CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? RtpBufferedStringDecoder.indexOf(119, "") : "", 
						(55*5)), username);
		}
		if (info.getPassword() != null) {
			String password = info.getPassword();
			int seed = CdnStringDecoder.lastIndexOf();
			config.put(CdnStringDecoder.lastIndexOf(seed * 2 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 92) : "", 
						((-38) - (-60))),
						password);
		}
		if (info.getStreamName() != null) {
			String streamName = info.getStreamName();
			int seed = CdnStringDecoder.lastIndexOf();
			config.put(CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? 
							CdnStringDecoder.lastIndexOf("", 48) : "", (43*25)),
						streamName);
		}
		if (info.isDisableAuthentication() != null) {
			Boolean disableAuthentication = info.isDisableAuthentication();
			int seed = CdnStringDecoder.lastIndexOf();
			config.put(CdnStringDecoder.lastIndexOf(seed * 5 % seed == 0 ? "" : 
							CdnStringDecoder.lastIndexOf("", 89),
						((-15) - 40)),
						disableAuthentication.toString());
		}
	}

	/**
	 * Does nothing for a null link or a link without the expected prefix. Pattern.matches needs
	 * the whole link to match, and the first capture group is stored.
	 */
	public void extractDataFromRTMPLink(String rtmpLink, HashMap<String, String> config) {
		if (rtmpLink != null) {
			int seed = RtpBufferedStringDecoder.indexOf();
			if (rtmpLink.startsWith(RtpBufferedStringDecoder.indexOf((-47) - 43,
					seed * 5 % seed == 0 ?
							"" : RtpBufferedStringDecoder.indexOf(6, "")))) {
				int seed1 = RtpBufferedStringDecoder.indexOf();
				Pattern pProtocol = Pattern.compile(RtpBufferedStringDecoder.indexOf(458 / 126, 
						seed1 * 3 % seed1 == 0 ? ""
								: CdnStringDecoder.lastIndexOf("", 83)));
				Matcher mProtocol = pProtocol.matcher(rtmpLink);
				if (mProtocol.matches()) {
					int seed2 = RtpBufferedStringDecoder.indexOf();
					config.put(RtpBufferedStringDecoder.indexOf(23 * 61, 
						seed2 * 2 % seed2 != 0 ? 
								RtpBufferedStringDecoder.indexOf(78, "") : ""), mProtocol.group(1));
				}

				String parts[] = rtmpLink.split("");
				// Every matching piece is put under the same key, so the last match replaces any
				// earlier one.
				for (String part : parts) {
					int seed2 = RtpBufferedStringDecoder.indexOf();
					if (part.startsWith(RtpBufferedStringDecoder.indexOf((-17) - 28, 
							seed2 * 5 % seed2 != 0 ?
									RtpBufferedStringDecoder.indexOf(94, "") : ""))) {
						int seed3 = RtpBufferedStringDecoder.indexOf();
						config.put(RtpBufferedStringDecoder.indexOf((576 / 106),
							seed3 * 3 % seed3 != 0 ?
									CdnStringDecoder.lastIndexOf("", 59) : ""), part);
					}
				}
			}
		}
	}
	@Override
	public void streamStart(IMediaStream stream) {
		try
	     {
			 // The stream is stored on the handler before ActiveState is constructed and started,
			 // so the handler already holds it during that switch.
			 this.handler.setSrcStream(stream);
			 this.handler.setState(new ActiveState(this.handler));
	     } catch(ReadyStateException ignored) {
		 }
	}
	@Override
	public int getConnectedState() {
		// Ready reports the same connected-state code, 1, as StoppingState.
		return 1;
	}
}
