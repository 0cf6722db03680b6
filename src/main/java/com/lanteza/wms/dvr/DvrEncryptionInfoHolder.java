package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> ownClass = DvrEncryptionInfoHolder.class;
	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();

	public DvrEncryptionInfoHolder()
	{

	}

	/**
	 * Get potential list size
	 * 
	 * @return
	 */
	public int size()
	{
		return CollectionUtils.size(this.encryptionInfos);
	}

	/**
	 * Check if nothing is inside list
	 * 
	 * @return
	 */
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(this.encryptionInfos);
	}

	/**
	 * Get one encryption info record from collection based on type
	 * 
	 * @param encryptionType
	 * @return or null if no such encryption info stored
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		if (this.encryptionInfos != null && size() > 0)
		{
			for (IDvrEncryptionInfo drmInfo : this.encryptionInfos)
			{
				if (drmInfo.getEncryptionType() == encryptionType) return drmInfo;
			}
		}
		return null;
	}

	/**
	 * Method sets all encryptions
	 * 
	 * @param drms
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> drms)
	{
		this.encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionInfos.addAll(drms);
	}

	/**
	 * Add one encryption info
	 * 
	 * @param drm
	 */
	public void addEncryption(IDvrEncryptionInfo drm)
	{
		this.encryptionInfos.add(drm);
	}

	/**
	 * Method adds all encryptions
	 * 
	 * @param drms
	 */
	public void addEncryptions(List<IDvrEncryptionInfo> drms)
	{
		this.encryptionInfos.addAll(drms);
	}

	/**
	 * Get all encryption info data
	 * 
	 * @return
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return this.encryptionInfos;
	}

	public int getSerializeSize()
	{
		int ret = 0;

		if (CollectionUtils.size(this.encryptionInfos) > 0)
		{
			ret = 1 + 4; // One byte for version. 4 bytes for encryptions groups (count)

			for (IDvrEncryptionInfo drmInfo : this.encryptionInfos)
				ret += 4 + drmInfo.getSerializeSize(); // 4 bytes for encryption serialized data size, then data
		}
		return ret;
	}

	public void serialize(DataOutputStream os)
	{
		try
		{
			// Version
			os.writeByte(1);

			// Number of encryptions
			int noOfEncryptions = CollectionUtils.size(this.encryptionInfos);
			os.writeInt(noOfEncryptions);

			// All encryptions
			if (noOfEncryptions > 0)
			{
				for (IDvrEncryptionInfo drmInfo : this.encryptionInfos)
				{
					byte[] data = drmInfo.serialize();
					if (data != null)
					{
						os.writeInt(data.length);
						os.write(data);
					}
					else
					{
						os.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 25 - -35), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos));
		byte[] bytes = bos.toByteArray();
		return bytes;
	}

	public void deserializeBase64(String encBase64)
	{
		try
		{
			if (StringUtils.isEmpty(encBase64)) return;
			byte[] encBytes = Base64.decode(encBase64);
			if (ArrayUtils.isEmpty(encBytes)) return;
			deserialize(encBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(45 - 16, ""), e);
		}
	}

	public void deserialize(byte[] encBytes)
	{
		deserialize(ByteBuffer.wrap(encBytes));
	}

	public void deserialize(ByteBuffer ius)
	{
		try
		{
			// Version
			ius.get();

			// Number of encryptions
			int noOfEncryptions = ius.getInt();
			if (noOfEncryptions > 0)
			{
				for (int i = 0; i < noOfEncryptions; i++)
				{
					// One encryption serialized byte size
					int encryptionBytesSz = ius.getInt();
					if (encryptionBytesSz > 0)
					{
						// One encryption serialized bytes as array
						byte[] eBytes = new byte[encryptionBytesSz];
						ius.get(eBytes, 0, encryptionBytesSz);

						// Solve proper class/instance
						IDvrEncryptionInfo encryptionInfo = DvrEncryptionInfoFactory.deserialize(eBytes);
						addEncryption(encryptionInfo);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(1317 / 215, "") + ius.capacity() + "" + ius.position() + JSON.concat("", 123 - 50), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.concat("", -35 - -14), JSON.concat("", 45 * 19),
				CollectionUtils.size(this.encryptionInfos), this.encryptionInfos);
	}
}
