package com.lanteza.wms.media.h265;

/**
 * profile_tier_level() syntax elements of an H.265 VPS or SPS (ITU-T H.265 7.3.3).
 */
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	/**
	 * Always 32 entries, one per compatibility flag, each 0 or 1 as read from the bitstream.
	 */
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public long general_reserved_zero_44bits = 0;
	public int general_level_idc = 0;

	/**
	 * The sub_layer arrays stay null when max_sub_layers_minus1 is 0; otherwise they hold one
	 * entry per sub-layer below the highest.
	 */
	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] reserved_zero_2bits = null;

	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public long[] sub_layer_reserved_zero_44bits = null;
	public int[] sub_layer_level_idc = null;

	/**
	 * general_profile_compatibility_flag[0..31] as a 32 bit value, flag 0 in the most significant bit
	 * (the hvcC layout).
	 */
	public int getCompatibilityFlags()
	{
		return getCompatibilityFlags(false);
	}

	/**
	 * @param reverse flag 0 in the least significant bit, as the codecs parameter of ISO/IEC 14496-15 E.3
	 * writes it
	 */
	public int getCompatibilityFlags(boolean reverse)
	{
		// Example: only flags 1 and 2 set gives 0x60000000 by default and 0x00000006 reversed.
		int flags = 0;
		for (int j = 0; j < 32; j++)
		{
			if (this.general_profile_compatibility_flag[j] != 0)
				flags |= reverse ? (1 << j) : (1 << (31 - j));
		}
		return flags;
	}
}
