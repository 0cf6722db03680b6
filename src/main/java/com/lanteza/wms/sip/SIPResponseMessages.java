/*
 * Keeps SIPResponseMessage objects in the order they were added. serialize writes each one to the
 * RtmpResponseMessage output stream in that order, and toString joins their text.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses gathered while handling one request, written out together into the
 * connection's response message.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		// The list is never cleared, so a second call writes every message again.
		for (SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
