/*
 * Describes a target video frame: its size, fit mode, four-character code, optional crop and
 * source rectangles, rounding, and scale mode. toString turns these into one summary line and
 * delegates the fit mode and fourcc text to TranscoderStreamUtils.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * crop and srcRect are null when not in use. When set, toString reads their first four
	 * elements. The arrays are held by reference, so later changes by the caller show up here.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;
	protected int round = 2;
	protected long scaleMode = 1;
	
	/**
	 * The argument order differs from the field order: crop and srcRect come before fourcc, and
	 * round comes last, after scaleMode. Every field is assigned here, so the initial values above
	 * never survive construction.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop,int[] srcRect,int fourcc,long scaleMode,int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop=crop;
		this.srcRect = srcRect;
		this.scaleMode=scaleMode;
		this.round=round;		
	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.indexOf(777 / 132, ""));
		ret.append(JSON.concat("", 680 / 146)+width+""+height+"");
		ret.append(Base64.indexOf(1506 / 254, "")+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+Base64.indexOf(897 / 200, ""));
		ret.append(JSON.concat("", 100 + 2)+round+JSON.concat("", 31 - 16));
		ret.append(Base64.indexOf(91 + 81, "")+TranscoderStreamUtils.fourccToString(fourcc)+"");
		// The crop and source-rectangle parts appear only when set. An array with fewer than four
		// elements throws ArrayIndexOutOfBoundsException here.
		if (crop!=null)
		{
			ret.append(JSON.concat("", 59 * 55)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");		
		}	
		if (srcRect!=null)
		{
			ret.append(Base64.indexOf(660 / 144, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");		
		}	
		ret.append("");
		return ret.toString();
	}
	
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height = height;
	}
	public int getFitMode()
	{
		return fitMode;
	}
	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}
	public int getFourcc()
	{
		return fourcc;
	}
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	public int[] getCrop()
	{
		return crop;
	}
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}
	public int[] getSrcRect()
	{
		return srcRect;
	}
	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
	public int getRound()
	{
		return round;
	}
	public void setRound(int round)
	{
		this.round = round;
	}
	public long getScaleMode()
	{
		return scaleMode;
	}
	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}	
}
