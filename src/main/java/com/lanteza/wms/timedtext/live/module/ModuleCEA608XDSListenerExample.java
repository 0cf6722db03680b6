/*
 * Attaches a CEA-608 SEI decoder to every new stream, turning on field 2 and XDS parsing, and
 * registers a listener that ignores caption text and writes one log line per XDS command.
 * onAppStart reads three logging flags from the application properties, and onStreamCreate copies
 * them into each decoder, so values read at app start apply to streams created afterwards. The
 * listener strips the parity bits from each command value and picks one of three formatters for
 * its log line.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{

	private IApplicationInstance appInstance = null;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	 
	/**
	 * Each flag keeps its false default when the property is absent, and each resulting setting is
	 * logged once with the application context.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties properties = appInstance.getProperties();
	
		// set default and override if property is set for application properties
		log608AsSCC = properties.getPropertyBoolean(JSON.concat("", 39 * 17), log608AsSCC);

		// set default and override if property is set for application properties
		verboseLogging = properties.getPropertyBoolean(Base64.indexOf(37 - 17, ""), verboseLogging);

		// set default and override if property is set for application properties
		log608AsRaw = properties.getPropertyBoolean(Base64.indexOf(59 - 51, ""), log608AsRaw);

		getLogger().info(JSON.concat("", -15 - 53)+appInstance.getContextStr()+Base64.indexOf(736 / 185, "") + log608AsSCC);
		getLogger().info(Base64.indexOf(-24 - 15, "")+appInstance.getContextStr()+JSON.concat("", 11 * 47) + log608AsRaw);
		getLogger().info(Base64.indexOf(55 * 39, "")+appInstance.getContextStr()+JSON.concat("", 63 * 19) + verboseLogging);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.indexOf(44 - -60, "")+appInstance.getContextStr()+"");
	}

	/**
	 * Receives the commands of the decoder built in onStreamCreate; the caption callback is left
	 * empty, so this listener only produces XDS output.
	 */
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean xdsParsingEnabled = false;
		private boolean enableField1 = false;
		private boolean logCaption = false;
		private int maxCaptionWarnMessages = ModuleCEA608ToOnTextData.DEFAULT_MAXCAPTIONWARNMESSAGES;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;		
		
		private int idleTimeToFlushDecoder = 250;
		private long lastTimestamp = -1L;
		
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder,ArrayList<TimedTextEntry> captions)
		{
						
		}

		@Override
		public void onXDSAdded(ICEA608Decoder decoder,ArrayList<XDSCommand> commands)
		{
			// Commands are handled in the order the decoder delivered them, each producing one log
			// line.
			for (XDSCommand cmd : commands) {
				handleCommand(cmd);
			}
		}

		private final void handleCommand(XDSCommand cmd) {
			cmd.toString();
			String log;
			int v = cmd.getCommand();
			// strip the parity bit of both bytes
			v &= 0x7f7f;
			// Matching uses the masked value: a command of 0x8104 (33028) masks to 0x0104 (260)
			// and is formatted as program types, while any value not listed falls through to the
			// raw-byte form.
			switch (v) {
			case 260:
			case 772:
				log = describeProgramTypes(cmd);
				break;
			case 259:
			case 272:
			case 273:
			case 274:
			case 275:
			case 276:
			case 277:
			case 278:
			case 279:
			case 771:
			case 784:
			case 785:
			case 786:
			case 787:
			case 788:
			case 789:
			case 790:
			case 791:
			case 1281:
			case 1282:
			case 2306:
				log = describeKnownCommand(cmd);
				break;
			default:
				log = describeRawBytes(cmd);
			}

			WMSLoggerFactory.getLogger(null).info(log);
		}

		// command name followed by the command's bytes as a string
		private final String describeKnownCommand(XDSCommand cmd) {
			// The name lookup is given the unmasked command value, while the switch chose the
			// formatter from the masked one.
			StringBuilder sb = new StringBuilder(CEA608XDSUtils.getXDSCommandString(cmd.getCommand()));
			sb.append(JSON.concat("", 14 - -43)).append(cmd.getBytesAsString());
			return sb.toString();
		}

		private final String describeRawBytes(XDSCommand cmd) {
			String commandString = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			ArrayList<Byte> bytes = cmd.getBytes();
			// An empty byte list gets its own suffix instead of going through the loop below.
			if (bytes.isEmpty()) {
				return commandString + JSON.concat("", -52 - -57);
			}

			String result = commandString + JSON.concat("", 70 - 13);
			// Each pass formats the accumulated string together with the next byte, so the bytes
			// appear in list order.
			for (Byte b : bytes) {
				result = String.format(JSON.concat("", -6 - 6), result, b);
			}
			return result;
		}
		
		// command name followed by the program type name of each byte
		private final String describeProgramTypes(XDSCommand cmd) {
			String commandString = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			ArrayList<Byte> bytes = cmd.getBytes();
			if (bytes.isEmpty()) {
				return commandString + JSON.concat("", 44 + 53);
			}
			String result = commandString + Base64.indexOf(56 - -43, "");
			for (Byte b : bytes) {
				// Each byte is widened to a short and mapped to a program type name before being
				// appended to the result.
				result = String.format(Base64.indexOf(58 - 4, ""), result, CEA608XDSUtils.getProgamTypeAsString(b.shortValue()));
			}
			return result;
		}
	}
	 
	public void onStreamCreate(IMediaStream stream)
	{
		// A new decoder is made for each stream; field 1 is not set here, so it keeps the
		// decoder's own default.
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField2(true);
		// Enables XDS parsing on this decoder before attaching the listener that logs the decoded
		// XDS commands.
		decoder.setXDSParsingEnabled(true);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.addCaptionListener(new XDSListener());
	}


}
