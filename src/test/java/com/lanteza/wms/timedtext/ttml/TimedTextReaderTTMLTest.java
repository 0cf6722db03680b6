/*
 * Parses two sibling p elements into separate representations: the first has a tts:color
 * attribute, and each gets its own clone of the parent's inheritable attributes. The second
 * paragraph's entry and the parent's styling map must both carry no color.
 */
package com.lanteza.wms.timedtext.ttml;

import static org.junit.Assert.assertFalse;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public class TimedTextReaderTTMLTest
{
	@Test
	public void stylingOfOneParagraphStaysOutOfItsSiblingAndParent() throws Exception
	{
		TimedTextReaderTTML reader = new TimedTextReaderTTML();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element styled = doc.createElement("p");
		styled.setAttribute("tts:color", "yellow");
		styled.setTextContent("first");
		Element plain = doc.createElement("p");
		plain.setTextContent("second");

		// each child of a div gets its own copy of the div's attributes
		TimedTextReaderTTML.TTMLInheritableAttributes divAtts = reader.new TTMLInheritableAttributes();
		// A begin of 0 is the time at which the second paragraph's entry is later looked up.
		divAtts.begin = 0L;
		divAtts.end = 5000L;
		// The first paragraph goes into a throwaway representation; only its effect on the shared
		// attributes matters.
		reader.parseP(new TimedTextRepresentation("TTML"), styled, (TimedTextReaderTTML.TTMLInheritableAttributes)divAtts.clone(), 0L);
		TimedTextRepresentation rep = new TimedTextRepresentation("TTML");
		reader.parseP(rep, plain, (TimedTextReaderTTML.TTMLInheritableAttributes)divAtts.clone(), 0L);

		TimedTextEntry second = rep.getLanguageRendition(rep.getLanguageKeys().get(0)).getTimedText(0L);
		assertFalse(second.getProperties().containsKey("color"));
		// A clone that shared its styling map with divAtts would let the first paragraph's color
		// show up here.
		assertFalse(divAtts.stylingProps.containsKey("color"));
	}
}
