package com.lanteza.wms.drm.playready;

/**
 * Where the sample encryption entries of a fragment (a PIFF sample encryption box) are in a file, and the
 * key settings that apply to them.
 */
public class PlayReadySampleIndex
{
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	/**
	 * When false, the algorithm, IV size and key ID of the track apply instead of these fields.
	 */
	private boolean localKeyId = false;
	private long filePos = 0;
	/**
	 * Covers only the entries, not the box header, so filePos + size is where the entries end.
	 */
	private int size = 0;

	/**
	 * Box flags: 0x01 key settings present in the box, 0x02 entries carry sub-sample tables.
	 */
	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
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

	/**
	 * @return true if the key settings come from the box itself rather than from the track
	 */
	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	/**
	 * @return file position of the first entry
	 */
	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	/**
	 * @return size in bytes of all entries
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
