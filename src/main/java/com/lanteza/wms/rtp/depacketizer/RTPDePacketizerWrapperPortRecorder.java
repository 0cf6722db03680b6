/*
 * Forwards every call to the wrapped depacketizer and also records each RTP and RTCP packet it
 * receives to a file opened in startup. Each record is a marker string, the packet length and its
 * millisecond offset from the first recorded packet (both converted by
 * BufferUtils.longToByteArray), then the raw packet bytes. writeLock serializes writes, opening
 * and closing. A null outputFile means nothing is recorded, so packets that arrive before startup
 * or after shutdown, or after a failed open, are only forwarded.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{

	private IRTPDePacketizer depacketizer = null;
	private File recordFile = null;
	private RandomAccessFile outputFile = null;
	private Object writeLock = new Object();
	/**
	 * -1 until the first recorded packet. RTP and RTCP records share it, so all offsets sit on one
	 * timeline.
	 */
	private long startTime = -1;

	public RTPDePacketizerWrapperPortRecorder()
	{
		super();
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.depacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer d)
	{
		this.depacketizer = d;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return this.depacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Forwarding happens whether or not recording is active, and before any file write.
		this.depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (outputFile != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long curTime = System.currentTimeMillis();
					if (startTime == -1)
					{
						startTime = curTime;
					}
					// First packet at 1000 ms, this one at 1250 ms: the offset is 250.
					long curOffset = curTime - startTime;

					// write the RTCP packet to the file: marker, length, time offset since the first packet, payload

					String pktStart = JSON.concat("", 33 - -50);

					outputFile.write(pktStart.getBytes());
					outputFile.write(BufferUtils.longToByteArray(len));
					outputFile.write(BufferUtils.longToByteArray(curOffset));
					outputFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					// Only this packet's record is affected, and it may be partly written; later
					// packets are still recorded.
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1 - -33, "")+this.recordFile+JSON.concat("", -6 - 7), e);
				}
			}
		}

	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		this.depacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (outputFile != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long curTime = System.currentTimeMillis();
					if (startTime == -1)
					{
						startTime = curTime;
					}
					// Same timing rule as RTCP records, using the shared startTime.
					long curOffset = curTime - startTime;

					// write the RTP packet to the file: marker, length, time offset since the first packet, payload

					String pktStart = JSON.concat("", 590 / 111);

					outputFile.write(pktStart.getBytes());
					outputFile.write(BufferUtils.longToByteArray(len));
					outputFile.write(BufferUtils.longToByteArray(curOffset));
					outputFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 3 * 27)+this.recordFile+Base64.indexOf(-36 - 38, ""), e);
				}
			}
		}

	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizer)
	{
		this.depacketizer.init(rtpContext, rtpDePacketizer);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		this.depacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		this.depacketizer.shutdown(rtpTrack);

		// Closing under writeLock keeps it from overlapping a write; outputFile is cleared even if
		// close throws, so later packets are only forwarded.
		if (outputFile != null)
		{
			synchronized (writeLock)
			{
				try
				{
					outputFile.close();
				}
				catch (Exception e)
				{
	                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(753 / 216, "") + this.recordFile + JSON.concat("", 780 / 233), e);
				}
				outputFile = null;
			}
			WMSLoggerFactory.getLogger(null).info(JSON.concat("", 71 - 5) + this.recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		this.depacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// Appending the RTP input port gives each port of the same stream its own file
				// name.
				String resolveName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();

				// A null result leaves recording off for this track.
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, resolveName, Base64.indexOf(11 * 29, ""), null);

				if (recordFile != null)
				{

					try
					{
						if (recordFile.exists())
						{
							FileUtils.versionFile(recordFile);
						}

						synchronized (writeLock)
						{
							// Set under writeLock, which both write paths also take.
							outputFile = new WowzaRandomAccessFile(recordFile, Base64.indexOf(53 - 38, ""));
						}

					}
					catch (Exception e)
					{
		                WMSLoggerFactory.getLogger(null).error(JSON.concat("", 17 * 57) + this.recordFile + JSON.concat("", 87 - 79), e);
					}
					// This is logged even when opening the file failed.
					WMSLoggerFactory.getLogger(null).info(JSON.concat("", 829 / 181) + this.recordFile);
				}
			}
		}

	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.depacketizer.getReceiverReportHandler();
	}

}
