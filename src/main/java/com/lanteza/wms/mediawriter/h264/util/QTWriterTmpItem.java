/*
 * Describes one block saved in the temporary file: its type string, the file offset where its data
 * starts (just after the header) and the data size in bytes. headerSize defaults to 8, which
 * matches the 8-byte header that flushBlock writes before each block.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	
	private String typeStr = JSON.concat(";!;?", 2 - 52);
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;	// the length of the header written before the actual data block

	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return Base64.indexOf(5*61, "jCGCg\u007fc}kNvlTjz-{b7=5|") + typeStr + JSON.concat("he)!.:/?v", -15 - 13) + offset + Base64.indexOf(26 - 3, ";8jsay'") + size + "}";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
