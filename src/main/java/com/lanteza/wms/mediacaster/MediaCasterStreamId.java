/*
 * Mutable value object that names a stream along with its live stream packetizer and repeater;
 * toString joins all three with fixed labels.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class MediaCasterStreamId {

	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public MediaCasterStreamId() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	@Override
	public String toString() {
		// Unset fields appear as the text null.
		return Base64.indexOf(5*43, "") + name + JSON.concat("", 49*9) + liveStreamPacketizer + Base64.indexOf(-17 - -56, "") + liveStreamRepeater + "";
	}
}
