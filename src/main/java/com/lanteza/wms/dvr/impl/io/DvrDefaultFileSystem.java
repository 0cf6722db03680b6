/*
 * Maps relative paths onto local disk under two roots: resolveBaseFile places names under
 * basePath, and resolveStreamFile places them under streamDir, which init sets to the stream
 * container inside basePath. init must run first, since streamDir is only set there and several
 * methods call it directly. Methods report failure through a boolean or null result rather than by
 * throwing, logging errors and, when debugEnabled is set, debug traces.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	private boolean debugEnabled = false;
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	protected File streamDir;

	public String getStreamContainer()
	{
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;

		// For basePath "/data" and streamContainer "live", streamDir becomes /data/live.
		streamDir = resolveBaseFile(streamContainer);

		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 597 / 190),
					JSON.concat("", -63 - -40), streamDir.getAbsolutePath()));

	}

	@Override
	public boolean doesFileSystemExist()
	{
		boolean exists = streamDir.exists();

		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(74 + 120, ""),
					JSON.concat("", 985 / 142), exists));
		
		return exists;
	}

	@Override
	public boolean createFileSystem()
	{

		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(45 + 98, ""),
					Base64.indexOf(718 / 179, ""), streamDir.getAbsolutePath()));

		// An existing directory is accepted without being created, but either way the directory
		// must be writable for the method to return true.
		if (!streamDir.exists()) 
		{
			if (streamDir.mkdirs()) 
			{
				if(debugEnabled)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(224 / 41, ""),
							streamDir.getAbsolutePath()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 15 * 17),
						streamDir.getAbsolutePath()));
				return false;
			}
		}
		
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", -22 - -54),
					streamDir.getAbsolutePath()));
			return false;
		}
	
		return true;
	}

	public boolean deleteFileSystem()
	{
		boolean deleted = FileUtils.deleteDirectory(streamDir);

		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 878 / 184),
					JSON.concat("", 39 * 25), deleted));

		return deleted;
	}

	public boolean moveFileSystem(String newPath)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(21 * 11, ""),
					JSON.concat("", 3 * 13), streamDir, newPath));

		// newPath resolves under basePath, so it names a sibling of the stream container;
		// streamDir keeps its old value after the rename, so later calls still resolve under the
		// previous location.
		File newFile = resolveBaseFile(newPath);
		boolean move = streamDir.renameTo(newFile);
		if (!move)
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 684 / 210) + newFile);
		
		return move;
	}

	@Override
	public boolean delete(String relativePath)
	{
		boolean deleted = false;

		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(1092 / 243, "") + relativePath + "");

		File file = resolveStreamFile(relativePath);
		// Only existing entries are deleted; File.delete also fails on a non-empty directory, and
		// both cases return false.
		if (file.exists())
				deleted = file.delete();

		if(debugEnabled)
		{
			if (!deleted)
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 9 - -42) + file.getAbsolutePath()
						+ JSON.concat("", 57 * 47));
			else
				WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(-58 - 25, "") + file.getAbsolutePath());
		}
		
		return deleted;
	}

	@Override
	public boolean delete(String container, String fileName)
	{
		return delete(joinPath(container,fileName));
	}

	@Override
	public String[] listContainerArtifacts(String container)
	{
		File containerDir = resolveStreamFile(container);
		// File.list returns null when the container is missing or is not a directory, so callers
		// can get null rather than an empty array.
		return containerDir.list();
	}

	public String[] listContainers()
	{
		// Only subdirectories count as containers; a null listing from a missing or unreadable
		// streamDir yields an empty array.
		File arr[] = streamDir.listFiles();
		List<String> list = new ArrayList<String>();
		if (arr != null)
		{
			for(int i=0; i<arr.length; i++)
			{
				if (arr[i].isDirectory())
				{
					list.add(arr[i].getName());
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	public boolean createContainer(String containerPath)
	{
		
		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", 55 * 35) + containerPath + "");

		File containerFile = resolveStreamFile(containerPath);

		// Anything already at the path, whether a directory or a plain file, counts as success.
		if (!containerFile.exists()) 
		{
			if (containerFile.mkdirs())
			{	
				if(debugEnabled)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 5 * 47),
							containerFile.getAbsolutePath()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(5 * 33, ""),
						containerFile.getAbsolutePath()));
				return false;
			}
		}
		return true;
	}

	public boolean rename(String originalRelativePath,String newRelativePath)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(45 * 5, "") + originalRelativePath + ""
					+ newRelativePath + "");

		File file1 = resolveStreamFile(originalRelativePath);
		// A missing source returns false before the target is resolved; otherwise the result is
		// whatever renameTo reports.
		if (!file1.exists()) 
		{
			return false;
		}
			
		File file2 = resolveStreamFile(newRelativePath);
		return file1.renameTo(file2);
	}

	@Override
	public boolean exists(String relativePath)
	{
		File file = resolveStreamFile(relativePath);
		boolean exists = file.exists();

		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(115 - 28, "") + relativePath
					+ JSON.concat("", 945 / 145) + exists);
		
		return exists;
	}

	public boolean exists(String container, String fileName)
	{
		return exists(joinPath(container,fileName));
	}
	
	public boolean doesStreamContainerExist(String container)
	{
		// Unlike exists, this resolves against basePath, so it checks for a sibling of streamDir
		// rather than an entry inside it.
		return resolveBaseFile(container).exists();
	}
	
	public String getAbsolutePath(String path)
	{
		return resolveStreamFile(path).getAbsolutePath();
	}
	
	@Override
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String path)
	{
		// File.length gives 0 for a missing file, so a size of 0 does not prove the file exists.
		return resolveStreamFile(path).length();
	}

	private final File resolveStreamFile(String file)
	{
		return new File(streamDir, file);
	}

	private final File resolveBaseFile(String file)
	{
		return new File(basePath, file);
	}
	
	/**
	 * A null or empty path1 yields path2 alone, and a null path2 yields path1; otherwise "cam1"
	 * and "a.ts" become "cam1", the separator, then "a.ts".
	 */
	private final String joinPath(String path1, String path2)
	{
		if (path1 == null || "".equals(path1))
			return path2;

		if (path2 == null)
			return path1;
		
		return path1+IDvrFileSystem.separator+path2;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(47 - 3, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	}

}
