/*
 * Parses and builds H.265 codec configuration data. It decodes VPS and SPS bitstreams into an
 * H265CodecConfigInfo, reads and writes the hvcC decoder configuration record, and walks
 * length-prefixed NAL unit frames to classify frames, pull out parameter sets and collect SEI
 * units. decodeHVCC unescapes each VPS and SPS it finds and hands it to decodeVPS or decodeSPS,
 * and both of those call decodeProfileTierLevel. codecConfigInfoToHVCC runs the same decoders on
 * raw parameter sets and then writes header bytes from the decoded fields. Every method is static
 * and keeps no state of its own; results go into returned objects or a caller-supplied list.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

public class H265Utils
{
    /**
     * Logger key used by the parsers' catch blocks when they report a failed decode.
     */
    static public final Class<H265Utils> CLASS = H265Utils.class;
    static public final String CLASSNAME = "";
    /**
     * aspect_ratio_idc value meaning that explicit 16-bit sar_width and sar_height follow in the
     * VUI, instead of a row of the aspect table.
     */
    static public final int EXTENDED_SAR = 255;
    /**
     * Byte count of each NAL unit length prefix used by the frame walkers when the caller gives
     * none.
     */
    static public final int DEFAULT_NALUNITSIZE_LENGTH = 4;
    /**
     * Count of fixed hvcC bytes before the numOfArrays byte: 1 version, 1 profile, 4
     * compatibility, 6 constraint, 1 level, 2 segmentation, 1 each for parallelism, chroma, luma
     * depth and chroma depth, 2 frame rate and 1 final flags byte, giving 22. The array count
     * therefore sits at index 22, and the length-size bits are the low two bits of index 21.
     */
    static public final int HVCC_HEADER_SIZE = 22;

    static public final String CODEC_ID_STR = "";
    static public final String CODEC_ID_STR_ALT = "";
    static public final String CODEC_DATA_ID_STR = "";

    /**
     * nal_unit_type values from the 6-bit field of the H.265 NAL header. The frame walkers compare
     * them against (firstHeaderByte >> 1) & 0x3F.
     */
    static public final int NAL_TYPE_SLICE_ORD_0 = 0;
    static public final int NAL_TYPE_SLICE_ORD_1 = 1;
    static public final int NAL_TYPE_SLICE_TSA_2 = 2;
    static public final int NAL_TYPE_SLICE_TSA_3 = 3;
    static public final int NAL_TYPE_SLICE_STSA_4 = 4;
    static public final int NAL_TYPE_SLICE_STSA_5 = 5;
    static public final int NAL_TYPE_SLICE_RADL_6 = 6;
    static public final int NAL_TYPE_SLICE_RADL_7 = 7;
    static public final int NAL_TYPE_SLICE_RASL_8 = 8;
    static public final int NAL_TYPE_SLICE_RASL_9 = 9;
    static public final int NAL_TYPE_SLICE_BLA_16 = 16;
    static public final int NAL_TYPE_SLICE_BLA_17 = 17;
    static public final int NAL_TYPE_SLICE_BLA_18 = 18;
    static public final int NAL_TYPE_SLICE_IDR_19 = 19;
    static public final int NAL_TYPE_SLICE_IDR_20 = 20;
    static public final int NAL_TYPE_SLICE_CRA = 21;
    static public final int NAL_TYPE_SLICE_VPS = 32;
    static public final int NAL_TYPE_SLICE_SPS = 33;
    static public final int NAL_TYPE_SLICE_PPS = 34;
    static public final int NAL_TYPE_SLICE_AUD = 35;
    static public final int NAL_TYPE_SLICE_EOS = 36;
    static public final int NAL_TYPE_SLICE_EOB = 37;
    static public final int NAL_TYPE_SLICE_FILLER = 38;
    static public final int NAL_TYPE_SLICE_SEI_PREFIX = 39;
    static public final int NAL_TYPE_SLICE_SEI_SUFFIX = 40;

    static public final String ONMETADATA_PARAM_SPROPVPS = "";
    static public final String ONMETADATA_PARAM_SPROPSPS = "";
    static public final String ONMETADATA_PARAM_SPROPPPS = "";

    /**
     * Reads profile_tier_level() from b into a new H265CodecConfigInfoProfileTierLevel. The
     * general part is a fixed 96 bits: 2+1+5 profile bits, 32 compatibility bits, 4 source flags,
     * 44 reserved bits and an 8-bit level. Per-sub-layer fields follow only when
     * maxNumSubLayersMinus1 is above zero, so the caller must pass the sub-layer count from the
     * enclosing VPS or SPS.
     */
    static public H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(H265CodecConfigInfo codecConfigInfo, BitReader b, int maxNumSubLayersMinus1)
    {
    	H265CodecConfigInfoProfileTierLevel profileTier = new H265CodecConfigInfoProfileTierLevel();
    	profileTier.general_profile_space = b.getInt(2);
    	profileTier.general_tier_flag = b.getInt(1);
    	profileTier.general_profile_idc = b.getInt(5);
    	// One bit per flag, stored in stream order, so index j1 holds compatibility flag j1.
    	for(int j1=0;j1<32;j1++)
    		profileTier.general_profile_compatibility_flag[j1] = b.getInt(1);
    	profileTier.general_progressive_source_flag = b.getInt(1);
    	profileTier.general_interlaced_source_flag = b.getInt(1);
    	profileTier.general_non_packed_constraint_flag = b.getInt(1);
    	profileTier.general_frame_only_constraint_flag = b.getInt(1);
    	// The 44-bit field is wider than an int, so it is read with getLong.
    	profileTier.general_reserved_zero_44bits = b.getLong(44);
    	profileTier.general_level_idc = b.getInt(8);
    	
    	// With a single sub-layer (value 0) none of these arrays is allocated, and reading stops
    	// after general_level_idc.
    	if(maxNumSubLayersMinus1>0)
    	{
    		profileTier.sub_layer_profile_present_flag = new int[maxNumSubLayersMinus1];
    		profileTier.sub_layer_level_present_flag = new int[maxNumSubLayersMinus1];
    		for(int j1=0;j1<maxNumSubLayersMinus1;j1++)
    		{
    			profileTier.sub_layer_profile_present_flag[j1] = b.getInt(1);
    			profileTier.sub_layer_level_present_flag[j1] = b.getInt(1);
    		}
    	}
    	
    	// Alignment padding of two bits for every index from maxNumSubLayersMinus1 up to 7, so the
    	// present flags plus padding always take 16 bits. For example, a value of 2 gives 4 flag
    	// bits plus 6 × 2 = 12 padding bits. The array has length 8 so that indices match the
    	// syntax, and entries below maxNumSubLayersMinus1 stay 0.
    	if(maxNumSubLayersMinus1>0)
    	{
    		profileTier.reserved_zero_2bits = new int[8];
    		for(int j2=maxNumSubLayersMinus1;j2<8;j2++)
    			profileTier.reserved_zero_2bits[j2] = b.getInt(2);
    	}
    	
    	// Each sub-layer's profile block and level byte are read only when its present flag from
    	// the first loop is set. Entries for absent sub-layers stay 0, and their compatibility row
    	// stays null.
    	if(maxNumSubLayersMinus1>0)
    	{
    		profileTier.sub_layer_profile_space = new int[maxNumSubLayersMinus1];
    		profileTier.sub_layer_tier_flag = new int[maxNumSubLayersMinus1];
    		profileTier.sub_layer_profile_idc = new int[maxNumSubLayersMinus1];
    		profileTier.sub_layer_profile_compatibility_flag = new int[maxNumSubLayersMinus1][];
    		profileTier.sub_layer_progressive_source_flag = new int[maxNumSubLayersMinus1];
    		profileTier.sub_layer_interlaced_source_flag = new int[maxNumSubLayersMinus1];
    		profileTier.sub_layer_non_packed_constraint_flag = new int[maxNumSubLayersMinus1];
    		profileTier.sub_layer_frame_only_constraint_flag = new int[maxNumSubLayersMinus1];
    		profileTier.sub_layer_reserved_zero_44bits = new long[maxNumSubLayersMinus1];
    		profileTier.sub_layer_level_idc = new int[maxNumSubLayersMinus1];
    		for(int j2=0;j2<maxNumSubLayersMinus1;j2++)
    		{
    			if(profileTier.sub_layer_profile_present_flag[j2] > 0)
    			{
    				profileTier.sub_layer_profile_space[j2] = b.getInt(2);
    				profileTier.sub_layer_tier_flag[j2] = b.getInt(1);
    				profileTier.sub_layer_profile_idc[j2] = b.getInt(5);
    				profileTier.sub_layer_profile_compatibility_flag[j2] = new int[32];
    		    	for(int j1=0;j1<32;j1++)
    		    		profileTier.sub_layer_profile_compatibility_flag[j2][j1] = b.getInt(1);
    		    	profileTier.sub_layer_progressive_source_flag[j2] = b.getInt(1);
    		    	profileTier.sub_layer_interlaced_source_flag[j2] = b.getInt(1);
    		    	profileTier.sub_layer_non_packed_constraint_flag[j2] = b.getInt(1);
    		    	profileTier.sub_layer_frame_only_constraint_flag[j2] = b.getInt(1);
    		    	profileTier.sub_layer_reserved_zero_44bits[j2] = b.getLong(44);
    			}
    			if(profileTier.sub_layer_level_present_flag[j2] > 0)
    				profileTier.sub_layer_level_idc[j2] = b.getInt(8);
    		}
    	}
    	return profileTier;
    }

    /**
     * Decodes an unescaped SPS NAL unit, including its 2-byte header, into codecConfigInfo. It
     * reads picture size, cropping, chroma format, bit depths and the VUI. Everything between
     * those fields is parsed only to keep the bit position right. If a count is out of range the
     * method stops early, and if an exception occurs it logs it. In both cases the fields decoded
     * so far keep their values, and the caller gets no error signal.
     */
    static public void decodeSPS(H265CodecConfigInfo codecConfigInfo, BitReader b)
    {
    	try
    	{
	    	// The NAL header is 1+6+6+3 = 16 bits. The data must already be unescaped, which the
	    	// callers do with H264Utils.nalUnescape, or the emulation prevention bytes would shift
	    	// every later field.
	    	b.skip();	// forbidden bit
	    	b.getInt(6);// nal_type
	    	codecConfigInfo.sps_nuh_layer_id = b.getInt(6);
	    	codecConfigInfo.sps_nuh_temporal_id_plus1 = b.getInt(3);
	    	
	    	codecConfigInfo.sps_video_parameter_set_id = b.getInt(4);
	    	codecConfigInfo.sps_max_sub_layers_minus1 = b.getInt(3);
	    	codecConfigInfo.sps_temporal_id_nesting_flag = b.getInt(1);
	    	
	    	// Must follow the read of sps_max_sub_layers_minus1, because that value decides how
	    	// many sub-layer bits the profile tier level holds.
	    	codecConfigInfo.sps_profile_tier_level = decodeProfileTierLevel(codecConfigInfo, b, codecConfigInfo.sps_max_sub_layers_minus1);
	    	
	    	codecConfigInfo.sps_seq_parameter_set_id = b.readExpGolomb();
	    	
	    	codecConfigInfo.chroma_format_idc = b.readExpGolomb();
	    	// separate_colour_plane_flag is coded only for 4:4:4 content.
	    	if(codecConfigInfo.chroma_format_idc == 3)
	    		codecConfigInfo.separate_colour_plane_flag = b.getInt(1);
	    	
	        // set sps values based on the chroma_format_idc
	        switch (codecConfigInfo.chroma_format_idc)
	        {
	            // A chroma_format_idc outside 0..3 matches no case and leaves sps_subWidthC and
	            // sps_subHeightC as they were.
	            case 0: // Monochrome 4:0:0
	            	codecConfigInfo.sps_subWidthC = 1;
	            	codecConfigInfo.sps_subHeightC = 1;
	                break;
	            case 1: //YUV 4:2:0
	            	codecConfigInfo.sps_subWidthC = 2;
	            	codecConfigInfo.sps_subHeightC = 2;
	                break;
	            case 2: //YUV 4:2:2
	            	codecConfigInfo.sps_subWidthC = 2;
	            	codecConfigInfo.sps_subHeightC = 1;
	                break;
	            case 3: //YUV 4:4:4
	            	codecConfigInfo.sps_subWidthC = 1;
	            	codecConfigInfo.sps_subHeightC = 1;
	                break;
	        }
	        
	        codecConfigInfo.pic_width_in_luma_samples = b.readExpGolomb();
	        codecConfigInfo.pic_height_in_luma_samples = b.readExpGolomb();
	        
	    	// When the flag is clear, no offsets are read, and the crop values below use whatever
	    	// the offset fields already hold.
	    	int conf_win_flag = b.getInt(1);
	    	if(conf_win_flag > 0)
	    	{
	        	codecConfigInfo.conf_win_left_offset = b.readExpGolomb();
	        	codecConfigInfo.conf_win_right_offset = b.readExpGolomb();
	        	codecConfigInfo.conf_win_top_offset = b.readExpGolomb();
	        	codecConfigInfo.conf_win_bottom_offset = b.readExpGolomb();
	    	}
	    	
	        // Calculate the cropping values based on the pic_width_in_luma and conf_win values and set the sps_adj* values
            codecConfigInfo.sps_cropLeft = codecConfigInfo.conf_win_left_offset * codecConfigInfo.sps_subWidthC;
            codecConfigInfo.sps_cropRight = codecConfigInfo.conf_win_right_offset * codecConfigInfo.sps_subWidthC;
            codecConfigInfo.sps_cropTop = codecConfigInfo.conf_win_top_offset * codecConfigInfo.sps_subHeightC;
            codecConfigInfo.sps_cropBottom = codecConfigInfo.conf_win_bottom_offset * codecConfigInfo.sps_subHeightC;
            
            // Example: 4:2:0 at 1920×1088 with conf_win_bottom_offset 4 gives sps_cropBottom 4 × 2
            // = 8 and sps_adjHeight 1088 − 8 = 1080. The offsets are in chroma units, hence the
            // multiplication by the sub-sampling factors.
            codecConfigInfo.sps_adjWidth = codecConfigInfo.pic_width_in_luma_samples - (codecConfigInfo.sps_cropLeft+codecConfigInfo.sps_cropRight);
            codecConfigInfo.sps_adjHeight = codecConfigInfo.pic_height_in_luma_samples - (codecConfigInfo.sps_cropTop+codecConfigInfo.sps_cropBottom);
	        
	        codecConfigInfo.sps_bit_depth_luma_minus8 = b.readExpGolomb();
	        codecConfigInfo.sps_bit_depth_chroma_minus8 = b.readExpGolomb();
	        
	        codecConfigInfo.sps_log2_max_pic_order_cnt_lsb_minus4 = b.readExpGolomb();
	        
	        // When the flag is clear, only the highest sub-layer's values are coded, so the loop
	        // starts at sps_max_sub_layers_minus1 and runs once.
	        int sps_sub_layer_ordering_info_present_flag = b.getInt(1);
	        for(int i = sps_sub_layer_ordering_info_present_flag>0 ? 0 : codecConfigInfo.sps_max_sub_layers_minus1; i <= codecConfigInfo.sps_max_sub_layers_minus1; i++)
	        {
	        	// max_dec_pic_buffering_minus1, max_num_reorder_pics and
	        	// max_latency_increase_plus1 are read only to advance the reader.
	        	b.readExpGolomb();
	        	b.readExpGolomb();
	        	b.readExpGolomb();
	        }

	        // Six ue(v) fields in syntax order: the luma coding block and transform block sizes
	        // plus the two transform hierarchy depths. They are discarded, but they must be
	        // consumed to reach the later fields.
	        b.readExpGolomb();
	        b.readExpGolomb();
	        b.readExpGolomb();
	        b.readExpGolomb();
	        b.readExpGolomb();
	        b.readExpGolomb();
	        
	        // scaling_list_enabled_flag, then sps_scaling_list_data_present_flag. The list data is
	        // walked only to skip it: 4 size ids, each with 6 matrices except 2 for sizeId 3.
	        int scalingListPresentFlag = b.getInt(1);
	        if(scalingListPresentFlag > 0)
	        {
	        	int scalingListDataPresentFlag = b.getInt(1);
	        	if(scalingListDataPresentFlag > 0)
	    		for (int sizeId = 0; sizeId < 4; sizeId++)
	    			for (int matrixId = 0; matrixId < (sizeId == 3 ? 2 : 6); matrixId++)
	    			{
	    				int scalingListPredModeFlag = b.getInt(1);
	    				// A prediction mode of 0 means the matrix is copied from a reference
	    				// matrix, which is coded as a single ue(v) delta.
	    				if(scalingListPredModeFlag == 0)
	    				{
	    					b.readExpGolomb();
	    					continue;
	    				}
                        int nextCoef = 8;
                        // Coefficient count per matrix: sizeId 0 gives 1<<4 = 16, sizeId 1 gives
                        // 64, sizeId 2 gives 256 capped to 64, and sizeId 3 gives 64. Size ids 2
                        // and 3 carry an extra signed DC coefficient first.
                        int coefNum = Math.min(64, (1 << (4 + (sizeId << 1))));
                        if(sizeId > 1)
                        	b.readExpGolombSigned();
                        for (int i = 0; i < coefNum; i++)
                        	b.readExpGolombSigned();
	    			}
	        }
	        
	        // amp_enabled_flag and sample_adaptive_offset_enabled_flag, both skipped.
	        b.getInt(1);
	        b.getInt(1);
	        
	        int pcmEnabledFlag = b.getInt(1);
	        if(pcmEnabledFlag > 0)
	        {
	        	b.getInt(4);// pcm_sample_bit_depth_luma_minus1
	        	b.getInt(4);// pcm_sample_bit_depth_chroma_minus1
	        	b.readExpGolomb();	// log2_min_pcm_luma_coding_block_size_minus3;
	        	b.readExpGolomb();	// log2_diff_max_min_pcm_luma_coding_block_size;
	        	b.getInt(1);		// pcm_loop_filter_disabled_flag
	        }
	        
	        int numShortTermRefPicSets = b.readExpGolomb();
	        // An out-of-range count stops the parse here, so vuiProfile is not set by this call.
	        if(numShortTermRefPicSets < 0 || numShortTermRefPicSets > 64)	// num_short_term_ref_pic_sets range is 0..64
	        	return;
	        if(numShortTermRefPicSets > 0)
	        {
	            // NumDeltaPocs stores the delta count of each set, because an inter-predicted set
	            // reads one flag group per entry of its reference set, plus one.
	            int NumDeltaPocs[] = new int[numShortTermRefPicSets];
	            for(int rpsIdx = 0; rpsIdx < numShortTermRefPicSets; rpsIdx++)
	            {
                    int interRefPicSetPredictionFlag = 0;
                    // Set 0 has nothing to predict from, so its prediction flag is never coded and
                    // it always takes the explicit branch.
                    if(rpsIdx>0)
                    	interRefPicSetPredictionFlag = b.getInt(1);
                    if(interRefPicSetPredictionFlag > 0)
                    {
                        int deltaRpsIdx = 0;
                        if(rpsIdx == numShortTermRefPicSets)
                        	deltaRpsIdx = b.readExpGolomb();
                        b.getInt(1);		// delta_rps_sign
                        b.readExpGolomb();	// abs_delta_rps_minus1
                        
                        // With deltaRpsIdx 0, the reference is the previous set; for example,
                        // rpsIdx 3 refers to set 2.
                        int refRpsIdx = rpsIdx - (deltaRpsIdx + 1);
                        // Runs NumDeltaPocs[refRpsIdx]+1 times. An entry counts toward this set
                        // when used_by_curr_pic_flag is set, or when it is clear and the following
                        // use_delta_flag is set.
                        for(int j = 0 ; j <= NumDeltaPocs[refRpsIdx]; j++)
                    	{
                            int usedByCurrPicFlag = 0;
                            int used_by_curr_pic_flag = b.getInt(1);
                            if(used_by_curr_pic_flag == 0)
                            	usedByCurrPicFlag = b.getInt(1);
                            if(usedByCurrPicFlag>0 || used_by_curr_pic_flag>0)
                                NumDeltaPocs[rpsIdx]++;
                    	}
	                }
	                else
	                {
	                    // An explicit set has num_negative_pics + num_positive_pics entries, and
	                    // each entry is a ue(v) delta plus a used flag.
	                    int num_negative_pics = b.readExpGolomb();
	                    int num_positive_pics = b.readExpGolomb();
	                    NumDeltaPocs[rpsIdx] = num_negative_pics + num_positive_pics;
	                    for(int i = 0; i < num_negative_pics; i++)
	                    {
                            b.readExpGolomb();	// delta_poc_s0_minus1
                            b.getInt(1);		// used_by_curr_pic_s0_flag
	                    }
	                    for(int i = 0; i < num_positive_pics; i++)
	                    {
                            b.readExpGolomb();	// delta_poc_s1_minus1
                            b.getInt(1);		// used_by_curr_pic_s1_flag
	                    }
	                }
	            }
	        }
	        
	        int long_term_ref_pics_present_flag = b.getInt(1);
	        if(long_term_ref_pics_present_flag > 0)
	        {
		        int num_long_term_ref_pics_sps = b.readExpGolomb();
		        // Same early stop as the short-term count when the long-term count is outside
		        // 0..32.
		        if(num_long_term_ref_pics_sps < 0 || num_long_term_ref_pics_sps > 32)	// num_long_term_ref_pics_sps range is 0..32
		        	return;
		        for(int i=0; i<num_long_term_ref_pics_sps; i++)
		        {
		        	b.readExpGolomb();	// lt_ref_pic_poc_lsb_sps
		        	b.getInt(1);		// used_by_curr_pic_lt_sps_flag
		        }
	        }
	        
	        b.getInt(1);	// sps_temporal_mvp_enabled_flag
	        b.getInt(1);	// strong_intra_smoothing_enabled_flag
	        // The VUI is why the whole SPS is walked: it holds the aspect ratio, colour
	        // description, display window and timing values.
	        int vui_parameters_present_flag = b.getInt(1);
	        
	        if(vui_parameters_present_flag>0)
	        {
	        	// A fresh VUI object is created only when the flag is set; otherwise the
	        	// vuiProfile field is left as it was.
	        	codecConfigInfo.vuiProfile = new H265CodecConfigInfoVUIProfile();
	        	
	            codecConfigInfo.vuiProfile.aspect_ratio_info_present_flag = b.getInt(1);
	            if (codecConfigInfo.vuiProfile.aspect_ratio_info_present_flag > 0)
	            {
	            	codecConfigInfo.vuiProfile.aspect_ratio_idc = b.getInt(8);
	                if (codecConfigInfo.vuiProfile.aspect_ratio_idc == EXTENDED_SAR)
	                {
	                	codecConfigInfo.vuiProfile.sar_width = b.getInt(16);
	                	codecConfigInfo.vuiProfile.sar_height = b.getInt(16);
	                }
	                else
	                {
	                	// Any other idc takes its ratio from row idc of the H264Utils.pixel_aspect
	                	// table, with column 0 as width and column 1 as height.
	                	codecConfigInfo.vuiProfile.sar_width = H264Utils.pixel_aspect[codecConfigInfo.vuiProfile.aspect_ratio_idc][0];
	                	codecConfigInfo.vuiProfile.sar_height= H264Utils.pixel_aspect[codecConfigInfo.vuiProfile.aspect_ratio_idc][1];                    
	                }
	            }
	            
	            codecConfigInfo.vuiProfile.overscan_info_present_flag = b.getInt(1);
	            if (codecConfigInfo.vuiProfile.overscan_info_present_flag > 0)
	            	codecConfigInfo.vuiProfile.overscan_appropriate_flag = b.getInt(1);
	            
	            codecConfigInfo.vuiProfile.video_signal_type_present_flag = b.getInt(1);
	            if (codecConfigInfo.vuiProfile.video_signal_type_present_flag > 0)
	            {
	            	codecConfigInfo.vuiProfile.video_format = b.getInt(3);
	            	codecConfigInfo.vuiProfile.video_full_range_flag = b.getInt(1);
	            	codecConfigInfo.vuiProfile.colour_description_present_flag = b.getInt(1);
	            	if (codecConfigInfo.vuiProfile.colour_description_present_flag > 0)
	            	{
	            		codecConfigInfo.vuiProfile.colour_primaries = b.getInt(8);
	            		codecConfigInfo.vuiProfile.transfer_characteristics = b.getInt(8);
	            		codecConfigInfo.vuiProfile.matrix_coeffs = b.getInt(8);
	            	}
	            }
	            
	        	// Parsing continues past the colour fields only as far as the timing info; the VUI
	        	// fields after it are not read.
	        	codecConfigInfo.vuiProfile.chroma_loc_info_present_flag = b.getInt(1);
	        	if(codecConfigInfo.vuiProfile.chroma_loc_info_present_flag > 0)
	        	{
	        		codecConfigInfo.vuiProfile.chroma_sample_loc_type_top_field = b.readExpGolomb();
	        		codecConfigInfo.vuiProfile.chroma_sample_loc_type_bottom_field = b.readExpGolomb();
	        	}
	        	
	        	codecConfigInfo.vuiProfile.neutral_chroma_indication_flag = b.getInt(1);
	        	codecConfigInfo.vuiProfile.field_seq_flag = b.getInt(1);
	        	codecConfigInfo.vuiProfile.frame_field_info_present_flag = b.getInt(1);
	        	
	        	codecConfigInfo.vuiProfile.default_display_window_flag = b.getInt(1);
	        	if(codecConfigInfo.vuiProfile.default_display_window_flag > 0)
	        	{
	        		codecConfigInfo.vuiProfile.def_disp_win_left_offset = b.readExpGolomb();
	        		codecConfigInfo.vuiProfile.def_disp_win_right_offset = b.readExpGolomb();
	        		codecConfigInfo.vuiProfile.def_disp_win_top_offset = b.readExpGolomb();
	        		codecConfigInfo.vuiProfile.def_disp_win_bottom_offset = b.readExpGolomb();
	        	}
	        	codecConfigInfo.vuiProfile.vui_timing_info_present_flag = b.getInt(1);
	        	// num_units_in_tick and time_scale are 32 bits each, followed by the POC
	        	// proportional flag. Nothing after this flag is read.
	        	if(codecConfigInfo.vuiProfile.vui_timing_info_present_flag > 0)
	        	{
		        	codecConfigInfo.vuiProfile.vui_num_units_in_tick = b.getInt(32);
		        	codecConfigInfo.vuiProfile.vui_time_scale = b.getInt(32);
		        	codecConfigInfo.vuiProfile.vui_poc_proportional_to_timing_flag = b.getInt(1);
	        	}
	        }
    	}
    	catch (Exception e)
    	{
    		// Any exception, such as running past the end of the bitstream, is logged here and
    		// swallowed, so the caller sees partly filled fields.
    		WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 11 * 63), e);
		}
    }

    /**
     * Decodes an unescaped VPS NAL unit, including its 2-byte header, into the vps_ fields of
     * codecConfigInfo. It reads through the timing info and ignores extensions. As in decodeSPS,
     * exceptions are logged and the fields read before the failure remain set.
     */
    static public void decodeVPS(H265CodecConfigInfo codecConfigInfo, BitReader b)
    {
    	try
    	{
	    	b.skip();	// forbidden bit
	    	b.getInt(6);// nal_type
	    	codecConfigInfo.vps_nuh_layer_id = b.getInt(6);
	    	codecConfigInfo.vps_nuh_temporal_id_plus1 = b.getInt(3);
	    	
	    	codecConfigInfo.vps_video_parameter_set_id = b.getInt(4);
	    	codecConfigInfo.vps_reserved_three_2bits = b.getInt(2);
	    	codecConfigInfo.vps_max_layers_minus1 = b.getInt(6);
	    	codecConfigInfo.vps_max_sub_layers_minus1 = b.getInt(3);
	    	codecConfigInfo.vps_temporal_id_nesting_flag = b.getInt(1);
	    	codecConfigInfo.vps_reserved_0xffff_16bits = b.getInt(16);
	    	
	    	// The sub-layer count just read sizes the sub-layer part of the profile tier level.
	    	codecConfigInfo.vps_profile_tier_level = decodeProfileTierLevel(codecConfigInfo, b, codecConfigInfo.vps_max_sub_layers_minus1);
	    	
	    	int vps_sub_layer_ordering_info_present_flag = b.getInt(1);
	    	// The same rule as in the SPS: a clear flag means only the highest sub-layer's three
	    	// values are present.
	    	for(int i = vps_sub_layer_ordering_info_present_flag>0 ? 0 : codecConfigInfo.vps_max_sub_layers_minus1; i <= codecConfigInfo.vps_max_sub_layers_minus1; i++)
	    	{
	    		b.readExpGolomb();	// vps_max_dec_pic_buffering_minus1[ i ]
	    		b.readExpGolomb();	// vps_max_num_reorder_pics[ i ]
	    		b.readExpGolomb();	// vps_max_latency_increase_plus1[ i ]
	    	}
	    	
	    	// layer_id_included_flag takes vps_num_layer_sets_minus1 × (vps_max_layer_id+1) bits.
	    	// For example, one extra layer set with max layer id 0 skips 1 bit.
	    	int vps_max_layer_id = b.getInt(6);
	    	int vps_num_layer_sets_minus1 = b.readExpGolomb();
	    	for(int i=1;i<=vps_num_layer_sets_minus1;i++)
	    		for(int j=0;j<=vps_max_layer_id;j++)
	    			b.getInt(1);	// layer_id_included_flag[i][j]
	    	
	    	int vps_timing_info_present_flag = b.getInt(1);
	    	if(vps_timing_info_present_flag > 0)
	    	{
	    		codecConfigInfo.vps_num_units_in_tick = b.getInt(32);
	    		codecConfigInfo.vps_time_scale = b.getInt(32);
	    		codecConfigInfo.vps_poc_proportional_to_timing_flag = b.getInt(1);
	    		// vps_num_ticks_poc_diff_one_minus1 is present only when POC is proportional to
	    		// timing.
	    		if(codecConfigInfo.vps_poc_proportional_to_timing_flag > 0)
	    			codecConfigInfo.vps_num_ticks_poc_diff_one_minus1 = b.readExpGolomb();
	    	}
	    	
	    	// extensions may follow, ignore them
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(13 * 53, ""), e);
		}
    }

    /**
     * Decodes an hvcC record that fills the whole array.
     */
    static public H265CodecConfigInfo decodeHVCC(byte[] codecData)
    {
        return decodeHVCC(codecData, 0, codecData.length);
    }
    
    /**
     * Decodes an hvcC record from offset to the end of the array.
     */
    static public H265CodecConfigInfo decodeHVCC(byte[] codecData, int offset)
    {
        return decodeHVCC(codecData, offset, codecData.length - offset);
    }

    /**
     * Parses an hvcC record at codecData[offset..offset+length). It reads the NAL length size,
     * then each array of parameter sets. Each VPS and SPS is decoded into the returned
     * H265CodecConfigInfo, and other arrays are skipped by their lengths. Truncated data ends the
     * walk early instead of throwing, and the object is always returned, possibly with only
     * default values.
     */
    static public H265CodecConfigInfo decodeHVCC(byte[] codecData, int offset, int length)
    {
        H265CodecConfigInfo hvccInfo = new H265CodecConfigInfo();
        try
        {
            int dataIdx = HVCC_HEADER_SIZE;

            // At least 24 bytes are needed (dataIdx + 1 < length means length > 23). Shorter input
            // goes straight to postParse with nothing decoded.
            if (dataIdx + 1 < length)
            {
            	// lengthSizeMinusOne is in the low two bits of byte 21. For example, 0xFF gives 3,
            	// so nalUnitLen becomes 4.
            	hvccInfo.nalUnitLen = codecData[offset + dataIdx - 1] & 0x03;
            	hvccInfo.nalUnitLen++;

            	// The byte is signed when cast to int, so a count above 127 becomes negative and
            	// no arrays are read.
            	int numArrays = (int)(codecData[offset + dataIdx++]);
                for (int arrayIdx = 0; arrayIdx < numArrays; arrayIdx++)
                {
                    // Each array header needs a type byte and a 2-byte NAL count inside length; if
                    // fewer bytes remain, all remaining arrays are abandoned.
                    if (dataIdx + 3 >= length)
                        break;

                    // array flags and nal type
                    byte nalType = (byte)(codecData[offset + dataIdx++] & (byte)0x3F);
                    // Number of NAL units stored in this array, all of the same type.
                    int numNalus = BufferUtils.byteArrayToInt(codecData, offset + dataIdx, 2);
                    dataIdx += 2;

                    int nalIdx = 0;
                    while (nalIdx < numNalus)
                    {
                        // Each NAL unit starts with its own 2-byte length. If the length field
                        // does not fit, or the payload would overrun length, this array is left
                        // and the next array header is read from the current position.
                        if (dataIdx + 2 >= length)
                            break;

                        int nalLength = BufferUtils.byteArrayToInt(codecData, offset + dataIdx, 2);

                        dataIdx += 2;
                        if (dataIdx + nalLength > length)
                            break;
                        
                        byte[] nal = null;
                        
                        // Only VPS and SPS are decoded. They are unescaped into a fresh array
                        // first so the BitReader sees clean RBSP bits. PPS and all other types are
                        // only skipped.
                        switch (nalType)
                        {
                            case NAL_TYPE_SLICE_VPS:
                            	nal = H264Utils.nalUnescape(codecData, offset + dataIdx, nalLength);
                                decodeVPS(hvccInfo, new BitReader(nal, 0, nal.length));
                                break;

                            case NAL_TYPE_SLICE_SPS:
                            	nal = H264Utils.nalUnescape(codecData, offset + dataIdx, nalLength);
                                decodeSPS(hvccInfo, new BitReader(nal, 0, nal.length));
                                break;

                            default:
                                break;
                        }

                        // Advance over the payload whatever its type, so skipped arrays keep the
                        // position correct.
                        dataIdx += nalLength;
                        nalIdx++;
                    }
                }
            }

            // Runs only if no exception occurred earlier, so after a failure whatever postParse
            // derives is not computed.
            hvccInfo.postParse();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(45 * 55, ""), e);
        }

        return hvccInfo;
    }

    /**
     * Splits an hvcC record into raw VPS, SPS and PPS byte arrays and adds them to a new
     * H265CodecConfigParts in record order. The units are copied as stored, still escaped and with
     * their NAL headers. The layout walk matches decodeHVCC, but the length-size bits are ignored.
     * Exceptions are logged, and the parts collected so far are returned.
     */
    static public H265CodecConfigParts breakApartHVCC(byte[] codecData, int offset, int length)
    {
    	H265CodecConfigParts configParts = new H265CodecConfigParts();

        try
        {
        	byte nalType = 0;
            int nalIdx=0;
            int nalLength = 0;
            byte[] nal = null;
            
            int vpsCnt = 0;
            int spsCnt = 0;
            int ppsCnt = 0;

            int dataIdx = HVCC_HEADER_SIZE;
            // Unlike decodeHVCC, this keeps reading a new array count while at least two bytes
            // remain, so any bytes after the declared arrays are parsed as further arrays.
            while (dataIdx + 1 < length)
            {
            	int numArrays = (int)(codecData[offset + dataIdx++]);
                for (int arrayIdx = 0; arrayIdx < numArrays; arrayIdx++)
                {
                    if (dataIdx + 3 >= length)
                        break;

                    nalType = (byte)(codecData[offset + dataIdx++] & (byte)0x3F);
                    int numNalus = BufferUtils.byteArrayToInt(codecData, offset + dataIdx, 2);
                    dataIdx += 2;

                    nalIdx = 0;
                    while (nalIdx < numNalus)
                    {
                        if (dataIdx + 2 >= length)
                            break;

                        nalLength = BufferUtils.byteArrayToInt(codecData, offset + dataIdx, 2);
                        dataIdx += 2;
                        if (dataIdx + nalLength > length)
                            break;
                        
                        // Types other than VPS, SPS and PPS are skipped by their length and not
                        // collected.
                        switch (nalType)
                        {
                            case NAL_TYPE_SLICE_VPS:
                            	vpsCnt++;
                            	nal = new byte[nalLength];
                        	    System.arraycopy(codecData, offset+dataIdx, nal, 0, nalLength);
                        	    configParts.addVPS(nal);
                                break;

                            case NAL_TYPE_SLICE_SPS:
                            	spsCnt++;
                            	nal = new byte[nalLength];
                        	    System.arraycopy(codecData, offset+dataIdx, nal, 0, nalLength);
                        	    configParts.addSPS(nal);
                                break;

                            case NAL_TYPE_SLICE_PPS:
                            	ppsCnt++;
                            	nal = new byte[nalLength];
                        	    System.arraycopy(codecData, offset+dataIdx, nal, 0, nalLength);
                        	    configParts.addPPS(nal);
                                break;
                        }

                        dataIdx += nalLength;
                        nalIdx++;
                    }
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 17 - -46), e);
        }

        return configParts;
    }

    /**
     * Builds an hvcC record from raw VPS, SPS (or the psps list) and PPS byte arrays. The profile
     * fields come from decoding the VPS, and chroma format and bit depths come from the decoded
     * configInfo. Returns null when the VPS or SPS is missing, or when configInfo yields no
     * profile tier level. Each array is written with its completeness bit set and 2-byte lengths
     * before each unit.
     */
    static public final byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfigInfo)
    {
    	if (codecConfigInfo.vps == null || codecConfigInfo.sps == null) return null;
    	
    	// lengthSizeMinusOne of 3, which declares 4-byte NAL length prefixes in frames using this
    	// record.
    	int nalUnitLen = 3;
    	// Bytes for the arrays after the count byte: 3 per array header (a type byte plus a 2-byte
    	// count) and 2+length per NAL unit. For example, one 24-byte VPS adds 2 + 24 + 3 = 29.
    	int sizeOfUnits = 0;
    	
    	int vpsCnt = 0;
    	int spsCnt = 0;
    	int ppsCnt = 0;

    	H265CodecConfigInfo configInfo = new  H265CodecConfigInfo();
    	    	
    	// The check at the top guarantees a VPS here. It is decoded so that getProfileTier below
    	// has data.
    	if(codecConfigInfo.vps != null)
    	{
    		vpsCnt++;
    		sizeOfUnits += 2+codecConfigInfo.vps.length+3;
    		byte[] nal = H264Utils.nalUnescape(codecConfigInfo.vps, 0, codecConfigInfo.vps.length);
    		decodeVPS(configInfo,new BitReader(nal, 0, nal.length));
    	}
    	
    	// When a psps list exists, its entries are only sized and later copied; only the single
    	// sps on the other branch is passed to decodeSPS.
    	if(codecConfigInfo.psps != null)
    	{
        	sizeOfUnits += 3;
    		for(byte[] psps : codecConfigInfo.psps)
    		{
    			spsCnt++;
        		sizeOfUnits += 2+psps.length;
    		}
    	}
    	else if(codecConfigInfo.sps != null)
    	{
    		spsCnt++;
    		sizeOfUnits += 2+codecConfigInfo.sps.length+3;
    		byte[] nal = H264Utils.nalUnescape(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
    		decodeSPS(configInfo,new BitReader(nal, 0, nal.length));
    	}

    	// The PPS units are only sized and copied; none is decoded.
    	if(codecConfigInfo.ppss != null)
    	{
        	sizeOfUnits += 3;
    		for(byte[] psps : codecConfigInfo.ppss)
    		{
    			ppsCnt++;
        		sizeOfUnits += 2+psps.length;
    		}
    	}

    	H265CodecConfigInfoProfileTierLevel profile = configInfo.getProfileTier();
    	// Without profile tier data the header cannot be filled, so no record is produced.
    	if(profile == null)
    		return null;
    	
    	// Total size: 22 header bytes, 1 array count byte, then the arrays.
    	byte[] hvcc = new byte[HVCC_HEADER_SIZE+1+sizeOfUnits];
    	int hvccIdx = 0;
        
    	hvcc[hvccIdx++] = 0x01;					// hvcc ver 1
    	// profile_space goes in the top 2 bits, tier_flag in bit 5 and profile_idc in the low 5
    	// bits. For example, Main profile (idc 1) at tier 0 gives 0x01.
    	hvcc[hvccIdx++] = (byte)((profile.general_profile_space<<6)|(profile.general_tier_flag<<5)|profile.general_profile_idc);
    	
    	// The packed compatibility flags are written as 4 bytes, most significant first.
    	int compFlags = profile.getCompatibilityFlags();
           
    	hvcc[hvccIdx++] = (byte)((compFlags>>24)&0xFF);
    	hvcc[hvccIdx++] = (byte)((compFlags>>16)&0xFF);
    	hvcc[hvccIdx++] = (byte)((compFlags>>8)&0xFF);
    	hvcc[hvccIdx++] = (byte)(compFlags&0xFF);
    	// The first constraint byte carries the four source flags in its top bits. The next 5
    	// bytes are skipped and stay zero from the array allocation.
    	hvcc[hvccIdx++] = (byte)(profile.general_progressive_source_flag<<7 | profile.general_interlaced_source_flag<<6 | profile.general_non_packed_constraint_flag<<5 | profile.general_frame_only_constraint_flag<<4);
    	hvccIdx+=5;
    	hvcc[hvccIdx++] = (byte)profile.general_level_idc;
    	
    	int min_spatial_segmentation_idc = 0;
    	// Four reserved one bits, then a 12-bit min_spatial_segmentation_idc, fixed at 0 here, so
    	// the two bytes are 0xF0 0x00.
    	hvcc[hvccIdx++] = (byte)(0xF<<4 | min_spatial_segmentation_idc>>8);
    	hvcc[hvccIdx++] = (byte)(min_spatial_segmentation_idc & 0xFF);
    	
    	// reserved bits and parallelismType 0
    	hvcc[hvccIdx++] = (byte)(0xFC | 0);

    	// Reserved one bits, then chroma_format_idc in the low 2 bits; the two bit-depth bytes
    	// that follow keep their values in the low 3 bits.
    	hvcc[hvccIdx++] = (byte)(0xFC | configInfo.chroma_format_idc);
    	hvcc[hvccIdx++] = (byte)(0xF8 | configInfo.sps_bit_depth_luma_minus8);
    	hvcc[hvccIdx++] = (byte)(0xF8 | configInfo.sps_bit_depth_chroma_minus8);
    	
    	// avgFrameRate left at 0
    	hvcc[hvccIdx++] = 0;
    	hvcc[hvccIdx++] = 0;
    	
        // The low two bits hold nalUnitLen, the value decodeHVCC reads back from byte 21 of the
        // record.
        hvcc[hvccIdx++] = (byte)((0<<6) | configInfo.sps_temporal_id_nesting_flag<<3 | configInfo.sps_temporal_id_nesting_flag<<2 | nalUnitLen);
        hvcc[hvccIdx++] = (byte)(vpsCnt+spsCnt+ppsCnt);

    	if(codecConfigInfo.vps != null)
    	{
    		byte[] vps = codecConfigInfo.vps;
        	// 0x80 sets array_completeness, and the type comes from (first header byte >> 1) &
        	// 0x3F of the unit itself. The array holds one unit.
        	hvcc[hvccIdx++] = (byte)(0x80|((vps[0]>>1)&0x3F));
        	BufferUtils.intToByteArray(1 , hvcc, hvccIdx, 2); hvccIdx+=2;
        	BufferUtils.intToByteArray(vps.length , hvcc, hvccIdx, 2); hvccIdx+=2;
            System.arraycopy(vps, 0, hvcc, hvccIdx, vps.length);
            hvccIdx += vps.length;
    	}
    	
    	// A single array holds every entry. Its type is taken from the first entry and its count
    	// is the list size, then each entry is written as a 2-byte length followed by its bytes.
    	if(codecConfigInfo.psps != null)
    	{
    		boolean first = true;
       		for(byte[] psps : codecConfigInfo.psps)
    		{
    			if(first)
    			{
                	hvcc[hvccIdx++] = (byte)(0x80|((psps[0]>>1)&0x3F));
                	BufferUtils.intToByteArray(codecConfigInfo.psps.size() , hvcc, hvccIdx, 2); hvccIdx+=2;
                    first = false;
    			}
            	BufferUtils.intToByteArray(psps.length, hvcc, hvccIdx, 2); hvccIdx+=2;
                System.arraycopy(psps, 0, hvcc, hvccIdx, psps.length);
                hvccIdx += psps.length;
    		}
    		
    	}
    	else if(codecConfigInfo.sps != null)
    	{
    		byte[] sps = codecConfigInfo.sps;

    		hvcc[hvccIdx++] = (byte)(0x80|((sps[0]>>1)&0x3F));
    		BufferUtils.intToByteArray(1, hvcc, hvccIdx, 2); hvccIdx+=2;
    		BufferUtils.intToByteArray(sps.length, hvcc, hvccIdx, 2); hvccIdx+=2;
            System.arraycopy(sps, 0, hvcc, hvccIdx, sps.length);
            hvccIdx += sps.length;
    	}

    	// Same array layout as the psps list: one header built from the first PPS, then every PPS
    	// with its length.
    	if(codecConfigInfo.ppss != null)
    	{
    		boolean first = true;
       		for(byte[] ppss : codecConfigInfo.ppss)
    		{
    			if(first)
    			{
                	hvcc[hvccIdx++] = (byte)(0x80|((ppss[0]>>1)&0x3F));
            		BufferUtils.intToByteArray(codecConfigInfo.ppss.size(), hvcc, hvccIdx, 2); hvccIdx+=2;
                    first = false;
    			}
        		BufferUtils.intToByteArray(ppss.length, hvcc, hvccIdx, 2); hvccIdx+=2;
                System.arraycopy(ppss, 0, hvcc, hvccIdx, ppss.length);
                hvccIdx += ppss.length;
    		}
    		
    	}

    	return hvcc;
    }

    /**
     * Classifies a frame of length-prefixed NAL units as 1 (key), 2 (inter) or 3 (disposable
     * inter). IDR units and access unit delimiters decide the result. Every unit is visited and
     * the last matching unit wins, so a frame with no IDR and no matching AUD stays 2.
     */
    static public final int extractFrameType(byte[] buffer, int offset, int length, int nalLengthSize)
    {
    	int frameType = 2;	// inter frame

        // Walk through the nal units and see what frame type we can get out of them
    	int nalIdx = 0;
    	while(true)
    	{
    		// The prefix is nalLengthSize bytes and is read at the current unit position.
    		int nalLength = BufferUtils.byteArrayToInt(buffer, offset+nalIdx, nalLengthSize);
    		// Stops at a negative length or a unit that would run past length. For example, with
    		// nalLengthSize 4 and length 100, a prefix of 10 at nalIdx 90 needs 104 bytes and ends
    		// the walk.
    		if(nalLength < 0 || (nalIdx+nalLength+nalLengthSize)>length)
    			break;
    		
    		// The first NAL header byte follows the prefix; the type is its bits 1 to 6.
    		int nalType = ((buffer[offset+nalIdx+nalLengthSize] >> 1) & 0x3F);
    		switch(nalType)
    		{
    			case NAL_TYPE_SLICE_AUD:
    			{
    				// An AUD needs its 2 header bytes plus one more. That byte holds pic_type in
    				// its top three bits followed by the stop bit, so 0x10 is pic_type 0 and 0x50
    				// is pic_type 2. Other values leave frameType unchanged.
    				if(nalLength>=3)
    				{
    					if(buffer[offset+nalIdx+nalLengthSize+2]==0x10)		// I frame
    						frameType  = 1;	// key frame
    					else if(buffer[offset+nalIdx+nalLengthSize+2]==0x50)	// B frame
    						frameType  = 3;	// disposable inter frame
    				}
	    			break;
    			}
    			case NAL_TYPE_SLICE_IDR_20:
    			case NAL_TYPE_SLICE_IDR_19:
    			{
    				frameType  = 1;	// key frame
	    			break;
    			}
    		}
    	    
    		// Skip the prefix and payload to reach the next unit; reaching length ends the walk.
    		nalIdx += nalLength+nalLengthSize;
    		if(nalIdx>=length)
    			break;
    	}
    	return frameType;
    }
    
	/**
	 * Collects parameter sets from a frame using 4-byte length prefixes.
	 */
	static public final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int length)
    {
		return extractCodecConfigFromFrame(buffer, offset, length, DEFAULT_NALUNITSIZE_LENGTH);
    }
	
	/**
	 * Collects VPS, SPS and PPS units from a frame of length-prefixed NAL units into an
	 * RTPPacketCodecConfigInfo. The result is created on the first parameter set found, so null
	 * means the frame held none. Each unit is copied with its NAL header but without its prefix,
	 * in the layout codecConfigInfoToHVCC expects.
	 */
	static public final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int length, int nalLengthSize)
    {
    	RTPPacketCodecConfigInfo rtpCodecConfigInfo = null;
        // Walk through the nal units and collect the parameter sets
    	int nalIdx = 0;
    	while(true)
    	{
    		int nalLength = BufferUtils.byteArrayToInt(buffer, offset+nalIdx, nalLengthSize);
    		if(nalLength < 0 || (nalIdx+nalLength+nalLengthSize)>length)
    			break;
    		
    		int nalType = ((buffer[offset+nalIdx+nalLengthSize] >> 1) & 0x3F);
    		switch(nalType)
    		{
    			case NAL_TYPE_SLICE_VPS:
    			{
    				if(rtpCodecConfigInfo == null)
    					rtpCodecConfigInfo = new RTPPacketCodecConfigInfo();
    				// Only the first VPS is kept; later ones are logged as a warning and dropped.
    				if(rtpCodecConfigInfo.vps == null)
    				{
    					rtpCodecConfigInfo.vps = new byte[nalLength];
    					System.arraycopy(buffer, offset+nalIdx+nalLengthSize, rtpCodecConfigInfo.vps, 0, nalLength);
    				}
    				else
    				{
    					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(53 + 109, ""));
    				}
	    			break;
    			}
    			case NAL_TYPE_SLICE_SPS:
    			{
    				if(rtpCodecConfigInfo == null)
    					rtpCodecConfigInfo = new RTPPacketCodecConfigInfo();
    				// Every SPS is appended to psps. The first one also becomes sps, so that the
    				// null check in codecConfigInfoToHVCC passes.
    				byte[] sps = new byte[nalLength];
    				System.arraycopy(buffer, offset+nalIdx+nalLengthSize, sps, 0, nalLength);
    				if(rtpCodecConfigInfo.psps == null)
    				{
    					rtpCodecConfigInfo.psps = new ArrayList<byte[]>();
    					rtpCodecConfigInfo.sps = sps;
    				}
    				rtpCodecConfigInfo.psps.add(sps);
	    			break;
    			}
    			case NAL_TYPE_SLICE_PPS:
    			{
    				if(rtpCodecConfigInfo == null)
    					rtpCodecConfigInfo = new RTPPacketCodecConfigInfo();
    				byte[] pps = new byte[nalLength];
    				System.arraycopy(buffer, offset+nalIdx+nalLengthSize, pps, 0, nalLength);
    				// PPS units accumulate in ppss in frame order, including duplicates.
    				if(rtpCodecConfigInfo.ppss == null)
    					rtpCodecConfigInfo.ppss = new ArrayList<byte[]>();
    				rtpCodecConfigInfo.ppss.add(pps);
	    			break;
    			}
    		}
    	    
    		nalIdx += nalLength+nalLengthSize;
    		if(nalIdx>=length)
    			break;
    	}
    	return rtpCodecConfigInfo;
    }

    /**
     * Collects SEI units from a frame using 4-byte length prefixes.
     */
    static public final void getSEINALUnits(byte[] buffer, int offset, int length, List<IPacketFragment> seiNALUnits)
    {
    	getSEINALUnits(buffer, offset, length, seiNALUnits, DEFAULT_NALUNITSIZE_LENGTH);
    }
    
    /**
     * Appends a copy of every prefix and suffix SEI unit in the frame to seiNALUnits, in frame
     * order. Each copy includes its NAL header and excludes its length prefix. The walk and stop
     * rules are the same as in extractFrameType, and the caller's list is only added to, never
     * cleared.
     */
    static public final void getSEINALUnits(byte[] buffer, int offset, int length, List<IPacketFragment> seiNALUnits, int nalLengthSize)
    {
        // Walk through the nal units and collect the SEI units
    	int nalIdx = 0;
    	while(true)
    	{
    		int nalLength = BufferUtils.byteArrayToInt(buffer, offset+nalIdx, nalLengthSize);
    		if(nalLength < 0 || (nalIdx+nalLength+nalLengthSize)>length)
    			break;
    		
    		int nalType = ((buffer[offset+nalIdx+nalLengthSize] >> 1) & 0x3F);
    		switch(nalType)
    		{
    			case NAL_TYPE_SLICE_SEI_PREFIX:
    			case NAL_TYPE_SLICE_SEI_SUFFIX:
    			{
    				if((nalIdx+nalLengthSize+nalLength) <= length)
    				{
	    				byte[] seiData = new byte[nalLength];
	    				System.arraycopy(buffer, offset+nalIdx+nalLengthSize, seiData, 0, seiData.length);
	    				seiNALUnits.add(new PacketFragment(seiData, 0, seiData.length));
    				}
	    			break;
    			}
    		}
    	    
    		nalIdx += nalLength+nalLengthSize;
    		if(nalIdx>=length)
    			break;
    	}
    }
    
    /**
     * Logs the NAL units of a frame using 4-byte length prefixes.
     */
    static public final void debugNALUnits(byte[] buffer, int offset, int length)
    {
    	debugNALUnits(buffer, offset, length, DEFAULT_NALUNITSIZE_LENGTH);
    }
    
    /**
     * Logs the frame length, then each unit's type name from nalTypeToString and its length, then
     * a final frame type name from FLVUtils.frameTypeToString. It walks the units with the same
     * stop rules as extractFrameType and returns nothing.
     */
    static public final void debugNALUnits(byte[] buffer, int offset, int length, int nalLengthSize)
    {
    	int frameType = 2;		// inter frame
    	
    	WMSLogger logger = WMSLoggerFactory.getLogger(null);
    	
    	logger.info(Base64.indexOf(420 / 78, "")+length);

        // Walk through the nal units and see what frame type we can get out of them
    	int nalIdx = 0;
    	while(true)
    	{
    		int nalLength = BufferUtils.byteArrayToInt(buffer, offset+nalIdx, nalLengthSize);
    		if(nalLength < 0 || (nalIdx+nalLength+nalLengthSize)>length)
    			break;
    		
    		int nalType = ((buffer[offset+nalIdx+nalLengthSize] >> 1) & 0x3F);
    		logger.info(Base64.indexOf(37 + 105, "")+nalTypeToString(nalType)+JSON.concat("", 794 / 196)+nalLength);
    		switch(nalType)
    		{
    			case NAL_TYPE_SLICE_ORD_1:
    			{
    				// Copies up to 20 bytes after the first header byte, fewer for a short unit.
    				// It then drops each 0x03 that follows two zero bytes before bit reading; for
    				// example, 00 00 03 01 becomes 00 00 01.
    				int extLengthToCopy = 20;

    				byte[] extBuffer = new byte[extLengthToCopy];
    				byte[] extBufferUnescaped = new byte[extLengthToCopy];
    				
    				int extLength = extBuffer.length;
    				if (extLength > (nalLength -1))
                        extLength = nalLength -1;

                    System.arraycopy(buffer, offset+nalIdx+nalLengthSize + 1, extBuffer, 0, extLength);
                    
                    int extLengthUnescaped = 0;
                    for(int tI = 0;tI<extLength;tI++)
                    	if(tI<2 || extBuffer[tI] != 0x03 || extBuffer[tI-1] != 0x00 || extBuffer[tI-2] != 0x00)   // remove  escaped bytes (0x0 0x0 0x3)
                    		extBufferUnescaped[extLengthUnescaped++]=extBuffer[tI];
                    
                    BitReader b = new BitReader(extBufferUnescaped, extLengthUnescaped);

                    // The first ue(v) value is skipped and the second is logged as the slice type;
                    // 1 or 6 then gives frame type 3, and 2 or 7 gives 1.
                    b.readExpGolomb();
                    int sliceType = b.readExpGolomb();

                    logger.info(JSON.concat("", 29 + 59)+sliceType);
                    
                    switch(sliceType)
                    {
	                    case 1:	// B
	                    case 6:
	                    	frameType = 3;	// disposable inter frame
	                        break;
	                    case 2:	// I
	                    case 7:
		                	frameType = 1;	// key frame
	                        break;
                    }
	    			break;
    			}
    			case 5:
    			{
    				frameType  = 1;	// key frame
	    			break;
    			}
    			case 9:
    			{
    				if(nalLength>=2)
    				{
    					if(buffer[offset+nalIdx+nalLengthSize+1] == 0x10)		// I frame
    						frameType  = 1;	// key frame
    					else if(buffer[offset+nalIdx+nalLengthSize+1] == 0x50)	// B frame
    						frameType  = 3;	// disposable inter frame
    				}
	    			break;
    			}
    		}
    	    
    		nalIdx += nalLength+nalLengthSize;
    		if(nalIdx>=length)
    			break;
    	}
    	
    	logger.info(JSON.concat("", -35 - 19)+FLVUtils.frameTypeToString(frameType));

    }
    
    /**
     * Returns a readable label for each nal_unit_type constant above, for use in log lines; any
     * other value, including the unlisted reserved types, gets the default label.
     */
    static public String nalTypeToString(int type)
    {
        switch (type)
        {
	        case NAL_TYPE_SLICE_ORD_0:
	        	return Base64.indexOf(38 + 107, "");
	        case NAL_TYPE_SLICE_ORD_1:
	            return Base64.indexOf(-6 - 47, "");
	        case NAL_TYPE_SLICE_TSA_2:
	            return Base64.indexOf(21 * 35, "");
	        case NAL_TYPE_SLICE_TSA_3:
	            return JSON.concat("", -56 - -54);
	        case NAL_TYPE_SLICE_STSA_4:
	            return JSON.concat("", 113 - 67);
	        case NAL_TYPE_SLICE_STSA_5:
	            return Base64.indexOf(60 + 114, "");
	        case NAL_TYPE_SLICE_RADL_6:
	            return Base64.indexOf(25 - -1, "");
	        case NAL_TYPE_SLICE_RADL_7:
	            return Base64.indexOf(27 + 44, "");
	        case NAL_TYPE_SLICE_RASL_8:
	            return JSON.concat("", 603 / 145);
	        case NAL_TYPE_SLICE_RASL_9:
	            return JSON.concat("", 63 - 60);
	        case NAL_TYPE_SLICE_BLA_16:
	            return JSON.concat("", 27 * 49);
	        case NAL_TYPE_SLICE_BLA_17:
	            return Base64.indexOf(123 / 38, "");
	        case NAL_TYPE_SLICE_BLA_18:
	            return Base64.indexOf(43 * 17, "");
	        case NAL_TYPE_SLICE_IDR_19:
	            return JSON.concat("", 682 / 151);
	        case NAL_TYPE_SLICE_IDR_20:
	            return JSON.concat("", 9 - 6);
	        case NAL_TYPE_SLICE_CRA:
	            return Base64.indexOf(480 / 95, "");
	        case NAL_TYPE_SLICE_VPS:
	            return Base64.indexOf(997 / 236, "");
            case NAL_TYPE_SLICE_SPS:
                return Base64.indexOf(607 / 186, "");
            case NAL_TYPE_SLICE_PPS:
                return Base64.indexOf(107 - 84, "");
            case NAL_TYPE_SLICE_AUD:
                return Base64.indexOf(344 / 65, "");
            case NAL_TYPE_SLICE_EOS:
                return JSON.concat("", 5 * 37);
            case NAL_TYPE_SLICE_EOB:
                return Base64.indexOf(76 - 52, "");
            case NAL_TYPE_SLICE_FILLER:
                return JSON.concat("", 25 * 11);
            case NAL_TYPE_SLICE_SEI_PREFIX:
                return Base64.indexOf(13 - -49, "");
            case NAL_TYPE_SLICE_SEI_SUFFIX:
                return JSON.concat("", -61 - 32);
            default:
                return Base64.indexOf(1054 / 174, "");
        }
    }
}
