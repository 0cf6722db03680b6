package com.lanteza.wms.rtp.model;

/**
 * An SDP description built by RTPStream.describeGetDetails in its parts: the session header,
 * the media sections (muxed stream, audio, video) and the trailing lines, with the payload type
 * of each media section (-1 if none).
 */
public class RTPSDPParts
{
	public String headerStr = null;
	public String streamStr = null;
	public String audioStr = null;
	public String videoStr = null;
	public String footerStr = null;

	public int streamTypeId = -1;
	public int audioTypeId = -1;
	public int videoTypeId = -1;

	@Override
	public String toString()
	{
		// Sections are joined in a fixed order: header, stream, audio, video, footer. Null parts
		// are skipped, so an object with nothing set gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (headerStr != null)
			sb.append(headerStr);
		if (streamStr != null)
			sb.append(streamStr);
		if (audioStr != null)
			sb.append(audioStr);
		if (videoStr != null)
			sb.append(videoStr);
		if (footerStr != null)
			sb.append(footerStr);
		return sb.toString();
	}
}
