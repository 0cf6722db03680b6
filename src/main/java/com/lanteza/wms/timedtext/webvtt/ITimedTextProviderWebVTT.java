package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

/**
 * A timed text provider that can hand out its captions as WebVTT cues.
 */
public interface ITimedTextProviderWebVTT
{
	/**
	 * Returns the WebVTT cues of one language for the time range from startTime to endTime.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);

	public TimedTextRepresentation getTimedTextRepresentation();

	public TimedTextLanguageRendition getLanguageRendition(String languageId);
}
