package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

/**
 * Supplies the timed text of a VOD media file (from a caption file beside it or from the file
 * itself), per language.
 */
public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	/**
	 * The MP4 provider returns true only when a data track of the expected type holds at least one
	 * sample.
	 */
	public boolean canProvideTimedText();

	/**
	 * The MP4 provider runs this synchronized and skips any language that already has a rendition.
	 */
	public void indexTimedText();

	public TimedTextLanguageRendition getLanguageRendition(String languageId);

	public List<String> getSupportedLanguageIDs();

	public boolean supportsLanguage(String languageId);

	public boolean supportsInterface(Class<?> classToCheck);

	public boolean supportsFileExtension(String fileExtension);

	public String getSourceType();

	public String getName();
}
