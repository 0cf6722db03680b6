/*
 * Holds the audio source settings: the encoding-parameter map, a switch for logging decoding
 * parameters, and a target channel count and sample rate for scaling. init first stores the
 * transcoder and stream through the base class. It then reads the log switch from the stream's
 * source properties and looks up the channel count and sample rate in the encoding parameters,
 * each under two candidate names. Parameters are added with addEncodingParameter before init, or
 * both targets keep their current values, which default to 0.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
	/**
	 * This map is the only place init looks for the channel count and sample rate.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	/**
	 * 0 stays until init finds a value or a caller sets one; init writes only parsed values of 0
	 * or more.
	 */
	private int scaleChannels = 0;
	private int scaleSampleRate = 0;
	
	/**
	 * Created with the object, and init leaves it untouched.
	 */
	private TranscoderStreamAudioResampler resampler = new TranscoderStreamAudioResampler();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream inputTranscodingStream)
	{
		super.init(liveStreamTranscoder, inputTranscodingStream);

		// property and parameter names are decoded at runtime
		WMSProperties properties = inputTranscodingStream.getSource().getProperties();
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		logDecodingParameters = properties.getPropertyBoolean(LiveStreamTranscoderActionNotifyBase$1.concat(31 - 22,
				key * 4 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(16, "") : ""), logDecodingParameters);

		String channelCount = null;
		String sampleRate = null;
		
		// Both variables start null, so the first lookup always runs, and the second name is tried
		// only when the first finds nothing.
		if (channelCount == null)
		{
			int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
			channelCount = encodingParameters.get(LiveStreamTranscoderActionNotifyBase$1.concat(7 * 23,
					key1 * 4 % key1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(32, "") : ""));
		}
		if (channelCount == null)
		{
			int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
			channelCount = encodingParameters.get(LiveStreamTranscoderActionNotifyBase$1.concat(59 - 60,
					key1 * 2 % key1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(44, "") : ""));
		}
		
		if (channelCount != null)
		{
			int channels = -1;

			try
			{
				// Trimming comes first, so " 2 " gives 2; text such as "two" throws, the exception
				// is swallowed and -1 remains.
				channels = Integer.parseInt(channelCount.trim());
			}
			catch (Exception e1)
			{
			}

			// Both a failed parse (-1) and a negative input fail this test and keep the earlier
			// scaleChannels; 0 passes.
			if (channels >= 0)
				scaleChannels = channels;
		}
		
		// Uses the same two-name fallback as the channel count.
		if (sampleRate == null)
		{
			int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
			sampleRate = encodingParameters.get(LiveStreamTranscoderActionNotifyBase$1.concat(-54 - -18,
					key1 * 5 % key1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(51, "") : ""));
		}
		if (sampleRate == null)
		{
			int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
			sampleRate = encodingParameters.get(LiveStreamTranscoderActionNotifyBase$1.concat(43 * 25,
					key1 * 4 % key1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(55, "") : ""));
		}

		if (sampleRate != null)
		{
			int rate = -1;

			try
			{
				rate = Integer.parseInt(sampleRate.trim());
			}
			catch (Exception e1)
			{
			}

			// Follows the same rule as for channels: "44100" sets 44100, while "-5" or text that
			// does not parse keeps the previous rate.
			if (rate >= 0)
				scaleSampleRate = rate;
		}
	}
	
	public void addEncodingParameter(String propertyName, String propertyValue)
	{
		// A later put with the same name replaces the earlier value, and init sees only entries
		// that are present when it runs.
		encodingParameters.put(propertyName, propertyValue);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public int getScaleChannels()
	{
		return scaleChannels;
	}

	public void setScaleChannels(int scaleChannels)
	{
		this.scaleChannels = scaleChannels;
	}

	public int getScaleSampleRate()
	{
		return scaleSampleRate;
	}

	public void setScaleSampleRate(int scaleSampleRate)
	{
		this.scaleSampleRate = scaleSampleRate;
	}

	public TranscoderStreamAudioResampler getResampler()
	{
		return resampler;
	}
}
