package com.lanteza.wms.timedtext.model;

import java.util.List;

/**
 * One ISO 639 language: primary three-letter code (639-2), other three-letter codes for the
 * same language, two-letter code (639-1) and display name.
 */
public class ISO639LanguageMapping
{
	public String threeLetter = null;

	/**
	 * Other three-letter codes for the same language. The constructor stores whatever list it is
	 * given, so this may be null.
	 */
	public List<String> threeLetterAlternatives = null;

	public String twoLetter = null;

	public String name = null;

	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.twoLetter = twoLetter;
		this.name = name;
	}
}
