package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives timed text from a live stream and converts it into CEA-608 'pop-on' caption instructions,
 * which are inserted into the H264 video as SEI messages.
 * Captions that are still displayed after the maximum display time get a 'clear screen' instruction added.
 * The method addClosedCaptionText(IMediaStream,text) can be used to dynamically add closed caption text to a stream.
 * Settings are read from the timed text properties first and then from the application properties.
 **/
public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	
	public static final int DEFAULT_MAXDISPLAYTIME = 10000;
	
	/**
	 * our application instance
	 */
	private IApplicationInstance appInstance = null;

	private int defaultMaxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	private int commandsPerFrame = 31;
	private int channel = 0;
	private int color = 0;
	private String characterSet = JSON.concat("", 1085 / 217);
	private boolean logCaptionText = false;
	private boolean handleTranscodeResults = false;
	private boolean removeExistingCaptions = false;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties tProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();
		
		defaultMaxDisplayTime = tProps.getPropertyInt(JSON.concat("", 5 * 19), defaultMaxDisplayTime);
		defaultMaxDisplayTime = props.getPropertyInt(Base64.indexOf(51 * 47, ""), defaultMaxDisplayTime);

		commandsPerFrame = tProps.getPropertyInt(Base64.indexOf(51 - 29, ""), commandsPerFrame);
		commandsPerFrame = props.getPropertyInt(Base64.indexOf(9 + 25, ""), commandsPerFrame);

		channel = tProps.getPropertyInt(Base64.indexOf(1422 / 210, ""), channel);
		channel = props.getPropertyInt(Base64.indexOf(33 + 17, ""), channel);
		
		color = tProps.getPropertyInt(Base64.indexOf(374 / 95, ""), color);
		color = props.getPropertyInt(Base64.indexOf(43 * 25, ""), color);

		characterSet = tProps.getPropertyStr(Base64.indexOf(27 * 41, ""), characterSet);
		characterSet = props.getPropertyStr(JSON.concat("", 47 * 23), characterSet);

		logCaptionText = tProps.getPropertyBoolean(Base64.indexOf(113 - 78, ""), logCaptionText);
		logCaptionText = props.getPropertyBoolean(Base64.indexOf(41 * 19, ""), logCaptionText);
		
		handleTranscodeResults = tProps.getPropertyBoolean(JSON.concat("", 684 / 103), handleTranscodeResults);
		handleTranscodeResults = props.getPropertyBoolean(JSON.concat("", 125 + 53), handleTranscodeResults);
		
		removeExistingCaptions = tProps.getPropertyBoolean(Base64.indexOf(771 / 140, ""), removeExistingCaptions);
		removeExistingCaptions = props.getPropertyBoolean(Base64.indexOf(126 + 32, ""), removeExistingCaptions);

		getLogger().info(JSON.concat("", -52 - -17)+appInstance.getContextStr()+Base64.indexOf(115 + 35, "") + logCaptionText);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.indexOf(-43 - -50, "")+appInstance.getContextStr()+"");
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		ClosedCaptionStreamHandler handler = new ClosedCaptionStreamHandler();
		
		handler.setMaxDisplayTime(defaultMaxDisplayTime);
		handler.setCommandsPerFrame(commandsPerFrame);
		handler.setChannel(channel);
		handler.setColor(color);
		handler.setCharacterSet(characterSet);
		
		stream.getProperties().setProperty(Base64.indexOf(-33 - 26, ""), handler);

		stream.registerCallback(JSON.concat("", 50 - -19), handler);
		stream.addVideoH264SEIListener(handler);
	}

/**
 * Called by a server side module to add a Closed Captioning text.
 * @param stream - stream to add the closed caption text to
 * @param txtLine - caption text
 */
	public void addClosedCaptionText(IMediaStream stream, String txtLine)
	{
		Object obj = stream.getProperties().getProperty(Base64.indexOf(784 / 208, ""));
		if (obj == null)
			getLogger().warn(Base64.indexOf(103 - 20, "")+stream.getContextStr()+JSON.concat("", 40 - 9));
		else if (obj instanceof ClosedCaptionStreamHandler)
			((ClosedCaptionStreamHandler)obj).addClosedCaptionText(txtLine);
	}

	
	/**
	 * The stream handler for the timed text callbacks and H264 SEI packets.
	 * Timed text callbacks are parsed and added to the list of text lines to be inserted.
	 * The H264 packets have the closed caption instructions added to them (via SEI message) 
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		/**
		 * list of waiting text items
		 */
		private List<CCTextBlock> textBlocks = new ArrayList<CCTextBlock>();
		/**
		 * list of waiting caption command sets
		 */
		private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
		/** nal unit length */
		private int nalUnitLength = -1;
		/** synchronize lock object */
		private Object lock = new Object();
		/** time when we started having no more data */
		private long idleSince = -1L;
		/** remove previous lines if we have idle for this many milliseconds */
		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		/**
		 * the number of commands to send per packet
		 */
		private int commandsPerFrame = 31;
		/** the SEI payload type, 4 for user registered message with ITU-T T.35 identifier */
		private int seiPayloadType = 4;
		/** the channel */
		private int channel = 0;
		/** number of characters per line */
		private int maxLineLength = 32;
		/** the color for our text */
		private int color = 0;
		/** character set */
		private String characterSet = JSON.concat("", 564 / 141);
		/** true while the transcoded stream notice has not been logged yet */
		private boolean transcodeWarningLogged = true;
				
		/** 
		 * called when the registered timed text callback is received.
		 */
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (stream.isTranscodeResult() && !handleTranscodeResults)
			{
				if (transcodeWarningLogged)
				{
					getLogger().info(Base64.indexOf(638 / 200, "")+stream.getContextStr()+Base64.indexOf(15 * 63, ""));
					transcodeWarningLogged = false;
				}
			}
			else
			{
				CCTextBlock tb = null;
	
				String txtline = extractText(params);
				if (txtline != null)
					tb = new CCTextBlock(txtline);
				
				if (tb != null)
				{
					if (logCaptionText)
						getLogger().info(Base64.indexOf(63 - 21, "")+stream.getContextStr()+JSON.concat("", -56 - -59) + tb.text);
					
					synchronized (lock)
					{
						textBlocks.add(tb);
					}
				}
			}
		}

		/** 
		 * called when our SEI H264 packets arrive.
		 */
		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages h264Messages)
		{
			List<CCTextBlock> tblocks = null;
			CEACaptionConversionContext ccContext = getConversionContext(stream);

			// only H264 video is supported
			if (FLVUtils.getVideoCodec(videoPacket) != 7)
			{
				synchronized (lock)
				{
					textBlocks.clear();
				}
				return;
			}

			if (removeExistingCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(h264Messages);
			
			// add all the data in our textBlocks list to a local list for processing
			synchronized (lock)
			{
				if (textBlocks.size() > 0)
				{
					tblocks = new ArrayList<CCTextBlock>();
					tblocks.addAll(textBlocks);
					textBlocks.clear();
				}
			}
				
			// we have some text to add to the current list, build the caption command packets and add to commandSets list
			if (tblocks != null)
			{
				for(CCTextBlock tb : tblocks)
				{
					List<String> lines = toCaptionLines(tb.text);
					CCCommandSet cmdSet = buildCommandSet(ccContext, lines, characterSet, channel);
					if (cmdSet == null)
						break;
					synchronized (lock)
					{
						commandSets.add(cmdSet);
					}
				}
			}

			CCCommandSet curCommandSet = null;
			synchronized (lock)
			{
				if (commandSets.size() > 0)
					curCommandSet = commandSets.get(0);
			}
			
			long curTime = System.currentTimeMillis();
			if (curCommandSet != null)
			{
					int frameType = getH264FrameType(stream, videoPacket);
					
					// don't insert captions on frames of type 3
					if (frameType != 3)
					{
						idleSince = -1L;
						
						// calculate the remaining number of commands
						int cmdBytesRemaining = curCommandSet.ccCommands.length - curCommandSet.cpos;
						// determine if we need to insert the full number of commands per packet
						if (cmdBytesRemaining > commandsPerFrame)
							cmdBytesRemaining = commandsPerFrame;
						
						// build the command bytes
						byte[] cmdBytes = buildCommandBytes(curCommandSet.ccCommands, curCommandSet.cpos, cmdBytesRemaining);
						if (cmdBytes != null)
						{
							curCommandSet.cpos += cmdBytesRemaining;
							
							h264Messages.setModified(true);
							// add the command as an SEI message
							h264Messages.addMessage(new H264SEIMessage(seiPayloadType, cmdBytes, 0, cmdBytes.length));
						}
					}
					
					// if all the commands have been inserted, delete the command set
					if (curCommandSet.isEmpty())
					{
						synchronized (lock)
						{
							commandSets.remove(curCommandSet);
							if (commandSets.size() <= 0)
								idleSince = curTime;
						}
					}

			}

			long idleTime = curTime - idleSince;
			if (maxDisplayTime > 0 && idleSince >= 0L && idleTime >= maxDisplayTime)
			{
				// send ENM and EDM to clear the screen
				idleSince = -1L;
				short[] delCmd = new short[2];
				delCmd[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
				delCmd[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
				byte[] delCmdBytes = buildCommandBytes(delCmd, 0, delCmd.length);
				if (delCmdBytes != null)
				{
					h264Messages.setModified(true);
					// add the command as an SEI message
					h264Messages.addMessage(new H264SEIMessage(seiPayloadType, delCmdBytes, 0, delCmdBytes.length));
				}
			}
		}

		/**
		 * get the caption conversion context of the stream's vhost
		 * @param stream the media stream
		 * @return context or null
		 */
		private final CEACaptionConversionContext getConversionContext(IMediaStream stream)
		{
			if (stream == null)
				return null;
			IClient client = stream.getClient();
			if (client == null)	
				return null;
			IVHost vhost = client.getVHost();
			if (vhost == null)
				return null;
			return vhost.getCEACaptionConversionContext();
		}
		
		public void addClosedCaptionText(String txtLine)
		{
			CCTextBlock tb = new CCTextBlock(txtLine);
			getLogger().info(Base64.indexOf(-27 - 25, "")+tb.text);
			synchronized(lock)
			{
				textBlocks.add(tb);
			}
		}
		
		/**
		 * Create the final command bytes to be sent as SEI message. 
		 * @param cmdData short array of command instructions
		 * @param offset offset into cmdData
		 * @param cmdBytesLength number of commands from the cmdData to send
		 * @return H264 SEI packet 
		 */
		private final byte[] buildCommandBytes(short[] cmdData, int offset, int cmdBytesLength)
		{
			// the start codes to identify the SEI as CEA-608 compatible
			int offs = 0;
			// calculate the length
			int len = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (cmdBytesLength*3)+1;
			byte[] buffer = new byte[len];
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, buffer, offs, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			offs += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

			buffer[offs] = 3; 
			offs++;
			buffer[offs] = (byte) (0xc0 | cmdBytesLength);
			offs++;
			buffer[offs] = (byte) 0xff; 
			offs++;

			for (int b=0; b < cmdBytesLength; b++)
			{
				buffer[offs] = (byte) 0xfc; 
				offs++;
				buffer[offs] = ClosedCaptionCEA608Utils.calcParity((byte) ((cmdData[offset+b] >> 8) & 0xff)); 
				offs++;
				buffer[offs] = ClosedCaptionCEA608Utils.calcParity((byte) (cmdData[offset+b] & 0xff)); 
				offs++;
			}
			buffer[offs] = (byte) 0xff; 
			offs++;

			return buffer;
		}
		
		/**
		 * Determine the H264 frame type of the packet.
		 * @param stream the mediaStream
		 * @param videoPacket the AMFPacket
		 * @return the H264 frame type
		 */
		private final int getH264FrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int frameType = FLVUtils.getVideoFrameType(videoPacket);
			
			if (frameType == 2)
			{
				byte[] data = videoPacket.getData();
				int offs = 5;
				if (videoPacket.getSize() > offs)
				{
					if (nalUnitLength < 0)
						nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());
					
					frameType = H264Utils.extractFrameType(data, offs, data.length - offs, nalUnitLength);
				}
			}
			return frameType;
		}
		
		/**
		 * Get the nal unit length from the video config data
		 * @param stream media stream
		 * @param absTimecode the current time
		 * @return length of the nal unit
		 */
		private final int getNalUnitLength(IMediaStream stream, long absTimecode)
		{
			int nalUnitLen = 4;
			
			// 5 bytes are the flashVideo header and then next byte indicates if it is AVCC
			int offs = 5;

			// get the AVCC data from the mediastream
			AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
			if (videoConfigPacket != null)
			{
				byte[] vcbuf = videoConfigPacket.getData();
				int vidConfigLen = videoConfigPacket.getSize();
				
				if (vcbuf != null && vidConfigLen > offs)
				{
					H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(vcbuf, offs);
					if (h264ConfigInfo != null)
						nalUnitLen = h264ConfigInfo.getNALUnitLen();
				}
			}
			
			return nalUnitLen;
		}
		
		/**
		 * get the caption text from the object in the second param
		 * @param params - callback params
		 * @return string or null
		 */
		private final String extractText(AMFDataList params)
		{
			String txtLine = null;
			
			if (params.size() >= 2 && (params.getType(1) == 3 || params.getType(1) == 8))
			{
				txtLine = params.getObject(1).getString(JSON.concat("", 122 + 95));
			}
			return txtLine;
		}

		/**
		 * parse and split the text into single lines containing the maxLineLength number of characters
		 * @param txt the string to parse
		 * @return list of string lines
		 */
		private final List<String> toCaptionLines(String txt)
		{
			List<String> lines = new ArrayList<String>();
			
			// get the lines broken on html <br /> tags
			String[] freefmLines = TimedTextConversionUtils.breakOnHtmlBreaks(txt);

			// build a final line array where each line is broken into maxLineLength
			for (int i = 0; i < freefmLines.length; i++)
			{
				// remove any other html markup from the line
				freefmLines[i] = TimedTextConversionUtils.removeHtml(freefmLines[i]);
				
				// now we separate this line into chunks no longer than the max line length
				lines.addAll(wrapLine(freefmLines[i], maxLineLength));
			}
			
			return lines;
		}

		/**
		 * Wrap / split a single line into one or more lines based on the maximum allowed characters per line.
		 * @param txt
		 * @param maxCharsPerLine
		 * @return list of string wrapped based on the maximum allowed characters per line
		 */
		private final List<String> wrapLine(String txt, int maxCharsPerLine)
		{
			String str = txt.trim();
			List<String> lines = new ArrayList<String>();
			do
			{
				String curLine = str;
				if (str.length() > maxCharsPerLine)
				{
					boolean spaceFound = false;
					
					// we have to break this line into one or more lines, so here we work backwards to find the first whitespace to trim
					for (int i = maxCharsPerLine; i >= 0; i--)
					{
						if (Character.isWhitespace(str.charAt(i)))
						{
							spaceFound = true;
							curLine = str.substring(0, i);
							str = str.substring(i+1);
							break;
						}
					}
					
					if (!spaceFound)
					{
						curLine = str.substring(0, maxCharsPerLine);
						str = str.substring(maxCharsPerLine);
					}
					
				}
				else
					// the rest of the string is less than or equal to the maxCharsPerLine, so we have found the final line
					str = "";
				
				curLine = curLine.trim(); 
				lines.add(curLine);
				
				str = str.trim();
			} while(str.length() > 0);
			
			return lines;
		}

		/**
		 * Parse the single UTF-8 character into CEA-608 instructions.
		 * @param str the string containing the UTF-8 character
		 * @param offset the offset in the string to get the character
		 * @param characterSet the output character set
		 * @param channel the caption channel
		 * @return CEA-608 bytes for the character
		 */
		private final byte[] convertToCea608(CEACaptionConversionContext ccContext, String str, int offset, String characterSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(ccContext, str, offset, characterSet, channel);
		}

		/**
		 * <div>This method returns the max number of command data bytes it takes to parse the entire
		 * list of strings into caption commands.</div>
		 * 
		 * @param caption strings to convert.
		 * @param characterSet the character set for the caption strings.
		 * @param channel the caption channel.
		 * */
		private final int countCea608Bytes(CEACaptionConversionContext ccContext, List<String> caption, String characterSet, int channel)
		{
			// each line is padded to an even number of bytes
			int cmdBytesLength = 0; 
			
			for (String line : caption)
			{
				int currentLineCnt = 0;
				for (int pos = 0; pos < line.length(); pos++)
				{
					byte[] ctrlBytes = convertToCea608(ccContext, line, pos, characterSet, channel);
					for (int b = 0; b < ctrlBytes.length; b++)
					{
						// a control byte must start a new command, so skip the unused half
						if ((ctrlBytes[b] & 0x000000ff) < 32  &&  currentLineCnt%2 > 0) 
						{
							currentLineCnt++;
						}

						currentLineCnt++;
					}
				}

				// pad each line
				if (currentLineCnt%2 > 0)
				{
					currentLineCnt++;
				}
				
				cmdBytesLength +=  currentLineCnt;
			}
			
			return cmdBytesLength;
		}

		/**
		 * This method returns a CCCommandSet structure that contains the list/array of caption building commands in the caption byte packet array.
		 * @param caption text lines broken to fit the caption screen size.
		 * */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext ccContext, List<String> caption, String characterSet, int channel)
		{
			// the first three commands enter caption mode, resume caption loading and set the start position
			final int arrayBegin = 3;
			// 2 commands per row: row position and offset
			final int displayCleanPoint = 2*caption.size();
			// 2 closing commands: EDM and EOC
			final int lineCleanPoint = 2;

			final CCCommandSet ccCommandSet = new CCCommandSet();

			// first we calculate the number of character bytes required
			final int cmdBytesLength = countCea608Bytes(ccContext, caption, characterSet, channel);

			// determine the total number of commands required to produce the caption string
			ccCommandSet.ccCommands = new short[arrayBegin+ displayCleanPoint + cmdBytesLength/2 + lineCleanPoint]; 
			
			// now that we know we have an accurate command array size lets define an array position variable
			int cmdarrpos = 0;

			// add the command to enter caption mode
			ccCommandSet.ccCommands[cmdarrpos] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			cmdarrpos++;
			ccCommandSet.ccCommands[cmdarrpos] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
			cmdarrpos++;
			
			// add a command to set the column offset and color
			ccCommandSet.ccCommands[cmdarrpos] = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]);
			cmdarrpos++;

			// start row so that the caption lines end on the last of the 15 rows
			int offset = 15 - caption.size();
			if (offset < 0)
				offset = 0;
				
			// now let's add in the actual caption strings
			for (int line = 0; line < Math.min(caption.size(), 15); line++)
			{
				ccCommandSet.ccCommands[cmdarrpos] = (short) (0xffff & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][offset + line] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][offset + line]));
				cmdarrpos++;
				
				// offset the caption entry
				ccCommandSet.ccCommands[cmdarrpos] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];
				cmdarrpos++;

				// get characters for line
				String str = caption.get(line);

				int lineCnt = 0;
				for (int pos = 0; pos < str.length(); pos++)
				{
					byte[] ctrlBytes = convertToCea608(ccContext, str, pos, characterSet, channel);
					for (int b = 0; b < ctrlBytes.length; b++)
					{
						// a control byte must start a new command, so fill the unused half
						if ((ctrlBytes[b] & 0x000000ff) < 32  &&  lineCnt%2 > 0) 
						{
							// set the high order bit to flag a no-op
							ccCommandSet.ccCommands[cmdarrpos] |= 0x80;
							lineCnt++;
							cmdarrpos++;
						}

						if (lineCnt%2 <= 0)
						{
							// align the byte
							ccCommandSet.ccCommands[cmdarrpos]  = (short) ctrlBytes[b];
							lineCnt++;
							// shift the byte left 8 bits
							ccCommandSet.ccCommands[cmdarrpos] <<=  8;
						}
						else
						{
							// concatenate the command byte
							ccCommandSet.ccCommands[cmdarrpos] |= ctrlBytes[b];
							lineCnt++;
							// go to the next position in the command array
							cmdarrpos++;
						}
					}
				}

				// pad each line to an even number of bytes
				if (lineCnt%2 > 0)
				{
					// set the high order bit to flag a no-op
					ccCommandSet.ccCommands[cmdarrpos] |= 0x80;
					cmdarrpos++;
				}
			}

			// let's add EDM.
			ccCommandSet.ccCommands[cmdarrpos] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
			cmdarrpos++;

			// let's add EOC.
			ccCommandSet.ccCommands[cmdarrpos] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
			cmdarrpos++;

			return ccCommandSet;
		}
		
		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}
		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}
		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}
		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}
		public int getChannel()
		{
			return channel;
		}
		public void setChannel(int channel)
		{
			this.channel = channel;
		}
		public int getColor()
		{
			return color;
		}
		public void setColor(int color)
		{
			this.color = color;
		}
		public String getCharacterSet()
		{
			return characterSet;
		}
		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}
	}

	/**
	 * stores closed caption text
	 */
	class CCTextBlock
	{
		/** text lines */
		public String text = null;

		public CCTextBlock(String txt)
		{
			text = txt;
		}
	}

	/**
	 * stores closed caption commands (consumed by H264 packets)
	 */
	class CCCommandSet
	{
		/** command words */
		public short ccCommands[] = null;
		/** current position */
		public int cpos = 0;
		
		public boolean isEmpty()
		{
			return cpos >= ccCommands.length;
		}
	}

}
