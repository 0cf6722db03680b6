/*
 * Stand-in for org.farng.mp3.id3.AbstractID3v2Frame of the jid3lib ID3 tag library (not served
 * by Maven Central): one frame of an ID3v2 tag, its identifier and decoded body.
 */
package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

public class AbstractID3v2Frame
{
	private String identifier = null;
	private AbstractMP3FragmentBody body = null;

	public AbstractID3v2Frame(String identifier, byte[] body)
	{
		this.identifier = identifier;
		if (body != null)
			this.body = new AbstractMP3FragmentBody(identifier, body);
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public AbstractMP3FragmentBody getBody()
	{
		return body;
	}
}
