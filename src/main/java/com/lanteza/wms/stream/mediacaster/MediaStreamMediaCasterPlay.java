/*
 * Plays a live stream whose source comes through the media caster mechanism, and registers the
 * player with the application instance's media caster stream map. init must run first because it
 * sets the type, the definition and the stream map that the other methods use. startPlay and
 * switchPlay register the player before they delegate, and close unregisters after it delegates.
 * Both play variants find the source stream by an id built from the parent's name, packetizer and
 * repeater values.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.indexOf(25 * 7, "");
	/**
	 * Stays null when the virtual host list has no definition for the type; init then logs an
	 * error and carries on.
	 */
	protected MediaCasterItem mediaCasterDef = null;

	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);

		WMSProperties streamProps = this.getParent().getProperties();
		// Without stream properties the field's default type is kept, and the property lookup also
		// falls back to that default.
		if (streamProps != null)
			mediaCasterType = streamProps.getPropertyStr(Base64.indexOf(19 * 23, ""), this.mediaCasterType);

		IApplicationInstance appInstance = parent.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if(mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.concat("", 26 - -6)+mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.indexOf(37 * 13, ""));
		// Registration happens only for media caster playback and before the superclass starts, so
		// the stream map knows the player once playback begins.
		if(this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.concat("", 212 / 68));
		if(this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.indexOf(11 * 31, ""));
		// Deregistration comes after the superclass close has run.
		super.close();
		if(this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}


	public int play(OutputStream outStream, AMFObj jsc, AMFObj callbackName, AMFObj callbackSuccess, long[] values)
	{
		IMediaStream parentStream = this.getParent();
		int retVal = 0;
		
		String name = parentStream.getName();
		String extension = parentStream.getLiveStreamPacketizer();
		String query = parentStream.getLiveStreamRepeater();
		// The same name with a different packetizer or repeater value gives a different key, and
		// so a different source stream.
		String streamName = MediaCasterItem.getIdString(name, extension, query);
		
		IMediaStream srcStream = this.getParent().getStreams().getStream(streamName);
		// With no matching source stream nothing plays and 0 is returned.
		if(srcStream == null)
			return retVal;
		retVal = super.play(srcStream, outStream, jsc,  callbackName,  callbackSuccess,  values);
		
		return retVal;
	}
	
	public boolean play()
	{
		IMediaStream parentStream = this.getParent();

		boolean retVal = false;

		String name = parentStream.getName();
		String extension = parentStream.getLiveStreamPacketizer();
		String query = parentStream.getLiveStreamRepeater();
		String streamName = MediaCasterItem.getIdString(name, extension, query);

		IMediaStream srcStream = this.getParent().getStreams().getStream(streamName);
		// A missing source stream yields false without calling the superclass.
		if(srcStream == null)
			return retVal;
		retVal = super.play(srcStream);

		return retVal;
	}
}
