/*
 * Decodes a stream of CEA-608 closed-caption byte pairs into timed-text caption entries and XDS
 * data packets. The outer converter owns one converter per field (0 and 1) and passes each
 * TimedTextCEA608 sample to every enabled field converter. Each field converter keeps only the
 * commands tagged with its field number and sends each through parseCommand. That method checks
 * parity and then routes XDS bytes, control codes and printable pairs to handlers that draw into
 * per-channel display and buffer memories and switch the caption mode. Finished captions and XDS
 * packets wait in per-field pending lists until callers drain them with getPendingCaptions and
 * getPendingXDSData, while warnings and errors flow back through the outer converter to a
 * replaceable handler that by default logs them.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The converter is also its own default error handler, so until setParserErrorHandler replaces it,
 * warnings and errors go to the log prefixed with contextStr.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	/**
	 * One converter per field, indexed by field number; the array length also bounds the field
	 * checks in setFieldEnabled and isFieldEnabled.
	 */
	private CEA608ToTimedTextSingleFieldConverter[] converters = null;
	private final static Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;

	/**
	 * Defaults to this converter; setting it to null silences all notifications, because
	 * notifyParserWarning and notifyParserError test for null before forwarding.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	/**
	 * Together with parserErrorsEnabled, gates logging in the default handleParserWarning and
	 * handleParserError implementations.
	 */
	private boolean parserWarningsEnabled = true;
	private boolean parserErrorsEnabled = true;
	private boolean debugVerboseParsing = false;
	/**
	 * Prepended to every logged warning, error and debug line so that messages from several
	 * streams can be told apart.
	 */
	protected String contextStr = "";
	private boolean skipParityWarnings = false;

	/**
	 * Per-field switches read by processNext; only indices 0 and 1 can be changed, since the
	 * setter rejects anything above converters.length-1, which is 1.
	 */
	private boolean[] fieldEnabled = { true, true, false, false };

	public CEA608ToTimedTextConverter()
	{
		converters = new CEA608ToTimedTextSingleFieldConverter[2];
		converters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		converters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}

	/**
	 * Out-of-range fields are ignored without error; for example, setFieldEnabled(2, true) changes
	 * nothing.
	 */
	public void setFieldEnabled(short field, boolean isEnabled)
	{
		if (field < 0 || field > (converters.length-1))
			return;
		fieldEnabled[field] = isEnabled;
	}
	
	/**
	 * Returns false for any field outside 0..1 instead of throwing.
	 */
	public boolean isFieldEnabled(short field)
	{
		if (field < 0 || field > (converters.length-1))
			return false;
		return fieldEnabled[field];
	}
	
	/**
	 * Only the field-1 converter receives this flag; field 0 keeps false, so packets parsed on
	 * field 0 are never moved to its pending XDS list.
	 */
	public void setXDSParsingEnabled(boolean isEnabled)
	{
		converters[1].setXDSParsingEnabled(isEnabled);
	}
	
	public boolean isXDSParsingEnabled()
	{
		return converters[1].isXDSParsingEnabled();
	}
	
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return parserErrorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler handler)
	{
		this.parserErrorHandler = handler;
	}

	public boolean isDebugVerboseParsing()
	{
		return debugVerboseParsing;
	}

	/**
	 * The flag is copied into both field converters, because each one checks its own copy before
	 * logging.
	 */
	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugVerboseParsing = debugVerboseParsing;
		converters[0].setDebugVerboseParsing(debugVerboseParsing);
		converters[1].setDebugVerboseParsing(debugVerboseParsing);
	}

	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}

	/**
	 * Propagated to both fields; when it is true, verifyParity accepts every command without
	 * checking parity.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		converters[0].setSkipParityWarnings(skipParityWarnings);
		converters[1].setSkipParityWarnings(skipParityWarnings);
	}

	/**
	 * A disabled field sees nothing, not even the timestamp update, so its start time stays where
	 * it was until it is enabled again.
	 */
	public void processNext(TimedTextCEA608 cea608)
	{
		if (fieldEnabled[0])
			converters[0].processNext(cea608);
		if (fieldEnabled[1])
			converters[1].processNext(cea608);
	}

	/**
	 * Flushes both fields whatever their enabled flags are; this is needed at end of stream so
	 * that text still held in memories becomes pending entries.
	 */
	public void flush()
	{
		converters[0].flush();
		converters[1].flush();
	}

	/**
	 * Locks the outer converter, and each field also locks its own list, so adding to a list
	 * contends only on that list's lock.
	 */
	public boolean hasPendingCaption()
	{
		synchronized (this)
		{			
			return converters[0].hasPendingCaption() || converters[1].hasPendingCaption();
		}
	}

	/**
	 * Field 0 entries come first, then field 1 entries; each field list is emptied as it is
	 * copied, and the result is an empty list, never null, when nothing is waiting.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		if (hasPendingCaption())
		{
			synchronized (this)
			{
				list.addAll(converters[0].getPendingCaptions());
				list.addAll(converters[1].getPendingCaptions());
			}
		}
		return list;
	}

	public boolean hasPendingXDSData()
	{
		synchronized (this)
		{			
			return converters[0].hasPendingXDSData() || converters[1].hasPendingXDSData();
		}
	}

	/**
	 * Works the same way as getPendingCaptions: field 0 packets first, then field 1 packets, each
	 * source list cleared, and an empty list when nothing is waiting.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
		if (hasPendingXDSData())
		{
			synchronized (this)
			{
				list.addAll(converters[0].getPendingXDSData());
				list.addAll(converters[1].getPendingXDSData());
			}
		}
		return list;
	}

	/**
	 * Field converters reach the handler through this method, which passes the outer converter as
	 * the source.
	 */
	public void notifyParserWarning(String msg)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, msg);
	}

	public void notifyParserError(String msg)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, msg);
	}

	/**
	 * Compares the command's descriptive string from CEA608XDSUtils with one fixed lookup string
	 * and rejects the command on a match; handleXDSData drops start and continue packets rejected
	 * here.
	 */
	public boolean isValidXDSCommand(short commandNoParity)
	{
		if (Base64.indexOf(13 * 17, "").equals(CEA608XDSUtils.getXDSCommandString(commandNoParity)))
			return false;
		else 
			return true;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * Both warnings and errors are logged at warn level when their flag is on.
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String msg)
	{
		if (parserWarningsEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + msg);
		}
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String msg)
	{
		if (parserErrorsEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + msg);
		}
	}

	/**
	 * Holds all parse state for one field. As a non-static inner class it reaches the outer
	 * loggerClass and isValidXDSCommand directly.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		/**
		 * Receives every warning and error this field raises, after the notifying guard lets it
		 * through.
		 */
		private CEA608ToTimedTextConverter converter = null;
		private short fieldNumber = -1;

		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;
		/**
		 * Holds the last control code acted on, so that the second copy of a doubled code can be
		 * dropped; it is reset to 0 after a drop, by character pairs, and by codes
		 * parseControlCode does not match.
		 */
		private short lastCommand;

		// 0 none, 1 pop-on, 2-4 roll-up, 5 paint-on, 6 and 7 text, 8 XDS
		private int mode = 0;
		/**
		 * Channel of the most recent control code. The drawing helpers use this value, not the
		 * channel of the character pair itself, so text lands in the channel the last control code
		 * selected.
		 */
		private short ccChannel = 0;

		/**
		 * Start time of the caption being built; -1 means unset, and the next processNext or
		 * setPopOnMode fills it from currentTime.
		 */
		protected long currentStartTime = -1L;
		protected long currentTime = 0L;
		/**
		 * Set to currentTime whenever roll-up or paint-on drawing touches a buffer memory.
		 */
		private long lastCharacterTime = -1L;
		private long pendingTime = -1L;

		/**
		 * Indexed by CC channel 0 or 1. Pop-on text is drawn into display memory and swapped out
		 * by EOC; roll-up and paint-on text is drawn into buffer memory and emitted from it.
		 */
		private CEA608DisplayMemory[] displayMemories = null;
		private CEA608DisplayMemory[] bufferMemories = null;

		private ArrayList<TimedTextEntry> pendingEntries = new ArrayList<TimedTextEntry>();

		/**
		 * The packet that appendXDSBytes fills while in mode 8; while it is null, XDS payload
		 * bytes are discarded.
		 */
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		/**
		 * The caption mode to return to when an XDS finish code ends a packet.
		 */
		private int savedMode = 0;

		/**
		 * Unfinished packets keyed by their start-form command code, so that a continue code can
		 * resume the right packet after other data has been interleaved.
		 */
		private HashMap<Short, XDSCommand> xdsCommands = new HashMap<Short, XDSCommand>();

		private boolean xdsParsingEnabled = false;
		
		private boolean[] channelEnabled = { true, true };
		private boolean[] channelActive = { true, true };

		/**
		 * Once a warning or error has been forwarded, further ones are suppressed until a
		 * mode-changing handler clears this flag, so at most one notification goes out per mode
		 * change.
		 */
		private boolean notifying = false;
		
		/**
		 * Raw 7-bit bytes of every command since the last emitted entry; they are attached to the
		 * next caption entry and then cleared.
		 */
		private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();

		/**
		 * Each channel gets its own display memory and buffer memory, and all four keep a back
		 * reference to this field converter.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short fieldNumber, CEA608ToTimedTextConverter converter)
		{
			this.converter = converter;
			this.fieldNumber = fieldNumber;

			displayMemories = new CEA608DisplayMemory[2];
			displayMemories[0] = new CEA608DisplayMemory((short)0, this);
			displayMemories[1] = new CEA608DisplayMemory((short)1, this);

			bufferMemories = new CEA608DisplayMemory[2];
			bufferMemories[0] = new CEA608DisplayMemory((short)0, this);
			bufferMemories[1] = new CEA608DisplayMemory((short)1, this);
		}

		/**
		 * @param xdsParsingEnabled
		 *            the xdsParsingEnabled to set
		 */
		public void setXDSParsingEnabled(boolean xdsParsingEnabled)
		{
			this.xdsParsingEnabled = xdsParsingEnabled;
		}
		
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}

		/**
		 * @return the debugVerboseParsing
		 */
		public boolean isDebugVerboseParsing()
		{
			return debugVerboseParsing;
		}

		/**
		 * @param debugVerboseParsing
		 *            the debugVerboseParsing to set
		 */
		public void setDebugVerboseParsing(boolean debugVerboseParsing)
		{
			this.debugVerboseParsing = debugVerboseParsing;
		}

		/**
		 * @return the skipParityWarnings
		 */
		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}

		/**
		 * @param skipParityWarnings
		 *            the skipParityWarnings to set
		 */
		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}

		/**
		 * The sample's start time becomes currentTime for every command in it; the first sample
		 * after a reset also marks the caption start.
		 */
		public void processNext(TimedTextCEA608 cea608)
		{
			currentTime = cea608.getStartTime();
			if (currentStartTime == -1)
				currentStartTime = currentTime;

			for (CEA608Command cmd : cea608.ccCommands)
			{
				if (cmd.field == fieldNumber)
				{
					parseCommand(cmd);
				}
			}
		}

		/**
		 * In roll-up or paint-on mode, any buffered text on each channel is emitted directly.
		 * Otherwise an EOC command is built for each channel that still has text, so in pop-on
		 * mode the composed caption is queued as if end-of-caption had arrived.
		 */
		public void flush()
		{
			if (isRollUpMode())
			{
				CEA608DisplayMemory mem0 = bufferMemories[0];
				if (mem0 != null && mem0.hasCharacters())
					emitCaption((short)0);

				CEA608DisplayMemory mem1 = bufferMemories[1];
				if (mem1 != null && mem1.hasCharacters())
					emitCaption((short)1);
			}
			else
			{
				CEA608DisplayMemory mem0 = displayMemories[0];
				if (mem0 != null && mem0.hasCharacters())
					handleControlCodeEOC(new CEA608Command(fieldNumber, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));

				CEA608DisplayMemory mem1 = displayMemories[1];
				if (mem1 != null && mem1.hasCharacters())
					handleControlCodeEOC(new CEA608Command(fieldNumber, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
			
			// Cleared so that bytes from before the flush are not attached to the next caption.
			pendingBytes.clear();
		}

		public boolean hasPendingCaption()
		{
			if (pendingEntries == null)
				return false;
			// Locks the same list monitor that addPendingEntry uses.
			synchronized (pendingEntries)
			{
				return !pendingEntries.isEmpty();
			}
		}

		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption())
			{
				// The copy and the clear happen under one lock, so an entry added by
				// addPendingEntry cannot slip in between them and be lost.
				synchronized (pendingEntries)
				{
					list.addAll(pendingEntries);
					pendingEntries.clear();
				}
			}
			return list;
		}

		public boolean hasPendingXDSData()
		{
			if (pendingXDSCommands == null)
				return false;
			synchronized (pendingXDSCommands)
			{
				return !pendingXDSCommands.isEmpty();
			}
		}

		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
			if (hasPendingXDSData())
			{
				synchronized (pendingXDSCommands)
				{
					list.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			return list;
		}

		/**
		 * Returns false only when parity fails, and in that case the bytes are not recorded; every
		 * other path returns true. Bytes are masked to 7 bits; for example, command 0x9420 gives
		 * hb 0x14 and lb 0x20.
		 */
		protected boolean parseCommand(CEA608Command cmd)
		{
			boolean isHandled = false;
			short commandCode = cmd.command;
			boolean valid = verifyParity(cmd);
			if (!valid)
				return false;

			byte hb = (byte)((commandCode & 0x7F00) >> 8);
			byte lb = (byte)(commandCode & 0x7F);
			// Bytes are recorded before dispatch, so control codes also appear in the raw data
			// attached to the next caption entry.
			pendingBytes.add(hb);
			pendingBytes.add(lb);
			
			short field = cmd.field;

			// An XDS high byte (0x01-0x0F) is checked before anything else; parseXDSControlCode
			// returns true on both of its paths.
			if(isXDSByte(hb, lb))
			{
				isHandled = parseXDSControlCode(cmd);
				if (isHandled)
					return true;
				else
				{
					notifyParserWarning(String.format(JSON.concat("", 695 / 193), cmd));
					return true;
				}
			}

			// High bytes 0x10-0x1F are control codes; all other pairs are XDS payload in mode 8 or
			// text otherwise.
			if (isControlCodeByte(hb))
			{
				// a repeated control code is transmitted twice and handled once
				if (commandCode == lastCommand)
				{
					lastCommand = 0;
					return true;
				}

				// Updated before any handler runs, so this code and the characters after it use
				// the channel this code carries.
				ccChannel = cmd.getCCChannel();

				lastCommand = commandCode;

				// Order matters, because the first parser that returns true wins: misc codes, then
				// preamble address codes, then mid-row 0x11/0x19 codes in 0x20-0x2F, then the
				// remaining 0x11-0x13 extended characters, then Norpak 0x17 codes, then background
				// and foreground opacity codes.
				isHandled = parseMiscControl(cmd);
				if (isHandled)
					return true;

				isHandled = parsePreambleControl(cmd);
				if (isHandled)
					return true;

				isHandled = parseMidrowControl(cmd);
				if (isHandled)
					return true;

				isHandled = parseExtendedCharacterControl(cmd);
				if (isHandled)
					return true;

				// norpak
				isHandled = parseNorpakControl(cmd);
				if (isHandled)
					return true;

				isHandled = parseControlCode(cmd);
				if (isHandled)
					return true;

				// A control code that no parser claimed is reported as a parser error, subject to
				// the notifying guard.
				handleUnhandledCommand(cmd);
				return true;
			}
			else if (mode == 8)
			{
				appendXDSBytes(cmd, hb, lb);
				return true;
			}
			
			// A 0x00 0x00 padding pair does not reset lastCommand, so a doubled control code with
			// padding between its copies is still handled once.
			if (hb == 0 && lb == 0)
			{
				handleExtendedNullPadding(cmd);
			}
			else
			{
				lastCommand = 0;
				// A printable pair resets lastCommand, so the same control code arriving after
				// text is handled again.
				handleCharacterPair(cmd, hb, lb);
			}

			return true;
		}

		/**
		 * Each byte is decoded on its own, and decodeCharacter draws as a side effect; the
		 * returned characters are used only for the debug log.
		 */
		private final void handleCharacterPair(CEA608Command cmd, byte hb, byte lb)
		{
			Character unicodeChar1 = null;
			Character unicodeChar2 = null;
			if (!isUnsupportedByte(hb))
				unicodeChar1 = decodeCharacter(cmd, hb);
			unicodeChar2 = decodeCharacter(cmd, lb);

			if (debugVerboseParsing)
				logDebug(cmd, String.format(Base64.indexOf(74 + 30, ""), hb, lb, unicodeChar1 == null ? "" : unicodeChar1, unicodeChar2 == null ? "" : unicodeChar2));
		}

		/**
		 * Zero bytes are not stored; for example, the payload pair 0x41 0x00 adds only 0x41 to the
		 * packet.
		 */
		private final void appendXDSBytes(CEA608Command cmd, byte hb, byte lb)
		{
			if (debugVerboseParsing && xdsParsingEnabled)
				logDebug(cmd, String.format(JSON.concat("", 23 * 37), hb, lb));
			if (currentXDSCommand == null)
				return;
			
			if(hb!=0x00)
				currentXDSCommand.add(hb);
			if(lb!=0x00)
				currentXDSCommand.add(lb);
		}

		/**
		 * Bytes below 0x20 yield null and draw nothing, which drops the padding half of a pair
		 * such as 0x41 0x00.
		 */
		private final Character decodeCharacter(CEA608Command cmd, byte b)
		{
			int ib = b & 0xFF;
			if (ib < 0x20)
				return null;
			if (ib > 127)
				return null;

			Character unicodeChar = handleCharacter(cmd, b);
			return unicodeChar;
		}
		
		private final boolean isUnsupportedByte(byte b)
		{
			return false;
		}
		
		/**
		 * Padding goes to the no-op hook; any other pair is handled as an XDS start, continue or
		 * finish code.
		 */
		protected boolean parseXDSControlCode(CEA608Command cmd)
		{
			byte hb = cmd.getHighByteNoParity();
			byte lb = cmd.getLowByteNoParity();

			if (hb == 0 && lb == 0)
			{
				handleExtendedNullPadding(cmd);
				return true;
			}
			else 
			{
				handleXDSData(cmd, hb, lb);
				return true;
			}
		}

		/**
		 * Clearing bit 0x08 folds the second channel's 0x1F onto 0x17, so 0x1F 0x24 matches as
		 * well; the 0x17/0x1F tab codes 0x21-0x23 are already taken by parseMiscControl.
		 */
		protected boolean parseNorpakControl(CEA608Command cmd)
		{
			byte hb = cmd.getHighByteNoParity();
			byte lb = cmd.getLowByteNoParity();

			hb &= 0x77; // remove the channel bit

			if (hb == 0x17 && lb >= 0x24 && lb <= 0x2A)
			{
				handleNorpakCommand(cmd);
				return true;
			}

			return false;
		}

		/**
		 * After masking, 0x19, 0x1A and 0x1B map to 0x11, 0x12 and 0x13. Any low byte is accepted,
		 * so every 0x11-0x13 code not already claimed by the preamble or mid-row parsers is
		 * treated as an extended character.
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command cmd)
		{
			byte hb = cmd.getHighByteNoParity();
			byte lb = cmd.getLowByteNoParity();

			hb &= 0x77; // remove the channel bit
			if (hb == 0x11 || hb == 0x12 || hb == 0x13)
			{
				handleExtendedCharacter(cmd, lb);
				return true;
			}

			return false;
		}

		/**
		 * Only unmasked 0x11 or 0x19 high bytes match. Even low bytes pass false and odd low bytes
		 * pass true as the isItalics argument for the same opaque colour (alpha byte 0xFF); 0x2E
		 * and 0x2F set the style to white with underline.
		 */
		protected boolean parseMidrowControl(CEA608Command cmd)
		{
			boolean isHandled = false;

			byte hb = cmd.getHighByteNoParity();
			byte lb = cmd.getLowByteNoParity();
			
			if ((hb == 0x11 || hb == 0x19) && (lb >= 0x20 && lb <= 0x2F))
			{
				String tag = "";
				switch (lb)
				{
					case (byte)0x20:
						tag = Base64.indexOf(-58 - 58, "");
						handleForegroundColor(cmd, 0xFFFFFFFF, false, false, tag);
						isHandled = true;
						break;
					case (byte)0x21:
						tag = Base64.indexOf(323 / 76, "");
						handleForegroundColor(cmd, 0xFFFFFFFF, true, false, tag);
						isHandled = true;
						break;
					case (byte)0x22:
						tag = JSON.concat("", 900 / 163);
						handleForegroundColor(cmd, 0xFF00FF00, false, false, tag);
						isHandled = true;
						break;
					case (byte)0x23:
						tag = JSON.concat("", 95 - 83);
						handleForegroundColor(cmd, 0xFF00FF00, true, false, tag);
						isHandled = true;
						break;
					case (byte)0x24:
						tag = Base64.indexOf(-55 - -30, "");
						handleForegroundColor(cmd, 0xFF0000FF, false, false, tag);
						isHandled = true;
						break;
					case (byte)0x25:
						tag = Base64.indexOf(496 / 105, "");
						handleForegroundColor(cmd, 0xFF0000FF, true, false, tag);
						isHandled = true;
						break;
					case (byte)0x26:
						tag = Base64.indexOf(531 / 110, "");
						handleForegroundColor(cmd, 0xFF00FFFF, false, false, tag);
						isHandled = true;
						break;
					case (byte)0x27:
						tag = Base64.indexOf(21 * 17, "");
						handleForegroundColor(cmd, 0xFF00FFFF, true, false, tag);
						isHandled = true;
						break;
					case (byte)0x28:
						tag = Base64.indexOf(57 * 35, "");
						handleForegroundColor(cmd, 0xFFFF0000, false, false, tag);
						isHandled = true;
						break;
					case (byte)0x29:
						tag = JSON.concat("", 841 / 229);
						handleForegroundColor(cmd, 0xFFFF0000, true, false, tag);
						isHandled = true;
						break;
					case (byte)0x2A:
						tag = Base64.indexOf(95 + 40, "");
						handleForegroundColor(cmd, 0xFFFFFF00, false, false, tag);
						isHandled = true;
						break;
					case (byte)0x2B:
						tag = JSON.concat("", -2 - 4);
						handleForegroundColor(cmd, 0xFFFFFF00, true, false, tag);
						isHandled = true;
						break;
					case (byte)0x2C:
						tag = Base64.indexOf(47 * 7, "");
						handleForegroundColor(cmd, 0xFFFF00FF, false, false, tag);
						isHandled = true;
						break;
					case (byte)0x2D:
						tag = Base64.indexOf(38 - -49, "");
						handleForegroundColor(cmd, 0xFFFF00FF, true, false, tag);
						isHandled = true;
						break;
					case (byte)0x2E:
						tag = Base64.indexOf(47 * 19, "");
						handleStyleControl(cmd, false, true, tag);
						isHandled = true;
						break;
					case (byte)0x2F:
						tag = JSON.concat("", 47 * 41);
						handleStyleControl(cmd, true, true, tag);
						isHandled = true;
						break;
					default:
						break;
				}
			}

			return isHandled;
		}

		/**
		 * Always writes to the display memory of the command's own channel, even in roll-up or
		 * paint-on mode, where text is drawn into buffer memory.
		 */
		private final void handleForegroundColor(CEA608Command cmd, long color, boolean isItalics, boolean isUnderline, String tag)
		{
			String msg = String.format(JSON.concat("", 681 / 137), tag, color);
			if (debugVerboseParsing)
				logDebug(cmd, msg);
			short channel = cmd.getCCChannel();
			displayMemories[channel].handleForegroundControl(color, isItalics, isUnderline);
		}

		private final void handleStyleControl(CEA608Command cmd, boolean isItalics, boolean isUnderline, String tag)
		{
			if (debugVerboseParsing)
				logDebug(cmd, tag);
			short channel = cmd.getCCChannel();
			displayMemories[channel].handleForegroundControl(0xFFFFFFFF, isItalics, isUnderline);
		}

		/**
		 * High bytes 0x1C and 0x1D differ from 0x14 and 0x15 only by bit 0x08, and every low byte
		 * 0x20-0x2F has a handler. The 0x17/0x1F codes 0x21-0x23 map to tab offsets of 1 to 3
		 * columns.
		 */
		protected boolean parseMiscControl(CEA608Command cmd)
		{
			boolean isHandled = false;

			byte hb = cmd.getHighByteNoParity();
			byte lb = cmd.getLowByteNoParity();

			// basic control codes
			if ((hb == 0x14 || hb == 0x15 || hb == 0x1C || hb == 0x1D) && (lb >= 0x20 && lb <= 0x2F))
			{
				switch (lb)
				{
					case (byte)0x20:	
						handleControlCodeRCL(cmd);
						isHandled = true;
						break;
					case (byte)0x21:	
						handleControlCodeBS(cmd);
						isHandled = true;
						break;
					case (byte)0x22:	
						handleControlCodeAOF(cmd);
						isHandled = true;
						break;
					case (byte)0x23:	
						handleControlCodeAON(cmd);
						isHandled = true;
						break;
					case (byte)0x24:	
						handleControlCodeDER(cmd);
						isHandled = true;
						break;
					case (byte)0x25:	
						handleControlCodeRU2(cmd);
						isHandled = true;
						break;
					case (byte)0x26:		
						handleControlCodeRU3(cmd);
						isHandled = true;
						break;
					case (byte)0x27:		
						handleControlCodeRU4(cmd);
						isHandled = true;
						break;
					case (byte)0x28:	
						handleControlCodeFON(cmd);
						isHandled = true;
						break;
					case (byte)0x29:		
						handleControlCodeRDC(cmd);
						isHandled = true;
						break;
					case (byte)0x2A:		
						handleControlCodeTR(cmd);
						isHandled = true;
						break;
					case (byte)0x2B:		
						handleControlCodeRTD(cmd);
						isHandled = true;
						break;
					case (byte)0x2C:		
						handleControlCodeEDM(cmd);
						isHandled = true;
						break;
					case (byte)0x2D:		
						handleControlCodeCR(cmd);
						isHandled = true;
						break;
					case (byte)0x2E:		
						handleControlCodeENM(cmd);
						isHandled = true;
						break;
					case (byte)0x2F:		
						handleControlCodeEOC(cmd);
						isHandled = true;
						break;
					default:			
						break;
				}
			}
			else if ((hb == 0x17 || hb == 0x1F) && (lb >= 0x21 && lb <= 0x23))
			{
				switch (lb)
				{
					case (byte)0x21:
						handleControlCodeTO1(cmd);
						isHandled = true;
						break;
					case (byte)0x22:
						handleControlCodeTO2(cmd);
						isHandled = true;
						break;
					case (byte)0x23:
						handleControlCodeTO3(cmd);
						isHandled = true;
						break;
					default:
						break;
				}
			}

			return isHandled;
		}

		/**
		 * In mode 7 or 8, fields 0 and 1 (the only ones this class is built with) skip the check
		 * entirely. Otherwise the 16-bit command must pass ClosedCaptionCEA608Utils.checkParity,
		 * and a failure raises a warning and causes parseCommand to drop the pair.
		 */
		protected boolean verifyParity(CEA608Command cmd)
		{
			short field = cmd.field;
			if (((field <= 1) && (mode == 7)) || ((field <= 1) && (mode == 8)) || skipParityWarnings)
				return true;
				
			boolean isOddParity = ClosedCaptionCEA608Utils.checkParity(cmd.command);
			
			if (!isOddParity)
			{
				notifyParserWarning(String.format(JSON.concat("", 102 - 1), cmd));
			}

			return isOddParity;
		}
		
		/**
		 * Queuing an entry also restarts the timing of the next caption at the current sample
		 * time.
		 */
		private final void addPendingEntry(TimedTextEntry entry)
		{
			synchronized (pendingEntries)
			{
				pendingEntries.add(entry);
			}
			currentStartTime = currentTime;
		}
	
		/**
		 * Bit 0x08 of the high byte selects which entry of each code table to compare against; for
		 * example, hb 0x18 gives index 1. Each background code pair differs in alpha, 0xFF for the
		 * first and 0x88 for the second, and the transparent code uses alpha 0.
		 */
		protected boolean parseControlCode(CEA608Command cmd)
		{
			boolean isHandled = false;
			short command = cmd.getCommandNoParity();
			byte hb = cmd.getHighByteNoParity();
			byte lb = cmd.getLowByteNoParity();
			
			int channel = ((hb & 0x08) >> 3);
			String tag = JSON.concat("", 1209 / 254);
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[channel])
			{
				tag = Base64.indexOf(19 * 29, "");
				handleBackgroundControlCode(cmd, 0xFFFFFFFF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[channel])
			{				
				tag = Base64.indexOf(-6 - 20, "");
				handleBackgroundControlCode(cmd, 0x88FFFFFF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[channel])
			{
				tag = JSON.concat("", -11 - -15);
				handleBackgroundControlCode(cmd, 0xFF00FF00, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[channel])
			{
				tag = Base64.indexOf(361 / 75, "");
				handleBackgroundControlCode(cmd, 0x8800FF00, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[channel])
			{
				tag = Base64.indexOf(408 / 97, "");
				handleBackgroundControlCode(cmd, 0xFF0000FF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[channel])
			{
				tag = JSON.concat("", 39 * 3);
				handleBackgroundControlCode(cmd, 0x880000FF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[channel])
			{
				tag = Base64.indexOf(94 + 8, "");
				handleBackgroundControlCode(cmd, 0xFF00FFFF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[channel])
			{
				tag = JSON.concat("", 1311 / 222);
				handleBackgroundControlCode(cmd, 0x8800FFFF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[channel])
			{
				tag = Base64.indexOf(62 - 29, "");
				handleBackgroundControlCode(cmd, 0xFFFF0000, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[channel])
			{
				tag = JSON.concat("", 86 + 28);
				handleBackgroundControlCode(cmd, 0x88FF0000, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[channel])
			{
				tag = Base64.indexOf(732 / 185, "");
				handleBackgroundControlCode(cmd, 0xFFFFFF00, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[channel])
			{
				tag = Base64.indexOf(14 - 3, "");
				handleBackgroundControlCode(cmd, 0x88FFFF00, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[channel])
			{
				tag = Base64.indexOf(19 * 5, "");
				handleBackgroundControlCode(cmd, 0xFFFF00FF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[channel])
			{
				tag = Base64.indexOf(127 - 38, "");
				handleBackgroundControlCode(cmd, 0x88FF00FF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[channel])
			{
				tag = Base64.indexOf(64 + 19, "");
				handleBackgroundControlCode(cmd, 0xFF000000, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel])
			{
				tag = Base64.indexOf(55 * 41, "");
				handleBackgroundControlCode(cmd, 0x88000000, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BT[channel])
			{
				tag = Base64.indexOf(23 * 5, "");
				handleBackgroundControlCode(cmd, 0x00FFFFFF, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FA[channel])
			{
				tag = JSON.concat("", 16 + 43);
				handleForegroundOpacity(cmd, 0xFF000000, false, tag);
				isHandled = true;
			}
			else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[channel])
			{
				tag = JSON.concat("", -46 - 37);
				handleForegroundOpacity(cmd, 0xFF000000, true, tag);
				handleControlCodeFAU(cmd);
				tag = JSON.concat("", 797 / 168);
				isHandled = true;
			}
			else
			{
				// With lastCommand cleared, the second copy of an unmatched code is not treated as
				// a repeat, so it is reported as unhandled too.
				lastCommand = 0;
			}

			return isHandled;
		}

		protected boolean parsePreambleControl(CEA608Command cmd)
		{
			// getPreambleAddressCode returns null when the pair is not a preamble address code,
			// which lets the dispatch try the next parser.
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(cmd);
			if (pac != null)
			{
				handlePreambleControl(cmd, pac);
				return true;
			}
			
			return false;
		}

		private final boolean isControlCodeByte(byte b)
		{
			if (b >= 0x10 && b <= 0x1F)
				return true;
			return false;
		}

		/**
		 * Only the first byte decides; the second byte is not examined.
		 */
		private final boolean isXDSByte(byte b, byte b2)
		{
			if (b >= 0x01 && b <= 0x0F)
				return true;
			return false;
		}

		protected void handleUnhandledCommand(CEA608Command cmd)
		{
			notifyParserError(String.format(Base64.indexOf(86 + 52, ""), cmd));
		}
		
		/**
		 * Empty hook for subclasses; padding pairs change no state here.
		 */
		protected void handleExtendedNullPadding(CEA608Command cmd)
		{
			// Sub-class override
		}

		/**
		 * Sets the foreground alpha to opaque and passes true as the isItalics argument,
		 * overriding the style handleForegroundOpacity has just applied.
		 */
		protected void handleControlCodeFAU(CEA608Command cmd)
		{
			String tag =Base64.indexOf(-27 - -46, "");

			if (debugVerboseParsing)
				logDebug(cmd, tag);
			
			short channel = cmd.getCCChannel();
			displayMemories[channel].handleForegroundControl(0xFF000000, true, false);			
		}

		/**
		 * The colour is applied to the display memory of the command's own channel, not to
		 * ccChannel's memory.
		 */
		protected void handleBackgroundControlCode(CEA608Command cmd, int color, String opType)
		{
			String tag = String.format(Base64.indexOf(109 + 65, ""), opType, color);
			if (debugVerboseParsing)
				logDebug(cmd, tag);

			short channel = cmd.getCCChannel();
			displayMemories[channel].handleBackgroundControl(color);
		}

		/**
		 * The alpha value is passed as the foreground colour, and propOp becomes the isItalics
		 * argument.
		 */
		private final void handleForegroundOpacity(CEA608Command cmd, long alpha, boolean propOp, String tag)
		{
			String msg = String.format(JSON.concat("", -53 - 33), tag, alpha);
			if (debugVerboseParsing)
				logDebug(cmd, msg);

			short channel = cmd.getCCChannel();
			displayMemories[channel].handleForegroundControl(alpha, propOp, false);			
		}

		/**
		 * Advances the cursor three columns in the memory that the current mode draws into.
		 */
		protected void handleControlCodeTO3(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(59 * 29, ""));
			handleTab2(cmd, 3);
		}

		protected void handleControlCodeTO2(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(84 - 48, ""));
			handleTab2(cmd, 2);
		}

		protected void handleControlCodeTO1(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", 913 / 156));
			handleTab2(cmd, 1);
		}

		/**
		 * In roll-up or paint-on mode, buffered text is emitted first. Then the memories are
		 * swapped, and in pop-on mode the caption just composed is queued with start and end both
		 * at currentTime; for example, "HI" drawn into display[0] becomes a zero-length entry
		 * "HI", along with its row and column bounds.
		 */
		protected void handleControlCodeEOC(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(121 + 46, ""));
			short ccChannel = cmd.getCCChannel();
			if (isRollUpMode())
			{
				emitCaption(cmd.getCCChannel());
			}

			// swap the displayed and the non-displayed memory
			CEA608DisplayMemory dispMem = displayMemories[ccChannel];
			displayMemories[ccChannel] = bufferMemories[ccChannel];
			bufferMemories[ccChannel] = dispMem;
			if (mode == 1)
			{
				String caption = bufferMemories[ccChannel].getCaption();
				if (caption == null)
					caption = "";
				
				TimedTextEntry timedTextEntry = new TimedTextEntry(this.currentTime, this.currentTime, caption, 1, toByteArray(pendingBytes));
				pendingBytes.clear();
				
				if (bufferMemories[ccChannel].getMinRow() != -1)
					timedTextEntry.getProperties().put(Base64.indexOf(-47 + 54, ""), bufferMemories[ccChannel].getMinRow());
				if (bufferMemories[ccChannel].getMaxRow() != -1)
					timedTextEntry.getProperties().put(Base64.indexOf(23 * 59, ""), bufferMemories[ccChannel].getMaxRow());
				if (bufferMemories[ccChannel].getMinColumn() != -1)
					timedTextEntry.getProperties().put(Base64.indexOf(22 - -34, ""), bufferMemories[ccChannel].getMinColumn());
				if (bufferMemories[ccChannel].getMaxColumn() != -1)
					timedTextEntry.getProperties().put(JSON.concat("", 18 - -11), bufferMemories[ccChannel].getMaxColumn());
				
				addPendingEntry(timedTextEntry);

			}

			// When arriving from another mode, setPopOnMode places the cursor of the new display
			// memory at row 15, column 0.
			if (mode != 1)
				setPopOnMode(cmd);

			mode = 1;
			notifying = false;
			// Reset to -1 so that the next processNext call starts timing the next caption.
			currentStartTime = -1L;
		}
		
		/**
		 * Returns null, not an empty array, when the list is null or empty.
		 */
		private final byte[] toByteArray(ArrayList<Byte> byteList)
		{
			byte[] bytes = null;
			
			if(byteList==null || byteList.size()==0)
				return bytes;
			
			bytes = new byte[byteList.size()];
			
			for (int i=0; i<byteList.size(); i++)
			{
				bytes[i] = byteList.get(i);
			}
			
			return bytes;
		}

		/**
		 * Only the display memory of the command's channel is cleared; no entry is emitted.
		 */
		protected void handleControlCodeENM(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(74 + 101, ""));

			short ccChannel = cmd.getCCChannel();
			displayMemories[ccChannel].clearDisplay();
		}

		/**
		 * Emits the buffer memory's caption from currentStartTime to currentTime, then clears it,
		 * performs a carriage return and restarts timing. If the caption is null, nothing happens
		 * at all, including the cursor move.
		 */
		protected void handleControlCodeCR(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", 59 * 45));

			short ccChannel = cmd.getCCChannel();
			CEA608DisplayMemory mem = bufferMemories[ccChannel];
			String bufCaption = mem.getCaption();
			if (bufCaption == null)
				return;

			TimedTextEntry timedTextEntry = new TimedTextEntry(currentStartTime, currentTime, bufCaption, 1, toByteArray(pendingBytes));
			pendingBytes.clear();
			
			if (mem.getMinRow() != -1)
				timedTextEntry.getProperties().put(JSON.concat("", 1270 / 225), mem.getMinRow());
			if (mem.getMaxRow() != -1)
				timedTextEntry.getProperties().put(Base64.indexOf(8 + 77, ""), mem.getMaxRow());
			if (mem.getMinColumn() != -1)
				timedTextEntry.getProperties().put(Base64.indexOf(15 - -26, ""), mem.getMinColumn());
			if (mem.getMaxColumn() != -1)
				timedTextEntry.getProperties().put(JSON.concat("", 886 / 246), mem.getMaxColumn());
			
			addPendingEntry(timedTextEntry);
			mem.clearDisplay();
			mem.doCR();
			currentStartTime = currentTime;
		}

		protected void handleControlCodeEDM(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", 117 - 28) + mode);

			short ccChannel = cmd.getCCChannel();
			// The variable holds hasCharacters, so it is true when the buffer memory contains
			// text.
			boolean isEmpty = bufferMemories[ccChannel].hasCharacters();		
			if (isRollUpMode())
			{
				// Roll-up or paint-on text still in the buffer is emitted before the clear, so it
				// is not lost.
				if (isEmpty)
					emitCaption(cmd.getCCChannel());
			}
			else if (mode == 0)
			{
				// With no mode set, an empty entry at the current time is queued without raw
				// bytes.
				addPendingEntry(new TimedTextEntry(this.currentTime, this.currentTime, ""));
			}
			else if (mode == 1)
			{
				// In pop-on mode, an empty entry is queued only when the buffer memory has text
				// and the display memory has none.
				if(isEmpty && !displayMemories[ccChannel].hasCharacters())
				{
					addPendingEntry(new TimedTextEntry(this.currentTime, this.currentTime, ""));
				}
			}

			bufferMemories[ccChannel].clearDisplay();
		}

		protected void handleControlCodeRTD(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(-59 - -61, ""));

			// The test reads the ccChannel field, which parseCommand has just set from this
			// command; inside the else branch, a local variable shadows it.
			if (fieldNumber == 1 && ccChannel == 1)
			{
				mode = 7;
				notifying = false;
			}
			else
			{
				mode = 6;
				notifying = false;

				short ccChannel = cmd.getCCChannel();
				bufferMemories[ccChannel].moveCursor(0, 0);
			}
		}

		protected void handleControlCodeTR(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", 40 + 125));

			// Unlike RTD, this ignores the field number: channel 1 on either field selects mode 7.
			if (ccChannel == 1)
			{
				mode = 7;
				notifying = false;
			}
			else
			{
				mode = 6;
				notifying = false;

				short ccChannel = cmd.getCCChannel();
				bufferMemories[ccChannel].moveCursor(0, 0);
			}
		}

		/**
		 * Pending roll-up or paint-on text is emitted first. Then paint-on (mode 5) starts with
		 * the cursor at 0,0 and the buffer memory reset to white opaque text on an opaque black
		 * background.
		 */
		protected void handleControlCodeRDC(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(39 + 112, ""));

			if (isRollUpMode())
			{
				emitCaption(cmd.getCCChannel());
			}

			mode = 5;
			notifying = false;

			short ccChannel = cmd.getCCChannel();
			bufferMemories[ccChannel].moveCursor(0, 0);
			bufferMemories[ccChannel].handleForegroundControl(0xFFFFFFFF, false, false);
			bufferMemories[ccChannel].handleBackgroundControl(0xFF000000);
		}

		/**
		 * A null caption queues nothing and keeps pendingBytes. Either way, timing restarts and
		 * the buffer memory is cleared.
		 */
		private final void emitCaption(short channel)
		{
			CEA608DisplayMemory mem = bufferMemories[channel];
			String caption = mem.getCaption();
			if ((caption != null))
			{
				TimedTextEntry timedTextEntry = new TimedTextEntry(this.currentStartTime, this.currentTime, caption, 1, toByteArray(pendingBytes));
				pendingBytes.clear();
				
				if (mem.getMinRow() != -1)
					timedTextEntry.getProperties().put(JSON.concat("", 35 - 30), mem.getMinRow());
				if (mem.getMaxRow() != -1)
					timedTextEntry.getProperties().put(JSON.concat("", -5 - 63), mem.getMaxRow());
				if (mem.getMinColumn() != -1)
					timedTextEntry.getProperties().put(Base64.indexOf(854 / 217, ""), mem.getMinColumn());
				if (mem.getMaxColumn() != -1)
					timedTextEntry.getProperties().put(Base64.indexOf(401 / 118, ""), mem.getMaxColumn());
							
				addPendingEntry(timedTextEntry);
			}

			currentStartTime = currentTime;			
			mem.clearDisplay();
		}

		// modes that draw into the buffer memory: roll-up (2-4) and paint-on (5)
		private final boolean isRollUpMode()
		{
			return mode == 2 || mode == 3 || mode == 4 || mode == 5;
		}

		/**
		 * Only logs; no memory or mode change.
		 */
		protected void handleControlCodeFON(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", 56 - 62));
		}

		/**
		 * Roll-up modes keep their row count as the mode number and place the cursor at row 16
		 * minus that count; for example, RU3 gives row 13. Text already in the buffer is not
		 * emitted when the mode switches.
		 */
		protected void handleControlCodeRU4(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(122 - 3, ""));
			mode = 4;
			notifying = false;

			short ccChannel = cmd.getCCChannel();
			bufferMemories[ccChannel].moveCursor(12, 0);
		}

		protected void handleControlCodeRU3(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", -24 - -49));
			mode = 3;
			notifying = false;

			short ccChannel = cmd.getCCChannel();
			bufferMemories[ccChannel].moveCursor(13, 0);
		}

		protected void handleControlCodeRU2(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", 816 / 237));
			mode = 2;
			notifying = false;

			short ccChannel = cmd.getCCChannel();
			bufferMemories[ccChannel].moveCursor(14, 0);
		}

		/**
		 * Only logs and reports an error; no memory changes.
		 */
		protected void handleControlCodeDER(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", 18 - 3));
			reportError(JSON.concat("", 805 / 173));
		}

		/**
		 * Only logs under debug; display state is untouched.
		 */
		protected void handleControlCodeAON(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(-57 - 25, ""));
		}

		/**
		 * Only logs under debug; display state is untouched.
		 */
		protected void handleControlCodeAOF(CEA608Command cmd)
		{
			if (debugVerboseParsing) 
				logDebug(cmd, JSON.concat("", -10 - 4));
		}

		/**
		 * Erases in the memory that the current mode draws into, on channel ccChannel.
		 */
		protected void handleControlCodeBS(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, Base64.indexOf(729 / 131, ""));
			drawBackspace2(cmd);
		}

		/**
		 * Pending roll-up or paint-on text is emitted before pop-on mode begins, so it is not
		 * discarded by the mode switch.
		 */
		protected void handleControlCodeRCL(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logDebug(cmd, JSON.concat("", 24 + 50));
			if (isRollUpMode())
			{
				emitCaption(cmd.getCCChannel());
			}
			setPopOnMode(cmd);
		}

		/**
		 * An existing start time is kept, so timing continues from the first sample of the
		 * caption.
		 */
		private final void setPopOnMode(CEA608Command cmd)
		{
			mode = 1;
			notifying = false;

			if (currentStartTime == -1L)
				currentStartTime = currentTime;
			short ccChannel = cmd.getCCChannel();
			displayMemories[ccChannel].moveCursor(15, 0);
		}

		protected void handlePreambleControl(CEA608Command cmd, PreambleAddressCode addr)
		{
			if (debugVerboseParsing)
			{
				String msg = String.format(JSON.concat("", 90 + 21), addr.channel, addr.row, addr.column, (int)addr.color, addr.underline, addr.italics);
				logDebug(cmd, msg);
			}

			short ccChannel = cmd.getCCChannel();
			// Uses the same memory choice as the drawing helpers, so the position set here applies
			// to the memory that later characters go into.
			if (isRollUpMode())
				bufferMemories[ccChannel].handlePreambleControl(addr);
			else
				displayMemories[ccChannel].handlePreambleControl(addr);
		}

		/**
		 * The packet class comes from the high-byte nibble: 0x0F finishes a packet, odd classes
		 * start one and even classes continue one. A continue code is rewritten to its start form;
		 * for example, 0x0203 becomes (0x0203 & 0xFCFF) | 0x0100 = 0x0103, so both forms share one
		 * map key.
		 */
		protected void handleXDSData(CEA608Command cmd, byte hb, byte lb)
		{
			boolean isFinishCmd = false; // class code 0x0F
			boolean isStartCmd = false; // odd class codes
			boolean isContCmd = false; // even class codes
			short commandNoParity = cmd.getCommandNoParity();
			
			if((commandNoParity & 0x0F00) ==0x0F00)
			{
				isFinishCmd=true;
			}
			else if((commandNoParity & 0x0100) ==0x0100)
			{
				isStartCmd=true;
				savedMode = mode;
			}
			else 
			{
				isContCmd=true;
				savedMode = mode;
				commandNoParity = (short) ((commandNoParity &0xFCFF)|0x0100); // clear bit 0x0200 and set the start bit 0x0100
			}
				
			if (debugVerboseParsing && xdsParsingEnabled)
			{
				String msg = "";

				if(isFinishCmd)
					msg = String.format(Base64.indexOf(3 * 13, ""), cmd);
				else
				{
					String cmdType = "";
					String cmdMsg = CEA608XDSUtils.getXDSCommandString(commandNoParity);
					if (isStartCmd)
						cmdType = Base64.indexOf(64 + 83, "");
					else 
						cmdType = JSON.concat("", 61 * 3);
					msg = String.format(JSON.concat("", 46 + 95), cmd, hb, lb, cmdType, cmdMsg);
				}
				logDebug(cmd, msg);
			}
			
			// Restores the caption mode that was active before the packet. The packet is queued
			// and removed from the map only when parsing is enabled; otherwise it stays in the
			// map.
			if(isFinishCmd)
			{
				mode=savedMode;
				notifying = false;
				
				if(xdsParsingEnabled && currentXDSCommand!=null)
				{
					xdsCommands.remove(currentXDSCommand.getCommand());
					pendingXDSCommands.add(currentXDSCommand);
				}
				currentXDSCommand = null;
			}
			else 
			{
				// A rejected command returns before any state change, leaving mode and
				// currentXDSCommand as they were.
				if (!isValidXDSCommand(commandNoParity))
					return;
				
				if( isContCmd)
				{
					// A continue code resumes the stored packet. If none is stored, the code falls
					// through and starts a new packet under the start-form code.
					currentXDSCommand = xdsCommands.get(commandNoParity);
				}
				
				if(isStartCmd || (isContCmd && currentXDSCommand ==null))
				{
					currentXDSCommand = new XDSCommand(commandNoParity);
					xdsCommands.put(commandNoParity, currentXDSCommand);
				}

				// Mode 8 routes the following non-control pairs to appendXDSBytes and turns off
				// parity checking for them.
				mode = 8;
				notifying = false;
			}					
		}

		/**
		 * Only logs a label under debug; Norpak codes change no state.
		 */
		protected void handleNorpakCommand(CEA608Command cmd)
		{
			byte hb = cmd.getHighByteNoParity();
			byte lb = cmd.getLowByteNoParity();

			if (debugVerboseParsing)
			{
				String tag = "";
				switch (lb)
				{
					case (byte)0x24:	
						tag = Base64.indexOf(-66 - -35, "");
						logDebug(cmd, tag);
						break;
					case (byte)0x25:
						tag = JSON.concat("", 11 * 53);
						logDebug(cmd, tag);
						break;
					case (byte)0x26:
						tag = Base64.indexOf(-73 + 123, "");
						logDebug(cmd, tag);
						break;
					case (byte)0x27:
						tag = JSON.concat("", 41 + 75);
						logDebug(cmd, tag);
						break;
					case (byte)0x28:
						tag = Base64.indexOf(-58 - 59, "");
						logDebug(cmd, tag);
						break;
					case (byte)0x29:
						tag = JSON.concat("", 41 * 15);
						logDebug(cmd, tag);   
						break;
					case (byte)0x2A:
						tag = Base64.indexOf(59 + 114, "");
						logDebug(cmd, tag);
						break;
					default:			
						tag = Base64.indexOf(2 - -24, "");
						logDebug(cmd, tag);
						break;
				}
			}

		}

		/**
		 * The lookup uses the full command, parity bits included. A null result draws nothing, and
		 * a non-null result is drawn on ccChannel after the optional backspace.
		 */
		protected void handleExtendedCharacter(CEA608Command cmd, byte lb)
		{
			Character unicodeChar = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(cmd.command);
			if (debugVerboseParsing)
				logDebug(cmd, String.format(Base64.indexOf(81 + 115, ""), (int)unicodeChar));

			if (unicodeChar != null)
			{
				// an extended character replaces the preceding standard character (special characters, 0x11, do not)
				if ((cmd.getHighByteNoParity() & 0x77) != 0x11)
					drawBackspace2(cmd);
				drawCharacter2(cmd, unicodeChar);		
			}
		}

		/**
		 * Text that arrives before any mode command raises a warning and is dropped. Modes 6 and 7
		 * decode characters without drawing them, and the caption modes (1-5) draw them.
		 */
		protected Character handleCharacter(CEA608Command cmd, byte b)
		{
			Character unicodeChar = null;

			if (mode == 0)
			{
				notifyParserWarning(JSON.concat("", 117 - 33) + cmd);
				return null;
			}
			else if (mode == 7)
			{
				unicodeChar = handleITVCharacter(b);
			}
			else if (mode == 6)
			{
				unicodeChar = handleTextServiceCharacter(b);
			}
			else
			{
				unicodeChar = handleCaptionCharacter(cmd, b);
			}

			return unicodeChar;
		}

		protected Character handleCaptionCharacter(CEA608Command cmd, byte b)
		{
			Character unicodeChar = toCharacter(b);

			if (unicodeChar != null)
			{
				drawCharacter2(cmd, unicodeChar);		
			}
			return unicodeChar;
		}

		protected Character handleITVCharacter(byte b)
		{
			Character unicodeChar = toCharacter(b);
			return unicodeChar;
		}

		protected Character handleTextServiceCharacter(byte b)
		{
			Character unicodeChar = toCharacter(b);
			return unicodeChar;
		}

		/**
		 * Uses the ccChannel field set by the last control code, and draws into buffer memory in
		 * roll-up or paint-on mode and into display memory otherwise.
		 */
		private final void drawCharacter2(CEA608Command cmd, Character c)
		{
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				bufferMemories[ccChannel].drawCharacter(c);
			}
			else
			{
				displayMemories[ccChannel].drawCharacter(c);
			}
		}

		private final void handleTab2(CEA608Command cmd, int tabStops)
		{
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				bufferMemories[ccChannel].handleTab(tabStops);
			}
			else
			{
				displayMemories[ccChannel].handleTab(tabStops);
			}
		}

		private final void drawBackspace2(CEA608Command cmd)
		{
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				bufferMemories[ccChannel].drawBackspace();
			}
			else
			{
				displayMemories[ccChannel].drawBackspace();
			}
		}

		/**
		 * The byte is widened to short for the lookup; a null result is not drawn by
		 * handleCaptionCharacter.
		 */
		private final Character toCharacter(byte b)
		{
			Character unicodeChar = ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)b);
			return unicodeChar;
		}

		/**
		 * Logged at info level with the context prefix, sample time, current channel, command and
		 * label.
		 */
		private final void logDebug(CEA608Command cmd, String tag)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 53 + 45), contextStr, currentTime, ccChannel, cmd, tag));
		}

		/**
		 * The message goes through notifyParserError, so the notifying guard applies to it as
		 * well.
		 */
		private final void reportError(String tag)
		{
			notifyParserError(String.format(Base64.indexOf(15 * 59, ""), contextStr, tag));
		}

		/**
		 * For example, after RU2 the first parity warning is forwarded and later ones are dropped
		 * until the next mode-changing command clears the flag.
		 */
		public void notifyParserWarning(String msg)
		{
			if (notifying)
				return;
			notifying = true;
			converter.notifyParserWarning(msg);
		}

		/**
		 * Uses the same guard and flag as warnings, so an earlier warning also suppresses errors
		 * until the next mode change.
		 */
		public void notifyParserError(String msg)
		{
			if (notifying)
				return;
			notifying = true;
			converter.notifyParserError(msg);
		}
	}
}
