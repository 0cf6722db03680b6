/*
 * Listing entry for one log file. On top of the ShortObject name and link it carries the file size
 * and its start time read from the contents, written as fileSize and startDateMS in JSON and as
 * FileSize and StartDateMS in XML.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

public class ServerLogShortObject extends ShortObject {

	@JsonProperty("fileSize")
	@XStreamAlias("FileSize")
	protected long fileSize;

	@JsonProperty("startDateMS")
	@XStreamAlias("StartDateMS")
	protected long startDateMS;

	public long getStartDateMS() {
		return startDateMS;
	}

	public void setStartDateMS(long startDateMS) {
		this.startDateMS = startDateMS;
	}

	public ServerLogShortObject() {
		super();
	}

	public ServerLogShortObject(String name, String href) {
		super(name, href);
	}

	/**
	 * startDateMS is in epoch milliseconds; the listing fills it from
	 * getEncodedDate().getMillis().
	 */
	public ServerLogShortObject(String name, String href, long fileSize, long startDateMS) {
		this(name, href);
		this.fileSize = fileSize;
		this.startDateMS = startDateMS;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
}
