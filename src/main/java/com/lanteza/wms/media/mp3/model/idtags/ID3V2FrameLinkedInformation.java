/*
 * Linked-information frame body: a 4-byte frame identifier, a zero-terminated description in a
 * fixed charset, then every remaining byte as raw data. The description also serves as the URL
 * through getURL and setURL. getBodySize counts 4 bytes plus the description as serializeStringLen
 * measures it plus the data length. serializeBody, deserializeBody and getBodySize each get the
 * charset name from their own helper call, so the sizes agree only while those calls give the same
 * name.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Held as a long, but only 4 bytes of it are written and read.
	 */
	private long frameIdentifier = 0;
	private String description = null;
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.indexOf(791 / 157, ""), FLAGS_DEFAULT);
	}

	/**
	 * Writes the identifier, the description with its terminator and then data unchanged; null
	 * data adds nothing. Failures are logged and a partial count is returned.
	 */
	@Override
	public int serializeBody(byte[] buf, int off)
	{
		int cnt = 0;
		try
		{
			// frame identifier
			BufferUtils.longToByteArray(frameIdentifier, buf, off + cnt, 4);
			cnt += 4;

			cnt += serializeString(description, buf, off + cnt, Base64.indexOf(-43 - -38, ""), true);

			if (data != null)
			{
				System.arraycopy(data, 0, buf, off + cnt, data.length);
				cnt += data.length;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(43 * 63, ""), e);
		}
		return cnt;
	}

	/**
	 * bufferSize is the frame's end index, and at least 5 bytes must lie before it or nothing is
	 * read. Everything after the description up to the end index is copied into a new data array.
	 * Example: off 0, end 12, "ab" plus zero at bytes 4 to 6: cnt becomes 7 and data gets 5 bytes.
	 */
	@Override
	public void deserializeBody(byte[] buf, int off, int bufferSize)
	{
		int cnt = 0;
		try
		{
			if (off + cnt + 4 >= bufferSize)
				return;

			// frame identifier
			frameIdentifier = BufferUtils.byteArrayToLong(buf, off + cnt, 4);
			cnt += 4;

			DeserializeResult result = ID3V2FrameBase.deserializeString(buf, off + cnt, bufferSize, Base64.indexOf(268 / 84, ""));
			description = result.text;
			cnt += result.bytesConsumed;

			int dataLen = bufferSize - (off + cnt);
			if (dataLen > 0)
			{
				data = new byte[dataLen];
				System.arraycopy(buf, off + cnt, data, 0, dataLen);
				cnt += dataLen;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(13 * 15, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		return 4 + ID3V2FrameBase.serializeStringLen(description, JSON.concat("", 1 + 103), true) + (data == null ? 0 : data.length);
	}


	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	/**
	 * Reads the same field as getDescription.
	 */
	public String getURL()
	{
		return description;
	}

	public void setURL(String url)
	{
		this.description = url;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * The given array is stored as is, so later changes the caller makes to it show up in
	 * serializeBody and getBodySize.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
