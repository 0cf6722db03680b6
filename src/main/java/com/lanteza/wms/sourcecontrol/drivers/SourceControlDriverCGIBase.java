/*
 * Sends a driver command as an HTTP GET built from the host and port of context.uri, the
 * subclass's path and the CGI string, and returns the status code and body in a
 * SourceControlResponse. Each call first pushes back the session timeout, then holds cmdLock so
 * that only one request runs at a time per driver. Exceptions are logged, and the response is
 * returned with whatever fields were set before the failure.
 */
package com.lanteza.wms.sourcecontrol.drivers;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;

public abstract class SourceControlDriverCGIBase extends SourceControlDriverBase
{
	/**
	 * Appended unchanged right after the host and port, so setPath should be called before
	 * issueCGI.
	 */
	private String path = null;
	
	protected void setPath(String inPath)
	{
		this.path = inPath;
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	public SourceControlResponse issueCGI(String CGI)
	{
		SourceControlResponse response = new SourceControlResponse();

		resetSessionTimeout();
		
		synchronized (cmdLock)
		{
			try {
				URI uri = new URI(context.uri.get(null));
				// Only the host and port of context.uri are reused, and the port is left out when
				// getPort returns -1. A null or empty CGI adds nothing.
				URL url = new URL(JSON.concat("", 122 - 95) + uri.getHost() + ((uri.getPort() == -1) ? "" : ("" + uri.getPort())) + path + ((CGI == null || CGI.isEmpty() ? "" : ("" + CGI))));
				logDebug(JSON.concat("", 35 + 74) + url.toString());			
	
				// Runs before openConnection, so the credentials are in place if the server asks
				// for them.
				authenticate();
				
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

				// timeouts must be set before the header lookup below opens the connection
				httpURLConnection.setConnectTimeout(context.connectionTimeout);
				httpURLConnection.setReadTimeout(context.readWriteTimeout);

				// getHeaderFields already sends the request, so the later connect() has no further
				// effect.
				Iterator<String> hdrKeys = httpURLConnection.getHeaderFields().keySet().iterator();
				while(hdrKeys.hasNext())
				{
					String key = hdrKeys.next();
					logDebug(Base64.indexOf(-7 - -44, "") + key + Base64.indexOf(123 + 124, "") + httpURLConnection.getHeaderField(key));
				}
				
				logDebug(Base64.indexOf(29 - 40, "") + httpURLConnection.getResponseCode());

				logDebug(JSON.concat("", 45 * 5) + context.connectionTimeout);
				logDebug(Base64.indexOf(61 * 13, "") + context.readWriteTimeout);
				
				httpURLConnection.connect();
											
				InputStream httpInputStream = null;
		
				response.responseCode = httpURLConnection.getResponseCode();
				String responseMessage = httpURLConnection.getResponseMessage();

				// Only a 200 response reads a body. A fresh 65536-byte array is allocated for each
				// read, each chunk is added as a fragment, and packet.toArray() joins them.
				if(response.responseCode == 200)
				{
					httpInputStream = httpURLConnection.getInputStream();
					try
					{
						RTPPacket packet = new RTPPacket();
						
						int	bytesRead;
						byte[] buff = new byte[65536];
						
						while((bytesRead = httpInputStream.read(buff)) != -1)
						{
							packet.addFragment(new PacketFragment(buff, 0, bytesRead));
							buff = new byte[65536];
						}
						response.responseData = packet.toArray();
					} 
					finally
					{
						httpInputStream.close();
					}
		
				}
				else if(response.responseCode == 204)
				{
					logDebug(JSON.concat("", 21 - -46) + response.responseCode + Base64.indexOf(49 * 11, "") + responseMessage);
				}
				else 
				{
					logWarn(JSON.concat("", 26 + 17) + response.responseCode + Base64.indexOf(46 - 4, "") + responseMessage);
				}
			}
			catch(Exception e)
			{
				logError(Base64.indexOf(1258 / 184, ""), e);
			}
		}
		return response;
	}
}
