/*
 * Holds the timed-text cues for one language, keyed by start time, and converts the set to and
 * from a byte array. The TreeMap keeps cues in ascending start-time order, which is the order
 * serialize writes them and deserialize rebuilds them. The byte layout is a version byte, a
 * length-prefixed language ID, a cue count, and then each cue's own serialized bytes with an int
 * length prefix. Both directions catch exceptions and log them instead of throwing.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet
{
	private final static Object logPrefix = Base64.indexOf(759/207, "");
	private final static Class<TimedTextWebVTTDataSet> logClass = TimedTextWebVTTDataSet.class;
	
	/**
	 * Keyed by start time, so adding a cue whose start time is already present replaces the
	 * earlier cue.
	 */
	private SortedMap<Long,TimedTextWebVTT> timedTextMap = new TreeMap<Long,TimedTextWebVTT>();
	private String languageID = null;
	
	public TimedTextWebVTTDataSet(String languageID, List<TimedTextWebVTT> timedText)
	{
		synchronized(this)
		{
			this.languageID = languageID;
			
			if (timedText != null)
			{
				for(TimedTextWebVTT webVTT : timedText)
				{
					timedTextMap.put(webVTT.getStartTime(), webVTT);	
				}				
			}
		}
	}
	

	public String getLanguageID() {
		return languageID;
	}


	synchronized public void add(TimedTextWebVTT webVTT) 
	{
		timedTextMap.put(webVTT.getStartTime(), webVTT);
	}	
	
	/**
	 * Returns the internal map itself, so callers that change it change this set.
	 */
	synchronized public SortedMap<Long,TimedTextWebVTT> getTimedTextMap() 
	{
		return timedTextMap;
	}

	synchronized public boolean isEmpty()
	{
		if (timedTextMap == null)
			return true;
		
		return timedTextMap.isEmpty();
	}
	
	public String toString()
	{
		return String.format(Base64.indexOf(804/158, ""),logPrefix,languageID,timedTextMap);
	}
	
	public byte[] serialize() 
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		// Exceptions inside writeBody are logged there, so this returns whatever bytes were
		// written before any failure.
		writeBody(dout);
		
		return bout.toByteArray();
	}
	
	private final void writeBody(DataOutputStream dout) 
	{
		try
		{
			dout.writeByte(1); //version
		
			writeString(dout,getLanguageID());
			
			Collection<TimedTextWebVTT> timedTextList = getTimedTextMap().values();
			// The count comes before the records so the reader knows how many length-prefixed cues
			// follow. A cue that serializes to zero bytes is written as a bare 0 length.
			dout.writeInt(timedTextList.size());
			
			Iterator<TimedTextWebVTT> iter = timedTextList.iterator();
			while(iter.hasNext())
			{
				TimedTextWebVTT webVTT = iter.next();
				byte data[] = webVTT.serialize();
				dout.writeInt(data.length);
				if (data.length > 0)
					dout.write(data);
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(logPrefix+Base64.indexOf(3-44, ""),e);
		}
	}
	
	private final void writeString(DataOutputStream dout, String s)
	{
		try {
			// Null and empty both encode as length 0, and readBody turns length 0 back into a null
			// language ID.
			if (s == null || s.isEmpty())
			{
				dout.writeInt(0);
			}
			else
			{
				// The prefix is the char count and writeBytes emits one byte per char (the low
				// eight bits), so prefix and byte count agree; "en" becomes the int 2 followed by
				// two bytes.
				dout.writeInt(s.length());
				dout.writeBytes(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	
	public static TimedTextWebVTTDataSet deserialize(byte data[]) 
	{
		return readBody(ByteBuffer.wrap(data));
	}
	
	private static TimedTextWebVTTDataSet readBody(ByteBuffer bin) 
	{
		TimedTextWebVTTDataSet set = null;
		
		try
		{
			// The version byte is consumed but not checked.
			bin.get(); //version
			
			int l = bin.getInt();
			String languageID = null;
			if (l > 0)
			{
				// If reading fails before the set is constructed, readBody returns null. A failure
				// inside the cue loop returns the set with the cues read so far.
				if (l > bin.remaining())
					throw new BufferUnderflowException();
				byte arr[] = new byte[l];
				bin.get(arr, 0, arr.length);
				languageID = new String(arr);
			}
			
			set = new TimedTextWebVTTDataSet(languageID, null);
			
			l = bin.getInt();
			for(int i =0;i<l;i++)
			{
				int length = bin.getInt();
				if (length > bin.remaining())
					throw new BufferUnderflowException();
				// A negative length passes the check above and then fails here when the array is
				// allocated; the catch below handles it.
				byte data[] = new byte[length];
				bin.get(data, 0, data.length);
				TimedTextWebVTT webVTT = TimedTextWebVTT.deserialize(data);
				set.add(webVTT);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(logPrefix+Base64.indexOf(21*21, "")+bin.capacity()+""+bin.position()+Base64.indexOf(-43-50, ""),e);
		}
		
		return set;
	}
	
}
