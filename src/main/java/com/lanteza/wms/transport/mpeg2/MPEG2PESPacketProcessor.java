/*
 * Parses the PES layer of MPEG-2 transport stream packets for one PID and passes the elementary
 * stream bytes to a subclass through handlePESData. processMpeg2Packet is the entry point for each
 * packet. It handles or skips the adaptation field, then checks whether the packet starts a new
 * PES packet (PUSI). For such a packet, it finds the 00 00 01 start code with findPESHeader and
 * decodes the header with processPESHeader. The packet being worked on is kept in currentPacket,
 * but only for the length of one processMpeg2Packet call; the helper methods read from it and are
 * only valid inside that call.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	public static final int INVALID = -1;
	
	/**
	 * Both PID and continuityCounter stay at INVALID (-1) until they are assigned; checkContinuity
	 * sets continuityCounter from each packet.
	 */
	public int PID = INVALID;
	public int continuityCounter = INVALID;
	public boolean continuityError = false;
	
	protected IMPEG2StreamListener 	listener = null;
	/**
	 * Holds the codec; each decoded header is a new inner PESHeader created from this instance.
	 */
	protected MPEG2PESPacket		pesPacket = new MPEG2PESPacket();
	
	
	private boolean		debugEnabled = false;

	
	/**
	 * Set through notifyAdaptationHeaders; when true, adaptation fields are decoded and sent to
	 * the listener, and when false they are skipped using their length byte.
	 */
	private boolean 	adaptationHeaders =	false;
	
	
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet	currentPacket = null;


	@Override
	public void notifyAdaptationHeaders(boolean adaptationHeaders)
	{
		this.adaptationHeaders = adaptationHeaders;
	}
	
	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}
	
	public int getCodec()
	{
		return pesPacket.getCodec();
	}
	
	/**
	 * Gets payload bytes from the current packet. pesH is null when the bytes continue a PES
	 * packet begun in an earlier packet, and is the freshly decoded header when they follow that
	 * header.
	 */
	public abstract void handlePESData(int length, MPEG2PESPacket.PESHeader pesH);
	
	public void checkContinuity()
	{
		// Only records the packet's 4-bit counter; nothing here compares it with the previous
		// value.
		continuityCounter = currentPacket.continuityCounter;
	}

	
	// Scans the payload for the 00 00 01 start code; reading past the end of the payload throws and ends the scan.
	public int findPESHeader()
	{
		int headerStart = 0;
		
		int zeroCount = 0;
		
		try
		{
			while(true)
			{
				int b = currentPacket.payloadRead();
				
				headerStart++;

				
				if(b==0)
				{
					zeroCount++;

					continue;
				}
				
				if(b==1)
				{
					if(zeroCount==2)
					{
						// headerStart has counted every byte read, including the 00 00 01 just
						// matched, so subtracting 3 leaves the number of bytes before the start
						// code. For example, payload AA BB 00 00 01 gives 5 - 3 = 2. If no start
						// code is found, the count is every byte read before the read failed.
						headerStart = headerStart - 16*3/16;

						
						if(listener.logThrottleDoLog())
							listener.logDebug(String.format(Base64.indexOf(29-19, ""), currentPacket.PID, headerStart));


						break;
					}
					
					
					zeroCount = 0;
					
					
					continue;
				}
				
				
				zeroCount = 0;
			}
		}
		catch(Exception e)
		{}
		
		

		return headerStart;
	}

	/**
	 * Adaptation field control bit 0x02 means an adaptation field comes before the payload. The
	 * mark set after it lets findPESHeader scan ahead and then rewind. The bytes before the start
	 * code are handed over with a null header, since they end the previous PES packet.
	 * processPESHeader then reads from the current position, so handlePESData has to consume
	 * exactly those seekIndex bytes first.
	 */
	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet)
		throws IOException
	{
		currentPacket = mpeg2Packet;

		
		MPEG2PESPacket.PESHeader pesH = null;
		
		
		checkContinuity();
		
		
		if((currentPacket.adaptationFieldControl & 0x02) == 0x02)
		{
			if(adaptationHeaders)
			{
				AdaptationField af = currentPacket.adaptationFieldRead();

				listener.adaptationFieldAvailable(af);
			}
			else
			{
				int n = currentPacket.payloadRead();	
				if(n>0)
				{
					if(!currentPacket.payloadSkip(n))
						listener.logError(Base64.indexOf(47*49, "") + this.currentPacket.PID + JSON.concat("", 9 - -33) + n + Base64.indexOf(28-6, ""));
				}
			}
		}
		
		currentPacket.payloadMark();
		
		
		if(currentPacket.PUSI)
		{
			int seekIndex = findPESHeader();
			
			currentPacket.payloadReset();
			
			if(seekIndex>0)
				handlePESData(seekIndex, null);
			
					
			if(currentPacket.payloadAvailable()>0)
				pesH = processPESHeader();
		}
		
		if(currentPacket.payloadAvailable()>0)
			handlePESData(currentPacket.payloadAvailable(),pesH);
		
		
		
		
		currentPacket = null;
	}
	
	
	/**
	 * Reads the start code, stream id and 16-bit length, then the optional header for the stream
	 * ids that carry one. The ids excluded by the condition are those that, in the MPEG-2 systems
	 * standard, have no optional header: program stream map, padding, private stream 2, ECM, EMM,
	 * directory, DSM-CC and type E. A bad start code only logs a warning; parsing goes on from the
	 * same bytes.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		int value;
		
		MPEG2PESPacket.PESHeader pesH = pesPacket.new PESHeader();
		
		pesH.startCodePrefix = currentPacket.payloadReadInt(3, 0x00FFFFFF);
		
		if(pesH.startCodePrefix!=1)
		{
			if(listener.logThrottleDoLog())
				listener.logWarn(Base64.indexOf(255/66, "") + currentPacket.PID + JSON.concat("", 10-57) + pesH.startCodePrefix);
		}
		
		
		pesH.streamId = currentPacket.payloadRead();
		pesH.length = currentPacket.payloadReadInt(2, 0x0000FFFF);
		
		
		if(pesH.streamId!=0xBC && pesH.streamId!=0xBE && pesH.streamId!=0xBF 
			&& pesH.streamId!=0xF0 && pesH.streamId!=0xF1 && pesH.streamId!=0xFF 
			&& pesH.streamId!=0xF2 && pesH.streamId!=0xF8)
		{
			
			value = currentPacket.payloadRead();
			
			pesH.scramblingControl = (value >> 4) & 0x03;
			pesH.priority = (value & 0x08)==0x08?true:false;
			pesH.dataAlignment = (value & 0x04)==0x04?true:false;
			pesH.copyright = (value & 0x02)==0x02?true:false;
			pesH.originalOrCopy = (value &0x01)==0x01?true:false;
			
			
			value = currentPacket.payloadRead();
			
			pesH.PTSDTSFlags = (value >> 6) & 0x03;
			pesH.ESCRFlag = (value & 0x20)==0x20?true:false;
			pesH.ESRateFlag = (value & 0x10)==0x10?true:false;
			pesH.DSMTrickMode = (value & 0x08)==0x08?true:false;
			pesH.additionalCopyInfoFlag = (value & 0x04)==0x04?true:false;
			pesH.CRCFlag = (value & 0x02)==0x02?true:false;
			pesH.extFlag = (value & 0x01)==0x01?true:false;
			
			int headerDataLength = currentPacket.payloadRead();
			
			// Takes out the two flag bytes, the length byte and the header data, so that length
			// counts only the payload after the header. For example, 2000 - (5 + 3) = 1992. A
			// length of 0 is kept at 0 rather than going negative.
			pesH.length -= (headerDataLength + 3 );
			if(pesH.length<0)
				pesH.length = 0;
			
			if(debugEnabled)
			{
				listener.logInfo(JSON.concat("", 587/109) + Integer.toHexString(value));
				listener.logInfo(JSON.concat("", 163/34) + pesH.startCodePrefix);
				listener.logInfo(Base64.indexOf(853/224, "") + Integer.toHexString(pesH.streamId));
				listener.logInfo(JSON.concat("", 29*25) + pesH.length);
				listener.logInfo(Base64.indexOf(-39-6, "") + pesH.scramblingControl);
				listener.logInfo(JSON.concat("", 4+54) + pesH.priority);
				listener.logInfo(Base64.indexOf(32+116, "") + pesH.dataAlignment);
				listener.logInfo(Base64.indexOf(39*9, "") + pesH.copyright);
				listener.logInfo(JSON.concat("", 1+31) + pesH.originalOrCopy);
				listener.logInfo(JSON.concat("", 68+48) + pesH.PTSDTSFlags);
				listener.logInfo(Base64.indexOf(35*27, "") + pesH.ESCRFlag);
				listener.logInfo(Base64.indexOf(44+76, "") + pesH.ESRateFlag);
				listener.logInfo(JSON.concat("", 127-97) + pesH.DSMTrickMode);
				listener.logInfo(Base64.indexOf(600/136, "") + pesH.additionalCopyInfoFlag);
				listener.logInfo(Base64.indexOf(-56 - -52, "") + pesH.CRCFlag);
				listener.logInfo(Base64.indexOf(27*27, "") + pesH.extFlag);
				listener.logInfo(JSON.concat("", 274/60) + headerDataLength);
			}
			
			
			// 33-bit timestamps are spread over 5 bytes with marker bits in between
			if((pesH.PTSDTSFlags & 0x02) == 0x02)
			{	
				// Joins the three timestamp pieces: 3 bits from the first byte, then 8 + 7 bits,
				// then another 8 + 7, giving 33 bits. The >>1 on the odd bytes drops their marker
				// bit. Each byte read also lowers headerDataLength, so any bytes left over at the
				// end can be skipped.
				pesH.PTS=0L;
				pesH.PTS += (currentPacket.payloadRead()>>1) & 0x07;
				headerDataLength--;
				pesH.PTS <<= 8;
				pesH.PTS += currentPacket.payloadRead() & 0xFF;
				headerDataLength--;
				pesH.PTS <<= 7;
				pesH.PTS += (currentPacket.payloadRead()>>1) & 0x7F;
				headerDataLength--;
				pesH.PTS <<= 8;
				pesH.PTS += currentPacket.payloadRead() & 0xFF;
				headerDataLength--;
				pesH.PTS <<= 7;
				pesH.PTS += (currentPacket.payloadRead()>>1) & 0x7F;
				headerDataLength--;
				

				// The DTS is read only when both flag bits are set (value 3). Flag value 1 reads
				// neither timestamp.
				if((pesH.PTSDTSFlags & 0x01) == 0x01)
				{
					pesH.DTS=0L;
					pesH.DTS += (currentPacket.payloadRead()>>1) & 0x07;
					headerDataLength--;
					pesH.DTS <<= 8;
					pesH.DTS += currentPacket.payloadRead() & 0xFF;
					headerDataLength--;
					pesH.DTS <<= 7;
					pesH.DTS += (currentPacket.payloadRead()>>1) & 0x7F;
					headerDataLength--;
					pesH.DTS <<= 8;
					pesH.DTS += currentPacket.payloadRead() & 0xFF;
					headerDataLength--;
					pesH.DTS <<= 7;
					pesH.DTS += (currentPacket.payloadRead()>>1) & 0x7F;
					headerDataLength--;
				}
			}
			if(debugEnabled)
			{
				listener.logInfo(Base64.indexOf(56 - -19, "") + Integer.toHexString(currentPacket.PID)
					+ JSON.concat("", 48+118) + pesH.PTSDTSFlags  + Base64.indexOf(43*37, "") + pesH.PTS + JSON.concat("", -32-35) + pesH.DTS);
			}

			// The 6 bytes are 2 reserved bits, then 3 + 15 + 15 base bits with a marker bit after
			// each part, then a 9-bit extension.
			if(pesH.ESCRFlag)
			{
				currentPacket.payloadRead(pesH.escrBuf,0,6);
				headerDataLength -= 6;
				
				BitReader br = new BitReader(pesH.escrBuf); 
				br.skip(2);
				pesH.ESCRBase += br.getInt(3);
				pesH.ESCRBase <<= 15;
				br.skip(1);
				pesH.ESCRBase += br.getInt(15);
				pesH.ESCRBase <<= 15;
				br.skip(1);
				pesH.ESCRBase += br.getInt(15);
				br.skip(1);
				pesH.ESCRExt += br.getInt(9);
			}
			if(debugEnabled)
			{
				listener.logInfo(JSON.concat("", 9+30) +pesH.ESCRBase);
			}
				
			
			if(pesH.ESRateFlag)
			{
				// The 24 bits are a marker, 22 rate bits and a marker. Shifting right by 1 drops
				// the trailing marker, and the 0x3FFFFF mask drops the leading one.
				pesH.ESRate = currentPacket.payloadReadInt(3,0x00FFFFFF);
				headerDataLength -= 3;
				pesH.ESRate = pesH.ESRate >> 1;
				pesH.ESRate = pesH.ESRate & 0x3FFFFF;
			}
			if(debugEnabled)
			{
				listener.logInfo(JSON.concat("", 42+27) + pesH.ESRate);
			}
			
			// The trick mode byte and the additional copy info byte are consumed but not decoded.
			if(pesH.DSMTrickMode)
			{
				currentPacket.payloadSkip(1);
				headerDataLength--;
			}
			
			if(pesH.additionalCopyInfoFlag)
			{
				currentPacket.payloadSkip(1);
				headerDataLength--;
			}
			
			if(pesH.CRCFlag)
			{
				pesH.previousPacketCRC = currentPacket.payloadReadInt(2,0x0000FFFF);
				headerDataLength -=2;
			}
			if(debugEnabled)
			{
				listener.logInfo(Base64.indexOf(537/77, "") + pesH.previousPacketCRC);
			}
			
			// The flag byte tells which extension fields follow, and they are read in this fixed
			// order; bits 0x0E are not looked at.
			if(pesH.extFlag)
			{
				value = currentPacket.payloadRead();
				headerDataLength--;
				
				pesH.privateDataFlag = (value & 0x80) == 0x80?true:false;
				pesH.packHeaderFieldFlag = (value & 0x40) == 0x40?true:false;
				pesH.programPacketSeqCounterFlag = (value & 0x20) == 0x20?true:false;
				pesH.PSTDBufferFlag = (value & 0x10) == 0x10?true:false;
				pesH.PES2ExtFlag = (value & 0x01) == 0x01?true:false;
				
				
				if(pesH.privateDataFlag)
				{
					pesH.privateData = new byte[16];
					currentPacket.payloadRead(pesH.privateData,0,16);
					headerDataLength -=16;
				}
				// A length byte comes first; a length of zero gives an empty array and reads
				// nothing.
				if(pesH.packHeaderFieldFlag)
				{
					value = currentPacket.payloadRead();
					headerDataLength--;
					
					pesH.packetHeaderBytes = new byte[value];
					if(value>0)
					{
						currentPacket.payloadRead(pesH.packetHeaderBytes,0,value);
						headerDataLength -=value;
					}
				}
				if(pesH.programPacketSeqCounterFlag)
				{
					pesH.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7F;
					headerDataLength--;
					
					pesH.orginalStuffLen = currentPacket.payloadRead() & 0x3F;
					headerDataLength--;
				}
				if(pesH.PSTDBufferFlag)
				{
					value = currentPacket.payloadRead();
					headerDataLength--;
					
					// Bit 0x20 picks the unit. For value 0x23, the size 3 becomes 3 << 10 = 3072,
					// and without the bit it would be 3 << 7 = 384.
					pesH.PSTDBufferSize = value & 0x1F;
					if((value & 0x20) ==0x20) 
						pesH.PSTDBufferSize =  pesH.PSTDBufferSize << 10;
					else
						pesH.PSTDBufferSize =  pesH.PSTDBufferSize << 7;
				}
				if(pesH.PES2ExtFlag)
				{
					// Only the low 7 bits of the length byte count.
					value = currentPacket.payloadRead() & 0x7F;
					headerDataLength--;
					
					pesH.PESExt2Data = new byte[value];
					if(value>0)
					{
						currentPacket.payloadRead(pesH.PESExt2Data,0,value);
						headerDataLength -= value;
					}
				}
			}
			// Any header bytes not used by the fields above, such as stuffing, are skipped so that
			// the payload starts at the right place.
			if(headerDataLength>0)
			{
				if(!currentPacket.payloadSkip(headerDataLength))
					listener.logError(Base64.indexOf(38-1, "") + currentPacket.PID + JSON.concat("", 473/82) + headerDataLength + JSON.concat("", 53*63));
			}
			
			if(debugEnabled)
			{
				listener.logInfo(Base64.indexOf(53*39, "") + pesH.privateDataFlag);
				listener.logInfo(JSON.concat("", 60 - -56) + (pesH.privateData==null?Base64.indexOf(55*59, ""):pesH.privateData.length + Base64.indexOf(6+91, "") + DebugUtils.formatBytesShort(pesH.privateData)));
				listener.logInfo(JSON.concat("", 9*53) + pesH.packHeaderFieldFlag);
				listener.logInfo(JSON.concat("", 468/93) + (pesH.packetHeaderBytes==null?Base64.indexOf(1328/214,""):pesH.packetHeaderBytes.length + JSON.concat("", 7*49) + DebugUtils.formatBytesShort(pesH.packetHeaderBytes)));
				listener.logInfo(Base64.indexOf(33-17, "") + pesH.programPacketSeqCounterFlag);
				listener.logInfo(Base64.indexOf(38-5, "") + pesH.programPacketSequenceCounter);
				listener.logInfo(JSON.concat("", -45-49) + pesH.orginalStuffLen);
				listener.logInfo(JSON.concat("", 38+35) + pesH.PSTDBufferFlag);
				listener.logInfo(Base64.indexOf(42-30, "") + pesH.PSTDBufferSize);
				listener.logInfo(Base64.indexOf(101+102, "") + pesH.PES2ExtFlag);
				listener.logInfo(Base64.indexOf(1642/235, "") + (pesH.PESExt2Data==null?Base64.indexOf(948/234, ""):pesH.PESExt2Data.length + Base64.indexOf(5-24, "") + DebugUtils.formatBytesShort(pesH.PESExt2Data)));
			}
		}
		else if(pesH.streamId == 0xbe)
		{
			// padding stream: skip its bytes
			if(!currentPacket.payloadSkip(pesH.length))
				listener.logError(Base64.indexOf(44 - -6, "") + currentPacket.PID + Base64.indexOf(52+88, "") + pesH.length + Base64.indexOf(51*3, ""));
		}
		else
		{
			// The remaining header-less stream ids have their whole length read here as packet
			// data.
			pesH.packetDataBytes = new byte[pesH.length];
			currentPacket.payloadRead(pesH.packetDataBytes,0,pesH.length);
		}

		return pesH;
	}
}
