/*
 * Sets up on-demand captions for San Jose playback, served through AMF providers with at most one
 * language. init reads caption-language and debug settings from the application's timed-text
 * properties over the inherited defaults. It then builds the providers, so the order matters:
 * building them before the reads would ignore the configured values.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {
	
	private static final Class<VODTimedTextDelegateSanJose> logClass = VODTimedTextDelegateSanJose.class;
	
	public VODTimedTextDelegateSanJose()
	{
		super();
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}

	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext context, Class<?> mediaClass)
	{
		// The base state must be initialised before the inherited fields are overridden.
		super.init(mediaReader, context, mediaClass);
		
		if(context != null)
		{
			if(context.appInstance != null)
			{
				WMSProperties props = context.appInstance.getTimedTextProperties();
				// For each setting, the second read uses the first read's result as its fallback,
				// so the later key takes precedence when both are set and the inherited value
				// survives when neither is.
				captionDefaultLanguages = props.getPropertyStr(JSON.concat("", -44 - 37), captionDefaultLanguages);
				captionDefaultLanguages = props.getPropertyStr(Base64.indexOf(19 * 29, ""), captionDefaultLanguages);
				debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(-39 - -25, ""), debugLanguageSelection);
				debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(2 + 19, ""), debugLanguageSelection);
				debugProviderDetermination = props.getPropertyBoolean(JSON.concat("", -64 - -53), debugProviderDetermination);
				debugProviderDetermination = props.getPropertyBoolean(JSON.concat("", 68 + 124), debugProviderDetermination);
			}
		}
		initializeTimedTextProviders();
	}
	
	@Override
	protected boolean shouldCreateTimedTextProvider(String language,VODTimedTextProviderItem item)
	{
		// No language is rejected, so a provider is created for each candidate the base passes in.
		return true; // you can filter out languages you do not want to provide timed text for
	}
	
}
