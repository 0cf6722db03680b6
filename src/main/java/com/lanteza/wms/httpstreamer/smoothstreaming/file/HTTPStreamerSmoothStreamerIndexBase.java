/*
 * Keeps the audio and video track entries of one stream, opens them, rekeys them by bitrate and
 * turns them into a playlist text and per-request fragment lists. init stores the session, context
 * and play range, reads version and IV settings from properties, and sets up the PlayReady key
 * info and two encryptors. Subclasses register entries through addVideoEntry and addAudioEntry;
 * indexFile then opens each entry, drops unusable ones and rebuilds both maps keyed by bitrate
 * strings before numbering them. getPlaylistStr reads the maps, primary keys and order list as
 * indexFile leaves them, and getFragment serializes its work on fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Base for one stream's index: holds the entries, the play range and the PlayReady state, and
 * builds the playlist text from them, while subclasses supply the entries.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase
  implements IHTTPStreamerSmoothStreamerIndex
{
  public static final String SINGLEBITRATE = "";
  public static final String VIDEOBITRATE = "";
  public static final String AUDIOBITRATE = "";
  protected String titleStr = "";
  protected IHTTPStreamerApplicationContext appContext = null;
  protected IApplicationInstance appInstance = null;
  protected String streamExt = null;
  protected String streamName = null;
  protected IMediaStream stream = null;
  /**
   * Video entries by key; registration keys are chosen by subclasses, and indexFile replaces the
   * map with one keyed by bitrate strings.
   */
  protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap();
  protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap();
  /**
   * Keeps video keys in insertion order, which a HashMap does not; it picks the primary video and
   * the order of tracks written in the non-transcoder playlist path.
   */
  protected List<String> videoOrder = new ArrayList();
  /**
   * Key of the first video entry registered, later recomputed by indexFile; getPlaylistStr looks
   * it up whenever videoEntries is not empty.
   */
  protected String primaryVideo = null;
  /**
   * Key of the first audio entry registered; indexFile opens and keeps only the entry under this
   * key.
   */
  protected String primaryAudio = null;
  protected String contextStr = "";
  /**
   * Default version numbers, replaced in init by property values when present; a major version of
   * 2 or more selects the longer playlist line formats.
   */
  protected int smoothStreamingMediaMajorVersion = 2;
  protected int smoothStreamingMediaMinorVersion = 1;
  protected IHTTPStreamerSession httpStreamerSession = null;
  protected PlayReadyKeyInfo playReadyKeyInfo = null;
  protected PlayReadyEncryptor playReadyEncryptorAudio = null;
  protected PlayReadyEncryptor playReadyEncryptorVideo = null;
  /**
   * Play range copied from init; entries carry their own copies, which are what getPlaylistStr
   * reads.
   */
  protected long playStart = 0L;
  protected long playDuration = -1L;
  protected long playSeek = 0L;
  protected String vodTranscodeNGRP = null;
  /**
   * Stays at -1 until setIndexVideoStartTimecode is called; this class only stores and returns it.
   */
  protected long indexVideoStartTimecode = -1L;

  /**
   * Guards getFragment so that resetting the encryptor IV and fetching a fragment happen as one
   * step per request.
   */
  protected Object fragLock = new Object();
  /**
   * This class never changes it, so isReloadMediaList returns false unless a subclass sets it.
   */
  protected boolean reloadMediaList = false;
  public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = false;
  /**
   * When false, init derives a fixed 8-byte IV from the hash secret, the stream name and the
   * instance context; when true, no IV array is built and the encryptors get null.
   */
  protected boolean encryptionRandomIV = false;
  protected String encryptionIVHashSecret = Base64.indexOf(21 * 33, "");
  protected byte[] encryptionIVBytes = null;

  public List<String> getStreamNames()
  {
	List<String> streamNames = new ArrayList<String>();
	streamNames.add(streamName);
	return streamNames;
  }


  /**
   * Must run before indexFile or getPlaylistStr, since both use the session, the app instance and
   * the version numbers set here.
   */
  public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appCtx, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String transcodeNGRP)
  {
	appContext = appCtx;
	appInstance = appCtx.getAppInstance();

	this.streamExt = streamExt;
	this.streamName = streamName;

	httpStreamerSession = httpSession;

	this.playStart = playStart;
	this.playDuration = playDuration;
	this.playSeek = playSeek;
	this.vodTranscodeNGRP = transcodeNGRP;

	WMSProperties props = appCtx.getProperties();
	WMSProperties instanceProps = appInstance.getProperties();
	// Context properties are read first and instance properties second, each falling back to the
	// value already held, so an instance setting overrides a context setting and both override the
	// defaults.
	this.smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.concat("", 29 * 19), this.smoothStreamingMediaMajorVersion);
	this.smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.concat("", 23 * 49), this.smoothStreamingMediaMinorVersion);
	this.smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(Base64.indexOf(-2 - -55, ""), this.smoothStreamingMediaMajorVersion);
	this.smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(JSON.concat("", 55 * 5), this.smoothStreamingMediaMinorVersion);
	// The IV settings come only from the context properties, not from the instance properties.
	this.encryptionRandomIV = props.getPropertyBoolean(Base64.indexOf(74 + 40, ""), this.encryptionRandomIV);
	this.encryptionIVHashSecret = props.getPropertyStr(JSON.concat("", 17 - -4), this.encryptionIVHashSecret);

	// Used only as an identifying prefix in the log line written when encryption is set up.
	this.contextStr = (this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamName);

	// A missing key info is replaced by an empty one so the module hook below always gets an
	// object it can fill in.
	PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(this.appInstance, streamName);
	if (encInfo == null) {
	  encInfo = new PlayReadyKeyInfo();
	}

	appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, encInfo);
	// An incomplete key info is dropped, so setPlayReadyKeyInfo creates no encryptors and the
	// playlist gets no protection block from the key info.
	if (!encInfo.isComplete()) {
	  encInfo = null;
	}

	// The IV is a function of fixed inputs, so every index built for the same secret, stream name
	// and instance context gets the same IV bytes; the array starts zero-filled and the hash is
	// written into its first four bytes.
	if (!this.encryptionRandomIV)
	{
	  this.encryptionIVBytes = new byte[8];

	  String ivString = this.encryptionIVHashSecret + "" + streamName + "" + this.appContext.getAppInstance().getContextStr();
	  int ivHash = StringUtils.fastStringHash(ivString);
	  BufferUtils.intToByteArray(ivHash, this.encryptionIVBytes, 0, 4);
	}

	// Runs in both IV modes; in random mode encryptionIVBytes is still null here unless
	// setEncryptionIVBytes was called first.
	setPlayReadyKeyInfo(encInfo, this.encryptionIVBytes);
  }

  /**
   * Audio and video get separate encryptors built from the same key info and IV, so their states
   * stay apart; a null key info leaves both encryptor fields as they were.
   */
  protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] encIVBytes) {
	this.playReadyKeyInfo = playReadyKeyInfo;
	if (playReadyKeyInfo != null) {
	  this.playReadyEncryptorAudio = new PlayReadyEncryptor();
	  this.playReadyEncryptorAudio.init(playReadyKeyInfo, encIVBytes);
	  this.playReadyEncryptorVideo = new PlayReadyEncryptor();
	  this.playReadyEncryptorVideo.init(playReadyKeyInfo, encIVBytes);
	  WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.indexOf(35 * 51, "") + this.contextStr + JSON.concat("", 45 * 35) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.concat("", 49 * 19) + playReadyKeyInfo.getKeyIdAsString());
	}
  }

  /**
   * Called under fragLock before each fragment fetch to restart both encryptors from the stored
   * IV; with no IV array, as in random-IV mode, nothing is reset.
   */
  protected void setPlayReadyKeyInfoIV()
  {
	if (this.encryptionIVBytes != null) {
	  if (this.playReadyEncryptorAudio != null) {
		this.playReadyEncryptorAudio.setIV(this.encryptionIVBytes);
	  }

	  if (this.playReadyEncryptorVideo != null)
		this.playReadyEncryptorVideo.setIV(this.encryptionIVBytes);
	}
  }

  /**
   * A repeated key replaces the map entry but is appended to videoOrder again; the first key ever
   * added becomes the primary video.
   */
  protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
  {
	videoEntries.put(key, indexEntry);
	indexEntry.setStreamerIndex(this);
	indexEntry.setVideo(true);
	videoOrder.add(key);
	if (primaryVideo == null)
	  primaryVideo = key;
  }

  /**
   * Audio keeps no order list; only the first key added, the primary, survives indexFile.
   */
  protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
  {
	audioEntries.put(key, indexEntry);
	indexEntry.setStreamerIndex(this);
	indexEntry.setAudio(true);
	if (primaryAudio == null)
	  primaryAudio = key;
  }

  /**
   * Needs at least one registered entry, otherwise it returns and leaves all maps untouched.
   * Example with useSMILBitrates off: entries measured at 1500000 and 800000 become keys "1500000"
   * and "800000" in registration order, and the first becomes the primary.
   */
  public void indexFile()
  {
	int numAudio = audioEntries.size();
	int numVideo = videoEntries.size();
	if ((numAudio == 0) && (numVideo == 0))
	  return;
	HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
	// The primary audio entry is taken before anything is opened; any other audio entries are not
	// opened and are dropped when audioEntries is replaced below.
	if (primaryAudio != null)
	  audioEntry = audioEntries.get(primaryAudio);
	List removeKeys = new ArrayList();
	// Entries that are not video after opening are only collected here and removed after the loop,
	// because removing from the map while iterating its key set would fail.
	for (String key : videoEntries.keySet()) {
	  HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
	  indexEntry(videoEntry);
	  if (videoEntry.isVideo())
		continue;
	  removeKeys.add(key);
	}
	if (removeKeys.size() > 0) {
	  Iterator iterator = removeKeys.iterator();
	  while (iterator.hasNext()) {
		String key = (String)iterator.next();
		videoEntries.remove(key);
	  }

	  // The old primary may have been removed, so the primary becomes the first key in videoOrder
	  // that still has an entry, or null if none is left.
	  primaryVideo = null;
	  iterator = videoOrder.iterator();
	  while (iterator.hasNext()) {
		String key = (String)iterator.next();
		if (videoEntries.containsKey(key)) {
		  primaryVideo = key;
		  break;
		}
	  }
	}

	boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

	if (audioEntry != null) {
	  Map newAudioEntries = new HashMap();
	  // The audio map is rebuilt even when the entry fails: if it is not audio after opening or
	  // reports a bitrate of 0 or less, audioEntries becomes empty and primaryAudio stays null.
	  primaryAudio = null;
	  indexEntry(audioEntry);
	  if (audioEntry.isAudio()) {
		int bitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
		if (bitrate > 0) {
		  String bitrateStr = bitrate + "";
		  String entryBitrate = null;
		  // The entry's own audio bitrate wins over the playlist bitrate, and either is used as
		  // the key only when useSMILBitrates is on; e.g. measured 128000 with entry bitrate 96000
		  // gives key "96000" when on and "128000" when off.
		  if (audioEntry.getEntryBitrateAudio() > 0)
			entryBitrate = audioEntry.getEntryBitrateAudio() + "";
		  else if (audioEntry.getPlaylistBitrate() != null) {
			entryBitrate = audioEntry.getPlaylistBitrate();
		  }
		  if ((useSMILBitrates) && (entryBitrate != null)) {
			bitrateStr = entryBitrate;
		  }
		  newAudioEntries.put(bitrateStr, audioEntry);
		  if (primaryAudio == null)
			primaryAudio = bitrateStr;
		}
	  }
	  audioEntries = newAudioEntries;
	}

	Map newVideoEntries = new HashMap();
	List newVideoOrder = new ArrayList();
	primaryVideo = null;
	// Walks videoOrder so the new order and primary follow registration order; keys removed above
	// are skipped, and entries whose measured bitrate is 0 or less are dropped.
	for (String key : videoOrder) {
	  HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
	  if (videoEntry == null)
		continue;
	  int bitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
	  if (bitrate <= 0)
		continue;
	  String bitrateStr = bitrate + "";
	  String entryBitrate = null;
	  if (videoEntry.getEntryBitrateVideo() > 0)
		entryBitrate = (videoEntry.getEntryBitrateVideo() + "");
	  else if (videoEntry.getPlaylistBitrate() != null) {
		entryBitrate = videoEntry.getPlaylistBitrate();
	  }
	  if ((useSMILBitrates) && (entryBitrate != null))
		bitrateStr = entryBitrate;
	  // Two entries resolving to the same bitrate string leave only the later one in the map,
	  // while the string is added to the order list twice.
	  newVideoEntries.put(bitrateStr, videoEntry);
	  newVideoOrder.add(bitrateStr);
	  if (primaryVideo != null)
		continue;
	  primaryVideo = bitrateStr;
	}

	videoEntries = newVideoEntries;
	videoOrder = newVideoOrder;

	// Runs last so the numbers match the final maps.
	assignEntryIndexes();
  }

  /**
   * Numbers video and audio entries separately from 0 in HashMap iteration order, which need not
   * match videoOrder or bitrate order.
   */
  private final void assignEntryIndexes() {
	Map entries = null;
	int index = 0;
	for (String key : videoEntries.keySet()) {
	  HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(key);
	  indexEntry.setIndex(index++);
	}

	index = 0;
	for (String key : audioEntries.keySet()) {
	  HTTPStreamerSmoothStreamerIndexEntry indexEntry = audioEntries.get(key);
	  indexEntry.setIndex(index++);
	}
  }

  /**
   * Opening passes the version numbers so each entry can prepare for the chosen format; indexFile
   * ignores the returned open state and checks isVideo or isAudio instead.
   */
  protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
  {
	indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
	return indexEntry.isOpen();
  }

  /**
   * A HashSet, so an entry held in both maps appears once and is closed once.
   */
  public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries() {
	Set allEntries = new HashSet();
	allEntries.addAll(videoEntries.values());
	allEntries.addAll(audioEntries.values());
	return allEntries;
  }

  /**
   * An exception from one entry is swallowed so the rest still close; clearing the set does not
   * touch videoEntries or audioEntries.
   */
  public void close() {
	Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
	for (HTTPStreamerSmoothStreamerIndexEntry indexEntry : allEntries)
	  try {
		indexEntry.close();
	  } catch (Exception e) {
	  }
	allEntries.clear();
  }

  /**
   * Intentionally empty here; opening happens per entry in indexFile.
   */
  public void open()
  {
  }

  /**
   * Writes a header with the version numbers and the longest duration, then an audio section, a
   * video section and an optional protection section, each only when its primary entry exists.
   */
  public String getPlaylistStr() {
	StringBuffer sb = new StringBuffer();
	sb.append(Base64.indexOf(218 / 44, ""));

	HTTPStreamerSmoothStreamerIndexEntry primaryVideoEntry = null;
	HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
	SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	PlayReadyMediaInfo playReadyMediaInfo = null;

	TranscoderVODSession transcoderVODSession = this.httpStreamerSession.getTranscoderVODSession();
    HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = null;
    // The transcoder index is fetched only when the session has a transcoder session, and it
    // switches both the video size source and the video track list below.
    if (transcoderVODSession != null)
    	transcoderVODIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)this.httpStreamerSession.getTranscoderVODIndex();
	long maxFileDuration = 0L;

	if (videoEntries.size() > 0)
	{
	  primaryVideoEntry = videoEntries.get(primaryVideo);
	  // Protection info comes from the primary entry unless that entry decrypts its media, in
	  // which case it is cleared; the audio step below runs later, so it overrides or clears
	  // whatever the video step chose.
	  if (primaryVideoEntry.getPlayReadyMediaInfo() != null)
	  {
		playReadyMediaInfo = primaryVideoEntry.getPlayReadyMediaInfo();
		if (primaryVideoEntry.isPlayReadyDecrypt())
		{
		  playReadyMediaInfo = null;
    	}

	  }
	  mediaInfoVideo = primaryVideoEntry.getMediaInfoVideo();
	  long fileDuration = mediaInfoVideo.getVideoTrackDuration();
	  // With a play start or duration set, the duration spans the entry's fragments: end of the
	  // last fragment, or the track duration when that end is negative, minus the first fragment's
	  // timecode; e.g. first at 20000000 and last ending at 80000000 gives 60000000.
	  if ((primaryVideoEntry.getPlayStart() > 0L) || (primaryVideoEntry.getPlayDuration() > 0L))
	  {
		SortedMap frags = primaryVideoEntry.getVideoFrags();
		if (frags.size() > 0) {
		  SmoothStreamerIndexBaseFrag firstFrag = (SmoothStreamerIndexBaseFrag)frags.get(frags.firstKey());
		  SmoothStreamerIndexBaseFrag lastFrag = (SmoothStreamerIndexBaseFrag)frags.get(frags.lastKey());
		  long endTimecode = lastFrag.endTimecode;
		  if (endTimecode < 0L)
			endTimecode = fileDuration;
		  fileDuration = endTimecode - firstFrag.timecode;
		}
	  }
	  // Keeps the larger of the video and audio durations for the header.
	  if (fileDuration > maxFileDuration)
	  {
		maxFileDuration = fileDuration;
	  }
	}

	if (audioEntries.size() > 0)
	{
	  primaryAudioEntry = audioEntries.get(primaryAudio);
	  if (primaryAudioEntry.getPlayReadyMediaInfo() != null)
	  {
		playReadyMediaInfo = primaryAudioEntry.getPlayReadyMediaInfo();
		if (primaryAudioEntry.isPlayReadyDecrypt())
		{
		  playReadyMediaInfo = null;
    	}

	  }

	  mediaInfoAudio = primaryAudioEntry.getMediaInfoAudio();
	  long fileDuration = mediaInfoAudio.getAudioTrackDuration();
	  if ((primaryAudioEntry.getPlayStart() > 0L) || (primaryAudioEntry.getPlayDuration() > 0L))
	  {
		SortedMap frags = primaryAudioEntry.getAudioFrags();
		if (frags.size() > 0) {
		  SmoothStreamerIndexBaseFrag firstFrag = (SmoothStreamerIndexBaseFrag)frags.get(frags.firstKey());
		  SmoothStreamerIndexBaseFrag lastFrag = (SmoothStreamerIndexBaseFrag)frags.get(frags.lastKey());
		  long endTimecode = lastFrag.endTimecode;
		  if (endTimecode < 0L)
			endTimecode = fileDuration;
		  fileDuration = endTimecode - firstFrag.timecode;
		}
	  }
	  if (fileDuration > maxFileDuration)
	  {
		maxFileDuration = fileDuration;
	  }
	}

	sb.append(JSON.concat("", 5 * 13) + this.smoothStreamingMediaMajorVersion + JSON.concat("", -22 - 1) + this.smoothStreamingMediaMinorVersion + JSON.concat("", 41 + 16) + maxFileDuration + JSON.concat("", 39 * 7) + "\n");
	// Play parameters are appended in the fixed order start, duration, seek, transcode group, each
	// only when positive or non-null, with a separator only between items; an empty result is
	// replaced by a fixed alternate string.
	if (primaryAudioEntry != null) {
	  String playParamStr = "";
	  long playStart = primaryAudioEntry.getPlayStart();
	  long playDuration = primaryAudioEntry.getPlayDuration();
	  long playSeek = primaryAudioEntry.getPlaySeek();
	  String vodTranscodeNGRP = primaryAudioEntry.getVODTranscodeNGRP();
	  if (playStart > 0L) {
		if (playParamStr.length() > 0)
		  playParamStr = playParamStr + JSON.concat("", 115 + 67);
		playParamStr = playParamStr + JSON.concat("", 89 + 70) + playStart;
	  }
	  if (playDuration > 0L) {
		if (playParamStr.length() > 0)
		  playParamStr = playParamStr + Base64.indexOf(100 - 47, "");
		playParamStr = playParamStr + Base64.indexOf(36 - -2, "") + playDuration;
	  }
	  if (playSeek > 0L) {
		if (playParamStr.length() > 0)
		  playParamStr = playParamStr + Base64.indexOf(49 * 29, "");
		playParamStr = playParamStr + Base64.indexOf(85 - 8, "") + playSeek;
	  }
	  if (vodTranscodeNGRP != null) {
		if (playParamStr.length() > 0)
		  playParamStr = playParamStr + JSON.concat("", 815 / 209);
		playParamStr = playParamStr + Base64.indexOf(106 + 91, "") + vodTranscodeNGRP;
	  }
	  if (playParamStr.length() > 0)
		playParamStr = Base64.indexOf(662 / 186, "") + playParamStr;
	  else {
		playParamStr = Base64.indexOf(33 + 21, "");
	  }
	  // Format 2 and later also writes the fragment count and the number of audio entries; older
	  // formats write the fragment count only.
	  if (this.smoothStreamingMediaMajorVersion >= 2)
		sb.append(JSON.concat("", 13 * 15) + primaryAudioEntry.getAudioFrags().size() + Base64.indexOf(-12 - 35, "") + audioEntries.size() + Base64.indexOf(762 / 193, "") + Base64.indexOf(471 / 120, "") + Base64.indexOf(-58 - 25, "") + playParamStr + JSON.concat("", 33 * 59) + "\n");
	  else {
		sb.append(Base64.indexOf(23 * 37, "") + primaryAudioEntry.getAudioFrags().size() + JSON.concat("", 483 / 84) + JSON.concat("", 721 / 162) + Base64.indexOf(25 - -52, "") + playParamStr + Base64.indexOf(1016 / 151, "") + "\n");
	  }

	  for (String audioKey : audioEntries.keySet()) {
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = audioEntries.get(audioKey);
		SmoothStreamingMediaInfoAudio mediaInfoAudioX = indexEntry.getMediaInfoAudio();
		// The map key is written as the bitrate, so with useSMILBitrates it is the entry or
		// playlist bitrate rather than the measured one.
		String bitrateStr = audioKey;
		String codecPrivateStr = "";
		// Codec private data is written as hex only when the entry has wave format bytes, and its
		// tag name depends on the major version.
		if (mediaInfoAudioX.getAudioWaveFormatEx() != null)
		{
		  String tagName = JSON.concat("", 416 / 104);
		  if (this.smoothStreamingMediaMajorVersion >= 2)
			tagName = JSON.concat("", 55 - 34);
		  codecPrivateStr = " " + tagName + Base64.indexOf(353 / 61, "") + BufferUtils.encodeHexString(mediaInfoAudioX.getAudioWaveFormatEx()) + "";
		}

		if (this.smoothStreamingMediaMajorVersion >= 2) {
		  String audioFourCCX = mediaInfoAudioX.getAudioFourCC();

		  sb.append(Base64.indexOf(22 + 95, "") + bitrateStr + Base64.indexOf(2 - 50, "") + audioFourCCX + JSON.concat("", 7 + 80) + mediaInfoAudioX.getAudioSamplingRate() + JSON.concat("", 384 / 90) + mediaInfoAudioX.getAudioChannels() + JSON.concat("", 644 / 93) + mediaInfoAudioX.getAudioBitsPerSample() + Base64.indexOf(684 / 219, "") + mediaInfoAudioX.getAudioPacketSize() + JSON.concat("", 39 - 32) + mediaInfoAudioX.getAudioTag() + "" + codecPrivateStr + Base64.indexOf(24 + 46, "") + "\n");
		}
		else
		{
		  sb.append(Base64.indexOf(9 * 17, "") + bitrateStr + "" + codecPrivateStr + Base64.indexOf(38 - -60, "") + "\n");
		}
	  }
	  // Emits one duration per fragment: each later fragment gives its timecode minus the previous
	  // one, and the last fragment adds its own length. Example: timecodes 0, 20000000 and
	  // 40000000 with end 55000000 give 20000000, 20000000 and 15000000.
	  SortedMap frags = primaryAudioEntry.getAudioFrags();
	  if (frags.size() > 0) {
		long lastTimecode = -1L;
		for (Iterator keyIterator = frags.keySet().iterator(); keyIterator.hasNext(); ) { Long key = (Long)keyIterator.next();
		  SmoothStreamerIndexBaseFrag frag = (SmoothStreamerIndexBaseFrag)frags.get(key);
		  long timecode = frag.timecode;
		  if (key.equals(frags.firstKey())) {
			lastTimecode = timecode;
		  } else {
			long duration = timecode - lastTimecode;
			lastTimecode = timecode;
			sb.append(Base64.indexOf(23 * 9, "") + duration + JSON.concat("", 57 * 49) + "\n");
		  }
		  if (!key.equals(frags.lastKey()))
			continue;
		  long duration = 0L;
		  // Without a positive end timecode the track duration closes the last fragment, and a
		  // negative result is written as 0.
		  if (frag.endTimecode > 0L)
			duration = frag.endTimecode - lastTimecode;
		  else {
			duration = mediaInfoAudio.getAudioTrackDuration() - lastTimecode;
		  }
		  if (duration < 0L)
			duration = 0L;
		  sb.append(Base64.indexOf(23 * 17, "") + duration + Base64.indexOf(8 + 62, "") + "\n");
		}
	  }
	  sb.append(Base64.indexOf(44 + 20, ""));
	}
	if (primaryVideoEntry != null) {
	  int videoTrackNum = 0;
	  int maxSize = 0;
	  int maxDisplayWidth = 0;
	  int maxDisplayHeight = 0;
	  int maxWidth = 0;
	  int maxHeight = 0;
	  int numVideoTracks = 0;

	  // With a transcoder index that has a size, both size pairs come from it and only the video
	  // destinations are counted, under the transcoder session's lock.
	  if ((transcoderVODIndex != null) && (transcoderVODIndex.maxWidth > 0) && (transcoderVODIndex.maxHeight > 0)) {
		maxWidth = maxDisplayWidth = transcoderVODIndex.maxWidth;
		maxHeight = maxDisplayHeight = transcoderVODIndex.maxHeight;
		synchronized (transcoderVODSession.getLock())
		{
		  List<String> vodDestinations = this.httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
		  Map destinationIndexMap = this.httpStreamerSession.getTranscoderVODIndexDestinationsMap();
		  for (String index : vodDestinations) {
			HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex streamerDestinationIndex = (HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex)destinationIndexMap.get(index);
			if ((streamerDestinationIndex == null) || (!streamerDestinationIndex.isVideo)) {
			  continue;
			}
			numVideoTracks++;
		  }
		}
	  } else {
		// Otherwise the entry with the largest pixel area supplies the sizes; e.g. 1280x720
		// (921600) beats 960x540 (518400), and with a tie the first entry met in map order is
		// kept.
		for (String index : videoEntries.keySet()) {
		  HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(index);
		  SmoothStreamingMediaInfoVideo mediaInfoVideoX = indexEntry.getMediaInfoVideo();
		  int checkSize = mediaInfoVideoX.getVideoWidth() * mediaInfoVideoX.getVideoHeight();
		  if (checkSize > maxSize) {
			maxSize = checkSize;
			maxDisplayWidth = mediaInfoVideoX.getVideoWidth();
			maxDisplayHeight = mediaInfoVideoX.getVideoHeight();

			maxWidth = mediaInfoVideoX.getDisplayWidth();
			maxHeight = mediaInfoVideoX.getDisplayHeight();
		  }
		  numVideoTracks++;
		}
	  }

	  // Built the same way as for audio, but from the primary video entry's values.
	  String playParamStr = "";
	  long playStart = primaryVideoEntry.getPlayStart();
	  long playDuration = primaryVideoEntry.getPlayDuration();
	  long playSeek = primaryVideoEntry.getPlaySeek();
	  String vodTranscodeNGRP = primaryVideoEntry.getVODTranscodeNGRP();

	  if (playStart > 0L) {
		if (playParamStr.length() > 0)
		  playParamStr = playParamStr + JSON.concat("", 447 / 145);
		playParamStr = playParamStr + Base64.indexOf(248 / 78, "") + playStart;
	  }
	  if (playDuration > 0L) {
		if (playParamStr.length() > 0)
		  playParamStr = playParamStr + JSON.concat("", -59 - 54);
		playParamStr = playParamStr + JSON.concat("", 79 + 35) + playDuration;
	  }
	  if (playSeek > 0L) {
		if (playParamStr.length() > 0)
		  playParamStr = playParamStr + JSON.concat("", 74 + 69);
		playParamStr = playParamStr + JSON.concat("", 50 + 59) + playSeek;
	  }
	  if (vodTranscodeNGRP != null) {
		if (playParamStr.length() > 0)
		  playParamStr = playParamStr + Base64.indexOf(-45 - 38, "");
		playParamStr = playParamStr + Base64.indexOf(8 - 44, "") + vodTranscodeNGRP;
	  }
	  if (playParamStr.length() > 0)
		playParamStr = Base64.indexOf(-5 - 7, "") + playParamStr;
	  else {
		playParamStr = Base64.indexOf(747 / 139, "");
	  }
	  // Format 2 and later writes the track count and both size pairs; older formats write the
	  // primary entry's FourCC and fragment count instead.
	  if (this.smoothStreamingMediaMajorVersion >= 2)
	  {
		sb.append(JSON.concat("", 35 + 94) + primaryVideoEntry.getVideoFrags().size() + JSON.concat("", 469 / 129) + numVideoTracks + Base64.indexOf(70 + 43, "") + maxDisplayWidth + Base64.indexOf(1050 / 154, "") + maxDisplayHeight + JSON.concat("", 23 * 49) + maxWidth + Base64.indexOf(31 * 57, "") + maxHeight + Base64.indexOf(29 - -21, "") + Base64.indexOf(418 / 131, "") + JSON.concat("", 97 + 51) + playParamStr + JSON.concat("", -55 - 10) + "\n");
	  }
	  else sb.append(JSON.concat("", 457 / 85) + mediaInfoVideo.getVideoFourCC() + Base64.indexOf(13 * 53, "") + primaryVideoEntry.getVideoFrags().size() + Base64.indexOf(66 + 35, "") + Base64.indexOf(51 * 49, "") + JSON.concat("", 801 / 178) + playParamStr + Base64.indexOf(4 - -13, "") + "\n");

	  if (transcoderVODSession != null) {
		// Filled from the video entries in map order, so the hex of the last entry that has codec
		// private data is the one used.
		String codecPrivateDataVideo = "";

		for (String index : videoEntries.keySet()) {
		  HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(index);
		  SmoothStreamingMediaInfoVideo mediaInfoVideoX = indexEntry.getMediaInfoVideo();
		  if (mediaInfoVideoX.getVideoCodecPrivateData() != null) {
			codecPrivateDataVideo = JSON.concat("", 21 * 29) + BufferUtils.encodeHexString(mediaInfoVideoX.getVideoCodecPrivateData()) + "";
		  }

		}

		synchronized (transcoderVODSession.getLock())
		{
		  List<String> vodDestinations = this.httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
		  Map destinationIndexMap = this.httpStreamerSession.getTranscoderVODIndexDestinationsMap();
		  // One track per video destination in destination order, with the bitrate and size from
		  // the destination; transcoded destinations carry their own codec data, the others reuse
		  // the entries' data.
		  for (String i : vodDestinations) {
			HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex streamerDestinationIndex = (HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex)destinationIndexMap.get(i);
			if ((streamerDestinationIndex == null) || (!streamerDestinationIndex.isVideo))
			{
			  continue;
			}
			int bitrate = streamerDestinationIndex.getBitrate();
			int displayWidth = streamerDestinationIndex.width;
			int displayHeight = streamerDestinationIndex.height;
			String codecPrivateData = "";
			String videoFourCCX = JSON.concat("", 21 * 13);
			if (streamerDestinationIndex.isVideoTranscode)
			  codecPrivateData = JSON.concat("", 63 * 49) + streamerDestinationIndex.codecPrivateData + "";
			else {
			  codecPrivateData = codecPrivateDataVideo;
			}
			String bitrateStr = bitrate + "";
			if (this.smoothStreamingMediaMajorVersion >= 2)
			{
			  sb.append(Base64.indexOf(1053 / 184, "") + videoTrackNum + Base64.indexOf(-28 - 4, "") + bitrateStr + JSON.concat("", 7 * 63) + videoFourCCX + Base64.indexOf(14 - 42, "") + displayWidth + Base64.indexOf(528 / 170, "") + displayHeight + "" + codecPrivateData + Base64.indexOf(63 * 39, "") + "\n");
			}
			else {
			  sb.append(Base64.indexOf(57 + 41, "") + bitrateStr + JSON.concat("", 1061 / 194) + videoFourCCX + JSON.concat("", 6 + 3) + displayWidth + Base64.indexOf(17 - 50, "") + displayHeight + "" + codecPrivateData + Base64.indexOf(11 * 55, "") + "\n");
			}
			videoTrackNum++;
		  }
		}
	  } else {
		// Non-transcoder tracks follow videoOrder and carry the map key as bitrate plus each
		// entry's own size and codec data.
		for (String key : videoOrder) {
		  HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(key);
		  SmoothStreamingMediaInfoVideo mediaInfoVideoX = indexEntry.getMediaInfoVideo();

		  String bitrateStr = key;
		  String codecPrivateData = "";
		  if (mediaInfoVideoX.getVideoCodecPrivateData() != null) {
			codecPrivateData = Base64.indexOf(903 / 131, "") + BufferUtils.encodeHexString(mediaInfoVideoX.getVideoCodecPrivateData()) + "";
		  }

		  String videoFourCCX = mediaInfoVideoX.getVideoFourCC();

		  // An entry whose FourCC matches this fixed value is written with the context's
		  // getH264CodecId value instead.
		  if ((appContext != null) && (Base64.indexOf(36 - -32, "").equals(videoFourCCX))) {
			videoFourCCX = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
		  }

		  if (this.smoothStreamingMediaMajorVersion >= 2) {
			sb.append(Base64.indexOf(27 * 15, "") + videoTrackNum + JSON.concat("", 95 / 31) + bitrateStr + Base64.indexOf(310 / 103, "") + videoFourCCX + JSON.concat("", 31 - 29) + mediaInfoVideoX.getVideoWidth() + JSON.concat("", 21 + 10) + mediaInfoVideoX.getVideoHeight() + "" + codecPrivateData + Base64.indexOf(417 / 74, "") + "\n");
		  }
		  else
		  {
			sb.append(JSON.concat("", -66 - -28) + bitrateStr + Base64.indexOf(-7 + 17, "") + videoFourCCX + JSON.concat("", 5 * 15) + mediaInfoVideoX.getVideoWidth() + Base64.indexOf(21 + 33, "") + mediaInfoVideoX.getVideoHeight() + "" + codecPrivateData + JSON.concat("", -60 - 28) + "\n");
		  }

		  // Numbers the written tracks from 0 in the order they are written.
		  videoTrackNum++;
		}

	  }

	  // Same duration steps as the audio section, using the video track duration when the last
	  // fragment has no positive end.
	  SortedMap frags = primaryVideoEntry.getVideoFrags();
	  if (frags.size() > 0) {
		long lastTimecode = -1L;
		for (Iterator keyIterator = frags.keySet().iterator(); keyIterator.hasNext(); ) { Long key = (Long)keyIterator.next();
		  SmoothStreamerIndexBaseFrag frag = (SmoothStreamerIndexBaseFrag)frags.get(key);
		  long timecode = frag.timecode;
		  if (key.equals(frags.firstKey())) {
			lastTimecode = timecode;
		  } else {
			long duration = timecode - lastTimecode;
			lastTimecode = timecode;
			sb.append(JSON.concat("", 59 * 47) + duration + JSON.concat("", 60 - 6) + "\n");
		  }
		  if (!key.equals(frags.lastKey()))
			continue;
		  long duration = 0L;
		  if (frag.endTimecode > 0L)
			duration = frag.endTimecode - lastTimecode;
		  else {
			duration = mediaInfoVideo.getVideoTrackDuration() - lastTimecode;
		  }
		  if (duration < 0L)
			duration = 0L;
		  sb.append(JSON.concat("", 9 * 59) + duration + Base64.indexOf(41 * 29, "") + "\n");
		}
	  }
	  sb.append(Base64.indexOf(117 - 20, ""));
	}

	// Only one protection block is written: media info from the entries wins, and the key info's
	// header is used only when no entry supplied media info.
	if (playReadyMediaInfo != null)
	{
	  String systemIDStr = "";
	  String systemID = playReadyMediaInfo.getSystemIdAsString();
	  if (systemID != null)
		systemIDStr = JSON.concat("", 43 * 53) + systemID + "";
	  String extraDataStr = "";
	  byte[] extraDataB64 = playReadyMediaInfo.getExtraData();
	  if (extraDataB64 != null) {
		extraDataStr = Base64.encodeBytes(extraDataB64, 8);
	  }

	  sb.append(JSON.concat("", 61 - 7));
	  sb.append(Base64.indexOf(-31 - 19, "") + systemIDStr + "" + extraDataStr + Base64.indexOf(49 * 13, "") + "\n");
	  sb.append(JSON.concat("", 71 + 92));
	}
	else if (this.playReadyKeyInfo != null)
	{
	  String drmHeaderChunkStr = "";
	  // The header is requested with 10240 as argument and written in Base64; a null result leaves
	  // the header text empty.
	  byte[] drmHeaderBytes = this.playReadyKeyInfo.getProtectionHeaderBytes(10240);
	  if (drmHeaderBytes != null) {
		drmHeaderChunkStr = Base64.encodeBytes(drmHeaderBytes, 8);
	  }

	  sb.append(Base64.indexOf(21 * 21, ""));
	  sb.append(JSON.concat("", 5 * 43) + drmHeaderChunkStr + JSON.concat("", 35 * 55) + "\n");
	  sb.append(JSON.concat("", 640 / 208));
	}

	sb.append(Base64.indexOf(869 / 188, ""));
	return sb.toString();
  }

  public String getTitleStr() {
	return titleStr;
  }

  public void setTitleStr(String title) {
	titleStr = title;
  }

  /**
   * Chunk type 8 reads from audio entries and 9 from video entries, each looked up by idx as a
   * string; any other type returns null.
   */
  public SmoothStreamerFileFragmentList getFragment(int chunkType, int idx, long chunkTimecode, boolean append) {
	SmoothStreamerFileFragmentList fragList = null;
	TranscoderVODSession transcoderVODSession = this.httpStreamerSession.getTranscoderVODSession();

	synchronized (this.fragLock) {
	  // Restarting the IV before every fragment makes each fragment's encryption independent of
	  // earlier requests, as long as an IV array exists.
	  setPlayReadyKeyInfoIV();

	  if (chunkType == 8) {
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = audioEntries.get(idx + "");

		// With a transcoder session, a missed lookup falls back to the first entry in map
		// iteration order instead of returning null.
		if ((transcoderVODSession != null) && (indexEntry == null)) {
		  for (Iterator entryIterator = audioEntries.values().iterator(); entryIterator.hasNext(); ) { Object value = entryIterator.next();
			indexEntry = (HTTPStreamerSmoothStreamerIndexEntry)value;
			break;
		  }
		}
		// Still null when no entry matches and there is no transcoder session.
		if (indexEntry != null)
		  fragList = indexEntry.getAudioFragment(chunkTimecode, idx, append);
	  }
	  else if (chunkType == 9) {
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(idx + "");

		if ((transcoderVODSession != null) && (indexEntry == null)) {
		  for (Iterator entryIterator = videoEntries.values().iterator(); entryIterator.hasNext(); ) { Object value = entryIterator.next();
			indexEntry = (HTTPStreamerSmoothStreamerIndexEntry)value;
			break;
		  }
		}
		if (indexEntry != null) {
		  fragList = indexEntry.getVideoFragment(chunkTimecode, idx, append);
		}
	  }
	}
	return fragList;
  }

  public IHTTPStreamerSession getHttpStreamerSession()
  {
	return this.httpStreamerSession;
  }

  public String getStreamName()
  {
	return this.streamName;
  }

  public PlayReadyKeyInfo getPlayReadyKeyInfo()
  {
	return this.playReadyKeyInfo;
  }

  public PlayReadyEncryptor getPlayReadyEncryptorAudio()
  {
	return this.playReadyEncryptorAudio;
  }

  public PlayReadyEncryptor getPlayReadyEncryptorVideo()
  {
	return this.playReadyEncryptorVideo;
  }

  public long getIndexVideoStartTimecode()
  {
	return this.indexVideoStartTimecode;
  }

  public void setIndexVideoStartTimecode(long starttimecode)
  {
	this.indexVideoStartTimecode = starttimecode;
  }

  public IHTTPStreamerApplicationContext getAppContext()
  {
	return this.appContext;
  }

  public String getVODTranscodeNGRP() {
	return this.vodTranscodeNGRP;
  }

  public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
	this.vodTranscodeNGRP = vodTranscodeNGRP;
  }

  /**
   * Always false unless a subclass sets the field, since this class never does.
   */
  public boolean isReloadMediaList()
  {
	return this.reloadMediaList;
  }

  public boolean isEncryptionRandomIV()
  {
	return this.encryptionRandomIV;
  }

  /**
   * Only init reads this flag, so changing it afterwards does not rebuild or clear the IV.
   */
  public void setEncryptionRandomIV(boolean encryptionRandomIV)
  {
	this.encryptionRandomIV = encryptionRandomIV;
  }

  /**
   * Returns the held array itself, so changes to it reach the encryptors at the next getFragment.
   */
  public byte[] getEncryptionIVBytes()
  {
	return this.encryptionIVBytes;
  }

  /**
   * Takes effect on the next getFragment, which passes the new bytes to both encryptors.
   */
  public void setEncryptionIVBytes(byte[] encryptionIVBytes)
  {
	this.encryptionIVBytes = encryptionIVBytes;
  }
}
