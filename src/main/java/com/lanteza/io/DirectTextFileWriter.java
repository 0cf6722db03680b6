/*
 * Writes characters to a file at basePath joined with the text name, through a java.io.FileWriter.
 * The append flag is read only when open creates the writer, so setAppend must come before open to
 * matter. Each char and String write locks fileLock and does nothing while the writer is closed.
 * Failures inside the writes are logged, not rethrown.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Default false, so a fresh open truncates any existing file instead of adding to its end.
	 */
	protected boolean append = false;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String textName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = textName;
		file = new File(basePath, textName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			// Closing before reopening flushes and releases the old writer, so its pending output
			// is kept and its handle is freed.
			if (fileWriter != null)
				close();
			
			// With append false, FileWriter empties an existing file; with true, new text goes
			// after the old content.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	public boolean isOpen()
	{
		boolean isopen = false;
		synchronized(fileLock)
		{
			isopen = (fileWriter != null);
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("u{hhPq{igkf`%", 74 + 79), e);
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("h`h`|a*", 228 / 47), e);
		}
		return 0;
	}
	public String getPath()
	{
		return fullPath;
	}

	public void write(byte[] buffer, int offset, int size)
	{
	}

	public boolean isAppend()
    {
    	return append;
    }

	public void setAppend(boolean append)
    {
    	this.append = append;
    }
	
	/**
	 * Writes the whole array; a null array throws before any lock is taken.
	 */
	public void write(char[] cbuf) throws IOException
	{
		write(cbuf, 0, cbuf.length);
	}
	/**
	 * While the writer is closed the chars are dropped without notice. An IOException from
	 * FileWriter is caught and logged, so despite the throws clause callers do not see it.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("VzfpucL|boZtrz\u00173+7!7h0: >.l", 49 - -1), e);
		}
	}

	public void write(String str) throws IOException
	{
		// A null string throws a NullPointerException here, before the locked write is reached.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				// As with char writes, nothing is written while closed, and failures are logged
				// rather than thrown.
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(25 + 95, "\u001c0(>?)\n:xuDjh`Qua}oy\"z|fdt2"), e);
		}
	}

}
