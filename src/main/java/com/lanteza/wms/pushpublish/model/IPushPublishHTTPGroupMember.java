package com.lanteza.wms.pushpublish.model;

/**
 * A member (rendition) of an HTTP push publishing group whose playlists a group playlist combines.
 */
public interface IPushPublishHTTPGroupMember
{
}
