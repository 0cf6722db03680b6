package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}
	
	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, size);
		savedBlocks.add(index, item);
	}
	
	protected void flushBlock(byte[] block, String typeStr, int size)
	{
		try
		{
			// set up the atom header
			byte[] atomHeader = new byte[8];
			System.arraycopy(typeStr.getBytes(), 0, atomHeader, 0, 4);
			BufferUtils.intToByteArray(size, atomHeader, 4, 4);
			
			long offset = 0;
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			
			synchronized(tmpOut)
			{
				tmpOut.seek(tmpOut.length());
				
				tmpOut.write(atomHeader);
				offset = tmpOut.getFilePointer();
				tmpOut.write(block, 0, size);
				tmpOut.getFD().sync();
			}
			
			QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, size);
			savedBlocks.add(item);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.indexOf(118 - 86, "QUUqmqcuKfd\u007fiuz[bpqxUayzZxi~2{rj3)\0/+&-g"), e);
		}
	}		
	
	protected byte[] getSavedBlock(int index)
	{
		byte[] savedBlock = null;
		if (index < savedBlocks.size())
		{
			QTWriterTmpItem item = savedBlocks.get(index);
			try
			{
				savedBlock = new byte[item.getSize()];
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(item.getOffset());
					tmpOut.readFully(savedBlock);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.concat("RPRtn|lxHcczjheFauv}VlvwY}n{1'$6\u0001(*%,h", 49*19), e);
			}
		}
		return savedBlock;
	}
	
	public byte[] getBlock(int index)
	{
		byte[] tmpBlock = null;
		
		if (index < savedBlocks.size())
			return getSavedBlock(index);
		else if (currRow > 0)
		{
			tmpBlock = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, tmpBlock, 0, (currRow * bytesPerRow));
		}
		return tmpBlock;
	}
	
	public int getBlockCount()
	{
		return savedBlocks.size() + ((currRow > 0) ? 1 : 0);
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
