/*
 * Sets up on-demand captions for RTMP playback, served through AMF providers with one language at
 * a time. The constructor fixes the provider interface and the language limit. init lets the
 * application's timed-text properties replace the default caption languages and the
 * language-selection and provider-determination debug flags, and then builds the providers so they
 * are built with those values.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {
	
	private static final Class<VODTimedTextDelegateRtmp> logClass = VODTimedTextDelegateRtmp.class;
	
	public VODTimedTextDelegateRtmp()
	{
		super();
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}

	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext context, Class<?> mediaClass)
	{
		// Calling the base first keeps its defaults in place for the property reads below to fall
		// back on.
		super.init(mediaReader, context, mediaClass);
		if(context != null)
		{
			if(context.appInstance != null)
			{
				WMSProperties props = context.appInstance.getTimedTextProperties();
				// Paired reads: the second key overrides the first, and the first overrides the
				// inherited value, because each read passes the previous result as its default.
				captionDefaultLanguages = props.getPropertyStr(JSON.concat("", -49 - 34), captionDefaultLanguages);
				captionDefaultLanguages = props.getPropertyStr(JSON.concat("", 7 * 19), captionDefaultLanguages);
				debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(41 * 21, ""), debugLanguageSelection);
				debugLanguageSelection = props.getPropertyBoolean(JSON.concat("", 25 * 35), debugLanguageSelection);
				debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(820 / 221, ""), debugProviderDetermination);
				debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(85 + 102, ""), debugProviderDetermination);
			}
		}
		initializeTimedTextProviders();
	}
	
	/**
	 * Only delegates to the base class, so provider setup is the same as the base behaviour.
	 */
	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}
	
	@Override
	protected boolean shouldCreateTimedTextProvider(String language,VODTimedTextProviderItem item)
	{
		// Returning true keeps every language the base offers.
		return true; // you can filter out languages you do not want to provide timed text for
	}
	
}
