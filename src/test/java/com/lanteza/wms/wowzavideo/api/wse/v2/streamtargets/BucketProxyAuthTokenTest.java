/*
 * Checks a BucketProxyAuthToken read from JSON by Jackson: its expiry check against a margin, its
 * getters and the request URIs it builds.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Test;

public class BucketProxyAuthTokenTest
{
	private static BucketProxyAuthToken token(String expiresAt) throws Exception
	{
		// A space and an ampersand in the token test query encoding; the unknown property must not
		// fail the read.
		String json = "{\"token\":\"a b&c\",\"proxy_url\":\"http://127.0.0.1:8086/sign/\",\"wildcard_upload_url\":true,"
				+ "\"expires_at\":\"" + expiresAt + "\",\"bucket\":\"bucket1\",\"unknown\":1}";
		return new ObjectMapper().readValue(json, BucketProxyAuthToken.class);
	}

	@Test
	public void expiresWithinTheMargin() throws Exception
	{
		BucketProxyAuthToken token = token("2030-01-01T12:00:00");
		// Built in UTC, so the asserts hold only if the zoneless expires_at is read as UTC.
		ZonedDateTime expires = ZonedDateTime.of(2030, 1, 1, 12, 0, 0, 0, ZoneOffset.UTC);
		assertFalse(token.willBeExpired(expires.minusSeconds(BucketProxyAuthToken.EXPIRY_MARGIN_SECONDS + 1)));
		// Exactly the margin before expiry already counts as expired.
		assertTrue(token.willBeExpired(expires.minusSeconds(BucketProxyAuthToken.EXPIRY_MARGIN_SECONDS)));
		assertTrue(token.willBeExpired(expires.plusSeconds(1)));
		assertTrue(token.isWildcardUploadUrl());
		assertEquals("bucket1", token.getBucket());
	}

	@Test
	public void requestUriEncodesPathAndToken() throws Exception
	{
		BucketProxyAuthToken token = token("2030-01-01T12:00:00");
		// The space in the path becomes %20 and the space in the token becomes +; true gives
		// delete, false gives upload.
		assertEquals("http://127.0.0.1:8086/sign/my%20stream/media_1.ts?action=delete&token=a+b%26c", token.getRequestUri("/my stream/media_1.ts", true).toString());
		assertEquals("http://127.0.0.1:8086/sign/playlist.m3u8?action=upload&token=a+b%26c", token.getRequestUri("playlist.m3u8", false).toString());
	}
}
