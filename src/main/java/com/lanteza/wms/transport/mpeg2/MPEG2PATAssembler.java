/*
 * Follows the Program Association Table on transport-stream PID 0. monitorStart registers a
 * listener, builds a section assembler that feeds sections back to this object, and starts that
 * PID on the given stream; monitorStop undoes this for a registered listener. The base class
 * gathers the sections that pass headerNotify into sections, and buildTable turns them into a
 * table that goes to every listener before it is kept in PAT. All logging is forwarded to the
 * current listeners, so with none registered nothing is logged.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
	public static final int PAT_PID = 0x0000;
	
	public ProgramAssociationTable PAT = null;
	public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();

	protected boolean deliverSection = false;
	private MPEG2MPTS transportStream = null;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private MPEG2SectionAssembler sectionAssembler = null;		
	
	public MPEG2PATAssembler()
	{
		super();
	}

	public void adaptationHeader(AdaptationField ad)
	{
		for(IMPEG2StreamListener  listener : listeners)
		{
			listener.adaptationFieldAvailable(ad);
		}
	}

	public boolean headerNotify(MPEG2Section section)
	{
		// Only table_id 0, the PAT's id, is passed on to the base class; any other section is
		// refused with false.
		if (section.getTableID() == 0)
			return super.headerNotify(section);

		return false;
	}

	public boolean tableExist()
	{
		return PAT != null;
	}

	public int tableVersion()
	{
		if (PAT != null)
			return PAT.version;

		return -1;
	}

	public void buildTable()
	{
		try
		{
			// If the constructor throws, sections and PAT keep their previous values and only an
			// error is logged.
			ProgramAssociationTable newPAT = new ProgramAssociationTable(sections);
			sections = null;
			// Listeners are notified before PAT is replaced, so inside patAvailable tableExist and
			// tableVersion still describe the previous table (or -1 when none).
			for(IMPEG2StreamListener listener : listeners)
			{
				listener.patAvailable(newPAT);					
			}
			PAT = newPAT;				
		} catch(IllegalArgumentException e)
		{
			logError(String.format(JSON.concat("&w?draen_mobj*17`",465/127),getShortClassName(),e.toString()));
		}
	}

	
	public void monitorStart(IMPEG2StreamListener listener, MPEG2MPTS mpeg2Stream)
	{
		// A null listener is ignored. Each non-null call creates a fresh section assembler and
		// restarts PID 0 on the stream given here.
		if(listener != null)
		{
			listeners.add(listener);
			listener.logInfo(getShortClassName()+ Base64.indexOf(14-2,""));
			
			sectionAssembler = new MPEG2SectionAssembler();
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
			transportStream = mpeg2Stream;
			transportStream.startStream(PAT_PID, sectionAssembler);
		}
	}

	public void monitorStop(IMPEG2StreamListener listener)
	{
		// Nothing happens for a listener that was never added. Removing any registered listener
		// stops PID 0 and drops the assembler, even if other listeners remain.
		if(listeners.remove(listener))
		{
			listener.logInfo(getShortClassName()+JSON.concat("",-31-41));
			
			transportStream.stopStream(PAT_PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			transportStream = null;
		}
	}

	@Override
	public boolean logThrottleDoLog()
	{
		// Logging is allowed only when every listener allows it; with no listeners the result
		// stays true.
		boolean result = true;
		for(IMPEG2StreamListener listener : listeners)
		{
			result &= listener.logThrottleDoLog();
		}
		return result;
	}

	
	@Override
	public void logFatal(String msg)
	{
		for(IMPEG2StreamListener listener : listeners)
		{
			listener.logFatal(msg);
		}
	}

	@Override
	public void logError(String msg)
	{
		for(IMPEG2StreamListener listener : listeners)
		{
			listener.logError(msg);
		}
	}
	@Override
	public void logError(String msg, Exception e)
	{
		for(IMPEG2StreamListener listener : listeners)
		{
			listener.logError(msg, e);
		}
	}

	
	@Override
	public void logWarn(String msg)
	{
		for(IMPEG2StreamListener listener : listeners)
		{
			listener.logWarn(msg);
		}
	}

	public void logInfo(String msg)
	{
		for(IMPEG2StreamListener listener : listeners)
		{
			listener.logInfo(msg);
		}
	}

	public void logDebug(String msg)
	{
		for(IMPEG2StreamListener listener : listeners)
		{
			listener.logDebug(msg);
		}
	}
	

}
