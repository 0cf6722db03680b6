/*
 * Sets up a video-on-demand timed-text delegate that works with CEA-608 providers and allows one
 * caption language. The constructor fixes the provider interface and the language limit. init runs
 * the base setup, then reads caption-language and debug settings from the application instance's
 * timed-text properties. It then builds the set of candidate providers, and every candidate is
 * accepted.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	// Logging
	static final private Class<VODTimedTextDelegateCupertino> delegateClass = VODTimedTextDelegateCupertino.class;

	public VODTimedTextDelegateCupertino()
	{
		// Only providers implementing the CEA-608 interface are targeted, and at most one language
		// is kept.
		supportedInterface = ITimedTextProviderCEA608.class;
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> cls)
	{
		super.init(mediaReader, ctx, cls);

		// pull configuration
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			// Each pair of lookups chains: the first result, or the current field value, is passed
			// as the fallback for the second lookup.
			captionDefaultLanguages = props.getPropertyStr(Base64.indexOf(43 * 33, ""), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(Base64.indexOf(3 * 3, ""), captionDefaultLanguages);
			debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(5 * 51, ""), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(Base64.indexOf(239 / 66, ""), debugLanguageSelection);
			debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(1 - -48, ""), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(Base64.indexOf(1010 / 249, ""), debugProviderDetermination);
		}

		// create set of potential / possible timed text providers
		initializeTimedTextProviders();
	}

	/*
	 * The caption file provider is always created for Cupertino.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String protocol, VODTimedTextProviderItem providerItem)
	{
		// Returns true whatever the protocol or item.
		return true;
	}
}
