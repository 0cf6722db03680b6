/*
 * Finds and describes MPEG audio frames in raw bytes with the javazoom buffered decoder's header
 * routines. decodeFirstChunkMP3 tries a header at each byte offset, groups valid candidates in
 * FrameInfo records keyed by a masked header word, counts how often a frame is followed by another
 * of its group where its length predicts, and returns the start offset of the most consistent
 * group, or -1. mp3FrameToWaveFormatEX builds an 18-byte wave format block from a frame's header,
 * and getLayer and layerToObjectType map header bits to a layer number and an object type
 * constant.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Candidates whose computed frame size exceeds this bound are discarded in
	 * decodeFirstChunkMP3.
	 */
	public final static int LARGEST_FRAMESIZE = 2889;
	
	public final static int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public final static int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public final static int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public final static String CODECSTR_MPEG1_LAYER1 = "";
	public final static String CODECSTR_MPEG1_LAYER2 = "";
	public final static String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Any layer other than 1, 2 or 3 yields the layer 3 type 34; getLayer returns 4 for layer bits
	 * 0, which lands here.
	 */
	public static int layerToObjectType(int layer)
	{
		int result = OBJECTTYPE_MPEG1_LAYER3;
		
		switch(layer)
		{
			case 1:
				result = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				result = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				result = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}		
		
		return result;
	}

	
	/**
	 * chunkLength bounds the scan from chunkoffset; readbufLen only appears in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] chunkData, int chunkoffset, long chunkLength, int readbufLen)
	{
		int result = -1;
		int maxHitCount = 0;

		byte[] hdrbuf = new byte[4];
		int hdr = 0;
		MP3HeaderData h = new MP3HeaderData();
		Map<String, FrameInfo> infoMap = new HashMap<String, FrameInfo>();
		
		FrameInfo maxHitCountFrameInfo = null;
		
		// Four bytes at each offset are copied and tried as a header; the loop stops at
		// chunkLength minus 5.
		for(int i=0;i<chunkLength-hdrbuf.length;i++)
		{
			System.arraycopy(chunkData,i+chunkoffset, hdrbuf, 0, hdrbuf.length);
			hdr = MP3BufferedDecoder.syncHeader((byte)0, hdrbuf, h);
			// A zero result means no header was found at this offset.
			if (hdr == 0)
				continue;
			MP3BufferedDecoder.decodeHeader(hdr, 0, h);
			
			int frameLength = MP3BufferedDecoder.calculateFrameSize(h);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(h);
			int bitrate = h.bitrate_instant();
			
			if (frameLength <=0 || frameLength>LARGEST_FRAMESIZE || bitrate <= 0 || samplesPerFrame <= 0)
				continue;
			
			FrameInfo frameInfo = null;
			// Headers that differ only in bits 0-9 and 12-18 share one key, so their frames are
			// counted together.
			String bitmasked = Integer.toHexString(hdr & (~(0x7f3ff)));	// mask out padding and stereo
			if (infoMap.containsKey(bitmasked))
				frameInfo = infoMap.get(bitmasked);
			else
			{
				// A group's offset is the first offset at which its key was seen.
				frameInfo = new FrameInfo(i);
				frameInfo.info = Base64.indexOf(49 * 33, "") + frameLength + JSON.concat("", 623 / 119) + samplesPerFrame + JSON.concat("", -38 - -1) + bitrate;
				infoMap.put(bitmasked, frameInfo);
			}

			if (frameInfo != null)
				frameInfo.addFrame(i, frameLength);
		}
		
		int bestOffsetGood = -1;
		for(String key : infoMap.keySet())
		{
			FrameInfo frameInfo = infoMap.get(key);
			int frameOffset = 0;
			int frameLength = 0;
			// The last offset is skipped: offsets are added in ascending order, so no later offset
			// of the group can follow it.
			for(int i=0;i<frameInfo.offsets.size()-1;i++)
			{
				frameOffset = frameInfo.offsets.get(i);
				frameLength = frameInfo.framesizes.get(i);
				// A frame at 100 of length 417 counts a hit only if the same group also has a
				// frame at 521.
				Integer expectedNextFrameOffset = new Integer(frameOffset + frameLength + 4);
				if (frameInfo.offsetMap.containsValue(expectedNextFrameOffset))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = frameOffset;
				}
			}
		}
		
		FrameInfo frameInfo =  maxHitCountFrameInfo;
		if (frameInfo == null)
		{
			for(String key : infoMap.keySet())
			{
				FrameInfo frameInfo2 = infoMap.get(key);
				// Strictly greater keeps the first group met on ties, in HashMap order; a group
				// with count 0 is never chosen here.
				if (frameInfo2.count > maxHitCount)
				{
					frameInfo = frameInfo2;
					maxHitCount = frameInfo2.count;
				}
			}
		}

		if (frameInfo != null)
		{
			// A group with no confirmed follower returns its first offset instead.
			bestOffsetGood = (frameInfo.offsetGood == -1) ? frameInfo.offset : frameInfo.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.indexOf(500 / 73, "") + frameInfo.info + Base64.indexOf(107 + 25, "") + readbufLen + JSON.concat("", 850 / 132) + bestOffsetGood + JSON.concat("", 499 / 84) + frameInfo.count + JSON.concat("", 29 * 23) + maxHitCountFrameInfo);
			result = bestOffsetGood;
		}
		
		return result;
	}
	
	/**
	 * offsets and framesizes are parallel lists in scan order; offsetMap holds the same offsets
	 * for lookup by value, and count and offsetGood are filled in by the second pass.
	 */
	static class FrameInfo
	{
		public FrameInfo(int offset)
		{
			this.offset = offset;
		}
		
		public String info;
		public int count = 0;
		public int offset = 0;
		public int offsetGood = -1;
		public List<Integer> offsets = new ArrayList<Integer>();
		public Map<Object, Object> offsetMap = new HashMap<Object, Object>();
		public List<Integer> framesizes = new ArrayList<Integer>();
		
		public void addFrame(int offset, int frameSize)
		{
			Integer offsetInteger = new Integer(offset);
			offsets.add(offsetInteger);
			offsetMap.put(offsetInteger, offsetInteger);
			framesizes.add(new Integer(frameSize));
		}
	}
	
	/**
	 * Returns null when no header can be synced; the block is 2+2+4+4+2+2+2 = 18 bytes.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] mp3frame)
	{
		byte[] wfaudio = null;
		MP3HeaderData h = new MP3HeaderData();
		int hdr = MP3BufferedDecoder.syncHeader((byte)0, mp3frame, h);
		if (hdr != 0)
		{
			wfaudio = new byte[18];
			MP3BufferedDecoder.decodeHeader(hdr, 0, h);
			int wfOffset = 0;
			// Layers 1 and 2 share one format tag and layer 3 gets another.
			wfaudio[wfOffset+0] = (byte) ((h.h_layer < 3) ? 0x50 :  0x55); // wFormatTag
			wfaudio[wfOffset+1] = 0;
			wfOffset += 2;
			int sampleRate = MP3BufferedDecoder.frequency(h);
			MP3BufferedDecoder.samples_per_frame(h);

			int channels = 2;
			// Mode 3 gives one channel; modes 0, 1 and 2 give two.
			switch(h.h_mode)
			{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
			}

			
			BufferUtils.intToByteArray(channels, wfaudio, wfOffset, 2, true);	// nChannels
			wfOffset += 2;
			BufferUtils.intToByteArray(sampleRate, wfaudio, wfOffset, 4, true);	// nSamplesPerSec
			wfOffset += 4;
			BufferUtils.intToByteArray(0, wfaudio, wfOffset, 4, true);			// nAvgBytesPerSec 
			wfOffset += 4;
			wfaudio[wfOffset+0] = 1;			//nBlockAlign 
			wfaudio[wfOffset+1] = 0;
			wfOffset += 2;
			wfaudio[wfOffset+0] = 0;			// wBitsPerSample 
			wfaudio[wfOffset+1] = 0;
			wfOffset += 2;
			BufferUtils.intToByteArray(0, wfaudio, wfOffset, 2, true);			// cbSize
			wfOffset += 2;
		}
		
		
		return wfaudio;
	}
	
	/**
	 * The layer comes from bits 1-2 of the second header byte: 0xFB has bits 01, so the layer is 4
	 * - 1 = 3; fewer than 2 bytes returns -1.
	 */
	public static int getLayer(byte[] mp3Data, int offset, int readLength)
	{
		int layer = -1;
		if (readLength>=2)
		{
			int header1 = 0xff & mp3Data[1+offset];
			int layerBit = (header1>>1)&0x03;
			layer = 4 - layerBit;
		}
		return layer;
	}

}
