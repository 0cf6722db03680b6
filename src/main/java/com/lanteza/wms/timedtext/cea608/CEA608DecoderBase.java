/*
 * Base class for CEA-608 decoders bound to one media stream. It owns the
 * CEA608ToTimedTextConverter that subclasses feed with commands, and it passes the field,
 * verbose-logging and XDS settings through to that converter. It also sends the converted captions
 * and XDS commands out to every registered listener. The flush timing, warning limit and logging
 * flags are kept here as protected fields.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608DecoderBase implements ICEA608Decoder
{
	@SuppressWarnings("unused")
	private static final Class<?> classRef = CEA608DecoderBase.class;
	
	protected boolean log608AsSCC = false;
	protected boolean log608AsRaw = false;

	protected int maximumWarnMessages = 20;
	protected int numLogMessages = 0;
	
	/**
	 * Idle gap, in the units of the timecodes given to subclasses. When this much time passes
	 * without a caption, the converter is flushed.
	 */
	protected int idleTimeToFlushDecoder = 250;
	
	/**
	 * -1 means no caption has been seen yet. With the default idle time of 250, the live decoder
	 * flushes on any first timecode of 249 or more, because -1 + 250 <= 249.
	 */
	protected long lastCaptionDTS = -1;
	protected IMediaStream stream = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
	 * listener twice still notifies it only once.
	 */
	private Set<ICEA608CaptionListener> captionListeners = new HashSet<ICEA608CaptionListener>();
	
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	
	private SortedMap<Long, H264SEIMessages> seiMessagesByTime = new TreeMap<Long, H264SEIMessages>();
	
	protected boolean removeExistingCEA608 = false;
	
	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		// The converter takes the stream's context string at construction, so the stream passed in
		// must not be null.
		parser.setContextStr(stream.getContextStr());
	}

	@Override
	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized(captionListeners)
		{
			captionListeners.add(listener);
		}
	}

	@Override
	public void removeCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized(captionListeners)
		{
			captionListeners.remove(listener);
		}
	}
	
	@Override
	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{		
		ArrayList<ICEA608CaptionListener> tempList = null;
		
		// The listeners are copied under the lock and called outside it. A listener can therefore
		// add or remove listeners during its callback without causing a
		// ConcurrentModificationException, and a slow listener does not hold the lock.
		synchronized(captionListeners)
		{
			tempList = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener captionListener: tempList)
		{
			captionListener.onCaptionsAdded(this, captions);
		}
		
	}

	@Override
	public void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands)
	{
		// Uses the same snapshot approach as notifyCaptionsAdded to deliver XDS commands.
		ArrayList<ICEA608CaptionListener> tempList = null;
		
		synchronized(captionListeners)
		{
			tempList = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener captionListener: tempList)
		{
			captionListener.onXDSAdded(this, xdsCommands);
		}
	}

	@Override
	public int getIdleTimeToFlushDecoder()
	{
		return idleTimeToFlushDecoder;
	}


	@Override
	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}
	
	@Override
	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}
	
	@Override
	public int getMaximumWarnMessages()
	{
		return maximumWarnMessages;
	}

	
	public boolean isLog608Raw()
	{
		return log608AsRaw;
	}

	
	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	
	public boolean isLog608AsSCC()
	{
		return log608AsSCC;
	}
	
	
	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}
	
	@Override
	public void setEnableField1(boolean enabled)
	{
		// Each setter and getter that goes through the converter accepts a null parser: setters do
		// nothing and getters report false.
		if (parser == null)
			return;
		
		// Field 1 maps to converter index 0, and field 2 maps to index 1.
		parser.setFieldEnabled((short) 0, enabled);
	}
	
	@Override
	public boolean isField1Enabled()
	{
		if (parser == null)
			return false;
		
		return parser.isFieldEnabled((short) 0);
	}
	
	@Override
	public void setEnableField2(boolean enabled)
	{
		if (parser == null)
			return;
		
		parser.setFieldEnabled((short) 1, enabled);
	}
	
	@Override
	public boolean isField2Enabled()
	{
		if (parser == null)
			return false;
		
		return parser.isFieldEnabled((short) 1);
	}
	
	@Override
	public void setVerboseLogging(boolean enabled)
	{
		if (parser == null)
			return;
		
		parser.setDebugVerboseParsing(enabled);
	}
	
	@Override
	public boolean isVerboseLogging()
	{
		if (parser == null)
			return false;
		
		return parser.isDebugVerboseParsing();
	}
	
	@Override
	public void setXDSParsingEnabled(boolean enabled)
	{
		if (parser == null)
			return;
		
		parser.setXDSParsingEnabled(enabled);
	}
	
	@Override
	public boolean isXDSParsingEnabled()
	{
		if (parser == null)
			return false;
		
		return parser.isXDSParsingEnabled();
	}

	@Override
	public void setRemoveExistingCEA608(boolean removeExistingCEA608)
	{
		// Only stored and returned in this class; nothing here acts on it.
		this.removeExistingCEA608 = removeExistingCEA608;			
	}

	@Override
	public boolean getRemoveExistingCEA608()
	{
		return this.removeExistingCEA608;			
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

}
