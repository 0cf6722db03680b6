package com.lanteza.wms.transcoder.model;

/**
 * Native parameter information for the transcoder. The x265 video encoding
 * parameter table gives, for each row, a parameter name, its value type, its
 * native C type, and a short description.
 */
public class TranscoderNativeParameterInfo {

	/**
	 * Each row holds exactly four strings in a fixed column order: [0] the parameter name, [1] the
	 * value type, [2] the native C type, and [3] a description. Java allows rows of different
	 * lengths, so a row with fewer than four entries would still compile, but reading column 3
	 * from it would throw ArrayIndexOutOfBoundsException. The value type is always either "LONG"
	 * or "DOUBLE". Every "DOUBLE" row pairs with the C type "double". "LONG" rows pair with "int",
	 * "int32_t" or "uint32_t". For example, the row {"psyRd", "DOUBLE", "double", ...} gives
	 * "psyRd" at [0] and "DOUBLE" at [1]. Most descriptions start with the parameter name and a
	 * colon, followed by the meaning. Where the values are enumerated, they are written as
	 * "value=meaning" pairs, such as "0=off, 1=on". Numeric ranges are written as "low-high", such
	 * as "0-2.0", and -1 marks a disabled or default choice for profile, preset and tune. When
	 * adding a row, keep the same column order and value-type spelling as the existing rows.
	 */
	public static final String X265_VIDEOENCODING_PARAMETERS[][] =
		{
		/* Name Type C Type[native] Description */

		// video encoder param [x265] profile
		{"profile", "LONG", "uint32_t", "profile: -1=[profile-in-template], 0=main"},

		// video encoder param [x265] preset
		{"preset", "LONG", "uint32_t", "preset: -1=[no-preset], 0=ultrafast, 1=superfast, 2=veryfast, 3=faster, 4=fast, 5=medium, 6=slow, 7=slower, 8=veryslow, 9=placebo"},

		// video encoder param [x265] tune
		{"tune", "LONG", "int32_t", "tune: -1=[no-tuning], 0=psnr, 1=ssim, 2=grain, 3=zerolatency, 4=fastdecode"},

		// video encoder param [x265] tuneZerolatency
		{"tune_zerolatency", "LONG", "int32_t", "tune-zerolatency: Tune for zero latency (required for live): 0=off, 1=on"},

		// video encoder param [x265] cpuid
		{"cpuid", "LONG", "int", "cpuid: Default will auto-detect this cpu capability bitmap, best to leave along"},

		// video encoder param [x265] threads
		{"frameNumThreads", "LONG", "int", "frameNumThreads: Number of concurrently encoded frames: 0=auto-detect, 1-16 (X265_MAX_FRAME_THREADS)"},

		// video encoder param [x265] wavefront
		{"bEnableWavefront", "LONG", "int", "bEnableWavefront: Wavefront parallel processing, greatly increases parallelism for less than 1% compression efficiency loss: 0=off, 1=on"},

		// video encoder param [x265] distributeMode
		{"bDistributeModeAnalysis", "LONG", "int", "bDistributeModeAnalysis: Use multiple threads to measure CU mode costs: 0=off, 1=on"},
		{"bDistributeMotionEstimation", "LONG", "int", "bDistributeMotionEstimation: Use multiple threads to perform motion estimation: 0=off, 1=on"},

		// video encoder param [x265] psnr
		{"bEnablePsnr", "LONG", "int", "bEnablePsnr: Enable the measurement and reporting of PSNR: 0=off, 1=on"},

		// video encoder param [x265] ssim
		{"bEnableSsim", "LONG", "int", "bEnableSsim: Enable the measurement and reporting of SSIM: 0=off, 1=on"},

		// video encoder param [x265] logLevel
		{"logLevel", "LONG", "int", "logLevel: The level of logging detail emitted by the encoder: -1=none, 0=error - 4=full"},

		// video encoder param [x265] internalBitDepth
		{"internalBitDepth", "LONG", "int", "internalBitDepth: Internal encoder bit depth"},

		// video encoder param [x265] internalCsp
		{"internalCsp", "LONG", "int", "internalCsp: Color space of internal pictures"},

		// video encoder param [x265] fpsNum
		{"fpsNum", "LONG", "int", "fpsNum: Numerator of frame rate"},

		// video encoder param [x265] fpsDenom
		{"fpsDenom", "LONG", "int", "fpsDenom: Denominator of frame rate"},

		// video encoder param [x265] sourceWidth
		{"sourceWidth", "LONG", "int", "sourceWidth: Width (in pixels) of the source pictures"},

		// video encoder param [x265] sourceHeight
		{"sourceHeight", "LONG", "int", "sourceHeight: Height (in pixels) of the source pictures"},

		// video encoder param [x265] interlaceMode
		{"interlaceMode", "LONG", "int", "interlaceMode: Interlace type of source pictures: 0=progressive, 1=top-first, 2=bottom-first"},

		// video encoder param [x265] frameNum
		{"totalFrames", "LONG", "int", "totalFrames: Total Number of frames to be encoded: 0=unlimited"},

		// video encoder param [x265] levelIdc
		{"levelIdc", "LONG", "int", "levelIdc: Minimum decoder requirement level: 0=auto-detect"},

		// video encoder param [x265] high tier flag
		{"bHighTier", "LONG", "int", "bHighTier: If levelIdc is specified (non-zero) this flag will differentiate between Main (0) and High (1) tier"},

		// video encoder param [x265] num ref frames
		{"maxNumReferences", "LONG", "int", "maxNumReferences: Maximum number of L0 references a P or B slice may use"},

		// video encoder param [x265] allow non conform
		{"bAllowNonConformance", "LONG", "int", "bAllowNonConformance: Allow libx265 to emit HEVC bitstreams which do not meet strict level requirements: 0=off, 1=on"},

		// video encoder param [x265] repeat headers
		{"bRepeatHeaders", "LONG", "int", "bRepeatHeaders: Flag indicating whether VPS, SPS and PPS headers should be output with each keyframe: 0=off, 1=on"},

		// video encoder param [x265] AnnexB
		{"bAnnexB", "LONG", "int", "bAnnexB: Flag indicating whether the encoder should generate start codes: 0=off, 1=on"},

		// video encoder param [x265] AUD
		{"bEnableAccessUnitDelimiters", "LONG", "int", "bEnableAccessUnitDelimiters: Flag indicating whether the encoder should emit an Access Unit Delimiter NAL at the start of every access unit: 0=off, 1=on"},

		// video encoder param [x265] HRD
		{"bEmitHRDSEI", "LONG", "int", "bEmitHRDSEI: Enables the buffering period SEI and picture timing SEI to signal the HRD parameters: 0=off, 1=on"},

		// video encoder param [x265] info
		{"bEmitInfoSEI", "LONG", "int", "bEmitInfoSEI: Enables the emission of a user data SEI with the stream headers which describes the encoder version, build info, and parameters: 0=off, 1=on"},

		// video encoder param [x265] hashType
		{"decodedPictureHashSEI", "LONG", "int", "decodedPictureHashSEI: Enable the generation of SEI messages for each encoded frame containing the hashes of the three reconstructed picture planes: 0=off, 1=MD5, 2=CRC, 3=Checksum"},

		// video encoder param [x265] temporalLayers
		{"bEnableTemporalSubLayers", "LONG", "int", "bEnableTemporalSubLayers: Enable Temporal Sub Layers while encoding: 0=off, 1=on"},

		// video encoder param [x265] open GOP
		{"bOpenGOP", "LONG", "int", "bOpenGOP: Enable open GOP: 0=off, 1=on"},

		// video encoder param [x265] min keyframe interval
		{"keyframeMin", "LONG", "int", "keyframeMin: Scene cuts closer together than this are coded as I, not IDR"},

		// video encoder param [x265] max keyframe interval
		{"keyframeMax", "LONG", "int", "keyframeMax: Maximum keyframe distance or intra period in number of frames"},

		// video encoder param [x265] max consecutive B-frames
		{"bframes", "LONG", "int", "bframes: Maximum consecutive B frames that can be emitted by the lookahead"},

		// video encoder param [x265] adaptive-bframe
		{"bFrameAdaptive", "LONG", "int", "bFrameAdaptive: Sets the operating mode of the lookahead: 0=off, 1=on"},

		// video encoder param [x265] b-pyramid
		{"bBPyramid", "LONG", "int", "bBPyramid: When enabled, the encoder will use the B frame in the middle of each mini-GOP larger than 2 B frames as a motion reference for the surrounding B frames: 0=off, 1=on"},

		// video encoder param [x265] bFrameBias
		{"bFrameBias", "LONG", "int", "bFrameBias: A value which is added to the cost estimate of B frames in the lookahead: 0=off, 1=on"},

		// video encoder param [x265] rc-lookahead
		{"lookaheadDepth", "LONG", "int", "lookaheadDepth: The number of frames that must be queued in the lookahead before it may make slice decisions"},

		// video encoder param [x265] lookaheadSlices
		{"lookaheadSlices", "LONG", "int", "lookaheadSlices: Use multiple worker threads to measure the estimated cost of each frame within the lookahead"},

		// video encoder param [x265] scenecutThreshold
		{"scenecutThreshold", "LONG", "int", "scenecutThreshold: An arbitrary threshold which determines how aggressively the lookahead should detect scene cuts"},

		// video encoder param [x265] ctu
		{"maxCUSize", "LONG", "int", "maxCUSize: Maximum CU width and height in pixels"},

		// video encoder param [x265] min-cu-size
		{"minCUSize", "LONG", "int", "minCUSize: Minimum CU width and height in pixels"},

		// video encoder param [x265] rect
		{"bEnableRectInter", "LONG", "int", "bEnableRectInter: Enable rectangular motion prediction partitions (vertical and horizontal), available at all CU depths from 64x64 to 8x8: 0=off, 1=on"},

		// video encoder param [x265] amp
		{"bEnableAMP", "LONG", "int", "bEnableAMP: Enable asymmetrical motion predictions: 0=off, 1=on"},

		// video encoder param [x265] max-tu-size
		{"maxTUSize", "LONG", "int", "maxTUSize: Maximum TU width and height in pixels"},

		// video encoder param [x265] tu-inter-depth
		{"tuQTMaxInterDepth", "LONG", "int", "tuQTMaxInterDepth: The additional depth the residual quad-tree is allowed to recurse beyond the coding quad-tree, for inter coded blocks"},

		// video encoder param [x265] tu-intra-depth
		{"tuQTMaxIntraDepth", "LONG", "int", "tuQTMaxIntraDepth: The additional depth the residual quad-tree is allowed to recurse beyond the coding quad-tree, for intra coded blocks"},

		// video encoder param [x265 ] rdoqlevel
		{"rdoqLevel", "LONG", "int", "rdoqLevel: Set the amount of rate-distortion analysis to use within quant"},

		// video encoder param [x265] signhide
		{"bEnableSignHiding", "LONG", "int", "bEnableSignHiding: Enable the implicit signaling of the sign bit of the last coefficient of each transform unit: 0=off, 1=on"},

		// video encoder param [x265] tskip
		{"bEnableTransformSkip", "LONG", "int", "bEnableTransformSkip: Allow intra coded blocks to be encoded directly as residual without the DCT transform, when this improves efficiency: 0=off, 1=on"},

		// video encoder param [x265] nr-intra, nr-inter
		{"noiseReductionIntra", "LONG", "int", "noiseReductionIntra: An integer value in range of 0 to 2000, which denotes strength of noise reduction in intra CUs"},
		{"noiseReductionInter", "LONG", "int", "noiseReductionInter: An integer value in range of 0 to 2000, which denotes strength of noise reduction in inter CUs"},

		// video encoder param [x265] constrained intra frame
		{"bEnableConstrainedIntra", "LONG", "int", "bEnableConstrainedIntra: Enable constrained intra prediction: 0=off, 1=on"},

		// video encoder param [x265] strong intra smoothing
		{"bEnableStrongIntraSmoothing", "LONG", "int", "bEnableStrongIntraSmoothing: Enable strong intra smoothing for 32x32 blocks where the reference samples are flat: 0=off, 1=on"},

		/// video encoder param [x265] Merge
		{"maxNumMergeCand", "LONG", "int", "maxNumMergeCand: The maximum number of merge candidates that are considered during inter analysis: 1-5"},

		// video encoder param [x265] limit-refs
		{"limitReferences", "LONG", "int", "limitReferences: Limit the motion references used for each search based on the results of previous motion searches already performed for the same CU: If 0 all references are always searched"},

		// video encoder param [x265] me
		{"searchMethod", "LONG", "int", "searchMethod: ME search method: 0=DIA, 1=HEX, 2=UMH, 3=STAR, 4=FULL"},

		// video encoder param [x265] subme
		{"subpelRefine", "LONG", "int", "subpelRefine: A value between 0 and X265_MAX_SUBPEL_LEVEL which adjusts the amount of effort performed during sub-pel refine: 1-7 (X265_MAX_SUBPEL_LEVEL)"},

		// video encoder param [x265] merange
		{"searchRange", "LONG", "int", "searchRange: The maximum distance from the motion prediction that the full pel motion search is allowed to progress before terminating"},

		// video encoder param [x265] Temporal MVP
		{"bEnableTemporalMvp", "LONG", "int", "bEnableTemporalMvp: Enable availability of temporal motion vector for AMVP: 0=off, 1=on"},

		// video encoder param [x265] wpp
		{"bEnableWeightedPred", "LONG", "int", "bEnableWeightedPred: Enable weighted prediction in P slices: 0=off, 1=on"},

		// video encoder param [x265] wpb
		{"bEnableWeightedBiPred", "LONG", "int", "bEnableWeightedBiPred: Enable weighted prediction in B slices: 0=off, 1=on"},

		// video encoder param [x265] lft
		{"bEnableLoopFilter", "LONG", "int", "bEnableLoopFilter: Enable the deblocking loop filter, which improves visual quality by reducing blocking effects at block edges, particularly at lower bitrates or higher QP: 0=off, 1=on"},

		// video encoder param [x265] deblocking offsets
		{"deblockingFilterTCOffset", "LONG", "int", "deblockingFilterTCOffset: Deblocking filter tC offset [-6, 6] -6 light filter, 6 strong: -6-6"},
		{"deblockingFilterBetaOffset", "LONG", "int", "deblockingFilterBetaOffset: deblocking filter Beta offset [-6, 6] -6 light filter, 6 strong: -6-6"},

		// video encoder param [x265] sao
		{"bEnableSAO", "LONG", "int", "bEnableSAO: Enable the Sample Adaptive Offset loop filter, which reduces distortion effects by adjusting reconstructed sample values based on histogram analysis to better approximate the original samples: 0=off, 1=on"},

		{"bSaoNonDeblocked", "LONG", "int", "param: "},

		// video encoder param [x265] RDoptimisation
		{"rdLevel", "LONG", "int", "rdLevel: A value between X265_NO_RDO_NO_RDOQ and X265_RDO_LEVEL which determines the level of rate distortion optimizations to perform during mode decisions and quantization"},

		// video encoder param [x265] Early-Skip
		{"bEnableEarlySkip", "LONG", "int", "bEnableEarlySkip: Enable early skip decisions to avoid intra and inter analysis in likely skip blocks: 0=off, 1=on"},

		// video encoder param [x265] Fast-Intra
		{"bEnableFastIntra", "LONG", "int", "bEnableFastIntra: Use a faster search method to find the best intra mode: 0=off, 1=on"},

		// video encoder param [x265] tskip-fast
		{"bEnableTSkipFast", "LONG", "int", "bEnableTSkipFast: Enable a faster determination of whether skipping the DCT transform will be beneficial: 0=off, 1=on"},

		// video encoder param [x265] cu-lossless
		{"bCULossless", "LONG", "int", "bCULossless: The CU Lossless flag, when enabled, compares the rate-distortion costs for normal and lossless encoding, and chooses the best mode for each CU: 0=off, 1=on"},

		// video encoder param [x265] b-intra
		{"bIntraInBFrames", "LONG", "int", "bIntraInBFrames: Specify whether to attempt to encode intra modes in B frames: 0=off, 1=on"},

		// video encoder param [x265] rdpenalty
		{"rdPenalty", "LONG", "int", "rdPenalty: Apply an optional penalty to the estimated cost of 32x32 intra blocks in non-intra slices: 0=disabled, 1=small penalty, 2=full penalty"},

		// video encoder param [x265] psy-rd, psy-rdoq
		{"psyRd", "DOUBLE", "double", "psyRd: Psycho-visual rate-distortion strength: 0-2.0"},
		{"psyRdoq", "DOUBLE", "double", "psyRdoq: Strength of psycho-visual optimizations in quantization: 0-50.0"},

		// video encoder param [x265] analysis-file
		{"analysisMode", "LONG", "int", "analysisMode: If X265_ANALYSIS_SAVE, write per-frame analysis information into analysis buffers"},

		// video encoder param [x265] lossless
		{"bLossless", "LONG", "int", "bLossless: The lossless flag enables true lossless coding, bypassing scaling, transform, quantization and in-loop filter processes: o=off, 1=on"},

		// video encoder param [x265] cu - chroma - offset
		{"cbQpOffset", "LONG", "int", "cbQpOffset: Generally a small signed integer which offsets the QP used to quantize the Cb chroma residual (delta from luma QP specified by rate-control)"},
		{"crQpOffset", "LONG", "int", "crQpOffset: Generally a small signed integer which offsets the QP used to quantize the Cr chroma residual (delta from luma QP specified by rate-control)"},

		// video encoder param [x265] rateControlMode
		{"rateControlMode", "LONG", "int", "rateControlMode: Explicit mode of rate-control, necessary for API users: 0=ABR, 1=CQP, 2=CRF"},

		// video encoder param [x265] qp
		{"qp", "LONG", "int", "qp: Base QP to use for Constant QP rate control"},

		// video encoder param [x265] bitrate
		{"bitrate", "LONG", "int", "bitrate: Target bitrate for Average BitRate (ABR) rate control"},

		// video encoder param [x265] qcomp, ipratio, pbratio
		{"qCompress", "DOUBLE", "double", "qCompress: Sets the quantizer curve compression factor: 0.0-1.0"},
		{"ipFactor", "DOUBLE", "double", "ipFactor: QP offset between I/P and P/B frames"},
		{"pbFactor", "DOUBLE", "double", "pbFactor: QP offset between I/P and P/B frames"},

		// video encoder param [x265] crf
		{"rfConstant", "DOUBLE", "double", "rfConstant: Ratefactor constant: targets a certain constant quality: 0.0-51.0"},

		// video encoder param [x265] qpstep, aq-mode, aq-strength, vbv-*
		{"qpStep", "LONG", "int", "qpStep: Max QP difference between frames"},

		{"aqMode", "LONG", "int", "aqMode: Enable adaptive quantization: 0=none, 1=variance, 2=auto-variance, 3=auto-variance-biased"},
		{"aqStrength", "DOUBLE", "double", "aqStrength: Sets the strength of AQ bias towards low detail CTUs: 0.0-3.0"},

		{"vbvMaxBitrate", "LONG", "int", "vbvMaxBitrate: Maximum rate the VBV buffer should be assumed to refill at"},
		{"vbvBufferSize", "LONG", "int", "vbvBufferSize: Size of the VBV buffer in kilobits"},
		{"vbvBufferInit", "DOUBLE", "double", "vbvBufferInit: How full the VBV buffer must be before playback starts: 0.0-1.0"},

		// video encoder param [x265] cu - tree
		{"cuTree", "LONG", "int", "cuTree: Enable CUTree rate-control"},

		// video encoder param [x265] crf max/min
		{"rfConstantMax", "DOUBLE", "double", "rfConstantMax: In CRF mode, maximum CRF as caused by VBV"},
		{"rfConstantMin", "DOUBLE", "double", "rfConstantMin: In CRF mode, minimum CRF as caused by VBV"},

		// video encoder param [x265] qblur, cplxblur
		{"qblur", "DOUBLE", "double", "qblur: Temporally blur quants"},
		{"complexityBlur", "DOUBLE", "double", "complexityBlur: Temporally blur complexity"},

		// video encoder param [x265] slow-firstpass
		{"bEnableSlowFirstPass", "LONG", "int", "bEnableSlowFirstPass: Enable slow and a more detailed first pass encode in multi pass rate control: 0=off, 1=on"},

		// video encoder param [x265] rc-strict CBR
		{"bStrictCbr", "LONG", "int", "bStrictCbr: Enable stricter conditions to check bitrate deviations in CBR mode: 0=off, 1=on"},

		// video encoder param [x265] aq-size
		{"qgSize", "LONG", "int", "qgSize: Enable adaptive quantization at CU granularity: 64, 32, 16"},

		// Aspect Ratio
		{"aspectRatioIdc", "LONG", "int", "aspectRatioIdc: Aspect ratio idc to be added to the VUI"},
		{"sarWidth", "LONG", "int", "sarWidth: Sample Aspect Ratio width in arbitrary units to be added to the VUI only if aspectRatioIdc is set to 255"},
		{"sarHeight", "LONG", "int", "sarHeight: Sample Aspect Ratio height in arbitrary units to be added to the VUI only if aspectRatioIdc is set to 255"},

		// OverScan
		{"bEnableOverscanInfoPresentFlag", "LONG", "int", "bEnableOverscanInfoPresentFlag: Enable overscan info present flag in the VUI: 0=off, 1=on"},
		{"bEnableOverscanAppropriateFlag", "LONG", "int", "bEnableOverscanAppropriateFlag: Enable overscan appropriate flag: 0=off, 1=on"},

		// Video Signal
		{"bEnableVideoSignalTypePresentFlag", "LONG", "int", "bEnableVideoSignalTypePresentFlag: Video signal type present flag of the VUI: 0=off, 1=on"},
		{"videoFormat", "LONG", "int", "videoFormat: Video format of the source video: 0=component, 1=PAL, 2=TSC, 3=SECAM, 4=MAC, 5=unspecified"},
		{"bEnableVideoFullRangeFlag", "LONG", "int", "bEnableVideoFullRangeFlag: Video full range flag indicates the black level and range of the luma and chroma signals as derived from E'Y, E'PB, and E'PR or E'R, E'G, and E'B real-valued component signals: 0=off, 1=on"},
		{"bEnableColorDescriptionPresentFlag", "LONG", "int", "bEnableColorDescriptionPresentFlag: Color description present flag in the VUI."},
		{"colorPrimaries", "LONG", "int", "colorPrimaries: Color primaries holds the chromacity coordinates of the source primaries"},
		{"transferCharacteristics", "LONG", "int", "transferCharacteristics: Transfer characteristics indicates the opto-electronic transfer characteristic of the source picture"},
		{"matrixCoeffs", "LONG", "int", "matrixCoeffs: Matrix coefficients used to derive the luma and chroma signals from the red, blue and green primaries"},
		{"bEnableChromaLocInfoPresentFlag", "LONG", "int", "bEnableChromaLocInfoPresentFlag: Chroma location info present flag adds chroma_sample_loc_type_top_field and chroma_sample_loc_type_bottom_field to the VUI: 0=off, 1=on"},
		{"chromaSampleLocTypeTopField", "LONG", "int", "chromaSampleLocTypeTopField: Chroma sample location type top field holds the chroma location in the top field"},
		{"chromaSampleLocTypeBottomField", "LONG", "int", "chromaSampleLocTypeBottomField: Chroma sample location type bottom field holds the chroma location in the bottom field"},

		// Default Display Window
		{"bEnableDefaultDisplayWindowFlag", "LONG", "int", "bEnableDefaultDisplayWindowFlag: Default display window flag adds def_disp_win_left_offset, def_disp_win_right_offset, def_disp_win_top_offset and def_disp_win_bottom_offset to the VUI: 0=off, 1=on"},
		{"defDispWinLeftOffset", "LONG", "int", "defDispWinLeftOffset: Default display window left offset holds the left offset with the conformance cropping window to further crop the displayed window"},
		{"defDispWinRightOffset", "LONG", "int", "defDispWinRightOffset: Default display window right offset holds the right offset with the conformance cropping window to further crop the displayed window"},
		{"defDispWinTopOffset", "LONG", "int", "defDispWinTopOffset: Default display window top offset holds the top offset with the conformance cropping window to further crop the displayed window"},
		{"defDispWinBottomOffset", "LONG", "int", "defDispWinBottomOffset: Default display window bottom offset holds the bottom offset with the conformance cropping window to further crop the displayed window"},

		//HDR SEI
		{"maxCLL", "LONG", "int", "maxCLL: Maximum Content light level(MaxCLL), specified as integer that indicates the maximum pixel intensity level in units of 1 candela per square metre of the bitstream"},
		{"maxFALL", "LONG", "int", "maxFALL:  Maximum Frame Average Light Level(MaxFALL), specified as integer that indicates the maximum frame average intensity level in units of 1 candela per square metre of the bitstream"},

		// min-luma and max-luma
		{"minLuma", "LONG", "int", "minLuma: Minimum luma level of input source picture, specified as a integer which would automatically increase any luma values below the specified --min-luma value to that value"},
		{"maxLuma", "LONG", "int", "maxLuma: Maximum luma level of input source picture, specified as a integer which would automatically decrease any luma values above the specified --max-luma value to that value"},
	};
}
