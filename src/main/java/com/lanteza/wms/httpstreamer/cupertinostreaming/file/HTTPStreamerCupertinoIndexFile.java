/*
 * Opens the media reader for one VOD file, has it build the chunk list, and fills chunks on
 * request. The calls run in order: init, then open, then indexFile, then fillChunk for each chunk.
 * mediaReaderLock guards the reader. It is held for a whole index or fill, so close waits for a
 * running fill to end before the reader is shut. indexFile hands the source bitrates to the
 * transcoder session, then gives one shared key to every chunk. fillChunk builds a fresh encryptor
 * for each chunk, notifies the VOD listeners around the fill, and encrypts the filled chunk last.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

/**
 * HLS index of one VOD media file. The file is read by the media reader configured for the stream
 * extension plus MEDIAREADERSUFFIX (MediaReaderH264Cupertino, MediaReaderMP3Cupertino), which lists
 * the chunks and fills them.
 *
 * Encryption: the stream's key file (LiveStreamPacketizerCupertinoUtils.getEncInfo) gives the key,
 * and the modules' onHTTPCupertinoEncryptionKeyVODChunk may set or change it; every chunk of the
 * index is then sent with that key. Chunk encryptors (AES-128 and PlayReady chunk/envelope)
 * encrypt the whole filled chunk, with the chunk's media sequence number as IV when the key has no
 * IV of its own; sample encryptors (SAMPLE-AES, PlayReady sample) encrypt the frames while the
 * media reader packetizes them.
 */
public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Key passed to WMSLoggerFactory for this class's log lines.
	 */
	private static final Class<HTTPStreamerCupertinoIndexFile> CLASS = HTTPStreamerCupertinoIndexFile.class;

	/**
	 * Appended to the stream extension to pick the media reader, so an extension of "mp4" asks the
	 * factory for "mp4cupertino".
	 */
	public static final String MEDIAREADERSUFFIX = "cupertino";

	/**
	 * Null before open, after close, and when open found no usable reader. It is read and written
	 * only inside mediaReaderLock.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Held for the whole of indexFile and fillChunk, so close cannot take the reader away while it
	 * is in use.
	 */
	private Object mediaReaderLock = new Object();

	/**
	 * These frames are passed to every fill as prefix and suffix. Audio-only renditions get the
	 * two Audio frames instead. The getters return these same objects.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();

	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String httpClientID, String streamExt, String streamName, long playStartTime, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		super.init(httpStreamerApplicationContext, httpStreamerSession, httpClientID, streamExt, streamName, playStartTime, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);

		// a stream object with no player behind it for the media reader
		stream = new MediaStreamDisconnected();
		// The stream gets empty properties of its own, not the application's.
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
	}

	@Override
	public void open()
	{
		// Closing first means a repeated open drops the previous reader instead of keeping two.
		close();

		try
		{
			String readerName = streamExt + MEDIAREADERSUFFIX;
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), readerName);
			// With no reader, mediaReader stays null. indexFile then adds nothing, and every
			// fillChunk marks its chunk as failed.
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerCupertinoIndexFile.open: no media reader " + readerName + ": " + streamName);
				return;
			}

			String storagePath = appInstance.getStreamStoragePath();
			// The reader is fully opened before it is stored, so a fill can never see a
			// half-opened reader.
			reader.init(appInstance, stream, readerName, storagePath, streamName);
			reader.open(storagePath, streamName);

			// A reader that does not implement IMediaReaderCupertino cannot index or fill chunks.
			// It is closed at once and never stored.
			if (reader instanceof IMediaReaderCupertino)
			{
				synchronized (mediaReaderLock)
				{
					mediaReader = (IMediaReaderCupertino)reader;
				}
			}
			else
			{
				reader.close();
				WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerCupertinoIndexFile.open: media reader " + readerName + " cannot make HLS chunks: " + streamName);
			}
		}
		catch (Exception e)
		{
			// Because close ran first and the reader is stored last, any exception here leaves
			// mediaReader null.
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerCupertinoIndexFile.open: " + streamName, e);
		}
	}

	@Override
	public void close()
	{
		// The reader is detached under the lock but closed outside it, so a slow close does not
		// block other threads. A second close finds null and does nothing.
		IMediaReaderCupertino reader = null;
		synchronized (mediaReaderLock)
		{
			reader = mediaReader;
			mediaReader = null;
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerCupertinoIndexFile.close: " + streamName, e);
			}
		}
	}

	/**
	 * The reader receives this index and builds the chunk list from it. All of that runs under the
	 * lock, so it cannot overlap close or a fill.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized (mediaReaderLock)
		{
			if (mediaReader == null)
				return;
			mediaReader.indexFile(this);
		}

		// Only bitrates above zero are passed on. A source with no audio track therefore leaves
		// the session's audio info unset.
		TranscoderVODSession vodSession = httpSession == null ? null : httpSession.getTranscoderVODSession();
		if (vodSession != null)
		{
			if (audioBitrate > 0)
				vodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrateAverage > 0)
				vodSession.setSourceVideoInfo(codecInfoVideo, videoBitrateAverage);
		}

		// This must run after the reader has indexed the file, because it walks the item lists.
		// Items added afterwards get no key and are sent in the clear.
		initEncryption(httpSession);
	}

	private final void initEncryption(IHTTPStreamerSession httpSession)
	{
		// An empty CupertinoEncInfo stands in when the stream has no key file. The module hook can
		// still fill it in.
		CupertinoEncInfo keyInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new CupertinoEncInfo();

		if (httpSession instanceof HTTPStreamerSessionCupertino)
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, keyInfo, -1, 1);

		// Without a valid key, encInfo and the items are left as they were, and createEncryptor
		// returns null for every chunk.
		if (!keyInfo.isValid())
			return;

		keyInfo.setEncMethodIfNotSet();
		encInfo = keyInfo;
		// All items share this one object, so a later change to it affects every chunk.
		for (IHTTPStreamerCupertinoIndexItem item : items)
			item.setEncInfo(keyInfo);

		// encKeyFrameInfo is set only when a key-frame-only list exists.
		if (!itemKeyFrames.isEmpty())
		{
			encKeyFrameInfo = keyInfo;
			for (IHTTPStreamerCupertinoIndexItem item : itemKeyFrames)
				item.setEncInfo(keyInfo);
		}

		WMSLoggerFactory.getLogger(CLASS).info("HTTPStreamerCupertinoIndexFile.initEncryption[" + appInstance.getContextStr() + "/" + streamName + "]: " + CupertinoEncInfo.encMethodToString(keyInfo.getEncMethod()));
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, boolean useAbsoluteTimecode)
	{
		// This cast assumes the session's context is the Cupertino streamer context. Any other
		// context throws ClassCastException.
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

		cupertinoContext.notifyVODListenerOnFillChunkStart(this, indexItem, chunk, rendition);

		// The encryptor is made before the fill so that sample encryptors can work on the frames
		// as they are packetized. Doing it first also writes the key fields onto the chunk.
		ICupertinoEncryptor encryptor = createEncryptor(indexItem, chunk);

		ID3Frames prefixFrames = rendition.isAudioOnly() ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames suffixFrames = rendition.isAudioOnly() ? id3FramesFooterAudio : id3FramesFooter;

		synchronized (mediaReaderLock)
		{
			// The last argument tells the reader whether this chunk is encrypted. If close has
			// already run, the chunk is only marked as failed.
			if (mediaReader != null)
				mediaReader.fillChunk(cupertinoContext, this, indexItem, chunk, rendition, bitrate, prefixFrames, suffixFrames, encryptor, encryptor != null);
			else
				chunk.setFillSuccessful(false);
		}

		// The end notice comes before encryption, so listeners see the chunk in the clear.
		cupertinoContext.notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, rendition);

		if (encryptor != null)
		{
			// Each encryptor serves one chunk and is closed right after it has encrypted that
			// chunk.
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
			encryptor.close();
		}
	}

	private final ICupertinoEncryptor createEncryptor(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk)
	{
		// The item has no valid key when initEncryption found none, and then the chunk goes out
		// unencrypted.
		CupertinoEncInfo chunkEncInfo = indexItem.getEncInfo();
		if (chunkEncInfo == null || !chunkEncInfo.isValid())
			return null;

		// The label handed to the factory joins the context, stream name and chunk index with ':'.
		// If the factory returns null, the chunk is sent in the clear even though a key exists.
		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(chunkEncInfo, appInstance.getContextStr() + ":" + streamName + ":" + chunk.getChunkIndex());
		if (encryptor == null)
			return null;

		// the chunk's media sequence number is the IV of a key without one
		encryptor.init(chunkEncInfo, chunk.getChunkIndexForPlaylist());

		// These lines copy the key's URL, method, IV, key format and PlayReady header onto the
		// chunk, so it carries the settings it was encrypted with.
		chunk.setEncUrl(chunkEncInfo.getEncUrl());
		chunk.setEncMethod(chunkEncInfo.getEncMethod());
		chunk.setEncIVBytes(chunkEncInfo.getEncIVBytes());
		chunk.setEncKeyFormat(chunkEncInfo.getEncKeyFormat());
		chunk.setEncKeyFormatVersion(chunkEncInfo.getEncKeyFormatVersion());
		chunk.setEncPlayReadyHeader(chunkEncInfo.getEncPlayReadyHeader());

		return encryptor;
	}

	/**
	 * fillChunk passes these same instances, so frames added to them appear in chunks filled
	 * afterwards.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
