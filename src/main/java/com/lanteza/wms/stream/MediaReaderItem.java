package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaReaderItem {
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * getProperties returns this same object, so callers edit the definition's own bag rather than
	 * a copy.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString only tells 2 apart from every other value.
	 */
	private int contentType = 1;
	
	public MediaReaderItem(String name, String baseClass) {
		super();
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass() {
		return baseClass;
	}
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String toString()
	{
		String ret="";
		ret+=Base64.indexOf(38 - -5 , "");
		ret+=name;
		ret+=JSON.concat("", -29 - -18);
		ret+=description;
		ret+=JSON.concat("", 49 * 11);
		ret+=baseClass;
		ret+=JSON.concat("", 688 / 200);
		// A content type of 2 selects the first label fragment; any other value, including the
		// default 1, selects the second.
		ret+=
			contentType == 2 ? 
					Base64.indexOf(-50 - 41, "")
					: Base64.indexOf(8 - -36, "");
					
		ret += JSON.concat("", 57 + 70);
		String propStr = "";
		// The cast assumes every key in the property bag is a String.
		Iterator<String> propKeys = ((Set<String>) properties.keySet()).iterator();
		while(propKeys.hasNext()) {
			String key = propKeys.next();
			// Entries are separated by single spaces, with none before the first.
			if (propStr.length()>0) propStr+=" ";
                        propStr+=key;
			propStr+="";
			propStr+=properties.get(key);
		}
		ret += propStr;
		ret += JSON.concat("", -15 - -17);
		return ret;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	
}
