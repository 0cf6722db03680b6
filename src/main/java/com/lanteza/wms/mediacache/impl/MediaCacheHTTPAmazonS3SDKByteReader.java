/*
 * Reads object metadata and byte ranges from an S3 bucket through the AWS SDK S3 client, acting as
 * the media cache's HTTP byte reader. init loads connection tuning settings from properties, and
 * the first head or read builds one shared S3Client lazily: it picks credentials (static keys, a
 * profile, or the SDK default chain), can swap them for assumed-role session credentials through
 * STS, and chooses an Apache or URLConnection HTTP client. The client uses whatever the fields
 * hold when it is built, so values set by init only apply if init runs before the first request or
 * before a client rebuild. Each request makes up to maxRetries + 1 attempts, closing and clearing
 * the client after every failed attempt so the next one builds a fresh client. Results carry an
 * HTTP-style status, the attempt index and the elapsed milliseconds, and close releases the
 * client.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCachePendingRequestTracker$1;
import com.lanteza.wms.mediacache.model.MediaCacheReaderBase$1;
import com.lanteza.wms.server.Server;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProviderChain;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.profiles.ProfileFileSystemSetting;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.sts.StsAsyncClient;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.Credentials;

public class MediaCacheHTTPAmazonS3SDKByteReader extends MediaCacheHTTPByteReader
{

	private static final String EMPTY = "";
	/**
	 * Class used for every logger lookup in this reader.
	 */
	private static final Class<MediaCacheHTTPAmazonS3SDKByteReader> logClass = MediaCacheHTTPAmazonS3SDKByteReader.class;

	/**
	 * Values accepted for httpClientType; createS3Client sends every other value to the Apache
	 * client, because that case shares the default branch of its switch.
	 */
	public static final int HTTPCLIENT_APACHECLIENT = 1;
	public static final int HTTPCLIENT_URLCONNECTION = 2;

	protected int httpClientType = HTTPCLIENT_APACHECLIENT;

	/**
	 * Applied only to the Apache client and only when positive, so the MAX_VALUE default is passed
	 * to the builder unless a property sets zero or a negative value.
	 */
	protected int maxConnections = Integer.MAX_VALUE;
	protected int writeTimeout = -1;
	/**
	 * Values are milliseconds, and -1 means unset; createS3Client passes a value on only when it
	 * is positive, through Duration.ofMillis, so 30000 becomes 30 seconds.
	 */
	protected int socketTimeout = -1;
	protected int connectionAcquisitionTimeout = -1;
	protected int connectionTimeToLive = -1;
	protected int connectionMaxIdleTime = -1;
	/**
	 * Three states: 0 means not configured, 1 means enabled and -1 means disabled; the builder
	 * option is set only when the value is nonzero, so an absent key keeps the SDK default.
	 */
	protected int useIdleConnectionReaper = 0;
	protected int expectContinueEnabled = 0;

	/**
	 * Optional endpoint URI that replaces the one the SDK derives from the region; null or empty
	 * leaves the SDK to derive it.
	 */
	protected String endpointOverride = null;

	/**
	 * Shared client, null until head or read first builds it; getAndSet(null) hands the old client
	 * to closeClient and makes the next caller build a new one.
	 */
	protected AtomicReference<S3Client> s3Client = new AtomicReference<>(null);

	public MediaCacheHTTPAmazonS3SDKByteReader()
	{
		super();
	}

	/**
	 * Runs the base initialisation, then overrides the connection settings from properties; each
	 * lookup receives the current field value as its fallback, so a missing key keeps the default
	 * declared above.
	 */
	@Override
	public void init()
	{
		super.init();

		int seed = MediaCacheReaderBase$1.regionMatches();
		endpointOverride = properties.getPropertyStr(MediaCacheReaderBase$1.regionMatches(seed * 4 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 67) : "", -16 - 63), endpointOverride);
		seed = MediaCacheReaderBase$1.regionMatches();
		httpClientType = properties.getPropertyInt(MediaCacheReaderBase$1.regionMatches(seed * 2 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 37) : "", 1485 / 227), httpClientType);

		seed = MediaCacheReaderBase$1.regionMatches();
		maxConnections = properties.getPropertyInt(MediaCacheReaderBase$1.regionMatches(seed * 2 % seed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(80, ""), 22 + 26), maxConnections);
		seed = MediaCacheReaderBase$1.regionMatches();
		writeTimeout = properties.getPropertyInt(MediaCacheReaderBase$1.regionMatches(seed * 4 % seed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(124, ""), 664 / 139), writeTimeout);
		seed = MediaCacheReaderBase$1.regionMatches();
		socketTimeout = properties.getPropertyInt(MediaCacheReaderBase$1.regionMatches(seed * 5 % seed == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 86), 12 - -29), socketTimeout);
		seed = MediaCacheReaderBase$1.regionMatches();
		connectionAcquisitionTimeout = properties.getPropertyInt(MediaCacheReaderBase$1.regionMatches(seed * 2 % seed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(31, ""), -54 - 11),
				connectionAcquisitionTimeout);
		seed = MediaCacheReaderBase$1.regionMatches();
		connectionTimeToLive = properties.getPropertyInt(MediaCacheReaderBase$1.regionMatches(seed * 5 % seed == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 46), 240 / 53), connectionTimeToLive);
		seed = MediaCacheReaderBase$1.regionMatches();
		connectionMaxIdleTime = properties.getPropertyInt(MediaCacheReaderBase$1.regionMatches(seed * 5 % seed != 0 ? MediaCachePendingRequestTracker$1.subSequence(97, "") : "", 55 * 55), connectionMaxIdleTime);
		seed = MediaCacheReaderBase$1.regionMatches();
		// The two boolean settings are read only when their key exists, with true stored as 1 and
		// false as -1, so an absent key leaves 0 and the builder option untouched.
		if (properties.containsKey(MediaCacheReaderBase$1.regionMatches(seed * 4 % seed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(107, ""), -29 + 64)))
		{
			seed = MediaCacheReaderBase$1.regionMatches();
			useIdleConnectionReaper = properties.getPropertyBoolean(MediaCacheReaderBase$1.regionMatches(seed * 5 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 53) : "", -57 - 3), false) ? 1 : -1;
		}
		seed = MediaCacheReaderBase$1.regionMatches();
		if (properties.containsKey(MediaCacheReaderBase$1.regionMatches(seed * 3 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 116) : "", 24 - 37)))
		{
			seed = MediaCacheReaderBase$1.regionMatches();
			expectContinueEnabled = properties.getPropertyBoolean(MediaCacheReaderBase$1.regionMatches(seed * 5 % seed != 0 ? MediaCachePendingRequestTracker$1.subSequence(113, "") : "", 53 * 5), false) ? 1 : -1;
		}
	}

	/**
	 * Chooses credentials in a fixed order: static basic credentials when both access key and
	 * secret are set; otherwise a profile provider when a profile name or credentials file path is
	 * set; otherwise the SDK default provider. A key id without its secret, or a secret without
	 * its key id, falls through to the later branches.
	 */
	private final AwsCredentialsProvider getCredentialsProvider() {
		AwsCredentialsProvider retv;
		if(awsAccessKeyId != null && awsSecretAccessKey != null) {
			retv=StaticCredentialsProvider.create(AwsBasicCredentials.create(awsAccessKeyId, awsSecretAccessKey));
		}
		else if(awsProfileName != null || awsProfilesCredentialsFilePath != null) {
			// Starts from the SDK's default profile file, so a profile name given on its own still
			// resolves against that file.
			ProfileFile profileFile = ProfileFile.defaultProfileFile();
			if (awsProfilesCredentialsFilePath != null) {
				Path credFilePath = Paths.get(awsProfilesCredentialsFilePath);
				// A configured path that does not exist only logs a warning and keeps the default
				// profile file; client creation is not stopped.
				if (Files.exists(credFilePath)) {
					profileFile = ProfileFile.builder().content(credFilePath).type(ProfileFile.Type.CREDENTIALS).build();
				} else {
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					int seed = MediaCacheReaderBase$1.regionMatches();
					String prefix = MediaCacheReaderBase$1.regionMatches(seed * 4 % seed == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 94), 29 * 7);
					String contextPath = getConextPath();
					int seed1 = MediaCacheReaderBase$1.regionMatches();
					logger.warn(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 2 % seed1 != 0 ? MediaCachePendingRequestTracker$1.subSequence(57, "") : "", 40 + 15)+awsProfilesCredentialsFilePath);
				}
			}
			// Without an explicit name, the string form of ProfileFileSystemSetting.AWS_PROFILE is
			// used as the profile name.
			final String profileName = awsProfileName == null ? ProfileFileSystemSetting.AWS_PROFILE.toString() : awsProfileName;
			retv=ProfileCredentialsProvider.builder().profileFile(profileFile).profileName(profileName).build();
		} else {
			retv=DefaultCredentialsProvider.create();
		}
		return retv;
	}

	/**
	 * Builds the S3 client and stores it in s3Client. On any failure it logs and returns with
	 * s3Client unchanged, which is null when called from head or read, and those callers then
	 * report 401.
	 */
	private final void createS3Client() {

		// A bucket-specific region wins over the default region, and both STS and S3 use the
		// result.
		final String region = bucketRegion != null ? bucketRegion : awsDefaultRegion;

		try {
			AwsCredentialsProvider awsCredentialsProvider=getCredentialsProvider();
			if(awsCredentialsProvider!=null) {
				// Role assumption uses the base credentials to call STS, blocks on the future with
				// get(), and replaces the provider with the temporary session credentials it
				// returns. If any step throws, the error is logged and the base provider stays in
				// use, because the provider is reassigned only as the last statement of the try.
				if (awsRoleARN != null) {
					try {
						StsAsyncClient stsAsyncClient = StsAsyncClient.builder().credentialsProvider(awsCredentialsProvider).region(Region.of(region)).build();

						String roleSessionName = awsRoleSessionName;
						// Without a configured session name, one is built from a fixed prefix plus
						// this server's GUID, so sessions from different servers can be told
						// apart.
						if (roleSessionName == null) {
							int seed = MediaCacheReaderBase$1.regionMatches();
							roleSessionName = MediaCacheReaderBase$1.regionMatches(seed * 5 % seed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(57, ""), -16 - -21)+Server.getInstance().getServerGUID();
						}

						// awsAssumeRoleDuration sets the lifetime of the temporary credentials in
						// seconds; they stay fixed in the static provider until a failed request
						// closes the client and the next attempt assumes the role again.
						AssumeRoleRequest roleRequest = AssumeRoleRequest.builder().durationSeconds(awsAssumeRoleDuration).roleArn(awsRoleARN).roleSessionName(roleSessionName).build();

						final AssumeRoleResponse roleResponse = stsAsyncClient.assumeRole(roleRequest).get();
						Credentials myCreds = roleResponse.credentials();

						AwsSessionCredentials credentials = AwsSessionCredentials.create(myCreds.accessKeyId(), myCreds.secretAccessKey(), myCreds.sessionToken());

						awsCredentialsProvider = AwsCredentialsProviderChain.builder().credentialsProviders(StaticCredentialsProvider.create(credentials)).build();

					} catch (Exception e) {
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						int seed = MediaCacheReaderBase$1.regionMatches();
						String prefix = MediaCacheReaderBase$1.regionMatches(seed * 2 % seed != 0 ? MediaCachePendingRequestTracker$1.subSequence(24, "") : "", 89 + 27);
						String contextPath = getConextPath();
						int seed1 = MediaCacheReaderBase$1.regionMatches();
						logger.error(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 2 % seed1 != 0 ? MediaCachePendingRequestTracker$1.subSequence(29, "") : "", 840 / 175), e);
					}
				}

				if(awsCredentialsProvider!=null) {
					
					ApacheHttpClient.Builder apacheHttpClientBuilder = null;
					UrlConnectionHttpClient.Builder urlHttpClientBuilder = null;

					SdkHttpClient.Builder httpClientBuilder = null;

					// Collects a text summary of each setting actually applied, followed by the
					// region and provider class; it is used only in the debug log below.
					String json = EMPTY;
			
					switch(httpClientType) {
						case HTTPCLIENT_URLCONNECTION:
							urlHttpClientBuilder = UrlConnectionHttpClient.builder();
							httpClientBuilder = urlHttpClientBuilder;
							int urlSeed = MediaCacheReaderBase$1.regionMatches();
							json += MediaCacheReaderBase$1.regionMatches(urlSeed * 4 % urlSeed != 0 ? MediaCachePendingRequestTracker$1.subSequence(77, "") : "", -46 - 35);
									
							// The URLConnection client gets only the socket and connection
							// timeouts; the pool, keep-alive and reaper settings below apply to
							// the Apache client alone.
							if (socketTimeout > 0)
							{
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 4 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 65) : "", -23 - -36) + socketTimeout;
								urlHttpClientBuilder.socketTimeout(Duration.ofMillis(socketTimeout));
							}
							
							// connectionTimeout is inherited rather than read in init here, but it
							// follows the same rule of being applied only when positive.
							if (connectionTimeout > 0) {
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 4 % seed != 0 ? MediaCachePendingRequestTracker$1.subSequence(71, "") : "", 143 / 42) + connectionTimeout;
								urlHttpClientBuilder.connectionTimeout(Duration.ofMillis(connectionTimeout));
							}
							
							break;
						case HTTPCLIENT_APACHECLIENT:
						default:
							apacheHttpClientBuilder = ApacheHttpClient.builder();
							httpClientBuilder = apacheHttpClientBuilder;
							int apacheSeed = MediaCacheReaderBase$1.regionMatches();
							json += MediaCacheReaderBase$1.regionMatches(apacheSeed * 2 % apacheSeed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(45, ""), 72 + 122);
	
							if (socketTimeout > 0)
							{
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 4 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 83) : "", 63 - 28) + socketTimeout;
								apacheHttpClientBuilder.socketTimeout(Duration.ofMillis(socketTimeout));
							}
							
							if (connectionTimeout > 0) {
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 3 % seed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(19, ""), -2 - 30) + connectionTimeout;
								apacheHttpClientBuilder.connectionTimeout(Duration.ofMillis(connectionTimeout));
							}
							
							if (connectionAcquisitionTimeout > 0)
							{
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 2 % seed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(67, ""), 29 * 35) + connectionAcquisitionTimeout;
								apacheHttpClientBuilder.connectionAcquisitionTimeout(Duration.ofMillis(connectionAcquisitionTimeout));
							}
	
							// With the MAX_VALUE default this is positive, so the Apache builder
							// gets an explicit pool limit unless a property sets zero or less.
							if (maxConnections > 0)
							{
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 5 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 99) : "", 59 * 21) + maxConnections;
								apacheHttpClientBuilder.maxConnections(maxConnections);
							}
	
							if (connectionTimeToLive > 0) {
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 3 % seed == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(10, ""), 553 / 97) + connectionTimeToLive;
								apacheHttpClientBuilder.connectionTimeToLive(Duration.ofMillis(connectionTimeToLive));
							}
							
							if (connectionMaxIdleTime > 0) {
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 3 % seed != 0 ? MediaCachePendingRequestTracker$1.subSequence(27, "") : "", 65 + 114) + connectionMaxIdleTime;
								apacheHttpClientBuilder.connectionMaxIdleTime(Duration.ofMillis(connectionMaxIdleTime));
							}
	
							// Nonzero means the key was present, and the sign carries the value: 1
							// becomes true and -1 becomes false.
							if (expectContinueEnabled != 0){
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 2 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 15) : "", 35 * 35) + expectContinueEnabled;
								apacheHttpClientBuilder.expectContinueEnabled(expectContinueEnabled > 0);
							}
	
							if (useIdleConnectionReaper != 0) {
								int seed = MediaCacheReaderBase$1.regionMatches();
								json += MediaCacheReaderBase$1.regionMatches(seed * 3 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 90) : "", 29 * 59) + useIdleConnectionReaper;
								apacheHttpClientBuilder.useIdleConnectionReaper(useIdleConnectionReaper > 0);
							}
							break;
					}
										
					int seed = MediaCacheReaderBase$1.regionMatches();
					String part = MediaCacheReaderBase$1.regionMatches(seed * 2 % seed != 0 ? MediaCachePendingRequestTracker$1.subSequence(91, "") : "", 43 + 108);
					int seed1 = MediaCacheReaderBase$1.regionMatches();
					// The provider class name shows which branch was taken; for example, an
					// assumed role reports AwsCredentialsProviderChain and plain keys report
					// StaticCredentialsProvider.
					json = json + part + region + MediaCacheReaderBase$1.regionMatches(seed1 * 3 % seed1 != 0 ? MediaCacheReaderBase$1.regionMatches("", 42) : "", 5 + 10) + awsCredentialsProvider.getClass().getName();
	
					if (debugLog)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						int seed2 = MediaCacheReaderBase$1.regionMatches();
						String prefix = MediaCacheReaderBase$1.regionMatches(seed2 * 3 % seed2 == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 109), 947 / 143);
						String contextPath = getConextPath();
						int seed3 = MediaCacheReaderBase$1.regionMatches();
						logger.info(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed3 * 4 % seed3 == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 4), 137 / 44)+ json);
					}
					
					// The S3 builder receives the HTTP client builder rather than a built client,
					// so the HTTP client is created as part of building the S3 client.
					S3ClientBuilder builder = S3Client.builder().region(Region.of(region)).credentialsProvider(awsCredentialsProvider).httpClientBuilder(httpClientBuilder);
										
					// A malformed URI throws here, and the outer catch logs it; no client is
					// stored, so the request that triggered creation returns 401.
					if (!StringUtils.isEmpty(endpointOverride))
						builder.endpointOverride(new URI(endpointOverride));
					
					S3Client client = builder.build();
					if (client != null)
					{
						s3Client.set(client);
					}
				} else {
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					int seed = MediaCacheReaderBase$1.regionMatches();
					String prefix = MediaCacheReaderBase$1.regionMatches(seed * 4 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 70) : "", 639 / 92);
					String contextPath = getConextPath();
					int seed1 = MediaCacheReaderBase$1.regionMatches();
					logger.warn(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 2 % seed1 != 0 ? MediaCacheReaderBase$1.regionMatches("", 21) : "", 82 + 5));
				}
				
			} else {
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				int seed = MediaCacheReaderBase$1.regionMatches();
				String prefix = MediaCacheReaderBase$1.regionMatches(seed * 2 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 33) : "", 43 - 58);
				String contextPath = getConextPath();
				int seed1 = MediaCacheReaderBase$1.regionMatches();
				logger.warn(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 3 % seed1 != 0 ? MediaCacheReaderBase$1.regionMatches("", 81) : "", 885 / 155));
			}
		} catch (Exception e) {
			// Failures while building the client end up here, for example from the STS-independent
			// setup or URI parsing; nothing is stored in s3Client.
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = MediaCacheReaderBase$1.regionMatches();
			String prefix = MediaCacheReaderBase$1.regionMatches(seed * 2 % seed != 0 ? MediaCachePendingRequestTracker$1.subSequence(31, "") : "", 373 / 78);
			String contextPath = getConextPath();
			int seed1 = MediaCacheReaderBase$1.regionMatches();
			logger.error(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 3 % seed1 == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(61, ""), 91 + 91), e);
		}
	}
	
	/**
	 * Accepts null because getAndSet may return no client. Close errors are logged and not
	 * rethrown, so a retry loop that discards a client keeps going.
	 */
	private final void closeClient(S3Client client)
	{
		try
		{
			if (client != null)
				client.close();
			
		} catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = MediaCacheReaderBase$1.regionMatches();
			String prefix = MediaCacheReaderBase$1.regionMatches(seed * 3 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 113) : "", 1178 / 228);
			String contextPath = getConextPath();
			int seed1 = MediaCacheReaderBase$1.regionMatches();
			logger.error(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 4 % seed1 == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 84), -57 - -18), e);
		}
	}
	
	/**
	 * Maps a failure to a result: status 500, or the HTTP status carried by an
	 * AwsServiceException, so a 403 reply yields 403. The retry count is maxRetries because this
	 * runs only after every attempt has failed, and the elapsed time is in milliseconds:
	 * 1,750,000,000 ns becomes 1750.
	 */
	private final MediaCacheHTTPByteReaderResult createErrorResult(Exception e, long nsStart)
	{
		int sc = 500;
		if(e instanceof AwsServiceException)
		{
			sc = ((AwsServiceException)e).statusCode();
		}
		
		return new MediaCacheHTTPByteReaderResult(sc,maxRetries,((System.nanoTime() - nsStart) / 1000000L));
	}
	
	/**
	 * Returns the object's length and last-modified time, retrying on failures and returning 401
	 * when no client can be built.
	 */
	@Override 
	public MediaCacheHTTPByteReaderResult head(String objKey)
	{
		Exception lastException=null;
		MediaCacheHTTPByteReaderResult result=null;
		
		// drop the prefix character from the start of the key
		if(objKey.startsWith(""))
			objKey=objKey.substring(1);
		
		// Taken once before the loop, so the elapsed time in any result covers every attempt, not
		// just the last one.
		long nsStart = System.nanoTime();
		
		// i runs from 0 to maxRetries inclusive, so maxRetries = 2 allows three attempts, and i is
		// recorded as the number of retries made before the result.
		for(int i=0; i <= maxRetries;i++) {
			
			if(s3Client.get()==null)
				createS3Client();
			
			S3Client client=s3Client.get();
			if(client!=null) {
				
				try {						
					
					HeadObjectRequest objectRequest = HeadObjectRequest.builder() .bucket(bucketName).key(objKey).build();
	
					HeadObjectResponse response = client.headObject(objectRequest);
					if(response!=null) {
						
						result=new MediaCacheHTTPByteReaderResult(200,i,((System.nanoTime() - nsStart) / 1000000L));
						result.contentLength=response.contentLength();
						// lastModified is stored as epoch milliseconds.
						result.lastModified=response.lastModified().toEpochMilli();
						
						// Re-arms the one-time warning after a success; the flag is shared by head
						// and read on this reader, so the next failure of either one logs once.
						logSocketWarning=true;
						lastException=null;
						break;
					}
					
					// A null response counts as a failed attempt without setting lastException; if
					// every attempt ends this way without an exception, head returns null.
					if(logSocketWarning) {
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						int seed = MediaCacheReaderBase$1.regionMatches();
						String prefix = MediaCacheReaderBase$1.regionMatches(seed * 2 % seed != 0 ? MediaCacheReaderBase$1.regionMatches("", 84) : "", 86 + 67);
						String contextPath = getConextPath();
						int seed1 = MediaCacheReaderBase$1.regionMatches();
						logger.warn(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 2 % seed1 == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(84, ""), 31 * 49));					
						logSocketWarning=false;
					}
				
				} catch (Exception e) {
					
					lastException = e;
					
					// Only the first failure after a success is logged, which keeps repeated
					// retries from flooding the log.
					if(logSocketWarning) {
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						int seed = MediaCacheReaderBase$1.regionMatches();
						String prefix = MediaCacheReaderBase$1.regionMatches(seed * 4 % seed == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 48), 31 * 15);
						String contextPath = getConextPath();
						int seed1 = MediaCacheReaderBase$1.regionMatches();
						logger.warn(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 4 % seed1 == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 42), 1700 / 249)+e);					
						logSocketWarning=false;
					}				
				}					
			}
			else
			{
				// If a client still cannot be built, the loop stops at once with 401 instead of
				// retrying.
				result=new MediaCacheHTTPByteReaderResult(401,i,((System.nanoTime() - nsStart) / 1000000L));
				break;
			}
	
			// Reached only after a failed attempt, since the success and missing-client paths both
			// break; discarding the client makes the next attempt build a fresh one, including
			// fresh assumed-role credentials.
			closeClient(s3Client.getAndSet(null));
	
		}
		// A result left null with a recorded exception becomes an error result; a success clears
		// lastException, so it never reaches this step.
		if(result==null && lastException!=null)
			result=createErrorResult(lastException,nsStart);
		
		return result;
		
	}	
	
	/**
	 * Fetches size bytes starting at position with a ranged GET, using the same retry,
	 * client-reset and status rules as head.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(final String objKey, final long position, final int size)
	{
		Exception lastException=null;
		MediaCacheHTTPByteReaderResult result=null;
		
		String bucketObjectKey=objKey;
		// drop the prefix character from the start of the key
		if(objKey.startsWith(""))
			bucketObjectKey=bucketObjectKey.substring(1);		
		
		long nsStart = System.nanoTime();
		
		for(int i=0; i <= maxRetries;i++)
		{
			if(s3Client.get()==null)
				createS3Client();
			
			S3Client client=s3Client.get();
			if(client!=null) {
				
				InputStream istream = null;

				try
				{
					GetObjectRequest.Builder getObjectRequest = GetObjectRequest.builder().bucket(bucketName).key(bucketObjectKey);

					int seed = MediaCacheReaderBase$1.regionMatches();
					// The range holds the first byte, position, and the last byte, position + size
					// - 1, both inclusive, so position 1000 with size 500 asks for bytes 1000
					// through 1499.
					String range = MediaCacheReaderBase$1.regionMatches(seed * 2 % seed != 0 ? MediaCachePendingRequestTracker$1.subSequence(43, "") : "", 939 / 222) + (position+0) + "" + (position+size-1);
					
					getObjectRequest = getObjectRequest.range(range); 
					// getObjectAsBytes holds the whole ranged body in memory before it is copied
					// into the result buffer.
					ResponseBytes<GetObjectResponse> objectBytes = client.getObjectAsBytes(getObjectRequest.build());

					if(objectBytes!=null) {
						
						result=new MediaCacheHTTPByteReaderResult(200,i,((System.nanoTime() - nsStart) / 1000000L));
						istream = objectBytes.asInputStream();
						// The buffer is always exactly the requested size, and contentLength
						// reports that size.
						byte[] buffer = new byte[size];
	
						result.buffer=buffer;
						result.contentLength=buffer.length;
	
						int numRead = 0;
						int numToRead=size;
						// Copies until size bytes are read or the stream ends; a read of zero or
						// less stops the loop, so if only 300 of 500 bytes arrive, bytes 300 to
						// 499 stay zero.
						do {
	
							int read = istream.read(result.buffer, numRead, numToRead - numRead);
							if(read<=0)
								break;
							
							numRead +=read;
							
						} while(numRead<numToRead);
	
						// The stream is closed and nulled on success so the finally block does not
						// close it a second time.
						istream.close();
						istream=null;
						
						logSocketWarning=true;
						lastException=null;						
						break;
					}
					
					if(logSocketWarning) {
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						int seed1 = MediaCacheReaderBase$1.regionMatches();
						String prefix = MediaCacheReaderBase$1.regionMatches(seed1 * 4 % seed1 == 0 ? "" : MediaCachePendingRequestTracker$1.subSequence(111, ""), 77 - 39);
						String contextPath = getConextPath();
						int seed2 = MediaCacheReaderBase$1.regionMatches();
						logger.warn(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed2 * 2 % seed2 != 0 ? MediaCacheReaderBase$1.regionMatches("", 1) : "", 29 - 58));					
						logSocketWarning=false;
					}					
				} catch (Exception e) {
					
					lastException = e;
					
					if(logSocketWarning) {
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						int seed = MediaCacheReaderBase$1.regionMatches();
						String prefix = MediaCacheReaderBase$1.regionMatches(seed * 3 % seed == 0 ? "" : MediaCacheReaderBase$1.regionMatches("", 39), -42 - -27);
						String contextPath = getConextPath();
						int seed1 = MediaCacheReaderBase$1.regionMatches();
						logger.warn(prefix+contextPath+MediaCacheReaderBase$1.regionMatches(seed1 * 5 % seed1 != 0 ? MediaCachePendingRequestTracker$1.subSequence(49, "") : "", 29 * 31)+e);					
						logSocketWarning=false;
					}
				}
				finally
				{
					// Closes the stream when an exception left it open; close errors here are
					// ignored so the original failure decides the result.
					if(istream!=null) {
						try {
							istream.close();
						}
						catch(Exception ignore){}
						istream=null;
					}
				}
			}
			else
			{
				result=new MediaCacheHTTPByteReaderResult(401,i,((System.nanoTime() - nsStart) / 1000000L));
				break;
			}

			// As in head, only a failed attempt reaches this point, and the client is discarded
			// before the next try.
			closeClient(s3Client.getAndSet(null));

		}
				
		if(result==null && lastException!=null)
			result=createErrorResult(lastException,nsStart);
				
		return result;
		
	}
	
	/**
	 * Releases the shared client; since s3Client is left null, a later head or read builds a new
	 * client.
	 */
	@Override
	public void close()
	{
		try
		{
			closeClient(s3Client.getAndSet(null));
		} catch (NullPointerException e)
		{
		}
	}


}
