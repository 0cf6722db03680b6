package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WMSStringCollectionConverterTest
{
	@XStreamAlias("Config")
	public static class Config
	{
		@XStreamAlias("SaveFieldList")
		@XStreamConverter(WMSStringCollectionConverter.class)
		public List<String> saveFieldList = new ArrayList<String>();
	}

	private static XStream xstream()
	{
		XStream xstream = new XStream(new DomDriver());
		xstream.processAnnotations(Config.class);
		xstream.allowTypes(new Class[] { Config.class });
		return xstream;
	}

	@Test
	public void listIsWrittenAsOneCommaSeparatedTextAndReadBack()
	{
		Config config = new Config();
		config.saveFieldList.addAll(Arrays.asList("name", "port"));
		String xml = xstream().toXML(config);
		assertTrue(xml, xml.contains("<SaveFieldList>name,port</SaveFieldList>"));
		Config read = (Config) xstream().fromXML(xml);
		assertEquals(Arrays.asList("name", "port"), read.saveFieldList);
	}

	@Test
	public void readingTrimsEntriesAndEmptyTextGivesEmptyList()
	{
		Config read = (Config) xstream().fromXML("<Config><SaveFieldList> name , port </SaveFieldList></Config>");
		assertEquals(Arrays.asList("name", "port"), read.saveFieldList);
		read = (Config) xstream().fromXML("<Config><SaveFieldList></SaveFieldList></Config>");
		assertTrue(read.saveFieldList.isEmpty());
	}
}
