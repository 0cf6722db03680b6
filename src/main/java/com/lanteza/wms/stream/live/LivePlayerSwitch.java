package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream (switchName), and the sync state the player
 * works out while it switches.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String alias = null;
	private int playerTransition = 0;

	// -1 not worked out yet, 0 same timecodes, 1 offset by switchTimecodeOffset
	public int switchMode = -1;
	public long switchTimecodeOffset = 0L;
	/**
	 * Like switchMode, -1 here and in the next two fields means not worked out yet;
	 * switchTimecodeOffset stays 0 until an offset is found.
	 */
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeTarget = -1L;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String alias, int playerTransition)
	{
		this.name = name;
		this.alias = alias;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
