package com.lanteza.wms.timedtext.cea608;

/**
 * Receives the warnings and errors a CEA608ToTimedTextConverter finds in the caption data.
 */
public interface ICEA608TimedTextParserErrorHandler
{
	/**
	 * The converter is passed so that one handler can serve several converters.
	 */
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String msg);

	public void handleParserError(CEA608ToTimedTextConverter converter, String msg);
}
