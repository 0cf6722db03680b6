/*
 * Holds one depacketized RTP media frame as an ordered list of byte fragments and writes it to a
 * media stream. Fragments are added through addFragment, which keeps size in step, and seq,
 * timecodes, type and codec are set before write is called. For H.264, write can first rewrite the
 * framing, then walks the 4-byte length-prefixed NAL units to pick the frame type and capture
 * SPS/PPS, and can drop NAL units. It then updates the track's codec config, prefixes an FLV-style
 * tag header and copies the fragments into the stream. getH264CodecConfigInfo and
 * getH265CodecConfigInfo run the same walk only to collect parameter sets, and the start-code
 * helpers convert Annex B framing to lengths.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frame types follow the FLV numbering written into the tag header: 1 is a key frame, 2 an inter
 * frame, and 3 is used here for B slices and some H.265 delimiters.
 */
public class RTPPacket {
	
	/**
	 * Ordered byte slices making up the payload; size should equal the sum of their lengths, which
	 * addFragment and clearFragments maintain but setSize and incSize do not check.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Composition time offset; write packs its low 24 bits big-endian into bytes 2 to 4 of the
	 * video tag header.
	 */
	protected long timeoffset = 0;
	protected int size = 0;
	protected int type = IVHost.CONTENTTYPE_VIDEO; // video
	/**
	 * Codec id in FLV numbering; write treats 7 as H.264 and 12 as H.265.
	 */
	protected int codec = 7; // h.264/AVC
	/**
	 * Set by write from the NAL units; stays 0 until then.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	/**
	 * Set from a stream property; when on, debug lines go out at info level and debugLog is forced
	 * on.
	 */
	protected boolean isRTPPacketDebug = false;
	/**
	 * Units whose type is at or above this value are removed when it is positive; -1 and the
	 * property default 0 both leave filtering off.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * True until loadStreamProperties has run once for this packet, so properties are read at most
	 * once; clone copies the flag.
	 */
	protected boolean getProperties = true;
	/**
	 * Enables fixH264WrappingInPlace before each length-prefixed walk.
	 */
	protected boolean fixH264WrappingProblems = true;

	/**
	 * When on, a changed SPS/PPS config is also written into the stream, not only stored on the
	 * track.
	 */
	protected boolean sendCodecConfigChanges = false;
	/**
	 * Enables fixNalLenStartcodeMix in write; off unless a stream property turns it on.
	 */
	protected boolean fixH264VideoNALLenStartcodeMix = false;
	
    /**
     * Copies at most max bytes from the front of the fragments and returns null when max or size
     * is 0 or less. Example: max 10, size 25 and fragments of 6 and 8 bytes copy 6, then 4, reach
     * 10 and stop.
     */
    public byte[] getBytes(int max) {
    	byte[] bytes = null;
    	int length = Math.min(max, size);
    	if (length > 0) {
    		bytes = new byte[length];
    		int total = 0;
    		
    		for(IPacketFragment fragment: fragments) {
    			// Bytes still needed, capped at this fragment's length.
    			int copylen = length - total;
    			if (copylen > fragment.getLen())
    				copylen = fragment.getLen();
    			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, total, copylen);
    			
    			total += copylen;
    			if (total >= max)
    				break;
    		}
    	}
    	return bytes;
    }

	public RTPPacket()
	{
	}
	
	/**
	 * Shallow copy: the new packet gets its own list but holds the same fragment objects and
	 * buffers, so in-place edits of a buffer show in both packets.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket packet = new RTPPacket();
		
		packet.seq = seq;
		packet.timecode = timecode;
		packet.timecodeMillis = timecodeMillis;
		packet.timeoffset = timeoffset;
		packet.size = size;
		packet.type = type;
		packet.codec = codec;
		packet.frameType = frameType;
		packet.debugLog = debugLog;
		packet.isRTPPacketDebug = isRTPPacketDebug;
		packet.nalUnitFilter = nalUnitFilter;
		packet.isISliceKey = isISliceKey;
		packet.isAllISliceKey = isAllISliceKey;
		packet.getProperties = getProperties;
		packet.fixH264WrappingProblems = fixH264WrappingProblems;
		packet.fixH264VideoNALLenStartcodeMix = fixH264VideoNALLenStartcodeMix;
		
		packet.fragments.addAll(fragments);
		
		return packet;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	/**
	 * Sets only seq and timecode; every flag keeps its default.
	 */
	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Returns null on an empty list.
	 */
	public IPacketFragment getFirstFragment()
	{
		int i = 0;
		int count = fragments.size();
		if (i < count)
			return fragments.get(0);
		return null;
	}

	/**
	 * Null when there are no fragments.
	 */
	public IPacketFragment getLastFragment()
	{
		int count = fragments.size();
		if (count > 0)
			return fragments.get(count - 1);
		return null;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Adds to the recorded size without touching fragments, so the caller keeps the two in step.
	 */
	public void incSize(int size)
	{
		this.size += size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Appends and grows size by the fragment length, keeping size the sum of all fragment lengths.
	 */
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	/**
	 * Inserts at idx, shifting later fragments; an idx beyond the list size makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public void addFragment(int idx, PacketFragment fragment)
	{
		fragments.add(idx, fragment);
		size += fragment.getLen();
	}

	/**
	 * Empties the payload and resets size to 0; all other fields are kept.
	 */
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Writes to the stream with test mode off.
	 */
	public void write(RTPTrack rtpTrack, long tc)
	{
		write(rtpTrack, tc, false);
	}
	
    /**
     * Returns the single fragment's own buffer, not a copy, when it covers that whole array, so
     * writing into the result changes the packet. Otherwise it flattens all fragments into a new
     * array of size bytes. Null when there are no fragments.
     */
    public byte[] toArray() {
    	int fragcount = fragments.size();
    	if (fragcount <= 0)
    		return null;
    	
    	byte[] data = null;
    	if (fragcount==1) {
    		IPacketFragment fragment = fragments.get(0);
    		if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
    			data = fragment.getBuffer();
    	}

    	if (data == null) {
	    	data = new byte[size];	
	    	int index = 0;
	    	
			for(IPacketFragment fragment: fragments) {
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, index, fragment.getLen());
				index += fragment.getLen();
			}
    	}
    	
    	return data;
    }
    

	/**
	 * Flattens the packet, lets H264Utils rewrite a buffer that mixes 4-byte lengths and start
	 * codes, and swaps the result in as the only fragment. Callers build a new reader afterwards
	 * because the fragments change.
	 */
	private final void fixNalLenStartcodeMix(RTPTrack rtpTrack, PacketFragmentListReader in)
	{
		// convert the packet to a byte array and fix it
		byte[] data = this.toArray();
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(data, 0, data.length, 4);
		
		// replace the fragments with the newly fixed buffer
		fragments.clear();
		fragments.add(new PacketFragment(fixed, 0, fixed.length));
		size = fixed.length;
	}

	
	/**
	 * Handles a packet whose first 4-byte length covers the whole packet while its body is framed
	 * with Annex B start codes, turning each 00 00 00 01 into the 4-byte length of the unit that
	 * follows. It consumes 8 bytes from the reader and may replace the fragments, so every caller
	 * builds a new reader after it. Returns true when it rewrote the packet; exceptions from the
	 * reads are swallowed and leave it false.
	 */
	private final boolean fixH264WrappingInPlace(RTPTrack rtpTrack, PacketFragmentListReader in)
	{
		boolean done = false;
		
		byte[] header = new byte[5];
		int actualSize = getSize();
		
		// More than 8 bytes are needed so both 4-byte reads succeed.
		if (in.remaining() > 8)
		{
			try
			{
				// read the NAL unit size header
				in.get(header, 0, 4);
				
				int nalUnitSize = BufferUtils.byteArrayToInt(header, 0, 4);
				
				// read the next header to see if the NAL unit size is matched and a startcode was found
				in.get(header, 0, 4);
				
				// Case 1: the outer length equals size minus 4 and the body begins with a start
				// code. Example: size 30 with start codes at 4 and 15 writes 15-4-4 = 7 at offset
				// 4 and 30-15-4 = 11 at offset 15, then keeps bytes 4 to 29, dropping the outer
				// length.
				if (!done && nalUnitSize == actualSize - 4 && header[0]==0x00 && header[1]==0x00 && header[2]==0x00 && header[3]==0x01)
				{
					// toArray may hand back the fragment's own buffer, so the rewrite can land in
					// that buffer.
					byte[] bufIn = this.toArray();
					int p1 = -1;
					
					// The scan stops 4 bytes before the end so i+3 stays in range.
					for(int i=4; i<bufIn.length-4; i++)
					{
						// find a start code
						if (bufIn[i]==0x00 && bufIn[i+1]==0x00 && bufIn[i+2]==0x00 && bufIn[i+3]==0x01)
						{
							if (p1 >= 0)
							{
								BufferUtils.intToByteArray(i-p1-4, bufIn, p1, 4);
							}
							p1=i;
						}
					}
					
					if (p1 >= 0)
					{
						BufferUtils.intToByteArray(bufIn.length - p1 - 4, bufIn, p1, 4);
					}
					
					fragments.clear();
					fragments.add(new PacketFragment(bufIn, 4, bufIn.length-4));
					size = bufIn.length-4;
					
					done = true;
				}

				// the first NAL unit spans the packet but is not a slice: convert the start codes to lengths
				int h264NalUnitType = header[0] & 0x1F;
				
				// Case 2: the outer length spans the packet and the first unit is neither a
				// non-IDR nor an IDR slice, so embedded start codes are taken as unit boundaries.
				// p1 starts at 0, so the outer length is overwritten with the first unit's length.
				// Example: size 30 with a start code at 15 writes 11 at offset 0 and 11 at offset
				// 15; with no start code it writes the same 26 back.
				if (!done && (nalUnitSize == actualSize - 4 && h264NalUnitType!=1) && h264NalUnitType!=5)
				{
					byte[] bufIn = this.toArray();
					int p1 = 0;
					
					for(int i=4; i<bufIn.length-4; i++)
					{
						// find a start code
						if (bufIn[i]==0x00 && bufIn[i+1]==0x00 && bufIn[i+2]==0x00 && bufIn[i+3]==0x01)
						{
							if (p1 >= 0)
							{
								BufferUtils.intToByteArray(i-p1-4, bufIn, p1, 4);
							}
							p1=i;
						}
					}
					
					if (p1 >= 0)
					{
						BufferUtils.intToByteArray(bufIn.length - p1 - 4, bufIn, p1, 4);
					}
					
					fragments.clear();
					// The whole buffer is kept because offset 0 now holds a valid length.
					fragments.add(new PacketFragment(bufIn, 0, bufIn.length));
					size = bufIn.length;

					done = true;
				}
			}
			catch (Exception e)
			{
				
			}
			
		}
		
		return done;
	}
	
	/**
	 * Walks 4-byte length-prefixed H.264 NAL units, keeping the last SPS (type 7) and every PPS
	 * (type 8) in order. It also decodes start-code framed units carried inside an access unit
	 * delimiter (type 9), which may set frameType to 1. Missing parts are filled from the track,
	 * and the result is null unless an SPS and a PPS list both end up present.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		byte[] header = new byte[5];
		int actualSize = getSize();
		
		PacketFragmentListReader in = new PacketFragmentListReader(fragments, actualSize);
		
		// fixH264WrappingInPlace may replace fragments and consumes reader bytes, so size and
		// reader are taken again.
		if (fixH264WrappingProblems)
		{
			fixH264WrappingInPlace(rtpTrack, in);
			actualSize=getSize();
			in = new PacketFragmentListReader(fragments, actualSize);
		}
		
		// Five bytes cover the length prefix plus the NAL header byte; that byte is read here, so
		// every later count uses the unit size minus 1.
		while (in.remaining() >= 5)
		{
			in.get(header);

			int h264NalUnitSize = BufferUtils.byteArrayToInt(header, 0, 4);
			int h264NalUnitType = header[4] & 0x1F;
			int offset = 0;

			// ensure that NAL unit size doesn't exceed the buffer size
			if (h264NalUnitSize - 1 > in.remaining() || h264NalUnitSize < 0)
				break;

			if (h264NalUnitSize > 1 && (h264NalUnitType == 7 || h264NalUnitType == 8)) // SPS or PPS
			{
				// offset counts bytes of this unit already read after the header byte, so the
				// later skip lands exactly on the next length prefix.
				if (in.remaining() >= (h264NalUnitSize - 1 - offset))
				{
					byte[] nalUnit = new byte[h264NalUnitSize];
					nalUnit[0] = header[4];
					in.get(nalUnit, 1, h264NalUnitSize - 1);
					offset = h264NalUnitSize - 1;

					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					if (h264NalUnitType == 7)
						codecConfigInfo.sps = nalUnit;
					else if (h264NalUnitType == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnit);
					}
				}
			}
			else if (h264NalUnitSize > 1 && h264NalUnitType == 9 && in.remaining() >= (h264NalUnitSize - 1 - offset)) // access unit delimiter
			{
				byte[] nalUnit = new byte[h264NalUnitSize];
				nalUnit[0] = header[4];
				in.get(nalUnit, 1, h264NalUnitSize - 1);
				offset += h264NalUnitSize - 1;

				// The AUD payload is scanned from byte 3 for 3-byte start codes; a config found
				// there replaces whatever was gathered so far.
				AudDecode audDecode = this.decodeAud(nalUnit, 3, nalUnit.length - 3);

				if (audDecode.isKeyFrame)
					this.frameType = 1;

				if (audDecode.codecConfigInfo != null)
					codecConfigInfo = audDecode.codecConfigInfo;
			}

			if (in.remaining() < (h264NalUnitSize - 1 - offset)) // ensure the entire NAL unit is present
				break;
			
			in.skip(h264NalUnitSize - 1 - offset);

			// A payload that ends exactly on a unit boundary exits here.
			if (in.remaining() == 0)
				break;
		}
		
		// Track values only fill gaps once this packet supplied at least one parameter set or AUD
		// config; a packet with none returns null without consulting the track.
		if (codecConfigInfo != null)
		{
			// fill in missing parts from the track's current config
			if (codecConfigInfo.vps == null && rtpTrack != null)
				codecConfigInfo.vps = rtpTrack.getVPS();
			
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			
			if (codecConfigInfo.psps == null && rtpTrack != null)
				codecConfigInfo.psps = rtpTrack.getSPSMulti();
			
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();
			
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		return codecConfigInfo;
	}
	
	/**
	 * Same walk for H.265, after the same wrapping rewrite: the type is bits 1 to 6 of the first
	 * header byte, with VPS 32, SPS 33, PPS 34 and AUD 35. Only the first of the two H.265 header
	 * bytes is in the 5-byte read, so the rest of the unit still counts as size minus 1.
	 */
	public RTPPacketCodecConfigInfo getH265CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		byte[] header = new byte[5];
		int actualSize = getSize();
		PacketFragmentListReader in = new PacketFragmentListReader(fragments, actualSize);
		
		if (fixH264WrappingProblems)
		{
			fixH264WrappingInPlace(rtpTrack, in);
			actualSize=getSize();
			in = new PacketFragmentListReader(fragments, actualSize);
		}
		
		// Requires 6 bytes even though only 5 are read per header.
		while (in.remaining() >= 6)
		{
			in.get(header);
					
			int h265NalUnitSize = BufferUtils.byteArrayToInt(header, 0, 4);
			int h265NalUnitType = (header[4] >> 1) & 0x3F;
			int offset = 0;

			// ensure that NAL unit size doesn't exceed the buffer size
			if (h265NalUnitSize - 1 > in.remaining() || h265NalUnitSize < 0)
				break;
			
			if (h265NalUnitSize > 1 && (h265NalUnitType == 33 || h265NalUnitType == 34 || h265NalUnitType == 32)) // SPS, PPS or VPS
			{
				if (in.remaining() >= (h265NalUnitSize - 1-offset))
				{
					byte[] nalUnit = new byte[h265NalUnitSize];
					nalUnit[0] = header[4];
					in.get(nalUnit, 1, h265NalUnitSize - 1);
					offset = h265NalUnitSize - 1;
					
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (h265NalUnitType == 33)
						codecConfigInfo.sps = nalUnit;
					else if (h265NalUnitType == 34)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnit);
					}
					else if (h265NalUnitType == 32)
						codecConfigInfo.vps = nalUnit;
				}
			}
			else if (h265NalUnitSize > 1 && h265NalUnitType == 35 && in.remaining() >= (h265NalUnitSize - 1-offset)) // access unit delimiter
			{
				byte[] nalUnit = new byte[h265NalUnitSize];
				nalUnit[0] = header[4];
				in.get(nalUnit, 1, h265NalUnitSize - 1);
				offset += h265NalUnitSize - 1;

				// AUD payloads go through the same decodeAud used for H.264.
				AudDecode audDecode = this.decodeAud(nalUnit, 3, nalUnit.length-3);
				
				if (audDecode.isKeyFrame)
					this.frameType = 1;
				
				if (audDecode.codecConfigInfo != null)
					codecConfigInfo = audDecode.codecConfigInfo;
			}

			if (in.remaining() < (h265NalUnitSize - 1-offset)) // ensure the entire NAL unit is present
				break;
			
			in.skip(h265NalUnitSize - 1-offset);

			if (in.remaining() == 0)
				break;
		}

		if (codecConfigInfo != null)
		{
			// fill in missing parts from the track's current config
			if (codecConfigInfo.vps == null && rtpTrack != null)
				codecConfigInfo.vps = rtpTrack.getVPS();
			
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			
			if (codecConfigInfo.psps == null && rtpTrack != null)
				codecConfigInfo.psps = rtpTrack.getSPSMulti();
			
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();
			
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		
		return codecConfigInfo;
	}
	
	
	/**
	 * Result holder for decodeAud: whether any inner unit marks a key frame, and any SPS/PPS
	 * found.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}

	/**
	 * Classifies one unit starting at offset by its H.264 type. IDR (5) sets isKeyFrame, SPS (7)
	 * stores a copy, PPS (8) appends a copy, and a non-IDR slice (1) is key only when its
	 * slice_type is I (2 or 7). A len below 1 does nothing.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] nalUnitBuf, int offset, int len)
	{
		if (len >= 1)	{
			int h264NalUnitType = nalUnitBuf[offset] & 0x1f;
			if (h264NalUnitType == 5)			{ // IDR slice
				audDecode.isKeyFrame = true;
			}
			else if (h264NalUnitType == 7 || h264NalUnitType == 8)			{ // SPS or PPS
				if (audDecode.codecConfigInfo == null)
					audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();

				byte[] nalUnit = new byte[len];
				System.arraycopy(nalUnitBuf, offset, nalUnit, 0, len);

				if (h264NalUnitType == 7)
					audDecode.codecConfigInfo.sps = nalUnit;
				else if (h264NalUnitType == 8)			{
					if (audDecode.codecConfigInfo.ppss == null) audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
					audDecode.codecConfigInfo.ppss.add(nalUnit);
				}
			}
			else if (h264NalUnitType == 1)			{ // non-IDR slice
				byte[] sliceBytes2 = new byte[20];

				// copy the slice header, dropping emulation prevention bytes
				int offset2 = 0;
				// At most 20 payload bytes after the header byte are examined, bounded also by len
				// and the array end. Example: len 8 gives end 8, so bytes 1 to 7 are examined.
				int end = Math.min(Math.min(sliceBytes2.length + 1, len), nalUnitBuf.length - offset);
				for (int i = 1; i < end; i++) {
					// A 0x03 after two zero bytes is an emulation prevention byte and is dropped;
					// i < 2 skips the check where the look-back would reach before the payload.
					if (i < 2 || nalUnitBuf[offset + i] != 0x03 || (nalUnitBuf[offset + i - 1] != 0x00 || nalUnitBuf[offset + i - 2] != 0x00)) {
						sliceBytes2[offset2] = nalUnitBuf[offset + i];
						offset2++;
					}
				}

				// read the slice type from the slice header
				BitReader br = new BitReader(sliceBytes2, offset2);
				@SuppressWarnings("unused")
				int first_mb_in_slice = br.readExpGolomb();
				int slice_type = br.readExpGolomb();
				if (slice_type == 2 || slice_type == 7) {
					audDecode.isKeyFrame = true;
				}
			}

		}
	}
	

	/**
	 * Splits len bytes from offset at 3-byte 00 00 01 start codes and passes each unit after a
	 * code to decodeAudNALUnit, each code ending the previous unit. Example: len 12 with codes at
	 * 0 and 6 decodes bytes 3 to 5, then 9 to 11. Bytes before the first code are ignored.
	 */
	public AudDecode decodeAud(byte[] nalUnits, int offset, int len)		{
		AudDecode audDecode = new AudDecode();
		
		int start = offset;
		int count = 0;
		int p = -1;

		for (int i=0; i<len-3; i++)
		{
			// find a 3-byte start code
			if (nalUnits[start+i]==0x00 && nalUnits[start+i+1]==0x00 && nalUnits[start+i+2]==0x01)			{
				if (p >= 0)
				{
					count++;
					decodeAudNALUnit(audDecode, nalUnits, start+p, i-p);
				}
				p = i+3;
			}
		}
		
		// p stays -1 when no start code was found, so nothing is decoded.
		if (p > 0)
		{
			count++;
			decodeAudNALUnit(audDecode, nalUnits, start+p, len-p);
		}
		
		return audDecode;
	}
	
	
	/**
	 * Reads the filter and key-frame flags, codec-config sending and the length/start-code option
	 * from the stream properties, using the current field values as defaults except nalUnitFilter,
	 * which defaults to 0. Skipped when stream is null, so a later call tries again.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(JSON.concat("", 61 * 25), 0);    
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.indexOf(26 - 9, ""), isISliceKey);    
			isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.concat("", 218 / 57), isAllISliceKey);    

			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(JSON.concat("", 9 * 57), sendCodecConfigChanges);   
			
			fixH264VideoNALLenStartcodeMix = stream.getProperties().getPropertyBoolean(Base64.indexOf(1577 / 233, ""), fixH264VideoNALLenStartcodeMix);
			
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.indexOf(9 + 4, ""), isRTPPacketDebug);
			if (isRTPPacketDebug)
				debugLog = true;
			
			getProperties = false;
		}
		
		
	}
	
	/**
	 * H.265 uses the same start-code framing, so the H.264 conversion is reused unchanged.
	 */
	public void h265StartCodesToLengths() {
		h264StartCodesToLengths();
	}
	
	/**
	 * Converts an Annex B payload to 4-byte length prefixes. With 4-byte start codes each code is
	 * overwritten in place by its unit's length. With 3-byte codes, which are one byte too short,
	 * new 4-byte header fragments are interleaved with slices of the flattened data. A payload
	 * with neither prefix, or under 4 bytes, is left as it is.
	 */
	public void h264StartCodesToLengths() {
		int packetSize = getSize();
		byte[] data = new byte[packetSize];
		
		int n=0;
		for(IPacketFragment fragment: fragments) {
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, n, fragment.getLen());
			n += fragment.getLen();
		}

		if (packetSize < 4)
			return;
		
		// Example for 4-byte codes: 20 bytes with codes at 0 and 9 write 5 at offset 0 and 7 at
		// offset 9.
		if (data[0]==0x00 && data[1]==0x00 && data[2]==0x00&& data[3]==0x01) {
			int p1 = 0;
			for(int i=4; i<data.length-4; i++)			{
				// find a start code
				if (data[i]==0x00 && data[i+1]==0x00 && data[i+2]==0x00 && data[i+3]==0x01)				{
					if (p1 >= 0)
					{
						BufferUtils.intToByteArray(i-p1-4, data, p1, 4);
					}
					p1=i;
				}
			}
			if (p1 >= 0)
			{
				BufferUtils.intToByteArray(data.length - p1 - 4, data, p1, 4);
			}
			
			fragments.clear();		
			fragments.add(new PacketFragment(data, 0, data.length));		
			this.size = data.length;
		}
		else if (data[0]==0x00 && data[1]==0x00 && data[2]==0x01) {
			fragments.clear();		
			this.size = 0;

			int p1 = 0;
			// The loop bound keeps i+2 inside the array.
			for(int i=3; i<data.length-3; i++)
			{
				// find a start code
				if (data[i]==0x00 && data[i+1]==0x00 && data[i+2]==0x01)
				{
					if (p1 >= 0) {
						int packetlen = i-p1-3;
						byte[] headerbuf = BufferUtils.intToByteArray(packetlen, 4);
						fragments.add(new PacketFragment(headerbuf, 0, headerbuf.length));
						fragments.add(new PacketFragment(data, p1+3, packetlen));
						this.size += headerbuf.length + packetlen;
					}
					p1=i;
				}
			}
			
			if (p1 >= 0) {
				int packetlen = data.length - p1-3;
				byte[] headerbuf = BufferUtils.intToByteArray(packetlen, 4);
				fragments.add(new PacketFragment(headerbuf, 0, headerbuf.length));
				fragments.add(new PacketFragment(data, p1+3, packetlen));
				this.size += headerbuf.length + packetlen;
			}
		}

	}
	
	/**
	 * Builds the stream packet and writes it unless isTestMode is set. The video and audio
	 * branches set frameType and codecHeader, and the payload is written only when updateStream is
	 * still true and the stream exists. Any exception is caught and logged, leaving the stream as
	 * it stood when the exception was thrown.
	 */
	public void write(RTPTrack rtpTrack, long tc, boolean isTestMode)
	{
		if (isTestMode)
			return;
		
		try
		{
			byte[] codecHeader = null;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			// Stays true for audio, data and video codecs other than H.264; the H.264 walk clears
			// it, and only picture-bearing units set it back.
			boolean updateStream = true;

			// load any stream properties
			loadStreamProperties(stream);
			

			if (type == IVHost.CONTENTTYPE_VIDEO) // video
			{
				if (codec == 7) // h.264/AVC
				{
					// Defaults to an inter frame until a unit shows otherwise.
					frameType = 2;

					
					byte[] header = new byte[5];
					byte[] sliceBytes = new byte[20];
					byte[] sliceBytes2 = new byte[20];

					int actualSize = getSize();
					PacketFragmentListReader in = new PacketFragmentListReader(fragments, actualSize);
					
					// Each rewrite may replace fragments, so size and reader are refreshed after
					// it.
					if (fixH264WrappingProblems)
					{
						fixH264WrappingInPlace(rtpTrack, in);
						actualSize=getSize();
						in = new PacketFragmentListReader(fragments, actualSize);
					}

					if (fixH264VideoNALLenStartcodeMix)
					{
						fixNalLenStartcodeMix(rtpTrack,in);
						actualSize = getSize();
						in = new PacketFragmentListReader(fragments, actualSize);
					}


					List<IPacketFragment> filterFragments = null;

					boolean filterNALU = true;
					
					RTPPacketCodecConfigInfo codecConfigInfo = null;

					boolean hasFilteredNALUnits = false;
					
					// A positive filter collects the kept units as offset/length entries into the
					// flattened payload.
					if (nalUnitFilter > 0)
						filterFragments = new ArrayList<IPacketFragment>();					

					// only written if a NAL unit below says so
					updateStream = false;

					boolean updateCodecConfig = false;
					
					while (true)
					{
						// Fewer than 5 bytes cannot hold a length and a header byte, so the stray
						// tail is trimmed off by keeping only the bytes consumed so far.
						if (in.remaining() < 5)
						{
							int actualsize = in.count();
							if (actualsize < 0)
								actualsize = 0;
							if (actualsize > 0)
								PacketFragmentListReader.trim(fragments, actualsize);
							this.size = actualsize;

							if (!isTestMode)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.concat("", 33 * 47));
							break;
						}

						// Start of this unit's length prefix in the flattened payload, recorded
						// for the filter.
						int fragmentOffset = in.count(); // start offset
												
						in.get(header);

						int nalUnitSize = BufferUtils.byteArrayToInt(header, 0, 4);
						int nalUnitType = header[4] & 0x1F;

						// ensure that NAL unit size or NAL unit type don't exceed the buffer size
						if (nalUnitSize - 1 > in.remaining() || nalUnitSize < 0)											
							break;

						// Whole unit span, including its 4-byte prefix.
						int startOffset = 4 + nalUnitSize;

						if (debugLog)
						{
							String logstr = JSON.concat("", 9 * 25) + Integer.toHexString(header[4] & 0xFF)
									 + JSON.concat("", 385 / 81) + nalUnitSize
									 + "" + actualSize
									 + Base64.indexOf(63 * 63, "") + H264Utils.nalUnitTypeToStr(nalUnitType)
									 ;
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(logstr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(logstr);
						}
						
						// bytes of this NAL unit already read past its header
						int offset = 0;

						// Filler data does not mark the packet as worth writing.
						if (nalUnitType == 12) // filler data
						{
							filterNALU = true;
						}
						else if (nalUnitType == 5) // IDR slice
						{
							frameType = 1;
							updateStream = true;
						}				
						else if (nalUnitType == 9) // access unit delimiter
						{
							updateStream = true;
							if (in.remaining() >= (nalUnitSize - 1 - offset))
							{
								byte[] nalUnit = new byte[nalUnitSize];
								nalUnit[0] = header[4];
								in.get(nalUnit, 1, nalUnitSize - 1);
								offset += nalUnitSize - 1;

								AudDecode audDecode = this.decodeAud(nalUnit, 3, nalUnit.length-3);
								
								if (audDecode.isKeyFrame)
									this.frameType = 1;
								
								if (audDecode.codecConfigInfo != null)
									codecConfigInfo = audDecode.codecConfigInfo;
								
							}
						}
						else if (nalUnitType == 7 || nalUnitType == 8) // SPS or PPS
						{
							if (in.remaining() >= (nalUnitSize - 1 - offset))
							{
								byte[] nalUnit = new byte[nalUnitSize];
								nalUnit[0] = header[4];
								in.get(nalUnit, 1, nalUnitSize - 1);
								offset += nalUnitSize - 1;
								
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								
								if (nalUnitType == 7)
								{
									codecConfigInfo.sps = nalUnit;
									filterNALU = true;
								}
								else if (nalUnitType == 8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(nalUnit);
									filterNALU = true;
								}
							}
						}
						else if (nalUnitType == 1) // non-IDR slice
						{
							// Reads up to 20 bytes of the slice header, never more than the unit
							// holds, to reach slice_type.
							updateStream = true;
							int sliceBytesRead = sliceBytes.length > in.remaining() ? in.remaining() : sliceBytes.length;
							if (sliceBytesRead > nalUnitSize - 1)
								sliceBytesRead = nalUnitSize - 1;
							
							in.get(sliceBytes, 0, sliceBytesRead);
							offset += sliceBytesRead;

							// copy the slice header, dropping emulation prevention bytes
							int offset2 = 0;
							for (int i = 0; i < sliceBytesRead; i++)
							{
								if (i < 2 || sliceBytes[i] != 0x03 || (sliceBytes[i - 1] != 0x00 || sliceBytes[i - 2] != 0x00))
								{
									sliceBytes2[offset2] = sliceBytes[i];
									offset2++;
								}
							}

							// read the slice type from the slice header
							BitReader br = new BitReader(sliceBytes2, offset2);
							@SuppressWarnings("unused")
							int first_mb_in_slice = br.readExpGolomb();
							int slice_type = br.readExpGolomb();
							if (slice_type == 2 || slice_type == 7)
							{
								frameType = (isISliceKey == true) ? 1 : 2;
							}
							else if (slice_type == 1 || slice_type == 6)
							{
								frameType = 3;
							}
							// Overrides the checks above for every non-IDR slice.
							if (isAllISliceKey == true)
							{
								frameType = 1;
							}
							
							if (debugLog)
							{
								String logstr = JSON.concat("", 48 - -1) + slice_type 
										 + Base64.indexOf(51 + 87, "") + frameType + "" + FLVUtils.frameTypeToString(frameType) 
										 + Base64.indexOf(21 * 5, "") + isISliceKey 
										 + Base64.indexOf(33 * 17, "") + isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(logstr);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(logstr);
							}
						}
						else if (nalUnitType <= 6)
						{
							// Other types up to 6, such as data partitions and SEI, also make the
							// packet writable.
							updateStream = true;
						}

						if (filterFragments != null)
						{
							// Example: with a filter of 6, slice units (types 1 to 5) are kept,
							// and SEI, SPS, PPS and AUD are dropped.
							if (nalUnitType < nalUnitFilter)
							{

								filterFragments.add(new PacketFragment(null, fragmentOffset, startOffset));
							}
							else
							{
								hasFilteredNALUnits = true;
							}
						}

						if (in.remaining() < (nalUnitSize - 1 - offset)) // ensure the entire NAL unit is present
						{
							// Equals fragmentOffset, so the payload is cut back to just before the
							// incomplete unit.
							int actualsize = in.count() - 5 - offset;
							if (actualsize < 0)
								actualsize = 0;
							if (actualsize > 0)
								PacketFragmentListReader.trim(fragments, actualsize);
							this.size = actualsize;
												
							if (!isTestMode)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.indexOf(244 / 57, ""));
							break;
						}
						
						// Skips the rest of the unit, less what was already read.
						in.skip(nalUnitSize - 1 - offset);
						
						if (in.remaining() == 0)
							break;
					}
					
					// Rebuilt only when something was dropped: the payload is flattened into one
					// array and the kept entries are pointed at it, which makes their
					// fragmentOffset-based offsets valid.
					if (filterFragments != null && hasFilteredNALUnits && this.getSize() >= 0)
					{
						byte[] buf = new byte[this.getSize()];
						int n = 0;
						
						for(IPacketFragment fragment: fragments) {
							int len = fragment.getLen();			
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, n, len);
							n += len;
						}
						
						size = 0;
						
						for(IPacketFragment fragment: filterFragments) {
							fragment.setBuffer(buf);
							size += fragment.getLen();
						}
						
						fragments = filterFragments;
					}
					
					if (codecConfigInfo != null)
					{
						boolean setCodecConfig = false;
						boolean sendCodecConfig = false;
						
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							// The track's profile-level-id bytes go into the formatted config
							// along with the SPS and PPS list.
							byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
							codecHeader = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							if (codecHeader != null)
							{
								byte[] rtpCodecHeader = rtpTrack.getCodecConfig();
								// The track has no config yet, so it is stored and always sent,
								// whatever sendCodecConfigChanges says.
								if (rtpCodecHeader == null)
								{
									setCodecConfig = true;
									sendCodecConfig = true;
								}
								else
								{
									
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo fourccCodecConfigInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecHeader, 0, codecHeader.length);
										String codecConfigPartsStr = "";
										if (h264CodecConfigParts != null)
										{
											String profileLevelIDStr = h264CodecConfigParts.getProfileLevelIdStr();
											if (profileLevelIDStr.length() > 0)
												codecConfigPartsStr += Base64.indexOf(-2 - -24, "") + profileLevelIDStr.toUpperCase();
											
											String spsStr = h264CodecConfigParts.getSpropParameterSetsStr();
											if (spsStr.length() > 0)
											{
												codecConfigPartsStr += JSON.concat("", 526 / 153) + spsStr;
											}
												
										}
							
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.concat("", -60 - 63)+codecConfigPartsStr);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.concat("", 3 * 21)+BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.concat("", 117 - 33)+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.indexOf(19 * 33, "")+fourccCodecConfigInfo.toString());
									}
									
									
									// The track's stored config follows every change, while
									// sending a changed config into the stream is opt-in.
									setCodecConfig = !Arrays.equals(rtpCodecHeader, codecHeader);
									
									if (sendCodecConfigChanges)
									{
										sendCodecConfig =!Arrays.equals(rtpCodecHeader, codecHeader);
									}
								}
							}
						}
						
						if (setCodecConfig)
							rtpTrack.setCodecConfig(codecHeader);
						
						if (sendCodecConfig)
							RTPUtils.writeCodecConfig(rtpTrack, tc, codecHeader);
					}
					
				}
				else if (codec == 12) // h.265/HEVC
				{
					// H.265 gets no framing rewrites, filtering or codec-config handling here;
					// only the frame type is derived.
					frameType = 2;
					
					byte[] header = new byte[5];
					byte[] sliceBytes = new byte[20];
					byte[] sliceBytes2 = new byte[20];

					int actualSize = getSize();
					PacketFragmentListReader in = new PacketFragmentListReader(fragments, actualSize);
					
					while (in.remaining() >= 5)
					{
						in.get(header);
						
						int h264NalUnitSize = BufferUtils.byteArrayToInt(header, 0, 4);
						int h264NalUnitType = (header[4] >> 1) & 0x3F;
						
						// ensure that NAL unit size or NAL unit type don't exceed the buffer size
						if (h264NalUnitSize - 1 > in.remaining() || h264NalUnitSize < 0)
							break;

						// bytes of this NAL unit already read past its header
						int offset = 0;

						if (h264NalUnitType == 19	// IDR_W_RADL
								|| h264NalUnitType == 20)	// IDR_N_LP
						{
							this.frameType = 1;
						}
						else if (h264NalUnitType == 32) { // VPS
							// A VPS in the packet marks it as a key frame.
							this.frameType = 1;
						}
						else if (h264NalUnitType == 35) // access unit delimiter
						{
							if (h264NalUnitSize >= 3 && in.remaining() >= (h264NalUnitSize - 1 - offset))
							{
								byte[] nalUnit = new byte[h264NalUnitSize];
								nalUnit[0] = header[4];
								in.get(nalUnit, 1, h264NalUnitSize - 1);
								offset += h264NalUnitSize - 1;
																	
								// nalUnit[2] is the first byte after the two-byte H.265 unit
								// header; 16 marks a key frame and 80 frame type 3.
								if (nalUnit[2] == 16)
									this.frameType = 1;
								else if (nalUnit[2] == 80)
									this.frameType = 3;
							}
							
						}

						if (in.remaining() < (h264NalUnitSize - 1 - offset))
							break;
						
						in.skip(h264NalUnitSize - 1 - offset);
					}
				}



				// codecHeader is replaced here: for H.264 it held the formatted config, and now it
				// becomes the per-packet tag header. For codecs 7, 8, 10, 11 and 12 it is 5 bytes:
				// the codec id with frameType in the high nibble, packet type 1, then the 24-bit
				// composition offset. Example: an H.264 key frame with timeoffset 66 gives 17 01
				// 00 00 42 in hex.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
					case 12:
						byte[] nalPacketType = { 0x01 };
						byte[] nalPacketTC_val = { (byte) ((timeoffset >> 16) & 0xFF), (byte) ((timeoffset >> 8) & 0xFF), (byte) (timeoffset & 0xFF) };
						byte[] nalPacketTC = new byte[5];
						nalPacketTC[0] = (byte) (codec + (frameType << 4));
						nalPacketTC[1] = nalPacketType[0];
						nalPacketTC[2] = nalPacketTC_val[0];
						nalPacketTC[3] = nalPacketTC_val[1];
						nalPacketTC[4] = nalPacketTC_val[2];
						codecHeader = nalPacketTC;
						break;
					// Other video codecs get a single byte with the same codec and frame-type
					// nibbles.
					default:
						byte[] interFrameCodec = { 0x00 };
						interFrameCodec[0] = (byte) (codec + (frameType << 4));
						codecHeader = interFrameCodec;
						break;
				}
				
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO) // audio
			{
				// The audio header puts codec in the high nibble and frameType in the low nibble;
				// codecs 9, 10 and 12 add a packet type byte of 1. Example: codec 10 with
				// frameType 0 gives A0 01.
				switch (codec)
				{
					case 9:
					case 10:
					case 12:
						byte[] nalPacketType = { 0x01 };

						byte[] nalPacketTC = new byte[2];
						nalPacketTC[0] = (byte) ((codec << 4) + frameType);
						nalPacketTC[1] = nalPacketType[0];
						codecHeader = nalPacketTC;
						break;
					default:
						byte[] audioCodec = { 0x00 };
						audioCodec[0] = (byte) ((codec << 4) + frameType);
						codecHeader = audioCodec;
						break;
				}
			}

			// Data packets reach this point with codecHeader null, so only their fragments are
			// written.
			if (!updateStream || stream == null)
				return;
			
			// Total written size is the tag header plus every fragment with a positive length,
			// which matches what is added below.
			int packetSize = codecHeader == null ? 0 : codecHeader.length;
			if (fragments != null)
			{
				
				for(IPacketFragment fragment: fragments) {		
					int len = fragment.getLen();
					
					if (len <= 0)
						continue;

					packetSize += len;
				}
			}

			if (packetSize > 0)
			{
				
				// Runs before the stream packet is started, with the same timecode.
				rtpTrack.checkSendMetadata(tc);
				
				if (debugLog)
				{
					String logstr = JSON.concat("", 971 / 219) 
							 + (type==9?Base64.indexOf(13 - 8, ""):Base64.indexOf(-42 - -54, ""))
							 + JSON.concat("", 56 - 39) + packetSize
							 + Base64.indexOf(-43 - -4, "") + tc + "" + timecode + "" + System.currentTimeMillis() + "" + timeoffset
							 + (type==9?Base64.indexOf(205 / 47, "")+(frameType == 1):"")
							 ;
					
					if (isRTPPacketDebug)
						WMSLoggerFactory.getLogger(RTPPacket.class).info(logstr);
					else
						WMSLoggerFactory.getLogger(RTPPacket.class).debug(logstr);
				}
				
				// Each type follows the same order: timecode, total size, start of packet, then
				// the header and fragment data appended.
				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					stream.setVideoTC(tc, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					if (codecHeader != null)
						stream.addVideoData(codecHeader, 0, codecHeader.length);
				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					stream.setAudioTC(tc, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					if (codecHeader != null)
						stream.addAudioData(codecHeader, 0, codecHeader.length);
				}
				else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
				{
					stream.setDataType(type);
					stream.setDataTC(tc, true);
					stream.setDataSize(packetSize);
					stream.startDataPacket();
					if (codecHeader != null)
						stream.addDataData(codecHeader, 0, codecHeader.length);
				}
				
				if (fragments != null)
				{
					
					// Empty fragments are skipped here just as they were left out of the size sum.
					for(IPacketFragment fragment: fragments) {
						if (fragment.getLen() <= 0)
							continue;

						if (type == IVHost.CONTENTTYPE_VIDEO)
						{
							stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else if (type == IVHost.CONTENTTYPE_AUDIO)
						{
							stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
						{
							stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
					}
				}
				
			}										
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.indexOf(-40 - 13, ""), e);
		}

	}
	
	public boolean isFixH264WrappingProblems() {
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems) {
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	/**
	 * Millisecond timecode kept alongside timecode; write stamps the stream with its tc argument
	 * instead.
	 */
	public long getTimecodeMillis() {
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis) {
		this.timecodeMillis = timecodeMillis;
	}
}
