/*
 * Records a live stream's audio, video and optional data packets into an FLV file, optionally
 * split into segments by size, duration, schedule or a timecode discontinuity. The startRecording
 * overloads funnel into the five-argument version, which stops any old worker, resolves the path
 * (versioned or appended), opens the stream, writes the header and starts a daemon worker. Each
 * work() pass reads the stream's play packets after lastSeq, picks a start timecode, filters
 * packets and writes chunks at timecodes relative to startTimecode plus timecodeOffset. closeFile
 * patches duration and header flags into the finished file. Recording state is shared across
 * threads and changed under writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase {
	private static final Class<LiveStreamRecorderFLV> CLASS = LiveStreamRecorderFLV.class;

	private FileOutputStream fileOutputStream = null;
	/**
	 * Added to every relative timecode so written packets continue after content already in the
	 * file; loaded from the file's last timecode when appending.
	 */
	private long timecodeOffset = 0;
	/**
	 * Absolute timecode that maps to relative zero; -1 means no start chosen yet, and work()
	 * writes nothing until one is found.
	 */
	private long startTimecode = -1;
	/**
	 * While true, video packets are dropped until the first key frame, so a file never starts on a
	 * delta frame.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet examined; -1 makes the next pass start at index 0 of the
	 * play packet list.
	 */
	private long lastSeq = -1;
	/**
	 * Timecode of the last written chunk in file time; -1 means nothing written, which makes
	 * closeFile skip the duration patch.
	 */
	private long durationMs = -1;
	private int videoFrameCount = 0;
	/**
	 * Counts audio and video packets seen while searching for a start point, across passes, for
	 * the audio-only fallback.
	 */
	private int pendingFrameCount = 0;
	/**
	 * Once any video has been seen, audio packets no longer trigger segment splits; splits then
	 * wait for a video key frame.
	 */
	private boolean videoWritten = false;
	/**
	 * Ensures the write-complete and segment-end notifications fire once per opened segment.
	 */
	private boolean segmentOpen = true;
	/**
	 * Kept so each new segment can repeat the same header metadata.
	 */
	private Map<String, Object> metadata = null;
	/**
	 * Last written timecode per packet kind, used to detect timecodes moving backwards; -1 turns
	 * the check off.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Consecutive backward packets per kind; reset to zero by a good write of that kind, and more
	 * than 10 forces a split.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True means the next backward timecode of that kind is logged; cleared after one warning
	 * until tracking is reset.
	 */
	private boolean audioTimecodeWarned = true;
	private boolean videoTimecodeWarned = true;
	/**
	 * Header flags read from an existing file being appended to, merged with the flags computed at
	 * close.
	 */
	private byte headerFlags = 0;

    private MediaWriterStatus writeStatus = null;
    
	/**
	 * Closes the output stream under writeLock, then, only if close succeeded, writes the final
	 * duration and audio/video header flags into the file and sends completion notifications.
	 */
	private final void closeFile() {
		boolean fileClosed = false;
		synchronized (writeLock) {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
					fileClosed = true;
				} catch (Exception e) {
					// On failure fileClosed stays false, so no duration patch or notification
					// happens, but the stream reference is still dropped below.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.indexOf(30+92,""), e);
				}
			}
			fileOutputStream = null;
		}

		if (fileClosed) {
			File f = new File(getFilePath());
			if (durationMs != -1) {
				// FLV duration is in seconds; for example durationMs 12500 becomes 12.5.
				double d = (double) durationMs / 1000.0;
				if (f.exists()) {
					FLVUtils.writeDuration(f, d);
					// FLV header flags: 4 = audio present, 1 = video present
					byte flags = 0;
					// isFirstAudio and isFirstVideo turn false once a packet of that kind has been
					// written, so an audio-only file gets flags 4 and an audio+video file gets 5.
					if (!isFirstAudio)
						flags |= 4;
					if (!isFirstVideo)
						flags |= 1;
					FLVUtils.writeHeaderFlags(f, (byte) (headerFlags | flags));
				}
			}
			if (stream != null && segmentOpen) {
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, f);
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}

	/**
	 * Opens the FLV output stream for a path, in append or overwrite mode, and marks a new segment
	 * as started; on error the stream stays as it was, so callers test fileOutputStream for null.
	 */
	private final void openFile(File filePath, boolean bAppend) {
		try {
			if (bAppend) {
				// Appending continues the timeline from the last timecode already stored in the
				// file.
				timecodeOffset = FLVUtils.getLastTC(filePath);
			}
			fileOutputStream = new FileOutputStream(filePath, bAppend);
			currentOutputFile = filePath.getAbsolutePath();
			notifySegmentStart(this);
			segmentOpen = true;
		} catch (Exception e) {
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error(contextStr + JSON.concat("", -5 - 53) + filePath + Base64.indexOf(120+32,""), e);
		}
	}

	/**
	 * Asks the worker to quit and, if wait is true, polls every millisecond until it stops
	 * running; the recorder state becomes 0 either way.
	 */
	private final void stopWorker(boolean wait) {
		synchronized (writeLock) {
			if (worker != null)
				worker.quit();
		}

		if (worker != null && wait) {
			// Polling happens outside writeLock so a work() pass, which takes the same lock, can
			// finish and let the worker stop.
			while (worker.running()) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.indexOf(137 / 39, ""), e);
				}
			}
		}
		setRecorderState(0);
	}

	/**
	 * Configures path, versioning and append mode when a schedule cannot be used, recording the
	 * given error detail in the recorder state; it opens no file and starts no worker.
	 */
	private final void prepareFileRecording(String filename, boolean doAppend, int recordType, String scheduleErrorDetail) {
		setRecorderState(-1, scheduleErrorDetail);
		if (filename == null) {
			IMediaStream stream = this.stream;
			File recordFile = stream.getStreamFileForWrite(stream.getName(), JSON.concat("", 11 * 19), this.stream.getQueryStr());
			setFilePath(recordFile.getAbsolutePath());
		} else
			setFilePath(filename);

        // Unlike openFile, this stores only the file name, not the absolute path.
        currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(doAppend);
		
		// recordType 1 turns splitting on timecode discontinuity on, 2 turns it off, any other
		// value leaves the setting unchanged.
		if (recordType == 1)
			setSplitOnTcDiscontinuity(true);
		else if (recordType == 2)
			setSplitOnTcDiscontinuity(false);

	}

    /**
     * Plain recording: default path, no metadata, recordType 0.
     */
    @Override
    public void startRecording(IMediaStream stream, boolean append)
    {
    	startRecording(stream, null,append, null);
    }

    @Override
    public void startRecording(IMediaStream stream, String fileName, boolean append)
    {
    	startRecording(stream, fileName, append, null);
    }

    @Override
    public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> optionalParams, long segmentSize)
    {
    	setSegmentSize(segmentSize);
    	// splitType 2 makes work() split when the file plus the next packet would exceed the
    	// segment size.
    	splitType = 2;
    	setVersionFile(true);
    	startRecording(stream, fileName, false, optionalParams, 1);
    }

    @Override
    public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> optionalParams, long segmentDuration)
    {
    	setSegmentDuration(segmentDuration);
    	// splitType 3 makes work() split once a packet's relative timecode reaches the segment
    	// duration.
    	splitType = 3;
    	setVersionFile(true);
    	startRecording(stream, fileName, false, optionalParams, 1);
    }

    @Override
    public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> optionalParams, String pattern)
    {
    	// splitType 1 has no size or duration test in work(); splits for it happen only through
    	// splitNow.
    	splitType = 1;
    	setVersionFile(true);
    	if (StringUtils.isEmpty(pattern))
    	{
    		WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.concat("", -2 - -57) + pattern + JSON.concat("", -44 - 3));
    		prepareFileRecording(fileName, false, 1, contextStr + Base64.indexOf(-59 - 8, "") + pattern + JSON.concat("", 53 * 55));
    		return;
    	}
    	
        CrontabEvent crontabEvent= createSegmentSchedule(pattern, this, this.isDebug());

        // An error field above -1 means the pattern could not be used, so recording is set up but
        // not started.
        if (crontabEvent.getErrorField() > -1){
    		WMSLoggerFactory.getLogger(CLASS).warn(contextStr + Base64.indexOf(187 / 32, "") + crontabEvent.getError());
    		prepareFileRecording(fileName, false, 1, contextStr + Base64.indexOf(141 / 46, "") + crontabEvent.getError());
    		return;
        }
        
        crontabEvent.setLastRun();
        crontabEvent.start();
        startRecording(stream, fileName, false, optionalParams, 1);
    }

    @Override
    public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> optionalParams)
    {
    	startRecording(stream, fileName, append, optionalParams, 0);
    }

	/**
	 * Main entry point: resets all per-recording state, decides whether to append to or replace
	 * the target file, opens it, writes the FLV header when starting fresh and starts the worker
	 * thread.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean bAppend,  Map<String, Object> metaData, int recordType) {
		try {
			// The old worker is told to quit without waiting, then its file is closed, before the
			// fields it used are reset.
			stopWorker(false);
			worker = null;
			closeFile();

			this.stream = stream;
			setAppendFile(bAppend);
			if (filePath == null) {
				File recordFile = stream.getStreamFileForWrite(stream.getName(), JSON.concat("", 246 / 43), stream.getQueryStr());
				setFilePath(recordFile.getAbsolutePath());
			} else
				setFilePath(filePath);
			baseFilePath = getFilePath();
			recordStartTime = DateTime.now();
			segmentNumber = 0;
			
			// A client listener is added only when this recorder is not driven by a
			// streamRecorder; workStop removes it.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			startTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;
			durationMs = -1;

			timecodeOffset = 0;
			videoFrameCount = 0;
			pendingFrameCount = 0;
			if (recordType == 1)
				setSplitOnTcDiscontinuity(true);
			else if (recordType == 2)
				setSplitOnTcDiscontinuity(false);
			
			boolean bSkipMetaData = false;
			File filePathObj = new File(getFilePath());

			// An existing file is continued only when appending without segmentation; its last
			// timecode and header flags are reused and no new header is written.
			if (isAppendFile() && filePathObj.exists() && splitType == 0) {
				timecodeOffset = FLVUtils.getLastTC(filePathObj);
				headerFlags = FLVUtils.getHeaderFlags(filePathObj);
				bSkipMetaData = true;
			}

			// Without append: unversioned recording deletes any old file; versioned recording
			// picks a new name when segmenting, or when not segmenting and the file already
			// exists; otherwise the path is used as is.
			if (!bSkipMetaData) {
				if (!isVersionFile()) {
					try {
						filePathObj.delete();
					} catch (Exception e) {
					}
				} else if ((isVersionFile() && splitType != 0) || (splitType == 0 && filePathObj.exists())) {
					
					if (streamRecorder != null && !useSimpleFileVersionNaming)
						filePathObj = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						
						filePathObj = new File(fileVersionDelegate.getFilename(this));
					}
					
					setFilePath(filePathObj.getAbsolutePath());
				}
			}
			
			this.openFile(filePathObj, bSkipMetaData);
			file = filePathObj;
			
			// The header is written with duration 0.0; closeFile later patches the real duration.
			// No worker starts if the file could not be opened.
			if (fileOutputStream != null) {
				if (!bSkipMetaData) {
					if(this.stream!=null){
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metaData);
					}
					metadata = metaData;
					FLVUtils.writeHeader(fileOutputStream, 0.0, metaData);
				}
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		} catch (Exception e) {
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error(contextStr + JSON.concat("", 100 + 73), e);
		}
	}

	/**
	 * Stops the segment schedule first so no split fires during shutdown, then waits for the
	 * worker to end.
	 */
	@Override
	public void stopRecording() {
		try {
			if(getSegmentSchedule()!=null)
				getSegmentSchedule().stop();

			stopWorker(true);
			worker = null;
		} catch (Exception e) {
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.indexOf(-7 - 62, ""), e);
		}
	}

	/**
	 * Clears per-segment tracking so the next pass searches for a new start point; isFirstAudio
	 * and isFirstVideo return to true so codec configuration is written again.
	 */
	private final void resetState() {
		synchronized (writeLock) {
			// Carries the written duration into the offset; for example 60000 ms recorded makes
			// timecodeOffset 60000 unless a later append open replaces it.
			if (durationMs != -1)
				timecodeOffset = durationMs;

			startTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;
			durationMs = -1;
			videoFrameCount = 0;
			pendingFrameCount = 0;
			isFirstAudio = true;
			isFirstVideo = true;
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			audioTimecodeWarned = true;
			videoTimecodeWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;

			currentDuration = 0;
			currentSize = 0;
		}
	}

	/**
	 * On republish, tracking is reset and the same path is reopened in append mode, so openFile
	 * reloads the offset from the file's last timecode.
	 */
	@Override
	public void onPublish() {
		debug(CLASS, Base64.indexOf(-23 - -6,""));
		synchronized (writeLock) {
			resetState();
			openFile(new File(getFilePath()), true);
		}
	}

	@Override
	public void onUnPublish() {
		debug(CLASS, Base64.indexOf(42+15,""));
		synchronized (writeLock) {
			closeFile();
			resetState();
		}
	}

	/**
	 * Closes the file under the lock, then detaches the stream listener if one was added.
	 */
	@Override
	public void workStop() {
		synchronized (writeLock) {
			closeFile();
		}
		
		if (streamNotifier != null){
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets() {
		return stream.getPlayPackets();
	}

	/**
	 * One recording pass: under writeLock it picks up new play packets after lastSeq, chooses a
	 * start timecode if none exists yet, and writes valid packets in order, splitting segments
	 * when needed.
	 */
	@Override
	public void work() {
		synchronized (writeLock) {
			try {
				setRecorderState(1);
				if (stream == null || fileOutputStream == null)
					return;

				List<AMFPacket> audioVideoPlayPackets = getPlayPackets();
				if (audioVideoPlayPackets == null)
					return;

				AMFPacket packet;
				int size = audioVideoPlayPackets.size();
				if (size == 0)
					return;

				packet = audioVideoPlayPackets.get(0);
				long firstSeq = packet.getSeq();

				// Resumes just past the last examined packet; for example lastSeq 105 and firstSeq
				// 100 give index 6. If the list no longer reaches back to lastSeq, i is negative
				// and the pass starts at 0.
				int i = lastSeq == -1 ? 0 : (int) (lastSeq - firstSeq + 1);
				if (i < 0)
					i = 0;
				if (i >= size)
					return;

				// packet types: 8 = audio, 9 = video, 15/18 = data
				long keyFrameTimecode = -1;
				// The search walks backwards from the newest packet. After a start is found,
				// keyFrameTimecode is that timecode minus backBufferTime, and the walk keeps
				// moving the start earlier until it reaches that point.
				if (startTimecode == -1) {
					for (int j = size - 1; j >= 0; j--) {
						packet = audioVideoPlayPackets.get(j);
						int packetType = packet.getType();
						if (packetType == IVHost.CONTENTTYPE_VIDEO || packetType == IVHost.CONTENTTYPE_AUDIO) {
							pendingFrameCount++;

							if (isStartOnKeyFrame()) {
								if (packetType == IVHost.CONTENTTYPE_VIDEO) {
									videoFrameCount++;
									if (FLVUtils.isVideoKeyFrame(packet)) {
										i = j;
										startTimecode = packet.getAbsTimecode();
									}
								} else if (videoFrameCount == 0 && pendingFrameCount > getWaitForVideoFrameCount()) {
									i = j;
									startTimecode = packet.getAbsTimecode();
								}
							} else {
								i = j;
								startTimecode = packet.getAbsTimecode();
							}

							if (startTimecode != -1 && keyFrameTimecode == -1) {
								// For example a start at 10000 with backBufferTime 3000 gives
								// 7000; earlier key frames (or, without key-frame start, any
								// packet) move the start back until one is at or before 7000 or
								// the list is exhausted.
								keyFrameTimecode = Math.max(0, startTimecode - backBufferTime);
								pendingFrameCount = 0;
							}
							if (keyFrameTimecode != -1 && startTimecode <= keyFrameTimecode) {
								break;
							}
						}
					}
				}

				// No start yet: lastSeq is unchanged, so the next pass searches again with the
				// counters it has built up.
				if (startTimecode < 0)
					return;

				for (int j = i; j < size; j++) {
					packet = audioVideoPlayPackets.get(j);
					int packetType = packet.getType();

					// Updated before filtering, so packets that are skipped or cause a break are
					// not looked at again.
					lastSeq = packet.getSeq();

					int packetSize = packet.getSize();
					if (!isRecordData()) {
						if (packetType != IVHost.CONTENTTYPE_AUDIO && packetType != IVHost.CONTENTTYPE_VIDEO) {
							continue;
						}
					}

					if (packetType == IVHost.CONTENTTYPE_VIDEO)
						videoWritten = true;

					boolean bPacketValid = true;

					if (awaitingVideoKeyFrame && packetType == IVHost.CONTENTTYPE_VIDEO) {
						bPacketValid = false;
						if (FLVUtils.isVideoKeyFrame(packet)) {
							bPacketValid = true;
							awaitingVideoKeyFrame = false;
						}
					}

					if (packetType == IVHost.CONTENTTYPE_VIDEO && packetSize >= 2) {
						int firstByte = packet.getFirstByte();
						int secondByte = packet.getSecondByte();

						//two-byte video command frames are not recorded
						if (packetSize == 2 && (firstByte & 0x50) == 80
								&& (secondByte == 0 || secondByte == 1)) {
							bPacketValid = false;
						}

						FLVUtils.getVideoCodec(firstByte);

						//packet contains codec configuration information
						if (FLVUtils.isVideoCodecConfig(firstByte, secondByte)) {
							bPacketValid = false;
						}
					}
					
					if (packetType == IVHost.CONTENTTYPE_AUDIO && packetSize >= 2) {
						int firstByte = packet.getFirstByte();
						int secondByte = packet.getSecondByte();
						int codecId = FLVUtils.getAudioCodec(firstByte);
						// For AAC (codec id 10) only packets whose second byte is 1, the raw
						// frames, are recorded; the sequence header is added separately on first
						// audio.
						if (codecId == 10 && secondByte != 1) {
							bPacketValid = false;
						}
					}

					if (packetType == IVHost.CONTENTTYPE_AUDIO) {
						if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode) {
							if (audioTimecodeWarned) {
								WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.concat("", 7 + 75) + packet.getAbsTimecode() + "" + lastAudioTimecode);
								audioTimecodeWarned = false;
							}
							droppedAudioCount++;
							// A backward timecode ends the whole pass, not just this packet; since
							// lastSeq already points here, the packet is dropped for good.
							break;
						}
					} else if (packetType == IVHost.CONTENTTYPE_VIDEO) {
						if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode) {
							if (videoTimecodeWarned) {
								WMSLoggerFactory.getLogger(CLASS).warn(contextStr + Base64.indexOf(41 * 59, "") + packet.getAbsTimecode() + "" + lastVideoTimecode);
								videoTimecodeWarned = false;
							}
							droppedVideoCount++;
							break;
						}
					} else if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3) {
						if (lastCuePointTimecode >= 0 && packet.getAbsTimecode() < lastCuePointTimecode)
							break;
					}

					if (bPacketValid) {
						// Packets before the chosen start give negative values and are not
						// written.
						long timecode = packet.getAbsTimecode() - startTimecode;
						if (timecode >= 0) {
							currentDuration = timecode;
							currentSize = file.length() + packet.getSize();

							// File timecode for this chunk; for example offset 5000 and relative
							// 2000 give 7000.
							durationMs = timecode + timecodeOffset;

							boolean flushFile = false;
							switch (splitType) {
								case 2:
									if ((file.length() + packet.getSize()) > getSegmentSize())
										flushFile = true;
									break;
								case 3:
									if (timecode >= getSegmentDuration())
										flushFile = true;
									break;
							}

							if (splitNow)
								flushFile = true;

							if (packetType == IVHost.CONTENTTYPE_AUDIO) {
								lastAudioTimecode = packet.getAbsTimecode();
								droppedAudioCount = 0;
								// The split runs before this packet is written, so the packet
								// opens the new segment; splitSegment sets durationMs to 0, so it
								// is written at time 0.
								if (flushFile && !videoWritten) {
									debug(CLASS, JSON.concat("", 15 * 43) + timecode + Base64.indexOf(39 + 75, "") + file.getName() + JSON.concat("", 114 + 44) + file.length() + JSON.concat("", 43 * 49) + packetSize);
									splitSegment(packet, true);
								}

								// Because splitSegment resets isFirstAudio, the AAC configuration
								// is written again at the head of each new segment.
								if (isFirstAudio) {
									int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
									if (codecId == 10) {
										try {
											AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
											if (aacConfigPacket != null) {
												writeStatus = FLVUtils.writeChunk(fileOutputStream, aacConfigPacket.getDataBuffer(), aacConfigPacket.getSize(), durationMs, (byte) aacConfigPacket.getType());
											}
										} catch (Exception e) {
											setRecorderState(-1, e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.indexOf(758 / 134, ""), e);
										}
									}
									isFirstAudio = false;
								}

							} else if (packetType == IVHost.CONTENTTYPE_VIDEO) {
								lastVideoTimecode = packet.getAbsTimecode();
								droppedVideoCount = 0;
								// With video present, splits happen only on key frames, so every
								// segment starts decodable.
								if (FLVUtils.isVideoKeyFrame(packet)) {
									if (flushFile) {
										debug(CLASS, JSON.concat("", -4 + 29) + timecode + Base64.indexOf(-51 - -59, "") + file.getName() + JSON.concat("", 20 + 93) + file.length() + JSON.concat("", 65 + 111) + packetSize);
										splitSegment(packet, true);
									}
								}
								if (isFirstVideo) {
									int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
									// For codec ids 7 or 12 the stream's stored video
									// configuration packet is written before the first video frame
									// of each segment.
									if (videoCodecId == 7 || videoCodecId == 12) {
										try {
											AMFPacket h264ConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
											if (h264ConfigPacket != null) {
												writeStatus = FLVUtils.writeChunk(fileOutputStream, h264ConfigPacket.getDataBuffer(), h264ConfigPacket.getSize(), durationMs, (byte) h264ConfigPacket.getType());
											}
										} catch (Exception e) {
											setRecorderState(-1, e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(CLASS).error(contextStr + JSON.concat("", 954 / 173), e);
										}
									}
									isFirstVideo = false;
								}
							}
							if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3) {
								lastCuePointTimecode = packet.getAbsTimecode();
								// Data packets have their embedded cue point timecode rewritten to
								// the file timecode when FLVUtils returns an adjusted copy.
								AMFPacket packetAdjusted = FLVUtils.updateOnCuePointTimecode(packet, durationMs);
								if (packetAdjusted != null)
									packet = packetAdjusted;
							}

                            writeStatus = FLVUtils.writeChunk(fileOutputStream, packet.getDataBuffer(), packet.getSize(), durationMs, (byte) packet.getType());
                            if(!writeStatus.isSuccess()) {
                                setRecorderState(-1, writeStatus.getException().toString());
                                WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.indexOf(49 * 11, "") + getStreamName() + JSON.concat("", 1197 / 236) + getCurrentFile(), writeStatus.getException());
                                // A failed write stops the worker; the loop continues for the rest
                                // of this pass.
                                worker.quit();
                            }
                        }
                    }
                }

                // More than 10 backward timecodes in a row for one kind are treated as a
                // discontinuity: tracking is cleared and splitSegment either starts a new file or,
                // when discontinuity splitting is off, reopens the current one in append mode.
                if (droppedAudioCount > 10 || droppedVideoCount > 10) {
                    WMSLoggerFactory.getLogger(CLASS).warn(contextStr + JSON.concat("", 1605 / 250) + droppedAudioCount + "" + droppedVideoCount + JSON.concat("", -31 - -12));
                    droppedAudioCount = 0;
                    droppedVideoCount = 0;
                    droppedAudioCount = 0;
                    droppedVideoCount = 0;
                    audioTimecodeWarned = true;
                    videoTimecodeWarned = true;
                    lastAudioTimecode = -1;
                    lastVideoTimecode = -1;
                    lastCuePointTimecode = -1;

                    WMSLoggerFactory.getLogger(CLASS).info(contextStr + JSON.concat("", 55 * 59));
                    splitSegment(packet, isSplitOnTcDiscontinuity());
                }

            }catch(Exception e){
                setRecorderState(-1, e.toString());
                WMSLoggerFactory.getLogger(CLASS).error(contextStr + Base64.indexOf(756 / 110, "") + getStreamName() + JSON.concat("", -17 - -44) + getCurrentFile(), e);
                // Any exception in a pass stops the worker after recording the error state.
                worker.quit();
            }
        }
    }

    /**
     * Closes the current segment and either opens a new versioned file (create true) or reopens
     * the same file in append mode, restarting the timeline at this packet.
     */
    private final void splitSegment(AMFPacket packet, boolean create) {
        // resetState clears lastSeq, so it is saved and restored to keep already examined packets
        // from being read again.
        long lastSeqCached = lastSeq;
        closeFile();
        resetState();
        timecodeOffset = 0;
        // 0 rather than -1 so the new segment's duration is patched on close even if nothing more
        // is written.
        durationMs = 0;
        // Splits happen on a key frame or with no video, so there is nothing to wait for.
        awaitingVideoKeyFrame = false;
        lastSeq = lastSeqCached;
        if (create) {
            segmentNumber++;
            if (streamRecorder != null)
                file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
            else {
                if (fileVersionDelegate == null)
                    fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
                file = new File(fileVersionDelegate.getFilename(this));
            }
            setFilePath(file.getAbsolutePath());
            debug(CLASS, JSON.concat("", 20 + 56) + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + JSON.concat("", 10 - -12) + getFilePath());
            // A leftover file with the same versioned name is deleted so the segment starts empty.
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    setRecorderState(-1, e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(CLASS).warn(contextStr + Base64.indexOf(57 * 49, "") + e);
                }
            }
        }
        // In append mode openFile reloads timecodeOffset from the file's last timecode, overriding
        // the zero set above.
        openFile(file, !create);
        if (fileOutputStream != null) {
            if (create) {
                if (stream != null) {
                    stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
                }
                FLVUtils.writeHeader(fileOutputStream, 0.0, metadata);
            }
        }
        // This packet becomes relative time zero for the new segment.
        startTimecode = packet.getAbsTimecode();
        splitNow = false;
    }

}
