/*
 * Walks an HTTP chunked-encoded body across successive buffers, using skipBytes to remember how
 * many data and trailing-CRLF bytes of the current chunk are still to come. processBytes first
 * passes over those pending bytes. It then reads the hex size line that ends at the next CRLF and
 * either arms a new skip, finishes on a zero-size chunk, or reports a malformed line. When a size
 * line or the final CRLF has not fully arrived, it returns NEEDDATA and restores skipBytes, so a
 * later call over the same bytes starts from the same state.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	/**
	 * Bytes still to pass over: the chunk payload plus its CRLF. Zero means the next byte starts a
	 * size line.
	 */
	public int skipBytes = 0;
	
	public RtmpChunkedInfo()
	{
		;
	}
	
	public int processBytes(ByteBuffer rtmpkt, int offset)
	{
		// Stays CONTINUE when the buffer ends exactly after skipped data or right after a size
		// line.
		int result = PROCESS_MSG_CONTINUE;
		int length = rtmpkt.limit();
		
		int oldSkipBytes = skipBytes;
		int i=offset;
		while(i<length)
		{
			if (skipBytes > 0)
			{
				int byteCount = skipBytes;
				if (byteCount > length-i)
					byteCount = length-i;
				skipBytes-=byteCount;
				i+=byteCount;
			}
			
			if (i >= length)
				break;
			
			if (skipBytes <= 0)
			{
				boolean completeChunk = false;
			
				int j=i;
				// Stops one short of the limit because a CRLF needs two bytes, so a lone trailing
				// CR leaves the line unfinished.
				while(j<length-1)
				{
					if (rtmpkt.get(j+0) == '\r' && rtmpkt.get(j+1) == '\n')
					{
						if (j>i)
						{
							byte[] chunkBA = new byte[j-i];
							for(int k=0;k<chunkBA.length;k++)
								chunkBA[k] = rtmpkt.get(i+k);
							
							int chunkSize = -1;
							String chunkStr = "";
							try
							{
								chunkStr = new String(chunkBA);
								int endPos = chunkStr.indexOf("");
								if (endPos > 0)
									chunkStr = chunkStr.substring(0, endPos);
								chunkSize = Integer.parseInt(chunkStr,16);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.indexOf(29-3, "") + chunkStr);
								result = PROCESS_MSG_PROBLEM;
								i=j+2;
								break;
							}
							
							// After the zero-size line, the next CRLF found (starting from the LF)
							// ends the body. If none has arrived yet, completeChunk stays false
							// and the call reports NEEDDATA.
							if (chunkSize == 0)
							{
								// scan on to the CRLF that ends the last chunk
								for(j=j+1;j<length-1;j++)
								{
									if (rtmpkt.get(j+0) == '\r' && rtmpkt.get(j+1) == '\n')
									{
										result = PROCESS_MSG_COMPLETE;
										i=j+2;
										completeChunk=true;
										break;
									}
								}
							}
							else if (chunkSize < 0)
							{
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.indexOf(46+2, "") + chunkStr);
								result = PROCESS_MSG_PROBLEM;
								i=j+2;
								break;
							}
							else
							{
								// Payload plus its CRLF: a size line of "1a" gives 26 + 2 = 28
								// bytes to skip.
								this. skipBytes = chunkSize+2;
								i=j+2;
								completeChunk=true;
								break;
							}
						}
						else
						{
							// A CRLF at the very start of the scan means the size line is empty.
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.indexOf(112+118, ""));
							result = PROCESS_MSG_PROBLEM;
							i=j+2;
							break;
						}
					}
					j++;
				}
				
				if (!completeChunk && result != PROCESS_MSG_PROBLEM)
				{
					result = PROCESS_MSG_NEEDDATA;
					break;
				}
				
				if (result == PROCESS_MSG_COMPLETE)
					break;
				if (result == PROCESS_MSG_PROBLEM)
					break;
			}
			
			if (i>=length)
				break;
		}
		
		if (result == PROCESS_MSG_NEEDDATA)
			skipBytes = oldSkipBytes;
		
		return result;
	}
}
