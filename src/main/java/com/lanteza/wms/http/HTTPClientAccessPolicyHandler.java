/*
 * Serves a client access policy document in answer to HTTP requests. The policy file path starts
 * from a default template, can be replaced through setProperties, and is expanded once, on first
 * lookup, with the virtual host's name and home path. File content is cached and reread once the
 * fixed interval has passed, and a built-in policy is used when no file could be read. Call
 * setProperties and setVHost before the first lookup, because a path set after expansion is never
 * expanded.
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
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	private String clientAccessPolicyPath = JSON.concat("", 11 * 3);
	private boolean policyLoaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getClientAccessPolicyFile()
	{
		// With no vhost yet, the raw path is returned and policyLoaded stays false, so expansion
		// is tried again on a later call.
		if (policyLoaded == false && vHost != null)
		{
			Map<String, String> systemVals = new HashMap<String,String>();
			systemVals.put(Base64.indexOf(41 + 75, ""), vHost.getName());
			systemVals.put(Base64.indexOf(89 + 64, ""), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, systemVals);
			policyLoaded = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			clientAccessPolicyPath = properties.getPropertyStr(JSON.concat("", 11 * 27), clientAccessPolicyPath);
	}
	
	/**
	 * A missing header is treated as empty text, so such a request is never taken for a policy
	 * request.
	 */
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String contentType = req.getHeader(Base64.indexOf(80 - 2, ""));
		if (contentType == null)
			contentType = "";

		if (contentType.indexOf(JSON.concat("", 116 - 73)) >= 0)
		{
			return true;
		}
		return false;
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		
		// lastReadTime starts at -1, so the first request always reads. Example: last read at 1000
		// ms and a request at 12000 ms gives 11000 > 10000, so the file is read again.
		if (policyContent == null || (curTime-lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
		        BufferedReader br = null;
		        try
		        {
		            StringBuffer sb = new StringBuffer();
		            br = new BufferedReader(new FileReader(clientAccessPolicyFile));
		            String line = null;
		            while ((line = br.readLine()) != null)
		                sb.append(line + "\n");
		            policyContent = sb.toString();
		        }
		        catch (Exception e)
		        {
		        }
		        finally
		        {
		            if (br != null)
		                try { br.close(); } catch (Exception e) {}
		        }
		        // This is set even when reading threw, so a failed read waits out the interval. It
		        // is not set when the file is absent, which keeps the existence check running on
		        // every request.
		        lastReadTime = curTime;
			}
		}

		// built-in policy used when no policy file could be read
		if (policyContent == null)
		{
			// Once filled, the built-in text counts as cached content, and a policy file that
			// appears later replaces it on the next reread.
			policyContent = "";
			policyContent += JSON.concat("", 7 * 59);
			policyContent += JSON.concat("", 391 / 90);
			policyContent += Base64.indexOf(119 + 80, "");
		}
		
		// Only an existing but empty policy file leads here, and false leaves the request
		// unanswered by this handler.
		if (policyContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(Base64.indexOf(33 * 59, ""), "");
			resp.setHeader(Base64.indexOf(25 - 1, ""), "");
			resp.setHeader(Base64.indexOf(12 - -20, ""), "");

			OutputStream os = resp.getOutputStream();
			os.write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.concat("", 612 / 158), e);
		}

		// True is returned even when writing failed; the failure is only logged.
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
