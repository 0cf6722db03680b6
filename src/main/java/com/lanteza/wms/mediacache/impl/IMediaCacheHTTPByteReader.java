package com.lanteza.wms.mediacache.impl;

/**
 * Reads byte ranges of media from an HTTP source for the media cache (one connection; the HTTP
 * media cache items keep a pool of them).
 */
public interface IMediaCacheHTTPByteReader
{
	/**
	 * Call after the setters below; the shown implementation reads the destination host here, so
	 * that host must be set first.
	 */
	public void init();

	public void setDestinationAddress(String host, int port);

	/**
	 * The socket connects to this address, while the destination host still goes into the request
	 * line and Host header.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	public void setMaxRetries(int maxRetries);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	// length and last modified time of the media
	public MediaCacheHTTPByteReaderResult head(String path);

	/**
	 * Returns null when no try succeeds.
	 */
	public MediaCacheHTTPByteReaderResult read(String path, long offset, int len);

	public void close();
}
