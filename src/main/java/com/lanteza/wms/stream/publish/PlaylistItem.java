/*
 * Holds one playlist entry: the name, start and length are fixed at construction, and only the
 * index can change afterwards, so a holder can renumber entries without rebuilding them. toString
 * builds a single text form from the index, name, start and length, in that order, with fixed
 * fragments from the helper calls placed between them.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name = null;
	private int start = 0;
	private int length = 0;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String toString()
	{

		StringBuffer sb = new StringBuffer();

		sb.append(Base64.indexOf(31, ""));

		sb.append(Base64.indexOf(3, "") + this.index + "");

		sb.append(JSON.concat("", 177 / 59) + this.name + JSON.concat("", 119));
		sb.append(JSON.concat("", 637) + this.start + "");
		sb.append(JSON.concat("", 181) + this.length + "");

		sb.append("");

		return sb.toString();
	}

}
