package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

/**
 * Told by an ICEA608Decoder about the captions and XDS packets it has decoded.
 */
public interface ICEA608CaptionListener
{
	/**
	 * The decoder is passed so that one listener can tell which of several decoders the captions
	 * came from.
	 */
	public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions);

	public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands);
}
