/*
 * Builds byte headers for a container that opens with the DKIF signature, and parses frame sizes
 * and key-frame flags out of raw VP8 and VP9 frame payloads. getFileHeader is written once for a
 * stream and getFrameHeader once before each frame's payload; both lay out fields through the
 * little-endian writers. The two extractors each return a new VPXCodecConfigInfo, or null when the
 * input doesn't start like a frame. Errors are logged rather than thrown, so callers must handle a
 * null or partly filled result.
 */
package com.lanteza.wms.media.vpx;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VPXUtils
{
	private static final Class<VPXUtils> logger = VPXUtils.class;

	public static final int DEFAULT_FOURCC = 808996950;
	public static final int DEFAULT_TIMEBASE_NUM = 1;
	public static final int DEFAULT_TIMEBASE_DEN = 30;


	/**
	 * Writes the low 16 bits least significant byte first, e.g. 640 (0x0280) becomes 0x80 then
	 * 0x02; higher bits are dropped.
	 */
	static void writeInt16LE(byte[] arrayByte, int offset, long int32)
	{
		arrayByte[offset + 0] = (byte)(int)((int32) & 0xFF);
		arrayByte[offset + 1] = (byte)(int)((int32 >> 8) & 0xFF);
	}

	static void writeInt32LE(byte[] arrayByte, int offset, long int32)
	{
		arrayByte[offset + 0] = (byte)(int)((int32) & 0xFF);
		arrayByte[offset + 1] = (byte)(int)((int32 >> 8) & 0xFF);
		arrayByte[offset + 2] = (byte)(int)((int32 >> 16) & 0xFF);
		arrayByte[offset + 3] = (byte)(int)((int32 >> 24) & 0xFF);
	}
	

	/**
	 * The 32-byte layout is signature, a 16-bit 0, header length 32, the fourcc, width and height
	 * as 16 bits, then rate, scale, length and a zero as 32 bits each. Rate goes before scale even
	 * though the parameters are ordered scale, rate.
	 */
	public static byte[] getFileHeader(int width, int height, int scale, int rate, int length)
	{
		byte[] fileHeader = new byte[32];

		fileHeader[0] = (byte)'D';
		fileHeader[1] = (byte)'K';
		fileHeader[2] = (byte)'I';
		fileHeader[3] = (byte)'F';
		
		writeInt16LE(fileHeader, 4, 0);
		writeInt16LE(fileHeader, 6, 32);
		writeInt32LE(fileHeader, 8, DEFAULT_FOURCC);
		writeInt16LE(fileHeader, 12, width);
		writeInt16LE(fileHeader, 14, height);
		writeInt32LE(fileHeader, 16, rate);
		writeInt32LE(fileHeader, 20, scale);
		writeInt32LE(fileHeader, 24, length);
		writeInt32LE(fileHeader, 28, 0);

		return fileHeader;
	}


	/**
	 * Twelve bytes: the payload length, then the 64-bit timestamp split into low and high 32-bit
	 * halves, e.g. 0x100000005 gives low 5 and high 1.
	 */
	public static byte[] getFrameHeader(int length, long timestamp)
	{
		byte[] frameHeader = new byte[12];

		long pts64 = timestamp;
		writeInt32LE(frameHeader, 0, length);
		writeInt32LE(frameHeader, 4, pts64 & 0xFFFFFFFFL);
		writeInt32LE(frameHeader, 8, pts64 >> 32);

		return frameHeader;
	}

	
	/**
	 * Returns null for fewer than nine bytes, and codecVersion 8 otherwise. If reading a size byte
	 * throws, the error is logged and the object is returned with whatever fields were already
	 * set.
	 */
	public static VPXCodecConfigInfo extractVP8FrameInfo(byte srcBuf[], int srcOffset, int srcLength)
	{
		VPXCodecConfigInfo codecInfo = null;
		
		try
		{
		    if(srcLength >= 9)
		    {
				codecInfo = new VPXCodecConfigInfo();
				codecInfo.codecVersion = 8;

				// A clear low bit in the first byte marks a key frame; only key frames carry a
				// size.
				codecInfo.isKeyFrame = (srcBuf[srcOffset] & 1) == 0;
				if(codecInfo.isKeyFrame)
				{
					// Each size is 14 bits stored low byte first, with the top two bits of the
					// high byte masked off, e.g. bytes 0x80, 0x02 give 640.
					codecInfo.frameWidth = srcBuf[srcOffset + 7] & 0x3f;
					codecInfo.frameWidth <<= 8;
					codecInfo.frameWidth |= (srcBuf[srcOffset + 6] & 0xff);

					codecInfo.frameHeight = srcBuf[srcOffset + 9] & 0x3f;
					codecInfo.frameHeight <<= 8;
					codecInfo.frameHeight |= (srcBuf[srcOffset + 8] & 0xff);
				}		    	
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logger).error(Base64.indexOf(-12 - 61, ""), e);
		}

		return codecInfo;
	}

	
	/**
	 * Fields are read in header order, each getInt count being that field's width, so every branch
	 * must consume exactly the bits before the ones it keeps. Returns null unless the first two
	 * bits equal 2.
	 */
	public static VPXCodecConfigInfo extractVP9FrameInfo(byte srcBuf[], int srcOffset, int srcLength)
	{
		VPXCodecConfigInfo codecInfo = null;
		
		try
		{
			BitReaderFast reader = new BitReaderFast(srcBuf, srcOffset, srcLength);
			
			int framemarker = (reader.getInt(2) & 0xffffffff);
			if(framemarker == 0x02)
			{
				codecInfo = new VPXCodecConfigInfo();
				codecInfo.codecVersion = 9;

				codecInfo.profile = reader.getInt(1);			// profile_low_bit
				
				int shown_existing = reader.getInt(1) & 0xffffffff; 
				if(shown_existing == 0)
				{
					int framereftype = reader.getInt(1) & 0xffffffff;
					if(framereftype == 1)
					{
						codecInfo.reference = reader.getInt(3);
					}
					else
					{	
						int keyframetype = reader.getInt(1) & 0xffffffff;
						codecInfo.isKeyFrame = keyframetype == 0;

						int showframe = reader.getInt(1);
						showframe = showframe == 1 ? 1 : 0;

						int errorresillient = reader.getInt(1);
						errorresillient = errorresillient == 1 ? 1 : 0;

						if(codecInfo.isKeyFrame)
						{
							// Sizes are parsed only after this 24-bit sync value matches;
							// otherwise the frame size stays 0.
							int syncCode = reader.getInt(24) & 0xffffffff;
							if(syncCode == 0x498342)
							{
								// skip the fields that precede the frame size
								reader.getInt(3);
								reader.getInt(1);

								// Sizes are stored minus one, so a 16-bit value of 639 yields 640.
								codecInfo.frameWidth = reader.getInt(16) + 1;		// frameWidth
								codecInfo.frameHeight = reader.getInt(16) + 1;		// frameHeight
								
								// When this flag is 0 the display size stays 0 and the getters
								// fall back to the frame size.
								int renderAndFrameSize = reader.getInt(1) & 0xffffffff;
								if(renderAndFrameSize == 1)
								{
									codecInfo.displayWidth = reader.getInt(16) + 1;		// render_width
									codecInfo.displayHeight = reader.getInt(16) + 1;	// render_height
								}
							}
						}
						else
						{
							int intraonly = 0;
							int reset_frame_context = 0;

							// The intra-only flag is read only when the show-frame bit was
							// nonzero; otherwise the frame is treated as not intra-only and no
							// size is read.
							if(showframe != 0)
							{
								intraonly = reader.getInt(1) & 0xffffffff;
								intraonly = intraonly == 1 ? 1 : 0;
							}
							
							if(errorresillient == 0)
								 reset_frame_context = reader.getInt(2) & 0xffffffff;

							if(intraonly != 0)
							{
								int syncCode = reader.getInt(24) & 0xffffffff;
								if(syncCode == 0x498342)
								{
									// These eight bits are read only to move past them to the size
									// fields.
									int refresh_frame_flags = reader.getInt(8) & 0xffffffff;

									codecInfo.frameWidth = reader.getInt(16) + 1;		// frameWidth
									codecInfo.frameHeight = reader.getInt(16) + 1;		// frameHeight
									
									int renderAndFrameSize = reader.getInt(1) & 0xffffffff;
									if(renderAndFrameSize == 1)
									{
										codecInfo.displayWidth = reader.getInt(16) + 1;		// render_width
										codecInfo.displayHeight = reader.getInt(16) + 1;	// render_height
									}
								}
							}	    	
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logger).error(JSON.concat("", 903), e);
		}

		return codecInfo;
	}

}
