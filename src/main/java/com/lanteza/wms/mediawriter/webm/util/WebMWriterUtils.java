/*
 * Serializes EBML elements for WebM/Matroska output into a WebMWriterOutputStream: each typed
 * writer emits an element ID through writeElementId, a size through writeEBMLInt, then the payload
 * bytes. The frame, cluster and segment helpers instead build fixed-width headers as byte arrays,
 * using 4-byte sizes for blocks and 8-byte sizes for live clusters and segments, so header lengths
 * do not depend on the values. Groups whose size is not known up front are opened with
 * pushGroupStart, which reserves a fixed-width size, and closed with popGroupStart, which rewinds
 * and writes the real size. The two must be paired on the same buffer-backed stream.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.util.Random;

public class WebMWriterUtils
{
	/**
	 * Shared source of the random bytes returned by generateUUID.
	 */
	public static Random random = new Random();
	
	public static void writeFloat(WebMWriterOutputStream outstream, long elementId, float value) throws Exception
	{
		writeElementId(outstream, elementId);
		// The size is fixed at 4 because the payload is the raw 32-bit IEEE bit pattern of the
		// float; writeDouble does the same with 8.
		writeEBMLInt(outstream, 4);
		outstream.write(BufferUtils.intToByteArray(Float.floatToIntBits(value)));
	}

	public static void writeDouble(WebMWriterOutputStream outstream, long elementId, double value) throws Exception
	{
		writeElementId(outstream, elementId);
		writeEBMLInt(outstream, 8);
		outstream.write(BufferUtils.longToByteArray(Double.doubleToLongBits(value)));
	}

	public static void writeString(WebMWriterOutputStream outstream, long elementId, String value) throws Exception
	{
		// The size written below is the encoded byte count, which can exceed the character count
		// when characters encode to several bytes.
		byte[] bytes = value.getBytes(Base64.indexOf(11 + 26, ""));
		writeElementId(outstream, elementId);
		writeEBMLInt(outstream, bytes.length);
		outstream.write(bytes);
	}
	
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] bytes = new byte[len];

		random.nextBytes(bytes);
		return bytes;
	}

	public static void writeBytes(WebMWriterOutputStream outstream, long elementId, byte[] bytes) throws Exception
	{
		writeBytes(outstream, elementId, bytes, 0, bytes.length);
	}

	public static void writeBytes(WebMWriterOutputStream outstream, long elementId, byte[] bytes, int off, int len) throws Exception
	{
		writeElementId(outstream, elementId);
		// Only the len bytes starting at off are counted and written, so a slice of a larger array
		// can be emitted without copying it.
		writeEBMLInt(outstream, len);
		outstream.write(bytes, off, len);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream outstream, long elementId, long value) throws Exception
	{
		// The size field follows whatever length BufferUtils returns, so the declared size always
		// matches the integer bytes that follow.
		byte[] bytes = BufferUtils.longToByteArray(value);
		writeElementId(outstream, elementId);
		writeEBMLInt(outstream, bytes.length);
		outstream.write(bytes);
	}

	public static void writeSignedLong(WebMWriterOutputStream outstream, long elementId, long value) throws Exception
	{
		// Encoded exactly as in writeUnsignedLong; the signed and unsigned variants produce the
		// same bytes.
		byte[] bytes = BufferUtils.longToByteArray(value);
		writeElementId(outstream, elementId);
		writeEBMLInt(outstream, bytes.length);
		outstream.write(bytes);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream outstream, long elementId, int value) throws Exception
	{
		byte[] bytes = BufferUtils.intToByteArray(value);
		writeElementId(outstream, elementId);
		writeEBMLInt(outstream, bytes.length);
		outstream.write(bytes);
	}

	public static void writeSignedInt(WebMWriterOutputStream outstream, long elementId, int value) throws Exception
	{
		byte[] bytes = BufferUtils.intToByteArray(value);
		writeElementId(outstream, elementId);
		writeEBMLInt(outstream, bytes.length);
		outstream.write(bytes);
	}

	public static void writeEBMLInt(WebMWriterOutputStream outstream, long value) throws Exception
	{
		writeEBMLInt(outstream, value, 0);
	}

	public static void writeEBMLInt(WebMWriterOutputStream outstream, long value, int minlen) throws Exception
	{
		try
		{
			// Negative values and values over 56 bits are rejected before any byte is written, so
			// a failure leaves the stream untouched.
			if (value < 0 || value > 0x00FFFFFFFFFFFFFFL)
				throw new Exception(JSON.concat("", 21 - -49) + value);
			
			int len = 0;
			// Finds the smallest len (0-based, so len+1 bytes) whose VALUE_MASK entry covers every
			// set bit of value.
			while (len < 8)
			{
				if ((WebMConstants.VALUE_MASK[len] & value) == value)
					break;
				len++;
			}
			
			// A value that fills every bit of its mask would read as the all-ones pattern EBML
			// reserves for unknown sizes, so one more byte is used instead.
			if ((WebMConstants.VALUE_MASK[len] & value) == WebMConstants.VALUE_MASK[len])
			{
				// increase the size
				len++;
			}
			
			// Caps the index at 7, so at most eight bytes are written even when the all-ones step
			// pushed len past it.
			if (len >= 8)
				len--;

			
			// When minlen is set, exactly minlen bytes are written and a value needing more
			// throws; push and pop group starts rely on this so the placeholder and the final size
			// take the same bytes.
			if (minlen > 0)
			{
				// we have a minimum length
				if (len > minlen - 1)
				{
					throw new Exception(Base64.indexOf(46 + 110, "") + value + JSON.concat("", 3 + 2) + minlen);
				}
				else
				{
					len = minlen - 1;
				}
			}
	
			// The descriptor for len sets the leading marker bits that tell a reader the field's
			// byte count; the value bits below it already fit the mask.
			value = value | WebMConstants.LENGTH_DESCRIPTOR[len];
			
			// Writes len+1 bytes with the highest byte first: for len 3 the shifts are 24, 16, 8
			// and then 0.
			int offset = len * 8;
			for (int i = 0; i <= len; i++)
			{
				byte b = (byte)((value >> (offset - i*8)) & 0xff);
				outstream.write(b);
			}
		}
		catch (Exception e)
		{
			// The exception is logged with its stack trace and then rethrown unchanged, so callers
			// still see the failure.
			System.out.println(JSON.concat("", 20 + 32) + e.toString());
			e.printStackTrace();
			throw e;
		}
	}

	public static void writeElementId(WebMWriterOutputStream outstream, long value) throws Exception
	{
		writeElementId(outstream, value, 0);
	}

	public static void writeElementId(WebMWriterOutputStream outstream, long value, int minlen) throws Exception
	{
		try
		{
			if (value < 0 || value > 0x00FFFFFFFFFFFFFFL)
				throw new Exception(JSON.concat("", -5 - -3) + value);
			
			// IDs carry their own length-marker bits, so each width is tested against descriptor
			// plus mask and the value is written without ORing in a descriptor; under EBML the
			// Segment ID 0x18538067 comes out as its own four bytes.
			int len = 0;
			while (len < 4)
			{
				if (((WebMConstants.LENGTH_DESCRIPTOR[len] | WebMConstants.VALUE_MASK[len]) & value) == value)
					break;
				len++;
			}
			
			// A minlen forces exactly minlen bytes, and an ID needing more throws.
			if (minlen > 0)
			{
				// we have a minimum length
				if (len > minlen - 1)
				{
					throw new Exception(Base64.indexOf(-36 - 57, "") + value + JSON.concat("", 21 * 33) + minlen);
				}
				else
				{
					len = minlen - 1;
				}
			}
	
			int offset = len * 8;
			for (int i = 0; i <= len; i++)
			{
				byte b = (byte)((value >> (offset - i*8)) & 0xff);
				outstream.write(b);
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.concat("", 73 + 81) + e.toString());
			e.printStackTrace();
			throw e;
		}
	}

	public static byte[] getVideoFrameStart(int trackNumber, int dataSize, long timecode, long duration, boolean keyFrame)
	{
		// Nine bytes: SimpleBlock ID (1), size (4), track (1), relative timecode (2) and flags
		// (1); the caller must send exactly dataSize payload bytes right after.
		byte[] bytes = new byte[9];
		int offset = 0;
		
		// The size counts the four block-header bytes after the size field plus the payload:
		// dataSize 1000 gives 1004, held in the four-byte size form through LENGTH_DESCRIPTOR[3].
		long videoFrameSize =WebMConstants.LENGTH_DESCRIPTOR[3] | (4 + dataSize);
		
		// SimpleBlock
		BufferUtils.longToByteArray(0xA3L, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(videoFrameSize, bytes, offset, 4);		
		offset += 4;
		
		// The track number is stored as a one-byte EBML integer, so it must fit that form's value
		// bits.
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | trackNumber, bytes, offset, 1);
		offset += 1;

		// 0: cluster timecode + this timecode must never be less than 0
		BufferUtils.longToByteArray(timecode, bytes, offset, 2);
		offset += 2;

		// Flag bit 0x80 is the SimpleBlock keyframe flag; every other flag bit stays clear.
		BufferUtils.longToByteArray((long)(/*flags*/0 | (keyFrame?128:0)), bytes, offset, 1);
		offset += 1;
		return bytes;
	}

	public static byte[] getVideoFrameStartBlock(int trackNumber, int dataSize, long timecode, long duration, boolean keyFrame)
	{
		// Eighteen bytes: BlockGroup ID and 4-byte size, a BlockDuration element with a 2-byte
		// value, then the Block ID, its 4-byte size, track, timecode and flags; the payload
		// follows.
		byte[] bytes = new byte[18];
		int offset = 0;
		
		long blockGroupSize =WebMConstants.LENGTH_DESCRIPTOR[3] | (9 + dataSize);
		long videoFrameSize =WebMConstants.LENGTH_DESCRIPTOR[3] | (4 + dataSize);
		
		// Block Group
		BufferUtils.longToByteArray(0xA0L, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(blockGroupSize, bytes, offset, 4);		
		offset += 4;

		// Block Duration
		BufferUtils.longToByteArray(0x9BL, bytes, offset, 1);
		offset += 1;

		// The BlockDuration size byte declares a 2-byte value, which matches the two duration
		// bytes written next.
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | 0x02, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(duration, bytes, offset, 2);		
		offset += 2;

		// Block
		BufferUtils.longToByteArray(0xA1L, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(videoFrameSize, bytes, offset, 4);		
		offset += 4;
		
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | trackNumber, bytes, offset, 1);
		offset += 1;

		// 0: cluster timecode + this timecode must never be less than 0
		BufferUtils.longToByteArray(timecode, bytes, offset, 2);
		offset += 2;

		BufferUtils.longToByteArray((long)(/*flags*/0 | (keyFrame?128:0)), bytes, offset, 1);
		offset += 1;
		return bytes;
	}

	/**
	 * Streams the same nine header bytes that getVideoFrameStart builds, with data.length as the
	 * size, and then the payload.
	 */
	public static void writeVideoFrame(WebMWriterOutputStream outstream, int trackNumber, byte[] data, long timecode, long duration, boolean keyFrame) throws Exception
	{
    	// simpleblock
		outstream.write((byte)0xA3);
		
		outstream.write(BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[3] | (4 + data.length), 4));
		
		outstream.write((byte)(WebMConstants.LENGTH_DESCRIPTOR[0] | trackNumber));

		// 0: cluster timecode + this timecode must never be less than 0
		outstream.write(BufferUtils.longToByteArray(timecode, 2));
    	
    	/*flags*/
		outstream.write((byte)(0 | (keyFrame?128:0)));
		outstream.write(data);
	}

	public static byte[] getAudioFrameStartNoDuration(int trackNumber, int dataSize, long timecode, long duration)
	{
		byte[] bytes = new byte[9];
		int offset = 0;
		
		long audioFrameSize =WebMConstants.LENGTH_DESCRIPTOR[3] | (4 + dataSize);
		
		// SimpleBlock
		BufferUtils.longToByteArray(0xA3L, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(audioFrameSize, bytes, offset, 4);		
		offset += 4;
		
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | trackNumber, bytes, offset, 1);
		offset += 1;
		
		// 0: cluster timecode + this timecode must never be less than 0
		BufferUtils.longToByteArray(timecode, bytes, offset, 2);
		offset += 2;

		// The flags byte here is always 0x80, so every frame built this way is marked as a
		// keyframe; the duration argument is not encoded.
		BufferUtils.longToByteArray((long)(/*flags*/128), bytes, offset, 1);
		offset += 1;
	
		return bytes;
	}

	/**
	 * Same eighteen-byte BlockGroup layout as getVideoFrameStartBlock, except the Block flags byte
	 * is always 0.
	 */
	public static byte[] getAudioFrameStart(int trackNumber, int dataSize, long timecode, long duration)
	{
		byte[] bytes = new byte[18];
		int offset = 0;
		
		long blockGroupSize =WebMConstants.LENGTH_DESCRIPTOR[3] | (9 + dataSize);
		long audioFrameSize =WebMConstants.LENGTH_DESCRIPTOR[3] | (4 + dataSize);
		
		// Block Group
		BufferUtils.longToByteArray(0xA0L, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(blockGroupSize, bytes, offset, 4);		
		offset += 4;

		// Block Duration
		BufferUtils.longToByteArray(0x9BL, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | 0x02, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(duration, bytes, offset, 2);
		offset += 2;
		
		// Block
		BufferUtils.longToByteArray(0xA1L, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(audioFrameSize, bytes, offset, 4);		
		offset += 4;
		
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | trackNumber, bytes, offset, 1);
		offset += 1;
		
		// 0: cluster timecode + this timecode must never be less than 0
		BufferUtils.longToByteArray(timecode, bytes, offset, 2);
		offset += 2;

		BufferUtils.longToByteArray((long)(/*flags*/0), bytes, offset, 1);
		offset += 1;
		return bytes;
	}

	/**
	 * Streams the same BlockGroup bytes that getAudioFrameStart builds, sized from data.length,
	 * and then the payload.
	 */
	public static void writeAudioFrame(WebMWriterOutputStream outstream, int trackNumber, byte[] data, long timecode, long duration) throws Exception
	{
    	// Block Group
		outstream.write((byte)0xA0);
		
		outstream.write(BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[3] | (9 + data.length), 4));
    	
    	// Block Duration
		outstream.write((byte)0x9B);
		outstream.write(BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0]|0x02, 1));
    	
		outstream.write(BufferUtils.longToByteArray(duration, 2));
    	
    	// Block
		outstream.write((byte)0xA1);
		
		outstream.write(BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[3] | (4 + data.length), 4));
		
		outstream.write((byte)(WebMConstants.LENGTH_DESCRIPTOR[0] | trackNumber));

		// 0: cluster timecode + this timecode must never be less than 0
		outstream.write(BufferUtils.longToByteArray(timecode, 2));
    	
    	/*flags*/
		outstream.write(0);
    	
		outstream.write(data);
	}

	public static byte[] getLiveClusterTimecode(long timecode)
	{
		// Ten bytes: Timecode ID 0xE7, a one-byte size declaring 8, then the cluster timecode as a
		// fixed 8-byte value, so the element length does not depend on the timecode.
		byte[] bytes = new byte[10];
		int offset = 0;
		
		// Cluster Timecode
		BufferUtils.longToByteArray(0xE7L, bytes, offset, 1);
		offset += 1;
		
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | 8, bytes, offset, 1);
		offset +=1;

		BufferUtils.longToByteArray(timecode, bytes, offset, 8);		
		offset += 8;
		
		return bytes;
	}

	public static byte[] getLiveClusterTimecodeWithPreviousSize(long timecode)
	{
		// Twenty bytes: a ten-byte Timecode element followed by a ten-byte PrevSize element, each
		// holding an 8-byte value.
		byte[] bytes = new byte[20];
		int offset = 0;
		
		// Cluster Timecode
		BufferUtils.longToByteArray(0xE7L, bytes, offset, 1);
		offset += 1;
		
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | 8, bytes, offset, 1);
		offset += 1;

		// The timecode is cut to the widest VALUE_MASK and ORed with the widest LENGTH_DESCRIPTOR,
		// so these 8 bytes carry a length marker, whereas getLiveClusterTimecode writes the raw
		// value.
		BufferUtils.longToByteArray(timecode&WebMConstants.VALUE_MASK[WebMConstants.VALUE_MASK.length-1]|WebMConstants.LENGTH_DESCRIPTOR[WebMConstants.LENGTH_DESCRIPTOR.length-1], bytes, offset, 8);
		offset += 8;
		
		// Previous Size
		BufferUtils.longToByteArray(0xABL, bytes, offset, 1);
		offset += 1;
		
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[0] | 8, bytes, offset, 1);
		offset += 1;

		BufferUtils.longToByteArray(0x16eab&WebMConstants.VALUE_MASK[WebMConstants.VALUE_MASK.length-1]|WebMConstants.LENGTH_DESCRIPTOR[WebMConstants.LENGTH_DESCRIPTOR.length-1], bytes, offset, 8);		
		offset += 8;
		
		return bytes;
	}

	public static byte[] getLiveClusterGroupStart(int dataSize)
	{
		// Twelve bytes: the 4-byte Cluster ID, then an 8-byte size built with the widest length
		// descriptor, so the header width is the same for any dataSize.
		byte[] bytes = new byte[12];
		int offset = 0;
		
		// Cluster
		BufferUtils.longToByteArray(0x1F43B675L, bytes, offset, 4);
		offset +=4;

		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[WebMConstants.LENGTH_DESCRIPTOR.length-1] | dataSize, bytes, offset, 8);
		offset +=8;

		return bytes;
	}


	public static byte[] getLiveSegmentStart(int dataSize)
	{
		// Same twelve-byte layout as getLiveClusterGroupStart, but for the Segment ID.
		byte[] bytes = new byte[12];
		int offset = 0;
		
		// Segment
		BufferUtils.longToByteArray(0x18538067L, bytes, offset, 4);
		offset +=4;

		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[WebMConstants.LENGTH_DESCRIPTOR.length-1] | dataSize, bytes, offset, 8);
		offset +=8;

		return bytes;
	}

	public static byte[] getLiveSegmentStart()
	{
		byte[] bytes = new byte[12];
		int offset = 0;
		
		// Segment
		BufferUtils.longToByteArray(0x18538067L, bytes, offset, 4);
		offset +=4;

		// unknown (infinite) size
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[WebMConstants.LENGTH_DESCRIPTOR.length-1] | 0x00FFFFFFFFFFFFFFL, bytes, offset, 8);
		offset +=8;

		return bytes;
	}

	public static byte[] getLiveClusterGroupStart()
	{
		byte[] bytes = new byte[12];
		int offset = 0;
		
		// Cluster
		BufferUtils.longToByteArray(0x1F43B675L, bytes, offset, 4);
		offset +=4;

		// unknown (infinite) size
		BufferUtils.longToByteArray(WebMConstants.LENGTH_DESCRIPTOR[WebMConstants.LENGTH_DESCRIPTOR.length-1] | 0x00FFFFFFFFFFFFFFL, bytes, offset, 8);
		offset +=8;

		return bytes;
	}

	/**
	 * For groups whose size is known before the body is written; the ID and size each take their
	 * shortest width.
	 */
	public static void writeGroupStart(WebMWriterOutputStream outstream, long elementId, long dataSize) throws Exception
	{
		writeElementId(outstream, elementId);

		writeEBMLInt(outstream, dataSize);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream outstream, long elementId) throws Exception
	{
		// The reserved size field defaults to four bytes, and popGroupStart throws if the body
		// grows too large for that width.
		return pushGroupStart(outstream,  elementId, 4);
	}

	public static void writeInfiniteSegment(WebMWriterOutputStream outstream) throws Exception
	{
		// Segment
		writeElementId(outstream, 0x18538067L);

		writeEBMLInt(outstream, 0x00FFFFFFFFFFFFFFL);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream outstream, long elementId, int sizeSize) throws Exception
	{
		writeElementId(outstream, elementId);

		/*
		 * Writes a size header using sizeSize size that we can later fill in.
		 */
		writeEBMLInt(outstream, 0, sizeSize);
		
		// The recorded position is where the body starts: a 4-byte ID and a 4-byte placeholder
		// written from position 100 record 108. Positions come only from buffer mode, because a
		// RandomAccessFile-backed stream never advances them.
		return new WebMWriterGroupItem(outstream.getPosition(), sizeSize);
	}


	public static void popGroupStart(WebMWriterOutputStream outstream, WebMWriterGroupItem startItem) throws Exception
	{
		// Saved so the stream can return to the end of the body once the size has been rewritten.
		int currentPosition = outstream.getPosition();

		try
		{
			/*
			 * Writes into the header location of this group start operation to complete the size of the group item
			 */
			
			int minSize = startItem.getSizeSize();
			int startPosition = startItem.getGroupItemStartPosition();
			// The body length runs from the first byte after the placeholder up to now: start 108
			// and current 158 give 50.
			int dataSize = currentPosition - startPosition;
				
			// rewind to the size field of the group header
			outstream.setPosition(startPosition - minSize);

			// The size is rewritten with the same minimum length, so exactly sizeSize bytes are
			// replaced and nothing after them moves; in the example the rewind goes to 104.
			writeEBMLInt(outstream, dataSize, minSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// reset the stream position
			outstream.setPosition(currentPosition);
		}
	}
}
