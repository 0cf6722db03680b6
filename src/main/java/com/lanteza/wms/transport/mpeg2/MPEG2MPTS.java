/*
 * Splits a byte buffer into 188-byte MPEG-2 transport packets, or 192 when each is led by a 4-byte
 * M2TS timecode, and hands each packet to the processor registered for its PID. processNewBuffer
 * wraps the bytes in an MPEG2MPTSBuffer whose one reusable MPEG2Packet parses each header and
 * exposes a 184-byte payload view with read, skip and mark helpers for the processors. Packets
 * with the transport error bit, nonzero scrambling or no registered processor are dropped. PAT,
 * PMT and SCTE-35 assemblers are started with this object and the listener, and listen must be
 * called before anything that logs because the listener is used without a null check.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable.ProgramEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	public static final byte TS_SYNCBYTE = 0x47;
	public static final int INVALID = -1;
	public static final int TS_PACKETLEN = 188;

	/**
	 * Incremented once per successfully parsed packet across every buffer this object handles.
	 */
	public long packetCount = 0;

	private IMPEG2StreamListener listener = null;
	/**
	 * At most one processor per PID; registering again replaces the old one.
	 */
	private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();
	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	private Map<ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramEntry, MPEG2PMTAssembler>();
	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();
	private int pcrPid = INVALID;
	/**
	 * Shared by all buffers of this object and sets the packet stride, so it must be set before
	 * processNewBuffer is called.
	 */
	private boolean hasM2TSTimeCodes = false;
	private long bufferCount = 0;

	/**
	 * Each of these warnings is logged at most once for the life of this object.
	 */
	private boolean transportErrorLogged = false;
	private boolean scramblingLogged = false;

	/**
	 * Wraps a slice of the caller's array without copying; ByteBuffer.wrap sets position to index
	 * and limit to index plus length, while array() still returns the whole array, so positions
	 * here are absolute indexes into it.
	 */
	public class MPEG2MPTSBuffer
	{		
		private MPEG2Packet packet = null;		
		private ByteBuffer byteBuffer = null;
		
		public MPEG2MPTSBuffer(byte[] bytes, int index, int bufferLength)
		{
			byteBuffer = ByteBuffer.wrap(bytes, index, bufferLength);
			bufferCount++;
		}
		
		/**
		 * The same packet object is cleared and refilled on every call, so a caller must not hold
		 * it past the next call; null means less than one full packet is left and those trailing
		 * bytes are ignored.
		 */
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if(packet == null)
				packet = new MPEG2Packet();
			
			packet.clear();
			
			if(!packet.LoadPacketData())
				return null;
			
			return packet;
		}	

		public class MPEG2Packet
		{
			private ByteBuffer payload = null;
			public static final byte PAYLOAD_PRESENT_MASK = 0x01;
			public static final byte ADAPTATION_FIELD_PRESENT_MASK = 0x02;
			public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 0x01;
			public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY = 0x02;
			public static final byte ADAPTATION_CONTROL_BOTH = 0x03;
			public boolean transportError;					//1 bit, TS 
			public boolean PUSI;										//1, PES 
			public boolean transportPriorty;				//1, TS
			public int PID;													//13, TS
			public byte transportScrambling;				//2, TS
			public byte adaptationFieldControl;			//2, TS
			public byte continuityCounter;					//4, TS
			
			byte[] header = new byte[4];

			/**
			 * Resets fields to sentinel values so a packet that failed to load does not keep the
			 * previous packet's header.
			 */
			public void clear()
			{
				payload = null;
				transportError = false;					//1 bit, TS 
				PUSI = false;										//1, PES 
				transportPriorty = false;				//1, TS
				PID = -1;													//13, TS
				transportScrambling = (byte)0xFF;				//2, TS
				adaptationFieldControl = (byte)0xFF;			//2, TS
				continuityCounter = (byte)0xFF;					//4, TS
			}
			
			public boolean LoadPacketData() throws IllegalArgumentException
			{
				int packetLength = TS_PACKETLEN;
				if (hasM2TSTimeCodes)
					packetLength += 4;
				
				// For example a 400-byte slice of 188-byte packets yields two packets (376 bytes);
				// the third call sees 24 bytes left and returns false.
				if (byteBuffer.position() + packetLength > byteBuffer.limit())
					return false;
				
				// M2TS packets carry a 4-byte timecode ahead of the TS header
				if (hasM2TSTimeCodes)
					byteBuffer.get(header, 0, 4);
				
				// Marks the start of the TS header so dumpPacket can rewind to it.
				byteBuffer.mark();
				byteBuffer.get(header, 0, 4);
				
				// The exception is caught in processNewBuffer, which then abandons the rest of
				// that buffer.
				if (header[0] != TS_SYNCBYTE)
				{
					clear();
					throw new IllegalArgumentException(JSON.concat("", 25 * 29) + Integer.toHexString(header[0] & 0xFF));
				}				
				
				transportError = (header[1] & 0x80) == 0x80;			//1 bit, TS 
				PUSI = (header[1] & 0x40) == 0x40;								//1, PES 
				transportPriorty = (header[1] & 0x20) == 0x20;		//1, TS
				// PID is 13 bits: the low 5 bits of header[1] become the high byte and header[2]
				// the low byte; header 0x47 0x41 0x00 0x10 gives PID 256, PUSI true, scrambling 0,
				// adaptation control 1 and continuity 0.
				PID = header[1] & 0x1F;												//13, TS
				PID <<= 8;
				PID += header[2] & 0xFF;
				transportScrambling = (byte)((header[3] & 0xC0)>>6);	//2, TS
				adaptationFieldControl = (byte)((header[3] & 0x30)>>4);	//2, TS
				continuityCounter = (byte)(header[3] & 0x0F);
				
				// The payload is the 184 bytes after the 4-byte header, viewed in place in the
				// caller's array, so it stays valid only while that array is unchanged.
				payload = ByteBuffer.wrap(byteBuffer.array(), byteBuffer.position(), 184);
				byteBuffer.position(byteBuffer.position() + 184);
				packetCount++;
				return true;
			}

			/**
			 * Takes the next unread payload byte as the field length, so it must run before any
			 * other payload read; a length of 0 returns null.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField adaptationField = new AdaptationField();
				int adaptationFieldLength = payloadRead();
				if (adaptationFieldLength <= 0)
					return null;
				
				
				byte[] adaptationFieldData = new byte[adaptationFieldLength];
				// Copying the field into its own array keeps the flag parsing below from running
				// into payload bytes past the field.
				payloadRead(adaptationFieldData, 0, adaptationFieldLength);
										
				ByteArrayInputStream adfis = new ByteArrayInputStream(adaptationFieldData);
				int adfByte = adfis.read();
				adaptationField.discontinuity = (adfByte & 0x80) == 0x80;
				adaptationField.randomAccess = ((adfByte & 0x40) == 0x40);
				adaptationField.streamPriority = ((adfByte & 0x20) == 0x20);
				adaptationField.pcrFlag = ((adfByte & 0x10) == 0x10);
				adaptationField.opcrFlag = ((adfByte & 0x08) == 0x08);
				adaptationField.splicingPoint = ((adfByte & 0x04) == 0x04);
				adaptationField.privateDataFlag = ((adfByte & 0x02) == 0x02);
				adaptationField.extension = ((adfByte & 0x01) == 0x01);
				byte[] adfTmp = new byte[6];
				if (adaptationField.pcrFlag)
				{
					// The six PCR bytes hold a 33-bit base followed by a 9-bit extension: the
					// first five bytes shifted right by 7 give the base, and the low 9 bits of
					// bytes 4 and 5 give the extension.
					adfis.read(adfTmp, 0, 6);
					adaptationField.pcrClock90 = BufferUtils.byteArrayToLong(adfTmp, 0, 5);
					adaptationField.pcrClock90 >>= 7;
					adaptationField.pcrClock27 = BufferUtils.byteArrayToLong(adfTmp, 4, 2);
					adaptationField.pcrClock27 &= 0x1FF;
				}
				if (adaptationField.opcrFlag)
				{
					adfis.read(adfTmp, 0, 6);
					adaptationField.opcrClock90 = BufferUtils.byteArrayToLong(adfTmp, 0, 5);
					adaptationField.opcrClock90 >>= 7;
					adaptationField.opcrClock27 = BufferUtils.byteArrayToLong(adfTmp, 4, 2);
					adaptationField.opcrClock27 &= 0x1FF;
				}
				adaptationField.splicCountdown = adfis.read();
				if (adaptationField.privateDataFlag)
				{
					adaptationField.privateDataLength = adfis.read();
					adaptationField.privateData = new byte[adaptationField.privateDataLength];
					adfis.read(adaptationField.privateData, 0, adaptationField.privateDataLength);
				}
				if (adaptationField.extension)
				{
					// skip the adaptation field extension length
					adfis.read();
					byte validFlags = (byte) adfis.read();
					adaptationField.ltwFlag = (validFlags & 0x80) == 0x80;
					adaptationField.piecewiseRateFlag = (validFlags & 0x40) == 0x40;
					adaptationField.seemlessSpliceFlag = (validFlags & 0x20) == 0x20;
					if (adaptationField.ltwFlag)
					{
						validFlags = (byte) adfis.read();
						adaptationField.ltwValidFlag = (validFlags & 0x80) == 0x80;
						// The legal time window offset is 15 bits: the low 7 bits of this byte
						// form the high part and the next byte the low part.
						adaptationField.ltwOffset = (validFlags & 0x7F) << 8;
						adaptationField.ltwOffset |= adfis.read();
					}
					if (adaptationField.piecewiseRateFlag)
					{
						adaptationField.piecewiseRate = (adfis.read() & 0x30) << 16;
						adaptationField.piecewiseRate |= adfis.read() << 8;
						adaptationField.piecewiseRate |= adfis.read();
					}
					if (adaptationField.seemlessSpliceFlag)
					{
						validFlags = (byte) adfis.read();
						adaptationField.spliceType = (validFlags & 0xF0) >> 4;
						adaptationField.dtsNextAU = (validFlags & 0xE) << 29;
						adaptationField.dtsNextAU |= adfis.read()<< 23;
						adaptationField.dtsNextAU |= (adfis.read() & 0xFE) << 15;
						adaptationField.dtsNextAU |= adfis.read() << 7;
						adaptationField.dtsNextAU |= (adfis.read() & 0xFE) >> 1;
					}
				}
				return adaptationField;
			}

			/**
			 * Returns the next payload byte as 0 to 255; ByteBuffer.get throws
			 * BufferUnderflowException once the 184 bytes are used up.
			 */
			public int payloadRead()
			{				
				return 0xff & (int)payload.get();
			}
			
			public boolean payloadRead(byte[] ba, int baOffset, int count)
			{
				try
				{
					// A bulk get that finds too few bytes throws without transferring any, so on
					// false the target array is untouched.
					payload.get(ba, baOffset, count);
				}
				catch(Exception e)
				{
					listener.logError(Base64.indexOf(70 + 61, "") + count + Base64.indexOf(58 - 51, "") + payloadAvailable());
					return false;
				}		
				return true;
			}
			
			public PacketFragment payloadReadFragment(int length)
			{
				// The fragment points into the shared array at the payload's absolute position
				// without copying, then the payload advances by length.
				PacketFragment fragment = new PacketFragment(payload.array(), payload.position(), length);
				payload.position(payload.position() + length);
				return fragment;
			}
							
			/**
			 * Reads bytes big-endian and then masks; bytes 0xE1 0x00 with bytes 2 and mask 0x1FFF
			 * give 0xE100 & 0x1FFF = 256, and more than 4 bytes overflow the int.
			 */
			public int payloadReadInt(int bytes, int mask)
			{
				int i = 0;
				for (int b = 0; b < bytes; b += 1)
				{
					if (b > 0)
						i <<= 8;
					i |= payloadRead();
				}
				i &= mask;
				return i;
			}
			
			public boolean payloadSkip(int count)
			{
				try
				{
					// A target past the limit or below zero makes position throw, so false means
					// the position did not move.
					payload.position(payload.position() + count);
				}
				catch(Exception e)
				{
					return false;
				}
				return true;
			}
			
			public int payloadAvailable()
			{
				return payload.remaining();
			}
			
			public void payloadMark()
			{
				payload.mark();
			}
			public void payloadReset()
			{
				// Throws InvalidMarkException unless payloadMark was called first.
				payload.reset();
			}

			@Override
			public String toString()
			{
				return toString("");
			}
			
			public String toString(String id)
			{				
				StringBuilder sb = new StringBuilder();
				sb.append(String.format(Base64.indexOf(688 / 130, ""), id,PID));
				if (PUSI)
					sb.append(JSON.concat("", 45 * 41));
				if ((adaptationFieldControl & 2) == 2)
					sb.append(JSON.concat("", 41 * 31));

				sb.append(String.format(Base64.indexOf(-13 - 19, ""), continuityCounter));
				for (int i = 0; i < header.length; i++)
					sb.append(String.format(JSON.concat("", -61 - 52), header[i]));
				return sb.toString();
			}			

			public String toString(int packetLen)
			{
				return toString(packetLen, "");
			}
			
			public String toString(int packetLen, String id)
			{
				StringBuilder sb = new StringBuilder();		
				sb.append(toString(id));
				for (int ii = 0; ii < packetLen; ii++)
					sb.append(String.format(Base64.indexOf(21 * 21, ""), payload.get()));
				// Rewinds to the payload mark, so a payloadMark call must come first or reset
				// throws.
				payload.reset();
				return sb.toString();
			}		

			public String dumpPacket(String id)
			{
				int bufferSavePosition = byteBuffer.position();
				// Rewinds to the mark set in LoadPacketData, so the dump starts at the TS header
				// and shows 188 bytes, 16 per row, before the old position is restored.
				byteBuffer.reset();
				StringBuilder sb = new StringBuilder();
				int index = 0;
				while(index < TS_PACKETLEN)
				{
					sb.append(String.format(JSON.concat("", 2 - -39), id, byteBuffer.position()));
					for(int jj = 0; jj < 16; jj++)
					{
						sb.append(String.format(Base64.indexOf(658 / 175, ""), byteBuffer.get()));
						if(++index >= TS_PACKETLEN)
							break;
					}
					sb.append("\n");
				}
				sb.append("\n");
				
				byteBuffer.position(bufferSavePosition);
				return sb.toString();
			}
		}
	}

	public boolean getHasM2TSTimeCodes()
	{
		return hasM2TSTimeCodes;
	}

	public void setHasM2TSTimeCodes(boolean hasM2TSTimeCodes)
	{
		this.hasM2TSTimeCodes = hasM2TSTimeCodes;
	}

	public MPEG2MPTS()
	{

	}

	public void listen(IMPEG2StreamListener mp2sl)
	{
		listener = mp2sl;
	}

	public void startStreamPAT()
	{
		patAssembler.monitorStart(listener, this);
	}

	/**
	 * One assembler per ProgramEntry used as a map key; repeating the call for the same entry does
	 * nothing.
	 */
	public void startStreamPMT(ProgramEntry pe)
	{
		if (pmtAssemblers.get(pe) == null)
		{		
			MPEG2PMTAssembler pmtAssembler = new MPEG2PMTAssembler();
			pmtAssemblers.put(pe,pmtAssembler);		
			pmtAssembler.monitorStart(pe,listener, this);
		}
	}
	
	public void stopStreamPMT(ProgramEntry pe)
	{
		// Stopping an entry that was never started does nothing.
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(pe);
		if (pmtAssembler!= null)
			pmtAssembler.monitorStop();
	}

	public void startStreamVideo(int pid, int videoCodec)
	{
		// The new processor replaces any processor already registered for this PID.
		MPEG2VideoPacketProcessor videoProcessor = new MPEG2VideoPacketProcessor(pid, listener);
		videoProcessor.setCodec(videoCodec);
		startStream(pid, videoProcessor);
	}

	public void startStreamAudio(int pid, int audioCodec)
	{
		MPEG2AudioPacketProcessor audioProcessor = new MPEG2AudioPacketProcessor(pid, listener);
		audioProcessor.setCodec(audioCodec);
		startStream(pid, audioProcessor);
	}

	public void setPCRPid(int pid)
	{
		if(pid == INVALID || pid == 0x1FFF)
			return;
		
		if (pcrPid != INVALID)
		{
		}
	}
	
	public int getPCRPid()
	{
		return pcrPid;
	}
	

	public void startStreamSCTE(int pid)
	{	
		// One SIT assembler per PID; starting the same PID again does nothing.
		if(!sitAssemblers.containsKey(pid))
		{			
			SITAssembler sitAssembler = new SITAssembler();
			sitAssemblers.put(pid, sitAssembler);
			sitAssembler.monitorStart(pid, listener, this);
		}	
	}
	
	public void stopStreamSCTE(int pid)
	{
		if(sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = sitAssemblers.remove(pid);
			sitAssembler.monitorStop();
		}
	}

	public void startStream(int pid, IMPEG2PacketProcessor pacProc)
	{
		// Replacing a processor logs a stop line for the old one before the start line.
		if (packetProcessors.containsKey(pid))
			stopStream(pid);
		packetProcessors.put(pid, pacProc);			
		listener.logInfo(String.format(JSON.concat("", 25 * 23), getShortClassName(), pid));
	}

	public void stopStream(int pid)
	{
		if (packetProcessors.containsKey(pid))
			packetProcessors.remove(pid);		
		// Logs a stop line even when no processor was registered for the PID.
		listener.logInfo(String.format(Base64.indexOf(-15 - 21, ""), getShortClassName(), pid));
	}

	public void processNewBuffer(byte[] buffer, int offset, int length) throws IOException
	{
		MPEG2MPTSBuffer mp2tsBuffer = new MPEG2MPTSBuffer(buffer, offset, length);		
		IMPEG2PacketProcessor pacProc = null;
		try
		{		
			MPEG2MPTSBuffer.MPEG2Packet packet;
			while((packet = mp2tsBuffer.readPacket()) != null)
			{
				// A packet with a transport error, nonzero scrambling or no registered PID is
				// skipped; when both the error bit and scrambling are set only the error warning
				// can be logged.
				if(packet.transportError || packet.transportScrambling != 0 || !packetProcessors.containsKey(packet.PID))
				{
					if (packet.transportError && !transportErrorLogged)
					{					
						listener.logWarn(getShortClassName() + Base64.indexOf(3 + 36, ""));
						transportErrorLogged = true;
					}
					else if (packet.transportScrambling != 0 && !scramblingLogged)
					{					
						listener.logWarn(getShortClassName() + JSON.concat("", -30 - -16));
						scramblingLogged = true;
					}
					continue;
				}

				IMPEG2PacketProcessor processor = packetProcessors.get(packet.PID);
				// A PID can be registered with a null processor through startStream, so the lookup
				// may still return null.
				if (processor != null)
				{
					pacProc = processor;
					pacProc.processMpeg2Packet(packet);
				}
			}		
		}
		catch (Exception e)
		{
			if (listener.logThrottleDoLog())
			{
				listener.logError(String.format(Base64.indexOf(59 * 13, ""), getShortClassName(), (pacProc != null ? pacProc.getClass().getSimpleName() : null)), e);
			}
		}
	}

	public String getShortClassName()
	{
		// Uses the runtime class, so a subclass reports its own name, taking the last piece after
		// the split.
		String[] classFullName = this.getClass().getName().split(Base64.indexOf(102 - 85, ""));
		return classFullName[classFullName.length - 1];
	}
	
}
