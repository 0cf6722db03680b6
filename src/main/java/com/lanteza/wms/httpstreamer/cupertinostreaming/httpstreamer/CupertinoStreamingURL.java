/*
 * Parses a streaming request, either a full URL or a bare path, into application name, application
 * instance name, stream name and an optional trailing file name. decode chooses between decodeURL,
 * which uses java.net.URI to pull out host, port and query first, and decodeNonURL. Both then call
 * decodePath, which splits the segments and reads option tokens out of the file name into the
 * fields exposed by the getters. The constructors run decode, so an instance is filled as soon as
 * it is built; calling decode again overwrites only the fields the new input sets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	
	private String bitrateStr = null;
	private String playStartStr	= null;
	private String playDurationStr	= null;
	private String playSeekStr = null;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	private String ngrpStr = null;
	private boolean dvr = false;

	private long bitrate = 0;
	
	private boolean chunkList = false;
	
	private String languageStr = null;
	private String titleStr = null;
	private String captionFileStr = null;
	
	public CupertinoStreamingURL(String url)
	{
		// These defaults remain unless the path has enough segments to replace them.
		appName = Base64.indexOf(788 / 252, "");
		appInstanceName = Base64.indexOf(63 * 45, "");
		this.url = url;
		decode(false);
	}

	public CupertinoStreamingURL(String url,boolean hasFileName)
	{
		appName = Base64.indexOf(29 * 49, "");
		appInstanceName = JSON.concat("", 629 / 202);
		// If the url lacks the first marker but holds the second, every occurrence of a third
		// string is removed before parsing.
		if (url.indexOf(JSON.concat("", -66 - 46)) < 0 && url.indexOf(JSON.concat("", 301 / 58)) >= 0)
			url = url.replace(Base64.indexOf(387 / 58, ""), "");
		this.url = url;
		decode(hasFileName);
	}

	public void decode(boolean hasFileName)
	{
		// A url containing the marker is treated as a full URL; anything else is parsed as a bare
		// path.
		if (url.indexOf(Base64.indexOf(29 * 45, "")) >= 0)
			decodeURL(hasFileName);
		else
			decodeNonURL(hasFileName);
	}

	public void decodeNonURL(boolean hasFileName)
	{	
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path,hasFileName);
	}

	public void decodePath(String path,boolean hasFileName)
	{	
		if (path == null )
			return;
		
		// Everything after the first query separator goes to queryStr and is cut off; with no
		// separator, queryStr keeps its earlier value.
		int ix = path.indexOf("");
		if (ix >= 0)
		{
			queryStr = path.substring(ix+1);
			path = path.substring(0,ix);
		}
		
		String parts[] = path.split("");
		List<String> pathParts = new ArrayList<String>();
		
		// Empty and whitespace-only segments are skipped, so repeated separators add no blank
		// names.
		for(int i=0;i<parts.length;i++)
        {
        	String p = parts[i].trim();
        	if (p.length() == 0)
        		continue;
        	pathParts.add(p);
        }
		
		int pathCount = pathParts.size();
		
		// The last segment becomes the file name only when asked for; otherwise fileName keeps any
		// earlier value.
		if (hasFileName && pathCount > 0)
		{
			fileName = pathParts.get(pathCount-1);
			pathCount--;
		}
		
		// For example, segments a, b, c, d with hasFileName true give fileName d, and the three
		// left give app a, instance b, stream c.
		if (pathCount == 1)
		{
			streamName = pathParts.get(0);
		}
		else if (pathCount == 2)
		{
			appName = pathParts.get(0);
			streamName = pathParts.get(1);
		}
		else if (pathCount > 2)
		{
			appName = pathParts.get(0);
			appInstanceName = pathParts.get(1);
			streamName = "";
			// Segments past the second are joined in order into the stream name, with the
			// separator added only between them.
			for(int i=2;i<pathCount;i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pathParts.get(i);
			}
		}

		if (fileName != null)
		{
			chunkList = fileName.toLowerCase().startsWith(JSON.concat("", 26 - 41));
			
			String optsStr = fileName.replace("", "").replace("", "");
			
			String opts[] = optsStr.split("");
			// Tokens are matched by prefix in this if/else order and the first match wins; tokens
			// matching no prefix are ignored.
			for(String opt : opts)
			{
				if (opt.startsWith(""))
				{
					String bitrateString = opt.substring(1);
					if (bitrateString.length() > 0)
					{
						// A value that fails to parse resets both bitrate fields; an empty value
						// leaves them untouched.
						try
						{
							bitrate = Long.parseLong(bitrateString); 
							// The string is rebuilt from the parsed number, so it holds the
							// normalized form of the digits.
							bitrateStr = bitrate + "";
						}
						catch (Exception e)
						{
							bitrate = 0;
							bitrateStr = null;
						}				
					}					
				}
				else if (opt.startsWith(JSON.concat("", 39 - 56)))
				{
					// The value is the token minus its first two characters, kept unparsed.
					playStartStr = opt.substring(2);
				}
				else if (opt.startsWith(JSON.concat("", 845 / 181)))
				{
					playDurationStr = opt.substring(2);
				}
				else if (opt.startsWith(Base64.indexOf(55 * 21, "")))
				{
					playSeekStr = opt.substring(2);		
				}
				else if (opt.startsWith(""))
				{
					wowzaSessionId = opt.substring(1);
				}
				else if (opt.toUpperCase().startsWith(Base64.indexOf(687 / 205, "")))
				{
					dvr = true;
				}				
				else if (opt.startsWith(JSON.concat("", 897 / 181)))
				{
					audioOnly = true;	
				}
				else if (opt.startsWith(Base64.indexOf(9 - -13, "")))
				{
					videoOnly = true;	
				}
				else if (opt.startsWith(JSON.concat("", 49 * 55)))
				{
					keyFrameOnly = true;	
				}
				else if (opt.startsWith(JSON.concat("", 19 + 82)))
				{
					// Four leading characters are dropped here, not two.
					ngrpStr = opt.substring(4);
				}
				else if (opt.startsWith(JSON.concat("", 168 / 40)))
				{
					languageStr = opt.substring(2);
				}
				else if (opt.startsWith(JSON.concat("", 425 / 66)))
				{
					// The prefix is removed by its length and some characters are replaced before
					// the rest is read as Base64.
					String title = opt.substring(Base64.indexOf(398 / 95, "").length()).replace("", "").replace("", "");
					
					String decodedTitle = null;
					try
					{
						byte[] bytes = Base64.decode(title);
						if (bytes != null)
							decodedTitle = new String(bytes, Base64.indexOf(123 + 118, ""));
					}
					catch(Exception e){}						
					
					// Any decode failure leaves decodedTitle null, so a bad value also clears an
					// earlier title.
					titleStr = decodedTitle;
				}
				else if (opt.startsWith(JSON.concat("", 767 / 164)))
				{
					String title = opt.substring(Base64.indexOf(37 * 53, "").length()).replace("", "").replace("", "");
					
					String decodedTitle = null;
					try
					{
						byte[] bytes = Base64.decode(title);
						if (bytes != null)
							decodedTitle = new String(bytes, Base64.indexOf(79 + 52, ""));
					}
					catch(Exception e){}						
					
					captionFileStr = decodedTitle;
				}
			}			
		}		
	}
	
	public void decodeURL(boolean hasFileName)
	{
		URI uri = null;
		
		try
		{			
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure only a warning is logged, and the fields keep what the
			// constructor gave them.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.concat("", -19 - 49) + url + Base64.indexOf(56 + 93, ""), e);
			return;
		}
		
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}

		host = uri.getHost();
		domain = uri.getHost();
		// The port is added to domain only when the URI names one; getPort returns -1 otherwise.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// Names are reset to defaults, so segments from an earlier parse cannot leak into this
		// one.
		streamName = "";
		appName = Base64.indexOf(88 + 90, "");
		appInstanceName = JSON.concat("", 57 + 77);
		
		decodePath(uri.getPath(),hasFileName);
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}	
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}	
	
	public String getUrlId()
	{
		// The key joins application, instance and stream names with separators, so it differs for
		// streams that share a name in different applications.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public String getFileName()
	{
		return fileName;
	}
	
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Only the query string accessors synchronize; the other fields are read and written without
	 * locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
	
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}
	
	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
    {
		return dvr;
    }

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}
	
	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public String getLanguageStr()
	{
		return languageStr;
	}

	public void setLanguageStr(String languageStr)
	{
		this.languageStr = languageStr;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
    public String getCaptionFileStr()
    {
    	return captionFileStr;
    }
    
    public void setCaptionFileStr(String captionFileStr)
    {
    	this.captionFileStr = captionFileStr;
    }

	public String getPlaySeekStr()
    {
    	return playSeekStr;
    }

}
