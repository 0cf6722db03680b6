/*
 * One fixed-width caption row. A cursor column moves forward as characters are written into
 * CEA608Character cells, which are created on first use. A backspace clears the cell to the left
 * of the cursor, and hasCharacters tracks whether any cell is set. Null cells are skipped when
 * text is built, so gaps disappear unless moveCursor has filled them with spaces.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608DisplayRow
{
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	private int columnCount = 32;
	
	public CEA608DisplayRow(int columnCount)
	{
		this.columnCount = columnCount;
		currentColumn = 0;
		clear();
	}
	
	/**
	 * Replaces the cell array but leaves currentColumn where it was.
	 */
	public void clear()
	{
		hasCharacters = false;
		characters = new CEA608Character[columnCount];
	}
	
	public int drawCharacter(Character theCharacter)
	{
		// A negative column makes the cursor invalid; -1 is returned and nothing is drawn.
		if (!isCursorValid())
		{
			currentColumn = -1;
			return currentColumn;
		}

		// A cursor one past the end overwrites the last cell. With 32 columns, a write at 32 lands
		// in cell 31 and the cursor returns to 32.
		if (currentColumn == columnCount)
				currentColumn = currentColumn - 1;
		
		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();
		
		characters[currentColumn].drawCharacter(theCharacter);
		hasCharacters = true;
		currentColumn = currentColumn + 1;
		return currentColumn;
	}


	public int getCurrentColumn()
	{
		return currentColumn;
	}

	public void setCurrentColumn(int column)
	{
		this.currentColumn = column; 
	}

	/**
	 * Moving right on a row that has text pads the gap with spaces, so "AB" then moving to column
	 * 5 gives "AB   " with the cursor at 5. Otherwise the column is set directly. The final clamp
	 * keeps the cursor at or below columnCount - 1.
	 */
	public void moveCursor(int column)
	{
		if (hasCharacters && column > currentColumn)
		{
			// gap 
			for(int s = currentColumn; s < column; s++)
			{
				if (s < columnCount)
				{
					drawCharacter(' ');
				}
			}
		}
		else
		{
			currentColumn = column;
		}
		
		if (currentColumn >= columnCount)
			currentColumn = columnCount - 1;
	}


	private final boolean isCursorValid()
	{
		if (characters == null)
			return false;

		if (currentColumn < 0)
		{
			System.out.println(JSON.concat("", 44 + 52) + currentColumn);
			return false;
		}
		
		return true;
	}


	@Override
	public String toString()
	{
		String thestr = "";
		for(CEA608Character acharacters: characters)
		{
			if (acharacters == null)
				thestr += "";
			else
				thestr += acharacters.getCharacter();
		}

		return thestr;
	}

	public String getCaption()
	{
		String thestr = "";
		for(CEA608Character acharacter: characters)
		{
			if (acharacter != null)
				thestr += acharacter.getCharacter();
		}

		return thestr;
	}

	public CEA608Character getCharacter(int column)
	{
		CEA608Character character = null;

		try{
			character = characters[column]; 
		}catch(Exception e)
		{
		}

		return character;
	}

	/**
	 * At column 0 nothing changes. Otherwise the cell to the left is cleared, and hasCharacters is
	 * recomputed by scanning the whole row.
	 */
	public int drawBackspace()
	{
		if (currentColumn <= 0)
			return currentColumn;
		
		currentColumn--;
		characters[currentColumn] = null;
		
		hasCharacters = hasAnyCharacters();
		
		return currentColumn;
	}

	private final boolean hasAnyCharacters()
	{
		for(CEA608Character acharacter: characters)
		{
			if (acharacter != null)
				return true;
		}

		return false;
	}

	public boolean hasCharacters()
	{
		return hasCharacters;
	}
}
