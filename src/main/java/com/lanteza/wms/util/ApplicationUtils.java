/*
 * Loads an application's XML configuration into an IApplicationInstance and, separately, asks on
 * the console for a license key and saves it. loadConfigFile parses the file, fills the instance's
 * property containers, then calls loadModules and loadAccessControl on the root element before
 * applying single settings, media-caster validation, RTP ports, transcoder, DVR, timed-text and
 * recorder sections in that order. Both loaders are private and reached only through
 * loadConfigFile. acquireLicenseKey checks the server home and run mode, loops on standard input
 * until Server.decodeSS accepts a line, writes it to a file and ends the process with status 10,
 * 11 or 12 when it cannot continue.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	/**
	 * Reads the shared static map MediaStreamBase.sinfo and returns true only when its lookup
	 * yields a non-null object; nothing is changed.
	 */
	public static boolean isGood()
	{
		Object srvInfo = MediaStreamBase.sinfo.get("");

		if (srvInfo != null)
			return true;
		return false;
	}

	// Prompts on the console until a valid key is entered, then stores it in the key file.
	public static void acquireLicenseKey(String msg)
	{
		String keyStr = "";
		
        // Both failure branches log an error and exit with status 11, one when no server home is
        // returned and one when the returned path does not exist on disk, so the file path below
        // is only built from a real directory.
        String serverHome = Bootstrap.getServerHome(2);
        if (serverHome == null)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.concat("", 21 - 16) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.indexOf(99 + 51, ""));
            System.exit(11);
        }
        else
        {
            if (!(new File(serverHome)).exists())
            {
                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(15 + 13, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.concat("", 1047 / 239));
                System.exit(11);
            }
        }

        // The key file sits in a subdirectory of the server home; its name is the same
        // RTMPRequestAdapter.fN value that the two error messages above include.
        String licFileName = serverHome + File.separatorChar + Base64.indexOf(17 * 41, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
        File file = new File(licFileName);
		try
		{
			// In service run mode the method never prompts: it prints a message, logs an error and
			// exits with status 10.
			if(Bootstrap.isRunModeService())
			{
				System.out.println(Base64.indexOf(47 * 21, ""));
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(101 + 24, ""));
				System.exit(10);
			}
			
			// An existing file that cannot be written ends the process with status 12 before any
			// prompt. A file that does not exist yet passes this check and is created by the
			// PrintWriter below.
			if (file.exists() && !file.canWrite())
			{
				
				System.out.println(JSON.concat("", 1231 / 226));
				System.out.println(JSON.concat("", 892 / 187) + file.getPath());
				System.out.println(JSON.concat("", 27 * 57));
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(33 * 45, ""));
				System.exit(12);
			}
			
			// Each pass prints the prompt, reads one line and leaves the loop only when that line
			// is accepted; there is no retry limit.
			while (true)
			{
				InputStreamReader inputReader = new InputStreamReader(System.in);
				BufferedReader stdin = new BufferedReader(inputReader);
	
				// On the first pass msg is the caller's text; on later passes it is the previously
				// rejected input, so the user sees what was refused.
				if (msg.length() > 0)
					System.out.println(JSON.concat("", 113 + 115) + msg);
	
				System.out.println(Base64.indexOf(-53 - 40, ""));
				System.out.println(JSON.concat("", 84 + 10));
				keyStr = stdin.readLine();
	
				// Lines shorter than 35 characters are rejected without calling Server.decodeSS
				// and simply lead to another prompt.
				if (keyStr.length() >= 35)
	            {
	                if (Server.decodeSS(keyStr))
	                    break;
	            }

				msg = keyStr;
			}
		} catch (Exception e)
		{
			// An exception while prompting is logged, and the write step below still runs with
			// whatever keyStr last held; if no line was read it is still empty and no file is
			// written.
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 663 / 221),e);
		}

		try
		{
			// PrintWriter on a File creates the file or truncates an existing one, so the accepted
			// key replaces any earlier content.
			if(keyStr.length() > 0)
			{
				PrintWriter out = new PrintWriter(file);
				out.println(keyStr);
				out.close();
			}
		}
		catch (Exception e)
		{
			// A failed write prints messages naming the file, pauses ten seconds (an interrupted
			// sleep is ignored), logs an error and exits with status 12.
			System.out.println(Base64.indexOf(19 - 23, ""));
			System.out.println(JSON.concat("", 83 + 118) + file.getPath());
			System.out.println(JSON.concat("", -16 - 10));
			
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception e2)
			{
			}
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(234 / 65, ""));
			System.exit(12);
		}
	}

	/**
	 * Registers every module element selected by an XPath expression into the instance's
	 * ModuleList. Any exception aborts the remaining entries, but modules already added stay
	 * registered.
	 */
	private	static void loadModules(IApplicationInstance appInstance, Element root)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory(); 
			XPath xpath = xPathfactory.newXPath(); 
			
			String expression = JSON.concat("", 7 - 2); 
			NodeList nodeList = (NodeList) xpath.compile(expression).evaluate( root, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					// Each selected node is cast to Element; a node of another kind throws and
					// ends the loop through the outer catch.
					Element moduleNode = (Element) nodeList.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(moduleNode, JSON.concat("", 45 * 5));
					Node classNode = XMLUtils.getNodeByTagName(moduleNode, Base64.indexOf(-2 - -12, ""));
					Node descNode = XMLUtils.getNodeByTagName(moduleNode, JSON.concat("", 1152 / 211));
					Node componentNode = XMLUtils.getNodeByTagName(moduleNode, JSON.concat("", 344 / 89));
					
					ModuleList modules = appInstance.getModuleList();
					
					// Entries without both a name and a class child are skipped silently;
					// description and component are optional.
					if (nameNode != null && classNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
						String description = null;
						if (descNode != null)
							description = XMLUtils.getNodeValue(descNode);
						String compName = null;
						if (componentNode != null)
							compName = XMLUtils.getNodeValue(componentNode);
						
						// A name already in the list gets the first free numeric suffix: if "foo"
						// and "foo1" exist, the module is stored as "foo2". Because put happens
						// per entry, repeats within the same file are renamed too.
						if (modules.exists(name))
						{
							int count = 1;
							String newName = name;
							do
							{
								newName = name + "" + count + "";
								count++;
							}
							while(modules.exists(newName));
							name = newName;
						}

						Object moduleInstance = null;
						
						// Only plain modules get an instance back; for component modules
						// moduleInstance stays null and the ModuleItem is stored with a null
						// instance.
						if (compName == null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, name, className);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, compName, name, className);
						
						ModuleItem	moduleItem = new ModuleItem(name, className);
						if (description != null)
							moduleItem.setDescription(description);
						if (compName != null)
							moduleItem.setComponent(compName);
						
						moduleItem.setInstance(moduleInstance);

						modules.put(name, moduleItem);
					}
				}
			}
			else
			{
				// The error message wraps the failing expression so the log shows which query
				// produced no node list.
				WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(Base64.indexOf(787 / 181, "") + expression + Base64.indexOf(491 / 84, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(JSON.concat("", 70 - 62),e);
		}
	}
	
	/**
	 * Reads up to six access settings from the first node matched by expression. If no node
	 * matches, nothing changes, and each child tag that is absent leaves the corresponding
	 * instance setting as it was.
	 */
	private	static void loadAccessControl(IApplicationInstance appInstance, Element root, String expression)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory(); 
			XPath xpath = xPathfactory.newXPath(); 
			
			Node accessNode = (Node) xpath.compile(expression).evaluate( root, XPathConstants.NODE);
			
			if (accessNode != null)
			{
				Element accessElem = (Element)accessNode;
				String value = XMLUtils.getNodeValueByTagName(accessElem,JSON.concat("", 17 - 22));
				if (value != null)
					appInstance.setSharedObjectReadAccess(value);
	
				value = XMLUtils.getNodeValueByTagName(accessElem,Base64.indexOf(269 / 73, ""));
				if (value != null)
					appInstance.setSharedObjectWriteAccess(value);
	
				value = XMLUtils.getNodeValueByTagName(accessElem,Base64.indexOf(-96 + 114, ""));
				if (value != null)
					appInstance.setStreamReadAccess(value);
	
				value = XMLUtils.getNodeValueByTagName(accessElem,JSON.concat("", 9 * 59));
				if (value != null)
					appInstance.setStreamWriteAccess(value);
	
				value = XMLUtils.getNodeValueByTagName(accessElem,Base64.indexOf(50 - 33, ""));
				if (value != null)
					appInstance.setStreamAudioSampleAccess(value);
	
				value = XMLUtils.getNodeValueByTagName(accessElem,Base64.indexOf(371 / 56, ""));
				if (value != null)
					appInstance.setStreamVideoSampleAccess(value);
				
				// The six values are read back from the instance after being set, so the debug
				// output shows the effective access, including values that this config did not
				// change.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.concat("", 11 - -50)+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.concat("", 365 / 110)+appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.concat("", 275 / 83)+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.concat("", 22 - -44)+appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(Base64.indexOf(-48 - 17, "")+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.concat("", 17 * 5)+appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions, such as an invalid expression or a non-element match, are logged and
			// leave earlier assignments in place.
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(Base64.indexOf(1284 / 220, ""),e);
		}
	}
	
	/**
	 * Applies one configuration file to appInstance. Every step runs in the single try block, so a
	 * failure part way leaves the settings already applied in place and only logs the error with
	 * the file path.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configPathFile)
	{
		WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(JSON.concat("", 13 - 28)+configPathFile);
		try
		{
			Document doc = null;
	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These two features stop the parser from loading external general and parameter
			// entities; a parser that does not support them throws here and nothing is loaded.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = factory.newDocumentBuilder().parse(configPathFile);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory(); 
			XPath xpath = xPathfactory.newXPath(); 
	
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);
				
				// Each call fills one property container of the instance from its own section of
				// the root element.
				XMLUtils.loadConfigProperies(root, Base64.indexOf(510 / 94, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(root, Base64.indexOf(-55 - 31, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(root, Base64.indexOf(98 - 35, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(root, Base64.indexOf(518 / 160, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(root, JSON.concat("", 5 - 18), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(root, JSON.concat("", 53 + 122), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(root, Base64.indexOf(21 * 35, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(root, Base64.indexOf(47 * 19, ""), appInstance.getHTTPStreamerProperties());
				XMLUtils.loadConfigProperies(root, Base64.indexOf(21 + 37, ""), appInstance.getManagerProperties());

				// Modules are registered before access control and before the single settings that
				// follow.
				loadModules(appInstance, root);
				loadAccessControl(appInstance, root, Base64.indexOf(61 * 63, ""));
				
				// Each setting passes the instance's current value as the last argument, the same
				// slot that the filter and transport lookups below fill with null and then test
				// for null, so that value is what the setter receives when the element is absent.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 47 - -11), root,appInstance.getClientIdleFrequency()));

				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(783 / 183, ""), root,appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 15 + 1), root,appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(802 / 204, ""), root,appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(49 * 9, ""), root,appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(-66 - 24, ""), root,appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 19 * 49), root,appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 357 / 76), root,appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", -60 - -35), root,appInstance.getRsoStorageDir()));

				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", -33 - -30), root,appInstance.isAcceptConnection()));
				
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", -57 - -38), root,appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 843 / 151), root,appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 53 + 67), root,appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 30 - 23), root,appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(111 - 48, ""), root,appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", -50 - -31), root,appInstance.getMaximumSetBufferTime()));
				
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(554 / 159, ""), root,appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 61 * 61), root,appInstance.getRepeaterQueryString()));
				
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 533 / 83), root,appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(555 / 112, ""), root,appInstance.getRTPIdleFrequency()));

				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(636 / 99, ""), root,appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 7 * 37), root,appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(1 - -22, ""), root,appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 3 * 3), root,appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(264 / 88, ""), root,appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(54 + 50, ""), root,appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(59 - -23, ""), root,appInstance.getRTSPOriginAddressType()));
				
				// Filters are appended to the instance's existing list rather than replacing it.
				// The value is split, each piece trimmed, and blank pieces dropped: three pieces
				// where one is blank add two filters.
				String mediaCacheSourceFilters = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(1028 / 163, ""), root,null);
				if (mediaCacheSourceFilters != null)
				{
					List<MediaCacheSourceFilter> filters = appInstance.getMediaCacheFilters();
					
					mediaCacheSourceFilters = (mediaCacheSourceFilters.replace("",""));
					String tags[] = mediaCacheSourceFilters.split(Base64.indexOf(12 + 64, ""));
					for(int i=0;i<tags.length;i++)
					{
						String filterName = tags[i].trim();
						if (filterName.length()>0)
							filters.add(new MediaCacheSourceFilter(filterName));
					}
				}

				// The value is lower-cased and matched by prefix, checked in the order shown: the
				// first branch sets mode 2, the next two prefixes set 1, the last two set 3.
				String mediaCasterRTPRTSPTransportMode = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 41 * 43), root, null);
				if (mediaCasterRTPRTSPTransportMode != null)
				{
					mediaCasterRTPRTSPTransportMode = mediaCasterRTPRTSPTransportMode.toLowerCase();
					if(mediaCasterRTPRTSPTransportMode.startsWith(JSON.concat("", 493 / 72)))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					}
					else if(mediaCasterRTPRTSPTransportMode.startsWith(JSON.concat("", 31 * 5)) || mediaCasterRTPRTSPTransportMode.startsWith(JSON.concat("", 31 * 11)))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					}
					else if(mediaCasterRTPRTSPTransportMode.startsWith(JSON.concat("", 77 + 105)) || mediaCasterRTPRTSPTransportMode.startsWith(Base64.indexOf(33 * 15, "")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					}
					else
					{
						// An unrecognised value only logs a warning naming the file and the value;
						// the transport mode keeps its earlier setting.
						WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).warn(Base64.indexOf(-46 - -47, "") + configPathFile + JSON.concat("", 2 + 123) + mediaCasterRTPRTSPTransportMode);
					}
				}
				
				// The validator is created only when this flag reads true; it defaults to false,
				// so without it no validator is set on the instance.
				boolean mediaCasterEnableValidation = XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(24 - 63, ""), root, false);
				if (mediaCasterEnableValidation)
				{
					MediaCasterStreamValidator mediaValidator = new MediaCasterStreamValidator(appInstance);
					
					// Each validator setting falls back to the validator's own current value, the
					// same pattern used for the instance settings.
					mediaValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 74 - 61), root, mediaValidator.isResetNameGroups()));
					mediaValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(7 + 81, ""), root, mediaValidator.getStreamStartTimeout()));
					mediaValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 1132 / 205), root, mediaValidator.getStreamTimeout()));

					mediaValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 65 - 41), root, mediaValidator.getVideoStartTimeout()));
					mediaValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(59 * 29, ""), root, mediaValidator.getVideoTimeout()));

					mediaValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 51 + 120), root, mediaValidator.getAudioStartTimeout()));
					mediaValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 125 + 41), root, mediaValidator.getAudioTimeout()));
					
					mediaValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 57 * 53), root, mediaValidator.isVideoTCToleranceEnable()));
					mediaValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(39 * 13, ""), root, mediaValidator.getVideoTCPosTolerance()));
					mediaValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 1474 / 215), root, mediaValidator.getVideoTCNegTolerance()));
					
					mediaValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(272 / 63, ""), root, mediaValidator.isAudioTCToleranceEnable()));
					mediaValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 56 - -4), root, mediaValidator.getAudioTCPosTolerance()));
					mediaValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 31 * 39), root, mediaValidator.getAudioTCNegTolerance()));

					mediaValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", -34 - 38), root, mediaValidator.isDataTCToleranceEnable()));
					mediaValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 63 + 4), root, mediaValidator.getDataTCPosTolerance()));
					mediaValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(56 - -61, ""), root, mediaValidator.getDataTCNegTolerance()));
					
					mediaValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(-39 - -21, ""), root, mediaValidator.isAVSyncToleranceEnable()));
					mediaValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 483 / 98), root, mediaValidator.getAVSyncTolerance()));
					
					mediaValidator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 75 + 119), root, mediaValidator.isDebugLog()));
					// The validator is attached to the instance before init() runs, and init()
					// runs only after every setting above has been applied.
					appInstance.setMediaCasterValidator(mediaValidator);
					
					mediaValidator.init();
				}
				
				// A shared RTP method sets both publish and play methods. The specific publish and
				// play lookups further down run later, so each overrides its half: shared "a" plus
				// publish "b" ends as publish "b", play "a".
				String rtpAuthMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 607 / 146), root);
				if(rtpAuthMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthMethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthMethod);
				}
				
				String dgpPortPath = Base64.indexOf(5 * 5, "");
				// The element's presence is tested separately from its value: when it is missing,
				// every incoming datagram port is allowed.
				Node dgpNode = (Node) xpath.compile( dgpPortPath).evaluate( root, XPathConstants.NODE);
				
				if (dgpNode == null)
					appInstance.addRTPIncomingDatagramPortAll();
				else
				{
					// When the element exists but getXMLPropertyStr returns null, no port is added
					// at all, unlike the missing-element case.
					String dgpPorts = XMLUtils.getXMLPropertyStr(xpath, dgpPortPath, root, null);
					if (dgpPorts != null)
					{
						dgpPorts = (dgpPorts.replace("",""));
						String tags[] = dgpPorts.split(Base64.indexOf(35 * 59, ""));
						for(int i=0;i<tags.length;i++)
						{
							String dgpPortRange = tags[i].trim();
							if (dgpPortRange.length()>0)
							{
								if (dgpPortRange.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();									
								}
								else
								{
									int dashPos = dgpPortRange.indexOf("");
									// For a range entry, start and end are trimmed and parsed
									// separately; a part that fails to parse keeps the value -1.
									if (dashPos >= 0)
									{
										String strStartPort = dgpPortRange.substring(0,dashPos).trim();
										String strEndPort = dgpPortRange.substring(dashPos+1).trim();
										
										int startPort = -1;
										int endPort = -1;
										try
										{
											startPort = Integer.parseInt(strStartPort);
										}
										catch(Exception e)
										{
										}
	
										try
										{
											endPort = Integer.parseInt(strEndPort);
										}
										catch(Exception e)
										{
										}
										
										// Both ends must parse to non-negative numbers; otherwise
										// the entry is dropped without a log. Start 6970 with a
										// non-numeric end leaves endPort -1 and adds nothing.
										if (startPort >= 0 && endPort >= 0)
										{
											appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
										}	
									}
									else
									{
										// When dashPos is negative the whole entry is parsed as
										// one port p and added as the range p to p; a parse
										// failure leaves -1 and the entry is skipped.
										int port = -1;
										try
										{
											port = Integer.parseInt(dgpPortRange);
										}
										catch(Exception e)
										{
										}	
										if (port >= 0 )
										{
											appInstance.addRTPIncomingDatagramPortRange(port, port);
										}
									}
								}
							}
						}
					}
				}
				
				// Runs after the shared method above, so a publish-specific value wins for
				// publishing.
				String rtpPublishAuthMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(19 - -9, ""), root);
				if(rtpPublishAuthMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuthMethod);
				}
				
				String rtpPlayAuthMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 19 + 66), root);
				if(rtpPlayAuthMethod != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthMethod);
				}
				
				String rtpAVSyncMehod = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-8 - -17, ""), root);
				if(rtpAVSyncMehod != null)
				{
					// The configured name is turned into a numeric id by RTPStream.avSyncNameToId
					// before it is stored.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMehod));
				}

				// The raw value is always logged at debug level, but a blank or whitespace-only
				// value is otherwise ignored.
				String allowDomains = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-32 + 53, ""), root,null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).debug(Base64.indexOf(28 - 30, "") + allowDomains);
					if(allowDomains.trim().length() > 0)
					{
						boolean processAllowDomains = true;
						// With the system property unset the domains are parsed. When it is set,
						// only one of two accepted values, compared after trim and lower-casing,
						// allows parsing; any other value logs a warning with the file path
						// instead.
						String checkDomainCompatibility = System.getProperty(Base64.indexOf(119 - 77, ""));
						if(checkDomainCompatibility != null)
						{
							processAllowDomains = checkDomainCompatibility.trim().toLowerCase().equals(JSON.concat("", 1564 / 249)) || checkDomainCompatibility.trim().toLowerCase().equals(Base64.indexOf(768 / 226, ""));
						}
						
						if (processAllowDomains)
							appInstance.parseAllowDomains(allowDomains);
						else
							WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).warn(Base64.indexOf(17 * 7, "") + configPathFile + JSON.concat("", 125 + 4) + allowDomains);
					}
				}
				
				// Transcoder
				LiveStreamTranscoderApplicationContext liveCfg = appInstance.getTranscoderApplicationContext();
				// Transcoder template name, profile and template directories keep the context's
				// current values when absent, and transcoder properties are loaded from their own
				// section.
				liveCfg.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(217 / 49, ""), root, liveCfg.getTemplateName()));
				liveCfg.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(6 + 26, ""), root, liveCfg.getProfileDir()));
				liveCfg.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(33 * 23, ""), root, liveCfg.getTemplateDir()));
				XMLUtils.loadConfigProperies(root, Base64.indexOf(31 * 11, ""), appInstance.getTranscoderProperties());
				
				// Finding this element only logs an error that names the config file twice;
				// loading continues with the sections below.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.concat("", 720 / 224), root))
				{
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(JSON.concat("", -27 - 56)+configPathFile+ JSON.concat("", -26 - 24)+configPathFile+ "");
				}

				// DVR
				
				DvrApplicationContext dvrConfig = appInstance.getDvrApplicationContext();
				// The recorder list is stored on the instance itself, while store name, storage
				// dir, archive strategy, window duration and chunk origin go to the DVR context.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(31 * 25, ""), root, appInstance.getDvrRecorderList()));
				dvrConfig.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(33 - 28, ""), root,  dvrConfig.getStoreName()));
				dvrConfig.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(1012 / 198, ""), root,  dvrConfig.getStorageDir()));
				dvrConfig.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(7 - 21, ""), root,  dvrConfig.getArchiveStrategy()));
				dvrConfig.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(34 - 17, ""), root,  dvrConfig.getWindowDuration()));
				dvrConfig.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 5 - -44), root,  dvrConfig.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(root, Base64.indexOf(33 - -37, ""), appInstance.getDvrProperties());
				
				// Timed Text
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 23 * 55), root, appInstance.getVODTimedTextProviderList()));
				XMLUtils.loadConfigProperies(root, Base64.indexOf(552 / 131, ""), appInstance.getTimedTextProperties());

				// Stream Recorder
				XMLUtils.loadConfigProperies(root, Base64.indexOf(-60 - 32, ""), appInstance.getStreamRecorderProperties());
			}
		}
		catch (Exception e)
		{
			// Parse errors and failures in any section end up here; the log entry names the config
			// file, and nothing applied earlier is rolled back.
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.ApplicationUtils.class).error(Base64.indexOf(505 / 87, "")+configPathFile+JSON.concat("", 3 - 16), e);
		}
	}
}
