package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.WMSProperties;

/**
 * Writes the files of a push publisher (playlists and media segments) to a cloud storage bucket.
 */
public interface IPushPublishCloudStorageController
{
	/**
	 * Must succeed before any request is made. The factory discards a controller whose init
	 * returns false.
	 */
	public boolean init(WMSProperties properties, boolean debug);

	public PushPublishCloudStorageControllerResponse sendFile(String filename, byte[] bytes, String contentType);
	/**
	 * Sends the same object as the byte[] form. In the base controller a null list is sent with no
	 * body.
	 */
	public PushPublishCloudStorageControllerResponse sendFile(String filename, PacketFragmentList fragmentList, String contentType);
	public PushPublishCloudStorageControllerResponse deleteFile(String filename);

	public PushPublishCloudStorageControllerResponse createBucket(String bucket);
	public PushPublishCloudStorageControllerResponse deleteBucket(String bucket);
	public PushPublishCloudStorageControllerResponse getBucketContents();
	/**
	 * In the base controller this deletes each object from getBucketContents one at a time. It
	 * fails if any delete fails.
	 */
	public PushPublishCloudStorageControllerResponse clearBucketContents();

	/**
	 * @return the URL the files of the bucket are played from (ends with the path separator)
	 */
	public String getBucketPlaybackURL();

	public WMSProperties getWmsProp();

	public String getContextStr();
}
