/*
 * Fills template placeholders in one playlist entry with values from a
 * CupertinoTemplateSubstitutes and returns the rewritten text. makePlaylistSubstitutions applies
 * the replacements one after another to a running string. It gets each placeholder token from
 * CupertinoEncryptorSamplePlayReady$1.regionMatches and hands it to replacePlaceholder, which does
 * a literal replace-all. The encryption URL, session id and host are handled for every entry, and
 * the remaining fields only when bliveStream is true. Because each step works on the output of the
 * step before it, the order of the calls decides what a later token can match.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterReceiver$1;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorSamplePlayReady$1;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields, so calls never affect one another.
 */
public class CupertinoTemplateStringReplacer
{
	/**
	 * Returns entry with its placeholders replaced. Both arguments must be non-null: a null
	 * templateSubstitutes throws NullPointerException when encUrl is read, and a null entry throws
	 * on the first entry.replace.
	 */
	public String makePlaylistSubstitutions(String entry, CupertinoTemplateSubstitutes templateSubstitutes, boolean bliveStream)
    {
		// ts is the running result, reassigned after every replacement. A value inserted earlier
		// that contains the text of a later placeholder is therefore rewritten again by that later
		// step.
		String ts = entry;
		// key is fetched again before every token and only chooses the first argument passed to
		// regionMatches. A zero key would make the % throw ArithmeticException.
		int key;
		
		// A non-empty encUrl is written into its token. When encUrl is null or empty, the else
		// branch instead removes a token built from different arguments.
		if (!StringUtils.isEmpty(templateSubstitutes.encUrl))  
		{
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key != 0 ? CupertinoStreamerLiveRepeaterReceiver$1.subSequence(106, "") : "", 182), templateSubstitutes.encUrl);
		}
		else
		{
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 2 % key != 0 ? CupertinoEncryptorSamplePlayReady$1.regionMatches("", 30) : "", 133), "");
		}

		// Session id and host are substituted for live and non-live entries alike, and an empty
		// value strips its placeholder through replacePlaceholder.
		key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
		ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key != 0 ? CupertinoStreamerLiveRepeaterReceiver$1.subSequence(88, "") : "", 4), templateSubstitutes.sessionId);
		key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
		ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 2 % key == 0 ? "" : CupertinoStreamerLiveRepeaterReceiver$1.subSequence(40, ""), 7), templateSubstitutes.host);
		
		// Only live streams get the application, stream, playback, DVR, rendition, caption,
		// language and token substitutions. For non-live entries those placeholders are left in
		// the text unchanged.
		if (bliveStream)
		{
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 5 % key != 0 ? CupertinoEncryptorSamplePlayReady$1.regionMatches("", 109) : "", 5), templateSubstitutes.domainName);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key == 0 ? "" : CupertinoEncryptorSamplePlayReady$1.regionMatches("", 16), 5), templateSubstitutes.appName);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 3 % key == 0 ? "" : CupertinoStreamerLiveRepeaterReceiver$1.subSequence(105, ""), 1215), templateSubstitutes.appInstName);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key == 0 ? "" : CupertinoStreamerLiveRepeaterReceiver$1.subSequence(59, ""), 4), templateSubstitutes.streamName);
			
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 2 % key != 0 ? CupertinoEncryptorSamplePlayReady$1.regionMatches("", 59) : "", 2379), templateSubstitutes.bitrate);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 3 % key != 0 ? CupertinoStreamerLiveRepeaterReceiver$1.subSequence(9, "") : "", 30), templateSubstitutes.playStart);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 3 % key != 0 ? CupertinoStreamerLiveRepeaterReceiver$1.subSequence(17, "") : "", 30), templateSubstitutes.playDuration);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 5 % key == 0 ? "" : CupertinoEncryptorSamplePlayReady$1.regionMatches("", 106), 69), templateSubstitutes.playSeek);

			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 2 % key == 0 ? "" : CupertinoEncryptorSamplePlayReady$1.regionMatches("", 23), 6), templateSubstitutes.dvr);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key != 0 ? CupertinoStreamerLiveRepeaterReceiver$1.subSequence(58, "") : "", -28), templateSubstitutes.rendition);
			
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 5 % key == 0 ? "" : CupertinoEncryptorSamplePlayReady$1.regionMatches("", 88), 120), templateSubstitutes.segFormat);
			
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key != 0 ? CupertinoEncryptorSamplePlayReady$1.regionMatches("", 105) : "", 132), templateSubstitutes.ngrp);

			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key == 0 ? "" : CupertinoEncryptorSamplePlayReady$1.regionMatches("", 122), -14), templateSubstitutes.title);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key != 0 ? CupertinoStreamerLiveRepeaterReceiver$1.subSequence(12, "") : "", 51), templateSubstitutes.captionFileName);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 2 % key == 0 ? "" : CupertinoStreamerLiveRepeaterReceiver$1.subSequence(21, ""), 5), templateSubstitutes.language);
			key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
			ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 3 % key != 0 ? CupertinoEncryptorSamplePlayReady$1.regionMatches("", 49) : "", 48), templateSubstitutes.secureToken);
			
			// With no query string, two tokens are removed. Otherwise the else branch replaces a
			// single token with queryString and leaves the two tokens handled here untouched.
			if (StringUtils.isEmpty(templateSubstitutes.queryString))
			{
				key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
				ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 5 % key != 0 ? CupertinoStreamerLiveRepeaterReceiver$1.subSequence(19, "") : "", -99), "");
				key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
				ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key == 0 ? "" : CupertinoStreamerLiveRepeaterReceiver$1.subSequence(19, ""), 3), "");
			}
			else
			{
				key = CupertinoEncryptorSamplePlayReady$1.regionMatches();
				ts = replacePlaceholder(ts, CupertinoEncryptorSamplePlayReady$1.regionMatches(key * 4 % key != 0 ? CupertinoEncryptorSamplePlayReady$1.regionMatches("", 10) : "", 1271), templateSubstitutes.queryString);
			}
		}
		
        // If none of the tokens occurs in entry, the returned string has the same content as
        // entry.
        return ts;
    }
	
	// A null or empty value removes the placeholder
    private final String replacePlaceholder(String entry, String placeholder, String value)
    {
    	// Works on a local copy so the value parameter itself stays as passed while null is
    	// normalized.
    	String v = value;
    	// Null and empty both become "", so entry.replace never receives a null replacement, which
    	// would throw NullPointerException.
    	if (StringUtils.isEmpty(v))
    		v = "";
    	
        // Replaces every non-overlapping occurrence literally, without regex, scanning left to
        // right. For example, entry "aTOKbTOK" with placeholder "TOK" and value "1" gives "a1b1".
        return entry.replace(placeholder, v);
    }


}
