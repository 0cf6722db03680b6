/*
 * Serves a media cache item from an HTTP origin. init turns the media name into a URL, which may
 * be URL-decoded, Base64-decoded, prefixed with the source path or rewritten through
 * MediaCacheAWSURL, and parses host, port and path from it. It then asks a pooled reader for a
 * HEAD result to learn status, length and last-modified time. Items whose URLs resolve to the same
 * host share one SourceInfo, stored on the source under that host, which owns a pool of byte
 * readers built by a configurable factory. Each read borrows a reader, fetches a byte range,
 * returns the bytes copied or in the reader's own buffer, and gives the reader back.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

/**
 * Settings are read from the source properties in init and reach the shared SourceInfo only when
 * this item is the one that creates it.
 */
public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Per-host state shared by every item of a source whose URL resolves to the same host. Because
	 * it is a non-static inner class, init reads httpReaderFactoryClass and maxPoolSize from the
	 * item that constructed it, not from later items that reuse it.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Stays null until init runs, so init must precede acquireReader, releaseReader and the
		 * pool-count getters.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
		
		protected String host = null;
		protected int port = 80;

		protected String proxyHost = null;
		protected int proxyPort = 80;
		
		protected boolean requestFullURL = false;
		
		protected String name = null;
		
		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;
		
		protected IMediaCacheItem mediaCacheItem = null;
		
		protected WMSProperties properties = new WMSProperties();
		
		protected boolean debugLog = false;
		protected long debugPoolLastReport = -1;
		/**
		 * Guards debugPoolLastReport so the check-and-set in doDebugLog is atomic across threads.
		 */
		protected Object lock = new Object();
		
		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = host;
			this.port = port;
			// The proxy defaults to the destination itself; setProxyAddress replaces it when the
			// item has a proxy host configured.
			this.proxyHost = host;
			this.proxyPort = port;
			
			this.debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			// The cache-wide debug flag is only the default here, so a source property can switch
			// debug logging on or off per source.
			this.debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(JSON.concat("", -32 - -6), this.debugLog);
		}
		
		/**
		 * Throttles the pool-state report to one per 5000 ms across threads. For example, a first
		 * call at t logs because the last report is still -1, a call at t+3000 is skipped, a call
		 * at exactly t+5000 is skipped because the test is strict, and one at t+5001 logs.
		 */
		public void doDebugLog()
		{
			long current = System.currentTimeMillis();
			boolean doLog = false;
			
			synchronized(lock)
			{
				if (debugPoolLastReport < 0 || (current - debugPoolLastReport) > 5000)
				{
					debugPoolLastReport = current;
					doLog = true;
				}
			}
			
			// The logger is called outside the lock, so slow logging does not block other threads
			// checking the throttle.
			if (doLog)
				WMSLoggerFactory.getLogger(null).info(Base64.indexOf(39 * 15, "")+mediaCacheItem.getMediaCacheSource().getName()+JSON.concat("", 581 / 187)+getHost()+""+getPort()+JSON.concat("", 68 + 103)+getReaderPoolMaxSize()+JSON.concat("", 58 + 101)+getReaderPoolActiveCount());
		}
		
		public void setProxyAddress(String proxyHost, int proxyPort)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}
		
		/**
		 * Builds the reader factory, configures it with this SourceInfo's destination, proxy,
		 * timeouts, retries, buffer sizes and properties, then wraps it in a pool capped at
		 * maxPoolSize. Properties must be added before this call, because addProperties copies
		 * them into the factory here.
		 */
		public void init()
		{
			
			IMediaCacheItemHTTPReaderFactory httpReaderFactory = null;
			
			if (httpReaderFactoryClass != null)
			{
				try
				{
					Class<?> httpReaderFactoryCls = Class.forName(httpReaderFactoryClass);
					if (httpReaderFactoryCls != null)
						httpReaderFactory = (IMediaCacheItemHTTPReaderFactory)httpReaderFactoryCls.newInstance();
					else
						WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 39 + 91)+host+""+port+Base64.indexOf(27 * 29, "")+httpReaderFactoryClass);
				}
				catch (Exception e)
				{
					// Any failure to load or instantiate the named class is logged and leaves
					// httpReaderFactory null, so the default factory below takes over.
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(15 * 35, "")+host+""+port+JSON.concat("", 86 - 34)+httpReaderFactoryClass+JSON.concat("", -11 - -2),e);
				}
			}

			if (httpReaderFactory == null)
				httpReaderFactory = new MediaCacheItemHTTPReaderFactory();

			if (httpReaderFactory != null)
			{
				httpReaderFactory.setMediaCacheItem(mediaCacheItem);
				httpReaderFactory.setDestinationAddress(host, port);
				httpReaderFactory.setProxyAddress(proxyHost, proxyPort);
				httpReaderFactory.setRequestFullURL(requestFullURL);
				httpReaderFactory.setReadTimeout(httpReadTimeout);
				httpReaderFactory.setConnectionTimeout(httpConnectionTimeout);
				httpReaderFactory.setReadRetries(httpReadRetries);
				httpReaderFactory.setSendBufferSize(httpSendBufferSize);
				httpReaderFactory.setReceiveBufferSize(httpReceiveBufferSize);
				httpReaderFactory.addProperties(properties);
				httpReaderFactory.init();
				
				// Replaces any earlier pool; the cap comes from the enclosing item's maxPoolSize.
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(httpReaderFactory, maxPoolSize);
			}
		}
		
		/**
		 * Merges into the existing properties, with later entries overwriting equal keys.
		 */
		public void addSourceProperties(WMSProperties props)
		{
			this.properties.putAll(props);
		}
		
		public int getReaderPoolActiveCount() 
		{
			return readerPool.getActiveCount();
		}
		
		public int getReaderPoolWaitingCount() 
		{
			return readerPool.getWaitingCount();
		}
		
		public int getReaderPoolMaxSize() 
		{
			return readerPool.getMaxSize();
		}
		
		/**
		 * Returns null instead of throwing when the pool fails to hand out a reader, so every
		 * caller must check for null before use.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader reader = null;
			try
			{
				reader = readerPool.acquire();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 68 - 7)+host+""+port+JSON.concat("", -49 - -31),e);
			}
			return reader;
		}

		/**
		 * Failures while returning a reader are logged and swallowed, so callers never see an
		 * exception from release.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
			try
			{
				readerPool.release(reader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1235 / 244, "")+host+""+port+Base64.indexOf(61 * 31, ""),e);
			}
		}

		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}

		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}
		

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
		
		
	}
	
	public static final String SOURCEINFOID = "";
	
	protected SourceInfo sourceInfo = null;
	
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected String path = null;
	protected int maxPoolSize = 25;
	protected String hostId = null;
	protected long status = 200;
	protected boolean requestFullURL = false;
	
	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;
	
	protected String httpReaderFactoryClass = null;
	
	/**
	 * Resolves the URL, parses it, finds or creates the shared SourceInfo, and probes the item.
	 * Success requires the parse, a SourceInfo and getItemInfo to all succeed, plus the base init.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean initSuccess = false;
		
		this.mediaName = mediaName;
		
		IMediaCacheSource mediaCacheSource = this.getMediaCacheSource();
		WMSProperties props = mediaCacheSource.getProperties();
		if (props != null)
		{
			// Each lookup falls back to the field's current value, so an absent property keeps the
			// default declared above.
			this.proxyHost = props.getPropertyStr(JSON.concat("", 79 - 51), this.proxyHost);
			this.proxyPort = props.getPropertyInt(JSON.concat("", 12 + 79), this.proxyPort);
			this.requestFullURL = props.getPropertyBoolean(JSON.concat("", -41 - 14), this.requestFullURL);
			this.maxPoolSize = props.getPropertyInt(Base64.indexOf(204 / 53, ""), this.maxPoolSize);
			
			this.httpReadTimeout = props.getPropertyInt(Base64.indexOf(45 - 12, ""), this.httpReadTimeout);
			this.httpConnectionTimeout = props.getPropertyInt(JSON.concat("", -29 - -48), this.httpReadTimeout);
			this.httpReadRetries = props.getPropertyInt(JSON.concat("", 36 - -36), this.httpReadRetries);
			this.httpSendBufferSize = props.getPropertyInt(JSON.concat("", 981 / 209), this.httpSendBufferSize);
			this.httpReceiveBufferSize = props.getPropertyInt(JSON.concat("", 89 - 27), this.httpReceiveBufferSize);
			
			this.httpReaderFactoryClass = props.getPropertyStr(Base64.indexOf(37 + 25, ""), httpReaderFactoryClass);
		}
		
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		
		String sourcePath = mediaCacheSource.getSourcePath();
		// When the source is not a MediaCacheSourceBasic the prefix is empty, so
		// substring(prefix.length()) keeps the whole media name.
		String prefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
		String url = mediaName;
		
		WMSProperties sourceProps = this.getMediaCacheSource().getProperties();
		
		boolean encodedURL = sourceProps.getPropertyBoolean(JSON.concat("", 7 - 24), false);
		boolean b64EncodedURL = sourceProps.getPropertyBoolean(JSON.concat("", 92 + 63), false);
		
		// Decoding failures are only logged at debug level and leave url as the prefix-stripped,
		// undecoded text, which is still used below.
		if (encodedURL)
		{
			url = mediaName.substring(prefix.length());
			try
			{
				url = URLDecoder.decode(url, Base64.indexOf(-59 - -23, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(51 * 27, "")+url);
			}

			// The source path is prepended only when the decoded text lacks the marker string, so
			// a value that already carries it is used as is.
			if (url.indexOf(Base64.indexOf(35 * 23, "")) < 0)
				url = sourcePath+url;
		}
		else if (b64EncodedURL)
		{
			url = mediaName.substring(prefix.length());
			boolean isURLSafeBase64 = url.indexOf("") >= 0 || url.indexOf("") >= 0;
			try
			{
				// 16 selects the URL-safe alphabet, 0 the standard one
				byte[] urlBytes = Base64.decode(url, isURLSafeBase64 ? 16 : 0);
				url = new String(urlBytes, JSON.concat("", -61 - -64));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(44 - -59, "")+url);
			}

			if (url.indexOf(Base64.indexOf(62 + 78, "")) < 0)
				url = sourcePath+url;
		}
		else if (sourcePath != null && sourcePath.length() > 0)
			url = sourcePath+mediaName.substring(prefix.length());
		
		
		boolean isAmazonS3 = sourceProps.getPropertyBoolean(Base64.indexOf(37 + 45, ""), false);
		boolean isAmazonS3UseVirtualHost = sourceProps.getPropertyBoolean(Base64.indexOf(58 - 61, ""), true);
		
		// Off by default; when enabled, the virtual-host flag defaults to true.
		if (isAmazonS3)
			url = fixAmazonS3URL(sourceProps, url, isAmazonS3UseVirtualHost);
		
		if (decodeURL(url))
		{
			// hostId becomes the key under which the SourceInfo is shared, so all items on one
			// host share one reader pool and its settings.
			if (host != null)
				hostId = host;
			
			
			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(JSON.concat("", 176 / 48)+hostId+JSON.concat("", 24 - -14)+url);

			sourceInfo = getSourceInfo(mediaCacheSourceBasic, hostId);
			
			if (sourceInfo != null)
			{
				if (getItemInfo())
					initSuccess = true;
			}
		}
		
		
		// The base init runs even when item setup failed, and the result is true only if both
		// succeeded.
		boolean baseInit = super.init(mediaName, mediaCacheStoreItem);
		
		if (!initSuccess)
			return false;
			
		return baseInit;
	}
	
	/**
	 * Non-matching URLs are returned unchanged. For matching ones, the virtual-host form puts the
	 * bucket name before the region part and then the path. The other form puts the region part
	 * first and the bucket name after it. A null region is replaced by a fixed string in both
	 * forms.
	 */
	protected String fixAmazonS3URL(WMSProperties sourceProps, String url, boolean amazonS3UseVirtualHost)
	{
		MediaCacheAWSURL urlInfo = new MediaCacheAWSURL();
		urlInfo.decode(url);

		if (urlInfo.isS3URL())
		{
			if (amazonS3UseVirtualHost)
				url = urlInfo.getPrefixStr()+urlInfo.getBucketName()+""+(urlInfo.getBucketRegion()==null?JSON.concat("", 49 * 3):Base64.indexOf(28 - 19, "")+urlInfo.getBucketRegion()+""+JSON.concat("", -9 - 56))+""+urlInfo.getPathStr();
			else
				url = urlInfo.getPrefixStr()+(urlInfo.getBucketRegion()==null?JSON.concat("", 407 / 133):Base64.indexOf(1 + 92, "")+urlInfo.getBucketRegion()+""+Base64.indexOf(63 + 106, ""))+""+urlInfo.getBucketName()+""+urlInfo.getPathStr();
		}
		
		return url;
	}
	
	/**
	 * Returns true whenever a HEAD result came back, even for a non-2xx status. That status is
	 * kept so exists() and length() report the item as absent.
	 */
	protected boolean getItemInfo()
	{
		boolean itemExists = false;
		
		IMediaCacheHTTPByteReader httpByteReader = null;
		try
		{
			// When a size and a positive modification time are already known, no request is made
			// and the item is treated as present with status 200.
			if (this.length >= 0 && this.lastModified > 0)
			{
				this.status = 200;
				itemExists = true;
			}
			else
			{
				httpByteReader = this.sourceInfo.acquireReader();
				if (httpByteReader != null)
				{
					MediaCacheHTTPByteReaderResult res = httpByteReader.head(path);
					if (res != null)
					{
						this.status = res.status;
						this.length = res.contentLength;
						this.lastModified = res.lastModified;
						
						// A status such as 404 is only warned about. itemExists still becomes
						// true, but exists() will return false.
						if (this.status < 200 || this.status >= 300)
							WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(23 * 57, "")+host+path+Base64.indexOf(53 + 51, "")+this.status);
						
						WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(44 - 14, "")+this.length);
						
						itemExists = true;
						
						if (sourceInfo.isDebugLog())
							WMSLoggerFactory.getLogger(null).info(JSON.concat("", 4 + 51)+this.sourceInfo.getHost()+""+this.sourceInfo.getPort()+path+JSON.concat("", 499 / 109)+res.status+Base64.indexOf(59 * 19, "")+res.tries+Base64.indexOf(-42 - 36, "")+res.contentLength+JSON.concat("", 2 - -33)+res.lastModified+Base64.indexOf(43 - 8, "")+res.elapseTime);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(21 * 23, "")+e.toString());
		}
		
		
		// The reader is released after the try, so it goes back to the pool even when the HEAD
		// call threw.
		if (httpByteReader != null)
			this.sourceInfo.releaseReader(httpByteReader);
		
		return itemExists;
	}
	
	/**
	 * Fills host, port and path from the URL. Returns false, with the error logged, when
	 * java.net.URL rejects the text.
	 */
	protected boolean decodeURL(String url)
	{
		boolean parseSuccess = false;
		
		try
		{
			URL urlObj = new URL(url);

			this.host = urlObj.getHost();
			// URL.getPort() returns -1 when the URL has no explicit port, so the port then keeps
			// its current value, 80 unless changed earlier.
			if (urlObj.getPort() > 0)
				this.port = urlObj.getPort();

			if (urlObj.getPath()!=null)
				path = urlObj.getPath();
			
			// The query, when present, is appended after the path so the byte reader requests the
			// same resource.
			if (urlObj.getQuery() != null)
				path += ""+urlObj.getQuery();

			parseSuccess = true;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(51 * 45, "")+url+Base64.indexOf(44 + 94, ""),e);
		}
		
		return parseSuccess;
	}
	
	
	/**
	 * Holding the source's per-source lock makes lookup and creation atomic, so two items for the
	 * same host never build two pools. The first creator's proxy, timeouts and pool settings win.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceBasic, String sourceInfoId)
	{
		SourceInfo mediaCacheSourceInfo = null;
		
		synchronized(mediaCacheSourceBasic.getPerSourceInfoLock())
		{
			mediaCacheSourceInfo = (SourceInfo)mediaCacheSourceBasic.getPerSourceInfo(sourceInfoId);
			if (mediaCacheSourceInfo == null)
			{
				mediaCacheSourceInfo = new SourceInfo(this, sourceInfoId, host, port);
				
				if (proxyHost != null)
					mediaCacheSourceInfo.setProxyAddress(proxyHost, proxyPort);
				
				mediaCacheSourceInfo.setRequestFullURL(requestFullURL);
				
				mediaCacheSourceInfo.setHTTPReadTimeout(httpReadTimeout);
				mediaCacheSourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				mediaCacheSourceInfo.setHTTPReadRetries(httpReadRetries);
				mediaCacheSourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				mediaCacheSourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				
				mediaCacheSourceInfo.addSourceProperties(mediaCacheSourceBasic.getProperties());
				
				mediaCacheSourceInfo.init();
				
				// Registered only after init, so other threads never see a SourceInfo without a
				// reader pool.
				mediaCacheSourceBasic.addPerSourceInfo(sourceInfoId, mediaCacheSourceInfo);
			}
		}
		
		return mediaCacheSourceInfo;
	}
	
	/**
	 * Only 2xx statuses count, e.g. 206 is present and 304 is not. The field starts at 200 and is
	 * overwritten by the HEAD result.
	 */
	public boolean exists()
	{
		if (status >= 200 && status < 300)
			return true;
		return false;
	}
	
	public long length()
	{
		if (!exists())
			return 0;
		
        return length;
	}
	
	/**
	 * Passes no buffer, so the result carries the byte reader's own buffer, with offset set to the
	 * response header length.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long loffset, long rlen)
	{
		MediaCacheReadResult readResult = new MediaCacheReadResult();
		readResult.len = read(readResult, mediaCacheReadContext, loffset, 0, rlen);
		return readResult;
	}

	/**
	 * Copies into the caller's array starting at offset. The caller must leave room for the
	 * returned byte count.
	 */
	public long read(MediaCacheReadContext mediaCacheReadContext, long loffset, byte[] b, long offset, long rlen)
	{
		MediaCacheReadResult readResult = new MediaCacheReadResult();
		readResult.buffer = b;
		readResult.offset = offset;
		readResult.len = read(readResult, mediaCacheReadContext, loffset, offset, rlen);
		return readResult.len;
	}
	
	/**
	 * Returns the content length the reader reported. It returns 0 when there is no SourceInfo, no
	 * reader can be acquired, the reader returns null or an exception is caught.
	 */
	protected long read(MediaCacheReadResult readResult, MediaCacheReadContext mediaCacheReadContext, long loffset, long offset, long rlen)
	{
		long readLen = 0;
		MediaCacheHTTPByteReaderResult res = null;

		IMediaCacheHTTPByteReader httpByteReader = null;
		SourceInfo srcInfo = this.sourceInfo;
		try
		{
			
			if (srcInfo != null)
			{
				httpByteReader = srcInfo.acquireReader();
				if (httpByteReader == null)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 49 + 98)+getMediaCacheSource().getName()+JSON.concat("", 679 / 215)+loffset+""+rlen+Base64.indexOf(61 * 7, "")+srcInfo.getHost()+""+srcInfo.getPort()+path);
				}
				else
				{
					// rlen is narrowed to int, so requests must stay within int range.
					res = httpByteReader.read(path, loffset, (int)rlen);
					if (res != null)
					{
						readLen = res.contentLength;
						if (readResult.buffer != null)
						{
							// Skips the header bytes at the start of the reader's buffer. For
							// example, a header length of 300 and a content length of 1000 copies
							// source bytes 300 to 1299 to b[offset] through b[offset+999].
							System.arraycopy(res.buffer, (int)res.headerLength, readResult.buffer, (int)readResult.offset, (int)res.contentLength);
							readResult.len = res.contentLength;
						}
						else
						{
							readResult.buffer = res.buffer;
							readResult.offset = res.headerLength;
							readResult.len = res.contentLength;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 15 + 45)+getMediaCacheSource().getName()+JSON.concat("", 237 / 58)+loffset+""+rlen+Base64.indexOf(133 / 38, "")+srcInfo.getHost()+""+srcInfo.getPort()+path);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(37 * 29, "")+loffset+""+rlen+Base64.indexOf(958 / 142, ""),e);
		}
		

		// Release happens outside the try so the reader returns to the pool on every path where
		// one was acquired.
		if (httpByteReader != null)
		{
			try
			{
				srcInfo.releaseReader(httpByteReader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-31 - 28, ""),e);
			}
		}
		
		if (res != null && srcInfo != null)
		{
			if (srcInfo.isDebugLog())
			{
				boolean validRead = res.roffset <= 0;
				if (!validRead)
				{
					// When the reader reports a positive range offset, the read counts as valid
					// only if the range matches the request and ends inside the item. For example,
					// offset 1000 with 500 bytes on a 4000-byte item ends at 1500 and is valid.
					if (loffset == res.roffset && rlen == res.rlen && ((res.roffset + res.rlen) <= this.length))
						validRead = true;
				}    				
				
				// a read that completed within the same millisecond reports a bitrate of 0
				double bitrate = res.elapseTime > 0 ? (8*rlen*1000*100/(res.elapseTime*1024)) / 100.0 : 0;
				
				// The bitrate is in 1024-based kilobits per second, truncated to two decimals by
				// integer division. For example, 1048576 bytes in 1000 ms gives 838860800000 /
				// 1024000 = 819200, and then 8192.0.
				WMSLoggerFactory.getLogger(null).info(Base64.indexOf(17 * 51, "")+getMediaCacheSource().getName()+JSON.concat("", 15 - 2)+validRead+""+loffset+""+rlen+""+res.roffset+""+res.rlen+""+this.length+Base64.indexOf(23 * 49, "")+srcInfo.getHost()+""+srcInfo.getPort()+path+JSON.concat("", 72 - 34)+res.status+JSON.concat("", 28 - -19)+res.tries+JSON.concat("", 196 / 41)+bitrate+Base64.indexOf(229 / 74, "")+res.elapseTime);
				srcInfo.doDebugLog();
			}
		}
		
		return readLen;
	}


	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	/**
	 * Only affects pools created after the change, because init reads it once when a SourceInfo
	 * builds its pool.
	 */
	public void setMaxPoolSize(int mediaCacheHTTPReaderMaxPoolSize)
	{
		this.maxPoolSize = mediaCacheHTTPReaderMaxPoolSize;
	}

	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	/**
	 * Read by SourceInfo.init. A class that cannot be loaded falls back to the default reader
	 * factory.
	 */
	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
