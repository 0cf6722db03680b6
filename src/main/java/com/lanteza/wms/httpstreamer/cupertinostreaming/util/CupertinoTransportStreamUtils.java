/*
 * Packs media payloads into 188-byte MPEG transport stream packets, and prepares H.264/H.265
 * frames and audio ID3 headers for that packing. prepareVideoFrame turns the length-prefixed NAL
 * units of an AMFPacket into start-code-separated PacketFragments. It inserts an access unit
 * delimiter and, on key frames, any missing parameter sets from its context. tsWrap takes such a
 * fragment list, sizes its output through calculateTsPacketLayout, then writes TS headers,
 * adaptation fields, PES headers and payload, updating the PID context's continuity counter and
 * discontinuity flag. The estimate methods run the same layout calculation with fixed header
 * assumptions to predict byte overhead.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

import java.util.List;

/**
 * Holds only static constants and helpers and keeps no instance state.
 */
public class CupertinoTransportStreamUtils
{
	/**
	 * Every packet has a 4-byte header, which leaves 184 bytes for adaptation field, PES header
	 * and payload.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * 0x178 is 376 bytes, the length of two 188-byte packets.
	 */
	public static final int TS_DEFAULT_PATPMT_LEN = 0x178;
	/**
	 * Upper bound on the bytes a single PES may span here, matching the 16-bit PES length field.
	 */
	public static final int TS_MAXLEN_PES = 0x00FFFF; // 65535
	public static final int TS_HEADER_LEN = 4;
	
	/**
	 * Indexes into the int array returned by calculateTsPacketLayout; CALCTS_TOTAL is that array's
	 * length.
	 */
	public static final int CALCTS_COUNT = 0;
	public static final int CALCTS_MAXSUBSIZE0 = 1;
	public static final int CALCTS_MAXSUBSIZEN = 2;
	public static final int CALCTS_TOTAL = 3;
	
	public static final int DEFAULT_VIDEOPID = 0x100;
    public static final int DEFAULT_AUDIOPID = 0x101;
    public static final int DEFAULT_DATAPID = 0x102;
    public static final int DEFAULT_ECMPID = 0x200;
   
    /**
     * PES stream ids as used by MPEG-2: 0xE0 and 0xC0 are the first video and audio streams, and
     * 0xBD is private stream 1.
     */
    public static final byte DEFAULT_STREAMID_VIDEO = (byte)0xe0;
    public static final byte DEFAULT_STREAMID_AUDIO = (byte)0xc0;
    public static final byte DEFAULT_STREAMID_DATA = (byte)0xbd;
    public static final byte DEFAULT_STREAMID_ECM = (byte)0xf0;
    
	public static final String PRIV_TRANSPORTSTREAMTIMESTAMP = "com.apple.streaming.transportStreamTimestamp";
	public static final String PRIV_AUDIODESCRIPTION = "com.apple.streaming.audioDescription";
    
	/**
	 * Counts the TS packets needed for lenData bytes, where maxSubsize0 and maxSubsize are the
	 * header bytes of the first packet of the first PES and of later PES. Unless bjustheader is
	 * set, the data is split into PES chunks that stay under TS_MAXLEN_PES. Example: header sizes
	 * 31 and 23 with lenData 1000 fit in one PES. That uses 157 bytes in the first packet, then
	 * ceil(843/184) = 5 more, so count 6.
	 */
	private static int[] calculateTsPacketLayout(int lenData,int maxSubsize0,int maxSubsize,boolean bjustheader)
	{
		int count = 0;
		
		int maxSubsize0Out = Integer.MAX_VALUE;
		int maxSubsizeOut = Integer.MAX_VALUE;
		
		if(bjustheader)
		{
			// With bjustheader the whole payload forms one PES, and maxSubsize0 is reused to hold
			// the first packet's payload room.
			maxSubsize0 = TS_PACKETLEN - maxSubsize0;

			count++;	// just header packet
			lenData -= maxSubsize0;
			if(lenData > 0)
			{
				// Ceiling division of the remaining bytes by the 184-byte payload of a
				// continuation packet.
				count += (lenData / (TS_PACKETLEN - TS_HEADER_LEN)) + (((lenData % (TS_PACKETLEN - TS_HEADER_LEN)) > 0)?1:0);		
			}
		}
		else
		{
			// Counts the whole 184-byte continuation packets that fit after the first packet
			// within TS_MAXLEN_PES. With a 31-byte header: (65535 - 157) / 184 = 355, so
			// maxSubsize0Out = 157 + 355 * 184 = 65477.
			int nPackets0 = (TS_MAXLEN_PES - (TS_PACKETLEN - maxSubsize0)) / (TS_PACKETLEN - TS_HEADER_LEN);
			int nPackets = (TS_MAXLEN_PES - (TS_PACKETLEN - maxSubsize)) / (TS_PACKETLEN - TS_HEADER_LEN);
			maxSubsize0Out = (TS_PACKETLEN - maxSubsize0) + (nPackets0 * (TS_PACKETLEN - TS_HEADER_LEN)); 
			maxSubsizeOut = (TS_PACKETLEN - maxSubsize) + (nPackets * (TS_PACKETLEN - TS_HEADER_LEN)); 

			 // The payload needs more than one PES: the first uses nPackets0 + 1 packets and the
			 // rest are sized by maxSubsizeOut.
			 if(lenData > maxSubsize0Out)
			 { 
				 count += (nPackets0 + 1); 
				 lenData -= maxSubsize0Out;
			     if(lenData > maxSubsizeOut)
			     {
					 // Each full later PES costs nPackets + 1 packets; any remainder forms one
					 // last, shorter PES counted below.
					 int nPackets1 = (lenData / maxSubsizeOut); 
					 count += (nPackets1 * (nPackets + 1));
					 lenData -= (nPackets1 * maxSubsizeOut);
			     }
			     if(lenData > 0)
			     {
			    	 count++;
			    	 lenData -= (TS_PACKETLEN - maxSubsize); 
			    	 if(lenData > 0)
					 {
			    		 count += (lenData / (TS_PACKETLEN - TS_HEADER_LEN)) + (((lenData % (TS_PACKETLEN - TS_HEADER_LEN)) > 0)?1:0);
					 }
			     }
			 }
			 else
			 {
				 count++; 
				 lenData -= (TS_PACKETLEN - maxSubsize0);
				 if(lenData > 0)
				 {
					 count += (lenData / (TS_PACKETLEN - TS_HEADER_LEN)) + (((lenData % (TS_PACKETLEN - TS_HEADER_LEN)) > 0)?1:0);				 
				 }
			 }			
		}
		// In the bjustheader case both size limits stay Integer.MAX_VALUE, so tsWrap never caps
		// its single PES.
		return new int[] { count,maxSubsize0Out,maxSubsizeOut };
	}	
	

	/**
	 * Assumes PCR, a sync frame and DTS, giving header sizes 31 and 23. Every packet after the
	 * first is charged 23 bytes, and half a packet is added. Example: lenData 1000 gives count 6,
	 * so 31 + 23 * 5 + 94 = 240.
	 */
	public static long estimatePacketizationOverheadVideo(int lenData)
	{
		boolean bUsePCR = true;
		boolean fsyncFrame = true;
		boolean bUseDTS = true;
		int lenExtendedHdr = 3 + (bUseDTS?10:5);
		int lenPESHeader = 6 + lenExtendedHdr;
		
		int headersize0 = TS_HEADER_LEN + lenPESHeader + ((bUsePCR || fsyncFrame)?(2 + (bUsePCR?6:0)):0);
		int headersize = TS_HEADER_LEN + lenPESHeader;
		
		int[] layoutout = calculateTsPacketLayout(lenData,headersize0,headersize,false);
		int count = layoutout[CALCTS_COUNT];
		
		return (headersize0 + (headersize * (count - 1))) + (TS_PACKETLEN / 2);
	}
	
	/**
	 * Returns {31, 4}: the first packet's header bytes with PCR, DTS and adaptation field, and the
	 * plain TS header of later packets.
	 */
	public static long[] getTSHeaderSizes()
	{
		boolean bUsePCR = true;
		boolean fsyncFrame = true;
		boolean bUseDTS = true;
		int lenExtendedHdr = 3 + (bUseDTS?10:5);
		int lenPESHeader = 6 + lenExtendedHdr;
		
		int headersize0 = TS_HEADER_LEN + lenPESHeader + ((bUsePCR || fsyncFrame)?(2 + (bUsePCR?6:0)):0);
		int headersize = TS_HEADER_LEN + lenPESHeader;
		
		return new long[] {headersize0,TS_HEADER_LEN};
	}


	/**
	 * Assumes no PCR and no DTS, so the PES header is 14 bytes and the first packet's header is 20
	 * with a 2-byte adaptation field. Later packets are charged only 4 bytes. Example: lenData
	 * 1000 gives count 6, so 20 + 4 * 5 + 94 = 134.
	 */
	public static long estimatePacketizationOverheadOther(int lenData)
	{
		int headerlen = TS_HEADER_LEN;
		boolean bUsePCR = false;
		boolean fsyncFrame = true;
		boolean bUseDTS = false;
		int lenExtendedHdr = 3 + (bUseDTS?10:5);
		int lenPESHeader = 6 + lenExtendedHdr;
		
		int headersize0 = headerlen + lenPESHeader + ((bUsePCR || fsyncFrame)?(2 + (bUsePCR?6:0)):0);
		int headersize = headerlen + lenPESHeader;
		
		int[] layoutout = calculateTsPacketLayout(lenData,headersize0,headersize,false);
		int count = layoutout[CALCTS_COUNT];
		
		return (headersize0 + (headerlen * (count - 1))) + (TS_PACKETLEN / 2);
	}
	
	
	/**
	 * Writes lenData payload bytes, read in order from listFragments, into count * 188 bytes of TS
	 * packets. The list must be non-empty and is drained as it is read. A negative dts or pcr on
	 * the context means that field is omitted. Each call advances tsctx.continuityCounter once per
	 * packet and clears tsctx.signalDiscontinuity once an adaptation field has carried it.
	 */
	public static byte[] tsWrap(CupertinoTransportStreamPIDContext tsctx,List<PacketFragment> listFragments,int lenData)
	{
		boolean bUseDTS = tsctx.dts >= 0;
		boolean bUsePCR = tsctx.pcr >= 0;
		int lenExtendedHdr = 3 + (bUseDTS?10:5);
		int lenPESHeader = 6 + (tsctx.isMediaData?lenExtendedHdr:0);
		int lenAdaptationField = 2 + (bUsePCR?6:0);
		// The first packet carries a 2-byte adaptation field, plus 6 bytes of PCR, when PCR or a
		// discontinuity must be signalled.
		int headersize0 = 4 + lenPESHeader + ((tsctx.pcr >= 0 || tsctx.signalDiscontinuity)?(2 + ((tsctx.pcr >= 0)?6:0)):0);
		int headersize = 4 + lenPESHeader;
		
		int[] layoutout = calculateTsPacketLayout(lenData,headersize0,headersize,tsctx.sendZeroLengthPES);
		int count = layoutout[CALCTS_COUNT];
		int maxSubsize0 = layoutout[CALCTS_MAXSUBSIZE0];
		int maxSubsize =  layoutout[CALCTS_MAXSUBSIZEN];
						 
		byte[] outbuf = new byte[TS_PACKETLEN * count];
		int count2 = 0;
		
		// Removes the first fragment from the caller's list; later fragments are removed as each
		// one runs out.
		PacketFragment fragIn = listFragments.remove(0);		
		int offIn = 0;
		int offsetIn = fragIn.getOffset();
		int lenIn = fragIn.getLen();
		byte[] bufIn = fragIn.getBuffer();
		int offOut = 0;
		int lenOut = 0;
		int packetSubIndex = 0;
		// Each outer pass emits one PES: lenInC is its payload, capped by the first-PES or
		// later-PES limit from the layout.
		do
		{
			boolean bFirstPktPES = true;
			int lenPESPayload = 0;
			int lenInC = lenData - lenOut;
			int idx2 = packetSubIndex>0?1:0;
			int lenInSub = idx2 == 0?maxSubsize0:maxSubsize;
			if(lenInC > lenInSub)
				lenInC = lenInSub;
			packetSubIndex++;
			// Each inner pass writes one 188-byte TS packet of the current PES.
			do
			{
				int idx = 0;
				// PacketHeader
				outbuf[offOut + idx++] = 0x47;		// Sync 8
				int pid = tsctx.pid;		// PID 13
				// 0x40 is the payload_unit_start_indicator, set only on a PES's first packet,
				// together with the top 5 bits of the 13-bit PID.
				outbuf[offOut + idx++] = (byte)((bFirstPktPES?0x40:0) + (0x1F & ((pid) >> 8)));
				outbuf[offOut + idx++] = (byte)(pid & 0xff);				
				// -1 marks an unused counter; only its low 4 bits are written, so it wraps from 15
				// to 0 in the stream.
				if(tsctx.continuityCounter == -1)
					tsctx.continuityCounter = 1;
				else
					tsctx.continuityCounter++;
				outbuf[offOut + idx++] = (byte)(
						((tsctx.scramblingCtrl & 3) << 6) |
						0x10 |	// payload present
						(tsctx.continuityCounter & 0x0F)		// continuity counter 4 bits
				);
//				AFC	PayloadSize
//				0 	= reserved
//				1 	184 [payload]
//				2 	0 [, adaptation field]
//				3 	183 - N [, adaptation field, payload]

				int lenPESHdr = bFirstPktPES?lenPESHeader:0;
				int lenRemaining = TS_PACKETLEN - idx - lenPESHdr;	// payload room in this packet
				if(lenRemaining > lenInC - lenPESPayload)
					lenRemaining = lenInC - lenPESPayload;
				int adaptFlags = 0;
				// PacketPayload 
				// - Adaption Field
				if(!bUsePCR && !tsctx.signalDiscontinuity)
				{
					// adaptation field only used to stuff the packet to its end
					if((idx + lenRemaining + lenPESHdr) < TS_PACKETLEN)
					{
						// Example: a later packet with 100 payload bytes leaves 188 - 104 = 84
						// bytes. Those become a length byte of 83, a zero flags byte and 82 fill
						// bytes.
						int opadding = (TS_PACKETLEN - (idx + lenRemaining + lenPESHdr));
						outbuf[offOut + 3] |= 0x20;		// set flag override AFC

						if(opadding > 1)
						{
							opadding--;
							outbuf[offOut + idx++] = (byte) (opadding & 0xFF);	// len
							outbuf[offOut + idx++] = (byte) adaptFlags;			// aflags
							
							opadding--;
							if(opadding > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, outbuf, offOut + idx, opadding);
							}
							idx += opadding;
						}
						else	// There is room for the length byte, but no room for flags
						{
							// One spare byte is filled by an adaptation field whose length byte is
							// 0.
							outbuf[offOut + idx++] = 0;
						}
					}
				}
				else
				{
					// Adaptation field: length, flags, optional PCR (6 bytes), padding
					outbuf[offOut + 3] |= 0x20;		// set flag override AFC

					// Reached only on the first packet of a call, because bUsePCR and
					// signalDiscontinuity are both cleared below.
					int lenPayloadAF = TS_PACKETLEN - idx - lenPESHdr - lenAdaptationField;
					if(lenPayloadAF > lenInC - lenPESPayload)
						lenPayloadAF = lenInC - lenPESPayload;
					
					int opadding = 0;	// padding pad to packet end
					if((idx + lenPayloadAF + lenPESHdr + lenAdaptationField) < TS_PACKETLEN)
					{
						opadding = (TS_PACKETLEN - (idx + lenPayloadAF + lenPESHdr + lenAdaptationField));
					}

					// The adaptation_field_length byte excludes itself, hence the -1; with PCR and
					// no padding it is 7.
					outbuf[offOut + idx++] = (byte) (((lenAdaptationField - 1) + opadding) & 0xFF);	// len
					
					// 0x80 is the discontinuity indicator, 0x40 the random access indicator and
					// 0x10 the PCR flag.
					adaptFlags = 
						(tsctx.signalDiscontinuity?0x80:0x00) |
						(bUsePCR?0x10:0x00) | 					// program clock reference (pcr) flag
						(tsctx.signalSyncFrame?0x40:0x00);		// flag sync frame nals present
					outbuf[offOut + idx++] = (byte) adaptFlags;

					if(bUsePCR)
					{
						// Multiplying by 128 shifts the 33-bit PCR base up 7 bits. Reading the
						// array most significant byte first, bytes 3 to 6 and the top bit of byte
						// 7 then hold the base, and 0x7e sets the six reserved bits. The sixth PCR
						// byte is left at zero as the low extension byte.
						long ppcr = tsctx.pcr * 128;
						byte[] pcrb = BufferUtils.longToByteArray(ppcr);

						outbuf[offOut + idx + 4] = (byte)(((pcrb[7] & 0x80) + 0x7e));
						outbuf[offOut + idx + 3] = (byte)(( pcrb[6] & 0xff));
						outbuf[offOut + idx + 2] = (byte)(( pcrb[5] & 0xff));
						outbuf[offOut + idx + 1] = (byte)(( pcrb[4] & 0xff));
						outbuf[offOut + idx + 0] = (byte)(( pcrb[3] & 0xff));
						idx += 6;
					}

					if(opadding > 0)
					{
						System.arraycopy(RTPMPEGTSFill.FILL, 0, outbuf, offOut + idx, opadding);
						idx += opadding;
					}

					// Payload room is recomputed once the adaptation field has its final length.
					lenRemaining = TS_PACKETLEN - idx - lenPESHdr;
					if(lenRemaining > lenInC - lenPESPayload)
						lenRemaining = lenInC - lenPESPayload;

					// PCR and discontinuity are only signalled once
					bUsePCR = false;
					tsctx.signalDiscontinuity = false;
				}
				
				if(bFirstPktPES)
				{
					// PES start code
					outbuf[offOut + idx++] = 0;
					outbuf[offOut + idx++] = 0;
					outbuf[offOut + idx++] = 1;

					//PES Extended Header
					outbuf[offOut + idx++] = tsctx.streamId;	// Stream ID uint 8 - stream id
					int lenPTSDTS = bUseDTS?10:5;
					// The PES length counts bytes after the length field: the 3 flag bytes,
					// PTS/DTS and payload. With DTS and 1000 payload bytes it is 1013.
					int lenPESPacket = lenInC + (tsctx.isMediaData?lenPTSDTS + 3:0);
					if(tsctx.sendZeroLengthPES)
					{
						// A zero PES length means the length is left unbounded.
						BufferUtils.intToByteArray(0, outbuf, offOut + idx, 2);
					}
					else
					{
						if(lenPESPacket >= 65536)
							System.out.println(JSON.concat("", 66 + 13) + lenPESPacket);
						BufferUtils.intToByteArray(lenPESPacket, outbuf, offOut + idx, 2);
					}
			        idx += 2; // LengthOfPesPackets 16 bits

					if(tsctx.isMediaData)
					{
						// marker bits, data alignment indicator only on the first PES
						outbuf[offOut + idx++] = (byte)(packetSubIndex>1?0x80:0x84);

						// PTS_DTS_flags :2 bits
						// ESCR :1 bit
						// ES_rate :1 bit
						// DSM_trick_mode :1 bit
						// additional_copy_info :1 bit
						// PES_extension_flag :1 bit
						outbuf[offOut + idx++] = (byte)((bUseDTS?0xC0:0x80));
							
						// PES_header_data_length counts the PTS/DTS bytes that follow.
						outbuf[offOut + idx++] = (byte)lenPTSDTS;
						
						long pptsdtsparams = tsctx.pts;
						// The 33-bit timestamp is split into 3, 15 and 15 bits, each followed by a
						// marker bit. Example: pts 90000 is written as 0x31 0x00 0x05 0xBF 0x21
						// when DTS is used.
						outbuf[offOut + idx + 4] = (byte)(((pptsdtsparams & 0x7f) << 1) + 0x01);
						outbuf[offOut + idx + 3] = (byte)(((pptsdtsparams >> 7) & 0xff));
						outbuf[offOut + idx + 2] = (byte)((((pptsdtsparams >> 15) & 0x7f) << 1) + 0x01);
						outbuf[offOut + idx + 1] = (byte)(((pptsdtsparams >> 22) & 0xff));
						outbuf[offOut + idx] = (byte)((((pptsdtsparams >> 30) & 0x07) << 1) + 0x01 + (bUseDTS?0x30:0x20));
						idx += 5;

						if(bUseDTS)
						{
							pptsdtsparams = tsctx.dts;
							
							outbuf[offOut + idx + 4] = (byte)(((pptsdtsparams & 0x7f) << 1) + 0x01);
							outbuf[offOut + idx + 3] = (byte)(((pptsdtsparams >> 7) & 0xff));
							outbuf[offOut + idx + 2] = (byte)((((pptsdtsparams >> 15) & 0x7f) << 1) + 0x01);
							outbuf[offOut + idx + 1] = (byte)(((pptsdtsparams >> 22) & 0xff));
							outbuf[offOut + idx] = (byte)((((pptsdtsparams >> 30) & 0x07) << 1) + 0x01 + (bUseDTS?0x10:0x20));
							idx += 5;							
						}
					}
				}	
				// MPEGTS Packet
				do
				{
					// Copies from the current fragment until the packet is full, this PES is
					// complete or lenData is reached, moving across fragment boundaries.
					int lenAvailable = lenIn - offIn;
					int lenIter = lenRemaining > lenAvailable?lenAvailable:lenRemaining;															
						
					System.arraycopy(bufIn,offsetIn + offIn,outbuf,offOut + idx,lenIter);							
					offIn += lenIter;
					idx += lenIter;
					lenOut += lenIter;
													
					lenRemaining -= lenIter;
					lenPESPayload += lenIter;
					
					// Once a fragment is used up, the next one is taken from the front of the
					// list.
					if(offIn >= lenIn)		// need to read the next segment 
					{
						offIn = 0;					
						if(listFragments.size() > 0)
						{
							fragIn = listFragments.remove(0);		
							offsetIn = fragIn.getOffset();
							lenIn = fragIn.getLen();
							bufIn = fragIn.getBuffer();
						}
					}
				}
				while((idx < TS_PACKETLEN) && (lenPESPayload < lenInC) && (lenOut < lenData));
				
				// Later packets of the same PES carry neither the start indicator nor a PES
				// header.
				bFirstPktPES = false;
				offOut += TS_PACKETLEN;
				count2++;
			}
			while((lenPESPayload < lenInC) && (lenOut < lenData));	
		}
		while(lenOut < lenData);

		return outbuf;
	}	
	
	/**
	 * Copies an H.264 SPS NAL unit and rewrites byte 1, profile_idc, to 66 (Baseline). It caps
	 * byte 3, level_idc, at 30, so the source buffer is never changed.
	 */
	private static LiveStreamingCupertinoBlock copyBlockWithBaselineProfile(byte[] buf, int offset, int len)
   {
		byte[] modBuf = new byte[len];
		
		System.arraycopy(buf,  offset, modBuf, 0, len);
		
		if (modBuf.length > 1)
		{
			modBuf[1] = (byte)0x42;
		}
		
		if (modBuf.length > 3 && modBuf[3] > 0x1E)
		{
			modBuf[3] = (byte)0x1E;
		}

		return new LiveStreamingCupertinoBlock(modBuf, 0, len);
   }

	
	/**
	 * Expects FLV-style video data: the NAL units start after a 5-byte header, each prefixed by a
	 * big-endian length of decNALen bytes (4 unless the codec config says otherwise). The result
	 * lists a 00 00 00 01 start code followed by each NAL unit. fragSize totals their bytes and
	 * fragCount counts the NAL units. Codec config packets and invalid codecs yield an empty
	 * result.
	 */
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext ctx,AMFPacket packet)
	{
		CupertinoTransportStreamVideoFrameResult result = new CupertinoTransportStreamVideoFrameResult();
		
		if (packet.getSize() < 2)
		{
			return result;
		}

		int frameInfo0 = packet.getFirstByte();
		int frameInfo1 = packet.getSecondByte();

		int idVideoCodec = FLVUtils.getVideoCodec(frameInfo0);
		byte[] bufIn = packet.getData();
		int lenDataIn = packet.getSize() - 0;
			
		boolean bIsConfig = FLVUtils.isVideoCodecConfig(packet);
		if ((!bIsConfig) && LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(idVideoCodec))
		{
			boolean pps = false;
			boolean sps = false;
			boolean vps = false;
			boolean aud = false;
			
		   // One shared 00 00 00 01 array backs every start code fragment in the result.
		   byte[] segBreak = new byte[4];
		   segBreak[3] = (byte)1;
		  
			int offIn = 5;
			int decNALen = 4;
			if (ctx.h26xCodecConfigInfo != null)
				decNALen = ctx.h26xCodecConfigInfo.getNALUnitLen();
			
			while ((offIn + decNALen) <= lenDataIn)
			{
				int lenNal = BufferUtils.byteArrayToInt(bufIn, offIn, decNALen);
				offIn += decNALen;
				// Stops at a zero or negative length, or one running past the packet, and keeps
				// the NAL units already collected.
				if (lenNal <= 0 || (offIn + lenNal) > lenDataIn)
				{
					break;
				}
	
				int nalUnitType = 0;
				switch(idVideoCodec)
				{
					case 7:	// H.264
						// For H.264 the low 5 bits of the NAL header give the type: 7 SPS, 8 PPS,
						// 9 access unit delimiter.
						nalUnitType = (bufIn[offIn] & 0x1f);
						if(nalUnitType == 7)
							sps = true;
						else if(nalUnitType == 8)
							pps = true;
						else if(nalUnitType == 9)
							aud = true;
						break;
					case 12:	// H.265
						// For H.265 bits 1 to 6 of the first header byte give the type: 32 VPS, 33
						// SPS, 34 PPS, 35 access unit delimiter.
						nalUnitType = (bufIn[offIn] >> 1) & 0x3f;
						if(nalUnitType == 32)
							vps = true;
						else if(nalUnitType == 33)
							sps = true;
						else if(nalUnitType == 34)
							pps = true;
						else if(nalUnitType == 35)
							aud = true;
						break;
				}
				result.pendingFragments.add(new PacketFragment(segBreak,0,segBreak.length));
				byte[] bufIn2 = bufIn;
				int offIn2 = offIn;
				int lenNal2 = lenNal;
				if(idVideoCodec == 7 && nalUnitType == 7 && ctx.forceH264BaselineProfile)
				{
					LiveStreamingCupertinoBlock b = copyBlockWithBaselineProfile(bufIn2,offIn2,lenNal2);
					bufIn2 = b.getBuffer();
					offIn2 = b.getOffset();
					lenNal2 = b.getLen();
				}
				// NAL units other than a rewritten SPS point straight into the packet buffer
				// without copying.
				result.pendingFragments.add(new PacketFragment(bufIn2,offIn2,lenNal2));
				result.fragSize += lenNal2 + segBreak.length;
				result.fragCount++;

				offIn += lenNal;
				if(offIn >= lenDataIn)
					break;
			}

			int frameType = FLVUtils.getFrameType(frameInfo0);
			int videoInsertPos = 0;
			// Without a delimiter, one is put at the front. For H.264 the second byte's top 3 bits
			// give primary_pic_type, followed by the stop bit: 0x10 for key frames (type 1), 0x50
			// for type 3 and 0x30 otherwise.
			if(!aud)
			{
				// 000001 ... add access unit delimiter to front of frame
				byte[] bufIn2 = null;
				switch(idVideoCodec)
				{
					case 7:
						bufIn2 = new byte[2];
						bufIn2[0] = 9;
						if(frameType == 1)	// key frame
							bufIn2[1] = 0x10;
						else if(frameType == 3)
							bufIn2[1] = 0x50;
						else
							bufIn2[1] = 0x30;
						break;
					case 12:
						bufIn2 = new byte[3];
						bufIn2[0] = 0x46;
						bufIn2[1] = 0x01;
						if(frameType == 1)	// key frame
							bufIn2[2] = 0x10;
						else if(frameType == 3)
							bufIn2[2] = 0x50;
						else
							bufIn2[2] = 0x30;
						break;
				}							
				if(bufIn2 != null)
				{
					result.pendingFragments.add(videoInsertPos++,new PacketFragment(segBreak,0,segBreak.length));
					result.pendingFragments.add(videoInsertPos++,new PacketFragment(bufIn2,0,bufIn2.length));
					result.fragSize += bufIn2.length + segBreak.length;
					result.fragCount++;
				}
			}
			else
				videoInsertPos = 2;

			switch(idVideoCodec)
			{
				case 7:
					// Key frames missing an SPS or PPS get the context's copies inserted right
					// after the delimiter, the SPS before the PPS list.
					if(frameType == 1 && (!pps || !sps))
					{
						if(frameType == 1 && !sps && ctx.h264CodecConfigPart != null && ctx.h264CodecConfigPart.sps != null)
						{
							// 000001 ... add to front of frame
							result.pendingFragments.add(videoInsertPos++,new PacketFragment(segBreak,0,segBreak.length));
							
							byte[] bufSPS = ctx.h264CodecConfigPart.sps;
							int bufSPSOffset = 0;
							int bufSPSLen = ctx.h264CodecConfigPart.sps.length;
							
							if(ctx.forceH264BaselineProfile)
							{
								LiveStreamingCupertinoBlock b = copyBlockWithBaselineProfile(bufSPS,bufSPSOffset,bufSPSLen);
								bufSPS = b.getBuffer();
								bufSPSOffset = b.getOffset();
								bufSPSLen = b.getLen();
							}
							result.pendingFragments.add(videoInsertPos++,new PacketFragment(bufSPS,bufSPSOffset,bufSPSLen));

							result.fragSize += ctx.h264CodecConfigPart.sps.length + segBreak.length;
							result.fragCount++;							
						}
						if(frameType == 1 && !pps && ctx.h264CodecConfigPart != null && ctx.h264CodecConfigPart.ppss != null)
						{
							for(int i = 0;i < ctx.h264CodecConfigPart.ppss.size();i++)
							{
								// 000001 ... add to front of frame
								result.pendingFragments.add(videoInsertPos++,new PacketFragment(segBreak,0,segBreak.length));
								result.pendingFragments.add(videoInsertPos++,new PacketFragment(ctx.h264CodecConfigPart.ppss.get(i),0,ctx.h264CodecConfigPart.ppss.get(i).length));
								result.fragSize += ctx.h264CodecConfigPart.ppss.get(i).length + segBreak.length;
								result.fragCount++;
							}
						}
					}
					break;
				case 12:
					if(frameType == 1 && (!vps || !sps || !pps))
					{
						if(frameType == 1)
						{
							// An H.265 parameter set that is already present moves the insert
							// position past two fragments. This keeps the VPS, SPS, PPS order when
							// missing ones are filled in from the context.
							if(vps)
								videoInsertPos+=2;
							else
							{
								if(ctx.h265CodecConfigPart != null && ctx.h265CodecConfigPart.vps != null)
								{
									// 000001 ... add to front of frame
									result.pendingFragments.add(videoInsertPos++,new PacketFragment(segBreak,0,segBreak.length));
									result.pendingFragments.add(videoInsertPos++,new PacketFragment(ctx.h265CodecConfigPart.vps,0,ctx.h265CodecConfigPart.vps.length));
									result.fragSize += ctx.h265CodecConfigPart.vps.length + segBreak.length;
									result.fragCount++;							
								}
							}
							if(sps)
								videoInsertPos+=2;
							else
							{
								if(ctx.h265CodecConfigPart != null && ctx.h265CodecConfigPart.psps != null)
								{
									for(int i = 0;i < ctx.h265CodecConfigPart.psps.size();i++)
									{
										// 000001 ... add to front of frame
										result.pendingFragments.add(videoInsertPos++,new PacketFragment(segBreak,0,segBreak.length));
										result.pendingFragments.add(videoInsertPos++,new PacketFragment(ctx.h265CodecConfigPart.psps.get(i),0,ctx.h265CodecConfigPart.psps.get(i).length));
										result.fragSize += ctx.h265CodecConfigPart.psps.get(i).length + segBreak.length;
										result.fragCount++;
									}
								}
							}

							if(pps)
								videoInsertPos+=2;
							else
							{
								if(ctx.h265CodecConfigPart != null && ctx.h265CodecConfigPart.ppss != null)
								{
									for(int i = 0;i < ctx.h265CodecConfigPart.ppss.size();i++)
									{
										// 000001 ... add to front of frame
										result.pendingFragments.add(videoInsertPos++,new PacketFragment(segBreak,0,segBreak.length));
										result.pendingFragments.add(videoInsertPos++,new PacketFragment(ctx.h265CodecConfigPart.ppss.get(i),0,ctx.h265CodecConfigPart.ppss.get(i).length));
										result.fragSize += ctx.h265CodecConfigPart.ppss.get(i).length + segBreak.length;
										result.fragCount++;
									}
								}
							}
						}
					}
					break;
			}
		}
		return result;
	}
	
	static public byte[] getAudioID3TagHeader(long timecode,int idAudioCodec,MediaCodecInfoAudio infoAudio,ICupertinoEncryptor sampleEncryptor)
	{
        // Only AES-128 sample encryption adds the codec description frame below.
        boolean useAESEncryption = sampleEncryptor == null?false:sampleEncryptor.isAES128SampleEncryptor();
        boolean usePlayReadyEncryption = sampleEncryptor == null?false:sampleEncryptor.isPlayReadySampleEncryptor();

		ID3Frames frames = new ID3Frames();
		ID3V2FramePrivate idvfp = new ID3V2FramePrivate();
		idvfp.setOwnerIdentifier(JSON.concat("", 9 * 33));
		// The timecode is masked to 33 bits and stored as an 8-byte value in the first private
		// frame.
		idvfp.setData(BufferUtils.longToByteArray(timecode & 0x1ffffffffL));
		frames.putFrame(idvfp);
        if(useAESEncryption)
        {
        	if(infoAudio != null)
        	{
	            idvfp = new ID3V2FramePrivate();
	            idvfp.setOwnerIdentifier(Base64.indexOf(608 / 202, ""));
	            // data: four-character code, 0 0 1, codec config length, codec config
	            byte[] codecConfig = infoAudio.getCodecConfig();
	            boolean b4CCC = false;
	            if(codecConfig == null)
	            	codecConfig = new byte[0];
	            else if(idAudioCodec == 1)
	            {
	            	// convert the codec config to the format Apple HLS expects
	            	byte[] newCodecConfig = AC3Utils.codecConfigToAppleHLSConfig(codecConfig);
	            	if(newCodecConfig != null)
	            		codecConfig = newCodecConfig;
	            	if(infoAudio != null)
	            	{
		            	byte[] srcCodecConfig = infoAudio.getCodecConfig();
		            	if(srcCodecConfig != null)
		            		b4CCC = AC3Utils.isCodecConfigEAC3(srcCodecConfig);
	            	}
	            }
	            // 8 bytes hold a four-character code, 0 0 1 and a length byte. Example: AAC with a
	            // 2-byte config gives 10 bytes.
	            byte[] dataSegment = new byte[8 + codecConfig.length];	// 4cc + 0 0 1 + length byte + codec config
	            int j = 0;
	            
	            // For codec 10 the audio object type picks the code: 5 (SBR) gives zach, 29 (PS)
	            // gives zacp and any other gives zaac.
	            if(idAudioCodec == 10)
	            {
		            int objectType = infoAudio.getAudioObjectType();
		            switch(objectType)
		            {
			            case 5:
			            	dataSegment[j++] = (byte) 'z';
			            	dataSegment[j++] = (byte) 'a';
			            	dataSegment[j++] = (byte) 'c';
			            	dataSegment[j++] = (byte) 'h';
			                break;
				         case 29:
				        	 dataSegment[j++] = (byte) 'z';
				        	 dataSegment[j++] = (byte) 'a';
				        	 dataSegment[j++] = (byte) 'c';
				        	 dataSegment[j++] = (byte) 'p';
				                break;
			            default:
			            	dataSegment[j++] = (byte) 'z';
			            	dataSegment[j++] = (byte) 'a';
			            	dataSegment[j++] = (byte) 'a';
			            	dataSegment[j++] = (byte) 'c';
		            		break;
		            }
	            }
	            else if(idAudioCodec == 1)
	            {
	            	// E-AC-3 is detected on the unconverted config and gets zec3; otherwise zac3
	            	// is used.
	            	if(b4CCC)
	            	{
		            	dataSegment[j++] = (byte) 'z';
		            	dataSegment[j++] = (byte) 'e';
		            	dataSegment[j++] = (byte) 'c';
		            	dataSegment[j++] = (byte) '3';
	            	}
	            	else
	            	{
		            	dataSegment[j++] = (byte) 'z';
		            	dataSegment[j++] = (byte) 'a';
		            	dataSegment[j++] = (byte) 'c';
		            	dataSegment[j++] = (byte) '3';
	            	}
	            }
	            
	            dataSegment[j++] = (byte) 0;
	            dataSegment[j++] = (byte) 0;
	            dataSegment[j++] = (byte) 1;
	            dataSegment[j++] = (byte) codecConfig.length;
	
	            if(codecConfig.length > 0)
	            {
	            	System.arraycopy(codecConfig,0,dataSegment,j,codecConfig.length);
	            	j += codecConfig.length;
	            }
	            
	            idvfp.setData(dataSegment);
	            frames.putFrame(idvfp);
        	}
        }
		// The tag bytes hold the timestamp frame and, when AES encryption and audio info are
		// present, the codec description frame.
		byte[] id3bytes = frames.serialize(true,false,0);
		return id3bytes;
	}
}
