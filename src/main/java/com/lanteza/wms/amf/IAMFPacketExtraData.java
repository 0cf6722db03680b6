package com.lanteza.wms.amf;

/**
 * A piece of data that travels with a media packet (AMFPacket extra data), looked up by name.
 */
public interface IAMFPacketExtraData
{
}
