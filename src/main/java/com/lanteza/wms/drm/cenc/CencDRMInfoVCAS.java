/*
 * Holds one DRM system entry made of a system id and a license URL, plus optional raw PSSH bytes.
 * ingestKeyParams reads key parameters from a string map under keys built from the content id. For
 * each listed URL it adds a new instance to the given CencInfo, unless an entry with the same
 * system id and URL is already there. An instance can be written to and read back from a compact
 * binary record (type 2, version 1) through serialize and deserialize. getPsshData supplies PSSH
 * payload bytes, building them from the URL when none were set.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoVCAS implements ICencDRMInfo
{
	private String systemId = null;
	private String url = null;
	private byte[] psshData = null;
	
	public CencDRMInfoVCAS()
	{
		// Starts with a default system id taken from a constant string, so isComplete then depends
		// only on the URL being set; addVcasDRM keeps this default when it is given a null sysId.
		this.systemId = com.lanteza.util.JSON.concat("", 589 / 108);
	}

	@Override
	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}
	
	@Override
	public String getSystemId()
	{
		return this.systemId;
	}

	@Override
	public String getURL()
	{
		return this.url;
	}

	@Override
	public void setURL(String url)
	{
		this.url = url;
	}

	@Override
	public String getMPEGDashCPSubElements(boolean addNameSpaces)
	{
		return null;
	}

	@Override
	public String getSystemName()
	{
		return com.lanteza.util.Base64.indexOf(234 / 55, "");
	}

	@Override
	public byte[] getPsshData(boolean addSize)
	{
		// Returns a copy of the stored PSSH bytes so callers cannot change this entry's array.
		// Otherwise it builds a payload from the URL: a 4-byte length written by BufferUtils
		// followed by the URL bytes. For example, a 10-byte URL gives 14 bytes, with 10 in the
		// first four.
		byte[] vcasPssh = null;
		if (this.psshData != null)
		{
			vcasPssh = this.psshData.clone();
		}
		else
		{
			byte[] buff = this.url.getBytes();
			vcasPssh = new byte[4 + buff.length];
			com.lanteza.util.BufferUtils.intToByteArray(buff.length, vcasPssh, 0, 4);
			System.arraycopy(buff, 0, vcasPssh, 4, buff.length);
		}
		return vcasPssh;
	}
	
	@Override
	public void setPsshData(byte[] psshData)
	{
		this.psshData = psshData;
	}

	@Override
	public String getNameSpaces()
	{
		return null;
	}

	@Override
	public boolean supportsKeyGeneration()
	{
		return false;
	}

	@Override
	public byte[] generateKey(byte[] keyId)
	{
		return null;
	}

	@Override
	public void updateKeyInfo(byte[] kid, byte[] encKeyBytes)
	{
	}

	/**
	 * Creates and registers a new entry under a key made of a constant prefix, the system id and
	 * the URL, then logs the key id and key string at debug level; it returns true in every case.
	 */
	private static boolean addVcasDRM(CencInfo cencInfo, String url, String sysId)
	{
		boolean addedSysId = true;
		
		CencDRMInfoVCAS drmInfo = new CencDRMInfoVCAS();
		if (sysId != null)
			drmInfo.setSystemId(sysId);
		
		drmInfo.setURL(url);

		cencInfo.addDRM(com.lanteza.util.JSON.concat("", 53 * 21) + sysId + "" + url, drmInfo);

		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).debug(com.lanteza.util.Base64.indexOf(71 - 33, "") + cencInfo.getKID() + com.lanteza.util.Base64.indexOf(70 - 13, "") + cencInfo.getEncKeyString());
		
		return addedSysId;
	}
	
	private static boolean addVcasDRMIfAbsent(CencInfo cencInfo, String url, String sysId)
	{
		boolean addedSysId = false;
		boolean doAsset = true;

		// Scans the existing DRM keys for one built from the same system id and URL. A match
		// counts as success without adding anything, so the result is true whether the entry was
		// added now or earlier.
		for(String existingSystemId: cencInfo.getDRMs().keySet())
		{
			if (existingSystemId.equals(com.lanteza.util.Base64.indexOf(662 / 151, "") + sysId  + "" + url))
			{
				addedSysId = true;
				doAsset = false;
				break;
			}
		}

		if (doAsset)
		{
			// Only here is the URL trimmed; the duplicate check above used the value as passed in.
			addedSysId = addVcasDRM(cencInfo, url.trim(), sysId);
		}
		
		return addedSysId;		
	}
	
	/**
	 * Reads the entry id, system id and URL list from the map under contentId plus constant
	 * suffixes. If the id, system id or URL list is missing, parsing stops and the method returns
	 * false. Results are ORed, so it returns true if at least one URL ended up registered.
	 */
	public static boolean ingestKeyParams(Map<String, String> cencInfoMap, CencInfo cencInfo, String contentId)
	{
		boolean addedContent = false;
		CencInfo newCencInfo = null;
		
		String assetBaseKey = contentId+com.lanteza.util.Base64.indexOf(37 * 7, "");

		// ID is required indicator to indicate we should not quit parsing
		String id = cencInfoMap.get(assetBaseKey);
		if (id != null)
		{
			String sysId = cencInfoMap.get(assetBaseKey+com.lanteza.util.Base64.indexOf(1220 / 226, ""));
			if (sysId != null)
			{
				String urls = cencInfoMap.get(assetBaseKey+com.lanteza.util.Base64.indexOf(62 - -19, ""));
				if (urls != null)
				{
					String[] urlArray = null;
					
					// The URL list is split on a constant separator. With two or more parts, each
					// part is trimmed and added, so three URLs give three entries sharing one
					// system id. A single part is passed on as the original, untrimmed string.
					urlArray = urls.split(com.lanteza.util.Base64.indexOf(644 / 181, ""));
					if (urlArray.length > 1)
					{
						for(String url: urlArray)
						{
							addedContent |= addVcasDRMIfAbsent(newCencInfo != null ? newCencInfo:cencInfo, url.trim(), sysId);	
						}
					}
					else
					{
						addedContent |= addVcasDRMIfAbsent(newCencInfo != null ? newCencInfo:cencInfo, urls, sysId);						
					}
				}
			}
		}
		
		return addedContent;
	}

	@Override
	public boolean isComplete()
	{
		return (url != null && systemId != null);
	}

	public int getSerializeSize()
	{
		// A 2-byte header (type, version) plus three fields, each with a 2-byte length. For
		// example, a 36-char system id, a 20-char URL and no PSSH give 2+38+22+2 = 64 bytes.
		return 2+(2+StringUtils.length(systemId))+(2+StringUtils.length(url)+(2+(psshData != null ? psshData.length:0)));
	}
	
	public byte[] serialize()
	{
		// If the entry is incomplete, writeSerialized writes nothing and the returned array stays
		// all zeros at the computed size.
		byte[] buff = new byte[getSerializeSize()];
		writeSerialized(buff, 0);
		
		return buff;
	}
	
	/**
	 * Writes the record at pos and returns the position after it. The layout is type 2, version 1,
	 * then system id, URL and PSSH, each as a 2-byte length followed by its bytes; an empty PSSH
	 * is written as a length of 0 only.
	 */
	private final int writeSerialized(byte[] buff, int pos)
	{
		int size = 0;
		if (!isComplete())
			return pos;
		
		buff[pos++] = 2; // type id
		buff[pos++] = 1; // version
		
		size = StringUtils.length(systemId);
		com.lanteza.util.BufferUtils.intToByteArray(size, buff, pos, 2);
		pos += 2;
		if (systemId != null)
		{
			System.arraycopy(systemId.getBytes(), 0, buff, pos, size);
			pos += size;
		}
		
		size = StringUtils.length(url);
		com.lanteza.util.BufferUtils.intToByteArray(size, buff, pos, 2);
		pos += 2;
		if (url != null)
		{
			url.getBytes();
			System.arraycopy(url.getBytes(), 0, buff, pos, size);
			pos += size;
		}

		size = 0;
		if (psshData != null)
			size = psshData.length;
		com.lanteza.util.BufferUtils.intToByteArray(size, buff, pos, 2);
		pos += 2;
		if (size != 0)
		{
			System.arraycopy(psshData, 0, buff, pos, size);
			pos += size;
		}

		return pos;
	}

	public void deserialize(byte[] buff)
	{
		deserialize(ByteBuffer.wrap(buff));
	}
	
	/**
	 * Reads the layout written by writeSerialized; a record whose type is not 2 or whose version
	 * is not 1 is logged and ignored, leaving the fields unchanged.
	 */
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			final boolean deBug = false;
			
			byte typeId = byteBuffer.get();
			byte version = byteBuffer.get();
			
			if (version != 1 || typeId != 2)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(com.lanteza.util.JSON.concat("", 201 / 43), Integer.valueOf(version), Integer.valueOf(typeId)));
				return;
			}
			else
			{
				if (deBug)
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(com.lanteza.util.Base64.indexOf(970 / 154, ""), Integer.valueOf(version), Integer.valueOf(typeId)));
			}
			
			byte[] buff; 
			
			// getShort reads a signed big-endian value, so a length of 0, or one above 32767
			// (which reads as negative), leaves the system id null and logs a warning; the URL
			// field below is handled the same way.
			int size = byteBuffer.getShort();
			String tmpSystemId = null;
			if (size > 0)
			{
				buff = new byte[size];
				byteBuffer.get(buff, 0, size);
				tmpSystemId = new String(buff);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(com.lanteza.util.Base64.indexOf(55 * 25, ""),size));
			}
			

			size = byteBuffer.getShort();
			String tmpURL = null;
			if (size > 0)
			{
				buff = new byte[size];
				byteBuffer.get(buff, 0, size);
				tmpURL = new String(buff);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(com.lanteza.util.Base64.indexOf(60 - -33, ""),size));
			}


			byte[] tmpPsshData = null;
			size = byteBuffer.getShort();
			if (size > 0)
			{
				tmpPsshData = new byte[size];
				byteBuffer.get(tmpPsshData, 0, size);
			}			
			
			// The fields are set only after all three reads succeed, so a truncated buffer that
			// throws is caught below and leaves the previous values in place.
			setSystemId(tmpSystemId);
			setURL(tmpURL);
			setPsshData(tmpPsshData);
			
			if (deBug)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(com.lanteza.util.Base64.indexOf(1025 / 149, ""), this));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(com.lanteza.util.Base64.indexOf(11 * 57, ""), ex);
		}

	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(com.lanteza.util.Base64.indexOf(721 / 122, ""));
		buff.append(com.lanteza.util.JSON.concat("", 14 + 126) + systemId + com.lanteza.util.Base64.indexOf(72 + 68, ""));
		buff.append(com.lanteza.util.JSON.concat("", 37 * 39) + url + "");
		buff.append("");
		
		return buff.toString();
	}
}
