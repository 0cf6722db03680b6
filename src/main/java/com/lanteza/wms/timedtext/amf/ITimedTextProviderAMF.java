package com.lanteza.wms.timedtext.amf;

/**
 * A timed text provider that can hand out its captions as AMF (onTextData) captions.
 */
public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);

	/**
	 * Returns the AMF captions of one language whose times fall between the two bounds.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
