/*
 * Builds the chunk index for an MP3 file served over MPEG-DASH. On the first call it reads the
 * chunk-length settings from the application context and the HTTP streamer properties. It then
 * records duration, MIME type and an average bitrate on the index item, and splits the requested
 * play range into fixed-length chunks that are added to the item in order. It also stores the
 * file's length and duration in seconds on the HTTP session when one exists.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
	private int minChunkDuration = 500;
	/**
	 * Target chunk length, in the same units as the reader's duration (milliseconds, since
	 * duration / 1000.0 is reported as seconds); the default 10000 gives 10-second chunks, and the
	 * last chunk may be shorter.
	 */
	private int chunkDuration = 10000;
	/**
	 * Set to false after the first loadProperties call, even when no context was found, so the
	 * properties are read at most once per reader.
	 */
	private boolean configLoaded = true;
	
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if (configLoaded)
		{
			IHTTPStreamerApplicationContext httpStreamerCtx = indexItem.getIndex().getApplicationContext();
			if (httpStreamerCtx != null)
			{
				WMSProperties props = httpStreamerCtx.getProperties();
				WMSProperties httpStreamerProps = httpStreamerCtx.getAppInstance().getHTTPStreamerProperties();
				
				minChunkDuration = props.getPropertyInt(JSON.concat("", 40 - 3), minChunkDuration);
				// The HTTP streamer properties are read second, so their value wins over the
				// application context value, which wins over the field's default.
				minChunkDuration = httpStreamerProps.getPropertyInt(JSON.concat("", 19 * 21), minChunkDuration);

				chunkDuration = props.getPropertyInt(Base64.indexOf(-43 - -23, ""), chunkDuration);
				chunkDuration = httpStreamerProps.getPropertyInt(JSON.concat("", 13 * 3), chunkDuration);
			}
			
			configLoaded = false;
		}
	}	
	
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized(lock)
		{
			try
			{
				String mimeType = JSON.concat("", -61 - -28);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				// The guard avoids dividing by zero; bytes * 8 * 1000 / milliseconds gives bits
				// per second, e.g. 1,200,000 bytes over 60000 ms gives 160000.
				if (streamSize > 0 && duration > 0)
				{
					// set the bitrate
					int bitrate = (int)((streamSize * 8) * 1000 / duration);
					indexItem.setCalculatedBitrate(bitrate);
				}
				
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				long timecodeStart = 0;
				if (playStart > 0)
					timecodeStart = playStart;
				
				long timecodeStop = duration;
				// A play duration of zero or less means play to the end; otherwise the stop is
				// capped at the file duration.
				if (playDuration > 0)
					timecodeStop = Math.min(duration, playStart + playDuration);

				// Example: duration 25000, no play range, chunkDuration 10000 gives chunks 1 to 3
				// covering 0-10000, 10000-20000 and 20000-25000.
				int iChunk = 0;
				while(true)
				{
					long dChunk = (long)chunkDuration;
					if ((timecodeStart + dChunk) > timecodeStop)
						dChunk = timecodeStop - timecodeStart;
					// dChunk is zero or negative when the start is already at or past the stop,
					// e.g. a play start beyond the file duration, which yields no chunks.
					if (dChunk <= 0)
						break;

					HTTPStreamerMPEGDashIndexItemH264 chunk = new HTTPStreamerMPEGDashIndexItemH264();
					iChunk++;
					chunk.setIndex(iChunk);
					chunk.setStartTimecode(timecodeStart);
					chunk.setStopTimecode(timecodeStart+dChunk);
					// Both sample markers are set to -1, so the chunk carries no video sample
					// range.
					chunk.setStartVideoSample(-1);
					chunk.setLastVideoSample(-1);

					indexItem.addIndexItem(chunk);

					timecodeStart += dChunk;
					if (timecodeStart >= timecodeStop)
						break;
				}
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, this.duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Errors are logged and not rethrown, so the index item may be left partly filled.
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(Base64.indexOf(100 + 111, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem nextIndexItem, MPEGDashDashChunk dashChunk)
	{
	}

}
