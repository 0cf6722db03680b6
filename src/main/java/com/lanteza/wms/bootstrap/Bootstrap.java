/*
 * Starts, stops and supports a media server process, choosing the action from the first
 * command-line word. main first turns the app-home and config-home settings into system
 * properties. The start paths then read Server.xml and VHosts.xml into a map, build a
 * URLClassLoader over the server's jars and each virtual host's application folders, and call a
 * static entry method by reflection inside that loader. Stopping sends a signed HTTP-style request
 * over a plain socket to the command port named in Server.xml. The static loader field ties the
 * start paths to findClass and loadJar, so those two do nothing useful until startServer,
 * startLicenseUpdateServer or runJUnit has set it.
 */
package com.lanteza.wms.bootstrap;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Bootstrap
{
	/**
	 * Selectors for getServerHome: APPHOME picks the app-home property, and any other value,
	 * CONFIGHOME included, picks the config-home property.
	 */
	public static final int APPHOME = 1;
	public static final int CONFIGHOME = 2;

	/**
	 * getNativeLibPath adds the OS name and data model after this folder, so an app home of
	 * /opt/srv on 64-bit Linux gives /opt/srv/lib-native/linux64.
	 */
	public static final String NATIVELIBFOLDER = "lib-native";
	
	/**
	 * One pending substitution made by expandEnvironmentVariables(String, Map): the start and end
	 * offsets of a ${...} match in the original input, and the text that replaces it.
	 */
	public static class ReplaceItem
	{
		public int start = 0;
		public int end = 0;
		public String newValue = null;
		public ReplaceItem(int start, int end, String newValue)
		{
			this.start = start;
			this.end = end;
			this.newValue = newValue;
		}
	}

	/**
	 * Shared loader set by startServer, startLicenseUpdateServer and runJUnit. While it is null,
	 * findClass prints an error and returns null, and loadJar returns false because null fails its
	 * instanceof test.
	 */
	public static ClassLoader loader = null;
	
    /**
     * Ends each header line of the hand-built stop request; sendServerCommand appends one more
     * bare CRLF to close the header block.
     */
    private static final String CRLF = "\r\n";
    private static final String HTTP_PROTOCOL = "HTTP/1.1";

	/**
	 * resolveServerHome must run before any dispatch so that every later getServerHome call reads
	 * normalized values that are never null. With no arguments, or an unknown first word, main
	 * does nothing. runTest and runTestCL read args[1], so they need a second argument.
	 */
	public static void main(String[] args)
	{
		resolveServerHome();
		
		if (args.length > 0)
		{
			if (args[0].equals("start"))
				startServer();
			else if (args[0].equals("stop"))
				stopServer();
			else if (args[0].equals("runTest"))
				runTest(args[1]);
			else if (args[0].equals("runTestCL"))
				runTestCL(args);
			else if (args[0].equals("runJUnit"))
				runJUnit(args);
			else if (args[0].equals("startDebugger"))
				startDebugger();
			else if (args[0].equals("stopDebugger"))
				stopDebugger();
			else if (args[0].equals("outputTuningCommandLine"))
				BootstrapTuningHandler.outputTuningCommandLine();
			else if (args[0].equals("tailLogFile"))
				tailLogFile();
			else if (args[0].equals("startLicenseUpdateServer"))
				startLicenseUpdateServer();
		}
	}
	
	public static void tailLogFile()
	{
		// The logger reads conf/log4j.properties under the app home, not the config home, so this
		// path can differ from the one getServerLog4jPropertiesURL picks.
		BootstrapConsoleLogger blogger = new BootstrapConsoleLogger();
		String log4jFolder = getServerHome(APPHOME);
		String log4jPath = log4jFolder + "/conf/log4j.properties";
		blogger.setPropertiesPath(log4jPath);
		blogger.init();
		// Polls the logger every 750 ms with no end condition. The loop stops only when run
		// throws, and then only after printing the error. An interrupted sleep is ignored and the
		// next poll follows at once.
		while(true)
		{
			try
			{
				blogger.run();
			}
			catch (Exception e)
			{
				System.out.println("*** ERROR: Bootstrap.tailLogFile[" + log4jPath + "]: " + e.toString());
				break;
			}
			
			try
			{
				// sleep is static, so this pauses the current thread whatever instance it is
				// called through.
				Thread.currentThread().sleep(750);
			}
			catch (Exception e)
			{
				
			}
		}
	}

	/**
	 * Pauses the calling thread for five seconds. Most load and start error paths call it after
	 * printing a stack trace, and an interrupt just ends the pause early.
	 */
	private static void doWait()	
	{
		try
		{
			Thread.sleep(5000);
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static boolean isRunModeService()
	{
		// True only when the property is exactly "service", compared case-sensitively; an unset
		// property gives false.
		boolean rc = false;
		
		String wmsMode = System.getProperty("com.lanteza.wms.runmode");
		if (wmsMode != null && wmsMode.equals("service"))
			rc = true;
		
		return rc;
	}
	
	/**
	 * True on a capture appliance install, which sets com.lanteza.wms.runmode.clearcaster=true;
	 * the transcoder then starts its capture-device manager.
	 */
	public static boolean isClearCaster()
	{
		return Boolean.getBoolean("com.lanteza.wms.runmode.clearcaster");
	}
	
	/**
	 * Compares getNativeOS, which the native-base system property can override, so this reports
	 * the configured native platform rather than probing the OS every time. isNativeLinux and
	 * isNativeOSX work the same way.
	 */
	public static boolean isNativeWindows()
	{
		boolean rc = false;
		String nativeOS = getNativeOS();
		if (nativeOS != null && "win".equals(nativeOS))
		{
			rc = true;
		}
		return rc;
	}

	public static boolean isNativeLinux()
	{
		boolean rc = false;
		String nativeOS = getNativeOS();
		if (nativeOS != null && "linux".equals(nativeOS))
		{
			rc = true;
		}
		return rc;
	}
	
	public static boolean isNativeOSX()
	{
		boolean rc = false;
		String nativeOS = getNativeOS();
		if (nativeOS != null && "osx".equals(nativeOS))
		{
			rc = true;
		}
		return rc;
	}
	
	/**
	 * Replaces each ${name} in input with the system property of that name. The matcher reports
	 * offsets in input, while output grows or shrinks with each replacement. shift therefore holds
	 * the total change in length so far, and each later offset is moved by it.
	 */
	private static String expandEnvironmentVariables(String input)
	{
		String output = input;
	    Pattern pattern = Pattern.compile("\\$\\{[^}]*\\}");
	    Matcher matcher = pattern.matcher(input);
	    int shift = 0;

	    while (matcher.find()) 
	    {
	    	// Cuts off the leading "${" and the trailing "}", so "${home}" gives the property name
	    	// "home".
	    	String propertyName = matcher.group().substring(2, matcher.group().length() - 1);
	    	String value = String.valueOf(System.getProperty(propertyName));
	    	output = output.substring(0, matcher.start() + shift) + value + output.substring(matcher.end() + shift);
	    	// Example: for "${a}/${b}" with a set to "/opt/srv", the first match spans 0 to 4,
	    	// output becomes "/opt/srv/${b}", and shift becomes 8 - 4 = 4. The second match at
	    	// input offsets 5 to 9 is then cut at 9 to 13 in output.
	    	shift += value.length() - matcher.group().length();
	    }

	    return output;
	}
	
    /**
     * Adds the folder's own URL first, so loose classes and resources inside it resolve. It then
     * adds each direct child whose name ends in .jar, .nar, .xml, .properties or .class, ignoring
     * case. Subfolders are not searched. A missing folder adds nothing. Errors are printed and
     * followed by a five-second pause, but the URLs already added stay in the list.
     */
    private static void classLoaderLoadFolder(String jarFolderName, List jarfiles)
    {
    	try
    	{
    		File jarFolder = new File(jarFolderName);
    		if (jarFolder.exists())
    		{
        		try
        		{
    				// File.toURL gives an existing directory a URL ending in "/", which
    				// URLClassLoader treats as a directory of classes rather than as a jar.
    				jarfiles.add(jarFolder.toURL());
        		}
        		catch (Exception e)
        		{
        			System.out.println("Error loading folder [" + jarFolder + "]: " + e);
        			e.printStackTrace();
        			doWait();
        		}
        		
    			// listFiles promises no order, so the order of jars in the search path, and so
    			// which copy of a duplicate class is found first, depends on the file system.
    			File[] contents = jarFolder.listFiles();
    			for (int i = 0; i < contents.length; i++)
    			{
    				File jarFile = contents[i];
    				String jarFileName = jarFile.toString();
    				if (jarFile.isDirectory()
    						|| (!jarFileName.toLowerCase().endsWith(".jar") 
    							&& !jarFileName.toLowerCase().endsWith(".nar") 
    							&& !jarFileName.toLowerCase().endsWith(".xml") 
    							&& !jarFileName.toLowerCase().endsWith(".properties") 
    							&& !jarFileName.toLowerCase().endsWith(".class")))
    					continue;
    				try
    				{
						jarfiles.add(jarFile.toURL());
    				}
    				catch (Exception e)
    				{
    					System.out.println("Error loading jar file [" + jarFile + "]: " + e);
    					e.printStackTrace();
    					doWait();
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
			System.out.println("Error loading folder [" + jarFolderName + "]: " + e);
        	e.printStackTrace();
        	doWait();
    	}
    }
    
    /**
     * Reads a list of folders, one per line, skipping blank lines and lines starting with #. Each
     * folder is loaded through classLoaderLoadFolder, so folders listed here come ahead of the lib
     * folder itself in the search order. A missing file adds nothing.
     */
    private static void classLoaderLoadInc(String incName, String libFolderBase, List jarfiles)
    {
    	try
    	{
        	File incFile = new File(incName);
        	if (incFile.exists())
        	{
            	BufferedReader incFileBR = null;
        		try
        		{
        	    	incFileBR = new BufferedReader(new FileReader(incFile));
    	        	String jarFolderName;
    	        	while((jarFolderName = incFileBR.readLine()) != null)
    	        	{
    	        		jarFolderName = jarFolderName.trim();
    	        		if (jarFolderName.startsWith("#") || jarFolderName.length() == 0)
    	        			continue;
    	        		
    	                // Only a leading "/" marks a line as absolute; any other line, a drive
    	                // path such as "C:/x" included, is joined to the lib folder.
    	                if (!jarFolderName.startsWith("/"))
    	                	jarFolderName = libFolderBase + "/" + jarFolderName;
    	                
    	                System.out.println("Class loader loading folder: " + jarFolderName);
    	                classLoaderLoadFolder(jarFolderName, jarfiles);
    	        	}
        		}
        		catch (Exception e)
        		{
        			System.out.println("Error loading classloader.inc [" + incName + "][read]: " + e);
        		}
        		
        		// Closing is done in its own try after the read block, so the reader is still
        		// closed when reading failed partway.
        		try
        		{
        			if (incFileBR != null)
        				incFileBR.close();
        			incFileBR = null;
        		}
        		catch (Exception e)
        		{
        			System.out.println("Error loading classloader.inc [" + incName + "][close]: " + e);
        		}
        	}
    	}
    	catch (Exception e)
    	{
			System.out.println("Error loading classloader.inc [" + incName + "]: " + e);
        	e.printStackTrace();
        	doWait();
    	}
    }

    /**
     * Builds the class path in this order. If the app home has a lib folder, it takes the
     * classloader.inc entries, then lib, then lib-license. Otherwise it takes jar URLs listed by
     * the config server. After that come the files in each virtual host's applications/<app>
     * folders. The new loader's parent is the current context loader, and it becomes the new
     * context loader. Any exception escaping the steps below is printed, followed by a pause, and
     * the method returns null.
     */
    private static ClassLoader createClassLoader(Map serverInfo)
	{
		BootstrapURLClassLoader urlLoader = null;
		
		List jarfiles = new ArrayList();
		try
		{
			String server_home = getServerHome(APPHOME);
			String lib_folder = (server_home != null ? server_home : "") + File.separatorChar + "lib" + File.separatorChar;		
			String lib_license_folder = (server_home != null ? server_home : "") + File.separatorChar + "lib-license" + File.separatorChar;		
			// lib_folder already ends in a separator, so this path holds a doubled separator,
			// which java.io.File collapses when it builds the path.
			String classloaderIncFile = lib_folder + "/" + "classloader.inc";

			File libFolderFile = new File(lib_folder);
			if (libFolderFile.exists())
			{
				classLoaderLoadInc(classloaderIncFile, lib_folder, jarfiles);
				classLoaderLoadFolder(lib_folder, jarfiles);
				classLoaderLoadFolder(lib_license_folder, jarfiles);
			}
			else
			{
				String baseXMLUrl = getConfigURL();
			
				String openChar = "&";
				if (baseXMLUrl.indexOf("?") < 0)
					openChar = "?";
				
				// The server generated list of JARs is obtained from the config server
				String libURL = baseXMLUrl;
				libURL += openChar + "context=server";
				libURL += "&filename=" + encodeValue("conf/LibFolder.xml");

				// Load the server generated list of JARs
				try
				{
					DocumentBuilderFactory dbf = newDocumentBuilderFactory();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(libURL);
	
					XPathFactory xPathFactory = newXPathFactory();
					XPath xPath = xPathFactory.newXPath();
	
					if (doc != null)
					{
						Element docEle = doc.getDocumentElement();
						// Each Lib element's text must be a full URL string. A malformed one makes
						// new URL throw, which ends the loop, so the later entries in the document
						// are dropped.
						XPathExpression xPathExpression = xPath.compile("/Root/LibFolder/Lib");
						NodeList libNodes = (NodeList) xPathExpression.evaluate(docEle, XPathConstants.NODESET);
						if (libNodes != null)
						{
							for (int i = 0; i < libNodes.getLength(); i++)
							{
								Node n = libNodes.item(i);
								String jarFileName = getNodeValue(n);										
								URL url = new URL(jarFileName);
								jarfiles.add(url);
							}
						}							
					}
				}
				catch (Exception e)
				{
					System.out.println("Error parsing LibFolder.xml: " + e.toString());
					e.printStackTrace();
					doWait();
				}
			}
			
			// Keyed by virtual host name, as built by getServerInfo. Each value is a map whose
			// ConfigDir may hold ${...} references to system properties.
			Map vhostInfoMap = (Map)serverInfo.get("VHosts");
			if (vhostInfoMap != null)
			{
				for (Object hostNameObj : vhostInfoMap.keySet())
				{
					Map vhostInfoMapEntry = (Map)vhostInfoMap.get(hostNameObj);
					String configDir = (String)vhostInfoMapEntry.get("ConfigDir");
					
					configDir = expandEnvironmentVariables(configDir);

					// Only the direct subfolders of applications are scanned, one level deep, with
					// the same extension filter as the lib folders. Files placed straight in
					// applications are ignored, and unlike the lib folders the application folders
					// themselves are not added as URLs.
					String applicationFolderName = configDir + File.separatorChar + "applications";

					File appFolder = new File(applicationFolderName);
					if (appFolder.exists() && appFolder.isDirectory())
					{
						File appFolders[] = appFolder.listFiles();
						for (int i = 0; i < appFolders.length; i++)
						{
							File iAppFolder = appFolders[i];
							if (iAppFolder.isDirectory())
							{
								File iFiles[] = iAppFolder.listFiles();
								for (int j = 0; j < iFiles.length; j++)
								{
									File jarFile = iFiles[j];
									String jarFileName = jarFile.toString();
									if (jarFile.isDirectory()
											|| (!jarFileName.toLowerCase().endsWith(".jar") && !jarFileName.toLowerCase().endsWith(
													".nar") 
													&& !jarFileName.toLowerCase().endsWith(".xml") 
													&& !jarFileName.toLowerCase().endsWith(".properties") 
													&& !jarFileName.toLowerCase().endsWith(".class")))
										continue;
									// This call has no try of its own, so a failure here goes to
									// the outer catch and no loader is returned at all.
									jarfiles.add(jarFile.toURL());
								}
							}
						}
					}
					else
						System.out.println("Error: applications folder missing: " + appFolder);
				}				
			}

			URL myJarFiles[] = (URL[]) jarfiles.toArray(new URL[jarfiles.size()]);

			// URLClassLoader asks its parent first, so classes on the launch class path, this
			// class included, come from the parent. Making the new loader the context loader lets
			// code that looks classes up through the context loader see the server jars.
			ClassLoader parentLoader = Thread.currentThread().getContextClassLoader();
			urlLoader = new BootstrapURLClassLoader(myJarFiles, parentLoader);
			Thread.currentThread().setContextClassLoader(urlLoader);
		}
		catch (Exception e)
		{
			System.out.println("Error creating class loader: " + e);
			e.printStackTrace();
			doWait();
		}
		
		return urlLoader;
	}

    /**
     * Overrides the protected URLClassLoader.addURL with a public one, so loadJar can add jars to
     * the running loader.
     */
    public static class BootstrapURLClassLoader extends URLClassLoader
    {
		public BootstrapURLClassLoader(URL[] urls, ClassLoader parent)
		{
			super(urls, parent);
		}

		@Override
		public void addURL(URL url)
		{
			super.addURL(url);
		}
    }

    /**
     * Adds jarFile to the shared loader when the file exists and the loader is a
     * BootstrapURLClassLoader. It returns true when the jar was already present, comparing URL
     * strings, or when it is added now. It returns false when the file is missing, no such loader
     * exists, toURL fails, or addURL throws. Added URLs go to the end of the search path, so a
     * class found earlier under the same name still wins.
     */
    public static boolean loadJar(File jarFile)
    {
    	boolean rc = false;
    	
    	if (jarFile.exists() && loader instanceof BootstrapURLClassLoader)
    	{
    		BootstrapURLClassLoader bootstrapLoader = (BootstrapURLClassLoader)loader;
    		
    		URL url = null;
    		try
			{
				url = jarFile.toURL();
			}
			catch (Exception e)
			{
			}

    		if (url != null)
    		{
    			URL urls[] = bootstrapLoader.getURLs();
				boolean isLoaded = false;
    			if (urls != null)
    			{
        	    	for(int i = 0; i < urls.length; i++)
        	    	{
        	    		if (urls[i].toString().equals(url.toString()))
        	    		{
        	    			isLoaded = true;
        	    			break;
        	    		}
        	      	}
    			}
    			
    			if (isLoaded == false)
    			{
    				try
    				{
    					bootstrapLoader.addURL(url);
    				}
    				catch (Exception e)
    				{
    					return rc;
    				}
    			}

    			rc = true;
    		}
    	}
    	
		return rc;
    }
    
    /**
     * Resolves through the shared loader with loadClass, so the parent is still asked first. It
     * returns null, after printing, when the loader is unset or the class cannot be loaded.
     */
    public static Class findClass(String className)
    {
    	Class rc = null;
    	try
    	{
    		if (loader != null)
    			rc = loader.loadClass(className);
        	else
        		System.out.println("Bootstrap.findClass (" + className + "): Class loader is null");
    	}
    	catch (Exception e)
    	{
    		System.out.println("Bootstrap.findClass (" + className + "): " + e);
    		e.printStackTrace();
    	}
    	return rc;
    }
    
	/* start the server */
	private static void startServer()
	{
		try
		{
			Map serverInfo = getServerInfo();
			if (serverInfo != null)
			{
				// The loader is stored in the shared field before Server.start runs, so code
				// reached from start can already use findClass and loadJar.
				loader = createClassLoader(serverInfo);
				Class m = loader.loadClass("com.lanteza.wms.server.Server");
				Method init = m.getMethod("start");
				// A null target works only because start is static and takes no arguments. An
				// exception thrown inside start arrives wrapped in InvocationTargetException and
				// is caught below.
				init.invoke(null, (Object[]) null);
			}
		}
		catch (Exception e)
		{
			System.out.println("Error starting: " + e);
        	e.printStackTrace();
        	doWait();
		}
	}
	
	private static void startLicenseUpdateServer()
	{
		try
		{
			Map serverInfo = getServerInfo();
			if (serverInfo != null)
			{
				// Follows the same steps as startServer, but enters through the license update
				// server's static start method.
				loader = createClassLoader(serverInfo);
				Class m = loader.loadClass("com.lanteza.wms.standalone.rest.LicenseUpdateServer");
				Method init = m.getMethod("start");
				init.invoke(null, (Object[]) null);
			}
		}
		catch (Exception e)
		{
			System.out.println("Error starting LicenseUpdateServer: " + e);
        	e.printStackTrace();
        	doWait();
		}
	}
	
	/* start the debugger */
	private static void startDebugger()
	{
		try
		{
			Map serverInfo = getServerInfo();
			if (serverInfo != null)
			{
				// Kept in a local variable only, so the shared loader field is left as it was and
				// findClass and loadJar still do not see this loader.
				ClassLoader debugger_loader = createClassLoader(serverInfo);
	
				Class m = debugger_loader.loadClass("com.lanteza.wms.debugger.DebugServer");
				Method init = m.getMethod("startServer");
				init.invoke(null, (Object[]) null);
			}
		}
		catch (Exception e)
		{
			System.out.println("Error starting: " + e);
        	e.printStackTrace();
        	doWait();
		}

	}

	private static void stopDebugger()
	{

	}
	
	/* get server GUID */
	private static String getServerGUID()
	{
		String guid = null;
		BufferedReader serverGUIDBR = null;
		if (guid == null)
		{
			// Reads conf/Server.guid under the config home. The result is the last line that is
			// not blank and does not start with #, trimmed. It is null when the file is missing or
			// holds only such lines.
			String server_home = getServerHome(CONFIGHOME);
			String server_guid_file = server_home + File.separatorChar + "conf" + File.separatorChar + "Server.guid";
        	try
        	{
    			File guidFile = new File(server_guid_file);
    			if (guidFile.exists())
    			{
						serverGUIDBR = new BufferedReader(new FileReader(guidFile));
						String line;
						while ((line = serverGUIDBR.readLine()) != null)
						{
							line = line.trim();
							if (line.startsWith("#") || line.length() == 0)
								continue;
							guid = line;
						}
					}
        	}
        	catch (Exception e)
        	{
    			System.out.println("Server.getServerGUID: File error[" + server_guid_file + "]: " + e.toString());
        	}
		}
		
		try
		{
			if (serverGUIDBR != null)
				serverGUIDBR.close();
			serverGUIDBR = null;
		}
		catch (Exception e)
		{
			System.out.println("Server.getServerGUID: Close error: " + e.toString());
		}

		return guid;
	}
	
	/* get admin GUID */
	private static String getAdminGUID()
	{
		String guid = null;
		BufferedReader adminGUIDBR = null;
		if (guid == null)
		{
			// Reads conf/Admin.guid under the config home and keeps the last line that is not
			// blank and not a # comment, trimmed. A missing file gives null, and sendServerCommand
			// then sends nothing.
			String server_home = getServerHome(CONFIGHOME);
			String admin_guid_file = server_home + File.separatorChar + "conf" + File.separatorChar + "Admin.guid";
        	try
        	{
    			File guidFile = new File(admin_guid_file);
    			if (guidFile.exists())
    			{
						adminGUIDBR = new BufferedReader(new FileReader(guidFile));
						String line;
						while ((line = adminGUIDBR.readLine()) != null)
						{
							line = line.trim();
							if (line.startsWith("#") || line.length() == 0)
								continue;
							guid = line;
						}
					}
        	}
        	catch (Exception e)
        	{
    			System.out.println("Server.getAdminGUID: File error[" + admin_guid_file + "]: " + e.toString());
        	}
		}
		
		try
		{
			if (adminGUIDBR != null)
				adminGUIDBR.close();
			adminGUIDBR = null;
		}
		catch (Exception e)
		{
			System.out.println("Server.getAdminGUID: Close error: " + e.toString());
		}

		return guid;
	}
	
  	/**
  	 * Hashes "adminGUID:signature" as UTF-8 with MD5. All 16 digest bytes become the key, which is
  	 * the size AES needs for a 128-bit key. It returns null when hashing throws.
  	 */
  	private static byte[] getServerCommandEncryptionKey(String adminGUID, String signature)
  	{
  		byte key[] = null;
  		try
  		{
      		String tmp = adminGUID + ":" + signature;

    		byte digest[] = null;
    		digest = MessageDigest.getInstance("MD5").digest(tmp.getBytes("UTF-8"));
			if (digest != null)
			{
				key = new byte[16];
				System.arraycopy(digest, 0, key, 0, key.length);
			}
  		}
  		catch (Exception e)
  		{
  			
  		}
  		return key;
  	}
	
	/**
	 * Returns the MD5 of data's UTF-8 bytes as 32 lowercase hex characters, or null when hashing
	 * fails.
	 */
	private static String signServerCommand(String data)
	{
		String sig = null;
		byte digest[] = null;
		try
		{
			digest = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
		}
	
		if (digest != null)
	    	sig = encodeHexString(digest);
	
		return sig;
	}
	
	private static final String[] hexadecimal = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
	/**
	 * Writes each byte as two lowercase hex characters, high nibble first. Masking with 0xF0
	 * before the shift drops sign extension: byte -1 (0xFF) gives 0xF0 >> 4 = 15 and 0xF = 15, so
	 * "ff".
	 */
	public static String encodeHexString(byte[] raw)
	{
		String result = "";

		for (int i = 0; i < raw.length; i++)
		{
			int digit2 = raw[i] & 0xF;
			int digit1 = (raw[i] & 0xF0) >> 4;
			result += hexadecimal[digit1] + hexadecimal[digit2];
		}

		return result;
	}

	public static final String DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss";
	/**
	 * Formats the current time in GMT with US day and month names, then appends "GMT" with no
	 * space before it. sendServerCommand calls this once and uses the same string in both the Date
	 * header and the signed text.
	 */
	public static String httpDate()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(new Date()) + "GMT";
	}
	
  	/**
  	 * Uses the provider's default transformation for "AES". It returns null on any failure, and
  	 * the caller then writes no body.
  	 */
  	private static byte[] encryptMessageServerCommand(byte key[], byte clearText[])
  	{
  		byte[] encryptedText = null;
  		try
  		{
    		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
    		Cipher cipher = Cipher.getInstance("AES");
    		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    		encryptedText = cipher.doFinal(clearText);
   		}
   		catch (Exception e)
   		{
   		}
  		
   		return encryptedText;
  	}
	
	/**
	 * Signs and sends one admin command. The signed text joins the method, URI, protocol, date,
	 * content length and admin GUID with "\n". Only its MD5 hex goes out, in the Authorization
	 * header, and the GUID itself is never sent. It returns false only when an exception is
	 * thrown. It also returns true when nothing was sent because the admin GUID was missing. No
	 * response is read.
	 */
	private static boolean sendServerCommand(String method, byte[] data)
	{
		boolean rc = true;
		
		try
		{
			Map serverInfo = getServerInfo();
			
			String adminGUID = getAdminGUID();
			if (adminGUID != null && serverInfo != null)
			{
				String commandName = method;

				String methodStr = "GET";
				String uriStr    = "/ws-admin/current/server?action=" + commandName;
				String httpProtocolVersion = HTTP_PROTOCOL;
		        String httpDate = httpDate();
				// The plaintext length is what gets signed and sent as Content-Length.
				long contentLength = data == null ? 0 : data.length;
				String tmp = methodStr + "\n" + uriStr + "\n" + httpProtocolVersion + "\n" + httpDate + "\n" + contentLength + "\n" + adminGUID;
		        String serverCommandSignature = signServerCommand(tmp);

		        // The key depends on the signature, so it changes with every date and content
		        // length.
		        byte serverCommandEncryptionKey[] = getServerCommandEncryptionKey(adminGUID, serverCommandSignature);
		        
		        // The address is null when Server.xml gave "*" or gave no usable address, and
		        // loopback is used then. If Server.xml produced no port, unboxing null throws here
		        // and the method returns false.
		        InetAddress ipAddress = (InetAddress)serverInfo.get("HostPort.address");
		        int port = (Integer)serverInfo.get("HostPort.port");
				
				Socket sock = null;
				
				if (ipAddress == null)
					sock = new Socket("127.0.0.1", port);
				else
					sock = new Socket(ipAddress, port);
				
				OutputStream os = sock.getOutputStream();

		        StringBuffer sb = new StringBuffer();
		        sb.append(methodStr + " " + uriStr + " " + httpProtocolVersion + CRLF);
		        sb.append("Date: " + httpDate + CRLF);
		        sb.append("Content-Length: " + contentLength + CRLF);
		        sb.append("Authorization: " + "WOWZA" + " " + serverCommandSignature + CRLF);
		        sb.append(CRLF);
		        
		        // getBytes uses the platform default charset, and the header text built above is
		        // plain ASCII.
		        os.write(sb.toString().getBytes());
		        
		        if (data != null)
		        {
		        	byte[] encryptedData = encryptMessageServerCommand(serverCommandEncryptionKey, data);
		        	if (encryptedData != null)
		        		os.write(encryptedData);
		        }

				// The socket is closed right after writing; success means only that the bytes were
				// written without error.
				os.flush();
				os.close();
				sock.close();
			}
		}
		catch (Exception e)
		{
			rc = false;
		}
		
		return rc;
	}

	/* stop the server */
	public static void stopServer()
	{
		// The boolean from sendServerCommand is ignored, so the caller cannot see whether the
		// command went out.
		sendServerCommand("serverstop", null);
	}
	
	/* restart the server */
	public static void restartServer()
	{

	}
	
	/**
	 * Returns the default JAXP XPath factory from XPathFactory.newInstance. It prints an error and
	 * returns null when that throws, and callers call newXPath on the result directly.
	 */
	public static XPathFactory newXPathFactory()
	{
		XPathFactory rc = null;
		
		if (rc == null)
		{
			try
			{
				rc = XPathFactory.newInstance();
			}
			catch (Exception e)
			{
			}
		}
		
		if (rc == null)
		{
			try
			{
				new XPathFactoryImpl();
			}
			catch (Exception e)
			{
			}
		}
		
		if (rc == null)
			System.out.println("Error: Can't find XPathFactory");
				
		return rc;
	}

	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// config files need no external entities or external DTDs
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
		}
		// All three features are set in one try, so if the parser rejects one, the features after
		// it are skipped. This setting is applied either way.
		dbf.setExpandEntityReferences(false);
		return dbf;
	}
    
	/**
	 * Uses form encoding, so a space becomes "+" and "/" becomes %2F. If encoding throws, the raw
	 * value is returned unchanged.
	 */
	public static String encodeValue(String value)
	{
		String newValue = null;
		try
		{
			newValue = URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			System.out.println("encodeValue (" + value + "): " + e.toString());
			newValue = value;
		}
		return newValue;
	}

	
	/**
	 * Replaces each ${name}, looking first in vars when it has the key and then in the system
	 * properties. A name that resolves to nothing, including a key mapped to null, keeps its
	 * ${name} text. Items are added at the front of the list, so replacements run from right to
	 * left and earlier offsets stay valid. Example: "${a}-${b}" with a="xx" and b="yyy" gives
	 * items b(5..9) then a(0..4), so "${a}-yyy" and then "xx-yyy".
	 */
	public static String expandEnvironmentVariables(String input, Map vars)
	{
		if (input == null)
			return null;
		
		String output = input;
	    Pattern pattern = Pattern.compile("\\$\\{[^}]*\\}");
	    Matcher matcher = pattern.matcher(input);
	    String value = null;
	    List replaceItemList = new ArrayList();
	    while (matcher.find()) 
	    {
	    	String propertyName = matcher.group().substring(2, matcher.group().length() - 1);
	    	
	    	value = null;
	    	if (vars == null)
	    		value = System.getProperty(propertyName);
	    	else if (vars.containsKey(propertyName))
	    		value = (String)vars.get(propertyName);
	    	else
	    		value = System.getProperty(propertyName);
	    	
	    	if (value == null)
	    		value = "${" + propertyName + "}";
	    		
	    	replaceItemList.add(0, new ReplaceItem(matcher.start(), matcher.end(), value));
	    }
	    
	    for(Iterator it=replaceItemList.iterator(); it.hasNext(); )
	    {
	    	ReplaceItem ri = (ReplaceItem)it.next();
	    	output = output.substring(0, ri.start) + ri.newValue + output.substring(ri.end);
	    }

	    return output;
	}

	/**
	 * Always returns a config object: when there is no Tune URL, or parsing fails, it comes back
	 * with only what was set before the failure. Heap size and garbage collector are trimmed, and
	 * blank values become null. VM options are added in document order, trimmed, and blank ones
	 * are skipped.
	 */
	public static BootstrapTuningConfig getTuningConfig()
	{
		BootstrapTuningConfig tuningConfig = new BootstrapTuningConfig();
		
		String tuneXMLUrl = getTuneXMLURL();
		if (tuneXMLUrl != null)
		{
			try
			{
				DocumentBuilderFactory dbf = newDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(tuneXMLUrl);

				XPathFactory xPathFactory = newXPathFactory();
				XPath xPath = xPathFactory.newXPath();

				if (doc != null)
				{
					Element docEle = doc.getDocumentElement();
					
			    	// getNodeValue returns the null default when the path matches nothing or its
			    	// text is empty.
			    	tuningConfig.heapSize = getNodeValue(xPath, "/Root/Tune/HeapSize", docEle, null);
			    	tuningConfig.garbageCollector = getNodeValue(xPath, "/Root/Tune/GarbageCollector", docEle, null);
		    		
		    		if (tuningConfig.heapSize != null)
		    		{
		    			tuningConfig.heapSize = tuningConfig.heapSize.trim();
		    			if (tuningConfig.heapSize.length() <= 0)
		    				tuningConfig.heapSize = null;
		    		}
		    		
		    		if (tuningConfig.garbageCollector != null)
		    		{
		    			tuningConfig.garbageCollector = tuningConfig.garbageCollector.trim();
		    			if (tuningConfig.garbageCollector.length() <= 0)
		    				tuningConfig.garbageCollector = null;
		    		}
		    		
		    		// get the VM options
					XPathExpression xPathExpression = xPath.compile("/Root/Tune/VMOptions/VMOption");
					// NODESET gives every VMOption element in document order, and each becomes one
					// entry in vmOptions.
					NodeList vmOptionNodes = (NodeList) xPathExpression.evaluate(docEle, XPathConstants.NODESET);
					if (vmOptionNodes != null)
					{
						for (int i = 0; i < vmOptionNodes.getLength(); i++)
						{
							Element ele = (Element) vmOptionNodes.item(i);
							String vmOption = getNodeValue(ele);
							if (vmOption != null)
							{
								vmOption = vmOption.trim();
								if (vmOption.length() > 0)
									tuningConfig.vmOptions.add(vmOption);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("Error parsing Tune.xml[" + tuneXMLUrl + "]: " + e.toString());
			}
		}
		return tuningConfig;
	}

	
	/**
	 * Returns a map with "HostPort.address", "HostPort.port" and "VHosts". It ends the JVM with
	 * status 1 when no URL can be formed for Server.xml or VHosts.xml. Parse errors are printed
	 * and the partly filled map is still returned, so the result is never null.
	 */
	private static Map getServerInfo()
	{
		Map rcInfo = null;
		
		/*
		 * Get server config object
		 */
		Map hostPortInfoMap = null;
		Map vhostInfoMap = null;
		
		// URL of Server.xml
		String serverXMLURL = getServerXMLURL();
		if (serverXMLURL == null)
		{
			System.out.println("ERROR: Server.xml not found: exiting.");
			System.exit(1);
		}

		// URL of VHosts.xml
		String vhostsXMLURL = getVHostsXMLURL();
		if (vhostsXMLURL == null)
		{
			System.out.println("ERROR: VHosts.xml not found: exiting.");
			System.exit(1);
		}
				
		// Load the hostport from Server.xml and the vhost list from VHosts.xml
		
		// Server.xml
		hostPortInfoMap = new HashMap();
		vhostInfoMap = new HashMap();
		
		// The VHosts map is stored before any parsing, so it is present, perhaps empty, even when
		// both documents fail.
		hostPortInfoMap.put("VHosts", vhostInfoMap);
		
		try
		{
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverXMLURL);

			XPathFactory xPathFactory = newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			if (doc != null)
			{
				Element docEle = doc.getDocumentElement();
				XPathExpression xPathExpression = xPath.compile("/Root/Server/CommandInterface/HostPort");
				// NODE evaluation returns only the first HostPort in document order, so only that
				// first one is read.
				Node hostPortNode = (Node) xPathExpression.evaluate(docEle, XPathConstants.NODE);
				if (hostPortNode != null)
				{
					Node domainNameNode = getNodeByTagName((Element) hostPortNode, "DomainName");
					Node ipAddressNode = getNodeByTagName((Element) hostPortNode, "IpAddress");
					Node portNode = getNodeByTagName((Element) hostPortNode, "Port");

					// IpAddress wins when both it and DomainName are present. A value of "*" in
					// either gives a null address, which sendServerCommand turns into 127.0.0.1.
					if ((domainNameNode != null || ipAddressNode != null) && portNode != null)
					{
						String serverAddress = null; 
						String ipAddressStr = null; 
						String portStr = null;
						
						serverAddress = getNodeValue(domainNameNode);
						ipAddressStr = getNodeValue(ipAddressNode);
						portStr = getNodeValue(portNode);
						
						InetAddress ipAddress = null;
						String ipAddressConfig = null;
					    if (ipAddressNode != null)
					    {
					    	if (ipAddressStr.equals("*"))
					    		ipAddress = null;
					    	else
					    	{
								// A dotted quad must split into exactly four parts. Each part is
								// cast to a byte, so 192 is stored as -64, and getByAddress reads
								// it back as 192. Any other number of parts leaves the address
								// null, while the port is still stored.
								String parts[] = ipAddressStr.split("[.]");
								if (parts.length != 4)
								{
									System.out.println("setIpAddress: invalid ipAddress: " + ipAddressStr);
								}
								else
								{
									byte ipAddrBytes[] = new byte[parts.length];
									for (int i=0;i<parts.length;i++)
										ipAddrBytes[i] = (byte)Integer.parseInt(parts[i]);

									ipAddress = InetAddress.getByAddress(ipAddrBytes);
								}
					    	}
					    }
					    else if (domainNameNode != null)
					    {
							if (serverAddress.equals("*"))
								ipAddress = null;
							else
								ipAddress = InetAddress.getByName(serverAddress);
					    }
							
						hostPortInfoMap.put("HostPort.address", ipAddress);
						// A port that is not a number throws here after the address has already
						// been put into the map.
						hostPortInfoMap.put("HostPort.port", new Integer(Integer.parseInt(portStr)));
					}
					else
					{
						System.out.println("Error parsing Server.xml: <DomainName> or <IpAddress> and <Port> required");
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Error parsing Server.xml: <DomainName> or <IpAddress> and <Port> required: " + e.toString());
			e.printStackTrace();
			doWait();
		}
		
		try
		{
			// VHosts.xml
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(vhostsXMLURL);
			
			XPathFactory xPathFactory = newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			
			if (doc != null)
			{
				Element docEle = doc.getDocumentElement();
				
				XPathExpression xPathExpression = xPath.compile("/Root/VHosts/VHost");
				NodeList vhostNodes = (NodeList) xPathExpression.evaluate(docEle, XPathConstants.NODESET);
				if (vhostNodes != null)
				{
					for (int i = 0; i < vhostNodes.getLength(); i++)
					{
						Element ele = (Element) vhostNodes.item(i);
						
						// getNodeByTagName searches all descendants, not just direct children, and
						// takes the first match.
						Node nameNode = getNodeByTagName(ele, "Name");
						Node configDirNode = getNodeByTagName(ele, "ConfigDir");
						Node connectionLimitNode = getNodeByTagName(ele, "ConnectionLimit");
						
						// A VHost without Name or ConfigDir is skipped with a message. A later
						// VHost with the same Name replaces the earlier one in the map.
						if (nameNode == null || configDirNode == null)
						{
							System.out.println("loadConfigFile: error parsing vhosts config file: (" + vhostsXMLURL + ") : error <Name> and <ConfigDir> required.");
							continue;
						}
						
						String name = getNodeValue(nameNode);
						String configDir = getNodeValue(configDirNode);
						String connectionLimit = null;
    					if (connectionLimitNode != null)
    						connectionLimit = getNodeValue(connectionLimitNode);

						Map vhostInfoMapEntry = new HashMap();
						vhostInfoMapEntry.put("Name", name);
						vhostInfoMapEntry.put("ConfigDir", configDir);
						vhostInfoMapEntry.put("ConnectionLimit", connectionLimit);
						
						vhostInfoMap.put(name, vhostInfoMapEntry);
					}
				}
			}
					
		}
		catch (Exception e)
		{
			System.out.println("Error parsing VHosts.xml (" + vhostsXMLURL + "): " + e.toString());
			e.printStackTrace();
			doWait();
		}
		
		rcInfo = hostPortInfoMap;
		
		return rcInfo;
	}
	
	/**
	 * Returns the first descendant element with the given tag name, or null when there is none.
	 */
	private static Node getNodeByTagName(Element ele, String tagName)
	{
		Node rc = null;
		
		NodeList nodes = ele.getElementsByTagName(tagName);
		if (nodes != null && nodes.getLength() > 0)
			rc = nodes.item(0);
		
		return rc;
	}
	
	/**
	 * Joins the values of the node's direct children. For an element holding only text, that is
	 * its text. A null node, or one with no children, gives "".
	 */
	private static String getNodeValue(Node node) 
	{
		String rc = "";
		if (node != null)
		{
			Node child = node.getFirstChild();
		    while(child != null) 
		    {
		    	rc += child.getNodeValue();
		    	child = child.getNextSibling();
		    }
		}
	    return rc;
	}
	
	/**
	 * XPath.evaluate returns the string value of the match. An empty result, whether from no match
	 * or empty text, keeps defaultValue, and an evaluation error is printed and also yields
	 * defaultValue.
	 */
	public static String getNodeValue(XPath xPath, String nodeXPath, Element startElement, String defaultValue)
	{
		String rc = defaultValue;
		
		try
		{
			String value = xPath.evaluate(nodeXPath, startElement);
			if (value.length() > 0)
				rc = value;
		}
		catch (Exception e)
		{
			System.out.println("getNodeValue: " + e.toString());
			
		}
		return rc;
	}

	public static String getServerLog4jPropertiesURL()
	{
		String rc = null;
		
		String baseXMLURL = getConfigURL();
	
		String server_log4j_properties_file = null;
		
		// Test for a local config copy of log4j.properties
		String server_home = getServerHome(CONFIGHOME);
		String server_home_log4j_properties_file = (server_home != null ? server_home : "") + File.separatorChar + "conf" + File.separatorChar + "log4j.properties";

		if (new File(server_home_log4j_properties_file).exists())
		{
			server_log4j_properties_file = server_home_log4j_properties_file.replace("\\", "/");
			if (server_log4j_properties_file.charAt(1) == ':')
				server_log4j_properties_file = "/" + server_log4j_properties_file;
			rc = "file://" + server_log4j_properties_file;						
		}
		else if (baseXMLURL != null)
		{
			String openChar = "&";
			if (baseXMLURL.indexOf("?") < 0)
				openChar = "?";
			
			// If there is no local config copy of log4j.properties
			// Use the config server copy of log4j.properties
			rc = baseXMLURL;
			rc += openChar + "context=server";
			rc += "&filename=" + encodeValue("conf/log4j.properties");
		}
		
		return rc;
	}

	/**
	 * Only a local conf/Server.license is checked, and there is no config server fallback, so a
	 * missing file gives null.
	 */
	public static String getServerLicenseURL()
	{
		String rc = null;

		String server_home = getServerHome(CONFIGHOME);

		// Test for a local config copy of Server.license
		String server_home_license_file = (server_home != null ? server_home : "") + File.separatorChar + "conf" + File.separatorChar + "Server.license";

		if (new File(server_home_license_file).exists())
		{
			String server_license_url = server_home_license_file.replace("\\", "/");
			if (server_license_url.charAt(1) == ':')
				server_license_url = "/" + server_license_url;
			rc = "file://" + server_license_url;
		}
		
		return rc;
	}

	/**
	 * Builds the Tune.xml URL the same way as the log4j URL: a local copy under the config home
	 * first, then the config server, else null.
	 */
	public static String getTuneXMLURL()
	{
		String rc = null;
		
		String baseXMLURL = getConfigURL();
	
		String server_log4j_properties_file = null;
		
		// Test for a local config copy of Tune.xml
		String server_home = getServerHome(CONFIGHOME);
		String server_home_tune_file = (server_home != null ? server_home : "") + File.separatorChar + "conf" + File.separatorChar + "Tune.xml";

		if (new File(server_home_tune_file).exists())
		{
			server_log4j_properties_file = server_home_tune_file.replace("\\", "/");
			if (server_log4j_properties_file.charAt(1) == ':')
				server_log4j_properties_file = "/" + server_log4j_properties_file;
			rc = "file://" + server_log4j_properties_file;						
		}
		else if (baseXMLURL != null)
		{
			String openChar = "&";
			if (baseXMLURL.indexOf("?") < 0)
				openChar = "?";
			
			// If there is no local config copy of Tune.xml
			// Use the config server copy of Tune.xml
			rc = baseXMLURL;
			rc += openChar + "context=server";
			rc += "&filename=" + encodeValue("conf/Tune.xml");
		}
		
		return rc;
	}
	
	/**
	 * Builds the Server.xml URL: a local conf copy first, then the config server query, else null,
	 * which makes getServerInfo exit.
	 */
	public static String getServerXMLURL()
	{
		String rc = null;
		
		String baseXMLURL = getConfigURL();
	
		String server_xml_file = null;
		
		// Test for a local config copy of Server.xml
		String server_home = getServerHome(CONFIGHOME);
		String server_home_server_xml_file = (server_home != null ? server_home : "") + File.separatorChar + "conf" + File.separatorChar + "Server.xml";
		if (new File(server_home_server_xml_file).exists())
		{
			server_xml_file = server_home_server_xml_file.replace("\\", "/");
			if (server_xml_file.charAt(1) == ':')
				server_xml_file = "/" + server_xml_file;
			rc = "file://" + server_xml_file;						
		}
		else if (baseXMLURL != null)
		{
			String openChar = "&";
			if (baseXMLURL.indexOf("?") < 0)
				openChar = "?";
			
			// If there is no local config copy of Server.xml
			// Use the config server copy of Server.xml
			rc = baseXMLURL;
			rc += openChar + "context=server";
			rc += "&filename=" + encodeValue("conf/Server.xml");
		}
		
		return rc;
	}

	/**
	 * Builds the VHosts.xml URL the same way as the Server.xml URL; a null result also makes
	 * getServerInfo exit.
	 */
	public static String getVHostsXMLURL()
	{
		String rc = null;
		
		String baseXMLURL = getConfigURL();
	
		String server_xml_file = null;
		
		// Test for a local config copy of VHosts.xml
		String server_home = getServerHome(CONFIGHOME);
		String server_home_server_xml_file = (server_home != null ? server_home : "") + File.separatorChar + "conf" + File.separatorChar + "VHosts.xml";
		if (new File(server_home_server_xml_file).exists())
		{
			server_xml_file = server_home_server_xml_file.replace("\\", "/");
			if (server_xml_file.charAt(1) == ':')
				server_xml_file = "/" + server_xml_file;
			rc = "file://" + server_xml_file;						
		}
		else if (baseXMLURL != null)
		{
			String openChar = "&";
			if (baseXMLURL.indexOf("?") < 0)
				openChar = "?";
			
			// If there is no local config copy of VHosts.xml
			// Use the config server copy of VHosts.xml
			rc = baseXMLURL;
			rc += openChar + "context=server";
			rc += "&filename=" + encodeValue("conf/VHosts.xml");
		}
		
		return rc;
	}
	
	/**
	 * Returns the config server URL property trimmed, or null when it is unset or blank. A null
	 * result sends every config lookup to local files only.
	 */
	public static String getConfigURL()
    {
		String rc = System.getProperty("com.lanteza.wms.ConfigURL");
		if (rc == null)
			return null;
		else if (rc.trim().length() == 0)
			return null;
		
		return rc.trim();
    }
	
	public static boolean isServerURLConfig()
    {
		return getConfigURL() != null;
    }
	
	public static void resolveServerHome()
    {
        // The system property wins over the environment variable. Afterwards the property is
        // always set, and an empty string means unset, so later getServerHome calls never return
        // null.
        String appHome = System.getProperty("com.lanteza.wms.AppHome");
        if (appHome == null)
            appHome = System.getenv("WMSAPP_HOME");
    	if (appHome != null)
    	{
			// Example: " C:\\wms\\ " becomes "C:/wms/" and then "C:/wms". replace works in one
			// left-to-right pass, so "///" becomes "//" rather than "/".
			appHome = appHome.trim().replace("\\", "/").replace("//", "/");
    		if (appHome.endsWith("/"))
    			appHome = appHome.substring(0, appHome.length() - 1);
    		if (appHome.length() == 0)
    			appHome = null;
    	}
    	
    	if (appHome == null)
    		appHome = "";
    	
    	System.setProperty("com.lanteza.wms.AppHome", appHome);

        String configHome = System.getProperty("com.lanteza.wms.ConfigHome");
        if (configHome == null)
            configHome = System.getenv("WMSCONFIG_HOME");
        if (configHome != null)
        {
        	configHome = configHome.trim().replace("\\", "/").replace("//", "/");
    		if (configHome.endsWith("/"))
    			configHome = configHome.substring(0, configHome.length() - 1);
    		if (configHome.length() == 0)
    			configHome = null;
        }
    	
    	if (configHome == null)
    		configHome = "";
    	
    	System.setProperty("com.lanteza.wms.ConfigHome", configHome);
    }
    
    /**
     * Reads the properties that resolveServerHome fills in. It can return null only when called
     * before that and the property was never set.
     */
    public static String getServerHome(int type)
    {
    	if (type == APPHOME)
    		return System.getProperty("com.lanteza.wms.AppHome");
        else
    		return System.getProperty("com.lanteza.wms.ConfigHome");
    }
	
	private static void runTest(String groupName)
	{
		try
		{
			Map serverInfo = getServerInfo();
			if (serverInfo != null)
			{
				// This loader stays local, so the shared loader field is left as it was. The test
				// list's static run(String) gets the group name from args[1].
				ClassLoader performanceLoader = createClassLoader(serverInfo);

				Class m = performanceLoader.loadClass("com.lanteza.wms.performance.PerformanceTestList");
				Method run = m.getMethod("run", new Class[] { String.class });
				run.invoke(null, new Object[] { groupName });
			}
		}
		catch (Exception e)
		{
			System.out.println("Error running test (" + groupName + "): " + e);
        	e.printStackTrace();
        	doWait();
		}
	}
	
	private static void runTestCL(String[] args)
	{
		try
		{
			Map serverInfo = getServerInfo();
			if (serverInfo != null)
			{
				ClassLoader performanceLoader = createClassLoader(serverInfo);

				// args[1] names the class to load. Its static run(List) gets args[2] onward, so
				// "runTestCL a.B x y" calls a.B.run([x, y]).
				Class m = performanceLoader.loadClass(args[1]);
				Method run = m.getMethod("run", new Class[] { List.class });
				List argList = new ArrayList();
				for (int i=2; i<args.length; i++)
				{
					argList.add(args[i]);
				}
				run.invoke(null, new Object[] { argList } );
			}
		}
		catch (Exception e)
		{
			System.out.println("Error running test (" + args[1] + "): " + e);
        	e.printStackTrace();
        	doWait();
		}
	}
	
	private static void runJUnit(String[] args) 
	{
		// The steps run in this order: build the shared loader, load the runner class, and have
		// createRunner build a runner. Then setUp must return "0", the server starts, tests run
		// only if the start succeeded, tearDown runs, and stopServer sends the stop command. Any
		// early return skips starting and stopping the server.
		String className = "com.lanteza.wms.plugin.junit.runner.WowzaServerJUnitRunner";

		boolean serverStarted = false;
		Object result = null;
		try
		{
			Map serverInfo = getServerInfo();
			
			if (serverInfo != null)
			{
				loader = createClassLoader(serverInfo);
			}
		}
		catch (Exception e)
		{
			result = 0;
			System.out.println("Bootstrap.runJUnit: Error starting bootstrap loader: " + e);
        	e.printStackTrace();
        	return;
		}

		
		// Find WowzaServerJUnitRunner to hand off test running
		Class jUnitRunnerClass = null;
		try
		{
			jUnitRunnerClass = loader.loadClass(className);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (jUnitRunnerClass == null)
		{
			System.out.printf("Bootstrap.runJUnit: Class '%s' cannot be found. No JUnit tests run.\n", className);
			return;
		}

		// create runner
		IWowzaServerTestRunner testRunner = null;
		try
		{
			if (jUnitRunnerClass != null)
			{
				Method method = jUnitRunnerClass.getMethod("createRunner", new Class[] { String[].class});
				if (method == null)
				{
					System.out.printf("Bootstrap.runJUnit: Method %s.createRunner(String, String[]) not found. No JUnit tests run.\n", className);
				}

				// The whole args array goes to createRunner, with "runJUnit" still at index 0. The
				// result must implement the test-runner interface, or the method returns.
				result = method.invoke(null, new Object[] { args });
				if (!(result instanceof IWowzaServerTestRunner))
				{
					System.out.printf("Bootstrap.runJUnit: Method %s.createRunner(String[]) was unsuccessful,  Return value: %s\n", className, result);
					return;
				}
				testRunner = (IWowzaServerTestRunner)result;
			}
		}
		catch (Exception e)
		{
			result = 0;
			System.out.printf("Bootstrap.runJUnit: Method %s.createRunner(String[]) was unsuccessful,  e:\n", e);
			return;
		}

		// call setup in JUnitRunner for test modules
		try
		{
			if (testRunner != null)
			{
				Method method = jUnitRunnerClass.getMethod("setUp", new Class[] { String.class });
				if (method == null)
				{
					System.out.printf("Bootstrap.runJUnit: Method %s.setUp(String) not found. No JUnit tests run.\n", className);
				}
				// setUp is called on the runner instance with the app home, and only a result
				// whose string is "0" lets the run go on.
				result = method.invoke(testRunner, new Object[] { getServerHome(APPHOME)});
				if (!result.toString().equals("0"))
				{
					System.out.printf("Bootstrap.runJUnit: Method %s.setUp(String[]) was unsuccessful,  Return value: %s\n", className, result);
					return;
				}
			}
		}
		catch (Exception e)
		{
			result = 0;
			System.out.printf("Bootstrap.runJUnit: Method %s.setUp(String[]) was unsuccessful,  e:\n", e);
			return;
		}

		// Start server
		try
		{
			if (loader != null)
			{
				Class m = loader.loadClass("com.lanteza.wms.server.Server");
				Method init = m.getMethod("start");
				init.invoke(null, (Object[]) null);
				// Set only when start returns without throwing; tests run only when this is true.
				serverStarted = true;
			}
		}
		catch (Exception e)
		{
			serverStarted = false;
			System.out.println("Bootstrap.runJUnit: Error starting: " + e);
        	e.printStackTrace();
		}
		
		// Run tests
		try
		{
			if (serverStarted && jUnitRunnerClass != null)
			{
					Method method = jUnitRunnerClass.getMethod("runTests");
					if (method == null)
					{
						System.out.printf("Bootstrap.runJUnit: Method %s.runTests(String[]) not found. No JUnit tests run.\n", className);
					}
				
					result = method.invoke(testRunner);
					if (!result.toString().equals("0"))
					{
						System.out.printf("Bootstrap.runJUnit: Method %s.runTests(String[]) did not run tests,  Return value: %s\n", className, result);
					}
			}
		}
		catch (Exception e)
		{
			result = 0;
			System.out.println("Bootstrap.runTests: Error starting JUnit tests: " + e);
        	e.printStackTrace();
		}
	
		// cleanup
	    try
	    {
		    // tearDown runs whenever the runner class was found, even when the server failed to
		    // start and no tests ran.
		    if (jUnitRunnerClass != null)
		    {
		    	Method method = jUnitRunnerClass.getMethod("tearDown", new Class[] { String.class });
		    	if (method == null)
		    	{
		    		System.out.printf("Bootstrap.runJUnit: Method %s.tearDown(String) not found. No JUnit tests run.\n", className);
		    	}
		    	result = method.invoke(testRunner, new Object[] { getServerHome(APPHOME)});
		    	if (!result.toString().equals("0"))
		    	{
		    		System.out.printf("Bootstrap.runJUnit: Method %s.tearDown(String[]) was unsuccessful,  Return value: %s\n", className, result);
		    	}
		    }

	    } catch (Exception e) {
	    	e.printStackTrace();
	    	result = 0;
	    	System.out.printf("Bootstrap.runJUnit: Method %s.tearDown(String[]) was unsuccessful,  e:\n", e);
	    }
			
		// Stops the server through its command port, the same request used by the "stop" command.
		stopServer();
	}
	
	/**
	 * The native-base property overrides detection. Otherwise commons-lang SystemUtils gives
	 * "win", "linux" or "osx", and any other OS gives null.
	 */
	public static String getNativeOS()
	{
		String nativeOS = System.getProperty("com.lanteza.wms.native.base");
		if (nativeOS == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				nativeOS = "win";
			else if (SystemUtils.IS_OS_LINUX)
				nativeOS = "linux";
			else if (SystemUtils.IS_OS_MAC_OSX)
				nativeOS = "osx";
		}
		return nativeOS;
	}
	
	public static String getNativeArchitecture()
	{
		// This JVM property is "32" or "64" on HotSpot-based JVMs and may be missing on others.
		String nativeArch = System.getProperty("sun.arch.data.model");
		return nativeArch;
	}
	
	public static String getNativeLibPath()
	{
		// Repeats the OS detection of getNativeOS, then appends the OS name and data model with no
		// separator, as in linux64.
		String nativeArch = System.getProperty("sun.arch.data.model");
		String nativeOS = System.getProperty("com.lanteza.wms.native.base");
		if (nativeOS == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				nativeOS = "win";
			else if (SystemUtils.IS_OS_LINUX)
				nativeOS = "linux";
			else if (SystemUtils.IS_OS_MAC_OSX)
				nativeOS = "osx";
		}
		String libPath = getServerHome(APPHOME) + "/" + NATIVELIBFOLDER + "/" + nativeOS + nativeArch;
		return libPath;
	}
}
