/*
 * Writes a UUID box that carries an AMF data packet into an MP4 fragment byte array.
 * getFragmentSize gives the byte count to reserve before writeAtomUUIDMetadataInfo fills it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.concat("", -82));

	public static int getFragmentSize(AMFPacket packet)
	{
		// 8 plus 32 fixed bytes plus the payload: a 100-byte payload needs 140, and a null packet
		// or null data needs 40.
		int fragSize = 8;
		fragSize += 32;
		if (packet != null && packet.getData() != null)
			fragSize += packet.getData().length;
		return fragSize;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] info, int pos, MP4FragmentWriterContext context, AMFPacket packet)
	{
		// startPosBox is kept so stopAtom can close the box that starts here.
		int startPosBox = startAtom(info, pos, context);
		pos = startPosBox;
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, info, pos, METADATA_INFO_GUID_BYTES.length);
		pos += METADATA_INFO_GUID_BYTES.length;
		info[pos++] = (byte) 1; // version
		BufferUtils.intToByteArray(0, info, pos, 3); // flags
		pos += 3;
		int amfDataSize = 0;
		byte[] amfData = null;
		if (packet != null)
		{
			amfData = packet.getData();
			if (amfData != null)
				amfDataSize = amfData.length;
		}

		// The 4-byte payload length is written even when it is zero.
		BufferUtils.intToByteArray(amfDataSize, info, pos, 4);
		pos += 4;
		if (amfDataSize > 0 && amfData != null)
		{
			System.arraycopy(amfData, 0, info, pos, amfDataSize);
			pos += amfDataSize;
		}

		stopAtom(info, pos, context, Base64.indexOf(2565, ""), startPosBox);
		// Returns the offset just past the payload, where the next write can start.
		return pos;
	}
}
