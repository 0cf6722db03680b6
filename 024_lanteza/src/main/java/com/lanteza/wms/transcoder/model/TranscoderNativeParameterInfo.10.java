package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Native transcoder parameter tables and the maps that index them by codec name.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Each row is {name, type, native type, description}, with an optional fifth column. The type
	 * may carry an array length as "TYPE:length". The loop below reads columns 0, 1, 3 and 4 and
	 * never reads the native type.
	 */
	public static final String[][] ALL_VIDEODECODING_PARAMETERS = {
		{"deinterlace", "LONG", "int32_t", "deinterlace: 0:disabled, 1:enabled"},
		{"deinterlaceDoubleRate", "LONG", "int32_t", "deinterlaceDoubleRate: 0:single rate (default), 1:double rate"}
	};

	/**
	 * The type is lower-case "double". The loop matches types case-insensitively, so this row gets
	 * data type 3.
	 */
	public static final String[][] OPUS_AUDIOENCODING_PARAMETERS = {
		{"gain", "double", "double", "gain: audio gain in decibels (default 0.0)"}
	};

	/**
	 * Row order fixes each parameter's setting index, which is 210000 plus the row position. For
	 * example, "b_frames" at row 9 gets 210009. Inserting or reordering rows shifts the index of
	 * every later row.
	 */
	public static final String[][] XILINX_U30_VIDEOENCODING_H26X_PARAMETERS = {
		{"control_rate", "LONG", "unsigned int", "control_rate: Rate control mode: 0: constant QP, 1: constant bitrate, 2: variable bitrate, 3: low latency, 4: capped variable bitrate, 5: bypass"},
		{"max_bitrate", "LONG", "unsigned int", "max_bitrate: Maximum bitrate in bits/sec for the rate control: 5000: lowest bitrate, 35000000: highest bitrate"},
		{"slice_qp", "LONG", "int", "slice_qp: It is not supported."},
		{"min_qp", "LONG", "unsigned int", "min_qp: Minimum QP value allowed for the rate control: 0: lowest qp, 51: highest qp"},
		{"max_qp", "LONG", "unsigned int", "max_qp: Maximum QP value allowed for the rate control: 0: lowest_qp, 51: highest_qp"},
		{"cpb_size", "DOUBLE", "double", "cpb_size: Coded Picture Buffer as specified in the HRD model in sec: lowest cpb size, 0.0: highest cpb size, 100.0. It is not supported."},
		{"initial_delay", "DOUBLE", "double", "Initial Removal Delay as specified in the HRD model in sec: lowest delay, 0.0: highest delay, infinite.  It is not supported."},
		{"gop_mode", "LONG", "unsigned int", "gop_mode: GOP Configuration: 0: default, 1: Pyramidal GOP (Advanced GOP pattern with hierachical B-frames), 2: Adaptive GOP (Advanced GOP pattern with adaptive B-frames), 3: bypass, 4: Single I-frame followed by P-frames only, 5: Single I-frame followed by B-frames only"},
		{"gdr_mode", "LONG", "unsigned int", "gdr_mode: Gradual Decoder Refresh scheme mode: 0: disabled (no GDR), 1: Vertical (Gradual refresh using a vertical bar moving from left to right), 2: Horizontal (Gradual refresh using a horizontal bar moving from top to bottom)"},
		{"b_frames", "LONG", "unsigned int", "b_frames: Number of B frames, more B frames helps compression but hurts high motion scenes: 0: lowest, 4: highest"},
		{"periodicity_idr", "LONG", "unsigned int", "periodicity_idr: IDR Picture Frequency: 0: lowest, infinite (highest)"},
		{"profile", "LONG", "unsigned int", "profile: H264 Profile: 66: Baseline profile, 77: Main profile, 100: High profile"},
		{"level", "LONG", "unsigned int", "level: Level of encoder multiplied per ten: 10: Level 1, 11: Level 1.1, ..., 52: Level 5.2"},
		{"tier", "LONG", "unsigned int", "tier: Set the encoding tier: 0: main tier, 1: high tier.  It is not supported."},
		{"num_slices", "LONG", "unsigned int", "num_slices: Number of Slices: 1: lowest, 68: highest"},
		{"qp_mode", "LONG", "unsigned int", "qp_mode: QP control mode: 0: Use the same QP for all coding units of the frame, 1: Let the VCU encoder change the QP for each coding unit according to its content, 2: Use the values in the lambda file, 3: Use the information gathered in the lookahead to calculate the best QP"},
		{"filler_data", "LONG", "unsigned int", "filler_data: Specifies if filler data can be added to the stream or not: 1: enable, 0: disable.  It is not supported."},
		{"aspect_ratio", "LONG", "unsigned int", "aspect_ratio: Aspect ratio of video: 0: Automatic selection, 1: 4:3 Aspect ratio, 2: 16:9 Aspect ratio, 3: Aspect ratio information is not present in the stream.  It is not supported."},
		{"dependent_slice", "LONG", "unsigned int", "dependent_slice: Additional slices are dependent slice segments: 1: enable dependent, 0: disable dependent.  It is not supported."},
		{"slice_size", "LONG", "unsigned int", "slice_size: 0: Defined by the NumSlices parameter, value: Specifies the target slice size, in bytes, that the encoder uses to automatically split the bitstream into approximately equally sized slices with a granularity of one LCU, 65535: highest.  It is not supported."},
		{"scaling_list", "LONG", "unsigned int", "scaling_list: Scaling list mode: 0: Flat scaling list mode, 1: Default scaling list mode"},
		{"entropy_mode", "LONG", "unsigned int", "entropy_mode: Entropy encoding mode: 0: CAVLC entropy mode, 1: CABAC entropy mode.  It is not supported."},
		{"loop_filter", "LONG", "unsigned int", "loop_filter: Specifies if deblocking filter must be used: 1: enable, 0: disable.  It is not supported."},
		{"constrained_intra_pred", "LONG", "unsigned int", "onstrained_intra_pred: Specifies if constrained intra prediction must be used: 1: enable, 0: disable"},
		{"prefetch_buffer", "LONG", "unsigned int", "prefetch_buffer: Specifies if L2 cache must be used in encoding process: 1: enable, 0: disable.  It is not supported."},
		{"cores", "LONG", "unsigned int", "cores: Number of cores to use: 0: lowest, 4: highest"},
		{"lookahead_depth", "LONG", "unsigned int", "lookahead_depth: Number of frames to lookahead for qp maps generation or custom rate control: 0: lowest, 20: highest"},
		{"spatial_aq", "LONG", "unsigned int", "spatial_aq: 1: enable, 0: disable"},
		{"temporal_aq", "LONG", "unsigned int", "temporal_aq: 1: enable, 0: disable"},
		{"rate_control_mode", "LONG", "unsigned int", "rate_control_mode: Custom rate control mode. Not Yet Implemented: 1: enable, 0: disable"},
		{"spatial_aq_gain", "LONG", "unsigned int", "spatial_aq_gain: Percentage of spatial AQ gain: 0: lowest precentage gain: 0: highest precentage gain: 100"},
		{"latency_logging", "LONG", "unsigned int", "latency_logging: Log latency information to syslog: 1: enable, 0: disable.  It is not supported."},
		{"tune_metrics", "LONG", "unsigned int", "tune_metrics: Tunes MPSoC H.264 Encoder's video quality for objective metrics: 1: enable, 0: disable"},
		{"gop_size", "LONG", "unsigned int", "gop_sizes: Group of pictures length in frames: 1: lowest, 30: default, ..., infinite"},
		{"dynamic_gop", "LONG", "unsigned int", "dynamic_gop: Ability to change the composition of a GOP in response to the lookahead, not compatible with b-frames flag and needs a lookahead depth of minimum 5: 1: enable, 0: disable"}
	};

	/**
	 * The "Boolean" type here is not one the encoder loop recognizes. This table goes through
	 * newTranscoderNativeParameterHolder under group index 30000 instead.
	 */
	public static final String[][] XILINX_U30_VIDEODECODING_H26X_PARAMETERS = {
		{"low_latency", "LONG", "unsigned int", "low_latency: Should low latency decoding be used: 1: enable, 0: disable"},
		{"entropy_buffers_count", "LONG", "unsigned int", "entropy_buffers_count: Specify number of internal entropy buffers: 2: lowest entropy buffers, 10: highest entropy buffers"},
		{"latency_logging", "LONG", "unsigned int", "latency_logging: Log latency information to syslog: 1: enable, 0: disable"},
		{"splitbuff_mode", "LONG", "unsigned int", "splitbuff_mode: Configure decoder in split/unsplit input buffer mode: 1: enable, 0: disable"},
		{"max_height_webrtc_input", "LONG", "unsigned int", "max_height_webrtc_input: WebRTC maximum height input received, must be less than 1080. Default 1080"},
		{"max_width_webrtc_input", "LONG", "unsigned int", "max_width_webrtc_input: WebRTC maximum width input received, must be less than 1920. Default 1920"},
		{"max_webrtc_framerate", "LONG", "unsigned int", "max_webrtc_framerate: WebRTC maximum framerate received. Default 30"},
		{"enable_cpu_fallback", "Boolean", "unsigned int", "Enable CPU fallback when U30 decoder is not able to process frame."}
	};

	/**
	 * The outer key is a codec name and the inner key is a parameter name lowered with
	 * Locale.ENGLISH. Lookups must lower their key the same way or they miss. All five maps are
	 * filled once in the static block below.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapCapture = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	static 
	{
		// video decoder
		Map<String,TranscoderNativeParameterHolder> mainconceptDecoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> nvcuvidDecoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> u30DecoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// One reused variable. Each put stores the object it currently references, and a fresh
		// holder is created for every row.
		TranscoderNativeParameterHolder tmpHolder = null;
		{ // "default" decoder parameters
			// Default rows use setting indexes from 0. Codec-specific groups start at 10000, so
			// the default table must stay below 10000 rows to avoid overlapping them.
			int groupIndex = 0;
		    for(int i=0;i<ALL_VIDEODECODING_PARAMETERS.length;i++)
		    {
		    	// The same holder object goes into all three decoder maps, so a change to it is
		    	// seen through every map.
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "default", ALL_VIDEODECODING_PARAMETERS[i] );
		    	mainconceptDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
		    	nvcuvidDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
		    	u30DecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}
		
		{ // mainconcept decoder parameters
			// The default rows must be added before this block. A codec row whose lowercased name
			// matches a default row then replaces it through HashMap.put. With the order swapped,
			// the default row would win.
			int groupIndex = 10000;
		    for(int i=0;i<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;i++)
		    {
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "mainconcept", MAINCONCEPT_VIDEODECODING_PARAMETERS[i] );
		    	mainconceptDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}

		{ // nvcuvid decoder parameters
		    int groupIndex = 20000;
		    for(int i=0;i<NVCUVID_VIDEODECODING_PARAMETERS.length;i++)
		    {
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "nvcuvid", NVCUVID_VIDEODECODING_PARAMETERS[i] );
		    	nvcuvidDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}
		
		{ // xilinx u30 decoder parameters
			// Groups are spaced 10000 apart, so each table must have fewer than 10000 rows or its
			// indexes run into the next group.
			int groupIndex = 30000;
		    for(int i=0;i<XILINX_U30_VIDEODECODING_H26X_PARAMETERS.length;i++)
		    {
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "u30", XILINX_U30_VIDEODECODING_H26X_PARAMETERS[i] );
		    	u30DecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}
		
		// These keys are what callers look up. The "default" group name on holders is never used
		// as a key.
		paramaterMapVideoDecode.put("u30", u30DecoderParameters);
		paramaterMapVideoDecode.put("nvcuvid", nvcuvidDecoderParameters);
		paramaterMapVideoDecode.put("mainconcept", mainconceptDecoderParameters);
		
		// audio decoder
		Map<String,TranscoderNativeParameterHolder> mainconceptAudioDecoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		{ // mainconcept audio decoder parameters
			// Audio decoding indexes also start at 0. They share that range with the default video
			// decoder rows, but they live in a separate map.
			int groupIndex = 0;
		    for(int i=0;i<ALL_AUDIODECODING_PARAMETERS.length;i++)
		    {
		    	tmpHolder = newTranscoderNativeParameterHolder( groupIndex+i, "default", ALL_AUDIODECODING_PARAMETERS[i] );
		    	mainconceptAudioDecoderParameters.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);
			}
		}
		paramaterMapAudioDecode.put("mainconcept", mainconceptAudioDecoderParameters);

		// video encoder
		Map<String,TranscoderNativeParameterHolder> mainconceptH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> cudaH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> nvencH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> x264H264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> quicksyncH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> quicksyncH265Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> vaapiH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> vaapiH265Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> vaapiVp9Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> ipph263Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> mainconceptH265Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> vpxH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> x265H264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> advantechVegaH264Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> advantechVegaH265Parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> opusEncoderParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> xilinxU30H26xParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		
		// The empty maps are registered before they are filled. The loop below fills them through
		// these same local references, so registering first is harmless.
		paramaterMapVideoEncode.put("mainconcept", mainconceptH264Parameters);
		paramaterMapVideoEncode.put("cuda", cudaH264Parameters);
		paramaterMapVideoEncode.put("nvenc", nvencH264Parameters);
		paramaterMapVideoEncode.put("x264", x264H264Parameters);
		paramaterMapVideoEncode.put("quicksync", quicksyncH264Parameters);
		paramaterMapVideoEncode.put("quicksync-265", quicksyncH265Parameters);
		paramaterMapVideoEncode.put("vaapi-h264", vaapiH264Parameters);
		paramaterMapVideoEncode.put("vaapi-265", vaapiH265Parameters); 
		paramaterMapVideoEncode.put("vaapi-vp9", vaapiVp9Parameters);
		paramaterMapVideoEncode.put("ipph263", ipph263Parameters);
		paramaterMapVideoEncode.put("mainconcept-h265", mainconceptH265Parameters);
		paramaterMapVideoEncode.put("vpx", vpxH264Parameters);
		paramaterMapVideoEncode.put("x265", x265H264Parameters);
		paramaterMapVideoEncode.put("advantech-vega-h264", advantechVegaH264Parameters);
		paramaterMapVideoEncode.put("advantech-vega-h265", advantechVegaH265Parameters);
		paramaterMapVideoEncode.put("u30-h26x", xilinxU30H26xParameters);

		// audio encoder 	
		Map<String,TranscoderNativeParameterHolder> mainconceptAudioAACParameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// Both audio encoders share this map field. Their rows are told apart only by group index,
		// 40000 for one and 190000 for the other.
		paramaterMapAudioEncode.put("mainconcept", mainconceptAudioAACParameters);
		paramaterMapAudioEncode.put("opus", opusEncoderParameters);

		// DeckLink / BlackMagic Video Capture
		Map<String, TranscoderNativeParameterHolder> blackmagicCaptureIParameters = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapCapture.put("blackmagic-capture", blackmagicCaptureIParameters);

        // The bound must equal the number of cases. Any k that falls to default leaves the table
        // null, and the length read below then throws inside the static initializer, which fails
        // class loading.
        for (int k = 0; k < 19; k++)
        {
			String[][] tmpGroupParameters = null;
			Map<String,TranscoderNativeParameterHolder> tmpParameterMap = null;
			String groupName = null;
			int groupIndex = 0;

			switch(k)
			{
				// Each case picks a table, its target map, the group name stored on the holders,
				// and the base setting index. The map key was set when the map was registered
				// above, not from this group name.
				case 0:  // mainconcept video encoding
					tmpGroupParameters = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = mainconceptH264Parameters;
					groupName = "mainconcept"; 
					groupIndex = 10000;
					break;

				case 1:  // quicksync video encoding
					tmpGroupParameters = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = quicksyncH264Parameters;
					groupName = "quicksync"; 
					groupIndex = 20000;
					break;

				case 2:  // cuda video encoding
					tmpGroupParameters = CUDA_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = cudaH264Parameters;
					groupName = "cuda"; 
					groupIndex = 30000;
					break;
	
				case 3:  // mainconcept audio aac encoding
					tmpGroupParameters = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					tmpParameterMap = mainconceptAudioAACParameters;
					groupName = "mainconcept"; 
					groupIndex = 40000;
					break;

				case 4:  // vaapi h264 video encoding
					tmpGroupParameters = VAAPI_VIDEOENCODING_H264_PARAMETERS;
					tmpParameterMap = vaapiH264Parameters;
					groupName = "vaapi-h264";
					groupIndex = 50000;
					break;
	
				case 5:  // ippH263 video encoding
					tmpGroupParameters = IPPH263_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = ipph263Parameters;
					groupName = "ipph263";
					groupIndex = 60000;
					break;

				case 6:  // nvenc 12 video encoding
					tmpGroupParameters = NVENC12_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = nvencH264Parameters;
					groupName = "nvenc"; 
					groupIndex = 70000;
					break;
	
				case 7:  // x264 video encoding
					tmpGroupParameters = X264_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = x264H264Parameters;
					groupName = "x264"; 
					groupIndex = 80000;
					break;
					
				case 8:  // mainconcept h265 video encoding
					tmpGroupParameters = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = mainconceptH265Parameters;
					groupName = "mainconcept-h265";
					groupIndex = 90000;
					break;

				case 9:	 // vpx video encoding
					tmpGroupParameters = VPX_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = vpxH264Parameters;
					groupName = "vpx";
					groupIndex = 100000;
					break;

				case 10:  // x265 video encoding
					tmpGroupParameters = X265_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = x265H264Parameters;
					groupName = "x265"; 
					groupIndex = 110000;
					break;	

				case 11:  // vaapi vp9 video encoding
					tmpGroupParameters = VAAPI_VIDEOENCODING_VP9_PARAMETERS;
					tmpParameterMap = vaapiVp9Parameters;
					groupName = "vaapi-vp9";
					groupIndex = 120000;
					break;
					
				case 12:	// BlackMagic Video Capture
					tmpGroupParameters = BLACKMAGIC_CAPTURE_PARAMETERS;
					tmpParameterMap = blackmagicCaptureIParameters;
					groupName = "blackmagic-capture";
					groupIndex = 130000;
					break;

				case 13: // advantech vega h264 video encoding
					tmpGroupParameters = ADVANTECH_VEGA_H264_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = advantechVegaH264Parameters;
					groupName = "advantech-vega-h264";
					groupIndex = 140000;
					break;
					
				case 14: // advantech vega h265 video encoding
					tmpGroupParameters = ADVANTECH_VEGA_H265_VIDEOENCODING_PARAMETERS;
					tmpParameterMap = advantechVegaH265Parameters;
					groupName = "advantech-vega-h265";
					groupIndex = 150000;
					break;
					
				case 15:  // vaapi h265 video encoding
					tmpGroupParameters = VAAPI_VIDEOENCODING_H265_PARAMETERS;
					tmpParameterMap = vaapiH265Parameters;
					groupName = "vaapi-h265";
					groupIndex = 160000;
					break;

				case 16:  // quicksync h265 video encoding
					tmpGroupParameters = QUICKSYNC_VIDEOENCODING_H265_PARAMETERS;
					tmpParameterMap = quicksyncH265Parameters;
					// This group name is stored on the holders only. The map holding them was
					// registered above under its own key.
					groupName = "quicksync-h265";
					groupIndex = 170000;
					break;

				case 17: // opus audio encoding
					tmpGroupParameters = OPUS_AUDIOENCODING_PARAMETERS;
					tmpParameterMap = opusEncoderParameters;
					groupName = "opus";
					groupIndex = 190000;
					break;
					
				case 18:  // xilinx u30 h26x video encoding
					tmpGroupParameters = XILINX_U30_VIDEOENCODING_H26X_PARAMETERS;
					tmpParameterMap = xilinxU30H26xParameters;
					// This group name is stored on the holders only. The map holding them was
					// registered above under its own key.
					groupName = "xilinx-h26x"; 
					groupIndex = 210000;
					break;
					
				default:
					break;
			}

			// An empty table adds nothing and leaves its registered map empty.
			for(int i=0;i<tmpGroupParameters.length;i++)
			{
				tmpHolder = new TranscoderNativeParameterHolder();
				tmpHolder.variableName = tmpGroupParameters[i][0];
				tmpHolder.groupName = groupName;
				tmpHolder.description = tmpGroupParameters[i][3];
				tmpHolder.settingIndex = groupIndex + i;
				// Only a fifth column equal to "read", in any case, clears writable. Rows with
				// four columns keep the holder's default. The length check must come first,
				// because indexing column 4 on a shorter row throws.
				if (tmpGroupParameters[i].length >= 5 && tmpGroupParameters[i][4].toLowerCase(Locale.ENGLISH).equals("read"))
					tmpHolder.writable = false;
				
				// type may carry an array length as "TYPE:length"
				int arrayLen = 0;
				String dataType = tmpGroupParameters[i][1];
				// The text after the first colon is the array length. "LONGARRAY:4" gives type
				// "LONGARRAY" and length 4. A type with no colon keeps length 0.
				int len_pos = dataType.indexOf(":");
				if (len_pos >= 0)
				{
					// A non-numeric or empty suffix makes parseInt throw NumberFormatException.
					// Inside the static block that fails class initialization.
					arrayLen = Integer.parseInt(dataType.substring(len_pos+1));
					dataType = dataType.substring(0, len_pos);
				}

				// 0: unknown, 1: long, 2: long array, 3: double, 4: double array
				int finalDataType = 0;
				// Matching is case-insensitive, so "double" and "DOUBLE" both map to 3. An
				// unrecognized type is stored as 0 rather than rejected.
				if(dataType.equalsIgnoreCase("LONG") || dataType.equalsIgnoreCase("FLAG") || dataType.equalsIgnoreCase("INT"))
					finalDataType = 1;
				else if(dataType.equalsIgnoreCase("LONGARRAY"))
					finalDataType = 2;
				else if(dataType.equalsIgnoreCase("DOUBLE") || dataType.equalsIgnoreCase("FLOAT"))
					finalDataType = 3;
				else if(dataType.equalsIgnoreCase("DOUBLEARRAY"))
					finalDataType = 4;
				tmpHolder.dataType = finalDataType;
				tmpHolder.dataArrLength = arrayLen;
				
				// If a table has two rows whose names match after lowering, the later row replaces
				// the earlier one, and the earlier row's setting index is no longer reachable
				// through the map.
				tmpParameterMap.put(tmpHolder.variableName.toLowerCase(Locale.ENGLISH),tmpHolder);			
			}
         }
	}
}
