package com.lanteza.wms.transcoder.model;

/**
 * Static tables that describe the native parameters for video encoding, video decoding and
 * audio decoding.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Each row has four cells in a fixed order: parameter name, value type tag, native C type, and
	 * help text. The help text starts with the name followed by a colon, so a renamed parameter
	 * needs both cells changed. Only the array reference is final; rows and cells can still be
	 * reassigned by any caller, so treat this and the other tables as read-only. Every row is
	 * tagged LONG. A Java long holds every value of these native types without losing sign; for
	 * example, the largest 32-bit unsigned value, 4294967295, still fits. cpu_used is the only row
	 * here with a signed native type, which is why its text allows negative speeds such as -8.
	 * deadline is the only row typed unsigned long; its text reserves 0 for infinite and 1 for
	 * realtime, and other values count microseconds.
	 */
	public static final String[][] VPX_VIDEOENCODING_PARAMETERS =
		{
					{ "g_usage", "LONG", "unsigned int", "g_usage: Algorithm specific usage value" },
					{ "g_threads", "LONG", "unsigned int", "g_threads: Maximum number of threads to use" },
					{ "g_profile", "LONG", "unsigned int", "g_profile: Bitstream profile to use" },
					{ "g_w", "LONG", "unsigned int", "g_w: Width of the frame" },
					{ "g_h", "LONG", "unsigned int", "g_h: Height of the frame" },
					{ "g_bit_depth", "LONG", "unsigned int","g_bit_depth: Bit-depth of the codec: 8, 10, 12" },
					{ "g_input_bit_depth", "LONG", "unsigned int", "g_input_bit_depth: Bit-depth of the input frames" },
					{ "g_timebase_num", "LONG", "unsigned int", "g_timebase_num: Stream timebase units" },
					{ "g_timebase_den", "LONG", "unsigned int", "g_timebase_den: Stream timebase units" },
					{ "g_error_resilient", "LONG", "unsigned int", "g_error_resilient: Enable error resilient modes: 1:default, 2:partitions" },
					{ "g_pass", "LONG", "unsigned int", "g_pass: Multi-pass Encoding Mode" },
					{ "g_lag_in_frames", "LONG", "unsigned int", "g_lag_in_frames: Allow lagged encoding" },
					{ "rc_dropframe_thresh", "LONG", "unsigned int", "rc_dropframe_thresh: Temporal resampling configuration, if supported by the codec" },
					{ "rc_resize_allowed", "LONG", "unsigned int", "rc_resize_allowed: Enable/disable spatial resampling, if supported by the codec." },
					{ "rc_scaled_width", "LONG", "unsigned int", "rc_scaled_width: Internal coded frame width." },
					{ "rc_scaled_height", "LONG", "unsigned int", "rc_scaled_height: Internal coded frame height." },
					{ "rc_resize_up_thresh", "LONG", "unsigned int", "rc_resize_up_thresh: Spatial resampling up watermark." },
					{ "rc_resize_down_thresh", "LONG", "unsigned int", "rc_resize_down_thresh: Spatial resampling down watermark." },
					{ "rc_end_usage", "LONG", "unsigned int", "rc_end_usage: Rate control algorithm to use: 0:VBR, 1:CBR, 2:CQ, 3:Q" },
					{ "rc_target_bitrate", "LONG", "unsigned int", "rc_target_bitrate: Target data rate in kilobits per second" },
					{ "rc_min_quantizer", "LONG", "unsigned int", "rc_min_quantizer: Minimum (Best Quality) Quantizer" },
					{ "rc_max_quantizer", "LONG", "unsigned int", "rc_max_quantizer: Maximum (Worst Quality) Quantizer" },
					{ "rc_undershoot_pct", "LONG", "unsigned int", "rc_undershoot_pct: Rate control adaptation undershoot control" },
					{ "rc_overshoot_pct", "LONG", "unsigned int", "rc_overshoot_pct: Rate control adaptation overshoot control" },
					{ "rc_buf_sz", "LONG", "unsigned int", "rc_buf_sz: Decoder Buffer Size (milliseconds)" },
					{ "rc_buf_initial_sz", "LONG", "unsigned int", "rc_buf_initial_sz: Decoder Buffer Initial Size (milliseconds)" },
					{ "rc_buf_optimal_sz", "LONG", "unsigned int", "rc_buf_optimal_sz: Decoder Buffer Optimal Size (milliseconds)" },
					{ "rc_2pass_vbr_bias_pct", "LONG", "unsigned int", "rc_2pass_vbr_bias_pct: Two-pass mode CBR/VBR bias" },
					{ "rc_2pass_vbr_minsection_pct", "LONG", "unsigned int", "rc_2pass_vbr_minsection_pct: Two-pass mode per-GOP minimum bitrate" },
					{ "rc_2pass_vbr_maxsection_pct", "LONG", "unsigned int", "rc_2pass_vbr_maxsection_pct: Two-pass mode per-GOP maximum bitrate" },
					{ "kf_mode", "LONG", "unsigned int", "kf_mode: Keyframe placement mode: 1:FIXED, 2:AUTO, 0:DISABLED" },
					{ "kf_min_dist", "LONG", "unsigned int", "kf_min_dist: Keyframe minimum interval" },
					{ "kf_max_dist", "LONG", "unsigned int", "kf_max_dist: Keyframe maximum interval" },
					{ "cpu_used", "LONG", "int", "cpu_used: Codec control function to set encoder internal speed settings: VP8: -16..16, VP9: -8..8 (default is max setting)" },
					{ "deadline", "LONG", "unsigned long", "deadline: Time to spend encoding, in microseconds. 0:infinite, 1:realtime" }
			};

	/**
	 * The ec row is a bitmask, so its modes add up. For example, 2 | 4 = 6 selects
	 * CONCEAL_ERROR_FRAMES together with TEMPORAL_FOR_INTRA. optCPUNum only takes effect in the
	 * SMP mode chosen by optSMPMode, so the two rows are set as a pair.
	 */
	public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS =
		{
					{ "optCPUNum", "LONG", "int32_t", "optCPUNum: Sets number of logical CPUs, which can be used in specified SMP mode by the optSMPMode command" },
					{ "optSMPMode", "LONG", "int32_t", "optSMPMode: Sets symmetric multiprocessing (SMP) mode of decoding: 0:SMP_NONE, 1:SMP_BY_PICTURES, 2:SMP_BY_SLICES" },
					{ "optACCMode", "LONG", "int32_t", "optACCMode: Hardware acceleration mode: 0:ACC_MODE_NONE, 1:ACC_MODE_DXVA1, 2:ACC_MODE_DXVA2, 3:ACC_MODE_NVCUVID" },
					{ "maxTemporalLayer", "LONG", "int32_t", "maxTemporalLayer: Set maximum layer to be decode (default is 8)" },
					{ "loop_filter", "LONG", "int32_t", "loop_filter: Set loop filter mode option: 0:off, 1:on" },
					{ "output_8bit", "LONG", "int32_t", "output_8bit: Allow only 8bit output image option: 0:off, 1:on" },
					{ "mv_precision", "LONG", "int32_t", "mv_precision: Limits precision of motion vectors option: 0:PRECISION_QUARTER, 1:H264VD_MV_PRECISION_HALF, 2:H264VD_MV_PRECISION_FULL" },
					{ "dpb_size", "LONG", "int32_t", "dpb_size: Set DPB size option" },
					{ "ec", "LONG", "int32_t", "ec: Set Error concealemnt modes (bitmask): 0:NONE, 1:SHOW_BASE_LAYER (SVC only), 2:CONCEAL_ERROR_FRAMES, 4:TEMPORAL_FOR_INTRA, 8:ERRORLESS_REF_ONLY" }
			};

	/**
	 * The defaults quoted in the help texts are 16 decode surfaces, 16 maximum decode surfaces,
	 * display delay 1, 4 output surfaces and Adaptive deinterlacing (2).
	 */
	public static final String[][] NVCUVID_VIDEODECODING_PARAMETERS =
		{
					{ "numDecodeSurfaces", "LONG", "int32_t", "numDecodeSurfaces: Number of decode surfaces (default 16)" },
					{ "maxNumDecodeSurfaces", "LONG", "int32_t", "maxNumDecodeSurfaces: Max number of decode surfaces (default 16)" },
					{ "maxDisplayDelay", "LONG", "int32_t", "maxDisplayDelay: Display display (default 1)" },
					{ "numOutputSurfaces", "LONG", "int32_t", "numOutputSurfaces: Number of output surfaces (default 4)" },
					{ "deinterlaceMode", "LONG", "int32_t", "deinterlaceMode: Deinterlace mode: 0:Weave, 1:Bob, 2:Adaptive (default 2)" }
			};

	/**
	 * Both constants also serve as the name cell of their rows in ALL_AUDIODECODING_PARAMETERS. A
	 * rename here therefore changes the table too and keeps the two in step.
	 */
	public static final String DECODE_AUDIO_PARAMETER_SCALECHANNELS = "scaleChannels";
	public static final String DECODE_AUDIO_PARAMETER_SCALESAMPLERATE = "scaleSampleRate";

	/**
	 * For scaleChannels and scaleSampleRate, 0 means off. A nonzero scaleSampleRate is read as the
	 * sample rate itself, not as a mode code.
	 */
	public static final String[][] ALL_AUDIODECODING_PARAMETERS =
		{
					{ DECODE_AUDIO_PARAMETER_SCALECHANNELS, "LONG", "int32_t", "scaleChannels: Fold or expand audio channels: 0:off, 1:mono (not implemented), 2:stereo" },
					{ DECODE_AUDIO_PARAMETER_SCALESAMPLERATE, "LONG", "int32_t", "scaleSampleRate: Scale the audio sample rate: 0:off, x:sample rate (future)" }
			};

	/**
	 * Several rows constrain one another. The bitrates must keep u32MinVBR <= u32AveVBR <=
	 * u32MaxVBR <= u32Bitrate, for example 1000, 2000, 3000 and 4000 kbps. eGopSize must be
	 * divisible by the reference frame number. The SAR width and height rows apply with
	 * eAspectRatioIdc 255, and the two custom frame rate rows apply with eTargetFrameRate 255.
	 * eTargetFrameRate otherwise uses the truncated rate as its code, so 29 selects 29.97 and 59
	 * selects 59.94. For u32CpbDelay, 0 stands for 270,000, which the text equates to 3 seconds,
	 * giving 90,000 units per second. eInputPort uses the single-bit values 1, 2, 4 and 8 for
	 * ports A to D, with 0 as default. eBitDepth is a code, not a bit count: 0 selects 8 bits and
	 * 1 selects 10.
	 */
	public static final String[][] ADVANTECH_VEGA_H264_VIDEOENCODING_PARAMETERS =
		{
					{ "eInputMode", "LONG", "uint32_t", "eInputMode: Sets input mode from host or video interface: 0=data, 1=vif square, 2=vif 2 sample interleave" },
					{ "eInputPort", "LONG", "uint32_t", "eInputPort: Sets the SDI input port for VIF mode: 0=default, 1=A, 2=B, 4=C, 8=D" },
					{ "eRobustMode", "LONG", "uint32_t", "eRobustMode: Sets the robustness method for VIF mode: 0=stop encoding, 1=blue screen" },
					{ "eProfile", "LONG", "uint32_t", "eProfile: Sets profile of encoder: 1=main, 2=high, 3=high10, 4=high422, 5=baseline" },
					{ "eLevel", "LONG", "uint32_t", "eLevel: Sets level of encoder" },
					{ "eEntropyCoding", "LONG", "uint32_t", "eEntropyCoding: Sets entropy coding mode of encoder: 0=CABAC, 1=CAVLC" },
					{ "eResolution", "LONG", "uint32_t", "eResolution: Sets output resolution generated by encoder: 0=352x288, 1=416x240, 2=720x480, 3=720x576, 4=1280x720, 5=1920x1080, 6=2048x1080, 7=2560x1440, 8=2880x2160, 9=3840x2160, 10=4096x2160, 11=INVALID" },
					{ "bAspectRatioInfoPresent", "LONG", "uint32_t", "bAspectRatioInfoPresent" },
					{ "eAspectRatioIdc", "LONG", "uint32_t", "eAspectRatioIdc: Sets aspect ratio idc: 0=unspecified, 1-16=see AVC spec, 255=extended SAR" },
					{ "u32SarWidth", "LONG", "uint32_t", "u32SarWidth: Sets customed sample aspect width" },
					{ "u32SarHeight", "LONG", "uint32_t", "u32SarHeight: Sets customed sample aspect height" },
					{ "bDisableTimingInfoPresent", "LONG", "uint32_t", "bDisableTimingInfoPresent: Sets presentation of vps timing info" },
					{ "eFormat", "LONG", "uint32_t", "eFormat: Sets input image format: 0=NV12, 1=NV16, 2=YUV420, 3=YUV420P010, 4=YUV422P010, 5=YUV420P10LE, 6=YUV422P10LE" },
					{ "eChromaFmt", "LONG", "uint32_t", "eChromaFmt: Sets chroma format: 0=mono, 1=420, 2=422, 3=422_TO_420" },
					{ "eOverScan", "LONG", "uint32_t", "eOverScan: Sets VUI overscan information: 0=NOT_PRESENT, 1=INAPPROPRIATE, 2=APPROPRIATE" },
					{ "tVideoSignalType_bPresentFlag", "LONG", "uint32_t", "tVideoSignalType_bPresentFlag: Sets pensence of vui_parameters_present_flag" },
					{ "tVideoSignalType_eVideoFormat", "LONG", "uint32_t", "tVideoSignalType_eVideoFormat: Sets the representation of the pictures; described in Table E.2 Meaning of video_format" },
					{ "tVideoSignalType_bVideoFullRange", "LONG", "uint32_t", "tVideoSignalType_bVideoFullRange: Sets the black level and range of the luma and chroma signals as derived from EY, EPB, and EPR or ER, EG, and EB real-valued component signals" },
					{ "tVideoSignalType_tColorDesc_bPresentFlag", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_bPresentFlag: Sets VUI video signal information: " },
					{ "tVideoSignalType_tColorDesc_eColorPrimaries", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eColorPrimaries: Sets VUI video signal information: " },
					{ "tVideoSignalType_tColorDesc_eTransferCharacteristics", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eTransferCharacteristics: Sets VUI video signal information: " },
					{ "tVideoSignalType_tColorDesc_eMatrixCoeff", "LONG", "uint32_t", "tVideoSignalType_tColorDesc_eMatrixCoeff: Sets VUI video signal information: " },
					{ "tChromaLocation_bChromaLoc", "LONG", "uint32_t", "tChromaLocation_bChromaLoc: Sets presence of chroma_loc_info_present_flag in VUI" },
					{ "tChromaLocation_eTopFieldLoc", "LONG", "uint32_t", "tChromaLocation_eTopFieldLoc: Sets chroma sampling location value of top field" },
					{ "tChromaLocation_eBotFieldLoc", "LONG", "uint32_t", "tChromaLocation_eBotFieldLoc: Sets chroma sampling location value of bottom field" },
					{ "eBitDepth", "LONG", "uint32_t", "eBitDepth: Sets output bit depth: 0=8, 1=10" },
					{ "bInterlace", "LONG", "uint32_t", "bInterlace: Sets interlace / progressive mode" },
					{ "bDisableSceneChangeDetect", "LONG", "uint32_t", "bDisableSceneChangeDetect: Disable scene change detection" },
					{ "tCrop_u32CropLeft", "LONG", "uint32_t", "tCrop_u32CropLeft: Sets crop info of output frame" },
					{ "tCrop_u32CropRight", "LONG", "uint32_t", "tCrop_u32CropRight: Sets crop info of output frame" },
					{ "tCrop_u32CropTop", "LONG", "uint32_t", "tCrop_u32CropTop: Sets crop info of output frame" },
					{ "tCrop_u32CropBottom", "LONG", "uint32_t", "tCrop_u32CropBottom: Sets crop info of output frame" },
					{ "eTargetFrameRate", "LONG", "uint32_t", "eTargetFrameRate: Sets the frame rate of encoder: 15=15, 23=23_98, 24=24, 25=25, 29=29_97, 30=30, 50=50, 59=59_94, 60=60, 255=CUSTOMED" },
					{ "tCustomedFrameRateInfo_u32TimeScale", "LONG", "uint32_t", "tCustomedFrameRateInfo_u32TimeScale: Set customized frame rate" },
					{ "tCustomedFrameRateInfo_u32NumUnitsInTicks", "LONG", "uint32_t", "tCustomedFrameRateInfo_u32NumUnitsInTicks: Set customized frame rate" },
					{ "ePtsMode", "LONG", "uint32_t", "ePtsMode: Sets if encoder accepts user PTS: 0=auto, 1=user, 2=vanc" },
					{ "eIDRFrameNum", "LONG", "uint32_t", "eIDRFrameNum: Sets number of I frame as IDR frames" },
					{ "eGopType", "LONG", "uint32_t", "eGopType: Sets GOP structure: 0=I, 1=IP, 2=IPB, 3=IB" },
					{ "eGopHierarchy", "LONG", "uint32_t", "eGopHierarchy: Sets hierarchy method: 0=HIERARCHY, 1=HIERARCHY_NONE, 2=HIERARCHY_NO_LEADING_PICTURE" },
					{ "eGopSize", "LONG", "uint32_t", "eGopSize: GOP size. Unit: number of frames, GOP size must be divisible by reference frame number" },
					{ "eBFrameNum", "LONG", "uint32_t", "eBFrameNum: Sets number of inserted B frames b/t two referenced frames: 0=none, 1-7=[value], 8=max" },
					{ "bDisableTemporalId", "LONG", "uint32_t", "bDisableTemporalId: Switch off temporal ID. Default: use temporal ID" },
					{ "eRateCtrlAlgo", "LONG", "uint32_t", "eRateCtrlAlgo: Sets encoder rate control algorithm: 0=CBR, 1=CAPPED_VBR" },
					{ "u32FillerTriggerLevel", "LONG", "uint32_t", "u32FillerTriggerLevel: Fill up bitrate to u32FillerTriggerLevel(in percentage) to prevent underflow" },
					{ "u32Bitrate", "LONG", "uint32_t", "u32Bitrate: Sets encoder bitrate. Unit: kbps, Limitation: u32Bitrate <= API_MAX_BITRATE" },
					{ "u32MaxVBR", "LONG", "uint32_t", "u32MaxVBR: Sets encoder bitrate upper bound. unit: kbps, Limitation: u32AveVBR <= u32MaxVBR <= u32Bitrate" },
					{ "u32AveVBR", "LONG", "uint32_t", "u32AveVBR: Sets encoder average bitrate. unit: kbps, Limitation: u32AveVBR <= u32MaxVBR" },
					{ "u32MinVBR", "LONG", "uint32_t", "u32MinVBR: Sets encoder bitrate lower bound. unit: kbps, Limitation: u32MinVBR <= u32AveVBR" },
					{ "u32CpbDelay", "LONG", "uint32_t", "u32CpbDelay: Specify the cpb delay time, 0 = 270,000 (default 3sec)" },
					{ "tCoding_bDisableDeblocking", "LONG", "uint32_t", "tCoding_bDisableDeblocking: Disable deblocking" },
					{ "tCoding_eWeightedPrediction", "LONG", "uint32_t", "tCoding_eWeightedPrediction: Weighted prediction mode: 0=off, 1=PB" },
					{ "eDebugLevel", "LONG", "uint32_t", "eDebugLevel: Debug print level 0-4" },
					{ "bResetDevice", "LONG", "uint32_t", "bResetDevice: Reset device on encode" },
					{ "eMode"	, "LONG", "uint32_t", "eMode: Set encode mode for device on encode" }
			};
}
