/*
 * Reads virtual-host XML configuration into server objects through static loaders that catch and
 * log their own exceptions, and report failure by returning null or false. loadConfigFile is the
 * main entry point. It parses a file path or a classpath resource and fills the vHost's property
 * sets. It then calls loadHostPortList and loadHostPort, which use loadHostPortConfig,
 * loadHostPortSSLConfig and loadHTTPProvider, followed by loadHTTPStreamerAdapters and
 * loadDatagramConfig. Processor and thread counts go through the Server singleton's tuning
 * handler, between a start call and a stop call. Other loaders parse separate files for startup
 * streams, CEA character mappings and MP3/MP4 tag maps, writing into objects the caller supplies.
 */
package com.lanteza.wms.util;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Has no fields and only static methods, so calls share no state except the objects passed in and
 * the Server singleton.
 */
public class VHostUtils
{
	
	/**
	 * Acts only when the calling thread is a VHostWorkerThread, and then calls its clear(); on any
	 * other thread it does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread != null && currentThread instanceof com.lanteza.wms.vhost.VHostWorkerThread)
		{
			com.lanteza.wms.vhost.VHostWorkerThread vHostWorkerThread = ((com.lanteza.wms.vhost.VHostWorkerThread)Thread.currentThread());
			vHostWorkerThread.clear();
		}
	}
	
	/**
	 * Creates one HTTP provider from a provider element, configures it and attaches it to
	 * hostPort. Every failure is logged here, so the caller can keep going with its next provider
	 * element.
	 */
	public static void loadHTTPProvider(Element providerRoot, com.lanteza.wms.vhost.IVHost vHost, com.lanteza.wms.vhost.HostPort hostPort)
	{
		try
		{

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
			// load HTTPProvider class
			{
				// A provider is built only when this element exists and its trimmed text is
				// non-empty; otherwise the method returns without logging anything.
				Node baseClassNode = com.lanteza.util.XMLUtils.getNodeByTagName(providerRoot, com.lanteza.util.Base64.indexOf(44 - -42, ""));
				if (baseClassNode != null)
				{
					String baseClassName = com.lanteza.util.XMLUtils.getNodeValue(baseClassNode);
					if (baseClassName != null)
					{
						baseClassName = baseClassName.trim();
						if (baseClassName.length() > 0)
						{
							// The class is loaded and instantiated by reflection, so it needs an
							// accessible no-argument constructor. A missing class, a failing
							// constructor or a class that is not an IHTTPProvider
							// (ClassCastException at the cast) all reach the outer catch, and
							// nothing is added to hostPort.
							Class<?> baseClass = Class.forName(baseClassName);
							if (baseClass != null)
							{
								com.lanteza.wms.http.IHTTPProvider provider = (com.lanteza.wms.http.IHTTPProvider)baseClass.newInstance();
								if (provider != null)
								{
									try
									{
										// Prefixed property children are read into a fresh
										// WMSProperties. If this step throws, the error is logged
										// but the provider is still registered.
										String configPropertiesPrefix = com.lanteza.util.Base64.indexOf(563 / 130, "");
										com.lanteza.wms.application.WMSProperties props = new com.lanteza.wms.application.WMSProperties();
										com.lanteza.util.XMLUtils.loadConfigProperies(providerRoot, configPropertiesPrefix, props);
										provider.setProperties(props);
									}
									catch (Exception e)
									{
										com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(16 - -37, ""), e);
									}
									
									// load for IHTTPProvider2
									if (provider instanceof com.lanteza.wms.http.IHTTPProvider2)
									{
										((com.lanteza.wms.http.IHTTPProvider2)provider).setRequestFilters(com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.JSON.concat("", -24 + 34), providerRoot,
												((com.lanteza.wms.http.IHTTPProvider2)provider).getRequestFilters()));
										
										((com.lanteza.wms.http.IHTTPProvider2)provider).setAuthenticationMethod(com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.JSON.concat("", 70 - 42),
												providerRoot, ((com.lanteza.wms.http.IHTTPProvider2)provider).getAuthenticationMethod()));
									}
									
									// The filters and authentication method read just above use
									// the provider's current values as defaults, so absent
									// elements leave them unchanged. Registration happens before
									// init(), so if init() throws, the outer catch logs it but the
									// provider stays attached to hostPort.
									hostPort.addHttpProvider(provider);
									
									// initialize IHTTPProvider2
									if (provider instanceof com.lanteza.wms.http.IHTTPProvider2)
									{
										((com.lanteza.wms.http.IHTTPProvider2)provider).init();
									}
								}
								else
								{
									com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ServerUtils.class).error(
											com.lanteza.util.Base64.indexOf(71 + 8, "") + baseClassName
													+ com.lanteza.util.Base64.indexOf(-25 - 37, ""));
								}
							}
							else
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ServerUtils.class).error(com.lanteza.util.Base64.indexOf(1440 / 252, "") + baseClassName
										+ com.lanteza.util.Base64.indexOf(11 + 42, ""));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Reached by reflection or cast failures and by exceptions from init(); the method
			// still returns normally.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(6 - -42, ""), e);
		}
	}

	/**
	 * Copies optional UDP socket settings from the children of configRoot onto datagramConfig. A
	 * setting whose element is absent keeps its current value.
	 */
	public static void loadDatagramConfig(Element configRoot, com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig datagramConfig)
	{

		try
		{
			// All eight lookups happen first; each setting is then applied in its own try, so one
			// malformed value does not block the others.
			Node reuseAddressNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(522 / 150, ""));
			Node multicastBindToAddressNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(47 * 25, ""));
			Node multicastInterfaceAddressNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(1307 / 188, ""));
			Node receiveBufferSizeNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(45 - 14, ""));
			Node sendBufferSizeNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.JSON.concat("", -17 - -51));
			Node trafficClassNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(7 - 37, ""));
			Node multicastTimeoutNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(540 / 87, ""));
			Node datagramMaximumPacketSizeNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(1201 / 223, ""));

			if (reuseAddressNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean does not throw: "TRUE" gives true, while "yes", "1" or
					// null give false, and that false is stored.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.concat("", -58 - 1) + tempStr + com.lanteza.util.Base64.indexOf(1496 / 238, ""), e);
				}
			}
			if (multicastBindToAddressNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(59 - 7, "") + tempStr + com.lanteza.util.Base64.indexOf(110 - 57, ""), e);
				}
			}
			if (multicastInterfaceAddressNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (tempStr != null && tempStr.trim().length() > 0)
				{
					datagramConfig.setMulticastInterfaceAddress(tempStr.trim());
				}
			}
			if (receiveBufferSizeNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt accepts only plain decimal text with an optional sign.
					// "65536" sets 65536, while " 65536" or "64k" throw NumberFormatException;
					// that is logged with the raw text and the previous value is kept.
					int size = Integer.parseInt(tempStr);
					datagramConfig.setReceiveBufferSize(size);
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.concat("", 73 + 79) + tempStr + com.lanteza.util.JSON.concat("", 31 * 35), e);
				}

			}
			if (sendBufferSizeNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					int size = Integer.parseInt(tempStr);
					datagramConfig.setSendBufferSize(size);
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(
							com.lanteza.util.JSON.concat("", 74 + 7) + tempStr + com.lanteza.util.JSON.concat("", 50 - 33), e);
				}

			}

			if (trafficClassNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// Also decimal only, so hexadecimal text such as "0x10" is rejected and
					// logged.
					int size = Integer.parseInt(tempStr);
					datagramConfig.setTrafficClass(size);
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 1389 / 212) + tempStr + com.lanteza.util.Base64.indexOf(47 * 41, ""), e);
				}

			}
			if (multicastTimeoutNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					int size = Integer.parseInt(tempStr);
					datagramConfig.setMulticastTimeout(size);
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 13 + 11) + tempStr + com.lanteza.util.Base64.indexOf(45 - 52, ""), e);
				}

			}
			if (datagramMaximumPacketSizeNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					// Same decimal rule as the other integer settings; the parsed value goes to
					// the setter without any range check.
					int size = Integer.parseInt(tempStr);
					datagramConfig.setDatagramMaximumPacketSize(size);
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(9 * 39, "") + tempStr + com.lanteza.util.Base64.indexOf(955 / 249, ""), e);
				}

			}

		}
		catch (Exception e)
		{
			// Catches failures outside the per-field handlers; settings already applied before
			// such a failure stay in place.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(1238 / 213, ""), e);
		}
	}

	/**
	 * Applies optional TCP socket options from the children of configRoot onto config.
	 * loadConfigFile reuses it for host ports and for the NetConnection and media caster
	 * configurations. Absent elements leave their fields unchanged.
	 */
	public static void loadHostPortConfig(Element configRoot, com.lanteza.wms.vhost.IVHost vHost, com.lanteza.wms.vhost.HostPortConfig config)
	{

		try
		{
			// Eleven lookups come first; each present element is then parsed inside its own try,
			// so a bad value is logged and skipped without affecting the rest.
			Node reuseAddressNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.JSON.concat("", 75 - 24));
			Node receiveBufferNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(-63 - -27, ""));
			Node readBufferNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(163 / 31, ""));
			Node sendBufferNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.JSON.concat("", 29 * 25));
			Node trafficClassNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(59 * 45, ""));
			Node keepAliveNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.JSON.concat("", 7 * 31));
			Node oobInlineNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(49 - 23, ""));
			Node soLingerNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(565 / 119, ""));
			Node tcpNoDelayNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(282 / 59, ""));
			Node acceptorBackLogNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(-28 - -7, ""));
			Node connectionTimeoutNode = com.lanteza.util.XMLUtils.getNodeByTagName(configRoot, com.lanteza.util.Base64.indexOf(5 * 3, ""));
			
			if (acceptorBackLogNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					// Integer options use Integer.parseInt, so "50" works but "50 " or "5e1" is
					// logged and the previous backlog value is kept.
					config.setAcceptorBackLog(Integer.parseInt(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(126 + 53, "") + tempStr + com.lanteza.util.Base64.indexOf(-17 - 52, ""), e);
				}
			}
			if (reuseAddressNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean options store false for any text other than a case-insensitive
					// "true", so a misspelling such as "ture" silently turns the option off.
					config.setReuseAddress(Boolean.parseBoolean(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(1041 / 220, "") + tempStr + com.lanteza.util.Base64.indexOf(327 / 104, ""), e);
				}
			}
			if (receiveBufferNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(receiveBufferNode);
				try
				{
					config.setReceiveBufferSize(Integer.parseInt(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", -22 - -6) + tempStr + com.lanteza.util.JSON.concat("", 590 / 162), e);
				}
			}
			if (readBufferNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(readBufferNode);
				try
				{
					// Read buffer size follows the same decimal rule as the receive and send
					// buffers.
					config.setReadBufferSize(Integer.parseInt(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(82 + 19, "") + tempStr
							+ com.lanteza.util.Base64.indexOf(47 * 11, ""), e);
				}
			}
			if (sendBufferNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(sendBufferNode);
				try
				{
					config.setSendBufferSize(Integer.parseInt(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(200 / 45, "") + tempStr
							+ com.lanteza.util.Base64.indexOf(17 * 33, ""), e);
				}
			}
			if (trafficClassNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					config.setTrafficClass(Integer.parseInt(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(347 / 87, "") + tempStr
							+ com.lanteza.util.JSON.concat("", 103 + 59), e);
				}
			}
			if (keepAliveNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					config.setKeepAlive(Boolean.parseBoolean(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 61 - 37) + tempStr + com.lanteza.util.Base64.indexOf(177 / 33, ""), e);
				}
			}
			if (oobInlineNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					config.setOobInline(Boolean.parseBoolean(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(97 / 32, "") + tempStr + com.lanteza.util.Base64.indexOf(1413 / 238, ""), e);
				}
			}
			if (soLingerNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// Linger is parsed as a plain int, so "-1" is passed to the setter as -1 with
					// no interpretation here.
					config.setSoLinger(Integer.parseInt(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(33 * 27, "") + tempStr
							+ com.lanteza.util.JSON.concat("", 402 / 92), e);
				}
			}
			if (tcpNoDelayNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					config.setTcpNoDelay(Boolean.parseBoolean(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 907 / 212) + tempStr
							+ com.lanteza.util.JSON.concat("", 63 * 5), e);
				}
			}
			if (connectionTimeoutNode != null)
			{
				String tempStr = com.lanteza.util.XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// Connection timeout is the last option applied; none of these options depends
					// on another's order.
					config.setConnectionTimeout(Integer.parseInt(tempStr));
				}
				catch (Exception e)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 10 - 62) + tempStr + com.lanteza.util.Base64.indexOf(92 - 61, ""), e);
				}
			}

		}
		catch (Exception e)
		{
			// Catches failures outside the per-field handlers; options set before the failure
			// remain on config.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(63 - -23, ""), e);
		}
	}

	/**
	 * Builds an SSL configuration from sslConfigRoot and returns null unless both the key store
	 * path element and the password element exist.
	 */
	public static com.lanteza.wms.vhost.HostPortSSLConfig loadHostPortSSLConfig(Element sslConfigRoot, com.lanteza.wms.vhost.IVHost vHost)
	{
		com.lanteza.wms.vhost.HostPortSSLConfig sslConfig = null;
		try
		{

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();

			Node keyStorePathNode = com.lanteza.util.XMLUtils.getNodeByTagName(sslConfigRoot, com.lanteza.util.JSON.concat("", -26 - 45));
			Node keyStorePassNode = com.lanteza.util.XMLUtils.getNodeByTagName(sslConfigRoot, com.lanteza.util.Base64.indexOf(113 + 61, ""));
			Node keyStoreTypeNode = com.lanteza.util.XMLUtils.getNodeByTagName(sslConfigRoot, com.lanteza.util.JSON.concat("", -66 - 51));
			Node sslProtocolNode = com.lanteza.util.XMLUtils.getNodeByTagName(sslConfigRoot, com.lanteza.util.JSON.concat("", 239 / 36));
			Node algorithmNode = com.lanteza.util.XMLUtils.getNodeByTagName(sslConfigRoot, com.lanteza.util.Base64.indexOf(747 / 181, ""));
			Node cipherSuitesNode = com.lanteza.util.XMLUtils.getNodeByTagName(sslConfigRoot, com.lanteza.util.Base64.indexOf(-8 - 28, ""));
			Node protocolsNode = com.lanteza.util.XMLUtils.getNodeByTagName(sslConfigRoot, com.lanteza.util.Base64.indexOf(50 - -41, ""));

			// must have a key store so we check that exists
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				// The object exists only after the key store check passed. From here on, an
				// exception leaves a partly filled object that is still returned, because the
				// catch does not reset sslConfig.
				sslConfig = new com.lanteza.wms.vhost.HostPortSSLConfig();
				String keyStorePath = com.lanteza.util.XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePass = com.lanteza.util.XMLUtils.getNodeValue(keyStorePassNode);

				// Path and password are stored exactly as read, without trimming or
				// environment-variable expansion, unlike the address in loadHostPort.
				sslConfig.setKeyStorePath(keyStorePath);
				sslConfig.setKeyStorePass(keyStorePass);

				// Each optional element overrides the HostPortSSLConfig default only when it is
				// present.
				if (keyStoreTypeNode != null)
				{
					sslConfig.setKeyStoreType(com.lanteza.util.XMLUtils.getNodeValue(keyStoreTypeNode));
				}

				if (sslProtocolNode != null)
				{
					sslConfig.setSSLProtocol(com.lanteza.util.XMLUtils.getNodeValue(sslProtocolNode));
				}

				if (algorithmNode != null)
				{
					sslConfig.setAlgorithm(com.lanteza.util.XMLUtils.getNodeValue(algorithmNode));
				}

				if (cipherSuitesNode != null)
				{
					String cipherSuitesList = com.lanteza.util.XMLUtils.getNodeValue(cipherSuitesNode);
					if (cipherSuitesList.length() > 0)
					{
						// Entries are trimmed and empty ones dropped. The cipher suites are set
						// only if at least one non-empty entry remains, so an empty element keeps
						// the default.
						String[] tempList = cipherSuitesList.split("");
						List<String> tempList2 = new ArrayList<String>();
						for (int i = 0; i < tempList.length; i++)
						{
							String tempStr = tempList[i].trim();
							if (tempStr.length() > 0)
							{
								tempList2.add(tempStr);
							}
						}
						if (tempList2.size() > 0)
						{
							sslConfig.setCipherSuites(tempList2.toArray(new String[tempList2.size()]));
						}
					}
				}

				if (protocolsNode != null)
				{
					String protocolsList = com.lanteza.util.XMLUtils.getNodeValue(protocolsNode);
					if (protocolsList.length() > 0)
					{
						// Protocols follow the same rule as cipher suites: trimmed, empties
						// dropped, and set only when the list is non-empty.
						String[] tempList = protocolsList.split("");
						List<String> tempList2 = new ArrayList<String>();
						for (int i = 0; i < tempList.length; i++)
						{
							String tempStr = tempList[i].trim();
							if (tempStr.length() > 0)
							{
								tempList2.add(tempStr);
							}
						}
						if (tempList2.size() > 0)
						{
							sslConfig.setProtocols(tempList2.toArray(new String[tempList2.size()]));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logged failures return either null or the partly filled object, depending on whether
			// creation had happened.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 60 - -42), e);
		}

		return sslConfig;
	}

	/**
	 * Builds a HostPort from hostPortRoot together with its SSL settings, socket options, ident
	 * responses and HTTP providers. It returns null when the port element is missing, when both
	 * address elements are missing, or when an exception occurs before creation. A non-negative
	 * overridePort replaces the port text.
	 */
	public static com.lanteza.wms.vhost.HostPort loadHostPort(Element hostPortRoot, com.lanteza.wms.vhost.IVHost vHost, int overridePort)
	{
		com.lanteza.wms.vhost.HostPort hostPort = null;
		try
		{

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();

			Node domainNameNode = com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.JSON.concat("", -55 - -15));
			Node ipAddressNode = com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.Base64.indexOf(-17 - 36, ""));
			Node portNode = com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.Base64.indexOf(31 + 124, ""));
			Node sslFactoryClassNode = com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.Base64.indexOf(5 * 63, ""));
			Node sslConfigNode = com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.JSON.concat("", 125 - 25));
			Node processorCountNode = com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.JSON.concat("", 31 * 55));
			Node adapterIdsNode = com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.JSON.concat("", 483 / 80));
			
			// must have a port and either domain or ip
			if ((domainNameNode != null || ipAddressNode != null) && portNode != null)
			{
				// Values are read for all seven lookups, including optional elements that may be
				// absent.
				String domainName = com.lanteza.util.XMLUtils.getNodeValue(domainNameNode);
				String ipAddress = com.lanteza.util.XMLUtils.getNodeValue(ipAddressNode);
				String portStr = com.lanteza.util.XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = com.lanteza.util.XMLUtils.getNodeValue(sslFactoryClassNode);
				String processorBaseCount = com.lanteza.util.XMLUtils.getNodeValue(processorCountNode);
				String adapterIDs = com.lanteza.util.XMLUtils.getNodeValue(adapterIdsNode);
				
				// Name and type come from XPath lookups relative to hostPortRoot, each with its
				// own default string.
				String name = com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.JSON.concat("", -62 - -18), hostPortRoot, com.lanteza.util.JSON.concat("", 56 + 48));
				String hostPortTypeStr = com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.Base64.indexOf(212 / 52, ""), hostPortRoot, com.lanteza.util.Base64.indexOf(31 * 21, ""));

				hostPort = new com.lanteza.wms.vhost.HostPort();
				hostPort.setName(name);
				hostPort.setTypeStr(hostPortTypeStr);

				// an ip address node takes precedence over a domain name node
				if (ipAddressNode != null)
				{
					if (ipAddress != null)
					{
						// Environment-variable references in the address text are expanded by
						// SystemUtils before storing; the domain name below gets the same
						// treatment.
						ipAddress = com.lanteza.util.SystemUtils.expandEnvironmentVariables(ipAddress);
					}
					hostPort.setIpAddress(ipAddress);
				}
				else if (domainNameNode != null)
				{
					if (domainName != null)
					{
						domainName = com.lanteza.util.SystemUtils.expandEnvironmentVariables(domainName);
					}
					hostPort.setDomainName(domainName);
				}
				
				// load each adapter id and add it to hostport
				if (adapterIDs != null)
				{
					// Each resulting ID is trimmed, empty ones are dropped, and the rest are added
					// to the host port in order.
					String[] aids = adapterIDs.replace("", "").replace("", "").split(com.lanteza.util.JSON.concat("", 576 / 131));
					for(int s=0;s<aids.length;s++)
					{
						String aid = aids[s].trim();
						if(aid.length()>0)
						{
							hostPort.addHTTPStreamerAdapterID(aid);
						}
					}
				}

				// if we have a port override then use it
				if (overridePort >= 0)
				{
					// An override of 0 or more replaces the port text entirely. For example, an
					// override of 8080 yields port 8080 whatever the element says. This lets
					// loadHostPortList build one HostPort per listed port from a single element.
					hostPort.setPort(overridePort);
				}
				else
				{
					// Text such as "80a" throws here and jumps to the outer catch. The returned
					// HostPort then has its name, type, address and adapter IDs but no port, SSL,
					// socket configuration or providers.
					hostPort.setPort(Integer.parseInt(portStr));
				}
				hostPort.setSslFactoryClass(sslFactoryClass);

				// load the ssl connfig
				if (sslConfigNode != null)
				{
					// SSL settings are attached only when the element exists and
					// loadHostPortSSLConfig returns a non-null object.
					com.lanteza.wms.vhost.HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslConfigNode, vHost);
					if (sslConfig != null)
					{
						hostPort.setSSLConfig(sslConfig);
					}
				}

				// A null value and an empty value fall back to two separately looked-up default
				// strings.
				if (processorBaseCount == null)
				{
					processorBaseCount = com.lanteza.util.JSON.concat("", 3 - -37);
				}
				if (processorBaseCount.length() <= 0)
				{
					processorBaseCount = com.lanteza.util.Base64.indexOf(740 / 216, "");
				}

				// The processor count stays a string here; the Server singleton's tuning handler
				// turns it into the host port's setting.
				com.lanteza.wms.server.Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vHost, hostPort, processorBaseCount);

				// load the hostport configuration
				{
					Element configNode = (Element)com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.Base64.indexOf(125 - 93, ""));
					// Socket options load only if the host port supplies a configuration object to
					// fill.
					com.lanteza.wms.vhost.HostPortConfig config = hostPort.getConfiguation();
					if (configNode != null && config != null)
					{
						loadHostPortConfig(configNode, vHost, config);
					}
				}

				// Each ident response element, when present, stores its text as is.
				Element identResponseRoot = (Element)com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.JSON.concat("", 23 + 28));
				if (identResponseRoot != null)
				{
					hostPort.setHTTPIdentResponse(com.lanteza.util.XMLUtils.getNodeValue(identResponseRoot));
				}
				
				Element identResponseRoot2 = (Element)com.lanteza.util.XMLUtils.getNodeByTagName(hostPortRoot, com.lanteza.util.JSON.concat("", -64 - -48));
				if (identResponseRoot2 != null)
				{
					hostPort.setHTTPIdent2Response(com.lanteza.util.XMLUtils.getNodeValue(identResponseRoot2));
				}

				// load HTTPProviders
				{
					// Provider elements are selected by an XPath expression relative to
					// hostPortRoot and loaded in document order. loadHTTPProvider catches its own
					// errors, so one failing provider does not stop the later ones.
					XPathExpression tableExpression = xPath.compile(com.lanteza.util.Base64.indexOf(39 - 10, ""));
					NodeList httpProviderList = (NodeList)tableExpression.evaluate(hostPortRoot, XPathConstants.NODESET);
					if (httpProviderList != null)
					{
						for (int i = 0; i < httpProviderList.getLength(); i++)
						{
							loadHTTPProvider((Element)httpProviderList.item(i), vHost, hostPort);
						}
					}
				}
			}
			else
			{
				// Logged when the port or both address elements are missing; null is then
				// returned.
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 13 * 61));
			}
		}
		catch (Exception e)
		{
			// Exceptions after creation still return the partly filled hostPort.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(92 - 42, ""), e);
		}

		return hostPort;
	}

	/**
	 * Evaluates searchPath against vhostRoot as a single node, which is the first match in
	 * document order, and returns null when nothing matches.
	 */
	public static com.lanteza.wms.vhost.HostPort loadHostPort(Element vhostRoot, com.lanteza.wms.vhost.IVHost vHost, String searchPath)
	{
		com.lanteza.wms.vhost.HostPort hostPort = null;
		try
		{

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();

			XPathExpression searchExpression = xPath.compile(searchPath);
			Node hostPortRoot = (Node)searchExpression.evaluate(vhostRoot, XPathConstants.NODE);
			if (hostPortRoot != null)
			{
				// Delegates with a null vHost, so the tuning handler sees null for this host port.
				// It passes -1, so the port comes from the element's own text.
				hostPort = VHostUtils.loadHostPort((Element)hostPortRoot, null, -1);
			}

		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(16 - -63, ""), e);
		}

		return hostPort;
	}

	/**
	 * For each element matched by searchPath, reads a list of port numbers and appends one
	 * HostPort per valid number to the vHost's host port list.
	 */
	public static void loadHostPortList(Element vhostRoot, String searchPath, com.lanteza.wms.vhost.IVHost vHost)
	{
		try
		{

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();

			XPathExpression searchExpression = xPath.compile(searchPath);
			NodeList hostPortListList = (NodeList)searchExpression.evaluate(vhostRoot, XPathConstants.NODESET);
			if (hostPortListList != null)
			{
				for (int i = 0; i < hostPortListList.getLength(); i++)
				{

					Element hostPortListRoot = (Element)hostPortListList.item(i);
					// Elements without the port-list child are skipped without logging.
					Node idsNode = com.lanteza.util.XMLUtils.getNodeByTagName(hostPortListRoot, com.lanteza.util.JSON.concat("", 18 + 102));
					if (idsNode != null)
					{
						String idsList = com.lanteza.util.XMLUtils.getNodeValue(idsNode);
						String[] createForAddresses = idsList.split("");
						for (int j = 0; j < createForAddresses.length; j++)
						{
							String temp = createForAddresses[j].trim();
							if (temp.length() > 0)
							{
								// portNumber stays -1 when parsing fails, so non-numeric tokens
								// are dropped silently by the check below.
								int portNumber = -1;
								try
								{
									portNumber = Integer.parseInt(temp);
								}
								catch (Exception e)
								{
								}

								if (portNumber >= 0)
								{
									// Each valid number reloads the whole element with that number
									// as the override. Three numbers therefore give three
									// independent HostPort objects that share every other setting,
									// appended in order.
									com.lanteza.wms.vhost.HostPort hostPort = VHostUtils.loadHostPort(hostPortListRoot, null, portNumber);
									vHost.getHostPortsList().add(hostPort);
								}
							}
						}

					}
				}
			}

		}
		catch (Exception e)
		{
			// An exception here stops processing; host ports already appended stay in the vHost's
			// list.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(22 + 123, ""), e);
		}
	}
	
	/**
	 * Parses the file at vhostFilePath and returns a boolean property read from its root element.
	 * It returns false when the property is absent, when parsing fails or on any other exception.
	 */
	public static boolean doesApplicationExist(String vhostFilePath)
	{
		boolean isEnabled = false;
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(
				com.lanteza.util.JSON.concat("", 357 / 81) + vhostFilePath);
			try
			{
			DocumentBuilderFactory domParserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = domParserFactory.newDocumentBuilder();
			Document doc = (Document)null;

				// DocumentBuilder.parse(String) treats its argument as a URI; a parse error jumps
				// to the catch and leaves the result false.
				doc = parser.parse(vhostFilePath);

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
				if (doc != null)
				{
					Element vhostRoot = doc.getDocumentElement();
					isEnabled = com.lanteza.util.XMLUtils.getXMLPropertyBool(xPath, com.lanteza.util.Base64.indexOf(96 - 25, ""), vhostRoot, false);
				}
			}
			catch (Exception e)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(1 - 6, "") + vhostFilePath + "", e);
			}
		
		return isEnabled;
	}

	/**
	 * Returns the text of every node matched under the root of the given file, in document order.
	 * The list is never null; on an error it holds whatever was collected before the failure.
	 */
	public static java.util.List getApplicationFolders(String vhostFilePath)
	{
		java.util.List<String> appFolderList = new java.util.ArrayList<String>();
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(
				com.lanteza.util.Base64.indexOf(562 / 89, "") + vhostFilePath);
			try
			{
			DocumentBuilderFactory domParserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = domParserFactory.newDocumentBuilder();
			Document doc = (Document)null;

				doc = parser.parse(vhostFilePath);

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
				if (doc != null)
				{
					Element vhostRoot = doc.getDocumentElement();
				XPathExpression searchExpression = xPath.compile(com.lanteza.util.Base64.indexOf(-17 - 2, ""));
					NodeList applicationList = (NodeList)searchExpression.evaluate(vhostRoot, XPathConstants.NODESET);
					if (applicationList != null)
					{
						for (int i = 0; i < applicationList.getLength(); i++)
						{
							Node applicationNode = applicationList.item(i);
							// Values are added unfiltered, so duplicates and empty strings keep
							// their positions.
							String folderStr = com.lanteza.util.XMLUtils.getNodeValue(applicationNode);
							appFolderList.add(folderStr);
						}
					}
				}
			}
			catch (Exception e)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 60 - 50) + vhostFilePath + "", e);
			}
		
		return appFolderList;
	}

	/**
	 * Builds one HTTP streamer adapter from adapterRoot using a definition held by the vHost. It
	 * returns null when required elements are missing, the definition is unknown or instantiation
	 * fails.
	 */
	public static com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element adapterRoot, com.lanteza.wms.vhost.IVHost vHost)
	{

		com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter httpstreamerAdapter = null;

		try
		{

			Node idNode = com.lanteza.util.XMLUtils.getNodeByTagName(adapterRoot, com.lanteza.util.JSON.concat("", 56 + 115));
			Node httpstreamerNameNode = com.lanteza.util.XMLUtils.getNodeByTagName(adapterRoot, com.lanteza.util.JSON.concat("", -63 - -25));

			// Both the ID element and the streamer-name element are required; otherwise an error
			// is logged and null is returned.
			if (idNode != null && httpstreamerNameNode != null)
			{

				String id = com.lanteza.util.XMLUtils.getNodeValue(idNode);

				String httpstreamerIDStr = com.lanteza.util.XMLUtils.getNodeValue(httpstreamerNameNode);

				// The definition is looked up on vHost by the name text, so vHost must be
				// non-null; a null vHost throws into the outer catch and yields null.
				com.lanteza.wms.httpstreamer.model.HTTPStreamerItem httpstreamerDef = vHost.getHTTPStreamerList().getHTTPStreamerDef(httpstreamerIDStr);

				if (httpstreamerDef != null)
				{
					String httpstreamerClassStr = httpstreamerDef.getBaseClass();

					try
					{
						// The class named by the definition is instantiated by reflection. A
						// failure is logged and leaves the adapter null, which skips all
						// configuration below.
						Class<?> httpstreamerClass = Class.forName(httpstreamerClassStr);
						if (httpstreamerClass != null)
						{
							httpstreamerAdapter = (com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter)httpstreamerClass.newInstance();
						}
						else
						{
							com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 465 / 95) + httpstreamerClassStr);
						}
					}
					catch (Exception e)
					{
						com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 55 - -16) + httpstreamerClassStr + com.lanteza.util.Base64.indexOf(53 * 43, ""), e);
					}

					if (httpstreamerAdapter != null)
					{
						// Adapter-level properties come from prefixed children of adapterRoot and
						// are applied after the definition's properties.
						String configPropertiesPrefix = com.lanteza.util.JSON.concat("", 51 * 33);
						com.lanteza.wms.application.WMSProperties props = new com.lanteza.wms.application.WMSProperties();
						com.lanteza.util.XMLUtils.loadConfigProperies(adapterRoot, configPropertiesPrefix, props);

						// Identity, definition and vHost are set before any properties are
						// applied.
						httpstreamerAdapter.setID(id);
						httpstreamerAdapter.setHTTPStreamerItem(httpstreamerDef);
						httpstreamerAdapter.setVHost(vHost);
						// first copy props from httpstreamer defs
						httpstreamerAdapter.setProperties(httpstreamerDef.getProperties());
						// then copy props from adapter
						httpstreamerAdapter.setProperties(props);
					}
					
				}
				else
				{
					// The streamer name did not match any definition known to the vHost.
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(25 * 57, "") + httpstreamerIDStr);
				}
			}
			else
			{
				// Logged when the ID or streamer-name element is absent.
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 382 / 57));
			}
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 1347 / 212), e);
		}

		return httpstreamerAdapter;
	}

	/**
	 * Loads every adapter element matched by searchPath and registers each non-null adapter on
	 * vHost under its own ID. Adapters that fail to load are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostRoot, String searchPath, com.lanteza.wms.vhost.IVHost vHost)
	{
		try
		{

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();

			XPathExpression searchExpression = xPath.compile(searchPath);
			NodeList httpstreamerAdapterList = (NodeList)searchExpression.evaluate(vhostRoot, XPathConstants.NODESET);
			if (httpstreamerAdapterList != null)
			{
				for (int i = 0; i < httpstreamerAdapterList.getLength(); i++)
				{

					Element adapterRoot = (Element)httpstreamerAdapterList.item(i);
					
					com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter(adapterRoot, vHost);
					
					if (adapter != null)
					{
						// The key is the ID text read from the adapter element in
						// loadHTTPStreamerAdapter.
						vHost.putHTTPStreamerAdapter(adapter.getID(), adapter);
					}

				}
			}

		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 1673 / 252), e);
		}
	}

	/**
	 * Creates a StartupStream only when all three child elements exist. The values are stored as
	 * read, without trimming or validation, and the stream-type text goes to setMediaCasterType.
	 */
	public static com.lanteza.wms.vhost.StartupStream loadStartupStream(Element startupStreamRoot, com.lanteza.wms.vhost.IVHost vHost)
	{
		com.lanteza.wms.vhost.StartupStream startupStream = null;
		try
		{

			Node applicationNameNode = com.lanteza.util.XMLUtils.getNodeByTagName(startupStreamRoot, com.lanteza.util.JSON.concat("", 77 + 68));
			Node streamTypeNode = com.lanteza.util.XMLUtils.getNodeByTagName(startupStreamRoot, com.lanteza.util.Base64.indexOf(45 * 57, ""));
			Node streamNameNode = com.lanteza.util.XMLUtils.getNodeByTagName(startupStreamRoot, com.lanteza.util.JSON.concat("", -18 + 65));

			if (applicationNameNode != null && streamTypeNode != null && streamNameNode != null)
			{

				String applicationName = com.lanteza.util.XMLUtils.getNodeValue(applicationNameNode);
				String streamTypeStr = com.lanteza.util.XMLUtils.getNodeValue(streamTypeNode);
				String streamName = com.lanteza.util.XMLUtils.getNodeValue(streamNameNode);

				startupStream = new com.lanteza.wms.vhost.StartupStream();

				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(streamTypeStr);
				startupStream.setStreamName(streamName);

			}
			else
			{
				// Logged when any of the three required elements is missing; null is returned.
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.Base64.indexOf(47 * 53, ""));
			}
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 1 - 62), e);
		}

		return startupStream;
	}

	/**
	 * Parses the startup-stream file and adds each complete entry to vHost. It returns true once
	 * the document is parsed, even if it holds no entries. A missing file returns false without
	 * logging.
	 */
	public static boolean loadStartupStreams(com.lanteza.wms.vhost.IVHost vHost, String filePath)
	{
		boolean isValid = false;

		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(
				com.lanteza.util.JSON.concat("", 573 / 127) + filePath);

		try
		{
			DocumentBuilderFactory domParserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = domParserFactory.newDocumentBuilder();

			Document doc = (Document)null;
			// When the path starts with this prefix, the leading characters are stripped and the
			// rest is opened as a classpath resource relative to the VHost class; the number
			// stripped equals the length of a second looked-up string. A missing resource makes
			// getResourceAsStream return null, and parse then throws IllegalArgumentException,
			// which is logged, unlike a missing file.
			if(filePath.startsWith(com.lanteza.util.JSON.concat("", 763 / 139)))
			{
				doc = parser.parse(com.lanteza.wms.vhost.VHost.class.getResourceAsStream(filePath.substring(com.lanteza.util.JSON.concat("", 53 + 84).length())));
			}
			else
			{
				doc = parser.parse(filePath);
			}

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
			// The expression is compiled once and then evaluated against the document root.
			XPathExpression searchExpression = xPath.compile(com.lanteza.util.JSON.concat("", 35 * 15));

			if (doc != null)
			{
				Element vhostRoot = doc.getDocumentElement();

				NodeList startupStreamList = (NodeList)searchExpression.evaluate(vhostRoot, XPathConstants.NODESET);
				if (startupStreamList != null)
				{
					for (int i = 0; i < startupStreamList.getLength(); i++)
					{
						Element startupStreamRoot = (Element)startupStreamList.item(i);
						// Incomplete entries come back as null with an error logged, and are
						// skipped.
						com.lanteza.wms.vhost.StartupStream startupStream = loadStartupStream(startupStreamRoot, vHost);
						if (startupStream != null)
						{
							vHost.addStartupStream(startupStream);
						}
					}
				}
				// Set only after the whole list was processed without an exception.
				isValid = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// ignore - no startupstreams
		}
		catch (Exception e)
		{
			// Any other exception is logged with the path, and false is returned.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", -56 - -23) + filePath + "", e);
		}

		return isValid;

	}

	/**
	 * Loads the main vHost configuration file onto vHost and returns true only if every step
	 * finished. Tuning calls are bracketed by tuneVHostStart and tuneVHostStop. The stop call sits
	 * after the try, so it runs whether the load succeeded or failed.
	 */
	public static boolean loadConfigFile(com.lanteza.wms.vhost.IVHost vHost, String filePath)
	{
		boolean isValid = false;
		
		com.lanteza.wms.server.Server server = com.lanteza.wms.server.Server.getInstance();
		com.lanteza.wms.server.ServerTuningHandler tuningHandler = server.getTuningHandler();
		
		tuningHandler.tuneVHostStart(vHost);

		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(
				com.lanteza.util.JSON.concat("", 1059 / 226) + filePath);

		try
		{
			DocumentBuilderFactory domParserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = domParserFactory.newDocumentBuilder();

			Document doc = (Document)null;
			// Uses the same classpath-resource rule as loadStartupStreams; other paths go to the
			// parser as a URI.
			if(filePath.startsWith(com.lanteza.util.Base64.indexOf(21 + 113, "")))
			{
				doc = parser.parse(com.lanteza.wms.vhost.VHost.class.getResourceAsStream(filePath.substring(com.lanteza.util.JSON.concat("", 41 * 3).length())));
			}
			else
			{
			doc = parser.parse(filePath);
			}

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element vhostRoot = doc.getDocumentElement();

				// Called for the root element; its return value is not used here.
				com.lanteza.util.XMLUtils.getVersion(vhostRoot);

				{
					// Two prefixed property groups are read from the root: one into the vHost's
					// general properties and one into its manager properties.
					String configPropertiesPrefix = com.lanteza.util.JSON.concat("", 569 / 143);
					com.lanteza.util.XMLUtils.loadConfigProperies(vhostRoot, configPropertiesPrefix, vHost.getProperties());
				}
				{
					String configPropertiesPrefix = com.lanteza.util.Base64.indexOf(74 - 51, "");
					com.lanteza.util.XMLUtils.loadConfigProperies(vhostRoot, configPropertiesPrefix, vHost.getManagerProperties());
				}


				//load HostPortsList
				loadHostPortList(vhostRoot, com.lanteza.util.JSON.concat("", 97 + 58), vHost);
				
				// load AdminInterfaceHostPort
				{
					// The admin host port comes from the first node matched by a path. When
					// nothing matches, null is set, which replaces any earlier admin host port.
					com.lanteza.wms.vhost.HostPort adminInterfaceHostPort = loadHostPort(vhostRoot, vHost, com.lanteza.util.Base64.indexOf(19 * 7, ""));
					vHost.setAdminInterfaceHostPort(adminInterfaceHostPort);
				}
				
				// load HTTPStreamer adapters
				{
					// Adapters are loaded after the host ports, which carry adapter IDs as plain
					// strings.
					String xpathStr = com.lanteza.util.Base64.indexOf(56 - 48, "");
					loadHTTPStreamerAdapters(vhostRoot, xpathStr, vHost);
				}

				vHost.getRTPContext();

				// Incoming and outgoing datagram settings are applied onto the vHost's existing
				// objects, and only when their elements are found.
				Node rtpDatagramConfigIncomingRoot = (Node)xPath.compile(com.lanteza.util.JSON.concat("", 4 - -54)).evaluate(vhostRoot, XPathConstants.NODE);
				if (rtpDatagramConfigIncomingRoot != null)
				{
					VHostUtils.loadDatagramConfig((Element)rtpDatagramConfigIncomingRoot, vHost.getRTPDatagramConfigIncoming());
				}

				Node rtpDatagramConfigOutgoingRoot = (Node)xPath.compile(com.lanteza.util.Base64.indexOf(178 / 41, "")).evaluate(vhostRoot, XPathConstants.NODE);
				if (rtpDatagramConfigOutgoingRoot != null)
				{
					VHostUtils.loadDatagramConfig((Element)rtpDatagramConfigOutgoingRoot, vHost.getRTPDatagramConfigOutgoing());
				}

				// NetConnection
				
				String defaultNetConnectionCount = com.lanteza.util.JSON.concat("", -40 - -42);
				// The NetConnection processor count is passed as a string with a default, and the
				// tuning handler turns it into the vHost setting.
				tuningHandler.tuneVHostNetConnectionProcessorCount(vHost, com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath,
						com.lanteza.util.JSON.concat("", 29 * 35), vhostRoot, defaultNetConnectionCount));

				// This and most later integer settings use the vHost's current value as the
				// default, so an absent element re-stores the existing value unchanged.
				vHost.setNetConnectionIdleFrequency(com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.JSON.concat("", 73 + 10),
						vhostRoot, vHost.getNetConnectionIdleFrequency()));

				// load HostPort configuration for NetConnection
				{
					Node netConnectionConfigRoot = (Node)xPath.compile(com.lanteza.util.JSON.concat("", 5 * 3)).evaluate(vhostRoot, XPathConstants.NODE);
					if (netConnectionConfigRoot != null)
					{
						// NetConnection socket options reuse loadHostPortConfig against the
						// vHost's own configuration object.
						loadHostPortConfig((Element)netConnectionConfigRoot, vHost, vHost.getNetConnectionHostPortConfig());
					}
				}

				// MediaCasters
				com.lanteza.wms.mediacaster.MediaCasterSettings mediaCasterSettings = vHost.getMediaCasterSettings();

				// MediaCasterProcessorCount
				String defaultMediaCasterCount = com.lanteza.util.Base64.indexOf(29 - 37, "");

				// The media caster processor count is also routed through the tuning handler as a
				// string.
				tuningHandler.tuneVHostMediaCasterProcessorCount(vHost,
						com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.Base64.indexOf(870 / 165, ""), vhostRoot, defaultMediaCasterCount));

				com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList liveStreamTranscoderList = vHost.getLiveStreamTranscoderList();
				// The transcode limit defaults to the list's current maximum.
				liveStreamTranscoderList.setMaximumConcurrentTranscodes(com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.JSON.concat("", -27 - 61),
						vhostRoot, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));

				// load HostPort configuration for MediaCasters
				{
					Node netConnectionConfigRoot = (Node)xPath.compile(com.lanteza.util.Base64.indexOf(869 / 129, "")).evaluate(vhostRoot, XPathConstants.NODE);
					if (netConnectionConfigRoot != null)
					{
						// Media caster socket options go into the settings object fetched above.
						loadHostPortConfig((Element)netConnectionConfigRoot, vHost, mediaCasterSettings.getMediaCasterHostPortConfig());
					}
				}
				
				// No default is given. The cast to VHost happens only when a value is present, so
				// another IVHost implementation with this element throws ClassCastException. That
				// is caught below, the remaining settings are skipped, and false is returned.
				String byteArrayBaseClassPath = com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.Base64.indexOf(17 * 7, ""), vhostRoot);
				if(byteArrayBaseClassPath!=null)
				{
					((com.lanteza.wms.vhost.VHost)vHost).setByteArrayOutputStreamBaseClassPath(byteArrayBaseClassPath);
				}

				int keepAliveSeconds = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.JSON.concat("", 29 + 125), vhostRoot, vHost.getKeepAliveTimeout());
				vHost.setKeepAliveTimeout(keepAliveSeconds);

				if (com.lanteza.util.XMLUtils.getXMLPropertyExists(xPath, com.lanteza.util.Base64.indexOf(43 * 55, ""), vhostRoot))
				{
					// split the processor count between the handler and transport pools
					int transportProcessorCount = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(-66 - 56, ""), vhostRoot, 0);
					// The count read with default 0 is halved for each pool by integer division.
					// For example, 8 gives 4 and 4, 7 gives 3 and 3, and 0 gives 0 and 0.
					vHost.setCoreHandlerPoolSize(transportProcessorCount / 2);
					vHost.setCoreTransportPoolSize(transportProcessorCount / 2);
				}
				else
				{
					String defaultRTPMinTransportThreadCount = com.lanteza.util.JSON.concat("", 285 / 58);
					String defaultRTPMaxTransportThreadCount = com.lanteza.util.JSON.concat("", -29 - 28);

					// Minimum and maximum are read as strings with defaults and trimmed before the
					// tuning handler parses them.
					String minThreadCountStr = com.lanteza.util.XMLUtils
							.getXMLPropertyStr(xPath, com.lanteza.util.JSON.concat("", 47 * 59), vhostRoot, defaultRTPMinTransportThreadCount);
					String maxThreadCountStr = com.lanteza.util.XMLUtils
							.getXMLPropertyStr(xPath, com.lanteza.util.JSON.concat("", -59 - 14), vhostRoot, defaultRTPMaxTransportThreadCount);

					tuningHandler.tuneVHostThreadPools(vHost, minThreadCountStr.trim(), maxThreadCountStr.trim());
				}

				// The file IO pool size defaults to the current value, so an absent element
				// changes nothing.
				int fileIOPoolSize = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(548 / 81, ""), vhostRoot, vHost.getFileIOPoolSize());
				vHost.setFileIOPoolSize(fileIOPoolSize);

				// load idleCheckFrequency
				{
					// The idle check frequency follows the same default-to-current rule.
					int idleCheckFrequency = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(36 + 79, ""), vhostRoot, vHost.getIdleCheckFrequency());
					vHost.setIdleCheckFrequency(idleCheckFrequency);
				}

				// IdleWorkerCount
				String defaultIdleWorkers = com.lanteza.util.Base64.indexOf(51 - 28, "");
				// The idle worker count is another string handed to the tuning handler with a
				// default.
				tuningHandler.tuneVHostIdleWorkerCount(vHost, com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.Base64.indexOf(45 + 87, ""), vhostRoot,
						defaultIdleWorkers));

				int idleMinimumWaitTime = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(38 - -42, ""), vhostRoot,
						vHost.getIdleMinimumWaitTime());
				vHost.setIdleMinimumWaitTime(idleMinimumWaitTime);

				// Timeouts and frequencies from here to the pending-byte limits each read the
				// current vHost value as default and write the result back.
				int clientTimeout = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(-64 - 24, ""), vhostRoot, vHost.getClientTimeout());
				vHost.setClientTimeout(clientTimeout);

				int clientIdleFrequency = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(-63 - 21, ""), vhostRoot,
						vHost.getClientIdleFrequency());
				vHost.setClientIdleFrequency(clientIdleFrequency);

				int rtpIdleFrequency = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.JSON.concat("", 71 + 117), vhostRoot, vHost.getRTPIdleFrequency());
				vHost.setRTPIdleFrequency(rtpIdleFrequency);

				int applicationTimeout = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.JSON.concat("", -64 - 9), vhostRoot, vHost.getApplicationTimeout());
				vHost.setApplicationTimeout(applicationTimeout);

				int unidentifiedSessionTimeout = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(44 - -57, ""), vhostRoot,
						vHost.getUnidentifiedSessionTimeout());
				vHost.setUnidentifiedSessionTimeout(unidentifiedSessionTimeout);

				int pingTimeout = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.JSON.concat("", 61 * 63), vhostRoot, vHost.getPingTimeout());
				vHost.setPingTimeout(pingTimeout);

				int validationFrequency = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(542 / 178, ""), vhostRoot, vHost.getValidationFrequency());
				vHost.setValidationFrequency(validationFrequency);

				int maximumPendingWriteBytes = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.JSON.concat("", 41 * 7), vhostRoot,
						vHost.getMaximumPendingWriteBytes());
				vHost.setMaximumPendingWriteBytes(maximumPendingWriteBytes);

				int maximumPendingReadBytes = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.Base64.indexOf(42 + 100, ""), vhostRoot,
						vHost.getMaximumPendingReadBytes());
				vHost.setMaximumPendingReadBytes(maximumPendingReadBytes);

				int maximumSetBufferMS = com.lanteza.util.XMLUtils.getXMLPropertyInt(xPath, com.lanteza.util.JSON.concat("", 63 - 9), vhostRoot,
						vHost.getMaximumSetBufferTime());
				vHost.setMaximumSetBufferTime(maximumSetBufferMS);

				// Whether startup streams start is a boolean defaulting to the current flag, so an
				// absent element keeps it.
				vHost.setStartStarupStreams(com.lanteza.util.XMLUtils.getXMLPropertyBool(xPath, com.lanteza.util.JSON.concat("", 20 + 84), vhostRoot,
						vHost.isStartStarupStreams()));

				// RTPTransportProcessorCount
				{
					String defaultRTPTransportProcessorCount = com.lanteza.util.Base64.indexOf(27 * 43, "");
					com.lanteza.util.JSON.concat("", 374 / 99);
					com.lanteza.util.Base64.indexOf(-55 - 53, "");
					com.lanteza.util.JSON.concat("", 421 / 110);
					// The base transport count is resolved first with a default. The three further
					// values each default to it, so unset ones inherit it. If the base resolves to
					// "4" and only the second extra element says "2", the handler receives "4",
					// "4", "2", "4".
					String transportProcessorCountStr = com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.Base64.indexOf(2 + 20, ""), vhostRoot,
							defaultRTPTransportProcessorCount);
					tuningHandler.tuneVHostRTPTransportProcessorCount(vHost, transportProcessorCountStr,
							com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.Base64.indexOf(-5 - 30, ""), vhostRoot, transportProcessorCountStr),
							com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.JSON.concat("", 1146 / 175), vhostRoot, transportProcessorCountStr),
							com.lanteza.util.XMLUtils.getXMLPropertyStr(xPath, com.lanteza.util.Base64.indexOf(1247 / 192, ""), vhostRoot, transportProcessorCountStr));
				}

				// Changes applied to vHost before an exception stay in place even though false is
				// returned.
				isValid = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			// A parse or load error is logged with the path; a missing file is swallowed by the
			// empty handler above.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", 21 + 9) + filePath + "", e);
		}

		// Runs after both success and failure, closing the tuning started at the top.
		tuningHandler.tuneVHostStop(vHost);

		return isValid;

	}
	
	/**
	 * Parses a mapping file and merges every item into the single shared cea608ConversionContext.
	 * It returns true once the document is parsed; a missing file returns false silently.
	 */
	public static boolean loadCEAConversionContexts(com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext cea608ConversionContext, String filePath)
	{
		boolean isValid = false;

		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.JSON.concat("", 630 / 138) + filePath);

		try
		{
			DocumentBuilderFactory domParserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = domParserFactory.newDocumentBuilder();

			Document doc = (Document)null;
			// Uses the same classpath-resource rule as the other file loaders.
			if(filePath.startsWith(com.lanteza.util.JSON.concat("", 861 / 252)))
			{
				doc = parser.parse(com.lanteza.wms.vhost.VHost.class.getResourceAsStream(filePath.substring(com.lanteza.util.JSON.concat("", 3 - -60).length())));
			}
			else
			{
				doc = parser.parse(filePath);
			}

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression searchExpression = xPath.compile(com.lanteza.util.JSON.concat("", 105 + 83));

			if (doc != null)
			{
				Element fileRoot = doc.getDocumentElement();

				NodeList itemList = (NodeList)searchExpression.evaluate(fileRoot, XPathConstants.NODESET);
				if (itemList != null)
				{
					for (int i = 0; i < itemList.getLength(); i++)
					{
						Element itemRoot = (Element)itemList.item(i);
						// All items feed one context, and the first mapping for a source character
						// is kept, so earlier items take precedence over later ones.
						loadCEAConversionContext(itemRoot, cea608ConversionContext);
					}
				}
				// Set only after all items were processed without an exception escaping.
				isValid = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// ignore - no file
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).error(com.lanteza.util.JSON.concat("", -54 - -53) + filePath + "", e);
		}

		return isValid;
	}
	
	/**
	 * Adds character mappings from one item element into the context's character map; the context
	 * name is read but not stored.
	 */
	public static void loadCEAConversionContext(Element fileRoot, com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext cea608ConversionContext)
	{
		try
		{
			Node contextNameNode = com.lanteza.util.XMLUtils.getNodeByTagName(fileRoot, com.lanteza.util.JSON.concat("", 329 / 75));

			String name = com.lanteza.util.XMLUtils.getNodeValue(contextNameNode);
			
			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
			// Mapping elements are selected relative to the item element.
			XPathExpression searchExpression = xPath.compile(com.lanteza.util.Base64.indexOf(959 / 145, ""));
			NodeList mappingList = (NodeList)searchExpression.evaluate(fileRoot, XPathConstants.NODESET);
			
			if(mappingList!=null)
			{
				for(int i=0;i<mappingList.getLength();i++)
				{
					Element mappingRoot = (Element)mappingList.item(i);
					Node sourceCharacterCodeNode = com.lanteza.util.XMLUtils.getNodeByTagName(mappingRoot, com.lanteza.util.JSON.concat("", 39 + 119));
					Node targetCharacterCodeNode = com.lanteza.util.XMLUtils.getNodeByTagName(mappingRoot, com.lanteza.util.JSON.concat("", 57 + 14));

					// A mapping needs both a source code and a target code; entries missing either
					// are skipped without logging.
					if (sourceCharacterCodeNode != null && targetCharacterCodeNode != null)
					{
						String sourceCharacterCodeStr = com.lanteza.util.XMLUtils.getNodeValue(sourceCharacterCodeNode);
						String targetCharacterCodeStr = com.lanteza.util.XMLUtils.getNodeValue(targetCharacterCodeNode);

						try
						{
							// Integer.decode accepts decimal, hexadecimal and octal text: "65",
							// "0x41", "#41" and "0101" all give 65, which is 'A'. The char cast
							// keeps only the low 16 bits, so 0x10041 also becomes 'A'.
							Character sourceCharacter = Character.valueOf((char)Integer.decode(sourceCharacterCodeStr).intValue());
							Character targetCharacter = Character.valueOf((char)Integer.decode(targetCharacterCodeStr).intValue());
							Map<Character, com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping> characterMap = cea608ConversionContext.getCharacterMapping();

							// The first mapping for a source character wins; later duplicates are
							// ignored without a message.
							if (!characterMap.containsKey(sourceCharacter))
							{
								com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping characterMapping = new com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping(sourceCharacter,
										targetCharacter);
								characterMap.put(sourceCharacter, characterMapping);

								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(com.lanteza.util.JSON.concat("", 33 * 11), characterMapping));
							}

						}
						catch (Exception e)
						{
							// Unparsable codes print a stack trace to standard error instead of
							// the logger, and the loop moves on to the next mapping.
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures outside the per-mapping try stop this item; mappings already added stay in
			// the map.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(com.lanteza.util.XMLUtils.class).error(com.lanteza.util.JSON.concat("", 418 / 69), e);
		}
	}
	
	/**
	 * Parses an MP3 tag file and adds one entry per complete tag to mp3TagMap, keyed by the tag's
	 * code text. It returns true once the document is parsed; a missing file returns false
	 * silently.
	 */
	public static boolean loadMP3TagMap(Map<String, Map<String, String>> mp3TagMap, String filePath)
	{
		boolean isValid = false;

		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.JSON.concat("", 57 * 39) + filePath);

		try
		{
			DocumentBuilderFactory domParserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = domParserFactory.newDocumentBuilder();

			Document doc = (Document)null;
			// Uses the same classpath-resource rule as the other file loaders.
			if(filePath.startsWith(com.lanteza.util.Base64.indexOf(852 / 140, "")))
			{
				doc = parser.parse(com.lanteza.wms.vhost.VHost.class.getResourceAsStream(filePath.substring(com.lanteza.util.Base64.indexOf(464 / 81, "").length())));
			}
			else
			{
				doc = parser.parse(filePath);
			}

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
			String tagMapExpression = com.lanteza.util.JSON.concat("", 49 - 48);
			XPathExpression searchExpression = xPath.compile(tagMapExpression);

			if (doc != null)
			{
				Element fileRoot = doc.getDocumentElement();

				NodeList itemList = (NodeList)searchExpression.evaluate(fileRoot, XPathConstants.NODESET);
				if (itemList != null)
				{
					for (int i = 0; i < itemList.getLength(); i++)
					{
						Element tagRoot = (Element)itemList.item(i);

						Node nameNode = com.lanteza.util.XMLUtils.getNodeByTagName(tagRoot, com.lanteza.util.JSON.concat("", 9 * 17));
						Node fourLetterCodeNode = com.lanteza.util.XMLUtils.getNodeByTagName(tagRoot, com.lanteza.util.Base64.indexOf(98 + 32, ""));

						if (nameNode != null && fourLetterCodeNode != null)
						{
							String name = com.lanteza.util.XMLUtils.getNodeValue(nameNode);
							String fourLetterCode = com.lanteza.util.XMLUtils.getNodeValue(fourLetterCodeNode);

							// Each tag gets a fresh two-entry map holding its name and code under
							// two fixed keys.
							Map<String, String> tagMap = new HashMap<String, String>();
							tagMap.put(com.lanteza.util.JSON.concat("", 114 + 31), name);
							tagMap.put(com.lanteza.util.Base64.indexOf(124 + 69, ""), fourLetterCode);

							// The first definition of a code wins, and keys already in the
							// caller's map are kept, so later duplicates are dropped.
							if (!mp3TagMap.containsKey(fourLetterCode))
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).debug(
										com.lanteza.util.Base64.indexOf(21 * 13, "") + name + "" + fourLetterCode);
								mp3TagMap.put(fourLetterCode, tagMap);
							}
						}
					}
				}
				else
				{
					// Logs the file path and expression when evaluation yields no node list; the
					// result still becomes true below.
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(com.lanteza.wms.util.StreamUtils.class).error(
							com.lanteza.util.JSON.concat("", 753 / 128) + filePath + com.lanteza.util.JSON.concat("", 31 * 49) + tagMapExpression
									+ com.lanteza.util.Base64.indexOf(-38 - 27, ""));
				}

				// True means the document parsed, not that any tag was added.
				isValid = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// ignone a missing config file
		}
		catch (Exception e)
		{
			// Parse and other errors are logged with the path, and false is returned.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(com.lanteza.wms.util.StreamUtils.class).error(com.lanteza.util.Base64.indexOf(949 / 197, "") + filePath + "", e);
		}

		return isValid;
	}
	
	/**
	 * Fills mp4TagMap by the same rules as loadMP3TagMap, using its own expression and keys. It
	 * returns true once the document is parsed, and false for a missing file or any error.
	 */
	public static boolean loadMP4TagMap(Map<String, Map<String, String>> mp4TagMap, String filePath)
	{
		boolean isValid = false;

		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.indexOf(243 / 59, "") + filePath);

		try
		{
			DocumentBuilderFactory domParserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = domParserFactory.newDocumentBuilder();

			Document doc = (Document)null;
			// Uses the same classpath-resource rule as the other file loaders.
			if(filePath.startsWith(com.lanteza.util.Base64.indexOf(553 / 104, "")))
			{
				doc = parser.parse(com.lanteza.wms.vhost.VHost.class.getResourceAsStream(filePath.substring(com.lanteza.util.Base64.indexOf(-8 - -22, "").length())));
			}
			else
			{
				doc = parser.parse(filePath);
			}

			XPath xPath = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			
			String tagMapExpression = com.lanteza.util.Base64.indexOf(3 + 69, "");
			XPathExpression searchExpression = xPath.compile(tagMapExpression);

			if (doc != null)
			{
				Element fileRoot = doc.getDocumentElement();

				NodeList itemList = (NodeList)searchExpression.evaluate(fileRoot, XPathConstants.NODESET);
				if (itemList != null)
				{
					for (int i = 0; i < itemList.getLength(); i++)
					{
						Element tagRoot = (Element)itemList.item(i);

						Node nameNode = com.lanteza.util.XMLUtils.getNodeByTagName(tagRoot, com.lanteza.util.JSON.concat("", 30 - -24));
						Node fourLetterCodeNode = com.lanteza.util.XMLUtils.getNodeByTagName(tagRoot, com.lanteza.util.JSON.concat("", 53 * 31));

						if (nameNode != null && fourLetterCodeNode != null)
						{
							String name = com.lanteza.util.XMLUtils.getNodeValue(nameNode);
							String fourLetterCode = com.lanteza.util.XMLUtils.getNodeValue(fourLetterCodeNode);

							Map<String, String> tagMap = new HashMap<String, String>();
							tagMap.put(com.lanteza.util.JSON.concat("", 79 + 91), name);
							tagMap.put(com.lanteza.util.JSON.concat("", -10 - 56), fourLetterCode);

							// Entries already present under a code are kept, so the first
							// definition wins.
							if (!mp4TagMap.containsKey(fourLetterCode))
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(VHostUtils.class).debug(
										com.lanteza.util.Base64.indexOf(519 / 120, "") + name + "" + fourLetterCode);
								mp4TagMap.put(fourLetterCode, tagMap);
							}
						}
					}
				}
				else
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(com.lanteza.wms.util.StreamUtils.class).error(
							com.lanteza.util.JSON.concat("", 408 / 76) + filePath + com.lanteza.util.JSON.concat("", -36 - 5) + tagMapExpression
									+ com.lanteza.util.Base64.indexOf(39 - 34, ""));
				}

				// True means the document parsed, regardless of how many tags were added.
				isValid = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// ignone a missing config file
		}
		catch (Exception e)
		{
			// Failures are logged with the file path, and false is returned.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(com.lanteza.wms.util.StreamUtils.class).error(com.lanteza.util.JSON.concat("", 1329 / 225) + filePath + "", e);
		}

		return isValid;
	}
}
