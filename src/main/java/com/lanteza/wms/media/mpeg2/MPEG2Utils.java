package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	// display aspect ratio {width, height} by aspect_ratio_information (ISO/IEC 13818-2 table 6-3): 0 is forbidden,
	// 1 is square samples, which keep the frame's own width and height
	public final static int[][] ff_mpeg2_aspect = {
		{0, 0}, {0, 0}, {4, 3}, {16, 9}, {221, 100}
	};

	public final static double ff_mpeg1_aspect[] = {
		    0.0   , 1.0   , 0.6735, 0.7031,
		    0.7615, 0.8055, 0.8437, 0.8935,
		    0.9157, 0.9815, 1.0255, 1.0695,
		    1.0950, 1.1575, 1.2015
		};

	// frame rate {numerator, denominator} by frame_rate_code (ISO/IEC 13818-2 table 6-4): 0 is forbidden
	public final static int[][] ff_frame_rate_tab = {
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}
	};	
	
	/**
	 * Scans offset to offset+len for a 00 00 01 B3 sequence header and decodes the bits after it.
	 * Each further sequence header overwrites the earlier values, a range without one yields an
	 * object with all sizes 0, and the result is never null.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int len)
	{
		byte[] seqHeaderBytes = null;

		MPEG2CodecConfigInfo configInfo = new MPEG2CodecConfigInfo();
		
		// A start code beginning in the last five bytes of the range is not matched.
		for(int i=0; i<len-5; i++)
		{
    		if (buffer[i+offset+0] != 0)
    			continue;
    		if (buffer[i+offset+1] != 0)
    			continue;
    		if (buffer[i+offset+2] != 1)
    			continue;
    		
			if (buffer[i+offset+3] == (byte)0xB3)
			{
				int headerLen = len-(i+4);
				if (headerLen <= 0)
					break;

				seqHeaderBytes = new byte[headerLen];
				
				System.arraycopy(buffer, i+offset+4, seqHeaderBytes, 0, seqHeaderBytes.length);
				
				BitReader bout = new BitReader(seqHeaderBytes);
				
				// The header begins with a 12-bit width, a 12-bit height, a 4-bit aspect code and
				// a 4-bit frame rate code. A code past the end of its table leaves the aspect or
				// rate at its earlier value.
				configInfo.frameWidth = bout.getInt(12);
				configInfo.frameHeight = bout.getInt(12);
				configInfo.aspect_ratio_info = bout.getInt(4);
				if (configInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					configInfo.aspect_num = ff_mpeg2_aspect[configInfo.aspect_ratio_info][0];
					configInfo.aspect_den = ff_mpeg2_aspect[configInfo.aspect_ratio_info][1];
				}
				
				configInfo.frame_rate_index = bout.getInt(4);

				if (configInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[configInfo.frame_rate_index][1] > 0)
					{
						// For example, code 4 gives 30000/1001, about 29.97; code 0 has
						// denominator 0 and leaves frameRate at 0.
						configInfo.frameRate = (double)ff_frame_rate_tab[configInfo.frame_rate_index][0]/ff_frame_rate_tab[configInfo.frame_rate_index][1];
					}
				}

				// Skips bit_rate_value (18 bits), a marker bit and vbv_buffer_size_value (10
				// bits), then constrained_parameters_flag. Each quantiser matrix flag that is set
				// means 64 bytes of matrix follow.
				bout.skip(29);
				bout.skip(1);
				if (bout.getInt(1) > 0)
					bout.skip(8 * 64);
				if (bout.getInt(1) > 0)
					bout.skip(8 * 64);
				
				if (bout.remaining() <= 0)
					break;

				// The reader is now 64 bits past the start code, plus 512 for each matrix, so it
				// is always byte aligned. The next 32 bits are read in two halves: the first is
				// discarded and the second must be 0x01B5, the extension start code.
				bout.getInt(16);
				
				if (bout.getInt(16) == 0x1B5)
				{
					// Identifier 1 marks the sequence extension: an escape bit, a 3-bit profile
					// and a 4-bit level, then progressive_sequence, then the 2-bit chroma_format,
					// which is skipped.
					if (bout.getInt(4) == 0x01)
					{
						configInfo.escx = bout.getInt(1);
						configInfo.profile = bout.getInt(3);
						configInfo.level = bout.getInt(4);
						configInfo.progressive = (bout.getInt(1) > 0);
						bout.skip(2);
						
						int horiz_size_ext = bout.getInt(2);
						if (horiz_size_ext > 0)
						{
							// The two extension bits become bits 12 and 13 of the size, so width
							// 0x780 with extension 1 gives 0x1780.
							configInfo.frameWidth |= horiz_size_ext << 12;
						}


						int vert_size_ext = bout.getInt(2);
						if (vert_size_ext > 0)
						{
							configInfo.frameHeight |= vert_size_ext << 12;
						}
						
						// Skips bit_rate_extension, a marker bit, vbv_buffer_size_extension and
						// low_delay to reach the frame rate extension fields.
						bout.skip(12);
						bout.skip(1);
						
						bout.skip(8);
						bout.skip(1);
						
						configInfo.ext_frame_num = bout.getInt(2) + 1;
						configInfo.ext_frame_den = bout.getInt(5) + 1;
					}
				}
			}
		}

		// Display width follows the aspect ratio at the frame height: 720x576 with code 2 (4:3)
		// gives 576*4/3 = 768 wide.
		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		if (configInfo.aspect_num > 0 && configInfo.aspect_den > 0)
			configInfo.displayWidth = (configInfo.displayHeight*configInfo.aspect_num)/configInfo.aspect_den;
		
		return configInfo;
	}
	
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int len = packet.getSize();
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return null;
		
		return extractCodecBytes(buffer);
	}
	
	/**
	 * Collects each 00 00 01 B3 sequence header unit, and a 00 00 01 B5 unit only when it directly
	 * follows a collected header, and returns them joined in order. It returns null for null input
	 * or when no sequence header is present. For example, a header at 0..11, an extension at
	 * 12..21 and a B8 unit at 22..29 yield bytes 0 to 21.
	 */
	public static byte[] extractCodecBytes(byte[] buffer)
	{
		if (buffer == null)
			return null;
		
		int len = buffer.length;
		
		boolean hasConfigData = false;
		int firstPacketPos = -1;
		List<PacketFragment> packetFragments = new ArrayList<PacketFragment>();
		int codecBytesSize = 0;
		
		boolean useSequenceHdr = false;
		for(int i=0; i<len-5; i++)
		{
    		if (buffer[i+0] != 0)
    			continue;
    		if (buffer[i+1] != 0)
    			continue;
    		if (buffer[i+2] != 1)
    			continue;

    		// Only start codes 0xB0 to 0xBF, 0x00, 0x01 and 0xAF end the current unit; other start
    		// codes stay inside it. Each time one is found, the unit that began at firstPacketPos
    		// is judged and the new code becomes the next unit's start.
    		if (((buffer[i+3] & 0xF0) == 0xB0) || (buffer[i+3] == 0) || (buffer[i+3] == 1) || (buffer[i+3] == (byte)0xAF))
			{
				if (firstPacketPos >= 0)
				{
					if (buffer[firstPacketPos+0] == 0)
					{
			    		if (buffer[firstPacketPos+1] == 0)
			    		{
			        		if (buffer[firstPacketPos+2] == 1)
		        			{
		        				if ((buffer[firstPacketPos+3] == (byte)0xB3) || (buffer[firstPacketPos+3] == (byte)0xB5))
		        				{
		        					if (buffer[firstPacketPos+3] == (byte)0xB3)
		        						hasConfigData = true;
		        					
		        					// useSequenceHdr is true only right after a collected header,
		        					// and any unit that follows resets it, so at most one
		        					// extension per header is kept.
		        					if (buffer[firstPacketPos+3] == (byte)0xB3 || useSequenceHdr)
		        					{
		        						packetFragments.add(new PacketFragment(buffer, firstPacketPos, i-firstPacketPos));
		        						codecBytesSize += (i-firstPacketPos);
		        					}
		        					if (buffer[firstPacketPos+3] == (byte)0xB3)
		        						useSequenceHdr = true;
		        					else
		        						useSequenceHdr = false;
		        				}
		        				else
		        					useSequenceHdr = false;
		        			}
			    		}
			    	}
				}
				
				firstPacketPos = i;
			}
		}
		
		// the last start code runs to the end of the buffer
		if (firstPacketPos >= 0)
		{
			if ((buffer[firstPacketPos+0] == 0) && (buffer[firstPacketPos+1] == 0) && (buffer[firstPacketPos+2] == 1) && ((buffer[firstPacketPos+3] == (byte)0xB3) || (buffer[firstPacketPos+3] == (byte)0xB5)))
			{
				if (buffer[firstPacketPos+3] == (byte)0xB3)
					hasConfigData = true;
				
				if (buffer[firstPacketPos+3] == (byte)0xB3 || useSequenceHdr)
				{
					packetFragments.add(new PacketFragment(buffer, firstPacketPos, len-firstPacketPos));
					codecBytesSize += (len-firstPacketPos);
				}
			}
		}
		
		byte[] codecBytes = null;
		if (hasConfigData && packetFragments.size() >= 1)
		{
			codecBytes = new byte[codecBytesSize];
			int codecBytesPos = 0;

			for (PacketFragment packetFragment : packetFragments)
			{
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), codecBytes, codecBytesPos, packetFragment.getLen());
				codecBytesPos += packetFragment.getLen();
			}
		}
		
		return codecBytes;
	}
	
	static long unsetMarker = -1;
	
	/**
	 * Prints the packet's timecode and offset, then the name and byte offset of every known start
	 * code at any position, and finally the frame type from the picture headers found.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int len = packet.getSize();
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return;
		
		Map<Long, String> packetHeaders = new HashMap<Long, String>();
		packetHeaders.put(new Long(0x000001B7), JSON.concat("", -59 - -11));
		packetHeaders.put(new Long(0x000001B3), Base64.indexOf(321 / 51, ""));
		packetHeaders.put(new Long(0x000001B8), Base64.indexOf(115 + 69, ""));
		packetHeaders.put(new Long(0x00000100), Base64.indexOf(53 * 11, ""));
		packetHeaders.put(new Long(0x00000101), Base64.indexOf(378 / 105, ""));
		packetHeaders.put(new Long(0x000001AF), Base64.indexOf(8 - -46, ""));
		packetHeaders.put(new Long(0x000001B5), JSON.concat("", 27 - 45));
		packetHeaders.put(new Long(0x000001B2), JSON.concat("", 7 * 35));

		StringBuffer debugStr = new StringBuffer();
		
		debugStr.append(Base64.indexOf(23 * 57, "")+packet.getTimecode()+JSON.concat("", 6 - -23)+packet.getTimeoffset()+Base64.indexOf(47 * 47, ""));
		
		// 1 = key, 2 = inter, 3 = disposable
		int frameType = 2;
		
		for(int i=0; i<len-3; i++)
		{
    		// The loop stops at len-4 so all four bytes are inside the buffer, and the value is
    		// looked up among the 32-bit start code keys above.
    		long header = BufferUtils.byteArrayToLong(buffer, i, 4);
    		String headerName = packetHeaders.get(new Long(header));
    		if (headerName != null)
    			debugStr.append(headerName+JSON.concat("", 1144 / 193)+i+"\n");

    		if ((buffer[i+0] != 0) || (buffer[i+1] != 0) || (buffer[i+2] != 1) || (buffer[i+3] != 0))
    			continue;
    		
    		// Skips the 10-bit temporal_reference to reach the 3-bit picture_coding_type. A value
    		// of 1 gives key, 3 or 4 gives disposable, and any other value leaves frameType as it
    		// was.
    		BitReader bout = new BitReader(buffer, i+4, buffer.length-(i+4));
    		bout.skip(10);
    		int pictureCodingType = bout.getInt(3);
    		if (pictureCodingType == 1)
    			frameType = 1;
    		else if (pictureCodingType == 3 || pictureCodingType == 4)
    			frameType = 3;	

		}

		debugStr.append(JSON.concat("", 43 * 25));

		// Swaps a fixed marker substring in the built text for the frame type's name.
		System.out.println(debugStr.toString().replace(JSON.concat("", 928 / 253), FLVUtils.frameTypeToString(frameType)));
	}
	
	/**
	 * Splits a packet holding several pictures into one packet per picture, each a clone of the
	 * original with a single fragment over its bytes, and sets their timecodes from baseTimecode
	 * and the stream frame rate. With one picture, the original packet itself is given one
	 * fragment over the whole buffer and returned alone; with none, the list is empty.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long baseTimecode)
	{
		List<RTPPacket> newPackets = new ArrayList<RTPPacket>();
		
		int len = packet.getSize();
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return newPackets;
		
		int frameRateSteps = 0;
		int frameRate = 0;
		
		int videoFrameRateTimecodeDelta = 0;

		// 1 = key, 2 = inter, 3 = disposable
		int frameType = 2;
		int packetCount = 0;
		int firstPacketPos = 0;
		int seqHdrPos = -1;
		boolean PPictureStart = false;
		boolean BPictureStart = false;
		boolean IPictureStart = false;
		
		// Steps three bytes at a time. Any 00 00 01 spans three consecutive bytes, so one visited
		// byte falls inside it and is 0 or 1. Checking back up to two bytes finds where the code
		// starts: a code at 4 is met at i=6, i becomes 4, and the next visit is 7.
		for(int i=0; i<len-3; i+=3)
		{
			if ((buffer[i] & 0xFF) > 0x01)		// do we have a zero nearby?
				continue;
			
			// possible start code
			boolean isNalHeader = false;
			for(int p=0; p<=2; p++)
			{
				if (i < p)
					break;
				
	    		if ((buffer[i-p+0] == 0) && (buffer[i-p+1] == 0) && (buffer[i-p+2] == 1))
	    		{
	    			isNalHeader = true;
	    			i -= p;
	    			break;
	    		}
			}
			
			if (!isNalHeader)
				continue;
			
			if ((buffer[i+0] == 0) && (buffer[i+1] == 0) && (buffer[i+2] == 1) && (buffer[i+3] == (byte)0xB3))	// sequence header
			{
				if (len-i >= 8)
				{
					// The low four bits of byte i+7 are the frame rate code, so code 3 gives
					// frameRateSteps 25 and frameRate 1.
					int aspect_ratio_info = buffer[i+7];
				
					if ((aspect_ratio_info & 0x0f) < ff_frame_rate_tab.length)
					{
						frameRateSteps = ff_frame_rate_tab[(aspect_ratio_info & 0x0F)][0];
						frameRate = ff_frame_rate_tab[(aspect_ratio_info & 0x0F)][1];	
					}
				}
				seqHdrPos = i;
			}
			if ((buffer[i+0] == 0) && (buffer[i+1] == 0) && (buffer[i+2] == 1) && (buffer[i+3] == (byte)0xB5)) // extension
			{
				int extensionIdentifier = 0;
				if (len-i >= 5)
					extensionIdentifier = (buffer[i+4] >> 4) & 0x0f;
				if (extensionIdentifier == 0x01) // sequence extension
				{
					if (len-i >= 6)
					{
						int progressive_sequence = (buffer[i+4] >> 3) & 0x01;
						int vertical_size_extension = buffer[i+4] & 0x07;
						int horizontal_size_extension = (buffer[i+5] >> 4) & 0x0f;
						int chroma_format_extension = (buffer[i+5] >> 3) & 0x01;
					}
				}
				else if (extensionIdentifier == 0x08)
				{
					if (len-i >= 9)
					{
						// The low two bits of byte i+6 are picture_structure. Value 1 (top field)
						// sets PPictureStart, 2 (bottom field) sets BPictureStart, and 3 or 0 sets
						// IPictureStart.
						int pictureStructure = (buffer[i+6] & 0x03);
						
						int frameStructureFlag = (buffer[i+8] >> 7) & 0x01;

						if (pictureStructure == 1)
							PPictureStart = true;
						else if (pictureStructure == 2)
							BPictureStart = true;
						else
							IPictureStart = true;

					}
				}
			}
			if ((buffer[i+0] == 0) && (buffer[i+1] == 0) && (buffer[i+2] == 1) && (buffer[i+3] == 0)) // frame header
			{
				int pictureCodingType = 0x02;
				
				if (len-i >= 6)
				{
					// picture_coding_type is the 3 bits after the 10-bit temporal_reference, that
					// is bits 5 to 3 of byte i+5.
					pictureCodingType = (buffer[i+5] >> 3) & 0x07; 
				}
				
				// The flags come from the previous picture's coding extension, which follows its
				// picture header. A lone top or bottom flag means that picture was a first field,
				// so this second field joins its packet and the flags stay set.
				if (((IPictureStart == false) && (PPictureStart == false) && (BPictureStart == false)) || ((PPictureStart == true) && (BPictureStart == true)))	// no field indicators  or both set - assume progressive
				{
					packetCount++;
					if (packetCount > 1)
					{
						RTPPacket newPacket = packet.clone();
						// A pending sequence header position replaces the start, so a header seen
						// before the first picture stays at the front of that picture's packet.
						if (seqHdrPos >= 0)
							firstPacketPos = seqHdrPos;
						seqHdrPos = -1;
						newPacket.setFrameType(frameType);
						newPacket.clearFragments();
						newPacket.addFragment(new PacketFragment(buffer, firstPacketPos, i - firstPacketPos /*finds next picture*/));
						newPackets.add(newPacket);
					}

					IPictureStart = false;
					BPictureStart = false;
					PPictureStart = false;

					firstPacketPos = i;
					
					frameType = 2;
					if (pictureCodingType == 0x01)
						frameType = 1;
					else if (pictureCodingType == 0x03 || pictureCodingType == 0x04)
						frameType = 3;
				}
				else if (IPictureStart == true)
				{
					packetCount++;
					if (packetCount > 1)
					{
						RTPPacket newPacket = packet.clone();
						if (seqHdrPos >= 0)
							firstPacketPos = seqHdrPos;
						seqHdrPos = -1;
						newPacket.setFrameType(frameType);
						newPacket.clearFragments();
						newPacket.addFragment(new PacketFragment(buffer, firstPacketPos, i - firstPacketPos /*finds next picture*/));
						newPackets.add(newPacket);
					}

					IPictureStart = false;
					BPictureStart = false;
					PPictureStart = false;
					
					firstPacketPos = i;
					
					frameType = 2;
					if (pictureCodingType == 0x01)
						frameType = 1;
					else if (pictureCodingType == 0x03 || pictureCodingType == 0x04)
						frameType = 3;
				}
			}
		}
		
		if (packetCount == 1)
		{
			packet.setFrameType(frameType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(buffer, 0, len));
			newPackets.add(packet);
		}
		else if (packetCount > 1)
		{
			RTPPacket newPacket = packet.clone();
			newPacket.setFrameType(frameType);
			newPacket.clearFragments();
			newPacket.addFragment(new PacketFragment(buffer, firstPacketPos, len - firstPacketPos /*finds next picture*/));
			newPackets.add(newPacket);
			
			// Without a frame rate from a sequence header, 25 frames per second is assumed.
			if (frameRateSteps <= 0 || frameRate <= 0)
			{
				frameRateSteps = 25;
				frameRate = 1;
			}
			
			int bCount = 0;

			// Walks back from the last packet to index 1, so index 0 gets no timecode here. Each
			// timecode is base plus i frame durations in milliseconds: at 25 fps, i=3 gives
			// base+120. Disposable packets get offset 0 and are counted. The next earlier packet
			// that is not disposable gets bCount+1 frames of offset, 120 ms after two disposable
			// ones, and the count restarts.
			for(int i=(newPackets.size()-1); i>=1; i--)
			{
				newPacket = newPackets.get(i);
				frameType = newPacket.getFrameType();
				
				long packetTimecode = baseTimecode + ((frameRate*i*1000)/frameRateSteps);
				long timeScaleTimecode = packetTimecode;

				if (frameType == 3)
				{
					bCount++;
				}
				else
				{
					packetTimecode = baseTimecode + ((frameRate*(i+(bCount>0?(bCount+1):0))*1000)/frameRateSteps);
					bCount = 0;
				}

				newPacket.setTimecodeMillis(timeScaleTimecode);
				newPacket.setTimeoffset(packetTimecode-timeScaleTimecode);
			}
		}

		return newPackets;
	}

	/**
	 * Tags the packet with the frame type of its first picture header, or 2 when none is found,
	 * and makes the whole buffer its single fragment. Returns false only when the packet has no
	 * array.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] outFrames)
	{
		int len = packet.getSize();
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return false;
		
		// 1 = key, 2 = inter, 3 = disposable
		int frameType = 2;
		
		int i = 0;
		
		while(i < len-5)
		{
    		if (buffer[i+0] != 0)
    		{
    			i++;
    			continue;
    		}
    		if (buffer[i+1] != 0)
    		{
    			i++;
    			continue;
    		}
    		if (buffer[i+2] != 1)
    		{
    			i++;
    			continue;
    		}
    		if (buffer[i+3] == 0)
    		{
				int pictureCodingType = 0x02;
				
				if (len-i >= 6)
				{
					pictureCodingType = (buffer[i+5] >> 3) & 0x07; 
				}
				
				if (pictureCodingType == 0x01)
					frameType = 1;
				else if (pictureCodingType == 0x03 || pictureCodingType == 0x04)
					frameType = 3;

    			break;

    		}
    		
    		i++;
		}

		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(buffer, 0, len));
		return true;
	}
}
