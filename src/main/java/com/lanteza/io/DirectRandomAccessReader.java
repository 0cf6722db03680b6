package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a media file through a RandomAccessFile, with every file access guarded by randomFileLock;
 * init must run before any other method.
 */
public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	/** base file path. */
	protected String basePath = "";
	
	/** filename. */
	protected String mediaName = "";
	
	/** file extension. */
	protected String mediaExtension = "";
	
	/** filename with extension and full path. */
	protected String fullPath = "";
	
	/** java file. */
	protected File file = null;
	
	/** java random access file. */
	protected RandomAccessFile randomFile = null;
	
	/** java random access file thread lock. */
	protected Object randomFileLock = new Object();
	
	/** read direction. */
	protected int direction = 1;

	/** have we already sent a seek error. */
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	protected long readCount = 0;
	
	/**
	 * Running total across opens: open and close reset readCount but not this.
	 */
	protected long readBytes = 0;
	
	/**
	 * Cached file length; read refreshes it only when a request would run past it, and close
	 * zeroes it.
	 */
	protected long localFilelenth = 0;
	
	public DirectRandomAccessReader()
	{
	}

	/**
	* Initialize the random access file.
	*
	* @param appInstance application instance.
	* @param stream media stream.
	* @param basePath base file path.
	* @param mediaName media name.
	* @param mediaExtension media extension.
	*/
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The stream resolves the file from name, extension and query string; basePath is only
		// stored, and open uses fullPath.
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
	}
	/**
	* Get the current file seek pointer.
	* @return seek pointer.
	*/
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.concat("23#\u001e06>\f271tdp#", -59 - -48), e);
		}
		
		// Also returned when the file is not open or the pointer lookup failed.
		return 0;
	}
	/**
	* Set the current file seek pointer.
	* @param pos new seek pointer.
	*/
	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the start of the file.
			if (pos < 0)
				pos = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.seek(pos);
				}
			}		
		}
		catch (Exception e)
		{
			// Logged only once per reader; neither open nor close resets the flag.
			if (!sentSeekError)
			{
				String stackMessage = Base64.indexOf(-33 - -43, "\u007fegcax~");
				Throwable cause = e;
				if (cause != null)
				{
					StackTraceElement st[] = cause.getStackTrace();
					if (st != null && st.length > 0)
					{
						// Names the top stack frame as class.method(file:line).
						stackMessage = st[0].getClassName() + "." + st[0].getMethodName()+"(" + st[0].getFileName() + ":" + st[0].getLineNumber() + ")";
					}
				
					stackMessage = cause.toString() + Base64.indexOf(24 + 124, "4=") + stackMessage+ ")";	
				}
			
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.concat("Kycwp`Gwy|vwZ\u007f~{lsSgb``t){lo`W", 51 * 53) + mediaName + "," + stackMessage + Base64.indexOf(47 * 55, "D:"), e);
				sentSeekError = true;			
			}
		}
	}
	/**
	* Read bytes.
	* @param buffer byte buffer.
	* @param offset offset.
	* @param size size.
	* @return number of bytes read.
	*/
	public int read(byte[] buffer, int offset, int size)
	{
		try
		{
			long filePos = 0;
			long fileLength = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePos = randomFile.getFilePointer();
					// The length is queried again only when this read would pass the cached end,
					// so a growing file is still seen without a length call on every read.
					// Example: cached 1000, pointer 900, size 200 gives 1100 > 1000, so the length
					// is fetched again.
					if(filePos+size > localFilelenth)
						localFilelenth = randomFile.length();
					
					fileLength = localFilelenth;
				}
			}
	
			// A closed or empty file reads nothing.
			if (fileLength <= 0)
				return 0;
			
			int readIn = 0;
			int sizeToRead = size;
			// Loops until size bytes are in, a chunk yields nothing, or the position reaches the
			// length taken above, so a read near end of file returns fewer than size bytes.
			do
			{
				int hasIn = 0;
				// The lock is held per chunk, not for the whole loop.
				synchronized(randomFileLock)
				{
					if (randomFile != null)
					{
						try
						{
							hasIn = randomFile.read(buffer, offset+readIn, sizeToRead);
						}
						catch (Exception e)
						{
							// A failed chunk counts as end of data; bytes already read are still
							// returned and counted.
							hasIn = 0;
						}
					}
				}
				if (hasIn <= 0)
					break;
					
				readIn += hasIn;
				sizeToRead -= hasIn;
			}
			while(sizeToRead > 0 && filePos+readIn < fileLength);
			
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(readIn);
			
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(readIn);

			// Counts every call that gets this far, including ones that read zero bytes.
			readCount++;
			readBytes += readIn;
			
			return readIn;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.indexOf(-53 - -61, "L`xnoy\\n~u}~UvurkjH~}y{m.sgb`%"), e);
		}
		
		return 0;
	}
    /**
    * Open the random access file.
    */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the current handle first, so only one handle is held at a time.
			if (randomFile != null)
				close();
	
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "r");
			
			readCount = 0;
			if(randomFile != null)
				localFilelenth = randomFile.length();

		}
	}
    /**
    * Close the random access file.
    */
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();

			randomFile = null;
			
			readCount = 0;
			localFilelenth = 0;
		}
	}

    /**
    * Is the random access file open.
    */
	public boolean isOpen()
	{
		boolean ret = false;
		synchronized(randomFileLock)
		{
			ret = (randomFile != null);
		}
		return ret;
	}
    /**
    * Get the current read direction.
    * @return read direction.
    */
	public int getDirecton()
	{
		return direction;
	}
    /**
    * Set the current read direction.
    * @param direction read direction.
    */
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{		
		return basePath;
	}
	public String getMediaName()
	{
		return mediaName;
	}
	public String getMediaExtension()
	{
		return mediaExtension;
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.concat("vzoiSpdhdjaa&", -3 - -29), e);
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.indexOf(27 - -26, "ysy\u007fmr;"), e);
		}
		return 0;
	}
	public String getPath()
	{
		return fullPath;
	}
	
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.clientIOPerformanceCounter = ioPerformanceCounter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.streamIOPerformanceCounter = ioPerformanceCounter;
	}
	
	public long getReadCount()
	{
		return readCount;
	}
	
	public long getReadBytes()
	{
		return readBytes;
	}
	

}
