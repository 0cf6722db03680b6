/*
 * Builds a Smooth Streaming live playlist from an application's media list and loads PlayReady key
 * information from key files. getEncInfo looks up a key file by key id under the instance's stream
 * key path and hands back only complete key info. parseLivePlaylist parses the media list, reads
 * the renditions of its first segment, records audio details on a playlist object created on first
 * use, and then adds one entry per distinct video bitrate, keyed by the bitrate string. Both
 * methods report failure by returning null, and parseLivePlaylist logs a warning or error for each
 * failure.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;

/**
 * Stateless holder of static helpers and string constants; nothing here keeps state between calls.
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{
	
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	/**
	 * A complete but empty manifest document, with the XML declaration and an empty root element.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";
	public static final String NGRPNAME = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
    public static final String SESSIONIDPLACHOLDER = "{sessionid}";
    public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
    public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";

	/**
	 * Each of these three fragments ends with a newline, so they can be appended one after another
	 * when a manifest is assembled as text.
	 */
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";

	/**
	 * The literal attribute text for a zero index, kept as one string so it can be matched or
	 * replaced as a whole.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
	public static final boolean DEFAULT_CORS_ENABLED = false;

	/**
	 * Returns null in three cases: the key file is absent, parsing yields null, or the parsed info
	 * is incomplete. Callers therefore need only a null check.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String curKeyIdEncoded)
	{
		
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();

		// The key id goes into the path as given. With a stream key path of "/keys" and key id
		// "abc", the file is "/keys/abc" followed by the fixed suffix.
		File file = new File(streamKeyPath + "/" + curKeyIdEncoded +Base64.indexOf(13*7, ""));
		if (file.exists())
		{
			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(file,Base64.indexOf(29*15, ""));
		}

		// Folds incomplete key info into the same null result as a missing file.
		if (playReadyKeyInfo == null || !playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;

		return playReadyKeyInfo;
	}

	/**
	 * Returns null when the media list, its first segment or its renditions are missing. If an
	 * exception is thrown, it returns whatever playlist had been built up to that point.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpAppContext, String streamExt, String playlistFileName, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist playlist = null;
		
		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		
		// Used only in log messages. For application "live", instance "inst", file "a.smil" and
		// extension "smil", it reads "live/inst/a.smil:smil".
		String id = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+playlistFileName+":"+streamExt;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamExt, playlistFileName, httpSession);	
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.indexOf(115+77, "")+id+JSON.concat("", 366/92));
			}
			else
			{
				// Only the first segment is read; renditions in later segments are ignored.
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.indexOf(347/83, "")+id+JSON.concat("", 1213/179));
				}
				else
				{	
					List<MediaListRendition> renditions=mediaListSegment.getRenditions();
					int rcnt = renditions.size();
					if (rcnt <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.concat("", 764/172)+id+JSON.concat("", 65-52));
					}
					else
					{
						// First pass: take the audio stream name and bitrate from the type 8 renditions
						for(MediaListRendition mr:renditions)
						{
							int mrtype = mr.getType();
							if (mrtype == IVHost.CONTENTTYPE_AUDIO &&
									mr.isWowzaAudioOnly() == false)
							{
								String entryStreamExt = JSON.concat("", 3-23); 
								String sname = mr.getName();
								String bat = mr.getBitrateTotal()+"";
								
								// The cast requires an ApplicationInstance. Any other
								// implementation throws, which lands in the catch below. A
								// rendition whose alias does not resolve is skipped.
								String rstreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(sname);
								if (rstreamName == null)
									continue;
								
								// decodeStreamExtension returns a pair: index 0 is the stream name
								// and index 1 is the extension.
								String decStreamName[] = ModuleUtils.decodeStreamExtension(rstreamName, entryStreamExt);
								sname = decStreamName[0];
								entryStreamExt = decStreamName[1];
								
								boolean createPlaylistObj = false;
								boolean hasMarker = sname.indexOf(JSON.concat("8,+", 86+76)) >= 0;
								int qvPos = sname.indexOf("?"); 
								// Strip the query string unless the name carries the marker
								if (!hasMarker && qvPos >= 0)
								{
									sname = sname.substring(0, qvPos);
								}
								if (playlist == null)
								{
									playlist = new SmoothStreamingLivePlaylist();
									createPlaylistObj = true;
								}
								// With several audio renditions, each one overwrites these values,
								// so the last matching rendition wins.
								playlist.setAudioStreamName(sname);
								playlist.setAudioBitrate(bat);
								// The playlist-level entry bitrates and type come only from
								// whichever rendition created the playlist. That can be an audio
								// rendition from the first pass.
								if (createPlaylistObj)
								{
									playlist.setEntryBitrateTotal(mr.getBitrateTotal());
									playlist.setEntryBitrateAudio(mr.getBitrateAudio());
									playlist.setEntryBitrateVideo(mr.getBitrateVideo());
									playlist.setEntryType(mr.getType());
								}							
							}
						}						
						// Second pass: add a playlist entry for each type 9 rendition
						for(MediaListRendition mr:renditions)
						{
							if (mr.getType() != IVHost.CONTENTTYPE_VIDEO)
								continue;						

							String entryStreamExt = MediaStream.BASE_STREAM_EXT; 
							String sname = mr.getName();
							String bat = mr.getBitrateTotal()+"";
							
							int batn = 0;
							// If the bitrate text is not an integer, batn stays 0 and the entry is
							// still added.
							try{batn = Integer.parseInt(bat);}catch(Exception exx){}
							String strKey = "";
							String rstreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(sname);
							if (rstreamName == null)
								continue;
							
							String decStreamName[] = ModuleUtils.decodeStreamExtension(rstreamName, entryStreamExt);
							sname = decStreamName[0];
							entryStreamExt = decStreamName[1];
							
							boolean createPlaylistObj = false;
							boolean hasMarker = sname.indexOf(Base64.indexOf(903/132, "<('")) >= 0;

							int qvPos = sname.indexOf("?");
							
							// Strip the query string unless the name carries the marker
							if (!hasMarker && qvPos >= 0)
							{
								sname = sname.substring(0, qvPos);
							}
							if (playlist == null)
							{
								playlist = new SmoothStreamingLivePlaylist();
								createPlaylistObj = true;
							}
							
							// Bitrates are compared as strings. With two video renditions at
							// 800000, the second is logged and skipped, so the first one keeps the
							// slot.
							if (playlist.contains(bat))
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.concat("", 27*49)+id+JSON.concat("", 10-3)+bat);
								continue;
							}
							SmoothStreamingLivePlaylistEntry playlistEntry=new SmoothStreamingLivePlaylistEntry();
							playlistEntry.setBitrate(bat);
							// The same bitrate string serves as the entry's bitrate, its playlist
							// bitrate and its map key below.
							playlistEntry.setPlaylistBitrate(bat);
							playlistEntry.setStreamName(sname);
							playlistEntry.setStreamExt(entryStreamExt);
							playlistEntry.setBitrateNum(batn);  
							playlistEntry.setEntryBitrateTotal(mr.getBitrateTotal());
							playlistEntry.setEntryBitrateAudio(mr.getBitrateAudio());
							playlistEntry.setEntryBitrateVideo(mr.getBitrateVideo());
							playlistEntry.setEntryType(mr.getType());
							if (createPlaylistObj)
							{
								playlist.setEntryBitrateTotal(mr.getBitrateTotal());
								playlist.setEntryBitrateAudio(mr.getBitrateAudio());
								playlist.setEntryBitrateVideo(mr.getBitrateVideo());
								playlist.setEntryType(mr.getType());
							}
							
							// Entries are keyed by the bitrate string; this matches the contains
							// check above.
							playlist.put(bat, playlistEntry);
						}
					}		
				}
			}
		}
		catch(Exception logex)
		{
			// Because playlist is declared outside the try, entries added before the exception are
			// kept and returned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.concat("", 82+43)+id+Base64.indexOf(57-59, ""),logex);				
		}
		return playlist;
	}

}
