package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses gathered while handling one request, written out together into the
 * connection's response message.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	/**
	 * Duplicates are kept; each added message is written once per serialize call.
	 */
	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	// close the connection once the responses are sent
	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	/**
	 * Writes the responses in the order they were added, all to the one output stream of the
	 * connection's response message.
	 */
	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
