/*
 * Holds the header values, which are a version, start times, packet starts, a duration and a
 * bitrate, plus an encryption info holder that may be null. toString formats all eight fields in
 * constructor order through one format string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts = null;
	
	public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.version = version;
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}
	
	public String toString()
	{
		String debug = String.format(JSON.concat("", 33 * 29),version,dvrStart,realStart,packetStart,packetStart90,duration,bitrate,encrypts);
		return debug;
	}
}
