/*
 * Reads samples from an MP4-style atom container and sends its audio, video and data samples as
 * FLV-style packets. A packet is either written as a chunked header plus payload to an output
 * stream, or added to a list as an AMFPacket. The caller sets properties and the media item, then
 * calls init, which creates two random-access readers and reads the caption settings. open parses
 * the container, builds an H264Cursor over the selected video, audio and data tracks, and
 * assembles the serialized metadata list in readMetadata. seek moves that cursor. The write
 * methods then step through it one sample at a time while holding `lock`. They send codec
 * configuration whenever a sample's description changes, and they take payload bytes from batches
 * that getReadAheadPacket and tiggerNextReadAhead queue on the virtual host's I/O scheduler. The
 * cursor, chunkHeaderValues and chunkWorkBuffer are per-reader scratch state that every write path
 * shares and overwrites.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * The reader also serves as its own default IQTDataDataToAMF, turning raw data-track samples into
 * serialized AMF lists for the read-ahead requests.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Passed as the first format argument of the warning logged when no captions delegate could be
	 * created.
	 */
	private static final Object warnFormatPrefix = Base64.indexOf(54 + 99, "");
	/**
	 * Logger key for the captions warning; the other log calls name the class directly.
	 */
	private static final Class<MediaReaderH264> selfClass = MediaReaderH264.class;
	
    public static final String H264_DATATYPE_3GPP = "";
	
	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it and would throw on null.
	 */
	protected MediaReaderItem mediaReaderItem = null;

	protected IMediaStream stream = null;
	/**
	 * Private monitor until init swaps in the stream object when one is given, so the reader and
	 * its stream share one monitor; open and every write loop synchronize on it.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = JSON.concat("", 47 - 61);
	protected String mediaReaderExt = Base64.indexOf(-47 - -40, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.indexOf(34 + 68, "");
	protected QTMediaContainer container = null;
	/**
	 * Playback cursor over the selected tracks. open replaces it with a caption-provider cursor
	 * when captions are served as AMF data, and close sets it to null.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to both cursor constructors in open; debugPackets uses type 1 regardless of this
	 * value.
	 */
	protected int cursorType = 2;
	/**
	 * Second cursor, created on first use by tiggerNextReadAhead, that walks ahead to list the
	 * packets of each read batch without moving the playback cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the batch whose packets are being handed out, and nextReadAhead is a batch
	 * already scheduled to follow it. Both are read and replaced only while readAheadLock is held.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, a batch that no longer holds the wanted sample goes into readAheadCache for reuse
	 * instead of being dropped.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	/**
	 * Pool of finished requests; tiggerNextReadAhead takes from the head and clears an entry
	 * before reusing it.
	 */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	
	/**
	 * Target bytes per read batch (64 KiB). The batch loop stops once the running total exceeds
	 * this value, so a batch can end one packet past it. For example, with 40000-byte packets the
	 * total is 40000 (continue) and then 80000 (stop), giving two packets.
	 */
	protected int readAheadSize = 64 << 10;
	/**
	 * A packet past this many bytes into a batch is flagged isAfterTrigger, and handing it out
	 * schedules the next batch.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Index buffer size given to the parse context, and also the buffer size of the scheduled
	 * wrapper used when bufferSeekIO is on.
	 */
	protected int indexBufferSize = 64 * 1024;
	/**
	 * Chooses whether one pair of width and height keys in the metadata gets display or frame
	 * dimensions; both sets are also written under their own keys.
	 */
	protected boolean useDisplaySize = true;
	/**
	 * When true, the ilst tags from each track's user data atom and from the movie's user data
	 * atom are merged into the metadata.
	 */
	protected boolean includeUDTAInOnMetaData = false;
	
	/**
	 * Reader for sample payloads, used by the read-ahead requests and by the metadata sample scan.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Reader for parsing. open closes it and sets it to null when the parse context holds no index
	 * references afterwards, so code that uses it later can meet null.
	 */
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * List of ByteBuffers holding the serialized metadata; readMetadata builds it and close sets
	 * it to null.
	 */
	protected List metaData = null;
	/**
	 * Duration in milliseconds, or -1 when unknown. In that case getDuration parses the file
	 * again.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * Sample counts copied from the cursor in open; -1 while closed.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch buffer for chunk headers and packet prefixes, grown by checkWorkBuffer to the chunk
	 * size. The header code writes up to 12 bytes into it, so it relies on a chunk size of at
	 * least that.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-packet header values shared by the write paths: [0] packet type, [1] payload size
	 * (filled in by directOutput), [2] timecode (absolute or delta) and [3] the first payload
	 * byte. Only slots 0 to 3 are used here.
	 */
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback; writeGeneratedKeyFrame reads it once and clears it, so the
	 * enhanced-seek commands are sent for one generated key frame per playback start.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Makes open log a failure only once; close does not reset it, so later failures on the same
	 * reader stay silent.
	 */
	protected boolean errorReported = false;
	
	/**
	 * First byte of every audio packet. The default 175 is 0xAF, whose upper nibble is audioCodec
	 * 10. audioExtraSize is the number of header bytes placed before the payload. readMetadata
	 * changes both for other audio sample types.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2;

	/**
	 * Class names handed to RandomAccessReaderFactory. The optimizer class is read in
	 * setProperties and logged but not passed on in this file.
	 */
	protected String randomAccessReaderClass = JSON.concat("", 53 * 53);
	protected String randomAccessReadOptimizerClass = JSON.concat("", 38 - -13);
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Low nibble of every video first byte and of the codec-config packets. It starts at 7, and
	 * readMetadata sets it to 12 for two particular sample types.
	 */
	protected int videoCodec = 7;
	/**
	 * With the default 10, writePackets(List) emits audio codec config; other values skip that
	 * step.
	 */
	protected int audioCodec = 10;
	protected int audioCodecVersion = 0;
	
	/**
	 * Passed to the parse context so the parser can skip audio or video tracks.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true; 
     
    /**
     * Indices among tracks of one kind, not track ids. A data index of -1 means no data track was
     * chosen; readMetadata turns that into 0 after noting it.
     */
    protected int trackIndexVideo = 0;
    protected int trackIndexAudio = 0;
    protected int trackIndexData = -1;
    /**
     * Charset used by dataDataToAMF to decode text samples.
     */
    protected String trackDataCharSet = JSON.concat("", 400 / 121);

	/**
	 * Index of the data sample whose contents readMetadata merged into the metadata. Every write
	 * path skips that sample so it is not sent twice; -1 means none.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses through a separate reader wrapped in
	 * ScheduledRandomAccessReaderWrapper instead of metaFileStream.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Handler given to new read-ahead requests. tiggerNextReadAhead switches it to the caption
	 * cursor when a caption provider is in use; requests already pooled keep the handler they were
	 * built with.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	/**
	 * Returned as-is by getEncInfo; nothing in this file fills it.
	 */
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
    /**
     * Caption settings, overridden in init from the application properties and then from the
     * timed-text properties.
     */
    protected boolean captionsEnabled = true;
    protected IVODTimedTextDelegate captionsDelegate = null;
    protected TimedTextRequest captionRequest = new TimedTextRequest();
    /**
     * Class name handed to VODTimedTextDelegateFactory; when no delegate comes back, the name is
     * logged in a warning.
     */
    protected String captionsDelegateClass = Base64.indexOf(5 * 59, "");
    
    /**
     * Language key and provider of the first AMF caption provider found. A non-null provider makes
     * open swap in a caption cursor and changes how readMetadata lists timed-text tracks.
     */
    private String captionLanguage = null;
    private ITimedTextProviderAMF captionProvider = null;
    
    /**
     * Names of the query-string parameters that carry the requested caption language and caption
     * filename.
     */
    protected String captionLanguageQueryParameter = Base64.indexOf(13 + 114, "");
    protected String captionFilenameQueryParameter = JSON.concat("", -44 - 58);
    
	/**
	 * After a seek with both audio and video, true reports the video sample's time; false reports
	 * the smaller of the audio and video times.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	/**
	 * When true, readMetadata adds audio and video data rates computed from total track bytes and
	 * track duration.
	 */
	protected boolean calculateDatarate = false;
	/**
	 * Time of the last logged write error. Write errors are logged at most once per 3000 ms per
	 * reader, and -1 means none yet.
	 */
	protected long reportDirectOutputError = -1;
    /**
     * When true, the last audio sample-type branch in readMetadata also sets audioCodecVersion to
     * 1.
     */
    protected boolean mp4AllowEC3Extension = true;

	/**
	 * The header-values array is allocated once here and reused by every packet this reader
	 * writes.
	 */
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];
	}

	/**
	 * Each property is read with the current field as its default, so missing keys keep the
	 * built-in values. It needs to run before open, because open and the read-ahead code read
	 * these fields.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(JSON.concat("", 73 + 30), readAheadSize);
		// The trigger is first recomputed as half of a possibly new read-ahead size, and only then
		// can its own property override it.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(JSON.concat("", 472 / 107), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.indexOf(967 / 203, ""), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.indexOf(46 + 57, ""), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(Base64.indexOf(63 + 19, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(Base64.indexOf(55 * 31, ""), randomAccessReadOptimizerClass);
		useDisplaySize = props.getPropertyBoolean(JSON.concat("", 53 * 53), useDisplaySize);
		bufferSeekIO = props.getPropertyBoolean(JSON.concat("", 646 / 160), bufferSeekIO);
		// bufferSeekIO is read under two keys; when both are present the second one wins.
		bufferSeekIO = props.getPropertyBoolean(Base64.indexOf(120 + 19, ""), bufferSeekIO);
		onSeekUseVideoTimecode = props.getPropertyBoolean(JSON.concat("", 1474 / 239), onSeekUseVideoTimecode);
		calculateDatarate = props.getPropertyBoolean(JSON.concat("", 17 * 51), calculateDatarate);
		includeUDTAInOnMetaData = props.getPropertyBoolean(JSON.concat("", 244 / 78), includeUDTAInOnMetaData);
		mp4AllowEC3Extension = props.getPropertyBoolean(Base64.indexOf(-29 - 45, ""), mp4AllowEC3Extension);
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
        {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(49 * 27, "") + readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(47 * 33, "") + readAheadTrigger);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 1137 / 235) + indexBufferSize);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(100 - 53, "") + randomAccessReaderClass);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 1099 / 247) + randomAccessReadOptimizerClass);
        }
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Stores the context and creates two unopened readers for the same file, so parsing and
	 * payload reads keep separate file positions. It then loads the caption settings and notifies
	 * the application. The stream may be null, which keeps the private lock.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String queryStr, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		
		this.stream = stream;
		if(stream != null)
			lock = stream;
		
		// mediaReaderExt gets the lower-cased reader type rather than a file extension.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Throws NullPointerException if setMediaReaderItem was not called first.
		this.mediaExtension = mediaReaderItem.getFileExtension();

		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath,mediaName,mediaExtension,stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath,mediaName,mediaExtension,stream);

        // The application properties are read first and the timed-text properties second, so a key
        // present in both takes the timed-text value.
        WMSProperties captionsTimedTextProps = appInstance.getTimedTextProperties();
        WMSProperties props = appInstance.getProperties();
        captionsEnabled = props.getPropertyBoolean(JSON.concat("", 62 - -33), captionsEnabled);
        captionsEnabled = captionsTimedTextProps.getPropertyBoolean(JSON.concat("", 56 + 121), captionsEnabled);
        // The enabled flag has two keys in each property set; the last one present wins.
        captionsEnabled = props.getPropertyBoolean(Base64.indexOf(36 + 35, ""), captionsEnabled);
        captionsEnabled = captionsTimedTextProps.getPropertyBoolean(Base64.indexOf(20 + 106, ""), captionsEnabled);
        captionsDelegateClass = props.getPropertyStr(Base64.indexOf(86 + 70, ""), captionsDelegateClass);
        captionsDelegateClass = captionsTimedTextProps.getPropertyStr(JSON.concat("", 27 * 27), captionsDelegateClass);
        captionLanguageQueryParameter = props.getPropertyStr(Base64.indexOf(32 + 82, ""), captionLanguageQueryParameter);
        captionLanguageQueryParameter = captionsTimedTextProps.getPropertyStr(Base64.indexOf(47 - 52, ""), captionLanguageQueryParameter);
        captionFilenameQueryParameter = props.getPropertyStr(Base64.indexOf(-44 - -5, ""), captionFilenameQueryParameter);
        captionFilenameQueryParameter = captionsTimedTextProps.getPropertyStr(Base64.indexOf(-60 - -50, ""), captionFilenameQueryParameter);
                
		// The application is notified only after both readers exist and the caption settings are
		// loaded.
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Builds the context text used in log messages from the application context, the media
	 * extension and the media name, joined by fixed separator strings.
	 */
	public String getContextStr()
	{
		return ((appInstance!=null) ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
	}

	/**
	 * Runs from readMetadata, once per open. Without a stream, the query string passed on is null.
	 */
	protected void initTimedTextOnOpen()
    {
        if (captionsEnabled)
        {
            String queryStr = null;
            if (stream != null)
                queryStr = stream.getQueryStr();
            captionRequest = parseCaptionRequest(HTTPUtils.splitQueryStr(queryStr));
            
            initTimedTextDelegates(captionRequest);
        }
    }
    
    /**
     * Creates the captions delegate only while none exists, so after the first open later opens
     * reuse the same delegate and provider. The first map entry whose provider is AMF-capable sets
     * captionProvider and captionLanguage, so the map's iteration order decides the language when
     * several match.
     */
    protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
    {
        if (captionsEnabled && captionsDelegate == null)
        {
            captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, 
                    appInstance, basePath, mediaName, mediaExtension, stream, timedTextRequest), captionsDelegateClass);
            if (captionsDelegate != null)
            {
                // The delegate indexes its timed text before it is asked which languages it can
                // serve.
                this.captionsDelegate.indexTimedText();
                
                // The result is keyed by language, and its values are the providers for those
                // languages.
                Map providers = this.captionsDelegate.determineCaptionLanguages(timedTextRequest, ITimedTextProviderAMF.class);
                if (providers != null && !providers.isEmpty())
                {
                    Iterator it = providers.keySet().iterator();
                    while (it.hasNext())
                    {
                        String key = (String)it.next();
                        IVODTimedTextProvider provider = (IVODTimedTextProvider)providers.get(key);
                        if (provider instanceof ITimedTextProviderAMF)
                        {
                            this.captionProvider = (ITimedTextProviderAMF)provider;
                            this.captionLanguage = key;
                            break;
                        }
                    }
                }
            }
            else
            {
                // Without a delegate no caption provider is set, and open keeps the plain cursor.
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(702 / 118, ""), warnFormatPrefix, captionsDelegateClass));
            }
        }
    }
    
	/**
	 * Opens and parses the file under `lock`, closing first if already open. Any failure leaves
	 * container null, so isOpen reports false and the write methods return 0.
	 */
	public void open(String inBasePath, String inMediaName)
	{
		synchronized (lock)
		{
			// Reopening reuses this reader object: close releases the readers and cursor before
			// they are opened again.
			if (metaFileStream.isOpen())
				close();

			// An exception here does not end the method; the metaFileStream.isOpen check below
			// then skips parsing.
			try
			{
				metaFileStream.open();
				videoFileStream.open();
				
			}
			catch (Exception ex)
			{
				// A missing file and other errors log different messages, both only once per
				// reader.
				if (!errorReported)
				{
					if (ex instanceof FileNotFoundException)
					{
	    				WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(JSON.concat("", 102 + 72), (appInstance!=null) ? appInstance.getContextStr() : "", inBasePath, mediaName), ex);
					}
					else
					{
	    				WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.indexOf(367 / 112, "") + ex.toString(), null, JSON.concat("", 551 / 161), "", 404, mediaName, ex);
					}
					errorReported = true;
				}
			}
						
			// ras is the reader used for parsing and rasb the extra raw reader behind it when
			// bufferSeekIO is on; both are closed again before open returns.
			IRandomAccessReader ras = null;
			IRandomAccessReader rasb = null;
			
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					// The file length is taken before parsing and cleared to 0 by close.
					length = metaFileStream.length();
	
					QTParseContext xcontext = new QTParseContext();
					// A null stream throws here; the catch below then marks the open as failed.
					xcontext.setClientId(stream.getClientId());
					xcontext.setIndexBufferSize(indexBufferSize);
					xcontext.setParseAudioTrack(openAudioTrack);
					xcontext.setParseVideoTrack(openVideoTrack);

					// The index pointer stays on metaFileStream even when parsing goes through the
					// buffered wrapper, so index data read later comes from that stream.
					xcontext.setIndexFilePtr(metaFileStream);
					
					ras = metaFileStream;
					rasb = null;
					// The buffered path opens a third reader and wraps it, with indexBufferSize
					// and half of it as the wrapper's sizes. If either step fails, parsing falls
					// back to metaFileStream.
					if (bufferSeekIO)
					{
						ras = null;
	
						try
						{
							rasb = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,inBasePath,mediaName,mediaExtension,stream);
							rasb.open();
						}
						catch (Exception exx)
						{
							rasb = null;
						}
						
						try
						{
							if (rasb != null)
							{
								ras = new ScheduledRandomAccessReaderWrapper(stream,rasb,indexBufferSize,indexBufferSize/2);
								ras.open();
							}
						}
						catch (Exception e)
						{
							ras = null;
						}
						if (ras == null)
							ras = metaFileStream;
					}
					
					// Parses the whole length of whichever reader was chosen.
					container = QTUtils.parseQTMediaContainer(ras, ras.length(), xcontext);

					// The buffered readers are closed right after parsing and set to null. The
					// cleanup at the end of open covers the case where parsing threw before
					// reaching this point.
					if (bufferSeekIO)
					{
						try
						{
							if (ras!=null)
								ras.close();
							ras = null;
						}
						catch (Exception e)
						{
						}
	
						try
						{
							if (rasb!=null)
								rasb.close();
							rasb = null;
						}
						catch (Exception e)
						{
						}
					}
	
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);

						// Missing tracks come back as null, and the cursor is built with whatever
						// exists.
						QTAtomtrak vtrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak atrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dtrack = container.getMoovAtom().getDataTrack(trackIndexData);
	
						// The plain cursor is built first because readMetadata scans its data
						// samples for embedded metadata.
						cursor = new H264Cursor(vtrack, atrack, dtrack, cursorType);
						if(cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
	
						// readMetadata sets up the captions, which can set captionProvider, so the
						// check below has to follow it.
						readMetadata();
	
		                if (this.captionProvider != null)
		                {
		                    // The caption cursor takes no data track; the provider supplies the
		                    // caption samples.
		                    cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, vtrack, atrack, cursorType);
		                    if(cursor != null)
		                    {
		                        videoSampleCount = cursor.getVideoSampleCount();
		                        audioSampleCount = cursor.getAudioSampleCount();
		                        dataSampleCount = cursor.getDataSampleCount();
		                    }		                    
		                }

						appInstance.notifyMediaReaderExtractMetaData(this, stream);
	
						// When the parse context holds no references into the index file, the meta
						// reader is released now; otherwise it stays open for later index reads.
						if (xcontext.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					
					// A parse that returned null is logged once, with a 500 status argument.
					if (container == null)
					{
						if (!errorReported)
						{
		    				WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.indexOf(59 * 41, ""), null, JSON.concat("", 18 + 104), "", 500, mediaName);
						}
						errorReported = true;
					}
				}
				catch (Exception ex)
				{
					// A failure anywhere in parsing or in building the metadata sets the container
					// to null, so the reader counts as not open.
					if (!errorReported)
					{
	    				WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.concat("", 12 + 41) + ex.toString(), null, Base64.indexOf(24 - -16, ""), "", 404, mediaName, ex);
					}
					errorReported = true;
					container = null;
				}
				
			}

			// Closes the buffered readers when parsing threw before they could be closed above.
			if (bufferSeekIO)
			{
				try
				{
					if (ras!=null)
						ras.close();
					ras = null;
				}
				catch (Exception e)
				{
				}

				try
				{
					if (rasb!=null)
						rasb.close();
					rasb = null;
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Openness depends only on a parsed container, not on the state of the readers.
	 */
	public boolean isOpen()
	{
		return (container != null);
	}

	/**
	 * Clears the container first, closes the readers and cursor, and resets the derived fields so
	 * that getDuration parses the file again and the next open rebuilds the metadata. The caption
	 * delegate and provider are kept. appInstance must be non-null.
	 */
	public void close()
	{
		container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.indexOf(-26 - -18, "") + getContextStr() + JSON.concat("", 972 / 196), ex);
		}

		// onMetadataSample is reset along with the metadata so the next open can rescan for it.
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds one metadata array and serializes it, together with a name string, into metaData. The
	 * array combines embedded metadata from an early data sample, a per-track list, audio and
	 * video properties, codec types, dimensions and the duration. It then chooses the audio header
	 * bytes from the audio sample types. With no container it clears metaData and returns.
	 */
	protected void readMetadata()
	{
		byte[] buffer;

		if (container == null)
		{
			metaData = null;
			return;
		}

		// Captions are set up first so the track list below knows whether a caption provider
		// exists.
		initTimedTextOnOpen();

		boolean hasDataTrack = false;
		long dataTrackId = -1;
		// Only an explicitly chosen data index counts as a data track. Otherwise the field is set
		// to 0 so the text-track checks look at the first data track, and later users of
		// trackIndexData see 0.
		if(trackIndexData != -1)
		{
			hasDataTrack = true;
			dataTrackId = getTrackDataTrackId(trackIndexData);
		}
		else
		{
			trackIndexData = 0;
		}
		
		metaData = new ArrayList();

		AMFDataMixedArray metadata = new AMFDataMixedArray();

		// Get the atoms
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak vtrack = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl vstbl = (vtrack == null) ? null : vtrack.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak atrack = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl astbl = (atrack == null) ? null : atrack.getMdiaAtom().getMinfAtom().getStblAtom();

		// Look if we can find a metadata
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasTextDataTrack(moov, trackIndexData))
		{
			// The position is saved so the scan below can move the cursor and then restore it
			// before playback.
			IMediaReaderStreamPosition streamPosition = getStreamPosition();
			// Looks at no more than 10 samples and stops at the first one with a time above zero,
			// so only metadata at time 0 counts. For example, with data samples at 0, 0 and 40 ms,
			// the third is not read.
			for (int i = 0; i < 10; i++)
			{
				int currType = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0)
					break;
				// Only data samples of types 18 and 15 are parsed.
				if (currType == 18 || currType == 15)
				{
					try
					{
						long fileLoc = cursor.getFileLoc();
						long readSize = cursor.getSize();

						// Reads the sample directly, holding the payload reader's monitor so the
						// seek and the read stay together.
						if (readSize > 0)
						{
							buffer = new byte[(int) readSize];

							synchronized (videoFileStream)
							{
								videoFileStream.seek(fileLoc);
								readSize = videoFileStream.read(buffer, 0, (int) readSize);
							}

							// A short read skips the sample.
							if (readSize == buffer.length)
							{
								AMFDataList namevalues = new AMFDataList(buffer);
								
								// The sample must be an AMF list that begins with a string. A
								// leading string equal to one fixed name is dropped. The next
								// string must match a second name, ignoring case, and the item
								// after it must be an object (type 3) or a mixed array (type 8),
								// whose keys are all copied.
								if (namevalues.size() > 1 && namevalues.get(0).getType() == 2)
								{
									if (namevalues.getString(0).equals(JSON.concat("", 1133 / 230)))
										namevalues.remove(0);
									if (namevalues.size() > 1 && namevalues.get(0).getType() == 2 && namevalues.getString(0).equalsIgnoreCase(Base64.indexOf(353 / 99, "")))
									{
										int dataType = namevalues.get(1).getType();
										if (dataType == 3 || dataType == 8)
										{
											if (dataType == 3)
											{
												AMFDataObj metaObj = (AMFDataObj)namevalues.get(1);
												Iterator<String> iterator = metaObj.getKeys().iterator();
												while (iterator.hasNext())
												{
													String metaKey = iterator.next();
													metadata.put(metaKey, metaObj.get(metaKey));
												}
											}
											else if (dataType == 8)
											{
												AMFDataMixedArray metaObj = (AMFDataMixedArray)namevalues.get(1);
												Iterator<String> iterator = metaObj.getKeys().iterator();
												while (iterator.hasNext())
												{
													String metaKey = iterator.next();
													metadata.put(metaKey, metaObj.get(metaKey));
												}
											}
											// The merged sample's index is kept so the write loops
											// do not send it.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}

					}
					catch (Exception ex)
					{
					}
				}

				// Stops at the first merged sample or at the end of the cursor.
				if (onMetadataSample >= 0)
					break;

				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			// Restoring the saved position undoes the scan's movement of the cursor.
			setStreamPosition(streamPosition);
		}


		// Becomes 1 once a timed-text track object is built. If it is still 0 while a caption
		// provider exists, a synthetic caption track is appended below.
		int trackTypes = 0;

		// Add tracks
		AMFDataArray tlist = new AMFDataArray();

		QTAtomtrak trak = null;

		// trackIndex ends up holding the track index of the last track that has data types, which
		// the synthetic caption track uses as its base.
		int trackCount = moov.getTrakCount();
		int trackIndex = 0;
		
		for (int i = 0; i < trackCount; i++)
		{
			trak = moov.getTrak(i);
			if (trak == null)
				continue;
			
			// An empty track language is replaced by a fixed default string.
			String language = trak.getLanguageStr();
			
			if (language.length() <= 0)
				language = Base64.indexOf(62 - -48, "");

			AMFDataObj trackObj = new AMFDataObj();
			
			trackObj.put(Base64.indexOf(37 - 21, ""), new AMFDataItem(language));
			trackObj.put(Base64.indexOf(34 - -3, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
			trackObj.put(Base64.indexOf(9 * 17, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
			
			// The per-track user-data tags go into the top-level metadata array, not into the
			// track object.
			if (includeUDTAInOnMetaData)
				putUdtaMetadata(metadata,trak.getUdtaAtom());
			
			AMFDataArray trackTypeObjs = new AMFDataArray();
			boolean foundType = false;

			// Each sample-description data type of the track gets its own entry in the track's
			// type list.
			List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
			for (String dataType : dataTypes)
			{
				trackIndex = trak.getTrackIndex();
				boolean disabledDataType = false;
				AMFDataObj trackTypeObj = new AMFDataObj();
				// Timed-text entries are handled specially; other types are listed as they are.
				if (dataType.equals(JSON.concat("", -47 - -51)))
				{
					// TX3G tracks are kept when no data track is selected only if captions are served as AMF data
					if (!hasDataTrack && (this.captionProvider == null))
						continue;
				    
					// With a provider, only tracks in the caption language, or with no language,
					// are described. Such a track is also registered with the provider's rendition
					// by its track index.
					if (this.captionProvider != null)
					{
						if (!StringUtils.isEmpty(language) && !language.equals(captionLanguage))
						{
							disabledDataType = true;
						}
						else
						{
						    TimedTextLanguageRenditionAMF ttAMF = this.captionProvider.getLanguageRenditionAMF(language);
						    if (ttAMF != null)
						        ttAMF.setTrackIndex(trackIndex);
							trackTypeObj = buildTX3GObject(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
							trackTypes = 1;
						}
					}
					else 
					{
						// Without a provider, only the chosen data track, matched by track id,
						// gets a full description; other timed-text tracks are marked disabled.
						if (dataTrackId == trak.getTrackId())
						{
							trackTypeObj = buildTX3GObject(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
							trackTypes = 1;
						}
						else
						{
							disabledDataType = true;
						}
					}
				}

				// Disabled entries store their value under a different key from enabled ones, so
				// clients can tell them apart.
				if (disabledDataType)
					trackTypeObj.put(JSON.concat("", 25 * 23), new AMFDataItem(Base64.indexOf(1117 / 240, "")));
				else
					trackTypeObj.put(Base64.indexOf(985 / 187, ""), new AMFDataItem(dataType));				
				
				trackTypeObjs.add(trackTypeObj);
				foundType = true;
			}

			// Tracks with no data types are left out of the list.
			if (foundType)
			{
				trackObj.put(Base64.indexOf(5 - -35, ""), trackTypeObjs);
				tlist.add(trackObj);
			}
		}

        // With no provider and no chosen data track, a timed-text first data track is detached
        // from the cursor, so its samples are not sent as data packets.
        if (captionProvider == null && !hasDataTrack && hasTimedTextTrack(moov, trackIndexData))
        {
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
        }
        
        // The synthetic caption track uses a timescale of 1000 and a duration of 1000 times the
        // rendition's duration; a rendition duration of 90 becomes 90000.
        if (captionProvider != null && trackTypes == 0)
        {
            TimedTextLanguageRenditionAMF ttAMF = captionProvider.getLanguageRenditionAMF(captionLanguage);
            if (ttAMF != null)
            {
        		// Places the synthetic track's index right after the last track listed.
        		ttAMF.setTrackIndex(trackIndex+1);
                AMFDataObj trackObj = new AMFDataObj();
                trackObj.put(JSON.concat("", 51 * 37), new AMFDataItem(captionLanguage));
                trackObj.put(Base64.indexOf(-23 - -38, ""), new AMFDataItem(1000));
                trackObj.put(Base64.indexOf(23 + 65, ""), new AMFDataItem(1000L * ttAMF.getDuration()));
                
                AMFDataArray trackTypes2Array = new AMFDataArray();
                AMFDataObj trackType = new AMFDataObj();
                trackType.put(Base64.indexOf(27 + 54, ""), new AMFDataItem(JSON.concat("", -16 - 32)));
                trackTypes2Array.add(trackType);
                
                trackObj.put(JSON.concat("", -49 - -40), trackTypes2Array);
                
                tlist.add(trackObj);
            }
        }
        
		
		// The track list is stored after all tracks have been checked.
		metadata.put(JSON.concat("", 43 * 11), tlist);

		if (includeUDTAInOnMetaData)
			putUdtaMetadata(metadata,moov.getUdtaAtom());
		
		// The audio timescale is stored as the sample-rate value.
		if (astbl != null)
		{
			metadata.put(JSON.concat("", 29 * 63), new AMFDataItem(astbl.getAudioChannels()));
			metadata.put(JSON.concat("", 51 * 37), new AMFDataItem(atrack.getMdiaAtom().getTimescale()));
			// Rate = bytes*8 / (seconds*1024), rounded. For example, 1,280,000 bytes over 10 s
			// gives 10,240,000 / 10,240 = 1000.
			if (calculateDatarate)
			{
				long timescale = atrack.getMdiaAtom().getTimescale();
				double duration = (double)atrack.getMdiaAtom().getDuration()/(double)timescale;
				if (duration >= 0.0)
				{
					int width = (int)Math.round((cursor.audioGetTotalTrackSize()*8L)/(duration*1024.0));
					metadata.put(JSON.concat("", 67 + 55), new AMFDataItem(width));
				}
			}
		}
		if (vstbl != null)
		{
			long timescale = vtrack.getMdiaAtom().getTimescale();
			double fps = 0;
			
			// Frame rate is the video timescale divided by the duration of the first
			// time-to-sample entry, for example 90000 / 3000 = 30.
			if (vstbl.getTimeToSample() != null)
				fps = (double)timescale/(double)(long)vstbl.getTimeToSample().get(0,1);
			
			metadata.put(Base64.indexOf(3 * 27, ""), new AMFDataItem(fps));
			
			if (calculateDatarate)
			{
				double duration = (double)vtrack.getMdiaAtom().getDuration()/(double)timescale;
				if (duration >= 0.0)
				{
					int width = (int)Math.round((cursor.videoGetTotalTrackSize()*8L)/(duration*1024.0));
					metadata.put(Base64.indexOf(27 + 63, ""), new AMFDataItem(width));
				}
			}
		}
		// A fixed number, 2.0, is stored under its own key.
		metadata.put(JSON.concat("", 16 - 33), new AMFDataItem(2.0));
		if (vstbl != null)
		{
			// Profile and level are added only when the video sample description carries an avcC
			// record.
			AVCCData avcc = vstbl.getAVCCData();
			if (avcc != null)
			{
				metadata.put(JSON.concat("", 1204 / 179), new AMFDataItem(avcc.getLevel()));
				metadata.put(Base64.indexOf(-35 - -52, ""), new AMFDataItem(avcc.getProfile()));
			}
		}
		// The first sample type of each track is stored as that track's codec type.
		if (astbl != null)
			metadata.put(Base64.indexOf(904 / 225, ""), new AMFDataItem(astbl.getDataTypes().get(0)));
		if (vstbl != null)
			metadata.put(Base64.indexOf(15 * 21, ""), new AMFDataItem(vstbl.getDataTypes().get(0)));

		if (vstbl != null)
		{
            List dataTypes = vstbl.getDataTypes();
			// Either of two video sample types switches the codec id written in video first bytes
			// from 7 to 12.
			if (dataTypes.contains(Base64.indexOf(31 * 55, "")) || dataTypes.contains(Base64.indexOf(63 * 55, "")))
				videoCodec = 12;
			if (useDisplaySize)
			{
				metadata.put(Base64.indexOf(78 + 25, ""), new AMFDataItem(vstbl.getDisplayWidth()));
				metadata.put(Base64.indexOf(25 * 29, ""), new AMFDataItem(vstbl.getDisplayHeight()));
			}
			else
			{
				metadata.put(JSON.concat("", 7 * 59), new AMFDataItem(vstbl.getFrameWidth()));
				metadata.put(Base64.indexOf(391 / 120, ""), new AMFDataItem(vstbl.getFrameHeight()));
			}

			// Frame and display dimensions are always written under their own keys as well,
			// whatever useDisplaySize says.
			metadata.put(Base64.indexOf(422 / 85, ""), new AMFDataItem(vstbl.getFrameWidth()));
			metadata.put(JSON.concat("", 710 / 209), new AMFDataItem(vstbl.getFrameHeight()));

			metadata.put(Base64.indexOf(44 + 98, ""), new AMFDataItem(vstbl.getDisplayWidth()));
			metadata.put(JSON.concat("", 21 - 46), new AMFDataItem(vstbl.getDisplayHeight()));
			
			// A frame rate of 0 or less is left out of the metadata.
			double frameRate = vstbl.getFrameRate();
			if (frameRate > 0)
				metadata.put(Base64.indexOf(41 * 47, ""), new AMFDataItem(frameRate));
		}

		// Offset of the moov atom plus its 8-byte size-and-type header.
		metadata.put(JSON.concat("", 7 - 57), new AMFDataItem(moov.getOffset() + 8));

		// The duration is the longer of the audio and video track durations. For example, audio
		// 441000/44100 = 10.0 s and video 902700/90000 = 10.03 s give 10.03 s and a duration field
		// of 10030 ms.
		double adur = 0;
		double vdur = 0;

		if (atrack != null)
		{
			long timescale = atrack.getMdiaAtom().getTimescale();
			long duration = atrack.getMdiaAtom().getDuration();
			adur = (double) duration / (double) timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 531 / 98) + adur + "" + timescale + "" + duration);
		}
		if (vtrack != null)
		{
			long timescale = vtrack.getMdiaAtom().getTimescale();
			long duration = vtrack.getMdiaAtom().getDuration();
			vdur = (double) duration / (double) timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", -41 - 1) + vdur + "" + timescale + "" + duration);
		}
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(1252 / 181, "") + Math.max(adur, vdur));
		// The duration stored in the metadata is in seconds, while the duration field keeps
		// milliseconds.
		double dur = Math.max(adur, vdur);
		duration = Math.round(dur*1000.0);
		metadata.put(Base64.indexOf(92 + 31, ""), new AMFDataItem(dur));


		// The serialized form is a two-item AMF list, a name string followed by the mixed array.
		AMFDataList mdatalist = new AMFDataList();
		mdatalist.add(new AMFDataItem(Base64.indexOf(41 + 78, "")));

		mdatalist.add(metadata);
		
		buffer = mdatalist.serialize();
		metaData.add(ByteBuffer.wrap(buffer));

		// Chooses the audio header from the sample types and from whether an esds config exists.
		// Each match uses a one-byte header whose upper nibble equals audioCodec: 47 = 0x2F for 2,
		// 178 = 0xB2 for 11, 31 = 0x1F for 1. With no match the defaults 0xAF, two header bytes
		// and codec 10 stay in place.
		if (astbl != null)
		{
            List astblDataTypes = astbl.getDataTypes();
			byte[] esdsBytes = getAudioCodecConfig(0);

			// The first branch also matches a second type, but only when that type has no esds
			// config.
			if (astblDataTypes.contains(JSON.concat("", 11 * 49)) || (astblDataTypes.contains(Base64.indexOf(55 - -34, "")) && esdsBytes == null))
			{
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (astblDataTypes.contains(JSON.concat("", -44 - 49)) && esdsBytes == null)
			{
				audioType = 178;
				audioExtraSize = 1;
				audioCodec = 11;
			}
			else if (astblDataTypes.contains(Base64.indexOf(483 / 83, "")) && esdsBytes == null)
			{
				audioType = 31;
				audioExtraSize = 1;
				audioCodec = 1;
			}
			else if (astblDataTypes.contains(JSON.concat("", 35 * 21)) && esdsBytes == null)
			{
				audioType = 31;
				audioExtraSize = 1;
				audioCodec = 1;
				if (mp4AllowEC3Extension)
					audioCodecVersion = 1;
			}
		}
	}

	/**
	 * True when any sample type of the data track at that index, lower-cased, contains either of
	 * two fixed substrings. A missing track gives false.
	 */
	private final boolean hasTextDataTrack(QTAtommoov moov, int trackIndexData)
    {
		boolean hasTextDataTrack = false;
        QTAtomtrak dtrack = moov.getDataTrack(trackIndexData);
        QTAtomstbl dstbl = (dtrack == null) ? null : dtrack.getMdiaAtom().getMinfAtom().getStblAtom();
        if (dstbl != null)
        {
            List dataTypes = dstbl.getDataTypes();
    		for (int i=0; i<dataTypes.size(); i++)
    		{
            	String dataTypeName = ((String)dataTypes.get(i)).toLowerCase();
            	if (dataTypeName.indexOf(Base64.indexOf(5 * 9, "")) < 0 && dataTypeName.indexOf(JSON.concat("", 11 + 23)) < 0)
            		continue;
    			
    			hasTextDataTrack = true;
    			break;
    		}
        }
        return hasTextDataTrack;
    }
    
    
    /**
     * Like hasTextDataTrack but checks a single substring. readMetadata uses it to decide whether
     * to detach the data track.
     */
    private final boolean hasTimedTextTrack(QTAtommoov moov, int trackIndexData)
    {
    	boolean hasTimedTextTrack = false;
        QTAtomtrak dtrack = moov.getDataTrack(trackIndexData);
        QTAtomstbl dstbl = (dtrack == null) ? null : dtrack.getMdiaAtom().getMinfAtom().getStblAtom();
        if (dstbl != null)
        {
            List dataTypes = dstbl.getDataTypes();
    		for (int i=0; i<dataTypes.size(); i++)
    		{
            	String dataTypeName = ((String)dataTypes.get(i)).toLowerCase();
            	if (dataTypeName.indexOf(Base64.indexOf(120 - 73, "")) < 0)
            		continue;
    			
            	hasTimedTextTrack = true;
    			break;
    		}
        }
    	
        return hasTimedTextTrack;
    }

    /**
     * Always returns an object holding the data type. When tx3g is present it adds the display
     * flags, justification, background colour, a nested style object, a nested box object and, if
     * fonts exist, a map from font id (as a string) to font name.
     */
    private final AMFDataObj buildTX3GObject(QTTX3GData tx3g, String dataType)
    {
        AMFDataObj trackTypeObj = new AMFDataObj();
        trackTypeObj.put(Base64.indexOf(-33 - -53, ""), new AMFDataItem(dataType));
        if (tx3g != null)
        {
            AMFDataObj mdat2stylObj = new AMFDataObj();
            trackTypeObj.put(Base64.indexOf(43 - 47, ""), mdat2stylObj);
            AMFDataObj mdat2boxObj = new AMFDataObj();
            trackTypeObj.put(JSON.concat("", 45 + 47), mdat2boxObj);
            
            trackTypeObj.put(Base64.indexOf(8 - 61, ""), new AMFDataItem(tx3g.displayFlags));
            trackTypeObj.put(Base64.indexOf(-31 - 28, ""), new AMFDataItem(tx3g.justificationHoriz));
            trackTypeObj.put(JSON.concat("", -48 - 24), new AMFDataItem(tx3g.justificationVert));
            trackTypeObj.put(Base64.indexOf(-28 - -55, ""), new AMFDataItem(tx3g.backgroundColor));
            // The four text-box values go in index order 0, 3, 1, 2, each under its own key.
            mdat2boxObj.put(JSON.concat("", 32 - -56), new AMFDataItem(tx3g.textBox[0]));
            mdat2boxObj.put(Base64.indexOf(106 + 58, ""), new AMFDataItem(tx3g.textBox[3]));
            mdat2boxObj.put(Base64.indexOf(9 - -15, ""), new AMFDataItem(tx3g.textBox[1]));
            mdat2boxObj.put(JSON.concat("", 32 - 4), new AMFDataItem(tx3g.textBox[2]));
            mdat2stylObj.put(Base64.indexOf(733 / 193, ""), new AMFDataItem(tx3g.startChar));
            mdat2stylObj.put(JSON.concat("", 16 + 7), new AMFDataItem(tx3g.endChar));
            mdat2stylObj.put(Base64.indexOf(25 - -15, ""), new AMFDataItem(tx3g.fontId));
            mdat2stylObj.put(Base64.indexOf(33 * 31, ""), new AMFDataItem(tx3g.faceStyleFlags));
            mdat2stylObj.put(Base64.indexOf(3 * 27, ""), new AMFDataItem(tx3g.fontSize));
            mdat2stylObj.put(JSON.concat("", 47 * 39), new AMFDataItem(tx3g.textColor));
            if (tx3g.fonts.size() > 0)
            {
                AMFDataObj mdat2fontObj = new AMFDataObj();
                trackTypeObj.put(Base64.indexOf(1120 / 198, ""), mdat2fontObj);
                Iterator<Integer> iterator = tx3g.fonts.keySet().iterator();
                while (iterator.hasNext())
                {
                    Integer key = iterator.next();
                    QTTX3GFont font = tx3g.fonts.get(key);
                    mdat2fontObj.put(font.fontId + "", new AMFDataItem(font.fontName));
                }
            }
        }
        return trackTypeObj;        
    }
    
	/**
	 * Copies every ilst tag into the metadata. A key found in the virtual host's MP4 tag map is
	 * replaced by the name stored in that tag's entry; otherwise the raw key is used. Without a
	 * stream the map is empty, so raw keys are always used.
	 */
	@SuppressWarnings("unchecked")
	private final void putUdtaMetadata(AMFDataMixedArray metaObj,QTAtomudta udta)
	{
		if (metaObj==null || udta==null)
			return;
		
		Map tagmap = null;
		if (stream!=null)
			tagmap = stream.getStreams().getVHost().getMp4TagMap();
		else
			tagmap = new HashMap();
			
		Map ilst = udta.getIlst();
		if (ilst != null)
		{
			Iterator iterator = ilst.keySet().iterator();
			while (iterator.hasNext())
			{
				String key = (String)iterator.next();
				String pkey = null;
				String value = (String)ilst.get(key);			
				if (tagmap != null)
				{
					HashMap tag = (HashMap)tagmap.get(key);
					if (tag != null)
						pkey = (String)tag.get(JSON.concat("", 35 * 49));
				}
				if (pkey == null)
					pkey = key;
				
				metaObj.put(pkey, new AMFDataItem(value));
			}
		}
	}
	
	/**
	 * Returns the cached duration when open has set it. Otherwise it parses the file again with a
	 * temporary reader and returns the longer track duration in milliseconds, without caching it.
	 * Any failure, including a null stream, returns 0.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		double dur = 0;
		IRandomAccessReader ras = null;
		try
		{
			ras = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,basePath,mediaName,mediaExtension,stream);
			ras.open();

			QTParseContext xcontext = new QTParseContext();
			xcontext.setClientId(stream.getClientId());
			xcontext.setIndexFilePtr(ras);
			QTMediaContainer ctr = QTUtils.parseQTMediaContainer(ras, ras.length(), xcontext);
			QTAtomtrak vtrack = ctr.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak atrack = ctr.getMoovAtom().getAudioTrack(trackIndexAudio);
			double adur = 0;
			double vdur = 0;
			if (atrack != null)
			{
				long timescale = atrack.getMdiaAtom().getTimescale();
				long duration = atrack.getMdiaAtom().getDuration();
				adur = (double) duration / (double) timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(27 * 63, "") + adur + "" + timescale + "" + duration);
			}
			if (vtrack != null)
			{
				long timescale = vtrack.getMdiaAtom().getTimescale();
				long duration = vtrack.getMdiaAtom().getDuration();
				vdur = (double) duration / (double) timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 11 * 15) + vdur + "" + timescale + "" + duration);
			}
			// A file with neither audio nor video track gives 0.
			dur = Math.max(adur, vdur);
		}
		catch (Exception e)
		{
		}

		// The temporary reader is closed whether or not parsing succeeded.
		if (ras != null)
		{
			try
			{
				ras.close();
			}
			catch (Exception e)
			{
			}
		}
		ras = null;

		return Math.round(dur*1000.0);    		
	}
	
	/**
	 * A closed reader returns an empty position. A data track at its end is reported as -1 so that
	 * setStreamPosition restores the end state.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();

		long audioSample = cursor.getAudioSample();
		long videoSample = cursor.getVideoSample();
		long dataSample = cursor.isAtDataEnd()?-1:cursor.getDataSample();
		return new H264StreamPosition(audioSample, videoSample, dataSample);
	}
	
	/**
	 * A negative audio or video sample leaves that track where it is, while a negative data sample
	 * puts the data track at its end. The position must be an H264StreamPosition, or the cast
	 * throws.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		if (container == null)
			return;

		H264StreamPosition h264Pos = (H264StreamPosition)pos;
		
		long audioSample = h264Pos.getAudioSample();
		long videoSample = h264Pos.getVideoSample();
		long dataSample = h264Pos.getDataSample();
		if (audioSample>=0)
			cursor.setAudioSample(audioSample);
		if (videoSample>=0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Asks the payload reader directly instead of using the length cached in open.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Needs init to have created the payload reader.
	 */
	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three tracks to sample 0 without touching their end-of-track flags.
	 */
	public void rewind()
	{
		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative times are clamped to 0 before the search.
	 */
	public PlaylistSeekResult seek(long seekTimeIn, int seekPoint)
	{
		long seekTime = seekTimeIn;
		if (seekTime <= 0)
			seekTime = 0;

		return internalSeek(seekTime, seekPoint);
	}

	/**
	 * Converts the time to a sample on each track, then, for seek points 1 to 3, finds a video key
	 * sample and lines the audio and data samples up with its time. The result holds the key-frame
	 * position and the plain per-track position with the reported time. A closed reader returns a
	 * result holding only the requested time.
	 */
	protected PlaylistSeekResult internalSeek(long seekTimeIn, int seekPoint)
	{
		long seekTime = seekTimeIn;
		PlaylistSeekResult seekResult = new PlaylistSeekResult(seekTime);
		if (container == null)
			return seekResult;

		long aSample = -1;
		long keySample = -1;
		long vSample = -1;
		long dSample = -1;

		
		// Each track is converted through its own timescale: milliseconds to timecode, then
		// timecode to sample.
		if (cursor.containsAudio())
		{
			long timecode = cursor.audioTimeMillisToTimecode(seekTime);
			aSample = cursor.audioTimecodeToSample(timecode);
		}

		if (cursor.containsData())
		{
			long timecode = cursor.dataTimeMillisToTimecode(seekTime);
			dSample = cursor.dataTimecodeToSample(timecode);
			if (dSample >= 0)
			{
				// Moves forward at most 10 samples to the first data sample at or after the
				// target; running out of samples gives -1. For a target of 5000 with samples at
				// 4800, 4900 and 5100, it stops on 5100.
				for (int i = 0; i < 10; i++)
				{
					timecode = cursor.dataSampleToTimecode(dSample);
					double dataTime = cursor.dataTimecodeToTimeMillis(timecode);
					if (dataTime >= seekTime)
						break;

					if (!cursor.getDataSampleValid(dSample + 1))
					{
						dSample = -1;
						break;
					}
					dSample++;
				}
			}
		}

		if (cursor.containsVideo())
		{
			long timecode = cursor.videoTimeMillisToTimecode(seekTime);
			vSample = cursor.videoTimecodeToSample(timecode);

			// Seek points other than 1, 2 and 3 find no key sample, so the key-frame position is
			// reported as all -1.
			switch (seekPoint)
			{
				case 1:
					keySample = cursor.videoFindKeySample(vSample, 1);
					break;

				case 2:
					keySample = cursor.videoFindKeySample(vSample, 2);
					break;

				case 3:
					keySample = cursor.videoFindKeySample(vSample, 3);
					break;
			}
		}

		if (keySample >= 0)
		{
			long timecode = cursor.videoSampleToTimecode(keySample);
			long videoSeekTime = cursor.videoTimecodeToTimeMillis(timecode);

			// Audio and data are looked up at the key frame's actual time, not at the requested
			// time.
			timecode = cursor.audioTimeMillisToTimecode(videoSeekTime);
			long keyAudioSample = cursor.audioTimecodeToSample(timecode);

			timecode = cursor.dataTimeMillisToTimecode(videoSeekTime);
			long keyDataSample = cursor.dataTimecodeToSample(timecode);
			if (keyDataSample >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					timecode = cursor.dataSampleToTimecode(keyDataSample);
					double dataTime = cursor.dataTimecodeToTimeMillis(timecode);
					if (dataTime >= videoSeekTime)
						break;

					if (!cursor.getDataSampleValid(keyDataSample + 1))
					{
						keyDataSample = -1;
						break;
					}
					keyDataSample++;
				}
			}

			timecode = cursor.audioSampleToTimecode(keyAudioSample);
			long audioTime = cursor.audioTimecodeToTimeMillis(timecode);
			// An audio sample that starts before the key frame is replaced by the next sample when
			// one exists. For example, with video at 2000 ms and audio at 1980 ms, the audio moves
			// to the sample at 2003 ms.
			if (audioTime < videoSeekTime)
			{
				if (cursor.getAudioSampleValid(keyAudioSample + 1))
				{
					keyAudioSample++;
					timecode = cursor.audioSampleToTimecode(keyAudioSample);
				}
			}

			H264StreamPosition videoPos = new H264StreamPosition(keyAudioSample, keySample, keyDataSample);
			seekResult.setVideoStreamPos(videoPos);

			// `timecode` now belongs to the possibly moved audio sample, so the reported video
			// time is the smaller of that audio time and the key frame time.
			if (aSample >= 0)
			{
				long adj = Math.min(cursor.audioTimecodeToTimeMillis(timecode), videoSeekTime);
				seekResult.setResultVideoTimecode(adj);
			}
			else
				seekResult.setResultVideoTimecode(videoSeekTime);
			cursor.resetVideoAtEnd();
		}
		else
		{
			H264StreamPosition videoPos = new H264StreamPosition(-1, -1, -1);
			seekResult.setVideoStreamPos(videoPos);
		}

		long resultTime = 0;

		// End-of-track flags are cleared on each track that got a sample, so reading resumes after
		// a previous end.
		if (aSample >= 0 && vSample >= 0)
		{
			long timecode = cursor.audioSampleToTimecode(aSample);
			long audioTime = cursor.audioTimecodeToTimeMillis(timecode);

			timecode = cursor.videoSampleToTimecode(vSample);
			long videoTime = cursor.videoTimecodeToTimeMillis(timecode);

			if (onSeekUseVideoTimecode)
				resultTime = videoTime;
			else
				resultTime = Math.min(audioTime, videoTime);
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (vSample >= 0)
		{
			long timecode = cursor.videoSampleToTimecode(vSample);
			long videoTime = cursor.videoTimecodeToTimeMillis(timecode);
			resultTime = videoTime;
			cursor.resetVideoAtEnd();
		}
		else if (aSample >= 0)
		{
			long timecode = cursor.audioSampleToTimecode(aSample);
			long audioTime = cursor.audioTimecodeToTimeMillis(timecode);
			resultTime = audioTime;
			cursor.resetAudioAtEnd();
		}
		
		if (dSample >= 0)
		{
			cursor.resetDataAtEnd();
		}

		// The plain position uses the samples found before key-frame alignment.
		H264StreamPosition newStreamPos = new H264StreamPosition(aSample, vSample, dSample);

		seekResult.setResults(newStreamPos, resultTime, 8, 1);
		seekResult.setResultTimecode(resultTime);
		seekResult.setSearchTimecode(seekTime);
		
		return seekResult;
	}
	
	/**
	 * Grows the scratch buffer to at least chunkSize and never shrinks it, so one buffer serves
	 * all later writes.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean resizeBuffer = false;
		if (chunkWorkBuffer == null)
			resizeBuffer = true;
		else if (chunkWorkBuffer.length < chunkSize)
			resizeBuffer = true;

		if (resizeBuffer)
			chunkWorkBuffer = new byte[chunkSize];
	}
	
	/**
	 * Arms the three send flags for the next playback; of these, only the enhanced-seek flag is
	 * read in this file.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * Asks the client to test its version against an empty version list; a result of 0 or more
	 * counts as capable, and a stream with no client is not capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int[] version = {};
			int testResult = client.testFlashVersion(version);
			return testResult >= 0;
		}
		return false;
	}

	/**
	 * Prefers the sample description recorded in the read-ahead packet and falls back to the
	 * cursor's. The lookup can block on, or schedule, a read batch, which leaves the payload ready
	 * for the directOutput call that follows.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sampleValue, int headerType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(headerType, sampleValue);
		if (readAheadPacket != null)
			sampleDesc = readAheadPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}
	
	/**
	 * Writes video packets from the cursor and skips other samples, forcing the first timecode to
	 * the reset time. It can surround the frames with enhanced-seek start (event 0) and end (event
	 * 1) commands. For seek targets other than 4 it stops after one video frame; for target 4 it
	 * continues until the cursor passes the seek-start video sample.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean dropTCOnReset)
	{
		if (container == null)
			return 0;

		int totalSize = 0;
		int chunkSize;
		int frameCount = 0;
		// The armed flag is consumed here, so only this call sends the enhanced-seek commands.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		boolean hasSentEnhanceSeek = false;

		// Target sample for seek target 4; -1 when no seek-start position was recorded.
		long targetSample = cursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();

		int seekTarget = cursor.getSeekTarget();
		// The forced timecode is read and cleared, so later writes go back to cursor timecodes.
		long resetVideoTC = cursor.getForceVideoTC();
		cursor.setForceVideoTC(-1);

		boolean sendSeekFrameOnEnhance = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean enhanceSeek = isEnhancedSeekCapable(stream);

		long sampleValue;
		long sampleDesc;

		// The chunk size comes from the playlist cursor's write control, and the work buffer is
		// grown to match before any header is written.
		chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		// Payload reads go forward for this method.
		videoFileStream.setDirecton(1);
		boolean isFirst = true;
		
		while (true)
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;
				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				long cursorTime = this.cursor.getTimeMillis();
				// The time is stored as an int, and tcValue below reads it back as unsigned
				// 32-bit.
				chunkHeaderValues[2] = (int)cursorTime;
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
	
				sampleValue = this.cursor.getSample();
				sampleDesc = getSampleDesc(this.cursor,sampleValue,chunkHeaderValues[0]);
				long tcValue = chunkHeaderValues[2] & 0xFFFFFFFFL;            	
				switch (chunkHeaderValues[0])
				{
					// Only video samples produce output here; other types fall through to default
					// and the cursor still advances.
					case 9:

						if (stream.isReceiveVideo())
						{						            	
							// The first packet carries the reset time plus the start offset as an
							// absolute timecode, and later packets use a delta of 0.
							boolean sendAbsTC = cursor.isSendAbsVideoTC();
							if (sendAbsTC)
							{
								chunkHeaderValues[2] = (int)(resetVideoTC + cursor.getStartTCOffset());
								tcValue = resetVideoTC;
								cursor.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = 0;
							
							cursor.setLastVideoTC(resetVideoTC);
							cursor.incVideoPacketCount();

							// dropTCOnReset zeroes the timecode after the absolute or relative
							// choice has been made.
							if (dropTCOnReset)
								chunkHeaderValues[2] = 0;
							
							// The seek-start command goes out only before the first frame.
							if (isFirst)
							{
								isFirst = false;
								
								// try to send enhanced seek
								if (enhanceSeek && doSendEnhanceSeek)
								{
									// The command's first byte puts 5 in the frame-type nibble and
									// the codec id in the low nibble.
									totalSize += writeEnhancedCmd(0x50 | videoCodec, 0, chunkHeaderValues[2], sendAbsTC, stream, outputStream, videoObj, writeStats, chunkSize);
								}
							}
	
							// A new sample description triggers a codec-config packet when the
							// cursor's compare-and-set returns false. After a config packet is
							// sent, the frame goes out as relative with timecode 0.
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] codecData = getVideoCodecConfig(sampleDesc);							
								if (!cursor.compareAndSetVideoCodecConfig(codecData))
								{
									int size = sendVideoTrakData(chunkHeaderValues[2], sendAbsTC, stream, outputStream, videoObj, cursor, writeControl, writeResults, writeStats, dropTCOnReset, codecData);
									if (size > 0)
									{
										sendAbsTC = false;
										chunkHeaderValues[2] = 0;
									}
								}
								
								cursor.setVideoSampleDesc(sampleDesc);
							}
	
							// The last argument shifts the composition offset by the gap between
							// the sample time and the forced time; a sample at 4000 ms with a
							// reset time of 3960 adds 40 ms.
							int size = directOutput(chunkHeaderValues, sampleValue, sendAbsTC, stream.getSrc(), outputStream, videoObj, chunkWorkBuffer, chunkSize, this.cursor, false, cursorTime - resetVideoTC);
							totalSize += size;
							writeResults.incVideoPackets();
							writeResults.setLastTC(resetVideoTC);

							writeStats[2] += size;
							writeStats[3]++;
							frameCount++;
						}
						break;
	
					default:
						break;				
				}
				
				// Every loop step advances the cursor by one sample.
				this.cursor.moveNextSample();
	
				// check exit condition
				if (seekTarget != 4)
				{
					if (frameCount > 0)
						break;
				}
				else 
				{
					// For seek target 4 the loop runs until the cursor passes the seek-start
					// sample. With sendSeekFrameOnEnhance, the end command is sent when the cursor
					// reaches that sample.
					long currentVideoSample = this.cursor.getVideoSample();

					if (sendSeekFrameOnEnhance)
					{
						if (currentVideoSample == targetSample)
						{
							if (!isFirst && enhanceSeek && doSendEnhanceSeek && !hasSentEnhanceSeek)
							{
								totalSize += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outputStream, videoObj, writeStats, chunkSize);
								hasSentEnhanceSeek = true;
							}							
						}
						if (currentVideoSample > targetSample)
							break;
					}
					else if (currentVideoSample >= targetSample)
						break;
				}
			}
		}
		
		// If the loop ended before the end command went out, it is sent here so a started enhanced
		// seek is always closed.
		if (!isFirst && enhanceSeek && doSendEnhanceSeek && !hasSentEnhanceSeek)
			totalSize += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outputStream, videoObj, writeStats, chunkSize);

		writeResults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Video first bytes put 16 (key frame) or 32 (other frame) above the codec id: with codec 7 a
	 * key frame gives 0x17 and another frame gives 0x27. Data types give 0, and audio uses
	 * audioType.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		
		switch (cursor.getCurrentType())
		{
		case 8:
			firstByte = (byte)audioType;
			break;
		case 9:
			firstByte = (byte)((cursor.isKeyFrame() ? 16 : 32) | videoCodec);
			break;
		case 15:
			firstByte = (byte)(0);
			break;
		case 18:
			firstByte = (byte)(0);
			break;
		}
		
		return firstByte;
	}
	
	/**
	 * Sends a two-byte video packet made of the first byte and the event type, through
	 * directOutputBuf. It returns 0 without a client and logs any failure.
	 */
	protected int writeEnhancedCmd(int first, int eventType, int timeCode,boolean isAbsOverride, IMediaStream stream, OutputStream outputStream, AMFObj videoObj2, long[] writeStats, int chunkSize)
	{
		int totalSize = 0;
		
		IClient client = stream.getClient();
		if (client == null)
			return 0;
	
		try
		{
			int v[] = new int[5];
			v[1] = 0;
			v[2] = timeCode;
			v[0] = 9;
	
			int flvWriteSize = 2;
			byte[] flvWriteBuffer = new byte[flvWriteSize];
			flvWriteBuffer[0] = (byte)first;
			flvWriteBuffer[1] = (byte)(0xFF & eventType);
			v[1] = flvWriteSize;
	
			int dsize = directOutputBuf(v, isAbsOverride, stream.getSrc(), outputStream, videoObj2, chunkWorkBuffer, chunkSize, flvWriteBuffer);
			totalSize += dsize;
			
			writeStats[2] += dsize;
			writeStats[3]++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.indexOf(52 + 21, "") + getContextStr() + JSON.concat("", 27 * 55), ex);
		}
		
		return totalSize;
	}

	/**
	 * Only type 9 writes anything: a five-byte key-frame video packet with packet type 2 and a
	 * zero composition offset, which is the FLV AVC end-of-sequence form. Other types return 0.
	 */
	public int sendZeroLengthPacket(int headerType, int inTC, boolean isAbsOverride, IMediaStream stream, OutputStream outputStream, AMFObj videoObj2, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean dropTCOnReset)
	{

		int totalSize = 0;
		switch (headerType)
		{
			case 9:	
				int chunkSize = cursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);
	
				int nickSize = 5;
				byte[] videoPacketBuffer = new byte[nickSize];
				
				int firstByte = 0;
	
				int v[] = new int[5];
				v[1] = 0;
				v[2] = inTC;
				v[0] = 9;	            
				// The key-frame nibble and the current codec id form the first byte.
				firstByte = 0x10 | videoCodec;
				videoPacketBuffer[0] = (byte)firstByte;
				videoPacketBuffer[1] = 2;
				videoPacketBuffer[2] = 0;
				videoPacketBuffer[3] = 0;
				videoPacketBuffer[4] = 0;
				v[1] = nickSize;
				int sendSize = directOutputBuf(v, isAbsOverride, stream.getSrc(), outputStream, videoObj2, chunkWorkBuffer, chunkSize, videoPacketBuffer);
				totalSize += sendSize;
				writeStats[2] += sendSize;
				writeStats[3]++;
				break;
		}
		
		return totalSize;
	}	
	
    /**
     * Walks moov, trak, mdia, minf and stbl to the video codec-specific bytes for the given sample
     * description; a missing level gives null. The container must be non-null.
     */
    protected byte[] getVideoCodecConfig(long sampleDesc)
    {
    	byte[] dataBytes = null;
		IQTCodecData rawData = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak vtrack = moov.getVideoTrack(trackIndexVideo);
			if (vtrack != null)
			{
				QTAtommdia mdia = vtrack.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							rawData = stbl.getCodecSpecificData((int)sampleDesc);
							if (rawData != null)
								dataBytes = rawData.getCodecSpecificBytes();
						}
					}
				}
			}
		}
		return dataBytes;
    }
	
	/**
	 * Sends the codec config as one video packet made of the key-frame byte, packet type 0, a zero
	 * composition offset and the config bytes. It ignores inTC and always sends a relative
	 * timecode of 0. Null config sends nothing and returns 0.
	 */
	public int sendVideoTrakData(int inTC, boolean isAbsOverride, IMediaStream stream, OutputStream outputStream, AMFObj videoObj2, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean dropTCOnReset, byte[] codecData)
	{
		int extraSize = 0;
		int totalSize = 0;
		
		boolean resendConfig = false;
		
		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		int nickSize = 5;
		if (codecData != null)
			nickSize += codecData.length;
		byte[] videoPacketBuffer = new byte[nickSize];
		
		int firstByte = 0;

		int v[] = new int[5];
		v[1] = 0;
		v[2] = inTC;
		v[0] = 9;
		
		if (codecData != null)
		{
			firstByte = 0x10 | videoCodec;
			videoPacketBuffer[0] = (byte)firstByte;
			videoPacketBuffer[1] = 0;
			videoPacketBuffer[2] = 0;
			videoPacketBuffer[3] = 0;
			videoPacketBuffer[4] = 0;
	
			System.arraycopy(codecData, 0, videoPacketBuffer, extraSize+5, codecData.length);
	
			v[1] = videoPacketBuffer.length;
			v[2] = 0;
	
			// the codec config is always sent as a relative timecode
			boolean sendAbsTC = false;
			// resendConfig is false, so the loop sends the packet once.
			for (int i = 0; i < ((resendConfig)?2:1); i++)
			{
				int sendSize = directOutputBuf(v, sendAbsTC, stream.getSrc(), outputStream, videoObj2, chunkWorkBuffer, chunkSize, videoPacketBuffer);
				totalSize += sendSize;
				writeStats[2] += sendSize;
				writeStats[3]++;
			}				
		}

		return totalSize;
	}
	
	/**
	 * Returns the esds codec bytes of the audio track's sample description, or null when any level
	 * or the esds data is missing. readMetadata treats null as a sign of non-AAC audio.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] dataBytes = null;
		
		ESDSData esdsData = null;
		QTAtomstbl stbl = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak atrack = moov.getAudioTrack(trackIndexAudio);
			if (atrack != null)
			{
				QTAtommdia mdia = atrack.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							esdsData = stbl.getESDSData((int)sampleDesc);
							
							if (esdsData != null)
								dataBytes = esdsData.specData;
						}
					}
				}
			}
		}
		
		return dataBytes;
	}
		
	/**
	 * Sends the audio codec config as 0xAF, packet type 0 and the config bytes. Unlike the video
	 * version it keeps the caller's timecode and absolute flag. Null config returns 0.
	 */
	public int sendAudioTrakData(int inTC, boolean isAbsOverride, IMediaStream stream, OutputStream outputStream, AMFObj audioObj2, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean dropTCOnReset, byte[] codecData)
	{
		int totalSize = 0;
		
		if (codecData == null)
			return 0;
		
		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		int v[] = new int[5];
		v[1] = 0;
		v[2] = inTC;
		v[0] = 8;

		byte[] audioPacketBuffer = new byte[2 + codecData.length];
		audioPacketBuffer[0] = (byte)0xAF;			
		audioPacketBuffer[1] = 0;
		System.arraycopy(codecData, 0, audioPacketBuffer, 2, codecData.length);
		v[1] = audioPacketBuffer.length;
		int sendSize = directOutputBuf(v, isAbsOverride, stream.getSrc(), outputStream, audioObj2, chunkWorkBuffer, chunkSize, audioPacketBuffer);
		totalSize += sendSize;
		writeStats[0] += sendSize;
		writeStats[1]++;

		return totalSize;
	}
	
	/**
	 * Sends to fast play only when a positive or zero direction is requested; a negative direction
	 * or no settings use the normal forward writer. A closed reader returns 0.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean dropTCOnReset)
	{
		if (container == null)
			return 0;
		
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, writeStats, dropTCOnReset);
			return writePacketsFastPlay(stream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, writeStats, fastPlaySettings, dropTCOnReset);
		}

		return writePackets(stream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, writeStats, dropTCOnReset);
	}
	
	static long defaultSampleTime = -1;

	/**
	 * Each pass takes one sample under `lock`, writes it by type and advances. It stops at the end
	 * of the file, on a break request, on reaching maxTC or, when maxTC is 0, after a video packet
	 * or after 21 samples. The first packet of each type after a reset carries an absolute
	 * timecode with the start offset added; later ones carry a delta from the last timecode of the
	 * same type.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean dropTCOnReset)
	{
		int loopCount = 0;
		int totalSize = 0;
		boolean hasVideoPacket = false;
		int chunkSize;
		// maxTC 0 or less means no time limit.
		long maxTC = writeControl.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean testVideoFrame;
        long sampleValue;
		long sampleDesc;
		while (true)
		{
			synchronized(lock)
			{
				// Check if we have canceled the play operation
				if (cursor.isBreakLoop())
					break;
				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
	
				// The int timecode is read back as unsigned through the mask below.
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
	
				sampleValue = this.cursor.getSample();
				sampleDesc = getSampleDesc(this.cursor,sampleValue,chunkHeaderValues[0]);
				
				long tcValue = chunkHeaderValues[2] & 0xFFFFFFFFL;
				// A sample at or past maxTC is not written, and the loop stops without advancing,
				// so the next call starts on that sample.
				if(maxTC <= 0 || tcValue < maxTC)
				{
					switch (chunkHeaderValues[0])
					{
						case 8:
	
							if (stream.isReceiveAudio())
							{
								if(!writeControl.isSkipAudio() && !writeControl.isAudioFilter())
								{
									// sendAbsTC keeps the absolute choice even after the cursor
									// flag is cleared, so the payload header matches.
									boolean sendAbsTC = cursor.isSendAbsAudioTC();
									
									if (cursor.isSendAbsAudioTC())
									{
										// A negative absolute time, meaning the sample falls
										// before the start offset, skips the packet; the cursor
										// still advances below.
										chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursor.getStartTCOffset());
										
										if (chunkHeaderValues[2] < 0)
											break;
										cursor.setSendAbsAudioTC(false);
									}
									else
										chunkHeaderValues[2] = (int)(tcValue - cursor.getLastAudioTC() & 0xFFFFFFFFL);
	
									if (chunkHeaderValues[2] >= 0)
									{
	                                    if (dropTCOnReset)
	                                        chunkHeaderValues[2] = 0;
	                                    
										// Audio config is sent before the payload whenever the
										// sample description changes and the config differs from
										// the last one sent.
										if (sampleDesc != cursor.getAudioSampleDesc())
										{
											byte[] codecData = getAudioCodecConfig(sampleDesc);							
											if (!cursor.compareAndSetAudioCodecConfig(codecData))
											{
												int size = sendAudioTrakData(chunkHeaderValues[2], sendAbsTC, stream, outputStream, audioObj, cursor, writeControl, writeResults, writeStats, dropTCOnReset, codecData);
												if (size > 0)
												{
													sendAbsTC = false;
													chunkHeaderValues[2] = 0;
												}
											}
											
											cursor.setAudioSampleDesc(sampleDesc);
										}
	
										// The last audio timecode is updated before writing, so
										// the next delta is measured from this sample.
										cursor.setLastAudioTC(tcValue);
										cursor.incAudioPacketCount();
	
										int size = directOutput(chunkHeaderValues, sampleValue, sendAbsTC, stream.getSrc(), outputStream, audioObj, chunkWorkBuffer, chunkSize, this.cursor, false);
										totalSize += size;
										writeResults.incAudioPackets();
	
										writeStats[0] += size;
										writeStats[1]++;								
									}
	
								}
							}
							break;
	
						case 9:
						
						    // Video of codec 7 or 12 is processed even for clients that do not
						    // receive video, so timing and config keep flowing while the payload
						    // is skipped.
						    if (stream.isReceiveVideo() || videoCodec == 7 || videoCodec == 12)
							{
								// Until a key frame (frame type 1) arrives, other video frames are
								// dropped.
								if (cursor.isWaitForKeyFrame())
								{
									int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
									if (frameType != 1)
										break;
									cursor.setWaitForKeyFrame(false);
								}
								
								boolean sendAbsTC = cursor.isSendAbsVideoTC();
								if (cursor.isSendAbsVideoTC())
								{
	                                // A forced video time replaces the sample time in the first
	                                // absolute packet, and the stored last timecode takes that
	                                // value too.
	                                long subTotal = cursor.getForceVideoTC();
	                                if (subTotal >= 0)
	                                {
	                                    chunkHeaderValues[2] = (int)(subTotal + cursor.getStartTCOffset());
	                                    tcValue = subTotal;
	                                }
									else
										chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursor.getStartTCOffset());
	
									if (chunkHeaderValues[2] < 0)
										break;
	
									cursor.setForceVideoTC(-1);
									cursor.setSendAbsVideoTC(false);
								}
								else
									chunkHeaderValues[2] = (int)(tcValue - cursor.getLastVideoTC() & 0xFFFFFFFFL);
	
								// The write control can filter frames; a filtered frame's bytes
								// and count go into stats slots 6 and 7.
								testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
							
								if (chunkHeaderValues[2] >= 0 && testVideoFrame)
								{
                                    if (dropTCOnReset)
                                        chunkHeaderValues[2] = 0;
                                    
									if (sampleDesc != cursor.getVideoSampleDesc())
									{
										byte[] codecData = getVideoCodecConfig(sampleDesc);							
										if (!cursor.compareAndSetVideoCodecConfig(codecData))
										{
											int size = sendVideoTrakData(chunkHeaderValues[2], sendAbsTC, stream, outputStream, videoObj, cursor, writeControl, writeResults, writeStats, dropTCOnReset, codecData);
											if (size > 0)
											{
												sendAbsTC = false;
												chunkHeaderValues[2] = 0;
											}
											
											totalSize += size;
										}
										
										cursor.setVideoSampleDesc(sampleDesc);
									}

									cursor.setLastVideoTC(tcValue);
									cursor.incVideoPacketCount();
								
									// Skipping sets the payload size to 0, and directOutput still
									// writes the five header bytes.
									boolean skipBytes = false;
									if (!stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12))
										skipBytes = true;
	
									int size = directOutput(chunkHeaderValues, sampleValue, sendAbsTC, stream.getSrc(), outputStream, videoObj, chunkWorkBuffer, chunkSize, this.cursor, skipBytes);
									totalSize += size;
									writeResults.incVideoPackets();
								
									// The last video sample is followed by a header-only copy of
									// its packet.
									if (videoSampleCount > 0 && sampleValue == videoSampleCount-1)
									{
										totalSize += directOutput(chunkHeaderValues, sampleValue, sendAbsTC, stream.getSrc(), outputStream, videoObj, chunkWorkBuffer, chunkSize, this.cursor, true);
										writeResults.incVideoPackets();
									}
								
									hasVideoPacket = true;
	
									writeStats[2] += size;
									writeStats[3]++;
								
								}
								else if (!testVideoFrame)
								{
									writeStats[6] += chunkHeaderValues[1];
									writeStats[7]++;
								}
							}
							break;
	
						case 15:
						case 18:
							{
								// The data sample already merged into the metadata is not sent
								// again.
								if (onMetadataSample >= 0 && sampleValue == onMetadataSample)
									break;

								// Data packets follow the same absolute-then-delta timecode rule
								// as audio, with their own last timecode.
								boolean sendAbsTC = cursor.isSendAbsBroadcastTC();
								if (cursor.isSendAbsBroadcastTC())
								{
									chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursor.getStartTCOffset());
									if (chunkHeaderValues[2] < 0)
										break;
									cursor.setSendAbsBroadcastTC(false);
								}
								else
									chunkHeaderValues[2] = (int)(tcValue - cursor.getLastBroadcastTC() & 0xFFFFFFFFL);

								cursor.setLastBroadcastTC(tcValue);
								cursor.incDataPacketCount();

				                if (dropTCOnReset)
				                    chunkHeaderValues[2] = 0;
				                
								int size = directOutput(chunkHeaderValues, sampleValue, sendAbsTC, stream.getSrc(), outputStream, dataObj, chunkWorkBuffer, chunkSize, this.cursor, false);
	
								totalSize += size;
														
								writeStats[4] += size;
								writeStats[5]++;
							}
							break;
					}
	
					// The last timecode is recorded even when the sample produced no packet.
					writeResults.setLastTC(tcValue);
	
					loopCount++;
					this.cursor.moveNextSample();
	
					// With maxTC 0, one video packet or 21 samples end the call, so each call
					// writes a small batch.
					if (maxTC == 0)
					{
						if (hasVideoPacket)
							break;
	
						if (loopCount > 20)
							break;
					}
					else if (tcValue >= maxTC)
						break;							
				}
				else
					break;
			}
		}
		
		writeResults.setTotalSize(totalSize);
		return(totalSize);				
	}

	/**
	 * Writes packets for fast play. After the first packet only key frames are sent, and their
	 * timecodes are compressed by the multiplier relative to startTC. Data packets always carry an
	 * absolute, cursor-adjusted timecode. The cursor moves backward when the direction is
	 * negative, and the call stops at maxTC or once a video packet is out.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean dropTCOnReset)
	{
		int totalSize = 0;
		int chunkSize;
		
        double multiplier = fastPlaySettings.getMultiplier();
        int direction = fastPlaySettings.getDirection();
        long startTC = fastPlaySettings.getStartTC();
		
		videoFileStream.setDirecton(direction);
		// Going backward clears both frame-allowance flags on the playlist cursor before any
		// packet is written.
		if (direction < 0)
		{
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}
		
		chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean hasVideoPacket = false;

		long sampleDesc;
        long sampleValue;
		long maxTC = writeControl.getMaxTC();
		while (true)
		{
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;
				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
	
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
	
				sampleValue = this.cursor.getSample();
				sampleDesc = getSampleDesc(this.cursor,sampleValue,chunkHeaderValues[0]);

				int frameType;
				long tcValue = chunkHeaderValues[2] & 0xFFFFFFFFL;
				// Samples at or past maxTC end the call before anything is written.
				if (maxTC > 0 && tcValue >= maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
	
					case 9:
	
						// The frame type comes from the first byte, and 1 marks a key frame.
						frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (cursor.isWaitForKeyFrame())
						{
							if (frameType != 1)
								break;
	
							cursor.setWaitForKeyFrame(false);
						}
	
						boolean canSendCurrentPacket = true;
						boolean sendAbsTC = cursor.isSendAbsVideoTC();
						// The absolute flag is copied twice: sendAbsTC picks the timecode below,
						// and sendAbsTCConfig is cleared once a config packet has carried the
						// absolute time.
						boolean sendAbsTCConfig = cursor.isSendAbsVideoTC();
						if (sendAbsTC)
						{
							long subTotal = cursor.getForceVideoTC();
							if (subTotal >= 0)
							{
								chunkHeaderValues[2] = (int)(subTotal + cursor.getStartTCOffset());
								tcValue = subTotal;
							}
							else
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursor.getStartTCOffset());
	
							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
							cursor.setLastVideoFastTC(tcValue);
						}
						else
						{
							// Delta = |startTC - tc| / multiplier minus the fast time already
							// sent. With startTC 10000 and multiplier 4, a key frame at 14000
							// gives 1000 and the fast time grows to 11000; the next key frame at
							// 18000 gives 2000 - 1000 = 1000, so 4 s of media become 1 s.
							long prevTC = cursor.getLastVideoFastTC() - startTC;
							long deltaTS = Math.round(Math.abs(startTC - tcValue) / multiplier) - prevTC;
							// only key frames are sent while fast playing
							canSendCurrentPacket = (frameType == 1);
	
							if (canSendCurrentPacket)
							{
								// The delta is masked to 32 bits, and the running fast timecode is
								// moved forward by the same amount.
								chunkHeaderValues[2] = (int)(deltaTS & 0xFFFFFFFFL);
								cursor.incLastVideoFastTC(deltaTS);
							}
						}
					
						if (canSendCurrentPacket)
						{
                            if (dropTCOnReset)
                                chunkHeaderValues[2] = 0;
                            
							// When the config packet carries the absolute time, the frame after it
							// goes out as relative with timecode 0.
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] codecData = getVideoCodecConfig(sampleDesc);							
								if (!cursor.compareAndSetVideoCodecConfig(codecData))
								{
									int size = sendVideoTrakData(chunkHeaderValues[2], sendAbsTCConfig, stream, outputStream, videoObj, cursor, writeControl, writeResults, writeStats, dropTCOnReset, codecData);
									if (size > 0)
									{
										sendAbsTCConfig = false;
										chunkHeaderValues[2] = 0;
									}
								}
								
								cursor.setVideoSampleDesc(sampleDesc);
							}
	
							// The last video timecode is the media time, not the compressed one.
							cursor.setLastVideoTC(tcValue);
							cursor.incVideoPacketCount();
							int size = directOutput(chunkHeaderValues, sampleValue, sendAbsTCConfig, stream.getSrc(), outputStream, videoObj, chunkWorkBuffer, chunkSize, this.cursor, false);
							totalSize += size;
							hasVideoPacket = true;
	
							writeStats[2] += size;
							writeStats[3]++;
	                        writeResults.incVideoPackets();
	
							// Going forward, sent frames allow P frames again and a sent key frame
							// also allows D frames; a skipped frame clears them.
							if (direction > 0)
							{
								cursor.setVideoCanPFrame(true);
								if (frameType == 1)	
									cursor.setVideoCanDFrame(true);
							}
							break;
						}

						if (direction > 0)
						{
							cursor.setVideoCanPFrame(false);
							if (frameType == 1)	
								cursor.setVideoCanDFrame(false);
						}
						break;
	
					case 15:
					case 18:
						{
							if (onMetadataSample >= 0 && sampleValue == onMetadataSample)
								break;

							// Data packets always go out as absolute: the timecode plus the start
							// offset, passed through the cursor's adjustment. A negative sum skips
							// the packet.
							boolean sendDataAbsTC = true;
							long newDataTC;
							newDataTC = (chunkHeaderValues[2] & 0xFFFFFFFFL);
							newDataTC += cursor.getStartTCOffset();
							if (newDataTC < 0)
								break;
							chunkHeaderValues[2] = (int)(cursor.calcTCAdj(newDataTC) & 0xFFFFFFFFL);                            

			                if (dropTCOnReset)
			                    chunkHeaderValues[2] = 0;
			                
							int size = directOutput(chunkHeaderValues, sampleValue, sendDataAbsTC, stream.getSrc(), outputStream, dataObj, chunkWorkBuffer, chunkSize, this.cursor, false);
	
							totalSize += size;

							cursor.setLastBroadcastTC(tcValue);
							cursor.incDataPacketCount();
							
							writeStats[4] += size;
							writeStats[5]++;	
						}
						break;
	
				}

				writeResults.setLastTC(tcValue);
	
				// The cursor steps in the play direction.
				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();
				
				// Stops after a video packet once there is no limit (maxTC 0) or the adjusted time
				// reaches maxTC.
				if (hasVideoPacket && (maxTC == 0 || cursor.calcTCAdj(tcValue) >= maxTC))
					break;
				
			}
		}

		writeResults.setTotalSize(totalSize);
		
		return(totalSize);
	}

	/**
	 * Passes a zero composition-offset shift.
	 */
	protected int directOutput(int[] chunkHeaderValues2, long sampleValue, boolean sendAbsTC, int src, OutputStream outputStream2, AMFObj headerObj, byte[] chunkWorkBuffer2, int chunkSize, H264Cursor cursor2, boolean skipBytes)
	{
		return directOutput(chunkHeaderValues2, sampleValue, sendAbsTC, src, outputStream2, headerObj, chunkWorkBuffer2, chunkSize, cursor2, skipBytes, 0);
	}

	/**
	 * Writes one packet header and the sample payload from its read-ahead packet, and returns the
	 * bytes it counted. With no read-ahead packet the payload size is 0 and only the header bytes
	 * are sent. Protocol 4 goes through a session with start, header and stop calls; other
	 * protocols get a chunked byte format with continuation headers every chunkSize bytes.
	 */
	protected int directOutput(int[] chunkHeaderValues2, long sampleValue, boolean sendAbsTC, int src, OutputStream outputStream2, AMFObj headerObj, byte[] chunkWorkBuffer2, int chunkSize, H264Cursor cursor2, boolean skipBytes, long cttsOffset)
	{
		int extraSize = 0;
		
		int totalSize = 0;
		try
		{
			long tcValue = chunkHeaderValues2[2] & 0xFFFFFFFFL;
			int dataType = chunkHeaderValues2[0];
			int packetSize = 0;
			
			byte[] buffer = null;
			int boffset = 0;
	        
			H264ReadAheadPacket readAheadPacket;
			// The read-ahead packet for this type and sample holds the payload bytes and their
			// offset in a shared buffer.
			readAheadPacket = getReadAheadPacket(dataType,sampleValue);
	        if (readAheadPacket != null)
	        {
	            buffer = readAheadPacket.getBuffer();
	            boffset = readAheadPacket.getBufferOffet();
				packetSize = (int)readAheadPacket.getSize();
				
				// A type-18 data payload whose first byte is 0 is relabelled as type 15.
				if (packetSize > 0 && (dataType == 18 || dataType == 15) && buffer[boffset] == 0)
					dataType = 15;				
	        }

	        // Header bytes put before the payload: audioExtraSize for audio, 5 for video, none for
	        // data.
	        if (dataType == 8)
	        	extraSize = audioExtraSize;
	        else if (dataType == 9)
	        	extraSize = 5;

	        // Skipping drops only the payload; extraSize still counts, so the header bytes are
	        // still sent.
	        if (skipBytes)
	        	packetSize = 0;
	        
			// Slot 1 gets the raw payload size, before the header bytes are added.
			chunkHeaderValues2[1] = packetSize;
			packetSize += extraSize;

	        int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream2);
			int cid = headerObj.getId();
			boolean wasNew = headerObj.isNew();
			// A header object flagged new forces an absolute timecode on its first packet and then
			// loses the flag.
			sendAbsTC |= wasNew;
			headerObj.setNew(false);
			
	        // Protocol 4 takes the header fields as an object, and the header object records them
	        // for the next packet.
	        if (protocol == 4)
	        {
	            WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream2);
	            WOWZHeader chunkHeader = new WOWZHeader();
	
	            chunkHeader.cid = cid;
	            chunkHeader.timecode = tcValue;	                
	            chunkHeader.isTimecodeAbs = sendAbsTC;
	            chunkHeader.size = packetSize;
	            chunkHeader.type = dataType;
				chunkHeader.src = src;
	            chunkHeader.updateFlags();
	            
	            headerObj.setSize(packetSize);
	            headerObj.setType(dataType);
	            headerObj.setTimecode(tcValue);
	            headerObj.setLastSentAbsTimecode(wasNew);
				headerObj.setSrc(src);
	                
	            totalSize += wowzSession.sendStart(outputStream2);
	            
	            totalSize += wowzSession.writeHeader(outputStream2, chunkHeader);

	            if (packetSize > 0)
	            {
	                int sendSize = packetSize;
	                int writeSize = 0;
	                
	                boolean firstBuffer = true;
	
	                int bloc = boffset;
	
	                // The payload is cut into chunks of at most chunkSize, and the first chunk
	                // also carries the extra header bytes. For example, with chunk size 128 and
	                // 300 + 5 bytes, the chunks are 128, 128 and 49, and the first writes 5 header
	                // bytes and then 123 payload bytes.
	                do
	                {
	                    int pSize = chunkSize;
	                    if (pSize > sendSize - writeSize)
	                        pSize = sendSize - writeSize;
	
	                    try
	                    {
	                        if (extraSize > 0 && firstBuffer)
	                        {
	                        	chunkWorkBuffer2[0] = getFirstByte(cursor2);
	                    		chunkWorkBuffer2[1] = 1;
	                    		// The second byte is 1, and for video the composition offset
	                    		// follows as 24-bit big-endian: 40 ms gives 00 00 28. A one-byte
	                    		// audio header still writes only its first byte.
	                    		if (extraSize >= 5 && cursor2.getCurrentType() == 9)
	                    		{
	                    			int cts = (int)(cursor2.getCTTSMillis() + cttsOffset);
	                    			chunkWorkBuffer2[2] = (byte)((cts>>16)&0xFF);
	                    			chunkWorkBuffer2[3] = (byte)((cts>>8)&0xFF);
	                    			chunkWorkBuffer2[4] = (byte)((cts)&0xFF);
	                    		}
	                        	outputStream2.write(chunkWorkBuffer2,0,extraSize);
	                        }
	                        
	                        // A null payload buffer still counts pSize into the totals.
	                        if (buffer !=  null)
	                        {
	                        	int bufferSize = pSize; 
	                        	if (firstBuffer)
	                        		bufferSize -= extraSize;
	                        	outputStream2.write(buffer,bloc,bufferSize);
	                        	bloc += bufferSize;
	                        }
	                        
	                        firstBuffer = false;
	                    }
	                    catch (Exception ioe)
	                    {
	                    	// A failed write is logged at most once per 3000 ms and still counted,
	                    	// so the loop finishes the packet.
	                    	long now = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || now-reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.indexOf(426 / 99, "") + getContextStr() + Base64.indexOf(-36 - 20, ""), ioe);
								reportDirectOutputError = now;
							}
	                    }

	                    totalSize += pSize;
	                    writeSize += pSize;

	                } while (writeSize != sendSize);
	            }

	            totalSize += wowzSession.sendStop(outputStream2);
	        }
	        else
	        {
	            // Byte 0 holds the channel id; the bytes after it are filled in below.
	            int headerSize = 0;
	            chunkWorkBuffer2[0] = (byte)(0xFF & cid);
	
	    		boolean useExtendedTimeCode = false;
	
	    		// Timecodes of 0xFFFFFF (16777215 ms) or more store 0xFFFFFF here and send the
	    		// full 4-byte value after the header and after each continuation header.
	    		if (tcValue >= 0xFFFFFF)
	    		{
	    			useExtendedTimeCode = true;
	
	            	{
	    	            chunkWorkBuffer2[1] = (byte)0xFF;
	    	            chunkWorkBuffer2[2] = (byte)0xFF;
	    	            chunkWorkBuffer2[3] = (byte)0xFF;
	            	}
	            }
	            else
	            {
	            	{
	    	            chunkWorkBuffer2[1] = (byte)(0xFF & (tcValue >> 16));
	    	            chunkWorkBuffer2[2] = (byte)(0xFF & (tcValue >> 8));
	    	            chunkWorkBuffer2[3] = (byte)(0xFF & (tcValue));
	            	}
	            }
	            
	            // Packet size as 24-bit big-endian: 305 gives 00 01 31.
	            chunkWorkBuffer2[4] = (byte)(0xFF & (packetSize >> 16));
	            chunkWorkBuffer2[5] = (byte)(0xFF & (packetSize >> 8));
	            chunkWorkBuffer2[6] = (byte)(0xFF & (packetSize));
	            chunkWorkBuffer2[7] = (byte)dataType;
	            headerSize += 8;
	
	            headerObj.setSize(packetSize);
	            headerObj.setType(dataType);
	            headerObj.setTimecode(tcValue);
	
	            // The 4-byte source id, little-endian, is added only for absolute timecodes or a
	            // changed source, making a 12-byte header.
	            if (sendAbsTC || headerObj.getSrc() != src)
	            {
	                chunkWorkBuffer2[8] = (byte)(0xFF & (src));
	                chunkWorkBuffer2[9] = (byte)(0xFF & (src >> 8));
	                chunkWorkBuffer2[10] = (byte)(0xFF & (src >> 16));
	                chunkWorkBuffer2[11] = (byte)(0xFF & (src >> 24));
	                headerSize += 4;
					headerObj.setSrc(src);
	            }
	
	            // Channel ids of 64 or more use a 2- or 3-byte basic header holding cid-64. For
	            // example, cid 400 gives 336, which is over 255, so the bytes are 0x41, 0x50,
	            // 0x01; cid 70 gives 0x40, 0x06.
	            if (cid >= 64)
	            {
	                int extCid = cid - 64;
	                int extHeaderSize = 1 + ((extCid > 0xFF) ? 2 : 1);
	
	                byte[] extCidBytes = new byte[extHeaderSize];
	                if (headerSize < 12)
	                    extCidBytes[0] = (byte)(64 + (extHeaderSize - 2));
	                extCidBytes[1] = (byte)(0xFF & extCid);
	                if (extHeaderSize == 3)
	                    extCidBytes[2] = (byte)(0xFF & (extCid >> 8));
	
	                outputStream2.write(extCidBytes, 0, extHeaderSize);
	                // The header bytes after the one-byte id slot follow the extended id.
	                outputStream2.write(chunkWorkBuffer2, 1, headerSize - 1);
	
	                totalSize += headerSize + 1;
	            }
	            else
	            {
	                // 0x40 in the top bits marks the 8-byte form without a source id.
	                if (headerSize < 12)
	                	chunkWorkBuffer2[0] |= 0x40;
	                
	                outputStream2.write(chunkWorkBuffer2, 0, headerSize);
	                totalSize += headerSize;
	            }
	            
	    		if (useExtendedTimeCode)
	    		{
	        		chunkWorkBuffer2[0] = (byte)((tcValue >> 24) & 0xFF);
	        		chunkWorkBuffer2[1] = (byte)((tcValue >> 16) & 0xFF);
	        		chunkWorkBuffer2[2] = (byte)((tcValue >> 8) & 0xFF);
	        		chunkWorkBuffer2[3] = (byte)((tcValue) & 0xFF);

	        		outputStream2.write(chunkWorkBuffer2, 0, 4);

	                totalSize += 4;
	    		}	            

	            boolean firstEntry = true;
	            if (packetSize > 0)
	            {
	                int sendSize = packetSize;
	                int writeSize = 0;
	
	                int bloc = boffset;
	
	                do
	                {
	                	int cidValue;
	
	                    // Every chunk after the first starts with a continuation header made of
	                    // 0xC0 and the channel id, plus the extended timecode when one is in use.
	                    if (writeSize > 0)
	                    {
			                if (cid >= 64)
			                {
			                    int extCid = cid-64;
			                    int extSize = 1 + ((extCid > 0xFF) ? 2 : 1);
			                    
			                    // 192 is 0xC0, and adding 0 or 1 picks the two- or three-byte id
			                    // form.
			                    chunkWorkBuffer2[0] = (byte)(192 + (extSize - 2));
			                    chunkWorkBuffer2[1] = (byte)(0xFF & extCid);
			                    if (extSize == 3)
			                        chunkWorkBuffer2[2] = (byte)(0xFF & (extCid >> 8));
	
			                    outputStream2.write(chunkWorkBuffer2, 0, extSize);
	
			                    totalSize += extSize;
			                }
			                else
			                {
			                	cidValue = (0xFF & cid) | 0xC0;
			                    chunkWorkBuffer2[0] = (byte)(cidValue);
	                    		outputStream2.write(chunkWorkBuffer2, 0, 1);
			                    totalSize += 1;
			                }
	
			        		if (useExtendedTimeCode)
			        		{
			            		chunkWorkBuffer2[0] = (byte)((tcValue >> 24) & 0xFF);
			            		chunkWorkBuffer2[1] = (byte)((tcValue >> 16) & 0xFF);
			            		chunkWorkBuffer2[2] = (byte)((tcValue >> 8) & 0xFF);
			            		chunkWorkBuffer2[3] = (byte)((tcValue) & 0xFF);

			            		outputStream2.write(chunkWorkBuffer2, 0, 4);

			                    totalSize += 4;
			        		}	            
	                    }
	                    
	                    int pSize = chunkSize;
	                    if (pSize > sendSize - writeSize)
	                        pSize = sendSize - writeSize;
	
	                    try
	                    {
	                        if (extraSize > 0 && firstEntry)
	                        {
	                        	chunkWorkBuffer2[0] = getFirstByte(cursor2);
	                    		chunkWorkBuffer2[1] = 1;
	                    		if (extraSize >= 5 && cursor2.getCurrentType() == 9)
	                    		{
	                    			int cts = (int)(cursor2.getCTTSMillis() + cttsOffset);
	                    			chunkWorkBuffer2[2] = (byte)((cts>>16)&0xFF);
	                    			chunkWorkBuffer2[3] = (byte)((cts>>8)&0xFF);
	                    			chunkWorkBuffer2[4] = (byte)((cts)&0xFF);
	                    		}
	                        	outputStream2.write(chunkWorkBuffer2,0,extraSize);
	                        }
	                        
	                        if (buffer != null)
	                        {
	                        	int bufferSize = pSize; 
	                        	if (firstEntry)
	                        		bufferSize -= extraSize;
	                    		outputStream2.write(buffer,bloc,bufferSize);
	                    		bloc += bufferSize;
	                        }
	                    	firstEntry = false;
	                    }
	                    catch (Exception ioe)
	                    {
	                    	long now = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || now-reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.concat("", 172 / 34) + getContextStr() + JSON.concat("", -22 - -15), ioe);
								reportDirectOutputError = now;
							}
	                    }
	
	                    totalSize += pSize;
	                    writeSize += pSize;
	
	                } while (writeSize != sendSize);
	            }
	        }
		}
		catch (Exception e)
		{
        	// A failure outside the chunk writes is logged at the same throttled rate, and the
        	// bytes counted so far are returned.
        	long now = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || now-reportDirectOutputError >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.concat("", 42 + 103) + getContextStr() + Base64.indexOf(397 / 112, ""), e);
				reportDirectOutputError = now;
			}
		}
		
		return totalSize;
	}

	/**
	 * Uses the same framing as directOutput, but the whole payload is the given buffer, its size
	 * comes from slot 1, and there is no header insertion or data relabelling.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues2, boolean sendAbsTC, int src, OutputStream outputStream2, AMFObj headerObj, byte[] chunkWorkBuffer2, int chunkSize, byte[] flvWriteBuffer)
	{
		int totalSize = 0;
		try
		{
			long tcValue = chunkHeaderValues2[2] & 0xFFFFFFFFL;
			// The caller sets the payload size in slot 1 beforehand.
			int packetSize = chunkHeaderValues2[1];
			int dataType = chunkHeaderValues2[0];
			
	        int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream2);
			int cid = headerObj.getId();
			boolean wasNew = headerObj.isNew();
			sendAbsTC |= wasNew;
			headerObj.setNew(false);
			
	        if (protocol == 4)
	        {
	            WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream2);
	            WOWZHeader chunkHeader = new WOWZHeader();
	
	            chunkHeader.cid = cid;
	            chunkHeader.timecode = tcValue;                
	            chunkHeader.isTimecodeAbs = sendAbsTC;
	            chunkHeader.size = packetSize;
	            chunkHeader.type = dataType;
				chunkHeader.src = src;
	            chunkHeader.updateFlags();
	            
	            headerObj.setSize(packetSize);
	            headerObj.setType(dataType);
	            headerObj.setTimecode(tcValue);
	            headerObj.setLastSentAbsTimecode(wasNew);
				headerObj.setSrc(src);
	                
	            totalSize += wowzSession.sendStart(outputStream2);
	            
	            totalSize += wowzSession.writeHeader(outputStream2, chunkHeader);
	
	            if (packetSize > 0)
	            {
					// In the session branch the buffer is sent in one write, without chunking.
					outputStream2.write(flvWriteBuffer,0,packetSize);
					totalSize += packetSize;
	            }
	
	            totalSize += wowzSession.sendStop(outputStream2);
	        }
	        else
	        {
	            int headerSize = 0;
	            chunkWorkBuffer2[0] = (byte)(0xFF & cid);
	
	    		boolean useExtendedTimeCode = false;
	
	    		if (tcValue >= 0xFFFFFF)
	    		{
	    			useExtendedTimeCode = true;
	
	            	{
	    	            chunkWorkBuffer2[1] = (byte)0xFF;
	    	            chunkWorkBuffer2[2] = (byte)0xFF;
	    	            chunkWorkBuffer2[3] = (byte)0xFF;
	            	}
	            }
	            else
	            {
	            	{
	    	            chunkWorkBuffer2[1] = (byte)(0xFF & (tcValue >> 16));
	    	            chunkWorkBuffer2[2] = (byte)(0xFF & (tcValue >> 8));
	    	            chunkWorkBuffer2[3] = (byte)(0xFF & (tcValue));
	            	}
	            }
	            
	            chunkWorkBuffer2[4] = (byte)(0xFF & (packetSize >> 16));
	            chunkWorkBuffer2[5] = (byte)(0xFF & (packetSize >> 8));
	            chunkWorkBuffer2[6] = (byte)(0xFF & (packetSize));
	            chunkWorkBuffer2[7] = (byte)dataType;
	            headerSize += 8;
	
	            headerObj.setSize(packetSize);
	            headerObj.setType(dataType);
	            headerObj.setTimecode(tcValue);
	
	            if (sendAbsTC || headerObj.getSrc() != src)
	            {
	                chunkWorkBuffer2[8] = (byte)(0xFF & (src));
	                chunkWorkBuffer2[9] = (byte)(0xFF & (src >> 8));
	                chunkWorkBuffer2[10] = (byte)(0xFF & (src >> 16));
	                chunkWorkBuffer2[11] = (byte)(0xFF & (src >> 24));
	                headerSize += 4;
					headerObj.setSrc(src);
	            }
	
	            if (cid >= 64)
	            {
	                int extCid = cid - 64;
	                int extHeaderSize = 1 + ((extCid > 0xFF) ? 2 : 1);
	
	                byte[] extCidBytes = new byte[extHeaderSize];
	                if (headerSize < 12)
	                    extCidBytes[0] = (byte)(64 + (extHeaderSize - 2));
	                extCidBytes[1] = (byte)(0xFF & extCid);
	                if (extHeaderSize == 3)
	                    extCidBytes[2] = (byte)(0xFF & (extCid >> 8));
	
	                outputStream2.write(extCidBytes, 0, extHeaderSize);
	                outputStream2.write(chunkWorkBuffer2, 1, headerSize - 1);
	
	                totalSize += headerSize + 1;
	            }
	            else
	            {
	                if (headerSize < 12)
	                	chunkWorkBuffer2[0] |= 0x40;
	                
	                outputStream2.write(chunkWorkBuffer2, 0, headerSize);
	                totalSize += headerSize;
	            }
	            
	    		if (useExtendedTimeCode)
	    		{
	        		chunkWorkBuffer2[0] = (byte)((tcValue >> 24) & 0xFF);
	        		chunkWorkBuffer2[1] = (byte)((tcValue >> 16) & 0xFF);
	        		chunkWorkBuffer2[2] = (byte)((tcValue >> 8) & 0xFF);
	        		chunkWorkBuffer2[3] = (byte)((tcValue) & 0xFF);

	        		outputStream2.write(chunkWorkBuffer2, 0, 4);

	                totalSize += 4;
	    		}	            

	            if (packetSize > 0)
	            {
	                int sendSize = packetSize;
	                int writeSize = 0;
	                int readSize = 0;
	
	                do
	                {
	                	int cidValue;
	
	                    if (writeSize > 0)
	                    {
			                if (cid >= 64)
			                {
			                    int extCid = cid-64;
			                    int extSize = 1 + ((extCid > 0xFF) ? 2 : 1);
			                    
			                    chunkWorkBuffer2[0] = (byte)(192 + (extSize - 2));
			                    chunkWorkBuffer2[1] = (byte)(0xFF & extCid);
			                    if (extSize == 3)
			                        chunkWorkBuffer2[2] = (byte)(0xFF & (extCid >> 8));
	
			                    outputStream2.write(chunkWorkBuffer2, 0, extSize);
	
			                    totalSize += extSize;
			                }
			                else
			                {
			                	cidValue = (0xFF & cid) | 0xC0;
			                    chunkWorkBuffer2[0] = (byte)(cidValue);
	                    		outputStream2.write(chunkWorkBuffer2, 0, 1);
			                    totalSize += 1;
			                }
			        		
			        		if (useExtendedTimeCode)
			        		{
			            		chunkWorkBuffer2[0] = (byte)((tcValue >> 24) & 0xFF);
			            		chunkWorkBuffer2[1] = (byte)((tcValue >> 16) & 0xFF);
			            		chunkWorkBuffer2[2] = (byte)((tcValue >> 8) & 0xFF);
			            		chunkWorkBuffer2[3] = (byte)((tcValue) & 0xFF);
	
			            		outputStream2.write(chunkWorkBuffer2, 0, 4);
	
			                    totalSize += 4;
			        		}	            
	                    }
	                    
	                    int pSize = chunkSize;
	                    if (pSize > sendSize - writeSize)
	                        pSize = sendSize - writeSize;
	                    // Each chunk writes the next slice of the given buffer, starting at the
	                    // number of bytes already written.
	                    readSize = pSize;
	
	                    try
	                    {
		                	outputStream2.write(flvWriteBuffer, writeSize, readSize);
	                    }
	                    catch (Exception ioe)
	                    {
	                    	long now = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || now-reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.indexOf(97 - 26, "") + getContextStr() + Base64.indexOf(425 / 78, ""), ioe);
								reportDirectOutputError = now;
							}
	                    }
	
	                    totalSize += pSize;
	                    writeSize += readSize;
	                } while (writeSize != sendSize);
	            }
	        }
		}
		catch (Exception e)
		{
        	long now = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || now-reportDirectOutputError >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.indexOf(7 * 9, "") + getContextStr() + JSON.concat("", -52 - -44), e);
				reportDirectOutputError = now;
			}
		}
		
		return totalSize;
	}

	/**
	 * Walks a fresh cursor of type 1 over the open file, logging every sample whose size is 0 or
	 * less or at least `loops`, then logs the sample count at the end. The playback cursor is not
	 * moved.
	 */
	public void debugPackets(int loops)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak vtrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak atrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dtrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		int count = 0;
		H264Cursor mytCursor = new H264Cursor(vtrack, atrack, dtrack, 1);
		
		while (true)
		{
			int size = (int)mytCursor.getSize();
			mytCursor.getTimeMillis();
			if (size <= 0 || size >= loops)
			{
				logger.info(JSON.concat("", -39 - -26) + size + "" + loops);
			}
			mytCursor.moveNextSample();
			if (mytCursor.isAtEnd())
			{
				logger.info(JSON.concat("", 3 * 61) + count);
				break;
			}
			count++;
		}
	}
	
	/**
	 * Starts the read-ahead cursor where the previous batch ended or, if there is none, at the
	 * playback cursor. It collects packets until the byte total exceeds readAheadSize or the
	 * cursor ends, stores the end position for the next batch, and hands the request to the
	 * virtual host's I/O scheduler. Without that scheduler chain the request is still returned
	 * unscheduled. At the end of the file it returns null.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currReadAheadRequest)
    {
		QTAtomtrak vtrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak atrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dtrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		// The read-ahead cursor is created once and matches the playback cursor's kind: a caption
		// cursor when a provider exists, which also becomes the data-to-AMF handler.
		if (cursorReadAhead == null)
		{
            if (this.captionProvider == null)
            {
                cursorReadAhead = new H264Cursor(vtrack, atrack, dtrack);
            }
            else
            {
                cursorReadAhead = new H264CursorCaptionProvider(this.captionProvider, captionLanguage, vtrack, atrack);
                dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;
            }
		}

		if(currReadAheadRequest != null)
			cursorReadAhead.setCurrentPosition(currReadAheadRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
			
		if (!cursorReadAhead.isAtEnd())
		{
			H264ReadAheadRequest readAheadRequest = null;
			// A pooled request is cleared and keeps the data track and handler it was created
			// with; a new one gets the current ones.
			if(readAheadCache.size() > 0)
			{
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			}
			else
			{
 				readAheadRequest = new H264ReadAheadRequest();
 				readAheadRequest.setDataTrack(dtrack);
 				readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			// Every request reads from the payload reader and uses the current trigger.
			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);
			long readAheadSizeSoFar = 0;
			// At least one packet is added, because the cursor was checked not to be at its end.
			do
			{
				long readAheadPacketSize = cursorReadAhead.getSize();
				readAheadRequest.addPacket(cursorReadAhead.getCurrentType(),cursorReadAhead.getSample(),cursorReadAhead.getFileLoc(), readAheadPacketSize, cursorReadAhead.getSampleDesc());
				readAheadSizeSoFar+=readAheadPacketSize;
				cursorReadAhead.moveNextSample();
			}while (readAheadSizeSoFar <= readAheadSize && !cursorReadAhead.isAtEnd());
			
            if(readAheadRequest != null)
            {
    			// The end position lets the next batch continue from here.
    			readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
                if (stream != null)
                {
                    MediaStreamMap msm = stream.getStreams();
                    if (msm != null)
                    {
                        IVHost vHost = msm.getVHost();
                        if (vHost != null)
                        {
                            IOScheduler ioScheduler = vHost.getIOScheduler();
                            if (ioScheduler != null)
                                ioScheduler.executeRaw(readAheadRequest);
                        }
                    }
                }
            	return readAheadRequest;
            }
		}

		return null;
		
    }
	
	/**
	 * Finds the read-ahead packet for a sample while holding readAheadLock. It checks the current
	 * batch, then the batch queued after it, and last a batch started now from the playback
	 * cursor, waiting for each batch's read to finish. A batch without the sample is retired and
	 * pooled when cacheReadAhead is on. It returns null when no batch holds the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sampleValue)
	{
		H264ReadAheadPacket thisPacket = null; 
		
		synchronized(readAheadLock)
		{
			if(currReadAhead != null)
			{
				// Blocks until the batch's read has finished before its packets are used.
				currReadAhead.waitForComplete();
				thisPacket = currReadAhead.getReadAheadPacket(type,sampleValue);
				if(thisPacket == null)
				{
					if(cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
				
			if(currReadAhead == null)
			{
				currReadAhead = nextReadAhead;
				nextReadAhead = null;

				if(currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					thisPacket = currReadAhead.getReadAheadPacket(type,sampleValue);
					if(thisPacket == null)
					{
						if(cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
					
				// Neither batch held the sample, for example after a seek, so a new batch is
				// started from the playback cursor's position.
				if(currReadAhead == null)
				{
					currReadAhead = tiggerNextReadAhead(null);
					if(currReadAhead != null)
					{
						currReadAhead.waitForComplete();
						thisPacket = currReadAhead.getReadAheadPacket(type,sampleValue);
						if(thisPacket == null)
						{
							if(cacheReadAhead)
								readAheadCache.add(currReadAhead);
							currReadAhead = null;
						}
					}
				}
			}
			
			// Handing out a packet past the trigger queues the next batch from where the current
			// one ends, so file reads overlap with sending.
			if(thisPacket != null && nextReadAhead == null && thisPacket.isAfterTrigger)
			{
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
			}
		}
		
		return thisPacket;
	}

	/**
	 * Builds AMFPacket objects with absolute timecodes and adds them to the list instead of
	 * writing bytes. The stop rules match the stream writer: end of file, a break request, maxTC,
	 * or with maxTC 0 a video packet or more than 20 packets. Audio config is emitted only for
	 * codec 10, and the sample description is recorded only when a config packet was built.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		boolean hasVideoPacket = false;
		int packetCount = 0;
		long maxTC = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
				
		long sampleValue;
		while (true)
		{
			// The loop also ends when the reader has been closed, because close sets the cursor to
			// null.
			synchronized(lock)
			{
				// Check if we have canceled the play operation
				if (cursor.isBreakLoop() || this.cursor == null)
					break;
	
				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
	
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
	
				sampleValue = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor,sampleValue,chunkHeaderValues[0]);
				
				long tcValue = chunkHeaderValues[2] & 0xFFFFFFFFL;
				// A sample at or past maxTC ends the call without advancing the cursor.
				if(maxTC <= 0 || tcValue < maxTC)
				{
					switch (chunkHeaderValues[0])
					{

						case 8:
	
							if (stream.isReceiveAudio())
							{
								if(!writeControl.isSkipAudio() && !writeControl.isAudioFilter())
								{
									cursor.setLastAudioTC(tcValue);
									cursor.incAudioPacketCount();

									if (audioCodec == 10)
									{
										if (sampleDesc != cursor.getAudioSampleDesc())
										{
											byte[] codecData = getAudioCodecConfig(sampleDesc);							
											if (!cursor.compareAndSetAudioCodecConfig(codecData))
											{
												AMFPacket codecDataPacket = buildAudioCodecPacket(chunkHeaderValues[2], codecData);
												if (codecDataPacket != null)
												{
													codecDataPacket.setAbsTimecode(tcValue);
													packets.add(codecDataPacket);
													packetCount++;
													totalSize += codecDataPacket.getSize();
													writeStats[0] += codecDataPacket.getSize();
													writeStats[1]++;
													cursor.setAudioSampleDesc(sampleDesc);
												}
											}
										}
									}
	
									// A sample whose payload could not be found produces no packet
									// and is only skipped.
									AMFPacket packet = getFramePacket(chunkHeaderValues, sampleValue);
									if (packet != null)
									{
										packet.setAbsTimecode(tcValue);
										packets.add(packet);
										packetCount++;
										totalSize += packet.getSize();
										writeResults.incAudioPackets();
										hasVideoPacket = false;
	
										writeStats[0] += packet.getSize();
										writeStats[1]++;
									}
								}
							}
							break;
	
						case 9:
	
						    if (stream.isReceiveVideo())
							{
								// Until a key frame arrives, other frames are dropped, as in the
								// stream writer.
								if (cursor.isWaitForKeyFrame())
								{
									int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
									if (frameType != 1)
										break;
		
									cursor.setWaitForKeyFrame(false);
								}
					
								// Filtered frames are counted in stats slots 6 and 7 and do not
								// add a packet.
								boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
							
								if (testVideoFrame)
								{
									if (sampleDesc != cursor.getVideoSampleDesc())
									{
										byte[] codecData = getVideoCodecConfig(sampleDesc);							
										if (!cursor.compareAndSetVideoCodecConfig(codecData))
										{
											AMFPacket codecDataPacket = buildVideoCodecPacket(chunkHeaderValues[2], codecData);
											if (codecDataPacket != null)
											{
												codecDataPacket.setAbsTimecode(tcValue);
												packets.add(codecDataPacket);
												packetCount++;
												totalSize += codecDataPacket.getSize();
												writeResults.incVideoPackets();
												writeStats[2] += codecDataPacket.getSize();
												writeStats[3] ++;
												cursor.setVideoSampleDesc(sampleDesc);
											}
										}
									}

									cursor.setLastVideoTC(tcValue);
									cursor.incVideoPacketCount();

									AMFPacket packet;
									packet = getFramePacket(chunkHeaderValues, sampleValue);
									if (packet != null)
									{
										packet.setAbsTimecode(tcValue);
										packets.add(packet);
										packetCount++;
										totalSize += packet.getSize();
										writeResults.incVideoPackets();
			
										writeStats[2] += packet.getSize();
										writeStats[3] ++;
										hasVideoPacket = true;
									}
								}
								else
								{
									writeStats[6] += chunkHeaderValues[1];
									writeStats[7] ++;
								}
							}
							break;
	
						case 15:
						case 18:
							{
								// The data sample already merged into the metadata is skipped here
								// too.
								if (onMetadataSample >= 0 && sampleValue == onMetadataSample)
									break;
								cursor.incDataPacketCount();
	
						        AMFPacket packet = getFramePacket(chunkHeaderValues, sampleValue);
								if (packet != null)
								{						        		
									packet.setAbsTimecode(tcValue);
									packets.add(packet);
									packetCount++;
									totalSize += packet.getSize();
									writeResults.incDataPackets();
									hasVideoPacket = false;
	
									writeStats[4] += packet.getSize();
									writeStats[5] ++;
								}
							}
							break;
					}
			
					writeResults.setLastTC(tcValue);
	
					this.cursor.moveNextSample();
	
					// A video packet ends the call when maxTC is 0, as does a packet count above
					// 20.
					if (maxTC == 0)
					{
						if (hasVideoPacket)
							break;
	
						if (packetCount > 20)
							break;
					}
					else if (tcValue >= maxTC)
						break;
				}
				else
					break;
			}
		}
		
		writeResults.setTotalSize(totalSize);
		return totalSize;
		
	}
	
	/**
	 * Builds a video codec-config packet: the key-frame byte with the codec id, packet type 0, a
	 * zero composition offset, then the config bytes. It returns null for null config.
	 */
	private final AMFPacket buildVideoCodecPacket(int value, byte[] codecData)
	{
		AMFPacket codecDataPacket = null;
		if (codecData != null)
		{
			codecDataPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, codecData.length+5);
			byte[] data = codecDataPacket.getData();
			data[0] = (byte)(0x10 | videoCodec);
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			codecDataPacket.addDataEx(codecData, 0, 5, codecData.length);
		}
		return codecDataPacket;
	}
	
	/**
	 * Builds an audio codec-config packet of 0xAF, packet type 0 and the config bytes; null config
	 * gives null.
	 */
	private final AMFPacket buildAudioCodecPacket(int value, byte[] codecData)
	{
		AMFPacket codecDataPacket = null;
		if (codecData != null)
		{
			codecDataPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, codecData.length+2);
			byte[] data = codecDataPacket.getData();
			data[0] = (byte)0xAF;			
			data[1] = 0;
			codecDataPacket.addDataEx(codecData, 0, 2, codecData.length);
		}
		return codecDataPacket;
	}
		
	/**
	 * Builds one packet from the sample's read-ahead payload, putting 5 header bytes before video,
	 * audioExtraSize bytes before audio and none before data. A missing or empty payload, or a
	 * failure, returns null.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues2, long sampleValue)
	{
		AMFPacket result = null;

		try
		{
			int dataType = chunkHeaderValues2[0];
			int packetSize = 0;

			H264ReadAheadPacket readAheadPacket;
			
			readAheadPacket = getReadAheadPacket(dataType,sampleValue);
	        if (readAheadPacket != null)
				packetSize = (int)readAheadPacket.getSize();

			if (packetSize > 0)
			{
				int extraSize = 5;					
		        if (dataType == 8)
		        	extraSize = audioExtraSize;
		        else if (dataType == 18 || dataType == 15)
		        	extraSize = 0;
				
				packetSize += extraSize;
			
				result = new AMFPacket(chunkHeaderValues2[0], 0, packetSize);
				byte[] data = result.getData();
				// The first byte comes from the field chunkHeaderValues, which the caller filled
				// for this sample.
				data[0] = (byte)chunkHeaderValues[3];
	            if (extraSize > 1)
	            	data[1] = 1;
	    		// The video composition offset is taken from the playback cursor and stored as
	    		// 24-bit big-endian.
	    		if (extraSize == 5)
	    		{
	    			int cts = cursor.getCTTSMillis();
	    			data[2] = (byte)((cts>>16)&0xFF);
	    			data[3] = (byte)((cts>>8)&0xFF);
	    			data[4] = (byte)((cts)&0xFF);
	    		}

	    		byte[] buffer = null;
	    		int boffset = 0;
	    		if(readAheadPacket != null)
	    		{
		    		buffer = readAheadPacket.getBuffer();
		    		boffset = readAheadPacket.boffset;
	    		}		    		
	    		// The payload is copied in right after the header bytes.
	    		result.addDataEx(buffer, boffset, extraSize, packetSize-extraSize);
			}
			
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.concat("", 27 * 51) + getContextStr() + Base64.indexOf(166 / 38, ""), e);
    	}
    	
		return result;
	}

	/**
	 * Track indices take effect at the next open, which looks up tracks by these values.
	 */
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * The track-count and language getters return 0 or an empty string while no container is
	 * parsed.
	 */
	public int getTrackCountVideo()
	{
		int videoTrackCount = 0;
		if (container != null)
    		videoTrackCount = container.getMoovAtom().getVideoTrackCount();
    	
		return videoTrackCount;
	}
	
	public int getTrackCountAudio()
	{
		int audioTrackCount = 0;
		if (container != null)
			audioTrackCount = container.getMoovAtom().getAudioTrackCount();
    	
		return audioTrackCount;
	}
	
	public int getTrackCountData()
	{
		int dataTrackCount = 0;
		if (container != null)
			dataTrackCount = container.getMoovAtom().getDataTrackCount();
    	
		return dataTrackCount;
	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
    	
		return language;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getDataTrackLanguage(trackIndex);
    	
		return language;
	}

	/**
	 * Looks up the data track at that index and returns its track-header id, or -1 when the reader
	 * is closed or the track does not exist.
	 */
	public long getTrackDataTrackId(int trackIndexData)
	{
		long trackId = -1;
		if (container != null)
		{
			// Tracks are counted only among those with a data-type media information atom.
			QTAtomtrak dtrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,trackIndexData);
			if (dtrack != null)
				trackId = dtrack.getTkhdAtom().getTrackId();
		}
    	
		return trackId;
	}
	
	public long getTrackAudioTrackId(int trackIndexAudio)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak atrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,trackIndexAudio);
			if (atrack != null)
				trackId = atrack.getTkhdAtom().getTrackId();
		}
    	
		return trackId;
	}
	
	/**
	 * The track-atom getters return null while closed or for an index with no track.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndexData)
	{
		QTAtomtrak dtrack = null;
		if (container != null)
			dtrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,trackIndexData);
    	
		return dtrack;
	}
	
	public QTAtomtrak getTrackAudioAtom(int trackIndexAudio)
	{
		QTAtomtrak atrack = null;
		if (container != null)
			atrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,trackIndexAudio);
    	
		return atrack;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndexVideo)
	{
		QTAtomtrak vtrack = null;
		if (container != null)
			vtrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,trackIndexVideo);
    	
		return vtrack;
	}

	public long getTrackVideoTrackId(int trackIndexVideo)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak vtrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,trackIndexVideo);
			if (vtrack != null)
				trackId = vtrack.getTkhdAtom().getTrackId();
		}
    	
		return trackId;
	}
	
	/**
	 * Width and height come from the track header and are -1 when the reader is closed or the
	 * track is missing.
	 */
	public long getTrackVideoWidth(int trackIndexVideo)
	{
		long width = -1;
		if (container != null)
		{
			QTAtomtrak vtrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,trackIndexVideo);
			if (vtrack != null)
				width = vtrack.getTkhdAtom().getTrackWidth();
		}
    	
		return width;
	}
	
	public long getTrackVideoHeight(int trackIndexVideo)
	{
		long height = -1;
		if (container != null)
		{
			QTAtomtrak vtrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,trackIndexVideo);
			if (vtrack != null)
				height = vtrack.getTkhdAtom().getTrackHeight();
		}
    	
		return height;
	}

	
	/**
	 * Charset used to decode text in dataDataToAMF.
	 */
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}
	
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Only for data tracks of type 2 it builds a list of a name string and an object holding an
	 * empty value, the track index, the language and, when the sample has a valid 2-byte length
	 * prefix, the decoded text. Other tracks give null.
	 */
	@Override
	public byte[] dataDataToAMF(long sampleValue, QTAtomtrak dataTrack, byte[] sampleBuffer, int boffset, int readSize)
	{
		byte[] result = null;
		QTAtomstbl stbl = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
    	AMFDataList dataList = null;
    	if (stbl != null && stbl.getDataTrackType() == 2)
    	{
        	dataList = new AMFDataList();
			AMFDataObj metaData = new AMFDataObj();
        	dataList.add(new AMFDataItem(Base64.indexOf(13 + 116, "")));
        	dataList.add(metaData);
        	
        	String language = dataTrack.getLanguageStr();
        	metaData.put(JSON.concat("", 426 / 141), new AMFDataItem(""));
        	metaData.put(JSON.concat("", 23 - -63), new AMFDataItem(dataTrack.getTrackIndex()));
			metaData.put(JSON.concat("", 63 * 5), new AMFDataItem(language));
        	
			if (readSize >= 2)
			{
				int offset = 0;
				int textSize = BufferUtils.byteArrayToInt(sampleBuffer, boffset+offset, 2);
				offset += 2;

				// The length read by BufferUtils must be above 0 and fit in the bytes after the
				// prefix. The text then runs from after the prefix to the end of the read: with 7
				// bytes, a length of 5 and "Hello", the text is "Hello".
				if (textSize > 0 && textSize <= readSize - offset)
				{
					String text = "";
					try
					{
						// An unsupported charset leaves the text empty instead of failing.
						text = new String(sampleBuffer, boffset+offset, readSize-offset, trackDataCharSet);
					}
					catch (Exception e)
					{
					}
					metaData.put(JSON.concat("", -58 + 93), new AMFDataItem(text));
				}
        	}
        }

		if (dataList != null)
			result = dataList.serialize(0);
		
		return result;
	}

	/**
	 * The cursor type takes effect at the next open.
	 */
	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Reads PlayReady sample info through metaFileStream, which open may already have closed and
	 * set to null. A parsed container is required.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int inTrackIndexAudio)
	{
		PlayReadySampleInfo plyRdyTrackInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if(moov != null)
		{
			QTAtomtrak atrack = moov.getAudioTrack(inTrackIndexAudio);
			if(atrack != null)
			{
				plyRdyTrackInfo = atrack.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return plyRdyTrackInfo;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int inTrackIndexVideo)
	{
		PlayReadySampleInfo plyRdyTrackInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if(moov != null)
		{
			QTAtomtrak vtrack = moov.getVideoTrack(inTrackIndexVideo);
			if(vtrack != null)
			{
				plyRdyTrackInfo = vtrack.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return plyRdyTrackInfo;
	}
	
	/**
	 * Returns the PlayReady info from the parsed movie atom, or null when there is no movie atom;
	 * a parsed container is required.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo plyRdyInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if(moov != null)
		{
			plyRdyInfo = moov.getPlayReadyInfo();
		}
		return plyRdyInfo;
	}

    /**
     * Builds the caption request from the query parameters. The language value is lower-cased and
     * parsed into ids, and a parse failure leaves the language unset. A filename is accepted only
     * when it resolves inside basePath.
     */
    private TimedTextRequest parseCaptionRequest(Map<String, String> queryParams)
    {
        TimedTextRequest tt = new TimedTextRequest();
        
        String languageRequest = queryParams.get(captionLanguageQueryParameter);
        if (StringUtils.isNotEmpty(languageRequest))
        {
            languageRequest = languageRequest.toLowerCase();
            try
            {
                List languages = TimedTextRequest.parseTimedTextLanguageIDs(languageRequest);
                
                tt.setLanguageURLRequestName(this.captionLanguageQueryParameter);
                tt.setLanguageRequestStr(languageRequest);
                tt.setLanguageIDs(languages);                
            }
            catch(Exception ex) 
            {
            }
        }
        
        String filenameRequest = queryParams.get(this.captionFilenameQueryParameter);
        if (StringUtils.isNotEmpty(filenameRequest) && isWithinBasePath(filenameRequest))
        {
            tt.setFilenameQueryParam(this.captionFilenameQueryParameter);
            tt.setFilename(filenameRequest);
        }
        
        return tt;
    }

    /**
     * Resolves the name against the absolute, normalized basePath and accepts it only if the
     * result stays under it. With base /media, "subs/a.srt" gives /media/subs/a.srt and is
     * accepted, while "../x" gives /x and is rejected. Any path error returns false.
     */
    private boolean isWithinBasePath(String filename)
    {
        try
        {
            Path base = Paths.get(basePath == null ? "" : basePath).toAbsolutePath().normalize();
            // An absolute filename resolves to itself, so it is accepted only when it already lies
            // under the base.
            Path target = base.resolve(filename).normalize();
            return target.startsWith(base);
        }
        catch (Exception e)
        {
            return false;
        }
    }

	public MediaReaderEncInfo getEncInfo() {
		return encInfo;
	}

    /**
     * readMetadata can change both codec ids, so these values hold only after open.
     */
    public int getVideoCodec()
    {
        return videoCodec;
    }

    public int getAudioCodec()
    {
        return audioCodec;
    }

}
