/*
 * Exposes fixed build metadata (date, build number, commit date, project name, version and commit
 * hash) through static getters; nothing in the class changes these values.
 */
package com.lanteza.updatetool.installer;

import java.util.Date;

public class ReleaseInfo {

	/**
	 * getBuildDate returns this shared Date instance itself, so a caller that modifies it changes
	 * what later callers see.
	 */
	private static Date buildDate = new Date(1457132106595L);

	public static final Date getBuildDate() {
		return buildDate;
	}

	private static final int buildNumber = 18000;

	public static final int getBuildNumber() {
		return buildNumber;
	}

	private static String buildCommitDate = "Fri Mar 4 14:52:08 2016 -0700";

	public static final String getBuildCommitDate() {
		return buildCommitDate;
	}

	private static String project = "Wowza Media Engine Updatetool";

	public static final String getProject() {
		return project;
	}

	private static String version = "4.4.1.01";

	public static final String getVersion() {
		return version;
	}

	private static String buildHash = "aeed2a0d518e88817764190f987c6354d53bbb4d";

	public static final String getBuildHash() {
		return buildHash;
	}
}
