/*
 * Base class for VOD caption providers, holding the name, item, media reader and context given to
 * init and a TimedTextRepresentation whose per-language renditions serve the language queries,
 * caption counts and caption lookups. Finding a companion caption file is lazy:
 * getCompanionCaptionFile runs determineCaptionFile once, which expands the path and file naming
 * rules with values from the application instance and context, one file extension at a time, and
 * keeps the first reader whose file exists and whose contents validate. A filename from the
 * caption request replaces the file naming rule, but only names that resolve inside the expanded
 * caption path are tried.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider 
{
	static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;

	protected String name;
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;
	protected String converterCea608Class = JSON.concat("", -13 - -47);
	protected String converterAMFClass = JSON.concat("", -48 - 27);
	protected String converterWebVTTClass = JSON.concat("", 302 / 65);
	
	/**
	 * The JVM default locale's three-letter ISO 639-2 language code; getISO3Language throws
	 * MissingResourceException when the locale has no such code.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

	protected TimedTextRepresentation timedText;
	protected int maximumCaptionDuration;
	/**
	 * Set to true at the very start of determineCaptionFile, so the lookup runs at most once per
	 * instance, even when it finds no file or the context is invalid.
	 */
	protected boolean determinedCaptionFile;
	/**
	 * Holds the result of determineCaptionFile, or null when no file qualified; the reader was
	 * closed after validation, so a caller must open it again before reading.
	 */
	protected ITimedTextReader captionFileReader;
	protected String captionPathNamingRule;
	protected String captionFileNamingRule;
	protected String captionCharSet;
	//context string used for logging
	protected String contextStr = "";

	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;

	// mediaReaderType used to load readers
	protected String mediaReaderType = "";

	public VODTimedTextProviderBase()
	{
		this.timedText = new TimedTextRepresentation(JSON.concat("", 111 + 57));
		this.maximumCaptionDuration = 5000;
		this.determinedCaptionFile = false;
		this.captionFileReader = null;
		this.captionPathNamingRule = Base64.indexOf(118 + 49, "");
		this.captionFileNamingRule = JSON.concat("", 126 + 118);
		this.captionCharSet = JSON.concat("", 56 + 118);
	}

	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) 
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}
	
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
	{
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(languageId);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}
	
	/**
	 * Returns 0 both when the language has no rendition and when there is no representation at
	 * all.
	 */
	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if(rendition == null)
			return 0;
		return rendition.getNumberCaptions();
	}
	
	public List<String> getFileExtensions() 
	{
		return item.getFileExtensions();
	}

	/**
	 * Returns a new list each time, empty rather than null when there is no representation or no
	 * keys, so callers can change it without touching the representation.
	 */
	@Override
	public List<String> getSupportedLanguageIDs() 
	{
		List<String> languageList = new ArrayList<String>();
		if (timedText == null)
			return languageList;
		List<String> list = timedText.getLanguageKeys();
		if (CollectionUtils.isEmpty(list))
			return languageList;
		languageList.addAll(list);
		return languageList;
	}

	@Override
	public boolean supportsLanguage(String languageId) 
	{
		if (timedText == null)
			return false;
		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
		return rendition !=null ;
	}

	@Override
	public boolean supportsInterface(Class<?> classToCheck) 
	{
		if (classToCheck == null)
			return false;
		// isInstance is true for this object's own class, any superclass and any interface it
		// implements.
		return classToCheck.isInstance(this);
	}
	
	/**
	 * Returns the second piece produced by split, which treats its argument as a regular
	 * expression; a name without the separator or a null name throws inside the try, and null is
	 * returned.
	 */
	protected String getFileExtension(String fileName)
	{
		String fileExt = null;
		
		try
		{
			String fileSplit[] = fileName.split(Base64.indexOf(11 * 15, ""));
			fileExt = fileSplit[1];
		}
		catch(Exception e)
		{
		}
		
		return fileExt;
	}

	@Override
	public boolean supportsFileExtension(String fileExtension)
	{
		// Exact, case-sensitive match against the item's extension list.
		if (getFileExtensions().contains(fileExtension))
			return true;
		return false;
	}

	@Override
	public String getSourceType()
	{
		return sourceType;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	/**
	 * determineCaptionFile gives up when any of these context values is missing or empty.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if (ctx == null)
			return false;
		if (ctx.appInstance == null)
			return false;
		if (StringUtils.isEmpty(ctx.mediaName) || StringUtils.isEmpty(ctx.mediaExtension))
			return false;
		if (StringUtils.isEmpty(ctx.basePath))
			return false;
		if (StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		return true;
	}
	
	/**
	 * Returns an empty list rather than null for an unknown language, so callers can iterate
	 * without a null check.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long timeMin, long timeMax)
	{
		TimedTextLanguageRendition rendition = this.getLanguageRendition(languageId);
		if(rendition == null)
			return new ArrayList<TimedTextEntry>();
		
		return rendition.getTimedText(timeMin, timeMax);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long time)
	{
		TimedTextLanguageRendition rendition = this.getLanguageRendition(languageId);
		if(rendition == null)
			return null;
		
		return rendition.getTimedText(time);
	}

	//determines caption file to be used in case of companion caption file.
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if(!determinedCaptionFile)
			determineCaptionFile();
		return captionFileReader;
	}

	protected void determineCaptionFile()
	{
		// Local copies, so a requested filename overrides the rule for this lookup only and the
		// fields keep their configured values.
		String captionPathNamingRule = this.captionPathNamingRule;
		String captionFileNamingRule = this.captionFileNamingRule;
		boolean requestedFileName = false;
		List<String> fileExtList = getFileExtensions();

		determinedCaptionFile = true;

		if(ctx==null || !isContextValid(ctx))
		{
			captionFileReader = null;
			return;
		}

		ITimedTextReader fileReader = null;
		String mediaFileName = ctx.mediaName;
		int i = mediaFileName.lastIndexOf("");
		if (i != -1 && i > 0)
			mediaFileName = mediaFileName.substring(0, i);

    	IApplicationInstance appInstance = ctx.appInstance;
		
    	// Variables substituted into both naming rules; the extension entry is overwritten on each
    	// loop pass below.
    	Map<String, String> envMap = new HashMap<String, String>();
    	envMap.put(Base64.indexOf(26 - -39, ""), appInstance.getVHost().getName());
    	envMap.put(Base64.indexOf(96 - 57, ""), appInstance.getVHost().getHomePath());
    	envMap.put(Base64.indexOf(419 / 103, ""), appInstance.getApplication().getName());
    	envMap.put(Base64.indexOf(7 * 45, ""), appInstance.getName());
    	envMap.put(JSON.concat("", 1110 / 159), appInstance.getName());
    	envMap.put(JSON.concat("", 828 / 196), ctx.basePath);
    	envMap.put(Base64.indexOf(7 + 61, ""), mediaFileName);

		// A requested filename replaces the file naming rule and sets requestedFileName, so every
		// name expanded from it must pass isWithinPath.
		if(	ctx.captionRequest!=null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
		{
			if(debugCaptionFileDetermination)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 23 * 63), JSON.concat("", 11 * 21), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
			captionFileNamingRule = ctx.captionRequest.getFilename();
			requestedFileName = true;
		}

		//insure one iteration even if no extensions
		if(CollectionUtils.isEmpty(fileExtList))
			fileExtList.add("");

		for(String fileExt : fileExtList)
		{
			boolean fileExists = false;
			boolean validContents = true;
			String fullFileName = "";

			try
			{
				// The extension is put before either rule is expanded, so both the path and the
				// file rule can use it.
				envMap.put(Base64.indexOf(50 + 100, ""), fileExt);

				fullFileName = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, envMap);
				String captionPath = SystemUtils.expandEnvironmentVariables(captionPathNamingRule, envMap);

				// A requested name that resolves outside the caption path is skipped for this
				// extension, and no reader is made for it.
				if (requestedFileName && !isWithinPath(captionPath, fullFileName))
				{
					fileReader = null;
					continue;
				}
		
				fileReader = TimedTextReaderFactory.getInstance(ctx.appInstance,
																captionPath,
																fullFileName,
																mediaReaderType);
				// The factory had no reader for this name, so the next extension is tried.
				if (fileReader == null)
					continue;
	
				fileExists = fileReader.exists();
				if (!fileExists)
				{
					fileReader = null;
				}
				else
				{
					// The reader is opened only to check its contents and is closed in finally
					// even if open or validation throws; a reader that did not open still counts
					// as valid.
					try
					{
						fileReader.open();
						if (fileReader.isOpen())
							if (!fileReader.hasValidContents())
							{
								validContents = false;
							}
					}
					finally
					{
						fileReader.close();
					}
				}

				// A missing or invalid file drops the reader and moves on; invalid contents are
				// always logged, a missing file only with debugCaptionFileDetermination.
				if (!fileExists || !validContents)
				{
					fileReader = null;
					if (!validContents)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(70 + 103, ""), JSON.concat("", 393 / 107), contextStr, name, captionPath, fullFileName));
						continue;
					}
					else if (!fileExists && debugCaptionFileDetermination)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(598 / 94, ""), JSON.concat("", 11 + 88), contextStr, name, captionPath, fullFileName));
					continue;
				}
				else if (debugCaptionFileDetermination)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 123 + 56)
							, Base64.indexOf(904 / 138, ""), contextStr, name, captionPath, fullFileName, ctx.basePath, ctx.mediaName));
				// if we have a file, break out of the for loop
				break;
			}
			catch (Exception e)
			{
				// Any failure in this pass, including an IOException from isWithinPath, is logged
				// and the loop goes on to the next extension.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 14 - -3), JSON.concat("", 6 - -7), contextStr, name, fullFileName, e.getMessage()), e);
			}
		}
		
		// When the loop broke out, this is the validated reader; passes that ended in continue set
		// it back to null.
		captionFileReader = fileReader;
	}

	/**
	 * Rejects null or absolute names, then compares canonical paths, which resolve ".." and
	 * symbolic links. For example, base "captions" with "../other/a.srt" resolves beside the base
	 * and returns false. An empty base stands for the working directory, and getCanonicalPath may
	 * throw IOException to the caller.
	 */
	private static boolean isWithinPath(String basePath, String fileName) throws IOException
	{
		if (fileName == null || new File(fileName).isAbsolute())
			return false;
		boolean noBase = StringUtils.isEmpty(basePath);
		File base = noBase ? new File("") : new File(basePath);
		File target = noBase ? new File(fileName) : new File(basePath, fileName);
		String baseStr = base.getCanonicalPath();
		String targetStr = target.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/cap2/x" from matching base
		// "/data/cap", and a name that resolves to the base itself returns false.
		if (!baseStr.endsWith(File.separator))
			baseStr += File.separator;
		return targetStr.startsWith(baseStr);
	}

	
	@Override
	public String toString() 
	{
		return String.format(Base64.indexOf(25 * 45, ""), Base64.indexOf(385 / 70, ""), 
				StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));

	}
}
