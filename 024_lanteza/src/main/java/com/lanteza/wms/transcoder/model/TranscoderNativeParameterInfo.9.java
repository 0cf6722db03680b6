package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterInfo
{
	// Each row: parameter name, value type, native type, description.
	public static final String[][] NVENC12_VIDEOENCODING_PARAMETERS = new String[][] {
			{ "preset", "LONG", "unsigned int",
					"preset: 1,...7. Performance degrades and quality improves "
							+ "as we move from P1 to P7. Presets P3 to P7 for H264 "
							+ "and Presets P2 to P7 for HEVC have B frames enabled by "
							+ "default for HIGH_QUALITY and LOSSLESS tuning info, and "
							+ "will not work with Weighted Prediction enabled. In case "
							+ "Weighted Prediction is required, disable B frames by setting frameIntervalP = 1." },
			{ "profile", "LONG", "unsigned int", "profile: 66=baseline, 77=main, 100=high" },
			{ "level", "LONG", "unsigned int", "level: Specifies the level of the encoded bitstream" },
			{ "rateControl", "LONG", "unsigned int",
					"rateControl: 0=Constant QP mode, 1=Variable bitrate mode, 2=Constant bitrate mode" },
			{ "avgBitRate", "LONG", "unsigned int",
					"avgBitRate: Specifies the average bitrate(in bits/sec) used for encoding." },
			{ "peakBitRate", "LONG", "unsigned int",
					"peakBitRate: Specifies the maximum bitrate for the encoded output. This is used for VBR and ignored for CBR mode." },
			{ "vbvBufferSize", "LONG", "unsigned int",
					"vbvBufferSize: Specifies the VBV(HRD) buffer size. in bits. Set 0 to use the default VBV  buffer size." },
			{ "vbvInitialDelay", "LONG", "unsigned int",
					"vbvInitialDelay: Specifies the VBV(HRD) initial delay in bits. Set 0 to use the default VBV  initial delay." },
			{ "enableInitialRCQP", "LONG", "unsigned int",
					"enableInitialRCQP: Set this to 1 if user suppplied initial QP is used for rate control." },
			{ "qpIntra", "LONG", "unsigned int",
					"qpIntra: Specifies QP value for Intra Frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "qpInterP", "LONG", "unsigned int",
					"qpInterP: Specifies QP value for P-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "qpInterB", "LONG", "unsigned int",
					"qpInterB: Specifies QP value for B-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "gopLength", "LONG", "unsigned int",
					"gopLength: Group-of-pictures length in frames: # or infinite: 4294967295 (0xffffffff)" },
			{ "mvPrecision", "LONG", "unsigned int", "mvPrecision: 0=default, 1=full, 2=half, 3=quarter" },
			{ "numSlices", "LONG", "unsigned int",
					"numSlices: Number of slices per-frame. See sliceMode and sliceModeData for nvenc12." },
			{ "fieldEncoding", "LONG", "unsigned int", "FieldEncoding: 1=frame, 2=field, 3=mbaff" },
			{ "bottomFieldFirst", "LONG", "unsigned int", "bottomFieldFirst: Not used." },
			{ "numBFrames", "LONG", "unsigned int", "numBFrames: Number of b-frames." },
			{ "enablePTD", "LONG", "unsigned int",
					"enablePTD: Set this to 1 to enable the Picture Type Decision is be taken by the NvEncodeAPI interface." },
			{ "syncMode", "LONG", "unsigned int",
					"syncMode: Set this to 1 to enable asynchronous mode and is expected to use events to get picture completion notification." },
			{ "useMappedResources", "LONG", "unsigned int",
					"useMappedResources: Not used (switching between host and device frames is automatic)." },
			{ "enforceKeyFrameAlignment", "LONG", "unsigned int",
					"enforceKeyFrameAlignment: Only used for B-frame processing "
							+ "when the timecode of the first frame is zero, "
							+ "If 1 frame alignment will be maintained but ctts values could be negative. "
							+ "If 0, frame alignment will be sacrificed so that ctts values are >= 0: "
							+ "0=do not enforce, 1=enforce (default is 1)" },
			{ "enableMinQP", "LONG", "unsigned int", "enableMinQP: Set this to 1 if minimum QP used for rate control." },
			{ "minQPIntra", "LONG", "unsigned int",
					"minQPIntra: Specifies QP value for Intra Frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "minQPInterP", "LONG", "unsigned int",
					"minQPInterP: Specifies QP value for P-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "minQPInterB", "LONG", "unsigned int",
					"minQPInterB: Specifies QP value for B-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "enableMaxQP", "LONG", "unsigned int", "enableMaxQP: Set this to 1 if maximum QP used for rate control." },
			{ "maxQPIntra", "LONG", "unsigned int",
					"maxQPIntra: Specifies QP value for Intra Frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "maxQPInterP", "LONG", "unsigned int",
					"maxQPInterP: Specifies QP value for P-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "maxQPInterB", "LONG", "unsigned int",
					"maxQPInterB: Specifies QP value for B-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "enableConstQP", "LONG", "unsigned int",
					"enableConstQP: Specifies the initial QP to be used for encoding. "
							+ "Set to 1 to enable. (this is ignored by nvenc12, use "
							+ "rateControl 0=constqp to enable)." },
			{ "constQPIntra", "LONG", "unsigned int",
					"constQPIntra: Specifies QP value for Intra Frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "constQPInterP", "LONG", "unsigned int",
					"constQPIntra: Specifies QP value for P-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "constQPInterB", "LONG", "unsigned int",
					"constQPIntra: Specifies QP value for B-frame. Even though "
							+ "this field is uint32_t for legacy reasons, the client "
							+ "should treat this as a signed parameter(int32_t) "
							+ "for cases in which negative QP values are to be specified." },
			{ "enableAQ", "LONG", "unsigned int", "enableAQ: Set this to 1 to enable adaptive quantization (Spatial)." },
			{ "enableLookahead", "LONG", "unsigned int",
					"enableLookahead: Set this to 1 to enable lookahead "
							+ "with depth <lookaheadDepth> (if lookahead is enabled, "
							+ "input frames must remain available to the encoder until encode completion)." },
			{ "disableIadapt", "LONG", "unsigned int",
					"disableIadapt: Set this to 1 to disable adaptive I-frame insertion at scene cuts "
							+ "(only has an effect when lookahead is enabled)." },
			{ "disableBadapt", "LONG", "unsigned int",
					"disableBadapt: Set this to 1 to disable adaptive B-frame decision "
							+ "(only has an effect when lookahead is enabled)." },
			{ "enableTemporalAQ", "LONG", "unsigned int", "enableTemporalAQ: Set this to 1 to enable temporal AQ." },
			{ "zeroReorderDelay", "LONG", "unsigned int",
					"zeroReorderDelay: Set this to 1 to indicate zero latency "
							+ "operation (no reordering delay, num_reorder_frames=0)." },
			{ "enableNonRefP", "LONG", "unsigned int",
					"enableNonRefP: Set this to 1 to enable automatic insertion "
							+ "of non-reference P-frames (no effect if enablePTD=0)." },
			{ "strictGOPTarget", "LONG", "unsigned int",
					"strictGOPTarget: Set this to 1 to minimize GOP-to-GOP rate fluctuations." },
			{ "aqStrength", "LONG", "unsigned int",
					"aqStrength: When AQ (Spatial) is enabled (i.e. NV_ENC_RC_PARAMS::enableAQ is set), "
							+ "this field is used to specify AQ strength. AQ strength scale is from "
							+ "1 (low) - 15 (aggressive). If not set, strength is autoselected by driver." },
			{ "targetQuality", "LONG", "unsigned int",
					"targetQuality: Target CQ (Constant Quality) level for VBR mode (range 0-51 with 0-automatic)." },
			{ "targetQualityLSB", "LONG", "unsigned int",
					"targetQualityLSB: TFractional part of target quality (as 8.8 fixed point format)." },
			{ "lookaheadDepth", "LONG", "unsigned int",
					"lookaheadDepth: Maximum depth of lookahead with range 0-32 (only used if enableLookahead=1)." },
			{ "maxNumRefFrames", "LONG", "unsigned int",
					"maxNumRefFrames: Specifies the DPB size used for encoding. "
							+ "Setting it to 0 will let driver use the default dpb size." },
			{ "sliceMode", "LONG", "unsigned int",
					"sliceMode: This parameter in conjunction with sliceModeData "
							+ "specifies the way in which the picture is divided into slices "
							+ "sliceMode = 0 MB based slices, "
							+ "sliceMode = 1 Byte based slices, "
							+ "sliceMode = 2 MB row based slices, "
							+ "sliceMode = 3 numSlices in Picture." },
			{ "sliceModeData", "LONG", "unsigned int",
					"sliceModeData: Specifies the parameter needed for sliceMode. "
							+ "sliceMode = 0 # of MBs in each slice (except last slice), "
							+ "sliceMode = 1, maximum # of bytes in each slice (except last slice), "
							+ "sliceMode = 2, sliceModeData # of MB rows in each slice (except last slice), "
							+ "sliceMode = 3, sliceModeData specifies number of slices in the picture. "
							+ "Driver will divide picture into slices optimally. [overrides numSlices]" },
			{ "tuningInfo", "LONG", "unsigned int",
					"tuningInfo: Tuning information of NVENC encoding (TuningInfo "
							+ "is not applicable to H264 and HEVC MEOnly mode). "
							+ "1=latency tolerant encoding, "
							+ "2=low latency streaming, "
							+ "3=ultra low latency streaming, "
							+ "4=lossless encoding." },
			{ "multiPass", "LONG", "unsigned int",
					"multipass: Multi Pass encoding. "
							+ "0=Single Pass, "
							+ "1=Two Pass encoding is enabled where first Pass is quarter resolution, "
							+ "2=Two Pass encoding is enabled where first Pass is full resolution." },
			{ "frameIntervalP", "LONG", "unsigned int",
					"frameIntervalP: Specifies the GOP pattern as follows: 0=I, 1=IPP, 2=IBP, 3=IBBP. "
							+ "If goplength is set to NVENC_INFINITE_GOPLENGTH frameIntervalP should be set to 1." },
			{ "idrPeriod", "LONG", "unsigned int",
					"idrPeriod: Specifies the IDR interval. If not set, this is made equal to gopLength in NV_ENC_CONFIG. "
							+ "Low latency application client can set IDR interval to NVENC_INFINITE_GOPLENGTH "
							+ "so that IDR frames are not inserted automatically." },
			{ "outputBufferingPeriodSEI", "LONG", "unsigned int",
					"outputBufferingPeriodSEI: "
							+ "Set to 1 to write SEI buffering period syntax in the bitstream" },
			{ "outputPictureTimingSEI", "LONG", "unsigned int",
					"outputPictureTimingSEI: "
							+ "Set to 1 to write SEI picture timing syntax in the bitstream." },
			{ "outputAUD", "LONG", "unsigned int",
					"outputAUD: Set to 1 to write access unit delimiter syntax in bitstream." },
			{ "useBFramesAsRef", "LONG", "unsigned int",
					"useBFramesAsRef: Specifies the B-Frame as reference mode. "
							+ "0=B as reference is not supported ,"
							+ "1=each B-Frame as reference is supported." } };

	/**
	 * Settings for the older CUDA encoder, in the same four-column layout as the table above,
	 * except that the value type differs from row to row. LONG is one whole number, DOUBLE is one
	 * real number, and LONGARRAY:n is a group of exactly n whole numbers, with the count after the
	 * colon. So iOutputSize, iInputSize and iFrameRate each take 2, and iAspectRatio takes 3. A
	 * new array row must carry its element count in that string, since no other column holds it.
	 * The native column here is a signed int, or float for fAspectRatio, so negative values have
	 * meaning. For Presets, -1 means ignore. For GPUOffloadLevel and MaxOffloadLevel, -1 means the
	 * default. For fAspectRatio, -1.0 means a custom ratio. The iProfileLevel codes (65346, 65357,
	 * 65380) are not the NVENC profile codes (66, 77, 100), so a profile value cannot be carried
	 * from one table to the other unchanged. Many rows use the bare parameter name as their
	 * description, so the first and last columns can hold the same text.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] {
			{ "measure_psnr", "LONG", "int", "measure_psnr" },
			{ "measure_fps", "LONG", "int", "measure_fps" },
			{ "force_device", "LONG", "int", "force_device" },
			{ "iSurfaceFormat", "LONG", "int", "iSurfaceFormat: 0=UYVY, 1=YUY2, 2=YV12, 3=NV12, 4=IYUV" },
			{ "iPictureType", "LONG", "int",
					"iPictureType: 1=NV_TOP_FIELD, 2=NV_BOTTOM_FIELD, 3=NV_FRAME_PICTURE" },
			{ "nDeviceMemPitch", "LONG", "int", "nDeviceMemPitch" },
			{ "iCodecType", "LONG", "int",
					"iCodecType: 1=NV_CODEC_TYPE_MPEG1, 2=NV_CODEC_TYPE_MPEG2, 3=NV_CODEC_TYPE_MPEG4, "
							+ "4=NV_CODEC_TYPE_H264, 5=NV_CODEC_TYPE_VC1" },
			{ "GPU_count", "LONG", "int", "GPU_count: Choose the specific GPU count" },
			{ "GPU_devID", "LONG", "int", "GPU_devID:Choose the specific GPU device ID" },
			{ "iUseDeviceMem", "LONG", "int", "iUseDeviceMem: CUDA with DEVICE_MEMORY_INPUT (for encoding)" },
			{ "iForcedGPU", "LONG", "int", "iForcedGPU" },
			{ "iOutputSize", "LONGARRAY:2", "int", "iOutputSize" },
			{ "iInputSize", "LONGARRAY:2", "int", "iInputSize" },
			{ "fAspectRatio", "DOUBLE", "float", "fAspectRatio: set as -1.0f for custom aspect ratio" },
			{ "iAspectRatio", "LONGARRAY:3", "int", "iAspectRatio" },
			{ "Fieldmode", "LONG", "int",
					"Fieldmode: 0=MODE_FRAME, 1=MODE_FIELD_TOP_FIRST, 2=MODE_FIELD_BOTTOM_FIRST, 3=MODE_FIELD_PICAFF" },
			{ "iP_Interval", "LONG", "int", "iP_Interval" },
			{ "iIDR_Period", "LONG", "int", "iIDR_Period" },
			{ "iDynamicGOP", "LONG", "int", "iDynamicGOP" },
			{ "RCType", "LONG", "int", "RCType: 0=RC_CQP, 1=RC_VBR, 2=RC_CBR, 3=RC_VBR_MINQP" },
			{ "iAvgBitrate", "LONG", "int", "iAvgBitrate" },
			{ "iPeakBitrate", "LONG", "int", "iPeakBitrate" },
			{ "iQP_Level_Intra", "LONG", "int", "iQP_Level_Intra" },
			{ "iQP_Level_InterP", "LONG", "int", "iQP_Level_InterP" },
			{ "iQP_Level_InterB", "LONG", "int", "iQP_Level_InterB" },
			{ "iFrameRate", "LONGARRAY:2", "int", "iFrameRate" },
			{ "iDeblockMode", "LONG", "int", "iDeblockMode" },
			{ "iProfileLevel", "LONG", "int", "iProfileLevel: 65346=baseline, 65357=main, 65380=high" },
			{ "iForceIntra", "LONG", "int", "iForceIntra" },
			{ "iForceIDR", "LONG", "int", "iForceIDR" },
			{ "iClearStat", "LONG", "int", "iClearStat" },
			{ "DIMode", "LONG", "int", "DIMode: 0=DI_OFF, 1=DI_MEDIAN" },
			{ "Presets", "LONG", "int",
					"Presets: -1=ignore, 0=ENC_PRESET_PSP (width 320  height 240), "
							+ "1=ENC_PRESET_IPOD (width 320  height 240), "
							+ "2=ENC_PRESET_AVCHD (width 1920 height 1080), "
							+ "3=ENC_PRESET_BD (width 1920 height 1080), "
							+ "4=ENC_PRESET_HDV_1440 (width 1440 height 1080), "
							+ "5=ENC_PRESET_ZUNEHD (width 720  height 480), "
							+ "6=ENC_PRESET_FLIP_CAM" },
			{ "iDisableCabac", "LONG", "int", "iDisableCabac: 0=enabled 1=disabled" },
			{ "iNaluFramingType", "LONG", "int", "iNaluFramingType: 0:start codes 1,2,4:length prefixed NAL units" },
			{ "iDisableSPSPPS", "LONG", "int", "iDisableSPSPPS: (0:enabled 1:disable)" },
			{ "GPUOffloadLevel", "LONG", "int",
					"GPUOffloadLevel: NVVE_GPU_OFFLOAD_DEFAULT=-1 (default setting for pel processing ), "
							+ "NVVE_GPU_OFFLOAD_ESTIMATORS=8 (pel processing on CPU, Motion Estimation on GPU), "
							+ "NVVE_GPU_OFFLOAD_ALL=16 (pel processing on GPU)" },
			{ "MaxOffloadLevel", "LONG", "int",
					"MaxOffloadLevel: NVVE_GPU_OFFLOAD_DEFAULT=-1 (default setting for pel processing ), "
							+ "NVVE_GPU_OFFLOAD_ESTIMATORS=8 (pel processing on CPU, Motion Estimation on GPU), "
							+ "NVVE_GPU_OFFLOAD_ALL=16 (pel processing on GPU)" },
			{ "iSliceCnt", "LONG", "int", "iSliceCnt" },
			{ "iMultiGPU", "LONG", "int", "iMultiGPU" },
			{ "iDeviceMemInput", "LONG", "int", "iDeviceMemInput" } };
}
