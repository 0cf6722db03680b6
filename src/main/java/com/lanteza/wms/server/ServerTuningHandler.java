/*
 * Works out and applies thread-pool, processor-count and media-cache sizes for a server, its
 * virtual hosts, host ports and the media cache. Suggested values come from the machine's cores
 * and heap, read once at construction from BootstrapSystemTuningInfo. Each suggestion scales an
 * effective core count and clamps it to a MIN/MAX pair, or picks a tier by heap size. Each tune*
 * method takes a configured string, compares it with a fixed marker string and uses the suggestion
 * on a match. Otherwise it parses the string as a number, keeping a default when parsing fails,
 * then writes the result into the target object.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";

	/**
	 * Upper and lower bounds for the server-level handler and transport pool sizes, applied after
	 * scaling the effective core count by 60 and 40.
	 */
	public static final int MAX_THREADS_HANDLER = 600;
	public static final int MAX_THREADS_TRANSPORT = 400;
	
	public static final int MIN_THREADS_HANDLER = 120;
	public static final int MIN_THREADS_TRANSPORT = 80;

	
	
	/**
	 * Each MAX/MIN pair below bounds one suggested count, so a tiny or huge machine still gets a
	 * usable value.
	 */
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;

	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;

	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;
	
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;

	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;
	
	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;
	
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;

	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;
	
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	
	/**
	 * Byte sizes are built by shifting a megabyte count left by 20 (multiplying by 1,048,576), so
	 * 1000L << 20 is 1,048,576,000 bytes; the L suffix keeps the shift in long range.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000L << 20;				// 1GB
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500L << 20;				// 500MB
	
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50L << 20;		// 50MB
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25L << 20;		// 25MB
	
	/**
	 * Pending write limits chosen by heap tier: a heap below MEDIUM_MEDIACACHE_MEMORY gets LOW, a
	 * heap below HIGH gets MEDIUM, and anything larger gets HIGH.
	 */
	public static final long LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE = 160L << 20;			// 160MB
	public static final long MEDIUM_MEDIACACHE_PENDINGWRITEREQUEST_SIZE = 500L << 20;			// 500MB
	public static final long HIGH_MEDIACACHE_PENDINGWRITEREQUEST_SIZE = 1000L << 20;			// 1GB

	public static final long LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE = 80L << 20;			// 80MB
	public static final long MEDIUM_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE = 250L << 20; 	// 250MB
	public static final long HIGH_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE = 500L << 20;		// 500MB

	/**
	 * Heap thresholds in bytes that pick the tier; they are compared with the heap size after it
	 * is also converted to bytes.
	 */
	public static final long LOW_MEDIACACHE_MEMORY = 1200L << 20;									// 1.2GB heap
	public static final long MEDIUM_MEDIACACHE_MEMORY = 4000L << 20;								// 4GB heap
	public static final long HIGH_MEDIACACHE_MEMORY = 8000L << 20;									// 8GB heap

	/**
	 * Divisor applied to the heap figure in megabytes to cap the effective core count, so a small
	 * heap limits parallelism even on a many-core host.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500;

	/**
	 * Set in the constructor and read by every suggestion method, so those methods need it to be
	 * non-null.
	 */
	BootstrapSystemTuningInfo systemTuningInfo = null;
	/**
	 * When true, each tune method logs the value it chose at info level.
	 */
	boolean debugEnabled = false;
	
	/**
	 * Reads a boolean server property, using the current flag as its default, and then forces the
	 * flag on whenever this class's logger has debug enabled.
	 */
	public void init(IServer server)
	{
		debugEnabled = server.getProperties().getPropertyBoolean(JSON.concat("", 6 - -36), debugEnabled);
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugEnabled = true;
	}
	
	/**
	 * Takes the smaller of the core count and heap/500 rounded, with a floor of 1. Example: 16
	 * cores with a 4096 MB heap gives round(8.192) = 8, so the result is 8. A 300 MB heap rounds
	 * to 1 whatever the core count.
	 */
	public int getEffectiveCoreCount()
	{
		int effectiveCores = (int) Math.min(systemTuningInfo.getCores(),Math.round((double)systemTuningInfo.getHeapMemory()/ESTIMATE_MEG_PER_CORE));
		if(effectiveCores<1)
			effectiveCores = 1;
		return effectiveCores;
	}
	
	/**
	 * Scales effective cores by 60 and clamps to [120, 600]; 8 effective cores give 480, while 1
	 * core gives 60, which is raised to 120.
	 */
	public int getSuggestedServerHandlerThreadCount()
	{
		int value = getEffectiveCoreCount() * 60;
		if(value>MAX_THREADS_HANDLER)
			value = MAX_THREADS_HANDLER;
		if(value<MIN_THREADS_HANDLER)
			value = MIN_THREADS_HANDLER;
		return value;
	}

	/**
	 * The virtual-host suggestion is a flat 0 rather than a value derived from cores.
	 */
	public int getSuggestedVHostHandlerThreadCount()
	{
		return 0;
	}

	/**
	 * Effective cores times 40, clamped to [80, 400]; for example 8 cores give 320.
	 */
	public int getSuggestedServerTransportThreadCount()
	{
		int value = getEffectiveCoreCount() * 40;
		if(value>MAX_THREADS_TRANSPORT)
			value = MAX_THREADS_TRANSPORT;
		if(value<MIN_THREADS_TRANSPORT)
			value = MIN_THREADS_TRANSPORT;
		return value;
	}

	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}
	
	/**
	 * One admin processor per effective core, clamped to [2, 4].
	 */
	public int getSuggestedHostPortAdminProcessorCount()
	{
		int value = getEffectiveCoreCount() * 1;
		if(value>MAX_HOSTPORT_ADMIN_PROCESSORS)
			value = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if(value<MIN_HOSTPORT_ADMIN_PROCESSORS)
			value = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return value;
	}

	/**
	 * Shifting left by 1 doubles the core count; 8 cores give 16, inside [4, 24], and 20 cores
	 * give 40, which is cut to 24.
	 */
	public int getSuggestedHostPortStreamingProcessorCount()
	{
		int value = getEffectiveCoreCount()<<1;
		if(value>MAX_HOSTPORT_STREAMING_PROCESSORS)
			value = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if(value<MIN_HOSTPORT_STREAMING_PROCESSORS)
			value = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return value;
	}

	public int getSuggestedIdleWorkerCount()
	{
		int value = getEffectiveCoreCount()<<1;
		if(value>MAX_IDLEWORKERS_WORKERS)
			value = MAX_IDLEWORKERS_WORKERS;
		if(value<MIN_IDLEWORKERS_WORKERS)
			value = MIN_IDLEWORKERS_WORKERS;
		return value;
	}

	/**
	 * Shifting left by 2 multiplies by four; 1 core gives 4, which is raised to the minimum of 6.
	 */
	public int getSuggestedNetConnectionProcessorCount()
	{
		int value = getEffectiveCoreCount()<<2;
		if(value>MAX_NETCONNECTION_PROCESSORS)
			value = MAX_NETCONNECTION_PROCESSORS;
		if(value<MIN_NETCONNECTION_PROCESSORS)
			value = MIN_NETCONNECTION_PROCESSORS;
		return value;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		int value = getEffectiveCoreCount()<<2;
		if(value>MAX_MEDIACASTERS_PROCESSORS)
			value = MAX_MEDIACASTERS_PROCESSORS;
		if(value<MIN_MEDIACASTERS_PROCESSORS)
			value = MIN_MEDIACASTERS_PROCESSORS;
		return value;
	}
	
	public int getSuggestedRTPIncomingCount()
	{
		int value = getEffectiveCoreCount()<<1;
		if(value>MAX_RTP_INCOMING_PROCESSORS)
			value = MAX_RTP_INCOMING_PROCESSORS;
		if(value<MIN_RTP_INCOMING_PROCESSORS)
			value = MIN_RTP_INCOMING_PROCESSORS;
		return value;
	}

	public int getSuggestedRTPOutgoingCount()
	{
		int value = getEffectiveCoreCount()<<1;
		if(value>MAX_RTP_OUTGOING_PROCESSORS)
			value = MAX_RTP_OUTGOING_PROCESSORS;
		if(value<MIN_RTP_OUTGOING_PROCESSORS)
			value = MIN_RTP_OUTGOING_PROCESSORS;
		return value;
	}

	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int value = getEffectiveCoreCount()<<1;
		if(value>MAX_MEDIACACHE_THREADS_WRITER)
			value = MAX_MEDIACACHE_THREADS_WRITER;
		if(value<MIN_MEDIACACHE_THREADS_WRITER)
			value = MIN_MEDIACACHE_THREADS_WRITER;
		return value;
	}

	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// A shift of 0 leaves the core count unchanged, so read-ahead threads equal the effective
		// cores, clamped to [2, 12].
		int value = getEffectiveCoreCount()<<0;
		if(value>MAX_MEDIACACHE_THREADS_READAHEAD)
			value = MAX_MEDIACACHE_THREADS_READAHEAD;
		if(value<MIN_MEDIACACHE_THREADS_READAHEAD)
			value = MIN_MEDIACACHE_THREADS_READAHEAD;
		return value;
	}
	
	/**
	 * The heap figure is shifted left by 20 so it can be compared in bytes with the tier
	 * thresholds. Example: a 6000 MB heap falls between the 4000 MB and 8000 MB thresholds, so the
	 * result is 500 MB.
	 */
	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		long heapMemory = systemTuningInfo.getHeapMemory() << 20;
		long value = 0;
		if(heapMemory<LOW_MEDIACACHE_MEMORY)
			value = LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		else if(heapMemory>=LOW_MEDIACACHE_MEMORY && heapMemory<MEDIUM_MEDIACACHE_MEMORY)
			value = LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		else if(heapMemory>=MEDIUM_MEDIACACHE_MEMORY && heapMemory<HIGH_MEDIACACHE_MEMORY)
			value = MEDIUM_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		else if(heapMemory>=HIGH_MEDIACACHE_MEMORY)
			value = HIGH_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		else if(value>MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			value = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		else if(value<MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			value = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		// Final floor so the result is never below the lowest tier.
		if(value<LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE)
			value = LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		return value;
	}

	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		// Same tiering as the write limit, using the read-ahead sizes; a 1000 MB heap is below the
		// low threshold and gets 80 MB.
		long heapMemory = systemTuningInfo.getHeapMemory() << 20;
		long value = 0;
		if(heapMemory<LOW_MEDIACACHE_MEMORY)
			value = LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		else if(heapMemory>=LOW_MEDIACACHE_MEMORY && heapMemory<MEDIUM_MEDIACACHE_MEMORY)
			value = LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		else if(heapMemory>=MEDIUM_MEDIACACHE_MEMORY && heapMemory<HIGH_MEDIACACHE_MEMORY)
			value = MEDIUM_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		else if(heapMemory>=HIGH_MEDIACACHE_MEMORY)
			value = HIGH_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		else if(value>HIGH_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE)
			value = HIGH_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		else if(value<LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE)
			value = LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		if(value<LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE)
			value = LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		return value;
	}

	/**
	 * Loads the system tuning info up front, so the suggestion getters are usable without calling
	 * init first.
	 */
	public ServerTuningHandler()
	{
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}

	public void tuneServerStart(IServer server)
	{
		
	}
	
	public void tuneServerStop(IServer server)
	{
		
	}
	
	public void tuneVHostStart(IVHost vhost)
	{
		
	}
	
	public void tuneVHostStop(IVHost vhost)
	{
		
	}

	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig)
	{
	}
	
	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig)
	{
	}
	
	/**
	 * Starts from the server's current pool sizes, so an unparseable setting leaves that pool
	 * unchanged.
	 */
	public void tuneServerThreadPools(IServer server, String sTransportThreadCount, String sHandlerThreadCount)
	{
		int transportCores = server.getCoreTransportPoolSize();
		int handlerCores = server.getCoreHandlerPoolSize();

		boolean autoTuned = false;
		// A match with the marker string selects the computed suggestion. A null argument never
		// matches, and the parse below throws on it, so the current size is kept.
		if(Base64.indexOf(5 - -7, "").equals(sTransportThreadCount))
		{
			transportCores = getSuggestedServerTransportThreadCount();
			autoTuned = true;
		}
		else
		{
			// Integer.parseInt throws NumberFormatException on non-numeric or null input; catching
			// it keeps the earlier value.
			try
			{
				transportCores = Integer.parseInt(sTransportThreadCount);		
			} catch(Exception e) {}
		}
		
		if(Base64.indexOf(108 + 22, "").equals(sHandlerThreadCount))
		{
			handlerCores = getSuggestedServerHandlerThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				handlerCores = Integer.parseInt(sHandlerThreadCount);		
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.concat("", 389 / 62) + handlerCores + JSON.concat("", 41 * 49) + transportCores);	

		// Both sizes are written back even when neither changed.
		server.setCoreTransportPoolSize(transportCores);
		server.setCoreHandlerPoolSize(handlerCores);
	}

	/**
	 * Same flow as the server version, but a marker match yields the virtual-host suggestions,
	 * which are 0.
	 */
	public void tuneVHostThreadPools(IVHost vhost, String sTransportThreadCount, String sHandlerThreadCount)
	{
		int transportCores = vhost.getCoreTransportPoolSize();
		int handlerCores = vhost.getCoreHandlerPoolSize();

		boolean autoTuned = false;
		if(Base64.indexOf(5 * 7, "").equals(sTransportThreadCount))
		{
			transportCores = getSuggestedVHostTransportThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				transportCores = Integer.parseInt(sTransportThreadCount);		
			} catch(Exception e) {}
		}
		
		if(JSON.concat("", -11 - 7).equals(sHandlerThreadCount))
		{
			handlerCores = getSuggestedVHostHandlerThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				handlerCores = Integer.parseInt(sHandlerThreadCount);		
			} catch(Exception e) {}
		}

		if(debugEnabled)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.indexOf(11 * 21, "") + vhost.getName() + Base64.indexOf(8 + 126, "") + handlerCores + JSON.concat("", 122 + 69) + transportCores);	

		vhost.setCoreTransportPoolSize(transportCores);
		vhost.setCoreHandlerPoolSize(handlerCores);		
	}

	/**
	 * The four RTP counts start at 4 each and are resolved independently. The incoming suggestion
	 * is used for both unicast and multicast incoming, and the outgoing one for both outgoing
	 * counts.
	 */
	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String sRTPPortCountUnicastIn, String sRTPPortCountUnicastOut, String sRTPPortCountMulticastIn, String sRTPPortCountMulticastOut)
	{
		int rtpPortCountUnicastIn = 4;
		int rtpPortCountUnicastOut = 4;
		
		int rtpPortCountMulticastIn = 4;
		int rtpPortCountMulticastOut = 4;
		
		boolean autoTuned = false;
		if(Base64.indexOf(48 + 81, "").equals(sRTPPortCountUnicastIn))
		{
			rtpPortCountUnicastIn = getSuggestedRTPIncomingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				rtpPortCountUnicastIn = Integer.parseInt(sRTPPortCountUnicastIn);		
			} catch(Exception e) {}
		}
		
		if(Base64.indexOf(-13 - 12, "").equals(sRTPPortCountMulticastIn))
		{
			rtpPortCountMulticastIn = getSuggestedRTPIncomingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				rtpPortCountMulticastIn = Integer.parseInt(sRTPPortCountMulticastIn);		
			} catch(Exception e) {}
		}
		
		if(JSON.concat("", 1335 / 205).equals(sRTPPortCountUnicastOut))
		{
			rtpPortCountUnicastOut = getSuggestedRTPOutgoingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				rtpPortCountUnicastOut = Integer.parseInt(sRTPPortCountUnicastOut);		
			} catch(Exception e) {}
		}
		
		if(JSON.concat("", 23 + 43).equals(sRTPPortCountMulticastOut))
		{
			rtpPortCountMulticastOut = getSuggestedRTPOutgoingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				rtpPortCountMulticastOut = Integer.parseInt(sRTPPortCountMulticastOut);		
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.indexOf(20 + 61, "") + vhost.getName() + JSON.concat("", 29 * 63) + rtpPortCountUnicastIn + "" + rtpPortCountUnicastOut + JSON.concat("", 222 / 64) + rtpPortCountMulticastIn + "" + rtpPortCountMulticastOut);	

		// The resolved counts are pushed to the virtual host's UDP transport manager in one place,
		// after all four strings are handled.
		UDPTransportManager utm = vhost.getUDPTransportManager();
		utm.setUnicastIncomingProcessorCount(rtpPortCountUnicastIn);
		utm.setUnicastOutgoingProcessorCount(rtpPortCountUnicastOut);
		utm.setMulticastIncomingProcessorCount(rtpPortCountMulticastIn);
		utm.setMulticastOutgoingProcessorCount(rtpPortCountMulticastOut);
	}

	/**
	 * Falls back to 32 media caster processors when the string neither matches the marker nor
	 * parses.
	 */
	public void tuneVHostMediaCasterProcessorCount(IVHost vhost,String sMediaCasterProcessorCount)
	{
		int mediaCasterProcessorCount = 32;
		boolean autoTuned = false;
		if(JSON.concat("", 64 + 92).equals(sMediaCasterProcessorCount))
		{
			mediaCasterProcessorCount = getSuggestedMediaCasterProcessorCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				mediaCasterProcessorCount = Integer.parseInt(sMediaCasterProcessorCount);		
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.indexOf(61 * 5, "") + vhost.getName() + Base64.indexOf(588 / 166, "") + mediaCasterProcessorCount);
		
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(mediaCasterProcessorCount);
	}
	
	/**
	 * Falls back to 4 when the string neither matches the marker nor parses as an integer.
	 */
	public void tuneVHostNetConnectionProcessorCount(IVHost vhost,String sNetConnectionProcessorCount)
	{
		int netConnectionProcessorCount = 4;
		boolean autoTuned = false;
		if(Base64.indexOf(3 * 49, "").equals(sNetConnectionProcessorCount))
		{
			netConnectionProcessorCount = getSuggestedNetConnectionProcessorCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				netConnectionProcessorCount = Integer.parseInt(sNetConnectionProcessorCount);		
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.concat("", -29 - 4) + vhost.getName() + Base64.indexOf(83 + 64, "") + netConnectionProcessorCount);
		
		vhost.setNetConnectionProcessorCount(netConnectionProcessorCount);		
	}
	
	/**
	 * Falls back to 4 idle workers when the string is not the marker and does not parse.
	 */
	public void tuneVHostIdleWorkerCount(IVHost vhost,String sIdleWorkerCount)
	{
		int idleWorkerCount = 4;
		boolean autoTuned = false;
		if(Base64.indexOf(42 + 9, "").equals(sIdleWorkerCount))
		{
			idleWorkerCount = getSuggestedIdleWorkerCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				idleWorkerCount = Integer.parseInt(sIdleWorkerCount);		
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.concat("", 72 + 16) + vhost.getName() + JSON.concat("", 22 - 60) + idleWorkerCount);
		
		vhost.setIdleWorkerCount(idleWorkerCount);			
	}
	
	/**
	 * The vhost argument is only used for logging, where a null vhost is tolerated; hostPort must
	 * be non-null.
	 */
	public void tuneVHostHostPortProcessorCount(IVHost vhost,HostPort hostPort,String sProcessorCount)
	{
		int processorCount = 4;
		boolean autoTuned = false;
		if(Base64.indexOf(51 * 37, "").equals(sProcessorCount))
		{
			// On a marker match, admin ports get the smaller admin range [2, 4] and other ports
			// the streaming range [4, 24].
			processorCount = hostPort.isAdmin() ? getSuggestedHostPortAdminProcessorCount() : getSuggestedHostPortStreamingProcessorCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				processorCount = Integer.parseInt(sProcessorCount);		
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.concat("", 21 * 63) + (vhost!=null ? "" + vhost.getName() + "" : "") + "" + hostPort.getAddressStr() + "" + hostPort.getPort() + JSON.concat("", 1021 / 146) + processorCount);
			
		hostPort.setProcessorCount(processorCount);
	}
	
	/**
	 * Converts a size string to bytes, stripping one trailing character for each matched suffix
	 * and applying binary multipliers of 1024, 1024², 1024³ or 1024⁴. Any exception, including a
	 * null input or a non-numeric remainder, makes it return 0.
	 */
	private final long parseSize(String sizeStr)
	{
		long ret = 0;
		try
		{
			String sizeStr2 = sizeStr.toLowerCase(Locale.ENGLISH);
			long multiplier = 1;
			// A first matching suffix is stripped without setting a multiplier, so the unit check
			// below runs on the shortened text.
			if(sizeStr2.endsWith(""))
			{
				sizeStr = sizeStr.substring(0, sizeStr.length()-1).trim();
				sizeStr2 = sizeStr.toLowerCase();
			}
			// The if/else chain applies at most one multiplier, so only one unit suffix is
			// honoured.
			if(sizeStr2.endsWith(""))
			{
				multiplier = 1024L;
				sizeStr = sizeStr.substring(0, sizeStr.length()-1).trim();
			}
			else if(sizeStr2.endsWith(""))
			{
				multiplier = 1024L*1024L;
				sizeStr = sizeStr.substring(0, sizeStr.length()-1).trim();
			}
			else if(sizeStr2.endsWith(""))
			{
				multiplier = 1024L*1024L*1024L;
				sizeStr = sizeStr.substring(0, sizeStr.length()-1).trim();
			}
			else if(sizeStr2.endsWith(""))
			{
				multiplier = 1024L*1024L*1024L*1024L;
				sizeStr = sizeStr.substring(0, sizeStr.length()-1).trim();
			}
			
			// The multiplication is unchecked, so a large value with the largest multiplier can
			// overflow a long.
			ret = Long.parseLong(sizeStr);
			ret *= multiplier;
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * The default is 500 MB, used only when the string matches neither path.
	 */
	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig config,String sMaxPendingWriterRequestSize)
	{
		long suggestedMaxPendingWriterRequestSize = 500L*1024*1024;
		boolean autoTuned = false;
		if(JSON.concat("", 108 - 84).equals(sMaxPendingWriterRequestSize))
		{
			suggestedMaxPendingWriterRequestSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			autoTuned = true;
		}
		else
		{
			try
			{
				// parseSize catches its own exceptions and returns 0, so a malformed size string
				// sets the limit to 0 rather than keeping the 500 MB default.
				suggestedMaxPendingWriterRequestSize = parseSize(sMaxPendingWriterRequestSize);
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.indexOf(812 / 177, "") + (suggestedMaxPendingWriterRequestSize));
		}	
		
		config.setMaxPendingWriteRequestSize(suggestedMaxPendingWriterRequestSize);
	}

	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig config,String sMaxPendingReadAheadRequestSize)
	{
		// 25*1024*1024 is 26,214,400, which fits in int arithmetic before being widened to long.
		long suggestedMaxPendingReadAheadRequestSize = 25*1024*1024;
		boolean autoTuned = false;
		if(Base64.indexOf(-12 - -1, "").equals(sMaxPendingReadAheadRequestSize))
		{
			suggestedMaxPendingReadAheadRequestSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			autoTuned = true;
		}
		else
		{
			try
			{
				// As with the write limit, an unparseable string yields 0 from parseSize.
				suggestedMaxPendingReadAheadRequestSize = parseSize(sMaxPendingReadAheadRequestSize);
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.concat("", 454 / 145) + (suggestedMaxPendingReadAheadRequestSize));
		}	
		
		config.setMaxPendingReadAheadRequestSize(suggestedMaxPendingReadAheadRequestSize);
	}

	/**
	 * Writer pool size defaults to 4 when the string is not the marker and is not an integer.
	 */
	public void tuneMediaCacheThreadsWriter(MediaCacheConfig config,String sWriterCount)
	{
		int writerCount = 4;
		boolean autoTuned = false;
		if(Base64.indexOf(-39 - -31, "").equals(sWriterCount))
		{
			writerCount = getSuggestedMediaCacheThreadsWriterCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				writerCount = Integer.parseInt(sWriterCount);
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.indexOf(20 - 26, "") + (writerCount));
		}	
		
		config.setCacheWriterPoolSize(writerCount);
	}

	/**
	 * Read-ahead pool size defaults to 4 when the string is neither the marker nor an integer.
	 */
	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig config,String sReadAheadCount)
	{
		int readAheadCount = 4;
		boolean autoTuned = false;
		if(JSON.concat("", 25 * 23).equals(sReadAheadCount))
		{
			readAheadCount = getSuggestedMediaCacheThreadsReadAheadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				readAheadCount = Integer.parseInt(sReadAheadCount);
			} catch(Exception e) {}
		}
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.indexOf(-7 - 35, "") + (readAheadCount));
		}	
		
		config.setCacheReadAheadPoolSize(readAheadCount);
	}
	
	/**
	 * Exposes the same instance the suggestion methods read, so callers can see the cores and heap
	 * figures behind a choice.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}

}
