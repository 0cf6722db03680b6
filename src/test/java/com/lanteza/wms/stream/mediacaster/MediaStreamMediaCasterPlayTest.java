package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import org.junit.Test;

public class MediaStreamMediaCasterPlayTest
{
	@Test
	public void aPlayedCasterStreamRegistersItsPlayerButStartsNoCasterSinceTheCasterTypeIsHidden()
	{
		// the stream type and media caster list as the VHost would load them (their file tags are hidden)
		StreamList streamTypes = new StreamList();
		streamTypes.getStreamDefs().put("rtp", new StreamItem("rtp", "com.lanteza.wms.stream.record.MediaStreamRecord", "com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay"));
		MediaCasterList casters = new MediaCasterList();
		casters.getMediaCasterDefs().put("rtp", new MediaCasterItem("rtp", "rtp", "com.lanteza.wms.mediacaster.rtp.RTPMediaCaster"));
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getStreamTypes", streamTypes, "getMediaCasterList", casters);
		// The null at index 5 is replaced once the caster stream map exists.
		Object[] answers = {"getVHost", vhost, "getClientsLockObj", new WMSReentrantReadWriteLock(), "getMediaCasterStreams", null};
		IApplicationInstance appInstance = TestStubs.stub(null, IApplicationInstance.class, answers);
		MediaCasterStreamMap casterStreams = new MediaCasterStreamMap(appInstance);
		// MediaCasterStreamMap needs the stub instance to be built first, so its answer is filled
		// in afterwards; the assertSame below shows the stub reads the array when it is called.
		answers[5] = casterStreams;
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		// the factory gives the stream its media caster play, whose init takes the application instance's caster streams
		IMediaStream stream = MediaStreamFactory.createStream("rtp", streams, 1);
		MediaStreamMediaCasterPlay player = (MediaStreamMediaCasterPlay)stream.getPlayer();
		assertSame(casterStreams, player.mediaCasterStreams);
		// the stop: the caster type's default and the stream property that names it are hidden (empty),
		// so the VHost's "rtp" media caster is never found
		assertEquals("", player.mediaCasterType);
		assertNull(player.mediaCasterDef);

		// play as ModuleCore.playStream does: the player registers under the stream's name, without a caster def
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName("myStream", null, "mp4", "", -2.0, -1.0, 1);
		player.reset(true);
		player.interruptPlay();
		player.startPlay();
		MediaCasterStreamItem item = casterStreams.getMediaCaster("myStream");
		// The player registers under myStream even though no caster is made, so the count is 1.
		assertEquals(1, item.getPlayerCount());
		assertNull(item.getMediaCaster());
		// play is false while no open stream named myStream is in the map.
		assertFalse(player.play());

		// what a started caster would do (publish the stream under its id) is what the play waits for
		IMediaStream source = MediaStreamFactory.createStream("rtp", streams, 2);
		source.setOpen(true);
		source.setName("myStream");
		// Once another open stream in the same map takes the name myStream, play succeeds without
		// any caster.
		assertTrue(player.play());

		player.close();
		// close removes the player's registration, so the count goes back to 0.
		assertEquals(0, item.getPlayerCount());
	}
}
