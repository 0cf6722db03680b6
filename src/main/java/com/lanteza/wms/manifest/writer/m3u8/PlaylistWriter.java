package com.lanteza.wms.manifest.writer.m3u8;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.Segment;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes a PlaylistModel as an m3u8 playlist (RFC 8216, with the low latency extensions):
 * EXTM3U and version, then for media playlists the target duration, part info and media
 * sequence, the playlist tags, the segments with their tags, parts and EXTINF/URI lines, the
 * preload hints last and EXT-X-ENDLIST when the playlist has ended. Lines end with LF, UTF-8.
 */
public class PlaylistWriter
{
	public static final String TAG_PRELOAD_HINT = "EXT-X-PRELOAD-HINT";
	
	private OutputStream out = null;
	private String contextStr = null;
	
	public PlaylistWriter(OutputStream out, String contextStr)
	{
		this.out = out;
		this.contextStr = contextStr;
	}
	
	/**
	 * Writes the playlist; false when it could not be written.
	 */
	public boolean write(PlaylistModel playlist)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("#EXTM3U\n");
		sb.append("#EXT-X-VERSION:").append(playlist.getVersion()).append('\n');
		
		// The cast relies on isMediaPlaylist returning true only for MediaPlaylist objects.
		MediaPlaylist mediaPlaylist = playlist.isMediaPlaylist() ? (MediaPlaylist)playlist : null;
		if (mediaPlaylist != null)
		{
			sb.append("#EXT-X-TARGETDURATION:").append(getTargetDuration(mediaPlaylist)).append('\n');
			if (mediaPlaylist.getPartTargetDuration() > 0)
				sb.append("#EXT-X-PART-INF:PART-TARGET=").append(formatDuration(mediaPlaylist.getPartTargetDuration())).append('\n');
			sb.append("#EXT-X-MEDIA-SEQUENCE:").append(mediaPlaylist.getMediaSequence()).append('\n');
		}
		
		for(TagModel tag : playlist.getTags())
		{
			// Preload hints are held back here and written after the segments below.
			if (!TAG_PRELOAD_HINT.equals(tag.getName()))
				sb.append(tag.toString()).append('\n');
		}
		
		if (mediaPlaylist != null)
		{
			for(Segment segment : mediaPlaylist.getSegments().values())
			{
				for(TagModel tag : segment.getTags())
					sb.append(tag.toString()).append('\n');
				for(TagModel part : segment.getPartialSegments())
					sb.append(part.toString()).append('\n');
				// A segment without a URI is still in progress: only its tags and parts are
				// written, with no EXTINF.
				if (segment.getUri() != null)
				{
					sb.append("#EXTINF:").append(formatDuration(segment.getDuration())).append(",\n");
					sb.append(segment.getUri().toString()).append('\n');
				}
			}
		}
		
		for(TagModel tag : playlist.getTags())
		{
			if (TAG_PRELOAD_HINT.equals(tag.getName()))
				sb.append(tag.toString()).append('\n');
		}
		
		// EXT-X-ENDLIST always comes last, after the preload hints.
		if (mediaPlaylist != null && mediaPlaylist.isEndList())
			sb.append("#EXT-X-ENDLIST\n");
		
		try
		{
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			return true;
		}
		catch (IOException e)
		{
			// On failure the text is dropped, the error is logged with the context string and
			// false is returned.
			WMSLoggerFactory.getLogger(PlaylistWriter.class).error("PlaylistWriter.write[" + contextStr + "]: ", e);
		}
		return false;
	}
	
	/**
	 * The set target duration, but at least every segment's duration rounded to the nearest
	 * integer (RFC 8216 section 4.3.3.1).
	 */
	private static long getTargetDuration(MediaPlaylist mediaPlaylist)
	{
		long targetDuration = mediaPlaylist.getTargetDuration();
		for(Segment segment : mediaPlaylist.getSegments().values())
		{
			// In-progress segments, which have no URI, do not count.
			if (segment.getUri() != null)
				targetDuration = Math.max(targetDuration, Math.round(segment.getDuration()));
		}
		return targetDuration;
	}
	
	public static String formatDuration(double seconds)
	{
		// Locale.US keeps the decimal point whatever the default locale. Example: 6 gives "6.000".
		return String.format(Locale.US, "%.3f", seconds);
	}
}
