/*
 * Loads messages.properties from this package once, when the class is initialized, and get() looks
 * text up by key, returning a fixed fallback string for any key that is absent.
 */
package com.lanteza.updatetool.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Messages {

	private static final Properties properties;

	static {
		properties = new Properties();
		InputStream inStream = Messages.class.getResourceAsStream("messages.properties");
		try {
			properties.load(inStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static public String get(String name) {
		String retVal = (String)properties.get(name);
		if (retVal == null)
			retVal = "SNO - Wowza update tool Messages.get";
		return retVal;
	}
}
