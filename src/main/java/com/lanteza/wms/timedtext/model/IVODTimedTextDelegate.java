/*
 * Declares how a media reader's timed text is set up and queried: init binds the delegate to a
 * reader, its context and an interface class, initializeTimedTextProviders and indexTimedText
 * prepare the providers, and the getters filter them by supported interface and language.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

/**
 * Chooses and holds the VOD timed text providers a media reader of one streaming protocol uses.
 */
public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);

	public void initializeTimedTextProviders();

	public void indexTimedText();

	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);

	public List<IVODTimedTextProvider> getTimedTextProviders();

	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> supportedInterface);

	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> supportedInterface, String languageID);

	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> supportedInterface);
}
