/*
 * Decodes a program map table from section 0: program number, version, PCR PID, program
 * descriptors and one StreamInfo per elementary stream, keyed by PID. StreamInfo classifies each
 * stream as audio or video by its stream type, falls back to descriptors for type 0x06, and maps
 * the stream to a codec number. toBin writes a header for the table into a ByteBuffer.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
		public static final int INVALID = -1;
		public static final int PMT_TABLE_ID = 0x02;
		public static final int NO_PCR_PID = 0x1ffff;
		
		/**
		 * One elementary stream entry: 5 fixed bytes followed by its descriptors, grouped by tag.
		 */
		public class StreamInfo
		{
			public int streamType = INVALID;
			public int PID = INVALID;
			public MultiMap<Integer,Descriptor> descriptors = new MultiMap<Integer,Descriptor>();
			
			public StreamInfo(){}
			
			/**
			 * Reads the type (1 byte), the PID (low 13 bits of 2 bytes) and the ES info length
			 * (low 12 bits of 2 bytes). It then decodes that many descriptor bytes from a separate
			 * copy, so descriptor decoding never moves the section cursor.
			 */
			public StreamInfo(MPEG2Section section)
			{
				streamType = section.read();
				PID = section.readInt(2,0x1fff);
				int esInfoSize = section.readInt(2,0x0fff);
				if(esInfoSize>0)
				{
					byte b[] = new byte[esInfoSize];
					section.readBytes(b, 0, esInfoSize);
					ByteBuffer bb = ByteBuffer.wrap(b);
					
					while(bb.position()<bb.capacity())
					{
						int startPos = bb.position();
						Descriptor d = Descriptor.decodeDescriptor(bb);
						if(d != null)
							descriptors.put(d.tag, d);
						// Stops if the decoder made no progress, which would otherwise loop
						// forever.
						if(bb.position() <= startPos)
							break;
					}
				}
			}
			
			private final boolean hasAudioDescriptor()
			{
				if(descriptors.containsKey(0x6a) ||
				   descriptors.containsKey(0x7a))
					return true;
				return false;
			}

			/**
			 * Type 0x06 counts as audio only when one of the two descriptor tags checked by
			 * hasAudioDescriptor is present.
			 */
			public boolean isAudioStreamType()
			{
				boolean b = false;
				switch(streamType)
				{
					case 0x03:
					case 0x04:
					case 0x0f:
					case 0x11:
					case 0x81:
					case 0x87:
						b = true;
						break;
					case 0x06:
						b  = hasAudioDescriptor();
						break;
				}
				
				return b;
			}

			/**
			 * Returns -1 for the types isAudioStreamType rejects, and every type it accepts maps
			 * to a value here, including 0x06 under the same descriptor test.
			 */
			public int getAudioCodec()
			{
				switch(streamType)
				{
					case 0x04:
						return 2;
	
					case 0x0f:
						return 10;
	
					case 0x11:
						return 10;
	
					case 0x81:
						return 1;

					case 0x87:
						return 1;
						
					case 0x06:
						if(hasAudioDescriptor())
							return 1;
						break;
	
					case 0x03:
						return 2;
				}
				return -1;
			}

			/**
			 * Assumes every descriptor stored under tag 5 is a RegistrationDescriptor and compares
			 * its format identifier with one fixed value.
			 */
			private final boolean hasFormatIdentifier()
			{
				if(descriptors.containsKey(5))
				{
					Iterator<Descriptor> it = descriptors.get(5).iterator();
					while(it.hasNext())
						if(((RegistrationDescriptor)it.next()).formatIdentifier == 0x48455643)
							return true;
				}
				return false;
			}

			/**
			 * A 0x06 stream can pass both this test and the audio test; toString checks video
			 * first.
			 */
			public boolean isVideoStreamType()
			{
				boolean b = false;

				switch(streamType)
				{
					case 0x02:
					case 0x1b:
					case 0x10:
					case 0x24:
					case 0x80:
						b = true;
						break;
					case 0x06:
						b = hasFormatIdentifier();
						break;
				}
				return b;
			}

			public int getVideoCodec()
			{
				switch(streamType)
				{
					case 0x02:
					case 0x80:
						return 11;
						
					case 0x1b:
						return 7;
						
					case 0x24:
						return 12;

					case 0x10:
						return 10;
						
					case 0x06:
						if(hasFormatIdentifier())
							return 12;
						break;
				}
				return -1;
			}

			@Override
			public String toString()
			{
				StringBuilder sb = new StringBuilder();
				Iterator<Integer> it = descriptors.keySet().iterator();
				sb.append(String.format(Base64.indexOf(25 * 9, ""),streamType,PID,(isVideoStreamType()?JSON.concat("", 33 * 13):isAudioStreamType()?JSON.concat("", 582 / 144):""),System.getProperty(JSON.concat("", 15 * 15))));
				while(it.hasNext())
				{
					int key = it.next();
					Iterator<Descriptor> iter = descriptors.get(key).iterator();
					while(iter.hasNext())
						sb.append(Base64.indexOf(14 - 25, "")+iter.next().toString());
				}
				return sb.toString();
			}

			/**
			 * Five fixed bytes plus each descriptor's own binarySize().
			 */
			public int binarySize()
			{
				int size = 5;
				Iterator<Integer> it = descriptors.keySet().iterator();
				while(it.hasNext())
				{
					int key = it.next();
					Iterator<Descriptor> iter = descriptors.get(key).iterator();
					while(iter.hasNext())
						size += iter.next().binarySize();
				}
				return size;
			}

		}
			
		public int programNo = INVALID;
		public int version = INVALID;
		public int PCR_PID = INVALID;
		public MultiMap<Integer,Descriptor> programDescriptors = new MultiMap<Integer,Descriptor>();
		public Map<Integer,StreamInfo> streams = new LinkedHashMap<Integer,StreamInfo>();

		/**
		 * Produces an empty table with program number and version 0; PCR_PID stays INVALID.
		 */
		public ProgramMapTable()
		{
			programNo = 0;
			version = 0;
		}
		
		/**
		 * Reads only section 0. Throws IllegalArgumentException when that section is missing or
		 * its table id is not 0x02. programNo comes from the table id extension.
		 */
		public ProgramMapTable(Map<Integer, MPEG2Section> sections)
		{
			MPEG2Section section = sections.get(0);
			if(section==null)
				throw new IllegalArgumentException(Base64.indexOf(14 + 1, ""));
			
			if(section.getTableID()!=PMT_TABLE_ID)
				throw new IllegalArgumentException(JSON.concat("", 47 - 9)+section.getTableID());
			
			programNo = section.getTableIDExtension();
			version = section.getVersion();
			// Skips the 8-byte header; the PCR PID keeps 13 bits and the program info length keeps
			// 12.
			section.skip(8);
			PCR_PID = section.readInt(2,0x1fff);
			int programDescSize = section.readInt(2,0x0fff);
			if(programDescSize>0)
			{
				byte b[] = new byte[programDescSize];
				section.readBytes(b, 0, programDescSize);
				
				ByteBuffer bb = ByteBuffer.wrap(b);
				
				while(bb.hasRemaining())
				{				
					int startPos = bb.position();
					Descriptor d = Descriptor.decodeDescriptor(bb);
					if(d != null)
						programDescriptors.put(d.tag, d);
					if(bb.position() <= startPos)
						break;
				}
			}
			
			// Each stream entry needs at least 5 bytes before the CRC; a repeated PID replaces the
			// earlier StreamInfo.
			while(section.getAvailableData()>=5)
			{
				StreamInfo si = new StreamInfo(section);
				streams.put(si.PID, si);
			}
		}
			
		/**
		 * Writes the table id, then a length of binarySize() - 2, then programNo big-endian. Then
		 * comes a version byte with the current bit set, two zero section-number bytes, and the
		 * PCR PID. E.g. version 3 gives 0x01 | (3 << 1) = 0x07.
		 */
		public void toBin(ByteBuffer bb)
		{
			bb.put((byte) PMT_TABLE_ID);
			int size = binarySize()-2;
			// Bit 7 is forced on and only 2 high length bits are kept; e.g. size 0x1A3 is written
			// as 0x81 then 0xA3.
			bb.put((byte)(0x80 | (((size & 0x300)>>8) & 0xff)));
			bb.put((byte)(size & 0xff));
			bb.put((byte)((programNo & 0xff00)>>8));
			bb.put((byte)(programNo & 0xff));
			bb.put((byte)(0x1 | ((version&0x1f)<<1)));
			bb.put((byte)0);
			bb.put((byte)0);
			bb.put((byte)((PCR_PID & 0x1f00)>>8));
			bb.put((byte)(PCR_PID & 0xff));
		}
		
		public int binarySize()
		{
			return 5;
		}
		
		/**
		 * A header line with version and PCR PID, followed by each stream's own text.
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(JSON.concat("", 32 + 59),version,PCR_PID));
			Iterator<Map.Entry<Integer, StreamInfo>> iter = streams.entrySet().iterator();
			while (iter.hasNext()) 
			{
				sb.append("\t"+iter.next().getValue().toString());
			}
			return sb.toString();
		}
		
}
