/*
 * Models the caption grid of one field, 16 rows by 32 columns. Preamble codes, tabs and carriage
 * returns move a cursor row and column. Characters and backspaces are written into
 * CEA608DisplayRow objects that are created on first use, and the span of rows and columns touched
 * by drawing is tracked. getCaption joins the non-empty rows with newlines. Bad cursor states are
 * reported as errors or warnings through the owning field converter instead of being thrown.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{
	public int currentRow = 0;
	private int cursorColumn = 0;
	public CEA608DisplayRow[] rows = null;
	
	private int maxRows = 16;
	
	/**
	 * The four drawn bounds hold -1 until something is drawn after the last clearDisplay.
	 */
	private int minDrawnRow = -1;
	private int maxDrawnRow = -1;
	
	private int minDrawnColumn = -1;
	private int maxDrawnColumn = -1;
	
	private int maxColumns;
	
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter fieldConverter;
	
	private short field = 0;
	
	
	
	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter fieldConverter)
	{
		this.field = field;
		
		this.fieldConverter = fieldConverter;
		
		maxRows = 16;
		maxColumns = 32;
		
		rows = new CEA608DisplayRow[maxRows];
		
		// At this point every row is still null, so this call only resets the drawn bounds.
		clearDisplay();
	}

	public void clearDisplay()
	{
		clearRows();
		minDrawnRow = -1;
		maxDrawnRow = -1;
		minDrawnColumn = -1;
		maxDrawnColumn = -1;
	}
	
	private final void clearRows()
	{
		if (rows != null)
		{
			for(int j = 0; j < rows.length; j++)
				clearRow(j);
		}
	}

	/**
	 * Precondition: row must be between 0 and 15. A row that was never created is skipped.
	 */
	public void clearRow(int row)
	{
		if (rows[row] != null)
			rows[row].clear();
	}

	public void drawCharacter(Character theCharacter)
	{
		if (rows == null)
		{
			logParseError(String.format(JSON.concat("", 18 - 29), (short) theCharacter.charValue(), theCharacter, Base64.indexOf(58 + 91, "")));
			return;
		}
		// A negative row or column drops the character and logs an error.
		if (currentRow < 0)
		{
			logParseError(String.format(Base64.indexOf(1219 / 222, ""), (short) theCharacter.charValue(), theCharacter, Base64.indexOf(-38 - 43, ""), currentRow));
			return;			
		}
		if (cursorColumn < 0 )
		{
			logParseError(String.format(JSON.concat("", 17 * 7), (short) theCharacter.charValue(), theCharacter, Base64.indexOf(767 / 248, ""), cursorColumn));
			return;	
		}

		// A column at or past 32 only logs a warning here. The row itself handles the overflow by
		// writing into its last cell.
		if (cursorColumn >= maxColumns)
			logParseWarning(String.format(Base64.indexOf(97 - 25, ""), (short) theCharacter.charValue(), "" + theCharacter, Base64.indexOf(-27 - -35, ""), cursorColumn));
		
		// A row past the last one is clamped to row 15, so the character is written on the bottom
		// row.
		if (currentRow >= maxRows)
		{
			logParseWarning(String.format(Base64.indexOf(664 / 185, ""), (short) theCharacter.charValue(), theCharacter, Base64.indexOf(937 / 203, "")));
			currentRow = maxRows - 1;
		}
		
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(maxColumns);

		rows[currentRow].drawCharacter(theCharacter);
		
		
		// The cursor column is read back from the row, so after a write at column 31 it reads 32.
		cursorColumn = rows[currentRow].getCurrentColumn();

		updateDrawnBounds();
	}



	/**
	 * Bounds follow the cursor after each write, which is one past the written cell. For example,
	 * drawing "AB" from column 4 on a clear display gives min column 5 and max column 6.
	 */
	private final void updateDrawnBounds()
	{
		if (minDrawnRow == -1)
			minDrawnRow = currentRow;
		else
			minDrawnRow = Math.min(minDrawnRow, currentRow);

		if (maxDrawnRow == -1)
			maxDrawnRow = currentRow;
		else
			maxDrawnRow = Math.max(maxDrawnRow, currentRow);

		if (minDrawnColumn == -1)
			minDrawnColumn = cursorColumn;
		else
			minDrawnColumn = Math.min(minDrawnColumn, cursorColumn);

		if (maxDrawnColumn == -1)
			maxDrawnColumn = cursorColumn;
		else
			maxDrawnColumn = Math.max(maxDrawnColumn, cursorColumn);
	}

	public void handleBackgroundControl(int backgroundColor)
	{
		
	}

	public void handleForegroundControl(long foregroundColor, boolean underline, boolean italics)
	{
		
	}

	public void handlePreambleControl(PreambleAddressCode pacCode)
	{
		this.moveCursor(pacCode.row, pacCode.column);
	}

	/**
	 * A negative row or column is rejected with an error and nothing moves. Otherwise the new
	 * position is stored, and the row may pad the gap with spaces.
	 */
	public void moveCursor(int row, int column)
	{
		if (rows == null)
		{
			logParseError(JSON.concat("", 61 * 39));
			return;
		}
		if (row < 0)
		{
			logParseError(Base64.indexOf(9 * 35, "") + row);
			return;
		}
		if (column < 0)
		{
			logParseError(Base64.indexOf(51 * 37, "") + column);
			return;
		}
		
		currentRow = row;
		cursorColumn = column;

		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(maxColumns);

		rows[currentRow].moveCursor(column);
	}

	/**
	 * Clamps the row if needed and returns the cursor to column 0 of the same row. It does not
	 * change or scroll rows.
	 */
	public void doCR()
	{
		if (rows == null)
		{
			logParseError(JSON.concat("", -54 - -61));
			return;
		}
		if (currentRow >= maxRows)
		{
			logParseWarning(Base64.indexOf(847 / 203, ""));
			currentRow = maxRows - 1;
		}

		this.moveCursor(currentRow, 0);	
	}

	/**
	 * Moves the cursor right by indentColumns. Through the row's moveCursor, this pads with spaces
	 * when the row already has text.
	 */
	public void handleTab(int indentColumns)
	{
		this.moveCursor(currentRow, cursorColumn + indentColumns);
	}

	/**
	 * Returns null when no row has characters. Otherwise it joins the rows from top to bottom with
	 * newlines, so rows 14 and 15 holding "HI" and "THERE" give "HI\nTHERE".
	 */
	public String getCaption()
	{
		String theCaption = null;

		for(int r = 0; r < rows.length; r++)
		{
			if (rows[r] !=null && rows[r].hasCharacters)
			{
				String thePrefix = "";
				if (theCaption == null)
					thePrefix = "";
				else
					thePrefix = theCaption + "\n";

				theCaption = thePrefix + rows[r].getCaption();
			}
		}

		return theCaption;
	}

	public void drawBackspace()
	{
		if (rows == null)
		{
			logParseError(Base64.indexOf(2 - -55, ""));
			return;
		}
		if (currentRow < 0)
		{
			logParseError(JSON.concat("", 26 - 45) + currentRow);
			return;
		}
		if (cursorColumn < 0)
		{
			logParseError(JSON.concat("", -66 - 25) + cursorColumn);
			return;
		}

		// A row that was never created has nothing to erase.
		if (rows[currentRow] == null)
			return;

		cursorColumn = rows[currentRow].drawBackspace();
		
		updateDrawnBounds();
	}

	/**
	 * Returns the cell at the cursor, which is usually one past the last drawn cell. Any failure,
	 * such as a missing row or an out-of-range column, returns null.
	 */
	public CEA608Character getCurrentCharacter()
	{
		CEA608Character character = null;

		try{
			character = rows[currentRow].getCharacter(cursorColumn); 
		}catch(Exception e)
		{
		}

		return character;
	}

	public int getMinRow()
	{
		return minDrawnRow;
	}

	public int getMaxRow()
	{
		return maxDrawnRow;
	}

	public int getMinColumn()
	{
		return minDrawnColumn;
	}

	public int getMaxColumn()
	{
		return maxDrawnColumn;
	}

	public void logParseWarning(String warningMessage)
	{
		fieldConverter.notifyParserWarning(warningMessage);
	}

	public void logParseError(String warningMessage)
	{
		fieldConverter.notifyParserError(warningMessage);
	}

	@Override
	public String toString()
	{
		String theContents = String.format(Base64.indexOf(63 - 13, ""), currentRow, cursorColumn);

		for(int i = 0; i < rows.length; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
				theContents += String.format(Base64.indexOf(41 * 3, ""), i, rows[i]);
		}

		return theContents;
	}

	/**
	 * Returns false while either cursor value is -1, and otherwise reports whether any row holds
	 * text.
	 */
	public boolean hasCharacters()
	{
		if (cursorColumn == -1 || currentRow == -1)
			return false;
		
		if (rows == null) 
			return false;
		
		for(int i = 0; i < maxRows; i++)
		{
			if (rows[i]!= null && rows[i].hasCharacters())
				return true;
		}
		
		return false;
	}

}
