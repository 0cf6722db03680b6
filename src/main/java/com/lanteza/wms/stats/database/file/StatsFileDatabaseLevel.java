/*
 * Keeps one level of a fixed-capacity, time-ordered ring of rows inside a storage file, laid out
 * as atoms with 8-byte atom headers. Each level holds a header, a time table with a 4-byte time
 * per row slot, a sparse time index, and one data atom per table. readLevel walks an existing
 * level's atoms and records where each section's payload starts; every later read or write seeks
 * to an offset computed from those positions. Rows are addressed logically from the oldest and
 * mapped to physical slots through ringHead, and writeRow rewrites the header after each append.
 * Layout setters must be applied before writeLevelEmpty sizes the atoms.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	/**
	 * Supplies seconds/database-time conversion and the path shown in log messages.
	 */
	protected StatsFileDatabase database = null;
	/**
	 * Shared file cursor: every read and write below seeks first, because any earlier call may
	 * have moved the position.
	 */
	protected StatsFileDatabaseStorageContext storageContext = null;
	
	private int version = 0;
	private int flags = 0;
	protected int levelIndex = 0;
	private int rowCountMax = 0;
	private int fieldCount = 0;
	private int tableCount = 0;
	/**
	 * Each field value is encoded in this many bytes, so a row takes fieldCount * bytesPerField
	 * bytes in every data table.
	 */
	private int bytesPerField = 3;
	private int timeIncrement = 0;
	/**
	 * Physical slot of logical row 0, the oldest row; it stays 0 until the ring fills, then
	 * advances by one per write.
	 */
	private int ringHead = 0;
	/**
	 * Number of valid rows; writeRow clamps it to rowCountMax.
	 */
	private int rowCountCurrent = 0;
	/**
	 * The time index keeps one entry per this many physical slots.
	 */
	private int timeIndexFactor = 10;
	/**
	 * Database time of the newest row; writeRow only accepts strictly later times, and it becomes
	 * -1 when all rows are deleted.
	 */
	private long lastDbTime = 0;
	/**
	 * Zero bytes written after the header fields and counted in getSizeHeader.
	 */
	private int headerPadding = 40;
	
	/**
	 * Payload start positions recorded while reading the level, that is, the file position after
	 * each atom header.
	 */
	private long headerFilePointer = 0;
	private long tableTimeFilePointer = 0;
	private long tableTimeIndexFilePointer = 0;
	
	/**
	 * One payload start position per data table, indexed in the order the data atoms appear in the
	 * file.
	 */
	private long[] tableDataPointers = null;

	/**
	 * Lazily allocated working buffers; dropIndexData releases them and later calls reallocate or
	 * reload them on demand.
	 */
	private byte[] rowBuffer = null;
	private byte[] headerBuffer = null;
	private byte[] timeBuffer = null;
	private byte[] timeIndexBuffer = null;
	
	/**
	 * Nothing in this class sets it, so logDebug output stays off unless it is changed here.
	 */
	private static boolean debugEnabled = false;
	
	public StatsFileDatabaseLevel() 
	{
	}

	@Override
	public int getLevelIndex()
	{
		return levelIndex;
	}

	@Override
	public void dropIndexData()
	{
		// With timeBuffer null, readDbTime falls back to seeking the file for each time until
		// loadTimeBuffer runs again.
		headerBuffer = null;
		rowBuffer = null;
		timeBuffer = null;
		timeIndexBuffer = null;
	}

	// Returns index of the search key, if it is contained in the list;
	// otherwise, (-(insertion point) - 1). The insertion point is defined as 
	// the point at which the key would be inserted into the list: the index 
	// of the first element greater than the key, or list.size() if all
	// elements in the list are less than the specified key. Note that this 
	// guarantees that the return value will be >= 0 if and only if the key 
	// is found.
	private final int searchRow(long dbTime)
	{
		// Searches logical rows and relies on times rising strictly from oldest to newest, which
		// writeRow enforces. Example: times 10,20,30 searched for 25 go mid=1 (20<25, first=2),
		// then mid=2 (30>25, last=1), and the method returns -3.
		int first = 0;
		int last = rowCountCurrent-1;
		
		while (first <= last)
		{
			int mid = (first + last) >>> 1;	// safe way to discard sign and divide by 2
			long p = readDbTime(physicalRow(mid));
			if (p < dbTime)
				first = mid + 1;
			else if (p > dbTime)
				last = mid - 1;
			else
			{
				return mid; // key found
			}
		}
		return -(first + 1); // key not found
	}

	@Override
	public boolean findTime(long t, StatsFileDatabaseTime timeEntry)
	{
		boolean ret = false;
		timeEntry.row = -1;
		timeEntry.time = -1;
		
		// An empty level or an invalid time leaves row and time at -1 and returns false.
		if (rowCountCurrent > 0 && database.isValidSecondsTime(t))
		{
			long dbTime = database.secondsToDBTime(t);
			
			int row = -1;
			// Caching the whole time table makes the binary search below read from memory instead
			// of seeking once per probe.
			loadTimeBuffer();
			
			long lastRowDbTime = readDbTime(physicalRow(rowCountCurrent-1));
			if (dbTime == lastRowDbTime)
			{
				timeEntry.row = rowCountCurrent-1;
				timeEntry.time = database.dbTimeToSeconds(lastRowDbTime);
			}
			else if (dbTime > lastRowDbTime)
			{
				// A time after the newest row has no row at or after it, so the lookup fails.
				return ret;
			}

			// A miss becomes the insertion point, so a time between two rows resolves to the later
			// row; -3 becomes logical row 2. Because dbTime is at most the newest time here, that
			// point is always a valid row.
			row = searchRow(dbTime);
			if (row < 0)
				row = -row-1;
			
			// The reported row is logical and the time is the stored row's time, which may be
			// later than t.
			timeEntry.row = row;
			timeEntry.time = database.dbTimeToSeconds(readDbTime(physicalRow(timeEntry.row)));
			logDebug(Utils.startsWith("", 7 + 82)+t+Utils.startsWith("", -20 - -10)+levelIndex+Utils.startsWith("", 15 + 81)+timeEntry.row+Severity.concat(32 - -6, "")+timeEntry.time+" "+database.path);
			ret = true;
		}
		
		return ret;
	}

	@Override
	public boolean getFirstTime(StatsFileDatabaseTime timeEntry)
	{
		boolean ret = false;
		timeEntry.row = -1;
		timeEntry.time = -1;
		
		// Only a non-empty level reports a row; otherwise row and time stay -1 and false is
		// returned.
		if (rowCountCurrent > 0)
		{
			timeEntry.row = 0;
			timeEntry.time = database.dbTimeToSeconds(readDbTime(timeEntry.row));
			logDebug(Severity.concat(33 + 92, "")+levelIndex+Utils.startsWith("", 78 + 110)+timeEntry.row+Utils.startsWith("", -38 - -63)+timeEntry.time+" "+database.path);
			ret = true;
		}
		
		return ret;
	}

	@Override
	public long getLastWriteTime()
	{
		// After deleteRows removes every row, lastDbTime is -1 and is converted as it stands.
		long t = database.dbTimeToSeconds(lastDbTime);
		logDebug(Severity.concat(94 + 32, "")+levelIndex+Utils.startsWith("", -24 - 25)+t+" "+database.path);
		return t;
	}
	
	@Override
	public boolean deleteRowsAll()
	{
		return deleteRows(0);
	}

	@Override
	public boolean deleteRows(int row)
	{
		boolean ret = false;
		
		// Truncates to the first `row` logical rows; a row at or past the current count changes
		// nothing. Example: 5 rows and deleteRows(2) keep logical rows 0 and 1, and lastDbTime
		// becomes row 1's time.
		if (rowCountCurrent > 0 && row < rowCountCurrent)
		{
			// Only the count and lastDbTime change; ringHead and the row bytes stay, and later
			// writes overwrite the dropped slots.
			rowCountCurrent = row;
			if (rowCountCurrent <= 0)
				lastDbTime = -1;
			else
				lastDbTime = readDbTime(physicalRow(rowCountCurrent-1));
			
			// write out header change
			storageContext.seek(getHeaderPointer());
			// writeHeaderData writes at the current position, hence the seek back to the header
			// payload first.
			writeHeaderData();
			logDebug(Severity.concat(1385 / 233, "")+row+Utils.startsWith("", 6 - 56)+levelIndex+" "+database.path);
			ret = true;
		}

		return ret;
	}
	
	@Override
	public boolean getLastTime(StatsFileDatabaseTime timeEntry)
	{
		boolean ret = false;
		timeEntry.row = -1;
		timeEntry.time = -1;
		
		if (rowCountCurrent > 0)
		{
			// Picks the physical slot of the newest row: before the ring fills it is
			// rowCountCurrent-1; once full it is the slot before ringHead, wrapping to the last
			// slot when ringHead is 0. Example: capacity 4 and ringHead 1 give slot 0.
			if (rowCountCurrent < rowCountMax)
				timeEntry.row = rowCountCurrent-1;
			else if (ringHead == 0)
				timeEntry.row = rowCountMax-1;
			else
				timeEntry.row = ringHead-1;
	
			timeEntry.time = database.dbTimeToSeconds(readDbTime(timeEntry.row));
			logDebug(Utils.startsWith("", 9 - -30)+levelIndex+Severity.concat(59 * 33, "")+timeEntry.time+" "+database.path);
			ret = true;
		}
		
		return ret;
	}

	@Override
	public boolean getTime(int row, StatsFileDatabaseTime timeEntry)
	{
		boolean ret = false;
		timeEntry.row = -1;
		timeEntry.time = -1;
		
		if (rowCountCurrent > 0 && row < rowCountCurrent)
		{
			timeEntry.row = row;
			timeEntry.time = database.dbTimeToSeconds(readDbTime(timeEntry.row));
			logDebug(Utils.startsWith("", 93 + 97)+row+Severity.concat(106 + 84, "")+levelIndex+Severity.concat(-18 + 98, "")+timeEntry.row+Severity.concat(41 * 19, "")+timeEntry.time+" "+database.path);
			ret = true;
		}
		
		return ret;
	}

	@Override
	public int getTimes(int _startRow, int _rowCount, long[] times)
	{
		int rowCount = 0;
		
		if (_startRow < rowCountCurrent)
		{
			// A negative count, or one reaching past the newest row, is clamped to the rows left.
			// Example: 10 rows, start 7 and count 5 give 3 rows.
			if (_rowCount < 0 || (_startRow+_rowCount) >= rowCountCurrent)
				_rowCount = rowCountCurrent-_startRow;
	
			// If times cannot hold all requested rows, nothing is copied and 0 is returned.
			if (_rowCount > 0 && _rowCount <= times.length)
			{
				loadTimeBuffer();

				for(int i = 0; i < _rowCount; i++)
				{
					// Converts each logical row to its ring slot before reading its time.
					int r = physicalRow(_startRow + i);
					long dbTime = readDbTime(r);
					times[i] = database.dbTimeToSeconds(dbTime);
					if (i == 0)
						logDebug(Utils.startsWith("", -42 - -9)+_startRow+Severity.concat(19 * 5, "")+_rowCount+Utils.startsWith("", 787 / 148)+levelIndex+Utils.startsWith("", 45 * 19)+r+Utils.startsWith("", 125 - 72)+dbTime+Severity.concat(11 - -52, "")+times[i]+" "+database.path);
					rowCount++;
				}
			}
		}
		
		// Number of entries filled in times, starting at index 0.
		return rowCount;
	}

	/**
	 * Reads the 4-byte time of a physical slot from the cached table when present, where the
	 * offset is 4*r from the buffer start; otherwise from the file. Returns -1 if the file read
	 * throws.
	 */
	private final long readDbTime(int r)
	{
		long t = -1;
		if (timeBuffer != null)
			t = BufferUtils.byteArrayToLong(timeBuffer, (int)getTimeIndexOffset(r, false), 4);
		else
		{
			try
			{
				storageContext.seek(getTableTimeOffset(r));
				t = storageContext.readLong(4);
			}
			catch (Exception e)
			{
				logError(Severity.concat(1358 / 199, "")+r+Severity.concat(119 + 22, "")+levelIndex+" "+database.path, e);
			}
		}
		return t;
	}
	
	private final int physicalRow(int row)
	{
		// Rows past the current count have no slot and map to -1.
		if (row >= rowCountCurrent)
			return -1;
		
		// Example: ringHead 3 and capacity 5 put logical row 4 in slot (4+3)%5 = 2.
		return ((row + ringHead) % rowCountMax);
	}

	private final boolean loadTimeBuffer()
	{
		// Reads the whole time table, 4 bytes per slot, in one call; returns true only when it
		// allocated a new buffer on this call.
		boolean loaded = false;
		if (timeBuffer == null)
		{
			timeBuffer = new byte[4*rowCountMax];
			try
			{
				storageContext.seek(getTableTimeOffset(0));
				storageContext.read(timeBuffer);
			}
			catch (Exception e)
			{
				logError(Severity.concat(231 / 37, "")+levelIndex+" "+database.path, e);
			}
			loaded = true;
		}

		return loaded;
	}
	
	private final void clearTimeBuffer()
	{
		timeBuffer = null;
	}

	private final void clearTimeIndexBuffer()
	{
		timeIndexBuffer = null;
	}

	protected void init()
	{
		// Must run after tableCount is known; readHeader calls it once the header fields are
		// parsed.
		tableDataPointers = new long[tableCount];
	}
	
	@Override
	public int getRowStorageSize()
	{
		return fieldCount * bytesPerField;
	}

	protected void readHeader()
	{
		// Remembered so deleteRows and writeRow can seek back and rewrite the header in place.
		headerFilePointer = storageContext.getFilePointer();
		try
		{
			// Populate the internal header buffer and read from it
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			// The field order below must match writeHeaderData and getSizeHeaderFields: eleven
			// 4-byte ints followed by one 8-byte time.
			storageContext.read(headerBuffer,0,headerBuffer.length);
	
			int hbi = 0;
			version = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
	
			flags = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
	
			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
	
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
	
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
	
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
			
			bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
	
			timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
	
			ringHead = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
			
			rowCountCurrent = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;
	
			timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, hbi, 4);
			hbi += 4;

			lastDbTime = BufferUtils.byteArrayToLong(headerBuffer, hbi, 8);
			hbi += 8;

			// Reallocates the table position array to the tableCount just read.
			init();
		}
		catch(Exception e) 
		{
			logError(Severity.concat(578 / 111, "")+levelIndex+" "+database.path, e);
		}

	}

	protected void writeHeaderData()
	{
		try
		{
			// Writes at the current file position; callers seek to the header payload first. The
			// padding after the fields is not rewritten.
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];

			int hbi = 0;

			BufferUtils.intToByteArray(version, headerBuffer, hbi, 4);
			hbi += 4;

			BufferUtils.intToByteArray(flags, headerBuffer, hbi, 4);
			hbi += 4;

			BufferUtils.intToByteArray(levelIndex, headerBuffer, hbi, 4);
			hbi += 4;

			BufferUtils.intToByteArray(rowCountMax, headerBuffer, hbi, 4);
			hbi += 4;

			BufferUtils.intToByteArray(fieldCount, headerBuffer, hbi, 4);
			hbi += 4;

			BufferUtils.intToByteArray(tableCount, headerBuffer, hbi, 4);
			hbi += 4;
	
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, hbi, 4);
			hbi += 4;
	
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, hbi, 4);
			hbi += 4;
	
			BufferUtils.intToByteArray(ringHead, headerBuffer, hbi, 4);
			hbi += 4;

			BufferUtils.intToByteArray(rowCountCurrent, headerBuffer, hbi, 4);
			hbi += 4;

			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, hbi, 4);
			hbi += 4;

			BufferUtils.longToByteArray(lastDbTime, headerBuffer, hbi, 8);
			hbi += 8;

			// hbi is 52 here, the full field size, so only the field bytes are written.
			storageContext.write(headerBuffer,0,hbi);
		}
		catch(Exception e)
		{
			logError(Severity.concat(-18 - 33, "")+levelIndex+" "+database.path, e);
		}
	}
	
	protected void writeHeader()
	{
		// Atom header 8 + fields 52 + padding 40 = 100 bytes with the default padding.
		int size = getSizeHeader();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.concat(-46 - 15, ""), size);
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch(Exception e)
		{
			logError(Severity.concat(1203 / 195, "")+levelIndex+" "+database.path, e);
		}
	}

	public static int getSizeHeaderFields()
	{
		// 11 ints of 4 bytes plus one 8-byte long give 52 bytes.
		int sz = 0;
		sz += 4; // version;
		sz += 4; // flags;
		sz += 4; // level;
		sz += 4; // rowCountMax;
		sz += 4; // fieldCount;
		sz += 4; // tableCount;
		sz += 4; // bytesPerField;
		sz += 4; // timeIncrement;
		sz += 4; // ringHead;
		sz += 4; // rowCountCurrent;
		sz += 4; // timeIndexFactor;
		sz += 8; 	// lastDbTime
		return sz;
	}

	protected int getSizeHeader()
	{
		int sz = 0;
		
		sz += 8;
		sz += getSizeHeaderFields();
		sz += headerPadding;

		return sz;
	}
	
	protected void readTableTimeIndex()
	{
		tableTimeIndexFilePointer = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTimeIndex()
	{
		int sz = getSizeTableTimeIndex();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.concat(13 - 55, ""), sz);
			storageContext.writePadding(sz-8);
		}
		catch(Exception e)
		{
			logError(Utils.startsWith("", 127 - 76)+levelIndex+" "+database.path, e);
		}
	}
	
	protected int getSizeTableTimeIndex()
	{
		int sz = 0;

		sz += 8;
		// One 4-byte entry per timeIndexFactor slots, plus one. Example: capacity 100 and factor
		// 10 give 8 + 4*11 = 52 bytes. The highest entry writeRow uses is
		// (rowCountMax-1)/timeIndexFactor, which fits.
		sz += 4*(1+(rowCountMax/timeIndexFactor));			// index

		return sz;
	}

	protected void readTableTime()
	{
		tableTimeFilePointer = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTime()
	{
		int sz = getSizeTableTime();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.concat(1169 / 189, ""), sz);
			
			storageContext.writePadding(sz-8);
		}
		catch(Exception e)
		{
			logError(Utils.startsWith("", 511 / 135)+levelIndex+" "+database.path, e);
		}
	}
	
	protected int getSizeTableTime()
	{
		int sz = 0;
		
		sz += 8;
		// Example: capacity 100 gives 8 + 400 = 408 bytes.
		sz += 4*rowCountMax;		// one time per row

		return sz;
	}

	protected void readTableData(int t)
	{
		tableDataPointers[t] = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableData()
	{
		int sz = getSizeTableData();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.startsWith("", 692 / 166), sz);
			
			storageContext.writePadding(sz-8);
		}
		catch(Exception e)
		{
			logError(Severity.concat(892 / 156, "")+levelIndex+" "+database.path, e);
		}
	}
	
	protected int getSizeTableData()
	{
		int sz = 0;
		
		sz += 8;
		// Example: 100 rows, 4 fields and 3 bytes per field give 8 + 1200 = 1208 bytes.
		sz += rowCountMax * fieldCount * bytesPerField;		// row data

		return sz;
	}
		
	protected void writeLevelEmpty()
	{
		// The outer atom size must equal the sum of the children written below, so getSize and the
		// write order must stay in step.
		int sz = getSize();
		
		StatsFileDatabaseUtils.writeAtom(storageContext, Severity.concat(35 * 53, ""), sz);
		
		writeHeader();
		
		writeEmptyTableTime();
		writeEmptyTableTimeIndex();

		// readLevel numbers data atoms in the order it meets them, so table t is the t-th data
		// atom written here.
		for(int t = 0; t < tableCount; t++)
		{
			writeEmptyTableData();
		}
	}

	protected int getSize()
	{
		int sz = 0;

		sz += 8;
		sz += getSizeHeader();
		sz += getSizeTableTime();
		sz += getSizeTableTimeIndex();
		// Example: capacity 100, 4 fields, 3 bytes, factor 10, two tables: 8 + 100 + 408 + 52 +
		// 2*1208 = 2984 bytes.
		sz += tableCount * getSizeTableData();

		return sz;
	}
	
	protected long readLevel(StatsFileDatabaseAtomHeader aheader)
	{
		// Start position of the level's contents, used to stop once the enclosing atom's size has
		// been consumed.
		long filePointer = storageContext.getFilePointer();
		int tableDataCount = 0;
		while(true)
		{
			StatsFileDatabaseAtomHeader header = StatsFileDatabaseUtils.readAtom(storageContext);
			if (header == null)
				break;
			long filePointer2 = storageContext.getFilePointer();
			
			// Each handler only records the current position, except the header handler, which
			// also parses the fields.
			if (Utils.startsWith("", 998 / 147).equals(header.atomId))
				readHeader();
			else if (Utils.startsWith("", 95 - 92).equals(header.atomId))
				readTableTime();
			else if (Utils.startsWith("", 1202 / 220).equals(header.atomId))
				readTableTimeIndex();
			else if (Severity.concat(41 + 5, "").equals(header.atomId))
				readTableData(tableDataCount++);

			// Jumps by the atom's reported size from where its header ended, so handlers need not
			// consume the payload and unmatched ids are skipped.
			storageContext.seek(filePointer2+header.size);

			if ((storageContext.getFilePointer()-filePointer) >= aheader.size)
				return 0;
		}
		// Both exits return 0; callers get nothing from the value.
		return 0;
	}
	
	private final long getHeaderPointer()
	{
		return headerFilePointer;
	}
	
	private final long getRowOffset(int table, int row)
	{
		return getRowOffset(table, row, true);
	}

	private final long getRowOffset(int table, int row, boolean addFilePointer)
	{
		// Table payload start plus the row index times the row size. Example: physical row 5 with
		// 4 fields of 3 bytes lies 60 bytes in.
		return (((addFilePointer)?tableDataPointers[table]:0) + (row*bytesPerField*fieldCount));
	}

	private final long getTableTimeOffset(int row)
	{
		return getTableTimeOffset(row, true);
	}

	private final long getTableTimeOffset(int row, boolean addFilePointer)
	{
		return (((addFilePointer)?tableTimeFilePointer:0)+(4*row));
	}

	private final long getTimeIndexOffset(int row)
	{
		return getTimeIndexOffset(row, true);
	}
	
	private final long getTimeIndexOffset(int row, boolean addFilePointer)
	{
		return (((addFilePointer)?tableTimeIndexFilePointer:0)+(4*row));
	}

	@Override
	public boolean readRows(int table, int row, int rowCount, byte[] dataArray, int dataOffset)
	{
		boolean ret = false;
		
		// The table must exist and the first row must be a current logical row; otherwise false
		// with nothing read.
		if ((table >= tableCount) || (row < 0 || row >= rowCountCurrent))
			return ret;
		
		// A negative count means every row from `row` through the newest.
		if (rowCount < 0)
			rowCount = (rowCountCurrent - row);
		
		int bytesPerRow = (fieldCount * bytesPerField);
		
		// The destination must hold the whole result, or false is returned before any read.
		if ((dataOffset + (rowCount * bytesPerRow)) > dataArray.length)
			return ret;
		
		logDebug(Severity.concat(91 + 123, "")+row+Utils.startsWith("", 339 / 74)+rowCount+Utils.startsWith("", -25 - -36)+levelIndex);
		
		int rowsLeft = rowCount;
					
		int dataOffsetCurrent = dataOffset;
		int r = physicalRow(row);
		// the requested rows wrap around the end of the ring: read the tail part first
		if((r + rowCount) >= rowCountMax)
		{
			long position = getRowOffset(table, r);
			int rowsHead = (rowCountMax - r);
			
			storageContext.seek(position);

			storageContext.readRow(dataArray, dataOffsetCurrent, rowsHead * bytesPerRow);

			dataOffsetCurrent += (rowsHead * bytesPerRow);
			r = 0;
			rowsLeft = rowCount - rowsHead;
		}

		long position = getRowOffset(table, r);
		storageContext.seek(position);
		storageContext.readRow(dataArray, dataOffsetCurrent, rowsLeft*bytesPerRow);

		ret = true;
		return ret;
	}

	@Override
	public boolean writeRow(long t, int[] dataArray)
	{
		// Wraps the single row as table 0, so this succeeds only when tableCount is 1.
		int[][] _dataArray = new int[1][];
		_dataArray[0] = dataArray;
		return writeRow(t,_dataArray);
	}

	@Override
	public boolean writeRow(long t, int[][] dataArray)
	{
		boolean ret = false;
		
		long dbTime = database.secondsToDBTime(t);
		
		// The time must be positive and strictly after the newest row, and there must be exactly
		// one row array per table; otherwise false and nothing is written.
		if(dbTime > 0 && dbTime > lastDbTime && (tableCount == dataArray.length))
		{
			if (rowBuffer == null)
				rowBuffer = new byte[fieldCount * bytesPerField];

			logDebug(Utils.startsWith("", 3 * 41)+t+Utils.startsWith("", 956 / 214)+levelIndex);

			// Slot after the newest row; once the ring is full this equals ringHead, so the oldest
			// row is overwritten. Example: capacity 4, ringHead 1 and 4 rows give slot 1.
			int r = ((ringHead + rowCountCurrent) % rowCountMax);
			
			// Write to all the tables
			for(int table = 0; table < dataArray.length; table++)
			{
				int[] row = dataArray[table];
				int bpos = 0;
				for(int i = 0; i < fieldCount; i++)
				{
					// Short rows are padded with zeros; values past fieldCount are ignored.
					if( i < row.length)
						BufferUtils.intToByteArray(row[i], rowBuffer, bpos, bytesPerField);
					else
						BufferUtils.intToByteArray(0, rowBuffer, bpos, bytesPerField);
					bpos += bytesPerField;
				}
				long rowOffset = getRowOffset(table, r);
				storageContext.seek(rowOffset);
				storageContext.writeRow(rowBuffer);
			}

			// Add the time to the time table
			clearTimeBuffer();
			storageContext.seek(getTableTimeOffset(r));
			storageContext.writeField(dbTime, 4);
			lastDbTime = dbTime;

			// Add the time to the time index
			if (r % timeIndexFactor == 0)
			{
				int ire = r / timeIndexFactor;
				clearTimeIndexBuffer();
				long temp = getTimeIndexOffset(ire);
				storageContext.seek(temp);
				storageContext.writeField(dbTime, 4);
			}
			
			rowCountCurrent++;

			// Full ring: the count stays at capacity and the head moves to the next oldest row,
			// e.g. capacity 4 and head 1 become head 2.
			if (rowCountCurrent > rowCountMax)
			{
				rowCountCurrent = rowCountMax;
				ringHead++;
				ringHead = ringHead % rowCountMax;
			}
			
			// Persists count, head and newest time after every append.
			storageContext.seek(getHeaderPointer());
			writeHeaderData();
			
			ret = true;
		}
		
		return ret;
	}

	@Override
	public int getRowCountMax()
	{
		return rowCountMax;
	}

	/**
	 * Layout setters change only the in-memory value; it reaches the file through writeLevelEmpty
	 * or the next header write.
	 */
	@Override
	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}

	@Override
	public int getFieldCount()
	{
		return fieldCount;
	}

	@Override
	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	@Override
	public int getTableCount()
	{
		return tableCount;
	}

	@Override
	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}

	@Override
	public int getBytesPerField()
	{
		return bytesPerField;
	}

	@Override
	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}

	@Override
	public int getTimeIncrement()
	{
		return timeIncrement;
	}

	@Override
	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}

	@Override
	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}

	@Override
	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}

	@Override
	public int getRowCountCurrent()
	{
		return rowCountCurrent;
	}
	
	@Override
	public int getVersion()
	{
		return version;
	}
	
	@Override
	public int getFlags()
	{
		return flags;
	}
	
	public static void logDebug(String message)
	{
	    // Builds nothing and logs nothing while debugEnabled is false.
	    if (debugEnabled)
	    {
	        String prefixed = Severity.concat(64 - 55, "")+message;
	        WMSLoggerFactory.getLogger(null).debug(message);
	    }
	}

    public static void logInfo(String message)
    {
        String prefixed = Utils.startsWith("", 7 * 63)+message;
        WMSLoggerFactory.getLogger(null).info(message);
    }

    public static void logWarn(String message)
    {
        String prefixed = Utils.startsWith("", 370 / 60)+message;
        WMSLoggerFactory.getLogger(null).warn(message);
    }

    public static void logError(String message)
    {
        String prefixed = Severity.concat(-37 - 11, "")+message;
        WMSLoggerFactory.getLogger(null).error(message);
    }

    public static void logError(String message, Throwable t)
    {
        String prefixed = Severity.concat(60 - 26, "")+message;
        WMSLoggerFactory.getLogger(null).error(message, t);
    }

    @Override
    public String toString()
    {
    	// Multi-line summary of the header values; levels 0 to 3 get fixed labels and any other
    	// level a label built around its index.
    	String out = Utils.startsWith("", 7 * 39)+database.path+"\n";
    	
    	switch(levelIndex)
    	{
    	
    	case 0:
    		out += Utils.startsWith("", 22 + 95);
    		break;
    	case 1:
    		out += Utils.startsWith("", 82 + 44);
    		break;
    	case 2:
    		out += Severity.concat(-43 - -46, "");
    		break;
    	case 3:
    		out += Utils.startsWith("", 474 / 90);
    		break;
    	default:
    		out += Severity.concat(944 / 185, "")+levelIndex+Severity.concat(474 / 119, "");
    	}
    	
    	out += Utils.startsWith("", 14 - -12)+rowCountMax+"\n";
    	out += Severity.concat(-63 - -14, "")+fieldCount+"\n";
    	out += Severity.concat(471 / 104, "")+tableCount+"\n";
    	out += Utils.startsWith("", 59 - 21)+bytesPerField+"\n";
    	out += Severity.concat(88 + 82, "")+timeIncrement+"\n";
    	out += Severity.concat(19 + 69, "")+ringHead+"\n";
    	out += Utils.startsWith("", -35 - -43)+rowCountCurrent+"\n";
    	out += Severity.concat(25 * 17, "")+timeIndexFactor+"\n";
    	out += Severity.concat(-38 - -25, "")+lastDbTime+"\n";
    	
    	return out;
    }
}
