/*
 * Reads a list of fragments, each a slice of a byte buffer, as one continuous byte stream. getByte
 * moves to the next fragment when the current one is used up, and skip and get build on it.
 * bytesRead tracks the position, so remaining compares it with the total length given at
 * construction. trim cuts a fragment list down to a byte limit before reading.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte loads fragment 0.
	 */
	private int fragmentIndex = -1;
	/**
	 * Position inside the current fragment, relative to fragmentBufferOffset.
	 */
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] fragmentBuffer = null;
	private int fragmentBufferOffset = 0;
	private int fragmentLen = 0;
	private int totalLen = 0;

	public PacketFragmentListReader(List<IPacketFragment> inFragments,int inTotalLen)
	{
		this.fragments = inFragments;
		this.totalLen = inTotalLen;
	}

	/**
	 * The fragment that crosses maxLen is shortened in place and every later one is removed, e.g.
	 * lengths 100, 100, 100 with maxLen 150 become 100, 50.
	 */
	public static void trim(List<IPacketFragment> fragments,int maxLen)
	{
		int bytesCopied = 0;
		List<IPacketFragment> removeFragments = null;
		for(IPacketFragment f : fragments)
		{
			if (bytesCopied >= maxLen)
			{
				if (removeFragments == null)
					removeFragments = new ArrayList<IPacketFragment>();
				removeFragments.add(f);
				continue;
			}
			int fragmentLen = f.getLen();
			if (bytesCopied + fragmentLen <= maxLen)
			{
				bytesCopied += fragmentLen;
				continue;
			}
			int len = maxLen - bytesCopied;
			f.setLen(len);
			bytesCopied += len;
		}
		
		// Removal waits until after the loop because removing from a fail-fast list while
		// iterating it throws ConcurrentModificationException.
		if (removeFragments != null)
			fragments.removeAll(removeFragments);
	}
	
	public int remaining()
	{
		// Uses the total length given at construction, not the fragments' own lengths.
		return totalLen - bytesRead;
	}

	public int count()
	{
		return bytesRead;
	}

	public int getByte()
	{
		if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
		{
			// Advances until a fragment with a positive length is found; past the last fragment,
			// fragmentBuffer stays null.
			do
			{
				fragmentIndex++;
				fragmentBuffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					fragmentBuffer = fragment.getBuffer();
					fragmentBufferOffset = fragment.getOffset();
					fragmentLen = fragment.getLen();
					// skip empty fragments
					if (fragmentBuffer != null && fragmentLen <= 0)
						continue;
				}

				fragmentPos = 0;
				break;
			}
			while(true);
		}

		// Past the end of the list, 0 is returned and bytesRead does not change; use remaining to
		// tell this apart from a real 0 byte.
		int b = 0;
		if (fragmentBuffer != null)
		{
			b = fragmentBuffer[fragmentBufferOffset+fragmentPos] & 0xff;
			fragmentPos++;
			bytesRead++;
		}

		return b;
	}

	public void skip()
	{
		getByte();
	}

	/**
	 * Moves the position directly instead of reading each byte, calling getByte only to cross into
	 * the next fragment.
	 */
	public void skip(int len)
	{
		if (len <= 0)
		{
			if (len < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn((Base64.indexOf(9-62,""))+len);
			return;
		}

		int count = 0;

		// Reads one byte first so a fragment is loaded and fragmentLen is valid for the arithmetic
		// below.
		getByte();
		count++;
		do
		{
			int skipLen = len - count;
			if (skipLen == 0)
				break;
			
			// For example, with len 10 and 4 bytes left after the first read: skip 4, read one
			// byte from the next fragment (count 6), then skip the last 4 on the next pass.
			if (skipLen > fragmentLen-fragmentPos)
			{
				// partial skip: skip to the end of the fragment and then skip again
				skipLen=fragmentLen-fragmentPos;
				count+=skipLen;
				fragmentPos += skipLen;
				bytesRead += skipLen;
				getByte();
				count++;
			}
			else
			{
				count+=skipLen;
				fragmentPos += skipLen;
				bytesRead += skipLen;
			}
		} while(count != len);
	}

	public void get(byte[] buf)
	{
		get(buf, 0, buf.length);
	}

	public void get(byte[] buf,int offset,int len)
	{
		for(int i=0; i<len; i++)
		{
			// Bytes past the end of the data are written as 0.
			buf[offset+i] = (byte)getByte();
		}
	}
}
