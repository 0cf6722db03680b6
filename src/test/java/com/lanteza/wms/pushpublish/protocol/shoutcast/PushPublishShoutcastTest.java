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
		// The leading "?" is dropped and escapes are decoded after splitting, so an encoded "="
		// stays in the value. A key without "=" maps to "".
		HashMap<String, String> values = connector.expandQueryString("?artist=A%20B&title=x%3Dy&empty");
		assertEquals("A B", values.get("artist"));
		assertEquals("x=y", values.get("title"));
		assertEquals("", values.get("empty"));

		// Each match is the name alone, without braces, and the names come back in the order they
		// appear in the template.
		Matcher matcher = PushPublishShoutcastConnectorBase.patternFind.matcher("{artist} - {title}");
		assertEquals(true, matcher.find());
		assertEquals("artist", matcher.group());
		assertEquals(true, matcher.find());
		assertEquals("title", matcher.group());
	}
}
