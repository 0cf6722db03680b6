/*
 * Decodes live caption user data that carries cc_data triples. For each packet it skips a
 * four-byte header, reads a flags-and-count byte, and keeps only the valid triples as
 * CEA608Command objects. It then wraps those commands in a TimedTextCEA608, feeds them to the
 * shared converter, and passes any pending captions and XDS data to listeners. The converter is
 * flushed when the gap since the last caption reaches the idle time; flush() forces this from
 * outside. Any exception is logged and swallowed.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
	private static final Class<?> classRef = CEA608LiveAMFDecoder.class;
	
	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		super(stream);
	}
	
	/**
	 * Flushes first so that partial captions become pending, delivers them, and then restarts the
	 * idle timer from the given timecode.
	 */
	public void flush(long timecode)
	{
		parser.flush();

		if (parser.hasPendingCaption())
		{
			notifyCaptionsAdded(parser.getPendingCaptions());
		}
		
		if (parser.hasPendingXDSData())
		{
			notifyXDSAdded(parser.getPendingXDSData());
		}
		
		lastCaptionDTS = timecode;
	}
	
	public void parseCaption(long timecode, byte[] userData)
	{
		try
		{
			if (log608AsRaw)
			{
				String str = String.format(JSON.concat("", -40 - 34), 
						stream.getContextStr(),
						timecode,
						DebugUtils.formatBytesInSingleRow(userData, 0, userData.length));
				WMSLoggerFactory.getLogger(null).info(str);
			}

			int pos = 0;

			// With lastCaptionDTS at 1000 and an idle time of 250, a timecode of 1250 flushes
			// before the new commands are processed. The results of that flush are delivered only
			// by the pending checks below, which run only when the process flag is set.
			if ((lastCaptionDTS + idleTimeToFlushDecoder) <= timecode)
			{
				parser.flush();
				lastCaptionDTS = timecode;
			}

			boolean validCaption = true;
			
			int ccSize = userData.length;
			
			pos += 4;

			byte byt1 = userData[pos++];

			// In the flags byte, 0x40 is the process flag and the low five bits are the triple
			// count, so 0x42 means process two triples.
			boolean process_cc_data = (byt1 & 0x40) > 0;
			boolean additional_data = (byt1 & 0x20) > 0;
			int cc_count = (short) (byt1 & 0x1F);

			if (process_cc_data)
			{
				pos++;
				
				// parse out the cc data packets 3 bytes at a time  
				if ((pos + cc_count * 3) > ccSize)
					return;

				ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();

				for(int i=0; i< cc_count; i++)
				{
					byte byt = userData[pos++];

					// Bit 0x04 of each triple's first byte marks it valid, and the low two bits
					// become the command's field. Invalid triples skip their two data bytes.
					boolean cc_valid = (byt & 0x04) > 0;
					short cc_type = (short) (byt & 0x03);

					if (!cc_valid)
					{
						pos += 2;
						continue;
					}

					// The two data bytes are joined with their parity bits kept, so 0x94 and 0x2C
					// give 0x942C. Masking the low byte stops sign extension from overwriting the
					// high byte.
					short byt2 = (short)((short)(userData[pos++] << 8) & (short)0xff00);
					
					short byt3 = (short)((short)(userData[pos++]) & (short)0xff);
					
					commands.add(new CEA608Command(cc_type,(short)(byt2 | byt3)));
					// Only valid triples refresh the timestamp, so packets with no valid data do
					// not delay the idle flush.
					lastCaptionDTS = timecode;
				}

				if (validCaption)
				{
					if (!commands.isEmpty())
					{
						CEA608Command[] commandsArray = commands.toArray(new CEA608Command[commands.size()]);
						
						TimedTextCEA608 tt608 = new TimedTextCEA608(timecode, timecode, commandsArray);
						
						// A line is logged only when the batch has commands that can be parsed.
						if (this.log608AsSCC && tt608.hasParseableCommands())
						{
							WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.indexOf(-60 - 47, ""), 
									stream.getContextStr(),
									tt608.getSCCRepresentation()));
						}

						parser.processNext(tt608);	
					}
					
					if (parser.hasPendingCaption())
						notifyCaptionsAdded(parser.getPendingCaptions());

					if (parser.hasPendingXDSData())
						notifyXDSAdded(parser.getPendingXDSData());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(43 * 29, ""), e);
			e.printStackTrace();
		}
	}
}
