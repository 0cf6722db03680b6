package com.lanteza.wms.media.h265;

/**
 * vui_parameters() syntax elements of an H.265 SPS (ITU-T H.265 E.2.1) up to the timing info.
 */
public class H265CodecConfigInfoVUIProfile
{
	/**
	 * Every field stays 0 when its present flag is 0, because decodeSPS reads only what the flags
	 * announce.
	 */
	public int aspect_ratio_info_present_flag = 0;
	/**
	 * For any aspect_ratio_idc other than 255 (EXTENDED_SAR), sar_width and sar_height come from a
	 * lookup table rather than from the bitstream.
	 */
	public int aspect_ratio_idc = 0;
	public int sar_width = 0;
	public int sar_height = 0;
	public int overscan_info_present_flag = 0;
	public int overscan_appropriate_flag = 0;
	public int video_signal_type_present_flag = 0;
	public int video_format = 0;
	public int video_full_range_flag = 0;
	public int colour_description_present_flag = 0;
	public int colour_primaries = 0;
	public int transfer_characteristics = 0;
	public int matrix_coeffs = 0;
	public int chroma_loc_info_present_flag = 0;
	public int chroma_sample_loc_type_top_field = 0;
	public int chroma_sample_loc_type_bottom_field = 0;
	public int neutral_chroma_indication_flag = 0;
	public int field_seq_flag = 0;
	public int frame_field_info_present_flag = 0;
	public int default_display_window_flag = 0;
	public int def_disp_win_left_offset = 0;
	public int def_disp_win_right_offset = 0;
	public int def_disp_win_top_offset = 0;
	public int def_disp_win_bottom_offset = 0;
	public int vui_timing_info_present_flag = 0;
	public int vui_num_units_in_tick = 0;
	public int vui_time_scale = 0;
	public int vui_poc_proportional_to_timing_flag = 0;
}
