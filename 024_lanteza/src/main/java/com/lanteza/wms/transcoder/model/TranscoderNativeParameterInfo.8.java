package com.lanteza.wms.transcoder.model;

/**
 * This class is a holder for one static table, with no instance state and no methods. The table
 * lists the video encoding parameters that can be passed by name to the native H.264 encoder. Each
 * row records the value kind, the native C type and a short description, so that a name can be
 * checked against how its value must be shaped before it reaches native code. Because the field is
 * static, callers read it through the class name and never need to create an instance.
 */
public class TranscoderNativeParameterInfo {

	public final static String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS =
			//{"param name", "type", "c-style type", "description"}
		{
		  {"profile_id","LONG","int32_t","profile_id: 0=H264PROFILE_BASELINE, 1=H264PROFILE_MAIN, 3=H264PROFILE_HIGH",}
		, {"level_id","LONG","int32_t","level_id: = 10 -> 1.0, .. 51 -> 5.1",}
		, {"idr_interval","LONG","int32_t","idr_interval: gop length",}
		, {"reordering_delay","LONG","int32_t","reordering_delay: max distance between two P frames",}
		, {"interlace_mode","LONG","int32_t","interlace_mode: 0=H264_PROGRESSIVE, 1=H264_INTERLACED, 2=H264_MBAFF",}
		, {"def_horizontal_size","LONG","int32_t","def_horizontal_size",}
		, {"def_vertical_size","LONG","int32_t","def_vertical_size",}
		, {"frame_rate","DOUBLE","double","frame_rate",}
	    , {"num_reference_frames","LONG","int32_t","num_reference_frames",}
		, {"search_range","LONG","int32_t","search_range: motion search: spatial search range",}
		, {"max_l0_active","LONG","int32_t","max_l0_active: motion search: max index of reference frames in list0",}
		, {"max_l1_active","LONG","int32_t","max_l1_active: motion search: max index of reference frames in list1",}
		, {"quant_pI","LONG","int32_t","quant_pI: macro blocks: quantization parameter",}
		, {"quant_pP","LONG","int32_t","quant_pP: macro blocks: quantization parameter",}
		, {"quant_pB","LONG","int32_t","quant_pB: macro blocks: quantization parameter",}
		, {"bit_rate_mode","LONG","int32_t","bit_rate_mode: bit rate stuff: 0=H264_CBR, 1=H264_CQT, 2=H264_VBR",}
		, {"bit_rate_buffer_size","LONG","int32_t","bit_rate_buffer_size: bit rate stuff: vbv buffer size",}
		, {"bit_rate","LONG","int32_t","bit_rate: bit rate stuff: avg bitrate; if 0, use above quantization parameters",}
		, {"max_bit_rate","LONG","int32_t","max_bit_rate: bit rate stuff: max bitrate, used in VBR mode",}
		, {"inter_search_shape","LONG","int32_t","inter_search_shape: prediction: 0=H264_INTERSEARCH_16x16 (use only 16x16 block size) or 1=H264_INTERSEARCH_8x8 (use block size down to 8x8)",}
		, {"entropy_coding_mode","LONG","int32_t","entropy_coding_mode: coding mode: 0=H264_CAVLC or 1=H264_CABAC",}
		, {"use_hadamard_transform","LONG","int32_t","use_hadamard_transform: coding mode: 0=SAD is used, 1=SATD is used",}
		, {"sar_width","LONG","int32_t","sar_width: vui parameters: sample aspect ratio: horizontal size in arbitrary units",}
		, {"sar_height","LONG","int32_t","sar_height: vui parameters: sample aspect ratio: vertical size in arbitrary units",}
		, {"video_format","LONG","int32_t","video_format: vui parameters: 1=PAL, 2=NTSC",}
		, {"num_units_in_tick","LONG","int32_t","num_units_in_tick: vui parameters: timing info use together with time_scale",}
		, {"time_scale","LONG","int32_t","time_scale: vui parameters: timing info use together with num_units_in_tick (fps = time_scale/num_units_in_tick)",}
		, {"vbv_buffer_fullness","LONG","int32_t","vbv_buffer_fullness: advanced settings: initial vbv-fullness",}
		, {"vbv_buffer_fullness_trg","LONG","int32_t","vbv_buffer_fullness_trg: advanced settings: final vbv-fullness",}
		, {"vbv_buffer_units","LONG","int32_t","vbv_buffer_units: advanced settings: units of vbv-fullness and buffer size",}
		, {"cpb_removal_delay","LONG","int32_t","cpb_removal_delay: advanced settings: CPB removal delay for the first picture (needed for segment merging)",}
		, {"bit_rate_scale","LONG","int32_t","bit_rate_scale: external setting of bit_rate_scale (avoids recalculation of bitrate)",}
		, {"cpb_size_scale","LONG","int32_t","cpb_size_scale: external setting of cpb_size_scale (avoids recalculation of bitrate)",}
		, {"max_frame_size","LONGARRAY:4","int32_t","max_frame_size: max frames size for I, P, Bref, B frames",}
		, {"hrd_maintain","LONG","int32_t","hrd_maintain: 0=hrd model disabled, 1=hrd model enabled",}
		, {"min_frame_size","LONGARRAY:4","int32_t","min_frame_size: min frames size for I, P, Bref, B frames",}
		, {"hrd_low_delay","LONG","int32_t","hrd_low_delay: 0=low delay hrd disabled, 1=low delay hrd enabled",}
		, {"smooth_factor","LONG","int32_t","smooth_factor: Quantizer curve compression smooth factor, 0 = disabled",}
		, {"use_deblocking_filter","LONG","int32_t","use_deblocking_filter: in-loop filter:",}
		, {"deblocking_alphaC0_offset","LONG","int32_t","deblocking_alphaC0_offset: in-loop filter:",}
		, {"deblocking_beta_offset","LONG","int32_t","deblocking_beta_offset: in-loop filter:",}
		, {"adaptive_deblocking","LONG","int32_t","adaptive_deblocking: in-loop filter: adaptive deblocking filter",}
		, {"video_type","LONG","int32_t","video_type: type issues: one of above defines",}
		, {"video_pulldown_flag","LONG","int32_t","video_pulldown_flag: type issues: one of above flags",}
		, {"overscan_appropriate_flag","LONG","int32_t","overscan_appropriate_flag: additional vui parameters: controls overscan_appropriate_flag of VUI",}
		, {"stream_type","LONG","int32_t","stream_type: file/stream issues: 0=H264_STREAM_TYPE_I, 1=H264_STREAM_TYPE_I_SEI, 2=H264_STREAM_TYPE_II, 3=H264_STREAM_TYPE_II_NO_SEI",}
		, {"bit_depth_luma","LONG","int32_t","bit_depth_luma: bit_depth_luma",}
		, {"bit_depth_chroma","LONG","int32_t","bit_depth_chroma: bit_depth_chroma",}
		, {"chroma_format","LONG","int32_t","chroma_format: 1=H264_CHROMA_400, 2=H264_CHROMA_420 or 3=H264_CHROMA_422, 4=H264_CHROMA_444",}
		, {"write_au_delimiters","LONG","int32_t","write_au_delimiters: write access unit delimiters",}
		, {"write_seq_end_code","LONG","int32_t","write_seq_end_code: write seq end code",}
		, {"write_timestamps","LONG","int32_t","write_timestamps: write picture timecode in PT SEI",}
		, {"timestamp_offset","LONG","int32_t","timestamp_offset: frame offset (in #frames) for timestamps (default = 0)",}
		, {"drop_frame_timecode","LONG","int32_t","drop_frame_timecode: use NTSC drop frame timecode notation for 29.97 and 59.94 target frame rates",}
		, {"write_single_sei_per_nalu","LONG","int32_t","write_single_sei_per_nalu: writes single sei message per nal unit",}
		, {"write_seq_par_set","LONG","int32_t","write_seq_par_set: behaviour of writing sequence parameter set (default = 0): 0 - old school (SPS once per IDR), 1 - SPS once per I-frame",}
		, {"write_pic_par_set","LONG","int32_t","write_pic_par_set: behaviour of writing picture parameter set (default = 0): 0 - old school (PPS once per IDR), 1 - PPS once per I picture, 2 - PPS once per picture",}
		, {"log2_max_poc","LONG","int32_t","log2_max_poc: allows to specify custom log2_max_pic_order_cnt_lsb_minus4 value: valid range is 4..16, default - 8",}
		, {"log2_max_frame_num","LONG","int32_t","log2_max_frame_num: allows to specify custom log2_max_frame_num_minus4 value: valid range is 4..16, default - 8",}
		, {"pic_order_cnt_type","LONG","int32_t","pic_order_cnt_type: allows to specify custom pic_order_cnt_type value: valid values are 0 (default) and 2",}
		, {"pic_order_present_flag","LONG","int32_t","pic_order_present_flag: controls pic_order_present_flag value in PPS (e.g. for SBTVD-T)",}
		, {"fixed_frame_rate","LONG","int32_t","fixed_frame_rate: controls fixed_frame_rate_flag in VUI",}
		, {"frame_based_timing","LONG","int32_t","frame_based_timing: controls time_scale / num_units_in_tick ration in VUI (field or frame rate)",}
		, {"vcsd_mode","LONG","int32_t","vcsd_mode: scene detection: visual content scene detection, 0: OFF, 1: IDR (see vcsd_mode_flags)",}
		, {"slice_arg","LONG","int32_t","slice_arg: advanced settings: number of slices per picture",}
		, {"b_slice_reference","LONG","int32_t","b_slice_reference: advanced settings: use b slices as reference too (b -> B)",}
		, {"b_slice_pyramid","LONG","int32_t","b_slice_pyramid: advanced settings: pyramidal gop structure  (...bBb...)",}
		, {"cb_offset","LONG","int32_t","cb_offset: advanced settings: chroma quality offset (-X -> increase quality, +X -> decrease quality)",}
		, {"cr_offset","LONG","int32_t","cr_offset: advanced settings: chroma quality offset (-X -> increase quality, +X -> decrease quality)",}
		, {"me_subpel_mode","LONG","int32_t","me_subpel_mode: advanced settings: 0=H264_FULL_PEL, 1=H264_HALF_PEL, 2=H264_QUARTER_PEL",}
		, {"me_weighted_p_mode","LONG","int32_t","me_weighted_p_mode: advanced settings: whether to use explicit WP for P-frames or not",}
		, {"me_weighted_b_mode","LONG","int32_t","me_weighted_b_mode: advanced settings: (currently) not used",}
		, {"enable_fast_intra_decisions","LONG","int32_t","enable_fast_intra_decisions: advanced settings: enables fast intra decisions",}
		, {"enable_fast_inter_decisions","LONG","int32_t","enable_fast_inter_decisions: advanced settings: enables fast inter decisions",}
		, {"pic_ar_x","LONG","int32_t","pic_ar_x: advanced settings: picture aspect ratio: horizontal size",}
		, {"pic_ar_y","LONG","int32_t","pic_ar_y: advanced settings: picture aspect ratio: vertical size",}
		, {"calc_quality","LONG","int32_t","calc_quality: advanced settings: calculate PSNR or not",}
		, {"cpu_opt","LONG","int32_t","cpu_opt: advanced settings: cpu optimization",}
		, {"num_threads","LONG","int32_t","num_threads: advanced settings: number of threads",}
		, {"live_mode","LONG","int32_t","live_mode: advanced settings: online or offline mode",}
		, {"buffering","LONG","int32_t","buffering: advanced settings: defines the encoder input queue length in frames.",}
		, {"min_quant","LONG","int32_t","min_quant: advanced settings: minimum quantization parameter",}
		, {"max_quant","LONG","int32_t","max_quant: advanced settings: maximum quantization parameter",}
		, {"max_slice_size","LONG","int32_t","max_slice_size: advanced settings: maximum slice size in bits, set to 0 if you do not need it",}
		, {"constrained_slices","LONG","int32_t","constrained_slices: advanced settings: controls using pixels beyond the slice boundaries for motion compensation",}
		, {"encoding_buffering","LONG","int32_t","encoding_buffering: advanced settings: maximum number of frames to buffer encoding queue.",}
		, {"low_delay","LONG","int32_t","low_delay: advanced settings: low delay mode",}
		, {"air_mode","LONG","int32_t","air_mode: advanced settings: adaptive intra refresh mode",}
		, {"detach_thread","LONG","int32_t","detach_thread: advanced settings: run core in a new thread or not",}
		, {"constrained_intra_pred","LONG","int32_t","constrained_intra_pred: advanced settings: constrained intra prediction for improving error resilience",}
		, {"air_split_frequency","LONG","int32_t","air_split_frequency: advanced settings: frequency of intra lines for adaptive air mode split",}
		, {"air_qp_offset","LONG","int32_t","air_qp_offset: advanced settings: qp offset for adaptive intra mode lines",}
		, {"min_idr_interval","LONG","int32_t","min_idr_interval: advanced gop settings: min gop length",}
		, {"adaptive_b_frames","LONG","int32_t","adaptive_b_frames: advanced gop settings: use adaptive B-frames placement or not",}
		, {"idr_frequency","LONG","int32_t","idr_frequency: advanced gop settings: 0 means only first frame is IDR, 1 means every I-frame is IDR, etc",}
		, {"field_order","LONG","int32_t","field_order: advanced gop settings: 0=TFF, 1=BFF",}
		, {"fixed_i_position","LONG","int32_t","fixed_i_position: advanced gop settings: constant I frame position",}
		, {"isolated_gops","LONG","int32_t","isolated_gops: advanced gop settings: allows to limit referencing to frames from the previous GOP, may be useful when idr_frequency != 1",}
		, {"hierar_p_frames","LONG","int32_t","hierar_p_frames: advanced gop settings: GOP structure with hierarchically coded P frames (for temporal scalability with out using B frames) (not yet supported in enc_avc/trunk)",}
		, {"fast_multi_ref_me","LONG","int32_t","fast_multi_ref_me: advanced me settings: enables fast decisions for multi-ref ME",}
		, {"fast_sub_block_me","LONG","int32_t","fast_sub_block_me: advanced me settings: enables fast decisions for sub-block ME",}
		, {"allow_out_of_pic_mvs","LONG","int32_t","allow_out_of_pic_mvs: advanced me settings: enables mvs out of picture boundaries",}
		, {"constrained_ref_list","LONG","int32_t","constrained_ref_list: advanced me settings: use constrained reference picture list",}
		, {"chroma_me","LONG","int32_t","chroma_me: advanced me settings: chroma evaluation for inter-macroblocks.",}
		, {"enable_intra_big","LONG","int32_t","enable_intra_big: advanced intra settings: allows to use 16x16 intra mode in intra slices",}
		, {"enable_intra_8x8","LONG","int32_t","enable_intra_8x8: advanced intra settings: same for 8x8",}
		, {"enable_intra_4x4","LONG","int32_t","enable_intra_4x4: advanced intra settings: same for 4x4",}
		, {"enable_intra_pcm","LONG","int32_t","enable_intra_pcm: advanced intra settings: same for PCM",}
		, {"enable_inter_big","LONG","int32_t","enable_inter_big: advanced intra settings: allows to use 16x16 intra mode in inter slices",}
		, {"enable_inter_8x8","LONG","int32_t","enable_inter_8x8: advanced intra settings: same for 8x8",}
		, {"enable_inter_4x4","LONG","int32_t","enable_inter_4x4: advanced intra settings: same for 4x4",}
		, {"enable_inter_pcm","LONG","int32_t","enable_inter_pcm: advanced intra settings: same for PCM",}
		, {"fast_rd_optimization","LONG","int32_t","fast_rd_optimization: advanced rdo settings: allows fast RDO",}
		, {"quant_mode","LONG","int32_t","quant_mode: advanced rdo settings: quantization optimization mode",}
		, {"grain_mode","LONG","int32_t","grain_mode: advanced rdo settings: granular noise optimization mode, not used any more",}
		, {"grain_opt_strength","LONG","int32_t","grain_opt_strength: advanced rdo settings: scalable film grain optimization [0..100], use 0 to turn it off",}
		, {"adaptive_quant_strength","LONGARRAY:8","int32_t","adaptive_quant_strength: advanced rdo settings: adaptive quantization strength [-100..100] or every mode (from H264_AQUANT_MODE_BRIGHTNESS to COMPLEXITY), last 5 strengths are not used at the moment",}
		, {"denoise_strength_y","LONG","int32_t","denoise_strength_y: Psycho-visual enhancement: denoise strength for luma [0..100]",}
		, {"denoise_strength_c","LONG","int32_t","denoise_strength_c: Psycho-visual enhancement: denoise strength for chroma [0..100]",}
		, {"black_norm_level","LONG","int32_t","black_norm_level: Psycho-visual enhancement: black normalization level, any luma less than or equal to black_norm_level will be set to 16",}
		, {"pulse_reduction","LONG","int32_t","pulse_reduction: Psycho-visual enhancement: key frame pulsing reduction",}
		, {"intra_y_4x4_scaling_list","LONGARRAY:16","uint8_t","intra_y_4x4_scaling_list: scaling lists: intra_y_4x4_scaling_list",}
		, {"intra_cb_4x4_scaling_list","LONGARRAY:16","uint8_t","intra_cb_4x4_scaling_list: scaling lists: intra_cb_4x4_scaling_list",}
		, {"intra_cr_4x4_scaling_list","LONGARRAY:16","uint8_t","intra_cr_4x4_scaling_list: scaling lists: intra_cr_4x4_scaling_list",}
		, {"inter_y_4x4_scaling_list","LONGARRAY:16","uint8_t","inter_y_4x4_scaling_list: scaling lists: inter_y_4x4_scaling_list",}
		, {"inter_cb_4x4_scaling_list","LONGARRAY:16","uint8_t","inter_cb_4x4_scaling_list: scaling lists: inter_cb_4x4_scaling_list",}
		, {"inter_cr_4x4_scaling_list","LONGARRAY:16","uint8_t","inter_cr_4x4_scaling_list: scaling lists: inter_cr_4x4_scaling_list",}
		, {"intra_y_8x8_scaling_list","LONGARRAY:64","uint8_t","intra_y_8x8_scaling_list: scaling lists: intra_y_8x8_scaling_list",}
		, {"inter_y_8x8_scaling_list","LONGARRAY:64","uint8_t","inter_y_8x8_scaling_list: scaling lists: inter_y_8x8_scaling_list",}
		, {"performance_level","LONG","uint32_t","performance_level: (0-15) 0:H264_PERF_FASTEST, 9:H264_PERF_BALANCED, 15:H264_PERF_BEST_Q",}
		, {"keyframe_follow","LONG","uint32_t","keyframe_follow: 0:off, 1:on (default)",}
		, {"maintain_original_pts","LONG","uint32_t","maintain_original_pts: 0:off, 1:on (default)",}
		, {"extended_sar","LONG","uint32_t","extended_sar: Enable extended sample aspect ratio",}
		, {"vui_presentation","LONG","uint32_t","vui_presentation: configuration of VUI header: 0 - old school / auto mode, 1 - customized configuration, depending on following flags/bits, 0x002 - aspect_ratio_info_present_flag, 0x004 - overscan_info_present_flag (not supported), 0x008 - video_signal_type_present_flag, 0x010 - colour_description_present_flag, 0x020 - chroma_loc_info_present_flag (not supported), 0x040 - timing_info_present_flag, 0x080 - nal_hrd_parameters_present_flag, 0x100 - vcl_hrd_parameters_present_flag, 0x200 - pic_struct_present_flag, 0x400 - bitstream_restriction_flag",}
		, {"input_colorimetry","LONG","uint32_t","input_colorimetry: configures input color_primaries, transfer_characteristics and matrix_coefficients according to color description: -1=COLOR_DESCRIPTION_AUTO, 0=COLOR_DESCRIPTION_DEFAULT, 1=COLOR_DESCRIPTION_UNSPECIFIED, 2=COLOR_DESCRIPTION_BT601_625, 3=COLOR_DESCRIPTION_BT601_525, 4=COLOR_DESCRIPTION_BT709, 5=COLOR_DESCRIPTION_SMPTE240, 6=COLOR_DESCRIPTION_BT2020_10BIT, 7=COLOR_DESCRIPTION_BT2020_12BIT, 8=COLOR_DESCRIPTION_BT2100_PQ, 9=COLOR_DESCRIPTION_BT2100_HLG",}
		, {"output_colorimetry","LONG","uint32_t","output_colorimetry: configures output color_primaries, transfer_characteristics and matrix_coefficients according to color description: -1=COLOR_DESCRIPTION_AUTO, 0=COLOR_DESCRIPTION_DEFAULT, 1=COLOR_DESCRIPTION_UNSPECIFIED, 2=COLOR_DESCRIPTION_BT601_625, 3=COLOR_DESCRIPTION_BT601_525, 4=COLOR_DESCRIPTION_BT709, 5=COLOR_DESCRIPTION_SMPTE240, 6=COLOR_DESCRIPTION_BT2020_10BIT, 7=COLOR_DESCRIPTION_BT2020_12BIT, 8=COLOR_DESCRIPTION_BT2100_PQ, 9=COLOR_DESCRIPTION_BT2100_HLG",}
		, {"constraint_set3_flag","LONG","uint32_t","@brief Enables additional profile constraints. Please refer to 7.4.2.1.1 and A.2 sections of Rec. ITU-T H.264 for detailed information.",}
		, {"constraint_set4_flag","LONG","uint32_t","@brief Enables additional profile constraints. Please refer to 7.4.2.1.1 and A.2 sections of Rec. ITU-T H.264 for detailed information.",}
		, {"constraint_set5_flag","LONG","uint32_t","@brief Enables additional profile constraints. Please refer to 7.4.2.1.1 and A.2 sections of Rec. ITU-T H.264 for detailed information.",}
		};
	
}
