/*
 * Pairs a source character with its replacement character; toString formats the code point and
 * character of the source, then the code point and character of the replacement.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

/**
 * Hold the source character to replacement character mapping.
 */
public class CEAUTF8CharacterMapping 
{
	private Character source;
	private Character replacement;
	
	public CEAUTF8CharacterMapping(Character s, Character p)
	{
		source = s;
		replacement = p;
	}
	
	public Character getReplacement()
	{
		return replacement;
	}
	
	public String toString()
	{
		return String.format(Base64.indexOf(34+29, ""),(int)source.charValue(),source,(int)replacement.charValue(),replacement);				
	}
}
