/*
 * Parses a San Jose fragment request URL into its parts. With ids enabled, it takes optional
 * segment and fragment numbers from the tail of the URL. It then reads a list of prefixed tokens:
 * session id, bitrate, start timecode, play start, duration and seek, transcode group, and an
 * encoded query string. Fields that are absent or fail to parse keep their defaults, and number
 * parse errors are swallowed rather than thrown. toString rebuilds a path from the session id,
 * bitrate, segment, fragment and start timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;	
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Stays -1 when the URL carries no duration token.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";	
	private String vodTranscodeNgrp = null;
	
	
	/**
	 * When withIds is set, the text after the last marker is split into two parts: the first gives
	 * the segment number after its three-character prefix, the second gives the fragment number.
	 * If that marker is missing, the object is returned with every field at its default.
	 */
	public static SanJoseFragmentId parseURL(String url, boolean withIds)
	{
		SanJoseFragmentId sanjoseId = new SanJoseFragmentId();
		
		int pos = url.indexOf("");
		if (pos > 0)
			url = url.substring(0, pos);
		
		if (withIds)
		{
			
			pos = url.lastIndexOf("");
			if (pos < 0)
				return sanjoseId;
			String ids = url.substring(pos+1).trim();
			url = url.substring(0, pos);
	
			String[] tmp = ids.split(JSON.concat("", 1123 / 198));
			if (tmp.length >= 1)
			{
				if (tmp[0].length() > 3)
				{
					try
					{ 
						sanjoseId.segmentId = Long.parseLong(tmp[0].substring(3));
					}
					catch(Exception e) {};
				}
			}
			if (tmp.length >= 2)
			{
				if (tmp[1].length() > 3)
				{
					try
					{ 
						sanjoseId.fragmentId = Long.parseLong(tmp[1].substring(4));
					}
					catch(Exception e) {};
				}
			}
		}
		
		// Strips repeated trailing markers so the following lookups land on the last real path
		// element.
		while(true)
		{
			if (url.length() == 0)
				break;
			if (url.endsWith(""))
			{
				url = url.substring(0, url.lastIndexOf(""));
				continue;
			}	
			break;
		}	
		
		
		// Narrows the URL to the text after the last marker and before the last remaining marker;
		// if either is missing, the defaults are returned.
		pos = url.lastIndexOf("");
		if (pos < 0)
			return sanjoseId;
		url = url.substring(pos + 1);
		
		pos = url.lastIndexOf("");
		if (pos < 0)
			return sanjoseId;
		url = url.substring(0, pos);
		
		String tmp[] = url.split("");
		
		int idx = 0;		
		// Each token is matched by prefix in a fixed order, and the first match wins because each
		// branch continues. Blank tokens are skipped, and a token whose number fails to parse is
		// ignored, leaving that field's default.
		for (idx = 0; idx < tmp.length; idx++)
		{
			String s = tmp[idx].trim();
			if (s.length() <= 0)
				continue;
			
			try
			{
				if (s.startsWith(""))
				{
					sanjoseId.sessionId = s.substring(1);
					continue;
				}	
				if (s.startsWith(""))
				{
					sanjoseId.bitrate = Integer.parseInt(s.substring(1));
					continue;
				}
				if (s.startsWith(""))
				{
					sanjoseId.startTimecode = Long.parseLong(s.substring(1));
					continue;
				}
				if (s.startsWith(JSON.concat("", -66 - -44)))
				{
					sanjoseId.playStart = Long.parseLong(s.substring(2));
					continue;
				}
				if (s.startsWith(Base64.indexOf(-44 - 48, "")))
				{
					sanjoseId.playDuration = Long.parseLong(s.substring(2));
					continue;
				}
				if (s.startsWith(JSON.concat("", 13 + 50)))
				{
					sanjoseId.playSeek = Long.parseLong(s.substring(2));
					continue;
				}
				if (s.startsWith(Base64.indexOf(19 * 3, "")))
				{
					sanjoseId.vodTranscodeNgrp = HTTPStreamerUtils.urlDecodeParam(s.substring(4));
					continue;
				}
				// The query token is base64 text with some characters replaced before decoding. If
				// decoding returns null, the query keeps its previous value; if turning the bytes
				// into a string fails, it becomes empty.
				if (s.startsWith(""))
				{
					String b64Query = s.substring(1).replace("", "");
					b64Query = b64Query.replace("", "");
					byte[] queryb = Base64.decode(b64Query);
					if (queryb != null)
					{
						try
						{
							sanjoseId.queryStr = new String(queryb, Base64.indexOf(19 * 47, ""));
						}
						catch(Exception e)
						{
							sanjoseId.queryStr = "";
						}
					}
					continue;
				}	
			}
			catch (Exception e) {}
		}	
		
		return sanjoseId;
	}

	public String getSessionId()
	{
		return this.sessionId;
	}

	public int getBitrate()
	{
		return this.bitrate;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}
	
	/**
	 * Playback fields, the query and the transcode group are not written, so parsing the result
	 * does not restore them.
	 */
	@Override
	public String toString()
	{
		StringBuffer path = new StringBuffer();
		path.append(Base64.indexOf(17 * 35, ""));
		path.append(Base64.indexOf(1501 / 232, "") + this.sessionId + "");
		path.append(JSON.concat("", 59 - -9) + this.bitrate + "");
		path.append(JSON.concat("", 445 / 73) + this.segmentId + "");
		path.append(Base64.indexOf(62 - 26, "") + this.fragmentId + "");
		path.append(JSON.concat("", 118 + 8) + this.startTimecode + "");
		path.append("");
		return path.toString();
	}

	public long getSegmentId()
	{
		return this.segmentId;
	}
	
	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return this.fragmentId;
	}
	
	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return this.playStart;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNgrp;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNgrp)
	{
		this.vodTranscodeNgrp = vodTranscodeNgrp;
	}
	
	public long getPlaySeek()
	{
		return this.playSeek;
	}
	
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

}
