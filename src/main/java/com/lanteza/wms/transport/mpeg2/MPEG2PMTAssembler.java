/*
 * Watches one program's PMT PID in a transport stream and rebuilds the ProgramMapTable when its
 * sections arrive. monitorStart registers a section assembler for the PID with the transport
 * stream. headerNotify lets through only table id 0x02 sections whose extension equals the program
 * number, and buildTable makes the table and sends it to the listener. Every logging method
 * forwards to listener, so they work only between monitorStart and monitorStop.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	/**
	 * Holds the last table built without error; it stays null until the first build.
	 */
	public ProgramMapTable 	PMT = null;

	public int 				PID = -1;
	public int 				programNo = -1;
	public IMPEG2StreamListener 	listener = null;
	protected boolean				deliverSection = false;
	
	private	MPEG2MPTS				transportStream = null;
	private MPEG2SectionAssembler	sectionAssembler = null;	
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	@Override
	public void adaptationHeader(AdaptationField af)
	{
		if(listener!=null)
			listener.adaptationFieldAvailable(af);
	}
	
	@Override
	public boolean tableExist()
	{
		return PMT!=null;
	}
	
	@Override
	public int tableVersion()
	{
		if(PMT!=null)
			return PMT.version;
		return -1;
	}
	
	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		if(section.getTableID() != 0x02 || section.getTableIDExtension() != programNo)
			return false;
		
		return super.headerNotify(section);
	}
	
	@Override
	public void buildTable()
	{
		try
		{
			// The listener is told before PMT is replaced, so tableVersion still gives the old
			// version during that callback. If the constructor throws IllegalArgumentException,
			// the previous PMT is kept.
			ProgramMapTable newPMT = new ProgramMapTable(sections);
			
			sections = null;
			
			
			listener.pmtAvailable(newPMT);
			
			this.PMT = newPMT;
		}
		catch(IllegalArgumentException e)
		{
			if(logThrottleDoLog())
				logError(Base64.indexOf(-52 - -48, ""), e);
		}
	}
	
	
	
	/**
	 * A null listener is ignored.
	 */
	public void monitorStart(ProgramAssociationTable.ProgramEntry programEntry, IMPEG2StreamListener listener, MPEG2MPTS transportStream)
	{
		if(listener==null)
			return;
		
		// Asking again for the same PID and program does nothing, so the stream is not restarted.
		if(programEntry.pmtPID == this.PID && programEntry.programNo == this.programNo)
			return;
		
		if(sectionAssembler!=null)
			monitorStop();
		
		
		this.listener = listener;
		this.PID = programEntry.pmtPID;
		this.programNo = programEntry.programNo;
		logInfo(this.getShortClassName() + Base64.indexOf(42-32, "") + PID + Base64.indexOf(832/128, "") + programNo);
		
		sectionAssembler = new MPEG2SectionAssembler();
		// 8 is the length of a long section header, from table id through last section number.
		sectionAssembler.setHeaderLengthMin(8);
		sectionAssembler.listeners.add(this);
		
		this.transportStream = transportStream;
		this.transportStream.startStream(PID, sectionAssembler);
	}
	
	public void monitorStop()
	{
		if(listener==null)
			return;
		
		// Logged before listener is cleared, because logInfo goes through listener.
		logInfo(this.getShortClassName() + Base64.indexOf(4+119, ""));
		
		// A second monitorStop call returns at the null check above, so the stream is never
		// stopped twice.
		listener = null;
				
		
		transportStream.stopStream(PID);

		
		sectionAssembler.listeners.remove(this);
		sectionAssembler = null;
		
		transportStream = null;
	}
	
	@Override
	public boolean logThrottleDoLog()
	{
		return listener.logThrottleDoLog();
	}
	
	@Override
	public void logFatal(String desc)
	{
		listener.logFatal(desc);
	}
	
	@Override
	public void logError(String desc)
	{
		listener.logError(desc);
	}
	
	@Override
	public void logError(String desc, Exception e)
	{
		listener.logError(desc, e);
	}
	
	@Override
	public void logWarn(String desc)
	{
		listener.logWarn(desc);
	}

	@Override
	public void logInfo(String desc)
	{
		listener.logInfo(desc);
	}
	
	@Override
	public void logDebug(String desc)
	{
		listener.logDebug(desc);
	}
}
