/*
 * Records where an open EBML group's body begins and how many bytes its reserved size field uses,
 * so the size can be filled in later.
 */
package com.lanteza.wms.mediawriter.webm;

public class WebMWriterGroupItem
{
	/**
	 * Position just after the size placeholder, which is also where the group body starts;
	 * popGroupStart measures the body length from here.
	 */
	private int startPosition = 0;
	private int sizeSize = 0;

	public WebMWriterGroupItem(int startPosition, int sizeSize)
	{
		this.startPosition = startPosition;
		this.sizeSize = sizeSize;
	}
	
	public int getGroupItemStartPosition()
	{
		return this.startPosition;
	}
	
	public void setGroupItemStartPosition(int position)
	{
		this.startPosition = position;
	}

	public int getSizeSize()
	{
		return this.sizeSize;
	}
	
	public void setSizeSize(int sizeSize)
	{
		this.sizeSize = sizeSize;
	}
}
