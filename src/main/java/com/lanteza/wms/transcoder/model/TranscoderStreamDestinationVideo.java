/*
 * Holds the video output settings of one transcoder destination and queues work posted for the
 * encoder. init reads destination properties over the field defaults, then derives the pixel
 * format code from the codec, and toString renders the settings as text. The crop, padding, source
 * and destination arrays, the two change flags, the overlay map, the frame-grab queue, the frame
 * size index and the caption flag are guarded by one lock. Producers post changes, and a consumer
 * drains them through the getAndClear and checkAndClear methods, each of which snapshots and
 * resets in one locked step. Size, key-frame and bitrate settings use plain unsynchronized
 * accessors.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as overlay provider, overlay image store and frame-grab provider for one destination, and
 * uses the codec, implementation, bitrate and destination fields it inherits from
 * TranscoderStreamDestinationBase.
 */
public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and, unlike the width and height fields, is read and written only under lock.
	 */
	private long frameSizeIndex = -1L;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile;
	/**
	 * Key-frame defaults: follow the source, with a maximum and an interval of 90 and a minimum of
	 * 8, until a setter changes them.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Only a starting value, because init overwrites it with the result of encoderToFourcc.
	 */
	private int fourcc = 842094169; // "YV12"
	private int skipFrameCount = 0;
	/**
	 * Crop, source rectangle, padding and destination rectangle are each null when unset, and
	 * toString reads elements 0 to 3 of any that are set, so a set array needs at least four
	 * entries.
	 */
	private int crop[] = null;
	private int srcRect[] = null;
	private int padding[] = null;
	/**
	 * Raised by every setPadding call, including one that passes null or the same array, and
	 * lowered only by checkAndClearDidPaddingChange.
	 */
	private boolean didPaddingChange = false;
	private int dstRect[] = null;
	private boolean didDstRectChange = false;
	/**
	 * Not guarded by lock, and getEncodingParameters returns this same map rather than a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Overlay images stay stored after they are read, whereas the overlays map below holds pending
	 * changes that are emptied on each drain.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Shared monitor for the geometry arrays, change flags, both overlay maps, the frame-grab
	 * queue, frameSizeIndex and the caption flag. Holding it makes each check-and-reset and
	 * copy-and-clear atomic with respect to the setters.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;
	private long scaleMode = 1L;
	private int vbrMaxBitrateFactor = 110;
	/**
	 * Stays null until setFrameSizeHolder is called, and its accessors take no lock.
	 */
	private TranscoderVideoFrameSizeHolder frameSizeHolder = null;
	
	/**
	 * A second call with the same key replaces the earlier value.
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	/**
	 * The caller gets the live map, so any change it makes is seen by later readers of this
	 * destination.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	/**
	 * Sets the initial profile string from a runtime lookup and stores the destination, but does
	 * not read its properties. That happens in init.
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		profile = LiveStreamTranscoderActionNotifyBase$1.concat(25 * 55, seed * 2 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(66, ""));
		this.destination = destination;
	}
	
	/**
	 * The result depends only on codec. Codec 8 selects the I420 code, and every other value,
	 * including -1, falls to the default YV12 code.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		switch (codec)
		{
			case 8:
				// "I420"
				return 808596553;
			default:
				// "YV12"
				return 842094169;
		}
	}
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		// The base class is initialised first, and the property reads below follow it.
		super.init(destination);

		WMSProperties props = destination.getProperties();
		int seed;
		
		// property keys are decoded at runtime
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		// Each property read passes the field's current value as the default, so a missing
		// property leaves the initial value in place. Example: with no matching property,
		// vbrMaxBitrateFactor stays 110.
		logEncodingParameters = props.getPropertyBoolean(LiveStreamTranscoderActionNotifyBase$1.concat(3 * 27, seed * 4 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(122, "") : ""), logEncodingParameters);
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(LiveStreamTranscoderActionNotifyBase$1.concat(95 + 121, seed * 3 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(104, "") : ""), copyCEA608CaptionsFromSourceStream);
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		scaleMode = props.getPropertyLong(LiveStreamTranscoderActionNotifyBase$1.concat(-25 - 3, seed * 4 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 9) : ""), scaleMode);
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		vbrMaxBitrateFactor = props.getPropertyInt(LiveStreamTranscoderActionNotifyBase$1.concat(626 / 163, seed * 3 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(9, "")), vbrMaxBitrateFactor);
		
		// Runs after the property reads and replaces any value set earlier through setFourcc,
		// using the inherited codec and implementation fields.
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		// Appends one labelled entry per setting in a fixed order. Codec, fourcc and fit mode are
		// turned into names first, and the four geometry arrays are added only when set.
		StringBuffer sbBuff = new StringBuffer();
		int seed;
		String label;
		
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(LiveStreamTranscoderActionNotifyBase$1.concat(412 / 74, seed * 5 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 4)));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(70 + 11, seed * 4 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(19, ""));
		String codecName;
		// A codec of -1 gets a fixed label instead of a FLVUtils name.
		if (codec == -1)
		{
			seed = LiveStreamTranscoderActionNotifyBase$1.concat();
			codecName = LiveStreamTranscoderActionNotifyBase$1.concat(1221 / 177, seed * 4 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(88, ""));
		}
		else
			codecName = FLVUtils.videoCodecToString(codec);
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + codecName + LiveStreamTranscoderActionNotifyBase$1.concat(56 - -54, seed * 5 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 3) : ""));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(17 - -41, seed * 5 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 11));
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + implementation + LiveStreamTranscoderActionNotifyBase$1.concat(59 * 17, seed * 2 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 61)));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(73 - 1, seed * 5 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 46));
		String fourccName = TranscoderStreamUtils.fourccToString(fourcc);
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + fourccName + LiveStreamTranscoderActionNotifyBase$1.concat(29 * 49, seed * 2 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(62, "") : ""));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(-23 - -60, seed * 3 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 102));
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + bitrate + LiveStreamTranscoderActionNotifyBase$1.concat(-26 - 14, seed * 3 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(73, "")));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(-32 - 13, seed * 2 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 97) : "");
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + profile + LiveStreamTranscoderActionNotifyBase$1.concat(-53 - -7, seed * 3 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(35, "")));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(483 / 107, seed * 4 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 17));
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + keyFrameIntervalFollowSource + LiveStreamTranscoderActionNotifyBase$1.concat(7 * 49, seed * 4 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(108, "") : ""));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(57 - 21, seed * 4 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 101));
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + keyFrameIntervalMaxInterval + LiveStreamTranscoderActionNotifyBase$1.concat(27 - -28, seed * 2 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(126, "") : ""));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(319 / 62, seed * 4 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(51, ""));
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + keyFrameIntervalMinInterval + LiveStreamTranscoderActionNotifyBase$1.concat(33 * 43, seed * 2 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 81) : ""));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(742 / 170, seed * 2 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 117));
		String fitModeName = TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode);
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + fitModeName + LiveStreamTranscoderActionNotifyBase$1.concat(-27 - 13, seed * 5 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(68, "")));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(17 * 39, seed * 3 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(92, ""));
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + frameSizeWidth + "" + frameSizeHeight + LiveStreamTranscoderActionNotifyBase$1.concat(17 - 44, seed * 3 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(54, "")));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(41 * 57, seed * 5 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 55) : "");
		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(label + displayWidth + "" + displayHeight + LiveStreamTranscoderActionNotifyBase$1.concat(1 - -6, seed * 2 % seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(53, "") : ""));

		seed = LiveStreamTranscoderActionNotifyBase$1.concat();
		sbBuff.append(LiveStreamTranscoderActionNotifyBase$1.concat(63 + 124, seed * 5 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(7, "")) + frameWidth + "" + frameHeight);

		// The optional arrays are appended in the order crop, padding, source rectangle,
		// destination rectangle. Each contributes its four elements in index order.
		if (crop != null)
		{
			seed = LiveStreamTranscoderActionNotifyBase$1.concat();
			sbBuff.append(LiveStreamTranscoderActionNotifyBase$1.concat(1 + 1, seed * 3 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 53) : "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3]);
		}
		
		if (padding != null)
		{
			seed = LiveStreamTranscoderActionNotifyBase$1.concat();
			sbBuff.append(LiveStreamTranscoderActionNotifyBase$1.concat(34 - -32, seed * 2 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 25) : "") + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3]);
		}
		
		if (srcRect != null)
		{
			seed = LiveStreamTranscoderActionNotifyBase$1.concat();
			sbBuff.append(LiveStreamTranscoderActionNotifyBase$1.concat(42 - -37, seed * 3 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 39) : "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3]);
		}

		if (dstRect != null)
		{
			seed = LiveStreamTranscoderActionNotifyBase$1.concat();
			sbBuff.append(LiveStreamTranscoderActionNotifyBase$1.concat(683 / 196, seed * 4 % seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(104, "")) + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3]);
		}

		sbBuff.append("");
		return sbBuff.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}
	
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
	
	/**
	 * Reports whether a crop array is set. Unlike setPadding and setDstRect, setting a crop raises
	 * no change flag.
	 */
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}
	
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}
	
	public void setCrop(int crop[])
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
	/**
	 * Reads and lowers the flag in one locked step, so only the first caller after a change sees
	 * true. Example: setPadding twice, then two checks, gives true and then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean result = didPaddingChange;
			didPaddingChange = false;
			return result;
		}
	}
	
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}
	
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}
	
	/**
	 * The array is stored by reference, so later edits by the caller to its elements are seen
	 * through getPadding.
	 */
	public void setPadding(int padding[])
	{
		synchronized(lock)
		{
			this.padding = padding;
			didPaddingChange = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}
	
	/**
	 * Stores the reference without raising any change flag.
	 */
	public void setSrcRect(int srcRect[])
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect != null;
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}
	
	/**
	 * Like setPadding, this always raises the flag, even when the new value is null.
	 */
	public void setDstRect(int dstRect[])
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			didDstRectChange = true;
		}
	}
	
	/**
	 * Each destination rectangle change is reported once, with the same read-then-reset pattern as
	 * checkAndClearDidPaddingChange.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean result = didDstRectChange;
			didDstRectChange = false;
			return result;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	@Override
	public void addOverlayImage(int key, TranscoderVideoOverlayFrame videoOverlayFrame)
	{
		synchronized(lock)
		{
			// Replaces any image already stored under the same key.
			overlayImages.put(new Integer(key), videoOverlayFrame);
		}
	}
	
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized(lock)
		{
			// Returns null rather than an empty map when no image is stored, so callers must check
			// for null. Otherwise it returns a copy that is unaffected by later additions.
			Map<Integer, TranscoderVideoOverlayFrame> result = null;
			if (overlayImages.size() > 0)
			{
				result = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				result.putAll(overlayImages);
			}
			return result;
		}		
	}
	
	@Override
	public void addOverlay(int key, TranscoderVideoOverlayFrame videoOverlayFrame)
	{
		synchronized(lock)
		{
			// Posts a pending change for the key, which the next getAndClearPendingOverlays call
			// picks up.
			overlays.put(new Integer(key), videoOverlayFrame);
		}
	}
	
	@Override
	public void clearOverlay(int key)
	{
		synchronized(lock)
		{
			// Stores a null value rather than removing the key, so the clear is itself a pending
			// entry and makes isOverlayAvailable return true. Example: addOverlay(1, f) then
			// clearOverlay(1) leaves {1=null} for the next drain.
			overlays.put(new Integer(key), null);
		}
	}
	
	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			// Counts keys, including those cleared with a null value.
			return overlays.size() > 0;
		}
	}
	
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// The copy is filled and the source is emptied under one lock, so each posted change is
		// delivered by exactly one drain. Anything posted afterwards waits for the next call, and
		// an empty map, never null, is returned when nothing is pending.
		Map<Integer, TranscoderVideoOverlayFrame> copy = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized(lock)
		{
			copy.putAll(overlays);
			overlays.clear();
		}
		
		return copy;
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock)
		{
			// Queues a request carrying only the callback, with no requested frame size.
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult result, int frameWidth, int frameHeight)
	{
		synchronized(lock)
		{
			// Queues a request carrying the callback and the requested width and height.
			frameGrabs.add(new TranscoderFrameGrabHolder(result, frameWidth, frameHeight));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}
	
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Takes the queued requests in the order they were added and empties the queue in the same
		// locked step. An empty list is returned when none are waiting.
		List<TranscoderFrameGrabHolder> cloneList = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			cloneList.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return cloneList;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized(lock)
		{
			// This flag is locked even though init assigns it without the lock.
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized(lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}

	public long getScaleMode()
	{
		return scaleMode;
	}

	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}

	public int getVBRMaxBitrateFactor()
	{
		// The value comes from init's property read or from the setter. No range is enforced here.
		return vbrMaxBitrateFactor;
	}

	public void setVBRMaxBitrateFactor(int vbrMaxBitrateFactor)
	{
		this.vbrMaxBitrateFactor = vbrMaxBitrateFactor;
	}

	public TranscoderVideoFrameSizeHolder getFrameSizeHolder()
	{
		return frameSizeHolder;
	}

	public void setFrameSizeHolder(TranscoderVideoFrameSizeHolder frameSizeHolder)
	{
		this.frameSizeHolder = frameSizeHolder;
	}
}
