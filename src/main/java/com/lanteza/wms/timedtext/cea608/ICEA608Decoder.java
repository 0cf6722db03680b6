/*
 * Declares a CEA-608 decoder's listener registry and its settings. The two notify methods match
 * the two ICEA608CaptionListener callbacks, and each callback also takes the decoder as an
 * argument, so one listener can serve several decoders and tell them apart.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

/**
 * Decodes the CEA-608 captions carried in a stream and hands them to its caption listeners.
 */
public interface ICEA608Decoder
{
	public void addCaptionListener(ICEA608CaptionListener listener);

	public void removeCaptionListener(ICEA608CaptionListener listener);

	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions);

	public void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands);

	/**
	 * The settings below come in get/set pairs, except getStream, which names the stream this
	 * decoder belongs to.
	 */
	public int getIdleTimeToFlushDecoder();

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder);

	public void setMaximumWarnMessages(int maximumWarnMessages);

	public int getMaximumWarnMessages();

	public void setEnableField1(boolean enabled);

	public boolean isField1Enabled();

	public void setEnableField2(boolean enabled);

	public boolean isField2Enabled();

	public void setVerboseLogging(boolean enabled);

	public boolean isVerboseLogging();

	public void setXDSParsingEnabled(boolean enabled);

	public boolean isXDSParsingEnabled();

	public void setRemoveExistingCEA608(boolean removeExistingCEA608);

	public boolean getRemoveExistingCEA608();

	public IMediaStream getStream();
}
