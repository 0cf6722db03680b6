/*
 * Contract for an action run during an update or rollback; both methods receive the install
 * directory, current and target builds, a session string, type, stage and a logger, and return a
 * boolean.
 */
package com.lanteza.updatetool.installer;

import org.apache.log4j.Logger;

public interface IUpdateAction {
	public enum UpdateType {
		UPDATE, ROLLBACK
	};

	public enum UpdateStage {
		PRE, POST
	}

	public static final String OS_WINDOWS = "windows";
	public static final String OS_OSX = "mac";
	public static final String OS_LINUX = "linux";

	boolean update(final String installDir, int currBuild, int applyBuild, String session, UpdateType type, UpdateStage stage, Logger log);

	boolean rollback(final String installDir, int currBuild, int rollbackBuild, String session, UpdateType type, UpdateStage stage, Logger log);

}
