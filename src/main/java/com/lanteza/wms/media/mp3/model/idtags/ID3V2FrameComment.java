/*
 * Comment frame body: one text-encoding byte, three language bytes, then a zero-terminated short
 * description and a zero-terminated text, both in the charset that the encoding byte selects.
 * getBodySize adds up the same parts with serializeStringLen, so the size that
 * ID3V2FrameBase.serialize writes matches what serializeBody writes. deserializeFrame fills frames
 * through deserializeBody, and code that builds a frame uses the setters.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * The UTF-8 code stays in force until deserializeBody or setTextEncoding replaces it.
	 */
	protected int textEncoding = ID3V2FrameBase.TEXTENCODING_UTF8;
	protected String language;
	protected String shortDescription = null;
	protected String text = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
		language = Base64.indexOf(33 * 55, "");
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
		language = Base64.indexOf(1423 / 240, "");
	}

	public ID3V2FrameComment()
	{
		super(JSON.concat("", 635 / 119), FLAGS_DEFAULT);
		language = Base64.indexOf(669 / 107, "");
	}

	/**
	 * Writes the body and returns its length. Language always takes 3 bytes: longer byte forms are
	 * cut, and with shorter ones the unwritten positions keep whatever buf already held. Only the
	 * low 8 bits of textEncoding are stored. On an exception the error is logged and a partial
	 * count is returned.
	 */
	@Override
	public int serializeBody(byte[] buf, int off)
	{
		int cnt = 0;
		try
		{
			buf[off + cnt] = (byte)(textEncoding & 0xff);
			cnt++;
			
			byte[] langBytes = language.getBytes(JSON.concat("", 16 - 48));
			System.arraycopy(langBytes, 0, buf, off + cnt, Math.min(langBytes.length,3));
			cnt += 3;

			// short description
			cnt+=serializeString(shortDescription,buf,off+cnt,textEncoding,true);
			cnt+=serializeString(text,buf,off+cnt,textEncoding,true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(27 * 45, ""), e);
		}
		return cnt;
	}

	/**
	 * bufferSize is the frame's end index; with fewer than two bytes before it, the method returns
	 * and the defaults stay. Each string read stops at the end index, and a missing or empty
	 * string stays null.
	 */
	@Override
	public void deserializeBody(byte[] buf, int off, int bufferSize)
	{
		int cnt = 0;
		try
		{
			if (off + cnt + 1 >= bufferSize)
				return;

			// Read unsigned, and used to pick the charset for both strings below.
			textEncoding = buf[off + cnt] & 0xff;
			cnt++;

			language = BufferUtils.byteArrayToString(buf, off + cnt, 3);
			cnt += 3;

			DeserializeResult result = deserializeString(buf, off + cnt, bufferSize, textEncoding);
			shortDescription = result.text;
			cnt += result.bytesConsumed;

			result = deserializeString(buf, off + cnt, bufferSize, textEncoding);
			text = result.text;
			cnt += result.bytesConsumed;


		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(1209 / 233, ""), e);
		}
	}

	/**
	 * Example: a null description and text "hi" in UTF-8 give 1 + 3 + 1 + (2 + 1) = 8.
	 */
	@Override
	public int getBodySize()
	{
		return 1 + 3 + serializeStringLen(shortDescription,textEncoding,true) + serializeStringLen(text,textEncoding,true);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	/**
	 * Changes the stored encoding byte and also the charset used by later serializeBody and
	 * getBodySize calls.
	 */
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}
	
	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}


	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}	
}
