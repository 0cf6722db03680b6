/*
 * init takes the context, whose application instance carries the timed text properties;
 * convertTextCaptionsToCEA608 then turns one language's entries into CEA-608 data.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts timed text entries to CEA-608 caption commands.
 */
public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext ctx);

	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> captionList);
}
