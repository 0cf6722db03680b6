/*
 * Brings a remote live stream to the started state on its own thread, then hands the handler on to
 * the ready state. run reads the stream's state and, unless it is STARTED or STARTING, asks the
 * API to start it. It then polls while the state is STARTING, sleeping the handler's retry time
 * between calls and giving up after the handler's timeout lapse. Once the stream is started, it
 * stores the stream's info in the handler, switches to ReadyState and calls connect on it. A
 * timeout, a state-change error or an I/O error moves the handler to FailedState, while an
 * interrupt is only logged.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoStateChangeException;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.LiveStreamsRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStream;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStreamState;

import java.io.IOException;

class InitStateClosure extends Thread
{

	/**
	 * The state whose handler supplies the polling settings, the logging and the state
	 * transitions.
	 */
	final InitState initState;
	/**
	 * API client used for each state query, the start request and the final info fetch.
	 */
	final LiveStreamsRequestHandler apiRequestHandler;
	/**
	 * Id of the stream that is polled and whose info is fetched; the start call takes its id from
	 * the handler instead.
	 */
	final String liveStreamId;

	InitStateClosure(InitState initState, LiveStreamsRequestHandler apiRequestHandler,
			String liveStreamId)
	{
		this.initState = initState;
		this.apiRequestHandler = apiRequestHandler;
		this.liveStreamId = liveStreamId;
	}

	@Override
	public void run()
	{
		try
		{
			// Reading the state first means a stream that is already started or starting is not
			// started again.
			WowzaVideoLiveStreamState state = apiRequestHandler
					.getLiveStreamState(this.liveStreamId);
			if (!WowzaVideoLiveStreamState.STARTED.equals(state)
					&& !WowzaVideoLiveStreamState.STARTING.equals(state))
			{
				PushPublishWVTranscoderHandler handler = initState.handler;
				int contextKey = RtpBufferedStringDecoder.indexOf();
				String context = RtpBufferedStringDecoder.indexOf(110 - 94,
						contextKey * 2 % contextKey == 0 ? ""
								: CdnStringDecoder.lastIndexOf("", 19));
				int prefixKey = RtpBufferedStringDecoder.indexOf();
				String prefix = RtpBufferedStringDecoder.indexOf(105 + 100,
						prefixKey * 4 % prefixKey != 0
								? CdnStringDecoder.lastIndexOf("", 62)
								: "");
				String streamId = this.liveStreamId;
				int suffixKey = RtpBufferedStringDecoder.indexOf();
				handler.logInfo(context,
						prefix + streamId + RtpBufferedStringDecoder.indexOf(17 * 59,
								suffixKey * 5 % suffixKey == 0 ? ""
										: CdnStringDecoder.lastIndexOf("", 77)));
				// The start reply becomes the state checked by the loop, so a STARTING reply leads
				// into polling and a STARTED reply skips it.
				state = apiRequestHandler.startLiveStream(initState.handler.getLiveStreamId());
			}
			// The timeout is measured from here, after any start request, not from the first state
			// read.
			long start = System.currentTimeMillis();
			while (WowzaVideoLiveStreamState.STARTING.equals(state))
			{
				Thread.sleep(initState.handler.getPollingRetryTime());
				state = this.apiRequestHandler.getLiveStreamState(this.liveStreamId);
				// Checked after each sleep and fetch, so it can fire even when that fetch returned
				// STARTED. For example, with a 3000 ms retry time and a 10000 ms lapse, the check
				// first passes after the fourth poll, at about 12000 ms.
				if (System.currentTimeMillis() - start > initState.handler.getPollingTimeoutLapse())
				{
					int timeoutKey = RtpBufferedStringDecoder.indexOf();
					String timeoutSeed = timeoutKey * 2 % timeoutKey == 0 ? ""
							: CdnStringDecoder.lastIndexOf("", 56);
					throw new CreatingLiveStreamTimeoutException(
							RtpBufferedStringDecoder.indexOf(23 * 61, timeoutSeed));
				}
			}
			// Any final state other than STARTED becomes a 422 state-change error, with the state
			// appended to its message.
			if (!WowzaVideoLiveStreamState.STARTED.equals(state))
			{
				int stateKey = RtpBufferedStringDecoder.indexOf();
				throw new WowzaVideoStateChangeException(422,
						RtpBufferedStringDecoder.indexOf(318 / 103,
								stateKey * 4 % stateKey != 0
										? RtpBufferedStringDecoder.indexOf(29, "")
										: "")
								+ state);
			}
			PushPublishWVTranscoderHandler handler = this.initState.handler;
			int contextKey = RtpBufferedStringDecoder.indexOf();
			String context = RtpBufferedStringDecoder.indexOf(33 * 3,
					contextKey * 5 % contextKey != 0
							? CdnStringDecoder.lastIndexOf("", 90)
							: "");
			int messageKey = RtpBufferedStringDecoder.indexOf();
			handler.logInfo(context,
					RtpBufferedStringDecoder.indexOf(11 + 11,
							messageKey * 2 % messageKey == 0 ? ""
									: RtpBufferedStringDecoder.indexOf(9, ""))
							+ this.liveStreamId);
			// The details are fetched only once the stream is started, and they are stored before
			// the state change so they are in place when connect runs.
			WowzaVideoLiveStream liveStream = this.apiRequestHandler
					.getLiveStreamInfo(this.liveStreamId);
			this.initState.handler.updateLiveStreamInfo(liveStream);
			// setState must come first because connect is called on whatever getState returns.
			this.initState.handler.setState(new ReadyState(this.initState.handler));
			// Continue with the connect step of the ready state
			this.initState.handler.getState().connect();
		}
		catch (CreatingLiveStreamTimeoutException e)
		{
			int decoderKey = RtpBufferedStringDecoder.indexOf();
			this.initState.handler.logInfo(
					RtpBufferedStringDecoder.indexOf(17 + 65,
							decoderKey * 5 % decoderKey == 0 ? ""
									: CdnStringDecoder.lastIndexOf("", 85)),
					e.getMessage());
			// A timeout is logged at info level rather than error level, then the handler fails.
			initState.handler.setState(new FailedState(this.initState.handler));
		}
		catch (WowzaVideoStateChangeException e)
		{
			int decoderKey = RtpBufferedStringDecoder.indexOf();
			this.initState.handler.logError(RtpBufferedStringDecoder.indexOf(1657 / 241,
					decoderKey * 2 % decoderKey == 0 ? ""
							: RtpBufferedStringDecoder.indexOf(31, "")),
					e.getMessage());
			// A state-change error is logged as an error, and the handler fails.
			initState.handler.setState(new FailedState(this.initState.handler));
		}
		catch (IOException e)
		{
			int decoderKey = RtpBufferedStringDecoder.indexOf();
			this.initState.handler.logError(
					RtpBufferedStringDecoder.indexOf(38 - 24,
							decoderKey * 5 % decoderKey != 0
									? RtpBufferedStringDecoder.indexOf(82, "")
									: ""),
					e.getMessage());
			// An I/O failure from any of the API calls ends the same way.
			initState.handler.setState(new FailedState(this.initState.handler));
		}
		catch (InterruptedException e)
		{
			// An interrupted sleep or call is only logged as a warning; the handler's state is
			// left as it was.
			int decoderKey = RtpBufferedStringDecoder.indexOf();
			this.initState.handler.logWarn(
					RtpBufferedStringDecoder.indexOf(-53 - 10,
							decoderKey * 2 % decoderKey == 0 ? ""
									: RtpBufferedStringDecoder.indexOf(76, "")),
					e.getMessage());
		}
	}
}
