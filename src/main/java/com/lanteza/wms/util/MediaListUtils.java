package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the media lists (SMIL files) of an application instance's content folder. A media list
 * file looks like:
 *
 * <pre>
 * &lt;smil title="..."&gt;
 *   &lt;head&gt;&lt;meta name="..." content="..."/&gt;&lt;/head&gt;
 *   &lt;body&gt;
 *     &lt;switch&gt;
 *       &lt;video src="mp4:sample_720p.mp4" system-bitrate="2000000" width="1280" height="720"&gt;
 *         &lt;param name="videoBitrate" value="1900000" valuetype="data"/&gt;
 *         &lt;param name="audioBitrate" value="100000" valuetype="data"/&gt;
 *       &lt;/video&gt;
 *       &lt;audio src="mp4:sample_audio.mp4" systemLanguage="eng"/&gt;
 *     &lt;/switch&gt;
 *   &lt;/body&gt;
 * &lt;/smil&gt;
 * </pre>
 *
 * Each switch of the body (or media element outside a switch) is a segment, each media element a
 * rendition: video and ref elements are video (9), audio elements audio (8), text and textstream
 * elements data (18). Attributes: src (name), system-bitrate or systemBitrate (total bitrate),
 * width, height, systemLanguage or system-language, title, clipBegin (start) and clipEnd (duration,
 * as MediaListRendition writes them) as SMIL clock values. Params videoBitrate, audioBitrate,
 * videoBitratePeak, videoCodecId, audioCodecId and audioOnly set those values of the rendition;
 * other params become properties of the rendition (or of the segment for params of a switch),
 * head meta elements properties of the list.
 */
public class MediaListUtils
{
	private static final Class<MediaListUtils> logClass = MediaListUtils.class;

	public static final int RENDITION_TYPE_AUDIO = 8;
	public static final int RENDITION_TYPE_VIDEO = 9;
	public static final int RENDITION_TYPE_DATA = 18;

	/**
	 * Reads the media list a stream name of the application instance names.
	 * @param appInstance application instance whose content folder holds the list
	 * @param streamName name of the list file, relative to the content folder (the file extension
	 * of the media reader for streamExt is added when the name alone names no file)
	 * @param streamExt media reader type (such as smil)
	 * @param requestContext what asks for the list: null, the name of a file version delegate
	 * (String) or the HTTP streamer session (IHTTPStreamerSession); it does not change the list read
	 * @return the list, or null when there is no such file or it cannot be read
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, Object requestContext)
	{
		// The request context is never read, so the same stream name always yields the same list.
		File file = getMediaListFile(appInstance, streamName, streamExt);
		if (file == null)
			return null;

		MediaList mediaList = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document document = factory.newDocumentBuilder().parse(file);
			Element root = document.getDocumentElement();
			// The root name is compared without regard to case, so "SMIL" or "Smil" is accepted.
			// Any other root gives null with a warning rather than an empty list.
			if (root == null || !root.getNodeName().equalsIgnoreCase("smil"))
			{
				WMSLoggerFactory.getLogger(logClass).warn("MediaListUtils.parseMediaList: not a SMIL file: " + file.getPath());
				return null;
			}

			mediaList = new MediaList();
			mediaList.setName(streamName);
			String title = root.getAttribute("title");
			if (title.length() > 0)
				mediaList.setTitle(title);

			// Head and body children are read in document order. A second body adds its segments
			// after those of the first.
			for (Element child : childElements(root))
			{
				String tag = child.getNodeName().toLowerCase();
				if (tag.equals("head"))
					readHead(mediaList, child);
				else if (tag.equals("body"))
					readSegments(mediaList, child);
			}
		}
		catch (Exception e)
		{
			// Any parse or I/O failure, a malformed file included, returns null rather than a
			// partly filled list.
			WMSLoggerFactory.getLogger(logClass).error("MediaListUtils.parseMediaList: " + file.getPath(), e);
			mediaList = null;
		}
		return mediaList;
	}

	// whether the stream name names a media list file of the application instance
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		// The HTTP session does not affect the result.
		return getMediaListFile(appInstance, streamName, streamExt) != null;
	}

	private static File getMediaListFile(IApplicationInstance appInstance, String streamName, String streamExt)
	{
		if (appInstance == null || streamName == null)
			return null;

		// Backslashes become slashes and any query is cut off, so "shows\a.smil?start=10" looks
		// for "shows/a.smil". A name that is empty after this finds nothing.
		String name = streamName.replace('\\', '/');
		int queryPos = name.indexOf('?');
		if (queryPos >= 0)
			name = name.substring(0, queryPos);
		if (name.length() == 0)
			return null;

		String storagePath = appInstance.getStreamStoragePath();
		File file = new File(storagePath, name);
		// The name as given is tried before the name with the reader's extension. "show" finds
		// "show.smil" only when no plain "show" file exists.
		if (file.isFile() && isInFolder(storagePath, file))
			return file;

		// With a null streamExt only the exact name is tried.
		String fileExt = getFileExtension(appInstance, streamExt);
		if (fileExt != null && fileExt.length() > 0)
		{
			file = new File(storagePath, name + "." + fileExt);
			if (file.isFile() && isInFolder(storagePath, file))
				return file;
		}
		return null;
	}

	// whether the file lies within the folder
	private static boolean isInFolder(String folder, File file)
	{
		try
		{
			// Both paths are normalized before comparing, so a name whose ".." resolves outside
			// the storage folder is refused. Path.startsWith compares whole name elements, so a
			// file under "/content2" is not inside "/content".
			Path folderPath = new File(folder).toPath().toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(folderPath);
		}
		catch (RuntimeException e)
		{
			// A path the file system cannot represent counts as outside the folder.
			return false;
		}
	}

	// file extension of the media reader of the type, the type itself when no reader says
	private static String getFileExtension(IApplicationInstance appInstance, String streamExt)
	{
		if (streamExt == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		MediaReaderList mediaReaders = vhost == null ? null : vhost.getMediaReaders();
		// The reader is looked up in lowercase, but the fallback returns streamExt as given, case
		// included.
		MediaReaderItem mediaReaderDef = mediaReaders == null ? null : mediaReaders.getMediaReaderDef(streamExt.toLowerCase());
		String fileExt = mediaReaderDef == null ? null : mediaReaderDef.getFileExtension();
		return fileExt == null ? streamExt : fileExt;
	}

	private static void readHead(MediaList mediaList, Element head)
	{
		for (Element meta : childElements(head))
		{
			if (!meta.getNodeName().equalsIgnoreCase("meta"))
				continue;
			String name = meta.getAttribute("name");
			// Meta elements without a name are skipped. A missing content attribute stores "",
			// since Element.getAttribute returns an empty string for absent attributes.
			if (name.length() > 0)
				mediaList.getProperties(true).setProperty(name, meta.getAttribute("content"));
		}
	}

	private static void readSegments(MediaList mediaList, Element container)
	{
		for (Element child : childElements(container))
		{
			String tag = child.getNodeName().toLowerCase();
			if (tag.equals("switch"))
			{
				// A switch always adds one segment, even when none of its children is a usable
				// rendition.
				MediaListSegment segment = new MediaListSegment();
				for (Element item : childElements(child))
				{
					if (item.getNodeName().equalsIgnoreCase("param"))
					{
						String name = item.getAttribute("name");
						if (name.length() > 0)
							segment.getProperties(true).setProperty(name, item.getAttribute("value"));
						continue;
					}
					MediaListRendition rendition = readRendition(item);
					if (rendition != null)
						segment.addRendition(rendition);
				}
				mediaList.addSegment(segment);
			}
			else if (tag.equals("seq") || tag.equals("par"))
			{
				// Seq and par add no segment of their own; their children are flattened into the
				// list in order.
				readSegments(mediaList, child);
			}
			else
			{
				// Any other element becomes a one-rendition segment. Unknown tags and elements
				// without src add nothing.
				MediaListRendition rendition = readRendition(child);
				if (rendition != null)
				{
					MediaListSegment segment = new MediaListSegment();
					segment.addRendition(rendition);
					mediaList.addSegment(segment);
				}
			}
		}
	}

	private static MediaListRendition readRendition(Element element)
	{
		int type = renditionType(element.getNodeName());
		String src = element.getAttribute("src");
		if (type < 0 || src.length() == 0)
			return null;

		MediaListRendition rendition = new MediaListRendition();
		rendition.setType(type);
		rendition.setName(src);

		// Zero, negative or unparsable values leave the rendition's defaults in place.
		int bitrate = parseInt(attribute(element, "system-bitrate", "systemBitrate"));
		if (bitrate > 0)
			rendition.setBitrateTotal(bitrate);
		int width = parseInt(element.getAttribute("width"));
		if (width > 0)
			rendition.setWidth(width);
		int height = parseInt(element.getAttribute("height"));
		if (height > 0)
			rendition.setHeight(height);
		String language = attribute(element, "systemLanguage", "system-language");
		if (language.length() > 0)
			rendition.setLanguage(language);
		String title = element.getAttribute("title");
		if (title.length() > 0)
			rendition.setTitle(title);
		// A clipBegin of 0 is not set. clipEnd is stored as the play duration as it stands, not as
		// end minus begin.
		long clipBegin = parseClockValue(attribute(element, "clipBegin", "clip-begin"));
		if (clipBegin > 0)
			rendition.setPlayStart(clipBegin);
		long clipEnd = parseClockValue(attribute(element, "clipEnd", "clip-end"));
		if (clipEnd > 0)
			rendition.setPlayDuration(clipEnd);

		for (Element param : childElements(element))
		{
			if (!param.getNodeName().equalsIgnoreCase("param"))
				continue;
			String name = param.getAttribute("name");
			String value = param.getAttribute("value");
			if (name.length() == 0)
				continue;
			// The numeric params take parseInt's result directly, so a value that does not parse
			// is set as -1.
			if (name.equalsIgnoreCase("videoBitrate"))
				rendition.setBitrateVideo(parseInt(value));
			else if (name.equalsIgnoreCase("audioBitrate"))
				rendition.setBitrateAudio(parseInt(value));
			else if (name.equalsIgnoreCase("videoBitratePeak"))
				rendition.setBitrateVideoPeak(parseInt(value));
			else if (name.equalsIgnoreCase("videoCodecId"))
				rendition.setVideoCodecId(value);
			else if (name.equalsIgnoreCase("audioCodecId"))
				rendition.setAudioCodecId(value);
			else if (name.equalsIgnoreCase("audioOnly"))
				rendition.setWowzaAudioOnly(Boolean.parseBoolean(value.trim()));
			else
				rendition.getProperties(true).setProperty(name, value);
		}
		return rendition;
	}

	private static int renditionType(String tag)
	{
		tag = tag.toLowerCase();
		if (tag.equals("video") || tag.equals("ref"))
			return RENDITION_TYPE_VIDEO;
		if (tag.equals("audio"))
			return RENDITION_TYPE_AUDIO;
		if (tag.equals("text") || tag.equals("textstream"))
			return RENDITION_TYPE_DATA;
		return -1;
	}

	private static String attribute(Element element, String name, String otherName)
	{
		// Only an empty first attribute falls back to the other name. The value is trimmed either
		// way.
		String value = element.getAttribute(name);
		if (value.length() == 0)
			value = element.getAttribute(otherName);
		return value.trim();
	}

	private static int parseInt(String value)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			// -1 marks an empty or unparsable value. Callers take only positive results.
			return -1;
		}
	}

	/**
	 * Milliseconds of a SMIL clock value: "12.5" or "12.5s" (seconds), "1500ms", "1.5min",
	 * "0.5h", "01:02.5" (minutes and seconds) or "1:01:02.5" (hours, minutes and seconds), with an
	 * optional "npt=" prefix; -1 when it is none of these.
	 */
	static long parseClockValue(String value)
	{
		if (value == null)
			return -1;
		value = value.trim().toLowerCase();
		if (value.startsWith("npt="))
			value = value.substring(4);
		if (value.length() == 0)
			return -1;
		try
		{
			// Colon parts are read left to right, each step multiplying by 60. "1:01:02.5" gives
			// ((1*60)+1)*60+2.5 = 3662.5 s = 3662500 ms. More than three parts gives -1. Trailing
			// empty parts are dropped by split, so "1:" reads as 1 s.
			if (value.indexOf(':') >= 0)
			{
				String[] parts = value.split(":");
				if (parts.length > 3)
					return -1;
				double seconds = 0;
				for (String part : parts)
					seconds = seconds * 60 + Double.parseDouble(part);
				return Math.round(seconds * 1000.0);
			}
			double scale = 1000.0;
			// "ms" must be tested before "s", since it also ends in s. "1500ms" = 1500, "1.5min" =
			// 90000, "0.5h" = 1800000, "12.5" = 12500.
			if (value.endsWith("ms"))
			{
				scale = 1.0;
				value = value.substring(0, value.length() - 2);
			}
			else if (value.endsWith("min"))
			{
				scale = 60000.0;
				value = value.substring(0, value.length() - 3);
			}
			else if (value.endsWith("h"))
			{
				scale = 3600000.0;
				value = value.substring(0, value.length() - 1);
			}
			else if (value.endsWith("s"))
			{
				value = value.substring(0, value.length() - 1);
			}
			// A negative number comes back negative. Callers treat any value not above 0 as unset.
			return Math.round(Double.parseDouble(value.trim()) * scale);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Only element children are returned, so whitespace and comments between tags are never taken
	 * for elements.
	 */
	private static List<Element> childElements(Element parent)
	{
		List<Element> elements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element)node);
		}
		return elements;
	}
}
