/*
 * Describes one capture device as a set of public fields: identifiers, names, flags, an active and
 * running pair, input counts and a list of rendition descriptors. Callers fill the fields directly
 * and read them back through plain getters, and no method here checks or copies them.
 * findRenditionId searches the renditions list. toString renders the device fields and then calls
 * each rendition's own toString. Both methods walk the list, so both need it to be non-null and to
 * hold non-null entries.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

import java.util.ArrayList;
import java.util.List;

public class TranscoderCaptureDeviceInfo
{
	private static final Class<TranscoderCaptureDeviceInfo> clazz = TranscoderCaptureDeviceInfo.class;
	private static final String name = "";
	/**
	 * TranscoderCaptureDeviceRenditionInfo uses CAPTURE_COLORSPACE_601 (1) as the default for its
	 * videoColorSpace, and CAPTURE_COLORSPACE_709 (2) is the other named code.
	 */
	public static final long CAPTURE_COLORSPACE_601 = 1L;
	public static final long CAPTURE_COLORSPACE_709 = 2L;
	/**
	 * Numeric fields start at 0 and string fields at null, while implementation, active and
	 * running take Java's defaults of 0 and false.
	 */
	public long id = 0L;
	public long implementation;
	public long hardwareId = 0L;
	public String modelName = null;
	public String displayName = null;
	
	public long flags = 0L;
	public boolean active;
	/**
	 * running has no getter and is left out of toString, so it can only be read through the field
	 * itself.
	 */
	public boolean running;
	/**
	 * The input counts have getters but toString does not write them.
	 */
	public long videoInputs = 0L;
	public long audioInputs = 0L;
	/**
	 * Each instance creates its own empty list, and setting this field to null makes
	 * findRenditionId and toString throw when they iterate.
	 */
	public List<TranscoderCaptureDeviceRenditionInfo> renditions = new ArrayList<TranscoderCaptureDeviceRenditionInfo>();

	public long getId()
	{
		return id;
	}

	public long getImplementation()
	{
		return implementation;
	}
	
	public long getHardwareId()
	{
		return hardwareId;
	}
	
	public String getModelName()
	{
		return modelName;
	}

	public String getDisplayName()
	{
		return displayName;
	}
	
	public long getFlags()
	{
		return flags;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public List<TranscoderCaptureDeviceRenditionInfo> getRenditions()
	{
		// Returns the live list rather than a copy, so a caller's changes show up in this device
		// and in later findRenditionId lookups.
		return renditions;
	}
	
	public long getVideoInputs()
	{
		return videoInputs;
	}
	
	public long getAudioInputs()
	{
		return audioInputs;
	}

	
	/**
	 * Returns the list position of the first rendition whose id equals the argument, not the id
	 * itself, and returns -1 when nothing matches or the list is empty. For ids [5, 9, 9],
	 * findRenditionId(9) gives 1 and findRenditionId(7) gives -1.
	 */
	public int findRenditionId(int id)
	{
		int i=0;
		int ret=-1;
		for(TranscoderCaptureDeviceRenditionInfo r:renditions)
		{
			// The int argument widens to long for this comparison, so a rendition id outside the
			// int range can never match.
			if(r.id == id)
			{
				ret=i;
				// Stopping at the first hit means duplicate ids resolve to the lowest index.
				break;
			}
			i++;
		}
		return ret;
	}
	
	/**
	 * Builds one string: a leading header, then a label, value and separator for id,
	 * implementation, hardwareId, modelName, displayName, flags and active in that order, and then
	 * a rendition section. A null name prints as null through string concatenation.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// labels and separators are decoded at runtime
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		sb.append(LiveStreamTranscoderActionNotifyBase$1.concat(380 / 65, key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 30)));

		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		String label = LiveStreamTranscoderActionNotifyBase$1.concat(112 + 35, key * 2 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 23) : "");
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		sb.append(label + id + LiveStreamTranscoderActionNotifyBase$1.concat(53 * 33, key * 2 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 122) : ""));
		
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(39 * 9, key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(22, "") : "");
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		sb.append(label + implementation + LiveStreamTranscoderActionNotifyBase$1.concat(22 + 49, key * 3 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 53) : ""));
		
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(16 + 10, key * 2 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 124) : "");
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		sb.append(label + hardwareId + LiveStreamTranscoderActionNotifyBase$1.concat(31 * 41, key * 3 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(25, "")));
		
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(80 + 117, key * 5 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(57, ""));
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		sb.append(label + modelName + LiveStreamTranscoderActionNotifyBase$1.concat(15 - 56, key * 2 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 42)));

		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(-17 - -14, key * 3 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(111, "") : "");
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		sb.append(label + displayName + LiveStreamTranscoderActionNotifyBase$1.concat(726 / 241, key * 3 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(15, "") : ""));

		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(511 / 122, key * 4 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(93, ""));
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		sb.append(label + flags + LiveStreamTranscoderActionNotifyBase$1.concat(125 - 31, key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(48, "") : ""));
		
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		label = LiveStreamTranscoderActionNotifyBase$1.concat(30 - 29, key * 2 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(101, ""));
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		sb.append(label + active + LiveStreamTranscoderActionNotifyBase$1.concat(27 - -64, key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 100) : ""));
		
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		// Opens the rendition section, and each rendition follows it without a label of its own.
		sb.append(LiveStreamTranscoderActionNotifyBase$1.concat(1545 / 223, key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 16)));
		int i=0;
		for(TranscoderCaptureDeviceRenditionInfo r:renditions)
		{
			// Separators go only between renditions, so a single rendition gets none and an empty
			// list leaves the section empty after its header.
			if(i>0)
			{
				key = LiveStreamTranscoderActionNotifyBase$1.concat();
				sb.append(LiveStreamTranscoderActionNotifyBase$1.concat(5 * 11, key * 2 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(91, "")));
			}
			sb.append(r.toString());
			i++;
		}
		sb.append("");
		sb.append("");
		return sb.toString();
	}
}
