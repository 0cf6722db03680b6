/*
 * Builds display labels for a statistics level and a table from strings produced at runtime by
 * Logger$1.split and StatsFileDatabaseStorageContext$1.getChars. getLevelName and getTableName
 * each join one shared prefix to a suffix picked by a switch, and getTableAndLevelName combines
 * the two into a label padded with spaces.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.stats.database.file.StatsFileDatabaseStorageContext$1;
import com.lanteza.wms.stats.logging.Logger$1;

public class StatsUtilsStrings {
	// names are decoded at runtime
	public static String getLevelName(int level) {
		
		try {
			// This key only feeds the ternary below: an empty string is passed when key times the
			// factor divides evenly by key; a key of zero would make the remainder throw
			// ArithmeticException.
			int key = Logger$1.split();
			// The prefix is computed once and prepended in every case, so changing it changes
			// every level name.
			String prefix = Logger$1.split(key * 5 % key == 0 ?
					  "" : StatsFileDatabaseStorageContext$1.getChars(5, ""), 43 * 61);
			String levelName = "";
			
			// Levels 0 to 3 each get their own suffix; any other value, including negatives, falls
			// to default.
			switch(level) {
	            case 0: {
					int levelKey = Logger$1.split();
					levelName = prefix + Logger$1.split(levelKey * 3 % levelKey == 0 ?
							  "" : StatsFileDatabaseStorageContext$1.getChars(123, ""), 13 * 43); 
				} break;
	            case 1: {
					int levelKey = Logger$1.split();
					levelName = prefix + Logger$1.split(levelKey * 4 % levelKey == 0 ?
							  "" : StatsFileDatabaseStorageContext$1.getChars(6, ""), 6 + 109); }break;
	            case 2: {
					int levelKey = Logger$1.split();
					levelName = prefix + Logger$1.split(levelKey * 3 % levelKey == 0 ?
							  "" : StatsFileDatabaseStorageContext$1.getChars(4, ""), -10 - 55); }break;
	            case 3: {
					int levelKey = Logger$1.split();
					levelName = prefix + Logger$1.split(levelKey * 5 % levelKey == 0 ?
							  "" : StatsFileDatabaseStorageContext$1.getChars(45, ""), 20 + 26); }break;
	            default: {
					int levelKey = Logger$1.split();
					levelName = prefix + Logger$1.split(levelKey * 5 % levelKey == 0 ?
							  "" : StatsFileDatabaseStorageContext$1.getChars(56, ""), 49 + 25);
				}break;
			}
			
			return levelName;
		} catch (StatsUtilsStrings$IOException e){}
		return null;
	}

	public static String getTableName(int table) {
		
		// Same pattern as getLevelName with the helpers' roles swapped: getChars supplies the key,
		// and the number comes before the string argument.
		int key = StatsFileDatabaseStorageContext$1.getChars();
		String prefix = StatsFileDatabaseStorageContext$1.getChars(19 - 10,
				key * 3 % key != 0 ? Logger$1.split("", 46) : "");
		String tableName = "";
		
		 // Tables 0 to 2 have their own suffix and every other value uses default; there is no
		 // catch here, so exceptions from the helpers propagate.
		 switch(table) {
			case 0: {
				int tableKey = StatsFileDatabaseStorageContext$1.getChars();
				tableName = prefix + StatsFileDatabaseStorageContext$1.getChars(22 + 38,
	    	 		tableKey * 2 % tableKey == 0 ?
	    	 		""	: StatsFileDatabaseStorageContext$1.getChars(52, "")); } break;
			case 1: {
				int tableKey = StatsFileDatabaseStorageContext$1.getChars();
				tableName = prefix + StatsFileDatabaseStorageContext$1.getChars(45 * 47,
	    	 		tableKey * 5 % tableKey == 0 ?
	    	 		""	: StatsFileDatabaseStorageContext$1.getChars(4, "")); } break;
			case 2: {
				int tableKey = StatsFileDatabaseStorageContext$1.getChars();
				tableName = prefix + StatsFileDatabaseStorageContext$1.getChars(1001 / 164,
	    	 		tableKey * 3 % tableKey == 0 ?
	    	 		""	: Logger$1.split("", 25)); } break;
			default: {
				int tableKey = StatsFileDatabaseStorageContext$1.getChars();
				tableName = prefix + StatsFileDatabaseStorageContext$1.getChars(1086 / 238,
   	    	 		tableKey * 5 % tableKey == 0 ?
						  "": StatsFileDatabaseStorageContext$1.getChars(98, "")); }break;
		}
		 
		return tableName;
	}

	public static String getTableAndLevelName(int level, int table) {

		String LevelName = "";
		// Level 0 ignores the table argument: its label is the level name plus one more produced
		// piece, with no table name.
		if (level == 0) {
			String name = getLevelName(level);
			int key = Logger$1.split();
			LevelName = name + Logger$1.split(key * 4 % key == 0 ?
						  "" : StatsFileDatabaseStorageContext$1.getChars(2, ""), 661 / 173);
		}
		else
			LevelName = getLevelName(level) + " " + getTableName(table);
		
		// One space on each side lets the result be concatenated directly between other text.
		return " " + LevelName + " ";
	}
}
