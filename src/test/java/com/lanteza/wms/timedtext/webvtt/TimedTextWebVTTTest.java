/*
 * Serializes a WebVTT caption whose text has accented letters and non-ASCII punctuation, then
 * deserializes it. Start, end and text must come back unchanged.
 */
package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextWebVTTTest
{
	@Test
	public void accentedCaptionSurvivesSerializing()
	{
		TimedTextWebVTT copy = TimedTextWebVTT.deserialize(new TimedTextWebVTT(1000L, 2500L, "Déjà vu – ¿qué?").serialize());
		assertEquals(1000L, copy.getStartTime());
		assertEquals(2500L, copy.getEndTime());
		assertEquals("Déjà vu – ¿qué?", copy.getText());
	}
}
