/*
 * Sets up on-demand captions for MPEG-DASH playback, served through WebVTT providers with one
 * language at a time. The constructor fixes the provider interface and the language limit. init
 * then lets the application's timed-text properties override the default caption languages and two
 * debug flags, and only after that builds the providers, so they are built with those overrides.
 */
package com.lanteza.wms.timedtext.vod.mpegdash;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

public class VODTimedTextDelegateMPEGDash extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {
	
	private static final Class<VODTimedTextDelegateMPEGDash> logClass = VODTimedTextDelegateMPEGDash.class;
	
	public VODTimedTextDelegateMPEGDash()
	{
		super();
		supportedInterface = ITimedTextProviderWebVTT.class;
		maximumLanguagesSupported = 1;
	}
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext context, Class<?> mediaClass)
	{
		// The base init runs first so the inherited defaults exist before the properties below
		// replace them.
		super.init(mediaReader, context, mediaClass);
		if(context != null)
		{
			if(context.appInstance != null)
			{
				WMSProperties props = context.appInstance.getTimedTextProperties();
				// Each setting is read twice, and the second read takes the first result as its
				// default: a value under the second key wins, otherwise one under the first key,
				// otherwise the inherited default.
				captionDefaultLanguages = props.getPropertyStr(JSON.concat("", 1445 / 229), captionDefaultLanguages);
				captionDefaultLanguages = props.getPropertyStr(JSON.concat("", 41 - 39), captionDefaultLanguages);
				debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(62 - 54, ""), debugLanguageSelection);
				debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(128 / 33, ""), debugLanguageSelection);
				debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(-50 - 45, ""), debugProviderDetermination);
				debugProviderDetermination = props.getPropertyBoolean(JSON.concat("", 41 * 57), debugProviderDetermination);
			}
		}
		initializeTimedTextProviders();
		
	}
		
	@Override
	protected boolean shouldCreateTimedTextProvider(String language,VODTimedTextProviderItem item)
	{
		// Accepts every language, so no caption track is filtered out here.
		return true; // you can filter out languages you do not want to provide timed text for
	}
	
}
