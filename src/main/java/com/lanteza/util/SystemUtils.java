package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SystemUtils
{
	public static final boolean IS_OS_WINDOWS = osNameStartsWith("Windows");
	/**
	 * Both spellings of the Linux name are accepted.
	 */
	public static final boolean IS_OS_LINUX = osNameStartsWith("Linux") || osNameStartsWith("LINUX");
	public static final boolean IS_OS_MAC_OSX = osNameStartsWith("Mac OS X");

	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static final Locale defaultLocale = Locale.getDefault();

	// seconds from 1900-01-01 (NTP era 0) to 1970-01-01
	private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

	private static final Pattern variablePattern = Pattern.compile("\\$\\{[^}]*\\}");

	private static boolean osNameStartsWith(String prefix)
	{
		String osName = System.getProperty("os.name");
		return osName != null && osName.startsWith(prefix);
	}

	public static String expandEnvironmentVariables(String input)
	{
		return expandEnvironmentVariables(input, (Map)null);
	}

	/**
	 * Replaces each ${name} with the map's value for name (its text form), falling back to the
	 * system property; a name found in neither stays as written. Same rules as
	 * Bootstrap.expandEnvironmentVariables, but map values need not be strings.
	 */
	public static String expandEnvironmentVariables(String input, Map vars)
	{
		if (input == null)
			return null;

		Matcher matcher = variablePattern.matcher(input);
		StringBuilder output = new StringBuilder();
		int last = 0;
		while (matcher.find())
		{
			// Drops the "${" and "}" around the name.
			String name = matcher.group().substring(2, matcher.group().length() - 1);

			Object value = null;
			// A name that vars maps to null still falls back to the system property.
			if (vars != null && vars.containsKey(name))
				value = vars.get(name);
			if (value == null)
				value = System.getProperty(name);

			output.append(input, last, matcher.start());
			// Appended directly rather than with appendReplacement, so a $ or \ in a value needs
			// no escaping; unknown names keep their ${name} text.
			output.append(value == null ? matcher.group() : value.toString());
			last = matcher.end();
		}
		output.append(input.substring(last));
		return output.toString();
	}

	/**
	 * Adds the Bouncy Castle provider once (later calls find it installed).
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		// Synchronized so two threads cannot both find the provider missing and both add it.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
		{
			Provider provider = new BouncyCastleProvider();
			Security.addProvider(provider);
		}
	}

	/**
	 * 64-bit NTP timestamp for a Java time in milliseconds: seconds since 1900 in the high 32
	 * bits, fraction of a second in the low 32 bits.
	 */
	public static long toNTPTime(long systemTime)
	{
		// floorDiv and floorMod keep times before 1970 right: -1 ms becomes second -1 plus 999 ms.
		long seconds = Math.floorDiv(systemTime, 1000L) + NTP_EPOCH_OFFSET_SECONDS;
		long millis = Math.floorMod(systemTime, 1000L);
		// Milliseconds are scaled to 2^32 parts of a second, so 500 ms gives 0x80000000.
		long fraction = (millis << 32) / 1000L;
		return (seconds << 32) | fraction;
	}
}
