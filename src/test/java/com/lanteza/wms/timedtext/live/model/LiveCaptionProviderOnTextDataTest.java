/*
 * An AMF data packet named onTextData whose second item is a string, not an object, must be
 * skipped: no language is added to the provider's representation.
 */
package com.lanteza.wms.timedtext.live.model;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class LiveCaptionProviderOnTextDataTest
{
	@Test
	public void textDataPacketWhoseSecondItemIsNotAnObjectIsSkipped()
	{
		LiveCaptionProviderOnTextData provider = new LiveCaptionProviderOnTextData();
		// The field is set directly so the provider matches this function name.
		provider.amfIDString = "onTextData";

		AMFDataList list = new AMFDataList();
		list.add("onTextData");
		list.add("hello");
		provider.onIngestDataPacket(new AMFPacket(18, 0, list.serialize()));

		assertTrue(provider.getTimedTextRepresentation().getLanguageKeys().isEmpty());
	}
}
