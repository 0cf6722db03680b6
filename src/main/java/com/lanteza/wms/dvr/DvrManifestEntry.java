package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * General purpose manifest entry. Base class for all others.
 * 
 */
public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int type;
	protected int index; // Entry index

	// Start and stop DVR times
	protected long dvrStart;
	protected long dvrStop;

	// Packet and UTC times
	protected long packetTime;
	protected long utcTime;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	/**
	 * DVR start timecode
	 * 
	 * @return
	 */
	public long getStartTimecode()
	{
		return this.dvrStart;
	}

	/**
	 * DVR entry stop timecode
	 * 
	 * @return
	 */
	public long getStopTimecode()
	{
		return this.dvrStop;
	}

	/**
	 * Packet absolute timecode
	 * 
	 * @return
	 */
	public long getPacketStartTime()
	{
		return this.packetTime;
	}

	/**
	 * Get UTC start time
	 * 
	 * @return
	 */
	public long getUtcStartTime()
	{
		return this.utcTime;
	}

	/**
	 * Get duration of an entry, as simple difference between start and stop dvr entry times.
	 * 
	 * @return
	 */
	public long getDuration()
	{
		return this.dvrStop - this.dvrStart;
	}

	/**
	 * Get DVR manifest entry type
	 * 
	 * @return
	 */
	public int getType()
	{
		return this.type;
	}

	/**
	 * Get DVR entry index
	 * 
	 * @return
	 */
	public int getIndex()
	{
		return this.index;
	}

	/**
	 * Write this entry's serialized form to the stream
	 */
	public abstract void serialize(DataOutputStream os);

	/**
	 * Get this entry serialized as bytes.
	 * 
	 * @return
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos));
		byte[] bytes = bos.toByteArray();
		return bytes;
	}

	/**
	 * Method returns manifest entry text representation
	 * 
	 * @return text representation for chunk entry record
	 */
	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		String ret = String.format(JSON.concat("", 15 * 7), Base64.indexOf(427 / 91, ""),
				this.index,
				Base64.indexOf(3 * 37, ";)!7"),
				this.type,
				Base64.indexOf(53 * 29, ""),
				this.dvrStart,
				JSON.concat("", 950 / 148),
				this.packetTime,
				JSON.concat("", 32 - 10),
				this.utcTime);
		return ret;
	}

	protected String encodeBytes(byte[] nums)
	{
		if (nums == null || nums.length == 0) return "";
		return Base64.encodeBytes(nums);
	}
}
