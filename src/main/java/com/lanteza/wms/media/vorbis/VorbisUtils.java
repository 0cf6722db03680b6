/*
 * Parses a Vorbis codec private block into a VorbisPrivateHeaderData and extracts mode numbers
 * from audio packets. decodePrivateHeader reads a three-byte prefix holding two packet lengths and
 * takes fixed-offset fields from the identification header. It then walks the setup header bit by
 * bit through codebooks, time-domain values, floors, residues, mappings and modes, keeping only
 * the mode entries. Each setup section runs only while setupResult is still ERRORCODE_OK; a
 * failing section sets one of the error codes, which is logged, and the object is returned with
 * whatever was filled. getModeIndex depends on the mode count filled by that parse.
 */
package com.lanteza.wms.media.vorbis;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VorbisUtils
{
	/**
	 * Result codes for the setup-header walk; each names the section whose check failed, and only
	 * the code from the first failing check is logged because later sections are skipped.
	 */
	public static final int ERRORCODE_OK = 0;

	public static final int ERRORCODE_SETUP_COOKBOOK_SYNC = 1;
	public static final int ERRORCODE_SETUP_COOKBOOK_LOOKUPVALUE = 2;
	public static final int ERRORCODE_SETUP_COOKBOOK_ORDERED_ENTRIES = 3;

	public static final int ERRORCODE_SETUP_TIMEDOMAIN_TIMEDOMAINTRANSFORMS = 4;

	public static final int ERRORCODE_SETUP_FLOORS_FLOORTYPE = 5;
	public static final int ERRORCODE_SETUP_FLOORS_CLASSDIMENSIONS = 6;

	public static final int ERRORCODE_SETUP_RESIDUE_RESIDUETYPE = 7;

	public static final int ERRORCODE_SETUP_MAPPINGS_MAPPINGTYPE = 8;
	public static final int ERRORCODE_SETUP_MAPPINGS_MAPPINGRESERVED = 9;

	public static final int ERRORCODE_SETUP_MODE_RESERVEDBIT = 10;

	/**
	 * Returns the number of bits needed to hold value, counted by shifting right until it reaches
	 * zero: ilog(1)=1, ilog(7)=3, ilog(8)=4; zero and negative inputs give 0.
	 */
	public static int ilog(int value)
	{
		if (value>0)
		{
			int result=0;
			while( (value) != 0)
			{
				value>>=1;
				result++;
			}
			return result;
		} else {
			return 0;
		}
	}

	
	/**
	 * Returns the largest i whose power order is not above value, found by trying 1, 2, 3 and so
	 * on in turn: value 80 with order 3 gives 4, since 5^3=125 exceeds 80. An order or value below
	 * 1 gives 0.
	 */
	private static int floorNthRoot(int value, int order)
	{
		if (order < 1 || value < 1)
		{
			return 0;
		}
		if (order == 1)
		{
			return value;
		}
		int i=0;
		int p=0;
		while (true)
		{
			int next = i+1;
			long result=1;
			// The product is kept in a long and the loop stops as soon as it passes value, so a
			// large candidate is cut off before it can overflow.
			for(p=0;p<order && result <= value;p++)
			{
				result*=next;
			}
			if (result > value)
			{
				break;
			}
			i = next;
		}
		return i;
	}
	
	/**
	 * Reads the mode number from the first byte of an audio packet: bit 0 is skipped and the next
	 * ilog(modeCount-1) bits are taken. With 4 modes the mask is 3, so byte 0x06 gives (0x06>>1)&3
	 * = 3. A null header or one with fewer than two modes gives 0 without reading data.
	 */
	public static int getModeIndex(VorbisPrivateHeaderData privateHeaderData,byte[] data,int offset)
	{
		
		int modeIndex = 0;
		if(privateHeaderData != null && privateHeaderData.setupModes.length > 1)
		{
			modeIndex = (data[offset] >> 1) & ((1 << ilog(privateHeaderData.setupModes.length-1))-1);
		}
		return modeIndex;
	}
	
	public static VorbisPrivateHeaderData decodePrivateHeader(byte[] data)
	{
		VorbisPrivateHeaderData privateHeaderData = new VorbisPrivateHeaderData();
		
		try
		{
			// identification header layout after the packet header (bytes):
			// 4 version
			// 1 audio channels
			// 4 audio sample rate
			// 4 bitrate max
			// 4 bitrate nominal
			// 4 bitrate min
			// 1 block size 0 (low 4 bits) / block size 1 (high 4 bits)
			// 1 framing flag
		
			int offset = 0;
			
			// Fewer than four bytes leaves every field at its default.
			if(data != null && data.length > 3)
			{
				// first byte: lacing packet count (not used)
				int lacingCount = data[offset++];
				// The length bytes are signed, so a length of 128 or more reads as negative and is
				// rejected by the checks below.
				int infoLen = data[offset++];
				int setupLen = data[offset++];
				
				// Each header packet begins with a 7-byte prefix that is skipped before any field
				// is read.
				int startOffsetIdentHeader = 3;
				int oggHeaderLen = 7;
				
				// Bytes left after the prefix and both length-counted packets; the setup header is
				// taken from this remainder.
				int avconfOffset = data.length-(startOffsetIdentHeader + infoLen + setupLen);
				if(infoLen >= 0 && setupLen >= 0 && avconfOffset >= 0)
				{
					// 30 bytes is the 7-byte prefix plus the 23 bytes of fields read below; a
					// shorter or overrunning identification header leaves its fields at 0, and the
					// setup parse still runs.
					if(startOffsetIdentHeader+infoLen <= data.length && infoLen >= (oggHeaderLen+23))
					{
						offset = startOffsetIdentHeader+oggHeaderLen;
		
						privateHeaderData.vorbisVersion = BufferUtils.byteArrayToInt(data, offset, 4, true);
						offset += 4;
		
						privateHeaderData.audioChannels = BufferUtils.byteArrayToInt(data, offset, 1, true);
						offset += 1;
						
						privateHeaderData.audioSampleRate = BufferUtils.byteArrayToInt(data, offset, 4, true);
						offset += 4;
						
						privateHeaderData.bitrateMaximum =  BufferUtils.byteArrayToInt(data, offset, 4, true);
						offset += 4;
		
						privateHeaderData.bitrateNominal = BufferUtils.byteArrayToInt(data, offset, 4, true);
						offset += 4;
						
						privateHeaderData.bitrateMinimum = BufferUtils.byteArrayToInt(data, offset, 4, true);
						offset += 4;
										
						privateHeaderData.blockSizeVal = BufferUtils.byteArrayToInt(data, offset, 1, true);
						offset += 1;
						// Example: blockSizeVal 0xB8 gives 1<<8 = 256 for the first size and 1<<11
						// = 2048 for the second.
						privateHeaderData.blockSizes[0] = 1<<(privateHeaderData.blockSizeVal & 0xF);
						privateHeaderData.blockSizes[1] = 1<<((privateHeaderData.blockSizeVal >> 4) & 0xF);
						
						privateHeaderData.framingFlag = data[offset];
						offset += 1;
					}
					
					if(startOffsetIdentHeader + infoLen + setupLen + avconfOffset <= data.length)
					{
						// The setup header begins after the identification packet and the second
						// length-counted packet, plus its own 7-byte prefix; the reader covers the
						// rest of data.
						int startOffsetSetupHeader = startOffsetIdentHeader + infoLen + setupLen;
						startOffsetSetupHeader += oggHeaderLen;
						
						int setupResult = ERRORCODE_OK;
		
						BitReaderFast setupHeaderReader = new BitReaderFast(data, startOffsetSetupHeader, avconfOffset-oggHeaderLen);
					
						// read "code books"
						if (setupResult == ERRORCODE_OK)
						{
							// The codebook count is stored minus one in 8 bits, so there are 1 to
							// 256 codebooks; each is read only to move the reader past it.
							int numbers_of_vq_codebooks = setupHeaderReader.getIntLE(8) + 1;
							
							for(int codeBookNumber=0; codeBookNumber<numbers_of_vq_codebooks; codeBookNumber++)
							{
								int codeBookSync = setupHeaderReader.getIntLE(24);
								// A wrong sync pattern means the reader is misaligned or the bytes
								// are not a codebook, so parsing stops here.
								if (codeBookSync != 0x564342)
								{
									setupResult = ERRORCODE_SETUP_COOKBOOK_SYNC; // Error "invalid code book sync code"
									break;
								}
								
								
								int codeBookDimentions = setupHeaderReader.getIntLE(16);
								int codeBookEntries = setupHeaderReader.getIntLE(24);
								
								int lengthFlag = setupHeaderReader.getIntLE(1);
								
								boolean ordered = false;
								int currentEntry = 0;
								int currentLength = 0;
								// Unordered lengths: one 5-bit length per entry or, when sparse, a
								// presence bit per entry followed by a length only for present
								// entries; the values are discarded.
								if (lengthFlag == 0)
								{
									int sparseFlag = setupHeaderReader.getIntLE(1);
									ordered =  false;
									for (currentEntry = 0; currentEntry < codeBookEntries; currentEntry++)
									{
										if (sparseFlag > 0)
										{
											int sparseFlagFlag = setupHeaderReader.getIntLE(1);
											if (sparseFlagFlag > 0)
											{
												currentLength = setupHeaderReader.getIntLE(5);
											}
										} else {
											currentLength = setupHeaderReader.getIntLE(5);
										}
									}
								} else {
									// Ordered lengths: starting from the stored length, each step
									// reads how many entries have the current length in
									// ilog(remaining entries) bits, then moves to the next length.
									// Example: with 10 entries the first count takes ilog(10)=4
									// bits; if it reads 3, then 7 remain and the next count takes
									// ilog(7)=3 bits.
									currentLength = setupHeaderReader.getIntLE(5) + 1;
									currentEntry = 0;
									while (currentEntry < codeBookEntries)
									{
										int number = 0;
										int numberBits = ilog(codeBookEntries-currentEntry);
										// Lengths past 32 end the loop early without an error.
										if (currentLength > 32)
										{
											break;
										}
										number = setupHeaderReader.getIntLE(numberBits);
										currentEntry += number;
										currentLength++;
									}
									// A running count that goes past the entry total is reported
									// as an error.
									if(currentEntry > codeBookEntries)
									{
										setupResult = ERRORCODE_SETUP_COOKBOOK_ORDERED_ENTRIES;
										break;
									}
								}
								
								// read lookuptable
								int lookup_type = setupHeaderReader.getIntLE(4);
								// Lookup type 1 stores floorNthRoot(entries, dimensions) values of
								// codeBookValueBits each; type 0 has no table and reads nothing.
								if (lookup_type == 1)
								{
									float codeBookMinumimValue = Float.intBitsToFloat(setupHeaderReader.getIntLE(32));
									float codeBookDeltaValue = Float.intBitsToFloat(setupHeaderReader.getIntLE(32));
									
									int codeBookValueBits = setupHeaderReader.getIntLE(4) + 1;
									int codeBookSequenceFlag = setupHeaderReader.getIntLE(1);
					
									int innerNumber = floorNthRoot(codeBookEntries, codeBookDimentions);

									// Refuses a value count whose bits exceed the whole setup
									// remainder before the array is allocated, so a corrupt count
									// never drives the allocation size.
									if ((long)innerNumber * (long)codeBookValueBits > (long)(avconfOffset-oggHeaderLen) * 8L)
									{
										setupResult = ERRORCODE_SETUP_COOKBOOK_LOOKUPVALUE;
										break;
									}

		
									float[] multiplicands = new float[innerNumber];
		        	                for(int j=0; j < innerNumber; j++)
		        	                {
		        	                    multiplicands[j] = setupHeaderReader.getIntLE(codeBookValueBits);
		        	                }
								}
								else
								{
									// Types 2 and above are reported as an invalid lookup type.
									if (lookup_type >= 2)
									{
										setupResult = ERRORCODE_SETUP_COOKBOOK_LOOKUPVALUE; // Error "codeBookLookupType invalid"
										break;	
									}
								}
								
							}
						}
						
						// time domain
		
						if (setupResult == ERRORCODE_OK)
						{
							// Up to 64 time-domain values are read, and each must be zero.
							int time_count = setupHeaderReader.getIntLE(6) + 1;
		
							for(int index=0; index<time_count; index++)
							{
								int timeValue = setupHeaderReader.getIntLE(16);
								
								if (timeValue != 0)
								{
									setupResult = ERRORCODE_SETUP_TIMEDOMAIN_TIMEDOMAINTRANSFORMS;
									break;
								}
							}
											
						}
		
		
						
						if (setupResult == ERRORCODE_OK)
						{
							// The floor count is 1 to 64; type 0 fields and book lists are read
							// and discarded, type 1 is walked as below, and any other type fails.
							int count_floors = setupHeaderReader.getIntLE(6) + 1;
		
							for (int i = 0; i < count_floors; i++)
							{
								int floors_type = setupHeaderReader.getIntLE(16);
									
								switch (floors_type)
								{
									case 0: // floors type 0
									{
										int floor0_order = setupHeaderReader.getIntLE(8);
										int floor0_rate = setupHeaderReader.getIntLE(16);
										int floor0_bark_map_size = setupHeaderReader.getIntLE(16);
										int floor0_amplitude_bits = setupHeaderReader.getIntLE(6);
										int floor0_amplitude_offset = setupHeaderReader.getIntLE(8);
										
										int floor0_number_of_books = setupHeaderReader.getIntLE(4) + 1;
										
										for (int floor0_book_number = 0; floor0_book_number < floor0_number_of_books; floor0_book_number++)
										{
											int floor0_book_list = setupHeaderReader.getIntLE(8);
										}
									}
									break;
									
									
									case 1:  // floors type 1
									{
										// Up to 31 partitions each name a 4-bit class; the largest
										// class number sets how many class descriptions follow.
										int floor1_partitions = setupHeaderReader.getIntLE(5);
										int floor1_maximum_class = -1;
		
										int[] classList = new int[floor1_partitions];
										
										for (int number = 0; number < floor1_partitions; number++)
										{
											classList[number] = setupHeaderReader.getIntLE(4);
											if (classList[number] > floor1_maximum_class)
											{
												floor1_maximum_class = classList[number];
											}
										}
										
										int codeBookFloorClassDimensionsList[] = null;
										
										// With zero partitions the maximum stays -1 and the floor
										// is rejected; that break leaves the switch, and the check
										// after the switch ends the floor loop.
										if (floor1_maximum_class >= 0)
										{
											int codeBookClassesCount = floor1_maximum_class+1;
											 
											
											codeBookFloorClassDimensionsList = new int[codeBookClassesCount];
						
											for (int classNumber = 0; classNumber < codeBookClassesCount; classNumber++)
											{
												int codeBookFloorClassDimensions = setupHeaderReader.getIntLE(3) + 1;
		
												int codeBookFloorClassSubClasses = setupHeaderReader.getIntLE(2);
												
												if (codeBookFloorClassSubClasses > 0)
												{
													int codeBookFloorClassMasterBook = setupHeaderReader.getIntLE(8);
												}
												
												// Each class lists 2^subclasses subclass books, one
												// byte each.
												for (int i2 = 0; i2 < (1 << codeBookFloorClassSubClasses); i2++)
												{
													int codeBookFloorClassSubClassBook = setupHeaderReader.getIntLE(8)-1;
												}
		
												codeBookFloorClassDimensionsList[classNumber] = codeBookFloorClassDimensions;
											}
										}
										else
										{
											setupResult = ERRORCODE_SETUP_FLOORS_CLASSDIMENSIONS; // no floor classes
											break;
										}
										
										int floor1_multiplier = setupHeaderReader.getIntLE(2) + 1;
										
										int rangeBits = setupHeaderReader.getIntLE(4);
						
										// Every partition adds as many rangeBits-wide values as
										// its class's dimension count, which is why the class
										// dimensions were stored above.
										for (int classNumber=0;classNumber<floor1_partitions;classNumber++)
										{
											int floor1_class_number = classList[classNumber];
											int subClusters = codeBookFloorClassDimensionsList[floor1_class_number];
											for (int cc = 0; cc < subClusters; cc++)
											{
												int value = setupHeaderReader.getIntLE(rangeBits);
											}
										}
										break;
									}
									
									default:
										setupResult = ERRORCODE_SETUP_FLOORS_FLOORTYPE; // Floor type not in [0;1]
										break;
								}
								
								if (setupResult != ERRORCODE_OK)
								{
									break;
								}
							}
						}
						
						if (setupResult == ERRORCODE_OK)
						{
							int count_residue = setupHeaderReader.getIntLE(6) + 1;
							for(int curResidue=0; curResidue<count_residue; curResidue++)
							{
								int residuumType = setupHeaderReader.getIntLE(16);
								// Only residue types 0 to 2 are accepted.
								if (residuumType > 2)
								{
									setupResult = ERRORCODE_SETUP_RESIDUE_RESIDUETYPE;
									break;
								}
								int residue_begin = setupHeaderReader.getIntLE(24);
								int residue_end = setupHeaderReader.getIntLE(24);
								int residue_partition_size = setupHeaderReader.getIntLE(24)+1;
								int residue_classifications = setupHeaderReader.getIntLE(6)+1;
								int residue_classbook = setupHeaderReader.getIntLE(8);
								
								int[] residue_cascadeValue = new int[residue_classifications];
								
								for(int curClassification=0; curClassification < residue_classifications; curClassification++)
								{
									int high_bits = 0;
									// The cascade mask is 3 low bits plus 5 optional high bits.
									// Example: low 5, flag 1 and high 2 give (2<<3)|5 = 21, with
									// bits 0, 2 and 4 set, so three book bytes are read for that
									// classification.
									int low_bits = setupHeaderReader.getIntLE(3);

									int bitFlag = setupHeaderReader.getIntLE(1);
									if (bitFlag > 0)
									{
										high_bits = setupHeaderReader.getIntLE(5);
									}
		
									residue_cascadeValue[curClassification] =  (high_bits << 3) | low_bits;
								}
		
								for(int curClassification=0; curClassification < residue_classifications; curClassification++)
								{
									for(int b=0; b<8; b++)
									{
										if ( (residue_cascadeValue[curClassification] & (1 << b)) == 1 << b)
										{
		 									int residue_books = setupHeaderReader.getIntLE(8);
										}
									}
								}
							}
						}
		
						if (setupResult == ERRORCODE_OK)
						{
							int number_of_mappings = setupHeaderReader.getIntLE(6)+1;
							for(int curMapping=0; curMapping<number_of_mappings; curMapping++)
							{
								int mapping_type = setupHeaderReader.getIntLE(16);
		
								if (mapping_type != 0)
								{
									setupResult = ERRORCODE_SETUP_MAPPINGS_MAPPINGTYPE;
									break;
								}
		
		
								int submapsFlag = setupHeaderReader.getIntLE(1);
								int number_of_submaps = 1;
								if(submapsFlag > 0)
								{
									number_of_submaps = setupHeaderReader.getIntLE(4) + 1;
								}
								
		
								// Channel count from the identification header, or 2 when that
								// header was not read or holds zero; it sets the field widths
								// below.
								int numberOfAudioChannels =  2;
								if (privateHeaderData.audioChannels > 0)
								{
									numberOfAudioChannels =  privateHeaderData.audioChannels;
								}
		
								int square_polar_flag = setupHeaderReader.getIntLE(1);
								if (square_polar_flag > 0)
								{
									int coupling_steps = setupHeaderReader.getIntLE(8) + 1;
									for(int i=0; i < coupling_steps; i++)
									{
										// Each coupling step reads the magnitude and angle
										// channels in ilog(channels-1) bits each, so 2 channels
										// take 1 bit each and 6 channels take 3.
										int magnitude = setupHeaderReader.getIntLE(ilog(numberOfAudioChannels-1));
										int angle = setupHeaderReader.getIntLE(ilog(numberOfAudioChannels-1));
									}
								}
		
								int reserved = setupHeaderReader.getIntLE(2);
								if (reserved != 0)
								{
									setupResult = ERRORCODE_SETUP_MAPPINGS_MAPPINGRESERVED;
									break;
								}
		
								// Channel-to-submap entries appear only when there is more than
								// one submap.
								if (number_of_submaps > 1)
								{
									for(int i=0; i<numberOfAudioChannels; i++)
									{
										int mux = setupHeaderReader.getIntLE(4);
									}
								}
		
								for(int submap_number=0; submap_number < number_of_submaps; submap_number++)
								{
									int time_config = setupHeaderReader.getIntLE(8);
									int floor_number = setupHeaderReader.getIntLE(8);
									int residue_number = setupHeaderReader.getIntLE(8);
								}
		 	
							}
						}
						
						if (setupResult == ERRORCODE_OK)
						{
							// The mode count is 1 to 64; the array is created only here, so
							// setupModes stays empty if any earlier section failed.
							int mode_count = setupHeaderReader.getIntLE(6) + 1;
							privateHeaderData.initSetupModes(mode_count);
		
							for(int mode_number=0; mode_number<mode_count; mode_number++)
							{
								privateHeaderData.setupModes[mode_number].blockFlag = setupHeaderReader.getIntLE(1);
								privateHeaderData.setupModes[mode_number].windowtype = setupHeaderReader.getIntLE(16);
								privateHeaderData.setupModes[mode_number].transformType = setupHeaderReader.getIntLE(16);
								privateHeaderData.setupModes[mode_number].mapping = setupHeaderReader.getIntLE(8);
							}
							
							// The framing bit must be 1; the modes already stored are kept even
							// when it is not.
							int padding1 = setupHeaderReader.getIntLE(1);
							if (padding1 != 1)
							{
								setupResult = ERRORCODE_SETUP_MODE_RESERVEDBIT;
							}
						}
						
						if (setupResult != ERRORCODE_OK)
						{
							// Logged as a warning with the error code; fields read before the
							// failure stay in the result.
							WMSLoggerFactory.getLogger(VorbisUtils.class).warn(Base64.indexOf(451 / 100, "")+setupResult);
						}	
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception during parsing is logged, and the partly filled object is still
			// returned.
			WMSLoggerFactory.getLogger(VorbisUtils.class).error(Base64.indexOf(109 + 20, ""),e);
		}
		
		// Never null, even for null or malformed data; callers can tell a failed parse only from
		// the field values.
		return privateHeaderData;
	}	
	
}
