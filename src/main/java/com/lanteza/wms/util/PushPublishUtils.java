/*
 * Reads push publish profiles from an XML configuration into the virtual host's PushPublishContext
 * and uses them to start and stop push publishing sessions. loadConfigFile flattens each profile
 * into a string map stored under its lowercased id. startSessionForStream looks that map up by the
 * entry's lowercased profile name, builds the class named under its baseclass key, registers the
 * session with the application instance and connects; stopSession undoes this. The
 * case-insensitive map helpers serve both sides, since keys keep the case they had in the XML or
 * map file.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains utility methods for loading push publish profile configuration.
 */
public final class PushPublishUtils
{
	private static final Class<PushPublishUtils> loggerClass = PushPublishUtils.class;
	public static final String CLASSNAME = "";

	/** map file entry key: the name of the entry */
	public static final String ENTRY_KEY_ENTRY_NAME = "entryName";
	/** map file entry key: the push publish profile of the entry */
	public static final String ENTRY_KEY_PROFILE = "profile";
	/** profile data key: the class of the profile's push publisher */
	public static final String PROFILE_KEY_BASECLASS = "baseclass";

	public static String removeMapString(HashMap<String, String> map, String searchKey)
	{
		return findMapString(map, searchKey, true);
	}

	public static String getMapString(HashMap<String, String> map, String searchKey)
	{
		return findMapString(map, searchKey, false);
	}

	/**
	 * Finds the key through GetMapStringKey, so matching ignores case, then reads or removes the
	 * value stored under the key's real spelling; null when no key matches or the search key is
	 * null or empty.
	 */
	public static String findMapString(HashMap<String, String> map, String searchKey, boolean delete)
	{
		String methodName = "";
		String valueFormMap = null;
		String key = GetMapStringKey(map.keySet(), searchKey);
		if (key != null)
			if (delete)
				valueFormMap = map.remove(key);
			else
				valueFormMap = map.get(key);
		return valueFormMap;
	}

	/**
	 * Returns the first key equal to searchKey ignoring case, e.g. searching Profile finds a
	 * stored profile. When two keys differ only in case, which one is found depends on the set's
	 * iteration order.
	 */
	public static String GetMapStringKey(Set<String> keys, String searchKey)
	{
		String methodName = "";
		String key = null;
		if (searchKey == null || searchKey.length() == 0)
			key = null;
		else
			for (String k : keys)
				if (k.equalsIgnoreCase(searchKey))
				{
					key = k;
					break;
				}
		return key;
	}

	/**
	 * Flattens the element children of a node into a map. An element with more than one child node
	 * is walked recursively with its name added to the key prefix; otherwise its trimmed text is
	 * stored under prefix plus name. Whitespace between child elements counts as a child node, so
	 * an element with nested elements on separate lines is recursed into, while <port>1935</port>
	 * gives the value 1935.
	 */
	private static HashMap<String, String> collectNodeValues(Node node, String prefix)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element childNode = (Element)child;
				String nodeName = childNode.getNodeName();
				NodeList tmpList = childNode.getChildNodes();
				if (tmpList.getLength() > 1)
					ret.putAll(collectNodeValues(child, prefix + nodeName + ""));
				else
				{
					String theValue = childNode.getTextContent();
					String key = prefix + nodeName;
					ret.put(key, theValue.trim());
				}
			}
		}
		return ret;
	}

	/**
	 * Works like collectNodeValues, but leaf keys are lowercased with the English locale, values
	 * stay untrimmed, and leaves whose lowercased name matches the Base64.indexOf pattern are left
	 * out. Containers go to collectNodeValues, so keys below them keep their case.
	 */
	private static HashMap<String, String> collectLowerCaseNodeValues(Node node, String prefix)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element childNode = (Element)child;
				String nodeName = childNode.getNodeName();
				NodeList tmpList = childNode.getChildNodes();
				if (tmpList.getLength() > 1)
					ret.putAll(collectNodeValues(child, prefix + nodeName + ""));
				else
				{
					String theValue = childNode.getTextContent();
					if (!(nodeName.toLowerCase().matches(Base64.indexOf(17 * 11, ""))))
						ret.put((prefix + nodeName).toLowerCase(Locale.ENGLISH), theValue);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns true only when the profile query ran to the end; a FileNotFoundException returns
	 * false without logging, and any other failure, including a null file name, is logged and
	 * returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String fileName)
	{
		boolean doresize = false;
		try
		{
			PushPublishContext pushPublishContext = vhost.getPushPublishContext();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = null;
			// A name with this prefix is read as a class-path resource through VHost.class, after
			// cutting off as many leading characters as the JSON.concat string is long; any other
			// name is parsed directly.
			if (fileName.startsWith(Base64.indexOf(27 * 23, "")))
				document = builder.parse(VHost.class.getResourceAsStream(fileName.substring(JSON.concat("",
						15 * 27).length())));
			else
				document = builder.parse(fileName);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				String profilePath = Base64.indexOf(3 + 51, "");
				try
				{
					XPathExpression profilePathExpression = xPath.compile(profilePath);
					// Each node returned is one profile; a profile lacking a required element is
					// logged and skipped, and the loop goes on.
					NodeList nl = (NodeList)profilePathExpression.evaluate(documentElement, XPathConstants.NODESET);
					if (nl != null)
						for (int i = 0; i < nl.getLength(); i++)
						{
							Node node = nl.item(i);
							if (node != null)
							{
								Element profileNode = (Element)node;
								String exportId = XMLUtils.getNodeValueByTagName(profileNode, JSON.concat("",
										22 + 109));
								if (exportId == null)
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("",
											62 - 59));
								else
								{
									// Profiles are stored under the lowercased id, which is why
									// startSessionForStream lowercases the profile name before its
									// lookup.
									exportId = exportId.toLowerCase(Locale.ENGLISH);
									String dataValueElement = XMLUtils.getNodeValueByTagName(profileNode,
											JSON.concat("", 278 / 69));
									if (dataValueElement == null)
										WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(
												46 - -37, "")
												+ exportId);
									else
									{
										String configName = Base64.indexOf(29 * 3, ""); // default value if no config node is present
										HashMap<String, String> propMap = new HashMap<String, String>();
										Element configNode = (Element)XMLUtils.getNodeByTagName(profileNode, JSON.concat(
												"", 426 / 78));
										// With a config node, its name value becomes configName
										// and prefixes the lowercased config keys; if that value
										// is missing, configName becomes null and no config keys
										// are added.
										if (configNode != null)
										{
											configName = XMLUtils.getNodeValueByTagName(configNode, Base64.indexOf(-37 - 59,
													""));
											if (configName != null)
												propMap.putAll(collectLowerCaseNodeValues(configNode,
														configName + ""));
										}
										String profileId = XMLUtils.getNodeValueByTagName(profileNode,
												Base64.indexOf(10 + 96, ""));
										if (profileId == null)
											WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat(
													"", 35 * 57) + exportId);
										else
										{
											profileId = profileId.trim();
											// Looked up by a tag name built from the data value
											// element plus a fixed suffix; without it the profile
											// is dropped silently.
											Element dataItemsNode = (Element)XMLUtils.getNodeByTagName(profileNode,
													dataValueElement + JSON.concat("", -57 - -31));
											if (dataItemsNode != null)
											{
												// Gather the profile's data items
												propMap.putAll(collectNodeValues(dataItemsNode, ""));
												// Put after the data items so these two entries win
												// over items of the same name, as data items already
												// overwrite colliding config keys.
												propMap.put(JSON.concat("", 5 + 50), profileId);
												propMap.put(Base64.indexOf(63 - 22, ""), configName);
												pushPublishContext.putProfileData(exportId, propMap);
											}
										}
									}
								}
							}
						}
					// Set even when some profiles were skipped; an exception while compiling or
					// evaluating the query is logged below and leaves the result false.
					doresize = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 3 * 25) + e.toString(), e);
				}
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(9 * 63, "") + fileName
					+ Base64.indexOf(25 * 39, "") + e.toString(), e);
		}
		return doresize;
	}

	/**
	 * @return the decimal (or 0x hexadecimal) number of the text, 0 when there is none
	 */
	public static int getIntFromString(String str)
	{
		int val = 0;
		if (str == null)
			return val;
		str = str.trim();
		if (str.length() == 0)
			return val;
		try
		{
			// Integer.decode also reads #1F as hex and a leading zero as octal, so 010 gives 8;
			// values beyond the int range such as 2147483648 fail and leave 0.
			val = Integer.decode(str).intValue();
		}
		catch (NumberFormatException e)
		{
		}
		return val;
	}

	/**
	 * Starts a push publishing session of a map file entry for a published stream: creates the push publisher of the
	 * entry's profile (the profile data of the virtual host names its class), initializes it with the profile data and
	 * the entry, adds the session to the application instance, tells the session listeners and connects.
	 *
	 * @return the session, null when the entry's profile or publisher is not found
	 */
	public static IPushPublishSession startSessionForStream(String srcStreamName, IMediaStream stream, IApplicationInstance appInstance, int mapIndex, HashMap<String, String> entry, IPushPublisher pushPublisher, boolean debug)
	{
		if (entry == null || appInstance == null)
			return null;

		String profileName = getMapString(entry, ENTRY_KEY_PROFILE);
		if (profileName == null || profileName.trim().length() == 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("PushPublishUtils.startSessionForStream[" + appInstance.getContextStr() + "/" + srcStreamName + "]: entry has no profile");
			return null;
		}
		profileName = profileName.trim().toLowerCase(Locale.ENGLISH);

		HashMap<String, String> profileData = appInstance.getVHost().getPushPublishContext().getProfileData(profileName);
		// A missing profile and a profile without a baseclass entry are reported alike; the lookup
		// ignores case because data item names keep their XML case.
		String className = (profileData == null ? null : getMapString(profileData, PROFILE_KEY_BASECLASS));
		if (className == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("PushPublishUtils.startSessionForStream[" + appInstance.getContextStr() + "/" + srcStreamName + "]: profile not found: " + profileName);
			return null;
		}

		IPushPublishSession session = null;
		try
		{
			// The class needs a no-argument constructor reachable by reflection and must implement
			// IPushPublish; otherwise the exception is caught below and null is returned.
			IPushPublish pushPublish = (IPushPublish)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			if (mapIndex > 0)
				pushPublish.setMapFileIndex(String.valueOf(mapIndex));
			// Copies are passed so the publisher can change its maps without touching the profile
			// data shared through the context or the caller's entry.
			pushPublish.init(appInstance, srcStreamName, stream, new HashMap<String, String>(profileData), new HashMap<String, String>(entry), pushPublisher, debug);
			pushPublish.setSrcStreamName(srcStreamName);
			if (stream != null)
				pushPublish.setSrcStream(stream);

			session = pushPublish.createPushPublishSession();
			session.setStream(stream);
			session.setProfile(profileName);

			// The publisher's own entry name comes first; the entry map's entryName value is only
			// the fallback.
			String entryName = pushPublish.getEntryName();
			if (entryName == null)
				entryName = getMapString(entry, ENTRY_KEY_ENTRY_NAME);

			appInstance.addPushPublishSession(stream, session);
			appInstance.notifyPushPublishSessionCreate(entryName, stream, session);

			pushPublish.connect();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("PushPublishUtils.startSessionForStream[" + appInstance.getContextStr() + "/" + srcStreamName + "]: " + className + ": " + e, e);
			session = null;
		}
		return session;
	}

	/**
	 * Stops a push publishing session: disconnects its publisher for good, removes the session from the application
	 * instance and tells the session listeners.
	 */
	public static void stopSession(IApplicationInstance appInstance, IPushPublishSession session)
	{
		if (session == null)
			return;
		// Disconnect errors are only logged: the session is still removed and the destroy notice
		// sent, with a null entry name when there is no publisher or getEntryName failed.
		IPushPublish pushPublish = session.getPushPublishImpl();
		String entryName = null;
		try
		{
			if (pushPublish != null)
			{
				entryName = pushPublish.getEntryName();
				pushPublish.disconnect(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("PushPublishUtils.stopSession[" + session.getContextStr() + "]: " + e, e);
		}
		if (appInstance != null)
		{
			appInstance.removePushPublishSession(session.getStream(), session);
			appInstance.notifyPushPublishSessionDestroy(entryName, session.getStream(), session);
		}
	}
}
