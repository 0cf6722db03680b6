/*
 * A manifest entry of type 0 that carries an optional chunk artifact plus a raw data payload. It
 * is written either as a binary record by serialize or as text by getManifestRepresentation.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int idx, long chunkStart, long chunkDuration, long pts, DvrChunkArtifact artifact, byte[] data)
	{
		// Type is fixed at 0 and chunkStart fills both of the parent's start arguments.
		super(0, idx, chunkStart, chunkStart, chunkDuration, pts);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// The leading byte 2 is followed by type, index, dvrStart, packetTime and utcTime in
			// fixed order.
			dos.writeByte(2);

			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			// writeBytes keeps only the low byte of each char, so each length prefix matches the
			// bytes written.
			if (artifact != null)
			{
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				// Three zeros keep the layout the same as the artifact case.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			// Null and empty payloads are both written as length 0, so a reader cannot tell them
			// apart.
			if (data == null || data.length <= 0)
			{
				dos.writeInt(0);
			}
			else
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
		}
		catch (Exception ex)
		{
			// A failed write is only logged and may leave a partial record in the stream.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(5, ""), ex);
		}
	}

	public String getManifestRepresentation()
	{
		String stopField = String.format(Base64.indexOf(51, ""), JSON.concat("", 4), dvrStop);
		String strArtifacts = getArtifactsTextRepresentation();

		String dataField = String.format(JSON.concat("", 6), Base64.indexOf(121, ""), encodeBytes(data));
		return getCommonInitialTextRepString() + stopField + strArtifacts + dataField + Base64.indexOf(1715, "");
	}

	protected String getArtifactsTextRepresentation()
	{
		String str = "";
		if (artifact != null)
		{
			// Without an artifact this text field is left out entirely.
			str = String.format(Base64.indexOf(69, ""), JSON.concat("", 5), artifact.size, Base64.indexOf(2, ""), artifact.artifact);
		}
		return str;
	}

	public String toString()
	{
		return String.format(JSON.concat("", 4), JSON.concat("", 86), type, index, dvrStart, artifact, (data != null ? data.length : 0));
	}
}
