/*
 * Plays files from the application's stream storage by handing playback calls to a PlaylistPlayer
 * that runs over a Playlist; init builds both together, and they are shared until shutdown.
 * setName turns each requested name into a PlaylistNode whose file URL is the storage URL plus the
 * name and extension, and rejects names that climb out with '..' segments. The forwarding methods
 * act only while the player exists, so after shutdown they do nothing and play reports nothing
 * played.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay 	
{
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	private boolean throttled = true;
	
    public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Must run before setName; until then setName returns at once and the methods that check for
	 * the player do nothing.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
    {
    	super.init(stream, streamMap);
    	playlist = new Playlist();
    	playlistPlayer = new PlaylistPlayer(playlist, stream);
    }

    public void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
    {
    	if (playlistPlayer != null)
    		playlistPlayer.switchName(streamName, streamNameAlias, streamExt, queryStr, playStart, playLen, playReset);
    	return;
    }

    public void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

    public void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
    {
    	if (playlist == null)
    		return;
    	
    	try
    	{
	    	// Both the name and the extension are checked because both are spliced into the file
	    	// URL below; a rejected name is thrown into the catch, so nothing is queued.
	    	if (leavesBase(streamName) || leavesBase(streamExt))
	    		throw new IllegalArgumentException("Invalid stream name: " + streamName);

	    	// Reset values 1 and 3 reset the player, closing its reader, and empty the playlist
	    	// before this node is added; other values append to the current list.
	    	if (playReset == 1 || playReset == 3)
	    	{
				reset(true);
				playlist.clear();
	    	}

	    	PlaylistNode node = new PlaylistNode();
	    	node.setName(streamName);
	    	node.setPlayStart(playStart);
	    	node.setPlayLen(playLen);
	    	node.setPlayReset(playReset);
	    	node.setStreamExt(streamExt);
	    	node.setQueryStr(queryStr);
	    	String path = super.parent.getStreams().getAppInstance().getStreamStoragePath();
	    	String urlStr = URLUtils.pathToFileURL(path);

	    	// No separator is added here, so for name clip and extension .mp4 the URL is the
	    	// storage URL followed directly by clip.mp4.
	    	urlStr += "" + streamName + "" + node.getStreamExt();
	    	URL fileUrl = new URL(urlStr);
	    	node.setURL(fileUrl);

	    	// The player is started only for the first node, and before that node is added; later
	    	// nodes are just appended.
	    	if (playlist.size() == 0)
	    		playlistPlayer.playStart();
			playlist.add(node);
    	}
    	catch(Exception e)
    	{
    		// Errors are logged, not thrown; if a reset already ran, the playlist stays empty.
    		WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(JSON.concat("", 39 * 31), e);
    	}
    }
    
    /**
     * True when any '/'-separated part equals '..' after %2f and %5c become '/', backslashes
     * become '/', %2e becomes '.' and spaces are trimmed; a/%2E%2E/b and ..\x give true, while ...
     * and a..b give false, and null gives false.
     */
    private static boolean leavesBase(String relPath)
    {
    	if (relPath == null)
    		return false;
    	String normalized = relPath.replaceAll("(?i)%2f", "/").replaceAll("(?i)%5c", "/").replace('\\', '/');
    	for (String part : normalized.split("/"))
    	{
    		if (part.replaceAll("(?i)%2e", ".").trim().equals(".."))
    			return true;
    	}
    	return false;
    }

    public void seek(int location)
    {
    	if (playlistPlayer != null)
    		playlistPlayer.seek(location);
    }

    public void pause(int pause, long location)
    {
    	if (playlistPlayer != null)
    		playlistPlayer.pause(pause, location);
    }

    public void pauseRaw(int pause, long location)
    {
    	if (playlistPlayer != null)
    		playlistPlayer.pauseRaw(pause, location);
    }

    /**
     * Returns 0 without calling the player when the parent stream is closed or after shutdown.
     */
    public int play(OutputStream outStream, AMFObj playIdObj, AMFObj response, AMFObj amfVersionVal, long[] playBackRange)
    {
		if (!super.parent.isOpen())
			return 0;

    	if (playlistPlayer != null)
    		return playlistPlayer.play(super.parent, outStream, playIdObj, response, amfVersionVal, playBackRange);
    	return 0;
    }

    public boolean play()
    {
		if (!super.parent.isOpen())
			return false;

    	return (playlistPlayer != null);
    }

    public void setBufferTime(int ms)
    {
    	super.setBufferTime(ms);
    	if (playlistPlayer != null)
    		playlistPlayer.setBufferTime(ms);
	}

    public void resetNoLookup()
    {
    	reset(true);
    }

    public void reset(boolean closeReader)
	{
    	if (playlistPlayer != null)
    		playlistPlayer.reset(closeReader);
	}

    /**
     * The player is shut down before the playlist is cleared, and both are nulled; a second call
     * does nothing, as each step checks for null.
     */
    public void shutdown()
    {
    	if (playlistPlayer != null)
    		playlistPlayer.shutdown();
    	playlistPlayer = null;
    	
    	if (playlist != null)
    		playlist.clear();
    	playlist = null;
    }

    public void close()
    {
    }
    
    public void interruptPlay()
    {
    	if (playlistPlayer != null)
    		playlistPlayer.interruptPlay();
    }
    
    public void startPlay()
    {
    	if (playlistPlayer != null)
    		playlistPlayer.startPlay();
    }

    public void switchPlay()
    {
    	if (playlistPlayer != null)
    		playlistPlayer.switchPlay();
    }

    public boolean isThrottled() 
    {
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
    	if (playlistPlayer != null)
    		playlistPlayer.updateLoggingValues();
	}

    public double length()
    {
    	double duration = 0;
    	if (playlistPlayer != null)
    		duration = playlistPlayer.length();
    	return duration;
    }

    public long size()
    {
    	long size = 0;
    	if (playlistPlayer != null)
    		size = playlistPlayer.size();
    	return size;
    }
    
    
}
