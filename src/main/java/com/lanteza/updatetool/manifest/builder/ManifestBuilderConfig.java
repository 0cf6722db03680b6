/*
 * Holds the rules the manifest builder applies while scanning: file extensions to include,
 * directory and file path suffixes to skip, and a map from relative directory to operating system
 * name. Its bean getters and setters let Jackson read and write it as JSON. The add methods create
 * each collection the first time they are used. A default rule set can be written to disk to serve
 * as a starting configuration file.
 */
package com.lanteza.updatetool.manifest.builder;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ManifestBuilderConfig
{
	/**
	 * Suffixes are matched against the lowercased file path, so an entry must be lowercase to take
	 * effect.
	 */
	private ArrayList<String> extensions = null;
	private ArrayList<String> ignoreDirectories = null;
	private ArrayList<String> ignoreFiles = null;
	/**
	 * Maps a relative directory path to an OS name, which is the reverse of the argument order of
	 * addOsDependentDir.
	 */
	private HashMap<String,String> osDependentDirs = null;
	
	public ArrayList<String> getExtensions()
	{
		return extensions;
	}

	public void setExtensions(ArrayList<String> extensions)
	{
		this.extensions = extensions;
	}

	public ArrayList<String> getIgnoreDirectories()
	{
		return ignoreDirectories;
	}

	public void setIgnoreDirectories(ArrayList<String> ignoreDirectories)
	{
		this.ignoreDirectories = ignoreDirectories;
	}


	public ArrayList<String> getIgnoreFiles() {
		return ignoreFiles;
	}

	public void setIgnoreFiles(ArrayList<String> ignoreFiles) {
		this.ignoreFiles = ignoreFiles;
	}

	public HashMap<String, String> getOsDependentDirs() {
		return osDependentDirs;
	}

	public void setOsDependentDir(HashMap<String, String> osDependentDirs) {
		this.osDependentDirs = osDependentDirs;
	}

	public void addExtension(String ext)
	{
		if(extensions == null)
			extensions = new ArrayList<String>();
		extensions.add(ext);
	}
	
	public void addIgnoreDirectory(String dir)
	{
		if(ignoreDirectories == null)
			ignoreDirectories = new ArrayList<String>();
		ignoreDirectories.add(dir);
	}
	
	public void addIgnoreFile(String file)
	{
		if(ignoreFiles == null)
			ignoreFiles = new ArrayList<String>();
		ignoreFiles.add(file);
	}

	/**
	 * Returns true on the first entry that the lowercased path ends with; for example,
	 * /opt/x/lib/wms-ant.jar matches lib/wms-ant.jar. The entries themselves are not lowercased
	 * here, so an entry containing capitals never matches.
	 */
	public boolean isIgnoreFile(String fileName)
	{
		boolean retVal = false;
		for(String file: ignoreFiles)
		{
			if(fileName.toLowerCase().endsWith(file))
			{
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	public void addOsDependentDir(String os, String dir)
	{
		if(osDependentDirs == null)
			osDependentDirs = new HashMap<String,String>();
		// Stored as dir to os so that getDirOsDependency can look up a directory directly.
		osDependentDirs.put(dir,os);
	}

    /**
     * An exact, case-sensitive lookup that returns null when no map has been set or the directory
     * has no entry. With the defaults, lib-native/win64 yields windows.
     */
    public String getDirOsDependency(String dir) {
        String retVal = null;
        if (osDependentDirs != null)
            retVal = osDependentDirs.get(dir);

        return retVal;
    }

	/**
	 * Returns null if the file can't be read or mapped to this class. Each failure is only
	 * printed, so callers must check for null.
	 */
	public static ManifestBuilderConfig loadConfig(File file)
	{
		ManifestBuilderConfig retVal = null;
		
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			retVal = mapper.readValue(file, ManifestBuilderConfig.class);
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * Writes this object as indented JSON and returns true. When writing fails, it prints the
	 * stack trace and returns false.
	 */
	public boolean saveConfig(File file)
	{
		boolean retVal = false;
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		try
		{
			mapper.writeValue(file, this);
			retVal = true;
		}
		catch (JsonGenerationException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * Builds the default rules through an anonymous subclass whose instance initializer calls the
	 * add methods, then writes them to configFile. A failed write reaches the caller only as the
	 * printed stack trace.
	 */
	public static void saveDefaultConfig(File configFile)
	{
		ManifestBuilderConfig config = new ManifestBuilderConfig(){{
		    
			 addExtension(".jar");
			 addExtension(".war");
			 addExtension(".so");
			 addExtension(".list");
			 // Like every extension, these entries are plain suffix checks on the file path, so
			 // any file whose name ends with one of them is included.
			 addExtension(".0");
			 addExtension(".1");
			 addExtension(".6");
			 addExtension(".dll");
			 
			 // Keys must match the relative path the builder forms from on-disk names, including
			 // case, or the lookup returns null.
			 addOsDependentDir ("windows","lib-native/win64");
			 addOsDependentDir ("linux","lib-native/linux64");
			
		     // Each ignore entry is a suffix check against the whole lowercased directory path, so
		     // a bare name prunes a directory of that name at any depth.
		     addIgnoreDirectory("applications");
		     addIgnoreDirectory("bin");
		     addIgnoreDirectory("conf");
		     addIgnoreDirectory("content");
		     addIgnoreDirectory("documentation");
		     addIgnoreDirectory("examples");
		     addIgnoreDirectory("keys");
		     addIgnoreDirectory("legal");
		     addIgnoreDirectory("logs");
		     addIgnoreDirectory("mediacache");
		     addIgnoreDirectory("stats");
		     addIgnoreDirectory("transcoder");
		     addIgnoreDirectory("updates");
		     
		     // Multi-segment entries can match because directory paths are normalized to forward
		     // slashes before the comparison.
		     addIgnoreDirectory("manager/bin");
		     addIgnoreDirectory("manager/conf");
		     addIgnoreDirectory("manager/logs");
		     addIgnoreDirectory("manager/temp");
	
		     addIgnoreFile("lib/wms-ant.jar");
		     addIgnoreFile("lib/wms-debugger.jar");
		     addIgnoreFile("lib/wms-httpstreamer-webmstreaming.jar");
		     addIgnoreFile("lib/wms-mediareader-webm.jar");
		     addIgnoreFile("lib/wms-performance.jar");
		     addIgnoreFile("lib/wms-plugin-allowextension.jar");
		     addIgnoreFile("lib/wms-plugin-amazonutils.jar");
		     addIgnoreFile("lib/wms-plugin-blogcheese.jar");
		     addIgnoreFile("lib/wms-plugin-bwcheck.jar");
		     addIgnoreFile("lib/wms-plugin-collection.jar");
		     addIgnoreFile("lib/wms-plugin-crossdomain.jar");
		     addIgnoreFile("lib/wms-plugin-devchat.jar");
		     addIgnoreFile("lib/wms-plugin-dvrreporter.jar");
		     addIgnoreFile("lib/wms-plugin-example.jar");
		     addIgnoreFile("lib/wms-plugin-fastsharedobject.jar");
		     addIgnoreFile("lib/wms-plugin-httpdemopublisher.jar");
		     addIgnoreFile("lib/wms-plugin-idledisconnect.jar");
		     addIgnoreFile("lib/wms-plugin-jsonutils.jar");
		     addIgnoreFile("lib/wms-plugin-junit-runner.jar");
		     addIgnoreFile("lib/wms-plugin-kaneva.jar");
		     addIgnoreFile("lib/wms-plugin-limitrecordstream.jar");
		     addIgnoreFile("lib/wms-plugin-liveforceappend.jar");
		     addIgnoreFile("lib/wms-plugin-liverepeaterlogging.jar");
		     addIgnoreFile("lib/wms-plugin-liveseek.jar");
		     addIgnoreFile("lib/wms-plugin-mediacasterstreammanager.jar");
		     addIgnoreFile("lib/wms-plugin-memorycleanup.jar");
		     addIgnoreFile("lib/wms-plugin-mpeg2.jar");
		     addIgnoreFile("lib/wms-plugin-repeaterstats.jar");
		     addIgnoreFile("lib/wms-plugin-rtpcaster.jar");
		     addIgnoreFile("lib/wms-plugin-rtpfakertcprr.jar");
		     addIgnoreFile("lib/wms-plugin-rtpprovideroverride.jar");
		     addIgnoreFile("lib/wms-plugin-samplessl.jar");
		     addIgnoreFile("lib/wms-plugin-serversideexamples.jar");
		     addIgnoreFile("lib/wms-plugin-sharedobjautopurge.jar");
		     addIgnoreFile("lib/wms-plugin-streamtest.jar");
		     addIgnoreFile("lib/wms-plugin-test2.jar");
		     addIgnoreFile("lib/wms-plugin-textchat.jar");
		     addIgnoreFile("lib/wms-plugin-transcoderoverlaydemo.jar");
		     addIgnoreFile("lib/wms-plugin-wchat.jar");
		     addIgnoreFile("lib/wms-plugin-winmedia.jar");
		     
		     // A file entry's suffix may span several directories, so it excludes the file only
		     // when it sits under that exact nested path.
		     addIgnoreFile("manager/lib/wms-winstone-1.0.5-boot.jar");
		     addIgnoreFile("manager/lib/lib/activation-1.1.jar");
		     addIgnoreFile("manager/lib/lib/jndi-1.0.5.jar");
		     addIgnoreFile("manager/lib/lib/log4j-1.2.16.jar");
		     addIgnoreFile("manager/lib/lib/mail-1.4.1.jar");
		     addIgnoreFile("manager/lib/lib/slf4j-api-1.6.4.jar");
		     addIgnoreFile("manager/lib/lib/slf4j-log4j12-1.6.4.jar");
		     addIgnoreFile("manager/lib/lib/wms-winstone-1.0.5.jar");
		     

		}};
		
		config.saveConfig(configFile);
	}
}
