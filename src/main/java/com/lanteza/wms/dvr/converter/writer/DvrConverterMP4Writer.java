/*
 * init must run before any data is written, since only the READY state lets writeData and stop
 * act, and the setters take effect only if called before init. init resolves the output path,
 * removes any old file and wires a MediaWriterH264 to a disconnected stream that reports that path
 * for writing. writeData rebases packet timecodes and hands parallel buffer and timecode lists to
 * the media writer, and stop sends an empty final call. Every caught exception goes through fail,
 * which records the message and moves to ERROR.
 */
package com.lanteza.wms.dvr.converter.writer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.converter.DvrConverterControlBase;
import com.lanteza.wms.dvr.converter.DvrConverterData;
import com.lanteza.wms.dvr.converter.DvrConverterLogger;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the packets read from a DVR store to an MP4 file through the MP4 media writer. The file is
 * named by the file name (default: the store name) with an .mp4 extension, in the file destination of
 * the converter control (default: the stream storage directory of the application instance).
 * Timecodes in the file start at 0 with the first packet written.
 */
public class DvrConverterMP4Writer extends DvrConverterLogger
{
	public static final String FILE_EXTENSION = ".mp4";

	public enum MP4WRITER_STATE
	{
		UNINITIALIZED,
		READY,
		COMPLETE,
		STOPPED,
		ERROR
	}

	private IApplicationInstance appInstance = null;
	private String storeName = null;
	private String filename = null;
	private DvrConverterControlBase converterControl = null;

	private File outputFile = null;
	private MediaWriterH264 mediaWriter = null;

	/**
	 * True until the first writeData reaches the media writer; it is passed as that writer's
	 * first-call flag, and stop checks it to skip the final call when nothing was written.
	 */
	private boolean firstWrite = true;
	/**
	 * -1 means not yet set; init resets it and the first non-empty batch fixes it.
	 */
	private long baseTimecode = -1;
	private long duration = 0;

	private MP4WRITER_STATE state = MP4WRITER_STATE.UNINITIALIZED;
	private String errorString = null;

	public DvrConverterMP4Writer(IApplicationInstance appInstance, String storeName, String filename)
	{
		this.appInstance = appInstance;
		this.storeName = storeName;
		this.filename = filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public void setConverterControl(DvrConverterControlBase converterControl)
	{
		this.converterControl = converterControl;
	}

	/**
	 * Set up the output file (an existing file is replaced) and the media writer.
	 */
	public boolean init()
	{
		try
		{
			// A blank file name, including one of spaces only, falls back to the store name; if
			// both are blank init fails.
			String name = filename;
			if (name == null || name.trim().length() == 0)
				name = storeName;
			if (name == null || name.trim().length() == 0)
				return fail("no output file name");
			// The check ignores case: "show.MP4" is kept, "show" becomes "show.mp4".
			if (!name.toLowerCase().endsWith(FILE_EXTENSION))
				name += FILE_EXTENSION;

			// The control's destination wins; the stream storage directory is used only when the
			// control is absent or returns null.
			String destination = (converterControl != null) ? converterControl.getFileDestination() : null;
			if (destination == null && appInstance != null)
				destination = appInstance.getStreamStorageDir();

			// An absolute name ignores the destination: with destination "content", "a.mp4"
			// becomes content/a.mp4 while "/tmp/a.mp4" stays as is.
			outputFile = (destination == null || new File(name).isAbsolute()) ? new File(name) : new File(destination, name);

			File parent = outputFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs())
				return fail("cannot create directory: " + parent.getPath());
			// The stream reports no append, so an old file of the same name is removed first; if
			// it cannot be removed, init fails.
			if (outputFile.exists() && !outputFile.delete())
				return fail("cannot replace file: " + outputFile.getPath());

			final File streamFile = outputFile;
			final WMSProperties streamProperties = new WMSProperties();
			// Anonymous stream subclass that gives the media writer this path, no append, and a
			// properties object shared with the init call below.
			MediaStreamDisconnected stream = new MediaStreamDisconnected()
			{
				@Override
				public File getStreamFileForWrite()
				{
					return streamFile;
				}

				@Override
				public boolean isAppend()
				{
					return false;
				}

				@Override
				public WMSProperties getProperties()
				{
					return streamProperties;
				}
			};
			// Without an application instance the stream is not initialised against any stream
			// set.
			if (appInstance != null)
				stream.init(appInstance.getStreams(), 0, streamProperties);

			mediaWriter = new MediaWriterH264();
			mediaWriter.setParent(stream);

			firstWrite = true;
			baseTimecode = -1;
			duration = 0;
			errorString = null;
			state = MP4WRITER_STATE.READY;
			return true;
		}
		catch (Exception e)
		{
			logError(": init: " + e.toString(), e);
			return fail(e.toString());
		}
	}

	private final boolean fail(String message)
	{
		errorString = message;
		state = MP4WRITER_STATE.ERROR;
		return false;
	}

	/**
	 * Write the packets of one chunk index.
	 */
	public void writeData(DvrConverterData data)
	{
		// Calls before init, after stop or after an error are ignored, as are null or empty
		// batches.
		if (state != MP4WRITER_STATE.READY || data == null || data.isEmpty())
			return;

		try
		{
			List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
			List<Long> audioTimecodes = new ArrayList<Long>();
			List<Long> videoTimecodes = new ArrayList<Long>();
			List<Long> dataTimecodes = new ArrayList<Long>();

			// Example: a first batch with audio at 5000 and 5020 and video at 5010 gives base 5000
			// and timecodes 0, 20 and 10.
			if (baseTimecode < 0)
				baseTimecode = firstTimecode(data);

			addPackets(data.audioPackets, audioBuffers, audioTimecodes);
			addPackets(data.videoPackets, videoBuffers, videoTimecodes);
			addPackets(data.dataPackets, dataBuffers, dataTimecodes);

			// firstWrite is true only on the first call here; the last argument is false, while
			// stop passes true.
			mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, firstWrite, false);
			firstWrite = false;
		}
		catch (Exception e)
		{
			logError(": writeData[" + getCurrentFile() + "]: " + e.toString(), e);
			fail(e.toString());
		}
	}

	private static long firstTimecode(DvrConverterData data)
	{
		long first = minTimecode(data.audioPackets, Long.MAX_VALUE);
		first = minTimecode(data.videoPackets, first);
		first = minTimecode(data.dataPackets, first);
		// No packet in any list leaves Long.MAX_VALUE, which becomes a base of 0.
		return first == Long.MAX_VALUE ? 0 : first;
	}

	private static long minTimecode(List<AMFPacket> packets, long first)
	{
		for (AMFPacket packet : packets)
			first = Math.min(first, packet.getAbsTimecode());
		return first;
	}

	private final void addPackets(List<AMFPacket> packets, List<ByteBuffer> buffers, List<Long> timecodes)
	{
		for (AMFPacket packet : packets)
		{
			// Packets older than the base are clamped: with base 5000, a later audio packet at
			// 4990 gets 0 rather than -10.
			long timecode = Math.max(0, packet.getAbsTimecode() - baseTimecode);
			buffers.add(packet.getDataBuffer());
			timecodes.add(timecode);
			// Duration is the largest rebased timecode seen, not a sum of packet lengths.
			duration = Math.max(duration, timecode);
		}
	}

	/**
	 * Finish the file.
	 * 
	 * @param complete true: all data was written (COMPLETE), false: the conversion was stopped before (STOPPED)
	 */
	public void stop(boolean complete)
	{
		if (state != MP4WRITER_STATE.READY)
			return;

		try
		{
			// If writeData never reached the media writer, no final call is made, yet the state
			// still moves on.
			if (!firstWrite)
			{
				mediaWriter.writePackets(new ArrayList<ByteBuffer>(), new ArrayList<ByteBuffer>(), new ArrayList<ByteBuffer>(), new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>(), null, false, true);
			}
			state = complete ? MP4WRITER_STATE.COMPLETE : MP4WRITER_STATE.STOPPED;
		}
		catch (Exception e)
		{
			logError(": stop[" + getCurrentFile() + "]: " + e.toString(), e);
			fail(e.toString());
		}
	}

	public String getFileInfo()
	{
		return "file:" + getCurrentFile();
	}

	public String getCurrentFile()
	{
		return outputFile == null ? null : outputFile.getAbsolutePath();
	}

	/**
	 * @return milliseconds written so far
	 */
	public long getCurrentDuration()
	{
		return duration;
	}

	/**
	 * @return bytes in the output file so far
	 */
	public long getCurrentSize()
	{
		return (outputFile != null && outputFile.exists()) ? outputFile.length() : 0;
	}

	public MP4WRITER_STATE getState()
	{
		return state;
	}

	public String getErrorString()
	{
		return errorString;
	}
}
