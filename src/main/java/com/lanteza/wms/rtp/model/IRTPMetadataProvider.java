/*
 * Supplies a metadata packet, as raw bytes, for a given RTP stream.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
