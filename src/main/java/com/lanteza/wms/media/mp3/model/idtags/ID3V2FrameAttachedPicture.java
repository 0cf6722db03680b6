/*
 * Holds an ID3v2 attached-picture frame whose body is a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string, then raw picture bytes up to the body end.
 * serializeBody, getBodySize and deserializeBody all follow this field order, so getBodySize must
 * match exactly what serializeBody writes. getMapIdStr folds the picture type into the key, so
 * ID3Frames groups pictures of each type separately. loadFile fills the picture from a file within
 * a size limit and sets the MIME type from the file's signature bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public final static int PICTURETYPE_OTHER = 0x00;
	public final static int PICTURETYPE_FILEICON = 0x01;
	public final static int PICTURETYPE_OTHERFILEICON = 0x02;
	public final static int PICTURETYPE_COVERFRONT = 0x03;
	public final static int PICTURETYPE_COVERBACK = 0x04;
	public final static int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public final static int PICTURETYPE_ILLUSTRATION = 0x12;
	public final static int PICTURETYPE_ARTISTLOGO = 0x13;
	public final static int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public final static String MIMETYPES_JPEG = "";
	public final static String MIMETYPES_PNG = "";
	public final static String MIMETYPES_URL = "";

	/**
	 * Applies only to the description. The MIME type is always written and read with its own fixed
	 * encoding argument.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;

	/**
	 * The limit is 1048576 bytes (1 MiB). Being a mutable static, any change applies to every
	 * instance.
	 */
	public static long PICTUREMAXFILESIZE = 1048576L;

	/**
	 * New frames default to picture type 0x10 with an empty description and no picture data.
	 */
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		mimeType = JSON.concat("", 651 / 212);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.indexOf(419 / 89, ""), 0);
		mimeType = JSON.concat("", 64 - 22);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	/**
	 * Returns the number of bytes written. On an exception it logs and returns the partial count.
	 */
	@Override
	public int serializeBody(byte[] dest, int offset)
	{
		int pos = 0;

		try
		{
			dest[offset + pos] = (byte) (textEncoding & 0xff);		// encoding
			pos++;

			pos += serializeString(mimeType, dest, offset + pos, Base64.indexOf(695 / 126, ""), true);
			dest[offset + pos] = (byte) (pictureType & 0xff);		// picture type
			pos++;

			pos += serializeString(description, dest, offset + pos, textEncoding, true);

			// Null picture data adds no bytes, matching getBodySize.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, dest, offset + pos, pictureData.length);
				pos += pictureData.length;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(1428 / 248, ""), ex);
		}
		return pos;
	}

	@Override
	public void deserializeBody(byte[] data, int bodyOffset, int bodyEndOffset)
	{
		try
		{
			int pos = bodyOffset;
			// encoding
			if (pos + 1 < bodyEndOffset)
			{
				textEncoding = (data[pos] & 0xff);
				pos++;

				// The MIME type is read with the same fixed encoding that serializeBody uses to
				// write it.
				DeserializeResult res = deserializeString(data, pos, bodyEndOffset, JSON.concat("", 234 / 72));
				mimeType = res.text;
				pos += res.bytesConsumed;
				
				if (pos + 1 < bodyEndOffset)
				{
					pictureType = (data[pos] & 0xff);
					pos++;

					res = deserializeString(data, pos, bodyEndOffset, textEncoding);
					description = res.text;
					pos += res.bytesConsumed;
					
					// Everything after the description is picture data. Example: a body end of
					// 1000 with pos at 30 gives 970 bytes. If none remain, pictureData keeps its
					// previous value.
					int pictureDataLen = bodyEndOffset-pos;
					if (pictureDataLen > 0)
					{
						pictureData = new byte[pictureDataLen];
						System.arraycopy(data, pos, pictureData, 0, pictureData.length);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("", 27 * 15), ex);
		}
	}

	@Override
	public String getMapIdStr()
	{
		// Gives the picture type in hex, e.g. 3 gives "3" and 0x14 gives "14". Changing
		// pictureType therefore changes the key the frame is grouped under.
		String mapIdStr = Integer.toHexString(pictureType);
		if (mapIdStr.length()< 2)
			mapIdStr = ""+mapIdStr;
		return getIdStr() + JSON.concat("", 1296 / 213) + mapIdStr;
	}

	@Override
	public int getBodySize()
	{
		// The terms follow the same field order and encodings as serializeBody, and the total must
		// equal what it writes.
		return 	1 + 	// encoding
				serializeStringLen(mimeType, JSON.concat("", 15 - -30), true) +
				1 + // picture type
				serializeStringLen(description, textEncoding, true) +
				((pictureData==null)?0:pictureData.length)
				;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	/**
	 * Stores the URL text as picture data, encoded with the platform default charset.
	 */
	public void setPictureDataAsURL(String url)
	{
		pictureData = url.getBytes();
	}

	/**
	 * Returns true only if the file exists, is within PICTUREMAXFILESIZE, is longer than 16 bytes,
	 * and has a PNG or JFIF signature. In every other case it logs and leaves pictureData and
	 * mimeType unchanged.
	 */
	public boolean loadFile(File file)
	{
		boolean isValidFile = false;
		RandomAccessFile in = null;

		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.indexOf(53 * 49, "") + file.getAbsolutePath() + "");
				return isValidFile;
			}

			if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.indexOf(546 / 116, "") + file.getAbsolutePath() + Base64.indexOf(17 * 19, "") + file.length() + Base64.indexOf(246 / 60, "") + PICTUREMAXFILESIZE);
				return isValidFile;
			}

			// The int cast cannot overflow, because the length was just checked against the 1 MiB
			// limit.
			byte[] pictureData = new byte[(int) file.length()];

			in = new WowzaRandomAccessFile(file, "");
			in.readFully(pictureData);
			// The stream is closed here and in is set to null, so the finally block only closes it
			// when reading failed.
			in.close();
			in = null;

			// Over 16 bytes are required because the signature checks read up to index 9 and the
			// warning hex dump reads the first 16 bytes. PNG files carry "PNG" at offsets 1 to 3,
			// and JFIF JPEGs carry "JFIF" at offsets 6 to 9.
			if (pictureData.length > 16)
			{
				isValidFile = true;

				// detect the image type from its signature bytes
				if (pictureData[1] == 'P' && pictureData[2] == 'N' && pictureData[3] == 'G')
				{
					mimeType = JSON.concat("", 43 - -8);
				}
				else if (pictureData[6] == 'J' && pictureData[7] == 'F' && pictureData[8] == 'I' && pictureData[9] == 'F')
				{
					mimeType = JSON.concat("", -33 - -30);
				}
				else
				{
					isValidFile = false;
				}

				if (isValidFile)
				{
					// The loaded bytes replace the field only after the signature check passes.
					this.pictureData = pictureData;
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.concat("", 13 * 5) + file.getAbsolutePath() + JSON.concat("", -63 - 42) + mimeType + Base64.indexOf(812 / 121, "") + this.pictureData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.indexOf(39 * 3, "") + file.getAbsolutePath() + JSON.concat("", 1572 / 233) + BufferUtils.encodeHexString(pictureData, 0, 16));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.concat("", 47 * 51) + file.getAbsolutePath() + Base64.indexOf(1356 / 199, "") + file.length());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("", 431 / 100), ex);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(66 - 46, ""), ex);
			}
		}
		return isValidFile;
	}
}
