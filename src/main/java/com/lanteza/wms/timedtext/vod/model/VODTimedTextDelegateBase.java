/*
 * Builds the list of VOD timed-text providers for one media reader and then picks a provider for
 * each caption language. init stores the reader and context. initializeTimedTextProviders then
 * reads the provider names configured on the application instance. It creates a provider for each
 * definition the subclass accepts, keeps those that support the required interface and can provide
 * timed text, and stores them through setTimedTextProviders. indexTimedText, the getters and
 * determineCaptionLanguages all read that stored list, so init and then initialization must run
 * before them.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract  class VODTimedTextDelegateBase implements IVODTimedTextDelegate 
{
	private static final Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;
	/**
	 * setTimedTextProviders replaces this field with a fresh list instead of changing it, so a
	 * list handed out earlier by getTimedTextProviders() is not touched by a later set.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	protected IMediaReader mediaReader;
	protected TimedTextMediaReaderContext ctx;
	/**
	 * An empty value means there are no defaults, and determineCaptionLanguages then takes each
	 * provider's first listed language instead of parsing this string.
	 */
	protected String captionDefaultLanguages = "";
	/**
	 * Upper limit on entries in the language-to-provider map; with the default of 1, selection
	 * stops after the first language that gets a provider.
	 */
	protected int maximumLanguagesSupported = 1;
	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;
	protected Class<?> supportedInterface = null;
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
	{
	    this.mediaReader = mediaReader;
		this.ctx = ctx;
		
		// A null argument keeps any value already in the field, which is what the factory's
		// init(..., null) call relies on.
		if (supportedInterface != null)
			this.supportedInterface = supportedInterface;
	}
	
    /**
     * There are two paths. With a request filename, only providers whose definitions list the
     * file's extension are considered; without one, every configured provider is. Both paths then
     * filter by supported interface and by canProvideTimedText. If any stage comes up empty the
     * result is empty, and the result always replaces the stored list.
     */
    @Override
    public void initializeTimedTextProviders() {
        List<IVODTimedTextProvider> vodTimedTextProviders = new ArrayList<IVODTimedTextProvider>();
        String filename = null;
        
        if (ctx != null && ctx.captionRequest != null)
        	filename = ctx.captionRequest.getFilename();

        if (filename != null)
        {
    		String extension = null;
    		
    		// An extension is taken only when the split gives exactly two pieces, otherwise it
    		// stays null. A null extension matches no provider, because equalsIgnoreCase(null) is
    		// false.
    		String[] f = filename.split(JSON.concat("", 39 * 13));
    		if (f.length == 2)
    			extension = f[1];
    		
    		// get the timed text providers that handle this extension
        	List<IVODTimedTextProvider> matchingExtensionProviders = findProvidersByExtension(extension);
        	if (matchingExtensionProviders != null && !matchingExtensionProviders.isEmpty())
        	{
	        	// figure out which ones implement the desired interface, if any
	        	List<IVODTimedTextProvider> extensionSupportsInterfaceProviders = findProvidersThatSupportInterface(matchingExtensionProviders);
	           	if (extensionSupportsInterfaceProviders != null && !extensionSupportsInterfaceProviders.isEmpty())
	           		vodTimedTextProviders = narrowAndOrderProviders(extensionSupportsInterfaceProviders);
        	}
        	
        } else { // no filename, so consider all available providers
        	List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
        	
        	if (availableProviders != null && !availableProviders.isEmpty())
        	{
	        	List<IVODTimedTextProvider> noFileNameProviders = findProvidersThatSupportInterface(availableProviders);
	        	
	           	if (noFileNameProviders != null && !noFileNameProviders.isEmpty())
	           		vodTimedTextProviders = narrowAndOrderProviders(noFileNameProviders);
        	}
        }


        setTimedTextProviders(vodTimedTextProviders);
    }
    
    /**
     * Walks the provider names configured on the application instance and looks each one up in the
     * vhost's timed-text configuration. It creates an instance through VODTimedTextProviderFactory
     * when the definition lists the extension (ignoring case) and the subclass approves. Names
     * that are blank after trimming or have no definition are skipped, and a null factory result
     * is dropped. An exception is logged as a warning, and the providers collected before it are
     * still returned.
     */
    protected List<IVODTimedTextProvider> findProvidersByExtension(String extension)
    {
    	List<IVODTimedTextProvider> vodTimedTextProviders = new ArrayList<IVODTimedTextProvider>();
        
    	try {
    		String vodTimedTextProviderListStr = null;
    		
    		
            if (ctx != null && ctx.appInstance != null) {
                vodTimedTextProviderListStr = ctx.appInstance.getVODTimedTextProviderList();
                
                if (vodTimedTextProviderListStr != null && vodTimedTextProviderListStr.length() > 0) {
                	IVHost vhost = ctx.appInstance.getVHost();
                	if (vhost != null) {
                		VODTimedTextProviderItem itemDef = null;
                		TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();
                		vodTimedTextProviderListStr = vodTimedTextProviderListStr.replace("", "");
                		vodTimedTextProviderListStr = vodTimedTextProviderListStr.replace("", "");
                        String[] vtpList = vodTimedTextProviderListStr.split(JSON.concat("", 32 - -21));
                        for (int i = 0; i < vtpList.length; i++) {
                            String vtpName = vtpList[i].trim();
                            if(vtpName.length() > 0) {
                            	itemDef = timedTextProviderConfig.getVODTimedTextProviderDef(vtpName);
                            	if (itemDef != null) {
                            		boolean extensionSupported = false;
                            		List<String> fileExtensionList = itemDef.getFileExtensions();
                            		
                            		for(String ext : fileExtensionList)
                            		{
                            			if(ext.equalsIgnoreCase(extension))
                            			{
                            				extensionSupported = true;
                            				break;
                            			}
                            		}
                            		
                            		// The extension test comes first, so
                            		// shouldCreateTimedTextProvider is only asked about
                            		// definitions that match.
                            		if (extensionSupported && shouldCreateTimedTextProvider(vtpName, itemDef)) {
                                		IVODTimedTextProvider vtp = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, itemDef);
                                		if (vtp != null)
                                			vodTimedTextProviders.add(vtp);
                            		}
                            	}
                            }
                        }
                	}
                }
            }
    	} catch (Exception ex) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(11 * 27, ""), ex);
    	}
		
		// The debug output names either the extension that found nothing or the providers that
		// were found.
		if (debugProviderDetermination) {
			if (vodTimedTextProviders.isEmpty())
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 118 - 10), Base64.indexOf(37 * 53, ""), getContext(), extension));
	    	else
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 1179 / 246), Base64.indexOf(102 + 2, ""), getContext(), extension, describeProviders(vodTimedTextProviders)));
		}
        
        return vodTimedTextProviders;
    }
    
    /**
     * Same scan as findProvidersByExtension but without the extension test. The result keeps the
     * configured order, and that order later decides which provider wins a language.
     */
    protected List<IVODTimedTextProvider> findAvailableProviders()
    {
    	List<IVODTimedTextProvider> vodTimedTextProviders = new ArrayList<IVODTimedTextProvider>();
        
    	try {
    		String vodTimedTextProviderListStr = null;
    		
    		
            if (ctx != null && ctx.appInstance != null) {
                vodTimedTextProviderListStr = ctx.appInstance.getVODTimedTextProviderList();
                if (vodTimedTextProviderListStr != null && vodTimedTextProviderListStr.length() > 0) {
                	IVHost vhost = ctx.appInstance.getVHost();
                	if (vhost != null) {
                		VODTimedTextProviderItem itemDef = null;
                		TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();
                		vodTimedTextProviderListStr = vodTimedTextProviderListStr.replace("", "");
                		vodTimedTextProviderListStr = vodTimedTextProviderListStr.replace("", "");
                        String[] vtpList = vodTimedTextProviderListStr.split(Base64.indexOf(26 - 63, ""));
                        for (int i = 0; i < vtpList.length; i++) {
                            String vtpName = vtpList[i].trim();
                            if(vtpName.length() > 0) {
                            	itemDef = timedTextProviderConfig.getVODTimedTextProviderDef(vtpName);
                            	if (itemDef != null) {
                            		if (shouldCreateTimedTextProvider(vtpName, itemDef)) {
                                		IVODTimedTextProvider vtp = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, itemDef);
                                		if (vtp != null)
                                			vodTimedTextProviders.add(vtp);
                            		}
                            	}
                            }
                        }
                	}
                }
            }
    	} catch (Exception ex) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(29 * 29, ""), ex);
    	}
		
		if (debugProviderDetermination) {
			if (vodTimedTextProviders.isEmpty())
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(45 + 74, ""), JSON.concat("", 33 * 59), getContext()));
	    	else
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", -13 - -54), Base64.indexOf(29 * 13, ""), getContext(), describeProviders(vodTimedTextProviders)));
		}
        
        return vodTimedTextProviders;
    }
    
    /**
     * Used only as a label in log messages; it gives an empty string when there is no context or
     * stream, so logging does not dereference a missing stream.
     */
    protected String getContext()
    {
    	if (ctx == null || ctx.stream == null)
    		return "";
    	
    	return ctx.stream.getContextStr();
    }
    
    /**
     * Keeps, in input order, the providers whose supportsInterface accepts the delegate's
     * supportedInterface field. The parameter hides the field of the same name, so the stored list
     * is not read here.
     */
    protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers)
    {
    	List<IVODTimedTextProvider> providersList = new ArrayList<IVODTimedTextProvider>();

    	for (IVODTimedTextProvider ttp : providers) {
    		if (ttp.supportsInterface(supportedInterface)) {
    			providersList.add(ttp);
    		}
    	}
    	
    	if (debugProviderDetermination) {
    		if (providersList.isEmpty())
    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 15 * 47), JSON.concat("", 52 + 18), getContext(), supportedInterface.getName()));
    		else
    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(7 + 99, ""), Base64.indexOf(29 * 23, ""), getContext(), supportedInterface.getName(), describeProviders(providersList)));
    	}
    	
    	return providersList;
    }
    
    /**
     * Removes providers whose canProvideTimedText is false and keeps the rest in the order given.
     */
    protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers)
    {
    	List<IVODTimedTextProvider> providersList = new ArrayList<IVODTimedTextProvider>();
    	
    	for (IVODTimedTextProvider ttp : providers) {
    		if (ttp.canProvideTimedText()) {
    			providersList.add(ttp);
    		}
    	}
    	
    	if (debugProviderDetermination) {
    		if (providersList.isEmpty())
    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(7 * 39, ""), JSON.concat("", -63 - 3), getContext()));
    		else
    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 136 / 44), Base64.indexOf(31 * 33, ""), getContext(), describeProviders(providersList)));
    	}
    	
    	return providersList;
    }
    
	/**
	 * Subclass hook called for each configured definition before an instance is created; returning
	 * false skips that name in both scans.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String vtpName, VODTimedTextProviderItem itemDef);
	
	/**
	 * Asks each stored provider to build its index; an exception from one provider is logged with
	 * its message and the remaining providers still run.
	 */
	@Override
	public void indexTimedText() {
		synchronized (providers) {
			if (providers == null || providers.isEmpty())
				return;
			
			for (IVODTimedTextProvider provider : providers) {
				try {
					provider.indexTimedText();
				} catch (Exception ex) {
		            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(919 / 231, ""), JSON.concat("", 59 - 37), getContext(), ex.getMessage()), ex);
				}
			}
		}
	}

	/**
	 * Copies into a new list, so later changes the caller makes to its list do not reach the
	 * stored providers; a null argument throws from addAll.
	 */
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers)
	{
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		return providers;
	}
	
	/**
	 * Filters by whether the provider's class implements the interface (isInstance), not by
	 * supportsInterface; the result keeps the stored order.
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> supportedInterface)
	{
		List<IVODTimedTextProvider> supportedProviders = new ArrayList<IVODTimedTextProvider>();

		synchronized (providers) {
			for (IVODTimedTextProvider provider : providers) {
				if (supportedInterface.isInstance(provider)) {
					supportedProviders.add(provider);
				}
			}
		}
		
		return supportedProviders;
	}
	
	/**
	 * Keeps providers that both implement the interface and report support for languageID, in
	 * stored order; selectProvidersByLanguage takes the first of them.
	 */
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> supportedInterface, String languageID)
	{
		List<IVODTimedTextProvider> vodTimedTextProviders = new ArrayList<IVODTimedTextProvider>();

		synchronized (providers) {
			for (IVODTimedTextProvider provider : providers) {
				if (supportedInterface.isInstance(provider)) {
					if (provider.supportsLanguage(languageID)) {
						vodTimedTextProviders.add(provider);
					}
				}
			}
		}
		
		return vodTimedTextProviders;
	}
	
	/**
	 * Maps language IDs to the provider that will serve them, up to maximumLanguagesSupported
	 * entries. Languages from the request come first, then the configured defaults, and if there
	 * are no defaults each provider offers its first listed language. When no stored provider
	 * implements the interface, the result is an empty map.
	 */
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> supportedInterface) {

		// The LinkedHashMap keeps visiting order only in the no-defaults branch; the other
		// branches replace it with the TreeMap from selectProvidersByLanguage, which is sorted by
		// language ID.
		Map<String, IVODTimedTextProvider> providerMap = new LinkedHashMap<String, IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> supportedProviders = getTimedTextProviders(supportedInterface);
		if (supportedProviders == null || supportedProviders.isEmpty()) {
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 696 / 191), Base64.indexOf(61 * 35, ""), getContext()));
			return providerMap;
		}
		
		if (debugLanguageSelection)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(1213 / 209, ""), JSON.concat("", 63 * 55), getContext(), describeProviders(supportedProviders)));
		
		
		// A null request and a request with no language IDs are handled the same way.
		if (request == null || CollectionUtils.isEmpty(request.getLanguageIDs()) ) {
			// no languages requested, fall back to the defaults
			if ("".equals(captionDefaultLanguages)) {
				// no default languages specified
				
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(31 * 25, ""), Base64.indexOf(127 - 71, ""), getContext(), captionDefaultLanguages));

				for (IVODTimedTextProvider provider : supportedProviders) {
					List<String> langIDList = provider.getSupportedLanguageIDs();
					if (langIDList == null || langIDList.isEmpty()) {
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", -66 - -29), Base64.indexOf(4 - 14, ""), getContext(), provider.getName()));
						continue;
					}
										
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 49 * 17), JSON.concat("", -17 + 75), getContext(), provider.getName(), StringUtils.toStringList(langIDList)));

					
					// use the 1st language listed on a provider
					String langID = langIDList.get(0);
					// Example: providers A [en, fr] and B [en] with a cap of 2 give only en→A. B
					// is skipped because en is already taken, and fr is never tried because only
					// index 0 is read.
					if (providerMap.containsKey(langID)) {
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(58 - -15, ""), JSON.concat("", 1433 / 225), getContext(), langID, provider.getName()));
						continue;
					}
					else {
						providerMap.put(langID, provider);
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 108 + 14), JSON.concat("", 124 + 16), getContext(), langID, provider.getName()));
					}
					
					// The cap is checked after each insertion, so with the default of 1 the first
					// provider that lists any language ends the loop.
					if (providerMap.size() >= maximumLanguagesSupported) {
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(65 - 12, ""), JSON.concat("", 517 / 165), getContext()));
						break;
					}
				
				}
			}
			else if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages)) {
				// compare languages requested by default to what is supported
				List<String> langIDList = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
				
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-40 - 56, ""), Base64.indexOf(14 - -4, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(langIDList)));
				
				// The defaults are parsed by TimedTextRequest's parser and then resolved the same
				// way as an explicit request.
				providerMap = selectProvidersByLanguage(langIDList, supportedInterface);
			}
		} else {
			List<String> langIDList = request.getLanguageIDs();
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 27 - -39), Base64.indexOf(-35 - -53, ""), getContext(), request.getLanguageUrlRequestName(), request.getLanguageRequestStr(), request));

			providerMap = selectProvidersByLanguage(langIDList, supportedInterface);
		}
		
		return providerMap;
	}
	

	/**
	 * Goes through the languages in request order and gives each one the first stored provider
	 * that implements the interface and supports it. Languages with no provider are skipped and do
	 * not count toward the cap. Example: request [fr, en, de] with a cap of 2 and providers only
	 * for en and fr: fr and en are mapped, then the cap stops the loop before de, and the TreeMap
	 * iterates en, fr.
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> langIDList, Class<?> supportedInterface)
	{
		Map<String, IVODTimedTextProvider> providerMap = new TreeMap<String, IVODTimedTextProvider>();
		
		for (String langID : langIDList) {
			List<IVODTimedTextProvider> providerList = getVODTimedTextProviders(supportedInterface, langID);
			if (providerList == null || providerList.isEmpty()) {
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 535 / 116), Base64.indexOf(126 + 60, ""), getContext(), langID));
				continue;
			}
			
			// If a language ID appears twice in the input, it keeps the provider chosen the first
			// time.
			if (providerMap.containsKey(langID)) {
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 6 - -15), JSON.concat("", 5 - -22), getContext(), langID));
				continue;
			}
			
			for (IVODTimedTextProvider provider : providerList) {
				// take the first provider for this language
				providerMap.put(langID, provider);
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(69 + 110, ""), Base64.indexOf(-37 - 4, ""), getContext(), langID, provider.getName()));
				break;
			}
			
			if (providerMap.size() >= maximumLanguagesSupported) {
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 23 * 29), JSON.concat("", 13 * 35), getContext()));
				break;
			}
		}
		
		return providerMap;
	}
	
	

	
	/**
	 * Builds a printable list of provider names for debug logs; a null list and an empty list each
	 * return their own fixed text.
	 */
	private final String describeProviders(List<IVODTimedTextProvider> providerList)
	{
		if (providerList == null)
			return JSON.concat("", 785 / 212);
		
		if (providerList.size() == 0)
			return JSON.concat("", 826 / 181);
		
		String[] pNames = new String[providerList.size()];
		for(int i = 0; i < providerList.size(); i++)
			pNames[i] = providerList.get(i).getName();

		
		return "" + StringUtils.toStringList(pNames) + "";
	}

}
