/*
 * Writes out a stream's packets. setMediaWriterItem and setParent set the writer up. writePackets
 * then takes lists of audio, video and data packets with their timecode lists, plus flags marking
 * a new file and the final write. The remaining setters control metadata entries, file versioning,
 * waiting for a video key frame before audio, data or video, and calculated audio timecodes.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.nio.ByteBuffer;
import java.util.List;

public interface IMediaWriter
{
	public abstract void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	public abstract void setParent(IMediaStream parent);

	public abstract void writePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List<?> extraPackets, boolean isNewFile, boolean isFinal);

	public abstract void putMetaData(String key, AMFData value);

	public abstract long getDuration();

	public abstract void setVersionFile(boolean versionFile);

	public abstract void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public abstract void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame);

	public abstract void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame);

	public abstract void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes);
}
