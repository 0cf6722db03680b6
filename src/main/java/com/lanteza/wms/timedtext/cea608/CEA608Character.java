package com.lanteza.wms.timedtext.cea608;

/**
 * One character cell of a CEA-608 display row.
 */
public class CEA608Character
{
	private Character character = null;

	/**
	 * Replaces the character in this cell; passing null leaves the cell empty.
	 */
	public void drawCharacter(Character character)
	{
		this.character = character;
	}

	public Character getCharacter()
	{
		return character;
	}
}
