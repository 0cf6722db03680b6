package com.lanteza.wms.stream.file;

/**
 * A playlist parser, created by name through PlaylistParserFactory.
 */
public interface PlaylistParser
{
}
