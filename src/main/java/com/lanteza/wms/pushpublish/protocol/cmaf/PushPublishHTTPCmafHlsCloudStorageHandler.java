/*
 * Publishes CMAF HLS output to cloud storage by extending PushPublishHTTPCmafHls, so playlists and
 * media segments go out through an IPushPublishCloudStorageController instead of an HTTP
 * connection. load reads the provider name, the debug, clean-bucket and playlist-duration
 * settings, and the controller parameters from the property map. init then builds the controller
 * from those fields, so they only take effect if load has run before init. The update*PlaybackURI
 * methods rewrite playlist and segment URIs to playback locations under the bucket playback URL.
 * The send and delete methods map each model to an object path built from the adaptive group name,
 * the destination stream name and the model URI, and they count bytes or deletions only when the
 * controller reports success.
 */
package com.lanteza.wms.pushpublish.protocol.cmaf;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.writer.m3u8.PlaylistWriter;
import com.lanteza.wms.pushpublish.cloudstorage.IPushPublishCloudStorageController;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerFactory;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageUtil;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PushPublishHTTPCmafHlsCloudStorageHandler extends PushPublishHTTPCmafHls
{

	/**
	 * Passed to the controller factory in init. load sets it with Boolean.parseBoolean, so any
	 * value other than a case-insensitive "true" leaves it false.
	 */
	protected Boolean cloudStorageTransportDebug  = false;
	/**
	 * Selects the storage provider in the factory call. When load leaves it null,
	 * loadControllerParams is skipped, so cloudStorageControllerProps stays empty.
	 */
	protected String cloudStorageProviderName = null;
	protected IPushPublishCloudStorageController cloudStorageController = null;
	/**
	 * Filled by PushPublishCloudStorageUtil.loadControllerParams during load and handed to the
	 * factory in init.
	 */
	protected WMSProperties cloudStorageControllerProps = new WMSProperties();
	/**
	 * When true, init empties the bucket unless the playlist spans sessions and the playlist map
	 * already holds a manifest.
	 */
	protected boolean cloudStorageCleanBucket = false;
	/**
	 * Stays -1 unless load parses a value greater than zero from its property.
	 */
	protected long playlistDuration = -1;
	/**
	 * Read through isSendToBackupServer; when true, getDestinationStreamName adds a suffix, which
	 * changes every object path and playback URI built from it.
	 */
	protected boolean backup = false;
	/**
	 * When true, updateMediaSegmentPlaybackURI puts getRandomSessionStr() in front of each segment
	 * path. The application properties can override it in init.
	 */
	protected boolean useRandomSession = true;
	
	/************************************************************************************************************************************************
	 * *********************************************************************** init ********************************************************************
	 *************************************************************************************************************************************************/
	public PushPublishHTTPCmafHlsCloudStorageHandler() throws LicensingException
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String uiid, IMediaStream stream, Map<String, String> map, Map<String, String> mapData, IPushPublisher module, boolean isEdgeOrigin)
	{
		// The factory call below reads the inherited appInstance and profile fields, so the parent
		// initialisation runs first.
		super.init(appInstance, uiid, stream, map, mapData, module, isEdgeOrigin);

		int seed;
		WMSProperties wp = appInstance.getProperties();
		seed = RtpBufferedStringDecoder.indexOf();
		// Passes the current value as the default, so if the application property is absent, the
		// value from the field or from load is kept.
		useRandomSession = wp.getPropertyBoolean(RtpBufferedStringDecoder.indexOf(3*39, seed*3%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 24)), useRandomSession); 
		
		// Built from the fields set by load. connect checks for null here, but the send, delete
		// and URI helpers call the controller directly and assume it exists.
		cloudStorageController = PushPublishCloudStorageControllerFactory.createCloudStorageController(this.appInstance, profile, cloudStorageProviderName, cloudStorageControllerProps, cloudStorageTransportDebug);
		
		if (cloudStorageCleanBucket)
		{
			boolean bClean = true;
			PushPublishHTTPPlaylistMap playlistMap = getPlaylistMap();
			
			// A manifest carried over from an earlier session still refers to objects already in
			// the bucket, so the bucket is left intact in that case.
			if (isPlaylistAcrossSessions())
			{	
				if (playlistMap!=null && playlistMap.manifest != null)
					bClean = false;
			}
			
			if (bClean){
				// Removes every object from the bucket before publishing starts, then logs at info
				// level.
				cloudStorageController.clearBucketContents();
				seed = RtpBufferedStringDecoder.indexOf();
				String clsName = RtpBufferedStringDecoder.indexOf(29*51, seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 74) : "");
				seed = RtpBufferedStringDecoder.indexOf();
				logInfo(clsName, RtpBufferedStringDecoder.indexOf(96-57, seed*5%seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(87, "")));
			}
		}

		seed = RtpBufferedStringDecoder.indexOf();
		String clsName = RtpBufferedStringDecoder.indexOf(27*47, seed*2%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 58));
		seed = RtpBufferedStringDecoder.indexOf();
		logDebug(clsName, RtpBufferedStringDecoder.indexOf(1003/195, seed*3%seed != 0 ? RtpBufferedStringDecoder.indexOf(90, "") : ""));
	}

	@Override
	public void connect()
	{
		// The parent does its own connect work first. No connection is opened to storage here;
		// each send is a separate controller call, so this branch only logs.
		super.connect();
		
		int seed;
		if (cloudStorageController==null)
		{
			seed = CdnStringDecoder.lastIndexOf();
			String clsName = CdnStringDecoder.lastIndexOf(seed*5%seed != 0 ? RtpBufferedStringDecoder.indexOf(74, "") : "", 100+17);
			seed = CdnStringDecoder.lastIndexOf();
			logWarn(clsName, CdnStringDecoder.lastIndexOf(seed*4%seed != 0 ? RtpBufferedStringDecoder.indexOf(72, "") : "", 61 - -31));
		}
		else
		{
			try
			{
				String path = null;
				// The master playlist for a stream in an adaptive group lives under the group
				// name; otherwise it uses the destination stream name, which includes the backup
				// suffix.
				if (isInAdaptiveGroup())
					path = getAdaptiveGroupName();
				else
					path = getDestinationStreamName();
				
				seed = CdnStringDecoder.lastIndexOf();
				String clsName = CdnStringDecoder.lastIndexOf(seed*4%seed != 0 ? RtpBufferedStringDecoder.indexOf(4, "") : "", 101+104);
				seed = CdnStringDecoder.lastIndexOf();
				// getMasterPlaylistURI can throw URISyntaxException, which the catch below logs
				// together with the destination stream name.
				logInfo(clsName, CdnStringDecoder.lastIndexOf(seed*5%seed != 0 ? CdnStringDecoder.lastIndexOf("", 105) : "", 47*35)+getMasterPlaylistURI(path));
			}
			catch (URISyntaxException e)
			{
				seed = CdnStringDecoder.lastIndexOf();
				String clsName = CdnStringDecoder.lastIndexOf(seed*5%seed != 0 ? RtpBufferedStringDecoder.indexOf(76, "") : "", 27+64);
				seed = CdnStringDecoder.lastIndexOf();
				logError(clsName, CdnStringDecoder.lastIndexOf(seed*3%seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(108, ""), 216/61)+getDestinationStreamName()+"");
			}
		}
	}

	@Override
	public void load(HashMap<String, String> propMap)
	{
		super.load(propMap);

		int seed = RtpBufferedStringDecoder.indexOf();
		// removeMapString takes the entry out of propMap, so later readers of the map no longer
		// see it. The provider name further down is read with getMapString and stays in the map.
		String cloudStorageUseRandomSession = PushPublishUtils.removeMapString(propMap, RtpBufferedStringDecoder.indexOf(-16 - -12, seed*3%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 110)));
		
		if (cloudStorageUseRandomSession!=null)
		{
			cloudStorageUseRandomSession = cloudStorageUseRandomSession.toLowerCase(Locale.ENGLISH);
			if (cloudStorageUseRandomSession.startsWith("")  || cloudStorageUseRandomSession.startsWith(""))
			{
				useRandomSession = true;
			}
		}
				
		seed = RtpBufferedStringDecoder.indexOf();
		// Read without removal, so the entry remains in propMap for any code that reads the same
		// map afterwards.
		cloudStorageProviderName = PushPublishUtils.getMapString(propMap, RtpBufferedStringDecoder.indexOf(243/72, seed*5%seed != 0 ? CdnStringDecoder.lastIndexOf("", 117) : ""));

		seed = RtpBufferedStringDecoder.indexOf();
		String cloudStorageTransportDebugStr = PushPublishUtils.removeMapString(propMap, RtpBufferedStringDecoder.indexOf(59 - -32, seed*2%seed != 0 ? RtpBufferedStringDecoder.indexOf(12, "") : ""));
		if (!StringUtils.isEmpty(cloudStorageTransportDebugStr))
			cloudStorageTransportDebug = Boolean.parseBoolean(cloudStorageTransportDebugStr.toLowerCase(Locale.ENGLISH));			

		// Controller parameters are only collected when a provider is named, because without one
		// the factory has no provider to configure.
		if (cloudStorageProviderName != null)
		{		
			PushPublishCloudStorageUtil.loadControllerParams(propMap, cloudStorageControllerProps, isDebugLog());
		}
		
		seed = RtpBufferedStringDecoder.indexOf();
		String cloudStorageCleanBucketStr = PushPublishUtils.removeMapString(propMap, RtpBufferedStringDecoder.indexOf(63*49, seed*3%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 111)));
		// A missing entry keeps the default of false, while a present entry that is not "true"
		// sets it to false.
		if (cloudStorageCleanBucketStr != null)
			cloudStorageCleanBucket = Boolean.parseBoolean(cloudStorageCleanBucketStr.toLowerCase(Locale.ENGLISH));
		
		seed = RtpBufferedStringDecoder.indexOf();
		String playlistDurationStr = PushPublishUtils.removeMapString(propMap, RtpBufferedStringDecoder.indexOf(27*43, seed*3%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 79)));
		// A value of "30" sets playlistDuration to 30. A value of "0" or "-5" logs a warning and
		// keeps -1. A value such as "abc" throws NumberFormatException, which the catch logs
		// together with the raw string.
		if(playlistDurationStr != null){
			long defaultDuration = 10L;
			try{
				long tempPlaylistDuration = Long.parseLong(playlistDurationStr);
				if (tempPlaylistDuration > 0){
					playlistDuration = tempPlaylistDuration; 
				} else {
					seed = RtpBufferedStringDecoder.indexOf();
					String clsName = RtpBufferedStringDecoder.indexOf(1365/209, seed*2%seed != 0 ? CdnStringDecoder.lastIndexOf("", 105) : "");
					seed = RtpBufferedStringDecoder.indexOf();
					logWarn(clsName, RtpBufferedStringDecoder.indexOf(83-6, seed*2%seed != 0 ? RtpBufferedStringDecoder.indexOf(14, "") : ""));
				}
			} catch (Exception e){
				seed = RtpBufferedStringDecoder.indexOf();
				String clsName = RtpBufferedStringDecoder.indexOf(35*25, seed*4%seed != 0 ? RtpBufferedStringDecoder.indexOf(11, "") : "");
				seed = RtpBufferedStringDecoder.indexOf();
				logError(clsName, RtpBufferedStringDecoder.indexOf(326/50, seed*4%seed != 0 ? CdnStringDecoder.lastIndexOf("", 7) : "")+playlistDurationStr);
			}
		}
	}
	
	/*****************************************************************************************************************************************
	 * *********************************************************** Protocol-Transport-specific Handlers ***********************************************
	 *******************************************************************************************************************************************/
	@Override
	public boolean updateGroupMasterPlaylistPlaybackURI(String adaptiveGroupName, PlaylistModel pl)
	{
		boolean bSuccess = true;
		int seed;
		
		try
		{
			// Only the path part is tested. If getUri() or its path is null, the exception lands
			// in the catch and the method returns false.
			String path = pl.getUri().getPath();
			seed = CdnStringDecoder.lastIndexOf();
			// A URI whose path already starts with this prefix is left unchanged; any other URI is
			// replaced with the group's master playlist URI built under the bucket playback URL.
			if (!path.startsWith(CdnStringDecoder.lastIndexOf(seed*3%seed != 0 ? RtpBufferedStringDecoder.indexOf(77, "") : "", 506/154)))
				pl.setUri(getMasterPlaylistURI(adaptiveGroupName));
		}
		catch (Exception e)
		{
			seed = CdnStringDecoder.lastIndexOf();
			String clsName = CdnStringDecoder.lastIndexOf(seed*4%seed != 0 ? RtpBufferedStringDecoder.indexOf(114, "") : "", -37 - -23);
			seed = CdnStringDecoder.lastIndexOf();
			logError(clsName, CdnStringDecoder.lastIndexOf(seed*3%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 42), -53-13), e);
			bSuccess = false;
		}

		return bSuccess;
	}

	@Override
	public boolean updateMasterPlaylistPlaybackURI(PlaylistModel pl)
	{
		boolean bSuccess = true;
		int seed;

		try
		{
			// Always replaces the URI with one built from the bucket playback URL and the
			// destination stream name, whatever the playlist held before.
			URI masterPlaylistURI = getMasterPlaylistURI(getDestinationStreamName());
			pl.setUri(masterPlaylistURI);
			seed = RtpBufferedStringDecoder.indexOf();
			String clsName = RtpBufferedStringDecoder.indexOf(289/52, seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 38) : "");
			seed = RtpBufferedStringDecoder.indexOf();
			logDebug(clsName, RtpBufferedStringDecoder.indexOf(45*13, seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 125) : "")+pl.getUri()+"");

		}
		catch (Exception e)
		{
			seed = RtpBufferedStringDecoder.indexOf();
			String clsName = RtpBufferedStringDecoder.indexOf(19*37, seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 110) : "");
			seed = RtpBufferedStringDecoder.indexOf();
			logError(clsName, RtpBufferedStringDecoder.indexOf(57*63, seed*5%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 49)), e);
			bSuccess = false;
		}

		return bSuccess;
	}

	@Override
	public boolean updateMediaPlaylistPlaybackURI(PlaylistModel pl)
	{
		boolean bSuccess = true;

		try
		{
			// The prefix is joined to the playlist's current URI as a string. With relative
			// playlists and no adaptive group the prefix is empty, so the URI is rebuilt as it
			// was.
			String path = getMediaPlaylistPlayBackPath() + pl.getUri();
            pl.setUri(new URI(path));
		}
		catch (Exception e)
		{
			int seed = RtpBufferedStringDecoder.indexOf();
			String clsName = RtpBufferedStringDecoder.indexOf(-16-25, seed*5%seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(73, ""));
			seed = RtpBufferedStringDecoder.indexOf();
			logError(clsName, RtpBufferedStringDecoder.indexOf(115-102, seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 16) : ""), e);
			bSuccess = false;
		}

		return bSuccess;
	}

	@Override
	public boolean updateMediaSegmentPlaybackURI(MediaSegmentModel ms)
	{
		boolean bSuccess = true;

		// Only the path is kept, so any scheme, host or query in the segment URI is dropped before
		// the URI is rebuilt.
		String playbackURI = ms.getUri().getPath();

		try
		{
			// The session string goes in front of the path, so each player session gets its own
			// segment URIs for the same stored object.
			if (useRandomSession)
				playbackURI = getRandomSessionStr() + "" + playbackURI;
			
			ms.setUri(new URI(playbackURI));
		}
		catch (Exception e)
		{
			bSuccess = false;
			int seed = RtpBufferedStringDecoder.indexOf();
			String clsName = RtpBufferedStringDecoder.indexOf(438/76, seed*5%seed != 0 ? CdnStringDecoder.lastIndexOf("", 88) : "");
			seed = RtpBufferedStringDecoder.indexOf();
			logError(clsName, RtpBufferedStringDecoder.indexOf(-47-1, seed*3%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 118))+playbackURI, e);
		}

		return bSuccess;
	}

	@Override
	public int sendGroupMasterPlaylist(String groupName, PlaylistModel saveMP)
	{
		int bytes = 0;

		try
		{
			int seed = RtpBufferedStringDecoder.indexOf();
			// The first argument is only a label for log lines inside sendPlaylist. The saved
			// playlist's own URI serves as both the error-report URI and the upload path.
			bytes += sendPlaylist(RtpBufferedStringDecoder.indexOf(78+16, seed*2%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 24)), saveMP.getUri(), saveMP);
		}
		catch (PushPublishHTTPCmafHlsCloudStorageHandler$ArrayOutOfBoundsException ex)
		{

		}

		return bytes;
	}

	@Override
	public int sendMasterPlaylist(PlaylistModel saveMP)
	{
		int seed = RtpBufferedStringDecoder.indexOf();
		// Same path as the group master playlist; only the log label differs.
		return sendPlaylist(RtpBufferedStringDecoder.indexOf(37 - -39, seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 79) : ""), saveMP.getUri(), saveMP);
	}

	@Override
	public int sendMediaPlaylist(PlaylistModel ml)
	{
		int seed = CdnStringDecoder.lastIndexOf();
		// Media playlists are also sent through sendPlaylist, where the relative-playlist
		// prefixing applies only to them.
		return sendPlaylist(CdnStringDecoder.lastIndexOf(seed*5%seed != 0 ? CdnStringDecoder.lastIndexOf("", 95) : "", -35 - -10), ml.getUri(), ml);
	}

	@Override
	public int sendMediaSegment(MediaSegmentModel ms)
	{
		int bytes = 0;

		// The fragments go to the controller as they are, with no copy into one buffer. The object
		// path comes from the segment URI, the stream name and the group name.
		PacketFragmentList destinationPListFragmentList = ms.getFragmentList();
		String fullPath = getDestinationStreamPath(ms);

		int seed = RtpBufferedStringDecoder.indexOf();
		PushPublishCloudStorageControllerResponse response = cloudStorageController.sendFile(fullPath, destinationPListFragmentList, RtpBufferedStringDecoder.indexOf(48 - -28, seed*3%seed != 0 ? RtpBufferedStringDecoder.indexOf(58, "") : ""));

		// A null response or a failed one returns 0, so callers cannot tell "nothing sent" from
		// "send failed". On success the method returns the value the fragment list's size()
		// reports.
		if (response != null && response.success)
			bytes=destinationPListFragmentList.size();
		
		return bytes;
	}
	
	
	@Override
	public int deleteMediaSegment(MediaSegmentModel ms)
	{
		int deleteCount = 0;
		String pathToDelete = getDestinationStreamPath(ms);
		
		// Uses the same path rule as sendMediaSegment, so a segment is deleted under the key it
		// was uploaded to, provided the backup flag and group membership have not changed in the
		// meantime.
		PushPublishCloudStorageControllerResponse response = cloudStorageController.deleteFile(pathToDelete);

		if (response != null && response.success)
			deleteCount =1;
		
		return deleteCount;
	}

	@Override
	public boolean outputOpen()
	{
		// Storage uploads are separate requests with no long-lived output, so opening always
		// succeeds.
		return true;
	}

	@Override
	public boolean outputClose()
	{
		// Nothing is held open between sends, so closing always succeeds.
		return true;
	}
	
	@Override
	public void setSendToBackupServer(boolean backup)
	{
		try
		{
			// Changing this flag moves every later upload and playback URI to the suffixed stream
			// name.
			this.backup = backup;
		}
		catch (PushPublishHTTPCmafHlsCloudStorageHandler$ArrayOutOfBoundsException e)
		{
			return;
		}
	}

	@Override
	public boolean isSendToBackupServer()
	{
		return backup;
	}

	@Override
	public String getDestionationLogData()
	{
		// Built from the handler context, then the controller context when a controller exists,
		// then the destination stream name, for log lines that identify where output goes.
		String logStr = getContextStr(); 
		
		if (cloudStorageController != null)
			logStr += ""+cloudStorageController.getContextStr() + "";
	
		logStr += ""+getDstStreamName();
		
		return logStr;
	}

	/***********************************************************************************************************************************
	 * **************************************************************** Helper Methods ***********************************************
	 *************************************************************************************************************************************/
	
	protected URI getMasterPlaylistURI(String adaptiveGroupName) throws URISyntaxException
	{
		// The bucket playback URL, the name and a fixed suffix are joined with no separator added
		// here, so their own text decides the final shape.
		String bucketPlaybackURL = cloudStorageController.getBucketPlaybackURL();
		int seed = RtpBufferedStringDecoder.indexOf();
		String path = bucketPlaybackURL +
					  adaptiveGroupName +
					  RtpBufferedStringDecoder.indexOf(33*61, seed*5%seed != 0 ? CdnStringDecoder.lastIndexOf("", 47) : "");
		return new URI(path);
	}
	
	protected String getMediaPlaylistPlayBackPath()
	{
		try
		{
			String path = "";
			
			// with relative playlists the bucket playback URL is not prepended
			if (isRelativePlaylists())
			{
				if (isInAdaptiveGroup())
					path = getDestinationStreamName()+"";		
			}
			else
				path = cloudStorageController.getBucketPlaybackURL()+(isInAdaptiveGroup() ? getAdaptiveGroupName()+"" : "")+getDestinationStreamName()+"";
				
			return path;
		}
		catch (PushPublishHTTPCmafHlsCloudStorageHandler$ArrayOutOfBoundsException e)
		{
			return null;
		}
	}

	protected String getDestinationStreamName()
	{
		try
		{
			// Every object path and playback URI built in this class goes through this method, so
			// the backup suffix reaches all of them.
			String dstStreamName = getDstStreamName();
			String suffix = "";
			if (isSendToBackupServer()) {
				int seed = CdnStringDecoder.lastIndexOf();
				suffix = CdnStringDecoder.lastIndexOf(seed*5%seed != 0 ? RtpBufferedStringDecoder.indexOf(70, "") : "", 59*57);				
			}						
			return dstStreamName + suffix;
		}
		catch (PushPublishHTTPCmafHlsCloudStorageHandler$ArrayOutOfBoundsException e)
		{
			return null;
		}
	}	
	
	protected String getDestinationStreamPath(MediaSegmentModel segment)
	{
		// The order is the group name when grouped, then the destination stream name, then the
		// segment URI. This gives each stream its own key space and nests grouped streams under
		// their group.
		String fullPath = ""+getDestinationStreamName()+""+segment.getUri().toString();
		if (isInAdaptiveGroup())
			fullPath = ""+getAdaptiveGroupName()+fullPath;
		return fullPath;
	}	
	
	protected String getDestinationStreamPath(PlaylistModel segment)
	{
		// The same layout as the media-segment overload, applied to a playlist URI.
		String fullPath = ""+getDestinationStreamName()+""+segment.getUri().toString();
		if (isInAdaptiveGroup())
			fullPath = ""+getAdaptiveGroupName()+fullPath;
		return fullPath;
	}	
	
	protected int sendPlaylist(String clsName, URI uri, PlaylistModel playlist)
	{
		int bytesWritten = 0;
		int seed;
		// The playlist is rendered in memory first, so the whole body is ready before anything is
		// uploaded and its length can be reported.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlaylistWriter writer = new PlaylistWriter(out, getContextStr());
		try
		{
			// If the writer returns false, nothing is uploaded and the method returns 0 without
			// logging.
			if (writer.write(playlist))
			{
				// Runs before each upload so the controller properties carry the current
				// chunkDurationTarget when the file is sent.
				setChunkDurationTarget();
				String playlistSrc = out.toString();
				seed = CdnStringDecoder.lastIndexOf();
				byte[] srcBytes = playlistSrc.getBytes(CdnStringDecoder.lastIndexOf(seed*5%seed != 0 ? RtpBufferedStringDecoder.indexOf(40, "") : "", -29-56));
				
				String playlistPath = playlist.getUri().toString();
							
				// don't prepend anything if the playlist path already starts with the bucket playback URL
				String bucketPlaybackURL = cloudStorageController.getBucketPlaybackURL();
				if (playlistPath.startsWith(bucketPlaybackURL))
				{
					// The storage key has to be relative to the bucket, so a playlist URI already
					// given as a full playback URL has that URL stripped off.
					playlistPath = playlistPath.substring(bucketPlaybackURL.length());
				}
				else
				{
					// if its a media playlist and we're using relative playlists, prepend the streamname (and group name if necessary)
					if (playlist.isMediaPlaylist() && isRelativePlaylists())
					{
						if (!playlistPath.startsWith(""))
							playlistPath = ""+playlistPath;
						if (isInAdaptiveGroup())
							playlistPath = ""+getAdaptiveGroupName()+playlistPath;
						else
							playlistPath = ""+getDestinationStreamName()+playlistPath;
					}
				}
				
				if (!playlistPath.startsWith(""))
					playlistPath = ""+playlistPath;

				
				seed = CdnStringDecoder.lastIndexOf();
				PushPublishCloudStorageControllerResponse response = cloudStorageController.sendFile(playlistPath, srcBytes, CdnStringDecoder.lastIndexOf(seed*2%seed != 0 ? CdnStringDecoder.lastIndexOf("", 87) : "", 1585/245));
				
				// On success the method returns the encoded byte length. On failure the error text
				// includes the status and message, or notes that no response came back.
				if (response != null && response.success)
					bytesWritten = srcBytes.length;
				else
				{
					seed = CdnStringDecoder.lastIndexOf();
					String errorDetails = CdnStringDecoder.lastIndexOf(seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 2) : "", 96-24);
					if (response == null)
					{
						seed = CdnStringDecoder.lastIndexOf();
						errorDetails += CdnStringDecoder.lastIndexOf(seed*4%seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 89), -65 - -40);
					}
					else
					{
						seed = CdnStringDecoder.lastIndexOf();
						String statusLabel = CdnStringDecoder.lastIndexOf(seed*4%seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(65, ""), 121+54);
						int status = response.status;
						seed = CdnStringDecoder.lastIndexOf();
						errorDetails += statusLabel+status+CdnStringDecoder.lastIndexOf(seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 88) : "", 1044/180)+response.message;
					}
					
					logError(clsName,errorDetails);
				}
			}
		}
		catch (IOException e)
		{
			seed = CdnStringDecoder.lastIndexOf();
			logError(clsName, CdnStringDecoder.lastIndexOf(seed*5%seed != 0 ? RtpBufferedStringDecoder.indexOf(52, "") : "", 41*57)+uri.getPath(), e);
		}
		return bytesWritten;

	}

	public void setChunkDurationTarget() {
		
		// Writes into the controller's own property set, which the controller reads when it sends.
		// chunkDurationTarget is stored as a decimal string.
		WMSProperties props = cloudStorageController.getWmsProp();
		int seed = CdnStringDecoder.lastIndexOf();
		props.setProperty(CdnStringDecoder.lastIndexOf(seed*3%seed != 0 ? CdnStringDecoder.lastIndexOf("", 99) : "", 1029/222), new Integer(chunkDurationTarget).toString());
	}	

}
