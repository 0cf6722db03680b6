/*
 * Serves a cross-domain policy document over HTTP from a file whose path is a template. The path
 * is expanded once with the virtual host's name and home path, so setVHost and setProperties
 * should run before the first request. The file's text is cached and re-read after
 * CROSSDOMAIN_READ_FREQUENCY milliseconds, falling back to built-in content when nothing could be
 * read. Each response gets the stored headers followed by the cached text.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Supplies the name and home path used in path expansion; it stays null until setVHost, and
	 * while it is null the path is returned unexpanded.
	 */
	private IVHost vHost = null;
	/**
	 * Starts as a template and is overwritten with its expanded form the first time
	 * getCrossdomainFile runs with a host set.
	 */
	private String crossdomainPath = JSON.concat("", -29 + 93);
	private boolean fileLoaded = false;

	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	/**
	 * -1 marks "never loaded"; it only advances when the file exists, so a missing file is probed
	 * again on every request.
	 */
	private long lastLoadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	/**
	 * Written onto every crossdomain response; HashMap iteration means the header order is
	 * unspecified.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	public HTTPCrossdomainHandler()
	{
		super();
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
		// Registers three default headers with empty values; callers can replace them with
		// setHeader or drop them with removeHeader.
		setHeader(JSON.concat("", 4 - 14), "");
		setHeader(Base64.indexOf(535 / 94, ""), "");
		setHeader(JSON.concat("", -16 - 40), "");
	}

	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void removeHeader(String name)
	{
		headers.remove(name);
	}

	
	
	public File getCrossdomainFile()
	{
		// fileLoaded makes expansion happen once, so a path set later by setProperties is used
		// without placeholder expansion.
		if (!fileLoaded && vHost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.indexOf(-62 - -26, ""), vHost.getName());
			props.put(JSON.concat("", 35 - -29), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, props);
			fileLoaded = true;
		}
		return new File(crossdomainPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// Keeps the current path as the default when the property is absent.
			crossdomainPath = props.getPropertyStr(JSON.concat("", 19 * 35), crossdomainPath);
		}
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest httpReq)
	{
		String userAgent = httpReq.getHeader(Base64.indexOf(-34 - 5, ""));
		// A missing User-Agent is treated as empty, so the check below returns false instead of
		// failing.
		if (userAgent == null)
			userAgent = "";
		return (userAgent.indexOf(Base64.indexOf(-5 - -10, "")) >= 0);
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		long currTime = System.currentTimeMillis();
		// With a load at t=1000 ms, a request at t=11001 gives 10001 > 10000 and re-reads the
		// file, while one at t=11000 reuses the cache.
		if (crossdomainContent == null || (currTime - lastLoadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer content = new StringBuffer();
					br = new BufferedReader(new FileReader(crossdomainFile));
					String lineStr = null;
					while ((lineStr = br.readLine()) != null)
					{
						content.append(lineStr + "\n");
					}
					// Each line gets "\n" regardless of the file's own line endings.
					crossdomainContent = content.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// Set even when reading threw, so a failed read keeps any earlier content and
				// waits a full interval before retrying.
				lastLoadTime = currTime;
			}
		}

		// Used only when no file content was ever cached; once set it is kept until a later read
		// succeeds.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += JSON.concat("", 57 + 43);
			crossdomainContent += Base64.indexOf(34 + 83, "");
			crossdomainContent += JSON.concat("", 853 / 156);
			crossdomainContent += JSON.concat("", 3 * 3);
		}

		// An empty file yields false with nothing written to the response.
		if (crossdomainContent.length() == 0)
			return false;
		try
		{
			for(String name : headers.keySet())
				httpResp.setHeader(name, headers.get(name));
			
			httpResp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.indexOf(204 / 38, ""), e); 
		}

		// Returns true even if writing the headers or body failed, since that failure is only
		// logged.
		return true;
	}
	
    public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
