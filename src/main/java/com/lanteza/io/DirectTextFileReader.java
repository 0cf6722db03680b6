/*
 * Reads characters from a file at basePath joined with the text name, through a
 * java.io.FileReader. init must run first, because it fixes the File that open and the metadata
 * methods use. open, read, ready, close and isOpen all lock fileLock, so only one thread touches
 * the reader at a time. exists, lastModified and length ask the File directly and work whether or
 * not the reader is open.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String textName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = textName;
		// The path is built only from basePath and textName; the stream passed in is stored but
		// not asked for a path.
		file = new File(basePath, textName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			// Reopening closes the current reader first, so its handle is released before the
			// field is replaced.
			if (fileReader != null)
				close();
			
			fileReader = new FileReader(file);
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader gives 0 here, not the -1 end-of-stream value FileReader returns at
			// end of file.
			if (fileReader == null)
				return 0;
			return fileReader.read(cbuf, off, len);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
			return fileReader.ready();
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}

	public boolean isOpen()
	{
		boolean isopen = false;
		synchronized(fileLock)
		{
			isopen = (fileReader != null);
		}
		return isopen;
	}

	public String getBasePath()
	{		
		return basePath;
	}
	public String getMediaName()
	{
		return mediaName;
	}
	public boolean exists()
	{
		return file.exists();
	}
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			// Any failure is logged and 0 is returned.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("p|mkMnfjblcc(", -52 - 48), e);
		}
		return 0;
	}
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(58 + 18, " ( ($9r"), e);
		}
		return 0;
	}
	public String getPath()
	{
		return fullPath;
	}

}
