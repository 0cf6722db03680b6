/*
 * Contract: init receives the timed text context, and convertTimedTextToAMF turns one language's
 * entries of a representation into a list of TimedTextAMF.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts timed text entries to AMF (onTextData) captions.
 */
public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext ctx);

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entryList);
}
