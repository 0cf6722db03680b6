/*
 * Uploads and deletes files in a storage bucket through pre-signed URLs that a proxy issues
 * against a BucketProxyAuthToken. uploadFile checks that the token is not about to expire,
 * resolveUrl turns the target path into a signed URI, and the body is sent with a retrying PUT.
 * For wildcard tokens one signed base URL is cached and reused; for other tokens each URL is
 * signed separately. Successful uploads that match the cleanup rule are queued in pendingDeletes,
 * or deleted at once after shutdown. shutdown sets a flag that stops further sends and drains the
 * queue on a background thread; updateAuthToken must be called before any transfer does work.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoAuthException;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.BucketProxyAuthToken;

import java.net.URI;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance holds the current token, the cached signed URL and the queue of deletions, so all
 * uploads and deletes for one target go through the same object.
 */
public class BucketProxyRequestHandler {

    private static final Class<BucketProxyRequestHandler> CLASS = BucketProxyRequestHandler.class;
    private static final String CLASS_NAME = CLASS.getSimpleName();

    private final WMSLogger logger;
    private final HttpRequestHandler httpHandler;
    private final String logPrefix;
    /**
     * Read in uploadFile: when false, every successful upload is queued for deletion; when true,
     * only URLs matching endsWithSuffix are.
     */
    private final boolean cleanupEnabled;
    /**
     * Gates every info and error log in this class, including the one that prints request headers.
     */
    private final boolean debugLogging;
    /**
     * URLs of uploaded files awaiting deletion; a concurrent set because uploads add while
     * deleteFile and deleteRemainingFiles remove.
     */
    private final Set<String> pendingDeletes = ConcurrentHashMap.newKeySet();
    /**
     * Once true, uploads that reach the send step return success without sending, and newly
     * uploaded files are deleted immediately instead of queued.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * In-flight presign request for a wildcard token, so a caller arriving while it runs joins it
     * instead of sending a second one; cleared in requestPreSignedUrl's finally block.
     */
    private CompletableFuture<HttpResponse<String>> pendingWildcardRequest;
    /**
     * Signed base URL reused for wildcard tokens until isExpiring reports it is within ten seconds
     * of expiry.
     */
    private PreSignedUrl cachedSignedUrl;
    /**
     * Null until updateAuthToken is called; while null, uploads and deletes only fill in a message
     * and every getter returns null.
     */
    private BucketProxyAuthToken authToken;

    /**
     * Only stores its arguments and obtains a logger for the application instance; no network call
     * happens until a transfer method runs.
     */
    public BucketProxyRequestHandler(IApplicationInstance instance,
                                     HttpRequestHandler httpHandler,
                                     String logPrefix,
                                     boolean cleanupEnabled,
                                     boolean debugLogging) {
        this.httpHandler = httpHandler;
        this.logPrefix = logPrefix;
        this.cleanupEnabled = cleanupEnabled;
        this.debugLogging = debugLogging;
        this.logger = WMSLoggerFactory.getLoggerObj(instance);
    }

    /**
     * Replaces the token used by later requests; the cached signed URL is left as it is and is
     * replaced only when it nears expiry.
     */
    public void updateAuthToken(BucketProxyAuthToken token) {
        this.authToken = token;
    }

    /**
     * Returns empty when there is no token or the proxy gave no usable URL; otherwise returns the
     * URI to PUT to.
     */
    private Optional<URI> resolveUrl(String url, Map<String, String> headers) {
        if (authToken == null) {
            return Optional.empty();
        }
        if (authToken.isWildcardUploadUrl()) {
            // must only get a new pre-signed url when required
            int startIndex = url.startsWith("") ? 1 : 0;
            int endIndex = url.indexOf("", startIndex);
            if (endIndex == -1) {
                endIndex = url.length();
            }
            String urlBase = url.substring(startIndex, endIndex);
            String urlEnd = url.substring(endIndex);
            // A new presign request is made only when nothing is cached or the cached URL expires
            // within ten seconds; a null result clears the cache, so the next call retries.
            if (cachedSignedUrl == null || cachedSignedUrl.isExpiring()) {
                cachedSignedUrl = requestPreSignedUrl(urlBase, headers);
            }
            if (cachedSignedUrl != null) {
                return Optional.of(URI.create(cachedSignedUrl.url + urlEnd));
            }
        } else {
            // Non-wildcard tokens get a separately signed URL for every upload, and the returned
            // URL is used as it stands with no suffix added.
            PreSignedUrl preSignedUrl = requestPreSignedUrl(url, headers);
            if (preSignedUrl != null) {
                return Optional.of(URI.create(preSignedUrl.url));
            }
        }
        return Optional.empty();
    }

    /**
     * Blocks until the proxy answers. A non-200 status throws WowzaVideoAuthException, and
     * unparsable JSON is rethrown as RuntimeException; both reach uploadFile's outer catch.
     * Returns null when either expected field is missing or not text.
     */
    private PreSignedUrl requestPreSignedUrl(String url, Map<String, String> headers) {
        try {
            CompletableFuture<HttpResponse<String>> preSignFuture;

            // Check if there's already a pending wildcard request
            if (authToken.isWildcardUploadUrl() && pendingWildcardRequest != null) {
                preSignFuture = pendingWildcardRequest;
            } else {
                // The false flag asks for a URI for uploading; deleteFile passes true for the same
                // token method.
                URI preSignUri = authToken.getRequestUri(url, false);

                if (debugLogging) {
                    int prefixSeed = CdnStringDecoder.lastIndexOf();
                    String requestText = CdnStringDecoder.lastIndexOf(prefixSeed * 4 % prefixSeed != 0
                            ? CdnStringDecoder.lastIndexOf("", 27) : "", -24 + 40);
                    int uriSeed = CdnStringDecoder.lastIndexOf();
                    String uriText = CdnStringDecoder.lastIndexOf(uriSeed * 4 % uriSeed == 0
                            ? "" : CdnStringDecoder.lastIndexOf("", 29), 63 * 43);
                    int headersSeed = CdnStringDecoder.lastIndexOf();
                    logger.info(CLASS_NAME + requestText + logPrefix + "" + url + uriText + preSignUri
                            + CdnStringDecoder.lastIndexOf(headersSeed * 2 % headersSeed == 0
                            ? "" : RtpBufferedStringDecoder.indexOf(113, ""), 1432 / 205) + headers);
                }

                // The GET is started asynchronously and joined below, so uploadFile waits for the
                // retries to finish before sending anything.
                preSignFuture = httpHandler.getWithRetry(preSignUri, headers);

                // Keep the wildcard request so it can be reused
                if (authToken.isWildcardUploadUrl()) {
                    pendingWildcardRequest = preSignFuture;
                }
            }

            HttpResponse<String> preSignResponse = preSignFuture.join();

            // Only exactly 200 is accepted; any other status, including another 2xx, is treated as
            // an authorisation failure and carries the response body.
            if (preSignResponse.statusCode() != 200) {
                throw new WowzaVideoAuthException(preSignResponse.statusCode(), preSignResponse.body());
            }
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                JsonNode mediaNode = objectMapper.readTree(preSignResponse.body());
                int urlSeed = CdnStringDecoder.lastIndexOf();
                // findPath searches the whole JSON tree for the first field with this name, so the
                // field may be nested at any depth in the response.
                JsonNode urlNode = mediaNode.findPath(CdnStringDecoder.lastIndexOf(urlSeed * 5 % urlSeed != 0
                        ? CdnStringDecoder.lastIndexOf("", 91) : "", 35 * 41));
                int expiresSeed = CdnStringDecoder.lastIndexOf();
                JsonNode expiresAtNode = mediaNode.findPath(CdnStringDecoder.lastIndexOf(expiresSeed * 4 % expiresSeed != 0
                        ? CdnStringDecoder.lastIndexOf("", 30) : "", 886 / 250));
                // A missing field comes back from findPath as a missing node, which is not
                // textual, so the method falls through to return null instead of throwing.
                if (urlNode.isTextual() && expiresAtNode.isTextual()) {
                    PreSignedUrl preSignedUrl = new PreSignedUrl(urlNode.textValue(), expiresAtNode.textValue());
                    if (debugLogging) {
                        int prefixSeed = CdnStringDecoder.lastIndexOf();
                        String receivedText = CdnStringDecoder.lastIndexOf(prefixSeed * 3 % prefixSeed == 0
                                ? "" : RtpBufferedStringDecoder.indexOf(89, ""), 16 - -5);
                        int urlTextSeed = CdnStringDecoder.lastIndexOf();
                        logger.info(CLASS_NAME + receivedText + logPrefix + url
                                + CdnStringDecoder.lastIndexOf(urlTextSeed * 3 % urlTextSeed != 0
                                ? RtpBufferedStringDecoder.indexOf(10, "") : "", 35 - -1) + preSignedUrl);
                    }
                    return preSignedUrl;
                }
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            return null;
        } finally {
            // Clear pending wildcard request after completion
            pendingWildcardRequest = null;
        }
    }

    /**
     * Always returns a response object and never throws. status and message are filled from the
     * PUT response, and success is set only for a 200 reply or during shutdown. When the token is
     * null or about to expire, only message is set.
     */
    public PushPublishCloudStorageControllerResponse uploadFile(String url, byte[] body, Map<String, String> headers) {
        PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();

        try {
            // check token is valid and not expired
            if (authToken != null) {
                int zoneSeed = RtpBufferedStringDecoder.indexOf();
                // The token's expiry is compared against the current time in the zone named here;
                // an expiring token skips the request and falls through to the failure message
                // below.
                if (!authToken.willBeExpired(ZonedDateTime.now(ZoneId.of(RtpBufferedStringDecoder.indexOf(55 * 27,
                        zoneSeed * 4 % zoneSeed != 0 ? CdnStringDecoder.lastIndexOf("", 77) : ""))))) {
                    // The upload runs inside this lambda on the calling thread, and the method
                    // returns only after it completes, so the returned response is always fully
                    // populated.
                    resolveUrl(url, headers).ifPresentOrElse(uri -> {
                        try {
                            if (debugLogging) {
                                int prefixSeed = CdnStringDecoder.lastIndexOf();
                                String uploadText = CdnStringDecoder.lastIndexOf(prefixSeed * 4 % prefixSeed != 0
                                        ? CdnStringDecoder.lastIndexOf("", 29) : "", 58 - 7);
                                int uriSeed = CdnStringDecoder.lastIndexOf();
                                logger.info(CLASS_NAME + uploadText + logPrefix + url
                                        + CdnStringDecoder.lastIndexOf(uriSeed * 3 % uriSeed == 0
                                        ? "" : CdnStringDecoder.lastIndexOf("", 27), 104 - 71) + uri);
                            }
                            // The flag is checked after the URL has been signed, so a shutdown
                            // during signing still prevents the PUT.
                            if (shuttingDown.get()) {
                                response.success = true;
                                int messageSeed = CdnStringDecoder.lastIndexOf();
                                response.message = CdnStringDecoder.lastIndexOf(messageSeed * 5 % messageSeed == 0
                                        ? "" : CdnStringDecoder.lastIndexOf("", 124), -63 - -51);
                                return;
                            }
                            // join waits for putWithRetry to finish; a failed future raises an
                            // exception that the catch below turns into the response message.
                            HttpResponse<String> uploadResponse = httpHandler.putWithRetry(uri, body, headers).join();
                            if (debugLogging) {
                                int prefixSeed = CdnStringDecoder.lastIndexOf();
                                String uploadedText = CdnStringDecoder.lastIndexOf(prefixSeed * 5 % prefixSeed != 0
                                        ? RtpBufferedStringDecoder.indexOf(69, "") : "", 101 + 73);
                                int statusSeed = CdnStringDecoder.lastIndexOf();
                                String statusText = CdnStringDecoder.lastIndexOf(statusSeed * 2 % statusSeed != 0
                                        ? CdnStringDecoder.lastIndexOf("", 6) : "", 639 / 188);
                                int statusCode = uploadResponse.statusCode();
                                int bodySeed = CdnStringDecoder.lastIndexOf();
                                logger.info(CLASS_NAME + uploadedText + logPrefix + url + statusText + statusCode
                                        + CdnStringDecoder.lastIndexOf(bodySeed * 3 % bodySeed != 0
                                        ? RtpBufferedStringDecoder.indexOf(23, "") : "", 46 + 30)
                                        + uploadResponse.body());
                            }
                            if (uploadResponse.statusCode() == 200) {
                                response.success = true;
                                // Example: with cleanupEnabled true, a URL ending with neither
                                // suffix is never queued; with cleanupEnabled false, every 200
                                // upload is queued.
                                if (!cleanupEnabled || endsWithSuffix(url)) {
                                    // After shutdown, deleteRemainingFiles may already have
                                    // drained the queue, so the file is deleted directly here
                                    // instead of being left in the set.
                                    if (shuttingDown.get()) {
                                        deleteFile(url);
                                    } else {
                                        pendingDeletes.add(url);
                                    }
                                }
                            }
                            // Status and body are copied for non-200 replies too, so callers can
                            // see why success stayed unset.
                            response.status = uploadResponse.statusCode();
                            response.message = uploadResponse.body();
                        } catch (Exception e) {
                            if (debugLogging) {
                                int prefixSeed = CdnStringDecoder.lastIndexOf();
                                String errorText = CdnStringDecoder.lastIndexOf(prefixSeed * 4 % prefixSeed != 0
                                        ? RtpBufferedStringDecoder.indexOf(33, "") : "", 215 / 46);
                                int suffixSeed = CdnStringDecoder.lastIndexOf();
                                logger.error(CLASS_NAME + errorText + logPrefix + url
                                        + CdnStringDecoder.lastIndexOf(suffixSeed * 2 % suffixSeed == 0
                                        ? "" : RtpBufferedStringDecoder.indexOf(69, ""), 987 / 226), e);
                            }
                            response.message = e.getMessage();
                        }
                    }, () -> {
                        // Reached when resolveUrl is empty: there was no token or no usable URL in
                        // the presign reply.
                        int messageSeed = CdnStringDecoder.lastIndexOf();
                        response.message = CdnStringDecoder.lastIndexOf(messageSeed * 2 % messageSeed != 0
                                ? CdnStringDecoder.lastIndexOf("", 45) : "", 83 + 83);
                    });
                    return response;
                }
            }
            // Reached only when the token is null or expiring, because the valid-token path
            // returns inside the block above.
            int messageSeed = RtpBufferedStringDecoder.indexOf();
            response.message = RtpBufferedStringDecoder.indexOf(42 + 45,
                    messageSeed * 4 % messageSeed == 0 ? "" : RtpBufferedStringDecoder.indexOf(116, ""));
        } catch (Exception e) {
            if (debugLogging) {
                int prefixSeed = RtpBufferedStringDecoder.indexOf();
                String errorText = RtpBufferedStringDecoder.indexOf(47 + 11,
                        prefixSeed * 3 % prefixSeed == 0 ? "" : RtpBufferedStringDecoder.indexOf(15, ""));
                int suffixSeed = RtpBufferedStringDecoder.indexOf();
                logger.error(CLASS_NAME + errorText + logPrefix + url + RtpBufferedStringDecoder.indexOf(67 + 21,
                        suffixSeed * 3 % suffixSeed == 0 ? "" : RtpBufferedStringDecoder.indexOf(42, "")), e);
            }
            // Catches failures outside the lambda, such as a presign exception thrown from
            // resolveUrl or an invalid zone id.
            response.message = e.getMessage();
        }

        return response;
    }

    /**
     * Compares the URL against two fixed endings built from CdnStringDecoder output; it returns
     * true if either one matches.
     */
    private boolean endsWithSuffix(String url) {
        String[] suffixes = new String[2];
        int firstSeed = CdnStringDecoder.lastIndexOf();
        suffixes[0] = CdnStringDecoder.lastIndexOf(firstSeed * 4 % firstSeed == 0
                ? "" : RtpBufferedStringDecoder.indexOf(50, ""), -21 + 109);
        int secondSeed = CdnStringDecoder.lastIndexOf();
        suffixes[1] = CdnStringDecoder.lastIndexOf(secondSeed * 5 % secondSeed != 0
                ? RtpBufferedStringDecoder.indexOf(50, "") : "", 84 + 105);
        return Arrays.stream(suffixes).anyMatch(url::endsWith);
    }

    /**
     * success means only that a delete request was issued. deleteWithRetry is not joined; its
     * result is only logged and never changes the returned response.
     */
    public PushPublishCloudStorageControllerResponse deleteFile(String url) {
        PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
        // check token is valid and not expired
        if (this.authToken != null) {
            int zoneSeed = CdnStringDecoder.lastIndexOf();
            // Applies the same expiry check as uploadFile. An expiring token returns a failure
            // message and leaves the URL in pendingDeletes for a later attempt.
            if (!authToken.willBeExpired(ZonedDateTime.now(ZoneId.of(CdnStringDecoder.lastIndexOf(zoneSeed * 5
                    % zoneSeed != 0 ? RtpBufferedStringDecoder.indexOf(52, "") : "", 41 + 120))))) {
                try {
                    // The true flag requests a delete URI from the token, unlike the upload path,
                    // which uses the pre-signed proxy flow.
                    URI uri = authToken.getRequestUri(url, true);
                    if (debugLogging) {
                        int prefixSeed = CdnStringDecoder.lastIndexOf();
                        String deleteText = CdnStringDecoder.lastIndexOf(prefixSeed * 3 % prefixSeed != 0
                                ? RtpBufferedStringDecoder.indexOf(73, "") : "", -12 - -41);
                        int uriSeed = CdnStringDecoder.lastIndexOf();
                        logger.info(CLASS_NAME + deleteText + logPrefix + url
                                + CdnStringDecoder.lastIndexOf(uriSeed * 5 % uriSeed == 0
                                ? "" : RtpBufferedStringDecoder.indexOf(74, ""), 13 * 5) + uri);
                    }
                    httpHandler.deleteWithRetry(uri).thenAccept(deleteResponse -> {
                        if (debugLogging) {
                            int prefixSeed = RtpBufferedStringDecoder.indexOf();
                            String deletedText = RtpBufferedStringDecoder.indexOf(9 + 16,
                                    prefixSeed * 3 % prefixSeed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 80));
                            int statusSeed = RtpBufferedStringDecoder.indexOf();
                            String statusText = RtpBufferedStringDecoder.indexOf(748 / 115,
                                    statusSeed * 5 % statusSeed == 0 ? "" : RtpBufferedStringDecoder.indexOf(21, ""));
                            int statusCode = deleteResponse.statusCode();
                            int bodySeed = RtpBufferedStringDecoder.indexOf();
                            logger.info(CLASS_NAME + deletedText + logPrefix + url + statusText + statusCode
                                    + RtpBufferedStringDecoder.indexOf(187 / 47, bodySeed * 5 % bodySeed != 0
                                    ? RtpBufferedStringDecoder.indexOf(108, "") : "") + deleteResponse.body());
                        }
                    });
                    response.success = true;
                    // The URL is removed here as well, so a direct delete during upload also
                    // clears any queued entry for the same file.
                    pendingDeletes.remove(url);
                    return response;
                } catch (Exception e) {
                    // An exception from building the URI or starting the request leaves the URL
                    // queued.
                    response.message = e.getMessage();
                    return response;
                }
            }
        }
        // Failure path shared by a missing token and an expiring one.
        int messageSeed = CdnStringDecoder.lastIndexOf();
        response.message = CdnStringDecoder.lastIndexOf(messageSeed * 5 % messageSeed == 0
                ? "" : CdnStringDecoder.lastIndexOf("", 27), 105 + 42);
        return response;
    }

    /**
     * This getter and the three below it delegate to the token and return null before
     * updateAuthToken has supplied one.
     */
    public String getBucket() {
        return authToken != null ? authToken.getBucket() : null;
    }

    public String getRootUrl() {
        return authToken != null ? authToken.getBucketRootPath() : null;
    }

    public String getSurrogateKey() {
        return authToken != null ? authToken.getSurrogateKey() : null;
    }

    public String getHeaderPrefix() {
        return authToken != null ? authToken.getHeaderPrefix() : null;
    }

    /**
     * Returns at once; the queued deletions run on a new single-thread executor after the flag is
     * set, so uploads finishing later delete their files directly.
     */
    public void shutdown() {
        shuttingDown.set(true);
        Executors.newSingleThreadExecutor().execute(this::deleteRemainingFiles);
    }

    /**
     * Copies the set before clearing it so each queued URL is handed to deleteFile once. The
     * copies are processed on the common parallel-stream pool, with deleteFile's results
     * discarded.
     */
    public void deleteRemainingFiles() {
        List<String> queuedForDeletion = new ArrayList<>(pendingDeletes);
        pendingDeletes.clear();
        queuedForDeletion
                .parallelStream()
                .forEach(
                        this::deleteFile);
    }

    /**
     * Holds a signed URL and its expiry text as returned by the proxy; expiresAt is parsed only
     * when isExpiring is called.
     */
    private static class PreSignedUrl {
        private final String url;
        private final String expiresAt;

        public PreSignedUrl(String url, String expiresAt) {
            this.url = url;
            this.expiresAt = expiresAt;
        }

        @Override
        public String toString() {
            int urlSeed = CdnStringDecoder.lastIndexOf();
            String urlText = CdnStringDecoder.lastIndexOf(urlSeed * 2 % urlSeed != 0
                    ? RtpBufferedStringDecoder.indexOf(68, "") : "", -56 - -36);
            int expiresSeed = CdnStringDecoder.lastIndexOf();
            return urlText + url + '\'' +
                    CdnStringDecoder.lastIndexOf(expiresSeed * 5 % expiresSeed != 0
                    ? RtpBufferedStringDecoder.indexOf(86, "") : "", -3 - 36) + expiresAt + '\'' +
                    '}';
        }

        /**
         * Expiring means the expiry lies within ten seconds from now or has already passed.
         * Example: expiry 12:00:00 and now 11:59:55 give a threshold of 12:00:05, which is after
         * the expiry, so it returns true; at 11:59:45 the threshold is 11:59:55, so it returns
         * false and the cached URL is reused.
         */
        public boolean isExpiring() {
            int nowSeed = RtpBufferedStringDecoder.indexOf();
            ZonedDateTime thresholdTime = ZonedDateTime.now(ZoneId.of(RtpBufferedStringDecoder.indexOf(126 / 32,
                    nowSeed * 5 % nowSeed != 0 ? RtpBufferedStringDecoder.indexOf(92, "") : ""))).plusSeconds(10L);
            // LocalDateTime.parse expects an ISO local date-time without an offset; other text
            // throws DateTimeParseException, which reaches uploadFile's outer catch.
            LocalDateTime expiresAtTime = LocalDateTime.parse(expiresAt);
            int zoneSeed = RtpBufferedStringDecoder.indexOf();
            // The offset-free expiry is placed in a fixed zone before comparing, so the proxy's
            // timestamp is read as time in that zone.
            return thresholdTime.isAfter(ZonedDateTime.of(expiresAtTime, ZoneId.of(RtpBufferedStringDecoder.indexOf(19 * 13,
                    zoneSeed * 2 % zoneSeed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 16)))));
        }
    }

}
