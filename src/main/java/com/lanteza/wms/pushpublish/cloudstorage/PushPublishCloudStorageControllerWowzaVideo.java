/*
 * Adapts a BucketProxyRequestHandler to the push-publish cloud storage controller interface. init
 * reads CDN and path settings from WMSProperties and takes the proxy object stored as one of those
 * properties; it must succeed before sendFile or deleteFile, which use the proxy and properties it
 * sets. sendFile joins packet fragments into one byte array, builds headers from the file name and
 * mime type, and uploads through the proxy. deleteFile also goes through the proxy, while the
 * bucket list, clear, create and delete calls report failure without contacting anything.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.video.pushpublish.cloudstorage.IPushPublishVideoCloudStorageController;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.BucketProxyRequestHandler;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PushPublishCloudStorageControllerWowzaVideo extends PushPublishCloudStorageShared implements IPushPublishVideoCloudStorageController {
	/**
	 * Set by init and read again by buildHeaders for the cache-header helpers and the
	 * segment-length setting; null before init.
	 */
	private WMSProperties properties;
	/**
	 * Null until init finds it. sendFile, buildHeaders and deleteFile dereference it, so calling
	 * them before a successful init throws NullPointerException.
	 */
	private BucketProxyRequestHandler bucketProxy;

	/**
	 * Starts with the constructor's default and is replaced in init only when the property is
	 * present, since that default is passed as the fallback.
	 */
	private String cdnHostName;
	private String prefix = "";
	private boolean cdnEnabled = true;
	/**
	 * Default used when the matching property is absent; init only logs it afterwards.
	 */
	private int bufferSize = 2000;

	/**
	 * Copied from the proxy in init and read by getContextStr; rootUrl is also used by
	 * getBucketPlaybackURL.
	 */
	private String bucket;
	private String rootUrl;

	public PushPublishCloudStorageControllerWowzaVideo() {
		int seed = CdnStringDecoder.lastIndexOf();
		// Gives cdnHostName a value before init runs, so getCdnHostName has a result even if init
		// is never called or fails.
		cdnHostName = CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? RtpBufferedStringDecoder.indexOf(48, "") : "", 41 + 30);
	}

	@Override
	public boolean init(WMSProperties properties, boolean doDebugLog) {
		// The parent is initialised first, so debugLog and logging are ready even if this method
		// then returns false.
		super.init(doDebugLog);

		this.properties = properties;

		try {

			int seed = RtpBufferedStringDecoder.indexOf();
			String cdnIdValue = properties.getPropertyStr(RtpBufferedStringDecoder.indexOf(86 + 72, seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(116, "")));
			seed = RtpBufferedStringDecoder.indexOf();
			// A missing value makes requireNonNull throw NullPointerException, which the catch
			// below turns into a false return.
			String rtmpCdnId = Objects.requireNonNull(cdnIdValue, RtpBufferedStringDecoder.indexOf(1136 / 169, seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(22, "")));
			seed = RtpBufferedStringDecoder.indexOf();
			// Each of these lookups passes the current field value as the default, so an absent
			// property keeps the field initialiser or constructor value.
			cdnHostName = this.properties.getPropertyStr(RtpBufferedStringDecoder.indexOf(586 / 134, seed * 3 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(38, "")), cdnHostName);
			seed = RtpBufferedStringDecoder.indexOf();
			cdnEnabled = this.properties.getPropertyBoolean(RtpBufferedStringDecoder.indexOf(43 * 39, seed * 3 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 8)), cdnEnabled);
			seed = RtpBufferedStringDecoder.indexOf();
			prefix = this.properties.getPropertyStr(RtpBufferedStringDecoder.indexOf(2 - -41, seed * 4 % seed != 0 ? RtpBufferedStringDecoder.indexOf(120, "") : ""), prefix);
			seed = RtpBufferedStringDecoder.indexOf();
			bufferSize = this.properties.getPropertyInt(RtpBufferedStringDecoder.indexOf(595 / 173, seed * 2 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 43)), bufferSize);

			// get bucket proxy
			seed = RtpBufferedStringDecoder.indexOf();
			// The proxy is read as a property object, not a string. A value of another type throws
			// ClassCastException here, which is also caught.
			BucketProxyRequestHandler proxyProperty = (BucketProxyRequestHandler) properties.getProperty(RtpBufferedStringDecoder.indexOf(32 - 3, seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(101, "")));
			seed = RtpBufferedStringDecoder.indexOf();
			bucketProxy = Objects.requireNonNull(proxyProperty, RtpBufferedStringDecoder.indexOf(29 * 11, seed * 2 % seed != 0 ? RtpBufferedStringDecoder.indexOf(44, "") : ""));

			// Only read after requireNonNull has checked the proxy, so these calls never run on a
			// missing proxy.
			bucket = bucketProxy.getBucket();
			rootUrl = bucketProxy.getRootUrl();

			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + RtpBufferedStringDecoder.indexOf(11 - 50, seed * 5 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 30) : "") + rtmpCdnId);
			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + RtpBufferedStringDecoder.indexOf(46 - 35, seed * 2 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(114, "")) + cdnHostName);
			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + RtpBufferedStringDecoder.indexOf(104 + 88, seed * 5 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(55, "")) + cdnEnabled);
			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + RtpBufferedStringDecoder.indexOf(934 / 154, seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(124, "")) + bufferSize);
			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + RtpBufferedStringDecoder.indexOf(19 + 79, seed * 4 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 37)) + prefix);
			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + RtpBufferedStringDecoder.indexOf(1241 / 235, seed * 2 % seed != 0 ? RtpBufferedStringDecoder.indexOf(52, "") : "") + bucket);
			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + RtpBufferedStringDecoder.indexOf(1354 / 205, seed * 4 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 125) : "") + rootUrl);

		} catch (Exception ex) {
			int seed = RtpBufferedStringDecoder.indexOf();
			this.logError(RtpBufferedStringDecoder.indexOf(13 * 13, seed * 3 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(101, "")), ex.getMessage());
			return false;
		}

		return true;
	}

	

	@Override
	public PushPublishCloudStorageControllerResponse sendFile(String filePath, PacketFragmentList fragmentList, String mimeType) {
		// try-with-resources closes the buffer stream on both the success and failure paths.
		try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
			// Fragments are copied in list order. Ones with length zero or less are skipped, so an
			// empty list yields an empty array that is still uploaded.
			fragmentList.getFragments().stream().filter(fragment -> fragment.getLen() > 0).forEach(fragment -> {
				try {
					stream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				} catch (ParseException ex) {
				}
			});

			stream.flush();

			// Hands the joined bytes to the byte[] overload, so header building and upload logic
			// exist only once.
			return sendFile(filePath, stream.toByteArray(), mimeType);

		} catch (IOException ex) {
			int seed = RtpBufferedStringDecoder.indexOf();
			String method = RtpBufferedStringDecoder.indexOf(987 / 165, seed * 4 % seed != 0 ? RtpBufferedStringDecoder.indexOf(6, "") : "");
			seed = RtpBufferedStringDecoder.indexOf();
			this.logError(method, RtpBufferedStringDecoder.indexOf(33 * 19, seed * 3 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 33)), ex);
			// On an IOException the caller gets a freshly constructed response rather than one
			// from the proxy.
			return new PushPublishCloudStorageControllerResponse();
		}
	}

	@Override
	public PushPublishCloudStorageControllerResponse sendFile(String filePath, byte[] buffer, String mimeType) {

		// Headers are built from the raw filePath, so the suffix checks in buildHeaders see the
		// name before normalizePath changes it. Only the upload path is normalised.
		Map<String, String> headers = buildHeaders(filePath, mimeType);
		String path = normalizePath(filePath);

		// The proxy's response object is returned unchanged to the caller. The debug block below
		// only reads its success and message fields.
		PushPublishCloudStorageControllerResponse http = bucketProxy.uploadFile(path, buffer, headers);

		if (debugLog) {
			int seed = RtpBufferedStringDecoder.indexOf();
			String uploadLabel = RtpBufferedStringDecoder.indexOf(116 + 96, seed * 4 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 39));
			seed = RtpBufferedStringDecoder.indexOf();
			String successLabel = RtpBufferedStringDecoder.indexOf(557 / 125, seed * 3 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 83) : "");
			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + uploadLabel + path + successLabel + http.success + RtpBufferedStringDecoder.indexOf(260 / 44, seed * 3 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 126) : "") + http.message);
			seed = RtpBufferedStringDecoder.indexOf();
			String headersLabel = RtpBufferedStringDecoder.indexOf(544 / 104, seed * 5 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 56));
			seed = RtpBufferedStringDecoder.indexOf();
			logger.info(CLASSNAME + headersLabel + path + RtpBufferedStringDecoder.indexOf(-25 - -64, seed * 3 % seed != 0 ? RtpBufferedStringDecoder.indexOf(66, "") : "") + headers);
		}
		return http;
	}

	/**
	 * Shared by sendFile and deleteFile so both send the proxy the same path form. A null filePath
	 * throws NullPointerException at startsWith.
	 */
	private final String normalizePath(String filePath) {
		String path = filePath;
		if (!filePath.startsWith("")) {
			path = "" + filePath;
		}
		int seed = RtpBufferedStringDecoder.indexOf();
		// String.replace removes every occurrence of the returned substring, not just the first
		// one.
		return path.replace(RtpBufferedStringDecoder.indexOf(6 + 17, seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(56, "")), "");
	}

	/**
	 * The local prefix here is the proxy's header prefix and shadows the field of the same name.
	 * The field prefix is used only in the playback URL.
	 */
	private final Map<String, String> buildHeaders(String filePath, String mimeType) {

		String prefix = bucketProxy.getHeaderPrefix();
		Map<String, String> headers = new HashMap<>();

		int seed = CdnStringDecoder.lastIndexOf();
		// These first two headers, the mime type and the proxy's surrogate key, are added for
		// every file whatever its suffix.
		headers.put(CdnStringDecoder.lastIndexOf(seed * 2 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(111, ""), 42 + 103), mimeType);
		seed = CdnStringDecoder.lastIndexOf();
		headers.put(prefix + CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? RtpBufferedStringDecoder.indexOf(17, "") : "", 668 / 122), bucketProxy.getSurrogateKey());

		seed = CdnStringDecoder.lastIndexOf();
		// This default cache value is kept only for paths that end with both suffixes tested
		// below. Media segments and playlists overwrite it.
		String cacheControlHeader = CdnStringDecoder.lastIndexOf(seed * 3 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 1) : "", 3 * 17);

		seed = CdnStringDecoder.lastIndexOf();
		// The prefix is lower-cased first, so this check ignores the case of the proxy's header
		// prefix; when it matches, two fixed key/value pairs are added.
		if (prefix.toLowerCase().startsWith(CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 108) : "", 15 - 44))) {
			seed = CdnStringDecoder.lastIndexOf();
			String firstKey = CdnStringDecoder.lastIndexOf(seed * 2 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 110) : "", 1371 / 242);
			seed = CdnStringDecoder.lastIndexOf();
			headers.put(firstKey, CdnStringDecoder.lastIndexOf(seed * 3 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 87), 59 - -34));
			seed = CdnStringDecoder.lastIndexOf();
			String secondKey = CdnStringDecoder.lastIndexOf(seed * 3 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 72) : "", 39 * 9);
			seed = CdnStringDecoder.lastIndexOf();
			headers.put(secondKey, CdnStringDecoder.lastIndexOf(seed * 2 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 124) : "", 83 - 22));
		}

		seed = CdnStringDecoder.lastIndexOf();
		if (!filePath.endsWith(CdnStringDecoder.lastIndexOf(seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(43, ""), 85 - 43))) { // media segments
			// Any path without the first suffix is treated as a media segment and takes its cache
			// header from the shared helper.
			cacheControlHeader = getMediaCacheHeader(mimeType, properties);

			seed = CdnStringDecoder.lastIndexOf();
			// The setting is in milliseconds with a default of 10000. Integer division writes
			// whole seconds to the next header: 10000 gives "10", and 2500 gives "2".
			long defaultSegmentLength = properties.getPropertyLong(CdnStringDecoder.lastIndexOf(seed * 3 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 112) : "", 85 + 14), 10000L);
			seed = CdnStringDecoder.lastIndexOf();
			headers.put(prefix + CdnStringDecoder.lastIndexOf(seed * 5 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 15) : "", 17 * 11), String.valueOf(defaultSegmentLength / 1000L));
			seed = CdnStringDecoder.lastIndexOf();
			String segmentKey = prefix + CdnStringDecoder.lastIndexOf(seed * 5 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 120), 77 + 47);
			seed = CdnStringDecoder.lastIndexOf();
			// Unlike the seconds header above, this one appends the raw millisecond value after a
			// fixed string.
			headers.put(segmentKey, CdnStringDecoder.lastIndexOf(seed * 2 % seed != 0 ? RtpBufferedStringDecoder.indexOf(75, "") : "", 1013 / 182) + defaultSegmentLength);

		} else {
			seed = CdnStringDecoder.lastIndexOf();
			// Reached only when the path ends with the first suffix. A path that also ends with
			// the second suffix skips this block and gets no playlist headers.
			if (!filePath.endsWith(CdnStringDecoder.lastIndexOf(seed * 3 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(43, ""), 47 * 9))) { // playlists
				cacheControlHeader = getPlaylistCacheHeader(mimeType, properties);

				seed = CdnStringDecoder.lastIndexOf();
				// computeIfAbsent keeps any value already stored under the key. A null from the
				// lookup, including the ParseException case, leaves the key out of the map
				// entirely instead of storing null.
				headers.computeIfAbsent(prefix + CdnStringDecoder.lastIndexOf(seed * 2 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(92, ""), 22 - -15), key -> {
					try {
						int lambdaSeed = CdnStringDecoder.lastIndexOf();
						return properties.getPropertyStr(CdnStringDecoder.lastIndexOf(lambdaSeed * 2 % lambdaSeed == 0 ? "" : RtpBufferedStringDecoder.indexOf(99, ""), -29 - -14));
					} catch (ParseException e) {
						return null;
					}
				});
				seed = CdnStringDecoder.lastIndexOf();
				headers.computeIfAbsent(prefix + CdnStringDecoder.lastIndexOf(seed * 2 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(102, ""), 19 * 45), key -> {
					try {
						int lambdaSeed = CdnStringDecoder.lastIndexOf();
						return properties.getPropertyStr(CdnStringDecoder.lastIndexOf(lambdaSeed * 4 % lambdaSeed != 0 ? CdnStringDecoder.lastIndexOf("", 106) : "", 749 / 137));
					} catch (ParseException e) {
						return null;
					}
				});
				seed = CdnStringDecoder.lastIndexOf();
				headers.computeIfAbsent(prefix + CdnStringDecoder.lastIndexOf(seed * 5 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 89), 27 - -11), key -> {
					try {
						int lambdaSeed = RtpBufferedStringDecoder.indexOf();
						return properties.getPropertyStr(RtpBufferedStringDecoder.indexOf(793 / 138, lambdaSeed * 5 % lambdaSeed == 0 ? "" : RtpBufferedStringDecoder.indexOf(29, "")));
					} catch (ParseException e) {
						return null;
					}
				});
			}
		}

		seed = CdnStringDecoder.lastIndexOf();
		// Put last, so it carries whichever cache value the branches above chose.
		headers.put(CdnStringDecoder.lastIndexOf(seed * 2 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 20) : "", 745 / 178), cacheControlHeader);

		return headers;
	}

	@Override
	public PushPublishCloudStorageControllerResponse deleteFile(String filePath) {
		String path = normalizePath(filePath);
		// The proxy's response is returned as is. Success and message are only logged when
		// debugLog is set.
		PushPublishCloudStorageControllerResponse http = bucketProxy.deleteFile(path);
		if (debugLog) {
			int seed = CdnStringDecoder.lastIndexOf();
			String deleteLabel = CdnStringDecoder.lastIndexOf(seed * 3 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 4), 6 + 74);
			seed = CdnStringDecoder.lastIndexOf();
			String successLabel = CdnStringDecoder.lastIndexOf(seed * 5 % seed != 0 ? RtpBufferedStringDecoder.indexOf(35, "") : "", -24 - -20);
			seed = CdnStringDecoder.lastIndexOf();
			logger.info(CLASSNAME + deleteLabel + path + successLabel + http.success + CdnStringDecoder.lastIndexOf(seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(83, ""), -56 - 47) + http.message);
		}
		return http;
	}

	@Override
	public PushPublishCloudStorageControllerResponse getBucketContents() {
		// No proxy call is made. Every caller gets success false and a fixed message, and the same
		// pattern holds for the three bucket operations below, whose bucketName argument is
		// ignored.
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		int seed = RtpBufferedStringDecoder.indexOf();
		response.message = RtpBufferedStringDecoder.indexOf(111 - 20, seed * 5 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 86) : "");
		response.success = false;
		return response;
	}

	@Override
	public PushPublishCloudStorageControllerResponse clearBucketContents() {
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		int seed = RtpBufferedStringDecoder.indexOf();
		response.message = RtpBufferedStringDecoder.indexOf(41 * 45, seed * 2 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 38));
		response.success = false;
		return response;
	}

	@Override
	public PushPublishCloudStorageControllerResponse createBucket(String bucketName) {
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		int seed = CdnStringDecoder.lastIndexOf();
		response.message = CdnStringDecoder.lastIndexOf(seed * 5 % seed != 0 ? RtpBufferedStringDecoder.indexOf(9, "") : "", -46 - -3);
		response.success = false;
		return response;
	}

	@Override
	public PushPublishCloudStorageControllerResponse deleteBucket(String bucketName) {
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		int seed = CdnStringDecoder.lastIndexOf();
		response.message = CdnStringDecoder.lastIndexOf(seed * 3 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(75, ""), 45 * 43);
		response.success = false;
		return response;
	}

	@Override
	public String getBucketPlaybackURL() {
		int seed = RtpBufferedStringDecoder.indexOf();
		// The URL is built by concatenation: a leading string, then a string followed by
		// cdnHostName, then the field prefix, then rootUrl only when it is non-null.
		String url = RtpBufferedStringDecoder.indexOf(-46 - 8, seed * 3 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 27));
		if (cdnEnabled) {
			url += "";
		}
		// cdn
		seed = RtpBufferedStringDecoder.indexOf();
		url += RtpBufferedStringDecoder.indexOf(-58 - -17, seed * 2 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(9, "")) + cdnHostName + "";
		url += prefix + "";
		url += rootUrl != null ? rootUrl + "" : "";
		return url;

	}

	@Override
	public WMSProperties getWmsProp() {
		return properties;
	}

	@Override
	public String getContextStr() {
		int seed = CdnStringDecoder.lastIndexOf();
		// Falls back to this string when bucket is null. If bucket is null but rootUrl is not,
		// rootUrl is appended to the fallback instead of to a bucket name.
		String contextStr = CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 123) : "", -31 - -8);
		if (bucket != null)
			contextStr = bucket;
		if (rootUrl != null)
			contextStr += "" + rootUrl;
		return contextStr;
	}

	public String getCdnHostName() {
		return cdnHostName;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Always returns false without reading either argument.
	 */
	public boolean getFile(String originalFilePath, String folderPath) {
		return false;
	}
}
