/*
 * Audio output settings that add three things to the shared destination fields: a key/value
 * encoding-parameter map, a flag for logging those parameters, and a resampler settings object.
 * The constructor only records the owning destination. init then adopts the destination's lock and
 * may override the logging flag from the destination's properties. toString reports codec,
 * implementation and configured bitrate.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * A HashMap, so iteration order is not fixed, and putting an existing key overwrites its
	 * value. getEncodingParameters returns this same map, so callers can change it directly.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	/**
	 * One per audio part, starting disabled with 48000 and 2 channels.
	 */
	private TranscoderStreamAudioResampler resampler = new TranscoderStreamAudioResampler();

	/**
	 * super.init runs first so the shared lock is in place. The property lookup uses the current
	 * field as its default, so a missing property keeps false or whatever setLogEncodingParameters
	 * set before. A value set that way is overwritten when the property is present.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		WMSProperties transcoderProps = destination.getProperties();
		int check = TranscoderEncodeFrameHolder$1.valueOf();
		this.logEncodingParameters = transcoderProps.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf(check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 65), 135), this.logEncodingParameters);
	}


	public void addEncodingParameter(String key, String value) {
		this.encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}

	/**
	 * Sets destination but not the lock, so logStop calls lock on this object's own monitor until
	 * init runs.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	/**
	 * When codec is -1 a fixed pass-through label is shown; otherwise FLVUtils.audioCodecToString
	 * names the codec. The bitrate printed is the configured field, not getBitrateCurrent.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		int check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(LiveStreamTranscoderActionNotifyBase$1.concat(6, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(55, "") : ""));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		String codecPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(1517, check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 102) : "");
		String codecStr;
		if (isPassThrough())
		{
			check = LiveStreamTranscoderActionNotifyBase$1.concat();
			codecStr = LiveStreamTranscoderActionNotifyBase$1.concat(54, check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(59, "") : "");
		}
		else
			codecStr = FLVUtils.audioCodecToString(codec);
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(codecPrefix + codecStr + LiveStreamTranscoderActionNotifyBase$1.concat(-12, check * 2 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(70, "")));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		String implementationPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(93, check * 4 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 106) : "");
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(implementationPrefix + implementation + LiveStreamTranscoderActionNotifyBase$1.concat(166, check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 42) : ""));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(LiveStreamTranscoderActionNotifyBase$1.concat(5, check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(100, "") : "") + bitrate);
		out.append("");
		return out.toString();
	}


	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}


	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}


	public TranscoderStreamAudioResampler getResampler()
	{
		return resampler;
	}
	
}
