package com.lanteza.wms.rest.swagger.utils;

import java.util.ArrayList;
import java.util.List;

public class PathUtils
{
	/**
	 * Names of the template variables of a REST path, in order: "/v2/servers/{serverName}/vhosts/{vhostName}"
	 * gives [serverName, vhostName].
	 */
	public static List<String> getVarsFromPath(String path)
	{
		List<String> vars = new ArrayList<String>();
		if (path == null)
			return vars;

		int pos = 0;
		while (true)
		{
			int start = path.indexOf('{', pos);
			if (start < 0)
				break;
			// An unclosed '{' ends the scan, and no names after it are returned.
			int end = path.indexOf('}', start + 1);
			if (end < 0)
				break;
			String name = path.substring(start + 1, end).trim();
			// Names are trimmed, so empty or blank braces like "{ }" add nothing.
			if (name.length() > 0)
				vars.add(name);
			pos = end + 1;
		}
		return vars;
	}
}
