/*
 * Builds SRT caller contexts with SRTContextBuilder and checks the native socket options that
 * getSRTSocketSettings produces from them. It also checks which configuration errors validate
 * marks as recoverable. The options are indexed by their opt code so each can be looked up
 * directly.
 */
package com.lanteza.wms.protocol.srt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.protocol.srt.socket.SRTSocketSetting;

public class SRTContextTest
{
	private static SRTContext.SRTContextBuilder caller()
	{
		// The final true is the caller flag, which goes out as SRTO_SENDER when no stream id is
		// set.
		return SRTContext.SRTContextBuilder.createContextBuilder("0.0.0.0", 10000, "127.0.0.1", 9000, "[srt] ", true);
	}

	private static Map<Integer, SRTSocketSetting> byOption(List<SRTSocketSetting> settings)
	{
		Map<Integer, SRTSocketSetting> map = new HashMap<>();
		for (SRTSocketSetting setting : settings)
			map.put(setting.opt, setting);
		return map;
	}

	@Test
	public void callerContextBecomesTheNativeSocketOptions() throws Exception
	{
		SRTContext context = caller().setPassphrase("0123456789abc").setKeylength(16).setLatency(400).setStreamId("#!::r=live/cam1,m=publish").build();
		context.validate();

		Map<Integer, SRTSocketSetting> options = byOption(context.getSRTSocketSettings());
		// Each option is read from the typed field that matches it: valueString, valueInt or
		// valueBoolean.
		assertEquals("0123456789abc", options.get(SRTSocketSetting.SRTO_PASSPHRASE).valueString.get(null));
		assertEquals(Integer.valueOf(400), options.get(SRTSocketSetting.SRTO_LATENCY).valueInt.get(null));
		assertEquals("#!::r=live/cam1,m=publish", options.get(SRTSocketSetting.SRTO_STREAMID).valueString.get(null));
		// with a stream id the minimum peer version (1.3.0) is sent instead of the sender flag
		assertEquals(Integer.valueOf(0x010300), options.get(SRTSocketSetting.SRTO_MINVERSION).valueInt.get(null));
		assertFalse(options.containsKey(SRTSocketSetting.SRTO_SENDER));
		// SRTO_RCVSYN false puts the socket's receive into non-blocking mode.
		assertEquals(Boolean.FALSE, options.get(SRTSocketSetting.SRTO_RCVSYN).valueBoolean.get(null));

		// without one the caller flag goes out as the sender option
		options = byOption(caller().build().getSRTSocketSettings());
		assertEquals(Boolean.TRUE, options.get(SRTSocketSetting.SRTO_SENDER).valueBoolean.get(null));
	}

	@Test
	public void badKeyLengthIsRecoverableButShortPassphraseIsNot()
	{
		try
		{
			// The 10-character passphrase passes, but 20 is not an accepted key length, and that
			// error is flagged as recoverable.
			caller().setPassphrase("0123456789").setKeylength(20).build().validate();
			fail();
		}
		catch (SRTInvalidConfigurationException e)
		{
			assertTrue(e.isRecoverableException());
		}
		try
		{
			// A 5-character passphrase fails as not recoverable.
			caller().setPassphrase("short").setKeylength(20).build().validate();
			fail();
		}
		catch (SRTInvalidConfigurationException e)
		{
			assertFalse(e.isRecoverableException());
		}
	}
}
