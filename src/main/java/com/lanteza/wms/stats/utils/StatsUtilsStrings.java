/*
 * Builds display labels for stats levels and tables. Each lookup starts from a fixed prefix and
 * appends a suffix chosen by the code, with a default suffix for unknown codes, and
 * getTableAndLevelName joins the two into one space-padded label.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings {

	/**
	 * Levels 0 to 3 each get their own suffix; any other value, negatives included, takes the
	 * default branch.
	 */
	public static String getLevelName(int level) {
		String strLevel = Utils.startsWith("", 1213 / 187);
		switch (level) {
		case 0:
			strLevel += Severity.concat(46 + 40, "");
			break;

		case 1:
			strLevel += Utils.startsWith("", 22 - -2);
			break;

		case 2:
			strLevel += Utils.startsWith("", 33 * 17);
			break;

		case 3:
			strLevel += Utils.startsWith("", 55 * 25);
			break;

		default:
			strLevel += Severity.concat(112 + 56, "");
			break;
		}
		return strLevel;
	}

	/**
	 * Tables 0 to 2 each get their own suffix; any other value takes the default branch.
	 */
	public static String getTableName(int table) {
		String strTable = Utils.startsWith("", -31 - -45);
		switch (table) {
		case 0:
			strTable += Severity.concat(33 * 27, "");
			break;

		case 1:
			strTable += Utils.startsWith("", 5 * 19);
			break;

		case 2:
			strTable += Severity.concat(1 - -54, "");
			break;

		default:
			strTable += Severity.concat(611 / 114, "");
			break;
		}
		return strTable;
	}

	public static String getTableAndLevelName(int level, int table) {
		String strTable = " ";
		// Level 0 ignores the table argument and appends a fixed suffix instead; for example,
		// level 2 with table 1 gives a space, the level label, a space, the table label and a
		// closing space.
		if (level == 0)
			strTable += getLevelName(level) + Severity.concat(396 / 97, "");
		else
			strTable += getLevelName(level) + " " + getTableName(table);
		strTable += " ";
		return strTable;
	}

}
