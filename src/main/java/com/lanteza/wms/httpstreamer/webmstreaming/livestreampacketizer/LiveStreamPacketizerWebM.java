/*
 * Turns one live stream into WebM bytes for HTTP viewers. Incoming packets are passed to a
 * WebMStreamingPacketHandler, which reports the first codec of each type and the WebM header back
 * through the IWebMChunkWriter setters. Each viewer then calls getNextFragments with its own
 * WebMPacketizerSessionTracker to collect the packets it has not yet received as a WebM cluster.
 * Stream identity, the header bytes and the codecs are shared across threads and guarded by lock,
 * while each tracker's state is guarded by the tracker itself.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class LiveStreamPacketizerWebM extends LiveStreamPacketizerBase implements IWebMChunkWriter
{
	public static final int PATINTERVAL = 1000;

	private WebMStreamingPacketHandler packetHandler = null;

	/**
	 * Guards streamStartData, streamId and stream, and the codec setters.
	 */
	private Object lock = new Object();
	private byte[] streamStartData = null;

	private long streamId = -1;
	private IMediaStream stream = null;

	private int audioCodec = -1;
	private int videoCodec = -1;

	@Override
	public Object getLock()
	{
		return lock;
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		// Packets that arrive before the first start or reset are dropped, because no handler
		// exists yet.
		if (packetHandler != null)
			packetHandler.handlePacket(stream, amfPacket);
	}

	public void internalStartStream(IMediaStream stream)
	{
		setupStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		setupStream(stream);
	}

	private final void setupStream(IMediaStream stream)
	{
		// A fresh handler on each start or reset drops any config packets held from the earlier
		// stream and makes both codecs pending again.
		packetHandler = new WebMStreamingPacketHandler();
		packetHandler.init(this);

		MediaStreamMap streams = stream.getStreams();
		streams.getAppInstance();
		synchronized (lock)
		{
			// The index of the stream in its map serves as the stream id that trackers compare
			// against to detect a new stream.
			streamId = streams.streamToIndex(stream);
			this.stream = stream;
		}
	}

	public byte[] getStreamStartData()
	{
		byte[] d = null;
		synchronized (lock)
		{
			d = streamStartData;
		}
		return d;
	}

	@Override
	public void setStreamStartData(byte[] data, int pos, int len)
	{
		synchronized (lock)
		{
			// Copies the given slice, so the caller may reuse its buffer afterwards.
			streamStartData = new byte[len];
			System.arraycopy(data, pos, streamStartData, 0, len);
		}
	}

	@Override
	public void setStreamStartData(byte[] data)
	{
		synchronized (lock)
		{
			// Keeps the array reference itself with no copy.
			streamStartData = data;
		}
	}

	@Override
	public void setAudioCodec(int codec)
	{
		synchronized (lock)
		{
			audioCodec = codec;
		}
	}

	@Override
	public void setVideoCodec(int codec)
	{
		synchronized (lock)
		{
			videoCodec = codec;
		}
	}

	public WebMPacketizerSessionTracker getNewSessionTracker()
	{
		WebMPacketizerSessionTracker t = new WebMPacketizerSessionTracker();
		synchronized (lock)
		{
			// The tracker starts on the current stream id, so its first fetch does not go through
			// newStream.
			t.setStreamId(streamId);
		}
		return t;
	}

	private final boolean isVideoCodec(int codec)
	{
		return codec == 8;
	}

	private final boolean isAudioCodec(int codec)
	{
		return codec == 9 || codec == 12;
	}

	/**
	 * Accepts video codec 8 with audio codec 9 or 12, or either one alone while the other is still
	 * unset (negative). For example audio 10 with video 8 is rejected, and getNextFragments then
	 * returns an empty list.
	 */
	private final boolean isSupportedCodecs(int audioCodec, int videoCodec)
	{
		if (isVideoCodec(videoCodec) && isAudioCodec(audioCodec))
			return true;
		else if (isAudioCodec(audioCodec) && videoCodec < 0)
			return true;
		else if (audioCodec < 0 && isVideoCodec(videoCodec))
			return true;
		return false;
	}

	public PacketFragmentList getNextFragments(WebMPacketizerSessionTracker sessionTracker)
	{
		if (isSupportedCodecs(audioCodec, videoCodec))
			return getNextFragmentsWebM(sessionTracker);
		return new PacketFragmentList();
	}

	public String getMimeTypeStr()
	{
		return JSON.concat("", -53 - -55);
	}

	/**
	 * Fragments are appended to the tracker's own list, which is returned and is not cleared here.
	 * The shared fields are copied under lock first, so the long loop below holds only the
	 * tracker's monitor.
	 */
	public PacketFragmentList getNextFragmentsWebM(WebMPacketizerSessionTracker sessionTracker)
	{
		PacketFragmentList fragList = sessionTracker.getFragList();

		IMediaStream stream = null;
		long streamId = -1;
		byte[] streamStartData = null;
		synchronized (lock)
		{
			streamId = this.streamId;
			stream = this.stream;
			streamStartData = this.streamStartData;
		}

		synchronized (sessionTracker)
		{
			// Until a stream is set and a header exists, the list comes back unchanged.
			if (stream == null || streamStartData == null)
				return fragList;
			// A changed stream id resets lastSequence to -1, so reading restarts at the newest
			// packet.
			if (streamId != sessionTracker.getStreamId())
				sessionTracker.newStream(streamId);
			long nextSeq = sessionTracker.getLastSequence();

			// The WebM header is queued once per tracker, ahead of any cluster.
			if (sessionTracker.isSendStreamStart())
			{
				fragList.addPacketFragment(new PacketFragment(streamStartData, 0, streamStartData.length));
				sessionTracker.setSendStreamStart(false);
			}

			List<AMFPacket> packets = stream.getPlayPackets();
			if (packets == null)
				return fragList;

			int packetCount = packets.size();
			if (packetCount == 0)
				return fragList;

			long firstSeq = packets.get(0).getSeq();

			int packetIdx = 0;
			// Example with timecodes 0, 1000, 2000, 3000, 4000 and a buffer of 3500: startTC is
			// 4000 and the distance first reaches 3500 at index 0, so sending starts there. If the
			// buffer is never covered, the loop ends at -1, which is clamped to 0 below.
			if (sessionTracker.isDoFillBuffer())
			{
				// walk back from the newest packet until the startup buffer is covered
				long startTC = -1;
				long startupBuffer = sessionTracker.getStartupBuffer();
				int i;
				for (i = packets.size() - 1; i >= 0; i--)
				{
					AMFPacket packet = packets.get(i);
					long tc = packet.getAbsTimecode();
					if (startTC < 0)
						startTC = tc;
					else if ((startTC - tc) >= startupBuffer)
						break;
				}
				sessionTracker.setDoFillBuffer(false);
				packetIdx = i;
			}
			else
			{
				// Resumes just after the last packet sent; for example, firstSeq 100 and
				// lastSequence 104 give index 5. A value of -1 starts at the newest packet.
				packetIdx = nextSeq == -1 ? (packetCount - 1) : (int) ((nextSeq - firstSeq) + 1);
			}
			packetIdx = packetIdx < 0 ? 0 : packetIdx;

			// Nothing new has arrived since the last call.
			if (packetIdx >= packetCount)
				return fragList;

			long timecodeOffset = sessionTracker.getTimecodeOffset();

			long lastTC = -1;
			byte[] clusterData = null;

			int dlen = 0;

			while (packetIdx < packetCount)
			{
				AMFPacket packet = packets.get(packetIdx);

				nextSeq = packet.getSeq();

				int type = packet.getType();
				long timecode = packet.getAbsTimecode();
				int packetSize = packet.getSize();
				// Audio payload starts after 2 header bytes (1 plus the increment below), and
				// video payload after 5, since video adds 3 more.
				int offset = 1; // header bytes in front of the frame data
				boolean doWrite = true;
				boolean isKeyFrame = false;
				if (packetSize > offset)
				{
					if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						// Codec config packets go only into the header, never into clusters.
						if (FLVUtils.isAudioCodecConfig(packet))
						{
							packetIdx++;
							continue;
						}
					}
					else if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							packetIdx++;
							continue;
						}

						offset += 3;
						isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						// Video frames before the first key frame are dropped, so playback starts
						// on a decodable frame.
						if (sessionTracker.isWaitForKeyFrame())
						{
							if (isKeyFrame)
								sessionTracker.setWaitForKeyFrame(false);
							else
								doWrite = false;
						}
					}
					else
					{
						doWrite = false;
					}

					offset++;

					if (packetSize > offset)
					{
						if (doWrite)
						{
							// The first written frame fixes the session's time base, so cluster
							// timecodes start at 0 for this viewer.
							if (timecodeOffset < 0)
							{
								timecodeOffset = timecode;
								sessionTracker.setTimecodeOffset(timecodeOffset);
							}

							// The first written frame of this call opens a cluster with a
							// placeholder size and its timecode relative to the session base.
							if (lastTC < 0)
							{
								clusterData = WebMWriterUtils.getLiveClusterGroupStart();
								fragList.addPacketFragment(new PacketFragment(clusterData, 0, clusterData.length));

								byte[] clusterTimecodeData = WebMWriterUtils.getLiveClusterTimecode(timecode - timecodeOffset);
								fragList.addPacketFragment(new PacketFragment(clusterTimecodeData, 0, clusterTimecodeData.length));
								dlen += clusterTimecodeData.length;

								lastTC = timecode;
							}

							// Block timecodes are relative to the cluster's first frame.
							long clusterTimecode = timecode - lastTC;

							byte[] headerData = null;
							if (type == IVHost.CONTENTTYPE_AUDIO)
								headerData = WebMWriterUtils.getAudioFrameStartNoDuration(WebMStreamingPacketHandler.AUDIOTRACKID, packetSize - offset, clusterTimecode, 0L);
							else if (type == IVHost.CONTENTTYPE_VIDEO)
								headerData = WebMWriterUtils.getVideoFrameStart(WebMStreamingPacketHandler.VIDEOTRACKID, packetSize - offset, clusterTimecode, 0L, isKeyFrame);

							if (headerData != null)
							{
								fragList.addPacketFragment(new PacketFragment(headerData, 0, headerData.length));
								dlen += headerData.length;

								fragList.addPacketFragment(new PacketFragment(packet.getData(), offset, packetSize - offset));
								dlen += packetSize - offset;
							}
						}
					}
				}
				packetIdx++;
			}
			if (clusterData != null)
			{
				// rewrite the cluster header in place now that the cluster size is known
				System.arraycopy(WebMWriterUtils.getLiveClusterGroupStart(dlen), 0, clusterData, 0, clusterData.length);
			}
			// Skipped packets also advance the position, so they are not examined again.
			sessionTracker.setLastSequence(nextSeq);
		}
		return fragList;
	}
}
