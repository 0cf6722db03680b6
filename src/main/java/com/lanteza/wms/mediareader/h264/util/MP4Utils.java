/*
 * Parses the contents of two MP4 sample-entry boxes from a random-access reader placed at the box
 * payload: Opus setup data in decodeDOPS and an MPEG-4 elementary stream descriptor in decodeESDS.
 * The descriptor parse walks nested descriptors, each a one-byte tag followed by a variable-length
 * size, skipping fields it does not keep. Read errors are printed, and the partly filled data
 * object is still returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.MediaReaderH264$1;
import com.lanteza.wms.mediareader.h264.atom.DOPSData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntries$1;

public class MP4Utils
{
	public final static int MP4_TAG_ESDS_DESCRIPTOR = 3;
	public final static int MP4_TAG_CONFIG_DESCRIPTOR = 4;
	public final static int MP4_TAG_SPEC_DESCRIPTOR = 5;

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}

	/**
	 * Reads up to 4 bytes, 7 bits each, most significant first, and stops at the first byte with
	 * the high bit clear; bytes 0x81 0x10 give (1 << 7) | 0x10 = 144.
	 */
	static int readMP4DescriptorLen(IRandomAccessReader fp, byte[] rawField)
	{
		int rc = 0;

		try
		{
			int numBytes = 4;
			while (numBytes-- != 0)
			{
				fp.read(rawField, 0, 1);
				int len = BufferUtils.byteArrayToInt(rawField, 0, 1);
				rc = (rc << 7) | (len & 0x7F);
				if ((len & 0x80) == 0)
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println(QTHintEntries$1.subSequence(935, "") + e.toString());
		}

		return rc;
	}

	/**
	 * Returns null when a read throws, since the object is built only after both the tag and the
	 * length are read.
	 */
	static MP4Descriptor readMP4Descriptor(IRandomAccessReader fp, byte[] rawField)
	{
		MP4Descriptor rc = null;

		try
		{
			fp.read(rawField, 0, 1);
			int tag = BufferUtils.byteArrayToInt(rawField, 0, 1);
			int len = readMP4DescriptorLen(fp, rawField);
			rc = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(QTHintEntries$1.subSequence(1325, "") + e.toString());
		}

		return rc;
	}

	/**
	 * Reads 11 bytes in order: version 1, channels 1, pre-skip 2, sample rate 4, gain 2, mapping
	 * 1.
	 */
	static DOPSData decodeDOPS(IRandomAccessReader fp)
	{
		DOPSData dopsData = new DOPSData();
		byte[] rawField = new byte[4];
		try
		{
			fp.read(rawField, 0, 1);
			dopsData.setVersion(BufferUtils.byteArrayToInt(rawField, 0, 1));

			fp.read(rawField, 0, 1);
			dopsData.setChannels(BufferUtils.byteArrayToInt(rawField, 0, 1));

			fp.read(rawField, 0, 2);
			dopsData.setPreSkip(BufferUtils.byteArrayToInt(rawField, 0, 2));

			fp.read(rawField, 0, 4);
			dopsData.setSampleRate(BufferUtils.byteArrayToInt(rawField, 0, 4));

			fp.read(rawField, 0, 2);
			dopsData.setGain(BufferUtils.byteArrayToInt(rawField, 0, 2));

			fp.read(rawField, 0, 1);
			dopsData.setMapping(BufferUtils.byteArrayToInt(rawField, 0, 1));

		}
		catch (Exception e)
		{
			System.out.println(QTHintEntries$1.subSequence(-71, "") + e.toString());
		}

		return dopsData;
	}

	static ESDSData decodeESDS(IRandomAccessReader fp)
	{
		ESDSData data = new ESDSData();
		byte[] rawField = new byte[4];
		try
		{
			// Skips the 4-byte version and flags field of the full box.
			fp.seek(fp.getFilePointer() + 4);
			MP4Descriptor sdesc = readMP4Descriptor(fp, rawField);
			// After an ES descriptor, 3 bytes are skipped before the next descriptor; after any
			// other tag, 2 bytes are skipped.
			if (sdesc.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				fp.seek(fp.getFilePointer() + 3);
			}
			else
			{
				fp.seek(fp.getFilePointer() + 2);
			}

			sdesc = readMP4Descriptor(fp, rawField);
			if (sdesc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				// Decoder config layout: object type 1 byte, stream type 1, buffer size 3, max
				// bitrate 4, average bitrate 4.
				fp.read(rawField, 0, 1);
				data.objecType = BufferUtils.byteArrayToInt(rawField, 0, 1);
				fp.read(rawField, 0, 1);
				data.streamType = BufferUtils.byteArrayToInt(rawField, 0, 1);
				fp.read(rawField, 0, 3);
				data.bufferSize = BufferUtils.byteArrayToInt(rawField, 0, 3);
				fp.read(rawField, 0, 4);
				data.maxBitRate = BufferUtils.byteArrayToInt(rawField);
				fp.read(rawField, 0, 4);
				data.avgBitRate = BufferUtils.byteArrayToInt(rawField);
				sdesc = readMP4Descriptor(fp, rawField);
				if (sdesc.tag == MP4_TAG_SPEC_DESCRIPTOR)
				{
					// A zero length leaves specData as the default set by ESDSData.
					if (sdesc.len > 0)
					{
						data.specData = new byte[sdesc.len];
						fp.read(data.specData, 0, sdesc.len);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(MediaReaderH264$1.regionMatches("", 1037) + e.toString());
		}

		return data;
	}

}
