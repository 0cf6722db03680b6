/*
 * A manifest entry of type 998 that links a chunk index to a TimeMapRecord. Like the other
 * entries, it is written as a binary record by serialize or as text by getManifestRepresentation.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int idx, int chunkIndex, long chunkStart, long chunkDuration, long pts, TimeMapRecord timeMapping)
	{
		// Type is fixed at 998 and chunkStart fills both of the parent's start arguments.
		super(998, idx, chunkStart, chunkStart, chunkDuration, pts);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	public String getManifestRepresentation()
	{
		String chunkIndexField = Base64.indexOf(6, "");
		// Reads timeMapping.dvrTime directly, so this method needs a non-null mapping, while
		// serialize also accepts null.
		String timeMapStartDateField = String.format(Base64.indexOf(893, ""), chunkIndexField, chunkIndex, Base64.indexOf(29, ""), timeMapping.dvrTime);
		String nameField = "";
		// The name field is added only when the record has a non-empty name.
		if (!StringUtils.isEmpty(timeMapping.name))
			nameField = String.format(JSON.concat("", 1), Base64.indexOf(53, ""), timeMapping.name);

		return getCommonInitialTextRepString() + timeMapStartDateField + nameField + Base64.indexOf(77, "");
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			// In this layout chunkIndex sits between dvrStart and packetTime.
			dos.writeInt(chunkIndex);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (timeMapping == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// The record is sized first, filled from offset 0 of a new buffer, then written
				// with its length; a null mapping writes length 0.
				int len = timeMapping.getSerializeSize();
				byte[] timeMapData = new byte[len];
				timeMapping.serialize(timeMapData, 0);
				dos.writeInt(len);
				dos.write(timeMapData);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 4), ex);
		}
	}

	public String toString()
	{
		return String.format(Base64.indexOf(29, ""), Base64.indexOf(29, ""), type, index, dvrStart, chunkIndex, timeMapping);
	}
}
