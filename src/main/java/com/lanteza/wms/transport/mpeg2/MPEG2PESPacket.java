/*
 * Holds the bytes of one PES packet as it arrives in fragments and parses PES headers out of them.
 * addFragment marks the packet started and keeps bufferPos equal to the total fragment length
 * since the last clear(), which both constructors call. The inner PESHeader reads a header from a
 * buffer positioned at a 00 00 01 prefix. It takes the stream id and length, then, for stream ids
 * that carry them, the flag bytes and optional fields such as PTS, DTS, ESCR and ES rate, and last
 * the remaining payload bytes. findPESHeaders scans the joined fragment bytes with findStartCode
 * and maps each code byte to a slice of the packet.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{	
	/**
	 * Non-static inner class, so it is created through an MPEG2PESPacket instance; it uses the
	 * outer INVALID as its "not present" value.
	 */
	public class PESHeader
	{
		private boolean debug = false;
		
		/**
		 * Stream id and start code values; the constructor tests literal numbers rather than these
		 * names.
		 */
		public static final int PES_PICTURE_START			= 0x00;
		public static final int PES_USER_DATA				= 0xB2;
		public static final int PES_SEQUENCE_HEADER			= 0xB3;
		public static final int PES_SEQUENCE_ERROR			= 0xB4;
		public static final int PES_EXTENSION				= 0xB5;
		public static final int PES_SEQUENCE_END			= 0xB7;		
		public static final int PES_GROUP					= 0xB8;		
		public static final int PES_PROGRAM_MAP				= 0xBC;
		public static final int PES_PRIVATE_STREAM_1 		= 0xBD;
		public static final int PES_PADDING_STREAM			= 0xBE;
		public static final int PES_PRIVATE_STREAM_2 		= 0xBF;
		public static final int PES_ECM_STREAM				= 0xF0;
		public static final int PES_EMM_STREAM				= 0xF1;
		public static final int PES_DSMCC_STREAM 			= 0xF2;
		public static final int PES_H222_TYPE_A				= 0xF4;
		public static final int PES_H222_TYPE_B				= 0xF5;
		public static final int PES_H222_TYPE_C				= 0xF6;
		public static final int PES_H222_TYPE_D				= 0xF7;
		public static final int PES_H222_TYPE_E				= 0xF8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY= 0xFF;
		
		// PES Standard Data
		public int startCodePrefix = 0;
		public int streamId			= 0;
		/**
		 * PES_packet_length; after parsing it holds only the payload size left after the optional
		 * header.
		 */
		public int length			= INVALID;
		public int scramblingControl= 0;
		public boolean priority		= false;
		public boolean dataAlignment= false;
		public boolean copyright	= false;
		public boolean originalOrCopy = false;
		public int PTSDTSFlags = 0;
		public boolean ESCRFlag = false;
		public boolean ESRateFlag = false;
		public boolean DSMTrickMode = false;
		public boolean additionalCopyInfoFlag = false;
		public boolean CRCFlag = false;
		public boolean extFlag = false;
		
		/**
		 * These stay at INVALID (-1) unless the flags show a PTS or a DTS.
		 */
		public long PTS				= INVALID;
		public long DTS				= INVALID;
		public int ESCRBase = 0;
		public int ESCRExt = 0;
		public byte[] escrBuf = new byte[6];
		public int ESRate = 0;
		public int previousPacketCRC = 0;
		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;
		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;
		public byte[] packetDataBytes = null;
				
		public PESHeader()
		{}
		
		public PESHeader(ByteBuffer buffer)
		{
			// Three bytes form a 24-bit prefix: bytes 00 00 01 give (0x0000 << 8) | 0x01 =
			// 0x000001. A wrong prefix is only printed, and parsing carries on with the following
			// bytes.
			startCodePrefix = (buffer.getShort() & 0xFFFF) <<8;
			startCodePrefix |= (buffer.get() & 0xFF);
			
			if(startCodePrefix != 0x01)
				System.out.println(Base64.indexOf(19*7, "")+startCodePrefix);
			
			streamId = buffer.get() & 0xFF;
			
			length = buffer.getShort() & 0xFFFF;
			
			// these stream types carry no optional PES header
			if(	streamId != 0xBC &&
				streamId != 0xBE &&
				streamId != 0xBF &&
				streamId != 0xF0 &&
				streamId != 0xF1 &&
				streamId != 0xFF &&
				streamId != 0xF2 &&
				streamId != 0xF8)
			{
			int optionalField = buffer.get() & 0xFF;
			scramblingControl = (optionalField>>4)&0x03;				
			priority = (optionalField & 0x08) == 0x08;
			dataAlignment = (optionalField & 0x04) == 0x04;
			copyright = (optionalField & 0x02) == 0x02;
			originalOrCopy = (optionalField & 0x01) == 0x01;

			optionalField = buffer.get() & 0xFF;
			// Second flag byte; a PTSDTSFlags value of 2 means PTS only and 3 means PTS and DTS.
			PTSDTSFlags = (optionalField >>6)&0x03;
			ESCRFlag = (optionalField & 0x20) == 0x20;
			ESRateFlag = (optionalField & 0x10) == 0x10;
			DSMTrickMode = (optionalField & 0x08) == 0x08;
			additionalCopyInfoFlag = (optionalField & 0x04) == 0x04;
			CRCFlag = (optionalField & 0x02) == 0x02;
			extFlag = (optionalField & 0x01) == 0x01;
			
			int headerDataLength = buffer.get() & 0xFF;
			
			// The length counts the two flag bytes, the header_data_length byte and the header
			// data, so those are taken off: length 2048 with 5 header bytes leaves 2040 payload
			// bytes. A negative result is clamped to 0.
			length -= (headerDataLength + 3);
			if(length < 0)
				length = 0;
			
			if(debug)
			{
				System.out.println(Base64.indexOf(41*37, "")+Integer.toHexString(optionalField));
				System.out.println(JSON.concat("",45*49)+startCodePrefix);
				System.out.println(Base64.indexOf(-34 - -59, "")+Integer.toHexString(streamId));
				System.out.println(JSON.concat("",448/91)+length);
				System.out.println(Base64.indexOf(1332/245, "")+scramblingControl);
				System.out.println(JSON.concat("",797/229)+priority);
				System.out.println(JSON.concat("",-56 - -43)+dataAlignment);
				System.out.println(Base64.indexOf(7+82, "")+copyright);
				System.out.println(JSON.concat("",55 - -14)+originalOrCopy);
				System.out.println(Base64.indexOf(16-4, "")+PTSDTSFlags);
				System.out.println(JSON.concat("",863/146)+ESCRFlag);
				System.out.println(JSON.concat("",-14 - -38)+ESRateFlag);
				System.out.println(JSON.concat("",-42+119)+DSMTrickMode);
				System.out.println(Base64.indexOf(23 - -40, "")+additionalCopyInfoFlag);
				System.out.println(JSON.concat("",-36 - -21)+CRCFlag);
				System.out.println(JSON.concat("",58+13)+extFlag);
				System.out.println(JSON.concat("",39*37)+headerDataLength);
			}
	
			if(headerDataLength > 0)
			{
				// The optional fields are read from a separate view over the same array, and the
				// outer buffer skips all headerDataLength bytes at once, so stuffing or unparsed
				// fields never shift where the payload starts. The view uses buffer.array() with
				// buffer.position() as its offset, so the buffer must be array-backed with an
				// array offset of zero. A field running past headerDataLength throws
				// BufferUnderflowException.
				ByteBuffer optionalBuffer = ByteBuffer.wrap(buffer.array(), buffer.position(), headerDataLength);
				buffer.position(buffer.position() + headerDataLength);
	
				if((PTSDTSFlags & 0x02) == 0x02)
				{
					// The 33-bit timestamp takes 3 + 8 + 7 + 8 + 7 bits from five bytes, and each
					// >> 1 drops a marker bit. A first byte of 0x23 followed by 0x00 0x01 0x00
					// 0x01 gives 1 << 30 = 1073741824.
					PTS = 0;
					PTS += ((optionalBuffer.get() >>1) & 0x07);
					PTS <<= 8;
					PTS += (optionalBuffer.get() & 0xFF);
					PTS <<= 7;
					PTS += ((optionalBuffer.get() >>1) & 0x7F);
					PTS <<= 8;
					PTS += (optionalBuffer.get() & 0xFF);
					PTS <<= 7;
					PTS += ((optionalBuffer.get() >>1) & 0x7F);
					
					if((PTSDTSFlags & 0x01) == 0x01)
					{
						// DTS is read only when both flag bits are set; a value of 1 alone reads
						// neither field, because the outer test needs bit 0x02.
						DTS = 0;
						DTS += ((optionalBuffer.get() >>1) & 0x07);
						DTS <<= 8;
						DTS += (optionalBuffer.get() & 0xFF);
						DTS <<= 7;
						DTS += ((optionalBuffer.get() >>1) & 0x7F);
						DTS <<= 8;
						DTS += (optionalBuffer.get() & 0xFF);
						DTS <<= 7;
						DTS += ((optionalBuffer.get() >>1) & 0x7F);
					}					
				}
				
				if(debug)
					System.out.println(Base64.indexOf(117-106, "")+PTSDTSFlags+JSON.concat("",22+59)+PTS+JSON.concat("",11*37)+DTS);

				if(ESCRFlag)
				{
					optionalBuffer.get(escrBuf, 0, 6);
					// ESCR spans 6 bytes: after 2 skipped bits come 3, 15 and 15 base bits, each
					// group followed by a marker bit, and then 9 extension bits.
					BitReader br = new BitReader(escrBuf);
					br.skip(2);
					ESCRBase += br.getInt(3);
					ESCRBase <<= 15;
					br.skip(1);
					ESCRBase += br.getInt(15);
					ESCRBase <<= 15;
					br.skip(1);
					ESCRBase += br.getInt(15);
					br.skip(1);
					ESCRExt += br.getInt(9);
				}
				
				if(debug)
					System.out.println(JSON.concat("",5*9)+ESCRBase);
				
				if(ESRateFlag)
				{
					// Three bytes give 24 bits; >> 1 drops the trailing marker and the mask drops
					// the leading one. Bytes 0x80 0x00 0x03 give 0x800003 >> 1 = 0x400001, which
					// masks to 1.
					ESRate = optionalBuffer.getShort() & 0xFFFF;
					ESRate <<= 8;
					ESRate += (optionalBuffer.get() & 0xFF);
					ESRate >>= 1;
					ESRate &= 0x3FFFFF;
				}
				
				if(debug)
					System.out.println(Base64.indexOf(1361/228,"")+ESRate);
				
				// The trick-mode and additional-copy-info bytes are skipped without being kept.
				if(DSMTrickMode)
					optionalBuffer.get();
				
				if(additionalCopyInfoFlag)
					optionalBuffer.get();
				
				if(CRCFlag)
					previousPacketCRC = (optionalBuffer.getShort() & 0xFFFF);
				
				if(debug)
					System.out.println(JSON.concat("",57*7)+previousPacketCRC);
				
				if(extFlag)
				{
					int extData = optionalBuffer.get() & 0xFF;
					
					privateDataFlag = (extData & 0x80) == 0x80;
					packHeaderFieldFlag = (extData & 0x40) == 0x40;
					programPacketSeqCounterFlag = (extData & 0x20) == 0x20;
					PSTDBufferFlag = (extData & 0x10) == 0x10;
					// Bits 0x08 to 0x02 of this byte are not read.
					PES2ExtFlag = (extData & 0x01) == 0x01;
										
					if(privateDataFlag)
					{
						privateData = new byte[16];
						optionalBuffer.get(privateData, 0, 16);
					}
					
					if(packHeaderFieldFlag)
					{
						// This local length shadows the header's length field, which is left
						// untouched here and is used again for the payload read below.
						int length = optionalBuffer.get() & 0xFF;
						packetHeaderBytes = new byte[length];
						if(length > 0)
							optionalBuffer.get(packetHeaderBytes, 0, length);
					}
					
					if(programPacketSeqCounterFlag)
					{
						programPacketSequenceCounter = optionalBuffer.get() & 0x7F;
						// Only the low 6 bits of the second byte are kept as the stuffing length.
						orginalStuffLen = optionalBuffer.get() & 0x3F;
					}
					
					if(PSTDBufferFlag)
					{
						// One byte is read. Its low 5 bits are the size, and bit 0x20 chooses a
						// shift of 10 rather than 7, so 0x25 gives 5 << 10 = 5120.
						int bufferInfo = optionalBuffer.get() & 0xFF;
						PSTDBufferSize = bufferInfo & 0x1F;
						if((bufferInfo & 0x20) == 0x20)
							PSTDBufferSize <<= 10;
						else
							PSTDBufferSize <<= 7;
					}
					
					if(PES2ExtFlag)
					{
						// Again a local length, here limited to 7 bits (0 to 127 bytes).
						int length = optionalBuffer.get() & 0x7F;
						PESExt2Data = new byte[length];
						if(length > 0)
							optionalBuffer.get(PESExt2Data, 0, length);
					}					
				}
				
				if(debug)
				{
					System.out.println(Base64.indexOf(62-13, "")+privateDataFlag);
					System.out.println(JSON.concat("",265/44)+((privateData == null)?JSON.concat("",4 - -13):privateData.length+Base64.indexOf(63*45, "")+DebugUtils.formatBytesShort(privateData)));
					System.out.println(Base64.indexOf(-15 - -32, "")+packHeaderFieldFlag);
					System.out.println(JSON.concat("",86+37)+((packetHeaderBytes == null)?Base64.indexOf(4 - -63, ""):packetHeaderBytes.length+Base64.indexOf(27*3, "")+DebugUtils.formatBytesShort(packetHeaderBytes)));
					System.out.println(Base64.indexOf(31*13, "")+programPacketSeqCounterFlag);
					System.out.println(Base64.indexOf(1027/211, "")+programPacketSequenceCounter);
					System.out.println(Base64.indexOf(10-44, "")+orginalStuffLen);
					System.out.println(Base64.indexOf(1085/242, "")+PSTDBufferFlag);
					System.out.println(JSON.concat("",45*15)+PSTDBufferSize);
					System.out.println(Base64.indexOf(-50 - -2, "")+PES2ExtFlag);
					System.out.println(Base64.indexOf(10+72, "")+((PESExt2Data==null)?JSON.concat("",49*51):PESExt2Data.length+Base64.indexOf(673/120, "")+DebugUtils.formatBytesShort(PESExt2Data)));
				}
			}
			}
			
			// This uses the reduced length, so a zero PES_packet_length reads no payload at all.
			// Padding bytes are read into a throwaway array only to move the buffer forward; too
			// few remaining bytes throw BufferUnderflowException.
			if(length > 0)
			{
				if(streamId == 0xBE)
				{
					byte[] paddingBytes = new byte[length];
					buffer.get(paddingBytes, 0, length);					
				}
				else
				{
					packetDataBytes = new byte[length];
					buffer.get(packetDataBytes, 0, length);
				}
			}
		}
	}
	
	
	/**
	 * Marker for unset values, shared with the inner header class.
	 */
	public static final int INVALID = -1;

	public int continuityCounter = INVALID;
	public boolean continuityCouterError = false;
	
	/**
	 * Running total of the fragment lengths added since the last clear().
	 */
	public int bufferPos = 0;
	public boolean packetStarted = false;
	
	public MPEG2PESPacket()
	{
		super();
		clear();
	}

	public MPEG2PESPacket(long firstSeen,long lastSeen)
	{
		super(firstSeen, lastSeen);
		clear();
	}
	
	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}

	public void addFragment(PacketFragment fragment)
	{
		// The totals are updated before the fragment is passed to RTPPacket.
		packetStarted = true;
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}
		
	public Map<Integer, ByteBuffer> findPESHeaders()
	{
		// LinkedHashMap keeps the order in which codes were first found; a code seen twice
		// replaces the earlier slice but keeps its first position in that order.
		Map<Integer, ByteBuffer> pesHeaders = new LinkedHashMap<Integer, ByteBuffer>();
		byte[] pkt = this.toArray();
		ByteBuffer buf = ByteBuffer.wrap(pkt);
		
	    System.out.println(JSON.concat("",803/161)+buf.limit()+JSON.concat("",16 - -18));
		try
		{
		    // The buffer is left just after the 01, so the next get() reads the code byte.
		    int start = findStartCode(buf);
		    while (true)
		    {
		        int code = buf.get() & 0xFF;
		        
		        int end;
		        try
		        {
			        // For code 0 the slice is extended past later start codes until it reaches one
			        // whose code byte is also 0, and it ends one byte before that start code.
			        if(code == 0)
			        {
			        		while(true)
			        		{
					            end = findStartCode(buf) - 1;
					            if((buf.get() & 0xFF) != 0)
					            	continue;
					            else
					            	break;
			        		}
			        }
			        else
			        		end = findStartCode(buf);
		        }
		        catch(Exception e)
		        {
		        		// With no further start code the slice runs to the end of the data; the
		        		// buffer is then exhausted, so the loop ends after this entry.
		        		end = buf.limit();
		        }
		        pesHeaders.put(code, ByteBuffer.wrap(pkt, start, end-start));
		        
	            System.out.println(String.format(Base64.indexOf(59*37, ""),code,start,end-start));

				start = end;
				if(!buf.hasRemaining())
					break;
		    }
		}
		catch(Exception e)
		{
            // Reached when no start code is found at all or the code byte cannot be read; the map
            // keeps whatever was found before that.
            System.out.println(Base64.indexOf(26 - -41, "")+e.toString());
		}
	    
	    return pesHeaders;
	}
	
	// returns the position of the next 00 00 01 start code; throws when the buffer runs out
	private final int findStartCode(ByteBuffer buf)
	{
	    // index counts the zero bytes seen in a row.
	    int index = 0;
	    while (true)
	    {
	        byte b = buf.get();
	        
	        if(b == 0)
	        {
	            index++;
	        }
	        else if(b == 1)
	        {
	            // Exactly two zeros are required. For 00 00 01 at positions 4 to 6, the position
	            // after the 01 is 7 and 4 is returned, while 00 00 00 01 reaches index 3 and is
	            // not matched.
	            if(index == 2)
	            {
	                return buf.position() - 3;
	            } 
	            index = 0; // extra 0's not allowed
	        }
	        else
	        		index = 0;
	    }
	}	
	
}
