/*
 * Declares a media file reader that a stream plays from. It is set up with init, its
 * MediaReaderItem and properties, then opened on a base path and media name. Once open, it reports
 * metadata buffers, duration, length and path, and it can rewind or seek. It writes packets
 * through a PlaylistCursor and PlaylistWriteControl, reporting into PlaylistReaderWriteResults and
 * a writeStats array. Its position can be read and set back as an IMediaReaderStreamPosition.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public interface IMediaReader
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);

	public abstract void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public abstract void setProperties(WMSProperties properties);

	public abstract void open(String basePath, String mediaName);

	public abstract void close();

	public abstract boolean isOpen();

	public abstract List<ByteBuffer> getMetadata();

	public abstract void rewind();

	public abstract PlaylistSeekResult seek(long seekTimecode, int seekType);

	/**
	 * Writes to an output stream using AMF objects for audio, video and data, with
	 * FastPlaySettings giving the multiplier, direction and start timecode.
	 */
	public abstract int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean dropTCOnReset);

	/**
	 * Takes the same cursor, control, results, stats and fast-play arguments as the stream
	 * overload, but adds packets to the given list instead of an output stream.
	 */
	public abstract int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings);

	public abstract int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean dropTCOnReset);

	public abstract int sendZeroLengthPacket(int packetType, int timecode, boolean isAbsOverride, IMediaStream stream, OutputStream outputStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean dropTCOnReset);

	public abstract void startPlayback();

	public abstract long getDuration();

	public abstract long getLength();

	public abstract String getPath();

	public abstract String getMediaExtension();

	public abstract IMediaReaderStreamPosition getStreamPosition();

	/**
	 * Takes a position from getStreamPosition, whose isValid reports whether it holds a usable
	 * position.
	 */
	public abstract void setStreamPosition(IMediaReaderStreamPosition streamPosition);
}
