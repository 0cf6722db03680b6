/*
 * A fixed 32-slot table of per-channel level readings; levelDataCount tells how many leading slots
 * are in use.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceAudioLevelDataAll
{
	private static final Class<TranscoderCaptureDeviceAudioLevelDataAll> CLASS = TranscoderCaptureDeviceAudioLevelDataAll.class;
	private static final String CLASSNAME = "TranscoderCaptureDeviceAudioLevelDataAll";
	
	public static final int AUDIO_MAX_CHANNELS = 32;
	
	public TranscoderCaptureDeviceAudioLevelDataAllChannel[] levelData = new TranscoderCaptureDeviceAudioLevelDataAllChannel[AUDIO_MAX_CHANNELS];
	public int levelDataCount = 0;
	
	/**
	 * Clears only the count, so slot objects stay in place for reuse.
	 */
	public void reset() {
		try {
			levelDataCount = 0;
		} catch (TranscoderCaptureDeviceAudioLevelDataAll$IOException e) {
		}
	}
}
