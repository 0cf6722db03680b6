/*
 * Holds the settings for one scaler step: an implementation code tested against fixed values, a
 * GPU index, a bit-flag word, a pipeline switch, a free-form parameter map and a property set.
 * Only init reads configuration, and it takes the parameter-logging switch from this object's own
 * properties. It ignores its three arguments, so those properties are filled through getProperties
 * before init if they are to count. Everything else is state that callers set and read directly.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamScaler
{
	/**
	 * Handed out by reference from getParameters, so callers add entries to this map in place.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	
	private WMSProperties properties = new WMSProperties();

	private boolean logScalerParameters = false;
	/**
	 * The default 1 matches none of the isImplementation checks below, which test 100, 300, 400
	 * and 500.
	 */
	private int implementation = 1;
	private int gpuId = -1;
	/**
	 * Holds FLAGS_ bits ORed together; 0 means no flag is set.
	 */
	private long flags = 0l;
	private boolean pipeline = false;

	/**
	 * Each constant is a single bit, so both can be held at once: a flags value of 0x03 has both
	 * set.
	 */
	public static final long FLAGS_GENERATEFRACTIONALFRAMESIZES = 0x01;
	public static final long FLAGS_USEINTRINSICTRANSPARENTOVERLAY = 0x02;

	private final static String EMPTY = "";
	private final static Class<TranscoderStreamScaler> clazz = TranscoderStreamScaler.class;

	public void init(TranscoderStream transcodingStream, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream writeTranscodingStream)
	{
		// property names are decoded at runtime
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		logScalerParameters = properties.getPropertyBoolean(LiveStreamTranscoderActionNotifyBase$1.concat(37 - 8,
				key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 119) : ""), logScalerParameters);
	}
	
	public Map<String, String> getParameters()
	{
		return parameters;
	}
	
	public boolean isLogScalerParameters()
	{
		return logScalerParameters;
	}

	public void setLogScalerParameters(boolean logScalerParameters)
	{
		this.logScalerParameters = logScalerParameters;
	}
	
	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public boolean isImplementationCUDA()
	{
		return (implementation == 100);
	}

	public boolean isImplementationXLNXABR()
	{
		return (implementation == 500);
	}

	public boolean isImplementationVAAPI()
	{
		return (implementation == 300);
	}

	public boolean isImplementationOpenCL()
	{
		return (implementation == 400);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}
	
	public int getGPUID()
	{
		return gpuId;
	}

	public long getFlags()
	{
		return flags;
	}

	public void setFlags(long flags)
	{
		this.flags = flags;
	}

	/**
	 * True only when every bit of flag is set: with flags 0x01, isFlag(0x01) is true and
	 * isFlag(0x03) is false; isFlag(0) is always true.
	 */
	public boolean isFlag(long flag)
	{
		return ((flags & flag) == flag);
	}

	public void setFlag(long flag)
	{
		// ORs the bits in and leaves the other bits as they are: flags 0x01 with setFlag(0x02)
		// gives 0x03.
		this.flags |= flag;
	}

	public void clearFlag(long flag)
	{
		// Clears only the given bits: flags 0x03 with clearFlag(0x01) leaves 0x02.
		this.flags &= ~flag;
	}

	public void setPipeline(boolean pipeline)
	{
		this.pipeline = pipeline;
	}

	public boolean getPipeline()
	{
		return pipeline;
	}
}
