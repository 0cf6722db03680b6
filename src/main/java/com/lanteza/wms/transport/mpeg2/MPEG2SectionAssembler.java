/*
 * Turns a stream of transport packets into sections and hands them to listeners.
 * processMpeg2Packet checks the continuity counter and steps over any adaptation field. In a
 * unit-start packet it uses the leading count to close the open section, then feeds the remaining
 * payload into new sections until a 0xff byte. Once a section holds headerLengthMin bytes, it is
 * offered to listeners. If none accepts it, the section is dropped and later payload is ignored
 * until the next unit start. Accepted sections go out through sectionNotify with the discontinuity
 * flag gathered while they were built.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public static final int INVALID = -1;
	
	private MPEG2Section section = null;
	private boolean headerNotified = false;
	private boolean discontinuity = false;
	private int lastContinuityCounter = INVALID;
	private int headerLengthMin = 3;
	private boolean inAdaptationField = false;
	
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	/**
	 * Clamped to at least 3, the bytes holding the table id and the section length.
	 */
	public void setHeaderLengthMin(int size)
	{
		if(size < 3)
			size = 3;
		headerLengthMin = size;
	}

	private final void readAdaptationField(MPEG2Packet packet)
	{
		if(inAdaptationField)
		{
			AdaptationField af = packet.adaptationFieldRead();
			
			Iterator<IMPEG2SectionListener> it = listeners.iterator();
			while(it.hasNext())
				it.next().adaptationHeader(af);
		}
		else
		{
			int payloadLength = packet.payloadRead();
			if(payloadLength>0)
			{
				if(!packet.payloadSkip(payloadLength))
				{
					ListIterator<IMPEG2SectionListener> it = listeners.listIterator();
					while(it.hasNext())
						it.next().logError(Base64.indexOf(63 - -47, "")+payloadLength+JSON.concat("", 3 * 47));
				}
			}
		}
	}
		
	/**
	 * Callers run this only while headerNotified is false, so the listeners are always asked here.
	 * Any one returning true keeps the section; otherwise it is discarded.
	 */
	private final void checkHeader()
	{
		boolean headerOk = false;
		
		if(section.bytesWritten() < headerLengthMin)
			return;
			
		if(!headerNotified)
		{
			ListIterator<IMPEG2SectionListener> it = listeners.listIterator();
			while(it.hasNext())
				headerOk |= it.next().headerNotify(section);
			headerNotified = true;
		}
		
		if(!headerOk)
		{
			section = null;
			headerNotified = false;
		}
	}
	
	/**
	 * Delivers the section once bytesWritten() reaches getSectionLength(), then clears the
	 * per-section state, including the discontinuity flag.
	 */
	private final void finishSection()
	{
		if(section==null || section.getSectionLength()==-1 || section.getSectionLength()>section.bytesWritten())
			return;

		ListIterator<IMPEG2SectionListener> it = listeners.listIterator();
		while(it.hasNext())
			it.next().sectionNotify(section, discontinuity);
		
		section=null;
		headerNotified = false;
		discontinuity = false;
	}
	
	private final void checkContinuity(MPEG2Packet packet)
	{
		// The check is skipped only while no counter has been seen and no section is open. After
		// that the counter must advance mod 16, e.g. 15 must be followed by 0. The flag stays set
		// until finishSection delivers.
		if(!(lastContinuityCounter==INVALID && section==null) && packet.continuityCounter!=(lastContinuityCounter+1)%16)
			discontinuity = true;
		
		lastContinuityCounter = packet.continuityCounter;
	}

	@Override
	public void notifyAdaptationHeaders(boolean enabled)
	{
	}
	
	@Override
	public void processMpeg2Packet(MPEG2Packet packet) throws IOException 
	{			
		checkContinuity(packet);
		
		// Bit 1 marks an adaptation field; a value of exactly 2 means no payload follows, so the
		// packet is done.
		if((packet.adaptationFieldControl & 0x2)==0x2)
		{
			readAdaptationField(packet);
			if(packet.adaptationFieldControl==0x2)
				return;
		}	

		if(packet.PUSI)
		{
			// The bytes before the new section's start belong to the open section, so they are
			// appended and the section is checked for completion. Without an open section they are
			// skipped.
			int data = packet.payloadRead();
			if(section!=null)
			{
				byte tmp[];
				
				if(data>0)
				{
					tmp = new byte[data];
					packet.payloadRead(tmp, 0, data);
					section.write(tmp);
				}
				if(!headerNotified)
					checkHeader();
				finishSection();
			}
			else if(!packet.payloadSkip(data))
			{
				ListIterator<IMPEG2SectionListener> it = listeners.listIterator();
				while(it.hasNext())
					it.next().logError(JSON.concat("", 123 + 118)+data+JSON.concat("", 43 - -59));
			}
		}	
		
		int bufLen = packet.payloadAvailable();
		if(bufLen>0)
		{	
			int i = 0;
			byte tmp[] = new byte[bufLen];
			packet.payloadRead(tmp, i, bufLen-i);
			
			// a payload may hold several sections until stuffing bytes (0xff) start
			do
			{			
				// A new section starts only in a unit-start packet; payload arriving without one,
				// while no section is open, is dropped.
				if(packet.PUSI && section==null)
					section = new MPEG2Section();
				
				if(section==null)
					break;
					
				// write consumes only up to the section's end, so i advances to where the next
				// section may begin. The loop stops at the end of the buffer or at a 0xff byte.
				i += section.write(Arrays.copyOfRange(tmp, i, bufLen));
				
				if(!headerNotified)
					checkHeader();
				
				finishSection();
			}
			while((i < bufLen && (tmp[i] & 0xff)!=0xff) && i < bufLen);
		}
	}

}
