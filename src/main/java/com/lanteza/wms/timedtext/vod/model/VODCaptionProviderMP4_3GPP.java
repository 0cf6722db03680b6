/*
 * Finds timed-text data tracks in an MP4 read through MediaReaderH264 and turns each sample into a
 * caption entry per language. Each sample is read from the file, stripped of its two-byte length
 * prefix and decoded to a string. The track's text sample description supplies one style and one
 * region. init must run first, because it loads the property overrides and creates the converters.
 * indexTimedText then fills the shared timedText model and caches AMF output by language, and the
 * getters serve captions as CEA-608, AMF or WebVTT, converting on demand when no cache was built.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One provider serves all three output formats from the single timedText model that the base class
 * holds, so indexing once feeds every getter.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT {

	/**
	 * Used only as the logger category for every log call in this provider.
	 */
	final static Class<VODCaptionProviderMP4_3GPP> selfClass = VODCaptionProviderMP4_3GPP.class;

	/**
	 * Created in init from converterCea608Class; getCEA608Data returns null while it is null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;

	/**
	 * Set in init; convertCaptionsToAMF and getTimedTextAMF both do nothing useful, or return
	 * null, while it is null.
	 */
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Language-keyed AMF cache filled by convertCaptionsToAMF at the end of indexing; while it is
	 * empty, getTimedTextAMF converts on demand instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * getTimedTextWebVTT converts on demand while this map is empty and reads from it once it
	 * holds entries.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	public VODCaptionProviderMP4_3GPP() {
		super();
	}

	@Override
	public void init(String applicationName, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
		// The base init runs first so its fields are set before the application properties below
		// override the defaults.
		super.init(applicationName, providerItem, mediaReader, ctx);
		
		if (ctx != null && ctx.appInstance != null) {
			WMSProperties timedTextProperties = this.ctx.appInstance.getTimedTextProperties();
			// Application context plus media name, used by getContextStr to tag every log line of
			// this provider.
			contextStr=ctx.appInstance.getContextStr()+""+ctx.mediaName;
			// Each lookup passes the current value as the default, so a key that is absent from
			// the timed-text properties leaves the existing setting unchanged.
			undefinedLanguageId = timedTextProperties.getPropertyStr(Base64.indexOf(29 + 110, ""), undefinedLanguageId);
			converterCea608Class = timedTextProperties.getPropertyStr(Base64.indexOf(3 + 119, ""), converterCea608Class);
			// Two keys are read for the same setting; the second one wins when both are present,
			// and the first acts as a fallback.
			converterCea608Class = timedTextProperties.getPropertyStr(Base64.indexOf(4 - 50, ""), converterCea608Class);
			converterAMFClass = timedTextProperties.getPropertyStr(JSON.concat("", 90 + 110), converterAMFClass);
			converterAMFClass = timedTextProperties.getPropertyStr(Base64.indexOf(66 + 72, ""), converterAMFClass);
			converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.concat("", 17 - -24), converterWebVTTClass);
			converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.concat("", 63 * 43), converterWebVTTClass);
			maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.concat("", -11 - 22), maximumCaptionDuration);
			captionCharSet = timedTextProperties.getPropertyStr(Base64.indexOf(259 / 77, ""), captionCharSet);
			debugParsing = timedTextProperties.getPropertyBoolean(JSON.concat("", 480 / 74), debugParsing);
			debugIndexingTime = timedTextProperties.getPropertyBoolean(JSON.concat("", 75 + 117), debugIndexingTime);
		}
		
		// Converters are created even when ctx has no application instance; they then use the
		// class names left from the base defaults.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public boolean canProvideTimedText() {
		boolean gotMediaDataTypes = false;
		boolean gotCaptions = false;

		if (mediaReader instanceof MediaReaderH264) {
			MediaReaderH264 mediaReaderMp4 = (MediaReaderH264) mediaReader;
			// A fresh reader is built on each call from the media context, so this check never
			// shares the reader that indexing uses.
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

			// A missing file or reader answers false before any open is attempted, so nothing
			// needs closing here.
			if (reader == null || !reader.exists())
				return false;

			boolean openFailed = false;
			try {
				try {
					reader.open();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(-41 - 29, ""), JSON.concat("", 29 + 83), ctx.basePath, ctx.mediaName, e.getMessage()));
					// The flag skips the track scan and leads to the close-and-return-false branch
					// below.
					openFailed = true;
				}

				if (!openFailed) {
					// check the data reference types of each data track
					int totalDataTrackCount = mediaReaderMp4.getTrackCountData();
					for (int dataTrackNum = 0; dataTrackNum < totalDataTrackCount; dataTrackNum++) {
						QTAtomtrak trakAtomData = mediaReaderMp4.getTrackDataAtom(dataTrackNum);
						List<String> dataTypes = trakAtomData.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();

						for (String dataType : dataTypes) {
							// Sets the flag as soon as any data type of this track matches; the
							// sample count is checked next.
							if (dataType.equals(JSON.concat("", 101 + 124))) {
								gotMediaDataTypes = true;
							}
						}
						
						// if the track found a media data type verify that there is at least one sample
						if (gotMediaDataTypes) {
							QTMediaCursor mediaCursor = new QTMediaCursor(trakAtomData);
							// A matching type alone is not enough; the track also needs at least
							// one sample before captions count as present.
							if(mediaCursor.getSampleCount()>0)  {
								gotCaptions = true;
								// Stops at the first track that qualifies, so later tracks are not
								// inspected.
								break;
							}
						}
					}
				}
			} catch (Throwable t) {
				// close the reader before passing the error on
				try {
					if (reader.isOpen())
						reader.close();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 96 - 78), Base64.indexOf(56 + 66, ""), ctx.basePath, ctx.mediaName), e);
				}
				// The error is rethrown after the close attempt; a failure during close is only
				// logged.
				throw t;
			}

			if (openFailed) {
				try {
					if (reader.isOpen())
						reader.close();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 19 * 35), Base64.indexOf(89 + 16, ""), ctx.basePath, ctx.mediaName), e);
				}
				// An open failure always answers false, whatever flags were set before.
				return false;
			}

			try {
				if (reader.isOpen())
					reader.close();
			} catch (IOException e) {
				WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 9 - 42), Base64.indexOf(55 * 25, ""), ctx.basePath, ctx.mediaName), e);
			}
		}
		
		return (gotMediaDataTypes && gotCaptions);
	}

	@Override
	synchronized public void indexTimedText() {
		if (mediaReader instanceof MediaReaderH264) {
			final MediaReaderH264 mediaReaderMp4 = (MediaReaderH264) mediaReader;
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			// Start of the span that the debugIndexingTime log reports.
			Date start = new Date();

			boolean readerAvailable = false;
			// These two flags choose which close branch runs after the try block, and whether the
			// timing log and the AMF conversion still happen.
			boolean indexingFailed = false;

			try {
				try {
					if (reader != null && reader.exists()) {
						readerAvailable = true;

						try {
							reader.open();
						} catch (IOException e) {
							WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(586 / 120, ""), Base64.indexOf(578 / 173, ""), ctx.basePath, ctx.mediaName), e);
						}

						int totalDataTrackCount = mediaReaderMp4.getTrackCountData();

						for (int dataTrackNum = 0; dataTrackNum < totalDataTrackCount; dataTrackNum++) {
							String language = mediaReaderMp4.getTrackLanguageData(dataTrackNum);
							String rawLanguage = language;
							// Empty language codes and two specific placeholder values map to
							// undefinedLanguageId; every other code is resolved to a three-letter
							// ISO 639 code.
							if (StringUtils.isEmpty(language) || Base64.indexOf(-65 - 2, "").equals(language) || Base64.indexOf(108 + 105, "").equals(language)) {
								language = undefinedLanguageId;
							} else {
								language = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
							}

							// A language already present means a second track that resolves to the
							// same code is skipped entirely, so the first such track wins.
							if (timedText.getLanguageRendition(language) != null) {
								if (debugParsing)
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(218 / 68, ""), Base64.indexOf(35 - 31, ""), getContextStr(), language, rawLanguage));
								continue;
							}

							TimedTextLanguageRendition captionLanguage = new TimedTextLanguageRendition(language);
							// The rendition is registered before any sample is read, so a track
							// without samples still leaves an empty rendition under its language.
							timedText.addLanguageRendition(language, captionLanguage);

							mediaReaderMp4.getTrackDataTrackId(dataTrackNum);
							QTAtomtrak trakAtomData = mediaReaderMp4.getTrackDataAtom(dataTrackNum);

							long mediaTimeScale = trakAtomData.getMdiaAtom().getTimescale();
							long mediaDuration = trakAtomData.getMdiaAtom().getDuration();

							int trackId = trakAtomData.getTrackIndex();

							// Track index, timescale and duration are kept on the rendition
							// properties so that they stay available alongside its captions.
							captionLanguage.getProperties().put(JSON.concat("", 975 / 192), trackId);
							captionLanguage.getProperties().put(Base64.indexOf(25 * 21, ""), mediaTimeScale);
							captionLanguage.getProperties().put(JSON.concat("", 346 / 93), mediaDuration);
							
							List<String> dataTypes = trakAtomData.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
							
							for (String dataType : dataTypes) {
								if (dataType.equals(JSON.concat("", 1004 / 193))) {
									// Style and region are built only for a matching data type
									// that also has text sample description data.
									QTTX3GData tx3g = trakAtomData.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();

									if (tx3g != null) {
										// Style and region ids are fixed values, so every track
										// registers under the same ids.
										String styleId = Base64.indexOf(33 - 20, "");
										TimedTextStyle style = new TimedTextStyle(styleId);

										WMSProperties props = style.getProperties();
										props.setProperty(Base64.indexOf(45 * 49, ""), tx3g.displayFlags);
										props.setProperty(JSON.concat("", 38 + 54), tx3g.justificationHoriz);
										props.setProperty(Base64.indexOf(407 / 93, ""), tx3g.justificationVert);
										props.setProperty(JSON.concat("", 52 + 34), tx3g.backgroundColor);
										props.setProperty(Base64.indexOf(63 * 45, ""), tx3g.startChar);
										props.setProperty(Base64.indexOf(188 / 59, ""), tx3g.endChar);
										props.setProperty(JSON.concat("", -52 - 45), tx3g.fontId);
										props.setProperty(Base64.indexOf(15 * 19, ""), tx3g.faceStyleFlags);
										props.setProperty(Base64.indexOf(-37 - 9, ""), tx3g.fontSize);
										props.setProperty(Base64.indexOf(49 * 57, ""), tx3g.textColor);
										
										String regionId = Base64.indexOf(37 * 39, "");
										TimedTextRegion region = new TimedTextRegion(regionId);
										props = region.getProperties();
										// textBox elements are stored in the order 0, 3, 1, 2
										// under four region keys.
										props.setProperty(Base64.indexOf(43 * 33, ""), tx3g.textBox[0]);
										props.setProperty(Base64.indexOf(12 - -15, ""), tx3g.textBox[3]);
										props.setProperty(Base64.indexOf(727 / 221, ""), tx3g.textBox[1]);
										props.setProperty(JSON.concat("", 7 * 13), tx3g.textBox[2]);
										
										if (tx3g.fonts.size() > 0) {
											Set<Integer> fontKeys = tx3g.fonts.keySet();
											for (Integer fontKey : fontKeys) {
												QTTX3GFont font = tx3g.fonts.get(fontKey);
											}
										}
										
										// Style and region are added only after all their
										// properties are set.
										timedText.addStyle(styleId, style);
										timedText.addRegion(regionId, region);
									}
								}
							}
							
							QTMediaCursor mediaCursor = new QTMediaCursor(trakAtomData);

							long totalChunkCount = mediaCursor.getSampleCount();

							if(debugParsing)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(-35 - -42, ""), JSON.concat("", 14 - 48), getContextStr(), totalChunkCount, language, rawLanguage));
							
							// A track without samples keeps its empty rendition and goes on to the
							// next data track.
							if (totalChunkCount <= 0) {
								continue;
							}

							// Pending-caption state; -1 means no caption is waiting for its end
							// time.
							TimedTextEntry activeEntry = null;
							String activeCaption = null;
							long activeStartTime = -1;
							long activeEndTime = -1;
						
							// track the captions using map
							TreeMap<Long, TimedTextEntry> captions = new TreeMap<Long, TimedTextEntry>();
							
							// Each sample's start time closes the pending caption before that
							// sample becomes the new pending one. Example: samples at 0, 2000 and
							// 5000 give [0,2000] and [2000,5000], and the last entry is finished
							// after the loop.
							for (int chunkSeq = 0; chunkSeq < totalChunkCount; chunkSeq++) {
								long startTime = mediaCursor.getTimeMillis();
								
								try {
									
									/*
									 * If there is an active caption add it now that we have the start time of the next caption
									 */
									if (activeStartTime != -1) { // if we have an active time. use it
										// The end of the previous caption is the start of the
										// current sample.
										activeEndTime = startTime; // the current time is the end of the previous caption

										activeEntry = new TimedTextEntry(activeStartTime, activeEndTime, activeCaption);
										// If the samples in between were empty or unreadable,
										// activeStartTime has not moved, so this put replaces the
										// earlier entry with a later end and the caption runs on
										// until the next readable sample.
										captions.put(activeStartTime, activeEntry);
										if(debugParsing)
											WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(108 + 88, ""), JSON.concat("", 61 * 19), getContextStr(), (chunkSeq - 1), activeEntry));
									}
									
									long rangeOffset = mediaCursor.getFileLoc();
									long itemSize = mediaCursor.getSize();

									// Zero-size samples leave the pending caption unchanged, which
									// extends it as described above.
									if (itemSize > 0) {
										/*
										 * The caption data is prepended with a two byte length count. We need to skip these when we read the text
										 */
										byte[] bytes = new byte[(int) itemSize];
										int offsetCaption = 0;

										// Seeks to the sample's file offset before reading,
										// because the samples are read straight from the file in
										// cursor order.
										reader.seek(rangeOffset);
										int bytesRead = reader.read(bytes, 0, (int) itemSize);

										// A short read leaves the sample unused, just like an
										// empty one.
										if (bytesRead == itemSize) {
											byte[] captionBytes = new byte[bytesRead - 2];
											// Drops the two-byte length prefix and decodes the
											// rest with captionCharSet.
											System.arraycopy(bytes, 2, captionBytes, 0, bytesRead - 2);
											String captionString = new String(captionBytes, captionCharSet);

											activeCaption = captionString;
											activeStartTime = startTime;
										}
									}
								} catch(Exception e) {
									// A failure on one sample is logged with track and sample
									// number, and the loop goes on with the next sample.
									WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 262 / 44), JSON.concat("", 9 * 53), getContextStr(), trackId, chunkSeq, e.getMessage()), e);
								}
								
								// The cursor advances outside the try block, so a failed sample
								// does not stall the loop.
								mediaCursor.moveNextSample();
							}
							
							if (activeStartTime != -1) { // we have our last entry but we don't know exactly when the caption ended. we will assume that all subtitles will be much less than maximumCaptionDuration
								// The last caption has no next sample to end it, so it gets
								// maximumCaptionDuration.
								activeEndTime = activeStartTime + maximumCaptionDuration;
								
								// if the track lasts beyond the last caption start, do not end the caption after the track
								if (mediaDuration > activeStartTime) {
									// Example: maximumCaptionDuration 10000, start 5000 and
									// mediaDuration 8000 give an end of 8000; a mediaDuration at
									// or below the start leaves the end at 15000.
									activeEndTime = Math.min(activeEndTime, mediaDuration);
								}

								activeEntry = new TimedTextEntry(activeStartTime, activeEndTime, activeCaption);
								captions.put(activeStartTime, activeEntry);
								if(debugParsing)
									WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("", 257 / 60), Base64.indexOf(47 * 61, ""), getContextStr(), (totalChunkCount - 1), activeEntry));
							}
							
							for (TimedTextEntry caption : captions.values()) {
								// Adds the entries to the rendition in ascending start-time order,
								// taken from the TreeMap.
								captionLanguage.addTimedText(caption);
							}
						}
					}
				} catch (Exception e) {
					// Renditions and captions already added stay in timedText; the failure is only
					// logged and flagged.
					indexingFailed = true;
					WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 39 * 37), Base64.indexOf(178 / 41, ""), getContextStr(), e.getMessage()), e);
				}
			} catch (Throwable t) {
				// close the reader before passing the error on
				try {
					if (reader != null && reader.isOpen())
						reader.close();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(1499 / 222, ""), Base64.indexOf(-35 - 44, ""), ctx.basePath, ctx.mediaName), e);
				}
				// Non-Exception throwables close the reader and propagate, which skips the timing
				// log and the AMF conversion.
				throw t;
			}

			// After a logged failure the reader is closed, and execution still falls through to
			// the timing log and the AMF conversion of the partial results.
			if (indexingFailed) {
				try {
					if (reader != null && reader.isOpen())
						reader.close();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(981 / 177, ""), Base64.indexOf(996 / 184, ""), ctx.basePath, ctx.mediaName), e);
				}
			} else if (!readerAvailable) {
				// nothing was indexed: close the reader and skip the timing log and AMF conversion
				try {
					if (reader != null && reader.isOpen())
						reader.close();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(32 + 108, ""), JSON.concat("", -37 - -24), ctx.basePath, ctx.mediaName), e);
				}
				// No file was available, so nothing was indexed; the early return skips the timing
				// log and the AMF conversion.
				return;
			} else {
				try {
					if (reader != null && reader.isOpen())
						reader.close();
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(51 * 39, ""), Base64.indexOf(53 * 15, ""), ctx.basePath, ctx.mediaName), e);
				}
			}

			if (debugIndexingTime) {
				Date stop = new Date();
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("", -7 - -22), JSON.concat("", -8 - -7), getContextStr(), (stop.getTime() - start.getTime())));
			}

			// Runs once the reader is closed and works only on the in-memory captions, filling the
			// AMF cache.
			convertCaptionsToAMF();
		}
	}

	/**
	 * Resolves a code to three-letter ISO 639 and falls back to undefinedLanguageId when
	 * resolution yields null; debugParsing logs either outcome.
	 */
	protected String resolveLanguage(String language) {
		String resolvedLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		
		if(resolvedLanguage == null) {
			if(debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("", 709 / 232), JSON.concat("", 1334 / 228), getContextStr(), undefinedLanguageId));
			
			// fall back to the undefined language id
			resolvedLanguage = undefinedLanguageId;
		} else {
			if(debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(-39 - 2, ""), Base64.indexOf(-42 - 25, ""), getContextStr(), language, resolvedLanguage));
		}
		
		return resolvedLanguage;
	}

	/**
	 * Converts the captions of every language rendition to AMF up front and caches them by language.
	 */
	private final void convertCaptionsToAMF() {
		// Without a converter the cache stays empty, and getTimedTextAMF then returns null as
		// well.
		if (converterAmf == null) {
			return;
		}
		if (timedText == null) {
			return;
		}
		
		for(String language : timedText.getLanguageKeys()) {
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(language);
			// Languages with no captions get no cache entry, so getLanguageRenditionAMF returns
			// null for them.
			if(languageRendition != null && languageRendition.getNumberCaptions() > 0) {
				
				List timedTextEntries = languageRendition.getTimedText();
				if(timedTextEntries != null && !timedTextEntries.isEmpty()) {
					// Each language's full caption list is converted in one call, and later range
					// queries filter the cached result.
					List cacheEntries = converterAmf.convertTimedTextToAMF(timedText, language, timedTextEntries);
					TimedTextLanguageRenditionAMF translationRendition = new TimedTextLanguageRenditionAMF(language);
					translationRendition.addTimedText(cacheEntries);
					convertedAMF.put(language, translationRendition);
				}
			}
		}
		
	}
	
	/**
	 * Returns the cached AMF rendition for a language.
	 * 
	 * @return the cached rendition, or null if there is none
	 * 
	 * @see com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language) {
		if(convertedAMF == null) {
			return null;
		}

		// Gives null for a language that has no cached rendition.
		return convertedAMF.get(language);
	}
	
	/**
	 * Returns the AMF captions of a language between startTime and stopTime. Uses the cache when it was built,
	 * otherwise converts the captions on demand.
	 * 
	 * @param startTime the time offset for captions that are returned 
	 * @param stopTime the maximum time for offset for any caption
	 * 
	 * @see com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long stopTime) {
		List cacheEntries = null;
		
		// The cache is treated as all-or-nothing: while it is empty, every language is converted
		// on demand for just the requested range.
		if(convertedAMF.isEmpty()) {
			if (converterAmf == null) {
				return null;
			}

			List genericCaptions = getGenericCaptions(language, startTime, stopTime);
			cacheEntries = converterAmf.convertTimedTextToAMF(timedText, language, genericCaptions);
		} else {
			TimedTextLanguageRenditionAMF captionRendition = convertedAMF.get(language);
			// A language missing from a filled cache yields a data set built from a null list.
			if (captionRendition != null)
				cacheEntries = captionRendition.getTimedText(startTime, stopTime);
		}
		
		return new TimedTextAMFDataSet(cacheEntries);
	}

	/**
	 * Converts the captions of a language to CEA-608 and returns those that start between startTime and stopTime.
	 * 
	 * @param startTime the time offset for captions that are returned 
	 * @param stopTime the maximum time for offset for any caption
	 * 
	 * @see com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long stopTime) {
		
		if(converterCea608 == null) {
			return null;
		}
		
		// Widens the window back by maximumCaptionDuration, floored at 0, so the converter also
		// sees the captions before the range. Example: startTime 3000 and 10000 give 0, and
		// startTime 25000 gives 15000.
		long fixedStart = Math.max(0, startTime - maximumCaptionDuration);
		List genericCaptions = getGenericCaptions(language, fixedStart, stopTime);
		List cacheEntries = converterCea608.convertTextCaptionsToCEA608(timedText, language, genericCaptions);
		List returnCaptions = new ArrayList();

		for(TimedTextCEA608 cacheEntry : (List<TimedTextCEA608>) cacheEntries) {
			// Keeps only converted entries whose start lies within startTime..stopTime, both ends
			// inclusive, which drops the earlier ones that the widened window pulled in.
			if (cacheEntry.getStartTime() >= startTime && cacheEntry.getStartTime() <= stopTime) {
				returnCaptions.add(cacheEntry);
			}
		}
		
		return new TimedTextCEA608Set(returnCaptions);
	}

	/**
	 * Returns the WebVTT captions of a language between start and stop. Uses the cache when it was built,
	 * otherwise converts the captions on demand.
	 * 
	 * @see com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long start, long stop) {
		
		List cacheEntries = null;
		// Converts on demand while the map is empty; once it holds entries, the lookup by language
		// is used instead.
		if(convertedWebVTT.isEmpty()) {
			if(converterWebVTT == null) {
				return null;
			}
			
			List genericCaptions = getGenericCaptions(language, start, stop);
			cacheEntries = converterWebVTT.convertTimedTextToWebVTT(timedText, language, genericCaptions);
		} else {
			TimedTextLanguageRenditionWebVTT renditionWebVTT = convertedWebVTT.get(language);
			cacheEntries = renditionWebVTT.getTimedText(start, stop);
		}

		TimedTextWebVTTDataSet dataSet = new TimedTextWebVTTDataSet(language, cacheEntries);
		return dataSet;
	}
	
	protected String getContextStr() {
		// Falls back to a fixed string when init ran without an application instance and
		// contextStr was never built.
		return contextStr != null ? contextStr : Base64.indexOf(1 + 4, "");
	}	
	
	@Override
	public String toString() {
		// Formats a description of the provider with the list of file extensions it handles.
		return String.format(Base64.indexOf(169 / 46, ""), JSON.concat("", 38 + 125), StringUtils.toStringList(getFileExtensions()));
	}
}
