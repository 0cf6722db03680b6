package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

/**
 * A timed text provider that can hand out its captions as CEA-608 caption commands.
 */
public interface ITimedTextProviderCEA608
{
	/**
	 * Start and end bound the captions returned for the language.
	 */
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);

	public TimedTextRepresentation getTimedTextRepresentation();
}
