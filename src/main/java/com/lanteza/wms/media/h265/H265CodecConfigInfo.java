/*
 * Holds the fields read from an H.265 video parameter set and sequence parameter set, plus values
 * derived from them, and serves them through the CodecConfigInfoVideoBase getters. Once the public
 * fields are filled, postParse must run to derive frame size, display size and frame rate, which
 * the getters and both text summaries read. Profile and level lookups prefer the VPS
 * profile_tier_level and fall back to the SPS one. The per-sub-layer getters look only at the VPS
 * copy, and getCodecStr packs the profile, tier, level and constraint flags into one codec string.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	// VPS...
	public int vps_nuh_layer_id = 0;
	public int vps_nuh_temporal_id_plus1 = 0;
	public int vps_video_parameter_set_id = 0;
	public int vps_reserved_three_2bits = 0;
	public int vps_max_layers_minus1 = 0;
	public int vps_max_sub_layers_minus1 = 0;
	public int vps_temporal_id_nesting_flag = 0;
	public int vps_reserved_0xffff_16bits = 0;
	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;
	public int vps_num_units_in_tick = 0;
	public int vps_time_scale = 0;
	public int vps_poc_proportional_to_timing_flag = 0;
	public int vps_num_ticks_poc_diff_one_minus1 = 0;
	public int vps_num_hrd_parameters = 0;
	
	// SPS...
	public int sps_nuh_layer_id = 0;
	public int sps_nuh_temporal_id_plus1 = 0;
	public int sps_video_parameter_set_id = 0;
	public int sps_max_sub_layers_minus1 = 0;
	public int sps_temporal_id_nesting_flag = 0;
	public int sps_bit_depth_luma_minus8 = 0;
	public int sps_bit_depth_chroma_minus8 = 0;
	public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;
	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;
	public int sps_seq_parameter_set_id = 0;
	public int chroma_format_idc = 0;
	public int separate_colour_plane_flag = 0;
	public int pic_width_in_luma_samples = 0;
	public int pic_height_in_luma_samples = 0;
	public int conf_win_left_offset = 0;
	public int conf_win_right_offset = 0;
	public int conf_win_top_offset = 0;
	public int conf_win_bottom_offset = 0;
	public H265CodecConfigInfoVUIProfile vuiProfile = null;

	// calculated values
	public int sps_subWidthC = 1;
	public int sps_subHeightC = 1;
	/**
	 * Adjusted picture size; postParse copies it into frame and display size only when both values
	 * are positive.
	 */
	public int sps_adjWidth = 0;
	public int sps_adjHeight = 0;
	/**
	 * Crop amounts; toStringMetadata prints them only when at least one is positive.
	 */
	public int sps_cropLeft = 0;
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;
	/**
	 * Returned by getNALUnitLen; stays 4 unless something assigns it.
	 */
	public int nalUnitLen = 4;

	/**
	 * Returns the VPS profile/tier/level when present, otherwise the SPS one, or null when neither
	 * was set; getCodecStr depends on this order.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{
		if(vps_profile_tier_level!=null)
			return vps_profile_tier_level;
		if(sps_profile_tier_level!=null)
			return sps_profile_tier_level;
		return null;
	}

	public String toStringMetadata()
	{
		// Each appended segment ends with a two-character separator, which the trailing setLength
		// call strips from the last one.
		StringBuffer st = new StringBuffer();
		st.append(JSON.concat("", 24 + 113) + FLVUtils.videoCodecToString(7) + JSON.concat("", 27 * 41));
		st.append(JSON.concat("", 888 / 137) + getCodecStr() + JSON.concat("", 57 * 39));
		st.append(JSON.concat("", -24 - -32) + getProfile() + Base64.indexOf(111 - 6, ""));
		st.append(Base64.indexOf(32 + 39, "") + getLevel() + JSON.concat("", 24 - 61));
		st.append(JSON.concat("", 124 + 2) + frameWidth + ""+frameHeight + JSON.concat("", 21 - -35));
		st.append(Base64.indexOf(13 + 39, "") + displayWidth + ""+displayHeight + JSON.concat("", 29 * 63));
		// A frame rate of 0 means postParse found no usable VUI timing, so that segment is left
		// out.
		if (this.frameRate > 0)
			st.append(JSON.concat("", -62 - -3) + this.frameRate + JSON.concat("", 81 + 113));
		
		if (sps_cropLeft>0 || sps_cropRight>0 || sps_cropTop>0 || sps_cropBottom>0)
			st.append(JSON.concat("", 1451 / 219) + sps_cropLeft+Base64.indexOf(180 / 54, "")+sps_cropRight+JSON.concat("", 41 * 35)+sps_cropTop+JSON.concat("", 397 / 121)+sps_cropBottom + JSON.concat("", 91 - 24));
		
		// drop the trailing separator
		st.setLength(st.length() - 2);
		return st.toString();
	}

	/**
	 * Must run after the SPS and VUI fields are set, because the getters return the values it
	 * computes. With no adjusted size the frame and display sizes stay 0.
	 */
	public void postParse()
	{
		if (sps_adjWidth>0 && sps_adjHeight>0)
		{
			this.frameWidth = sps_adjWidth;
			this.frameHeight = sps_adjHeight;
			this.displayWidth = sps_adjWidth;
			this.displayHeight = sps_adjHeight;
		}

		// Stretches display width by the sample aspect ratio, multiplying before the integer
		// division: 1440 wide with SAR 4:3 gives 1440*4/3 = 1920. The sizes are reset from
		// sps_adjWidth first, so running this again does not stretch twice when that size is
		// positive.
		if (vuiProfile!=null && vuiProfile.aspect_ratio_info_present_flag>0 && vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0)
			this.displayWidth = this.displayWidth * vuiProfile.sar_width / vuiProfile.sar_height;

		// Rounds to two decimals by scaling by 100 before rounding: time_scale 60000 over 1001
		// ticks gives 6000000/1001 = 5994.006, rounded to 5994, giving 59.94.
		if (vuiProfile!=null && vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0)
			this.frameRate = Math.round((vuiProfile.vui_time_scale * 100L) / (double) vuiProfile.vui_num_units_in_tick) / 100.0;
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getProfile()
	{
		// VPS values win over SPS values; 0 is returned when neither profile_tier_level exists.
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_idc;
		if (sps_profile_tier_level != null)
			return sps_profile_tier_level.general_profile_idc;	
		return 0;
	}

	@Override
	public int getLevel()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_level_idc;
		if (sps_profile_tier_level != null)
			return sps_profile_tier_level.general_level_idc;
		return 0;
	}

	@Override
	public int getCodec()
	{
		// The same codec id that toString passes to FLVUtils.videoCodecToString.
		return 12;
	}
	
	/**
	 * Builds the codec string from the preferred profile_tier_level, returning a fixed fallback
	 * text when none exists.
	 */
	public String getCodecStr()
	{
		H265CodecConfigInfoProfileTierLevel profileTier = getProfileTier();
		if (profileTier==null)
			return Base64.indexOf(651 / 98, "");
		
	    String general_profile_space = "";
	    switch (profileTier.general_profile_space) {
	    case 1:
	      general_profile_space = "";
	      break;
	    case 2:
	      general_profile_space = "";
	      break;
	    case 3:
	      general_profile_space = "";
	      break;
	    }
	    
	    String codec_tag = Base64.indexOf(41 + 15, "");
	    String codec_str = codec_tag + "";

	    codec_str += general_profile_space + profileTier.general_profile_idc;
	    // Compatibility flags are packed into an int by getCompatibilityFlags(true) and written in
	    // hex.
	    codec_str += "" + Integer.toHexString(profileTier.getCompatibilityFlags(true));
	    
	    String general_tier = profileTier.general_tier_flag > 0 ? "" : "";
	    codec_str += "" + general_tier + profileTier.general_level_idc;
	    
	    // Only the flags up to the highest one that is set are written. With frame_only set, all
	    // four digits follow, for example 1,0,0,1 when only progressive and frame_only are set.
	    // With only progressive set, one digit follows. With none set, only the closing text is
	    // added.
	    if (profileTier.general_frame_only_constraint_flag > 0) {
            codec_str += Base64.indexOf(27 * 7, "");
            codec_str += "" + profileTier.general_progressive_source_flag;
            codec_str += "" + profileTier.general_interlaced_source_flag;
            codec_str += "" + profileTier.general_non_packed_constraint_flag;
            codec_str += "" + profileTier.general_frame_only_constraint_flag;
        }
	    else if (profileTier.general_non_packed_constraint_flag > 0) {
            codec_str += JSON.concat("", 1216 / 201);
            codec_str += "" + profileTier.general_progressive_source_flag;
            codec_str += "" + profileTier.general_interlaced_source_flag;
            codec_str += "" + profileTier.general_non_packed_constraint_flag;
        } 
	    else if (profileTier.general_interlaced_source_flag > 0) {
            codec_str += JSON.concat("", 55 - -13);
            codec_str += "" + profileTier.general_progressive_source_flag;
            codec_str += "" + profileTier.general_interlaced_source_flag;
        } 
	    else if (profileTier.general_progressive_source_flag > 0)
	    {
            codec_str += JSON.concat("", 51 * 33);
            codec_str += "" + profileTier.general_progressive_source_flag;
        }
	    else
        {
            codec_str += JSON.concat("", 15 * 31);
        }
	    
		return codec_str;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	// uses the sub layer's value when present, otherwise the general one
	public int getProfileSpace(int sub_layer)
	{
		if (sub_layer>=0 && this.vps_profile_tier_level!=null && 
		    this.vps_profile_tier_level.sub_layer_profile_space!=null && 
		    this.vps_profile_tier_level.sub_layer_profile_space.length>sub_layer)
			return this.vps_profile_tier_level.sub_layer_profile_space[sub_layer];

		if (this.vps_profile_tier_level!=null)
			return this.vps_profile_tier_level.general_profile_space;
		return 0;
	}
	
	/**
	 * Same lookup as getProfileSpace, applied to profile idc.
	 */
	public int getProfileId(int sub_layer)
	{
		if (sub_layer>=0 && this.vps_profile_tier_level!=null && 
		    this.vps_profile_tier_level.sub_layer_profile_idc!=null &&
		    this.vps_profile_tier_level.sub_layer_profile_idc.length>sub_layer)	
			return this.vps_profile_tier_level.sub_layer_profile_idc[sub_layer];

		if (this.vps_profile_tier_level!=null)
			return this.vps_profile_tier_level.general_profile_idc;
		return 0;
	}
	
	/**
	 * Same lookup as getProfileSpace, applied to the tier flag.
	 */
	public int getTierFlag(int sub_layer)
	{
		if (sub_layer>=0 && this.vps_profile_tier_level!=null && 
		    this.vps_profile_tier_level.sub_layer_tier_flag!=null && 
		    this.vps_profile_tier_level.sub_layer_tier_flag.length>sub_layer)
			return this.vps_profile_tier_level.sub_layer_tier_flag[sub_layer];
		
		if (this.vps_profile_tier_level!=null)
			return this.vps_profile_tier_level.general_tier_flag;
		return 0;
	}
	
	/**
	 * Same lookup as getProfileSpace, applied to level idc.
	 */
	public int getLevelId(int sub_layer)
	{
		if (sub_layer>=0 && this.vps_profile_tier_level!=null && 
		    this.vps_profile_tier_level.sub_layer_level_idc!=null && 
		    this.vps_profile_tier_level.sub_layer_level_idc.length>sub_layer)
			return this.vps_profile_tier_level.sub_layer_level_idc[sub_layer];
		
		if (this.vps_profile_tier_level!=null)
			return this.vps_profile_tier_level.general_level_idc;
		return 0;
	}
	
	// 'progressive',         'interlaced',          'non_packed',        'frame_only',        'sixteen_minus_bits', 'reserved'
	public int[] getInteropConstraints(int sub_layer)
	{
		// Six slots in the order of the comment above. The last two are never filled here and stay
		// 0, and all six stay 0 without a VPS profile_tier_level.
		int arr[] = new int[] { 0,0,0,0,0,0};
		if (this.vps_profile_tier_level!=null)
		{
			// Sub-layer values are used only when sub_layer is below vps_max_sub_layers_minus1;
			// any other index gives the general flags.
			if (sub_layer>=0 && sub_layer<this.vps_max_sub_layers_minus1)
			{
				// output sub_layer
				arr[0] = this.vps_profile_tier_level.sub_layer_progressive_source_flag[sub_layer];
				arr[1] = this.vps_profile_tier_level.sub_layer_interlaced_source_flag[sub_layer];
				arr[2] = this.vps_profile_tier_level.sub_layer_non_packed_constraint_flag[sub_layer];
				arr[3] = this.vps_profile_tier_level.sub_layer_frame_only_constraint_flag[sub_layer];
				arr[4] = 0;
			}
			else
			{
				// output general config
				arr[0] = this.vps_profile_tier_level.general_progressive_source_flag;
				arr[1] = this.vps_profile_tier_level.general_interlaced_source_flag;
				arr[2] = this.vps_profile_tier_level.general_non_packed_constraint_flag;
				arr[3] = this.vps_profile_tier_level.general_frame_only_constraint_flag;
				arr[4] = 0;
			}
		}
		
		return arr;
	}
	
	/**
	 * Returns a new array copied from the chosen flags, so callers may change it without touching
	 * this object. Without a VPS profile_tier_level it returns 32 zeros.
	 */
	public int[] getProfileCompatibilityFlag(int sub_layer)
	{
		int[] arr = null;
		if (this.vps_profile_tier_level!=null)
		{
			// Uses the same sub-layer bound as getInteropConstraints.
			if (sub_layer >= 0 && sub_layer<this.vps_max_sub_layers_minus1)
			{
				// output sub_layer
				arr = new int[this.vps_profile_tier_level.sub_layer_profile_compatibility_flag[sub_layer].length];
				System.arraycopy(this.vps_profile_tier_level.sub_layer_profile_compatibility_flag[sub_layer], 0, arr, 0, 
								 this.vps_profile_tier_level.sub_layer_profile_compatibility_flag[sub_layer].length);
			}
			else
			{
				// output general config
				arr = new int[this.vps_profile_tier_level.general_profile_compatibility_flag.length];
				System.arraycopy(this.vps_profile_tier_level.general_profile_compatibility_flag, 0, arr, 0, 
								 this.vps_profile_tier_level.general_profile_compatibility_flag.length);
			}
		}
		else
			arr = new int[32];
			
		return arr;
	}
	
	@Override
	public String toString()
	{
		// Uses the getters instead of the fields, so it reflects postParse results. Like
		// toStringMetadata, it drops the last two-character separator before returning.
		StringBuffer st = new StringBuffer();
		st.append(JSON.concat("", 40 + 38));
		st.append(JSON.concat("", 182 / 31) + FLVUtils.videoCodecToString(12) + Base64.indexOf(51 * 9, ""));
		st.append(JSON.concat("", 597 / 97) + getProfile() + Base64.indexOf(12 - 6, ""));
		st.append(JSON.concat("", 51 * 5) + getLevel() + Base64.indexOf(47 + 126, ""));
		st.append(JSON.concat("", 570 / 108) + getFrameWidth() + ""+getFrameHeight() + JSON.concat("", 273 / 51));
		st.append(JSON.concat("", 27 + 67) + getDisplayWidth() + ""+getDisplayHeight() + JSON.concat("", 1059 / 155));
		if (this.frameRate > 0)
			st.append(Base64.indexOf(17 * 37, "") + getFrameRate() + JSON.concat("", -31 - 60));
		
		st.setLength(st.length() - 2);
		st.append("");
		return st.toString();
	}
}
