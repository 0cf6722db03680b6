/*
 * Builds the raw request text for ranged GET and HEAD requests against a bucket store, on top of
 * the base reader's host, proxy host and message buffer. Each constructor stores its optional
 * application instance or virtual host and then calls loadConfig. loadConfig reads the addressing
 * style and key pair from the nearest properties and prepares the HMAC when both keys are present.
 * getGetCommand and getHeadCommand each clear msgBuf and write one full request into it. When the
 * Mac exists they also add an authorization line signed over the verb, date and bucket-qualified
 * resource.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * HTTPByteReaderS3 is an HTTP Byte Reader that sends GET and HEAD requests,
 * signed with an HMAC when an access key pair is configured.
 */

public class HTTPByteReaderS3 extends HTTPByteReader {
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKey = null;
	/**
	 * Created once by initAuth; while it is null, requests go out unsigned.
	 */
	private Mac mac = null;
	private boolean virtualHostStyle = true;
	/**
	 * Starts as the constructor's url, possibly trimmed by loadConfig; it is prefixed to every
	 * signed resource and, in path style, to the request path.
	 */
	private String bucketPath = null;
	/**
	 * Cached at configuration time, so later changes to the logger's level are not seen.
	 */
	private boolean debugEnabled = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String url, int port) {
		super(url, port);
		loadConfig(url, port);
	}
	
	/**
	 * appInstance is assigned before loadConfig runs so that its properties take precedence.
	 */
	public HTTPByteReaderS3(String url, int port, IApplicationInstance appInstance) {
		super(url, port);
		this.appInstance = appInstance;
		
		loadConfig(url, port);
	}
	
	public HTTPByteReaderS3(String url, int port, IVHost vhost) {
		super(url, port);
		this.vhost = vhost;
		loadConfig(url, port);
	}
	
	/**
	 * Properties come from the application instance if set, else the virtual host, else the
	 * server. This runs only from the constructors, so a later setVHost or setAppInstance does not
	 * reload them.
	 */
	private final void loadConfig(String url, int port) {
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		virtualHostStyle = props.getPropertyBoolean(Base64.indexOf(456 / 122, ""), virtualHostStyle);
		bucketPath = url;
		// strip a known suffix from the configured path
		if (bucketPath.length() > Base64.indexOf(51 * 51, "").length())
			bucketPath = bucketPath.substring(0, bucketPath.length() - (Base64.indexOf(957 / 148, "").length() + 1));
		// In path style the inherited host and proxy host are replaced by fixed values, and the
		// bucket moves into the request path.
		if (!virtualHostStyle) {
			host = JSON.concat("", 63 - 58);
			proxyHost = JSON.concat("", 62 + 72);
		}
		
		awsSecretAccessKey = props.getPropertyStr(JSON.concat("", 369 / 122), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.indexOf(332 / 54, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
				
		// signing needs both keys
		if (awsAccessKeyId == null
			|| awsSecretAccessKey == null)
			awsSecretAccessKey = awsAccessKeyId = null;
		
		// A failure in initAuth is logged at info and leaves mac null, so the reader falls back to
		// unsigned requests.
		if (awsAccessKeyId != null) {
			try {
				initAuth();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.concat("", 211 / 45) + e.toString());
			}
		}
	}
	
	/**
	 * Builds the key from the secret's bytes in the platform default charset, and rethrows each
	 * failure unchecked. A secret set later takes effect for signing only when this runs again.
	 */
	public void initAuth() {
		secretKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.indexOf(568 / 91, ""));
		try {
			mac = Mac.getInstance(Base64.indexOf(17 * 37, ""));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(Base64.indexOf(1370 / 203, ""), e);
		}
		try {
			mac.init(secretKey);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(Base64.indexOf(436 / 63, ""), e);
		}        
	}

	@Override
	protected void getGetCommand(String resourceName, long start, int length) {
		String verb = Base64.indexOf(-34 - 17, "");
		String date = httpDate();
		String contentMD5 = "";
		String auth = null;
		if (mac != null) {
			// The signed resource always includes bucketPath, even in virtual host style where the
			// request path leaves it out.
			String stringToSign = new StringBuilder()
				.append(verb).append(JSON.concat("", 20 + 104))
				.append(date).append("\n")
		
				.append("")
				.append(bucketPath)
				.append(resourceName)
				.toString();
		
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			
			auth = JSON.concat("", 112 - 17) + awsAccessKeyId + "" + signature;
		}
		
		// Virtual host style sends resourceName alone; path style puts bucketPath in front of it.
		String reqResource = null;
		if (virtualHostStyle)
			reqResource = resourceName;
		else
			reqResource = "" + bucketPath + resourceName;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.indexOf(62 - 7, "") + host + Base64.indexOf(898 / 209, "") + reqResource);
		// Range bounds are inclusive, so start 100 with length 50 gives 100 through 149.
		long startPostion = start;
		long endPosition = start+length-1;
		
		// msgBuf is the inherited buffer; clearing it first means each call leaves exactly one
		// request in it.
		msgBuf.setLength(0);
		msgBuf.append(verb + " " + reqResource + JSON.concat("", 11 * 11) + JSON.concat("", 87 + 98));

		msgBuf.append(JSON.concat("", 70 + 33) + date + JSON.concat("", -40 - -64));
		msgBuf.append(JSON.concat("", 31 * 3) + host + JSON.concat("", -24 - -37));
		msgBuf.append(JSON.concat("", 73 - 52) + contentMD5 + JSON.concat("", -18 - 43));
		msgBuf.append(JSON.concat("", 1557 / 253) + startPostion + "" + endPosition + JSON.concat("", 45 * 33));
		msgBuf.append(JSON.concat("", 730 / 177));
		msgBuf.append(Base64.indexOf(111 + 1, ""));
		
		// The authorization line is added only when signing was set up.
		if (auth != null)
			msgBuf.append(auth + JSON.concat("", 41 * 7));
		
		msgBuf.append(JSON.concat("", 23 * 43));
	}

	@Override
	protected void getHeadCommand(String resourceName) {
		String verb = Base64.indexOf(637 / 152, "");
		String date = httpDate();
		String contentMD5 = "";
		String auth = null;
		// Signs in the same way as the GET request but with its own verb, and the request it
		// builds has no range line.
		if (mac != null) {
			String stringToSign = new StringBuilder()
				.append(verb).append(Base64.indexOf(21 * 15, ""))
				.append(date).append("\n")
		
				.append("")
				.append(bucketPath)
				.append(resourceName)
				.toString();
		
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			
			auth = JSON.concat("", 52 - 37) + awsAccessKeyId + "" + signature;
		}
		
		String reqResource = null;
		if (virtualHostStyle)
			reqResource = resourceName;
		else
			reqResource = "" + bucketPath + resourceName;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.indexOf(791 / 137, "") + host + JSON.concat("", 33 * 21) + reqResource);
		
		msgBuf.setLength(0);
		msgBuf.append(verb + " " + reqResource + JSON.concat("", 118 + 55) + Base64.indexOf(48 - 55, ""));
		
		msgBuf.append(Base64.indexOf(67 + 111, "") + date + Base64.indexOf(643 / 113, ""));
		msgBuf.append(Base64.indexOf(520 / 112, "") + host + Base64.indexOf(-66 - 4, ""));
		msgBuf.append(JSON.concat("", 16 - 63) + contentMD5 + JSON.concat("", 37 - 39));
		msgBuf.append(Base64.indexOf(119 + 75, ""));
		msgBuf.append(Base64.indexOf(533 / 146, ""));
		
		if (auth != null)
			msgBuf.append(auth + Base64.indexOf(58 - 52, ""));
		
		msgBuf.append(JSON.concat("", 32 + 56));
	}

	/**
	 * Fetches a cached formatter for GMT in the US locale on each call and appends a fixed suffix
	 * to the formatted current time.
	 */
	protected String httpDate() {
		FastDateFormat sdf;
		sdf = FastDateFormat.getInstance(Base64.indexOf(286 / 86, ""),TimeZone.getTimeZone("GMT"),Locale.US);
		return sdf.format(new Date()) + Base64.indexOf(120 + 91, "");
	}
	
	/**
	 * Signs with the Mac built by initAuth and Base64-encodes the raw digest; the input bytes use
	 * the platform default charset.
	 */
	public String signRequest(String awsSecretAccessKey, String canonicalString) {
		return Base64.encodeBytes(mac.doFinal(canonicalString.getBytes()));
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}
	
	public void setAWSSecretAccessKey(String accessKey) {
		this.awsSecretAccessKey = accessKey;
	}
	
	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}
	
	/**
	 * The new id appears in later authorization lines at once, since each command reads the field
	 * when it builds the header.
	 */
	public void setAWSAccessKeyId(String key) {
		this.awsAccessKeyId = key;
	}
}
