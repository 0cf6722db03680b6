/*
 * Walks a directory tree depth-first and turns each regular file whose lowercased,
 * slash-normalized path ends with a configured extension into an update manifest entry. A
 * directory whose path ends with an ignored name is skipped along with everything under it, and
 * files that match an ignore entry are passed over. The relative path built up during recursion
 * becomes both the source and the destination of each entry, and it is the key for the OS
 * dependency lookup.
 */
package com.lanteza.updatetool.manifest.builder;

import com.lanteza.updatetool.installer.VersionCheck;
import com.lanteza.updatetool.manifest.ManifestFileEntry;
import com.lanteza.updatetool.manifest.UpdateManifest;

import java.io.File;
import java.io.IOException;

public class ManifestBuilder
{

	public static UpdateManifest buildManifest(File rootDir, ManifestBuilderConfig config) throws IOException
	{
		UpdateManifest umf = new UpdateManifest();
		getManifestEntries(umf,rootDir,null,config);
		return umf;
	}
	
	private static void getManifestEntries(UpdateManifest umf, File srcDir, String relativeRoot, ManifestBuilderConfig config) throws IOException
	{
		// Backslashes become forward slashes, so ignore entries such as manager/bin also match
		// Windows paths.
		String dirName = srcDir.getCanonicalPath().replaceAll("\\\\", "/").toLowerCase();
		System.out.println("Checking: " + dirName);
		
		for(String skipDirName: config.getIgnoreDirectories())
		{	
			if(dirName.toLowerCase().endsWith(skipDirName))
				return;
		}
		
		String[] files = srcDir.list();
		if(files != null)
		{
			for(String file: files)
			{
				File temp = new File(srcDir.getAbsoluteFile() + "/" + file);
				if(temp.isFile()) 
				{
					// get file name
					String fileName = temp.getCanonicalPath().toLowerCase().replaceAll("\\\\", "/");

					// check ignored files if not skip
					if(config.isIgnoreFile(fileName))
						continue;
					
					// find supported extension
					boolean validType = false;
					for(String ext: config.getExtensions())
					{
						if(fileName.endsWith(ext))
						{
							validType = true;
							break;
						}
					}
					
					if(!validType)
						continue;
					
					// relativeRoot is null only at the top level, so a file there is named foo.jar
					// while one under lib is named lib/foo.jar. Only files below the top level get
					// an OS dependency lookup.
					String name = ((relativeRoot==null) ? "" : relativeRoot + "/") + temp.getName();
					
					ManifestFileEntry entry = new ManifestFileEntry();
					entry.setDestination(name);
					entry.setSourceFile(name);
					entry.setMinimumVersion( VersionCheck.getJarOrWarFileVersion(new File(srcDir.getCanonicalPath() + "/" + temp.getName())) );
					entry.setAction("update");
					if(relativeRoot != null)
						entry.setOsDepenency( config.getDirOsDependency(relativeRoot) );
					umf.addFileEntry(entry);
					System.out.println("Added: " + entry);
				}
				else
				{
					// The slash index comes from the normalized copy but is applied to the raw
					// canonical path. This works because both strings have the same length: each
					// backslash is swapped for exactly one slash.
					int lastSlash = temp.getCanonicalPath().replaceAll("\\\\", "/").lastIndexOf("/");
					String subDirName = temp.getCanonicalPath().substring(lastSlash+1, temp.getCanonicalPath().length());
					getManifestEntries(umf,temp,((relativeRoot==null) ? subDirName : relativeRoot + "/" + subDirName),config );
				}
			}
		}	
	}

}
