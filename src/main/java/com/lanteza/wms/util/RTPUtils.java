/*
 * Rewrites and parses session descriptions, starts and stops RTP pull sessions, writes codec
 * configuration packets into media streams, and loads depacketizer definitions from an XML config
 * file. startRTPPull registers a new session, describes and creates the stream, then sets up and
 * plays each track. It registers an idle handler last, and stopRTPPull unregisters that handler
 * before shutting the session down. decodeStreamInfo walks a description line by line, filling a
 * new RTPStream with session-level info and a series of RTPTrack objects, and applies defaults and
 * codec setup once all tracks are added. Many methods catch and log their own exceptions, so
 * failures show up as unchanged input, -1 defaults or null results instead of thrown errors.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.SRTPKeyContext;
import com.lanteza.wms.rtp.model.SRTPMasterKey;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps no state of its own; every method works on its arguments and the objects reached through
 * them.
 */
public class RTPUtils
{
	/*
	 * Rewrite the SDP for the given destination: drop unwanted lines, set the
	 * destination port on media lines and add a connection line after each one.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdpInputBuffer)
	{
		// The input is returned as is when it is null or when any step throws, for example on a
		// null destination.
		String sdpOutputBuffer = sdpInputBuffer;
		try
		{
			if (sdpInputBuffer != null)
			{
				// Lines are split on a fixed separator and rebuilt one by one into sb; lines that
				// are blank after trimming are dropped entirely.
				String sdpBuffers[] = sdpInputBuffer.split(JSON.concat("", -45 - 6));
				StringBuffer sb = new StringBuffer();

				// In stream mode the single stream port stands in for the video port, so every
				// non-audio media line gets it.
				int videoPort = (destination.isStream()) ? destination.getStreamPort() : destination.getVideoPort();
				int audioPort = destination.getAudioPort();
				boolean isMultiCast = destination.isMulticast();

				// cLine holds a connection line built from a media line until it is written right
				// after that line; it is then reset, so each one is emitted once.
				String cLine = null;

				for (int i = 0; i < sdpBuffers.length; i++)
				{
					String line = sdpBuffers[i].trim();
					if (line.length() > 0)
					{
						boolean keep = true;
						// Lines with this prefix are left out of the output; every other non-blank
						// line is kept.
						if (line.startsWith(JSON.concat("", 926 / 173)))
						{
							keep = false;
						}
						else if (line.startsWith(JSON.concat("", 13 * 15)))
						{
							// A media line counts as audio only when it also starts with this
							// longer prefix; all others use the video or stream port.
							boolean isAudio = line.startsWith(JSON.concat("", -14 - -55));
							int port = (isAudio) ? audioPort : videoPort;
							// When the marker is found, the three characters starting at portPos
							// are replaced by the chosen port with a space on each side; with port
							// 5004 the line becomes its head + " 5004 " + the text after those
							// three characters. Without the marker the line stays unchanged but
							// still gets a connection line.
							int portPos = line.indexOf(JSON.concat("", 70 + 122));
							if (portPos >= 0)
							{
								line = line.substring(0, portPos) + " " + port + " " + line.substring(portPos + 3);
							}

							if (isAudio)
							{
								// Audio media lines take the audio host and all others the video
								// host; the TTL is appended only for multicast destinations.
								cLine = JSON.concat("", 457 / 108) + destination.getHostType()+" "+destination.getAudioHost()+(isMultiCast ? (""+destination.getTTL()):"");
							}
							else
							{
								cLine = JSON.concat("", 118 / 33) + destination.getHostType()+" "+destination.getVideoHost()+(isMultiCast ? (""+destination.getTTL()):"");
							}
						}

						if (keep)
						{
							// Each kept line gets a line terminator, and a pending connection line
							// follows at once, so it lands directly under its media line.
							sb.append(line + JSON.concat("", 11 * 39));

							if (cLine != null)
							{
								sb.append(cLine + JSON.concat("", 17 + 4));
								cLine = null;
							}
						}
					}
				}
				sdpOutputBuffer = sb.toString();
			}
		}
		catch (Exception e)
		{
		    // The error is logged and the method falls through to return the unmodified input.
		    WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(41 * 43, ""), e);
		}

		return sdpOutputBuffer;
	}

	/*
	 * Parse a range header into start and end times, -1 where not given
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		// Both slots start at -1. Callers see that for a null header, a header with the wrong
		// prefix, or a value that fails to parse.
		double range[] = new double[2];
		range[0] = -1;
		range[1] = -1;
		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(Base64.indexOf(36 - 61, "")))
			{
				// Drops the first four characters of the header, then splits the rest into a start
				// part and an end part.
				String value = rangeHeader.substring(4).trim();

				int delimiter = value.indexOf("");
				String start = value;
				String end = null;
				// An end part that is empty after trimming counts as absent, which leaves range[1]
				// at -1.
				if (delimiter >= 0)
				{
					end = value.substring(delimiter + 1).trim();
					start = value.substring(0, delimiter).trim();
					if (end.length() <= 0)
						end = null;
				}

				// A start beginning with this prefix leaves both values at -1, even when an end is
				// present.
				if (!start.startsWith(JSON.concat("", -66 - -40)))
				{
					try
					{
						// Parse errors are swallowed field by field, so a bad start still lets a
						// valid end be read.
						range[0] = Double.parseDouble(start);
					}
					catch (Exception e)
					{
					}
					if (end != null)
					{
						try
						{
							range[1] = Double.parseDouble(end);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
			    // A header without the expected prefix is logged as a warning and yields [-1, -1].
			    WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.concat("", 35 * 59) + rangeHeader);
			}
		}
		return range;
	}

	/*
	 * Manually stop the RTPPull
	 */
	public static void stopRTPPull(RTPPushPublishSession pushPublishSession)
	{
		try
		{
    		// A null pushPublishSession throws here and is logged by the catch below. A session
    		// with no RTPSession or no application instance is left untouched.
    		RTPSession rtpSession = pushPublishSession.getRTPSession();
    		if (rtpSession != null)
    		{
    			IApplicationInstance appInstance = rtpSession.getAppInstance();
    			if (appInstance != null)
    			{
    				IVHost vhost = appInstance.getVHost();

        			RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
    	    		if (idleHandler != null)
    	    		{
    	    			// The idle handler is removed before the session is shut down, undoing the
    	    			// registration that startRTPPull performs as its last step.
    	    			vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
    	    		}

                    if (rtpSession != null)
                    {
                     	RTPContext rtpContext = vhost.getRTPContext();
            			// Shutdown goes through the vhost's RTP context, the same context whose
            			// session list startRTPPull added this session to.
            			rtpContext.shutdownRTPSession(rtpSession);
                    }
    			}
    		}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.indexOf(3 + 49, ""), e);
		}
	}


	/**
	 * Delegates with no separate video port (-1). In stream mode basePort becomes the stream port;
	 * otherwise it becomes the audio port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isRTPStream, String host, int basePort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isRTPStream, host, basePort, -1, isRTPWrapped);
	}

	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isRTPStream, String host, int basePort)
	{
		// Same as the overload above, with RTP wrapping switched on.
		return startRTPPull(appInstance, streamName, isRTPStream, host, basePort, -1, true);
	}

	/**
	 * Audio and video ports are given separately and wrapping is on. If isRTPStream is true, only
	 * audioPort is used, as the stream port, and videoPort is ignored.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isRTPStream, String host, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isRTPStream, host, audioPort, videoPort, true);
	}

	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isRTPStream, String host, int basePort, int videoPort, boolean isRTPWrapped)
	{
		// Builds a destination holding either one stream port or an audio/video port pair, then
		// hands it to the destination-based overload.
		RTPDestination destination = new RTPDestination();
		destination.setHost(host);
		if (isRTPStream)
		{
			destination.setStreamPort(basePort);
		}
		else
		{
			destination.setAudioPort(basePort);
			destination.setVideoPort(videoPort);
		}
		destination.setRTPWrapped(isRTPWrapped);
		return startRTPPull(appInstance, streamName, destination);
	}

	/*
	 * Start an RTP Pull session
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination destination)
	{
	  RTPPushPublishSession pushPublishSession = null;

	  // describeType is 1 for a single combined stream and -1 for separate audio and video tracks;
	  // it is passed to describe below.
	  int basePort = destination.getStreamPort();
	  int audioPort = destination.getAudioPort();
	  int videoPort = destination.getVideoPort();
	  String host = destination.getHost();
	  String audioHost = destination.getAudioHost();
	  String videoHost = destination.getVideoHost();
	  int describeType = (destination.isStream()) ? 1 : -1;
	  boolean isRTPWrapped = destination.isRTPWrapped();
	  boolean isMultiCast = destination.isMulticast();
	  int ttl = destination.getTTL();

		// Fills gaps among the three hosts. host falls back to the video host and then the audio
		// host, and each missing media host then takes host. For example, host null, videoHost A
		// and audioHost null give host A and audioHost A.
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;
		if (audioHost == null)
			audioHost = host;
		if (videoHost == null)
			videoHost = host;

    String sdpData = null;
		RTPSession rtpSession = null;

		try
		{
		    IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
		  	// The session is added to the shared session list before any setup. It therefore stays
		  	// registered, and is still returned inside the push session, even if a later step
		  	// throws.
		  	String rtpSessionId = rtpSessions.getNextSessionId();
		  	rtpSession = new RTPSession(rtpSessionId);
		  	rtpSessions.addSession(rtpSession);

	        // The stream description joins the application name, the instance name and the stream
	        // name.
	        String streamDesc = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;


			RTPStream stream = new RTPStream(rtpContext, streamDesc);
			stream.setRTSP(true);
			stream.setMode(1);
			stream.setOutHost(host);
			rtpSession.addRTSPStream(stream);
			rtpSession.setAppInstance(appInstance);
			stream.setAppName(appInstance.getApplication().getName());
			stream.setAppInstanceName(appInstance.getName());


			// Splits a stream extension off the name; the stream is then named by the remaining
			// base part.
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.indexOf(45 * 41, ""));
			streamName = parts[0];
			String streamExt = parts[1];
			stream.setStreamName(streamName);
			stream.setStreamNameLogging(streamName);
			stream.setStreamExt(streamExt);
			stream.setCheckSSRC(false);
			stream.setCheckIpAddr(true);

		    // Session creation is announced before the stream is described or created.
		    rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus status = new RTPRequestStatus();
			rtpSession.setDescribe(true);
			// describe returns the SDP that is later stored in the push session. A missing stream
			// is created, and all track setup is skipped if creation also fails.
			sdpData = stream.describe(rtpSession, describeType, status);
			if (!stream.streamExists())
				stream.createStream(status, appInstance);

			if (stream.streamExists())
			{
				RTPTrack streamTrack = stream.getStreamTrack();
				// The transport prefix depends on whether the stream has one combined track and on
				// multicast; each track's port range is appended to it.
				String transportPrefix = ((streamTrack != null) ? (JSON.concat("", 592 / 104)) : Base64.indexOf(23 * 61, ""))+"" + (isMultiCast ? (Base64.indexOf(-66 - -48, "")):(Base64.indexOf(424 / 64, "")))+"";

				if (streamTrack != null)
				{
					// A combined stream track uses basePort for RTP and basePort + 1 for RTCP, for
					// example 10000 and 10001. RTCP is switched off only here, and only when the
					// data is not RTP-wrapped.
					streamTrack.setup(status, transportPrefix + Base64.indexOf(429 / 117, "") + basePort + "" + (basePort + 1));
					streamTrack.setRTPWrapped(isRTPWrapped);
					if (!isRTPWrapped)
					{
						streamTrack.setRTCP(false);
					}
					if (isMultiCast)
					{
						streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Without a combined track, video and audio are set up separately on their own
					// port pairs (port and port + 1). For multicast, each uses its own host as
					// output host.
					RTPTrack videoTrack = stream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(status, transportPrefix + (JSON.concat("", 17 * 21)) + videoPort + "" + (videoPort + 1));
						videoTrack.setRTPWrapped(isRTPWrapped);
						if (isMultiCast)
						{
							videoTrack.setOutHost(videoHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}
					RTPTrack audioTrack = stream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(status, transportPrefix + (JSON.concat("", -51 - 26)) + audioPort + "" + (audioPort + 1));
						audioTrack.setRTPWrapped(isRTPWrapped);
						if (isMultiCast)
						{
							audioTrack.setOutHost(audioHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Every track is played before the stream itself, and the metadata packet is
				// requested afterwards.
				Iterator<String> trackNames = stream.getTrackNames().iterator();
				while (trackNames.hasNext())
				{
					RTPTrack track = stream.getTrack(trackNames.next());
					track.play(status, false);
				}

				stream.play(status);
				stream.getMetadataPacket();

				// The idle handler is registered last, so a session whose setup threw earlier is
				// never handed to the idle workers; stopRTPPull unregisters it again.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);

			}

		}
		catch (Exception e)
		{
		    // The failure is only logged; the partly built session is still wrapped and returned
		    // below.
		    WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.indexOf(57 * 3, ""), e);
		}

		// Null is returned only when setup failed before the RTPSession object was created.
		if (rtpSession != null)
		{
			pushPublishSession = new RTPPushPublishSession();
			pushPublishSession.setRTPSession(rtpSession);
			pushPublishSession.setSDPData(sdpData);
		}

		return pushPublishSession;
	}

	/**
	 * Wraps data in a small header and sends it as one audio or video packet at timeCode. Audio
	 * gets two header bytes, the first holding videoFrameType in the high nibble and 0xF in the
	 * low nibble. Video gets five header bytes, the first being 0x10 ORed with videoFrameType, so
	 * 7 gives 0x17.
	 */
	public static void writeCodecConfig(RTPTrack track, int videoFrameType, long timeCode, byte[] data)
	{
		try
		{
			byte[] rtmpData = null;

			if (track.isAudio())
			{
				rtmpData = new byte[2];
				rtmpData[0] = (byte)((videoFrameType << 4) | 0x0F);
				rtmpData[1] = 0;
			}
			else
			{
				rtmpData = new byte[5];
				// videoFrameType is ORed in without a mask, so only values 0 to 15 keep the high
				// nibble at 1.
				rtmpData[0] = (byte)(0x10 | videoFrameType);
				rtmpData[1] = 0;
				rtmpData[2] = 0;
				rtmpData[3] = 0;
				rtmpData[4] = 0;
			}

			// packetSize must equal the header bytes plus the payload bytes appended below; a
			// 40-byte video config gives 5 + 40 = 45.
			int packetSize = data.length + rtmpData.length;

			// Nothing is written when the track has no media stream. A null data array throws
			// earlier and is caught and logged.
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream == null)
				return;

			if (track.isAudio())
			{
				// All three overloads follow the same order: time code, size, start of packet,
				// header bytes, then payload bytes.
				stream.setAudioTC(timeCode, true);
				stream.setAudioSize(packetSize);
				stream.startAudioPacket();
				stream.addAudioData(rtmpData, 0, rtmpData.length);
				stream.addAudioData(data, 0, data.length);
			}
			else
			{
				stream.setVideoTC(timeCode, true);
				stream.setVideoSize(packetSize);
				stream.startVideoPacket();
				stream.addVideoData(rtmpData, 0, rtmpData.length);
				stream.addVideoData(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.concat("", 75 + 73), e);
		}
	}

	/**
	 * Takes the header bytes from the track. Audio uses the fixed byte 0xAF; video uses 0x10 ORed
	 * with the track's codec id, or with 7 when the track reports -1.
	 */
	public static void writeCodecConfig(RTPTrack track, long timeCode, byte[] data)
	{
		try
		{
			byte[] rtmpData = null;

			if (track.isAudio())
			{
				rtmpData = new byte[2];
				rtmpData[0] = (byte)0xAF;
				rtmpData[1] = 0;
			}
			else
			{
				int videoCodecId = track.getVideoCodecId();
				if (videoCodecId == -1)
					videoCodecId = 7;
				rtmpData = new byte[5];
				// Masking keeps the codec id in the low nibble, so the high nibble stays 1; id 7
				// gives 0x17.
				rtmpData[0] = (byte)(0x10 | (videoCodecId & 0x0f));
				rtmpData[1] = 0;
				rtmpData[2] = 0;
				rtmpData[3] = 0;
				rtmpData[4] = 0;
			}

			int packetSize = data.length + rtmpData.length;

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream == null)
				return;

			if (track.isAudio())
			{
				stream.setAudioTC(timeCode, true);
				stream.setAudioSize(packetSize);
				stream.startAudioPacket();
				stream.addAudioData(rtmpData, 0, rtmpData.length);
				stream.addAudioData(data, 0, data.length);
			}
			else
			{
				stream.setVideoTC(timeCode, true);
				stream.setVideoSize(packetSize);
				stream.startVideoPacket();
				stream.addVideoData(rtmpData, 0, rtmpData.length);
				stream.addVideoData(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.indexOf(11 * 53, ""), e);
		}
	}

	/**
	 * Same result as the first overload, with the frame type passed last.
	 */
	public static void writeCodecConfig(RTPTrack track, long timeCode, byte[] data, int videoFrameType)
	{
		try
		{
			byte[] rtmpData = null;

			if (track.isAudio())
			{
				rtmpData = new byte[2];
				rtmpData[0] = (byte)((videoFrameType << 4) | 0x0F);
				rtmpData[1] = 0;
			}
			else
			{
				rtmpData = new byte[5];
				rtmpData[0] = (byte)(0x10 | videoFrameType);
				rtmpData[1] = 0;
				rtmpData[2] = 0;
				rtmpData[3] = 0;
				rtmpData[4] = 0;
			}

			int packetSize = data.length + rtmpData.length;

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream == null)
				return;

			if (track.isAudio())
			{
				stream.setAudioTC(timeCode, true);
				stream.setAudioSize(packetSize);
				stream.startAudioPacket();
				stream.addAudioData(rtmpData, 0, rtmpData.length);
				stream.addAudioData(data, 0, data.length);
			}
			else
			{
				stream.setVideoTC(timeCode, true);
				stream.setVideoSize(packetSize);
				stream.startVideoPacket();
				stream.addVideoData(rtmpData, 0, rtmpData.length);
				stream.addVideoData(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.concat("", 47 * 63), e);
		}
	}

	/*
	 * Config File Handling
	 */
	private static void loadDePacketizers(RTPContext context, Element root)
	{
		// Turns each item under root into an RTPDePacketizerItem and registers it in the context's
		// depacketizer list. Any exception stops processing of the remaining items and is logged.
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Three expressions are compiled once. One selects the items from root; the other two
			// select property nodes and user-data nodes relative to each item.
			String xpathStr = Base64.indexOf(1129 / 199, "");
			XPathExpression xpathItems = xpath.compile(xpathStr);
			XPathExpression xpathProperty = xpath.compile(JSON.concat("", 794 / 127));
			XPathExpression xpathUserData = xpath.compile(JSON.concat("", 9 * 31));

			NodeList allItemNodes = (NodeList) xpathItems.evaluate(root, XPathConstants.NODESET);
			// A null node set is logged together with the expression text, and nothing is loaded.
			if (allItemNodes == null)
			{
			    WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(97 + 66, "") + xpathStr + Base64.indexOf(23 * 21, ""));
				return;
			}
			for (int itemNodeCount = 0; itemNodeCount < allItemNodes.getLength(); ++itemNodeCount)
			{

				Element itemNode = (Element) allItemNodes.item(itemNodeCount);

				Node nameNode = XMLUtils.getNodeByTagName(itemNode, Base64.indexOf(127 - 70, ""));
				Node classNameNode = XMLUtils.getNodeByTagName(itemNode, JSON.concat("", 118 - 98));
				Node descriptionNode = XMLUtils.getNodeByTagName(itemNode, Base64.indexOf(55 * 17, ""));

				RTPDePacketizerList depacketizerList = context.getDePacketizerList();

				// Items that lack either the name or the class name are skipped; the description
				// is optional.
				if (nameNode == null || classNameNode == null)
					continue;

				String sourceType = XMLUtils.getNodeValue(nameNode);
				String className = XMLUtils.getNodeValue(classNameNode);
				String description = null;
				if (descriptionNode != null)
					description = XMLUtils.getNodeValue(descriptionNode);

				// A name already in the list gets a counter appended, trying 1, 2 and so on until
				// a name is free. With x and x1 taken, the new item becomes x2.
				boolean isDuplicate = depacketizerList.exists(sourceType);
				if (isDuplicate)
				{
					int copy = 1;
					for (;;)
					{
						String newSourceType = (sourceType + "") + copy + "";
						if (!depacketizerList.exists(newSourceType))
						{
							sourceType = newSourceType;
							break;
						}
						copy++;
					}
				}

				RTPDePacketizerItem depacketizerItem = new RTPDePacketizerItem(sourceType, className);
				if (description != null)
					depacketizerItem.setDescription(description);
				WMSProperties depacketizerProperties = depacketizerItem.getProperties();

				// User-data nodes are loaded first and property nodes second, both into the same
				// properties object.
				NodeList userDataNodes = (NodeList) xpathUserData.evaluate(itemNode, XPathConstants.NODESET);
				if (userDataNodes != null)
					XMLUtils.loadConfigProperies(userDataNodes, depacketizerProperties);
				NodeList propertyNodes = (NodeList) xpathProperty.evaluate(itemNode, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, depacketizerProperties);

				// The instance is stored on the item even when it is null, but only items with a
				// created instance are put into the list.
				IRTPDePacketizer depacketizerInstance = RTPDePacketizerFactory.createInstance(context, depacketizerItem);
				depacketizerItem.setInstance(depacketizerInstance);
				if (depacketizerInstance == null)
					continue;

				depacketizerList.put(sourceType, depacketizerItem);

				// Debug output goes through the MediaWriterUtils logger, not this class's logger.
				if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
				{
				    WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(depacketizerItem.toString());
				}
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(14 + 23, ""), e);
		}
	}

	/**
	 * Parses the XML config and loads its depacketizers into context. Returns true once the
	 * document parsed and loading ran, even if items inside loadDePacketizers were skipped or
	 * failed there.
	 */
	public static boolean loadConfigFile(RTPContext context, String configFilePath)
	{
		boolean result = false;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities in config files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			// Paths with this prefix are read as a classpath resource relative to VHost, with a
			// leading portion of the path cut off first. Any other path is handed to the parser as
			// is.
			if (configFilePath.startsWith(Base64.indexOf(59 - 50, "")))
			{
				doc = builder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.indexOf(36 - -5, "").length())));
			}
			else
			{
				doc = builder.parse(configFilePath);
			}

			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{

				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);

				loadDePacketizers(context, root);

				result = true;
			}
		}
		catch (FileNotFoundException fnf)
		{
			//ignore
		}
		catch (Exception e)
		{
		    // A missing file returns false and logs nothing; any other failure is logged with the
		    // path and also returns false.
		    WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("", 324 / 54) + configFilePath + Base64.indexOf(852 / 204, ""), e);
		}

		return result;
	}

	/**
	 * Delegates with no application instance, so the stream's properties are not initialized.
	 */
	public static RTPStream decodeStreamInfo(RTPContext context, String streamName, String sdpBuffer)
	{
		return decodeStreamInfo(null, context, streamName, sdpBuffer);
	}

	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext context, String streamName, String sdpBuffer)
	{
		// Delegates with no stream context.
		return decodeStreamInfo(appInstance, null, context, streamName, sdpBuffer);
	}

	/**
	 * Builds an RTPStream from a session description. Lines before the first track-opening line
	 * fill stream-level info. Each track-opening line closes the current track and starts a new
	 * one, and later lines apply to that new track. Numbers that fail to parse are ignored,
	 * leaving defaults in place.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext context, String streamName, String sdpBuffer)
	{
		RTPStream rtpStream = new RTPStream(context, streamName);
		// The stream context can only be attached when an application instance is given, and it is
		// set before initProperties runs.
		if (appInstance != null)
		{
			if (rtpStreamContext != null)
			{
				rtpStream.setRTPStreamContext(rtpStreamContext);
			}

			rtpStream.initProperties(appInstance);
		}

		// The logger is kept only when debug is on, so the check done for each line reduces to a
		// null test.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack currentTrack = null;
		String currentTrackData = "";
		int streamTtl = -1;
		// Line endings are normalized, turning one fixed sequence and lone carriage returns into
		// newlines, before the text is split.
		String sdpBuffers[] = sdpBuffer.replace(JSON.concat("", 17 * 63), "\n").replace("\r", "\n").split("\n");
		for (int i = 0; i < sdpBuffers.length; i++)
		{
			String line = sdpBuffers[i].trim();
			if (logger != null)
				logger.debug(JSON.concat("", 59 * 21) + line);

			// A track-opening line finishes the previous track. That track gets the lines
			// collected since its own opening line, a placeholder id is replaced by a video or
			// audio id, and the track is added to the stream.
			if (line.startsWith(JSON.concat("", 87 + 68)))
			{
				if (currentTrack != null)
				{
					currentTrack.setAnnounceData(currentTrackData);
					if (currentTrack.getTrackId().equals(JSON.concat("", 744 / 121)))
					{
						if (currentTrack.isVideo())
							currentTrack.setTrackId(JSON.concat("", 126 - 35));
						if (currentTrack.isAudio())
							currentTrack.setTrackId(JSON.concat("", -17 - -64));
					}
					rtpStream.addTrack(currentTrack);
					// Resetting here makes each later track's announce data start with its own
					// opening line. The first track also keeps any session-level lines before it,
					// since nothing clears the buffer until a track exists.
					currentTrackData = "";
				}

				currentTrack = new RTPTrack(JSON.concat("", 39 - 49));
				currentTrack.setStream(rtpStream);

				// A session-level TTL reaches only the tracks opened after the connection line
				// that set it.
				if (streamTtl > 0)
				{
					currentTrack.setRTPTTL(streamTtl);
					currentTrack.setRTCPTTL(streamTtl);
				}

				// The fields after the line's first two characters hold the media type, the port,
				// and at index 3 the map type.
				String[] mediaParts = line.substring(2).split(JSON.concat("", 19 * 7));
				String mediaType = mediaParts[0].trim().toLowerCase();

				// The media type picks track type 8 or 9. A third type only switches RTCP off and
				// leaves the track type as constructed.
				if (mediaType.startsWith(JSON.concat("", 45 * 39)))
				{
					currentTrack.setTrackType(8);
				}
				else if (mediaType.startsWith(JSON.concat("", 102 - 58)))
				{
					currentTrack.setTrackType(9);
				}
				else if (mediaType.startsWith(Base64.indexOf(79 - 68, "")))
				{
					currentTrack.setRTCP(false);
				}

				if (mediaParts.length > 1)
				{
					try
					{
						String portStr = mediaParts[1];
						String[] portParts = portStr.split("");
						int port = Integer.parseInt(portParts[0]);
						if (context.isUDPPortDebugLog())
						{
						    WMSLoggerFactory.getLogger(RTPUtils.class).info(Base64.indexOf(438 / 122, "") + currentTrack.getTrackId() + "" + Base64.indexOf(45 * 33, "") + (JSON.concat("", 39 + 112)) + port + "" + portParts[0] + "" + portStr + "" + line);
						}

						// A positive port sets the RTP in port to the port and the RTCP in port to
						// port + 1, for example 5004 and 5005.
						if (port > 0)
						{
							currentTrack.setRTPInPortNum(port);
							currentTrack.setRTCPInPortNum(port + 1);
						}
					}
					catch (Exception e)
					{
					}
				}
				if (mediaParts.length > 3)
				{
					int mMapType = -1;
					try
					{
						mMapType = Integer.parseInt(mediaParts[3].trim());
					}
					catch (Exception e)
					{
					}
					// Only a non-negative map type is stored.
					if (mMapType >= 0)
					{
						currentTrack.setMMapType(mMapType);
					}
				}

			}
			else if (line.startsWith(Base64.indexOf(4 - -24, "")))
			{
				String audioTransLang = null;

				int pos = line.indexOf("");
				if (pos >= 0)
				{
					audioTransLang = line.substring(pos + 1).trim();
				}
				if (audioTransLang != null)
				{
					// The language is set on the stream, not on the current track.
					rtpStream.setMPEGTSAudioLanguage(audioTransLang);
				}
			}
			else if (line.startsWith(JSON.concat("", -12 - -25)))
			{
				int audioBitrate = -1;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					try
					{
						audioBitrate = Integer.parseInt(line.substring(pos + 1).trim());
					}
					catch (Exception e)
					{
					}
				}
				// Only positive bitrates are stored; a missing or bad value leaves the stream's
				// setting alone.
				if (audioBitrate > 0)
				{
					rtpStream.setMPEGTSAudioBitrate(audioBitrate);
				}
			}
			else if (line.startsWith(JSON.concat("", -61 - -20)))
			{
				int bitrate = -1;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(line.substring(pos + 1).trim());
					}
					catch (Exception e)
					{
					}
				}
				if (bitrate > 0)
				{
					rtpStream.setMPEGTSVideoBitrate(bitrate);
				}
			}

			else if (line.startsWith(JSON.concat("", 1 + 76)) || line.startsWith(JSON.concat("", 573 / 103)) || line.startsWith(Base64.indexOf(602 / 146, "")))
			{
				int pid = -1;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String pidStr = line.substring(pos + 1).trim();
					int radix = 10;
					// A two-character prefix switches parsing to base 16 and is stripped first.
					if (pidStr.startsWith(JSON.concat("", -65 - 51)))
					{
						radix = 16;
						pidStr = pidStr.substring(2);
					}
					try
					{
						pid = Integer.parseInt(pidStr, radix);
					}
					catch (Exception e)
					{
					}
				}

				// One shared parse serves three prefixes. The line's prefix then decides whether
				// the value becomes the video PID, the audio PID or the program id.
				if (pid >= 0)
				{
					if (line.startsWith(Base64.indexOf(1045 / 158, "")))
					{
						rtpStream.setMPEGTSVideoPID(pid);
					}
					else if (line.startsWith(Base64.indexOf(46 - 61, "")))
					{
						rtpStream.setMPEGTSAudioPID(pid);
					}
					else if (line.startsWith(JSON.concat("", 21 - 15)))
					{
						rtpStream.setMPEGTSProgramID(pid);
					}
				}

			}

			else if (line.startsWith(Base64.indexOf(78 - 14, "")))
			{
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					// The direction is 1 or 2 depending on the prefix of the lowercased value, and
					// it is applied only while a track is open.
					String bindDirectionStr = line.substring(pos + 1).toLowerCase(Locale.ENGLISH);
					int bindDirection = -1;
					if (bindDirectionStr.startsWith(JSON.concat("", 30 + 119)))
					{
						bindDirection = 1;
					}
					else if (bindDirectionStr.startsWith(Base64.indexOf(-37 - -30, "")))
					{
						bindDirection = 2;
					}
					if (currentTrack != null && bindDirection > 0)
					{
						currentTrack.setUDPBindDirection(bindDirection);
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 114 + 83)))
			{
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					int pos2 = line.indexOf(" ", pos);
					if (pos2 >= 0)
					{
						String host = line.substring(pos + 1, pos2);
						String portStr = line.substring(pos2 + 1);
						String[] portParts = portStr.split("");
						int port = -1, port2 = -1;
						// Ports are read only when exactly two parts exist, and both must be
						// positive to set the track's RTP and RTCP out ports. The host is set on
						// the stream even when no track is open.
						if (portParts.length == 2)
						{
							try
							{
								port = Integer.parseInt(portParts[0]);
								port2 = Integer.parseInt(portParts[1]);
							}
							catch (Exception e)
							{
							}
						}

						if (host != null)
						{
							rtpStream.setOutHost(host);
						}
						if (currentTrack != null && port > 0 && port2 > 0)
						{
							currentTrack.setRTPOutPortNum(port);
							currentTrack.setRTCPOutPortNum(port2);
						}
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 1164 / 198)))
			{
				if (currentTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						line = line.substring(pos + 1);
					}
					// The first space-separated token is the map type, which is set even when it
					// fails to parse (-1). The last token holds up to three fields.
					String rtpInfoParts[] = line.split(" ");
					if (rtpInfoParts.length > 0)
					{
						int rtpMapType = -1;
						try
						{
							rtpMapType = Integer.parseInt(rtpInfoParts[0].trim());
						}
						catch (Exception e)
						{
						}
						currentTrack.setRTPMapType(rtpMapType);
					}

					if (rtpInfoParts.length > 1)
					{
						String rtpInfo = rtpInfoParts[rtpInfoParts.length - 1].trim();
						String[] rtpInfoData = rtpInfo.split(JSON.concat("", 1338 / 199));
						if (rtpInfoData.length > 0)
						{
							// Field 0 becomes the sample type and is also kept as track info;
							// sample types with a certain prefix switch RTCP off.
							currentTrack.addTrackInfo(JSON.concat("", 59 - 30), rtpInfoData[0]);
							currentTrack.setSampleType(rtpInfoData[0]);

							if (rtpInfoData[0].startsWith(JSON.concat("", 59 * 37)))
								currentTrack.setRTCP(false);

						}

						// Field 1 is the timescale. Field 2, read for audio tracks only, is the
						// channel count.
						if (rtpInfoData.length > 1)
						{
							currentTrack.addTrackInfo(Base64.indexOf(126 + 118, ""), rtpInfoData[1]);
							try
							{
								currentTrack.setTimescale(Integer.parseInt(rtpInfoData[1]));
							}
							catch (Exception e)
							{
							}
						}

						if (currentTrack.isAudio())
						{
							if (rtpInfoData.length > 2)
							{
								currentTrack.addTrackInfo(JSON.concat("", -66 + 106), rtpInfoData[2]);
								try
								{
									currentTrack.setChannelCount(Integer.parseInt(rtpInfoData[2]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.indexOf(45 * 49, "")))
			{
				if (currentTrack != null)
				{
					int pos = line.indexOf(" ");
					if (pos >= 0)
					{
						// The text after the first space is split into parameters. Each parameter
						// with a separator yields a trimmed, lowercased key and a trimmed value.
						String fmtpInfo = line.substring(pos + 1).trim();
						String[] fmtpParts = fmtpInfo.split(Base64.indexOf(53 * 9, ""));
						for (int j = 0; j < fmtpParts.length; j++)
						{
							String fmtpInfoPart = fmtpParts[j].trim();
							if (fmtpInfoPart.length() == 0)
								continue;
							pos = fmtpInfoPart.indexOf("");
							if (pos >= 0)
							{
								currentTrack.addTrackInfo(fmtpInfoPart.substring(0, pos).trim().toLowerCase(), fmtpInfoPart.substring(pos + 1).trim());
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.indexOf(90 + 22, "")))
			{
				if (currentTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						// Overrides the track id. Because the close step only renames a
						// still-placeholder id, an id set here survives.
						currentTrack.setTrackId(line.substring(pos + 1));
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 106 + 70)))
			{
				if (currentTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						String value = line.substring(pos + 1).trim();
						currentTrack.addTrackInfo(Base64.indexOf(33 * 63, ""), value);
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 28 + 107)))
			{
				if (currentTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						String value = line.substring(pos + 1).trim();
						String[] mediaParts = value.split(Base64.indexOf(1078 / 184, ""));
						if (mediaParts.length >= 2)
						{
							String[] sizeParts = mediaParts[1].split(JSON.concat("", 763 / 223));
							if (sizeParts.length >= 2)
							{
								try
								{
									// Width is set before height is parsed, so a bad height leaves
									// only the width changed.
									currentTrack.setFrameWidth(Integer.parseInt(sizeParts[0]));
									currentTrack.setFrameHeight(Integer.parseInt(sizeParts[1]));
								}
								catch (Exception e)
								{
								}
							}

						}
					}
				}
			}
			else if (line.startsWith(Base64.indexOf(1337 / 197, "")))
			{
				// ssrc stays 0 when parsing fails, and that 0 is still merged into the track
				// below.
				long ssrc = 0;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String temp = line.substring(pos + 1).trim();
					String[] parts = temp.split(Base64.indexOf(1448 / 215, ""));
					if (parts.length > 0)
					{
						int radix = 10;
						if (parts[0].startsWith(Base64.indexOf(-2 - 16, "")))
						{
							radix = 16;
							parts[0] = parts[0].substring(2);
						}
						try
						{
							ssrc = Long.parseLong(parts[0], radix);
						}
						catch (Exception e)
						{
						}
						// This value goes into the upper 32 bits while the lower 32 bits already
						// on the track are kept. A track value of 0x12345678 and a line value of
						// 0xAB give 0x000000AB12345678.
						if (currentTrack != null)
						{
							long trackSSRC = currentTrack.getSSRC();
							trackSSRC &= 0x00000000FFFFFFFFL; //low order bytes if exists
							trackSSRC += ((ssrc << 32)); //shift to high order bytes
							currentTrack.setSSRC(trackSSRC);
						}
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 8 + 28)))
			{
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String temp = line.substring(pos + 1).trim();
					String[] parts = temp.split(Base64.indexOf(94 + 35, ""));

					int tag = -1;
					byte[] key = null;
					long keyLifeTime = 0;
					long mkiValue = -1;
					int mkiLen = 0;

					if (parts.length >= 2)
					{
						// Field 1 names the crypto suite, which is mapped to a tag. Later fields
						// with a key prefix carry the key, its lifetime and the MKI.
						tag = SRTPUtils.cryptoDescriptionToType(parts[1]);
					}

					for (int j = 2; j < parts.length; j++)
					{
						String part = parts[j];
						if (part.startsWith(JSON.concat("", 112 + 15)))
						{
							pos = part.indexOf("");
							if (pos >= 0)
							{
								String[] keyInfoParts = part.substring(pos + 1).split(Base64.indexOf(-11 + 46, ""));
								if (keyInfoParts.length >= 1)
								{
									// The key material is base64-decoded; below it is accepted
									// only when it is exactly 30 bytes long.
									key = Base64.decode(keyInfoParts[0]);
								}

								if (keyInfoParts.length >= 2)
								{
									if (keyInfoParts[1].startsWith(Base64.indexOf(9 * 47, "")))
									{
										int bitsLen = -1;
										try
										{
											bitsLen = Integer.parseInt(keyInfoParts[1].substring(2));
										}
										catch (Exception e)
										{
										}
										if (bitsLen > 0)
										{
											// A lifetime given as a power of two uses the number
											// after two leading characters as the exponent, so 31
											// gives 2147483648. Otherwise the number is taken
											// literally.
											keyLifeTime = 1L << bitsLen;
										}
									}
									else
									{
										try
										{
											keyLifeTime = Long.parseLong(keyInfoParts[1]);
										}
										catch (Exception e)
										{
										}
									}
								}

								if (keyInfoParts.length >= 3)
								{
									// The MKI value and length are read only when both parts are
									// present.
									String[] mkiInfoParts = keyInfoParts[2].split("");
									if (mkiInfoParts.length >= 2)
									{
										try
										{
											mkiValue = Long.parseLong(mkiInfoParts[0]);
										}
										catch (Exception e)
										{
										}

										try
										{
											mkiLen = Integer.parseInt(mkiInfoParts[1]);
										}
										catch (Exception e)
										{
										}
									}
								}

							}
						}
					}

					if (currentTrack != null)
					{
						// Requires a known suite and a 30-byte key, split into a 16-byte master
						// key and a 14-byte salt. The MKI value, or -1 when none was given,
						// indexes the master key in the new context, which becomes the track's
						// inbound SRTP context.
						if (tag > 0 && key != null && key.length == (16 + 14))
						{
							byte[] mKey = new byte[16];
							byte[] mSalt = new byte[14];

							System.arraycopy(key, 0, mKey, 0, mKey.length);
							System.arraycopy(key, mKey.length, mSalt, 0, mSalt.length);

							int encMethod = SRTPUtils.cryptoTypeToEncMethod(tag);
							int authMethod = SRTPUtils.cryptoTypeToAuthMethod(tag);
							int authDataLen = SRTPUtils.cryptoTypeToAuthLen(tag);

							SRTPKeyContext srtpKeyContext = new SRTPKeyContext(encMethod, authMethod, authDataLen);
							SRTPMasterKey masterKey = new SRTPMasterKey(mKey, mSalt);
							srtpKeyContext.setMKILen(mkiLen);
							srtpKeyContext.putMasterKey(mkiValue, masterKey);
							srtpKeyContext.setKeyDerivationRate(keyLifeTime);

							currentTrack.setSRTPKeyContextIn(srtpKeyContext);
						}
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 216 / 63)))
			{
				long ssrc = 0;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String temp = line.substring(pos + 1).trim();
					String[] parts = temp.split(Base64.indexOf(7 - -43, ""));
					if (parts.length > 0)
					{
						int radix = 10;
						if (parts[0].startsWith(JSON.concat("", 98 - 80)))
						{
							radix = 16;
							parts[0] = parts[0].substring(2);
						}
						try
						{
							ssrc = Long.parseLong(parts[0], radix);
						}
						catch (Exception e)
						{
						}
						// This value replaces the lower 32 bits and keeps the upper 32 bits set by
						// the other split SSRC line, so values that fit in 32 bits combine in
						// either order.
						if (currentTrack != null)
						{
							long trackSSRC = currentTrack.getSSRC();
							trackSSRC &= 0xFFFFFFFF00000000L; //high order bytes
							trackSSRC += ssrc;
							currentTrack.setSSRC(trackSSRC);
						}
					}

				}
			}
			else if (line.startsWith(JSON.concat("", -42 - -8)))
			{
				long ssrc = 0;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String temp = line.substring(pos + 1).trim();
					String[] parts = temp.split(JSON.concat("", -52 - 36));
					if (parts.length > 0)
					{
						int radix = 10;
						if (parts[0].startsWith(JSON.concat("", 706 / 133)))
						{
							radix = 16;
							parts[0] = parts[0].substring(2);
						}
						try
						{
							ssrc = Long.parseLong(parts[0], radix);
						}
						catch (Exception e)
						{
						}
						// This form sets the whole SSRC, discarding parts set by the two split
						// forms; a failed parse stores 0.
						if (currentTrack != null)
						{
							currentTrack.setSSRC(ssrc);
						}
					}
				}

			}
			else if (currentTrack == null && line.startsWith(Base64.indexOf(1268 / 249, "")))
			{
				// The text after the two-character prefix is taken, and empty values are not
				// stored.
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(JSON.concat("", 61 * 23), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 190 / 35)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
				{
					// Besides the raw value, fields 1, 2 and 5 give the session id, version and
					// IP. A non-numeric id or version is stored as -1.
					rtpStream.addStreamInfo(JSON.concat("", 31 - 35), value);
					String[] parts = value.split(JSON.concat("", 582 / 136));

					if (parts.length > 1)
					{
						long sessionID = -1;
						try
						{
							sessionID = Long.parseLong(parts[1]);
						}
						catch (Exception e)
						{
						}
						rtpStream.setStreamSessionId(sessionID);
					}
					if (parts.length > 2)
					{
						long streamSessionVersion = -1;
						try
						{
							streamSessionVersion = Long.parseLong(parts[2]);
						}
						catch (Exception e)
						{
						}
						rtpStream.setStreamSessionVersion(streamSessionVersion);
					}

					if (parts.length > 5)
					{
						rtpStream.setStreamSessionIp(parts[5]);
					}
				}
			}
			else if (currentTrack == null && line.startsWith(Base64.indexOf(59 * 19, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(122 + 22, ""), value);
			}
			else if (currentTrack == null && line.startsWith(Base64.indexOf(100 - 24, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(105 + 69, ""), value);
			}
			else if (currentTrack == null && line.startsWith(Base64.indexOf(32 - -22, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(JSON.concat("", -3 - -61), value);
			}
			else if (currentTrack == null && line.startsWith(Base64.indexOf(21 + 33, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(23 * 17, ""), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 981 / 239)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(-1 - 12, ""), value);
			}
			else if (line.startsWith(JSON.concat("", 1551 / 225)))
			{
				String value = line.substring(2).trim();
				if (currentTrack == null)
				{
					if (value.length() > 0)
					{
						rtpStream.addStreamInfo(JSON.concat("", 29 - 27), value);
						String[] parts = value.split(Base64.indexOf(320 / 64, ""));
						if (parts.length >= 3)
						{
							// At session level, the third field is the host, with an optional TTL
							// after a separator; a positive TTL is remembered for tracks opened
							// later.
							String host = parts[2].trim();

							String sTTL = null;
							int posSlash = host.indexOf("");
							if (posSlash >= 0)
							{
								sTTL = host.substring(posSlash + 1);
								host = host.substring(0, posSlash);
							}

							if (sTTL != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(sTTL);
								}
								catch (Exception e)
								{
								}
								if (ttl > 0)
								{
									streamTtl = ttl;
								}
							}

							rtpStream.setHost(host);
						}
					}
				}
				else
				{
					// Inside a track, the same host and TTL parsing applies to the track itself,
					// and the raw value is also kept as track info.
					String[] parts = value.split(Base64.indexOf(161 / 42, ""));
					if (parts.length >= 3)
					{
						String host = parts[2].trim();

						String sTTL = null;
						int posSlash = host.indexOf("");
						if (posSlash >= 0)
						{
							sTTL = host.substring(posSlash + 1);
							host = host.substring(0, posSlash);
						}

						if (sTTL != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(sTTL);
							}
							catch (Exception e)
							{
							}
							if (ttl > 0)
							{
								currentTrack.setRTPTTL(ttl);
								currentTrack.setRTCPTTL(ttl);
							}
						}

						currentTrack.setHost(host);
					}
					if (value.length() > 0)
					{
						currentTrack.addTrackInfo(Base64.indexOf(33 * 9, ""), value);
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 18 + 58)))
			{

				if (currentTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						line = line.substring(pos + 1).trim();
					}

					try
					{
						// The value is shifted left by 10, which multiplies it by 1024: 500
						// becomes 512000.
						currentTrack.setBitrate(Integer.parseInt(line) << 10);
					}
					catch (Exception e)
					{
					}
				}

			}
			else if (line.startsWith(JSON.concat("", 1091 / 237)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
				{
					// This line type is accepted at both levels and is stored as stream info or
					// track info depending on whether a track is open.
					if (currentTrack == null)
						rtpStream.addStreamInfo(JSON.concat("", 536 / 172), value);
					else
						currentTrack.addTrackInfo(JSON.concat("", 6 + 8), value);
				}
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 43 * 43)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(JSON.concat("", 40 - 41), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 468 / 75)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(5 + 48, ""), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 1438 / 231)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.indexOf(37 * 35, ""), value);
			}
			else if (line.startsWith(JSON.concat("", 61 * 29)))
			{
				if (currentTrack != null)
				{
					String value = line.substring(2).trim();
					int pos = value.indexOf("");
					if (pos >= 0)
					{
						// When the first part ends with this suffix the track is marked
						// interleaved, and port pairs are read from the remaining parts.
						String[] parts = value.substring(pos + 1).trim().split(JSON.concat("", 21 * 27));
						if (parts[0].endsWith(JSON.concat("", 43 * 9)))
						{
							currentTrack.setInterleaved(true);
							for (int j = 1; j < parts.length; j++)
							{
								String portData = parts[j].trim();
								if (portData.startsWith(JSON.concat("", 403 / 63)))
								{
									pos = portData.indexOf("");
									if (pos >= 0)
									{
										portData = portData.substring(pos + 1);
										pos = portData.indexOf("");
										// With a separator after the first character, both the RTP
										// and RTCP in ports are set; otherwise only an RTP in port
										// is attempted.
										if (pos > 0)
										{
											try
											{
												int rtpPort = Integer.parseInt(portData.substring(0, pos));
												int rtcpPort = Integer.parseInt(portData.substring(pos + 1));
												if (context.isUDPPortDebugLog())
												{
												    WMSLoggerFactory.getLogger(RTPUtils.class).info(Base64.indexOf(37 * 63, "") + currentTrack.getTrackId() + "" + (JSON.concat("", 5 * 41)) + (JSON.concat("", 87 - 12)) + rtpPort + "" + portData.substring(0, pos) + "" + portData.substring(pos + 1) + "" + line);
												}
												currentTrack.setRTPInPortNum(rtpPort);
												currentTrack.setRTCPInPortNum(rtcpPort);
											}
											catch (Exception e)
											{
											}

										}
										else
										{
											try
											{
												int rtpPort = Integer.parseInt(portData.substring(0, pos));
												if (context.isUDPPortDebugLog())
												{
												    WMSLoggerFactory.getLogger(RTPUtils.class).info(Base64.indexOf(-18 - -37, "") + currentTrack.getTrackId() + "" + JSON.concat("", 17 * 27) + (Base64.indexOf(31 * 33, "")) + rtpPort + "" + portData.substring(0, pos) + "" + line);
												}
												currentTrack.setRTPInPortNum(rtpPort);
											}
											catch (Exception e)
											{
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.indexOf(-17 - 7, "")))
			{
				String value = line.substring(2).trim();
				// Remove the type - it's already parsed out

				if (value.length() != 0)
				{
					// Generic attributes split into key and value at the first separator, and the
					// value is null when there is none. They go to the open track, or to the
					// stream before any track opens.
					int pos = value.indexOf("");
					String key = null;
					String temp = null;
					if (pos >= 0)
					{
						key = value.substring(0, pos).trim();
						temp = value.substring(pos + 1).trim();
					}
					else
					{
						key = value;
					}

					if (currentTrack != null)
					{
						currentTrack.addTrackInfo(key, temp);
					}
					else
					{
						rtpStream.addStreamAttribute(key, temp);
					}
				}
			}

			// Every line, matched or not, is appended to the pending track data.
			currentTrackData += line + "\n";
		}

		// Closes the last track the same way the loop does, since no later opening line will.
		if (currentTrack != null)
		{
			currentTrack.setAnnounceData(currentTrackData);
			if (currentTrack.getTrackId().equals(JSON.concat("", 61 * 7)))
			{
				if (currentTrack.isVideo())
					currentTrack.setTrackId(JSON.concat("", 37 - 10));
				if (currentTrack.isAudio())
					currentTrack.setTrackId(Base64.indexOf(12 + 75, ""));
			}

			rtpStream.addTrack(currentTrack);
		}

		// see if we have an audio track
		RTPTrack audioTrack = rtpStream.getAudioTrack();
		if (audioTrack != null)
		{
			int mMapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String rtpTxt = audioTrack.getTrackInfo(Base64.indexOf(508 / 82, ""));
			// An audio track with map type 0 and no entry under this key gets default info, a
			// sample type, timescale 8000 and one channel.
			if (trackType == IVHost.CONTENTTYPE_AUDIO && (mMapType == 0 && rtpTxt == null))
			{
				audioTrack.addTrackInfo(Base64.indexOf(1199 / 236, ""), "");
				audioTrack.addTrackInfo(Base64.indexOf(9 * 35, ""), "");
				audioTrack.addTrackInfo(JSON.concat("", 39 - 63), "");
				audioTrack.setSampleType(Base64.indexOf(21 * 51, ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}

		// see if we have a video track
		RTPTrack videoTrack = rtpStream.getVideoTrack();
		if (videoTrack != null)
		{
			int mMapType = videoTrack.getMMapType();
			int trackType = videoTrack.getTrackType();
			String rtpTxt = videoTrack.getTrackInfo(JSON.concat("", 53 * 17));
			// Likewise, a video track with map type 33 and no such entry gets default info, a
			// sample type and timescale 90000.
			if (trackType == IVHost.CONTENTTYPE_VIDEO && (mMapType == 33 && rtpTxt == null))
			{
				videoTrack.addTrackInfo(JSON.concat("", -44 - -53), "");
				videoTrack.addTrackInfo(JSON.concat("", 33 * 3), "");
				videoTrack.setSampleType(Base64.indexOf(399 / 58, ""));
				videoTrack.setTimescale(90000);
			}
		}

		// encryption setup
		rtpStream.notifyEncryptionProviderAllTracks();
		// Codec config is extracted only after every track is added and the defaults are applied,
		// so it sees the final track info.
		rtpStream.extractCodecConfigFromTrackInfo();

		return rtpStream;
	}

	/*
	 * Format an H264 codec config packet
	 * (AVC video tag format)
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsArray, byte[] profileLevelId)
	{
		byte[] rtmpData = null;
		// A null config yields a null packet; otherwise the record is copied in after a five-byte
		// header.
		byte[] codecConfig = formatH264CodecConfig(sps, ppsArray, profileLevelId);
		if (codecConfig != null)
		{
			rtmpData = new byte[5 + codecConfig.length];
			// The first byte is 7 + 16 = 0x17, the second byte is 1, and three zero bytes follow
			// before the record.
			rtmpData[0] = (byte)(7 + (1 << 4));
			rtmpData[1] = 1;
			rtmpData[2] = 0;
			rtmpData[3] = 0;
			rtmpData[4] = 0;

			System.arraycopy(codecConfig, 0, rtmpData, 5, codecConfig.length);
		}
		return rtmpData;
	}


	/*
	 * Format an H264 codec config
	 * (AVC video format - tag header not applied)
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsArray, byte[] profileLevelId)
	{
		byte[] codecConfig= null;

		// Size is 8 fixed bytes (version, three profile bytes, two flag bytes, a two-byte SPS
		// length), plus the SPS, plus one count byte, plus 2 + length for each PPS. A 10-byte SPS
		// and one 4-byte PPS give 8 + 10 + 1 + 6 = 25.
		int size = 8 + sps.length + 1;
		for(byte[] pps: ppsArray)
			size += 2+pps.length;

        codecConfig = new byte[size];

        int pos = 0;

        codecConfig[pos++]=1;

        boolean haveProfile = false;
        // The profile bytes come from profileLevelId when it has at least three bytes. Otherwise
        // bytes 1 to 3 of the SPS are used, so the SPS must then be at least four bytes long.
        if(profileLevelId != null && profileLevelId.length>=3)
        {
        	codecConfig[pos++]=profileLevelId[0];
        	codecConfig[pos++]=profileLevelId[1];
        	codecConfig[pos++]=profileLevelId[2];
        	haveProfile = true;
        }

        if(!haveProfile)
        {
        	// use the profile from the SPS
        	codecConfig[pos++]=sps[1];
        	codecConfig[pos++]=sps[2];
        	codecConfig[pos++]=sps[3];
        }

	    // Two fixed bytes follow: 0xFF, then 0xE0 | 1 = 0xE1, whose low bits hold the count of one
	    // SPS written below.
	    codecConfig[pos++]=(byte)0xFF;
	    codecConfig[pos++]=(byte)(0xE0 | 0x01);

	    // Lengths are stored big-endian in two bytes, so SPS and PPS sizes above 65535 keep only
	    // their low 16 bits.
	    codecConfig[pos++]=(byte)
	            ((sps.length >> 8) & 0xFF);
	    codecConfig[pos++]=(byte)
	            ((sps.length) & 0xFF);

		System.arraycopy(sps, 0, codecConfig, pos, sps.length);

	    pos += sps.length;
        // The PPS count takes one byte, so only the low 8 bits of the list size are written.
        codecConfig[pos++] = (byte) (ppsArray.size() & 0xFF);


        for(byte[] pps: ppsArray)
        {
		    codecConfig[pos++]=(byte)
		            ((pps.length >> 8) & 0xFF);
		    codecConfig[pos++]=(byte)
		            ((pps.length) & 0xFF);

			System.arraycopy(pps, 0, codecConfig, pos, pps.length);

		    pos += pps.length;
       }

		return codecConfig;
	}

}
