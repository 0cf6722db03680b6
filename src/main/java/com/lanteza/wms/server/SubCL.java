/*
 * Runs the license check for the server process and reports what it finds. It first gathers host
 * details: a sorted set of non-zero MAC addresses, a version text, a serial number and the server
 * and session GUIDs. It then takes one of two paths: it challenges the keys listed in
 * MediaStreamBase.sinfo through reflectively loaded methods, or it contacts remote hosts over HTTP
 * in three header-based steps (handshake, key exchange, validation) and posts encoded status
 * reports. cs runs the first check in the calling thread and, on a pass, registers itself with a
 * shared module list; pg later starts an MR thread once checkIntervalMs has passed since
 * lastCheckTime. Reports that could not be sent are encrypted, hex-encoded and kept in a data file
 * under the server home, then sent after the next successful validation. Several outcomes end the
 * JVM through System.exit unless marker texts are found in the mod text that RTMPRequestAdapter.fS
 * builds from sinfo values.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * One instance holds the host details copied into every SubSes, the scheduling state shared by pg
 * and MR threads (lastCheckTime, checkRunning and checkThread, guarded by synchronizing on the
 * instance), and the proxy and retry settings read once in the constructor. The status counter and
 * successCount live here as well, so they persist from one check to the next.
 */
public class SubCL
{
	/**
	 * Milliseconds passed to HttpURLConnection.setConnectTimeout on each exchange through gct;
	 * httpExchange sets a limit only for the connect phase.
	 */
	private int connectTimeout = 8000;
	
	/**
	 * An empty address, the default, leaves proxy null, so httpExchange connects directly.
	 */
	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	/**
	 * This port is used only when an address property is set but no port property is.
	 */
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
	
	/**
	 * wowzaVersion, macAddress and serialNumber are set by collectHostInfo and copied into every
	 * SubSes built by checkHost and runLicenseChecks. They stay null until cs has run, and a
	 * failed interface scan sets macAddress to null.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Both GUIDs are read from Server in collectHostInfo and written as lines of the status report
	 * by buildSystemInfo.
	 */
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * This is -1 until cs finishes with result 0. pg schedules nothing while it is -1, and
	 * afterwards it measures the interval from the last success or from the last background start.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while an MR thread is running. pg sets it and MR clears it under the same lock, so at
	 * most one background check runs at a time.
	 */
	private boolean checkRunning = false;
	
	/**
	 * Counter written into each status report and incremented after each complete buildSystemInfo.
	 * The first report carries 0 and each later one a higher number.
	 */
	private int status = 0;
	
	/**
	 * One hour, 3,600,000 ms. cs replaces it with hours parsed from the mod text and may lower it
	 * to a server property between 5 and 60 minutes. A zero or negative value stops pg from
	 * scheduling.
	 */
	private int checkIntervalMs = 1 * 60 * 60 * 1000;
	
	/**
	 * HTTP proxy, created in the constructor only when the address property is non-empty.
	 */
	private Proxy proxy = null;
	private String proxyUsername = DEFAULT_LICENSESERVERPROXYUSERNAME;
	private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;
	
	/**
	 * Set the first time MR evaluates expiry and never reset, so the third elapsed-time test in MR
	 * counts from the first failing background check.
	 */
	private long startTime = -1;
    /**
     * Number of checks returning 0, counted by both cs and MR. MR runs its expiry logic for result
     * 4 only while this is still 0.
     */
    private int successCount = 0;
	/**
	 * Number of attempts made on the key path of runLicenseChecks, clamped to 1..10 by the
	 * constructor.
	 */
	private int maxRetries = 3;
	/**
	 * Pause between those attempts in milliseconds, clamped to 0..10000; with 0 the next attempt
	 * starts at once.
	 */
	private int retryDelayMs = 1000;
	
	/**
	 * Reads the proxy and retry settings from the server properties. Every failure is swallowed,
	 * so fields assigned before the failure keep their new values and the rest keep their
	 * defaults. When Server.getInstance returns null, nothing changes.
	 */
	public SubCL()
	{
        try
        {
        	IServer server = Server.getInstance();
        	if (server != null)
        	{
		        // Each property lookup takes a default, so a missing property keeps the field
		        // value shown above.
		        String proxyAddress = server.getProperties().getPropertyStr(JSON.concat("", 88 + 4),DEFAULT_LICENSESERVERPROXYADDRESS);
		        if (proxyAddress != null && !proxyAddress.isEmpty())
		        {
		        	// The port is read only when an address exists; together they build an
		        	// HTTP-type proxy.
		        	int proxyPort = server.getProperties().getPropertyInt(Base64.indexOf(196 / 47, ""),DEFAULT_LICENSESERVERPROXYPORT);
		    		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
		        }
		        // The credentials are read even without a proxy. httpExchange uses them only when
		        // proxy is set and both are non-empty.
		        proxyUsername = server.getProperties().getPropertyStr(Base64.indexOf(732 / 148, ""),proxyUsername);
		        proxyPassword = server.getProperties().getPropertyStr(Base64.indexOf(63 + 26, ""),proxyPassword);
		        
		        // Retry values come straight from configuration and are bounded before use.
		        maxRetries = server.getProperties().getPropertyInt(JSON.concat("", 13 * 49),maxRetries);
		        retryDelayMs = server.getProperties().getPropertyInt(JSON.concat("", 11 * 45),retryDelayMs);
		        
		        // Example: a configured 25 becomes 10 and 0 becomes 1, so after clamping
		        // runLicenseChecks makes at least one attempt.
		        if (maxRetries > 10)
		        	maxRetries = 10;
		        if (maxRetries < 1)
		        	maxRetries = 1;
		        // Example: 15000 becomes 10000 and -5 becomes 0; runLicenseChecks sleeps only when
		        // the value is positive.
		        if (retryDelayMs > 10000)
		        	retryDelayMs = 10000;
		        if (retryDelayMs < 0)
		        	retryDelayMs = 0;

          	}
        }
        catch(Exception e) {}
	}
	
    /**
     * httpExchange reads this for every connection, so a change made through sct applies from the
     * next exchange.
     */
    public int gct()
    {
        return connectTimeout;
    }

    /**
     * No range check is made. A value of 0 means an unlimited connect wait for HttpURLConnection,
     * and a negative value makes setConnectTimeout throw IllegalArgumentException, which the step
     * methods turn into result 4.
     */
    public void sct(int t)
    {
    	connectTimeout = t;
    }   
    
    // private methods
    private final String joinParams(Map<String,String> params)
    {
    	// Flattens a parameter map into one header value. Each key and its value are joined by one
    	// looked-up separator, and pairs by another. The pairs follow HashMap iteration order, not
    	// insertion order, and an empty map gives an empty string.
    	Iterator i = params.keySet().iterator();
    	StringBuffer params1 = new StringBuffer();
    	
    	while (i.hasNext())
    	{
    		String k1 = (String)i.next();
    		String k2 = params.get(k1);

            // The pair separator goes only between pairs. For two entries the result is key1,
            // separator, value1, pair separator, key2, separator, value2.
            if (params1.length() > 0)
                params1.append(JSON.concat("", 45 * 29));
            
            params1.append(k1+JSON.concat("", -2 - -53)+k2+"");
    	}
    	
    	return params1.toString();
    }
    
    /**
     * Performs one HTTP request and returns the whole response body. When headerValues is given,
     * the response header fields are copied into it after the body is read. Any failure propagates
     * to the caller, including the IOException that HttpURLConnection's getInputStream throws for
     * an error status; the step methods map it to result 4.
     */
    private final byte[] httpExchange(String urlString, String method, byte[] postData, Map<String,String> headers, Map<String,List<String>> headerValues) throws Exception
    {
    	HttpURLConnection httpConn = null;
    	URL url = null;
    	OutputStream os = null;
    	
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        url = new URL(urlString);
        // With a proxy configured, the connection goes through it and may carry proxy credentials;
        // otherwise it connects directly.
        if (proxy != null)
        {
        	httpConn = (HttpURLConnection)url.openConnection(proxy);
       		// Both credential strings must be non-empty. They are concatenated, Base64-encoded and
       		// sent as a header value after a looked-up prefix.
       		if (proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
       		{
       			String proxyCreds = new String(proxyUsername+""+proxyPassword);
       			String encodedProxyCreds =  Base64.encodeBytes(proxyCreds.getBytes());
       			httpConn.setRequestProperty(Base64.indexOf(874 / 163, ""), Base64.indexOf(3 - -49, "") + encodedProxyCreds);
       		}
        }
        else
        {
        	httpConn = (HttpURLConnection)url.openConnection();
        }
        // Only the connect timeout is set here; the read loop below waits as long as the stream
        // stays open.
        int timeOut = gct();
        httpConn.setConnectTimeout(timeOut);
        // A null method keeps the connection's default. The three step methods pass null and send
        // no body, while sendLogEntry passes a looked-up method and a body.
        if (method != null)
        	httpConn.setRequestMethod(method);
        httpConn.setDoInput(true);
        // setDoOutput must be true before getOutputStream can be used for the body.
        httpConn.setDoOutput(true); 
        // Caching is disabled so that each check reaches the remote host.
        httpConn.setUseCaches(false);
        httpConn.setRequestProperty(Base64.indexOf(200 / 33, ""), "");
        // The length header is set from the body size before any bytes are written.
        if (postData != null)
        	httpConn.setRequestProperty(Base64.indexOf(-51 - -13, ""), ""+postData.length);
    	
        // Caller headers are applied after the fixed ones, so a caller entry with the same name
        // replaces them.
        if (headers != null)
        {
        	Iterator<String> keyIter = headers.keySet().iterator();
        	while(keyIter.hasNext())
        	{
        		String k = keyIter.next();
        		String v = headers.get(k);
        		httpConn.setRequestProperty(k, v);
        	}
        }

        if (postData != null)
        {
	        // Writing the body sends the request here; without a body, the request goes out when
	        // getInputStream is called below.
	        os = httpConn.getOutputStream();  
	        os.write(postData);
	        os.flush();
        }

        DataInputStream dis = new DataInputStream(httpConn.getInputStream());

    	baos = new ByteArrayOutputStream();
    	dos = new DataOutputStream(baos);
    	
    	// The body is copied in 64 KiB chunks until read returns -1. The 1 ms sleep after each
    	// chunk slows the copy without changing the result.
    	int readCopyBuffer = 64 * 1024;
    	byte[] buffer = new byte[readCopyBuffer];
    	
        while (true)
        {
        	int readCount = dis.read(buffer,0,readCopyBuffer);
        	if (readCount == -1)
        		break;
        	
        	dos.write(buffer,0,readCount);
        	Thread.sleep(1);
        }
        
        // Header fields are captured after the body. The map from getHeaderFields includes an
        // entry with a null key holding the status line, and processHeaders receives it as it is.
        if (headerValues != null)
        {
        	Map<String, List<String>> headerValuesIn = httpConn.getHeaderFields();
        	headerValues.putAll(headerValuesIn);
        }
        
        dis.close();

        // The body is returned for callers that want it; the three step methods ignore it and read
        // only headers.
        return baos.toByteArray();
    }
    
    /**
     * First step with a host: sends the request parameters, a fresh client nonce and the session
     * cookies in headers, then checks the reply headers. Returns 0 on success, 4 when the exchange
     * throws, 5 when the status value differs, 2 when the authorization, server nonce or realm is
     * missing or rejected, and 1 for any other exception. On success pcss holds the server nonce
     * and realm that performKeyExchange needs.
     */
    private final int performHandshake(String host, SubSes pcss)
    {
        // Starts at 1, so an unexpected exception caught at the end yields 1.
        int result = 1;
    	
        try 
        {
            Map<String,String> params = new HashMap<String,String>();
            Map<String,List<String>> resultHeaderList = new HashMap<String,List<String>>();
            Map<String,String> postHeaders = new HashMap<String,String>();

            // The first two parameters identify the request and its step. The nonce comes from
            // pcss.generateNonce, so each handshake sends a new one.
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)),pcss.generateNonce());
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)),RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
            // The parameters travel as one header built by joinParams, and a second header carries
            // pcss.getCookieValues.
            postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),joinParams(params));
            postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),pcss.getCookieValues());

            try
            {
            	// The response body is discarded; only the headers copied into resultHeaderList
            	// are used.
            	httpExchange(host, null, null, postHeaders, resultHeaderList);
            }
            catch(Exception e4)
            {
            	return 4;
            }
            
            // processHeaders turns the raw multi-valued header map into the single-valued map read
            // below.
            Map resultHeaders = pcss.processHeaders(resultHeaderList);
            
            // If this header is absent, response is null and equals throws NullPointerException.
            // The outer catch then leaves result at 1 rather than 5.
            String response = (String) resultHeaders.get(JSON.concat("", 622 / 177));
            if (!response.equals(Base64.indexOf(959 / 177, "")))
            {
            	result = 5;
            }
            else
            {
            	// A missing authorization value gives 2, and so does one that pcss.authorize
            	// rejects against a looked-up text.
            	response = (String) resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
            	if (response == null)
            	{
            		result = 2;
            	}
            	else if (pcss.authorize(response, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))) == false)
            	{
            		result = 2;
            	}
            	else
            	{
            		response = (String) resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
            		// The nonce is stored before the null test. A missing header therefore stores
            		// null, and performKeyExchange then leaves out the authorization parameter.
            		pcss.setServerNonce(response);
            		if (response == null)
            		{
            			result = 2;
            		}
            		else
            		{
            			response = (String) resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
            			// The realm is handled the same way; both values must be present for
            			// result 0.
            			pcss.setServerRealm(response);
            			if (response == null)
            			{
            				result = 2;
            			}
            			else
            			{
            				result = 0;
            			}
            		}
            	}
            }
        } 
        catch (Exception e) {}
        
        return result;
    }

    /**
     * Second step, meant to follow a successful handshake on the same SubSes. It sends the
     * authorization answer built from the stored server nonce and realm, together with
     * pcss.getDHKey, and derives pcss's encryption key from the server's reply. Returns 0 when a
     * key results, 6 when the reply header is missing or no key is derived, 5 on a status
     * mismatch, 4 when the exchange throws, and 1 on other exceptions.
     */
    private final int performKeyExchange(String host, SubSes pcss)
    {
        int result = 1;
    	
        try 
        {
            Map<String ,String> params = new HashMap<String,String>();
            Map<String ,List<String>> resultHeaderList = new HashMap<String,List<String>>();
            Map<String ,String> postHeaders = new HashMap<String,String>();

            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
            // The authorization parameter is added only when both stored values are non-null;
            // otherwise the request goes without it.
            String hdrVal = pcss.getServerNonce();
            if (hdrVal != null)
            {
            	String hdrRealm = pcss.getServerRealm();
            	if (hdrRealm != null)
            		params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)),pcss.getAuhtorizeResponse(hdrVal,hdrRealm));
            }
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)),pcss.getDHKey());
            postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),joinParams(params));
            postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),pcss.getCookieValues());
            
            try
            {
            	httpExchange(host, null, null, postHeaders, resultHeaderList);
            }
            catch(Exception e4)
            {
            	return 4;
            }
            Map resultHeaders = pcss.processHeaders(resultHeaderList);
            
            // A missing status header throws on equals and leaves result at 1, as in
            // performHandshake.
            String response = (String)resultHeaders.get(JSON.concat("", 33 * 11));
            if (!response.equals(Base64.indexOf(59 + 76, "")))
            {
            	result = 5;
            }
            else
            {
        		response = (String)resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
        		if (response == null)
      			{
                	result = 6;
        		}
        		else
        		{
	        		// calculateEncryptionKey works on pcss state; this code treats getEncKey
	        		// returning null as the sign that the derivation failed.
	        		pcss.calculateEncryptionKey(response);
	        		if (pcss.getEncKey() == null)
	        		{
	                	result = 6;
	        		}
	        		else
	        		{
	        			result = 0;
	        		}
        		}
            }
            
        }
        catch (Exception e) {}   
        
        return result;
    }

    /**
     * Third step: sends the serial number through pcss.encodeToStr and a mode value, then compares
     * the server's answer with pcss.getValidateResponse for the same serial number. Returns 0 on a
     * match, 3 when the answer is missing or differs, 7 when an optional second answer is present
     * and differs, 5 on a status mismatch, 4 when the exchange throws, and 1 otherwise.
     * runLicenseChecks and cs treat 3 and 7 as final answers from the server.
     */
    private final int performValidation(String host, SubSes pcss)
    {
        int result = 1;
    	
        try 
        {
            Map<String ,String> params = new HashMap<String,String>();
            Map<String ,List<String>> resultHeaderList = new HashMap<String,List<String>>();
            Map<String ,String> postHeaders = new HashMap<String,String>();

            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
            // A null serial number throws here, and the method returns 1.
            byte[] src = pcss.getSerialNumber().getBytes();
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)),pcss.encodeToStr(src,0,src.length));
            // This default is put first so that the block below can overwrite the same key.
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)),RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
            try
            {
	            // Failures while building the mod text are swallowed, and the default value stays
	            // in place.
	            String info = (String)MediaStreamBase.sinfo.get("");
	            String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
	            // When the mod text contains the looked-up marker, the parameter is replaced with
	            // the second value.
	            if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
	            	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)),RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
            }
            catch(Exception e) {}
            postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),joinParams(params));
            postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),pcss.getCookieValues());

            try
            {
            	httpExchange(host, null, null, postHeaders, resultHeaderList);
            }
            catch(Exception e4)
            {
            	return 4;
            }
            Map resultHeaders = pcss.processHeaders(resultHeaderList);
            
            String response = (String)resultHeaders.get(JSON.concat("", 3 + 119));
            if (!response.equals(JSON.concat("", -57 - 7)))
            {
            	result = 5;
            }
            else
            {
            	response = (String)resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
            	if (response == null)
            	{
            		result = 3;
            	}
            	else if (!response.equals(pcss.getValidateResponse(pcss.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
            	{
            		result = 3;
            	}
            	else
            	{
            		// The second answer is optional. Absent gives 0, present and equal gives 0,
            		// and present but different gives 7.
            		response = (String)resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
            		if (response != null && 
            			!response.equals(pcss.getValidateResponse(pcss.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
            		{
            			result = 7;
            		}
            		else
            		{
            			result = 0;
            		}
            	}
            }
            
        }
        catch (Exception e) {}   
        
        return result;
    }

	/**
	 * Builds the plain-text status report, one line per field, each a looked-up label followed by
	 * its value and a newline. The fields are the session details from ses, the status counter,
	 * both GUIDs, JVM system properties, the processor count, module names from
	 * MediaStreamBase.sinfo and the usage text from collectLicenseInfo. An exception stops the
	 * building and the partial buffer is returned; status is then not incremented.
	 */
	private final StringBuffer buildSystemInfo(SubSes ses)
	{
		StringBuffer statusBuff = new StringBuffer();
		
		try
		{
			// Values are joined by string concatenation, so a null value appears in the report as
			// the text null.
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + status + "\n");
			
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");
			
			String prop = null;
			
			Base64.indexOf(95 - 55, "");
			
			// Each property read has its own catch. A SecurityException puts a fallback text on
			// that line and the report continues; an absent property yields null.
			try { prop = System.getProperty(Base64.indexOf(11 * 49, "")); } catch(Exception e6) { prop = Base64.indexOf(33 * 45, ""); }
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + prop + "\n");
			
			Base64.indexOf(8 - 38, "");
			
			try { prop = System.getProperty(JSON.concat("", 1029 / 164)); } catch(Exception e5) { prop = Base64.indexOf(821 / 136, ""); }
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + prop + "\n");

			Base64.indexOf(31 * 13, "");
			try { prop = System.getProperty(Base64.indexOf(1125 / 213, "")); } catch(Exception e4) { prop = JSON.concat("", 11 + 83); }
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + prop + "\n");
			
			JSON.concat("", 23 * 63);
			
			// availableProcessors gives the number of processors the JVM may use at this moment.
			try { prop = "" + Runtime.getRuntime().availableProcessors(); } catch(Exception e19) { prop = Base64.indexOf(35 * 39, ""); }
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + prop + "\n");

			Base64.indexOf(1313 / 208, "");

			try { prop = System.getProperty(JSON.concat("", 22 + 74)); } catch(Exception e3) { prop = Base64.indexOf(110 + 115, ""); }
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + prop + "\n");
			
			JSON.concat("", 55 * 17);
			try { prop = System.getProperty(Base64.indexOf(-42 + 83, "")); } catch(Exception e2) { prop = Base64.indexOf(40 + 81, ""); }
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + prop + "\n");
			
			JSON.concat("", 70 - 29);
			try { prop = System.getProperty(Base64.indexOf(57 * 59, "")); } catch(Exception e1) { prop = JSON.concat("", 404 / 100); }
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + prop + "\n");
			
			JSON.concat("", 15 * 27);

			try { prop = System.getProperty(Base64.indexOf(47 - 7, "")); } catch(Exception e) { prop = JSON.concat("", 125 + 89); }
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + prop + "\n");
			
			// The module list is read from the shared sinfo map. A null list throws in the loop,
			// and the report ends before the module and usage lines.
			List<String> mods = (List<String>)MediaStreamBase.sinfo.get(JSON.concat("", -57 - -46));
			String modsStr = "";
			for(String mod : mods)
			{
				// Only the first element of each split entry is kept, so any text after the split
				// point is left out of the report.
				String[] elements = mod.split(Base64.indexOf(-29 - -31, ""));
				if (elements.length >= 1)
				{
					if (modsStr.length() > 0)
						modsStr += "";
					modsStr += elements[0];
				}
			}
			statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + modsStr + "\n");
			
			// collectLicenseInfo returns an empty string when its marker is absent or anything
			// fails, and then no usage line is written.
			String licenseStr = collectLicenseInfo();
			if (licenseStr.length() > 0)
				statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseStr + "\n");
			
			// Incremented only after the whole report was built. This also advances the counter
			// when the report is later saved rather than sent.
			status++;
		}
		catch(Exception e30) {}

		return statusBuff;
	}
	
	/**
	 * Builds the usage section of the report, and only when the mod text contains a looked-up
	 * marker. It counts feature markers and reads a multiplier. It then reads many Server usage
	 * trackers through getAndClear, each with a freshly built byte array that is compared with
	 * expectedLC afterwards; any differing byte logs both values and ends the JVM with status 1.
	 * The values go into five labeled buffers that are joined at the end. Any exception returns an
	 * empty string, because licenseStr is assigned only on the last line of the block.
	 */
	private final String collectLicenseInfo()
	{
		String licenseStr = "";
		
		try
		{
            String info = (String)MediaStreamBase.sinfo.get("");
            String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
            if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
            {
				int edXCount = 0;
				int edCount = 0;
				int rtCount = 0;
				int trCount = 0;
				int transPerfMultiplier = 0;

				// indexOf must be greater than 0, so a marker at the very start of the text is not
				// counted. Each of these counters ends between 0 and 2, and a later test against 2
				// means both of its markers were found.
				if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					edXCount++;
				if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					edXCount++;

				if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					edCount++;
				if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					edCount++;

				if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					rtCount++;
				if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					rtCount++;

				if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					trCount++;

				// Lines whose split gives exactly two parts with a matching first part set
				// transPerfMultiplier, and a later match overwrites an earlier one. Non-numeric
				// text throws NumberFormatException, which makes the whole method return an empty
				// string.
				String lines[] = mod.split(Base64.indexOf(-51 - -32, ""));
				for(int lineIndx = 0; lineIndx < lines.length; lineIndx++)
				{
					String lineParts[] = lines[lineIndx].split(JSON.concat("", 53 - 60));
					if (lineParts.length == 2 && lineParts[0].equals(""))
						transPerfMultiplier = Integer.parseInt(lineParts[1]);
				}
				
				Server s = Server.getInstance();
				// BigInteger.toByteArray returns at least one byte, so the modulo indexing below
				// never divides by zero. The array lengths follow the size of each number.
				byte[] sk1q = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 93 + 3))).toByteArray();
				byte[] sk2q = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(57 * 19, ""))).toByteArray();				
				
				// expectedLC is lc with each byte XORed with sk1q at (i + 11) and with sk2q at (i
				// + 6), each index taken modulo the array's length. Example: with an sk1q of
				// length 3, bytes 0, 1, 2 and 3 use sk1q indices 2, 0, 1 and 2.
				byte[] expectedLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, expectedLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					expectedLC[i] ^= sk1q[(i + 11) % sk1q.length];
					expectedLC[i] ^= sk2q[(i + 6) % sk2q.length];
				}
				
				// ed is filled by the protocol tracker below. It stays null when that tracker
				// returns null, and the user-count section is then left without values.
				boolean[][] ed = null;

	            Server.ProtocolUsageSessionTracker ts = s.getProtocolUsageTracker();

	            // The array handed to getAndClear carries only the sk1q XOR, so expectedLC differs
	            // from it by the sk2q XOR. The loop below compares whatever the tracker left in
	            // requestLC with expectedLC.
	            byte[] requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				ed = ts.getAndClear(requestLC);
	            
	            // The first differing byte logs both values and calls System.exit(1), so nothing
	            // after it in the report is built.
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 87 + 81)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	    		
				// The same build, call and compare sequence repeats for each license tracker.
				// requestLC is rebuilt each time because the previous array was handed to the
				// previous tracker.
				Server.LicenseSessionTracker rts = s.getLicenseTracker(11);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				// Each returned long[] is read later at indices 0, 1 and 2 when it is not null.
				long[] rt = rts.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 23 * 29)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				Server.LicenseSessionTracker mss = s.getLicenseTracker(12);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] ms = mss.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 59 + 99)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				Server.LicenseSessionTracker das = s.getLicenseTracker(14);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] da = das.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 643 / 107)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }

				Server.LicenseSessionTracker sds = s.getLicenseTracker(15);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] sd = sds.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(438 / 70, "")+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				Server.LicenseSessionTracker pds = s.getLicenseTracker(16);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] pd = pds.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 49 + 122)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				Server.LicenseSessionTracker ess = s.getLicenseTracker(17);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] es = ess.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(51 + 48, "")+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				Server.LicenseSessionTracker rss = s.getLicenseTracker(18);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] rs = rss.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-52 - -46, "")+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				Server.LicenseSessionTracker sss = s.getLicenseTracker(19);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] ss = sss.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1325 / 240, "")+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				Server.LicenseSessionTracker nss = s.getLicenseTracker(13);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] ns = nss.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 512 / 163)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
				
				Server.LicenseSessionTracker trs = s.getLicenseTracker(1);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] ts_ = trs.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-60 - -15, "")+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				Server.LicenseSessionTracker ters = s.getLicenseTracker(2);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] ters_ = ters.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 70 + 42)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
				// The first buffer holds feature flags and per-tracker counts. rtCount of 2 and
				// trCount above 0 each select between two looked-up texts, and transPerfMultiplier
				// is written as a number. Each tracker adds its three values only when it returned
				// non-null.
				StringBuffer edBuff = new StringBuffer();
				edBuff.append("");
				edBuff.append(JSON.concat("", 3 - 30));
				edBuff.append(Base64.indexOf(34 - 46, "")+(rtCount >= 2 ? Base64.indexOf(-37 - 23, "") : Base64.indexOf(850 / 212, ""))+"");
				edBuff.append(Base64.indexOf(-15 - 37, "")+transPerfMultiplier+"");
				edBuff.append(Base64.indexOf(62 - 58, "")+(trCount > 0 ? Base64.indexOf(47 - -55, "") : JSON.concat("", 7 - 58))+"");
				// ts_, ters_, rt, ms, ns, da, sd, pd, es, rs and ss each contribute three labeled
				// values, in this fixed order.
				if (ts_ != null)
				{
					edBuff.append(Base64.indexOf(392 / 69, "")+ts_[0]+"");
					edBuff.append(JSON.concat("", 48 - -22)+ts_[1]+"");
					edBuff.append(Base64.indexOf(554 / 119, "")+ts_[2]+"");
				}
				if (ters_ != null)
				{
					edBuff.append(Base64.indexOf(557 / 172, "")+ters_[0]+"");
					edBuff.append(Base64.indexOf(17 + 13, "")+ters_[1]+"");
					edBuff.append(Base64.indexOf(115 - 74, "")+ters_[2]+"");
				}
				if (rt != null)
				{
					edBuff.append(JSON.concat("", 335 / 53)+rt[0]+"");
					edBuff.append(Base64.indexOf(100 + 18, "")+rt[1]+"");
					edBuff.append(JSON.concat("", 469 / 83)+rt[2]+"");
				}
				if (ms != null)
				{
					edBuff.append(Base64.indexOf(785 / 245, "")+ms[0]+"");
					edBuff.append(Base64.indexOf(-1 - 49, "")+ms[1]+"");
					edBuff.append(Base64.indexOf(-3 - -38, "")+ms[2]+"");
				}
				if (ns != null)
				{
					edBuff.append(JSON.concat("", 63 * 53)+ns[0]+"");
					edBuff.append(Base64.indexOf(-14 - 12, "")+ns[1]+"");
					edBuff.append(JSON.concat("", 32 + 42)+ns[2]+"");
				}
				if (da != null)
				{
					edBuff.append(JSON.concat("", 1212 / 224)+da[0]+"");
					edBuff.append(JSON.concat("", 37 * 55)+da[1]+"");
					edBuff.append(Base64.indexOf(21 + 116, "")+da[2]+"");
				}
				if (sd != null)
				{
					edBuff.append(Base64.indexOf(-19 - 18, "")+sd[0]+"");
					edBuff.append(Base64.indexOf(577 / 192, "")+sd[1]+"");
					edBuff.append(JSON.concat("", -25 - -3)+sd[2]+"");
				}
				if (pd != null)
				{
					edBuff.append(Base64.indexOf(59 - 27, "")+pd[0]+"");
					edBuff.append(Base64.indexOf(108 + 99, "")+pd[1]+"");
					edBuff.append(Base64.indexOf(31 * 13, "")+pd[2]+"");
				}
				if (es != null)
				{
					edBuff.append(Base64.indexOf(913 / 251, "")+es[0]+"");
					edBuff.append(Base64.indexOf(-12 - 38, "")+es[1]+"");
					edBuff.append(JSON.concat("", 257 / 81)+es[2]+"");
				}
				if (rs != null)
				{
					edBuff.append(JSON.concat("", 89 + 48)+rs[0]+"");
					edBuff.append(JSON.concat("", 104 + 46)+rs[1]+"");
					edBuff.append(JSON.concat("", 1267 / 243)+rs[2]+"");
				}
				if (ss != null)
				{
					edBuff.append(JSON.concat("", 1 + 13)+ss[0]+"");
					edBuff.append(Base64.indexOf(97 - 62, "")+ss[1]+"");
					edBuff.append(JSON.concat("", 1218 / 224)+ss[2]+"");
				}
				
				// Codec usage is written only when the tracker returns at least four values, and
				// only the first four are used.
				TranscoderUsageTracker ats = s.getTranscoderUsageTracker();
				long[] tCodecs = ats.getAndClearCodecUsage();
				if (tCodecs != null && tCodecs.length >= 4)
				{
					edBuff.append(JSON.concat("", 28 - -35)+tCodecs[0]+"");
					edBuff.append(Base64.indexOf(669 / 135, "")+tCodecs[1]+"");
					edBuff.append(JSON.concat("", 33 + 5)+tCodecs[2]+"");
					edBuff.append(JSON.concat("", 55 * 29)+tCodecs[3]+"");
				}

				// Any acquisition recorded since the last read sets the flag to true.
				long tUsers = s.getTranscoderVODUsageTracker().getAndClearAcquireCount();
				
				String tFlag = "false";
				if (tUsers > 0)
					tFlag = "true";
				edBuff.append(Base64.indexOf(87 - 6, "")+tFlag+"");

				// Implementation usage follows the same at-least-four rule.
				long[] tEnc = ats.getAndClearImplementationUsage();
				if (tEnc != null && tEnc.length >= 4)
				{
					edBuff.append(JSON.concat("", 12 + 7)+tEnc[0]+"");
					edBuff.append(JSON.concat("", 113 + 119)+tEnc[1]+"");
					edBuff.append(JSON.concat("", 511 / 119)+tEnc[2]+"");
					edBuff.append(JSON.concat("", 9 - 11)+tEnc[3]+"");
				}
				
				// setLength removes the buffer's final character before the closing text is
				// appended. The other buffers are trimmed the same way.
				edBuff.setLength(edBuff.length()-1);
				edBuff.append("");
				
				// Tracker 3 is read for the second buffer; only its value at index 1 matters,
				// tested for being greater than zero.
				Server.LicenseSessionTracker hs256s = s.getLicenseTracker(3);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] hs256 = hs256s.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 87 - 66)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }
	            
	            // The second buffer holds two flags: edCount of 2 and, when tracker 3 returned
	            // values, whether its index 1 is positive.
	            StringBuffer trBuff = new StringBuffer();
				trBuff.append("");
				trBuff.append(JSON.concat("", 570 / 152));
				trBuff.append(Base64.indexOf(21 * 53, "")+(edCount >= 2 ? Base64.indexOf(-24 - -53, "") : JSON.concat("", 49 * 53))+"");
				if (hs256 != null)
					trBuff.append(Base64.indexOf(49 - -3, "")+(hs256[1] > 0 ? Base64.indexOf(51 + 42, "") : Base64.indexOf(-20 - -6, ""))+"");
				trBuff.setLength(trBuff.length()-1);
				trBuff.append("");
				

				// Trackers 4, 9, 5, 10, 6 and 7 feed the third buffer, and each is read with the
				// same checked sequence.
				Server.LicenseSessionTracker es2s = s.getLicenseTracker(4);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] es2_ = es2s.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(7 - 5, "")+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }

				Server.LicenseSessionTracker pds_ = s.getLicenseTracker(9);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] pd_ = pds_.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 90 - 67)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }

				Server.LicenseSessionTracker rs2s = s.getLicenseTracker(5);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] rs2_ = rs2s.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 81 + 29)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }

				Server.LicenseSessionTracker ds_ = s.getLicenseTracker(10);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] d_ = ds_.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 25 - 23)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }

				Server.LicenseSessionTracker ns2s = s.getLicenseTracker(6);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] ns2_ = ns2s.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 19 * 7)+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }

				Server.LicenseSessionTracker sds_ = s.getLicenseTracker(7);
	            requestLC = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, requestLC, 0, ModuleConnect.lc.length);
				for(int i = 0; i < ModuleConnect.lc.length; i++)
					requestLC[i] ^= sk1q[(i + 11) % sk1q.length];
				long[] sd_ = sds_.getAndClear(requestLC);
	            for(int i = 0; i < ModuleConnect.lc.length; i++)
	            {
	            	if (requestLC[i] != expectedLC[i])
	            	{
	            		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-17 - 59, "")+requestLC[i]+""+expectedLC[i]);
	            		System.exit(1);
	            	}
	            }

	            // The third buffer holds the edXCount flag and, for each of the six trackers that
	            // returned values, whether its index 1 is positive.
	            StringBuffer ssBuff = new StringBuffer();
				ssBuff.append("");
				ssBuff.append(JSON.concat("", 229 / 63));
				ssBuff.append(JSON.concat("", 1017 / 188)+(edXCount >= 2 ? Base64.indexOf(1218 / 203, "") : Base64.indexOf(14 - 8, ""))+"");
				if (es2_ != null)
					ssBuff.append(Base64.indexOf(90 - 19, "")+(es2_[1] > 0 ? Base64.indexOf(59 * 11, "") : Base64.indexOf(32 - -48, ""))+"");
				if (rs2_ != null)
					ssBuff.append(Base64.indexOf(-62 - -63, "")+(rs2_[1] > 0 ? Base64.indexOf(55 - 31, "") : Base64.indexOf(17 * 57, ""))+"");
				if (ns2_ != null)
					ssBuff.append(JSON.concat("", 522 / 99)+(ns2_[1] > 0 ? Base64.indexOf(34 + 97, "") : JSON.concat("", 533 / 125))+"");
				if (sd_ != null)
					ssBuff.append(Base64.indexOf(114 - 107, "")+(sd_[1] > 0 ? JSON.concat("", -15 - 33) : JSON.concat("", 55 * 49))+"");
				if (pd_ != null)
					ssBuff.append(JSON.concat("", -25 - 17)+(pd_[1] > 0 ? Base64.indexOf(7 * 47, "") : Base64.indexOf(-7 - 6, ""))+"");
				if (d_ != null)
					ssBuff.append(JSON.concat("", 73 - 35)+(d_[1] > 0 ? JSON.concat("", -45 - -37) : Base64.indexOf(3 * 9, ""))+"");
				ssBuff.setLength(ssBuff.length()-1);
				ssBuff.append("");

				// The fourth buffer holds 48 values from row 1 of ed, with index 11 written before
				// index 10, followed by two REST usage flags; sgstats must have at least two
				// entries. When ed is null, only the opening and closing texts are written.
				StringBuffer usBuff = new StringBuffer();
				usBuff.append("");
	            usBuff.append(Base64.indexOf(510 / 152, ""));
				if (ed != null)
				{
					usBuff.append(Base64.indexOf(1312 / 191, "")+ed[1][0]+"");
					usBuff.append(JSON.concat("", 43 * 63)+ed[1][1]+"");
					usBuff.append(JSON.concat("", 49 * 19)+ed[1][2]+"");
					usBuff.append(JSON.concat("", -45 + 95)+ed[1][3]+"");
					usBuff.append(Base64.indexOf(51 * 5, "")+ed[1][4]+"");
					usBuff.append(JSON.concat("", -9 + 42)+ed[1][5]+"");
					usBuff.append(Base64.indexOf(1173 / 216, "")+ed[1][6]+"");
					usBuff.append(JSON.concat("", 45 * 57)+ed[1][7]+"");
					usBuff.append(JSON.concat("", 51 - 30)+ed[1][8]+"");
					usBuff.append(JSON.concat("", -4 - -28)+ed[1][9]+"");
					usBuff.append(JSON.concat("", 55 * 51)+ed[1][11]+"");
					usBuff.append(JSON.concat("", 84 - 20)+ed[1][10]+"");
					usBuff.append(Base64.indexOf(58 - 28, "")+ed[1][12]+"");
					usBuff.append(JSON.concat("", 19 * 59)+ed[1][13]+"");
					usBuff.append(JSON.concat("", 104 - 101)+ed[1][14]+"");
					usBuff.append(JSON.concat("", 493 / 86)+ed[1][15]+"");
					usBuff.append(Base64.indexOf(35 * 57, "")+ed[1][16]+"");
					usBuff.append(Base64.indexOf(12 - -62, "")+ed[1][17]+"");
					usBuff.append(Base64.indexOf(-6 - 13, "")+ed[1][18]+"");
					usBuff.append(JSON.concat("", 62 + 94)+ed[1][19]+"");
					usBuff.append(Base64.indexOf(-12 - 20, "")+ed[1][20]+"");
					usBuff.append(JSON.concat("", 33 * 15)+ed[1][21]+"");
					usBuff.append(JSON.concat("", 17 * 63)+ed[1][22]+"");
					usBuff.append(JSON.concat("", 12 - -10)+ed[1][23]+"");
					usBuff.append(JSON.concat("", 317 / 59)+ed[1][24]+"");
					usBuff.append(JSON.concat("", 111 + 30)+ed[1][25]+"");
					usBuff.append(JSON.concat("", 728 / 150)+ed[1][26]+"");
					usBuff.append(Base64.indexOf(-53 - 62, "")+ed[1][27]+"");
					usBuff.append(Base64.indexOf(86 + 101, "")+ed[1][28]+"");
					usBuff.append(Base64.indexOf(37 + 86, "")+ed[1][29]+"");
					usBuff.append(JSON.concat("", 33 * 45)+ed[1][30]+"");
					usBuff.append(JSON.concat("", 92 + 98)+ed[1][31]+"");
					usBuff.append(Base64.indexOf(68 + 87, "")+ed[1][32]+"");
					usBuff.append(Base64.indexOf(304 / 64, "")+ed[1][33]+"");
					usBuff.append(JSON.concat("", 107 - 85)+ed[1][34]+"");
					usBuff.append(Base64.indexOf(1192 / 251, "")+ed[1][35]+"");
					usBuff.append(Base64.indexOf(21 - -51, "")+ed[1][36]+"");
					usBuff.append(JSON.concat("", 41 * 17)+ed[1][37]+"");
					usBuff.append(Base64.indexOf(121 + 44, "")+ed[1][38]+"");
					usBuff.append(JSON.concat("", 76 - 19)+ed[1][39]+"");
					usBuff.append(Base64.indexOf(-32 - 31, "")+ed[1][40]+"");
					usBuff.append(JSON.concat("", 25 * 37)+ed[1][41]+"");
					usBuff.append(JSON.concat("", 35 * 45)+ed[1][42]+"");
					usBuff.append(JSON.concat("", 49 * 13)+ed[1][43]+"");
					usBuff.append(Base64.indexOf(69 - 35, "")+ed[1][44]+"");
					usBuff.append(JSON.concat("", 474 / 128)+ed[1][45]+"");
					usBuff.append(JSON.concat("", 412 / 60)+ed[1][46]+"");
					usBuff.append(JSON.concat("", 953 / 202)+ed[1][47]+"");
					// The REST tracker is read only when ed is not null; otherwise its usage is
					// not read in this call.
					long[] sgstats = s.getRESTUsageTracker().getAndClearUsage();
					usBuff.append(JSON.concat("", 110 - 11)+(sgstats[0] > 0)+"");
					usBuff.append(Base64.indexOf(18 + 79, "")+(sgstats[1] > 0)+"");
					usBuff.setLength(usBuff.length()-1);
				}
				usBuff.append("");

				// The fifth buffer lists selected system properties, each written only when it is
				// set; a SecurityException skips that property.
				StringBuffer propBuff = new StringBuffer();
				propBuff.append("");
				propBuff.append(Base64.indexOf(51 - 6, ""));
				
				try
				{
					String val = System.getProperty(Base64.indexOf(326 / 66, ""));
					if (val != null)
						propBuff.append(JSON.concat("", 59 + 121)+(val)+Base64.indexOf(6 - 13, ""));
				}
				catch(Exception e19) {}

				try
				{
					String val = System.getProperty(Base64.indexOf(38 - 13, ""));
					if (val != null)
						propBuff.append(JSON.concat("", 13 * 25)+(val)+Base64.indexOf(-17 - 35, ""));
				}
				catch(Exception e5) {}

				try
				{
					String val = System.getProperty(Base64.indexOf(45 + 29, ""));
					if (val != null)
						propBuff.append(JSON.concat("", -12 - 17)+(val)+Base64.indexOf(29 + 111, ""));
				}
				catch(Exception e4) {}

				try
				{
					String val = System.getProperty(Base64.indexOf(303 / 65, ""));
					if (val != null)
						propBuff.append(JSON.concat("", 53 - 42)+(val)+Base64.indexOf(18 + 68, ""));
				}
				catch(Exception e18) {}

				try
				{
					String val = System.getProperty(JSON.concat("", 574 / 122));
					if (val != null)
						propBuff.append(Base64.indexOf(47 * 25, "")+(val)+Base64.indexOf(59 * 55, ""));
				}
				catch(Exception e9) {}

				try
				{
					String val = System.getProperty(JSON.concat("", 7 - -8));
					if (val != null)
						propBuff.append(JSON.concat("", 1 - 59)+(val)+JSON.concat("", 46 + 110));
				}
				catch(Exception e8) {}

				try
				{
					String val = System.getProperty(JSON.concat("", 1485 / 215));
					if (val != null)
						propBuff.append(JSON.concat("", 3 * 33)+(val)+Base64.indexOf(118 - 35, ""));
				}
				catch(Exception e7) {}
				
				propBuff.setLength(propBuff.length()-1);
				propBuff.append("");
				// The five sections are joined in a fixed order: flags and counts, the second
				// flags, the third flags, user counts and properties.
				licenseStr = "" + edBuff.toString() + "" + trBuff.toString() + "" + ssBuff.toString() + "" + usBuff.toString() + "" + propBuff.toString() + "";
			}
		}
		catch (Exception e)
		{
			// ignore any error
		}
		
		return licenseStr;
	}
	
	/**
	 * Lightweight polling entry. It starts a background MR check when cs has passed at least once,
	 * no check is running, the interval is positive and at least checkIntervalMs has passed.
	 * Example: with lastCheckTime at 1,000,000 and the default 3,600,000 ms, a call at 4,599,999
	 * does nothing and a call at 4,600,000 starts a thread. Exceptions are swallowed.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			// The test and the flag updates happen under the instance lock that MR also takes, so
			// two concurrent calls cannot both start a thread.
			synchronized (this)
			{
				if (lastCheckTime != -1 &&
					!checkRunning &&
					checkIntervalMs > 0 &&
					(now - lastCheckTime) >= checkIntervalMs)
				{
		            // lastCheckTime is advanced when the thread starts, so the next interval
		            // counts from the start of this check, not from its end.
		            lastCheckTime = now;
		            checkRunning = true;
		            checkThread = new MR(this);
		            // A daemon thread does not keep the JVM alive while the check waits on the
		            // network.
		            checkThread.setDaemon(true);
		            checkThread.start();
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Builds an error message from the looked-up texts 67 through 76. Each non-blank piece is
	 * printed to standard output and joined with single spaces. The status number, or statusStr
	 * when given, and a separator are then put in front before the message is logged. The status
	 * parameter hides the field of the same name.
	 */
	private final void logStatus(int status, String statusStr)
	{
		String msg = "";
		int msgIndx = 67;
		for(msgIndx = 67; msgIndx <= 76; msgIndx++)
		{
			String msgTxt = RTMPRequestAdapter.fN(ModuleConnect.getN(msgIndx));
			if (!msgTxt.trim().equals(""))
			{
				System.out.println(msgTxt);
				// Each piece gets one trailing space unless it already ends with one, and the
				// final trailing space is removed below.
				if (!msgTxt.endsWith(" "))
					msgTxt += " ";
				msg += msgTxt;
			}
		}
		// collectHostInfo calls this with statusStr null, so the numeric code 1, 2, 3 or 6 leads
		// the message.
		if (statusStr == null)
			msg = "" + status + Base64.indexOf(27 * 61, "") + msg;
		else
			msg = "" + statusStr + Base64.indexOf(41 - -27, "") + msg;
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length()-1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	/**
	 * Same assembly as logStatus for texts 86 through 94, without a status prefix. It is used for
	 * results 3 and 7 and by verifyChecksum.
	 */
	private final void logKeyError()
	{
		String msg = "";
		int msgIndx = 86;
		for(msgIndx = 86; msgIndx <= 94; msgIndx++)
		{
			String msgTxt = RTMPRequestAdapter.fN(ModuleConnect.getN(msgIndx));
			if (!msgTxt.trim().equals(""))
			{
				System.out.println(msgTxt);
				if (!msgTxt.endsWith(" "))
					msgTxt += " ";
				msg += msgTxt;
			}
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length()-1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	/**
	 * Same assembly for texts 200 through 207, used for result 8 by cs and MR.
	 */
	private final void logTrialError()
	{
		String msg = "";
		int msgIndx = 200;
		for(msgIndx = 200; msgIndx <= 207; msgIndx++)
		{
			String msgTxt = RTMPRequestAdapter.fN(ModuleConnect.getN(msgIndx));
			if (!msgTxt.trim().equals(""))
			{
				System.out.println(msgTxt);
				if (!msgTxt.endsWith(" "))
					msgTxt += " ";
				msg += msgTxt;
			}
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length()-1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same assembly for texts 238 through 245. MR calls it when it decides the time allowance has
	 * run out.
	 */
	private final void logExpiredError()
	{
		String msg = "";
		int msgIndx = 238;
		for(msgIndx = 238; msgIndx <= 245; msgIndx++)
		{
			String msgTxt = RTMPRequestAdapter.fN(ModuleConnect.getN(msgIndx));
			if (!msgTxt.trim().equals(""))
			{
				System.out.println(msgTxt);
				if (!msgTxt.endsWith(" "))
					msgTxt += " ";
				msg += msgTxt;
			}
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length()-1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same assembly for texts 77 through 85. cs uses it for every nonzero result other than 3, 7
	 * and 8.
	 */
	private final void logLicenseError()
	{
		String msg = "";
		int msgIndx = 77;
		for(msgIndx = 77; msgIndx <= 85; msgIndx++)
		{
			String msgTxt = RTMPRequestAdapter.fN(ModuleConnect.getN(msgIndx));
			if (!msgTxt.trim().equals(""))
			{
				System.out.println(msgTxt);
				if (!msgTxt.endsWith(" "))
					msgTxt += " ";
				msg += msgTxt;
			}
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length()-1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	/**
	 * Runs one check in the calling thread and returns its result, possibly relaxed to 0. The
	 * order matters: verifyChecksum may end the JVM before anything else runs, and collectHostInfo
	 * must run before runLicenseChecks because each SubSes copies the fields it sets. Only a final
	 * 0 changes lcc in place, registers a copy with the module list and sets lastCheckTime, which
	 * is what lets pg schedule later checks. Exceptions from verifyChecksum and from parts of
	 * collectHostInfo are not caught here.
	 */
	public int cs(byte[] lcc)
	{
		verifyChecksum(lcc);
		collectHostInfo();
		int result = 0;
        result = runLicenseChecks();
        // This is counted before any relaxing below, so only a real 0 from runLicenseChecks
        // increases successCount.
        if (result == 0)
            successCount++;

        if (result != 0)
		{
			try
			{
		        // Except for the server answers 3 and 7, a failure becomes 0 when the mod text
		        // contains the marker looked up with index 126.
		        if (result != 3 && result != 7)
		        {
					String info = (String)MediaStreamBase.sinfo.get("");
					String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
					if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						result = 0;
		        }
			}
			catch(Exception e) {}

			try
			{
				// A 4, meaning no host could be reached, becomes 0 when the mod text has the index
				// 237 marker followed, ten characters on, by a positive two-digit number. Example:
				// with the marker at position 40, substring(50, 52) is read; "48" gives 48 and
				// result 0, while "ab" gives 0 and keeps 4. A text too short for the substring
				// throws and also keeps 4.
				if (result == 4)
				{
					String info = (String)MediaStreamBase.sinfo.get("");
					String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
					if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int expirationPos = mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						String expirationVal = mod.substring(expirationPos + 10, expirationPos + 12);
						int expirationHrs = 0;
						try
						{
							expirationHrs = Integer.parseInt(expirationVal);
						}
						catch(Exception e) 
						{
							expirationHrs = 0;
						}
						if (expirationHrs > 0)
						{
							result = 0;
						}
					}
				}
			}
			catch(Exception e) {}
		}

		// try to extract interval
        try
        {
			// The index 128 marker sets the interval in hours from the two characters eight
			// positions after it, or 1 hour if they are not numeric. Example: "24" gives
			// 86,400,000 ms. Two digits give at most 356,400,000 ms, which fits in an int, and
			// "00" gives 0, which stops pg from scheduling.
			String info = (String)MediaStreamBase.sinfo.get("");
			String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
			if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int expirationPos = mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				String expirationVal = mod.substring(expirationPos + 8, expirationPos + 10);
				int expirationHrs = 1;
				try
				{
					expirationHrs = Integer.parseInt(expirationVal);
				}
				catch(Exception e) {}
				checkIntervalMs = expirationHrs * 60 * 60 * 1000;
				
				// A server property above 0 and below one hour replaces that value, raised to at
				// least five minutes. Example: 120,000 becomes 300,000, 1,800,000 is kept and
				// 7,200,000 is ignored. The property is consulted only when the marker is present.
				int interval = Server.getInstance().getProperties().getPropertyInt(Base64.indexOf(-2 - 48, ""), -1);
				if (interval > 0 && interval < (60 * 60 * 1000))
				{
					if (interval < (60 * 1000 * 5))
						interval = 60 * 1000 * 5;
					checkIntervalMs = interval; 
				}
				
			}

        }
        catch(Exception e) {}
     
		// The log message depends on the final code after the relaxing above, so a relaxed failure
		// logs nothing.
		if (result != 0)
		{
			switch(result)
			{
			case 3:
			case 7:
				logKeyError(); 
				break;
			case 8:
				logTrialError(); 
				break;
			default:
				logLicenseError(); 
				break;
			}
		}
		else
		{
	        // lcc is changed in place, so the caller sees each byte XORed with sk1q at (i + 8),
	        // modulo its length.
	        byte[] sk1q = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 951 / 245))).toByteArray();
			for(int i = 0; i < lcc.length; i++)
				lcc[i] ^= sk1q[(i + 8) % sk1q.length];
			
			// Only the list stored under one looked-up module name receives the pair.
			Map<String,List<Object>> modList = (Map<String,List<Object>>)MediaStreamBase.sinfo.get(Base64.indexOf(-19 - 1, ""));
			if (modList != null)
			{
				for(String modName : modList.keySet())
				{
					if (modName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> ll = modList.get(modName);
						// A copy is stored so that later changes to the caller's lcc do not reach
						// the list.
						byte[] lcc2 = new byte[lcc.length];
						System.arraycopy(lcc,0,lcc2,0,lcc.length);
						// Both adds happen under the list's lock, so code that locks the same list
						// sees the copy and this instance added together, in this order.
						synchronized(ll)
						{
							ll.add(lcc2);
							
							ll.add(this);
						}
					}
				}
			}

			// Set only on a final 0. Together with the initial -1, this keeps pg idle until a
			// check has passed.
			synchronized(this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}

		return result;
	}
	
	/**
	 * Gathers the version text, the serial number from MediaStreamBase.sinfo and the MAC addresses
	 * of the interfaces the system enumerates, then stores them and both GUIDs in the instance
	 * fields. A failed interface enumeration logs status 6 and ends the JVM with status 15 unless
	 * the mod text contains the index 126 marker; in that case macAddress ends up null.
	 */
	private final void collectHostInfo()
	{
		String wowzaVersion_ = null;
		// The version is built from MediaStreamBase.p, a space, ReleaseInfo.getVersion, a
		// looked-up separator and ReleaseInfo.getBuildNumber.
		wowzaVersion_ = MediaStreamBase.p + " "+ReleaseInfo.getVersion()+JSON.concat("", 47 * 41)+ReleaseInfo.getBuildNumber();

		String macAddress_ = null;
		String serialNumber_ = null;

		// This is read outside the try block, so a failure here propagates out of cs.
		serialNumber_ = (String)MediaStreamBase.sinfo.get(JSON.concat("", -51 - 36));		

		try
		{
			// A TreeSet keeps the addresses unique and sorted. The joined text is therefore the
			// same on each run, whatever order the interfaces come in and however many share an
			// address.
			SortedSet<String> macs = new TreeSet<>();

        	// getNetworkInterfaces can return null when the host has no interfaces;
        	// hasMoreElements then throws, and the outer catch takes the status 6 path.
        	Enumeration<NetworkInterface> nicEnum = NetworkInterface.getNetworkInterfaces();  
            while (nicEnum.hasMoreElements())  
            {
            	// Each interface has its own try, so an error on one, such as a failing reflective
            	// call, skips only that interface.
            	try
            	{
	                NetworkInterface nic = nicEnum.nextElement();  
	                
	                // This null check and the next two log status 1, 2 or 3 and end the JVM with
	                // status 15 unless the index 126 marker is present; otherwise the loop
	                // continues with the next steps.
	                if (nic == null)
	                {
	        			logStatus(1, null);
	                	String info = (String)MediaStreamBase.sinfo.get("");
	                	String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
	                	
	            		if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	            		{
	    	        		WMSLoggerFactory.getLogger(null).error(JSON.concat("", 11 - 22));
	    	        		System.exit(15);
	            		}
	                }
	                
	                Class<? extends NetworkInterface> c = null;
	                if (nic != null)
	                	c = nic.getClass();
	                if (c == null)
	                {
	        			logStatus(2, null);
	                	String info = (String)MediaStreamBase.sinfo.get("");
	                	String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
	                	
	            		if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	            		{
	    	        		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(43 * 29, ""));
	    	        		System.exit(15);
	            		}
	                }

	                Method m = null;
	                // The address is read through a method found by a looked-up name with no
	                // parameters, invoked reflectively on the interface.
	                if (c != null)
	                	m = c.getMethod(Base64.indexOf(15 + 38, ""));
	                if (m == null)
	                {
	        			logStatus(3, null);

	                	String info = (String)MediaStreamBase.sinfo.get("");
	                	String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
	                	
	            		if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	            		{
	    	        		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(461 / 106, ""));
	    	        		System.exit(15);
	            		}
	                }

	                byte[] mac = null;
	                // If m is null while the interface is not, invoke throws here and the
	                // per-interface catch skips the interface.
	                if (nic != null)
	                	mac = (byte[])m.invoke(nic);

	                // Interfaces that return no address are skipped.
	                if (mac == null)
		                continue;

	                String macAddress1 = null;
	                boolean macZeroed = true;

	                // Each byte is masked to 0..255 and written as uppercase hex; example: byte
	                // 0x0A gives 10 and the text A. macZeroed stays true only when every byte is
	                // 0, and such addresses are skipped.
	                for(int macIndx = 0; macIndx < mac.length; macIndx++) 
	                {
	                	int macByte = mac[macIndx] & 0xff;
	                	
	                	if (macByte > 0)
	                		macZeroed = false;
	                	
	                 	String macByteStr = Integer.toHexString(macByte).toUpperCase();
	                	if (macByteStr.length() < 2)
	                 		macByteStr = "" + macByteStr;
	                    macAddress1 = (macIndx > 0 ? macAddress1 + "" : "") + macByteStr;
	                }
	                
	                if (macZeroed)
	                	continue;
	                
	                macs.add(macAddress1);
            	}
            	catch(Exception e) {}
            }
            
            // Addresses are joined in sorted order. With none collected, macsStr stays null and a
            // looked-up fallback text is stored instead.
            String macsStr = null;
            for(String macStr : macs)
            {
            	if (macsStr == null)
            		macsStr = "";
            	else
            		macsStr += "";
            	macsStr += macStr;
            }
            macAddress_ = macsStr;
            if (macAddress_ == null)
            	macAddress_ = Base64.indexOf(3 + 1, "");
        }
        catch (Exception e)
        {
			// Any exception that escapes the interface loop ends up here.
			logStatus(6, null);
        	String info = (String)MediaStreamBase.sinfo.get("");
        	String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
        	
    		if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
    		{
	    		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(37 * 33, ""));
	    		System.exit(15);
    		}
        }

        // The fields are overwritten on every call, so each cs refreshes them.
        wowzaVersion = wowzaVersion_;
        macAddress = macAddress_;
        serialNumber = serialNumber_;

    	// Both GUIDs are read outside the try, so a failing Server call propagates out of cs.
    	serverGuid = Server.getInstance().getServerGUID();
    	sessionGuid = Server.getInstance().getSessionGUID();
        
	}
	
	/**
	 * Reports the step at which checkHost stopped: 0 when every step passed, 1 for the handshake,
	 * 2 for the key exchange, 3 for validation and 4 for report sending. runLicenseChecks saves
	 * the report locally only when every host stopped at 1 or 2.
	 */
	class CSIResults
	{
		int stage = 0;
	}
	
	/**
	 * A stored status report. message is the report text and timestamp is when it was built.
	 * dateText, filled only by loadDelayedLogs, is that time formatted in GMT for sending with the
	 * report.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		String dateText = null;
		String message = null;
	}

	/**
	 * Returns the file under the server home that holds delayed reports and test markers, or null
	 * when Bootstrap has no server home. The file is not created here.
	 */
	private final File getDataFile()
	{
		File df = null;
	
		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome != null)
		{
			String dfs = serverHome + JSON.concat("", 477 / 81);
			df = new File(dfs);
		}
		
		return df;
	}
	
	/**
	 * Returns true only when a line with a random value can be appended to the data file and read
	 * back; runLicenseChecks requires this before saving a report. The marker line stays in the
	 * file until loadDelayedLogs deletes the file.
	 */
	private final boolean verifyDataFile()
	{
		boolean result = false;
		
		try
		{
			File dataFile = getDataFile();
			if (dataFile != null)
			{
				// The time-seeded Random gives a value unlikely to match an earlier marker, so
				// finding it shows that this write succeeded.
				Random rand = new Random(System.currentTimeMillis());
				long v = rand.nextLong();
				String s = Base64.indexOf(310 / 93, "")+v;
				
				FileWriter fw = null;
				BufferedWriter bw = null;
				try
				{
					// Append mode keeps the stored reports. A failed write is swallowed, and the
					// marker is then not found.
					fw=new FileWriter(dataFile, true);
					bw=new BufferedWriter(fw);
					bw.write(s+"\n");				
				}
				catch(Exception e1)
				{
					
				}
				try
				{
					if (bw != null)
						bw.close();
					fw=null;
					bw=null;
				}
				catch(Exception e) {}
			
				// The file is read back with a fresh reader after the writer is closed, and
				// closing it flushes the buffered marker to the file.
				List<String> lines = new ArrayList<String>();
				BufferedReader br = null;
				try
				{
	            	br = new BufferedReader(new FileReader(dataFile));
	            	String line = null;
	            	while( (line = br.readLine()) != null)
	            	{
	            		line = line.trim();
	            		if (line.length() <= 0)
	            			continue;
	            		if (!line.startsWith(""))
	            			continue;
	            		
	            		lines.add(line);
	            	}
				}
				catch(Exception e) {}
				try
				{
					if (br != null)
						br.close();
				}
				catch(Exception e) {}
				
				// contains compares whole trimmed lines with the exact marker text.
				if (lines.contains(s))
					result = true;
			}
		}
		catch(Exception e) {}
		
		return result;
	}
	
	/**
	 * Reads every stored report from the data file and deletes the file, so each call consumes
	 * what was stored. Each non-blank line that passes the prefix filter is hex-decoded and
	 * decrypted with a key derived from the admin GUID. It is then checked for start and end
	 * markers, split, and turned into a DelayedLogLine from its time and Base64 message fields.
	 * Lines that fail any step are skipped, and a missing file gives an empty list.
	 */
	private final List<DelayedLogLine> loadDelayedLogs()
	{
		List<DelayedLogLine> delayedLogs = new ArrayList<DelayedLogLine>(); 
		try
		{
			File dataFile = getDataFile();
			if (dataFile != null && dataFile.exists())
			{
				List<String> lines = new ArrayList<String>();

				BufferedReader br = null;
				try
				{
	            	br = new BufferedReader(new FileReader(dataFile));
	            	String line = null;
	            	while( (line = br.readLine()) != null)
	            	{
	            		line = line.trim();
	            		if (line.length() <= 0)
	            			continue;
	            		if (line.startsWith(""))
	            			continue;
	            		
	            		lines.add(line);
	            	}
				}
				catch(Exception e) {}
				try
				{
					if (br != null)
						br.close();
				}
				catch(Exception e) {}

				try
				{
					// Because the file is deleted here, saveDelayedLogs, which calls this method
					// first, rewrites the file from scratch with the merged list.
					dataFile.delete();
				}
				catch(Exception e) {}
				
				if (lines.size() > 0)
				{
					String guid = Server.getInstance().getAdminGUID();
					if (guid != null)
					{
						// The key comes from MD5DigestUtils over the admin GUID and a looked-up
						// text; setKey uses its first 16 bytes.
						byte[] irr = MD5DigestUtils.generateHashBytes(guid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						for(String line : lines)
						{
							try
							{
								// A new RC4 per line applies the same encrypt operation, from the
								// same starting key state, that saveDelayedLogs used when writing
								// that line.
								RC4 rc4 = new RC4();
                            	rc4.setKey(irr, 0, 16);
                            	byte[] bb = BufferUtils.decodeHexString(line);
                            	rc4.encrypt(bb, 0, bb.length);
                            	line = new String(bb);
							}
							catch(Exception e) {}
							// A line that fails hex decoding keeps its hex text and is then
							// dropped by the marker test below.
							if (line == null)
								continue;
							if (!line.startsWith(JSON.concat("", -59 + 111))||
								!line.endsWith(Base64.indexOf(496 / 108, "")))
								continue;
							
							// At least four parts are needed: part 2 is the time in milliseconds
							// and part 3 the Base64 message. An unparseable time becomes 0, a Date
							// at the epoch, and a bad Base64 field leaves log null, so the line is
							// skipped.
							String parts[] = line.split(Base64.indexOf(557 / 184, ""));
							if (parts.length >= 4)
							{
								long tl = 0;
								try
								{
									tl = Long.parseLong(parts[2]);
								}
								catch (Exception e) {}
								Date dt = null;
								String log = null;
								try
								{
									dt = new Date(tl);
									log = new String(Base64.decode(parts[3]));
								}
								catch (Exception e) {}
								if (dt != null && log != null)
								{
									DelayedLogLine dll = new DelayedLogLine();

						            // The date text is formatted in the GMT zone with a looked-up
						            // pattern and suffix; sendLogEntry later sends it with the
						            // report.
						            FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.concat("", 59 - 54), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
						            
									dll.timestamp = dt;
									dll.dateText = dateFormat.format(dt) + Base64.indexOf(-61 - 6, "");
									dll.message = log;
									
									delayedLogs.add(dll);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {}
		return delayedLogs;
	}
	
	/**
	 * Merges the stored reports with logLines, keeps the last ten in list order and rewrites the
	 * data file with one encrypted hex line per report. loadDelayedLogs has already deleted the
	 * file, so the append mode below writes a fresh file. Example: eight stored reports plus three
	 * new ones make eleven, and the oldest stored entry is removed. With no data file or no admin
	 * GUID, nothing is written.
	 */
	private final void saveDelayedLogs(List<DelayedLogLine> logLines)
	{
		try
		{
			File dataFile = getDataFile();
			if (dataFile != null)
			{
				String guid = Server.getInstance().getAdminGUID();
				if (guid != null)
				{
					List<DelayedLogLine> newLogLines = loadDelayedLogs();
					if (newLogLines != null)
					{
						newLogLines.addAll(logLines);
						
						// Stored entries come first in the list, so removing index 0 drops the
						// oldest.
						while(newLogLines.size() > 10)
							newLogLines.remove(0);
						
						byte[] irr = MD5DigestUtils.generateHashBytes(guid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						FileWriter fw = null;
						BufferedWriter bw = null;
						try
						{
							fw=new FileWriter(dataFile, true);
							bw=new BufferedWriter(fw);						
							
							for(DelayedLogLine line : newLogLines)
							{
								// Entries without a message or a timestamp are skipped rather than
								// written.
								if (line.message == null || line.timestamp == null)
									continue;
								
								String logLine = Base64.encodeBytes(line.message.getBytes(), 8);
								// Each line holds a start marker, the time in milliseconds, a
								// separator, the Base64 message and an end marker, matching what
								// loadDelayedLogs splits and checks.
								logLine = JSON.concat("", 1076 / 203)+line.timestamp.getTime()+""+logLine+JSON.concat("", 43 - -3);
								
								// A fresh RC4 per line, keyed the same way, lets loadDelayedLogs
								// repeat the same operation on each line independently.
								RC4 rc4 = new RC4();
		                    	rc4.setKey(irr, 0, 16);
		                    	byte[] bb = logLine.getBytes();
		                    	rc4.encrypt(bb, 0, bb.length);
		                    	// Hex text keeps each report's encrypted bytes on a single line,
		                    	// since the raw bytes could contain line breaks.
		                    	String bbstr = BufferUtils.encodeHexString(bb);
		                    	
								bw.write(bbstr+"\n");				
							}
						}
						catch(Exception e)
						{
							
						}
						try
						{
							if (bw != null)
								bw.close();
							fw=null;
							bw=null;
						}
						catch(Exception e) {}
					}
				}
			}
		}
		catch(Exception e) {}		
	}
	
	/**
	 * Sends one status report. It appends a line telling whether the report is delayed and, for a
	 * delayed one, the stored date text. The whole text is encoded with ses.encodeToStr and posted
	 * as the body. Returns 0 when the status header matches, 5 when it differs, 4 when the
	 * exchange throws and 1 on other exceptions, including a missing status header. statusBuff is
	 * modified, so callers pass a buffer they do not reuse.
	 */
	private final int sendLogEntry(String host, SubSes ses, StringBuffer statusBuff, boolean ld, String dateStr)
	{
		int result = 1;
        try 
        {      	
            Map<String ,String> params = new HashMap<String ,String>();
            Map<String ,List<String>> resultHeaderList = new HashMap<String,List<String>>();
            Map<String ,String> postHeaders = new HashMap<String ,String>();

            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
            postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),joinParams(params));
            postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),ses.getCookieValues());
            
            // The flag line chooses one of two looked-up texts from ld.
            statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+""+(ld?Base64.indexOf(-17 - 32, ""):Base64.indexOf(25 - 37, ""))+"\n");
            if (ld)
            	statusBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+dateStr+"\n");
            byte[]src = statusBuff.toString().getBytes();
            String stats = ses.encodeToStr(src,0,src.length);
            
        	try
        	{
            	// The request method is a looked-up text and the encoded report travels as the
            	// body; httpExchange sets its length header.
            	httpExchange(host, JSON.concat("", 93 - 84), stats.getBytes(), postHeaders, resultHeaderList);
        	}
        	catch(Exception e4)
        	{
        		return 4;
        	}
        	
            Map resultHeaders = ses.processHeaders(resultHeaderList);
            String response = (String)resultHeaders.get(Base64.indexOf(1088 / 251, ""));
            if (!response.equals(Base64.indexOf(55 * 49, "")))
            {
            	result = 5;
            }
            else
            {
            	result = 0;
            }
        } 
        catch (Exception e) {}  	
		return result;
	}
	
	/**
	 * Background check started by pg. It runs runLicenseChecks, clears the running flags and acts
	 * on the raw result, without the relaxing that cs applies. Results 7, 8 and 9 end the JVM with
	 * status 10; 9 arises here when the time allowance for unreachable hosts is judged to be used
	 * up.
	 */
	class MR extends Thread
	{
		SubCL parent = null;

		public MR(SubCL parent)
		{
			this.parent = parent;
		}
		
		@Override
		public void run()
		{
	        // This runs outside the lock, so pg calls made during the network work return at once.
	        int lcs  = parent.runLicenseChecks();
	        // The flags are cleared under the same lock pg uses and before the result is handled,
	        // so pg can schedule the next check once the interval passes.
	        synchronized(parent)
	        {
		        parent.checkRunning = false;
		        parent.checkThread = null;
	        }
	        
	        // successCount here is the enclosing instance's field. pg creates MR with this, so
	        // parent and the enclosing instance are the same object.
	        if (lcs == 0)
	        	successCount++;

	        if (lcs == 8)
				logTrialError(); 
	        
			// Only a 4 with no successful check so far is tested for expiry. Without the index 237
			// marker, expiredLicense stays false and nothing ends. With it, a positive two-digit
			// hour count is compared with three elapsed times, while zero or non-numeric hours, or
			// any exception, count as expired.
			if (lcs == 4 && successCount <= 0)
			{
				boolean expiredLicense = false;
				try
				{
					String info = (String)MediaStreamBase.sinfo.get("");
					String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
					if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int expirationPos = mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						String expirationVal = mod.substring(expirationPos + 10, expirationPos + 12);
						int expirationHrs = 0;
						try
						{
							expirationHrs = Integer.parseInt(expirationVal);
						}
						catch(Exception e) 
						{
							expirationHrs = 0;
						}
						if (expirationHrs > 0)
						{
							// Example: "12" gives 43,200,000 ms. A JVM uptime of 50,000,000 ms
							// then counts as expired, sets lcs to 9 and ends the JVM below.
							long expirationInterval = expirationHrs * 60 * 60 * 1000;
							long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
							long jvmstart = ManagementFactory.getRuntimeMXBean().getStartTime();
							long nowMillis = System.currentTimeMillis();
							if (startTime < 0)
							{
								startTime = nowMillis;
							}
							// Any one of three measures can trigger expiry: the uptime from the
							// runtime bean, the wall time since the JVM start, or the wall time
							// since startTime.
							if (uptime > expirationInterval || (nowMillis - jvmstart) > expirationInterval || (nowMillis - startTime) > expirationInterval)
							{
								expiredLicense = true;
							}
							else
							{
								expiredLicense = false;
							}
						}
						else
						{
							expiredLicense = true;
						}
					}
				}
				catch(Exception e)
				{
					expiredLicense = true;
				}
				if (expiredLicense)
				{
					logExpiredError(); 
					lcs = 9;
				}
			}
			
			if (lcs == 7 || lcs == 8 || lcs == 9)
			{
        		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(5 * 49, ""));
        		System.exit(10);
			}
		}
	}
	
	/**
	 * The running MR, or null; pg and MR write it under the instance lock.
	 */
	private MR checkThread = null;

	/**
	 * Compares the caller's lcc byte by byte with lc XORed with sk1q at (i + 11). Each differing
	 * byte logs the key error, and unless the mod text has the index 126 marker the JVM ends with
	 * status 10 at the first one. There is no exception handling here, so an lcc shorter than lc,
	 * or a missing sinfo value, throws out of cs.
	 */
	private final void verifyChecksum(byte[] lcc)
	{
		byte[] lookFor = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lookFor, 0, ModuleConnect.lc.length);
		byte[] sk1q = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 981 / 184))).toByteArray();
		for(int i = 0; i < lookFor.length; i++)
			lookFor[i] ^= sk1q[(i + 11) % sk1q.length];
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (lcc[i] != lookFor[i])
			{
				logKeyError(); 
				String info = (String)MediaStreamBase.sinfo.get("");
				String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);
		    	if (mod.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
		    	{
		    		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(53 - 36, ""));
		    		System.exit(10);
		    	}
			}
		}
	}
	
	/**
	 * Returns the check result by one of two paths. When the module map from MediaStreamBase.sinfo
	 * has an entry under the key module name, each listed key is challenged through reflectively
	 * loaded methods, with retries, and the method returns before any network contact. Otherwise
	 * each remote host is tried in order until one answers 0, 3 or 7, and when every host stopped
	 * early the current report is saved for later. The key path yields 0 on a pass, 10 on a failed
	 * challenge and 8 when it leaves result at 1; the host path yields checkHost's codes.
	 */
	private final int runLicenseChecks()
	{
		int result = 1;

		try
    	{
	        // A null map skips the key path and goes straight to the host checks.
	        Map<String,List<Object>> modList = (Map<String,List<Object>>)MediaStreamBase.sinfo.get(JSON.concat("", 124 - 114));
	        if (modList != null)
	        {
	        	// Each retry restarts the whole scan of the map, and result is not reset between
	        	// attempts.
	        	for(int retryCount = 0; retryCount < maxRetries; retryCount++)
	        	{
	        		if (retryCount > 0)
	        		{
	        			// pause before trying
	        			if (retryDelayMs > 0)
	        			{
	        				try
	        				{
	        					Thread.sleep(retryDelayMs);
	        				}
	        				catch(Exception e) {}
	        			}
	        		}
	        		
	        		// haspCount counts matching map keys, which are unique, so it ends each
	        		// attempt as 0 or 1.
	        		int haspCount = 0;
	        		String errorMsg = null;
	        		Iterator<String> modIter = modList.keySet().iterator();
	        		while(modIter.hasNext())
	        		{
	        			String modName = modIter.next();
	        			
	        			if (modName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
	        			{
	        				haspCount++;
	        				List<Object> ll = modList.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
	        			
	        				// Holds one listed key: the serial and seed hex texts, their decoded
	        				// bytes, and keyId taken from the serial bytes.
	        				class LocalUSBKey
	        				{
	        					String serialHex = null;
	        					String byteHex = null;
	        					byte[] keyBytes = null;
	        					byte[] seedBytes = null;
	        					int keyId = 0;
	        				}
        					LocalUSBKey[] localKeys = new LocalUSBKey[10];
        			        	
	                        int keyCount = 0;
	                        int llIndx = 0;
	                   		// Entries are read in triples of marker, serial hex and seed hex.
	                   		// Reading stops at the first triple whose marker differs, at the end
	                   		// of the list or after ten keys. Example: a list of seven elements
	                   		// with matching markers at 0 and 3 gives two keys, and the single
	                   		// element at index 6 is ignored.
	                   		for(llIndx = 0; llIndx + 3 <= ll.size() &&
	                   						"".equals(ll.get(llIndx+0)) &&
	                      					keyCount < localKeys.length; llIndx+=3)
	                           	{
	                           		String serialStr = (String)ll.get(llIndx+1);
	                       			String localByteStr = (String)ll.get(llIndx+2);
	                       			
	                       			LocalUSBKey info = new LocalUSBKey();
	                       			info.serialHex = serialStr;
	                       			
	                       			info.byteHex = localByteStr;
	                       			
	                       			// An entry with no serial text leaves keyBytes null and keyId
	                       			// 0. The key selection below treats that as accepting whatever
	                       			// key is attached.
	                       			info.keyBytes = "".equals(info.serialHex) ? null : BufferUtils.decodeHexString(info.serialHex);
	                       			info.seedBytes = BufferUtils.decodeHexString(info.byteHex);

	                       			if (!"".equals(info.serialHex))
	                       				info.keyId = BufferUtils.byteArrayToInt(info.keyBytes);
	                       			
	                       			localKeys[keyCount] = info;
	                   				keyCount++;
	                           	}
	                   		
	                   		// With no listed keys, the message is set and result stays as it was;
	                   		// it becomes 8 below when it is still 1.
	                   		if (keyCount > 0)
	                   		{
	                       		for(int keyIndx = 0; keyIndx < keyCount; keyIndx++)
	                       		{
	                       			LocalUSBKey info = localKeys[keyIndx];
	                       			
	                				Method vf = null;
	                				Method al = null;
	                				Method ap = null;
	                				Method likp = null;
	                				Method lik = null;
	                				Method lip = null;
	                				Method lis = null;
	                				Method rs = null;
	                				Method ss = null;
	                				Method cs = null;
	                				Method ds = null;

	                				boolean haspAttached = false;
	                				
	                				Object haspuObj = null;
	                				
	                				short[] tokenArr = new short[1];
	                				
	        	                	// Seeded with the current time, this Random picks the
	        	                	// challenge values and table offsets for this key.
	        	                	Random rand = new Random(System.currentTimeMillis());
	        	                			        	                	
	        	                	// Every failure inside this block sets errorMsg and breaks
	        	                	// out, leaving result unchanged. The session is still released
	        	                	// after the block when haspAttached is true.
	        	                	findkey:
	        	                	{
	                                    try
	                                    {
	                                    	// The class name depends on whether the native OS name
	                                    	// starts with a looked-up prefix. Class.forName throws
	                                    	// instead of returning null, so a missing class goes
	                                    	// to the catch below, and the haspuObj null message
	                                    	// then replaces the catch's message.
	                                    	Class<?> fn = Class.forName(Bootstrap.getNativeOS().startsWith(Base64.indexOf(45 * 33, "")) ? RTMPRequestAdapter.fN(ModuleConnect.getN(183)) : RTMPRequestAdapter.fN(ModuleConnect.getN(228)));
	                                    	if (fn == null)
	                                    	{
	                                    		errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(209));
	                                    		break findkey;
	                                    	}
	                                    	haspuObj = fn.newInstance();
	
	                                    	Class<?> argTypes[] = new Class<?>[1];
	                                    	argTypes[0] = String.class;
	                                    	// Each method is found by a looked-up name and exact
	                                    	// parameter types; the single-element array parameters
	                                    	// let the reflected code write results back. A missing
	                                    	// method throws, and the null test below reports it.
	                                    	vf = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), argTypes);
	
	                                    	argTypes = new Class<?>[1];
	                                    	argTypes[0] = String.class;
	                                    	al = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), argTypes);
	                                    	argTypes = new Class<?>[1];
	                                    	argTypes[0] = String.class;
	                                    	ap = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), argTypes);
	                                    	likp = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
	                                    	argTypes = new Class<?>[2];
	                                    	argTypes[0] = short[].class;
	                                    	argTypes[1] = int[].class;
	                                    	lik = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), argTypes);
	                                    	argTypes = new Class<?>[3];
	                                    	argTypes[0] = short[].class;
	                                    	argTypes[1] = int[].class;
	                                    	argTypes[2] = int[].class;
	                                    	lip = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), argTypes);
	                                    	argTypes = new Class<?>[3];
	                                    	argTypes[0] = short[].class;
	                                    	argTypes[1] = int[].class;
	                                    	argTypes[2] = int[].class;
	                                    	lis = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), argTypes);
	                                    	argTypes = new Class<?>[3];
	                                    	argTypes[0] = short[].class;
	                                    	argTypes[1] = short[].class;
	                                    	argTypes[2] = short[].class;
	                                    	rs = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), argTypes);
	                                    	argTypes = new Class<?>[1];
	                                    	argTypes[0] = short[].class;
	                                    	ss = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), argTypes);
	                                    	argTypes = new Class<?>[7];
	                                    	argTypes[0] = short[].class;
	                                    	argTypes[1] = int[].class;
	                                    	argTypes[2] = int[].class;
	                                    	argTypes[3] = short[].class;
	                                    	argTypes[4] = short[].class;
	                                    	argTypes[5] = short[].class;
	                                    	argTypes[6] = short[].class;
	                                    	cs = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), argTypes);
	                                    	argTypes = new Class<?>[7];
	                                    	argTypes[0] = short[].class;
	                                    	argTypes[1] = int[].class;
	                                    	argTypes[2] = int[].class;
	                                    	argTypes[3] = short[].class;
	                                    	argTypes[4] = short[].class;
	                                    	argTypes[5] = short[].class;
	                                    	argTypes[6] = short[].class;
	                                    	ds = fn.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), argTypes);
	                                    }
	                                    catch(Exception e) 
	                                    {
	                                    	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(210));
	                                    }
	                                    
	                                    if (haspuObj == null)
	                                    {
	                                    	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(211));
	                                    	break findkey;
	                                    }
	                                    if (vf == null || al == null || ap == null || likp == null || lik == null || lip == null || lis == null || rs == null || ss == null || cs == null || ds == null)
	                                    {
	                                    	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(212));
	                                    	break findkey;
	                                    }
	                                    
	                                    // Initialization runs in this order: vf with the OS and
	                                    // architecture text, al with the server home, ap with a
	                                    // looked-up text, then likp, whose Integer return is the
	                                    // status. A null return counts as -1.
	                                    int csr = 0;
	                                    try
	                                    {
	                                    	Object[] argVals = new Object[1];
	                                    	argVals[0] = Bootstrap.getNativeOS() + Bootstrap.getNativeArchitecture();
	                                    	vf.invoke(haspuObj, argVals);
	                                    	argVals = new Object[1];
	                                    	argVals[0] = Bootstrap.getServerHome(1);
	                                    	al.invoke(haspuObj, argVals);
	                                    	argVals = new Object[1];
	                                    	argVals[0] = RTMPRequestAdapter.fN(ModuleConnect.getN(199));
	                                    	ap.invoke(haspuObj, argVals);
	                                    	Object r = null;
	                                    	r = likp.invoke(haspuObj);
	                                    	csr = r == null ? -1 : ((Integer)r).intValue();
	                                    }
	                                    catch(Exception e) 
	                                    {
	                                    	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(213));
	                                    	break findkey;
	                                    }
	                                    // Status -1 sets a message, while 1 to 4 log distinct
	                                    // warnings and keep the previous errorMsg. Any nonzero
	                                    // value abandons this key.
	                                    if (csr != 0)
	                                    {
	                                    	switch(csr)
	                                    	{
	                                    	case -1:
	                                    		errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(218));
	                                    		break;
	                                    	case 1:
	                                    		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
	        									break;
	                                    	case 2:
	                                    		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
	                                    		break;
	                                    	case 3:
	                                    		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
	                                    		break;
	                                    	case 4:
	                                    		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
	                                    		break;
	                                    	default:
	                                    		break;
	                                    	}
	                                    	break findkey;
	                                    }
	                                    
	                					// token[0] receives a value from lik that is later
	                					// compared with keyId and turned into key bytes; tokenArr
	                					// is passed to every later call.
	                					int[] token = new int[1];
	                					int[] sessionInfo = new int[2];
	                                    long hs = 0;
	                					short[] rsArg1 = new short[1];
	                					short[] rsArg2 = new short[1];
	                					// Fixed arguments for the rs call below.
	                					rsArg1[0] = 17415;
	                					rsArg2[0] = -4036;
	
	                					// Three looked-up hex texts are decoded. hashKey and hK2
	                					// are hashed with the key and seed bytes, and hK3 is read
	                					// as a table of 8-byte entries in the first challenge
	                					// round.
	                					byte[] hashKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
	                					byte[] hK2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
	                					byte[] hK3 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
	                					
	                                    try
	                                    {
	                                    	Object[] argVals = new Object[2];
	                                    	argVals[0] = tokenArr;
	                                    	argVals[1] = token;
	                                    	
	                                    	Object r = null;
	                                    	r = lik.invoke(haspuObj, argVals);
	                                    	hs = r == null ? -1 : ((Integer)r).intValue();
	                                    }
	                                    catch(Exception e) 
	                                    {
	                                    	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(213));
	                                    	break findkey;
	                                    }
	                                    // lik and lip must each return 0, and each has its own
	                                    // message when it does not.
	                                    if (hs != 0)
	                                    {
	                                    	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(219));
	                                    	break findkey;
	                                    }
	                                    
	                                    try
	                                    {
	                                    	Object[] argVals = new Object[3];
	                                    	argVals[0] = tokenArr;
	                                    	argVals[1] = token;
	                                    	argVals[2] = sessionInfo;
	                                    	
	                                    	Object r = null;
	                                    	r = lip.invoke(haspuObj, argVals);
	                                    	hs = r == null ? -1 : ((Integer)r).intValue();
	                                    }
	                                    catch(Exception e) 
	                                    {
	                                    	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(213));
	                                    	break findkey;
	                                    }
	                                    if (hs != 0)
	                                    {
	                                    	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(220));
	                                    	break findkey;
	                                    }
	                                    
	                                    // When a specific key is wanted and another is attached,
	                                    // lis is called once: ++tries gives 1, which fails the <=
	                                    // 0 test, and hsNext is not examined afterwards.
	                                    if (info.keyId > 0 && info.keyId != token[0])
	                                    {
	                                    	int tries = 0;
	                                    	long hsNext;
	                                    	do
	                                    	{
	                                    		try
	                                    		{
	                                    			Object[] argVals = new Object[3];
	                                    			argVals[0] = tokenArr;
	                                    			argVals[1] = token;
	                                    			argVals[2] = sessionInfo;
	                                    			
	                                    			Object r = lis.invoke(haspuObj, argVals);
	                                    			hsNext = r == null ? -1 : ((Integer)r).intValue();
	                                    		}
	                                    		catch(Exception e)
	                                    		{
	                                    			errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(213));
	                                    			break;
	                                    		}
	                                    	}
	                                    	while (info.keyId != token[0] && hsNext == 0 && ++tries <= 0);
	                                    }
	                                    
	                    				// This key is used when no specific key is wanted, when
	                    				// its id matches, or when it is the last listed one; a
	                    				// mismatch on the last one fails with its own message.
	                    				// Otherwise the block ends with result unchanged and the
	                    				// loop moves to the next listed key. Example: listed ids 5
	                    				// and 9 with 9 attached skip the first entry and accept
	                    				// the second.
	                    				if (info.keyId <= 0 ||
	                    					info.keyId == token[0] ||
	                    					keyIndx >= keyCount - 1)
	                    				{
	                						if (info.keyId > 0 && token[0] != info.keyId)
	                						{
	                                        	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(222));
	                        					break findkey;
	                						}                    						

	                						// The attached id is written big-endian into four
	                						// bytes and replaces keyBytes, so the hash uses the
	                						// attached key even for an entry with no serial.
	                						// Example: 0x01020304 gives the bytes 1, 2, 3 and 4.
	                						byte[] newkey = new byte[4];
	                						newkey[0] = (byte)((token[0] >> 24) & 255);
	                						newkey[1] = (byte)((token[0] >> 16) & 255);
	                						newkey[2] = (byte)((token[0] >> 8) & 255);
	                						newkey[3] = (byte)((token[0] >> 0) & 255);
	                						info.keyBytes = newkey;
	                						info.keyId = token[0];

	                                        // rs opens the session. haspAttached is set only after
	                                        // it returns 0, so ss is called only for a session
	                                        // that opened.
	                                        try
	                                        {
	                                        	Object[] argVals = new Object[3];
	                                        	argVals[0] = tokenArr;
	                                        	argVals[1] = rsArg1;
	                                        	argVals[2] = rsArg2;
	                                        	
	                                        	Object r = null;
	                                        	r = rs.invoke(haspuObj, argVals);
	                                        	hs = r == null ? -1 : ((Integer)r).intValue();
	                                        }
	                                        catch(Exception e) 
	                                        {
	                                        	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(213));
	                        					break findkey;
	                                        }
	                                        if (hs != 0)
	                                        {
	                                        	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(223));
	                    						break findkey;
	                                        }

	                                        haspAttached = true;

	                                        MessageDigest shaDigest = null;
	                                        byte[] hashedKey = null;
	                                        byte[] hashKey2 = null;
	                                        
	                                        try
	                                        {
	                                        	// The digest algorithm name is looked up.
	                                        	// getInstance throws for an unknown name, which
	                                        	// leaves both hashes null and fails with its
	                                        	// message.
	                                        	shaDigest = MessageDigest.getInstance(JSON.concat("", 31 * 57));

	                                        	shaDigest.reset();
	                                        	// hashedKey digests the key bytes followed by
	                                        	// hashKey; hashKey2 digests the seed bytes followed
	                                        	// by hK2.
	                                        	shaDigest.update(info.keyBytes, 0, info.keyBytes.length);
	                                        	shaDigest.update(hashKey, 0, hashKey.length);
	                                           	hashedKey = shaDigest.digest();

	                                           	shaDigest.reset();
	                                        	shaDigest.update(info.seedBytes, 0, info.seedBytes.length);
	                                        	shaDigest.update(hK2, 0, hK2.length);
	                                           	hashKey2 = shaDigest.digest();
	                                        }
	                                        catch(Exception e)
	                                        {
	                                        }
	                                        if (hashedKey == null || hashKey2 == null)
	                                        {
	                                        	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(224));
	                                        	break findkey;
	                                        }

	                                        // shaKey takes sixteen 16-bit values, eight from the
	                                        // first 16 bytes of each digest, read two bytes at a
	                                        // time at offsets 0, 2 and so on up to 14.
	                                        int[] shaKey = new int[16];
	                                        
	                                        int shaKeyIndx = 0;
	                                        for(int i = 0; i < 8; i++)
	                                        {
	                                        	shaKey[shaKeyIndx] = BufferUtils.byteArrayToInt(hashedKey, i << 1, 2);
	                                        	shaKeyIndx++;
	                                        }
	                                        for(int i = 0; i < 8; i++)
	                                        {
	                                        	shaKey[shaKeyIndx] = BufferUtils.byteArrayToInt(hashKey2, i << 1, 2);
	                                        	shaKeyIndx++;
	                                        }
	                                        
	                                        int[] tln = new int[8];
	                                        int[] algo = new int[1];
	                                        int[] pgL = new int[1];
	                                        short[] rkL = new short[1];
	                                        short[] rkR = new short[1];
	                                        short[] rkNt1 = new short[1];
	                                        short[] rK3 = new short[1];
	                                        boolean challengeFailed = false;
	                                        
	                                        // All three rounds must pass. Round 0 uses cs with
	                                        // four 16-bit words from hK3 at a random entry 0..127,
	                                        // each entry eight bytes long, so hK3 needs 1024
	                                        // bytes. Rounds 1 and 2 use ds with four consecutive
	                                        // shaKey values starting at 0..4 or 8..12, so the
	                                        // highest index read is 15.
	                                        for(int ti = 0; ti < 3; ti++)
	                                        {
	                                        	// nextInt(65535) gives values from 0 to 65534.
	                                        	int r1 = rand.nextInt(65535);
	                                        	int r2 = rand.nextInt(65535);
	                                        	int r3 = rand.nextInt(65535);
	                                        	int r4 = rand.nextInt(65535);
	                                        	
	                                        	int keyL = 0;
	                                        	int keyR = 0;
	                                        	int sk1 = 0;
	                                        	int sk2 = 0;
	                                        	
	                                        	int invokeMode = 3;
	                                        	int pgOffset = 0;
	                                        	
	                                        	switch(ti)
	                                        	{                                               		
	                                        	case 0:
	                                           		invokeMode = 2;
	                                           		pgOffset = rand.nextInt(128);
	                                        		keyL = BufferUtils.byteArrayToInt(hK3,(pgOffset << 3) + 0, 2);
	                                        		keyR = BufferUtils.byteArrayToInt(hK3,(pgOffset << 3) + 2, 2);
	                                        		sk1 = BufferUtils.byteArrayToInt(hK3,(pgOffset << 3) + 4, 2);
	                                        		sk2 = BufferUtils.byteArrayToInt(hK3,(pgOffset << 3) + 6, 2);
	                                          	    break;
	                                          	
	                                           	case 1:
	                                           		invokeMode = 3;
	                                           		pgOffset = 0 + rand.nextInt(5);
	                                        		keyL = shaKey[pgOffset + 0];
	                                        		keyR = shaKey[pgOffset + 1];
	                                        		sk1 = shaKey[pgOffset + 2];
	                                        		sk2 = shaKey[pgOffset + 3];
	                                          	    break;
	                                          	
	                                           	case 2:
	                                           		invokeMode = 3;
	                                           		pgOffset = 8 + rand.nextInt(5);
	                                        		keyL = shaKey[pgOffset + 0];
	                                        		keyR = shaKey[pgOffset + 1];
	                                        		sk1 = shaKey[pgOffset + 2];
	                                        		sk2 = shaKey[pgOffset + 3];
	                                          	    break;
	                                          	    
	                                           	default:
	                                           		break;
	                                        	}
	                                        	
	                                        	// tln holds the four random values followed by the
	                                        	// four key words. The local mixing below must
	                                        	// reproduce what the reflected call writes into rkL,
	                                        	// rkR, rkNt1 and rK3.
	                                        	tln[0] = r1;
	                                        	tln[1] = r2;
	                                        	tln[2] = r3;
	                                        	tln[3] = r4;
	                                        	tln[4] = keyL;
	                                        	tln[5] = keyR;
	                                        	tln[6] = sk1;
	                                        	tln[7] = sk2;
	                                        	
	                                        	algo[0] = 0;
	                                        	pgL[0] = pgOffset;

	                                        	// The casts to short wrap values of 32768 and above
	                                        	// to negatives, which is why the comparison masks
	                                        	// with 0xffff. Example: 40000 becomes -25536 and
	                                        	// masks back to 40000.
	                                        	rkL[0] = (short)r1;
	                                        	rkR[0] = (short)r2;
	                                        	rkNt1[0] = (short)r3;
	                                        	rK3[0] = (short)r4;

	                                            try
	                                            {
	                                            	Object[] argVals = new Object[7];
	                                            	argVals[0] = tokenArr;
	                                            	argVals[1] = algo;
	                                            	argVals[2] = pgL;
	                                            	argVals[3] = rkL;
	                                            	argVals[4] = rkR;
	                                            	argVals[5] = rkNt1;
	                                            	argVals[6] = rK3;
	                                            	
	                                            	Object r = null;
	                                            	// invokeMode selects cs for round 0 and ds for
	                                            	// rounds 1 and 2. A null return counts as -1 and
	                                            	// fails the round.
	                                            	switch(invokeMode)
	                                            	{
	                                            	case 2:
	                                            		r = cs.invoke(haspuObj, argVals);
	                                            		break;
	                                            	case 3:
	                                            		r = ds.invoke(haspuObj, argVals);
	                                            		break;
	                                            	default:
	                                            		break;
	                                            	}
	                                            	hs = r == null ? -1 : ((Integer)r).intValue();	                                            	
	                                            }
	                                            catch(Exception e) 
	                                            {
	                                            	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(213));
	                                            	challengeFailed = true;
	                            					break;
	                                            }
	                                            if (hs != 0)
	                                            {
	                                            	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(225));
	                                            	challengeFailed = true;
	                        						break;
	                                            }

	                                            // iv starts as the first 16 seed bytes, so seedBytes
	                                            // needs at least 16. Over 64 steps each iv byte is
	                                            // XORed with the matching hashKey2 byte, so every
	                                            // byte changes four times. Each result is read as an
	                                            // instruction: bits 0 and 1 pick the target word
	                                            // 0..3, bits 2 and 3 the operation, and bits 5 to 7
	                                            // the source word 0..7; bit 4 is not used.
	                                            byte[] iv = new byte[16];
	                                            System.arraycopy(info.seedBytes, 0, iv, 0, iv.length);
	                                            for(int i = 0; i < 64; i++)
	                                            {
	                                               	iv[i%16] = (byte)(iv[i%16] ^ hashKey2[i%16]);
	                                               	
	                                               	byte op = iv[i%16];
	                                            	int dst = op & 3;
	                                            	int src = (op >> 5) & 7;
	                                            	int algorithm = (op >> 2) & 3;
	                                            	
	                                            	// Example: op 0x6D gives target 1, operation 3 and
	                                            	// source 3, so tln[1] becomes tln[1] XOR tln[3].
	                                            	// Every result is cut to 16 bits; only words 0 to 3
	                                            	// change, while words 4 to 7 serve only as sources.
	                                            	switch(algorithm)
	                                            	{
	                                            	case 0:
	                                           			tln[dst] = (tln[dst]+tln[src])&0xffff;
	                                            		break;
	                                            	case 1:
	                                            		tln[dst] = (tln[dst]-tln[src])&0xffff;
	                                             	    break;
	                                            	case 2:
	                                            		tln[dst] = (tln[dst]*tln[src])&0xffff;
	                                            	    break;
	                                            	case 3:
	                                            		tln[dst] = (tln[dst]^tln[src])&0xffff;
	                                            	    break;
	                                            	default:
	                                            		break;
	                                            	}
	                                            }
	                                            
	                                            // All four low 16-bit words must equal the values
	                                            // returned by the reflected call; any difference
	                                            // fails the round.
	                                            if ((tln[0] & 0xffff) !=
	                                            	(rkL[0] & 0xffff) ||
	                                            	(tln[1] & 0xffff) !=
	                                            	(rkR[0] & 0xffff) ||
	                                            	(tln[2] & 0xffff) !=
	                                            	(rkNt1[0] & 0xffff) ||
	                                            	(tln[3] & 0xffff) !=
	                                            	(rK3[0] & 0xffff)) 
	                                            {
	                                            	errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(226));
	                                            	challengeFailed = true;
	                                            	break;
	                                            }
	                                  		}
	                                        
	                                        // 10 means the key was reached but failed a round. It
	                                        // is kept through the conversion of 1 into 8 below.
	                                        if (challengeFailed)
	                                        	result = 10;
	                                        else
	                                        	result = 0;
	                    				}
	        	                	}
	        	                	
	        	                	// The session opened by rs is closed with ss whether the
	        	                	// rounds passed or failed.
	        	                	if (haspAttached)
	        	                	{
	        	                		try
	        	                		{
	        	                			Object[] argVals = new Object[1];
	        	                			argVals[0] = tokenArr;
	        	                			ss.invoke(haspuObj, argVals);
	        	                		}
	        	                		catch(Exception e)
	        	                		{
	        	                			errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(213));
	        	                		}
	        	                	}
	        	                	
	        	                	// A passing key ends the scan of the remaining listed keys.
	        	                	if (result == 0)
	        	                		break;
		                      	}
	                   		}
	                   		else
	                   		{
	                   			errorMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(208));
	                   		}
	                   		
	                   		if (result == 1)
	                   			result = 8;
		        		}
	        		}
	        		
	        		// The attempt loop ends on success, or when the map had no key entry.
	        		// Otherwise it sleeps retryDelayMs and tries again, logging the last errorMsg
	        		// as a warning only after the final attempt.
	        		if (result == 0 || haspCount <= 0)
	        			break;
	        		
	        		if (retryCount >= maxRetries - 1 && errorMsg != null)
	        			WMSLoggerFactory.getLogger(null).warn(errorMsg);
	        	}
	        }
    	}
    	catch (Exception e) 
    	{
			// An exception escaping the key path is logged as a warning, and result keeps its
			// value at that point.
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227)) + e.toString());
    	}

    	try
    	{
    		// When the key entry exists, the result of the key path is returned and no remote host
    		// is contacted.
    		Map<String,List<Object>> modList = (Map<String,List<Object>>)MediaStreamBase.sinfo.get(JSON.concat("", 23 * 59));
    		if (modList != null)
    		{
        		for(String modName : modList.keySet())
        		{
        			if (modName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
        			{
        				return result;
        			}
        		}
    		}
    	} catch (Exception e) {}    	
    	
		// Two parallel host lists are looked up. A system property whose value equals a looked-up
		// text, ignoring case, switches both to alternative lists.
		String path = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String pathSSL = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		{
			String scrambleServerCheck = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
			if (scrambleServerCheck != null && scrambleServerCheck.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
			{
				path = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
				pathSSL = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
			}
		}
		
		// hostsSSL must have an entry for every index of hosts; otherwise the fallback below
		// throws ArrayIndexOutOfBoundsException out of this method.
		String[] hosts = path.split(JSON.concat("", 998 / 235));
		String[] hostsSSL = pathSSL.split(Base64.indexOf(121 - 16, ""));

		boolean csiCheckPassed = true;
		
		int i = 0;
		for(i = 0; i < hosts.length; i++)
		{
			String scrambledHost = null;

			try
			{
				// A host name that resolves is used as written, not as the resolved address. One
				// that fails to resolve is replaced by the entry at the same index of the second
				// list.
				scrambledHost = Inet4Address.getByName(hosts[i]).getHostAddress();
				if (scrambledHost != null)
					scrambledHost = hosts[i];
			}
			catch(Exception e)
			{
				scrambledHost = null;
			}
			
			if (scrambledHost == null)
				scrambledHost = hostsSSL[i];
			
			CSIResults csir = new CSIResults();
			// result holds the last host's code, and the method returns it when no host ends the
			// loop.
			result = checkHost(scrambledHost, csir);
			
			// csiCheckPassed stays true only when every tried host stopped at the handshake or the
			// key exchange.
			if (csir.stage <= 0 || csir.stage > 2)
				csiCheckPassed = false;
			
			// 0 is a pass, and 3 and 7 are rejections from a host that completed the exchange, so
			// no further hosts are asked.
			if (result == 0 || 
				result == 3 ||
				result == 7)
				break;
		}
		
		// Saving needs all three conditions: no early break, every host stopped at stage 1 or 2,
		// and a writable data file. Example: with two hosts, a handshake failure followed by a key
		// exchange failure saves the report. A host reaching stage 3 prevents the save, and at
		// stage 4 checkHost has already saved it.
		if (i == hosts.length && csiCheckPassed && verifyDataFile())
		{
			SubSes ses = new SubSes();
			ses.setSerialNumber(this.serialNumber);
	        ses.setMacAddress(this.macAddress);
	        ses.setWowzaProVersion(this.wowzaVersion);
	        
			// buildSystemInfo advances the status counter and reads the usage trackers, so the
			// saved report carries what those trackers held.
			StringBuffer buffer = buildSystemInfo(ses);
			if (buffer != null)
			{
				List<DelayedLogLine> logLines = new ArrayList<DelayedLogLine>();
				DelayedLogLine logLine1 = new DelayedLogLine();
				logLine1.message = buffer.toString();
				logLine1.timestamp = new Date();
				logLines.add(logLine1);
				saveDelayedLogs(logLines);
			}
		}
		
        return result;
	}	
	
    /**
     * Runs the three steps against one host on a fresh SubSes, so the nonce, realm, key and
     * cookies carry over only between steps for this host. After validation, stored reports are
     * sent first and then the current one; any that are not sent are saved again. The server date
     * taken from the session's last header date may then be checked against a range in the mod
     * text, which can end the JVM with status 13.
     */
    private final int checkHost(String host,CSIResults csir)
	{
    	int result = 1;
    	
    	SubSes ses = new SubSes();
    	ses.setSerialNumber(this.serialNumber);
        ses.setMacAddress(this.macAddress);
        ses.setWowzaProVersion(this.wowzaVersion);
    	
		// The full address is a looked-up prefix, then the host, then a looked-up suffix.
		host = JSON.concat("", 43 * 61)+host+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
    	
		// csis records the failing step for csir: 1 to 4, or 0 when everything passed.
		int csis = 0;
		
    	try
    	{
    		result = performHandshake(host, ses);
    		if (result != 0)
    		{
    			csis = 1;
    		}
    		else
    		{
    	    	result = performKeyExchange(host, ses);
    			if (result != 0)
    			{
    				csis = 2;
    			}
    			else
    			{
	    			result = performValidation(host, ses);
	    			if (result != 0)
	    			{
	    				csis = 3;
	    			}
	    			else
	    			{
	    				// loadDelayedLogs deletes the file, so every report that is not sent has
	    				// to be saved again below.
	    				List<DelayedLogLine> logLines = loadDelayedLogs();
	    				List<DelayedLogLine> newLogLines = new ArrayList<DelayedLogLine>(); 	
						// Stored reports are sent oldest first while the sends succeed; after one
						// fails, the rest go into newLogLines unsent.
						for(DelayedLogLine logLine : logLines)
						{
							StringBuffer buffer = new StringBuffer(logLine.message);
							
							if (result == 0)
								result = sendLogEntry(host, ses, buffer, true, logLine.dateText);
							else
								newLogLines.add(logLine);
						}
						
		    			// The current report is built even when a stored one failed, and it is
		    			// kept for later when it cannot be sent.
		    			StringBuffer buffer = buildSystemInfo(ses);
		    			if (result == 0)					
		    				result = sendLogEntry(host, ses, buffer, false, null);
		    			else
		    			{
	    					DelayedLogLine logLine1 = new DelayedLogLine();
	    					logLine1.message = buffer.toString();
	    					logLine1.timestamp = new Date();
	    					newLogLines.add(logLine1);
		    			}
		    			
		    			// Only unsent reports are rewritten; when all were sent, the data file
		    			// stays deleted.
		    			if (newLogLines.size() > 0)
	    					saveDelayedLogs(newLogLines);
		    			
		    			if (result != 0)
		    			{
		    				csis = 4;
		    			}
		    			else
		    			{		    			
		    				result = 0;
		    			}
	    			}
    			}
    		}
    	} 
    	catch (Exception e) {}
        
    	// Set even when an exception interrupted the steps, holding the stage reached until then.
    	csir.stage = csis;

    	String info = (String)MediaStreamBase.sinfo.get("");
    	String mod = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),info);

    	// check date
    	if (mod.indexOf(Base64.indexOf(20 + 98, "")) >= 0)
    	{
    		// Both bounds stay 0 when no range line matches, so any positive header date number
    		// lies outside the range and ends the JVM.
    		int minDateRange = 0;
    		int maxDateRange = 0;
    		
    		String elements[] = mod.split(Base64.indexOf(1078 / 169, ""));
    		for(int lineIndx = 0; lineIndx < elements.length; lineIndx++)
    		{
    			// A matching line must split into two parts, and its value into exactly two
    			// bounds. Each bound is parsed after a looked-up prefix; a NumberFormatException
    			// here is not caught and propagates out of runLicenseChecks.
    			String parts[] = elements[lineIndx].split(JSON.concat("", 24 - 60));
    			if (parts.length == 2 && parts[0].equals("")) 
    			{
    				String range[] = parts[1].split(JSON.concat("", 67 + 126));
    				if (range.length == 2)
    				{
    					minDateRange = Integer.parseInt(JSON.concat("", 85 + 93)+range[0]);
    					maxDateRange = Integer.parseInt(JSON.concat("", 20 + 73)+range[1]);
    				}
    			}
    		}
    		
    		// The check is skipped when the session recorded no header date, as happens when no
    		// reply arrived.
    		Date headerDate = ses.getLastHeaderDate();
    		if (headerDate != null)
    		{
	        	// The header date is formatted in the default time zone with a looked-up pattern
	        	// and parsed as an int for the comparison.
	        	FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(82 + 77, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
	        	String headerDateStr = dateFormat.format(headerDate);
	        	int headerDateNum = Integer.parseInt(headerDateStr);
	        	// The range includes both of its ends.
	        	if (headerDateNum < minDateRange || headerDateNum > maxDateRange)
	        	{
		    		WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
		    		System.exit(13);
	        	}
    		}
    	}

    	return result;
	}

}
