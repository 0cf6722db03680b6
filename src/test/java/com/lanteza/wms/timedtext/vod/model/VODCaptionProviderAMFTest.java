/*
 * For each of five VOD caption providers (MP4/3GPP, SCC, SRT, TTML and WebVTT), the test puts an
 * English rendition straight into the provider's converted-AMF map. It then asks getTimedTextAMF
 * for French captions over 0 to 10000. The result must be empty rather than the English captions
 * or an error.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class VODCaptionProviderAMFTest
{
	// the AMF cache holds an English rendition; French captions are asked for
	private static void absentLanguageGivesNoCaptions(ITimedTextProviderAMF provider, Map<String, TimedTextLanguageRenditionAMF> convertedAMF)
	{
		// The map is filled directly, so no caption file is read.
		convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(provider.getTimedTextAMF("fra", 0, 10000).isEmpty());
	}

	@Test
	public void mp4AbsentLanguageGivesNoCaptions()
	{
		VODCaptionProviderMP4_3GPP provider = new VODCaptionProviderMP4_3GPP();
		absentLanguageGivesNoCaptions(provider, provider.convertedAMF);
	}

	@Test
	public void sccAbsentLanguageGivesNoCaptions()
	{
		VODCaptionProviderSCC provider = new VODCaptionProviderSCC();
		absentLanguageGivesNoCaptions(provider, provider.convertedAMF);
	}

	@Test
	public void srtAbsentLanguageGivesNoCaptions()
	{
		VODCaptionProviderSRT provider = new VODCaptionProviderSRT();
		absentLanguageGivesNoCaptions(provider, provider.convertedAMF);
	}

	@Test
	public void ttmlAbsentLanguageGivesNoCaptions()
	{
		VODCaptionProviderTTML provider = new VODCaptionProviderTTML();
		absentLanguageGivesNoCaptions(provider, provider.convertedAMF);
	}

	@Test
	public void webVTTAbsentLanguageGivesNoCaptions()
	{
		VODCaptionProviderWebVTT provider = new VODCaptionProviderWebVTT();
		absentLanguageGivesNoCaptions(provider, provider.convertedAMF);
	}
}
