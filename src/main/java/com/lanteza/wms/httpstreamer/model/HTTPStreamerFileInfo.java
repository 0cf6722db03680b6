package com.lanteza.wms.httpstreamer.model;

/**
 * Size and duration of the file a VOD HTTP streamer session plays, kept for the access log.
 * The stream name may carry the media type as prefix ("mp4:sample.mp4"); without one the
 * file extension is taken from the name.
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;
	
	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		
		String name = streamName == null ? "" : streamName;
		String ext = null;
		int colonIndex = name.indexOf(':');
		// A colon at index 0 does not count as a prefix. Such a name falls through to the
		// extension rule below.
		if (colonIndex > 0)
		{
			ext = name.substring(0, colonIndex);
			name = name.substring(colonIndex + 1);
		}
		else
		{
			int dotIndex = name.lastIndexOf('.');
			int slashIndex = name.lastIndexOf('/');
			// The dot must come after the last slash: "clip.MP4" gives "mp4", while "vod/a.b/clip"
			// gives no extension.
			if (dotIndex > slashIndex)
				ext = name.substring(dotIndex + 1);
		}
		
		this.fileName = name;
		this.fileExt = ext == null ? "" : ext.toLowerCase();
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public String getFileExt()
	{
		return fileExt;
	}
	
	public long getFileSize()
	{
		return fileSize;
	}
	
	public double getFileLength()
	{
		return fileLength;
	}
}
