package com.lanteza.wms.timedtext.cea608;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The character replacements (source character to the character sent instead) applied when text
 * is converted to CEA-608 captions. Loaded per virtual host.
 */
public class CEACaptionConversionContext
{
	/**
	 * A concurrent map, so entries can be added while conversions read it.
	 */
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new ConcurrentHashMap<Character, CEAUTF8CharacterMapping>();

	/**
	 * Returns the map itself, not a copy, so changes made through it apply to later conversions.
	 */
	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
