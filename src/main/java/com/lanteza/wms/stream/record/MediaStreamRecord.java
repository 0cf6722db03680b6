/*
 * Recording-side media stream: it keeps the base MediaStream's per-track timecode and size fields
 * but hands every incoming packet and publish action to a RecordReceiver created in the
 * constructor. init must run before packets arrive: it lets the base class initialise with the
 * given properties, reads the recording options from them with defaults, pushes each option into
 * the receiver and only then calls the receiver's own init. Each data method copies the current
 * timecode and size under the shared lock and calls the receiver outside it.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream {
	
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord() {
		super();
		// The receiver is built with a reference to this stream and exists from construction, so
		// the delegating setters below can be called before init.
		recordReceiver = new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap params, int debugParam, WMSProperties props) { 
		super.init(params, debugParam, props);
		
		// Properties are fetched only after super.init has run with the passed props.
		WMSProperties mediaCasterProperties = getProperties();

		boolean debugRecordWrites = mediaCasterProperties.getPropertyBoolean(Base64.indexOf(59 * 33, ""), false);
		boolean versionFileDefault = mediaCasterProperties.getPropertyBoolean(Base64.indexOf(-24 - -53, ""), false);
		// This setting falls back to the value read on the previous line rather than a fixed
		// false, so that property acts as its default when this key is absent.
		boolean versionFile = mediaCasterProperties.getPropertyBoolean(Base64.indexOf(5 + 9, ""), versionFileDefault);
		
		boolean videoWaitForKeyFrame = mediaCasterProperties.getPropertyBoolean(JSON.concat("", 6 - -13), true);

		boolean audioWaitForVideoKeyFrame = mediaCasterProperties.getPropertyBoolean(JSON.concat("", 1383 / 253), false);
		boolean dataWaitForVideoKeyFrame = mediaCasterProperties.getPropertyBoolean(Base64.indexOf(126 - 112, ""), false);

		boolean useCalculatedAudioTimecodes = mediaCasterProperties.getPropertyBoolean(JSON.concat("", 11 * 35), true);
		boolean skipKeyFrameIfNoAudio = mediaCasterProperties.getPropertyBoolean(Base64.indexOf(1346 / 238, ""), true);
		// Tolerance defaults to 150 and maximum drop time to 4000; both are passed on as plain
		// ints with no range check here.
		int skipKeyFrameIfNoAudioTolerance = mediaCasterProperties.getPropertyInt(JSON.concat("", 330 / 108), 150);
		int skipKeyFrameIfNoAudioMaxDropTime = mediaCasterProperties.getPropertyInt(Base64.indexOf(30 - -32, ""), 4000);
		
		int maxWaitingPackets = mediaCasterProperties.getPropertyInt(JSON.concat("", 61 + 6), 100000);
		int minBufferTime = mediaCasterProperties.getPropertyInt(Base64.indexOf(-32 - -20, ""), 5000);
		
		recordReceiver.setDebugRecordWrites(debugRecordWrites);
		
		recordReceiver.setVersionFile(versionFile);

		recordReceiver.setWaitForVideoKeyFrame(videoWaitForKeyFrame);
		recordReceiver.setAudioWaitForVideoKeyFrame(audioWaitForVideoKeyFrame);
		recordReceiver.setDataWaitForVideoKeyFrame(dataWaitForVideoKeyFrame);
		
		recordReceiver.setUseCalculatedAudioTimecodes(useCalculatedAudioTimecodes);
		recordReceiver.setSkipKeyFrameIfNoAudio(skipKeyFrameIfNoAudio);
		recordReceiver.setSkipKeyFrameIfNoAudioTolerance(skipKeyFrameIfNoAudioTolerance);
		recordReceiver.setSkipKeyFrameIfNoAudioMaxDropTime(skipKeyFrameIfNoAudioMaxDropTime);
		
		recordReceiver.setMaxWaitingPackets(maxWaitingPackets);
		recordReceiver.setMinBufferTime(minBufferTime);
		
		// The receiver's init comes last so that it sees every option set above.
		recordReceiver.init();
	}
	
	public void resetRecord() {
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] videoData, int offset, int len) {
		long videoTC;
		int videoSize;
		
		// Only the two fields are read inside the lock, giving a matching timecode and size pair;
		// the receiver call runs outside it, so packet handling does not hold the lock.
		synchronized (lock) {
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		
		recordReceiver.addVideoData(videoData, offset, len, videoSize, videoTC);
	}

	public void addDataData(byte[] dataData, int offset, int len) {
		long dataTC;
		int dataSize;
		
		synchronized (lock) {
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		
		recordReceiver.addDataData(dataData, offset, len, dataSize, dataTC);
	}

	public void addAudioData(byte[] audioData, int offset, int len) {
		
		int audioSize;		
		long audioTC;
		
		synchronized (lock) {
			audioTC = this.audioTC;
			audioSize = this.audioSize;						
		}

		recordReceiver.addAudioData(audioData, offset, len, audioSize, audioTC);
	}
	
	/**
	 * Each of these getters snapshots the track's size under the lock and lets the receiver
	 * compute the result from that value.
	 */
	public int getAudioMissing() {
		int audioSize = 0;
		synchronized (lock) {
			audioSize = this.audioSize;
		}
		return this.recordReceiver.getAudioMissing(audioSize);
	}	
	
	public int getVideoMissing() {
		int videoSize = 0;
		synchronized (lock) {
			videoSize = this.videoSize;
		}
		return this.recordReceiver.getVideoMissing(videoSize);
	}	

	public int getDataMissing() {
		int dataSize = 0;
		synchronized (lock) {
			dataSize = this.dataSize;
		}
		return this.recordReceiver.getDataMissing(dataSize);
	}	

	/**
	 * The base reset is called explicitly because this class overrides reset with an empty body.
	 */
	public void publish() {
		recordReceiver.publish();
		super.reset();
	}
	
	/**
	 * This stream never plays, so play reports false; reset, resetNoLookup and trim do nothing
	 * here.
	 */
	public boolean play() { return false; }
	
	public void resetNoLookup() { }
	
	public void reset() { }

	public void updateLoggingValues() {
		super.updateLoggingValues();
		// Receiver logging values are refreshed only when the stream is not in play mode.
		if(!isPlay()) recordReceiver.updateLoggingValues();
	}
	
	/**
	 * In play mode the base class supplies the value; otherwise length, and size below, come from
	 * the receiver.
	 */
	public double length() {
		if(isPlay())
    		return super.length();
    	return recordReceiver.length();
	}
	
	public long size() {
		if(isPlay())
    		return super.size();
    	return recordReceiver.size();
	}
	
	public void trim() { }

	public void startPublishing() {
		recordReceiver.startPublishing();
	}
	
	public void stopPublishing() {
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile) {
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket() {
		recordReceiver.startAudioPacket();		
	}

	public void startVideoPacket() {
		recordReceiver.startVideoPacket();		
	}
	
	public void startDataPacket() {
		recordReceiver.startDataPacket();		
	}
	
	public int getPublishVideoCodecId() {
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() {
		return recordReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId) {
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId) {
		recordReceiver.setAudioCodecId(audioCodecId);
	}	
}
