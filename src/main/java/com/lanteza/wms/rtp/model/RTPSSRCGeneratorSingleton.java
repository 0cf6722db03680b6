package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands out the synchronization source identifiers of the server's outgoing RTP tracks: random
 * non-zero 32-bit values (RFC 3550 section 8.1), none of them repeating one of the last
 * RECENT_COUNT handed out.
 */
public class RTPSSRCGeneratorSingleton
{
	public static final int RECENT_COUNT = 10000;

	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> recent = new LinkedHashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// The mask widens the signed int to its unsigned 32-bit value, so -1 becomes
			// 4294967295.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || recent.contains(new Long(ssrc)));

		recent.add(new Long(ssrc));
		// LinkedHashSet keeps insertion order, so the first element is the oldest. It is dropped
		// once the set holds more than RECENT_COUNT values.
		if (recent.size() > RECENT_COUNT)
			recent.remove(recent.iterator().next());
		return ssrc;
	}
}
