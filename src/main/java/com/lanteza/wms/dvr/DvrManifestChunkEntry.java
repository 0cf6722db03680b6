/*
 * Describes one stored media chunk as a manifest entry: the base class's index, type and timing
 * fields, plus the chunk's artifact and an optional set of encryption records. serialize writes
 * these as a versioned binary record that the entry factory reads back for types 8, 9 and 18.
 * getManifestRepresentation builds the text form from the same fields and leaves out the artifact
 * or encryption parts when they are absent.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * Chunk can be represented just as one file (DvrChunkArtifact) inside storage, so
 * we just store index, time and size of it.
 * 
 */
public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> ownClass = DvrManifestChunkEntry.class;
	protected DvrChunkArtifact artifact;
	/**
	 * In the text form a null holder and an empty one both add nothing, but in the binary record
	 * only a null holder writes a zero length.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		// The version byte, the type and index ints and the four longs fill the first 1 + 4 + 4 +
		// 4 * 8 = 41 bytes, and the factory reads them in this same order.
		try
		{
			// Version
			os.writeByte(SERIALIZE_CURRENT_VERSION);

			// Common parts
			os.writeInt(this.type);
			os.writeInt(this.index);
			os.writeLong(this.dvrStart);
			os.writeLong(this.dvrStop);
			os.writeLong(this.packetTime);
			os.writeLong(this.utcTime);

			// Artifact
			if (this.artifact != null)
			{
				// Container
				os.writeInt(artifact.container.length());
				// writeBytes emits one byte per char, so the length() prefix above matches the
				// number of bytes written.
				os.writeBytes(artifact.container);

				// Artifact
				os.writeInt(artifact.artifact.length());
				os.writeBytes(artifact.artifact);

				// Size
				os.writeInt(artifact.size);
			}
			else
			{
				// The three zero ints stand for container length, artifact length and size, and
				// the factory turns the zero lengths back into a null artifact.
				os.writeInt(0);
				os.writeInt(0);
				os.writeInt(0);
			}

			// Encryptions
			if (this.encryptions != null)
			{
				// The holder writes its own version byte and count, so an empty holder still
				// yields 5 bytes and a length prefix of 5, which the factory decodes into an empty
				// holder.
				byte[] eBytes = encryptions.serialize();
				os.writeInt(eBytes.length);
				os.write(eBytes);
			}
			else
			{
				os.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 29 * 47), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String dvrStopText = String.format(Base64.indexOf(256 / 50, ""), JSON.concat("", 746 / 242), dvrStop);
		String dvrArtifactText = getArtifactsTextRepresentation();
		String dvrEncrypts = getEncryptionsTextRepresentation();
		// Empty parts drop out of the concatenation, so a chunk with no artifact and no
		// encryptions yields only the common fields and the stop value.
		String ret = getCommonInitialTextRepString() + dvrStopText + dvrArtifactText + dvrEncrypts + Base64.indexOf(511 / 106, "");
		return ret;
	}

	protected String getEncryptionsTextRepresentation()
	{
		String dvrEncrypts = "";
		if (encryptions != null && !encryptions.isEmpty()) dvrEncrypts = String.format(Base64.indexOf(16 + 22, ""), JSON.concat("", 24 - 6), Base64.encodeBytes(encryptions.serialize()));
		return dvrEncrypts;
	}

	protected String getArtifactsTextRepresentation()
	{
		String ret = "";
		if (artifact != null)
		{
			ret = String.format(Base64.indexOf(23 * 9, ""), JSON.concat("", 99 + 74), artifact.size, Base64.indexOf(41 * 43, ""), artifact.artifact);
		}
		return ret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 96 + 101), JSON.concat("", 37 * 49),
				this.type,
				this.index,
				this.dvrStart,
				this.dvrStop,
				dvrStop - dvrStart,
				this.packetTime,
				this.utcTime,
				DebugUtils.formatUtcTime(this.utcTime));
	}
}
