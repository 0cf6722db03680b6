package com.lanteza.wms.stats.database.file;

/**
 * Header of an atom in a stats database file: its four character id, its size and the file position after the header.
 */
public class StatsFileDatabaseAtomHeader
{
	/**
	 * A four character id, as the class comment states.
	 */
	public String atomId = null;
	public int size = 0;
	/**
	 * Position just past the header, where the atom's own content starts.
	 */
	public long filePointer = 0;

	public StatsFileDatabaseAtomHeader()
	{
	}
}
