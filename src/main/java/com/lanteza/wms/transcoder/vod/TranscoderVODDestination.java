/*
 * Describes one output of a VOD transcode: the stream name group member it belongs to, the stream
 * destination settings, the video frame size and its holder, and a property bag. The group member
 * and stream destination are read and written under a private lock, and isAudioOnly checks the
 * member under that same lock. The frame size fields have no locking.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

public class TranscoderVODDestination {
	/**
	 * Guards only nameGroupMember and streamDestination; the frame size fields below are accessed
	 * without it.
	 */
	protected Object lock = new Object();
	protected TranscoderStreamNameGroupMember nameGroupMember = null;
	protected TranscoderStreamDestination streamDestination = null;
	protected TranscoderVideoFrameSize videoFrameSize = null;
	protected TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;
	/**
	 * Created once per instance with no setter, so every call to getProperties returns the same
	 * object.
	 */
	protected WMSProperties properties = new WMSProperties();

	public TranscoderStreamNameGroupMember getNameGroupMember() {
		TranscoderStreamNameGroupMember transcoderStreamNameGroupMember;
		synchronized (this.lock) {
			transcoderStreamNameGroupMember = this.nameGroupMember;
		}
		return transcoderStreamNameGroupMember;
	}

	public void setNameGroupMember(TranscoderStreamNameGroupMember nameGroupMember2) {
		synchronized (this.lock) {
			this.nameGroupMember = nameGroupMember2;
		}
	}

	public TranscoderStreamDestination getStreamDestination() {
		TranscoderStreamDestination transcoderStreamDestination;
		synchronized (this.lock) {
			transcoderStreamDestination = this.streamDestination;
		}
		return transcoderStreamDestination;
	}

	public void setStreamDestination(TranscoderStreamDestination streamDestination2) {
		synchronized (this.lock) {
			this.streamDestination = streamDestination2;
		}
	}

	/**
	 * With no group member set this returns false; otherwise the answer comes from the member's
	 * media list rendition, read under the lock so the member cannot be swapped mid-check.
	 */
	public boolean isAudioOnly() {
		boolean z;
		synchronized (this.lock) {
			z = this.nameGroupMember == null ? false : this.nameGroupMember.getMediaListRendition().isWowzaAudioOnly();
		}
		return z;
	}

	/**
	 * Unlike the group member and stream destination, this and the holder are read and written
	 * without the lock.
	 */
	public TranscoderVideoFrameSize getVideoFrameSize() {
		return this.videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize2) {
		this.videoFrameSize = videoFrameSize2;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder() {
		return this.videoFrameSizeHolder;
	}

	public void setVideoFrameSizeHolder(TranscoderVideoFrameSizeHolder videoFrameSizeHolder2) {
		this.videoFrameSizeHolder = videoFrameSizeHolder2;
	}

	public WMSProperties getProperties() {
		return this.properties;
	}
}
