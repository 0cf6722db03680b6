package com.lanteza.video.pushpublish.cloudstorage;

import com.lanteza.wms.pushpublish.cloudstorage.IPushPublishCloudStorageController;

/**
 * Cloud storage controller that writes to the storage of the video cloud service through its bucket proxy.
 */
public interface IPushPublishVideoCloudStorageController extends IPushPublishCloudStorageController
{
}
