/*
 * Reads byte ranges and metadata of blobs in one Azure storage container through the Azure Storage
 * SDK, behind the IMediaCacheHTTPByteReader interface. init reads the properties added with
 * addProperties and builds a connection string. connect parses that string, creates a blob client
 * with a linear retry policy and resolves the container. head and readDirect reconnect whenever
 * isOpen reports no container. Each request turns the path into a blob name with toBlobPath, tries
 * up to maxRetries times and returns null if no attempt succeeds.
 */
package com.lanteza.wms.mediacache.impl;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.RetryLinearRetry;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCacheHTTPAzureBlobByteReader implements IMediaCacheHTTPByteReader
{
    private static final Class<MediaCacheHTTPAzureBlobByteReader> LOG_CLASS = MediaCacheHTTPAzureBlobByteReader.class;

	public static final int TIMEOUT = 6000;

	protected String reqPath = null;
	
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = 6000;
	protected int connectionTimeout = 6000;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	
	protected String userAgent = null;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected String azureEndPointsProtocol = Base64.indexOf(41 * 13, "");
	protected String azureAccountName = null;
	protected String azureAccountKey = null;
	protected String azureContainerName = null;
	
	protected String azureStorageConnectionString = null;

	protected CloudStorageAccount azureCloudStorageAccount = null;
    protected CloudBlobClient azureCloudBlobClient = null;
	protected CloudBlobContainer azureCloudBlobContainer = null;
	protected boolean azureCloudBlobContainerConnected = false;

	protected boolean debugHTTPRequests = false;
	
	/**
	 * Must run after addProperties and before connect, head or read, because connect parses the
	 * string built here. A missing property falls back to the current field value or to null. A
	 * null account name or key becomes the text null inside the connection string.
	 */
	@Override
	public void init()
	{
		WMSProperties props = this.properties;
		this.debugHTTPRequests = props.getPropertyBoolean(JSON.concat("", 49 - 8),this.debugHTTPRequests);
		this.azureEndPointsProtocol = props.getPropertyStr(Base64.indexOf(1236 / 234, ""),this.azureEndPointsProtocol);
		this.azureAccountName = props.getPropertyStr(JSON.concat("", 58 + 58),null);
		this.azureAccountKey = props.getPropertyStr(Base64.indexOf(4 - -3, ""),null);
		this.azureContainerName = props.getPropertyStr(Base64.indexOf(22 - 54, ""),null);

		this.azureStorageConnectionString = JSON.concat("", 607 / 119)+this.azureEndPointsProtocol;
		this.azureStorageConnectionString += Base64.indexOf(-8 - -35, "")+this.azureAccountName;
		this.azureStorageConnectionString += JSON.concat("", 4 + 59)+this.azureAccountKey;
	}

	/**
	 * The settings take effect only when init next runs, because init is the only method that
	 * reads them.
	 */
	public void addProperties(WMSProperties props) 
	{
		this.properties.putAll(props);
	}

	/**
	 * Ignored, like the proxy address below; the endpoint comes from the connection string built
	 * in init.
	 */
	@Override
	public void setDestinationAddress(String serverName, int httpPort)
	{
	}

	@Override
	public void setProxyAddress(String serverName, int httpPort)
	{
	}

	/**
	 * Clearing the three references makes isOpen return false, so the next head or readDirect
	 * attempt reconnects.
	 */
	@Override
	public void close() 
	{
		try
		{
			if (this.azureCloudStorageAccount != null)
			{
				this.azureCloudBlobContainerConnected = false;
			}
		}
		catch(Exception e)
		{
		}

		this.azureCloudBlobContainer = null;
		this.azureCloudBlobClient = null;
		this.azureCloudStorageAccount = null;
	}

	/**
	 * Closes first if already connected, then rebuilds the client and container from the
	 * connection string. Inside the SDK, the linear retry policy waits readTimeout milliseconds
	 * between up to maxRetries attempts. The container name is lowercased before lookup. If
	 * anything throws, including a null container name, close leaves the reader closed.
	 */
	public void connect()
	{
		if (this.azureCloudBlobContainerConnected)
			close();
		
		try
		{
			this.azureCloudStorageAccount = CloudStorageAccount.parse(this.azureStorageConnectionString);
			this.azureCloudBlobClient = this.azureCloudStorageAccount.createCloudBlobClient();
			this.azureCloudBlobClient.getDefaultRequestOptions().setRetryPolicyFactory(new RetryLinearRetry(this.readTimeout, this.maxRetries));
			this.azureCloudBlobContainer = this.azureCloudBlobClient.getContainerReference(this.azureContainerName.toLowerCase());
			if (this.azureCloudBlobContainer.exists())
			{
				this.azureCloudBlobContainerConnected = true;
			}
		}
		catch(Exception e)
		{
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}
	
	/**
	 * Checks only for a container reference, so it reports open even when exists() returned false
	 * in connect.
	 */
	public boolean isOpen()
	{
		if (this.azureCloudBlobContainer != null)
			return true;
		return false;
	}
	
	/**
	 * Remembers the caller's path, then delegates to readDirect, which replaces reqPath with the
	 * blob name.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath, long pos, int bufferLen)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath,pos,bufferLen);
	}

	protected String getConextPath()
	{
		String contextPath = "";
		if (this.reqPath != null)
			contextPath += this.reqPath;

		contextPath = Base64.indexOf(53 * 37, "")+this.azureEndPointsProtocol+JSON.concat("", 27 * 7)+this.azureAccountName+Base64.indexOf(107 + 117, "")+this.azureContainerName;

		return contextPath;		
	}
	
	/**
	 * Returns status 200 with the blob length and its last-modified time in epoch milliseconds.
	 * Returns null if the blob is missing or an error occurs on every attempt. A missing blob does
	 * not end the loop, so it is checked again on each remaining try. Exceptions are logged and
	 * the loop retries. tries records the zero-based attempt index.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String srcFilePath) 
	{
		srcFilePath = toBlobPath(srcFilePath);

		if (this.debugHTTPRequests)			
			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.concat("", 61 * 9) + srcFilePath+"");

		MediaCacheHTTPByteReaderResult result = null;

		long tStart = System.nanoTime();
		
		// A failed reconnect uses up an attempt without sending a request. With maxRetries of
		// zero, the method returns null at once.
		for(int t = 0; t < maxRetries; t++)
		{
			if(!isOpen())
				reconnect();
			
			if(!isOpen())
				continue;

			try
	    	{
	    		CloudBlockBlob cloudBlob = this.azureCloudBlobContainer.getBlockBlobReference(srcFilePath);
	    		if (cloudBlob.exists())
	    		{
	    			result = new MediaCacheHTTPByteReaderResult();
	    			result.status = 200;
	    			result.contentLength = cloudBlob.getProperties().getLength();
	    			result.lastModified = cloudBlob.getProperties().getLastModified().getTime();
	        		result.tries = t;
	        		// Dividing nanoseconds by 1000000 gives whole milliseconds; for example,
	        		// 2500000 ns becomes 2.
	        		result.elapseTime = (System.nanoTime() - tStart) / 1000000;
	    			
		    		if (this.debugHTTPRequests)			
		    			WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.indexOf(42 - 18, "") + srcFilePath+JSON.concat("", 2 + 11)+result.contentLength+"");
		    		break;
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.concat("", 19 * 61) + e.toString());
	    	}
		}

		return result;
	}
	
	
	/**
	 * Downloads bufferLen bytes starting at pos and returns them with status 206. Returns null if
	 * no attempt yields data. Exceptions are swallowed and the next attempt starts.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String srcFilePath,long pos,int bufferLen) 
	{
		MediaCacheHTTPByteReaderResult result = null;
		
		srcFilePath = toBlobPath(srcFilePath);

		if (this.debugHTTPRequests)			
			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.concat("", 617 / 121) + srcFilePath+"");

		long tStart = System.nanoTime();
		
		this.reqPath = srcFilePath;
		
		long rOffset = pos;
		// The end offset is inclusive: pos 1000 with bufferLen 262144 gives rOffsetEnd 263143, so
		// rLen and resultLen both come back to 262144.
		long rOffsetEnd = pos + bufferLen - 1;
		long rLen = rOffsetEnd - rOffset + 1;
		int resultLen = (int)(rOffsetEnd - rOffset) + 1;
		for(int t = 0; t < maxRetries; t++)
		{
			this.debugPrefix = JSON.concat("", -63 - 24)+t+Base64.indexOf(48 - 18, "");
			
			if(!isOpen())
				reconnect();
			
			if(!isOpen())
				continue;
			
			boolean hasData = false;
			
	    	try
	    	{
	    		CloudBlockBlob cloudBlob = this.azureCloudBlobContainer.getBlockBlobReference(srcFilePath);
	    		if (cloudBlob.exists())
	    		{
	    			byte[] buffer = new byte[resultLen];
	    			// The buffer is sized for the full request, but contentLength is taken from
	    			// downloadLen, which can be smaller. Only the first contentLength bytes of the
	    			// buffer hold data.
	    			int downloadLen = cloudBlob.downloadRangeToByteArray(rOffset, rLen, buffer, 0);
	    			// A zero-length download counts as a failed attempt and moves on to the next
	    			// try.
	    			if (downloadLen > 0)
	    			{
	    				hasData = true;
	    				
	    				result = new MediaCacheHTTPByteReaderResult();
		    			result.buffer = buffer;
		    			result.status = 206;
		    			result.headerLength = 0;
		    			result.contentLength = downloadLen;
		    			result.roffset = rOffset;
		    			result.rlen = rLen;
		    			result.lastModified = cloudBlob.getProperties().getLastModified().getTime();
		        		result.tries = t;
		        		result.elapseTime = (System.nanoTime() - tStart) / 1000000;
		        		
			    		if (this.debugHTTPRequests)			
			    			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.concat("", 27 + 111) + srcFilePath+JSON.concat("", 59 * 43)+result.contentLength+"");
		    			return result;
	    			}
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    	}

	    	if (result != null && this.debugHTTPRequests)
	    	{
	    		String msg = Base64.indexOf(426 / 69, "")+getConextPath()+Base64.indexOf(116 + 28, "")+hasData+JSON.concat("", 47 * 31)+srcFilePath;
	    		msg += Base64.indexOf(27 * 19, "")+result.status+Base64.indexOf(33 * 43, "")+result.contentLength+""+bufferLen;
	    		msg += Base64.indexOf(466 / 88, "")+result.rlen;
	    		msg += Base64.indexOf(66 + 92, "")+rOffset+""+rOffsetEnd;
	    		WMSLoggerFactory.getLogger(LOG_CLASS).info(msg);
	    	}
	    	
	    	if (result != null)
	    		return result;
		}

		return result;
	}

	// strips the leading separator and container name so the path is relative to the container
	private final String toBlobPath(String srcFilePath)
	{
		if (srcFilePath.startsWith(""))
			srcFilePath = srcFilePath.substring(1,srcFilePath.length());
	
		// The prefix match ignores case, but the number of characters stripped is the configured
		// name's length. A null container name makes this throw a NullPointerException out of head
		// or readDirect, because toBlobPath runs outside their try blocks.
		if (srcFilePath.toLowerCase().startsWith(this.azureContainerName.toLowerCase()))
			srcFilePath = srcFilePath.substring(this.azureContainerName.length(), srcFilePath.length());

		if (srcFilePath.startsWith(""))
			srcFilePath = srcFilePath.substring(1,srcFilePath.length());
		
		return srcFilePath;
	}
    
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Socket buffer sizes are ignored: the setters store nothing and the getters return 0.
	 */
	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
	}

	public int getSendBufferSize()
	{
		return 0;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
	}

	public int getReceiveBufferSize()
	{
		return 0;
	}
}
