package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the lookup, prefix mapping and resolution helpers that turn native transcoder
 * parameter names and values into parameter holders and values for video and audio
 * encode, video and audio decode, and capture.
 */
public class TranscoderNativeParameterInfo
{
	private static final Class<TranscoderNativeParameterInfo> CLASS = TranscoderNativeParameterInfo.class;

	// 0 is returned for an unknown data type name
	static int dataTypeStrToType(String dataTypeStr)
	{
		int dataType = 0;
		// Matching ignores case, so "long" and "Long" both give 1. A null name throws
		// NullPointerException.
		if(dataTypeStr.equalsIgnoreCase("LONG")) dataType = 1;
		else if(dataTypeStr.equalsIgnoreCase("LONGARRAY")) dataType = 2;
		else if(dataTypeStr.equalsIgnoreCase("DOUBLE")) dataType = 3;
		else if(dataTypeStr.equalsIgnoreCase("DOUBLEARRAY")) dataType = 4;
		return dataType;
	}
	
	// params holds the variable name at index 0, the data type at index 1 and the description at index 3
	static TranscoderNativeParameterHolder newTranscoderNativeParameterHolder(int type, String key, String[] params)
	{
		// params must hold at least four entries. Index 2 is never read.
		TranscoderNativeParameterHolder tnph = new TranscoderNativeParameterHolder();
		int dataType = dataTypeStrToType(params[1]);
		
		tnph.variableName = params[0];
		// groupName keeps the prefix key the holder is filed under.
		tnph.groupName = key;
		tnph.description = params[3];
		tnph.dataType = dataType;
		// The array length starts at 0, and settingIndex records which kind of parameter map the
		// holder belongs to through type.
		tnph.dataArrLength = 0;
		tnph.settingIndex = type;
		
		return tnph;
	}
	
	/**
	 * The outer key is a prefix and the inner key a parameter name. Lookups lowercase both with
	 * Locale.ENGLISH before calling get, so entries must be stored under lowercase keys or they
	 * can never be found.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapCapture = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	/**
	 * Implementations 3 and 4 give "nvcuvid", 5 and 6 give "u30", and every other value gives
	 * "mainconcept".
	 */
	public static String videoDecodeImplementationToPrefix(int videoImplementation)
	{
		String prefix = "mainconcept";
		
		switch (videoImplementation)
		{
			case 3:
			case 4:
				prefix = "nvcuvid";
				break;
			case 5:
			case 6:
				prefix = "u30";
				break;
			default:
				prefix = "mainconcept";
				break;
		}
		
		return prefix;
	}
	
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int videoCodec, int videoImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;
		
		String prefix = videoEncodeImplementationToPrefix(videoCodec, videoImplementation);
		
		// Locale.ENGLISH keeps lowercasing independent of the default locale, so names with "I"
		// still match their lowercase keys.
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapVideoEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		// Only the first dot splits the name: "vpx.cpu-used" gives subprefix "vpx" and name
		// "cpu-used", and "a.b.c" gives subprefix "a" and name "b.c". A name without a dot is
		// looked up in the implementation's map only.
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapVideoEncode.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
					
		// The implementation's own map wins over the dotted subprefix map, so "vpx.cpu-used" under
		// prefix "mainconcept" is first looked up as "cpu-used" in the "mainconcept" map and
		// reaches the "vpx" map only if that misses.
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));
		
		return tnph;
	}

	
	public static TranscoderNativeParameterHolder lookupCaptureParameter(String name, int videoImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;
		
		String prefix = captureImplementationToPrefix(videoImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapCapture.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapCapture.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
					
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));
		
		return tnph;
	}
	
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int audioCodec, int audioImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;
		
		String prefix = audioEncodeImplementationToPrefix(audioCodec, audioImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapAudioEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapAudioEncode.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
					
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));
		
		return tnph;
	}

	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int videoImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;
		
		String prefix = videoDecodeImplementationToPrefix(videoImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapVideoDecode.get(prefix);
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapVideoDecode.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
					
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));
		
		return tnph;
	}

	/**
	 * The prefix is fixed, so the implementation argument has no effect on which map is used.
	 */
	public static TranscoderNativeParameterHolder lookupAudioDecodeParameter(String name, int videoImplementation)
	{
		TranscoderNativeParameterHolder tnph = null;

		String prefix = "mainconcept";
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapAudioDecode.get(prefix);
		Map<String, TranscoderNativeParameterHolder> innerMap2 = null;
		int ioffset = name.indexOf(".");
		if (ioffset >= 0)
		{
			String subprefix = name.substring(0, ioffset);
			innerMap2 = paramaterMapAudioDecode.get(subprefix.toLowerCase(Locale.ENGLISH));
			name = name.substring(ioffset+1);
		}
		
		if (tnph == null && innerMap != null)
			tnph = innerMap.get(name.toLowerCase(Locale.ENGLISH));

		if (tnph == null && innerMap2 != null)
			tnph = innerMap2.get(name.toLowerCase(Locale.ENGLISH));

		return tnph;
	}
	
	/**
	 * Codec 9 ignores the implementation, and codecs 12 and 8 use their own tables. The same
	 * implementation number can give different prefixes: 9 is "nvenc" only under codec 12, and 6
	 * is "nvenc" under the other codecs. Codec 12 with implementation 6 falls to
	 * "mainconcept-h265".
	 */
	public static String videoEncodeImplementationToPrefix(int videoCodec, int videoImplementation)
	{
		String prefix = "mainconcept";
		
		if(videoCodec == 9)
		{
			prefix = "ipph263";
		}
		else
		{
			if (videoCodec == 12)
			{
				switch (videoImplementation)
				{
				case 8:
					prefix = "quicksync-265";
					break;
				case 9:
					prefix = "nvenc";
					break;
				case 11:
					prefix = "x265";
					break;
				case 15:
					prefix = "advantech-vega-h265";
					break;
				case 16:
					prefix = "vaapi-265";
					break;
				case 18:
					// Implementations 18 here and 17 below share the "u30-h26x" map, but each is
					// reached only under its own codec branch.
					prefix = "u30-h26x";
					break;
				default:
					prefix = "mainconcept-h265";
					break;
				}
			}
			else if (videoCodec == 8)
			{
				switch (videoImplementation)
				{
				case 12:
					prefix = "vaapi-vp9";
					break;
				default:
					prefix = "vpx";
					break;
				}
			}

			else
			{
				switch (videoImplementation)
				{
				case 1:
				case 4:
					prefix = "quicksync";
					break;
				case 2:
				case 5:
					prefix = "cuda";
					break;
				case 6:
					prefix = "nvenc";
					break;
				case 7:
					prefix = "x264";
					break;
				case 10:
					prefix = "vaapi-h264";
					break;
				case 14:
					prefix = "advantech-vega-h264";
					break;
				case 17:
					prefix = "u30-h26x";
					break;
				default:
					prefix = "mainconcept";
					break;
				}
			}
		}
		
		return prefix;
	}

	/**
	 * The implementation is not read, so only codec 12 selects "opus" and every other codec uses
	 * "mainconcept".
	 */
	public static String audioEncodeImplementationToPrefix(int audioCodec, int audioImplementation)
	{
		String prefix = "mainconcept";
		
		if(audioCodec == 12)
			prefix = "opus";
		
		return prefix;
	}

	
	/**
	 * Always "blackmagic-capture", whatever implementation is passed.
	 */
	public static String captureImplementationToPrefix(int videoImplementation)
	{
		String prefix = "blackmagic-capture";
		
		return prefix;
	}

    /**
     * Return the native parameters available for video encoding based on the spec codec and encoding
     * implementation.
     *
     * @param videoCodec video encoder codec
     * @param videoImplementation video encoder implementation
     * @param extended not used
     * @return a list of the native parameters available for video encoding for the spec codec and encoding implementation
     */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int videoCodec, int videoImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String prefix = videoEncodeImplementationToPrefix(videoCodec, videoImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapVideoEncode.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}

    /**
     * Return the native parameters available for audio encoding based on the spec codec and encoding
     * implementation.
     *
     * @param audioCodec audio encoder codec
     * @param audioImplementation audio encoder implementation
     * @param extended not used
     * @return a list of the native parameters available for audio encoding for the spec codec and encoding implementation
     */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int audioCodec, int audioImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String prefix = audioEncodeImplementationToPrefix(audioCodec, audioImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapAudioEncode.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}
	
	/**
	 * Returns a new list, empty when no capture map is registered. The order is not fixed, and
	 * extended is not read.
	 */
	public static List<TranscoderNativeParameterHolder> getCaptureParameterListByImplementation(int videoImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String prefix = captureImplementationToPrefix(videoImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapCapture.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}

	
	/**
	 * Returns a new list, empty when the prefix has no map. The order is not fixed, and extended
	 * is not read.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int videoImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String prefix = videoDecodeImplementationToPrefix(videoImplementation);
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapVideoDecode.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}

	/**
	 * The prefix is fixed, so neither argument changes the result. The order of the returned list
	 * is not fixed.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int videoImplementation, boolean extended)
	{
		List<TranscoderNativeParameterHolder> tnphList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String prefix = "mainconcept";
		
		Map<String, TranscoderNativeParameterHolder> innerMap = paramaterMapAudioDecode.get(prefix);
		
		if (innerMap != null)
		{
			tnphList.addAll(innerMap.values());
		}
		
		return tnphList;
	}

	/**
	 * A name and value pair that resolveVideoEncodeParameters uses as scratch space while it walks
	 * the params.
	 */
	public static class ParameterValueInfo
	{
		String name = null;
		String value = null;
		
		/**
		 * Builds a new instance instead of calling super.clone, so the class need not implement
		 * Cloneable. Both strings are shared with the source, not copied.
		 */
		@Override
		public ParameterValueInfo clone()
		{
			try
			{
				ParameterValueInfo instance = new ParameterValueInfo();
				instance.name = name;
				instance.value = value;
				return instance;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}
	
    /**
     * Resolve the name/value pairs into a list of parameter name/value pairs that will
     * be used when loading a video decoder.
     *
     * @param params video decoder parameters
     * @param videoDecodeImplementation video decoder implementation
     * @return a list of native parameter name/value pairs
     */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int videoDecodeImplementation)
	{
		// Returns null rather than an empty list when no parameter resolves, including when params
		// is empty. Unknown names are logged and skipped, and values whose dataType is 0 or that
		// convert to null are dropped without a log.
		List<TranscoderNativeParameterValue> tnpvList = null;

		if (params.size() >= 0)
		{
			for (String name : params.keySet())
			{
				String value = params.get(name);

				TranscoderNativeParameterHolder tnph = lookupVideoDecodeParameter(name, videoDecodeImplementation);
				TranscoderNativeParameterValue tnpv = null;
				if (tnph == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderNativeParameterInfo.resolveVideoDecodeParameters["+name+"]: Video encoding parameter not found: " + name);		
				}
				else
				{
					tnpv = tnph.toParamValue(value);
					if (tnpv != null && tnpv.dataType != 0)
					{
						if (tnpvList == null)
							tnpvList = new ArrayList<TranscoderNativeParameterValue>();
						tnpvList.add(tnpv);
					}
				}
			}
		}
		
		return tnpvList;
	}

    /**
     * Resolve the name/value pairs into a list of parameter name/value pairs that will
     * be used when loading an audio decoder.
     *
     * @param params audio decoder parameters
     * @param audioDecodeImplementation audio decoder implementation
     * @return a list of native parameter name/value pairs
     */
	public static List<TranscoderNativeParameterValue> resolveAudioDecodeParameters(Map<String, String> params, int audioDecodeImplementation)
	{
		// Returns null rather than an empty list when nothing resolves. Unknown names are logged,
		// and values with dataType 0 or a null conversion are dropped.
		List<TranscoderNativeParameterValue> tnpvList = null;

		if (params.size() >= 0)
		{
			for (String name : params.keySet())
			{
				String value = params.get(name);

				TranscoderNativeParameterHolder tnph = lookupAudioDecodeParameter(name, audioDecodeImplementation);
				TranscoderNativeParameterValue tnpv = null;
				if (tnph == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderNativeParameterInfo.resolveAudioDecodeParameters["+name+"]: Audio encoding parameter not found: " + name);		
				}
				else
				{
					tnpv = tnph.toParamValue(value);
					if (tnpv != null && tnpv.dataType != 0)
					{
						if (tnpvList == null)
							tnpvList = new ArrayList<TranscoderNativeParameterValue>();
						tnpvList.add(tnpv);
					}
				}
			}
		}
		
		return tnpvList;
	}
	
    /**
     * Resolve the name/value pairs into a list of parameter name/value pairs that will
     * be used when loading a video encoder.
     *
     * @param params video encoder parameters
     * @param videoCodec video encoder codec
     * @param videoImplementation video encoder implementation
     * @return a list of native parameter name/value pairs
     */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int videoCodec, int videoImplementation)
	{
		// Returns null rather than an empty list when nothing resolves. Unknown names are logged,
		// and values with dataType 0 or a null conversion are dropped.
		List<TranscoderNativeParameterValue> tnpvList = null;
		// One info object is reused for every entry, so name and value are overwritten on each
		// pass.
		ParameterValueInfo info = new ParameterValueInfo();
		
		if (params.size() >= 0)
		{
			Iterator<String> iter = params.keySet().iterator();
			while (iter.hasNext())
			{
				info.name= iter.next();
				info.value = params.get(info.name);

				// map xilinx-h26x.level param
				if ((videoImplementation == 18 || videoImplementation == 17) && info.name.equals("xilinx-h26x.level"))
				{
					info.value = mapU30LevelToEnum(info.value);
				}

				TranscoderNativeParameterHolder tnph = lookupVideoEncodeParameter(info.name, videoCodec, videoImplementation);
				TranscoderNativeParameterValue tnpv = null;
				if (tnph == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderNativeParameterInfo.resolveVideoEncodeParameters["+info.name+"]: Video encoding parameter not found: " + info.name);		
				}
				else
				{
					tnpv = tnph.toParamValue(info.value);
					if (tnpv != null && tnpv.dataType != 0)
					{
						if (tnpvList == null)
							tnpvList = new ArrayList<TranscoderNativeParameterValue>();
						tnpvList.add(tnpv);
					}
				}
			}
		}
		
		return tnpvList;
	}


    /**
     * Resolve the name/value pairs into a list of parameter name/value pairs that will
     * be used when loading an audio encoder.
     *
     * @param params audio encoder parameters
     * @param audioCodec audio encoder codec
     * @param audioImplementation audio encoder implementation
     * @return a list of native parameter name/value pairs
     */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> params, int audioCodec, int audioImplementation)
	{
		// Returns null rather than an empty list when nothing resolves. Unknown names are logged,
		// and values with dataType 0 or a null conversion are dropped.
		List<TranscoderNativeParameterValue> tnpvList = null;
		
		if (params.size() >= 0)
		{
			for (String name : params.keySet())
			{
				String value = params.get(name);

				TranscoderNativeParameterHolder tnph = lookupAudioEncodeParameter(name, audioCodec, audioImplementation);
				TranscoderNativeParameterValue tnpv = null;
				if (tnph == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("TranscoderNativeParameterInfo.resolveAudioEncodeParameters["+name+"]: Audio encoding parameter not found: " + name);		
				}
				else
				{
					tnpv = tnph.toParamValue(value);
					if (tnpv != null && tnpv.dataType != 0)
					{
						if (tnpvList == null)
							tnpvList = new ArrayList<TranscoderNativeParameterValue>();
						tnpvList.add(tnpv);
					}
				}
			}
		}
		
		return tnpvList;
	}

    /**
     * Maps each listed level string to its position in the list, so "10" becomes "0", "13" becomes
     * "3", "20" becomes "4" and "52" becomes "17". Any other string becomes "0", and a null level
     * throws NullPointerException from the String switch.
     */
    private static String mapU30LevelToEnum(String level)
    {
        switch (level)
        {
            case "10":
            {
                level = "0";
                break;
            }
            case "11":
            {
                level = "1";
                break;
            }
            case "12":
            {
                level = "2";
                break;
            }
            case "13":
            {
                level = "3";
                break;
            }
            case "20":
            {
                level = "4";
                break;
            }
            case "21":
            {
                level = "5";
                break;
            }
            case "22":
            {
                level = "6";
                break;
            }
            case "23":
            {
                level = "7";
                break;
            }
            case "30":
            {
                level = "8";
                break;
            }
            case "31":
            {
                level = "9";
                break;
            }
            case "32":
            {
                level = "10";
                break;
            }
            case "33":
            {
                level = "11";
                break;
            }
            case "40":
            {
                level = "12";
                break;
            }
            case "41":
            {
                level = "13";
                break;
            }
            case "42":
            {
                level = "14";
                break;
            }
            case "50":
            {
                level = "15";
                break;
            }
            case "51":
            {
                level = "16";
                break;
            }
            case "52":
            {
                level = "17";
                break;
            }
            default:
            {
                level = "0";
                break;
            }
        }

        return level;
    }


}
