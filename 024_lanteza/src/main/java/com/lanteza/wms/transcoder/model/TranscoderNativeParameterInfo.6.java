package com.lanteza.wms.transcoder.model;

/**
 * Static lookup tables of native encoder settings, with no methods or instance state. Every row in
 * every table has exactly four entries: index 0 is the name, 1 the value type, 2 the native C type
 * and 3 the description. Keep that shape when adding rows, because the column meaning depends on
 * position alone.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Encoder settings for x264, one row of four strings per setting: name, value type, native C
	 * type, description. "LONG" can stand for signed or unsigned 32-bit types, so a value must fit
	 * the C type in the third column. The listed keyint value 1073741824 is 2^30, which fits in a
	 * uint32_t. "LONGARRAY:4" on crop-rect means four longs, in the order left, top, right,
	 * bottom. For partitions, 0x133 is the OR of every single flag listed:
	 * 0x01|0x02|0x10|0x20|0x100 = 0x133. Each name appears once in this table.
	 */
	public static final String[][] X264_VIDEOENCODING_PARAMETERS = {
		// Parameter name, value type, native data type, description
		{"profile", "LONG", "uint32_t", "profile: -1=[profile-in-template], 0=baseline, 1=main, 2=high"},
		{"preset", "LONG", "uint32_t", "preset: -1=[no-preset], 0=ultrafast, 1=superfast, 2=veryfast, 3=faster, 4=fast, 5=medium, 6=slow, 7=slower, 8=veryslow, 9=placebo"},
		{"tune", "LONG", "int32_t", "tune: -1=[no-tuning], 0=film, 1=animation, 2=grain, 3=stillimage, 4=psnr, 5=ssim, 6=fastdecode, 7=zerolatency"},
		{"tune-zerolatency", "LONG", "int32_t", "tune-zerolatency: Tune for zero latency (required for live): 1=enable, 0=disable"},
		{"keyint", "LONG", "uint32_t", "keyint: Maximum GOP size: 1073741824=X264_KEYINT_MAX_INFINITE, n=GOP size"},
		{"min-keyint", "LONG", "uint32_t", "min-keyint: Minimum GOP size: 0=auto"},
		{"scenecut", "LONG", "uint32_t", "scenecut: How aggressively to insert extra I-frames: 0=off"},
		{"intra-refresh", "LONG", "uint32_t", "intra-refresh: Use Periodic Intra Refresh instead of IDR frames: 0=off, 1=on"},
		{"bframes", "LONG", "uint32_t", "bframes: Number of B-frames between I and P: 0=off"},
		{"b-adapt", "LONG", "uint32_t", "b-adapt: Adaptive B-frame decision method: 0=disable, 1=fast, 2=optimal (slow with high bframes)"},
		{"b-bias", "LONG", "uint32_t", "b-bias: Influences how often B-frames are used"},
		{"b-pyramid", "LONG", "uint32_t", "b-pyramid: Keep some B-frames as references: 0=off, 1=strict hierarchical, 2=normal"},
		{"open-gop", "LONG", "uint32_t", "open-gop: Use recovery points to close GOPs (Only available with b-frames): 0=false, 1=true"},
		{"cabac", "LONG", "uint32_t", "cabac: Enable CABAC: 1=enable CABAC, 0=disable CABAC"},
		{"ref", "LONG", "uint32_t", "ref: Number of reference frames"},
		{"deblock", "LONG", "uint32_t", "deblock: Enable loop filter: 1=enable loop filter, 0=disable loop filter"},
		{"deblock-alpha", "LONG", "uint32_t", "deblock-alpha: Loop filter parameters: alpha"},
		{"deblock-beta", "LONG", "uint32_t", "deblock-beta: Loop filter parameters: beta"},
		{"slices", "LONG", "uint32_t", "slices: Number of slices per frame"},
		{"constrained-intra", "LONG", "uint32_t", "constrained-intra: Enable constrained intra prediction"},
		{"qp", "LONG", "uint32_t", "qp: Force constant QP: 0-69, 0=lossless"},
		{"bitrate", "LONG", "uint32_t", "bitrate: Set bitrate (kbit/s)"},
		{"crf", "DOUBLE", "double", "crf: Quality-based VBR (0-51)"},
		{"crf-max", "DOUBLE", "double", "crf-max: With CRF+VBV, limit RF to this value (May cause VBV underflows!)"},
		{"rc-lookahead", "LONG", "uint32_t", "rc-lookahead: Number of frames for frametype lookahead"},
		{"vbv-maxrate", "LONG", "uint32_t", "vbv-maxrate: Max local bitrate (kbit/s)"},
		{"vbv-bufsize", "LONG", "uint32_t", "vbv-bufsize: Set size of the VBV buffer (kbit)"},
		{"vbv-init", "DOUBLE", "double", "vbv-init: Initial VBV buffer occupancy"},
		{"qpmin", "LONG", "uint32_t", "qpmin: Set min QP"},
		{"qpmax", "LONG", "uint32_t", "qpmax: Set max QP"},
		{"qpstep", "LONG", "uint32_t", "qpstep: Set max QP step"},
		{"ratetol", "DOUBLE", "double", "ratetol: Tolerance of ABR ratecontrol and VBV"},
		{"ipratio", "DOUBLE", "double", "ipratio: QP factor between I and P"},
		{"pbratio", "DOUBLE", "double", "pbratio: QP factor between P and B"},
		{"chroma-qp-offset", "LONG", "uint32_t", "chroma-qp-offset: QP difference between chroma and luma"},
		{"aq-mode", "LONG", "uint32_t", "aq-mode: AQ method: 0=disable, 1=variance AQ, 2=auto-variable AQ (experimental)"},
		{"aq-strength", "DOUBLE", "double", "aq-strength: Reduces blocking and blurring in flat and textured areas"},
		{"mbtree", "LONG", "uint32_t", "mbtree: Enable mb-tree ratecontrol: 0=enable, 1=disable"},
		{"qcomp", "DOUBLE", "double", "qcomp: QP curve compression"},
		{"cplxblur", "DOUBLE", "double", "cplxblur: Reduce fluctuations in QP (before curve compression)"},
		{"qblur", "DOUBLE", "double", "qblur: Reduce fluctuations in QP (after curve compression)"},
		{"partitions", "LONG", "uint32_t", "partitions: Partitions to consider (mask): 0x00=none, 0x133=all, 0x01=i4x4, 0x02=i8x8, 0x10=p8x8, 0x20=p4x4, 0x100=b8x8"},
		{"direct", "LONG", "uint32_t", "direct: Direct MV prediction mode: 0=none, 1=spatial, 2=temporal, 3=auto"},
		{"weightb", "LONG", "uint32_t", "weightb: Enable weighted prediction for B-frames: 1=enable, 0=disable"},
		{"weightp", "LONG", "uint32_t", "weightp: Weighted prediction for P-frames: 0=disable, 1=weighted refs, 2=weighted refs + dubplicates"},
		{"me", "LONG", "uint32_t", "me: Integer pixel motion estimation method: 0=dia, 1=hex, 2=umh, 3=esa, 4=tesa"},
		{"merange", "LONG", "uint32_t", "merange: Maximum motion vector search range"},
		{"mvrange", "LONG", "uint32_t", "mvrange: Maximum motion vector length"},
		{"mvrange-thread", "LONG", "uint32_t", "mvrange-thread: Minimum buffer between threads"},
		{"subme", "LONG", "uint32_t", "subme: Subpixel motion estimation and mode decision: 0=fullpel only (not recommended), 1=SAD mode decision, one qpel iteration, 2=SATD mode decision, 3-5=Progressively more qpel, 6=RD mode decision for I/P-frames, 7=RD mode decision for all frames, 8=RD refinement for I/P-frames, 9=RD refinement for all frames, 10=QP-RD - requires trellis=2, aq-mode>0, 11=Full RD: disable all early terminations"},
		{"psy-rd-rd", "DOUBLE", "double", "psy-rd-rd: Strength of psychovisual optimization (requires subme>=6)"},
		{"psy-rd-trellis", "DOUBLE", "double", "psy-rd-trellis: Strength of psychovisual optimization (requires trellis, experimental)"},
		{"psy", "LONG", "uint32_t", "psy: Enable all visual optimizations that worsen both PSNR and SSIM"},
		{"mixed-refs", "LONG", "uint32_t", "mixed-refs: Decide references on a per partition basis"},
		{"chroma-me", "LONG", "uint32_t", "chroma-me: Enable chroma in motion estimation"},
		{"8x8dct", "LONG", "uint32_t", "8x8dct: Enable adaptive spatial transform size"},
		{"trellis", "LONG", "uint32_t", "trellis: Trellis RD quantization: 0=disable, 1=enable only on final encode of a MB, 2=enable on all mode decisions"},
		{"fast-pskip", "LONG", "uint32_t", "fast-pskip: Enable early SKIP detection on P-frames"},
		{"dct-decimate", "LONG", "uint32_t", "dct-decimate: Enable coefficient thresholding on P-frames"},
		{"nr", "LONG", "uint32_t", "nr: Noise reduction"},
		{"deadzone-inter", "LONG", "uint32_t", "deadzone-inter: Set the size of the inter luma quantization deadzone (deadzones should be in the range 0 - 32)"},
		{"deadzone-intra", "LONG", "uint32_t", "deadzone-intra: Set the size of the intra luma quantization deadzone (deadzones should be in the range 0 - 32)"},
		{"cqm", "LONG", "uint32_t", "cqm: Preset quant matrices: 0=flat, 1=jvt"},
		{"overscan", "LONG", "uint32_t", "overscan: VUI: Specify crop overscan setting: 0=undef, 1=show, 2=crop"},
		{"videoformat", "LONG", "uint32_t", "videoformat: VUI: Specify video format: 0=component, 1=pal, 2=ntsc, 3=secam, 4=mac, 5=undef"},
		{"range", "LONG", "uint32_t", "range: VUI: Specify color range: -1=auto, 0=tv, 1=pc"},
		{"colorprim", "LONG", "uint32_t", "colorprim: VUI: Specify color primaries: 1=bt709, 2=undef, 4=bt470m, 5=bt470bg, 6=smpte170m, 7=smpte240m, 8=film"},
		{"transfer", "LONG", "uint32_t", "transfer: VUI: Specify transfer characteristics: 1=bt709, 2=undef, 4=bt470m, 5=bt470bg, 6=smpte170m, 7=smpte240m, 8=linear, 9=log100, 10=log316"},
		{"colormatrix", "LONG", "uint32_t", "colormatrix: VUI: Specify color matrix setting: 09=GBR, 1=bt709, 2=undef, 4=fcc, 5=bt470bg, 6=smpte170m, 7=smpte240m, 8=YCgCo"},
		{"chromaloc", "LONG", "uint32_t", "chromaloc: VUI: Specify chroma sample location (0 to 5)"},
		{"nal-hrd", "LONG", "uint32_t", "nal-hrd: Signal HRD information (requires vbv-bufsize): 0=none, 1=vbr, 2=cbr"},
		{"pic-struct", "LONG", "uint32_t", "pic-struct: VUI: Force pic_struct in Picture Timing SEI"},
		{"crop-rect", "LONGARRAY:4", "uint32_t", "pic-struct: VUI: Add 'left,top,right,bottom' to the bitstream-level cropping rectangle"},

		{"threads", "LONG", "uint32_t", "threads: Force a specific number of threads"},
		{"lookahead-threads", "LONG", "uint32_t", "lookahead-threads: Force a specific number of lookahead threads"},
		{"sliced-threads", "LONG", "uint32_t", "sliced-threads: Low-latency but lower-efficiency threading"},
		{"sync-lookahead", "LONG", "uint32_t", "sync-lookahead: Number of buffer frames for threaded lookahead"},
		{"non-deterministic", "LONG", "uint32_t", "non-deterministic: Slightly improve quality of SMP, at the cost of repeatability"},
		{"cpu-independent", "LONG", "uint32_t", "cpu-independent: Ensure exact reproducibility across different cpus, as opposed to letting them select different algorithms"},
		{"asm", "LONG", "uint32_t", "asm: Override CPU detection"},
		{"no-asm", "LONG", "uint32_t", "no-asm: Disable all CPU optimizations"},
		{"visualize", "LONG", "uint32_t", "visualize: Show MB types overlayed on the encoded video (currently not enabled)"},
		{"sps-id", "LONG", "uint32_t", "sps-id: Set SPS and PPS id numbers"},
		{"aud", "LONG", "uint32_t", "aud: Use access unit delimiters"},
		{"force-cfr", "LONG", "uint32_t", "force-cfr: Force constant framerate timestamp generation"},
		{"log-level", "LONG", "uint32_t", "log-level: 0=none, 1=error, 2=warning, 3=info, 4=debug"},
		{"repeat-headers", "LONG", "uint32_t", "repeat-headers: Repeat SPS/PPS for I frames"},
		{"annexb", "LONG", "uint32_t", "annexb: if set, place start codes (4 bytes) before NAL units, otherwise place size (4 bytes) before NAL units"},
		{"opencl", "LONG", "uint32_t", "open: Enabled OpenCL accelerated encoding"},
		{"level-idc", "LONG", "uint32_t", "level-idc: Set encoding level"}
	};

	/**
	 * Used as the name in the "he" row of the AAC table below, so other code can refer to that row
	 * through this constant. Changing this string renames that row as well.
	 */
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "he";
	/**
	 * AAC encoder settings in the same four-column layout. The native types here range from
	 * uint16_t to int64_t. pts_offset and restart_interval are 64-bit, so their values may be
	 * wider than an int. audio_bitrate_custom only has an effect when audio_bitrate_index is 0. A
	 * custom rate is given in kbit/s and must fit in uint16_t, so at most 65535.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = {
		// Parameter name, value type, native data type, description
		{"mpeg_version", "LONG", "uint32_t", "mpeg version: 6=MPEG2_AAC_AUDIO, 7=MPEG4_AAC_AUDIO, 16=MPEG4_AAC_AUDIO_PSP"},
		{"aac_object_type", "LONG", "uint32_t", "aac object type"},
		{"hf_cutoff", "LONG", "uint32_t", "high frequency cut-off"},
		{"vbr", "LONG", "uint32_t", "variable bitrate mode: 0 = off"},
		{MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE, "LONG", "uint32_t", "high efficiency: 0=off, 1=HE-v1, 2=HE-v"},
		{"protect_adts_stream", "LONG", "uint32_t", "crc protection: 0=off, 1=on"},
		{"tns", "LONG", "uint32_t", "temporal noise shaping (tns) algorithm: 0=off, 1=on"},
		{"channel_copy", "LONG", "uint32_t", "channel copy: 0=donothing, 1=copy-left-over-right, 2=copy-right-over-left"},
		{"input_channels", "LONG", "uint32_t", "input channels : Number of audio channels at the input"},
		{"audio_bitrate_index", "LONG", "uint32_t", "audio bitrate index : Range between 0 to 31"},
		{"header_type", "LONG", "uint32_t", "header type: 0=AAC_HEADER_RAW, 1=AAC_HEADER_ADTS, 2=AAC_HEADER_LATMLOAS"},
		{"bits_per_sample", "LONG", "uint32_t", "bits per sample: 8=AAC_BITS_PER_SAMPLE_08, 16=AAC_BITS_PER_SAMPLE_16, 24=AAC_BITS_PER_SAMPLE_24, 32=AAC_BITS_PER_SAMPLE_FLOAT"},
		{"pts_offset", "LONG", "int64_t", "pts offset: This field specifies the time stamp offset (starting value). Default value is 0"},
		{"pts_units", "LONG", "int32_t", "pts units: Units for the time stamp offset. Default value is 27.000.000 MHz"},
		{"ch_mode", "LONG", "uint32_t", "ch mode: 0=AAC_CH_MODE_AUTO, 7=AAC_CH_MODE_7_1_FRONT_CHANNEL, 12=AAC_CH_MODE_7_1_BACK_CHANNEL"},
		{"LFE_filtering", "LONG", "uint32_t", "LFE filtering: Enable/Disable LFE filtering flag"},
		{"restart_interval", "LONG", "int64_t", "restart interval: Time stamp restart interval (measured in pts)"},
		{"audio_bitrate_custom", "LONG", "uint16_t", "Custom audio bit rate, in kbits/s. Has effect only when audio_bitrate_index is set to AAC_AUDIOBITRATE_CUSTOM(0)"}
	};
	
	/**
	 * Opus encoder settings. The only entry is gain, a double in decibels with a default of 0.0.
	 */
	public static final String[][] OPUS_AUDIOENCODING_PARAMETERS = {
		// Parameter name, value type, native data type, description
		{"gain", "double", "double", "gain: audio gain in decibels (default 0.0)"}
	};

	/**
	 * VP9 settings for the VA-API encoder, using the same four columns with "unsigned int" as the
	 * native type. The rcMode codes are powers of two (1, 2, 4, 8, 16, 32), so each mode is a
	 * separate bit. Frame rate is frameRateNum divided by frameRateDenom. For example, 30000 and
	 * 1001 give about 29.97 frames per second. rc_bitRate is in bits per second, unlike the kbit/s
	 * used by the x264 bitrate.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_VP9_PARAMETERS = {
		// Parameter name, value type, native data type, description
		{"profile", "LONG", "unsigned int", "profile: (only profile0 supported at this time) 19:profile0, 20:profile1, 21:profile2, 22:profile3"},
		{"level", "LONG", "unsigned int","level: NA"},
		{"width", "LONG", "unsigned int","width: Frame width rounded up to 8-bits"},
		{"height", "LONG", "unsigned int","height: Frame height rounded up to 8-bits"},
		{"frameRateNum", "LONG", "unsigned int","frameRateNum: Frame rate enumerator"},
		{"frameRateDenom", "LONG", "unsigned int","frameRateDenom: Frame rate denominator"},
		{"intraPeriod", "LONG", "unsigned int","intraPeriod: Key frame interval"},
		{"ipPeriod", "LONG", "unsigned int","ipPeriod: IDR period"},
		{"numRefFrames", "LONG", "unsigned int","numRefFrames: Number of reference frames"},
		{"rcMode", "LONG", "unsigned int","rcMode: Rate control mode (only CBR and CQP support at this time): 1:RC_NONE, 2:RC_CBR, 4:RC_VBR, 8:RC_VC (video conference), 16:RC_CQP, 32:RC_VBR_CONSTRAINED"},
		{"rc_bitRate", "LONG", "unsigned int","rc_bitRate: Bitrate bits per second"},
		{"rc_initQP", "LONG", "unsigned int","rc_initQP: Initial QP"},
		{"rc_minQP", "LONG", "unsigned int","rc_minQP: Minimum QP"},
		{"rc_maxQP", "LONG", "unsigned int","rc_maxQP: Maximum QP"},
		{"rc_windowSize", "LONG", "unsigned int","rc_windowSize: Rate control window size (milliseconds)"},
		{"rc_targetPercentage", "LONG", "unsigned int","rc_targetPercentage: VBR target percentage"},
		{"rc_disableFrameSkip", "LONG", "unsigned int","rc_disableFrameSkip: Disable frame skip"},
		{"rc_disableBitsStuffing", "LONG", "unsigned int","rc_disableBitsStuffing: Disable bits stuffing"},
		{"rc_diffQPIP", "LONG", "unsigned int","rc_diffQPIP: P frame qp minus initQP"},
		{"rc_diffQPIB", "LONG", "unsigned int","rc_diffQPIB: B frame qp minus initQP"},
		{"leastInputCount", "LONG", "unsigned int","leastInputCount: Number of frames in encoder"},
		{"enableLowPower", "LONG", "unsigned int","enableLowPower: Enable low power"},
		{"bitDepth", "LONG", "unsigned int","bitDepth: Bit depth"},
		{"referenceMode", "LONG", "unsigned int","referenceMode: Reference mode"},
		{"rc_bufferSize", "LONG", "unsigned int","rc_bufferSize: Rate control buffer size (bits)"},
		{"rc_initBufferFullness", "LONG", "unsigned int","rc_initBufferFullness: Rate control initial buffer size (bits)"},
		{"qualityLevel", "LONG", "unsigned int","qualityLevel: 0:default, 1:min - 7:max"},
		{"keyFrameFollow", "LONG", "unsigned int","keyFrameFollow: 0:off, 1:on"}
	};
	
}
