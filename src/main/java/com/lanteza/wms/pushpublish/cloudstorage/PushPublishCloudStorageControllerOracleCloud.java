/*
 * Sets up Oracle Cloud object storage as a push-publish storage target. The class extends
 * PushPublishCloudStorageControllerBase and turns the base class's file and bucket operations into
 * requests carried by a MediaTransport. init must run first: it reads region and namespace from
 * the properties, builds the transport and a MediaTransportProviderOracleCloud from a copy of
 * those properties, and caches domainSuffix and baseMethod. Each later operation checks its
 * arguments and seeds a fresh header map from the shared transportObjHeaders. It then adds request
 * parameters and hands both maps to a base-class overload. Results come back through
 * MediaTransportProviderListener, which passes each one to setResponseObject.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.transport.media.IMediaTransportListener;
import com.lanteza.wms.transport.media.IMediaTransportProvider;
import com.lanteza.wms.transport.media.IMediaTransportProviderListener;
import com.lanteza.wms.transport.media.IMediaTransportResponse;
import com.lanteza.wms.transport.media.MediaTransport;
import com.lanteza.wms.transport.media.MediaTransportConfigurationOracleCloud;
import com.lanteza.wms.transport.media.MediaTransportProviderOracleCloud;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PushPublishCloudStorageControllerOracleCloud extends PushPublishCloudStorageControllerBase
{
	public static final Class<PushPublishCloudStorageControllerOracleCloud> CLASS = PushPublishCloudStorageControllerOracleCloud.class;
	public static final String DEFAULT_REGION = "";
	
	/**
	 * Set at the end of init from a provider-configuration attribute and null before then;
	 * getBucketPlaybackURL puts it at the front of the URL, where a null is concatenated as the
	 * text "null".
	 */
	protected String baseMethod = null;
	/**
	 * Read from the properties in init, and init returns false when it stays null; deleteFile and
	 * getBucketContents check it again, and getBucketRegion adds its region parameters only when
	 * it is set.
	 */
	protected String region = null;
	/**
	 * Read in init with the current value as the default and never checked for null; only
	 * getBucketPlaybackURL uses it.
	 */
	protected String namespace = null;
	protected String domainSuffix = null;
	
	/**
	 * Receives the completion callback for each transport object request made by the provider that
	 * init registers it on.
	 */
	protected class MediaTransportProviderListener implements IMediaTransportProviderListener
	{
		@Override
		public void onTransportObjectStatus(int requestid, IMediaTransportResponse result, String message)
		{
			// guard is reassigned before every string lookup, and each logged label and message
			// comes from RtpBufferedStringDecoder.indexOf or CdnStringDecoder.lastIndexOf.
			int guard;
			guard = RtpBufferedStringDecoder.indexOf();
			String tag = RtpBufferedStringDecoder.indexOf(905 / 215, guard * 5 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 125) : "");
			guard = RtpBufferedStringDecoder.indexOf();
			logDebug(tag, RtpBufferedStringDecoder.indexOf(-60 - 15, guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(111, "")) + requestid);
			guard = RtpBufferedStringDecoder.indexOf();
			tag = RtpBufferedStringDecoder.indexOf(592 / 91, guard * 3 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(120, ""));
			guard = RtpBufferedStringDecoder.indexOf();
			logDebug(tag, RtpBufferedStringDecoder.indexOf(12 - -51, guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(125, "") : "") + message);
			guard = RtpBufferedStringDecoder.indexOf();
			tag = RtpBufferedStringDecoder.indexOf(15 * 15, guard * 3 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(91, ""));
			guard = RtpBufferedStringDecoder.indexOf();
			logDebug(tag, RtpBufferedStringDecoder.indexOf(21 * 19, guard * 2 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(40, "")) + result.getSuccess());
			guard = RtpBufferedStringDecoder.indexOf();
			tag = RtpBufferedStringDecoder.indexOf(300 / 97, guard * 5 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 46) : "");
			guard = RtpBufferedStringDecoder.indexOf();
			logDebug(tag, RtpBufferedStringDecoder.indexOf(113 + 126, guard * 3 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(25, "")) + result.getBasicMessage());
			guard = RtpBufferedStringDecoder.indexOf();
			// The success payload is fetched under a key from the same lookup; it is null when
			// there is nothing to log, so the body is only printed when present.
			byte[] data = result.getSuccessData(RtpBufferedStringDecoder.indexOf(54 + 126, guard * 3 % guard != 0 ? RtpBufferedStringDecoder.indexOf(74, "") : ""));
			if (data != null)
			{
				// new String(byte[]) decodes with the platform default charset, so non-ASCII
				// bodies may log differently from host to host.
				String body = new String(data);
				guard = RtpBufferedStringDecoder.indexOf();
				tag = RtpBufferedStringDecoder.indexOf(-55 - -24, guard * 4 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 39));
				guard = RtpBufferedStringDecoder.indexOf();
				logDebug(tag, RtpBufferedStringDecoder.indexOf(7 - 41, guard * 3 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 91) : "") + body);
			}
			// Runs whether or not the request succeeded, so the base class receives failed
			// responses as well as successful ones.
			setResponseObject(result);
		}
	}
	
	/**
	 * Only logs the provider name when a provider is added to or removed from the transport; it
	 * changes no state.
	 */
	protected class MediaTransportListener implements IMediaTransportListener
	{
		@Override
		public void onTransportProviderAdd(IMediaTransportProvider transportProvider)
		{
			int guard = CdnStringDecoder.lastIndexOf();
			String tag = CdnStringDecoder.lastIndexOf(guard * 3 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 113) : "", 536 / 96);
			guard = CdnStringDecoder.lastIndexOf();
			logDebug(tag, CdnStringDecoder.lastIndexOf(guard * 4 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 31), -4 - 32) + transportProvider.getTransportProviderName());
		}

		@Override
		public void onTransportProviderRemove(IMediaTransportProvider transportProvider)
		{
			int guard = RtpBufferedStringDecoder.indexOf();
			String tag = RtpBufferedStringDecoder.indexOf(158 / 37, guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(92, ""));
			guard = RtpBufferedStringDecoder.indexOf();
			logDebug(tag, RtpBufferedStringDecoder.indexOf(94 + 22, guard * 3 % guard != 0 ? RtpBufferedStringDecoder.indexOf(86, "") : "") + transportProvider.getTransportProviderName());
		}
	}
	
	/**
	 * Returns false without building a transport when the base init fails, props is null or no
	 * region is configured; otherwise it wires the transport and provider and returns true, even
	 * if the provider is not ready.
	 */
	@Override
	public boolean init(WMSProperties props, boolean debug)
	{
		int guard;
		// super.init runs even when props is null, because the null test is the second operand of
		// the OR.
		if(!super.init(props, debug) || props == null)
		{
			guard = CdnStringDecoder.lastIndexOf();
			String tag = CdnStringDecoder.lastIndexOf(guard * 3 % guard != 0 ? RtpBufferedStringDecoder.indexOf(64, "") : "", 53 * 49);
			guard = CdnStringDecoder.lastIndexOf();
			logError(tag,
					 CdnStringDecoder.lastIndexOf(guard * 5 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 85), 57 * 33));
			return false;
		}
			
		guard = CdnStringDecoder.lastIndexOf();
		// The current field value is the fallback, so on a first init a missing property leaves
		// region null and the check below fails.
		region = props.getPropertyStr(CdnStringDecoder.lastIndexOf(guard * 2 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 31) : "", 21 * 53), region);
		guard = CdnStringDecoder.lastIndexOf();
		namespace = props.getPropertyStr(CdnStringDecoder.lastIndexOf(guard * 4 % guard != 0 ? RtpBufferedStringDecoder.indexOf(122, "") : "", 5 * 33), namespace);
				
		// Failing here happens before mediaTransport is created, so a rejected init leaves the
		// transport fields as they were.
		if(region == null)
		{
			guard = CdnStringDecoder.lastIndexOf();
			String tag = CdnStringDecoder.lastIndexOf(guard * 3 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 114) : "", 43 * 45);
			guard = CdnStringDecoder.lastIndexOf();
			logError(tag,
					 CdnStringDecoder.lastIndexOf(guard * 5 % guard != 0 ? RtpBufferedStringDecoder.indexOf(61, "") : "", -31 - -16));
			return false;
		}

		guard = CdnStringDecoder.lastIndexOf();
		String propertyName = CdnStringDecoder.lastIndexOf(guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(39, "") : "", 23 * 63);
		guard = CdnStringDecoder.lastIndexOf();
		// This entry is written into the caller's props before they are copied into the provider
		// configuration, so the provider sees it as well.
		props.put(propertyName,
				  CdnStringDecoder.lastIndexOf(guard * 5 % guard != 0 ? RtpBufferedStringDecoder.indexOf(103, "") : "", 36 + 58));

		// The transport is initialised and given its listener before any provider exists;
		// providers are added to it further down.
		mediaTransport = new MediaTransport();
		mediaTransport.setDebug(debug);
		mediaTransport.init();
		mediaTransport.addTransportListener(new MediaTransportListener());
		
		mediaTransportProviderConfig = new MediaTransportConfigurationOracleCloud();
		mediaTransportProvider = new MediaTransportProviderOracleCloud();
	
		mediaTransportProviderConfig.setDebug(debug); 
		guard = CdnStringDecoder.lastIndexOf();
		// Two fixed integer attributes, 2 and then 500, are set on the configuration before its
		// init runs.
		mediaTransportProviderConfig.setAttributeInt(CdnStringDecoder.lastIndexOf(guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(1, ""), 26 + 62), 2);
		guard = CdnStringDecoder.lastIndexOf();
		mediaTransportProviderConfig.setAttributeInt(CdnStringDecoder.lastIndexOf(guard * 2 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(83, ""), 1274 / 196), 500);
		// The configuration's own properties are fetched, every entry of props is merged over
		// them, so on a shared key the application value wins, and the result is stored back
		// before init.
		WMSProperties providerProps = mediaTransportProviderConfig.getProperties();
		providerProps.putAll(props);
		mediaTransportProviderConfig.setProperties(providerProps);
		mediaTransportProviderConfig.init();

		// The provider receives its configuration, debug flag and a pool size of 10 before init;
		// the process type is set only after init.
		mediaTransportProvider.setTransportProviderConfiguration(mediaTransportProviderConfig);
		mediaTransportProvider.setDebug(debug);
		mediaTransportProvider.setThreadPoolSize(10);
		mediaTransportProvider.init();
		mediaTransportProvider.setTransportProcessType(1);

		// The listener is attached before the readiness test, so it is in place before the
		// provider can be added to the transport.
		mediaTransportProvider.addProviderListener(new MediaTransportProviderListener());
		// A provider that is not ready is never added to the transport, yet init still returns
		// true.
		if (mediaTransportProvider.isReady())
			mediaTransport.addTransportProvider(mediaTransportProvider);
		
		guard = CdnStringDecoder.lastIndexOf();
		// Both cached values are read after the configuration's init, so they reflect the merged
		// properties.
		domainSuffix = mediaTransportProviderConfig.getAttributeString(CdnStringDecoder.lastIndexOf(guard * 2 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(98, ""), -37 - -43));
		guard = CdnStringDecoder.lastIndexOf();
		baseMethod = mediaTransportProviderConfig.getAttributeString(CdnStringDecoder.lastIndexOf(guard * 5 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 63) : "", 19 + 79));
				
		return true;
	}
	
	/**
	 * A null filename or null bytes is logged and yields a new, empty response without contacting
	 * the transport.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse sendFile(String filename, byte[] bytes, String contentType)
	{
		int guard;
		if (filename == null)
		{
			guard = RtpBufferedStringDecoder.indexOf();
			String tag = RtpBufferedStringDecoder.indexOf(37 * 57, guard * 2 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(126, ""));
			guard = RtpBufferedStringDecoder.indexOf();
			logError(tag,
					 RtpBufferedStringDecoder.indexOf(-54 - -62, guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(43, "") : ""));
			return new PushPublishCloudStorageControllerResponse();
		}
		
		if (bytes == null)
		{
			guard = RtpBufferedStringDecoder.indexOf();
			String tag = RtpBufferedStringDecoder.indexOf(-43 + 111, guard * 3 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 21));
			guard = RtpBufferedStringDecoder.indexOf();
			logError(tag,
					 RtpBufferedStringDecoder.indexOf(45 * 49, guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(61, "") : ""));
			return new PushPublishCloudStorageControllerResponse();
		}		
		
		// One fixed header is put first and transportObjHeaders is merged after it, so a shared
		// header with the same name replaces the fixed value.
		Map<String, String> fileHeaders = new HashMap<String, String>();
		guard = RtpBufferedStringDecoder.indexOf();
		String headerName = RtpBufferedStringDecoder.indexOf(122 + 54, guard * 3 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(116, ""));
		guard = RtpBufferedStringDecoder.indexOf();
		fileHeaders.put(headerName,
						RtpBufferedStringDecoder.indexOf(126 - 49, guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(41, "") : ""));
		fileHeaders.putAll(transportObjHeaders);
				
		// No URL parameters are needed for an upload, so the overload receives an empty map.
		Map<String, String> urlParams = new HashMap<String, String>();
								
		return sendFile(filename, bytes, contentType, fileHeaders, urlParams);
	}
	
	@Override
	public PushPublishCloudStorageControllerResponse deleteFile(String filename)
	{
		int guard;
		// Region is tested before filename, so with both missing only the region error is logged.
		if (region == null)
		{
			guard = CdnStringDecoder.lastIndexOf();
			String tag = CdnStringDecoder.lastIndexOf(guard * 5 % guard != 0 ? RtpBufferedStringDecoder.indexOf(70, "") : "", 59 * 31);
			guard = CdnStringDecoder.lastIndexOf();
			logError(tag,
					 CdnStringDecoder.lastIndexOf(guard * 3 % guard != 0 ? RtpBufferedStringDecoder.indexOf(57, "") : "", 35 * 41));
			return new PushPublishCloudStorageControllerResponse();
		}
		
		if (filename == null)
		{
			guard = CdnStringDecoder.lastIndexOf();
			String tag = CdnStringDecoder.lastIndexOf(guard * 3 % guard != 0 ? RtpBufferedStringDecoder.indexOf(4, "") : "", 33 - 46);
			guard = CdnStringDecoder.lastIndexOf();
			logError(tag,
					 CdnStringDecoder.lastIndexOf(guard * 5 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(19, ""), -8 + 51));
			return new PushPublishCloudStorageControllerResponse();
		}
		
		// Copying into a new map keeps the shared transportObjHeaders from being changed by
		// anything the overload adds.
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
				
		Map<String, String> params = new HashMap<String, String>();
								
		return deleteFile(filename, headers, params);
	}
	
	/**
	 * A null bucket is logged and returns an empty response; otherwise the bucket name goes into
	 * the parameters and an endpoint is built for the overload.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse createBucket(String bucket)
	{
		int guard;
		if (bucket == null)
		{
			guard = RtpBufferedStringDecoder.indexOf();
			String tag = RtpBufferedStringDecoder.indexOf(61 * 31, guard * 5 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 99));
			guard = RtpBufferedStringDecoder.indexOf();
			logError(tag,
					 RtpBufferedStringDecoder.indexOf(59 * 15, guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(82, "") : ""));
			return new PushPublishCloudStorageControllerResponse();
		}
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
				
		Map<String, String> params = new HashMap<String, String>();
		guard = RtpBufferedStringDecoder.indexOf();
		params.put(RtpBufferedStringDecoder.indexOf(19 * 9, guard * 5 % guard != 0 ? RtpBufferedStringDecoder.indexOf(23, "") : ""), bucket);
			
		guard = RtpBufferedStringDecoder.indexOf();
		String endpointPrefix = RtpBufferedStringDecoder.indexOf(-6 + 76, guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(42, "") : "");
		guard = RtpBufferedStringDecoder.indexOf();
		String regionPrefix = RtpBufferedStringDecoder.indexOf(752 / 165, guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(78, "") : "");
		guard = RtpBufferedStringDecoder.indexOf();
		// The endpoint is two fixed prefixes, then region, then a fixed suffix; region is not
		// checked here, so a null region is concatenated as "null".
		String baseEndpoint = endpointPrefix +
							  regionPrefix +
							  region +
							  RtpBufferedStringDecoder.indexOf(1521 / 228, guard * 5 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(65, ""));
		
		guard = RtpBufferedStringDecoder.indexOf();
		// One more fixed piece is appended to the endpoint before it is passed to the base
		// overload with the header and parameter maps.
		return createBucket(baseEndpoint + RtpBufferedStringDecoder.indexOf(7 * 15, guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(126, "")), headers, params);
	}
	
	/**
	 * Sends the bucket name as a single request parameter; a null bucket is logged and returns an
	 * empty response.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse deleteBucket(String bucket)
	{
		int guard;
		if (bucket == null)
		{
			guard = CdnStringDecoder.lastIndexOf();
			String tag = CdnStringDecoder.lastIndexOf(guard * 5 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 69) : "", 63 * 9);
			guard = CdnStringDecoder.lastIndexOf();
			logError(tag,
					 CdnStringDecoder.lastIndexOf(guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(35, "") : "", 782 / 175));
			return new PushPublishCloudStorageControllerResponse();
		}
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
		
		Map<String, String> params = new HashMap<String, String>();
		guard = CdnStringDecoder.lastIndexOf();
		params.put(CdnStringDecoder.lastIndexOf(guard * 2 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 69), 103 + 80), bucket);	
		return deleteBucket(headers, params);
	}
		
	/**
	 * Lists the bucket held in the base-class field bucketName, not an argument; it needs both
	 * bucketName and region set.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse getBucketContents()
	{
		int guard;
		if (bucketName == null)
		{
			guard = CdnStringDecoder.lastIndexOf();
			String tag = CdnStringDecoder.lastIndexOf(guard * 4 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 46), 3 * 57);
			guard = CdnStringDecoder.lastIndexOf();
			logError(tag,
					 CdnStringDecoder.lastIndexOf(guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(10, "") : "", 797 / 138));
			return new PushPublishCloudStorageControllerResponse();
		}
		
		if (region == null)
		{
			guard = CdnStringDecoder.lastIndexOf();
			String tag = CdnStringDecoder.lastIndexOf(guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(63, "") : "", 4 + 36);
			guard = CdnStringDecoder.lastIndexOf();
			logError(tag,
					 CdnStringDecoder.lastIndexOf(guard * 5 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(16, ""), -70 + 92));
			return new PushPublishCloudStorageControllerResponse();
		}		
				
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
					
		Map<String, String> params = new HashMap<String, String>();
		guard = CdnStringDecoder.lastIndexOf();
		params.put(CdnStringDecoder.lastIndexOf(guard * 3 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(46, ""), 546 / 142), bucketName);
								
		return getBucketContents(headers, params);
	}
	
	/**
	 * Returns the text of one node from the bucket request's XML reply. It returns null when
	 * bucket is null, the request fails or has no data, or parsing or XPath evaluation throws.
	 */
	protected String getBucketRegion(String bucket)
	{
		String result = null;
		int guard;
		if (bucket == null)
		{
			guard = RtpBufferedStringDecoder.indexOf();
			String tag = RtpBufferedStringDecoder.indexOf(111 + 25, guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(22, ""));
			guard = RtpBufferedStringDecoder.indexOf();
			logError(tag,
					 RtpBufferedStringDecoder.indexOf(49 * 15, guard * 4 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 32)));
			return null;
		}
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
		
		Map<String, String> params = new HashMap<String, String>();
		guard = RtpBufferedStringDecoder.indexOf();
		params.put(RtpBufferedStringDecoder.indexOf(1326 / 190, guard * 5 % guard != 0 ? RtpBufferedStringDecoder.indexOf(9, "") : ""), bucket);
		
		// The two region parameters are added only when a region is known; without one the request
		// carries just the bucket parameter.
		if (region != null)
		{
			guard = RtpBufferedStringDecoder.indexOf();
			String paramName = RtpBufferedStringDecoder.indexOf(59 * 15, guard * 5 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 7) : "");
			guard = RtpBufferedStringDecoder.indexOf();
			params.put(paramName, RtpBufferedStringDecoder.indexOf(3 * 3, guard * 4 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 90) : ""));
			guard = RtpBufferedStringDecoder.indexOf();
			params.put(RtpBufferedStringDecoder.indexOf(-26 - -47, guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(29, "")), region);
		}
		
		guard = RtpBufferedStringDecoder.indexOf();
		String requestName = RtpBufferedStringDecoder.indexOf(91 - 19, guard * 5 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 71) : "");
		guard = RtpBufferedStringDecoder.indexOf();
		// makeBucketRequest gets null as its first argument plus a request name and a second fixed
		// string, together with the header and parameter maps built above.
		PushPublishCloudStorageControllerResponse response = makeBucketRequest(null, requestName
				, RtpBufferedStringDecoder.indexOf(-35 - 34, guard * 5 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 28)), headers, params);

		// Parsing is attempted only on a successful response with data; response.data is cast to
		// byte[], so it must hold a byte array.
		if(response.success && response.data != null)
		{
			// The body is decoded with the default charset and then encoded again below with a
			// named charset before parsing.
			String xmlBody = new String((byte[]) response.data);
			guard = RtpBufferedStringDecoder.indexOf();
			String tag = RtpBufferedStringDecoder.indexOf(11 * 23, guard * 5 % guard != 0 ? RtpBufferedStringDecoder.indexOf(97, "") : "");
			guard = RtpBufferedStringDecoder.indexOf();
			logDebug(tag, RtpBufferedStringDecoder.indexOf(-60 - -41, guard * 3 % guard != 0 ? RtpBufferedStringDecoder.indexOf(45, "") : "") + xmlBody);
			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// the response is parsed without any DOCTYPE so external entities cannot be resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				guard = RtpBufferedStringDecoder.indexOf();
				// Charset.forName throws for an unsupported name, and that exception is caught by
				// the outer catch, leaving the result null.
				Document document = db.parse(new ByteArrayInputStream(xmlBody.getBytes(Charset.forName(RtpBufferedStringDecoder.indexOf(36 + 110, guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(36, "")))))); 
				if (document != null)
				{
					XPath xPath = XMLUtils.newXPathFactory().newXPath();

		            Element documentElement = document.getDocumentElement();
		                        
		            // evaluate expressions
		            guard = RtpBufferedStringDecoder.indexOf();
		            // The expression is evaluated as a single NODE and cast to Element, so a match
		            // that is not an element makes the cast fail inside the inner try.
		            String expString = RtpBufferedStringDecoder.indexOf(220 / 35, guard * 3 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 13));
		            try
		            {
		                XPathExpression findExp = xPath.compile(expString);
		                result = XMLUtils.getNodeValue((Element) findExp.evaluate(documentElement, XPathConstants.NODE));
		            }
		            catch(Exception e)
		            {
		            	// An XPath failure is logged with the exception attached, and the method
		            	// still returns result, which stays null.
		            	guard = RtpBufferedStringDecoder.indexOf();
		            	String errorTag = RtpBufferedStringDecoder.indexOf(126 - 125, guard * 5 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 118));
		            	guard = RtpBufferedStringDecoder.indexOf();
		            	logError(errorTag,
							     RtpBufferedStringDecoder.indexOf(13 * 53, guard * 5 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(77, "")) + e.toString(), e);
		            }		
				}
			}
			catch(Exception e)
			{
				// Parser setup and parse failures are logged with only the exception text and fall
				// through to return null.
				guard = RtpBufferedStringDecoder.indexOf();
				String errorTag = RtpBufferedStringDecoder.indexOf(209 / 49, guard * 3 % guard != 0 ? RtpBufferedStringDecoder.indexOf(66, "") : "");
				guard = RtpBufferedStringDecoder.indexOf();
				logError(errorTag,
						 RtpBufferedStringDecoder.indexOf(121 + 21, guard * 5 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(101, "")) + e.toString());				
			}
		}		
			
		return result;
	}
		
	/**
	 * Builds the URL by plain concatenation. Taking baseMethod B, region R, domainSuffix D,
	 * namespace N, bucketName K and fixed pieces s1 to s4, the result is B+s1+R+D+s2+N+s3+K+s4.
	 * Without a region it is B+s1+D+s2+N+s3+K+s4.
	 */
	@Override
	public String getBucketPlaybackURL()
	{
		int guard = RtpBufferedStringDecoder.indexOf();
		String result = baseMethod +				
				RtpBufferedStringDecoder.indexOf(1216 / 178, guard * 2 % guard != 0 ? RtpBufferedStringDecoder.indexOf(25, "") : "");

		if (region != null)
			result += region + "";
		guard = RtpBufferedStringDecoder.indexOf();
		String afterDomain = RtpBufferedStringDecoder.indexOf(40 + 121, guard * 2 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 40) : "");
		guard = RtpBufferedStringDecoder.indexOf();
		String afterNamespace = RtpBufferedStringDecoder.indexOf(21 * 39, guard * 5 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(54, ""));
		guard = RtpBufferedStringDecoder.indexOf();
		// Any null field among domainSuffix, namespace or bucketName appears in the URL as the
		// text "null".
		result += domainSuffix + afterDomain
				+ namespace + afterNamespace
				+ bucketName + RtpBufferedStringDecoder.indexOf(1014 / 152, guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(123, ""));
		return result;
	}
	
	/**
	 * Uses the context string only when the provider configuration exists, is ready and has the
	 * attribute set. It then returns a fixed prefix followed by super.getContextStr(); otherwise
	 * it returns a fixed string on its own.
	 */
	@Override
	public String getContextStr()
	{
		int guard;
		String attributeValue = null;
		if(mediaTransportProviderConfig != null && mediaTransportProviderConfig.isReady())
		{
			guard = CdnStringDecoder.lastIndexOf();
			attributeValue = mediaTransportProviderConfig.getAttributeString(CdnStringDecoder.lastIndexOf(guard * 4 % guard != 0
					? RtpBufferedStringDecoder.indexOf(125, "") : "", 1258 / 181));
		}
		
		if(attributeValue != null)
		{
			guard = CdnStringDecoder.lastIndexOf();
			return CdnStringDecoder.lastIndexOf(guard * 2 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(62, ""), 47 + 91) + super.getContextStr();
		}
		
		guard = CdnStringDecoder.lastIndexOf();
		return CdnStringDecoder.lastIndexOf(guard * 5 % guard == 0 ? "" : CdnStringDecoder.lastIndexOf("", 14), 56 - -39);
	}
	
	/**
	 * The base headers are set first, then cacheControlHeader is stored under an added name,
	 * replacing any value the base put under that same name.
	 */
	@Override
	protected void setCachePlayListHeaders(String cacheControlHeader, Map<String, String> httpHeaders, WMSProperties props)
	{
		super.setCachePlayListHeaders(cacheControlHeader, httpHeaders, props);
		
		int guard = RtpBufferedStringDecoder.indexOf();
		httpHeaders.put(RtpBufferedStringDecoder.indexOf(816 / 155, guard * 2 % guard != 0 ? CdnStringDecoder.lastIndexOf("", 69) : ""), cacheControlHeader);
	}
	
	/**
	 * Same pattern as the playlist variant but with its own header name: base headers first, then
	 * cacheControlHeader under the added name.
	 */
	@Override
	protected void setCacheMediaHeaders(String cacheControlHeader, Map<String, String> httpHeaders, WMSProperties props)
	{
		super.setCacheMediaHeaders(cacheControlHeader, httpHeaders, props);
		
		int guard = RtpBufferedStringDecoder.indexOf();
		httpHeaders.put(RtpBufferedStringDecoder.indexOf(51 * 11, guard * 4 % guard == 0 ? "" : RtpBufferedStringDecoder.indexOf(37, "")), cacheControlHeader);
	}
}
