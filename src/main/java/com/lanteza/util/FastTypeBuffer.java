/*
 * Reads fixed-size records of big-endian integer fields, either from a byte array held whole in
 * memory or page by page from an IRandomAccessReader through one reusable chunk buffer. In paged
 * mode callers set the total size, entry size, reader and start position, then call
 * allocateBuffer. From then on toBufferIndex loads the chunk a record lives in and the accessors
 * read it from data. The optional searchIndex, built by generateIntIndex or generateLongIndex,
 * maps each chunk's last key to that chunk's first record, so a binary search loads only one
 * chunk. Paged access holds lock, which becomes the reader itself.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.nio.ByteBuffer;
import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer 
{
	/**
	 * Byte size requested for the paged chunk buffer; allocateBuffer rounds it down to whole
	 * records.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;
	
	protected byte[] data = null;
	/**
	 * Bytes per record; a record position is multiplied by it to find the record's first byte.
	 */
	protected int entrySize=4;
	/**
	 * Bytes per field inside a record, where fieldOffset counts fields of this width: record 3,
	 * field 2 with entrySize 12 and dataSize 4 starts at byte 3*12+2*4 = 44.
	 */
	protected int dataSize=4;
	/**
	 * Byte length of all records; while it stays at -1, length() yields 0 because -1/4 truncates
	 * to 0.
	 */
	protected int totalSize=-1;
	/**
	 * Byte offset of record 0 within the reader; every seek adds to it.
	 */
	protected long randomAccessReaderStartPos=-1;
	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Records per chunk, set by allocateBuffer; toBufferIndex divides by it, so paged reads need
	 * allocateBuffer first.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * Number of the chunk now held in data, or -1 before any load; toBufferIndex skips the read
	 * when the wanted chunk matches it.
	 */
	protected int currChunk = -1;
	/**
	 * Maps the key of each chunk's last record to that chunk's first record index; while it is
	 * null, searches span the whole buffer.
	 */
	protected SortedMap searchIndex = null;
	/**
	 * Guards data and currChunk; setRandomAccessReader swaps in the reader so buffers sharing one
	 * reader serialize on it.
	 */
	protected Object lock = new Object();
	protected String name = JSON.concat("", 600 / 184);
	
	public FastTypeBuffer()
	{
		
	}
	
	public byte[] getData() {
		return data;
	}

	/**
	 * Switches to whole-array mode: totalSize follows the array length, so length() becomes
	 * data.length/entrySize.
	 */
	public void setData(byte[] data) {
		this.data = data;
		this.totalSize = data.length;
	}

	public int getEntrySize() {
		return entrySize;
	}
	public void setEntrySize(int entrySize) {
		this.entrySize = entrySize;
	}
	
	public int getDataSize() {
		return dataSize;
	}
	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}
	public long getLong(int pos)
	{
		return getLong(pos,0);
	}
	/**
	 * Width 8 is unrolled as big-endian bytes, most significant first; other widths go to
	 * BufferUtils.
	 */
	private final long bytesToLongBE(byte[] b, int offset, int size)
	{
		long dst = 0;
		if(size == 8)
		{
			dst <<= 8;
			dst |= (b[0+offset] & 0xffL);
			dst <<= 8;
			dst |= (b[1+offset] & 0xffL);
			dst <<= 8;
			dst |= (b[2+offset] & 0xffL);
			dst <<= 8;
			dst |= (b[3+offset] & 0xffL);
			dst <<= 8;
			dst |= (b[4+offset] & 0xffL);
			dst <<= 8;
			dst |= (b[5+offset] & 0xffL);
			dst <<= 8;
			dst |= (b[6+offset] & 0xffL);
			dst <<= 8;
			dst |= (b[7+offset] & 0xffL);
		}
		else
			dst = BufferUtils.byteArrayToLong(b, offset, size);
		
		return dst;
	}
	
	/**
	 * Returns 0 while no buffer exists; in paged mode the chunk load and the read share one lock,
	 * so another thread cannot swap data between them.
	 */
	public long getLong(int pos, int fieldOffset)
	{
		if (data == null)
			return 0;
		
		long ret = 0;
		
		if (randomAccessReader != null)
		{
			synchronized(lock)
			{
				pos = toBufferIndex(pos);
				ret = bytesToLongBE(data, (pos*entrySize)+(fieldOffset*dataSize), dataSize);
			}
		}
		else
			ret = bytesToLongBE(data, (pos*entrySize)+(fieldOffset*dataSize), dataSize);
		
		return ret;
	}
	
	public long getIntSum()
	{
		return getIntSum(0);
	}
	
	public long[] getIntSumAndPeak(int window)
	{
		// Sums samples in back-to-back windows of windowSize: once pos reaches the window length
		// the total is compared with the peak and reset, so windows don't overlap and a trailing
		// partial window never counts. With window 3 and samples 1,2,3,4,5 the only full window
		// sums to 6, so sumPeak is 6.
		class CalcPeak {
			
			int pos 			= 0;
			int[] buffer 		= null;
			long sumTemp		= 0;
			long sumPeak		= 0;
			
			public CalcPeak(int windowSize)
			{
				this.buffer = new int[windowSize];
			}
			public void addSample(int sample)
			{
				sumTemp += sample;
				if (pos>=buffer.length)
					sumTemp -= buffer[pos%buffer.length];
				buffer[pos%buffer.length] = sample;
				
				pos++;
				if (pos>=buffer.length)
				{
					if (sumTemp > sumPeak)
						sumPeak = sumTemp;
					pos = 0;
					sumTemp = 0;
				}
			}
		};
		
		long[] ret = new long[2];
		int entrycnt = length();
		CalcPeak cp = new CalcPeak(window);

		// Each record is read as one 4-byte int in ByteBuffer's default big-endian order,
		// advancing 4 bytes per record.
		if (randomAccessReader != null)
		{		
			int size = entrycnt*entrySize;
			
			// Totals under 500 KB are read from the reader in one go into a local array; larger
			// ones walk the chunks, so memory stays bounded by the buffer.
			if (size<(500*1024))
			{
				byte[] data = new byte[size];
				synchronized(lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(data,0,data.length);
				}
				
				ByteBuffer bb = ByteBuffer.wrap(data);
				for(int i=0;i<entrycnt;i++)
				{
					int val = bb.getInt();
					ret[0] += val;
					cp.addSample(val);
				}
			}
			else
			{
				synchronized(lock)
				{
					ByteBuffer bb = ByteBuffer.wrap(data);
					int pos = 0;
					do {
						// Loads the chunk that starts at record pos; readCnt trims the last chunk
						// so only records below entrycnt are summed.
						toBufferIndex(pos);
						
						int readCnt = entriesPerBuffer;
						if (pos+readCnt>entrycnt)
							readCnt = entrycnt-pos;
						
						bb.position(0);
						for(int i=0;i<readCnt;i++)
						{
							int val = bb.getInt();
							ret[0] += val;
							cp.addSample(val);
						}
						pos += readCnt;
					}while(pos < entrycnt);
				}
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for(int i=0;i<entrycnt;i++)
			{
				int val = bb.getInt();
				ret[0] += val;
				cp.addSample(val);
			}
		}

		// When no full window was seen, for example fewer records than window, or the peak is not
		// positive, the peak falls back to the grand total.
		ret[1] = cp.sumPeak;
		if (ret[1]<=0)
			ret[1] = ret[0];
		
		return ret;
	}
	
	public long getIntSum(int maxEntries)
	{
		long ret = 0;
		int entrycnt = length();
		// A positive maxEntries caps the count; 0 or a negative value sums every record.
		if (maxEntries>0)
			entrycnt = Math.min(entrycnt, maxEntries);
		
		if (randomAccessReader != null)
		{		
			int size = entrycnt*entrySize;
			
			if (size<(500*1024))
			{
				byte[] data = new byte[size];
				synchronized(lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(data,0,data.length);
				}
				
				ByteBuffer bb = ByteBuffer.wrap(data);
				for(int i=0;i<entrycnt;i++)
					ret += bb.getInt();
			}
			else
			{
				synchronized(lock)
				{
					ByteBuffer bb = ByteBuffer.wrap(data);
					int pos = 0;
					do {
						toBufferIndex(pos);
						
						int readCnt = entriesPerBuffer;
						if (pos+readCnt>entrycnt)
							readCnt = entrycnt-pos;
						
						bb.position(0);
						for(int i=0;i<readCnt;i++)
							ret += bb.getInt();
						pos += readCnt;
					}while(pos < entrycnt);
				}
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for(int i=0;i<entrycnt;i++)
				ret += bb.getInt();
		}
		
		return ret;
	}
	
	public long getLongSum()
	{
		return getLongSum(0);
	}
	
	public long getLongSum(int maxEntries)
	{
		long ret = 0;
		int entrycnt = length();
		if (maxEntries>0)
			entrycnt = Math.min(entrycnt, maxEntries);
		
		// Unlike getIntSum there is no one-shot read for small sizes: paged mode walks chunk by
		// chunk, reading 8-byte big-endian longs.
		if (randomAccessReader != null)
		{		
			synchronized(lock)
			{
				ByteBuffer bb = ByteBuffer.wrap(data);
				int pos = 0;
				do {
					toBufferIndex(pos);
					
					int readCnt = entriesPerBuffer;
					if (pos+readCnt>entrycnt)
						readCnt = entrycnt-pos;
					
					bb.position(0);
					for(int i=0;i<readCnt;i++)
						ret += bb.getLong();
					pos += readCnt;
				}while(pos < entrycnt);
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for(int i=0;i<entrycnt;i++)
				ret += bb.getLong();
		}
		
		return ret;
	}
	
	public int getInt(int pos)
	{
		return getInt(pos,0);
	}
	
	/**
	 * Width 4 is unrolled big-endian; other widths go to BufferUtils.
	 */
	private final int bytesToIntBE(byte[] b, int offset, int size)
	{
		int dst = 0;
		if(size == 4)
		{
			dst <<= 8;
			dst |= (b[0+offset] & 0xff);
			dst <<= 8;
			dst |= (b[1+offset] & 0xff);
			dst <<= 8;
			dst |= (b[2+offset] & 0xff);
			dst <<= 8;
			dst |= (b[3+offset] & 0xff);
		}
		else
			dst = BufferUtils.byteArrayToInt(b, offset, size);
		
		return dst;
	}
	
	public int getInt(int pos, int fieldOffset)
	{
		if (data == null)
			return 0;
		
		int ret = 0;
		
		if (randomAccessReader != null)
		{
			synchronized(lock)
			{
				pos = toBufferIndex(pos);
				ret = bytesToIntBE(data, (pos*entrySize)+(fieldOffset*dataSize), dataSize);
			}
		}
		else
			ret = bytesToIntBE(data, (pos*entrySize)+(fieldOffset*dataSize), dataSize);
		
		return ret;
	}

	public long getRandomAccessReaderStartPos() {
		return randomAccessReaderStartPos;
	}
	
	public void setRandomAccessReaderStartPos(long pos) {
		this.randomAccessReaderStartPos = pos;
	}

	public int length()
	{
		return totalSize/entrySize;
	}
	
	public int binarySearchInt(int key)
	{
		return binarySearchInt(key, 0);
	}
	
	/**
	 * Returns the matching record index, or -(insertion point + 1) when the key is absent; records
	 * must be sorted ascending by the compared field.
	 */
	public int binarySearchInt(int key, int fieldOffset)
	{
		int start = 0;
		int end = length()-1;
		// index of the first entry of the loaded chunk when a search index is used
		int base = 0;
		
		synchronized(lock)
		{
			if (searchIndex != null)
			{
				// tailMap keeps keys >= key, so its first entry is the first chunk whose last key
				// is at least key, the only chunk that can hold it; an empty tail means key
				// exceeds every record and would insert at length().
				SortedMap sm = searchIndex.tailMap(new Integer(key));
				if (sm.isEmpty())
					return -(length()+1);
				Integer val = (Integer) sm.get((Integer) sm.firstKey());
				base = val.intValue();
				toBufferIndex(base);
				end = entriesPerBuffer - 1;
				// Clamps the search to a shorter final chunk: with 250 records and 100 per chunk,
				// base 200 gives end 99, and since 200+99 > 250, end becomes 49.
				if (base+end > length())
					end = (length()-base)-1;
			}
			
			while (start <= end)
			{
				int mid = (start + end) / 2;
				Integer midValue = new Integer(BufferUtils.byteArrayToInt(data, (mid*entrySize)+(fieldOffset*dataSize), dataSize));
				// Results are shifted by base back to whole-buffer indexes; a miss below mid
				// inserts at mid, a miss above mid inserts at mid+1, each encoded as -(point+1).
				if (key < midValue)
				{
					end = mid - 1;
					if (end < start)
						return -(base+mid+1);
				}
				else if (key > midValue)
				{
					start = mid + 1;
					if (start > end)
						return -(base+mid+2);
				}
				else
					return base+mid;
			}
			// Reached only when the range starts empty, such as a zero-length buffer, because
			// every miss inside the loop returns directly.
			return -1;
		}
	}
	
	public int binarySearchLong(long key)
	{
		return binarySearchLong(key, 0);
	}
	
	public int binarySearchLong(long key, int fieldOffset)
	{
		int start = 0;
		int end = length()-1;
		// index of the first entry of the loaded chunk when a search index is used
		int base = 0;
		
		synchronized(lock)
		{
			if (searchIndex != null)
			{
				// Same chunk selection as binarySearchInt, keyed by Long, so the index must come
				// from generateLongIndex.
				SortedMap sm = searchIndex.tailMap(new Long(key));
				if (sm.isEmpty())
					return -(length()+1);
				Integer val = (Integer) sm.get((Long) sm.firstKey());
				base = val.intValue();
				toBufferIndex(base);
				end = entriesPerBuffer - 1;
				if (base+end > length())
					end = (length()-base)-1;
			}	
			
			while (start <= end)
			{
				int mid = (start + end) / 2;
				Long midValue = new Long(BufferUtils.byteArrayToLong(data, (mid*entrySize)+(fieldOffset*dataSize), dataSize));
				if (key < midValue)
				{
					end = mid - 1;
					if (end < start)
						return -(base+mid+1);
				}
				else if (key > midValue)
				{
					start = mid + 1;
					if (start > end)
						return -(base+mid+2);
				}
				else
					return base+mid;
			}
			return -1;
		}
	}

	public IRandomAccessReader getRandomAccessReader() {
		return randomAccessReader;
	}

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader) 
	{
		this.randomAccessReader = randomAccessReader;
		// The reader becomes the lock, so seek-and-read pairs from buffers sharing one reader
		// cannot interleave.
		if (this.randomAccessReader != null)
			lock = randomAccessReader;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * Needs a reader and allocateBuffer. For each chunk it seeks to the chunk's last record, reads
	 * it into the front of data and maps that field's value to the chunk's first record index.
	 * With 1000 bytes, 4-byte records and a 400-byte buffer, chunks start at records 0, 100 and
	 * 200, and the reads hit records 99, 199 and 249. Equal keys overwrite, so the later chunk
	 * wins.
	 */
	public void generateIntIndex(int compareOffset)
	{
		searchIndex = new TreeMap();
		
		int bPos = 0;
		int dPos = 0;
		int entrycnt = length();
		
		synchronized(lock)
		{
			while (true) {
				int rPos = entriesPerBuffer-1;
				// Points at the last record when the final chunk is short.
				if (dPos + rPos >= entrycnt)
					rPos = entrycnt - dPos - 1;
				randomAccessReader.seek(randomAccessReaderStartPos + bPos + (rPos * entrySize));
				randomAccessReader.read(data, 0, entrySize);
				int val = BufferUtils.byteArrayToInt(data, compareOffset*dataSize, dataSize);
				searchIndex.put(new Integer(val), new Integer(dPos));
				dPos += entriesPerBuffer;
				bPos += data.length;
				if (bPos >= totalSize)
					break;
			}
		}
	}
	
	public void generateLongIndex()
	{
		generateLongIndex(0);
	}
	
	/**
	 * Long-keyed twin of generateIntIndex; search it only with binarySearchLong, since its map
	 * keys are Long.
	 */
	public void generateLongIndex(int compareOffset)
	{
		searchIndex = new TreeMap();
		
		int bPos = 0;
		int dPos = 0;
		int entrycnt = length();
		
		synchronized(lock)
		{
			while (true) {
				int rPos = entriesPerBuffer-1;
				if (dPos + rPos >= entrycnt)
					rPos = entrycnt - dPos - 1;
				randomAccessReader.seek(randomAccessReaderStartPos + bPos + (rPos * entrySize));
				randomAccessReader.read(data, 0, entrySize);
				long val = BufferUtils.byteArrayToLong(data, compareOffset*dataSize, dataSize);
				searchIndex.put(new Long(val), new Integer(dPos));
				dPos += entriesPerBuffer;
				bPos += data.length;
				if (bPos >= totalSize)
					break;
			}
		}
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	
	/**
	 * Records per loaded chunk once a buffer exists, otherwise the whole record count.
	 */
	public int itemsPerChunk()
	{
		if (data != null)
			return data.length/entrySize;
		return totalSize/entrySize;
	}
	
	public int chunkCount()
	{
		// Ceiling division: 250 records at 100 per chunk gives 2, plus 1 for the 50 left over, so
		// 3.
		int i = (totalSize/entrySize)/entriesPerBuffer;
		if ((totalSize/entrySize)%entriesPerBuffer>0)
			i++;
		return i;
	}
	
	// Loads the chunk holding the entry into the buffer (when reading from a reader)
	// and returns the entry's index within the buffer.
	private final int toBufferIndex(int pos)
	{
		// Without a reader, pos is already an array index and nothing is loaded.
		if (randomAccessReader != null)
		{
			int bfrPos = pos / entriesPerBuffer;
			pos %= entriesPerBuffer;
			if (currChunk != bfrPos)
			{
				int readCnt = data.length;
				// Trims the last chunk: with totalSize 1000 and a 400-byte buffer, chunk 2 starts
				// at byte 800 and reads only 200 bytes.
				if (((bfrPos*data.length)+readCnt)>totalSize)
					readCnt = totalSize-(bfrPos*data.length);
				randomAccessReader.seek(randomAccessReaderStartPos + (bfrPos*data.length));
				randomAccessReader.read(data, 0, readCnt);
				currChunk = bfrPos;
			}
		}
		return pos;
	}
	
	public void allocateBuffer()
	{
		// Rounds down to whole records and caps at totalSize: bufferSize 65536 with entrySize 12
		// gives 5461*12 = 65532 bytes.
		int bufferLen = (bufferSize/entrySize)*entrySize;
		if (bufferLen>totalSize)
			bufferLen=totalSize;
		data = new byte[bufferLen];
		entriesPerBuffer = data.length/entrySize;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
