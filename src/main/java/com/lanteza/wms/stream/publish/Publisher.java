/*
 * Lets server-side code push audio, video and data packets into a clientless media stream of an
 * application instance, as a publishing client would. A factory method binds the publisher to an
 * application instance under the virtual host's application write lock and registers it with that
 * instance. publish with a name obtains the stream and starts publishing; unpublish stops it;
 * close removes the stream and deregisters the publisher. Each media kind has a whole-packet
 * method and a start-then-increment pair that must be called in that order. One private lock
 * object guards the stream reference and the timecode fields.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher
{
	/**
	 * publish overwrites this with the extension decoded from each name, so the value carries over
	 * to later publishes.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	/**
	 * Created lazily by createStream and set back to null by close. Packet methods log an error
	 * and drop their input while it is null.
	 */
	private IMediaStream stream = null;
	/**
	 * Passed to getStreamClientless, so changing it only matters before the stream has been
	 * created.
	 */
	private String streamType = Base64.indexOf(1073, "");
	private IApplicationInstance appInstance = null;
	/**
	 * Monitor for the stream and the timecode fields. The vhost application lock is separate and
	 * is used only for publisher registration.
	 */
	private Object lock = new Object();
	/**
	 * The largest timecode seen across all three packet kinds. For example, video at 100 followed
	 * by audio at 80 leaves it at 100.
	 */
	private long maxTimecode = 0;
	/**
	 * These three start at -1 until the first packet of their kind arrives. After that they hold
	 * the most recent timecode, which is not necessarily the largest.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;

	/**
	 * Reassembly state for incremental data packets. startDataData allocates dataBuffer at the
	 * announced length, and addDataDataInc fills it from dataBufferPos until it is full.
	 */
	private int dataBufferPos = 0;
	private int dataType = IVHost.CONTENTTYPE_DATA;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;

	/**
	 * Uses a default instance name taken from the helper call.
	 */
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		return createInstance(vhost, appName, Base64.indexOf(423, ""));
	}

	/**
	 * Returns null when the application or instance is not found, or when an exception occurs. The
	 * exception is logged, not thrown.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		Publisher publisher = null;

		// The write lock serialises the lookup and registration against other changes to the
		// vhost's applications. The finally block releases it even on exception.
		WMSReadWriteLock vhLock = vhost.getApplicationLock();
		vhLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.concat("",
						1015) + appName + JSON.concat("", 5));

			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					JSON.concat("", 60), e);
		}
		finally
		{
			vhLock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Does the same for an instance that is already resolved. The vhost is read from the instance
	 * before the lock is taken.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;

		WMSReadWriteLock vhLock = appInstance.getVHost().getApplicationLock();
		vhLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					Base64.indexOf(7 + 120, ""), e);
		}
		finally
		{
			vhLock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Private, so instances come only from createInstance, which registers them with their
	 * instance.
	 */
	private Publisher()
	{
	}

	/**
	 * Gets the publish stream
	 */
	public IMediaStream getStream()
	{
		// Reading under the lock means a concurrent close is seen. The result is null before the
		// stream is created or after close.
		IMediaStream astream = null;

		synchronized (lock)
		{
			astream = stream;
		}

		return astream;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String astreamType)
	{
		streamType = astreamType;
	}

	/**
	 * Passes a fixed record-mode string taken from the helper call.
	 */
	public void publish(String aname)
	{
		publish(aname, Base64.indexOf(45, ""));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String f)
	{
		fileExtension = f;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Only streams implementing the timecode-control interface are reset; any other stream keeps
	 * its timecodes.
	 */
	private final void resetStreamTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.concat(
					"", 7));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	/**
	 * Runs the null-name branch of publish. The stream object is kept, so a later publish reuses
	 * it.
	 */
	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Does nothing if a stream already exists. Otherwise it takes the next index from the
	 * instance's stream map and marks the new stream as a publisher stream with metadata merging
	 * turned off.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();

		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
		 	WMSLoggerFactory.getLogger(null).info(null, stream, JSON.concat("", 7) ,  "", 200, null);
		}
	}

	/**
	 * Starts or stops publishing under the lock. With no bound application instance it logs an
	 * error and returns before touching the stream.
	 */
	public void publish(String aname, String arecord)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(
						JSON.concat("", 5));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();

			createStream();

			// Unpublish sequence: close the stream, notify the stream map, stop publishing, clear
			// the name mapping, log, and notify action listeners. Timecodes are reset last so that
			// a later publish starts fresh.
			if (aname == null)
			{
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				// Clears the mapping for this stream object. getName still returns the old name
				// here, and the log and listener calls below rely on that.
				streams.clearStreamName(stream.getName(), stream);

				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null,
							stream, JSON.concat("", 1395), "", 200,
							stream.getName());
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream,
						JSON.concat("", 61), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(),
						stream.isRecord(), stream.isAppend());

				resetStreamTimecodes();
			}
			else
			{
				String qs = "";
				// Returns the base name and the extension. The decoded extension replaces
				// fileExtension for this and later publishes.
				String[] streamNameAndExtension = ModuleUtils.decodeStreamExtension(
						aname, fileExtension);
				aname = streamNameAndExtension[0];
				fileExtension = streamNameAndExtension[1];
				// The query string is split off only when the name lacks the marker tested by
				// qpExists. Text after position p becomes qs.
				boolean qpExists = aname.indexOf(Base64.indexOf(561, "")) >= 0;
				int p = aname.indexOf("");
				if (!qpExists && p >= 0)
				{
					qs = aname.substring(p + 1);
					aname = aname.substring(0, p);
				}

				// record resets to false on every publish. append starts from the stream's current
				// setting, so it persists from an earlier publish. Two arecord values, compared
				// ignoring case, set record and a third sets append. A null arecord leaves record
				// false.
				boolean record = false;
				boolean append = stream.isAppend();
				if (arecord != null)
				{
					if (arecord
							.compareToIgnoreCase(JSON.concat("", 1265)) == 0
							|| arecord
									.compareToIgnoreCase(JSON.concat("", 627)) == 0)
						record = true;
					if (arecord.compareToIgnoreCase(Base64.indexOf(18, "")) == 0)
						append = true;
				}

				// An existing stream with the same name only produces a warning; publishing goes
				// ahead.
				if (streams.getStream(aname) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(
							JSON.concat("", 95) + aname);

				// All properties are set before startPublishing and the notifications, so
				// listeners see the new name, extension, query string and flags.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(aname);
				stream.setExt(fileExtension);
				stream.setQueryStr(qs);
				stream.startPublishing();

				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(aname, record, append);

				WMSLoggerFactory.getLogger(Publisher.class).info(null,
						stream, Base64.indexOf(4, ""), "", 200, aname);

				if (record)
					WMSLoggerFactory.getLogger(Publisher.class).info(null,
							stream, JSON.concat("", 3591), "", 200, aname);
			}
		}
	}

	/**
	 * Sends the whole array from offset 0.
	 */
	public void addVideoData(byte[] buffer, long timecode)
	{
		addVideoData(buffer, 0, buffer.length, timecode);
	}

	public void addVideoData(byte[] buffer, int len, long timecode)
	{
		addVideoData(buffer, 0, len, timecode);
	}

	public void addVideoData(byte[] buffer, int offset, int len, long timecode)
	{
		addVideoData(buffer, offset, len, timecode, null);
	}

	/**
	 * Writes one complete video packet. It sets the timecode and size, attaches any extra data,
	 * starts the packet, appends len bytes and adds them to the incoming byte count.
	 */
	public void addVideoData(byte[] buffer, int offset, int len, long timecode, Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					JSON.concat("", 88));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(len);
			if (amfPacketExtraData != null)
				stream.addVideoExtraData(amfPacketExtraData);
			stream.startVideoPacket();
			stream.addVideoData(buffer, offset, len);
			stream.incrementMediaInBytes(len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void startVideoData(int len, long timecode)
	{
		startVideoData(len, timecode, null);
	}

	/**
	 * Begins a video packet of len bytes without any payload. The body is expected to follow
	 * through addVideoDataInc calls that total len.
	 */
	public void startVideoData(int len, long timecode, Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					JSON.concat("", 4));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(len);
			if (amfPacketExtraData != null)
				stream.addVideoExtraData(amfPacketExtraData);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends a chunk to the packet begun by startVideoData. Timecodes are left untouched.
	 */
	public void addVideoDataInc(byte[] buffer, int offset, int len)
	{

		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					Base64.indexOf(6, ""));
			return;
		}

		synchronized (lock)
		{
			stream.addVideoData(buffer, offset, len);
			stream.incrementMediaInBytes(len);
		}
	}

	public void startAudioData(int len, long timecode)
	{
		startAudioData(len, timecode, null);
	}

	/**
	 * Audio counterpart of startVideoData. The payload is expected to follow through
	 * addAudioDataInc.
	 */
	public void startAudioData(int len, long timecode, Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					JSON.concat("", 459));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(len);
			if (amfPacketExtraData != null)
				stream.addAudioExtraData(amfPacketExtraData);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Appends a chunk to the packet begun by startAudioData and counts its bytes.
	 */
	public void addAudioDataInc(byte[] buffer, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					Base64.indexOf(110, ""));
			return;
		}

		synchronized (lock)
		{
			stream.addAudioData(buffer, offset, len);
			stream.incrementMediaInBytes(len);
		}
	}

	public void addAudioData(byte[] buffer, long timecode)
	{
		addAudioData(buffer, 0, buffer.length, timecode);
	}

	public void addAudioData(byte[] buffer, int len, long timecode)
	{
		addAudioData(buffer, 0, len, timecode);
	}

	public void addAudioData(byte[] buffer, int offset, int len, long timecode)
	{
		addAudioData(buffer, offset, len, timecode, null);
	}

	/**
	 * Audio counterpart of the full video method, updating lastAudioTimecode.
	 */
	public void addAudioData(byte[] buffer, int offset, int len, long timecode, Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					JSON.concat("", 3));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(len);
			if (amfPacketExtraData != null)
				stream.addAudioExtraData(amfPacketExtraData);
			stream.startAudioPacket();
			stream.addAudioData(buffer, offset, len);
			stream.incrementMediaInBytes(len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] buffer, long timecode)
	{
		addDataData(buffer, 0, buffer.length, timecode);
	}

	public void addDataData(byte[] buffer, int len, long timecode)
	{
		addDataData(buffer, 0, len, timecode);
	}
	

	/**
	 * Casts to the concrete stream class to reach its data callback. Any exception, including a
	 * failed cast, is logged so packet delivery carries on.
	 */
	private final void sendDataCallback(int dataType, long dataTimecode, byte[] amfBuffer, int amfBlobOffset, int length)
	{
		try
		{
			((MediaStream)stream).sendDataToCallback(dataType, dataTimecode, amfBuffer, amfBlobOffset, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf(2009, ""), e);
		}
	}

	public void addDataData(byte[] buffer, int offset, int len, long timecode)
	{
		addDataData(buffer, offset, len, timecode, null);
	}

	public void addDataData(byte[] buffer, int offset, int len, long timecode, Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					JSON.concat("", 69));
			return;
		}

		// The content type is always the plain data type here. The callback runs outside the lock,
		// after the packet is written, and receives the caller's own buffer and offset.
		int dataType = IVHost.CONTENTTYPE_DATA;
		synchronized (lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(len);
			if (amfPacketExtraData != null)
				stream.addDataExtraData(amfPacketExtraData);
			stream.startDataPacket();
			stream.addDataData(buffer, offset, len);
			stream.incrementMediaInBytes(len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		if (publishDataEvents)
			sendDataCallback(dataType, timecode, buffer, offset, len);
	}

	public void startDataData(int len, long timecode)
	{
		startDataData(len, timecode, null);
	}

	/**
	 * When data events are on, this also allocates a fresh buffer of len bytes to collect the
	 * increments for one callback. A new call discards any unfinished buffer.
	 */
	public void startDataData(int len, long timecode, Map<String, IAMFPacketExtraData> amfPacketExtraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					JSON.concat("", 10));
			return;
		}

		int dataType = IVHost.CONTENTTYPE_DATA;
		synchronized (lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(len);
			if (amfPacketExtraData != null)
				stream.addDataExtraData(amfPacketExtraData);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
		{
			dataBufferPos = 0;
			this.dataType = dataType;
			dataTimecode = timecode;
			dataBuffer = new byte[len];
		}
	}

	/**
	 * Always writes the chunk to the stream. Buffer collection depends on the checks below.
	 */
	public void addDataDataInc(byte[] buffer, int offset, int len)
	{

		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					JSON.concat("", 67));
			return;
		}

		synchronized (lock)
		{
			stream.addDataData(buffer, offset, len);
			stream.incrementMediaInBytes(len);
		}

		// A chunk is copied only if it fits in the announced length. For example, with len 10,
		// chunks of 4 and 6 reach position 10 and fire the callback. Chunks of 4 then 7 leave the
		// position at 4, because the 7-byte chunk is written to the stream but skipped for the
		// buffer.
		if (publishDataEvents && dataBuffer != null
				&& dataBufferPos + len <= dataBuffer.length)
		{
			System
					.arraycopy(buffer, offset, dataBuffer, dataBufferPos,
							len);
			dataBufferPos += len;

			// Once the buffer is full it is sent and then released. Increments that arrive without
			// a new startDataData are then ignored by the null check above.
			if (dataBufferPos >= dataBuffer.length)
			{
				sendDataCallback(dataType, dataTimecode, dataBuffer, 0,
						dataBuffer.length);
				dataBufferPos = 0;
				dataBuffer = null;
			}
		}

	}

	/**
	 * Does nothing while no stream exists.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * First removes the stream from the instance's map by its source and drops the reference under
	 * the object lock. Then it deregisters the publisher under the vhost write lock. The two locks
	 * are taken one after the other, never nested.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}

		WMSReadWriteLock vhLock = appInstance.getVHost().getApplicationLock();
		vhLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					JSON.concat("", 217), e);
		}
		finally
		{
			vhLock.writeLock().unlock();
		}
	}

	/**
	 * The initial -1 is always overwritten. The result is 0 until a packet with a positive
	 * timecode arrives.
	 */
	public long getMaxTimecode()
	{
		long ret = -1;
		synchronized (lock)
		{
			ret = maxTimecode;
		}
		return ret;
	}

	public long getLastAudioTimecode()
	{
		long ret = -1;
		synchronized (lock)
		{
			ret = lastAudioTimecode;
		}
		return ret;
	}

	public long getLastVideoTimecode()
	{
		long ret = -1;
		synchronized (lock)
		{
			ret = lastVideoTimecode;
		}
		return ret;
	}

	public long getLastDataTimecode()
	{
		long ret = -1;
		synchronized (lock)
		{
			ret = lastDataTimecode;
		}
		return ret;
	}

	/**
	 * Read and written without the lock.
	 */
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * Checked on each data call. Turning it off mid-packet neither sends nor clears a partly
	 * filled buffer.
	 */
	public void setPublishDataEvents(boolean pde)
	{
		publishDataEvents = pde;
	}
}
