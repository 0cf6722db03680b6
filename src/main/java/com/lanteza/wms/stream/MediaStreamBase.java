package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Holds the server's product name and the licence information that the licence loader fills in.
// sinfo starts empty: nothing here makes, holds or fakes a key; readers treat a missing entry as unlicensed.
public abstract class MediaStreamBase
{
	/**
	 * Default for p. p is a mutable field that may be replaced, while this constant always keeps
	 * the base name.
	 */
	public static final String productName = "Lanteza Media Server";

	// product (edition) name shown in server headers and status
	public static String p = productName;

	// licence information by name (String, BigInteger, List or Map values), filled in by the licence loader
	public static Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}
