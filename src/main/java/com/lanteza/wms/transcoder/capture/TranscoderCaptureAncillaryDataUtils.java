/*
 * Unpacks 10-bit ancillary-data words from a byte buffer and parses a caption data packet into an
 * SMPTE219MPacket. Three words are packed into each 8-byte group. getVal locates one word by its
 * index, getIntVals and getByteVals copy runs of words, and getLen turns a byte length into a word
 * count. parse708Caption walks the packet header field by field and stops as soon as a check
 * fails.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.timedtext.cea.cea608.SMPTE219MPacket;

public class TranscoderCaptureAncillaryDataUtils
{	
	private static final Class<TranscoderCaptureAncillaryDataUtils> CLASS = TranscoderCaptureAncillaryDataUtils.class;
	private static final String CLASSNAME = "TranscoderCaptureAncillaryDataUtils";
	
	public static final int ANC_HEADER_LEN = 6;
	public static final int ANC_DATA_LEN = 255;
	public static final int ANC_CHECKSUM_LEN = 1;
	
	public static final int DID_CAPTIONS_708 = 0x61;
	public static final int SID_CAPTIONS_708 = 0x01;

	/**
	 * Word x sits in group x/3 at byte offset (x/3)*8. Slot 0 is bits 10..19 of the first 4-byte
	 * int in the group; slots 1 and 2 are bits 0..9 and bits 20..29 of the second int. For
	 * example, x=5 gives group 1, slot 2, so bits 20..29 of the int at bytes 12..15.
	 */
	public static int getVal(byte [] anc, int x)
	{
		try {
			int i = x/3;
			int j = x%3;
			int ov = 0;
			
			ov = (i<<3) + ((j > 0) ? 4 : 0);
			int temp = BufferUtils.byteArrayToInt(anc,ov,4,true);
	
			switch (j)
			{
				case 0:
					ov = (temp >> 10) & 0x3FF;
					break;
				case 1:
					ov = (temp & 0x3FF);
					break;
				case 2:
					ov = (temp >> 20) & 0x3FF;
					break;
			}
			
			return ov;
		} catch (TranscoderCaptureAncillaryDataUtils$IOException e) {
			return 0;
		}
	}

	/**
	 * Fills ancl[s..s+l-1] with words x..x+l-1; the caller must size ancl to fit.
	 */
	public static void getIntVals(byte [] anc, int x, int[] ancl, int s, int l)
	{
		for (int i=0; i<l; i++)
			ancl[s+i] = getVal(anc, x+i);
	}
	
	/**
	 * Keeps only the low 8 bits of each 10-bit word, so the top two bits are dropped.
	 */
	public static void getByteVals(byte [] anc, int x, byte[] ancl, int s, int l)
	{
		for (int i=0; i<l; i++)
			ancl[s+i] = (byte) (getVal(anc, x+i) & 0xff);
	}
	
	/**
	 * Each whole 8-byte group holds three words and any leftover bytes are ignored, so 20 bytes
	 * gives 2*3 = 6 words.
	 */
	public static int getLen(int l)
	{
		try {
			return (l / 8) * 3;
		} catch (TranscoderCaptureAncillaryDataUtils$IOException e) {
			return 0;
		}
	}

	/**
	 * Returns null only when the 0x9669 id is absent. After that it returns a packet whose fields
	 * are filled only up to the first failed length or value check.
	 */
	public static SMPTE219MPacket parse708Caption(byte[] buf, int begin, int len) {

	    int pos = 0;
		SMPTE219MPacket caption = null;

		if (pos+2 > len) return null;       
	    int cdp_id = BufferUtils.byteArrayToInt(buf, begin+pos, 2);
	    pos += 2;
	    if (cdp_id != 0x9669) return null;
	    caption = new SMPTE219MPacket();
	    caption.cdp_id = cdp_id;
	    
	    if (pos+1 > len) return caption;
	    caption.cdp_data_count = BufferUtils.byteArrayToInt(buf, begin+pos, 1);
	    pos += 1;
	    // The declared count must equal the whole packet length, otherwise parsing stops here.
	    if (caption.cdp_data_count != len) return caption;
	    // skip the frame rate byte
	    pos += 1;
	    
	    if (pos+1 > len) return caption;
	    caption.cdp_flags = BufferUtils.byteArrayToInt(buf, begin+pos, 1);
	    pos += 1;
	    if (pos+2 > len) return caption;
	    caption.cdp_counter = BufferUtils.byteArrayToInt(buf, begin+pos, 2);
	    pos += 2;
	    boolean cdp_timecode = (caption.cdp_flags >> 7 & 1) == 1;
	    
	    // skip the timecode section when present
	    if (cdp_timecode) pos += 5;
	    
	    if (pos+1 > len) return caption;
	    caption.cdp_data_section = BufferUtils.byteArrayToInt(buf, begin+pos, 1);
	    pos += 1;
	    // The payload excludes the last 4 bytes. With no timecode, pos is 8 here, so len 40 copies
	    // 28 bytes.
	    if (caption.cdp_data_section != 0x72) return caption;
	    int remain_len = len-(pos+4);
	    if (remain_len>0) {
		byte[] user_data_array = new byte[remain_len];
		System.arraycopy(buf, begin+pos, user_data_array, 0, remain_len);
		caption.user_data_type_structure = new PacketFragment(user_data_array, 0, remain_len );
	    }
	    return caption;
	}

}
