/*
 * Writes the boxes of a text track fragment that carries a single sample, and computes the
 * fragment's total byte size. Each writer fills a caller-supplied byte array from a given
 * position. It opens a box with the inherited startAtom, writes the payload from the position
 * startAtom returned, and closes the box with stopAtom, passing that start position.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	/**
	 * Adds fixed per-box byte counts; mediaSize stays 0, so only the number of read-ahead
	 * durations changes the total, 16 bytes each. With none the result is 158, and with two it is
	 * 190.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia writerMedia)
	{
		int size = 0;
		int mediaSize = 0;

		// moof
		size += 8;
		
		// mfhd
		size += 16;
		
		// traf
		size += 8;
		
		// tfhd
		size += 16;
		
		// tfdt
		size += 16;

		// trun
		size += 13;

		// data
		size += 44;
		size += 29 + (writerMedia.readAheadDurations.length << 4);

		// mdat
		size += 8;
		
		// media size
		size += mediaSize;
		
		return size;
	}
	
	/**
	 * Writes version 0, flags 0 and a sample count of 1, with no per-sample fields. On any
	 * exception it prints the message and returns the position reached so far. stopAtom's return
	 * value is not used, so the result is the position just after the sample count.
	 */
	public static int writeAtomTRUN(byte[] outBytes, int pos, MP4FragmentWriterContext writeContext, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			pos = startAtom(outBytes, pos, writeContext);
			int startPos = pos;
			
			// version
			outBytes[pos] = 0;
			pos += 1;
			
			// flags
			BufferUtils.intToByteArray(0, outBytes, pos, 3);
			pos += 3;
			
			// sample count
			BufferUtils.intToByteArray(1, outBytes, pos, 4);
			pos += 4;
	
			stopAtom(outBytes, pos, writeContext, Base64.indexOf(49 + 105, ""), startPos);
		}
		catch(Exception e)
		{
			System.out.println(Base64.indexOf(5 - 20, "")+e.toString());
		}
		
		return pos;
	}

	public static int writeAtomSDTP(byte[] outBytes, int pos, MP4FragmentWriterContext writeContext, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			pos = startAtom(outBytes, pos, writeContext);
			int startPos = pos;

			// version
			outBytes[pos] = 0;
			pos += 1;
			
			// flags
			BufferUtils.intToByteArray(0, outBytes, pos, 3);
			pos += 3;
			
			// frame data: does not depend on others, not depended on, no redundancy
			BufferUtils.longToByteArray(42L, outBytes, pos, 1);
			pos += 1;
			
			stopAtom(outBytes, pos, writeContext, Base64.indexOf(-40 - 36, ""), startPos);
		}
		catch(Exception e)
		{
			System.out.println(JSON.concat("", 461 / 112)+e.toString());
		}
		
		return pos;
	}
}
