/*
 * Streams an MP3 file as audio packets and reports its duration and tag metadata. init must come
 * after setMediaReaderItem and before open, since it reads the item's extension and creates the
 * readers that open uses. open wraps the read-ahead reader in a Bitstream and calls readMetadata,
 * which reads frequency, bitrate, frame count and duration from the first frame, can refine the
 * frame count by averaging frame sizes, collects ID3 tags and pictures, and serializes AMF
 * entries. seek turns a time into a byte offset by proportion and finds the next frame there. The
 * two writePackets methods read one frame at a time, advance a running sample count, and either
 * write RTMP or WOWZ chunks or queue AMFPacket objects, with the Bitstream and timing fields
 * guarded by lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * One instance serves one stream and keeps its playback position in currentSample and in the
 * read-ahead wrapper's file pointer.
 */
public class MediaReaderMP3 implements IMediaReader {
	/**
	 * Number of bytes seek reads from its guessed offset when looking for the next frame start;
	 * near the end of the file only the remaining bytes are read.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * Underlying file reader created in init; isOpen reports its state, and open checks it to
	 * decide whether to close first.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream; the Bitstream reads through it, so its file pointer is
	 * the playback byte position that getStreamPosition saves.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure in open or readMetadata so that later failures there are
	 * not logged again; open clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for the Bitstream and the timing fields; init replaces it with the stream object
	 * when one is given, so this reader and any holder of the stream's monitor exclude each other.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.indexOf(807 / 230, "");
	protected String mediaReaderExt = Base64.indexOf(47 * 47, "");

	/**
	 * Receives the current frame's four header bytes from Header.getSyncHeader; they are written
	 * right after packetHeader.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * One-byte audio tag header written before every frame; readMetadata sets it from the channel
	 * count and frequency.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for an RTMP chunk header: one id byte, three timestamp, three length, one type
	 * and four stream-id bytes give the 12-byte maximum; also reused for the four-byte extended
	 * timestamp.
	 */
	protected byte[] workBuffer = new byte[12];

	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	/**
	 * Byte offset of the first frame header as reported by the Bitstream; seek positions are
	 * measured from here.
	 */
	protected long headerOffset = 0;
	/**
	 * Bytes after the last frame as reported by the Bitstream; they are excluded from streamSize.
	 */
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds; -1 means not yet computed (getDuration then scans the file), and
	 * zero or less after readMetadata means playback is refused.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * Serialized AMF entries returned by getMetadata: the ID3 tag entry when any tags were found,
	 * followed by the duration entry.
	 */
	protected List metaData = null;

	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.concat("", 29 * 39);
	/**
	 * Samples sent so far, advanced by samplesPerFrame per frame; sample2TC turns it into packet
	 * timecodes.
	 */
	protected long currentSample = 0;

	protected boolean bitrateErrorSent = false;
	/**
	 * Read-ahead buffer size and refill threshold passed to ScheduledRandomAccessReaderWrapper;
	 * the threshold defaults to half the size, 8192 bytes for the 16384 default.
	 */
	protected int readAheadSize = 16 * 1024;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = JSON.concat("", -48 - -47);

	protected IApplicationInstance appInstance = null;
	/**
	 * When set, readMetadata and getDuration replace the header's frame count with streamSize
	 * divided by the average size of up to calculateMoreAccurateFrameWindow + 1 frames; VBR files
	 * skip this.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header h = null;

	/**
	 * Pictures from ID3v2 picture frames, keyed by picture type; a later frame with the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	public MediaReaderMP3() {
		// Default tag byte until readMetadata recalculates it; 0x2F is also what readMetadata
		// gives two-channel audio at 32 kHz or above.
		packetHeader[0] = 0x2F;
	}

	public void setProperties(WMSProperties properties) {
		// Each lookup falls back to the current field value, so only the properties that are
		// present override anything; justID3Tags falls back to false instead.
		justID3Tags = properties.getPropertyBoolean(Base64.indexOf(97 + 15, ""), false);
		readID3Tags = properties.getPropertyBoolean(JSON.concat("", -44 - 11), readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(JSON.concat("", 250 / 42), readAttachedPictures);
		readAheadSize = properties.getPropertyInt(JSON.concat("", 126 - 38), readAheadSize);
		readAheadTrigger = readAheadSize / 2; // make default readAheadTrigger 50% of readAheadSize
		readAheadTrigger = properties.getPropertyInt(JSON.concat("", 47 * 61), readAheadTrigger);
		randomAccessReaderClass = properties.getPropertyStr(JSON.concat("", -51 - -15), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.indexOf(66 + 79, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(JSON.concat("", 533 / 88), calculateMoreAccurateFrameWindow);

		// The effective settings are logged only when debug logging is enabled.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(59 * 35, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(-25 - 30, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(851 / 231, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.concat("", 65 + 25) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(-10 - 36, "") + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(21 * 7, "") + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Creates fileStream and its read-ahead wrapper but opens neither; the extension comes from
	 * mediaReaderItem, so setMediaReaderItem must be called first. streamPath is not used here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamPath, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;
		lock = stream != null ? stream : lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		// The reader class comes from the randomAccessReaderClass property, so a configured class
		// replaces the default reader.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Reopening closes first so the readers and derived values start fresh. Any failure, including
	 * readMetadata throwing when no duration was found, is caught and logged once; a file with no
	 * usable duration stays open, but writePackets then reports the end at once.
	 */
	public void open(String streamPath, String cupertinoParams) {
		synchronized (lock) {
			if (fileStream.isOpen())
				close();

			try {
				fileStream.open();
				fileReader.open();
				// The Bitstream reads through fileReader rather than fileStream, so frame reads
				// use the read-ahead buffer.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);

				// Needs the Bitstream created above; it consumes the first frame and rewinds
				// afterwards.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 50 - 7), e);
				errorReported = true;
			}
		}
	}

	/**
	 * Each reader closes inside its own try, so a failure closing the wrapper still lets the
	 * underlying file close. Resetting duration to -1 makes getDuration treat it as unknown again.
	 */
	public void close() {
		try {
			synchronized (lock) {
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

				try {
					if (fileReader != null) {
						WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 35 * 61));
						fileReader.close();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(946 / 140, ""), e);
				}

				try {
					if (fileStream != null) {
						WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 127 - 70));
						fileStream.close();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(42 - 61, ""), e);
				}

				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			// Listeners are notified after the lock is released.
			appInstance.notifyMediaReaderClose(this, stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(100 - 61, ""), e);
		}
	}

	public boolean isOpen() {
		if (fileStream != null)
			return fileStream.isOpen();
		else
			return false;
	}

	/**
	 * Reads the first frame for the format values, can refine the frame count, adds the metadata
	 * entries and sets packetHeader, then rewinds so playback starts at the first frame. It throws
	 * when duration is still zero or less, and open catches that.
	 */
	protected void readMetadata() throws Exception {
		try {
			length = fileStream.length();

			Header header = bitstream.readFrame();
			if (header != null) {
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Audio bytes between the first header and the tail; e.g. a 5,000,000-byte file
				// with a 10-byte header offset and a 128-byte tail gives 4,999,862.
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();

				maxFrames = header.max_number_of_frames((int) streamSize);
				// Duration in ms = frames × samples per frame × 1000 / frequency; e.g. 10,000
				// frames of 1152 samples at 44,100 Hz gives 261,224 ms.
				if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
				else
					duration = 0;

				// stereo, joint stereo, dual channel, single channel
				switch (header.mode()) {
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
				}
				layers = header.layer();

				// decodeID3V2Tags resets metaData, so it must run before the duration entry is
				// appended below.
				if (readID3Tags)
					decodeID3V2Tags();

				bitstream.closeFrame();
			}
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(39 * 41, ""), e);
			errorReported = true;
		}

		// Starts from the first frame and measures the file-pointer gap between successive
		// readFrame calls. The loop stops after calculateMoreAccurateFrameWindow + 1 gaps or at
		// the last frame. E.g. a streamSize of 4,180,000 over an average of 418 bytes gives 10,000
		// frames.
		if (calculateMoreAccurateFrameSize && !isVBR) {
			try {
				bitstream.rewind();
				long lastPos = -1;
				int totalFrameSize = 0;
				int frameCount = 0;
				while (true) {
					// lastPos starts at -1, so no gap is counted until a first frame has been
					// read.
					if (lastPos > 0) {
						int frameSize = (int) (fileReader.getFilePointer() - lastPos);
						totalFrameSize += frameSize;
						frameCount++;
						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}
					lastPos = fileReader.getFilePointer();
					Header header = bitstream.readFrame();
					if (header != null)
						bitstream.closeFrame();
					else
						break;
				}
				if (frameCount > 0) {
					double avgFrameSize = totalFrameSize / (double) frameCount;
					if (avgFrameSize > 0) {
						maxFrames = (int) Math.round(streamSize / avgFrameSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
					}
				}
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(1125 / 180, ""), e);
				errorReported = true;
			}
		}

		// Duration is stored in seconds and added only when positive; e.g. 261,224 ms becomes
		// 261.224.
		if (duration > 0) {
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();
			double durationSec = (double) duration / (double) 1000;
			metaObj.put(JSON.concat("", 31 * 23), new AMFDataItem(durationSec));
			metaObj.put(JSON.concat("", 18 + 95), new AMFDataItem(Base64.indexOf(7 * 47, "")));

			if (frequency > 0)
				metaObj.put(Base64.indexOf(80 + 58, ""), new AMFDataItem(frequency));
			// Kilobytes per second by integer division; e.g. 4,000,000 bytes over 250,000 ms gives
			// 4,000,000,000 / 256,000,000 = 15.
			if (streamSize > 0 && duration > 0)
				metaObj.put(JSON.concat("", 25 - 24), new AMFDataItem((streamSize * 1000) / (duration * 1024)));

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(JSON.concat("", 872 / 127)));
			list.add(metaObj);
			byte serialized[] = list.serialize();
			metaData.add(ByteBuffer.wrap(serialized));
		}

		try {
			// The first frame was consumed above to read the format, so rewinding lets playback
			// send it too.
			bitstream.rewind();
			// Builds the tag byte: 0x22 carries the MP3 format and the 16-bit flag, and adding
			// channels - 1 sets the lowest bit for two channels. Rate bits follow the frequency:
			// stereo 44,100 Hz gives 0x23 | 0x0C = 0x2F, mono 22,050 Hz gives 0x22 | 0x08 = 0x2A,
			// and rates below 11,025 Hz leave them 00.
			packetHeader[0] = 0x22;
			packetHeader[0] += channels - 1;

			if (frequency >= 32000)
				packetHeader[0] |= 0x0C;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// For clients that pass isConfigDecodeCapable, the byte becomes the fixed 44 kHz,
			// 16-bit form whatever the file's own rate, and only the channel bit is kept.
			if (isConfigDecodeCapable(stream)) {
				packetHeader[0] = 0x2E; // 0010=MP3 , 11=44khz, 1=16bit, 0=Stereo
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 47 * 5), e);
			errorReported = true;
		}

		// Thrown only after metadata and packetHeader are set; open logs it, and writePackets
		// refuses to play because duration is not positive.
		if (duration <= 0)
			throw (new Exception(Base64.indexOf(19 * 27, "") + mediaName));
	}

	/**
	 * Runs a version test on the stream's client with an empty array and treats any non-negative
	 * result as capable; a missing stream or client gives false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream) {
		if (stream != null) {
			IClient client = stream.getClient();
			if (client != null)
				return client.testFlashVersion(new int[] {}) >= 0 ? true : false;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected void decodeID3V2Tags() {
		IRandomAccessReader iRAFile = null;
		try {
			iRAFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			iRAFile.open();

			int tagCount = 0;
			AMFDataObj tagObj = new AMFDataObj();

			MP3File mp3File = new MP3File(iRAFile, false);
			if (mp3File != null) {
				// Without a stream an empty map is used, so every tag keeps its own identifier.
				Map tagMap = stream != null ? stream.getStreams().getVHost().getMp3TagMap() : new HashMap();

				if (mp3File.hasID3v2Tag()) {
					Iterator iterator = mp3File.getID3v2Tag().iterator();
					while (iterator.hasNext()) {
						// Placeholder values, so the log lines below still have something to print
						// when a frame fails before its identifier or body is read.
						String identifier = JSON.concat("", 3 + 42);
						String body = JSON.concat("", 29 - -52);
						try {
							AbstractID3v2Frame frame = (AbstractID3v2Frame) iterator.next();
							AbstractMP3FragmentBody bod = frame.getBody();

							if (bod != null) {
								identifier = frame.getIdentifier();
								String the_body_type_shrt = identifier;
								// The tag-map lookup and the picture check use at most the first
								// four characters of the frame identifier.
								if (the_body_type_shrt.length() > 4)
									the_body_type_shrt = the_body_type_shrt.substring(0, 4);

								body = bod.getBriefDescription();
								if (body != null) {
									// Picture frames are collected only when readAttachedPictures
									// is set; they then fall through and also become a text entry
									// below.
									if (readAttachedPictures && the_body_type_shrt.equals(JSON.concat("", 62 + 73))) {
										Long textEncoding;
										int te = 0;
										Long ptype;
										// The picture type defaults to 0x10 when the frame body
										// has no type value.
										int pt = 0x10;
										String pmimeType = null;
										String pdesc = null;
										byte[] pdata = null;

										// A failing lookup or cast stops the remaining lookups
										// silently; the picture is stored only if its data was
										// read before that.
										try {
											textEncoding = (Long) bod.getObject(Base64.indexOf(21 * 7, ""));
											if (textEncoding != null)
												te = textEncoding.intValue();

											ptype = (Long) bod.getObject(JSON.concat("", 33 * 29));
											if (ptype != null)
												pt = ptype.intValue();

											pmimeType = (String) bod.getObject(Base64.indexOf(261 / 69, ""));
											pdesc = (String) bod.getObject(Base64.indexOf(266 / 73, ""));

											pdata = (byte[]) bod.getObject(Base64.indexOf(43 + 118, ""));
										} catch (Exception e) {
										}

										if (pdata != null) {
											ID3V2FrameAttachedPicture ap = new ID3V2FrameAttachedPicture();
											ap.setTextEncoding(te);
											ap.setPictureType(pt);
											ap.setPictureData(pdata);
											if (pmimeType != null) {
												ap.setMimeType(pmimeType);
											}
											if (pdesc != null)
												ap.setDescription(pdesc);

											attachedPictures.put(new Integer(pt), ap);
										}
									}

									// A tag-map entry can rename the tag; when the entry has no
									// name, the full identifier is used.
									Map mp3TagEntry = (Map) tagMap.get(the_body_type_shrt);
									if (mp3TagEntry != null) {
										String name = (String) mp3TagEntry.get(JSON.concat("", -18 - 55));
										if (name != null) {
											tagObj.put(name, new AMFDataItem(body));
										} else {
											tagObj.put(identifier, new AMFDataItem(body));
										}
									} else {
										tagObj.put(identifier, new AMFDataItem(body));
									}

									tagCount += 1;
								}
							}
						} catch (UnsupportedOperationException e) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(734 / 148, "") + identifier + Base64.indexOf(102 / 31, "") + body + JSON.concat("", 548 / 92) + e.toString(), e);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(8 - 41, "") + identifier + JSON.concat("", 63 * 43) + body + JSON.concat("", 69 + 9), e);
						}
					}
				}

				if (mp3File.hasID3v1Tag()) {
					// Each ID3v1 field has its own try, so a failure in one field does not skip
					// the rest; null or empty fields are left out.
					AbstractID3v1 mp3 = mp3File.getID3v1Tag();
					try {
						if (mp3.getSongTitle() != null && mp3.getSongTitle().length() > 0) {
							String SongTitle_name = Base64.indexOf(51 * 53, "");
							String SongTitle_value = mp3.getSongTitle();

							Map mp3TagEntry = (Map) tagMap.get(SongTitle_name);
							if (mp3TagEntry != null) {
								// When the tag map has an entry for the field, that entry's name
								// value replaces the field key.
								tagObj.put((String) mp3TagEntry.get(JSON.concat("", 45 + 67)), new AMFDataItem(SongTitle_value));
							} else {
								tagObj.put(SongTitle_name, new AMFDataItem(SongTitle_value));
							}

							tagCount += 1;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(-14 - -60, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(447 / 67, ""), e);
					}
					try {
						if (mp3.getLeadArtist() != null && mp3.getLeadArtist().length() > 0) {
							String LeadArtist_name = JSON.concat("", 55 * 41);
							String LeadArtist_value = mp3.getLeadArtist();

							Map mp3TagEntry = (Map) tagMap.get(LeadArtist_name);
							if (mp3TagEntry != null) {
								tagObj.put((String) mp3TagEntry.get(JSON.concat("", -29 - -54)), new AMFDataItem(LeadArtist_value));
							} else {
								tagObj.put(LeadArtist_name, new AMFDataItem(LeadArtist_value));
							}

							tagCount += 1;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(3 - -27, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 30 + 64), e);
					}
					try {
						if (mp3.getAlbumTitle() != null && mp3.getAlbumTitle().length() > 0) {
							String AlbumTitle_name = JSON.concat("", 1167 / 230);
							String AlbumTitle_value = mp3.getAlbumTitle();

							Map mp3TagEntry = (Map) tagMap.get(AlbumTitle_name);
							if (mp3TagEntry != null) {
								tagObj.put((String) mp3TagEntry.get(JSON.concat("", 10 - -38)), new AMFDataItem(AlbumTitle_value));
							} else {
								tagObj.put(AlbumTitle_name, new AMFDataItem(AlbumTitle_value));
							}

							tagCount += 1;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.concat("", 829 / 161) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(121 - 55, ""), e);
					}
					try {
						if (mp3.getYearReleased() != null && mp3.getYearReleased().length() > 0) {
							String YearReleased_name = Base64.indexOf(1037 / 177, "");
							String YearReleased_value = mp3.getYearReleased();

							Map mp3TagEntry = (Map) tagMap.get(YearReleased_name);
							if (mp3TagEntry != null) {
								tagObj.put((String) mp3TagEntry.get(Base64.indexOf(39 * 45, "")), new AMFDataItem(YearReleased_value));
							} else {
								tagObj.put(YearReleased_name, new AMFDataItem(YearReleased_value));
							}

							tagCount += 1;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.concat("", 23 * 37) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 17 * 17), e);
					}
					try {
						if (mp3.getSongComment() != null && mp3.getSongComment().length() > 0) {
							String SongComment_name = Base64.indexOf(-17 - -52, "");
							String SongComment_value = mp3.getSongComment();

							Map mp3TagEntry = (Map) tagMap.get(SongComment_name);
							if (mp3TagEntry != null) {
								tagObj.put((String) mp3TagEntry.get(JSON.concat("", 39 * 25)), new AMFDataItem(SongComment_value));
							} else {
								tagObj.put(SongComment_name, new AMFDataItem(SongComment_value));
							}

							tagCount += 1;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(1297 / 194, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 37 * 17), e);
					}
					try {
						if (mp3.getSongGenre() != null && mp3.getSongGenre().length() > 0) {
							String SongGenre_name = JSON.concat("", 89 + 95);
							String SongGenre_value = mp3.getSongGenre();

							Map mp3TagEntry = (Map) tagMap.get(SongGenre_name);
							if (mp3TagEntry != null) {
								tagObj.put((String) mp3TagEntry.get(JSON.concat("", 4 + 66)), new AMFDataItem(SongGenre_value));
							} else {
								tagObj.put(SongGenre_name, new AMFDataItem(SongGenre_value));
							}

							tagCount += 1;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.concat("", -2 + 127) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", -49 - -9), e);
					}
					try {
						if (mp3.getTrackNumberOnAlbum() != null && mp3.getTrackNumberOnAlbum().length() > 0) {
							String TrackNumberOnAlbum_name = Base64.indexOf(17 * 3, "");
							String TrackNumberOnAlbum_value = mp3.getTrackNumberOnAlbum();

							Map mp3TagEntry = (Map) tagMap.get(TrackNumberOnAlbum_name);
							if (mp3TagEntry != null) {
								tagObj.put((String) mp3TagEntry.get(JSON.concat("", 220 / 64)), new AMFDataItem(TrackNumberOnAlbum_value));
							} else {
								tagObj.put(TrackNumberOnAlbum_name, new AMFDataItem(TrackNumberOnAlbum_value));
							}

							tagCount += 1;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(-9 + 66, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(86 - 81, ""), e);
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// The metadata list is started fresh on each decode and stays null when no tag was
			// found.
			metaData = null;
			if (tagCount > 0) {
				if (metaData == null)
					metaData = new ArrayList();

				if (logger != null) {
					// At debug level, logs each entry by indexing the object's keys up to
					// tagCount.
					for (int i = 0; i < tagCount; i++) {
						String name = tagObj.getKey(i);
						AMFDataItem data = (AMFDataItem) tagObj.get(name);
						logger.debug(Base64.indexOf(11 - -34, "") + name + "" + data.toString());
					}
				}

				// Serialized as a two-item AMF list, a name item followed by the tag object, the
				// same shape as the duration entry.
				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(JSON.concat("", 109 - 57)));
				list.add(tagObj);
				byte serialized[] = list.serialize();
				metaData.add(ByteBuffer.wrap(serialized));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(691 / 148, ""), e);
		}

		// The catch above does not return, so the tag reader is closed here even after a decoding
		// failure.
		try {
			if (iRAFile != null)
				iRAFile.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 57 * 61), e);
		}
	}

	public List getMetadata() {
		return metaData;
	}

	public void rewind() {
		// Returns without locking when there is no Bitstream, e.g. before open or after close.
		if (bitstream == null)
			return;
		
		synchronized (lock) {
			bitstream.rewind();
		}
	}

	/* Utility Routines */
	protected long sample2TC(long x) {
		// Converts samples to milliseconds; frequency must be non-zero, which holds whenever
		// duration is positive, because readMetadata sets duration to 0 otherwise. E.g. 11,520
		// samples at 44,100 Hz gives 261 ms.
		return (x * 1000) / frequency;
	}

	protected long sample290(long x) {
		// The same conversion on a 90 kHz clock; e.g. 44,100 samples at 44,100 Hz gives 90,000.
		return (x * 90000) / frequency;
	}

	protected long tc2Sample(long x) {
		// Inverse of sample2TC, truncating; e.g. 1,000 ms at 44,100 Hz gives 44,100 samples.
		return (x * frequency) / 1000;
	}

	/**
	 * Marks the stream's client as active; seek calls it around its file read and its frame
	 * search.
	 */
	public void touchClient() {
		if (stream != null) {
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Maps a time to a byte offset by proportion, offset = headerOffset + streamSize × seekTC /
	 * duration, then looks for the next frame start in a block read from there. E.g. a streamSize
	 * of 4,000,000, a duration of 240,000 ms and a seekTC of 60,000 give headerOffset + 1,000,000.
	 * Times are clamped to 0..duration, and when no position is found the result points to the
	 * first frame at time 0. Returns null only when the file does not exist; baseTC is not used.
	 */
	public PlaylistSeekResult seek(long requestedSeekTC, int baseTC) {
		long seekTC = requestedSeekTC;

		if (seekTC <= 0)
			seekTC = 0;

		PlaylistSeekResult result = null;
		long filePos = -1;
		long sample = 0;

		if (!fileStream.exists())
			return null;

		if (duration <= 0)
			filePos = -1;
		else {
			if (seekTC > duration)
				seekTC = duration;

			if (seekTC <= 0) {
				filePos = headerOffset;
				sample = 0;
			} else {
				long testPos = (headerOffset + ((streamSize * seekTC) / duration));
				// A guess at or past the end of the audio maps straight to the end, with the whole
				// file's sample count.
				if (testPos >= (headerOffset + streamSize)) {
					filePos = (headerOffset + streamSize);
					sample = maxFrames * samplesPerFrame;
				} else {
					// A separate reader is used so the search does not disturb the playback
					// reader's position or its read-ahead buffer.
					IRandomAccessReader iraFile = null;
					try {
						iraFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						iraFile.open();
						long lAmount = SYNCBLOCKSIZE;
						// Near the end the block is shortened to the rest of the file, after
						// stepping back one average frame (256 bytes when the frame count is
						// unknown), so that a whole frame can still be found.
						if ((testPos + lAmount) > iraFile.length()) {
							long avgFrameLen = maxFrames > 0 ? streamSize / maxFrames : 256;
							if (avgFrameLen > 0 && avgFrameLen < testPos)
								testPos -= avgFrameLen;

							lAmount = iraFile.length() - testPos;
						}
						iraFile.seek(testPos);

						byte[] mp3bytes = new byte[(int) lAmount];
						touchClient();
						iraFile.read(mp3bytes, 0, mp3bytes.length);
						touchClient();

						// Offset of the first frame start found in the block using the known
						// bitrate, or a negative value when none is found.
						int frameBegin = MP3Utils.decodeFirstChunkMP3(mp3bytes, 0, mp3bytes.length, bitrate);
						touchClient();

						if (frameBegin >= 0) {
							filePos = (testPos + frameBegin);
							// The sample is scaled from the time, not from the byte offset; e.g.
							// 10,000 frames × 1152 samples at a quarter of the duration gives
							// 2,880,000.
							sample = ((maxFrames * samplesPerFrame) * seekTC) / duration;
						} else if (((seekTC * 100.0) / duration) > 95.0) {
							filePos = (headerOffset + streamSize);
							sample = maxFrames * samplesPerFrame;
						} else
							filePos = -1;
					} catch (Exception e1) {
						filePos = -1;
					}
					try {
						if (iraFile != null)
							iraFile.close();
					} catch (Exception e) {
					}
				}
			}
		}

		// The result's timecode is recomputed from the sample, so integer truncation can make it
		// differ slightly from the requested time.
		if (filePos >= 0) {
			result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(filePos, sample), sample2TC(sample), 8, 0);
			result.setVideoStreamPos(null);
		}
		if (result == null) {
			result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			result.setVideoStreamPos(null);
		}

		return result;
	}

	/**
	 * Captures the sample count and the wrapper's file pointer so that setStreamPosition can
	 * restore both.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		MP3StreamPosition srp = new MP3StreamPosition();

		try {
			srp.setSample(currentSample);

			if (fileReader != null)
				srp.setFilePos(fileReader.getFilePointer());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 856 / 241), e);
		}

		return srp;
	}

	public void setStreamPosition(IMediaReaderStreamPosition pos) {
		// Expects an MP3StreamPosition, as made by getStreamPosition or seek; any other type
		// throws ClassCastException here, outside the try.
		MP3StreamPosition srp = (MP3StreamPosition) pos;
		try {
			if (fileReader != null)
				fileReader.seek(srp.getFilePos());

			currentSample = srp.getSample();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 45 * 41), e);
		}
	}

	/**
	 * Sends nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int playDuration, long absTC, boolean isPlaylist, IMediaStream stream, OutputStream dstStream, AMFObj amf_obj, PlaylistCursor cursor, long[] packetStats, FastPlaySettings fastPlaySettings) {
		int packetsSent = 0;

		return packetsSent;
	}

	public void startPlayback() {
	}

	/**
	 * Generates nothing and reports zero bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream dstStream, AMFObj amf_obj, AMFObj head_amf_obj, AMFObj amf_obj_audio, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, FastPlaySettings fastPlaySettings, boolean nullTimecode) {
		int packetsSent = 0;

		return packetsSent;
	}

	/**
	 * Reads frames from the Bitstream's current position and writes each one as an audio message:
	 * the tag byte and four sync bytes, then the frame body. With maxTC zero at most one frame is
	 * written per call; otherwise frames are written until the running audio time reaches maxTC.
	 * An ID3-only setting, a missing duration, a missing Bitstream or the end of the file mark the
	 * results as hit end. Returns the bytes written, which are also added to the results and to
	 * packetStats[0].
	 */
	public int writePackets(IMediaStream stream, OutputStream dstStream, AMFObj amf_obj, AMFObj amf_obj_video, AMFObj amf_obj_audio, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, FastPlaySettings fastPlaySettings, boolean nullTimecode) {
		int packetsSent = 0;

		if (justID3Tags) {
			results.setHitEnd(true);
			return packetsSent;
		}

		if (duration <= 0) {
			results.setHitEnd(true);
			return packetsSent;
		}

		synchronized (lock) {
			// Checked under the lock because close sets the Bitstream to null under the same lock.
			if (bitstream == null) {
				results.setHitEnd(true);
				return packetsSent;
			}
		}

		Header h = null;
		int audioPackets = 0;
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		long sample = currentSample;
		try {
			// readFrame runs outside the lock; the lock is held only while a single frame is sent.
			while ((h = bitstream.readFrame()) != null) {
				synchronized (lock) {
					if (cursor.isBreakLoop())
						break;

					boolean abs_tc = cursor.isSendAbsAudioTC();
					// A frame with no body is not sent: the error is logged once per reader and
					// the loop ends.
					if (bitstream.framesize > 0) {
						int protocol = IFasterByteArrayOutputStream.getProtocol(dstStream);
						int type = IVHost.CONTENTTYPE_AUDIO;
						int cid = amf_obj.getId();
						int msgid = this.stream.getSrc();
						// Message length: the frame body plus the tag byte and the four sync
						// bytes.
						int size = bitstream.framesize + 5;
						boolean isNew = amf_obj.isNew();
						// A new channel object forces an absolute-time header that carries the
						// stream id.
						abs_tc |= isNew;
						amf_obj.setNew(false);

						long timecode = 0;
						// Normally the timecode is the delta from the last audio time; e.g. 11,520
						// samples at 44,100 Hz is 261 ms, and with lastAudioTC at 235 the delta is
						// 26.
						if (!cursor.isSendAbsAudioTC())
							timecode = sample2TC(sample) - lastAudioTC;
						else {
							// The flag is cleared at once, so only this frame carries the absolute
							// time plus the cursor's start offset; a frame that would land before
							// zero is dropped, and later frames go back to deltas.
							cursor.setSendAbsAudioTC(false);
							timecode = sample2TC(sample) + cursor.getStartTCOffset();
							if (timecode < 0) {
								bitstream.closeFrame();
								continue;
							}
						}
						lastAudioTC += timecode;
						sample += samplesPerFrame;

						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);
						this.currentSample = sample;
						results.setLastTC(lastAudioTC);
						results.incAudioPackets();
						audioPackets++;

						boolean timecode_packBits = false;
						// nullTimecode zeroes only the value that is sent; the cursor and the
						// results already hold the real time.
						if (nullTimecode)
							timecode = 0;

						// Protocol 4 sends through the WOWZ session, which writes its own header;
						// the body then goes out in chunk-size pieces with no header per piece.
						if (protocol == 4) {
							// Handle WOWZ protocol
							WOWZSession wz = IFasterByteArrayOutputStream.getWOWZSession(dstStream);
							WOWZHeader header = new WOWZHeader();
							header.cid = cid;
							header.timecode = timecode;
							header.isTimecodeAbs = abs_tc;
							header.size = size;
							header.type = type;
							header.src = msgid;
							header.updateFlags();

							amf_obj.setSize(size);
							amf_obj.setType(type);
							amf_obj.setTimecode(timecode);
							amf_obj.setLastSentAbsTimecode(isNew);
							amf_obj.setSrc(msgid);

							packetsSent += wz.sendStart(dstStream);
							packetsSent += wz.writeHeader(dstStream, header);
							h.getSyncHeader(syncHeader);
							dstStream.write(packetHeader, 0, 1);
							packetsSent += 1;
							dstStream.write(syncHeader, 0, 4);
							packetsSent += 4;
							packetStats[1] += 1;

							if (size > 0) {
								int curpos = 0;
								int framesize = bitstream.framesize;
								// Splits the body by the write control's chunk size; e.g. 417
								// bytes with a chunk size of 128 go out as 128, 128, 128 and 33.
								do {
									int blk = cursor.getWriteControl().getChunkSize();
									if (blk > (framesize - curpos))
										blk = framesize - curpos;
									try {
										dstStream.write(bitstream.frame_bytes, curpos, blk);
										packetsSent += blk;
									} catch (Exception e) {
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(-54 - -43, "") + curpos + "" + blk + Base64.indexOf(133 / 40, ""), e);
									}
									curpos += blk;
								} while (curpos != framesize);
							}
							packetsSent += wz.sendStop(dstStream);
						} else {
							// Handle RTMP protocol
							int bo = 0;
							int workBufferSize = 8;
							workBuffer[bo++] = (byte) (cid & 0xFF);
							// Times of 0xFFFFFF or more put 0xFFFFFF in the header, and the full
							// 32-bit value is sent right after it.
							if (timecode >= 0xFFFFFF) {
								// extended timestamp follows the chunk header
								workBuffer[bo++] = (byte) 0xFF;
								workBuffer[bo++] = (byte) 0xFF;
								workBuffer[bo++] = (byte) 0xFF;
								timecode_packBits = true;
							} else {
								workBuffer[bo++] = (byte) ((timecode >> 16) & 0xFF);
								workBuffer[bo++] = (byte) ((timecode >> 8) & 0xFF);
								workBuffer[bo++] = (byte) ((timecode) & 0xFF);
							}

							workBuffer[bo++] = (byte) ((size >> 16) & 0xFF);
							workBuffer[bo++] = (byte) ((size >> 8) & 0xFF);
							workBuffer[bo++] = (byte) ((size) & 0xFF);
							workBuffer[bo++] = (byte) type;

							amf_obj.setSize(size);
							amf_obj.setType(type);
							amf_obj.setTimecode(timecode);
							// The stream id is added when an absolute time is due or when the
							// channel last carried a different stream.
							if (abs_tc || amf_obj.getSrc() != msgid) {
								workBuffer[bo++] = (byte) ((msgid) & 0xFF);
								workBuffer[bo++] = (byte) ((msgid >> 8) & 0xFF);
								workBuffer[bo++] = (byte) ((msgid >> 16) & 0xFF);
								workBuffer[bo++] = (byte) ((msgid >> 24) & 0xFF);
								workBufferSize += 4;
								amf_obj.setSrc(msgid);
							}

							// Chunk ids from 64 up use the two-byte form, a format byte then cid -
							// 64: e.g. cid 70 gives 0x40, 6 for the 8-byte header or 0x00, 6 for
							// the 12-byte one. workBuffer is then written from index 1 to skip its
							// one-byte id.
							if (cid >= 0x40) {
								byte cid2[] = new byte[2];
								if (workBufferSize < 12)
									cid2[0] = 0x40;
								cid2[1] = (byte) ((cid - 64) & 0xFF);
								dstStream.write(cid2, 0, 2);
								dstStream.write(workBuffer, 1, workBufferSize - 1);
								packetsSent += workBufferSize + 1;
							} else {
								// Ids below 64 fit in one byte; 0x40 marks the 8-byte form, while
								// the 12-byte form keeps format bits 00.
								if (workBufferSize < 12)
									workBuffer[0] |= 0x40;
								dstStream.write(workBuffer, 0, workBufferSize);
								packetsSent += workBufferSize;
							}

							if (timecode_packBits) {
								workBuffer[0] = (byte) ((timecode >> 24) & 0xFF);
								workBuffer[1] = (byte) ((timecode >> 16) & 0xFF);
								workBuffer[2] = (byte) ((timecode >> 8) & 0xFF);
								workBuffer[3] = (byte) ((timecode) & 0xFF);
								dstStream.write(workBuffer, 0, 4);
								packetsSent += 4;
							}

							h.getSyncHeader(syncHeader);
							dstStream.write(packetHeader, 0, 1);
							packetsSent += 1;
							dstStream.write(syncHeader, 0, 4);
							packetsSent += 4;
							packetStats[1] += 1;

							if (size > 0) {
								int curpos = 0;
								int framesize = bitstream.framesize;
								// blk starts at 5, so the first chunk carries chunk size - 5 body
								// bytes. Later chunks open with a type 3 header (0xC0, one byte,
								// or two for cid 64 and up) and repeat the extended time when it
								// is used. E.g. 417 bytes with a chunk size of 128 go out as 123,
								// 128, 128 and 38.
								int blk = 5;
								do {
									if (blk == 0) {
										if (cid >= 0x40) {
											workBuffer[0] = (byte) 0xC0;
											workBuffer[1] = (byte) ((cid - 64) & 0xFF);
											dstStream.write(workBuffer, 0, 2);
											packetsSent += 2;
										} else {
											workBuffer[0] = (byte) (0xC0 | (cid & 0xFF));
											dstStream.write(workBuffer, 0, 1);
											packetsSent += 1;
										}
										if (timecode_packBits) {
											workBuffer[0] = (byte) ((timecode >> 24) & 0xFF);
											workBuffer[1] = (byte) ((timecode >> 16) & 0xFF);
											workBuffer[2] = (byte) ((timecode >> 8) & 0xFF);
											workBuffer[3] = (byte) ((timecode) & 0xFF);
											dstStream.write(workBuffer, 0, 4);
											packetsSent += 4;
										}
									}

									// first chunk already carries the 5 bytes of audio header
									blk = cursor.getWriteControl().getChunkSize() - blk;
									if (blk > (framesize - curpos))
										blk = (framesize - curpos);

									try {
										dstStream.write(bitstream.frame_bytes, curpos, blk);
										packetsSent += blk;
									} catch (Exception e) {
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(-31 - -29, "") + curpos + "" + blk + JSON.concat("", 33 * 59), e);
									}
									curpos += blk;
									blk = 0;
								} while (curpos != framesize);
							}
						}

						bitstream.closeFrame();
						// count until we hit the maxTC otherwise just write 1 packet
						if (maxTC == 0) {
							if (audioPackets > 0)
								break;
						} else {
							// E.g. with maxTC at 5,000 the loop ends after the first frame whose
							// running audio time reaches 5,000 ms.
							if (lastAudioTC >= maxTC)
								break;
						}
						continue;
					}

					if (!bitrateErrorSent) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 488 / 99) + bitstream.framesize + JSON.concat("", 304 / 54));
						bitrateErrorSent = true;
					}
				}
				// Reached only after a frame with no body.
				break;
			}

			// h is null only when readFrame found no more frames, so stopping at maxTC or on a
			// break request does not mark the end.
			if (h == null)
				results.setHitEnd(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(55 * 59, ""), e);
		}

		results.setTotalSize(packetsSent);
		packetStats[0] += packetsSent;

		return packetsSent;
	}

	/**
	 * Returns the cached value once readMetadata has set it. Otherwise it opens its own reader and
	 * Bitstream and repeats the first-frame estimate, returning 0 when that fails. The locals
	 * share names with fields and shadow them, so no field changes.
	 */
	public long getDuration() {
		if (duration >= 0)
			return duration;

		long retDuration = 0;
		long durationMS = 0;
		boolean bVBR = false;
		int iRate = 0;
		int spf = 0;
		long streamSize = 0;
		long headerOffset = 0;
		long tailOffset = 0;
		long maxFrames = 0;
		Bitstream bitstream = null;
		IRandomAccessReader iRAFile = null;

		try {
			iRAFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			iRAFile.open();

			bitstream = new Bitstream(iRAFile);

			Header header = bitstream.readFrame();
			if (header != null) {
				iRate = header.frequency();
				spf = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = iRAFile.length() - headerOffset - tailOffset;
				bVBR = header.vbr();

				maxFrames = header.max_number_of_frames((int) streamSize);
				if (iRate > 0)
					durationMS = Math.round((1000.0 * spf * maxFrames) / iRate);
				else
					durationMS = 0;

				bitstream.closeFrame();
			}

			bitstream.close();
			iRAFile.close();
			retDuration = durationMS;
		} catch (Exception e) {
		}

		// The same averaging refinement as in readMetadata, applied to the local values.
		if (calculateMoreAccurateFrameSize && !bVBR) {
			try {
				bitstream.rewind();
				long lastPos = -1;
				int totalFrameSize = 0;
				int frameCount = 0;
				while (true) {
					if (lastPos > 0) {
						int frameSize = (int) (iRAFile.getFilePointer() - lastPos);
						totalFrameSize += frameSize;
						frameCount++;
						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}
					lastPos = iRAFile.getFilePointer();
					Header header = bitstream.readFrame();
					if (header != null)
						bitstream.closeFrame();
					else
						break;
				}
				if (frameCount > 0) {
					double avgFrameSize = totalFrameSize / (double) frameCount;
					if (avgFrameSize > 0) {
						maxFrames = (int) Math.round(streamSize / avgFrameSize);
						if (iRate > 0)
							durationMS = Math.round((1000.0 * spf * maxFrames) / iRate);
						retDuration = durationMS;
					}
				}
			} catch (Exception e) {
			}
		}

		// Closes the reader when the try above failed before reaching its own close.
		if (iRAFile != null) {
			try {
				iRAFile.close();
			} catch (Exception e) {
			}
		}
		return retDuration;
	}

	public long getLength() {
		return fileStream != null ? fileStream.length() : 0;
	}

	public String getPath() {
		return fileStream.getPath();
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	/**
	 * Sends nothing and returns zero.
	 */
	public int sendZeroLengthPacket(int playDuration, int iType, boolean nullTimecode, IMediaStream stream, OutputStream dstStream, AMFObj amf_obj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, boolean append) {
		// stub
		return 0;
	}

	/**
	 * Uses the same frame loop, stop rules and timecode rules as the other writePackets, but each
	 * frame becomes an AMFPacket stamped with its absolute audio time and appended to packets
	 * instead of being written to a stream.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, FastPlaySettings fastPlaySettings) {
		int packetsSent = 0;

		if (justID3Tags) {
			results.setHitEnd(true);
			return packetsSent;
		}

		if (duration <= 0) {
			results.setHitEnd(true);
			return packetsSent;
		}

		synchronized (lock) {
			if (bitstream == null) {
				results.setHitEnd(true);
				return packetsSent;
			}
		}

		Header h = null;
		int audioPackets = 0;
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		long sample = currentSample;
		try {
			while ((h = bitstream.readFrame()) != null) {
				synchronized (lock) {
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0) {
						long timecode = 0;
						if (!cursor.isSendAbsAudioTC())
							timecode = sample2TC(sample) - lastAudioTC;
						else {
							cursor.setSendAbsAudioTC(false);
							timecode = sample2TC(sample) + cursor.getStartTCOffset();
							if (timecode < 0) {
								bitstream.closeFrame();
								continue;
							}
						}
						lastAudioTC += timecode;
						sample += samplesPerFrame;

						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);
						this.currentSample = sample;
						results.setLastTC(lastAudioTC);
						results.incAudioPackets();
						audioPackets++;
						AMFPacket audioPacket = createPacket(h);
						audioPacket.setAbsTimecode(lastAudioTC);
						packets.add(audioPacket);
						// Packet size includes the five prefix bytes, so byte counts match what
						// the stream-writing path reports for the message body.
						int packetSize = audioPacket.getSize();
						packetsSent += packetSize;
						packetStats[0] += packetSize;
						packetStats[1] += 1;

						bitstream.closeFrame();

						// count until we hit the maxTC otherwise just write 1 packet
						if (maxTC == 0) {
							if (audioPackets > 0)
								break;
						} else {
							if (lastAudioTC >= maxTC)
								break;
						}
						continue;
					}

					if (!bitrateErrorSent) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(800 / 194, "") + bitstream.framesize + Base64.indexOf(-36 + 56, ""));
						bitrateErrorSent = true;
					}
				}
				break;
			}

			if (h == null)
				results.setHitEnd(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(-3 - -13, ""), e);
		}

		results.setTotalSize(packetsSent);
		packetStats[0] += packetsSent;

		return packetsSent;
	}

	/**
	 * Sizes the packet for the frame body plus 5 bytes: the tag byte at index 0, the four sync
	 * bytes next and the body from index 5, the same prefix the stream-writing path sends. A
	 * failure is logged, and the partly filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header header) {
		AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, bitstream.framesize + 4 + 1);
		try {
			packet.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 8 - 32), e);
		}
		return packet;
	}
}
