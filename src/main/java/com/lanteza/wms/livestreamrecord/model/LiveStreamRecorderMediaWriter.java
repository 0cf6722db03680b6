/*
 * Records a live stream by handing batches of its buffered packets to a pluggable media writer. A
 * start method resets the timing state, builds the writer through the factory and launches a
 * daemon worker thread that repeatedly calls work(). work() picks a start point in the stream's
 * packet list, rebases each packet's timecode, inserts codec config packets once, and queues
 * everything in a WriterContext that is flushed to the writer at the end of the pass. Publish and
 * unpublish events recreate or stop the writer, and writeLock serializes them with work() so
 * timing fields are never changed mid-batch.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMediaWriter> logClass = LiveStreamRecorderMediaWriter.class;
	/**
	 * Offset added to every written timecode; it carries the last written timecode over a
	 * republish, so output time keeps rising.
	 */
	private long timecodeBase = 0;
	/**
	 * Absolute timecode of the first packet written in this publish session, or -1 while no start
	 * point has been chosen.
	 */
	private long startTimecode = -1;
	private boolean waitForVideoKeyFrame = true;
	private boolean audioWaitForVideoKeyFrame = false;
	private boolean dataWaitForVideoKeyFrame = false;
	private boolean useCalculatedAudioTimecodes2 = true;
	/**
	 * Sequence number of the last packet handled, used to resume the next pass just after it; -1
	 * means start from the list head.
	 */
	private long lastSequence = -1;
	private long writeTimecode = -1;
	private int videoPacketCount = 0;
	private int pendingPacketCount = 0;
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Passed to the writer on the next flush and then cleared; reset to true each time timing
	 * state is reset.
	 */
	boolean firstWrite = true;

	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;

	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType = mediaWriterType;
	}

	/**
	 * Forces a final flush, even an empty one, before dropping the writer, so no queued packets
	 * are lost.
	 */
	private final void stopWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * Builds a new writer for the stream. The wait and timecode flags are copied at creation, so
	 * later changes to those fields only reach the next writer built.
	 */
	private final void createWriter(boolean append)
	{
		stream.setAppend(append);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		mediaWriter.setAudioWaitForVideoKeyFrame(audioWaitForVideoKeyFrame);
		mediaWriter.setDataWaitForVideoKeyFrame(dataWaitForVideoKeyFrame);
		mediaWriter.setUseCalculatedAudioTimecodes(useCalculatedAudioTimecodes2);
	}

	/**
	 * quit() is called under writeLock, so it cannot land inside a work() pass. With join set,
	 * this polls every millisecond until the thread stops, then marks the recorder stopped.
	 */
	private final void stopWorker(boolean join)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		if (worker != null && join)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.indexOf(-19 - 57, ""), e);
				}
			}
		}
		setRecorderState(0);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filename, boolean append)
	{
		startRecording(stream, filename, append, null);
	}

	/**
	 * This and the next three overloads only log a warning and start nothing.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filename, Map<String, Object> customParams, long segmentSize)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.concat("", 0x499 / 0xb0));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filename, Map<String, Object> customParams, long segmentDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.concat("", 15 + 79));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filename, Map<String, Object> customParams, String scheduleExpression)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.concat("", 23 * 43));
	}

	@Override
	public void startRecording(IMediaStream stream, String filename, boolean append, Map<String, Object> customParams, int priority)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.concat("", -42 - 34));
	}

	/**
	 * Shuts down any earlier worker without waiting and flushes its writer before taking the new
	 * stream. With no filename, the stream's own write file path is used.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filename, boolean append, Map<String, Object> customParams)
	{
		try
		{
			stopWorker(false);
			worker = null;
			stopWriter();
			this.stream = stream;
			setAppendFile(append);
			if (filename == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(filename);
			currentOutputFile = getFilePath();

			// The client listener is added only when streamRecorder is null, so publish events
			// reach onPublish and onUnPublish.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSequence = -1;
			writeTimecode = -1;
			// Unlike resetState, a fresh recording restarts output time at zero.
			timecodeBase = 0;
			videoPacketCount = 0;
			pendingPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			firstWrite = true;
			createWriter(isAppendFile());
			worker = new LiveStreamRecorderWorker(this);
			// A daemon thread, so a running recording does not keep the JVM alive.
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.concat("", 0x55 + -0x4b), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.indexOf(7 * 51, ""), e);
		}
	}

	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.indexOf(35 * 35, ""));
	}

	/**
	 * Java monitors are reentrant, so this nested lock on writeLock is harmless when called from
	 * onPublish or onUnPublish. Example: writeTimecode 12400 becomes timecodeBase, so the next
	 * session's first packet is written at 12400.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			if (writeTimecode != -1)
				timecodeBase = writeTimecode;
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSequence = -1;
			writeTimecode = -1;
			videoPacketCount = 0;
			pendingPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			firstWrite = true;
		}
	}

	@Override
	public void onPublish()
	{
		debug(logClass, JSON.concat("", 0x30 + 0x18));
		synchronized (writeLock)
		{
			resetState();
			// The new writer is opened with append set to true, so a republish continues the same
			// output.
			createWriter(true);
		}
	}

	@Override
	public void onUnPublish()
	{
		debug(logClass, JSON.concat("", 0x3f + 0x66));
		synchronized (writeLock)
		{
			stopWriter();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			stopWriter();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	/**
	 * The packet source is kept separate so that a subclass can supply a different list.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			try
			{
				setRecorderState(1);
				// The recorder state is set to 1 before these checks, so an idle pass still counts
				// as running.
				if (stream == null || mediaWriter == null)
					return;

				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null)
					return;

				int len = playPackets.size();

				if (len == 0)
					return;

				AMFPacket packet;
				long maxMessageSequence = playPackets.get(0).getSeq();

				// Resumes just after the last handled packet. Example: lastSequence 104 and head
				// sequence 100 give offset 5, the packet with sequence 105. If the list has moved
				// past that packet, the offset is clamped to 0.
				int offset = lastSequence == -1 ? 0 : (int) (lastSequence - maxMessageSequence + 1);
				if (offset < 0)
					offset = 0;

				if (offset >= len)
					return;

				// The list is scanned backward, newest first, to find a start packet. Example: a
				// keyframe at 5000 with backBufferTime 3000 sets maxTimecode to 2000. The scan
				// then continues to older packets, each qualifying one moving startTimecode back,
				// and stops once startTimecode is 2000 or less. If the list runs out first, the
				// oldest qualifying packet is used.
				if (startTimecode == -1)
				{
					long maxTimecode = -1;
					for (int i = len - 1; i >= 0; i--)
					{
						packet = playPackets.get(i);
						int packetType = packet.getType();
						// 9 = video, 8 = audio
						if (packetType == IVHost.CONTENTTYPE_VIDEO || packetType == IVHost.CONTENTTYPE_AUDIO)
						{
							pendingPacketCount++;
							if (isStartOnKeyFrame())
							{
								if (packetType == IVHost.CONTENTTYPE_VIDEO)
								{
									videoPacketCount++;
									if (FLVUtils.isVideoKeyFrame(packet))
									{
										offset = i;
										startTimecode = packet.getAbsTimecode();
									}
								}
								else
								{
									// if no video packets are found in the first pass, then start on the audio
									if (videoPacketCount == 0 && pendingPacketCount > 20)
									{
										offset = i;
										startTimecode = packet.getAbsTimecode();
									}
								}
							}
							else
							{
								offset = i;
								startTimecode = packet.getAbsTimecode();
							}

							if (startTimecode != -1 && maxTimecode == -1)
							{
								maxTimecode = Math.max((long) 0, startTimecode - backBufferTime);
								pendingPacketCount = 0;
							}

							if (maxTimecode != -1 && startTimecode <= maxTimecode)
								break;
						}
					}
				}

				// While no start point exists, the pass writes nothing and the next pass searches
				// again.
				if (startTimecode >= 0)
				{
					for (int index = offset; index < len; index++)
					{
						packet = playPackets.get(index);

						int type = packet.getType();
						lastSequence = packet.getSeq();
						long diffTimecode;
						int inSize = packet.getSize();

						if (!isRecordData() && type != IVHost.CONTENTTYPE_VIDEO && type != IVHost.CONTENTTYPE_AUDIO)
							continue;

						boolean sendData = true;

						// Two-byte video packets whose first byte has the 0x40 and 0x10 bits set
						// and whose second byte is 0 or 1 hold only header bytes, and they are
						// skipped.
						if (type == IVHost.CONTENTTYPE_VIDEO && inSize >= 2)
						{
							int frameType = packet.getFirstByte();
							int packetType = packet.getSecondByte();

							if (inSize == 2 && ((frameType & 0x50) == 0x50) && (packetType == 0 || packetType == 1))
								sendData = false;
						}

						if (!sendData)
							continue;

						// Packets older than the chosen start are dropped. Example: start 5000,
						// packet 5400 and base 12000 give writeTimecode 12400.
						diffTimecode = packet.getAbsTimecode() - startTimecode;
						if (diffTimecode >= 0)
						{
							writeTimecode = diffTimecode + timecodeBase;
							if (type == IVHost.CONTENTTYPE_AUDIO)
							{
								// Checked on the first audio packet only. For codec 10, the
								// stream's config packet is queued with the same timecode, ahead
								// of the packet itself. If fetching it fails, the error is logged
								// and recording continues.
								if (audioConfigPending)
								{
									// 10 = AAC
									if (FLVUtils.getAudioCodec(packet.getFirstByte()) == 10)
									{
										try
										{
											AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
											if (audioCodecConfigPacket != null)
												writerContext.addAudio(audioCodecConfigPacket.getDataBuffer(), writeTimecode);
										}
										catch (Exception e)
										{
											setRecorderState(-1, e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.indexOf(0xd * 0x37, ""), e);
										}
									}
									audioConfigPending = false;
								}
							}
							else if (type == IVHost.CONTENTTYPE_VIDEO && videoConfigPending)
							{
								int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
								// As with audio, the config packet is queued once, for codec IDs 7
								// and 12 only, before the first video frame.
								if (videoCodecId == 7 || videoCodecId == 12)
								{
									try
									{
										AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
										if (videoCodecConfigPacket != null)
											writerContext.addVideo(videoCodecConfigPacket.getDataBuffer(), writeTimecode);
									}
									catch (Exception e)
									{
										setRecorderState(-1, e.getLocalizedMessage());
										WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.indexOf(312 / 33 / 2, ""), e);
									}
								}
								videoConfigPending = false;
							}

							if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
							{
								// Data packets get cue point timecodes rewritten to the output
								// time when the helper returns a replacement.
								AMFPacket cuePointPacket = FLVUtils.updateOnCuePointTimecode(packet, writeTimecode);
								if (cuePointPacket != null)
									packet = cuePointPacket;
							}

							switch (type)
							{
								case IVHost.CONTENTTYPE_AUDIO:
									writerContext.addAudio(packet.getDataBuffer(), writeTimecode);
									break;
								case IVHost.CONTENTTYPE_VIDEO:
									writerContext.addVideo(packet.getDataBuffer(), writeTimecode);
									break;
								default:
									writerContext.addData(packet.getDataBuffer(), writeTimecode);
									break;
							}
						}
					}
				}

				// A non-forced flush writes only if this pass queued packets.
				writerContext.flush(false);
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.indexOf(0xc3 / 0x33, "") + getStreamName() + Base64.indexOf(0x2b4 / 0xa3, "")
						+ getCurrentFile(), e);
				// Any other failure marks the recorder as failed and ends the worker.
				worker.quit();
			}
		}
	}

	/**
	 * Buffers one pass of packets as parallel lists of buffers and timecodes per type, and writes
	 * them to the owner's writer in a single call.
	 */
	class WriterContext
	{
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		int packetCount;

		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;

		public void addAudio(ByteBuffer buf, long timecode)
		{
			audioBuffers.add(buf);
			audioTimecodes.add(new Long(timecode));
			packetCount++;
		}

		public void addVideo(ByteBuffer buf, long timecode)
		{
			videoBuffers.add(buf);
			videoTimecodes.add(new Long(timecode));
			packetCount++;
		}

		public void addData(ByteBuffer buf, long timecode)
		{
			dataBuffers.add(buf);
			dataTimecodes.add(new Long(timecode));
			packetCount++;
		}

		/**
		 * The lists are cleared even when no writer exists, so stale packets never reach a later
		 * writer.
		 */
		final void flush(boolean force)
		{
			if (owner.mediaWriter != null && (packetCount > 0 || force))
			{
				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.firstWrite, force);
				owner.firstWrite = false;
			}
			packetCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}

}
