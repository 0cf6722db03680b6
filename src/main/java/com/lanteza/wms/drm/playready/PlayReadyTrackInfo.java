/*
 * Plain holder for a track's data type, algorithm id, IV size and key id, with getters and setters
 * and no checks.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.JSON;

public class PlayReadyTrackInfo
{
	private String dataType = JSON.concat("", 861 / 149);		
	/**
	 * Both numbers start at 0, and the key id starts as null until it is set.
	 */
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;

	public String getDataType()
	{
		return dataType;
	}
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	public int getAlgorithmID()
	{
		return algorithmID;
	}
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}
	public int getIvSize()
	{
		return ivSize;
	}
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	public byte[] getKeyID()
	{
		return keyID;
	}
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
	
}
