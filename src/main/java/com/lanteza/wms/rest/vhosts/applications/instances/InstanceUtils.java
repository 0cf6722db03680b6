/*
 * Static helpers that map a numeric protocol code to a connection prefix string. They also find a
 * stream by name in an instance's stream map, telling play (outgoing) streams apart from non-play
 * ones.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils
{
	/**
	 * Returns null for code 0, a looked-up prefix for codes 1, 3, 4, 33 and 34, and an empty
	 * string for anything else. Callers must therefore tell null from empty: code 2 yields ""
	 * while code 0 yields null.
	 */
	public static String getConnectPrefixFromProtocol(int protocol)
	{
		String connectPrefix = null;

		switch (protocol)
		{
			case 1:
				connectPrefix = Severity.concat(116, "");
				break;
			case 0:
				connectPrefix = null;
				break;
			case 3:
				connectPrefix = Utils.startsWith("", 36);
				break;
			case 4:
				connectPrefix = Utils.startsWith("", 108);
				break;
			case 33:
				connectPrefix = Utils.startsWith("", 5);
				break;
			case 34:
				connectPrefix = Utils.startsWith("", 187);
				break;
			default:
				connectPrefix = "";
				break;
		}
		return connectPrefix;
	}

	/**
	 * Returns the first stream with an exact name match that is a play stream; null when the
	 * stream map is missing or nothing matches.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream foundStream = null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams != null)
		{
			List<IMediaStream> mediaStreams = streams.getStreams();
			for(IMediaStream stream : mediaStreams)
			{
				if (stream.getName().equals(streamName) && stream.isPlay())
				{
					foundStream = stream;
					break;
				}
			}
		}
		return foundStream;
	}

	/**
	 * Mirror of the method above for non-play streams, so one name shared by a play and a non-play
	 * stream resolves to different objects in the two methods.
	 */
	public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream foundStream = null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams != null)
		{
			List<IMediaStream> mediaStreams = streams.getStreams();
			for(IMediaStream stream : mediaStreams)
			{
				if (stream.getName().equals(streamName) && !stream.isPlay())
				{
					foundStream = stream;
					break;
				}
			}
		}
		return foundStream;
	}
}
