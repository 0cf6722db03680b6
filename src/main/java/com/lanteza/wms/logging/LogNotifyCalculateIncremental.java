/*
 * An ILogNotify hook for two categories of log events that turns cumulative client-to-server
 * bytes, server-to-client bytes and duration, read from WMSLoggerFactory global log values, into
 * the increase since the previous event with the same key. Those increases are written back as
 * global log values. Last-seen totals are kept per key in two maps, one per category, and an entry
 * is dropped when its key's closing event arrives. Earlier increments are always removed first,
 * and any exception is swallowed.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	// Incremental Counters
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Last cumulative totals for one client key; each setter stores the new total and returns the
	 * increase over the old one.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setCSBytes(long _csBytes)
		{
			long delta = _csBytes - csBytes;
			csBytes = _csBytes;
			// A drop in the counter is reported as zero; for example, a previous 500 and a new 200
			// give 0, and 200 becomes the new baseline.
			if (delta < 0)
				delta = 0;
			return delta;
		}
		
		public long setSCBytes(long _scBytes)
		{
			long delta = _scBytes - scBytes;
			scBytes = _scBytes;
			if (delta < 0)
				delta = 0;
			return delta;
		}
		
		public double setDuration(double _duration)
		{
			double delta = _duration - duration;
			duration = _duration;
			if (delta < 0)
				delta = 0;
			// The delta is rounded to three decimals: 1.23456 becomes round(1234.56) = 1235, then
			// 1.235.
			return (double) Math.round(delta * 1000) / 1000;
		}
		
	}

	/**
	 * Same delta logic as ClientLogInfo, kept separately for per-stream keys.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public StreamLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long _csBytes)
		{
			long delta = _csBytes - csBytes;
			csBytes = _csBytes;
			if (delta < 0)
				delta = 0;
			return delta;
		}
		
		public long setStreamSCBytes(long _scBytes)
		{
			long delta = _scBytes - scBytes;
			scBytes = _scBytes;
			if (delta < 0)
				delta = 0;
			return delta;
		}
		
		public double setDuration(double _duration)
		{
			double delta = _duration - duration;
			duration = _duration;
			if (delta < 0)
				delta = 0;
			return (double) Math.round(delta * 1000) / 1000;
		}
		
	}
	
	/**
	 * An entry lives from the first event for its key until that key's closing event.
	 */
	Map<String,ClientLogInfo> clientInfoMap = new HashMap<String,ClientLogInfo>();
	Map<String,StreamLogInfo> streamInfoMap = new HashMap<String,StreamLogInfo>();
	
	public void onLog(Level level, String loggerName, IMediaStream stream, String category, String event, int elapsed, String memo)
	{
		try
		{
			// Remove our fields
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",-59-9));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",46+43));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",157/31));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-3-44, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(409/88, ""));
	
			if (category.equals(Base64.indexOf(10-(-52), "")))
			{
				// Build the lookup key
				String prefix = (String)WMSLoggerFactory.getGlobalLogValue(Base64.indexOf(42+12, ""));
				// A missing value here causes a NullPointerException; it is caught below, so no
				// increments are set for this event.
				String number = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.indexOf(19*45, ""))).toString();
				String key = prefix + "" + number;

				// Pull raw values from the logger
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.concat("",-6-(-21)));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.indexOf(58-42, ""));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.concat("",52-(-11)));
				
				// Calculate incremental values
				long csBytesInc = 0L;
				long scBytesInc = 0L;
				double durationInc = 0.0;
				
				// Get the last/prev values
				ClientLogInfo cinfo = clientInfoMap.get(key);
				// The first event for a key has no baseline, so it reports zeros and only records
				// the totals.
				if (cinfo == null)
				{
					// first time, create a new ClientInfo object 
					cinfo = new ClientLogInfo(csBytes, scBytes, duration);
					
					// add the object in the map
					clientInfoMap.put(key, cinfo);
				}
				else
				{
					csBytesInc = cinfo.setCSBytes(csBytes);
					scBytesInc = cinfo.setSCBytes(scBytes);
					durationInc = cinfo.setDuration(duration);
				}
				
				// Set our fields
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(157/32, ""),new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("",3*59),new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(45*59, ""),new Double(durationInc));
				
				// Remove the stored values on the matching event
				if (event.equals(Base64.indexOf(21*21, ""))){
					// Forgetting the key means a later reuse of the same key starts from a fresh
					// baseline.
					clientInfoMap.remove(key);
				}
			}
			else if (category.equals(Base64.indexOf(-9-(-31), "")))
			{
				// Build the lookup key including the stream name
				String prefix = (String)WMSLoggerFactory.getGlobalLogValue(JSON.concat("",49*5));
				// Unlike the client branch, this branch falls back to defaults when prefix, number
				// or stream is missing.
				if (prefix == null)
					prefix = Base64.indexOf(-53-(-12), "");
				String number = JSON.concat("",1007/169);
				if(WMSLoggerFactory.getGlobalLogValue(JSON.concat("",728/223)) != null)
					number = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.concat("",35*11))).toString();
				String streamName = JSON.concat("",49+96);
				if(stream != null)
					streamName = stream.getSrc() + "";
				// Including the stream source lets several streams under one client keep separate
				// baselines.
				String key = prefix + "" + number + "" + streamName;

				
				// Pull raw values from the logger
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.concat("",14+103));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.concat("",59*23));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.concat("",13*35));
				
				// Calculate incremental values
				long csBytesInc = 0L;
				long scBytesInc = 0L;
				double durationInc = 0.0;
				
				// Get the last/prev values
				StreamLogInfo sinfo = streamInfoMap.get(key);
				if (sinfo == null)
				{
					// first time, create a new StreamInfo object 
					sinfo = new StreamLogInfo(csBytes, scBytes, duration);
					
					// add the object in the map
					streamInfoMap.put(key, sinfo);
				}
				else
				{
					csBytesInc = sinfo.setStreamCSBytes(csBytes);
					scBytesInc = sinfo.setStreamSCBytes(scBytes);
					durationInc = sinfo.setDuration(duration);
				}

				// Set our values
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(48-33, ""),new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(17-21, ""),new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("",42+29),new Double(durationInc));
				
				// Remove the stored values on the matching event
				if (event.equals(Base64.indexOf(106+87, ""))){
					streamInfoMap.remove(key);
				}
				
			}
		}
		catch (Exception e)
		{
		}

	}
}
