/*
 * init takes the context, whose application instance carries the timed text properties;
 * convertTimedTextToWebVTT then maps one language's entries to WebVTT cues.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts timed text entries to WebVTT cues.
 */
public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext ctx);

	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entryList);
}
