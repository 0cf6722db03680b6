package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Storage of one DVR stream: a stream container holding chunk containers, which hold artifacts.
 * Paths are relative to the stream container and use {@link #separator}.
 */
public interface IDvrFileSystem
{
	/**
	 * Fixed on every platform; the two-argument exists and delete join container and file name
	 * with it.
	 */
	public static final String separator = "/";

	/**
	 * Must be called before any other method, since paths resolve from basePath and
	 * streamContainer.
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public String getBasePath();

	public String getStreamContainer();

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	public boolean doesStreamContainerExist(String container);

	public boolean createContainer(String containerPath);

	public String[] listContainers();

	public String[] listContainerArtifacts(String container);

	public boolean exists(String relativePath);

	public boolean exists(String container, String fileName);

	public boolean delete(String relativePath);

	public boolean delete(String container, String fileName);

	public boolean rename(String originalRelativePath, String newRelativePath);

	public long getSize(String path);
}
