/*
 * Gathers the audio, video and data packets that a reader wants read ahead, then loads their bytes
 * from the file into one shared buffer. Callers first call addPacket for each packet and set the
 * file stream and trigger, then run the request (often on another thread) and call waitForComplete
 * before using the packets. run merges the three lists by file offset, packs the packets back to
 * back in the buffer in that order, and reads runs of adjacent bytes with one seek each.
 * getReadAheadPacket then finds a packet by type and composition.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Step by which each per-type packet array grows.
	 */
	public final static int BLOCKSIZE = 100;
	
    /**
     * Audio packets indexed by composition minus audioBase; audioBase is the composition of the
     * first audio packet added and audioCount is how many have been added. The video and data
     * fields below follow the same scheme.
     */
    H264ReadAheadPacket[] audioPackets = null;
    long audioBase = 0L;
    int audioCount = 0;
    H264ReadAheadPacket[] videoPackets = null;
    long videoBase = 0L;
    int videoCount = 0;
    
    H264ReadAheadPacket[] dataPackets = null;
    long dataBase = 0L;
    int dataCount = 0;
	
	/**
	 * Kept across clear() and reused by later runs; it is reallocated only when the packets need
	 * more bytes than it holds.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Compared with each packet's offset in the buffer, so it is measured in buffer bytes, not
	 * file bytes.
	 */
	private long readAheadTrigger = 0L;
	private H264CursorPosition cursorPosition = null;
    
    private QTAtomtrak dataTrack = null; 
    private IQTDataDataToAMF dataDataToAMFHandler = null; 

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	public void clear()
	{
		// Resets counts and bases but keeps the packet arrays and the buffer, so a reused request
		// overwrites old slots instead of reallocating.
		audioBase = 0L;
		audioCount = 0;
		videoBase = 0L;
		videoCount = 0;
        dataBase = 0L;
        dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0L;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition _cursorPosition)
	{
		cursorPosition = _cursorPosition;	
	}
		
	/**
	 * Stores a packet by type: 8 is audio, 9 is video, anything else is data.
	 */
	public void addPacket(int _type,long _composition,long _sample,long _size,long _foffset)
	{
		// The slot is composition minus the first composition of that type, so packets are
		// expected to arrive with consecutive compositions: bases 500 and compositions 500, 501,
		// 502 fill slots 0, 1, 2.
		H264ReadAheadPacket _packet = new H264ReadAheadPacket(_type,_composition,_sample,_size,_foffset);
		if (_type == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (audioCount == 0)
				audioBase = _composition;
			
			int inx = (int)(_composition - audioBase); 
			// Growth adds one block of BLOCKSIZE slots, copying the existing entries across.
			if (inx >= audioPackets.length)
			{
				H264ReadAheadPacket[] _temp = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, _temp, 0, audioPackets.length);
				audioPackets = _temp;
			}
			
			audioPackets[inx] = _packet;
			audioCount++;
		}
		else if (_type == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (videoCount == 0)
				videoBase = _composition;
			
			int inx = (int)(_composition - videoBase); 
			if (inx >= videoPackets.length)
			{
				H264ReadAheadPacket[] _temp = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, _temp, 0, videoPackets.length);
				videoPackets = _temp;
			}
			
			videoPackets[inx] = _packet;
			videoCount++;
		}
		else
		{
            if (dataPackets == null)
                dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
            
            if (dataCount == 0)
                dataBase = _composition;
            
            int inx = (int)(_composition - dataBase); 
            if (inx >= dataPackets.length)
            {
                H264ReadAheadPacket[] _temp = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
                System.arraycopy(dataPackets, 0, _temp, 0, dataPackets.length);
                dataPackets = _temp;
            }
            
            dataPackets[inx] = _packet;
            dataCount++;
		}
	}
		
	public void setReadAheadTrigger(long _readAheadTrigger)
	{
		readAheadTrigger = _readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader _fileStream)
	{
		fileStream = _fileStream;
	}

	/**
	 * @return the buffer
	 */
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public H264ReadAheadPacket getReadAheadPacket(int _type,long _composition)
	{
		if (_type == 8)
		{
			int inx = (int)(_composition - audioBase);
			// The slot must lie below the count, so only packets added densely from the base are
			// found; anything else returns null.
			if (inx < 0 || inx >= audioCount)
				return null;

			return audioPackets[inx];
		}
		else if (_type == 9)
		{
			int inx = (int)(_composition - videoBase);
			if (inx < 0 || inx >= videoCount)
				return null;

			return videoPackets[inx];
		}
		else
		{
			int inx = (int)(_composition - dataBase);
			if (inx < 0 || inx >= dataCount)
				return null;
			
			H264ReadAheadPacket outputPacket = dataPackets[inx];
			
			// When a converter is set, the raw data bytes are turned into AMF; on a non-null
			// result a clone carries the new buffer at offset 0 with the AMF length, and the
			// fields are set on the clone rather than on the stored packet.
			if(dataDataToAMFHandler != null)
			{
                byte[] amfData = dataDataToAMFHandler.dataDataToAMF(_composition, dataTrack, dataPackets[inx].getBuffer(), dataPackets[inx].getBufferOffet(), (int)dataPackets[inx].getSize());
                if(amfData != null)
                {
                	outputPacket = outputPacket.clone();
                	outputPacket.buffer = amfData;
                	outputPacket.boffset = 0;
                	outputPacket.size = amfData.length;
                }
			}
			return outputPacket;
		}
	}
	
	public void waitForComplete()
	{
		// Returns at once if run has finished; otherwise the second check under the lock covers a
		// run that finished meanwhile, and wait blocks until run calls notify.
		if (complete)
			return;
		
		synchronized (this)
		{
			if (complete)
				return;
			
			try
			{
				this.wait();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(JSON.concat("", 418 / 64), e);				
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// Holding the monitor for the whole read makes a caller of waitForComplete block on entry
		// until complete is set.
		synchronized(this)
		{			
			int idx = 0;
			int audioIdx = 0;
			int videoIdx = 0;
            int dataIdx = 0;
			
			// Each per-type list must already be in file-offset order for this two-way-at-a-time
			// merge to produce a sorted result; an exhausted list reports Long.MAX_VALUE so it is
			// never picked. On equal offsets audio wins over video, and video over data.
			H264ReadAheadPacket[] sortedPackets = new H264ReadAheadPacket[audioCount + videoCount + dataCount];
			
			long nextVideo = 0;
			long nextAudio = 0;
            long nextData = 0;
			long size = 0;
			
			// merge the three packet lists ordered by file offset
			do
			{
				nextVideo = videoIdx < videoCount ? videoPackets[videoIdx].foffset : Long.MAX_VALUE;
				nextAudio = audioIdx < audioCount ? audioPackets[audioIdx].foffset : Long.MAX_VALUE;
                nextData = dataIdx < dataCount ? dataPackets[dataIdx].foffset : Long.MAX_VALUE;
				
				if (nextAudio <= nextVideo && nextAudio <= nextData)
				{
					sortedPackets[idx] = audioPackets[audioIdx];
					audioIdx++;
				}
				else if (nextVideo <= nextAudio && nextVideo <= nextData)
				{
					sortedPackets[idx] = videoPackets[videoIdx];
					videoIdx++;
				}
                else
                {
                    sortedPackets[idx] = dataPackets[dataIdx];
                    dataIdx++;
                }
				
				size += sortedPackets[idx].size;
				
				idx++;
			}
			while (idx < sortedPackets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// The size counts every packet, including ones with negative file offsets that are
			// skipped below.
			if (buffer == null)
				buffer = new byte[(int)size];
			
			if (buffer.length < size)
				buffer = new byte[(int)size];

			// Describes the pending run of adjacent file bytes and where in the buffer it goes.
			class LastBlock
			{
				long fileOffset = -1;
				long length = 0;
				int bufferOffset = 0;
				int type = 0;
				long sample = -1;
				
				@Override
				public String toString()
				{
					return String.format(JSON.concat("", 17 - 27),sample,type,length,fileOffset,bufferOffset);
				}
			}
			
			LastBlock lastBlock = null;
			int bufferOffset = 0;
			// contiguous packets are collected into one block and read with a single seek
			for(idx=0;idx<sortedPackets.length;idx++)
			{
				H264ReadAheadPacket readAheadPacket  = sortedPackets[idx];
				// A negative file offset means the packet has nothing to read; it gets no buffer,
				// buffer offset or trigger flag.
				if (readAheadPacket.foffset < 0)
					continue;
				
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.fileOffset = readAheadPacket.foffset;
					lastBlock.length = readAheadPacket.size;
					lastBlock.bufferOffset = 0;
					lastBlock.type = readAheadPacket.type;
					lastBlock.sample = readAheadPacket.sample;
				}
				else if (readAheadPacket.foffset == lastBlock.fileOffset + lastBlock.length)
				{
					lastBlock.length += readAheadPacket.size;
				}
				else
				{
					try
					{
						// Locking the shared reader keeps this seek and read paired while other
						// threads use the same stream.
						synchronized(fileStream)
						{
							fileStream.seek(lastBlock.fileOffset);
							fileStream.read(buffer,lastBlock.bufferOffset,(int)lastBlock.length);
						}
					}
					catch (Exception e)
					{
						logger.error(Base64.indexOf(28 - 33, ""), e);
					}

					lastBlock.fileOffset = readAheadPacket.foffset;
					// The next block starts right after the previous one in the buffer, matching
					// bufferOffset, which also advances by packet sizes.
					lastBlock.bufferOffset += lastBlock.length;
					lastBlock.length = readAheadPacket.size;
					
				}
				
				try
				{
					readAheadPacket.boffset = bufferOffset;
					readAheadPacket.isAfterTrigger = bufferOffset >= readAheadTrigger;
					readAheadPacket.buffer = buffer;
					
					bufferOffset += readAheadPacket.size;
				}
				catch (Exception e)
				{
					logger.error(Base64.indexOf(17 * 35, ""), e);
				}
			}

			try
			{
				// Flushes the final pending block, which the loop never reads since no later
				// packet breaks it.
				if (lastBlock != null)
				{
					fileStream.seek(lastBlock.fileOffset);
					fileStream.read(buffer,lastBlock.bufferOffset,(int)lastBlock.length);
				}
			}
			catch (Exception e)
			{
				logger.error(Base64.indexOf(19 * 25, ""), e);
			}
			
			// Set before notify so a woken waiter, or one arriving later, sees the work as
			// finished.
			complete = true;
			try
			{
				this.notify();
			}
			catch (Exception e)
			{
				logger.error(Base64.indexOf(66 + 112, ""), e);				
			}
		}
	}

	/**
	 * @return the dataTrack
	 */
	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	/**
	 * @param dataTrack the dataTrack to set
	 */
	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}
	
	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return this.dataDataToAMFHandler;
	}
	
	public void setDataDataToAMFHandler(IQTDataDataToAMF handler)
	{
		this.dataDataToAMFHandler = handler;
	}
}
