/*
 * Carries the caption languages and file name of a timed-text request, along with the parameter
 * names set through setLanguageURLRequestName and setFilenameQueryParam. parseTimedTextLanguageIDs
 * turns a language string into the list that setLanguageIDs stores, and toString reports the
 * languages and the file name.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> logClass = TimedTextRequest.class;

	private static final Object requestLabel = JSON.concat("", 37 * 39);

	/**
	 * Starts empty and never becomes null, because setLanguageIDs ignores null.
	 */
	protected List<String> languageIDs = new ArrayList<String>();

	protected String captionLanguageQueryParameter;

	protected String captionLanguageStr;

	protected String filenameQueryParameter = "";

	protected String filename = null;

	public String getLanguageUrlRequestName()
	{
		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String captionLanguageQueryParameter)
	{
		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
	}

	public String getLanguageRequestStr()
	{
		return captionLanguageStr;
	}

	public void setLanguageRequestStr(String captionLanguageStr)
	{
		this.captionLanguageStr = captionLanguageStr;
	}

	public void setFilenameQueryParam(String filenameQueryParameter)
	{
		this.filenameQueryParameter = filenameQueryParameter;
	}

	public String getFilenameQueryParameter()
	{
		return filenameQueryParameter;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it change this request.
	 */
	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	public void setLanguageIDs(List<String> languageIDs)
	{
		if (languageIDs == null)
			return;

		this.languageIDs = languageIDs;
	}

	/**
	 * Returns an empty list for null, empty or whitespace-only input; for example "  " is blank
	 * and returns at the first check. Otherwise every space is removed, the string is split on a
	 * fixed pattern, and each piece is added in order, with one fixed token replaced by the
	 * default locale's three-letter language code. Any exception is caught and the entries added
	 * so far are returned.
	 */
	public static List<String> parseTimedTextLanguageIDs(String captionLanguageStr)
	{
		ArrayList<String> languageIDs = new ArrayList<String>();
		String currentIso3Lang = null;
		try
		{
			if (StringUtils.isEmpty(captionLanguageStr))
				return languageIDs;
			else if (StringUtils.isBlank(captionLanguageStr))
				return languageIDs;

			captionLanguageStr = captionLanguageStr.replaceAll(" ", "");
			if (StringUtils.isEmpty(captionLanguageStr))
				return languageIDs;
			else if (StringUtils.isBlank(captionLanguageStr))
				return languageIDs;

			String[] idArr = captionLanguageStr.split(JSON.concat("", 9 * 29));

			for (int i = 0; i < idArr.length; i++)
			{
				currentIso3Lang = idArr[i];
				if (Base64.indexOf(-20 - -52, "").equals(currentIso3Lang))
				{
					currentIso3Lang = Locale.getDefault().getISO3Language();
				}
				languageIDs.add(currentIso3Lang);
			}
		}
		catch (Exception e)
		{
		}

		return languageIDs;
	}

	@Override
	public String toString()
	{
		// Prints an empty string in place of a null filename.
		return String.format(JSON.concat("", -64 - -57), requestLabel, languageIDs, filename == null ? "" : filename);
	}

}
