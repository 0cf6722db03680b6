/*
 * Checks whether a buffer holds well-formed Speex frames by walking their bit fields without
 * decoding any audio. validatePacket wraps the bytes in a bit reader and calls validateFrame
 * repeatedly. Each call advances the shared reader past one frame's wideband layers, narrowband
 * layer or in-band signalling, and the skip tables give each field's size in bits.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	// Mode parameters
	public static final int SPEEX_MODES_NARROWBAND		= 0;  /**< Narrowband (nominally 8 kHz) */
	public static final int SPEEX_MODES_WIDEBAND		= 1;  /**< Wideband (nominally 16 kHz) */
	public static final int SPEEX_MODES_ULTRAWIDEBAND	= 2;   /**< Ultra-wideband (nominally 32 kHz) */
	
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND	= 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND	= 16000;
	public static final int SPEEX_CHANNELS_MONO				= 1;

	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS= 4;

	public static final int SB_SUBMODES= 8;
	public static final int SB_SUBMODE_BITS= 3;
	
    /**
     * Indexed by the 4-bit code that follows narrowband mode 14, giving the number of payload bits
     * to skip.
     */
    public final static int[] INBAND_SKIP_TABLE = {
        1, 1, 4, 4, 4, 4, 4, 4, 8, 8, 16, 16, 32, 32, 64, 64
    };

    public final static int[] WB_SKIP_TABLE = {
        // Size in bits of the wideband stuff for one sub-band
        // (with the wideband bit and sub-mode selector; -1: no such sub-mode)
        4, 36, 112, 192, 352, -1, -1, -1
    };

    public final static int[] NB_SKIP_TABLE = {
        // Size of the whole narrowband stuff (with the wideband bit and sub-mode selector)
        5, 43, 119, 160, 220, 300, 364, 492, 79
    };
    public final static int VALIDFRAMERESULT_ERROR=-1;
    public final static int VALIDFRAMERESULT_OK=0;
    public final static int VALIDFRAMERESULT_GOODFRAME=1;
    public final static int VALIDFRAMERESULT_ENDSEQUENCE=2;
    
	/**
	 * Consumes one frame from reader and returns one of four results. It returns ERROR on bad or
	 * truncated data, ENDSEQUENCE for narrowband mode 15, and GOODFRAME once a narrowband layer
	 * has been skipped and the next bit is 0 or the data ends. It returns OK when fewer than 5
	 * bits remain. Table sizes include bits already read, so each is reduced before skipping.
	 */
	public static int validateFrame(IBitReader reader)
	{
		if (reader.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;

		int sbCount = 0;
		while (reader.remaining() >= 5)
		{
			int submodes = 0;
			int inbandSkip = 0;
			int sb_submode;

			while (reader.remaining() >= 4 && reader.getInt(1) != 0)
			{
				sb_submode = reader.getInt(3);
				inbandSkip = WB_SKIP_TABLE[sb_submode];
				if (inbandSkip < 0)
					return VALIDFRAMERESULT_ERROR;

				// The 1-bit flag and the 3-bit sub-mode are already consumed, so sub-mode 1 leaves
				// 36 - 4 = 32 bits to skip; more than two such layers is an error.
				inbandSkip -= 4;

				if (reader.remaining() < inbandSkip)
					return VALIDFRAMERESULT_ERROR;

				reader.skip(inbandSkip);

				submodes++;
				if (submodes > 2)
					return VALIDFRAMERESULT_ERROR;
				
				if (reader.remaining() < 1 || reader.peekInt(1) == 0)
					break;
			}

			if (sbCount > 0)
				return VALIDFRAMERESULT_GOODFRAME;

			if (reader.remaining() < 4)
				return VALIDFRAMERESULT_ERROR;

			int narrowband_mode = reader.getInt(4);
			if (narrowband_mode == 15)
				return VALIDFRAMERESULT_ENDSEQUENCE;
			else if (narrowband_mode == 14)
			{
				if (reader.remaining() < 4)
					return VALIDFRAMERESULT_ERROR;

				inbandSkip = reader.getInt(4);
				// A 4-bit code selects the payload size, e.g. code 10 skips 16 bits; the loop then
				// continues looking for the frame's real layer.
				inbandSkip = INBAND_SKIP_TABLE[inbandSkip];

				if (reader.remaining() < inbandSkip)
					return VALIDFRAMERESULT_ERROR;

				reader.skip(inbandSkip);
				continue;
			}

			if (narrowband_mode == 13)
			{
				if (reader.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;

				// A 5-bit length in bytes, converted to bits: 3 becomes 24.
				inbandSkip = reader.getInt(5) << 3;

				if (reader.remaining() < inbandSkip)
					return VALIDFRAMERESULT_ERROR;
				
				reader.skip(inbandSkip);
				continue;
			}

			if (narrowband_mode > 8)
				return VALIDFRAMERESULT_ERROR;

			inbandSkip = NB_SKIP_TABLE[narrowband_mode];
			// Subtracts the flag bit and the 4 mode bits already read, so mode 3 leaves 160 - 5 =
			// 155 bits.
			inbandSkip -= 5;

			if (reader.remaining() < inbandSkip)
				return VALIDFRAMERESULT_ERROR;
			
			reader.skip(inbandSkip);

			sbCount++;

			if (reader.remaining() < 1)
				return VALIDFRAMERESULT_GOODFRAME;
			
			if (reader.peekInt(1) == 0)
				return VALIDFRAMERESULT_GOODFRAME;
			
		}
		return VALIDFRAMERESULT_OK;
	}
	
	/**
	 * Returns false as soon as a frame fails validation. Frames are checked only while 43 or more
	 * bits remain, and the packet then passes if at most 8 bits, up to one byte of padding, are
	 * left. An exception from the reader is logged, and the packet is still accepted.
	 */
	public static boolean validatePacket(byte[] buf, int sampleOffset, int len)
	{
		try
		{
			IBitReader reader = new BitReaderFast(buf, sampleOffset, len);

			int sbCount = 0;
			
			while (reader.remaining() >= 43)
			{
				int res = validateFrame(reader);
				if (res == VALIDFRAMERESULT_ERROR)
					return false;
				else if (res == VALIDFRAMERESULT_ENDSEQUENCE)
					continue;
				else if (res == VALIDFRAMERESULT_GOODFRAME)
					sbCount++;
			}
			return reader.remaining() <= 8;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.indexOf(15 * 23, ""), e);
		}

		return true;
	}

}
