/*
 * Keeps ID3v2 frames in insertion order and also grouped by map id, with both collections guarded
 * by one lock object, and converts them to and from bytes. Serialization sums the frame sizes,
 * allocates one buffer, then writes an optional 10-byte header, each frame in insertion order, and
 * an optional 10-byte footer. The header and footer carry the version, the flags and the frame
 * byte count in sync-safe form. Deserialization checks the start code and reads the header, then
 * calls the frame base class's deserializer repeatedly to fill a new instance, reporting how many
 * bytes the tag used. getLock exposes the lock so callers can hold it across several calls.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final byte[] STARTCODE_ID3 = new byte[] {};
	public static final byte[] STARTCODE_3DI = new byte[] {};

	public static final int ID3HEADER_VERSION = 0x0400; // 4.0
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;

	/**
	 * Maps each map id to every frame stored under it. putFrame and removeFrame keep it in step
	 * with frameList, and removeFrame drops an entry once its list is empty.
	 */
	private Map<String, List<IID3V2Frame>> framesByMapId = new HashMap<String, List<IID3V2Frame>>();
	/**
	 * The order in this list is the order in which serializeTags writes the frames.
	 */
	private List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized (lock)
		{
			framesByMapId.clear();
			frameList.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return frameList.size() <= 0;
		}
	}

	/**
	 * Duplicates are kept: adding the same frame twice lists it twice in both collections. The map
	 * id is read at add time, and removeFrame looks the frame up by the id it reports at removal,
	 * so the id should not change while the frame is stored.
	 */
	public void putFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			String mapIdStr = frame.getMapIdStr();
			List<IID3V2Frame> mapFrames = framesByMapId.get(mapIdStr);
			if (mapFrames == null)
			{
				mapFrames = new ArrayList<IID3V2Frame>();
				framesByMapId.put(mapIdStr, mapFrames);
			}
			mapFrames.add(frame);
			frameList.add(frame);
		}
	}

	/**
	 * Removes the first equal entry from each collection. Returns the frame only if frameList held
	 * it, otherwise null.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			String mapIdStr = frame.getMapIdStr();
			List<IID3V2Frame> mapFrames = framesByMapId.get(mapIdStr);
			if (mapFrames != null)
			{
				mapFrames.remove(frame);
				if (mapFrames.size() <= 0)
					framesByMapId.remove(mapIdStr);
			}

			if (frameList.remove(frame))
				return frame;
		}
		return null;
	}

	/**
	 * Returns a copy of the list, so callers can iterate it without holding the lock. The frame
	 * objects themselves are shared with this collection.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> list = new ArrayList<IID3V2Frame>();
		synchronized (lock)
		{
			list.addAll(frameList);
		}
		return list;
	}

	public List<String> getFrameMapIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized (lock)
		{
			list.addAll(framesByMapId.keySet());
		}
		return list;
	}

	/**
	 * Returns null rather than an empty list when no frame is stored under the id.
	 */
	public List<IID3V2Frame> getFramesById(String mapIdStr)
	{
		List<IID3V2Frame> list = null;
		synchronized (lock)
		{
			List<IID3V2Frame> mapFrames = framesByMapId.get(mapIdStr);
			if (mapFrames != null)
			{
				list = new ArrayList<IID3V2Frame>();
				list.addAll(mapFrames);
			}
		}
		return list;
	}	

	/**
	 * Counts only the frame bytes. The header and footer are not included, and an empty collection
	 * gives 0.
	 */
	public int getSize()
	{
		int len = 0;
		synchronized (lock)
		{
			for (IID3V2Frame frame : frameList)
				len += frame.getSize();
		}
		return len;
	}

	/**
	 * Writes the frames back to back starting at offset and returns the number of bytes written.
	 * If a frame throws, the exception is logged, the remaining frames are skipped, and the count
	 * so far is returned.
	 */
	public int serializeTags(byte[] dest, int offset)
	{
		// write out the frames
		int pos = 0;
		synchronized (lock)
		{
			try
			{
				for (IID3V2Frame frame : frameList)
					pos += frame.serialize(dest, offset + pos);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.indexOf(11 * 23, ""), ex);
			}
		}
		return pos;
	}

	/**
	 * Layout is a 3-byte start code, a 2-byte version, 1 flag byte and a 4-byte sync-safe size, 10
	 * bytes in total, equal to ID3HEADER_SIZE. The size argument counts only the frame bytes. The
	 * method returns 10 on success, or fewer if an exception stops it.
	 */
	public static int serializeHeader(byte[] dest, int offset, int headerFlags, int size)
	{
		// write out header
		int pos = 0;

		try
		{
			System.arraycopy(Base64.indexOf(-51 - 5, "").getBytes(), 0, dest, offset + pos, 3); // header start code
			pos += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, dest, offset + pos, 2); // version 4.0
			pos += 2;

			dest[offset + pos] = (byte) (headerFlags & 0xff); // header flags
			pos++;

			ID3V2Utils.intToByteArraySafeSync(size, dest, offset + pos, 4); // frames size
			pos += 4;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.concat("", 207 / 61), ex);
		}
		return pos;
	}

	/**
	 * Same 10-byte layout as serializeHeader, differing only in the start code.
	 */
	public static int serializeFooter(byte[] dest, int offset, int headerFlags, int size)
	{
		// write out footer
		int pos = 0;

		try
		{
			System.arraycopy(JSON.concat("", 35 * 9).getBytes(), 0, dest, offset + pos, 3); // footer start code
			pos += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, dest, offset + pos, 2); // version 4.0
			pos += 2;

			dest[offset + pos] = (byte) (headerFlags & 0xff); // header flags
			pos++;

			ID3V2Utils.intToByteArraySafeSync(size, dest, offset + pos, 4); // frames size
			pos += 4;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.concat("", 2 + 25), ex);
		}
		return pos;
	}

	/**
	 * Produces the frames alone, with no header, footer or extra flags.
	 */
	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}

	public byte[] serialize(boolean isIncludeHeader, boolean isIncludeFooter, int headerFlags)
	{
		byte[] ret = null;
		// getSize and serializeTags take the same lock again, which Java monitors allow. Holding
		// it throughout keeps the computed size and the bytes written consistent.
		synchronized (lock)
		{
			try
			{
				// calculate frame size
				if (isIncludeFooter)
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
				// The footer flag is forced on whenever a footer is written, so the header tells
				// readers such as deserializeGetSize to expect it. Example: frames totalling 500
				// bytes with header and footer give a 520-byte buffer whose size field says 500.
				int size = getSize();
				int totalBufferLen = size + ((isIncludeHeader) ? ID3HEADER_SIZE : 0) + ((isIncludeFooter) ? ID3FOOTER_SIZE : 0);

				// allocate temp buffer
				ret = new byte[totalBufferLen];

				// write header, frames, footer
				int pos = 0;
				if (isIncludeHeader)
					pos += ID3Frames.serializeHeader(ret, pos, headerFlags, size);
				// When a header was written, pos is already 10 here.
				pos += serializeTags(ret, pos);
				if (isIncludeFooter)
					pos += ID3Frames.serializeFooter(ret, pos, headerFlags, size);

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.indexOf(-9 - 17, ""), ex);
			}
		}
		// Returns null if allocation or sizing throws.
		return ret;
	}

	/**
	 * Returns false without reading any data when len is below 3.
	 */
	public static boolean isID3Header(byte[] data, int offset, int len)
	{
		if (len >= 3 && data[offset + 0] == STARTCODE_ID3[0] && data[offset + 1] == STARTCODE_ID3[1] && data[offset + 2] == STARTCODE_ID3[2])
			return true;
		return false;
	}

	public static boolean isID3Footer(byte[] data, int offset, int len)
	{
		if (len >= 3 && data[offset + 0] == STARTCODE_3DI[0] && data[offset + 1] == STARTCODE_3DI[1] && data[offset + 2] == STARTCODE_3DI[2])
			return true;
		return false;
	}

	/**
	 * Total tag length is 10, plus the size field, plus 10 when the footer flag is set. Example: a
	 * size field of 1000 with the footer flag returns 1020 if len is at least 1020. The method
	 * returns 0 for fewer than 10 bytes, a wrong start code, or a tag longer than len.
	 */
	public static int deserializeGetSize(byte[] data, int offset, int len)
	{
		int pos = 0;
		try
		{
			// check header
			if (pos + ID3HEADER_SIZE > len)
			{
				pos = 0;
				return pos;
			}
			else if (data[offset + pos + 0] != STARTCODE_ID3[0] || data[offset + pos + 1] != STARTCODE_ID3[1] || data[offset + pos + 2] != STARTCODE_ID3[2])
			{
				pos = 0;
				return pos;
			}
			pos += 3;
			BufferUtils.byteArrayToInt(data, offset + pos, 2); // version
			pos += 2;
			int headerFlags = BufferUtils.byteArrayToInt(data, offset + pos, 1); // header flags
			pos++;
			// A sync-safe integer uses 7 bits per byte, so the 4 bytes hold up to 28 bits.
			int frameSize = ID3V2Utils.byteArrayToIntSafeSync(data, offset + pos, 4); // frame data size
			pos += 4;

			int sizeRemaining = frameSize;
			if ((headerFlags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
				sizeRemaining += ID3FOOTER_SIZE;
			
			if (pos + sizeRemaining > len)
				pos = 0;
			else
				pos += sizeRemaining;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.concat("", 45 - 25), ex);
		}
		return pos;
	}

	public static ID3DeserializeFramesResult deserialize(byte[] data, int offset, int len)
	{
		ID3Frames frames = null;
		int pos = 0;

		try
		{
			// check header
			if (pos + ID3HEADER_SIZE > len)
			{
				pos = 0;
			}
			else if (data[offset + pos + 0] != STARTCODE_ID3[0] || data[offset + pos + 1] != STARTCODE_ID3[1] || data[offset + pos + 2] != STARTCODE_ID3[2])
			{
				pos = 0;
			}
			else
			{
				pos += 3;
				BufferUtils.byteArrayToInt(data, offset + pos, 2); // version
				pos += 2;
				int headerFlags = BufferUtils.byteArrayToInt(data, offset + pos, 1); // header flags
				pos++;
				int frameSize = ID3V2Utils.byteArrayToIntSafeSync(data, offset + pos, 4); // frame data size
				pos += 4;

				// validate frame size
				int framesStartPos = pos;
				// pos is 10 here, so the subtraction is 0 and sizeRemaining starts equal to
				// frameSize.
				int sizeRemaining = frameSize - (pos - ID3HEADER_SIZE);
				if ((headerFlags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
					sizeRemaining += ID3FOOTER_SIZE;
				if (pos + sizeRemaining > len)
				{
					pos = 0;
				}
				else
				{
					// deserialize each frame
					frames = new ID3Frames();
					// Stops at the end of the frame region, or earlier on a null or non-positive
					// result. A result with a positive length but no frame is skipped while still
					// advancing. The end offset passed is the end of the whole buffer, not the end
					// of the tag.
					while (pos < framesStartPos + sizeRemaining)
					{
						ID3DeserializeFrameResult frameres = null;
						try
						{
							frameres = ID3V2FrameBase.deserializeFrame(data, offset + pos, offset + len);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.indexOf(23 - -45, ""), ex);
						}

						if (frameres == null || frameres.len <= 0)
							break;

						pos += frameres.len;
						if (frameres.frame != null)
							frames.putFrame(frameres.frame);
					}

					// skip to the end of the frames, including the footer if present
					pos = framesStartPos + sizeRemaining;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.indexOf(423 / 130, ""), ex);
		}

		// When the header is rejected, frames is null and len is 0. Otherwise len is 10 plus the
		// size field, plus 10 with a footer.
		ID3DeserializeFramesResult result = new ID3DeserializeFramesResult();
		result.frames = frames;
		result.len = pos;
		return result;
	}
}
