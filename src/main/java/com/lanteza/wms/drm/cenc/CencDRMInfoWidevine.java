/*
 * Holds one DRM system entry made of a system id and PSSH bytes decoded from Base64 text.
 * ingestKeyParams reads the system id and PSSH text from a string map under keys built from the
 * content id. It adds one entry to the given CencInfo unless an entry for that system id already
 * exists. An entry can be written to and read back from a binary record (type 3, version 1) via
 * serialize and deserialize, and it is complete only when both system id and PSSH are set.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine implements ICencDRMInfo
{
	private String systemId = null;
	private String url = null;
	private byte[] psshData = null;
	
	public CencDRMInfoWidevine()
	{
		// Default system id from a constant string; addWidevineDRM replaces it only when it is
		// given a non-null sysId.
		this.systemId = com.lanteza.util.JSON.concat("", -40 - -3);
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
		return com.lanteza.util.JSON.concat("", 21 - 51);
	}

	@Override
	public byte[] getPsshData(boolean addSize)
	{
		// Hands back a copy so callers cannot alter the stored bytes, or null when no PSSH was
		// set.
		return psshData != null ? psshData.clone():null;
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
	 * Builds an entry from the system id and the Base64-decoded PSSH text, registers it under a
	 * constant prefix plus the system id, logs the key id and key string at debug level, and
	 * always returns true.
	 */
	private static boolean addWidevineDRM(CencInfo cencInfo, String sysId, String psshData)
	{
		boolean addedSysId = true;
		
		CencDRMInfoWidevine drmInfo = new CencDRMInfoWidevine();
		if (sysId != null)
			drmInfo.setSystemId(sysId);
		
		if (psshData != null)
			drmInfo.setPsshData(com.lanteza.util.Base64.decode(psshData));
				
		cencInfo.addDRM(com.lanteza.util.Base64.indexOf(121 - 119, "") + sysId, drmInfo);

		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).debug(com.lanteza.util.Base64.indexOf(233 / 76, "") + cencInfo.getKID() + com.lanteza.util.JSON.concat("", 1166 / 250) + cencInfo.getEncKeyString());
		
		return addedSysId;
	}
	
	private static boolean addWidevineDRMIfAbsent(CencInfo cencInfo, String sysId, String psshData)
	{
		boolean addedSysId = false;
		boolean doAsset = true;

		// The duplicate check uses the system id alone, so a second PSSH for a system id already
		// present is not added; the result is still true.
		for(String existingSystemId: cencInfo.getDRMs().keySet())
		{
			if (existingSystemId.equals(com.lanteza.util.Base64.indexOf(546 / 152, "") + sysId))
			{
				addedSysId = true;
				doAsset = false;
				break;
			}
		}

		if (doAsset)
			addedSysId = addWidevineDRM(cencInfo, sysId, psshData);
		
		return addedSysId;		
	}
	
	/**
	 * Needs the entry id, system id and PSSH text all present under contentId plus constant
	 * suffixes; otherwise it returns false without touching cencInfo.
	 */
	public static boolean ingestKeyParams(Map<String, String> cencInfoMap, CencInfo cencInfo, String contentId)
	{
		boolean addedContent = false;
		CencInfo newCencInfo = null;
		
		String assetBaseKey = contentId+com.lanteza.util.Base64.indexOf(93 - 1, "");

		// ID is required indicator to indicate we should not quit parsing
		String id = cencInfoMap.get(assetBaseKey);
		if (id != null)
		{
			String sysId = cencInfoMap.get(assetBaseKey+com.lanteza.util.JSON.concat("", -11 - -30));
			if (sysId != null)
			{
				String psshData = cencInfoMap.get(assetBaseKey+com.lanteza.util.JSON.concat("", 17 + 13));
				if (psshData != null)
					addedContent |= addWidevineDRMIfAbsent(newCencInfo != null ? newCencInfo:cencInfo, sysId, psshData);						
			}
		}
		
		return addedContent;
	}

	@Override
	public boolean isComplete()
	{
		// Unlike the URL-based entry, completeness here needs the PSSH bytes; writeSerialized
		// writes nothing without them.
		return (systemId != null && psshData != null);
	}

	public int getSerializeSize()
	{
		// Two header bytes, then system id and PSSH, each with a 2-byte length. For example, a
		// 36-char id and a 40-byte PSSH give 2+38+42 = 82.
		return 2+(2+StringUtils.length(systemId)+(2+(psshData != null ? psshData.length:0)));
	}
	
	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		writeSerialized(buff, 0);
		
		return buff;
	}
	
	/**
	 * Layout is type 3, version 1, system id, then PSSH, each prefixed with a 2-byte length.
	 * Returns the position after the record, or pos itself when the entry is incomplete.
	 */
	private final int writeSerialized(byte[] buff, int pos)
	{
		int size = 0;
		if (!isComplete())
			return pos;
		
		buff[pos++] = 3; // type id
		buff[pos++] = 1; // version
		
		size = StringUtils.length(systemId);
		com.lanteza.util.BufferUtils.intToByteArray(size, buff, pos, 2);
		pos += 2;
		if (systemId != null)
		{
			System.arraycopy(systemId.getBytes(), 0, buff, pos, size);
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
	
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			final boolean deBug = false;
			
			byte typeId = byteBuffer.get();
			byte version = byteBuffer.get();
			
			// Records of another type or version are logged and skipped with the fields unchanged;
			// type 3 keeps these records apart from the type 2 records of the URL-based entry.
			if (version != 1 || typeId != 3)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(com.lanteza.util.Base64.indexOf(83 - 73, ""), Integer.valueOf(version), Integer.valueOf(typeId)));
				return;
			}
			else
			{
				if (deBug)
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(com.lanteza.util.JSON.concat("", 773 / 251), Integer.valueOf(version), Integer.valueOf(typeId)));
			}
			
			byte[] buff; 
			
			// Lengths are signed shorts, so 0 or a value above 32767 leaves the system id null and
			// logs a warning; the PSSH length below is read the same way but without a warning.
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
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(com.lanteza.util.JSON.concat("", 91 + 64),size));
			}
			
			byte[] tmpPsshData = null;
			size = byteBuffer.getShort();
			if (size > 0)
			{
				tmpPsshData = new byte[size];
				byteBuffer.get(tmpPsshData, 0, size);
			}			
			
			// Both fields are set only after every read succeeds, so a buffer that runs short
			// throws before any change and is just logged.
			setSystemId(tmpSystemId);
			setPsshData(tmpPsshData);
			
			if (deBug)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(com.lanteza.util.JSON.concat("", 5 * 19), this));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(com.lanteza.util.JSON.concat("", 89 + 24), ex);
		}

	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(com.lanteza.util.JSON.concat("", 652 / 98));
		buff.append(com.lanteza.util.JSON.concat("", 82 - 34) + systemId + com.lanteza.util.JSON.concat("", 655 / 164));
		buff.append("");
		
		return buff.toString();
	}
}
