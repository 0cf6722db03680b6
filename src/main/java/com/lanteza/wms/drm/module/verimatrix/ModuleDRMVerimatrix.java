/*
 * Encrypts Apple HLS (cupertino) chunks with AES-128 keys from a Verimatrix key server. On each
 * chunk callback, the stream is mapped to a resource and the chunk index to a key position. The
 * key for that position is taken from the pre-fetch runner, and the key for the next rotation is
 * requested ahead of time. A pinger thread calls ping every pingInterval. ping refreshes the
 * availability flags, which are shared under lock, and then trims the runner's key cache.
 * onAppStart must run before any chunk callback, since it creates the mapper and the runner.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;

/**
 * DRM module for Verimatrix key servers: Apple HLS (cupertino) chunks are encrypted with AES-128
 * keys fetched from the Verimatrix key server. Streams are mapped to Verimatrix resources by a
 * stream-to-resource mapper (by default a map file); the key of each key position is fetched once
 * and cached by the pre-fetch runner. A pinger thread checks which key servers answer.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	/**
	 * Every property name starts with this prefix, for example "verimatrixCupertinoKeyServerPort".
	 */
	private static final String PROPERTY_PREFIX = "verimatrix";

	protected IApplicationInstance appInstance = null;

	protected boolean debugLog = false;
	protected boolean cupertinoEnabled = true;

	/**
	 * While a host stays null, pingServer reports that server as unavailable without any network
	 * call.
	 */
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 80;
	protected int cupertinoRequestTimeout = 5000;
	protected boolean cupertinoKeyServerSecure = false;

	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 80;
	protected int smoothRequestTimeout = 5000;
	protected boolean smoothKeyServerSecure = false;

	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 80;
	protected int mpegdashRequestTimeout = 5000;
	protected boolean mpegdashKeyServerSecure = false;

	/**
	 * Both values are in milliseconds: pingTimeout goes to each server check, and pingInterval
	 * goes to the pinger.
	 */
	protected int pingTimeout = 2000;
	protected int pingInterval = 4000;

	/**
	 * Guards the three availability flags. ping writes them on the pinger's thread, and
	 * isServerAvailable reads them from other threads.
	 */
	protected Object lock = new Object();
	protected boolean cupertinoServerAvailable = false;
	protected boolean smoothServerAvailable = false;
	protected boolean mpegdashServerAvailable = false;

	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	protected VerimatrixPreFetchRunner preFetchRunner = null;
	protected VerimatrixPinger pinger = null;

	/**
	 * The module cannot be constructed unless the licence checks on MediaStreamBase.sinfo pass. A
	 * failed check, and any exception raised while checking, both end in LicensingException.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String ent = (String)MediaStreamBase.sinfo.get("");
			BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
			String decryptedString = RTMPRequestAdapter.fS(b.toByteArray(),ent);
			if(decryptedString.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(-49 - -19, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(decryptedString.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(17 - -17, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception ex)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * The order matters: the mapper is configured before use, and the runner exists before ping
	 * trims it. The first ping also runs on this thread, so the flags are set before the pinger
	 * takes over.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		WMSProperties props = appInstance.getProperties();

		debugLog = props.getPropertyBoolean(PROPERTY_PREFIX + "DebugLog", debugLog);
		// VerimatrixUtils.debugLog is static, so the setting of the last application started
		// applies to all of them.
		VerimatrixUtils.debugLog = debugLog;
		cupertinoEnabled = props.getPropertyBoolean(PROPERTY_PREFIX + "CupertinoEnabled", cupertinoEnabled);

		cupertinoKeyServerIpAddress = props.getPropertyStr(PROPERTY_PREFIX + "CupertinoKeyServerIpAddress", cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(PROPERTY_PREFIX + "CupertinoKeyServerPort", cupertinoKeyServerPort);
		cupertinoRequestTimeout = props.getPropertyInt(PROPERTY_PREFIX + "CupertinoRequestTimeout", cupertinoRequestTimeout);
		cupertinoKeyServerSecure = props.getPropertyBoolean(PROPERTY_PREFIX + "CupertinoKeyServerSecure", cupertinoKeyServerSecure);

		smoothKeyServerIpAddress = props.getPropertyStr(PROPERTY_PREFIX + "SmoothKeyServerIpAddress", smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(PROPERTY_PREFIX + "SmoothKeyServerPort", smoothKeyServerPort);
		smoothRequestTimeout = props.getPropertyInt(PROPERTY_PREFIX + "SmoothRequestTimeout", smoothRequestTimeout);
		smoothKeyServerSecure = props.getPropertyBoolean(PROPERTY_PREFIX + "SmoothKeyServerSecure", smoothKeyServerSecure);

		mpegdashKeyServerIpAddress = props.getPropertyStr(PROPERTY_PREFIX + "MPEGDashKeyServerIpAddress", mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort = props.getPropertyInt(PROPERTY_PREFIX + "MPEGDashKeyServerPort", mpegdashKeyServerPort);
		mpegdashRequestTimeout = props.getPropertyInt(PROPERTY_PREFIX + "MPEGDashRequestTimeout", mpegdashRequestTimeout);
		mpegdashKeyServerSecure = props.getPropertyBoolean(PROPERTY_PREFIX + "MPEGDashKeyServerSecure", mpegdashKeyServerSecure);

		pingTimeout = props.getPropertyInt(PROPERTY_PREFIX + "PingTimeout", pingTimeout);
		pingInterval = props.getPropertyInt(PROPERTY_PREFIX + "PingInterval", pingInterval);

		// If the class named here cannot be loaded or instantiated, the error is logged and the
		// default mapper is used instead.
		String mapperClass = props.getPropertyStr(PROPERTY_PREFIX + "StreamToResourceMapperClass", null);
		if (mapperClass != null)
		{
			try
			{
				streamToResourceMapper = (IVerimatrixStreamToResourceMapper)Class.forName(mapperClass).newInstance();
			}
			catch (Exception e)
			{
				getLogger().error("ModuleDRMVerimatrix.onAppStart[" + appInstance.getContextStr() + "]: stream to resource mapper: " + mapperClass + ": ", e);
			}
		}
		if (streamToResourceMapper == null)
			streamToResourceMapper = new VerimatrixStreamToResourceMapper();

		// Default path example: with vhost home "/srv" and application "live", the path is
		// "/srv/conf/live/verimatrixstreammap.txt".
		String mapPath = props.getPropertyStr(PROPERTY_PREFIX + "StreamMapFile", appInstance.getVHost().getHomePath() + "/conf/" + appInstance.getApplication().getName() + "/verimatrixstreammap.txt");
		streamToResourceMapper.setMapPath(mapPath);
		streamToResourceMapper.setDelimiter(props.getPropertyStr(PROPERTY_PREFIX + "StreamMapDelimiter", "="));
		// init is called only after the path and the delimiter have been set.
		streamToResourceMapper.init(appInstance);

		preFetchRunner = new VerimatrixPreFetchRunner();
		preFetchRunner.init(appInstance.getVHost().getHandlerThreadPool(), this);

		ping();

		pinger = new VerimatrixPinger();
		pinger.setModule(this);
		pinger.setInterval(pingInterval);
		pinger.setDaemon(true);
		pinger.start();
	}

	/**
	 * Only the pinger is dropped here. The runner is deactivated but kept, and the mapper is not
	 * touched.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (pinger != null)
			pinger.doStop();
		pinger = null;

		if (preFetchRunner != null)
			preFetchRunner.deactivate();
	}

	/**
	 * Checks which of the configured key servers answer (any HTTP answer counts), and trims the
	 * keys not used for a while.
	 */
	public void ping()
	{
		// The three servers are checked one after another outside the lock, so readers never wait
		// on network calls.
		boolean cupertino = pingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, cupertinoKeyServerSecure);
		boolean smooth = pingServer(smoothKeyServerIpAddress, smoothKeyServerPort, smoothKeyServerSecure);
		boolean mpegdash = pingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, mpegdashKeyServerSecure);

		synchronized(lock)
		{
			// Only changes in cupertino availability are logged, and only with debug logging on.
			if (debugLog && cupertino != cupertinoServerAvailable)
				getLogger().info("ModuleDRMVerimatrix.ping: cupertino key server " + cupertinoKeyServerIpAddress + ":" + cupertinoKeyServerPort + " available: " + cupertino);
			cupertinoServerAvailable = cupertino;
			smoothServerAvailable = smooth;
			mpegdashServerAvailable = mpegdash;
		}

		// Because the pinger calls ping, the key cache is trimmed once per ping interval.
		if (preFetchRunner != null)
			preFetchRunner.trim();
	}

	private final boolean pingServer(String host, int port, boolean secure)
	{
		if (host == null)
			return false;
		VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(host, port, pingTimeout, secure);
		// A server counts as available when any response with a code above 0 comes back.
		return response != null && response.getCode() > 0;
	}

	/**
	 * Any type other than smooth or cupertino reads the MPEG-DASH flag.
	 */
	public boolean isServerAvailable(int resourceType)
	{
		synchronized(lock)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				return smoothServerAvailable;
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				return cupertinoServerAvailable;
			return mpegdashServerAvailable;
		}
	}

	/**
	 * The key position of a chunk: positions change every keyRotateInterval chunks and wrap after
	 * positionCount; the key ids of the resource, when given, carry the positions.
	 */
	protected long getKeyPosition(VerimatrixResourceToStream resource, long chunkIndex)
	{
		// Example: with keyRotateInterval 10, positionCount 4 and chunkIndex 57, the index is
		// (57/10)%4 = 1. If either setting is 0 or below, the index stays 0.
		int index = 0;
		if (resource.keyRotateInterval > 0 && resource.positionCount > 0)
			index = (int)((chunkIndex / resource.keyRotateInterval) % resource.positionCount);

		// When the resource lists fewer positions than the index, the index itself is used as the
		// position.
		if (index < resource.positions.size())
			return resource.positions.get(index).longValue();
		return index;
	}

	/**
	 * Sets the AES-128 key and key URL of a cupertino chunk of the stream; false when the stream is
	 * not mapped or the key cannot be had.
	 */
	protected boolean applyCupertinoKey(String streamName, CupertinoEncInfo encInfo, long chunkIndex)
	{
		VerimatrixResourceToStream resource = streamToResourceMapper.streamToResource(streamName);
		if (resource == null)
		{
			if (debugLog)
				getLogger().info("ModuleDRMVerimatrix.applyCupertinoKey[" + appInstance.getContextStr() + "/" + streamName + "]: stream not mapped");
			return false;
		}

		long position = getKeyPosition(resource, chunkIndex);
		// An unavailable key yields null, and then encInfo is left unchanged.
		VerimatrixResource key = preFetchRunner.getKey(resource.b, position, streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		if (key == null)
		{
			getLogger().warn("ModuleDRMVerimatrix.applyCupertinoKey[" + appInstance.getContextStr() + "/" + streamName + "]: no key for position " + position);
			return false;
		}

		// When keys rotate, the key for the chunk keyRotateInterval ahead is requested now. In the
		// example above, chunk 67 maps to index (67/10)%4 = 2.
		if (resource.keyRotateInterval > 0)
			preFetchRunner.preFetchKey(resource.b, getKeyPosition(resource, chunkIndex + resource.keyRotateInterval), streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

		// encInfo is only written here, so every false return leaves it as it came in.
		encInfo.setEncMethod(CupertinoEncInfo.METHOD_AES_128);
		encInfo.setEncKeyBytes(key.key);
		encInfo.setEncUrl(key.location);
		return true;
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String streamName, CupertinoEncInfo encInfo, long contentOffset, int chunkIndex)
	{
		if (!cupertinoEnabled)
			return;
		// contentOffset: the id of the chunk, below 0 before the first chunk
		applyCupertinoKey(streamName, encInfo, contentOffset < 0 ? 0 : contentOffset);
	}

	/**
	 * A session without a stream name gets no key. As with live chunks, a negative contentOffset
	 * is treated as 0.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex fileIndex, CupertinoEncInfo encInfo, long contentOffset, int bandwidth)
	{
		if (!cupertinoEnabled)
			return;

		String streamName = httpCupertinoSession.getStreamName();
		if (streamName == null)
			return;
		applyCupertinoKey(streamName, encInfo, contentOffset < 0 ? 0 : contentOffset);
	}
}
