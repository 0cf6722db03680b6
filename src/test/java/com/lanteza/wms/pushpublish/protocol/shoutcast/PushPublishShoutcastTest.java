/*
 * Checks two helpers of the Shoutcast connectors: expanding a query string into decoded key/value
 * pairs, and the placeholder pattern for title fields. It also checks the percent-encoding of a
 * Shoutcast 1 title.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.regex.Matcher;

import org.junit.Test;

public class PushPublishShoutcastTest
{
	@Test
	public void metadataQueryStringsAndTitleFields()
	{
		PushPublishShoutcastConnectorShoutcast1 connector = new PushPublishShoutcastConnectorShoutcast1();
		// The leading question mark is dropped and each value is percent-decoded; a key with no
		// equals sign maps to the empty string.
		HashMap<String, String> values = connector.expandQueryString("?artist=A%20B&title=x%3Dy&empty");
		assertEquals("A B", values.get("artist"));
		assertEquals("x=y", values.get("title"));
		assertEquals("", values.get("empty"));

		// A match is the name inside the braces, not the braces themselves, and repeated find
		// calls walk the placeholders left to right.
		Matcher matcher = PushPublishShoutcastConnectorBase.patternFind.matcher("{artist} - {title}");
		assertEquals(true, matcher.find());
		assertEquals("artist", matcher.group());
		assertEquals(true, matcher.find());
		assertEquals("title", matcher.group());
	}

	@Test
	public void shoutcast1TitleIsUrlEncodedAsLatin1()
	{
		// the title goes into the query of the admin request line, written one byte a character
		assertEquals("a%26b%3Dc%0A%E9", new PushPublishShoutcastConnectorShoutcast1().encodeURL("a&b=c\n\u00e9"));
	}
}
