/*
 * Checks WebRTCCommands' id mappings. The direction ids of publish and play equal the SDP type ids
 * of offer and answer, so an id can be read back through the other kind's string table. Unknown or
 * null text maps to the UNKNOWN constants.
 */
package com.lanteza.wms.webrtc.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebRTCCommandsTest
{
	@Test
	public void offerPublishesAndAnswerPlays()
	{
		// the request code stores the SDP type id as the direction too
		assertEquals(WebRTCCommands.directionStringToId("publish"), WebRTCCommands.sdpTypeStringToId("offer"));
		assertEquals(WebRTCCommands.directionStringToId("play"), WebRTCCommands.sdpTypeStringToId("answer"));
		// OFFER in capitals and play with surrounding spaces still map, so case and outer
		// whitespace are ignored.
		assertEquals("publish", WebRTCCommands.directionIdToString(WebRTCCommands.sdpTypeStringToId("OFFER")));
		assertEquals("answer", WebRTCCommands.sdpTypeIdToString(WebRTCCommands.directionStringToId(" play ")));
	}

	@Test
	public void unknownValuesMapToUnknown()
	{
		assertEquals(WebRTCCommands.DIRECTION_UNKNOWN, WebRTCCommands.directionStringToId("record"));
		assertEquals(WebRTCCommands.SDPTYPE_UNKNOWN, WebRTCCommands.sdpTypeStringToId(null));
		// An id with no name gives the text unknown.
		assertEquals("unknown", WebRTCCommands.directionIdToString(7));
	}
}
