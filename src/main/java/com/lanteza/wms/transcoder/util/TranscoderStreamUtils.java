/*
 * Reads a transcoder template XML file into a TranscoderStream model and converts between the
 * template's text settings and the integer ids the model stores. loadTemplate parses the file and
 * walks the pipeline, destination stream and name group elements in that order, handing each to a
 * loader that fills one part of the model. It then reads decoder settings, overlays and properties
 * for the source and calls the source's init last. Most loaders catch and log every exception, so
 * a bad element leaves a partly filled model instead of stopping the load. Other helpers check U30
 * hardware use, round frame sizes, turn fourcc codes into text, publish WebM metadata and convert
 * native frames to images.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamPipelineVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamScaler;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.transcoder.model.TranscoderVideoU30Resources;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{
	/**
	 * Passed to WMSLoggerFactory.getLogger so every message from these static methods is logged
	 * under this class.
	 */
	private static final Class<TranscoderStreamUtils> loggerClass = TranscoderStreamUtils.class;
		
	/**
	 * Gives the multiple that frame widths and heights are rounded to: 4 for codec id 9 and 2 for
	 * every other id, including unknown or negative ids. calculateFrameSizeRound uses it as its
	 * starting value.
	 */
	public static int codecIdToFrameSizeRound(int codecID)
	{
		int round = 2;
		if(codecID == 9)
			round = 4;
		return round;
	}
		
	/**
	 * Frame size rounding for an encode: the codec's rounding, raised to minRound when that is
	 * larger. The implementation does not change it.
	 */
	public static int calculateFrameSizeRound(int codecID, int implementation, int minRound)
	{
		int round = codecIdToFrameSizeRound(codecID);
		// For example, codec 9 with minRound 2 keeps 4, and codec 7 with minRound 16 gives 16.
		if (minRound > round)
			round = minRound;
		return round;
	}

	/**
	 * True when the template puts any video step on a Xilinx U30 card: the source decoder, the
	 * scaler or an enabled destination's encoder.
	 */
	public static boolean isU30Needed(TranscoderStream transcoderStream)
	{
		TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
		// The source may have no video part, so a null video is skipped rather than counted.
		if (sourceVideo != null && sourceVideo.isImplementationXLNXMPSOC())
			return true;

		// getScaler is used without a null check, so every TranscoderStream passed here must
		// already have a scaler.
		if (transcoderStream.getScaler().isImplementationXLNXABR())
			return true;

		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			// Disabled destinations never make the card required, even if they name a U30 encoder.
			if (!destination.isEnable())
				continue;
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video != null && video.isImplementationXLNXMPSOC())
				return true;
		}
		return false;
	}

	/**
	 * When no U30 card is available, reports it and moves the U30 steps of the template to the
	 * default (software) decoder, scaler and encoders.
	 */
	public static void setU30Fallbacks(TranscoderStream transcoderStream)
	{
		// When the card is available the method returns with the template unchanged, so it can be
		// called on any template.
		if (TranscoderVideoU30Resources.getInstance().getIsAvailable())
			return;

		WMSLoggerFactory.getLogger(loggerClass).warn("TranscoderStreamUtils.setU30Fallbacks: Xilinx U30 hardware not available, using the default video implementations");

		TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
		if (sourceVideo != null && sourceVideo.isImplementationXLNXMPSOC())
			sourceVideo.setImplementation(TranscoderStream.DECODING_VIDEO_IMPLEMENTATION_DEFAULT);

		TranscoderStreamScaler scaler = transcoderStream.getScaler();
		if (scaler.isImplementationXLNXABR())
			scaler.setImplementation(TranscoderStream.SCALE_VIDEO_IMPLEMENTATION_MAINCONCEPT);

		// Unlike isU30Needed, this loop does not skip disabled destinations, so their U30 encoders
		// are switched as well.
		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video != null && video.isImplementationXLNXMPSOC())
				video.setImplementation(TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT);
		}
	}

	/**
	 * Unpacks a four-character code with the least significant byte first: bits 0–7 become the
	 * first character and bits 24–31 the last. For example 0x34363248 gives the bytes 0x48, 0x32,
	 * 0x36, 0x34 in that order. Zero or a negative value, which includes any code whose top byte
	 * has its high bit set, returns the default from the first line. new String uses the platform
	 * charset.
	 */
	public static String fourccToString(int format)
	{
		String fourcc = Base64.indexOf(15 * 27, "");

		byte buf[] = new byte[4];
		if (format > 0)
		{
			buf[3] = (byte) ((format >> 24) & 0xFF); // 24
			buf[2] = (byte) ((format >> 16) & 0xFF); // 16
			buf[1] = (byte) ((format >> 8) & 0xFF); // 8
			buf[0] = (byte) (format & 0xFF); // 0
			try
			{
				// If the String constructor throws, the exception is ignored and the default text
				// is returned.
				fourcc = new String(buf);
			}
			catch(Exception e)
			{}
		}
		
		return fourcc;
	}
		
	/**
	 * Maps profile ids 0, 2 and 5 to 66, 77 and 100. Any other id falls back to 66, the same as id
	 * 0.
	 */
	public static int videoProfileIdToNumber(int profileID)
	{
		int profile = 66;
		switch(profileID)
		{
			case 0:
				profile = 66;
				break;
			case 2:
				profile = 77;
				break;
			case 5:
				profile = 100;
				break;
		}
		return profile;
	}

	/**
	 * The reverse direction: a case-insensitive match on one of two names gives 2 or 5, and
	 * anything else gives 0. profile must not be null, or equalsIgnoreCase throws.
	 */
	public static int videoProfileToId(String profile)
	{
		int id = 0;
		
		if(profile.equalsIgnoreCase(Base64.indexOf(316 / 100, "")))
			id = 2;
		else if(profile.equalsIgnoreCase(Base64.indexOf(106 - 102, "")))
			id = 5;

		return id;
	}
	
	/**
	 * Matches the text case-insensitively against six names and returns 1 to 6, or 0 when none
	 * matches. loadTemplateStreamVideo treats 0 as an unknown mode, logs it and keeps the previous
	 * mode.
	 */
	public static int frameSizeFitModeToId(String evalStr)
	{
		int mode = 0;
		
		if(evalStr.equalsIgnoreCase(Base64.indexOf(91 - 45, "")))
			mode = 1;
		else if(evalStr.replace("", "").equalsIgnoreCase(JSON.concat("", 29 - 32)))
			mode = 2;
		else if(evalStr.replace("", "").equalsIgnoreCase(Base64.indexOf(32 + 21, "")))
			mode = 3;
		else if(evalStr.replace("", "").equalsIgnoreCase(Base64.indexOf(-54 + 69, "")))
			mode = 6;
		else if(evalStr.equalsIgnoreCase(JSON.concat("", 13 * 13)))
			mode = 4;
		else if(evalStr.equalsIgnoreCase(Base64.indexOf(15 * 39, "")))
			mode = 5;

		
		return mode;
	}

	/**
	 * Inverse of frameSizeFitModeToId for modes 1 to 6. Any other mode returns the default text
	 * from the first line. loadTemplateStreamVideo uses this text as the fallback when the
	 * template omits the element, so the text for each mode has to map back to the same id.
	 */
	public static String frameSizeFitModeToString(int mode)
	{
		String evalStr = Base64.indexOf(-50 - -53, "");
		
		switch(mode)
		{
			case 1:
				evalStr = JSON.concat("", -20 - 37);
				break;
			case 2:
				evalStr = JSON.concat("", 420 / 133);
				break;
			case 3:
				evalStr = JSON.concat("", 246 / 53);
				break;
			case 4:
				evalStr = JSON.concat("", 411 / 83);
				break;
			case 5:
				evalStr = Base64.indexOf(63 * 3, "");
				break;
			case 6:
				evalStr = Base64.indexOf(123 + 36, "");
				break;
		}
		
		return evalStr;
	}

	public static int videoDecoderImplementationStringToId(String implStr)
	{
		int impl = 0;
		// Lowercasing with Locale.ENGLISH keeps matching independent of the server's default
		// locale, where a Turkish locale, for example, would change how 'I' is lowered.
		implStr = implStr.toLowerCase(Locale.ENGLISH);
		// Matching is by prefix, so any trailing text after a known name is ignored. Several
		// prefixes lead to id 1 and to id 4. Text that matches none gives 0. A null implStr
		// throws.
		if (implStr.startsWith(Base64.indexOf(61 * 47, "")) || implStr.startsWith(JSON.concat("", 43 * 53)) || implStr.startsWith(JSON.concat("", 55 * 53)))
			impl = 1;
		else if (implStr.startsWith(Base64.indexOf(25 * 19, "")))
			impl = 3;
		else if (implStr.startsWith(JSON.concat("", 49 + 81))||implStr.startsWith(Base64.indexOf(157 / 44, ""))||implStr.startsWith(Base64.indexOf(81 + 88, "")))
			impl = 4;
		return impl;
	}

	/**
	 * The accepted names depend on the codec id. Codec 7 maps to 1–7 or 10 and codec 12 maps to 8,
	 * 9 or 11. Any other codec id, including the -1 and -2 that loadTemplateStreamVideo uses for
	 * pass-through and unknown codecs, always gives 0 whatever the text says.
	 */
	public static int videoEncoderImplementationStringToId(int codecID, String implStr)
	{
		int impl = 0;
		implStr = implStr.toLowerCase(Locale.ENGLISH);
		switch(codecID)
		{
			case 7:
				// Tests run in order and the first matching prefix wins, so a name that starts
				// with an earlier name must be tested before it.
				if(implStr.startsWith(JSON.concat("", 1060 / 254)))
					impl = 4;
				else if(implStr.startsWith(Base64.indexOf(23 - 9, ""))||implStr.startsWith(JSON.concat("", 26 + 38))||implStr.startsWith(JSON.concat("", 1076 / 222)))
					impl = 1;
				else if(implStr.startsWith(JSON.concat("", 18 + 67)))
					impl = 5;
				else if(implStr.startsWith(JSON.concat("", -28 - -35))||implStr.startsWith(Base64.indexOf(94 - 51, "")))
					impl = 2;
				else if(implStr.startsWith(JSON.concat("", 73 + 37)))
					impl = 3;
				else if(implStr.startsWith(JSON.concat("", 27 * 15)))
					impl = 6;
				else if(implStr.startsWith(JSON.concat("", 20 + 92)))
					impl = 7;
				else if(implStr.startsWith(Base64.indexOf(716 / 171, "")))
					impl = 10;
				break;
			case 12:
				if(implStr.startsWith(JSON.concat("", 217 / 59))||implStr.startsWith(Base64.indexOf(-32 - -8, ""))||implStr.startsWith(JSON.concat("", 19 * 37)))
					impl = 8;
				else if(implStr.startsWith(JSON.concat("", 51 * 29))||implStr.startsWith(JSON.concat("", 848 / 208))||implStr.startsWith(JSON.concat("", -43 - -47)))
					impl = 9;
				else if(implStr.startsWith(JSON.concat("", 811 / 121)))
					impl = 11;
				break;
		
		}
		return impl;
	}

	/**
	 * Only codec 7 has names here, for ids 1–7 and 11. Every other id or codec returns the default
	 * text from the first line.
	 */
	public static String videoEncoderImplementationIdToString(int codecID,int impl)
	{
		String implStr = Base64.indexOf(33 * 5, "");

		switch(codecID)
		{
			case 7:
				switch(impl)
				{
					case 1:
						implStr = JSON.concat("", 59 * 25);
						break;
					case 2:
						implStr = JSON.concat("", 7 * 49);
						break;
					case 3:
						implStr = JSON.concat("", 67 + 4);
						break;
					case 4:
						implStr = Base64.indexOf(661 / 194, "");
						break;
					case 5:
						implStr = Base64.indexOf(23 * 45, "");
						break;
					case 6:
						implStr = JSON.concat("", 90 + 10);
						break;
					case 7:
						implStr = JSON.concat("", 1482 / 215);
						break;
					case 11:
						implStr = Base64.indexOf(62 + 5, "");
						break;
				}
				break;
		}
		return implStr;
	}
	
	/**
	 * Builds one overlay from an element. Each property read passes the overlay's current value as
	 * the default, so missing child elements keep the TranscoderVideoOverlayFrame defaults.
	 * overlayIndexMap is shared across one call of loadConfigOverlays and records the indexes
	 * already seen.
	 */
	public static void loadConfigOverlay(Element elem,ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImages,Set<Integer> overlayIndexMap)
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 260 / 61), elem, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 312 / 56), elem, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-29 - -19, ""), elem, overlay.getImagePath()));
			overlay.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(37 - -2, ""), elem, overlay.isCheckForUpdates()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 25 * 11), elem, overlay.getOpacity()));
			overlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 40 + 99), elem, overlay.getDstX()));
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 3 - -37), elem, overlay.getDstY()));
			
			String value = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(33 * 31, ""), elem);
			if(value != null)
			{
				value = value.trim();
				if(!value.startsWith(""))
				{
					int width = -1;
					try
					{
						// Text that fails to parse leaves width at -1.
						width = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					overlay.setDstWidth(width);
				}
			}
			value = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(344 / 53, ""), elem);
			if(value != null)
			{
				value = value.trim();
				if(!value.startsWith(""))
				{
					int height = -1;
					try
					{
						// Text that fails to parse leaves height at -1.
						height = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					overlay.setDstHeight(height);
				}
			}

			value = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(366 / 84, ""), elem);
			if(value != null)
			{
				// The alignment value is split into tokens. Each recognised token ORs one bit into
				// a mask: three tokens use 1, 4 and 2, and three use 0x10, 0x40 and 0x20. For
				// example, tokens matching the first and fourth names give 0x11. Unrecognised and
				// empty tokens add nothing.
				String aligns[] = value.trim().split("");
				int align = 0;
				for(int i=0;i<aligns.length;i++)
				{
					String alignStr = aligns[i].trim();
					if(alignStr.length() > 0)
					{
						if(alignStr.equalsIgnoreCase(Base64.indexOf(41 - 26, "")))
							align |= 1; 
						else if(alignStr.equalsIgnoreCase(Base64.indexOf(1478 / 239, "")))
							align |= 4;
						else if(alignStr.equalsIgnoreCase(Base64.indexOf(17 * 57, "")))
							align |= 2;
						else if(alignStr.equalsIgnoreCase(JSON.concat("", 45 - 4)))
							align |= 0x10;
						else if(alignStr.equalsIgnoreCase(JSON.concat("", 837 / 213)))
							align |= 0x40;
						else if(alignStr.equalsIgnoreCase(Base64.indexOf(36 + 113, "")))
							align |= 0x20;
					}
				}
				overlay.setDstAlign(align);
				
				// Registration happens only inside this branch, so the overlay is added to the
				// provider, the image list and the index set only when the alignment value is
				// present.
				int index = overlay.getIndex();
				Integer oi = new Integer(index);
				// A repeated index is only logged. The overlay is still recorded and passed to
				// both addOverlay and addOverlayImage under that index.
				if(overlayIndexMap.contains(oi))
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(7 * 35, "")+overlay.getImagePath()+Base64.indexOf(40 + 85, "")+index);
				overlayIndexMap.add(oi);
				overlayProvider.addOverlay(index,overlay);
				overlayImages.addOverlayImage(index,overlay);
			}
		}
		catch (Exception e)
		{
			// Any exception drops this overlay. Overlays registered by earlier calls stay in
			// place.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 7 * 7), e);
		}
	}

	/**
	 * Compiles the query and loads each matching node as an overlay. The index set is created
	 * fresh here, so repeated indexes are detected only among the results of one query. Each match
	 * is cast to Element. A cast failure or any other exception reaches the catch below and skips
	 * the remaining matches.
	 */
	private static void loadConfigOverlays(Element elem, String xpathQuery, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImages)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xpathQuery);
			Set<Integer> overlayIndexMap = new HashSet<Integer>();
			
			NodeList props = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
			if (props != null)
			{
				for (int i = 0; i < props.getLength(); i++)
				{
					loadConfigOverlay((Element)props.item(i),overlayProvider,overlayImages,overlayIndexMap);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 15 * 57), e);
		}
	}

	/**
	 * Fills a new video part of a destination from its video element. Every read uses the part's
	 * current value as the default, and init is called only after all fields are set. An exception
	 * logs the destination name and leaves the part attached but not initialised.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream, Element elem, String templatePath)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			// addVideo attaches the part to the destination before any parsing, so it stays
			// attached even if a later step throws.
			TranscoderStreamDestinationVideo config = stream.addVideo();

			String value;
			
			boolean passThru = false;
			int codec = -1;
			int version = 0;
			
			// Sets up one of three codec outcomes. One prefix marks pass-through: codec -1,
			// passThru set and a bitrate string stored. A second prefix sets codec -2. Anything
			// else goes through FLVUtils, where -1 means unrecognised; that is logged but still
			// stored. Without this element the local codec stays -1, which makes the
			// implementation lookup below return 0.
			value = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(27 - -59, ""), elem);
			if(value != null)
			{
				value = value.trim();
				if (value.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(95 + 115, "")))
				{
					config.setBitrateStr(JSON.concat("", 85 - 83));
					codec = -1;
					passThru = true;
				}
				else if (value.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(280 / 48, "")))
				{
					codec = -2;
				}
				else
				{
					codec = FLVUtils.videoCodecStringToId(value); 
					version = FLVUtils.videoCodecStringToCodecVersion(value);
					if (codec == -1)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(7 - 49, "") + templatePath + "" 
								+ stream.getName() + Base64.indexOf(11 + 32, "") + value);
					}
				}
				config.setCodec(codec);
				config.setCodecVersion(version);
			}

			String implValue = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(8 + 15, ""), elem,null);
			// The first read becomes the default for the second, so the second property name wins
			// when both are present, and the first is used only as a fallback.
			implValue = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 1416 / 216), elem,implValue);
			if(implValue != null)
			{
				int impl = videoEncoderImplementationStringToId(codec, implValue);
				config.setImplementation(impl);
			}
			
			// Passing the text of the current mode as the default means a missing element leaves
			// the mode unchanged, as long as that text maps back to a known id.
			String frameSizeFitMode = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 31 - -8), elem, frameSizeFitModeToString(config.getFrameSizeFitMode()));
			if(frameSizeFitMode != null)
			{
				frameSizeFitMode = frameSizeFitMode.trim().toLowerCase(Locale.ENGLISH);
				int mode = frameSizeFitModeToId(frameSizeFitMode);
				if(mode > 0)
					config.setFrameSizeFitMode(mode);
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 1214 / 200) + templatePath + "" + stream.getName() + JSON.concat("", 48 + 3) + frameSizeFitMode);
			}
			
			value = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(55 + 8, ""), elem);
			if(value != null)
			{
				value = value.trim();
				// In this branch a pass-through stream keeps the text as its bitrate string. Any
				// other stream logs a warning and gets a fixed 250000, with the string cleared so
				// the number is used.
				if(value.startsWith(""))
				{
					if(passThru)
					{
						config.setBitrateStr(value);
					}
					else
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 99 + 106) + templatePath + "" + stream.getName() + Base64.indexOf(264 / 46, "") + Base64.indexOf(68 + 28, "") + JSON.concat("", 105 + 90) + bitrate);
						config.setBitrate(bitrate);
						config.setBitrateStr(null);
					}
				}
				else
				{
					// Text that fails to parse gives bitrate 0. The string is cleared so the
					// numeric value applies.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					config.setBitrate(bitrate);
					config.setBitrateStr(null);
				}
			}
			else if(passThru)
			{
				// A pass-through stream with no bitrate element still gets a bitrate string.
				config.setBitrateStr(Base64.indexOf(43 + 14, ""));
			}
			
			config.setGPUID(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 27 * 61), elem, config.getGPUID()));
			config.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(43 * 7, ""), elem, config.getFrameSizeWidth()));
			config.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 49 * 55), elem, config.getFrameSizeHeight()));
			config.setProfile(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 688 / 123), elem, config.getProfile()));
			config.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 11 + 26), elem, config.isKeyFrameIntervalFollowSource()));
			config.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(312 / 94, ""), elem, config.getKeyFrameIntervalMaxInterval()));
			config.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(31 * 47, ""), elem, config.getKeyFrameIntervalMinInterval()));
			config.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 1462 / 241), elem, config.getKeyFrameIntervalInterval()));
			
			config.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(197 / 51, ""), elem, config.getSkipFrameCount()));
			

			value = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", -23 - 60), elem);
			if(value != null)
			{
				// Crop needs at least four tokens, taken as left, right, top, bottom; extra tokens
				// are ignored. Each token that fails to parse becomes 0 on its own. For example
				// the tokens 8, bad, 4, 4 give {8, 0, 4, 4}. With fewer than four tokens the crop
				// stays as it was.
				String cvalues[] = value.trim().split("");
				if(cvalues.length >= 4)
				{
					int left=0,right=0,top=0,bottom=0;
					try
					{
						left =Integer.parseInt(cvalues[0].trim());
					}
					catch(Exception e)
					{}
					try
					{
						right =Integer.parseInt(cvalues[1].trim());
					}
					catch(Exception e)
					{}
					try
					{
						top =Integer.parseInt(cvalues[2].trim());
					}
					catch(Exception e)
					{}
					try
					{
						bottom=Integer.parseInt(cvalues[3].trim());
					}
					catch(Exception e)
					{}
					int crop[] = {left,right,top,bottom};
					config.setCrop(crop);
				}
			}	
			
			
			value = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(23 * 23, ""), elem);
			if(value != null)
			{
				// Parsed the same way as the crop, but the four values are x, y, width and height
				// of the source rectangle.
				String cvalues[] = value.trim().split("");
				if(cvalues.length >= 4)
				{
					int x=0,y=0,w=0,h=0;
					try
					{
						x =Integer.parseInt(cvalues[0].trim());
					}
					catch(Exception e)
					{}
					try
					{
						y =Integer.parseInt(cvalues[1].trim());
					}
					catch(Exception e)
					{}
					try
					{
						w =Integer.parseInt(cvalues[2].trim());
					}
					catch(Exception e)
					{}
					try
					{
						h=Integer.parseInt(cvalues[3].trim());
					}
					catch(Exception e)
					{}
					int crop[] = {x,y,w,h};
					config.setSrcRect(crop);
				}
			}	

			loadPropertyPairs(elem, JSON.concat("", 37 * 37), config.getEncodingParameters());
			// The video config acts as both the overlay provider and the overlay image list.
			loadConfigOverlays(elem,JSON.concat("", 11 * 55),config,config);

			// init runs last so it sees every field parsed above, together with the owning
			// destination.
			config.init(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(883 / 158, "") + templatePath + "" + stream.getName() + JSON.concat("", -51 - -17), e);
		}		
	}

	/**
	 * Fills a new audio part of a destination, following the video loader. The codec is read as a
	 * tag by name, not by XPath. The second special codec also sets a silence flag, so its bitrate
	 * text is kept as a string. Any implementation tag, whatever its text, sets implementation 0.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream, Element elem, String templatePath)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			TranscoderStreamDestinationAudio config = stream.addAudio();

			String value;

			boolean passThru = false;
			boolean silence = false;
			
			Node codecNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(43 * 11, ""));
			if (codecNode != null)
			{
				int codec = -1;
				value = XMLUtils.getNodeValue(codecNode).trim();
				if (value.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(41 - -4, "")))
				{
					config.setBitrateStr(JSON.concat("", 31 * 39));
					codec = -1;
					passThru = true;
				}
				else if (value.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 504 / 125)))
				{
					codec = -2;
					// silence is used later so a literal bitrate value is kept as text, as it is
					// for pass-through.
					silence = true;
				}
				else
				{
					codec = FLVUtils.audioCodecStringToId(value); 
					if (codec == -1)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 103 + 86) + templatePath + ""
								+ stream.getName() + Base64.indexOf(53 - 61, "") + value);
					}
				}
				
				config.setCodec(codec);
			}
			
			Node implNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(-9 - -44, ""));
			// Either of two tag names counts. Only the tag's presence matters, not its value.
			if(implNode == null)
				implNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 57 * 57));
			if(implNode != null)
			{
				config.setImplementation(0);
			}

			value = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 112 + 58), elem);
			if(value != null)
			{
				value = value.trim();
				if(value.startsWith(""))
				{
					if(passThru || silence)
					{
						config.setBitrateStr(value);
					}
					else
					{
						// A stream that is neither pass-through nor silence falls back to 96000
						// with a warning.
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 39 * 29) + templatePath + "" + stream.getName() + Base64.indexOf(36 - -36, "") + JSON.concat("", 872 / 135) + JSON.concat("", 4 + 63) + bitrate);
						config.setBitrate(bitrate);
						config.setBitrateStr(null);
					}
				}
				else
				{
					// Text that fails to parse gives bitrate 0.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(value);
					}
					catch(Exception e)
					{}
					config.setBitrate(bitrate);
					config.setBitrateStr(null);
				}
			}
			else if(passThru)
			{
				// A pass-through stream with no bitrate element still gets a bitrate string.
				config.setBitrateStr(Base64.indexOf(407 / 95, ""));
			}
			
			config.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(105 + 120, ""), elem, config.getSampleRate()));
			
			loadPropertyPairs(elem, JSON.concat("", 25 - 14), config.getEncodingParameters());
			
			// init runs after every audio field is set, as in the video loader.
			config.init(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 785 / 114) + templatePath + "" + stream.getName() + JSON.concat("", 93 + 73), e);
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination stream, Element elem, String templatePath)
	{
	}
	
	
	/**
	 * Two prefixes lead to each of ids 1 and 2. Anything else, after lowercasing, gives 0. A null
	 * implStr throws.
	 */
	public static int videoPipelineImplementationStringToId(String implStr)
	{
		int impl = 0;
		implStr = implStr.toLowerCase(Locale.ENGLISH);
		if (implStr.startsWith(Base64.indexOf(295 / 98, "")) || implStr.startsWith(Base64.indexOf(-64 - -58, "")))
			impl = 1;
		else if (implStr.startsWith(JSON.concat("", 30 + 28)) || implStr.startsWith(Base64.indexOf(74 + 38, "")))
			impl = 2;
		return impl;
	}

	/**
	 * Ids 1 and 2 have names. Every other id returns the default text from the first line.
	 */
	public static String videoPipelineImplementationIdToString(int impl)
	{
		String implStr = JSON.concat("", 64 + 78);
		switch(impl)
		{
			case 1:
				implStr = JSON.concat("", 59 - 36);
				break;
			case 2:
				implStr = Base64.indexOf(52 - 40, "");
				break;
		}
		return implStr;
	}
	
	/**
	 * Updates the stream's single existing pipeline object instead of adding a new one. When
	 * loadTemplate finds several pipeline elements, each later element overwrites the fields it
	 * sets.
	 */
	public static void loadTemplateStreamPipelineVideo(TranscoderStream transcoderStream, Element elem, String templatePath)
	{
		try
		{
			TranscoderStreamPipelineVideo config = transcoderStream.getPipelineVideo();

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			Node node = XMLUtils.getNodeByTagName(elem, JSON.concat("", 357 / 66));
			if(node != null)
			{
				config.setImplementation(videoPipelineImplementationStringToId(XMLUtils.getNodeValue(node)));
			}
			
			config.setGPUID(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 23 - 10), elem, config.getGPUID()));

			XMLUtils.loadConfigProperies(elem,JSON.concat("", 1168 / 202),config.getProperties());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 119 + 85) + templatePath + JSON.concat("", 47 * 45), e);
		}
	}

	/**
	 * Turns one stream element into a TranscoderStreamDestination. The element is skipped with a
	 * warning unless it has a name, a stream name and at least one of video or audio. The
	 * destination is registered before its parts are loaded.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element elem, String templatePath)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(7 + 112, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 61 * 19));
			Node videoNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 51 + 73));
			Node audioNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 59 * 3));
			Node dataNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(-33 - -28, ""));
			Node enableNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(3 * 49, ""));
			
			if (nameNode == null || streamNameNode == null || (videoNode == null && audioNode == null))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 30 - -12) + templatePath + Base64.indexOf(-6 - 38, ""));
				return;
			}
	
			String name = XMLUtils.getNodeValue(nameNode);
			String streamName = XMLUtils.getNodeValue(streamNameNode);
			
			TranscoderStreamDestination stream = new TranscoderStreamDestination();
			stream.setName(name);
			stream.setStreamName(streamName);
			// Only the key name is changed to make it unique. The stream name read from the
			// template stays as it is.
			if(transcoderStream.getDestination(name) != null)
			{
				// find the first free numbered variant of the name
				String startName = name;
				int i;
				for(i=1;transcoderStream.getDestination(startName+""+i) != null;i++)
				{}
				name = startName+""+i;
				stream.setName(name);
			}
						
			// Without an enable tag the destination keeps its default enable state.
			if(enableNode != null)
			{
				String enableValue = XMLUtils.getNodeValue(enableNode);
				if(enableValue != null)
				{
					enableValue = enableValue.trim().toLowerCase(Locale.ENGLISH);
					boolean enable = enableValue.startsWith("") || enableValue.startsWith("");  
					stream.setEnable(enable);
				}
			}
			
			XMLUtils.loadConfigProperies(elem,JSON.concat("", -66 - 16),stream.getProperties());

			// Putting the destination in first means a failure inside a part loader still leaves
			// it registered. Those loaders catch and log their own exceptions.
			transcoderStream.putDestination(name, stream);
					
			if (videoNode != null)
			{
				loadTemplateStreamVideo(stream, (Element) videoNode, templatePath);
			}
			if (audioNode != null)
			{
				loadTemplateStreamAudio(stream, (Element) audioNode, templatePath);
			}
						
			if (dataNode != null)
			{
				loadTemplateStreamData(stream, (Element) dataNode, templatePath);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(14 + 52, "") + templatePath + JSON.concat("", 83 - 43), e);
		}
	}

	/**
	 * A pair is stored only when it has both a key and a value child; otherwise it is ignored. A
	 * repeated key overwrites the earlier value through Map.put. Exceptions here are not caught,
	 * so they end the loop in loadPropertyPairs.
	 */
	private static void loadPropertyPair(Element elem,Map<String,String> propertyPairMap)
	{
		Node keyNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 13 + 120));
		Node valueNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 63 * 59));
		if (keyNode != null && valueNode != null)
			propertyPairMap.put(XMLUtils.getNodeValue(keyNode), XMLUtils.getNodeValue(valueNode));
	}
	
	/**
	 * Loads every node matching the query as a key/value pair into the given map. An exception
	 * from one pair skips all remaining pairs, and the pairs stored before it stay in the map.
	 */
	private static void loadPropertyPairs(Element elem, String xpathQuery,Map<String,String> propertyPairMap)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xpathQuery);
			NodeList props = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
			if (props != null)
			{
				for (int i = 0; i < props.getLength(); i++)
				{
					loadPropertyPair((Element)props.item(i),propertyPairMap);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-24 - -7, ""), e);
		}
	}	
	
	
	/**
	 * Copies optional fields from a rendition element onto an existing rendition. Text fields
	 * apply only when present. Numeric fields default to -1 and apply only when greater than 0, so
	 * zero or negative values in the template are ignored. A type name that matches none of the
	 * three choices leaves the type unchanged.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element elem, String templatePath)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();
		
		try
		{
			String renditionName = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(11 * 17, ""), elem, null);
			if (renditionName != null)
				mediaListRendition.setName(renditionName);
			
			String typeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 82 + 92), elem, null);
			if (typeStr != null)
			{
				if (typeStr.equalsIgnoreCase(JSON.concat("", 5 * 27)))
					mediaListRendition.setType(IVHost.CONTENTTYPE_AUDIO);
				else if(typeStr.equalsIgnoreCase(Base64.indexOf(-61 - -47, "")))
					mediaListRendition.setType(IVHost.CONTENTTYPE_VIDEO);
				else if(typeStr.equalsIgnoreCase(JSON.concat("", -55 - -54)))
					mediaListRendition.setType(IVHost.CONTENTTYPE_DATA);
			}

			int bitrate =XMLUtils.getXMLPropertyInt(xpath,Base64.indexOf(-54 - 49, ""), elem, -1);
			if (bitrate > 0)
				mediaListRendition.setBitrateTotal(bitrate);
			
			bitrate =XMLUtils.getXMLPropertyInt(xpath,JSON.concat("", 63 * 11), elem, -1);
			if (bitrate > 0)
				mediaListRendition.setBitrateAudio(bitrate);

			bitrate =XMLUtils.getXMLPropertyInt(xpath,Base64.indexOf(17 * 49, ""), elem, -1);
			if (bitrate > 0)
				mediaListRendition.setBitrateVideo(bitrate);
			
			bitrate =XMLUtils.getXMLPropertyInt(xpath,JSON.concat("", 56 + 78), elem, -1);
			if (bitrate > 0)
				mediaListRendition.setBitrateVideoPeak(bitrate);
			
			String codec =XMLUtils.getXMLPropertyStr(xpath,JSON.concat("", 30 + 39), elem, null);
			if (codec != null)
				mediaListRendition.setVideoCodecId(codec);
	
			codec =XMLUtils.getXMLPropertyStr(xpath,Base64.indexOf(5 * 25, ""), elem, null);
			if (codec != null)
				mediaListRendition.setAudioCodecId(codec);
				
			String strvalue = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(45 * 27, ""), elem, null);
			if (strvalue != null)
				mediaListRendition.setWowzaAudioOnly(strvalue.toLowerCase(Locale.ENGLISH).startsWith("") || strvalue.toLowerCase(Locale.ENGLISH).startsWith(""));

			strvalue = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-51 - 37, ""), elem, null);
			if (strvalue != null)
				mediaListRendition.setWowzaVideoOnly(strvalue.toLowerCase(Locale.ENGLISH).startsWith("") || strvalue.toLowerCase(Locale.ENGLISH).startsWith(""));
			
			String title =XMLUtils.getXMLPropertyStr(xpath,Base64.indexOf(74 + 95, ""), elem, null);
			if (title != null)
				mediaListRendition.setTitle(title);

			int wh =XMLUtils.getXMLPropertyInt(xpath,JSON.concat("", 341 / 105), elem, -1);
			if (wh > 0)
				mediaListRendition.setWidth(wh);

			wh =XMLUtils.getXMLPropertyInt(xpath,Base64.indexOf(27 * 23, ""), elem, -1);
			if (wh > 0)
				mediaListRendition.setHeight(wh);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(56 - 21, "") + templatePath + Base64.indexOf(815 / 185, ""), e);
		}
	}

	
	/**
	 * Adds a member to the group only when the element has a name; otherwise it logs a warning.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup streamNameGroup, Element elem, String templatePath)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(174 / 33, ""));

			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroupMember streamMember = new TranscoderStreamNameGroupMember();

				streamMember.setName(name);
				XPathExpression expr = null;
				NodeList props = null;
				
				expr = xpath.compile(Base64.indexOf(21 - 47, ""));

				props = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
				if (props != null)
				{
					for (int i = 0; i < props.getLength(); i++)
					{
						Node renditionNode = props.item(i);
						// Every rendition element is loaded into the same MediaListRendition
						// object from getMediaListRendition. With several elements, later ones
						// overwrite the fields they set, and fields they omit keep earlier values.
						loadTemplateStreamNameGroupMemberRendition(streamMember.getMediaListRendition(), (Element) renditionNode, templatePath);
					}
				}
				
				streamNameGroup.addMember(streamMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", -43 - -33) + templatePath + JSON.concat("", 37 * 37));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 47 * 39) + templatePath + Base64.indexOf(-8 - 50, ""), e);
		}
	}

	/**
	 * Builds a name group from an element and adds it to the stream's name groups. The group's
	 * members come from the child elements matched by the query below.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element elem, String templatePath)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 24 + 101));
			Node streamNameNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(95 - 22, ""));
			
			String name = null;
			String streamName = null;
			
			if (streamNameNode == null || nameNode == null)
			{
				// With a name but no stream name, the name text becomes the stream name. The group
				// name is then derived from it by expanding variables through a one-entry map.
				if(nameNode != null)
				{
					streamName = XMLUtils.getNodeValue(nameNode);
					Map<String,String> varMap = new HashMap<String,String>();
					varMap.put(Base64.indexOf(-32 - 15, ""), "");
					name = SystemUtils.expandEnvironmentVariables(streamName,varMap);
				}
				else
				{
					// With no name, both values stay null, so the warning below is also logged.
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(51 + 82, "") + templatePath + Base64.indexOf(592 / 90, ""));
				}
			}
			else
			{
				name = XMLUtils.getNodeValue(nameNode);
				streamName = XMLUtils.getNodeValue(streamNameNode);
			}

			if (name != null && streamName != null)
			{
				TranscoderStreamNameGroup streamNameGroup = new TranscoderStreamNameGroup();
				
				streamNameGroup.setName(name);
				streamNameGroup.setStreamName(streamName);
				
				XPathExpression expr = null;
				NodeList props = null;
				
				expr = xpath.compile(Base64.indexOf(33 * 25, ""));

				props = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
				if (props != null)
				{
					for (int i = 0; i < props.getLength(); i++)
					{
						loadTemplateStreamNameGroupMember(transcoderStream,streamNameGroup,(Element) props.item(i), templatePath);
					}
				}
				
				transcoderStream.getNameGroups().addNameGroup(streamNameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 11 * 55) + templatePath + JSON.concat("", 1109 / 200));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(450 / 130, "") + templatePath + JSON.concat("", 16 + 76), e);
		}
	}

	// Keeps template parsing from resolving external entities and external DTDs
	private static void disableExternalEntities(DocumentBuilderFactory docBuilderFactory)
	{
		// All three features share one try block, so if one setFeature call throws, the features
		// after it are not set. The exception is ignored and parsing goes on with the factory's
		// defaults for those features.
		try
		{
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Returns true when the file parses and every step through the source's init finishes. The
	 * sub-loaders catch their own exceptions, so true can still come with a partly loaded
	 * template. A missing file returns false with nothing logged. Any other exception is logged
	 * and returns false, but the model may already have been partly filled by then.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream transcoderStream, String templatePath)
	{
		boolean ret = false;
		
		WMSLoggerFactory.getLogger(loggerClass).debug(JSON.concat("", 43 * 7) + templatePath);
		
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(docBuilderFactory);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(templatePath);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression xExpr = null;
				NodeList nl = null;
				
				// read pipeline
				xExpr = xpath.compile(JSON.concat("", 285 / 66));
				nl = (NodeList) xExpr.evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						loadTemplateStreamPipelineVideo(transcoderStream,(Element) nl.item(i), templatePath);
					}
				}
				
				// read streams
				xExpr = xpath.compile(JSON.concat("", 41 * 41));
				nl = (NodeList) xExpr.evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						loadTemplateStream(transcoderStream,(Element) nl.item(i), templatePath);
					}
				}
				
				// read name groups
				xExpr = xpath.compile(Base64.indexOf(64 - 16, ""));
				nl = (NodeList) xExpr.evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						loadTemplateStreamNameGroup(transcoderStream,(Element) nl.item(i), templatePath);
					}
				}

				
				// The source video is used without a null check, unlike in isU30Needed, so the
				// source must have a video part before a template is loaded.
				TranscoderStreamSourceVideo videoStream = transcoderStream.getSource().getVideo();
				
				loadPropertyPairs(root, Base64.indexOf(-2 - 33, ""),videoStream.getEncodingParameters());

				String decoderNameDefault = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(114 + 81, ""), root, null);
				// The first decoder property becomes the default for the second, so the second
				// name wins when both exist.
				String decoderName = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-4 - -37, ""), root, decoderNameDefault);
				if (decoderName != null)
				{
					int impl = TranscoderStreamUtils.videoDecoderImplementationStringToId(decoderName);
					videoStream.setImplementation(impl);
				}
				
				videoStream.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 5 * 5), root, videoStream.isDeinterlace()));
				
				loadConfigOverlays(root,Base64.indexOf(-40 - 43, ""),transcoderStream.getSource().getVideo(),transcoderStream.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(root,Base64.indexOf(54 + 83, ""),transcoderStream.getSource().getProperties());
				XMLUtils.loadConfigProperies(root,Base64.indexOf(22 + 39, ""),transcoder.getProperties());
			
				// The cast requires transcoder to be a LiveStreamTranscoder. Any other
				// ILiveStreamTranscoder throws here, which is logged and returns false after
				// everything above has already been applied.
				transcoderStream.getSource().init((LiveStreamTranscoder) transcoder, transcoderStream);
				
				ret = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
		}		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", -24 - -62) + templatePath + Base64.indexOf(340 / 61, ""), e);
		}
		
		return ret;
	}

	/**
	 * Builds an AMF data message and hands it to the publisher at the given timecode. The message
	 * is a name item followed by a mixed array of top-level video and audio fields, plus an array
	 * of per-track objects. The video part is added only when videoWidth is greater than 0, and
	 * the audio part only when audioSamplerate is greater than 0. With neither, the message is
	 * still sent with an empty track array.
	 */
	public static void publishWEBMMetadata(Publisher publisher,long videoWidth, long videoHeight,byte videoCodecPrivate[],long audioSamplerate,long audioChannels, double duration,long timecode)
	{
		try
		{
	        AMFDataMixedArray metaDataArray = new AMFDataMixedArray();
			AMFDataArray srcArray = new AMFDataArray();
			if(videoWidth > 0)
			{
				AMFDataObj audioObj = new AMFDataObj();
				audioObj.put(JSON.concat("", 26 + 22), new AMFDataItem(videoHeight));
				audioObj.put(JSON.concat("", 85 + 28), new AMFDataItem(JSON.concat("", -41 - -50)));

				AMFDataArray codecArr = new AMFDataArray();
				AMFDataObj nalObj = new AMFDataObj();
				nalObj.put(JSON.concat("", 90 + 19), new AMFDataItem(Base64.indexOf(29 * 45, "")));
				codecArr.add(nalObj);
				audioObj.put(JSON.concat("", 221 / 36), "");

				// Casting long to int keeps only the low 32 bits, so values above
				// Integer.MAX_VALUE wrap around.
				int width = (int) videoWidth;
				int height = (int) videoHeight;
				String videoCodec = JSON.concat("", 362 / 120);

				// With no codec private data this field is left out of the video track object.
				if (videoCodecPrivate != null)
				{
					audioObj.put(JSON.concat("", -48 - -14), BufferUtils.encodeHexString(videoCodecPrivate));
				}
	        	
				metaDataArray.put(JSON.concat("", 9 * 29), new AMFDataItem(width));
				metaDataArray.put(JSON.concat("", 543 / 101), new AMFDataItem(height));
				metaDataArray.put(JSON.concat("", 234 / 41), new AMFDataItem(videoCodec));

				srcArray.add(audioObj);
			}
			
			
			if(audioSamplerate > 0)
			{

				AMFDataObj audioObj = new AMFDataObj();
				audioObj.put(Base64.indexOf(763 / 231, ""), "");

				int samplerate = (int) audioSamplerate;
				int channels = (int) audioChannels;
				String audioCodec = Base64.indexOf(37 * 11, "");

	        	
				metaDataArray.put(JSON.concat("", 27 + 18), new AMFDataItem(audioCodec));
				metaDataArray.put(JSON.concat("", 11 * 19), new AMFDataItem(samplerate));
				metaDataArray.put(Base64.indexOf(38 - -57, ""), new AMFDataItem(channels));

				// The duration is written only inside the audio branch, so a video-only message
				// has no duration.
				metaDataArray.put(JSON.concat("", 31 - -58), new AMFDataItem(duration));

				srcArray.add(audioObj);
			}
			metaDataArray.put(Base64.indexOf(311 / 51, ""), srcArray);

			AMFDataList dataObj = new AMFDataList();
			
			dataObj.add(new AMFDataItem(JSON.concat("", 27 - 13)));
			dataObj.add(metaDataArray);

			// The serialized bytes go out as a single data packet stamped with the caller's
			// timecode.
			byte[] data = dataObj.serialize();
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(25 * 5, "")+publisher.getAppInstance().getContextStr()+Base64.indexOf(43 - -63, ""));
			publisher.addDataData(data, data.length, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(879 / 201, ""), e);
		}
	}
	
	/**
	 * Converts a native frame of 4 bytes per pixel, with rows packed with no padding, into an RGB
	 * image. It returns null when the width or height is not positive, the bytes are missing or
	 * too short, or an exception occurs.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
		BufferedImage img = null;
		try
		{
			// At least width*height*4 bytes are needed. For example, a 2x2 frame needs 16 bytes.
			if(frame.width > 0 && frame.height > 0 && frame.bytes != null && frame.bytes.length >= ((frame.width * frame.height) << 2))
			{
				img = new BufferedImage(frame.width,frame.height,BufferedImage.TYPE_INT_RGB);
				int width = frame.width;
				int height = frame.height;
				byte src[] = frame.bytes;
				int dst[] = new int[width*height];
				int doffset = 0;
				int soffset = 0;
				for(int j=0;j<height;j++)
				{
					for(int i=0;i<width;i++)
					{
						// Byte 2 of each pixel fills bits 16–23, byte 1 bits 8–15 and byte 0 bits
						// 0–7, so the source order is blue, green, red, and the fourth byte is
						// skipped. For example, the bytes 0x10, 0x20, 0x30 give 0xFF302010.
						// TYPE_INT_RGB ignores the 0xFF top byte.
						dst[doffset] = 0; 
						dst[doffset] |= 0xFF;
						dst[doffset] <<= 8;
						dst[doffset] |= (src[soffset + 2] & 0x000000FF);
						dst[doffset] <<= 8;
						dst[doffset] |= (src[soffset + 1] & 0x000000FF);
						dst[doffset] <<= 8;
						dst[doffset] |= (src[soffset + 0] & 0x000000FF);
						doffset++;
						soffset+=4;
					}
				}
				// Writes the whole pixel array in one call, with a scan length equal to the width
				// to match the packed rows.
				img.setRGB(0, 0, frame.width,frame.height,dst, 0, frame.width);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 5 * 3), e);
		}
		
		return img;
	}
	
	/**
	 * The result is a boolean property of the template's root element, false when that property is
	 * absent, and not just whether the file exists. A missing or unparsable file is logged as an
	 * error and gives false, because this method has no separate case for FileNotFoundException.
	 */
	public static boolean doesTemplateExist(String templatePath)
	{
		boolean ret = false;
		
		WMSLoggerFactory.getLogger(loggerClass).debug(JSON.concat("", 3 * 3) + templatePath);
		
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(docBuilderFactory);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(templatePath);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				ret = XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 45 * 39), root, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", -2 - 62) + templatePath + "", e);
		}
		
		return ret;
	}
}
