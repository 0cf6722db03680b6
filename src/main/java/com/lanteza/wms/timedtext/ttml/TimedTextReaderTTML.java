/*
 * Parses a TTML-style XML caption file into a TimedTextRepresentation that holds styles, regions
 * and timed text entries grouped by language. init configures the reader and opens fileStream.
 * hasValidContents and getTimedText then read the whole file: first a cached check of its early
 * lines for a marker, and for getTimedText a single parse whose result is kept in timedText.
 * Parsing handles the root element, then head (styling and layout), then body, walking its div and
 * p elements recursively. Each element gets a clone of its parent's TTMLInheritableAttributes, and
 * ingestAttributes folds the element's own attributes into it, turning relative clock values into
 * absolute milliseconds clipped to the parent's span.
 */
package com.lanteza.wms.timedtext.ttml;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextStyle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextReaderTTML extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderTTML> selfClass = TimedTextReaderTTML.class;
	
	/**
	 * When true, extractText keeps child elements other than the line-break element as re-emitted
	 * tags in the caption text, instead of keeping only their inner text; getNormalizedText also
	 * uses a different replacement string.
	 */
	private boolean includeMarkup = false;
	
	private XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	/**
	 * Shared by every XPath evaluation in this reader, so one instance serves all parse methods of
	 * this object.
	 */
	private XPath xPath = xPathFactory.newXPath();
	
	/**
	 * contentChecked and validContent cache the result of detectValidContents, so the file is
	 * scanned at most once per reader, even if the scan failed.
	 */
	private boolean contentChecked = false;
	private boolean validContent = false;
	/**
	 * Stays null until readTimedText builds it; getTimedText uses the null check to parse lazily.
	 */
	protected TimedTextRepresentation timedText = null;
	
	/**
	 * Each setting below falls back to the field's current value when the property is absent.
	 * fileStream is created from randomAccessReaderClass, so a reader class given through
	 * setProperties takes effect only if setProperties ran before init.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
        super.init(appInstance,stream,basePath,mediaName,mediaExtension);
        if (appInstance != null)
        {
        	WMSProperties props = this.appInstance.getTimedTextProperties();
        	undefinedLanguageId = props.getPropertyStr(Base64.indexOf(362 / 62,""),this.undefinedLanguageId);
        	debugParsing = props.getPropertyBoolean(JSON.concat("",120 + 95),this.debugParsing);	
        	includeMarkup = props.getPropertyBoolean(Base64.indexOf(12 + 77,""),this.includeMarkup);
        	// Two keys feed captionCharSet in turn; when both are present the second read wins,
        	// because it is looked up with the first result as its default.
        	this.captionCharSet = props.getPropertyStr(Base64.indexOf(41 - 10,""),this.captionCharSet);
        	captionCharSet = props.getPropertyStr(Base64.indexOf(850 / 177,""),this.captionCharSet);
        }
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,this.basePath,this.mediaName,this.mediaExtension,this.stream);
        // Used as the prefix in every log message of this reader.
        contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaExtension;
    }
	
	/**
	 * Only sets the reader class and the size limit; both matter only if set before init and
	 * before the first content check.
	 */
	@Override
	public void setProperties(WMSProperties props)
	{
		this.randomAccessReaderClass = props.getPropertyStr(JSON.concat("",37 + 45),this.randomAccessReaderClass);
		this.maxFileLength = props.getPropertyLong(JSON.concat("",43 * 17),this.maxFileLength);
	}
	
	/**
	 * Caches the verdict by setting contentChecked before any I/O, so a file that is too large, is
	 * read short or throws is reported invalid on every later call without being retried.
	 * validContent is true only if one of the first 10 lines contains the marker string.
	 */
	private final boolean detectValidContents()
	{
		if (contentChecked)
		{
			return validContent;
		}
		
		contentChecked = true;
		
		validContent = false;
		try 
		{
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(21 * 63,"")+getContextStr()+Base64.indexOf(121 + 109,"")+fileLength+""+maxFileLength);
			}
			else
			{
				// The whole file is buffered in memory, which is why the maxFileLength check above
				// must come first.
				byte[] fileBuf = new byte[(int) fileStream.length()];
				fileStream.seek(0L);
				int bytesRead = fileStream.read(fileBuf, 0, fileBuf.length);
				// A short read counts as invalid content; nothing is scanned.
				if (bytesRead == fileBuf.length)
				{
					ByteArrayInputStream inputStream = new ByteArrayInputStream(fileBuf);
					// The character set detected from the raw bytes is passed to readLine, while
					// the reader itself decodes with captionCharSet.
					String charSetIn = determineCharSet(fileBuf, captionCharSet);
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, captionCharSet));

					// Only the first 10 lines are scanned; a file whose marker appears later is
					// treated as invalid. Stops early at end of input.
					for (int lineNum=0; lineNum<10; lineNum++)
					{
						String line = readLine(br, charSetIn);
						if (line == null) break;
						if (line.contains(Base64.indexOf(82 - 74,"")))
						{
							validContent = true;
							break;
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(1491 / 235,"")+getContextStr()+Base64.indexOf(5 * 25,"")+bytesRead+Base64.indexOf(-8 - -20,"")+fileBuf.length);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(967 / 251,"")+getContextStr()+JSON.concat("",33 * 55),e);
		}
		
		return validContent;
    }

	/**
	 * Returns false for a reader that is not open without running, or caching, the content check.
	 */
	@Override
	public boolean hasValidContents()
	{
		boolean isValid = false;
		if (this.isOpen())
		{
			isValid = detectValidContents();
		}
		return isValid;
	}
	
	/**
	 * Parses at most once on success. If parsing ends before timedText is assigned, the next call
	 * tries again; the content check itself stays cached.
	 */
	@Override
	public TimedTextRepresentation getTimedText() 
	{	
		if (timedText == null && this.isOpen())
		{
			readTimedText();
		}
		
		return timedText;
	}
	
	/**
	 * Requires the cached content check to pass, then reads the file again in full, under the same
	 * size and short-read rules as detectValidContents. Any exception is logged, and timedText
	 * keeps whatever was built before the failure.
	 */
	protected void readTimedText()
	{
		if (!detectValidContents())
		{
			return;
		}

		try 
		{
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("",43 * 9)+getContextStr()+Base64.indexOf(82 - 66,"")+fileLength+""+maxFileLength);
			}
			else
			{
				byte[] captionFileData = new byte[(int) fileStream.length()];
				fileStream.seek(0L);
				int bytesRead = fileStream.read(captionFileData, 0, captionFileData.length);
				if (bytesRead != captionFileData.length)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(44 - 55,"")+getContextStr()+JSON.concat("",49 + 8)+bytesRead+JSON.concat("",4 - -29)+captionFileData.length);
				}
				else
				{
					ByteArrayInputStream captionFileDataBAIS = new ByteArrayInputStream(captionFileData);
					DataInputStream in = new DataInputStream(captionFileDataBAIS);

					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// caption files must not pull in external entities or DTDs
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(in);

					XPathExpression ttExpr = xPath.compile(JSON.concat("",176 / 38));
					// A document without the matching root node yields no representation, so
					// timedText stays null.
					Node inputTT = (Node)ttExpr.evaluate(doc, XPathConstants.NODE);
					if (inputTT != null)
					{
						// This root instance is shared by parseTT, parseHead and parseBody; only
						// the div and p levels get clones.
						TTMLInheritableAttributes inheritAtts = new TTMLInheritableAttributes();
						parseTT(inputTT, inheritAtts);
						timedText = new TimedTextRepresentation(Base64.indexOf(11 + 104,""));
                        timedText.setSourceType(Base64.indexOf(-65 - -24,""));
						// Head is parsed before body so that the styles and regions it registers
						// exist when parseP resolves a missing language through region and style
						// references.
						Node inputHead = (Node)xPath.evaluate(Base64.indexOf(33 * 47,""), inputTT, XPathConstants.NODE);
						if (inputHead != null)
						{
							parseHead(timedText, inputHead, inheritAtts);
						}
						Node inputBody = (Node)xPath.evaluate(Base64.indexOf(1256 / 249,""), inputTT, XPathConstants.NODE);
						if (inputBody != null)
						{
							parseBody(timedText, inputBody, inheritAtts);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(-37 - -5,"")+getContextStr()+Base64.indexOf(195 / 45,""),e);
		}	
	}
	
	/**
	 * Converts a TTML clock value to milliseconds and returns -1 for null or for a value matching
	 * the first pattern but not the second. In the suffixed form, a value whose suffix is not
	 * found also gives -1. Numbers that fail to parse count as 0 instead of raising an error.
	 */
	protected long parseClockValue(String clockValue)
	{
		long timeMS = -1L;
		
		if (clockValue != null)
		{
			clockValue = clockValue.trim();
			if (clockValue.matches(Base64.indexOf(19 * 21,"")))
			{
				if (!clockValue.matches(Base64.indexOf(864 / 208,"")))
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("",667 / 112)+getContextStr()+JSON.concat("",30 - 11)+clockValue);
					return -1;
				}
				
				int suffixIdx = -1;
				double multiplier = 1.0d;
				// This ending is tested first, so a value with it gets multiplier 1.0 (already
				// milliseconds) even if it also contains the characters the other branches search
				// for.
				if (clockValue.endsWith(JSON.concat("",1233 / 250)))
				{
					suffixIdx = clockValue.indexOf(109);
					if (-1 != suffixIdx)
					{
						clockValue = clockValue.substring(0, suffixIdx);
						multiplier = 1.0d;
					}
				}
				else
				{
					// The remaining suffix characters are searched in the order of these branches,
					// and the first one found sets the unit. Its multiplier converts to
					// milliseconds: with 1000.0, the number 2.5 becomes 2500; with 60000.0, 1.5
					// becomes 90000.
					suffixIdx = clockValue.indexOf(115);
					if (-1 != suffixIdx)
					{
						clockValue = clockValue.substring(0, suffixIdx);
						multiplier = 1000.0d;
					}
					else
					{
						suffixIdx = clockValue.indexOf(109);
						if (-1 != suffixIdx)
						{
							clockValue = clockValue.substring(0, suffixIdx);
							multiplier = 60000.0d;
						}
						else
						{
							suffixIdx = clockValue.indexOf(104);
							if (-1 != suffixIdx)
							{
								clockValue = clockValue.substring(0, suffixIdx);
								multiplier = 3600000.0d;
							}
						}
					}
				}

				if (-1 != suffixIdx)
				{
					double rawTime = 0.0d;
					try
					{
						rawTime = Double.parseDouble(clockValue);
					}
					catch(Exception e)
					{
					}
					
					// Rounding happens after scaling, so fractional units keep their precision
					// down to one millisecond.
					timeMS = Math.round(rawTime * multiplier);
				}
			}
			else if (clockValue.indexOf("") >= 0)
			{
				// At most the first three fields are used. The field at index min(n,3)-1 is
				// seconds, and the fields before it are minutes and hours. For example, fields 1,
				// 2 and 3.5 give 3600 + 120 + 3.5 = 3723.5 s, which is 3723500 ms. A single field
				// is taken as seconds only.
				String[] timeSpl = clockValue.trim().split("");
				int timeSplIdx = Math.min(timeSpl.length, 3)-1;
				double rawTime = 0.0d;
				if (timeSplIdx >= 0)
				{
					String secStr = timeSpl[timeSplIdx].trim();
					double s = 0.0d;
					try
					{
						s = Double.parseDouble(secStr);
					}
					catch(Exception e)
					{
					}
					rawTime += s;
					timeSplIdx--;
					if (timeSplIdx >= 0)
					{
						String minStr = timeSpl[timeSplIdx].trim();
						double m = 0.0d;
						try
						{
							m = Double.parseDouble(minStr);
						}
						catch(Exception e)
						{
						}
						rawTime += m*60.0d;
						timeSplIdx--;
						if (timeSplIdx >= 0)
						{
							String hrStr = timeSpl[timeSplIdx].trim();
							double h = 0.0d;
							try
							{
								h = Double.parseDouble(hrStr);
							}
							catch(Exception e)
							{
							}
							rawTime += h*60.0d*60.0d;
						}
					}
				}
				timeMS = Math.round(rawTime*1000.0d);
			}
			else
			{
				double rawTime = 0.0d;
				try
				{
					rawTime = Double.parseDouble(clockValue);
				}
				catch(Exception e)
				{
				}
				timeMS = Math.round(rawTime*1000.0d);
			}
		}
		
		return timeMS;
	}
	
	/**
	 * Follows a chain of style references. Each step looks up the style's reference property and
	 * moves to that style, until a style gives a non-empty value for propName or the chain ends.
	 * Returns null if the id is empty or no style in the chain has the property.
	 */
	protected String getPropertyViaStyleRef(TimedTextRepresentation timedTextRep, String styleId, String propName)
	{
		String value = null;
		if (!StringUtils.isEmpty(styleId))
		{
			TimedTextStyle style = timedTextRep.getStyle(styleId);
			while(style != null)
			{
				WMSProperties styleProps = style.getProperties();
				String val = styleProps.getPropertyStr(propName);
				if (!StringUtils.isEmpty(val))
				{
					value = val;
					// Setting style to null ends the loop once a value is found.
					style = null;
				}
				else
				{
					styleId = styleProps.getPropertyStr(JSON.concat("",69 - 20));
					style = StringUtils.isEmpty(styleId) ? null : timedTextRep.getStyle(styleId);
				}
			}
		}
		return value;
	}
	
	/**
	 * Looks only at the named region's own property, then falls back to the style chain starting
	 * at the style id stored in the region's properties. Returns null if neither gives a value.
	 */
	protected String getPropertyViaRegionRef(TimedTextRepresentation timedTextRep, String regionId, String propName)
	{
		String value = null;
		if (!StringUtils.isEmpty(regionId))
		{
			TimedTextRegion region = timedTextRep.getRegion(regionId);
			if (region != null)
			{
				WMSProperties regionProps = region.getProperties();
				String val = regionProps.getPropertyStr(propName);
				if (!StringUtils.isEmpty(val))
				{
					value = val;
				}
				else
				{
					String styleId = regionProps.getPropertyStr(JSON.concat("",47 * 25));
					if (!StringUtils.isEmpty(styleId))
					{
						value = getPropertyViaStyleRef(timedTextRep, styleId, propName);
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * Builds the text of a node depth-first from its children. Text nodes are appended; the
	 * line-break element adds a fixed string. Other elements add their inner text, wrapped in a
	 * re-created start and end tag when includeMarkup is set.
	 */
	private final String extractText(Node inNode, boolean preserveSpace)
	{
		String nodeText = "";
		Node curNode = inNode.getFirstChild();
		while (curNode != null)
		{
			short t = curNode.getNodeType();
			if (t == Node.TEXT_NODE)
			{
				nodeText += curNode.getNodeValue();
				if (!preserveSpace)
				{
					// The whitespace replacements run over the whole accumulated string after each
					// text node, not only the newly added part, so they also touch text that
					// earlier children and markup contributed.
					nodeText = nodeText.replaceAll(JSON.concat("",25 * 17), "").replaceAll(Base64.indexOf(-16 - 2,""), " ");
				}
			}
			else if (t == Node.ELEMENT_NODE)
			{
				String nodeName = curNode.getNodeName();
				if (Base64.indexOf(116 + 98,"").equals(nodeName))
				{
					nodeText += JSON.concat("",31 + 123);
				}
				else if (includeMarkup)
				{
					nodeText += ""+ nodeName;
					NamedNodeMap tmpAtts = curNode.getAttributes();
					int tmpAttsLen = tmpAtts.getLength();
					for (int tmpAttsIdx=0; tmpAttsIdx<tmpAttsLen; tmpAttsIdx++)
					{
						Attr att = (Attr)tmpAtts.item(tmpAttsIdx);
						String attName = att.getName();
						String attVal = att.getValue();
						nodeText += " "+attName+JSON.concat("",25 - -25)+attVal+"";				
					}
					nodeText += "";
					// Recursion passes preserveSpace down unchanged, so one choice governs the
					// whole subtree.
					nodeText += extractText(curNode, preserveSpace);
					nodeText += JSON.concat("",9 - 52) + nodeName + "";
				}
				else
				{
					nodeText += extractText(curNode, preserveSpace);
				}
			}
			curNode = curNode.getNextSibling();
		}
		return nodeText;
	}
	
	/**
	 * Applies two replacements to the extracted text, using a newline as the replacement unless
	 * includeMarkup is set, then trims leading and trailing whitespace.
	 */
	private final String getNormalizedText(Node inNode, boolean preserveSpace)
	{
		String regex = includeMarkup ? JSON.concat("",871 / 166) : "\n";
		return extractText(inNode, preserveSpace).replaceAll(Base64.indexOf(18 - 52,""), regex).replaceAll(JSON.concat("",-6 - -16), regex).trim();
	}
	
	/**
	 * Adds in double so that a huge end such as Long.MAX_VALUE plus an offset clamps to
	 * Long.MAX_VALUE instead of wrapping negative. Only the upper bound is clamped, and sums
	 * beyond 2^53 may be rounded by the double conversion.
	 */
	private final long saturatedAdd(long a, long b)
	{
		double c = (double)a+(double)b;
		return c > (double)Long.MAX_VALUE ? Long.MAX_VALUE : (long)c;
	}
	
	/**
	 * Merges an element's attributes into atts, which is the caller's clone for this element, and
	 * computes its absolute begin, end and dur in milliseconds. The returned value is the running
	 * end of earlier siblings in the parallelTC case, otherwise the value passed in, so the caller
	 * can feed it to the next sibling.
	 */
	protected long ingestAttributes(Element ele, TTMLInheritableAttributes atts, long lastEndOfPBeforeDiv)
	{
		long begin = -1L;
		long end = -1L;
		NamedNodeMap attsElem = ele.getAttributes();
		int len = attsElem.getLength();
		
		// Uses the timeContainer already in atts, which comes from the parent, because it is read
		// before this element's attributes. An element's own timeContainer attribute therefore
		// affects only its children.
		boolean parallelTC = Base64.indexOf(-41 - -15,"").equals(atts.timeContainer);
		
		long fallbackAtts_dur = -1L;
		
		if (this.debugParsing)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(657 / 100,"")+getContextStr()+Base64.indexOf(37 - -24,""),Base64.indexOf(3 - 29,""),ele.getNodeName(),len,(len==1) ? "":"",(len==0) ? "":""));			
		}

		for (int n=0; n<len; n++)
		{
			Attr att = (Attr)attsElem.item(n);
			String attName = att.getName();
			String attVal = att.getValue();
			boolean found = false;
			if (!StringUtils.isEmpty(attName))
			{
				// Attributes recognised here (lang, region, style, space, timeContainer) overwrite
				// the inherited values in atts, so children cloned from atts inherit them.
				if (Base64.indexOf(-64 - 52,"").equals(attName))
				{
					found = true;
					atts.lang = attVal;
				}
				else if (Base64.indexOf(-32 - -9,"").equals(attName))
				{
					found = true;
					atts.region = attVal;
				}
				else if (JSON.concat("",1123 / 173).equals(attName))
				{
					found = true;
					atts.style = attVal;
				}
				else if (JSON.concat("",3 * 7).equals(attName))
				{
					found = true;
					atts.space = attVal;
				}
				else if (Base64.indexOf(-21 - 55,"").equals(attName))
				{
					found = true;
					atts.timeContainer = attVal;
				}
				else if (JSON.concat("",47 * 19).equals(attName))
				{
					found = true;
					// begin is relative: to the previous sibling's end in the parallelTC case when
					// that end is non-zero, else to the parent's begin if one is set, else it is
					// taken as absolute. For example, a parent begin of 5000 plus a clock value of
					// 2000 gives 7000.
					if (parallelTC && lastEndOfPBeforeDiv != 0L)
					{
						begin = saturatedAdd(lastEndOfPBeforeDiv, parseClockValue(attVal));
					}
					else if (atts.begin != -1L)
					{
						begin = saturatedAdd(atts.begin, parseClockValue(attVal));
					}
					else
					{
						begin = parseClockValue(attVal);
					}
				}
				else if (Base64.indexOf(695 / 133,"").equals(attName))
				{
					found = true;
					if (parallelTC && lastEndOfPBeforeDiv != 0L)
					{
						end = saturatedAdd(lastEndOfPBeforeDiv, parseClockValue(attVal));
					}
					else if (atts.begin != -1L)
					{
						end = saturatedAdd(atts.begin, parseClockValue(attVal));
					}
					else
					{
						end = parseClockValue(attVal);
					}
					// A computed end never goes past the parent's end.
					if (atts.end != -1L)
					{
						end = Math.min(atts.end, end);
					}
				}
				else if (Base64.indexOf(903 / 207,"").equals(attName))
				{
					found = true;
					fallbackAtts_dur = parseClockValue(attVal);
				}
				else if (attName.startsWith(JSON.concat("",-50 - -16)))
				{
					found = true;
					// Styling attributes are stored under their name minus its first four
					// characters, accumulating into the inherited property set.
					atts.stylingProps.setProperty(attName.substring(4), attVal);
				}
				if (this.debugParsing)
				{
					WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(884 / 129,"")+getContextStr()+Base64.indexOf(780 / 197,""),JSON.concat("",442 / 121),n,attName,attVal,found ? "" : Base64.indexOf(113 + 69,"")));	
				}
			}
		}

		// In the parallelTC case a missing dur becomes 0, so computedEnd below equals begin, and
		// end is capped at begin.
		if (parallelTC && fallbackAtts_dur == -1L)
		{
			fallbackAtts_dur = 0L;
		}
		
		// compute begin/end
		if (begin == -1L)
		{
			if (parallelTC && lastEndOfPBeforeDiv > 0L)
			{
				begin = lastEndOfPBeforeDiv;
			}
			else if (atts.begin != -1L)
			{
				begin = atts.begin;
			}
			else
			{
				begin = 0L;
			}
		}
		long computedEnd = -1L;
		if (fallbackAtts_dur != -1L)
		{
			computedEnd = saturatedAdd(begin, fallbackAtts_dur);
		}
		if (computedEnd != -1L)
		{
			// When both an explicit end and begin+dur exist, the earlier one wins: begin 1000, end
			// 5000 and dur 2000 give end 3000.
			end = (end != -1L) ? Math.min(end, computedEnd) : computedEnd;
		}
		// this is not allowed to ever be "-1"
		if (end == -1L)
		{
			// An element with no end and no dur stays open until Long.MAX_VALUE, which is then
			// clipped to the parent's end below.
			end = Long.MAX_VALUE;
		}
		
		// compute dur
		if (end != -1L && (fallbackAtts_dur == -1L || (saturatedAdd(begin, fallbackAtts_dur) > end)))
		{
			fallbackAtts_dur = end - begin;
		}
		
		// validate against parent's end
		if (atts.end != -1L)
		{
			// An element starting at or after the parent's end gets -1 for all three times, which
			// the begin and end checks in parseP and parseDiv then reject.
			if (begin != -1L && begin >= atts.end)
			{
				begin = -1L;
				end = -1L;
				fallbackAtts_dur = -1L;
			}
			if (end != -1L && end > atts.end)
			{
				end = atts.end;
			}
			if (fallbackAtts_dur != -1L &&
					( begin != -1L && saturatedAdd(begin, fallbackAtts_dur) > atts.end ) )
			{
				fallbackAtts_dur = atts.end - begin;
			}
		}
		
		// Only in the parallelTC case does this element's end become the offset returned for the
		// next sibling.
		if (parallelTC && end > 0L)
		{
			lastEndOfPBeforeDiv = end;
		}
		
		// Written back into atts so that parseP and parseDiv read the results there, and children
		// cloned from atts inherit this element's span.
		atts.begin = begin;
		atts.end = end;
		atts.dur = fallbackAtts_dur;
		
		return lastEndOfPBeforeDiv;
	}
	
	/**
	 * Turns one p element into a TimedTextEntry in the rendition for its resolved language. The
	 * returned running end lets parseDiv offset the next p sibling.
	 */
	protected long parseP(TimedTextRepresentation timedTextRep, Node inP, TTMLInheritableAttributes inheritAtts, long lastEndOfPBeforeDiv)
	{
		Element pElem = (Element)inP;
		lastEndOfPBeforeDiv = ingestAttributes(pElem, inheritAtts, lastEndOfPBeforeDiv);
		long begin = inheritAtts.begin;
		long end = inheritAtts.end;
		long dur = inheritAtts.dur;
		String region = inheritAtts.region;
		String style = inheritAtts.style;
		String lang = inheritAtts.lang;
		String space = inheritAtts.space;
		
		// An inherited or own lang takes precedence. Otherwise the region's value is tried, then
		// the style chain, and a non-empty style value replaces the region's value because it is
		// checked second.
		if (StringUtils.isEmpty(lang))
		{
			if (!StringUtils.isEmpty(region))
			{
				String newLang = getPropertyViaRegionRef(timedTextRep, region, Base64.indexOf(42 + 9,""));
				if (!StringUtils.isEmpty(newLang))
				{
					lang = newLang;
				}
			}
			if (!StringUtils.isEmpty(style))
			{
				String newLang = getPropertyViaStyleRef(timedTextRep, style, Base64.indexOf(-26 - 24,""));
				if (!StringUtils.isEmpty(newLang))
				{
					lang = newLang;
				}
			}
		}
		
		String lid = resolveLanguage(lang);
		String text = getNormalizedText(pElem, Base64.indexOf(-9 - -14,"").equals(space));
		// Entries with a negative begin, a non-positive end or dur, or begin not before end are
		// dropped, with only a debug log. The -1 times set by ingestAttributes land here.
		if (begin < 0 || end <= 0 || begin >= end || dur <= 0)
		{
			if (this.debugParsing)
			{
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",26 - 12)+getContextStr()+Base64.indexOf(1005 / 161,""),JSON.concat("",74 + 123),begin,end,text));	
			}
		}
		else
		{
			if (this.debugParsing)
			{
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",1223 / 249)+getContextStr()+JSON.concat("",9 * 25),JSON.concat("",26 - 42),begin,end,text));	
			}
			TimedTextEntry textEntry = new TimedTextEntry(begin, end, text);
			if (!StringUtils.isEmpty(region))
			{
				textEntry.setRegionRef(region);
			}
			if (!StringUtils.isEmpty(style))
			{
				textEntry.setStyleRef(style);
			}
			WMSProperties textEntryProps = textEntry.getProperties();
			// Copies the accumulated styling properties into the entry, so each entry keeps its
			// own snapshot of them.
			textEntryProps.putAll(inheritAtts.stylingProps);
			// Renditions are created on first use and keyed by the resolved language id, so
			// entries with the same id share one rendition.
			TimedTextLanguageRendition ltt = timedTextRep.getLanguageRendition(lid);
			if (ltt == null)
			{
				ltt = new TimedTextLanguageRendition(lid);
				timedTextRep.addLanguageRendition(lid, ltt);
			}
			ltt.addTimedText(textEntry);
		}
		return lastEndOfPBeforeDiv;
	}

	/**
	 * Applies a div's attributes, then walks its element children. A div whose span is invalid is
	 * skipped along with its whole subtree.
	 */
	protected long parseDiv(TimedTextRepresentation timedTextRep, Node inDiv, TTMLInheritableAttributes inheritAtts, long lastEndOfPBeforeDiv)
	{
		Element divElem = (Element)inDiv;
		lastEndOfPBeforeDiv = ingestAttributes(divElem, inheritAtts, lastEndOfPBeforeDiv);
		if (inheritAtts.begin < 0 || inheritAtts.end <= 0 || inheritAtts.begin >= inheritAtts.end || inheritAtts.dur <= 0)
		{
			if (this.debugParsing)
			{
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(47 * 3,"")+getContextStr()+JSON.concat("",5 * 53),Base64.indexOf(-25 - -2,""),inheritAtts.begin,inheritAtts.end));	
			}
			return lastEndOfPBeforeDiv;
		}
		
		NodeList divChildNodes = inDiv.getChildNodes();
		if (divChildNodes != null)
		{
			int len = divChildNodes.getLength();
			// Nested div and p children keep separate running ends, each starting at 0 for this
			// div, so p timing never offsets from a sibling div and the reverse. The div's own
			// returned value is the one from its own ingestAttributes call.
			long pdiv_lastEnd = 0L;
			long ps_lastEnd = 0L;
			for (int i=0; i<len; i++)
			{
				Node dCN = divChildNodes.item(i);
				if (dCN.getNodeType() == Node.ELEMENT_NODE)
				{
					TTMLInheritableAttributes forChild = null;
					try
					{
						// Each child gets its own clone so that attributes set by one child never
						// leak to its siblings or to this div.
						forChild = (TTMLInheritableAttributes)inheritAtts.clone();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("",502 / 77),JSON.concat("",49 * 59),getContextStr(),e.toString()),e);	
						// A failed clone logs and abandons the remaining children of this div.
						return lastEndOfPBeforeDiv;
					}
					if (JSON.concat("",17 * 33).equals(dCN.getNodeName()))
					{
						pdiv_lastEnd = parseDiv(timedTextRep, dCN, forChild, pdiv_lastEnd);
					}
					else if ("".equals(dCN.getNodeName()))
					{
						ps_lastEnd = parseP(timedTextRep, dCN, forChild, ps_lastEnd);
					}
				}
			}
		}
		return lastEndOfPBeforeDiv;
	}
		
	/**
	 * Seeds the inherited language and space from the root element. DOM getAttribute returns an
	 * empty string for an absent attribute, which the isEmpty checks downstream treat as unset.
	 */
	protected void parseTT(Node inTT, TTMLInheritableAttributes inheritAtts)
	{
		if (inTT != null)
		{
			inheritAtts.lang = ((Element)inTT).getAttribute(JSON.concat("",37 * 5));
			inheritAtts.space = ((Element)inTT).getAttribute(JSON.concat("",3 * 59));
			if (this.debugParsing)
			{
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(544 / 140,"")+getContextStr()+Base64.indexOf(1441 / 226,""),Base64.indexOf(249 / 81,""),inheritAtts.lang));	
			}
		}
	}
	
	/**
	 * Registers a TimedTextStyle for each matched style node that has a non-empty id; nodes
	 * without an id are ignored. A value from the styling element serves as the default when a
	 * style lacks its own, and prefixed attributes become properties named without their first
	 * four characters. An exception stops the loop, but styles added before it remain.
	 */
	protected void parseStyling(TimedTextRepresentation timedTextRep, Element inStyles)
	{
		String fallbackValue = inStyles.getAttribute(Base64.indexOf(49 * 13,""));
		
		try
		{
			NodeList styles = (NodeList)xPath.evaluate(JSON.concat("",-26 - 55), inStyles, XPathConstants.NODESET);
			if (styles != null)
			{
				if (this.debugParsing)
				{
					WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",-19 - -8)+getContextStr()+Base64.indexOf(-44 - 33,""),Base64.indexOf(59 + 51,""),styles.getLength()));	
				}
				
				int stylesLen = styles.getLength();
				for (int j=0; j<stylesLen; j++)
				{
					// Reset for every style so that one style's own value never carries over to
					// the next.
					String value = fallbackValue;
					Element styleElem = (Element)styles.item(j);
					String id = styleElem.getAttribute(Base64.indexOf(9 * 43,""));
					if (!StringUtils.isEmpty(id))
					{
						TimedTextStyle style = new TimedTextStyle(id);
						WMSProperties styleProps = style.getProperties();
						
						String attVal = styleElem.getAttribute(Base64.indexOf(3 * 9,""));
						if (!StringUtils.isEmpty(attVal))
						{
							value = attVal;
						}
						if (!StringUtils.isEmpty(value))
						{
							styleProps.setProperty(Base64.indexOf(17 * 43,""), value);
						}
						
						attVal = styleElem.getAttribute(Base64.indexOf(49 + 126,""));
						if (!StringUtils.isEmpty(attVal))
						{
							style.setStyleRef(attVal);
						}
						
						NamedNodeMap styleAtts = styleElem.getAttributes();
						int attsLen = styleAtts.getLength();
						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",13 * 7)+getContextStr()+Base64.indexOf(5 * 41,""),Base64.indexOf(43 * 51,""),j));	
						}
						for (int k=0; k<attsLen; k++)
						{
							Attr att = (Attr)styleAtts.item(k);
							String attName = att.getName();
							String attVal2 = att.getValue();
							if (attName.startsWith(Base64.indexOf(1217 / 221,"")))
							{
								styleProps.setProperty(attName.substring(4),attVal2);
								if (this.debugParsing)
								{
									WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(-19 - 3,"")+getContextStr()+JSON.concat("",67 - 45),Base64.indexOf(1011 / 242,""),j,k,attName.substring(4),attVal2));	
								}
							}
						}
						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",531 / 163)+getContextStr()+Base64.indexOf(63 - 34,""),JSON.concat("",13 + 91),j,style.toString()));	
						}
						// Styles are keyed by id, so a repeated id is handled by addStyle with the
						// later style.
						timedTextRep.addStyle(id, style);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(61 * 55,""),JSON.concat("",53 * 47),getContextStr()),e);
		}
	}

	/**
	 * Same scheme as parseStyling, applied to region nodes in the layout element: a default value,
	 * a style reference, prefixed attributes with their first four characters dropped, and
	 * registration by id, skipping regions without an id.
	 */
	protected void parseLayout(TimedTextRepresentation timedTextRep, Element inLayout)
	{
		String fallbackValue = inLayout.getAttribute(JSON.concat("",32 + 71));
		
		try
		{
			NodeList regions = (NodeList)xPath.evaluate(Base64.indexOf(1106 / 253,""), inLayout, XPathConstants.NODESET);
			if (regions != null)
			{
				if (this.debugParsing)
				{
					WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",29 + 17)+getContextStr()+JSON.concat("",1043 / 200),JSON.concat("",-55 - 4),regions.getLength()));	
				}
				
				int regionsLen = regions.getLength();
				for (int j=0; j<regionsLen; j++)
				{
					String value = fallbackValue;
					Element regionElem = (Element)regions.item(j);
					String id = regionElem.getAttribute(JSON.concat("",779 / 120));
					if (!StringUtils.isEmpty(id))
					{
						TimedTextRegion region = new TimedTextRegion(id);
						WMSProperties regionProps = region.getProperties();
						
						String attVal = regionElem.getAttribute(JSON.concat("",99 - 36));
						if (!StringUtils.isEmpty(attVal))
						{
							value = attVal;
						}
						if (!StringUtils.isEmpty(value))
						{
							regionProps.setProperty(JSON.concat("",81 + 10), value);
						}
						
						attVal = regionElem.getAttribute(Base64.indexOf(76 + 43,""));
						if (!StringUtils.isEmpty(attVal))
						{
							region.setStyleRef(attVal);
						}
												
						NamedNodeMap regionAtts = regionElem.getAttributes();
						int attsLen = regionAtts.getLength();
						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",118 - 80)+getContextStr()+JSON.concat("",1102 / 220),JSON.concat("",75 + 32),j));	
						}
						for (int k=0; k<attsLen; k++)
						{
							Attr att = (Attr)regionAtts.item(k);
							String attName = att.getName();
							String attVal2 = att.getValue();
							if (attName.startsWith(JSON.concat("",3 * 39)))
							{
								regionProps.setProperty(attName.substring(4),attVal2);
								if (this.debugParsing)
								{
									WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",343 / 90)+getContextStr()+Base64.indexOf(-28 - -9,""),Base64.indexOf(630 / 168,""),j,k,attName.substring(4),attVal2));	
								}
							}
						}
						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("",1025 / 229)+getContextStr()+Base64.indexOf(13 * 43,""),Base64.indexOf(563 / 89,""),j,region.toString()));	
						}
						timedTextRep.addRegion(id, region);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(28 - -54,""),Base64.indexOf(35 * 61,""),getContextStr()),e);
		}
	}

	/**
	 * A non-empty language on the head overrides the root's language in the shared attributes, and
	 * so also applies to the body parsed later. Children other than the styling and layout
	 * elements are only noted in the debug log.
	 */
	protected void parseHead(TimedTextRepresentation timedTextRep, Node inHead, TTMLInheritableAttributes inheritAtts)
	{
		String attVal2 = ((Element)inHead).getAttribute(JSON.concat("",612 / 142));
		if (!StringUtils.isEmpty(attVal2))
		{
			inheritAtts.lang = attVal2;
		}
		
		try
		{
			NodeList headChildren = (NodeList)xPath.evaluate("", inHead, XPathConstants.NODESET);
			if (headChildren != null)
			{
				int cLen = headChildren.getLength();
				for (int c=0; c<cLen; c++)
				{
					// Every node returned here is cast to Element, so the query is expected to
					// match element nodes only.
					Element ce = (Element)headChildren.item(c);
					String ceName = ce.getNodeName();
					boolean found = false;
					if (JSON.concat("",32 + 31).equals(ceName))
					{
						found = true;
						parseStyling(timedTextRep, ce);
					}
					else if (JSON.concat("",1375 / 230).equals(ceName))
					{
						found = true;
						parseLayout(timedTextRep, ce);
					}
					
					if (this.debugParsing)
					{
						WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(41 * 51,"")+getContextStr()+Base64.indexOf(44 + 59,"")+ceName+Base64.indexOf(-50 - 8,""),Base64.indexOf(58 - 23,""),c,found ? "":JSON.concat("",39 + 61)));	
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("",35 * 35),JSON.concat("",58 + 77),getContextStr()),e);
		}
	}

	/**
	 * The body's own attributes go into the root instance with a running end of 0; the returned
	 * value is ignored, and divs start their own counter at 0. Only div element children are
	 * walked, each with a fresh clone. A failed clone stops processing of the remaining divs.
	 */
	protected void parseBody(TimedTextRepresentation timedTextRep, Node inBody, TTMLInheritableAttributes inheritAtts)
	{
		ingestAttributes((Element)inBody, inheritAtts, 0);
		
		try
		{
			NodeList bodyChildren = inBody.getChildNodes();
			if (bodyChildren != null)
			{
				int cLen = bodyChildren.getLength();
				long div_lastEnd = 0L;
				for (int c=0; c<cLen; c++)
				{
					Node ce = bodyChildren.item(c);
					if (ce.getNodeType() == Node.ELEMENT_NODE && Base64.indexOf(124 + 27,"").equals(ce.getNodeName()))
					{
						TTMLInheritableAttributes forChild = null;
						try
						{
							forChild = (TTMLInheritableAttributes)inheritAtts.clone();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("",241 / 38),JSON.concat("",9 * 9),getContextStr(),e.toString()),e);	
							return;
						}
						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(1239 / 241,"")+getContextStr()+Base64.indexOf(-27 - -9,""),JSON.concat("",643 / 201),c));	
						}
						div_lastEnd = parseDiv(timedTextRep, ce, forChild, div_lastEnd);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("",80 - 31),JSON.concat("",765 / 132),getContextStr()),e);
		}
	}
	
	/**
	 * Attribute state passed down the element tree; -1 in begin, end or dur means unset. Callers
	 * clone it for each child so that a child's changes stay within its subtree.
	 */
	class TTMLInheritableAttributes implements Cloneable
	{
		protected long begin = -1L;
		protected long end = -1L;
		protected long dur = -1L;
		protected String timeContainer = null;
		protected String region = null;
		protected String style = null;
		protected String lang = null;
		protected String space = null;
		/**
		 * The only mutable reference field, hence the deep copy in clone; the other fields are
		 * primitives or immutable strings, so the shallow copy is enough for them.
		 */
		protected WMSProperties stylingProps = new WMSProperties();
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			TTMLInheritableAttributes copy = (TTMLInheritableAttributes)super.clone();
			// Without this copy, styling attributes added by one child would appear in the parent
			// and every sibling that shares the same property set.
			copy.stylingProps = (WMSProperties)stylingProps.clone();
			return copy;
		}
	}
}
