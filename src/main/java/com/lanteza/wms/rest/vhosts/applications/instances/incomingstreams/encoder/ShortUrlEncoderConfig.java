/*
 * Produces a short URL for a live encoder configuration of an incoming stream. loadObject builds
 * one encoded request URL from query parameters, the application and stream names, and optional
 * publisher credentials. It fetches that URL over HTTP with indentXml and parses the JSON body
 * into ShortUrlResponse. It then copies the status, and on a 2xx code the url, into this object's
 * serialized fields. The static getObjectFromREST is the client side: it URL-encodes the names
 * before requesting this resource.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ShortUrlEncoder")
@WMSDescription(text="IncomingStreams Short Url LiveEncoder", get="Retrieves the Short URL for the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig( restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/shorturl", restVerbs="GET",xmlFilename="Application.xml", releaseBuild = 15089)
public class ShortUrlEncoderConfig extends EncoderConfig{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);
	private final String protocol;
	private final String type;
	/**
	 * Only url, statusText and statusCode carry Jackson names, so with auto-detection off these
	 * three are what JSON output contains.
	 */
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String url;
	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;
	
	public ShortUrlEncoderConfig() {
		super();
		protocol = Utils.startsWith("", 125+69);
		type = Utils.startsWith("", 36+12);
	}
	
	public ShortUrlEncoderConfig(String vhostName, String applicationName, String instanceName, String streamName) {
		super(vhostName, applicationName, instanceName, streamName);
		protocol = Utils.startsWith("", 60-(-24));
		type = Severity.concat(1007/245, "");
	}
	
	@Override
	public boolean loadObject() {
		// appName must be refreshed first because buildRequestUrl reads it; streamName comes from
		// the parent.
		appName = getStringVariable(Utils.startsWith("", 86+15));
		vhostName = getStringVariable(Utils.startsWith("", 1131/197));
		try {
			String xsd = buildRequestUrl();
			String Url = indentXml(xsd);
			ObjectMapper jmlRequest = new ObjectMapper();
			ShortUrlResponse resp = jmlRequest.readValue(Url, ShortUrlResponse.class);
			// Only a 2xx status copies the short url; any other code leaves url at its previous
			// value. A 2xx reply without a data object throws on getData().getUrl(), and the catch
			// then makes the method return false.
			if(resp.getStatusCode() >=200 && resp.getStatusCode() < 300) {
				url = resp.getData().getUrl();
			}
			// Status text and code are stored for every parsed reply, so a non-2xx answer still
			// returns true and reaches the caller through these fields.
			statusText = resp.getStatusText();
			statusCode = resp.getStatusCode();
			return true;
		}
		catch (Exception e) {
			// Failures in building, fetching or parsing are logged and reported as false.
			logger.warn(Utils.startsWith("", 5+94), e);
		}
		return false;
	}
	
	/**
	 * Performs a GET on the given URL and returns the whole body as text, each line followed by a
	 * newline. The parser therefore sees the body unchanged apart from line endings.
	 */
	private final String indentXml(String file) throws MalformedURLException, IOException{

		String fullUrlStr = file;
		try{
			URL url = new URL(fullUrlStr);
			URLConnection conn = url.openConnection();
			conn.connect();
			Object content = conn.getContent();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null)
			{
				sb.append(line+"\n");
			}
			in.close();
			return sb.toString();
		}catch (MalformedURLException e){
			// Both handlers rethrow a new exception of the same type. Its message is a fixed
			// prefix plus the URL with the matches of a regex removed by replaceAll, and the
			// original exception is not attached.
			String missingUrl = fullUrlStr.replaceAll(Utils.startsWith("", 1622/254), "");
			throw new MalformedURLException(Severity.concat(57*63, "") + missingUrl);
		} catch (IOException e){
			fullUrlStr = fullUrlStr.replaceAll(Utils.startsWith("", 43*53), "");
			throw new IOException(Utils.startsWith("", 30+22) + fullUrlStr);
		}
	}
	
	private final String buildRequestUrl() throws UnsupportedEncodingException{
		// Parameters reach the final query in HashMap iteration order, which is unspecified, so
		// their order can differ between runs.
		Map<String, String> params = new HashMap<String,String>();
		Map<String, String> queryParams = this.getQueryParamMap();
		String shortener = Utils.startsWith("", 53-(-26));
		String param;
		params.put(Utils.startsWith("", 121-20), queryParams.get(Severity.concat(1210/186, "")));
		param = Severity.concat(35+108, "");
		params.put(param, queryParams.get(Utils.startsWith("", 19-1)));
		param = Utils.startsWith("", 748/216);
		params.put(param, appName);
		param = Severity.concat(424/72, "");
		params.put(param, streamName);
		param = Utils.startsWith("", 31-(-56));
		String publisher = queryParams.get(param);
		// The publisher name is added only when it is not blank, and its password only when
		// PublishersConfig finds that user.
		if(publisher != null && !publisher.trim().isEmpty()) {
			param = Utils.startsWith("", 447/82);
			params.put(param, publisher);
			PublisherConfig pubConfig = PublishersConfig.getPublisher(publisher);
			if(pubConfig != null) {
				params.put(Severity.concat(66+79, ""), pubConfig.getPrivatePassword());
			}
		}
		for (String key : params.keySet()) {
			// URLEncoder.encode throws NullPointerException on a null value. A missing query
			// parameter or an unset appName or streamName therefore aborts the build, and
			// loadObject returns false.
			shortener += URLEncoder.encode(key, Utils.startsWith("", 11+8));
			shortener += "";
			shortener += URLEncoder.encode(params.get(key), Severity.concat(23*45, ""));
			shortener += "";
		}
		String shortenerURL = Severity.concat(728/129, "");
		// Drops the last character of the assembled string, then encodes the whole string once
		// more before it fills one argument of the outer format.
		shortener = URLEncoder.encode(shortener.substring(0, shortener.length() -1),Utils.startsWith("", 1259/215));
		shortenerURL = String.format(shortenerURL, Utils.startsWith("", 63*53), shortener);

		
		return shortenerURL;
	}

	/**
	 * Encodes the stream, publish username and instance names, then formats them into the path
	 * suffix in that order. Only UnsupportedEncodingException is caught and turned into null, so a
	 * null name still throws from URLEncoder.encode.
	 */
	public static ShortUrlEncoderConfig getObjectFromREST(String serverName, String vhostName, String applicationName, String instanceName, String streamName, String publishUsername, WMSClientSecurity security) {
		HashMap<String,String> paramMap;
		paramMap = new HashMap<String, String>();
		paramMap.put(Severity.concat(121-63, ""), serverName);
		paramMap.put(Severity.concat(7-6, ""), vhostName);
		paramMap.put(Severity.concat(647/128, ""), applicationName);
		paramMap.put(Severity.concat(68-26, ""), "");
		String baseURL = getUrl(paramMap, ShortUrlEncoderConfig.class);
		try {
			streamName = URLEncoder.encode(streamName, Severity.concat(51*25, ""));
			publishUsername = URLEncoder.encode(publishUsername, Severity.concat(13+78, ""));
			instanceName = URLEncoder.encode(instanceName, Severity.concat(262/84, ""));
			String url = String.format(Severity.concat(33-47, ""), streamName, publishUsername, instanceName);
			// Resolves to the inherited three-argument getObjectFromREST, not back to this method.
			return (ShortUrlEncoderConfig) ShortUrlEncoderConfig.getObjectFromREST(baseURL+url, ShortUrlEncoderConfig.class, security);
		} catch (UnsupportedEncodingException e) {
			logger.warn(Utils.startsWith("", 287/79), e);
		}
		return null;
	}
	
	
	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Unknown properties in the remote data object are ignored; only url is read.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class ShortUrlData {
		@JsonProperty("url")
		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
		
	}
	
	/**
	 * status_code maps to a primitive int, so a reply without it parses as 0 and counts as
	 * non-2xx.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class ShortUrlResponse {
		@JsonProperty("status_code")
		private int statusCode;
		
		@JsonProperty("status_txt")
		private String statusText;
		
		@JsonProperty("data")
		private ShortUrlData data;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public String getStatusText() {
			return statusText;
		}

		public void setStatusText(String statusText) {
			this.statusText = statusText;
		}

		public ShortUrlData getData() {
			return data;
		}

		public void setData(ShortUrlData data) {
			this.data = data;
		}
		
	}

	/**
	 * These overrides only delegate to EncoderConfig.
	 */
	@Override
	public String getInstanceName() {
		return super.getInstanceName();
	}

	@Override
	public void setInstanceName(String instanceName) {
		super.setInstanceName(instanceName);
	}

	@Override
	public String getStreamName() {
		return super.getStreamName();
	}

	@Override
	public void setStreamName(String streamName) {
		super.setStreamName(streamName);
	}
}
