package com.lanteza.wms.transcoder.model;

/*
 * Static tables that describe native encoder parameters, such as the VA-API H.264
 * and H.265 video encoding settings and the IPP H.263 video encoding settings.
 * Each table row gives a parameter name, its type, its C type and a description.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Each row is {name, type, C type, description}, and every row here uses "LONG" with C type
	 * "unsigned int". Each description starts with the parameter name and a colon. Row order is
	 * kept as written, so code that walks the table sees the parameters in this order. Frame rate
	 * is split into two fields, for example frameRateNum 30000 with frameRateDenom 1001 gives
	 * about 29.97 frames per second. The rcMode codes 1, 2, 4, 8, 16 and 32 are distinct powers of
	 * two, and qualityLevel 0 means the default while 1 to 7 run from min to max. The field is
	 * final, but that fixes only the outer reference: the row arrays and their strings can still
	 * be replaced through it, and any such change is seen by every reader of the table.
	 */
	public static final String[][]	VAAPI_VIDEOENCODING_H264_PARAMETERS			= new String[][]
			{
				{"profile", "LONG", "unsigned int", "profile: 5:baseline, 13:baseline-constrained, 6:main, 7:high"},
				{"level", "LONG", "unsigned int", "level: AVC level"},
				{"width", "LONG", "unsigned int", "width: Frame width rounded up to 8-bits"},
				{"height", "LONG", "unsigned int", "height: Frame height rounded up to 8-bits"},
				{"frameRateNum", "LONG", "unsigned int", "frameRateNum: Frame rate enumerator"},
				{"frameRateDenom", "LONG", "unsigned int", "frameRateDenom: Frame rate denominator"},
				{"intraPeriod", "LONG", "unsigned int", "intraPeriod: Key frame interval"},
				{"ipPeriod", "LONG", "unsigned int", "ipPeriod: IDR period"},
				{"numRefFrames", "LONG", "unsigned int", "numRefFrames: Number of reference frames"},
				{"rcMode", "LONG", "unsigned int", "rcMode: Rate control mode (only CBR, CQP and VBR support at this time): 1:RC_NONE, 2:RC_CBR, 4:RC_VBR, 8:RC_VC (video conference), 16:RC_CQP, 32:RC_VBR_CONSTRAINED"},
				{"rc_bitRate", "LONG", "unsigned int", "rc_bitRate: Bitrate bits per second" },
				{"rc_initQP", "LONG", "unsigned int", "rc_initQP: Initial QP" },
				{"rc_minQP", "LONG", "unsigned int", "rc_minQP: Minimum QP" },
				{"rc_maxQP", "LONG", "unsigned int", "rc_maxQP: Maximum QP" },
				{"rc_disableFrameSkip", "LONG", "unsigned int", "rc_disableFrameSkip: Disable frame skip" },
				{"rc_disableBitsStuffing", "LONG", "unsigned int", "rc_disableBitsStuffing: Disable bits stuffing" },
				{"rc_diffQPIP", "LONG", "unsigned int", "rc_diffQPIP: P frame qp minus initQP" },
				{"rc_diffQPIB", "LONG", "unsigned int", "rc_diffQPIB: B frame qp minus initQP" },
				{"rc_windowSize", "LONG", "unsigned int", "rc_windowSize: Rate control window size (milliseconds)" },
				{"rc_targetPercentage", "LONG", "unsigned int", "rc_targetPercentage: VBR target percentage" },
				{"rc_bufferSize", "LONG", "unsigned int", "rc_bufferSize: Rate control buffer size (bits)" },
				{"rc_initBufferFullness", "LONG", "unsigned int", "rc_initBufferFullness: Rate control initial buffer size (bits)" },
				{"leastInputCount", "LONG", "unsigned int", "leastInputCount: Number of frames in encoder" },
				{"enableLowPower", "LONG", "unsigned int", "enableLowPower: Enable low power" },
				{"bitDepth", "LONG", "unsigned int", "bitDepth: Bit depth" },
				{"basicUnitSize", "LONG", "unsigned int", "basicUnitSize: FUTURE" },
				{"maxSliceSize", "LONG", "unsigned int", "maxSliceSize: FUTURE" },
				{"idrInterval", "LONG", "unsigned int", "idrInterval: How many Intra frames will have an IDR frame" },
				{"sar_width", "LONG", "unsigned int", "sar_width: FUTURE" },
				{"sar_height", "LONG", "unsigned int", "sar_height: FUTURE" },
				{"deblockAlphaOffsetDiv2", "LONG", "unsigned int", "deblockAlphaOffsetDiv2: same as slice_alpha_c0_offset_div2 defined in h264 spec 7.4.3" },
				{"deblockBetaOffsetDiv2", "LONG", "unsigned int", "deblockBetaOffsetDiv2: same as slice_beta_offset_div2 defined in h264 spec 7.4.3" },
				{"temporalLayerNum", "LONG", "unsigned int", "temporalLayerNum: FUTURE" },
				{"priorityId", "LONG", "unsigned int", "priorityId: FUTURE" },
				{"enableCabac", "LONG", "unsigned int", "enableCabac: Enable CABAC entropy encoding" },
				{"enableDct8x8", "LONG", "unsigned int", "enableDct8x8: Enable 8x8 for high profile" },
				{"enableDeblockFilter", "LONG", "unsigned int", "enableDeblockFilter: Enable deblocking filter" },
				{"enablePrefixNalUnit", "LONG", "unsigned int", "enablePrefixNalUnit: NA" },
				{"enableVUI", "LONG", "unsigned int", "enableVUI: FUTURE" },
				{"qualityLevel", "LONG", "unsigned int", "qualityLevel: 0:default, 1:min - 7:max" },
				{"keyFrameFollow", "LONG", "unsigned int", "keyFrameFollow: 0:off, 1:on" },
			};	

	/**
	 * Every row matches the H.264 table above in name, type, C type and description, and in the
	 * same order, so the descriptions still speak of AVC levels and the h264 spec. Editing one
	 * table leaves the other unchanged.
	 */
	public static final String[][]	VAAPI_VIDEOENCODING_H265_PARAMETERS			= new String[][]
			{
				{"profile", "LONG", "unsigned int", "profile: 5:baseline, 13:baseline-constrained, 6:main, 7:high"},
				{"level", "LONG", "unsigned int", "level: AVC level"},
				{"width", "LONG", "unsigned int", "width: Frame width rounded up to 8-bits"},
				{"height", "LONG", "unsigned int", "height: Frame height rounded up to 8-bits"},
				{"frameRateNum", "LONG", "unsigned int", "frameRateNum: Frame rate enumerator"},
				{"frameRateDenom", "LONG", "unsigned int", "frameRateDenom: Frame rate denominator"},
				{"intraPeriod", "LONG", "unsigned int", "intraPeriod: Key frame interval"},
				{"ipPeriod", "LONG", "unsigned int", "ipPeriod: IDR period"},
				{"numRefFrames", "LONG", "unsigned int", "numRefFrames: Number of reference frames"},
				{"rcMode", "LONG", "unsigned int", "rcMode: Rate control mode (only CBR, CQP and VBR support at this time): 1:RC_NONE, 2:RC_CBR, 4:RC_VBR, 8:RC_VC (video conference), 16:RC_CQP, 32:RC_VBR_CONSTRAINED"},
				{"rc_bitRate", "LONG", "unsigned int", "rc_bitRate: Bitrate bits per second" },
				{"rc_initQP", "LONG", "unsigned int", "rc_initQP: Initial QP" },
				{"rc_minQP", "LONG", "unsigned int", "rc_minQP: Minimum QP" },
				{"rc_maxQP", "LONG", "unsigned int", "rc_maxQP: Maximum QP" },
				{"rc_disableFrameSkip", "LONG", "unsigned int", "rc_disableFrameSkip: Disable frame skip" },
				{"rc_disableBitsStuffing", "LONG", "unsigned int", "rc_disableBitsStuffing: Disable bits stuffing" },
				{"rc_diffQPIP", "LONG", "unsigned int", "rc_diffQPIP: P frame qp minus initQP" },
				{"rc_diffQPIB", "LONG", "unsigned int", "rc_diffQPIB: B frame qp minus initQP" },
				{"rc_windowSize", "LONG", "unsigned int", "rc_windowSize: Rate control window size (milliseconds)" },
				{"rc_targetPercentage", "LONG", "unsigned int", "rc_targetPercentage: VBR target percentage" },
				{"rc_bufferSize", "LONG", "unsigned int", "rc_bufferSize: Rate control buffer size (bits)" },
				{"rc_initBufferFullness", "LONG", "unsigned int", "rc_initBufferFullness: Rate control initial buffer size (bits)" },
				{"leastInputCount", "LONG", "unsigned int", "leastInputCount: Number of frames in encoder" },
				{"enableLowPower", "LONG", "unsigned int", "enableLowPower: Enable low power" },
				{"bitDepth", "LONG", "unsigned int", "bitDepth: Bit depth" },
				{"basicUnitSize", "LONG", "unsigned int", "basicUnitSize: FUTURE" },
				{"maxSliceSize", "LONG", "unsigned int", "maxSliceSize: FUTURE" },
				{"idrInterval", "LONG", "unsigned int", "idrInterval: How many Intra frames will have an IDR frame" },
				{"sar_width", "LONG", "unsigned int", "sar_width: FUTURE" },
				{"sar_height", "LONG", "unsigned int", "sar_height: FUTURE" },
				{"deblockAlphaOffsetDiv2", "LONG", "unsigned int", "deblockAlphaOffsetDiv2: same as slice_alpha_c0_offset_div2 defined in h264 spec 7.4.3" },
				{"deblockBetaOffsetDiv2", "LONG", "unsigned int", "deblockBetaOffsetDiv2: same as slice_beta_offset_div2 defined in h264 spec 7.4.3" },
				{"temporalLayerNum", "LONG", "unsigned int", "temporalLayerNum: FUTURE" },
				{"priorityId", "LONG", "unsigned int", "priorityId: FUTURE" },
				{"enableCabac", "LONG", "unsigned int", "enableCabac: Enable CABAC entropy encoding" },
				{"enableDct8x8", "LONG", "unsigned int", "enableDct8x8: Enable 8x8 for high profile" },
				{"enableDeblockFilter", "LONG", "unsigned int", "enableDeblockFilter: Enable deblocking filter" },
				{"enablePrefixNalUnit", "LONG", "unsigned int", "enablePrefixNalUnit: NA" },
				{"enableVUI", "LONG", "unsigned int", "enableVUI: FUTURE" },
				{"qualityLevel", "LONG", "unsigned int", "qualityLevel: 0:default, 1:min - 7:max" },
				{"keyFrameFollow", "LONG", "unsigned int", "keyFrameFollow: 0:off, 1:on" },
			};	
	
	/**
	 * Rows have the same four columns as the VA-API tables, but the C type here is "int32_t"
	 * rather than "unsigned int", and each description is only the parameter name with no further
	 * text. The type column is still "LONG" for every row. Names keep the mixed casing shown, such
	 * as "IPicdist" beside "BitRate", and should be matched exactly as written. Row order is kept
	 * as written, so code that walks the table sees the parameters in this order.
	 */
	public static final String[][]	IPPH263_VIDEOENCODING_PARAMETERS			= new String[][]
			{
				{"quantIPic", "LONG", "int32_t", "quantIPic"},
				{"quantPPic", "LONG", "int32_t", "quantPPic"},
				{"quantBPic", "LONG", "int32_t", "quantBPic"},
				{"IPicdist", "LONG", "int32_t", "IPicdist"},
				{"PPicdist", "LONG", "int32_t", "PPicdist"},
				{"PPicsearchWidth", "LONG", "int32_t", "PPicsearchWidth"},
				{"PPicsearchHeight", "LONG", "int32_t", "PPicsearchHeight"},
				{"MEalgorithm", "LONG", "int32_t", "MEalgorithm"},
				{"MEaccuracy", "LONG", "int32_t", "MEaccuracy"},
				{"advPred", "LONG", "int32_t", "advPred"},
				{"deblockFilt", "LONG", "int32_t", "deblockFilt"},
				{"calcPSNR", "LONG", "int32_t", "calcPSNR"},				
				{"advIntra", "LONG", "int32_t", "advIntra"},
				{"UMV", "LONG", "int32_t", "UMV"},
				{"modQuant", "LONG", "int32_t", "modQuant"},
				{"RateControl", "LONG", "int32_t", "RateControl"},
				{"BitRate", "LONG", "int32_t", "BitRate"},
				{"SceneChangeThreshold", "LONG", "int32_t", "SceneChangeThreshold"},
				{"FrameSkip", "LONG", "int32_t", "FrameSkip"},
				{"GOBheaders", "LONG", "int32_t", "GOBheaders"},
				{"PAR_width", "LONG", "int32_t", "PAR_width"},
				{"PAR_height", "LONG", "int32_t", "PAR_height"},
			};	
}
