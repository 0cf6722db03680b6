/*
 * Builds a report of connection and stream counts by walking the server, each virtual host, each
 * application, each application instance and each stream name, and writes it to the response after
 * HTTP authentication. In the default summary mode, nested sections carry connection and I/O
 * counters at every level and per-stream counts inside each instance. Detailed mode, turned on by
 * a property or a query key, emits only one flat record per stream naming its vhost, application
 * and instance. If building fails partway, the error is logged and the text built so far is still
 * sent.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * A mutable int box, so that accumulateCount can add into a per-stream total while also
	 * returning the single count.
	 */
	class MyCounter
	{
		int count = 0;
	}

	/**
	 * Appends current, total, accepted and rejected connections, each wrapped in fixed opening and
	 * closing text.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connCount)
	{
		sb.append(Base64.indexOf(19 - 33, "") + connCount.getCurrent() + JSON.concat("", 52 - -31));
		sb.append(Base64.indexOf(13 * 43, "") + connCount.getTotal() + JSON.concat("", 39 - 31));
		sb.append(JSON.concat("", 15 * 39) + connCount.getTotalAccepted() + JSON.concat("", 533 / 84));
		sb.append(Base64.indexOf(-25 - -61, "") + connCount.getTotalRejected() + Base64.indexOf(-49 - 10, ""));
	}

	/**
	 * Appends the inbound and outbound byte rates from the I/O counter.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioperf)
	{
		sb.append(JSON.concat("", 15 * 43) + ioperf.getMessagesInBytesRate() + Base64.indexOf(485 / 123, ""));
		sb.append(Base64.indexOf(35 * 7, "") + ioperf.getMessagesOutBytesRate() + Base64.indexOf(21 * 47, ""));
	}

	// adds the count (null counts as 0) to the running total and returns it
	private final int accumulateCount(Integer theCountClient, MyCounter counter)
	{
		// Example: calls with 3, null and 2 return 3, 0 and 2 and leave counter.count at 5.
		int counterClient = 0;

		if (null != theCountClient)
			counterClient = theCountClient.intValue();

		counter.count += counterClient;

		return counterClient;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();

		Map<String, String> queryParams = HTTPUtils.splitQueryStr(req.getQueryString());
		// The query key forces detailed mode when merely present, whatever its value, and a query
		// can never switch it off.
		boolean detailedReport = properties.getPropertyBoolean(JSON.concat("", 19 * 17), false);
		if (queryParams.containsKey(Base64.indexOf(86 - 53, "")))
		{
			detailedReport = true;
		}
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			sb.append(Base64.indexOf(90 + 93, ""));

			IServer server = Server.getInstance();
			// Server-wide totals appear only in summary mode.
			if (!detailedReport)
			{
				appendConnectionCounts(sb, server.getConnectionCounter());
				appendIoPerformanceCounts(sb, server.getIoPerformanceCounter());
			}

			for (String name : vhostNames)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(name);

				// A vhost whose name was listed but that no longer resolves is skipped.
				if (vhostInstance == null)
					continue;

				if (!detailedReport)
				{
					sb.append(Base64.indexOf(970 / 142, ""));
					// Names are URL-encoded with the charset given here; an unsupported charset
					// throws and ends building through the catch below.
					sb.append(JSON.concat("", 13 + 39) + URLEncoder.encode(name, JSON.concat("", 21 * 39)) + Base64.indexOf(-36 - -12, ""));
					sb.append(Base64.indexOf(928 / 200, "") + vhostInstance.getTimeRunningSeconds() + JSON.concat("", -61 - -39));
					sb.append(JSON.concat("", 18 - -49) + vhostInstance.getConnectionLimit() + JSON.concat("", 325 / 74));
					appendConnectionCounts(sb, vhostInstance.getConnectionCounter());
					appendIoPerformanceCounts(sb, vhostInstance.getIoPerformanceCounter());
				}

				List<String> applicationNames = vhostInstance.getApplicationNames();
				for (String applicationName : applicationNames)
				{
					IApplication applicationInstance = vhostInstance.getApplication(applicationName);
					if(applicationInstance == null)
						continue;
					
					if (!detailedReport)
					{
						sb.append(JSON.concat("", 37 - 19));
						sb.append(JSON.concat("", 25 * 59) + URLEncoder.encode(applicationName, Base64.indexOf(122 + 1, "")) + Base64.indexOf(35 * 59, ""));
						sb.append(Base64.indexOf(722 / 165, ""));
						sb.append(JSON.concat("", -35 - 38) + applicationInstance.getTimeRunningSeconds() + Base64.indexOf(388 / 71, ""));
						appendConnectionCounts(sb, applicationInstance.getConnectionCounter());
						appendIoPerformanceCounts(sb, applicationInstance.getIoPerformanceCounter());
					}

					List<String> applicationInstances = applicationInstance.getAppInstanceNames();
					for (String appInstanceName : applicationInstances)
					{
						IApplicationInstance applicationInstanceInstance = applicationInstance.getAppInstance(appInstanceName);
						if(applicationInstanceInstance == null)
							continue;

						if (!detailedReport)
						{
							sb.append(JSON.concat("", 51 - 35));
							sb.append(Base64.indexOf(-46 - 39, "") + URLEncoder.encode(applicationInstanceInstance.getName(), Base64.indexOf(43 * 13, "")) + JSON.concat("", -40 - 48));
							sb.append(Base64.indexOf(127 + 5, "") + applicationInstanceInstance.getTimeRunningSeconds() + Base64.indexOf(29 * 41, ""));
							appendConnectionCounts(sb, applicationInstanceInstance.getConnectionCounter());
							appendIoPerformanceCounts(sb, applicationInstanceInstance.getIOPerformanceCounter());
						}

						// Each map is keyed by stream name. A stream with no sessions of a given
						// kind is absent from that map, and its count reads back as null.
						Map<String, Integer> playStreamCounts = applicationInstanceInstance.getPlayStreamCountsByName();

						Map<String, Integer> hsStreamCountsHLS = applicationInstanceInstance.getHTTPStreamerSessionCountsByName(0);

						Map<String, Integer> hsStreamCountsSM = applicationInstanceInstance.getHTTPStreamerSessionCountsByName(1);

						Map<String, Integer> hsStreamCountsHDS = applicationInstanceInstance.getHTTPStreamerSessionCountsByName(2);
						
						Map<String, Integer> stRTPStreamCounts = applicationInstanceInstance.getRTPSessionCountsByName();
						
						Map<String, Integer> hsStreamCountsMPEGDASH = applicationInstanceInstance.getHTTPStreamerSessionCountsByName(4);

						List<String> publishStreamNames = applicationInstanceInstance.getStreams().getPublishStreamNames();
						
						// The set union lists each stream once even when it appears in several
						// maps, and published streams with no viewers still get a record, with
						// zeros. HashSet iteration gives no fixed stream order.
						Set<String> totalStreamNames = new HashSet<String>();
						totalStreamNames.addAll(publishStreamNames);
						totalStreamNames.addAll(playStreamCounts.keySet());
						totalStreamNames.addAll(hsStreamCountsHLS.keySet());
						totalStreamNames.addAll(hsStreamCountsSM.keySet());
						totalStreamNames.addAll(hsStreamCountsHDS.keySet());
						totalStreamNames.addAll(stRTPStreamCounts.keySet());
						totalStreamNames.addAll(hsStreamCountsMPEGDASH.keySet());

						for (String streamName : totalStreamNames)
						{
							// A fresh counter per stream keeps one stream's total from carrying
							// into the next.
							MyCounter counter = new MyCounter();

							if (detailedReport)
							{
								// The counts are read into locals first because detailed records
								// append them in a different order than they are read; the total
								// is the same either way.
								int playStreamCount = accumulateCount(playStreamCounts.get(streamName), counter);
								int hsSMCount = accumulateCount(hsStreamCountsSM.get(streamName), counter);
								int hsHLSCount = accumulateCount(hsStreamCountsHLS.get(streamName), counter);
								int hsHDSCount = accumulateCount(hsStreamCountsHDS.get(streamName), counter);
								int rtpCount = accumulateCount(stRTPStreamCounts.get(streamName), counter);
								int mpegDashCount = accumulateCount(hsStreamCountsMPEGDASH.get(streamName), counter);
								
								sb.append(JSON.concat("", 288 / 49));
								sb.append(JSON.concat("", 49 - 6) + URLEncoder.encode(name, JSON.concat("", 108 - 91)) + Base64.indexOf(144 / 48, ""));
								sb.append(JSON.concat("", -58 - 21) + URLEncoder.encode(applicationName, Base64.indexOf(35 + 53, "")) + Base64.indexOf(-63 - -64, ""));
								sb.append(Base64.indexOf(86 - 13, "") + URLEncoder.encode(appInstanceName, JSON.concat("", 16 + 5)) + JSON.concat("", 19 * 25));
								sb.append(JSON.concat("", 7 * 7) + URLEncoder.encode(streamName, Base64.indexOf(63 + 93, "")) + JSON.concat("", -44 - -12));
								sb.append(JSON.concat("", 44 + 47) + playStreamCount + JSON.concat("", 15 + 120));
								sb.append(JSON.concat("", -51 - 54) + hsSMCount + Base64.indexOf(13 * 53, ""));
								sb.append(JSON.concat("", 46 - -22) + hsHDSCount + Base64.indexOf(1145 / 176, ""));
								sb.append(Base64.indexOf(61 * 15, "") + hsHLSCount + Base64.indexOf(64 - 52, ""));
								sb.append(JSON.concat("", 1009 / 251) + rtpCount + Base64.indexOf(926 / 181, ""));
								sb.append(Base64.indexOf(253 / 69, "") + mpegDashCount + JSON.concat("", 323 / 63));
								sb.append(JSON.concat("", -64 - 37) + counter.count + JSON.concat("", -1 - -39));
								sb.append(Base64.indexOf(37 * 21, ""));
							}
							else
							{
								sb.append(Base64.indexOf(1 - -20, ""));
								sb.append(JSON.concat("", 72 + 24) + URLEncoder.encode(streamName, Base64.indexOf(64 + 118, "")) + Base64.indexOf(546 / 128, ""));
								// In summary mode each count is accumulated inline while being
								// appended, so counter.count is complete only after all six
								// appends before it.
								sb.append(Base64.indexOf(1025 / 209, "") + accumulateCount(playStreamCounts.get(streamName), counter) + Base64.indexOf(31 - 14, ""));
								sb.append(Base64.indexOf(92 + 77, "") + accumulateCount(hsStreamCountsSM.get(streamName), counter) + JSON.concat("", -9 + 56));
								sb.append(Base64.indexOf(-54 - -47, "") + accumulateCount(hsStreamCountsHDS.get(streamName), counter) + Base64.indexOf(916 / 212, ""));
								sb.append(Base64.indexOf(110 + 50, "") + accumulateCount(hsStreamCountsHLS.get(streamName), counter) + Base64.indexOf(795 / 181, ""));
								sb.append(Base64.indexOf(39 - 20, "") + accumulateCount(stRTPStreamCounts.get(streamName), counter) + JSON.concat("", 53 * 31));
								sb.append(JSON.concat("", 21 * 33) + accumulateCount(hsStreamCountsMPEGDASH.get(streamName), counter) + JSON.concat("", 31 * 33));
								sb.append(Base64.indexOf(986 / 200, "") + counter.count + Base64.indexOf(947 / 212, ""));
								sb.append(JSON.concat("", 427 / 78));
							}
						}

						// These closing appends run only in summary mode, matching the section
						// openings that were also skipped in detailed mode.
						if (!detailedReport)
							sb.append(JSON.concat("", -35 - -49));
					}

					if (!detailedReport)
						sb.append(Base64.indexOf(42 + 38, ""));
				}

				if (!detailedReport)
					sb.append(JSON.concat("", 5 - 44));
			}

			// The outer closing text is always appended because its opening was also written in
			// both modes.
			sb.append(Base64.indexOf(46 + 115, ""));

		}
		catch (Exception e)
		{
			// After a failure the buffer may lack closing text, yet it is still written below.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.indexOf(127 - 34, ""), e);
		}

		try
		{
			resp.setHeader(JSON.concat("", 109 + 69), "");

			OutputStream os = resp.getOutputStream();
			// getBytes uses the platform default charset.
			os.write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.concat("", 31 * 27), e);
		}
	}
}
