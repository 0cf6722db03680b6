/*
 * Holds five flags describing a DVR stream store and packs them into two bytes: a version byte of
 * 1 followed by one flag byte. serialize writes that form, and deserialize reads it back or
 * returns null when the bytes cannot be read.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState {
	private final static Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
	private boolean recording = false;
	private boolean recordingPaused = false;
	private boolean live = false;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay) {
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	/**
	 * isCanRecord and canRecord read the same field, as do isCanPlay and canPlay.
	 */
	public boolean isCanRecord() {
		return canRecord;
	}

	public void setCanRecord(boolean canRecord) {
		this.canRecord = canRecord;
	}

	public boolean isCanPlay() {
		return canPlay;
	}

	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused) {
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isRecordingPaused() {
		return recordingPaused;
	}

	public boolean isLive() {
		return live;
	}

	public boolean canRecord() {
		return this.canRecord;
	}

	public boolean canPlay() {
		return this.canPlay;
	}

	public byte[] serialize() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		serialize(out);
		return bo.toByteArray();
	}

	/**
	 * Errors are logged, not thrown, so a failing stream may be left with only part of the two
	 * bytes written.
	 */
	public void serialize(DataOutputStream out) {
		try {
			int version = 1;
			out.writeByte(version);
			if (version == 1) {
				// Each flag adds its own bit: recording 1, paused 2, live 4, canRecord 8 and
				// canPlay 16; e.g. recording with canPlay gives 17, and the maximum of 31 fits in
				// a byte.
				byte flags = 0;
				if (this.recording)
					flags += 1;
				if (this.recordingPaused)
					flags += 2;
				if (this.live)
					flags += 4;
				if (this.canRecord)
					flags += 8;
				if (this.canPlay)
					flags += 16;

				out.writeByte(flags);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 1424 / 215), e);
		}
	}

	public static DvrStreamStoreState deserialize(byte[] content) {
		return deserialize(ByteBuffer.wrap(content));
	}

	public static DvrStreamStoreState deserialize(ByteBuffer content) {
		DvrStreamStoreState ret = null;
		// Fewer than two remaining bytes cause a buffer underflow, which is logged and gives a
		// null result; on success the buffer's position moves forward by two.
		try {
			// version byte
			content.get();
			byte flags = content.get();
			boolean recording = (flags & 1) != 0;
			boolean recordingPaused = (flags & 2) != 0;
			boolean live = (flags & 4) != 0;
			boolean canRecord = (flags & 8) != 0;
			boolean canPlay = (flags & 16) != 0;

			ret = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-61 - -64, ""), e);
		}
		return ret;
	}

	@Override
	public String toString() {
		return String.format(
				JSON.concat("", 27 - 61), recording,
				recordingPaused, live, canRecord, canPlay);
	}

}
