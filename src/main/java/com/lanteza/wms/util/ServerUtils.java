/*
 * Reads a server XML configuration file and applies its settings to an IServer. loadConfigFile is
 * the entry point: it parses the file and sets thread pools, the command interface host and port,
 * stream, user-agent and admin settings, properties, UDP ports, REST and transcoder paths. It
 * hands the JMX element to loadJMXRemoteConfiguration and each matched listener element to
 * loadServerListener or loadVHostListener. Every method catches and logs its own exceptions. A
 * failure inside one listener helper leaves later listeners loading, while a failure directly in
 * loadConfigFile skips all settings after it.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transcoder.model.TranscoderContextServer;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Finds the class-name child tag in one listener element, creates that class reflectively and
	 * adds it to the server's listeners; a missing tag or any failure is logged, never thrown to
	 * the caller.
	 */
	public static void loadServerListener(IServer server, org.w3c.dom.Element xmlProps)
	{
		try
		{
			org.w3c.dom.Node serverListenerNode = XMLUtils.getNodeByTagName(xmlProps, JSON.concat("", -24 - -17));
			if (serverListenerNode != null)
			{
				// Trimming strips whitespace around the element text, such as line breaks in
				// indented XML, which would otherwise make Class.forName fail.
				String className = XMLUtils.getNodeValue(serverListenerNode).trim();
				try
				{
					Class<?> cl = Class.forName(className);
					if (cl != null)
					{
						// newInstance needs an accessible no-argument constructor; a class that
						// does not implement IServerNotify fails this cast and is reported by the
						// catch below.
						IServerNotify listener = (IServerNotify) cl.newInstance();
						if (listener != null)
							server.addServerListener(listener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.indexOf(63 * 45,
									"") + className + Base64.indexOf(113 + 49, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.concat("", 22 + 85)
								+ className + Base64.indexOf(364 / 102, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.indexOf(-46 + 65, "") + className
							+ JSON.concat("", 49 + 105), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(
						JSON.concat("", 1138 / 244));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(
					Base64.indexOf(508 / 78, ""), e);
		}
	}

	/**
	 * Same flow as loadServerListener, but the instance must implement IVHostNotify and is
	 * registered through the static VHostSingleton rather than on a particular server object.
	 */
	public static void loadVHostListener(org.w3c.dom.Element xmlProps)
	{
		try
		{
			org.w3c.dom.Node vhostListenerNode = XMLUtils.getNodeByTagName(xmlProps, Base64.indexOf(106 + 89, ""));
			if (vhostListenerNode != null)
			{
				String className = XMLUtils.getNodeValue(vhostListenerNode).trim();
				try
				{
					Class<?> cl = Class.forName(className);
					if (cl != null)
					{
						IVHostNotify listener = (IVHostNotify) cl.newInstance();
						if (listener != null)
							VHostSingleton.addVHostListener(listener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", 15 * 11)
									+ className + JSON.concat("", 49 * 33));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", 395 / 108)
								+ className + Base64.indexOf(34 + 7, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.indexOf(35 * 55, "") + className
							+ Base64.indexOf(29 * 59, ""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(41 * 49, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(1413 / 212, ""), e);
		}
	}

	/**
	 * Each JMX setting is changed only when its child tag exists, so absent tags leave the current
	 * values in jmxRemoteConfig untouched.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, org.w3c.dom.Element xmlProps)
	{
		try
		{
			org.w3c.dom.Node jmxRemoteEnabledNode = XMLUtils.getNodeByTagName(xmlProps, JSON.concat(
					"", 18 + 16));
			org.w3c.dom.Node jmxRemoteIPAddressNode = XMLUtils.getNodeByTagName(xmlProps, JSON
					.concat("", 7 * 13));
			org.w3c.dom.Node jmxRemoteJMXRMIPortNode = XMLUtils.getNodeByTagName(xmlProps,
					Base64.indexOf(2 + 90, ""));
			org.w3c.dom.Node jmxRemoteRegistryPortNode = XMLUtils.getNodeByTagName(
					xmlProps, Base64.indexOf(53 + 54, ""));
			org.w3c.dom.Node jmxRemoteRMIServerHostNameNode = XMLUtils.getNodeByTagName(
					xmlProps, JSON.concat("", 114 + 25));
			org.w3c.dom.Node jmxRemoteAuthenticateNode = XMLUtils.getNodeByTagName(xmlProps,
					JSON.concat("", 14 - -34));
			org.w3c.dom.Node jmxRemotePasswordNode = XMLUtils.getNodeByTagName(xmlProps,
					Base64.indexOf(-34 - 24, ""));
			org.w3c.dom.Node jmxRemoteAccessNode = XMLUtils.getNodeByTagName(xmlProps,
					Base64.indexOf(19 - 42, ""));
			org.w3c.dom.Node jmxRemoteSSLEnableNode = XMLUtils.getNodeByTagName(xmlProps,
					JSON.concat("", 1438 / 218));

			// The flag becomes true when the lowercased text contains the comparison string, so it
			// is a substring test, not an exact match, and extra surrounding text still counts as
			// enabled.
			if (jmxRemoteEnabledNode != null)
				jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(
						jmxRemoteEnabledNode).toLowerCase().contains(
						Base64.indexOf(53 * 47, "")));

			if (jmxRemoteSSLEnableNode != null)
				jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(
						jmxRemoteSSLEnableNode).toLowerCase().contains(JSON.concat("", 789 / 169)));

			if (jmxRemoteAuthenticateNode != null)
				jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(
						jmxRemoteAuthenticateNode).toLowerCase().contains(JSON.concat("", 26 + 52)));

			if (jmxRemoteJMXRMIPortNode != null)
			{
				String jmxRemoteSSLPortStr = XMLUtils.getNodeValue(jmxRemoteJMXRMIPortNode);
				// Starting from the current port means bad text keeps the old value: Parsing "
				// 8084 " throws because Integer.parseInt does not trim, so the error is logged and
				// the existing port is set again.
				int jmxRemoteJMXRMIPort = jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					jmxRemoteJMXRMIPort = Integer.parseInt(jmxRemoteSSLPortStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(
							JSON.concat("", 869 / 126)
									+ jmxRemoteSSLPortStr);
				}
				jmxRemoteConfig.setRmiConnectionPort(jmxRemoteJMXRMIPort);
			}
			if (jmxRemoteRegistryPortNode != null)
			{
				String jmxRemoteRegistryPortStr = XMLUtils.getNodeValue(jmxRemoteRegistryPortNode);
				// Same fallback as the RMI connection port: unparsable text logs an error and the
				// current registry port is kept.
				int jmxRemoteRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					jmxRemoteRegistryPort = Integer.parseInt(jmxRemoteRegistryPortStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(
							JSON.concat("", 686 / 207) + jmxRemoteRegistryPortStr);
				}
				jmxRemoteConfig.setRmiRegistryPort(jmxRemoteRegistryPort);
			}

			// Environment variable references in the password and access file paths are expanded
			// by SystemUtils before the paths are stored.
			if (jmxRemotePasswordNode != null)
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(jmxRemotePasswordNode)));

			if (jmxRemoteAccessNode != null)
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(jmxRemoteAccessNode)));

			// The IP address is stored even when the text is empty, unlike the RMI server host
			// name below.
			if (jmxRemoteIPAddressNode != null)
			{
				String jmxRmiServerIPAddress = XMLUtils.getNodeValue(jmxRemoteIPAddressNode);
				if (jmxRmiServerIPAddress != null)
					jmxRmiServerIPAddress = SystemUtils.expandEnvironmentVariables(jmxRmiServerIPAddress);
				jmxRemoteConfig.setIpAddress(jmxRmiServerIPAddress);
			}
			if (jmxRemoteRMIServerHostNameNode != null)
			{
				String jmxRemoteRMIServerHostName = XMLUtils.getNodeValue(jmxRemoteRMIServerHostNameNode);
				if (jmxRemoteRMIServerHostName != null)
				{
					jmxRemoteRMIServerHostName = SystemUtils.expandEnvironmentVariables(jmxRemoteRMIServerHostName);
					// An empty host name after expansion is ignored, so the previously configured
					// host name stays in place.
					if (jmxRemoteRMIServerHostName.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(jmxRemoteRMIServerHostName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.concat("", 118 + 12), e);
		}
	}

	/**
	 * Loads one configuration file into the server in a fixed order; each setting falls back to
	 * its current or default value when its property is absent.
	 */
	public static void loadConfigFile(IServer server, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.concat("", -22 - -62) + configPath);
		ServerTuningHandler serverTuningHandler = server.getTuningHandler();
		// tuneServerStart is paired with tuneServerStop at the end of the method, which still runs
		// when loading fails because the catch block swallows the exception.
		serverTuningHandler.tuneServerStart(server);
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			// A missing or malformed file throws here, so nothing from the file is applied and
			// only the error is logged.
			Document xmlDoc = builder.parse(configPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (xmlDoc != null)
			{
				Element xmlProps = xmlDoc.getDocumentElement();

				XMLUtils.getVersion(xmlProps);

				boolean loadRateSet = XMLUtils.getXMLPropertyExists(xpath, JSON.concat("", -3 - -16),
						xmlProps);

				// A single load rate is split evenly by integer division between the handler and
				// transport pools: a rate of 17 gives 8 and 8, and a missing value defaults to 0,
				// giving 0 each.
				if (loadRateSet)
				{
					int loadRate = XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 96 - 63), xmlProps, 0);
					server.setCoreHandlerPoolSize(loadRate / 2);
					server.setCoreTransportPoolSize(loadRate / 2);
				}
				else
				{
					// These strings are the fallbacks passed when the max and min properties are
					// absent; both results are trimmed before the tuning handler sees them.
					String maxStr = JSON.concat("", 491 / 74);
					String minStr = Base64.indexOf(45 * 61, "");

					maxStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", -40 - -48), xmlProps,
							maxStr);
					minStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 585 / 141), xmlProps,
							minStr);

					serverTuningHandler.tuneServerThreadPools(server, maxStr.trim(), minStr.trim());
				}

				String cnfgPath = Base64.indexOf(575 / 86, "");

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(xmlProps, null, cnfgPath));

				Node jmxRemote = (Node) xpath.compile(Base64.indexOf(30 - 32, "")).evaluate(xmlProps,
						XPathConstants.NODE);
				// The cast requires the concrete Server class; any other IServer implementation
				// throws here and the catch at the end skips every remaining setting.
				if (jmxRemote != null)
					loadJMXRemoteConfiguration(((Server) server).getJmxRemoteConfig(),
							(org.w3c.dom.Element) jmxRemote);

				server.setDefaultStreamPrefix(XMLUtils.getXMLPropertyStr(xpath,
						Base64.indexOf(63 * 41, ""), xmlProps, server.getDefaultStreamPrefix()));

				String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 74 - 70),
						xmlProps, null);
				// String.split treats its argument as a regular expression, so the separator is
				// matched as a pattern.
				if (userAgentsStr != null)
					server.setUserAgents(userAgentsStr.split(Base64.indexOf(54 - 24, "")));

				String adminInterfacesStr = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 35 - 54),
						xmlProps, null);
				if (adminInterfacesStr != null)
				{
					// The existing admin interface list is cleared and rebuilt only when the
					// property is present. Each entry is trimmed and lowercased, so "  Foo "
					// becomes "foo", and empty entries from adjacent separators are dropped.
					String[] adminInterfacesArr = adminInterfacesStr.split(Base64.indexOf(-45 - -56, ""));
					List<String> adminInterfaceObjectList = server.getAdminInterfaceObjectList();
					adminInterfaceObjectList.clear();
					for (int x = 0; x < adminInterfacesArr.length; x++)
					{
						String adminInterfaces = adminInterfacesArr[x].trim().toLowerCase();
						if (adminInterfaces.length() > 0)
							adminInterfaceObjectList.add(adminInterfaces);
					}
				}

				XMLUtils.loadConfigProperies(xmlProps, Base64.indexOf(55 * 25, ""),
						server.getProperties());

				// Each matched listener node is cast to Element and loaded separately, so one bad
				// class name does not stop the rest.
				NodeList serverListenerNodes = (NodeList) xpath.compile(
						JSON.concat("", 63 * 7)).evaluate(xmlProps, XPathConstants.NODESET);

				if (serverListenerNodes != null)
				{
					for (int i = 0; i < serverListenerNodes.getLength(); i++)
					{
						loadServerListener(server, (org.w3c.dom.Element) serverListenerNodes.item(i));
					}
				}

				NodeList vhostListenerNodes = (NodeList) xpath.compile(
						Base64.indexOf(5 * 7, "")).evaluate(xmlProps,
						XPathConstants.NODESET);

				if (vhostListenerNodes != null)
				{
					for (int i = 0; i < vhostListenerNodes.getLength(); i++)
					{
						loadVHostListener((org.w3c.dom.Element) vhostListenerNodes.item(i));
					}
				}

				UDPPortManager udpPortManager = server.getUDPPortManager();
				// Both UDP options default to the manager's current values, leaving them unchanged
				// when the properties are missing.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath,
						JSON.concat("", 118 + 57), xmlProps, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath,
						Base64.indexOf(-39 - -14, ""), xmlProps, udpPortManager.isDatagramPortSharing()));

				XMLUtils.loadConfigProperies(xmlProps, Base64.indexOf(43 * 57, ""),
						server.getManagerProperties());

				// The REST flag is set on every load with a default of false, so a file without
				// this property turns the REST server off.
				boolean restEnabled = XMLUtils.getXMLPropertyBool(xpath,
						Base64.indexOf(13 * 35, ""), xmlProps, false);
				server.setRestServerEnabled(restEnabled);

				TranscoderContextServer transcoderContextServer = server.getTranscoderContextServer();
				// Both plugin paths default to the transcoder context's current paths, so absent
				// properties keep the existing values.
				transcoderContextServer.setQuickSyncPluginPath(XMLUtils.getXMLPropertyStr(
						xpath, Base64.indexOf(-42 - -30, ""), xmlProps,
						transcoderContextServer.getQuickSyncPluginPath()));
				transcoderContextServer.setVAAPIPluginPath(XMLUtils.getXMLPropertyStr(
						xpath, Base64.indexOf(61 * 49, ""), xmlProps,
						transcoderContextServer.getVAAPIPluginPath()));
			}
		}
		catch (Exception e)
		{
			// The config path is logged with the exception so the failing file can be identified.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON
					.concat("", -6 - 47)
					+ configPath + "", e);
		}
		serverTuningHandler.tuneServerStop(server);
	}
}
