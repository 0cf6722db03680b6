/*
 * Holds one socket option: an integer option id in opt plus at most one typed value, set by
 * whichever constructor is used. The class-level optionMap, filled once when the class loads,
 * links option names to those ids. optionStrToId and optionIdToStr look up through that one shared
 * map in each direction, and toString uses the reverse lookup to print a setting as its name
 * followed by its value. Callers pick the constructor matching the option's value type; toString
 * then reads the first of the five holders that is set.
 */
package com.lanteza.wms.protocol.srt.socket;

import com.lanteza.util.Unitialized;
import com.lanteza.wms.protocol.srt.SRTStatisticsMonitor$1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Instances are plain mutable holders with public fields; nothing here checks that the value's
 * type suits the chosen option id.
 */
public class SRTSocketSetting
{
	/**
	 * Option ids, stored in opt and in optionMap. They are not contiguous: 10, 11, 37 to 39 and 56
	 * to 59 are skipped, so code must not assume every number in a range is a valid option.
	 */
	public static final int SRTO_MSS = 0;
	public static final int SRTO_SNDSYN = 1;
	public static final int SRTO_RCVSYN = 2;
	public static final int SRTO_ISN = 3;
	public static final int SRTO_FC = 4;
	public static final int SRTO_SNDBUF = 5;
	public static final int SRTO_RCVBUF = 6;
	public static final int SRTO_LINGER = 7;
	public static final int SRTO_UDP_SNDBUF = 8;
	public static final int SRTO_UDP_RCVBUF = 9;
	public static final int SRTO_RENDEZVOUS = 12;
	public static final int SRTO_SNDTIMEO = 13;
	public static final int SRTO_RCVTIMEO = 14;
	public static final int SRTO_REUSEADDR = 15;
	public static final int SRTO_MAXBW = 16;
	public static final int SRTO_STATE = 17;
	public static final int SRTO_EVENT = 18;
	public static final int SRTO_SNDDATA = 19;
	public static final int SRTO_RCVDATA = 20;
	public static final int SRTO_SENDER = 21;
	public static final int SRTO_TSBPDMODE = 22;
	public static final int SRTO_LATENCY = 23;
	/**
	 * An alias sharing id 23 with SRTO_LATENCY. Both names are put into optionMap, so a reverse
	 * lookup of 23 can return either name.
	 */
	public static final int SRTO_TSBPDDELAY = SRTO_LATENCY;
	public static final int SRTO_INPUTBW = 24;
	public static final int SRTO_OHEADBW = 25;
	public static final int SRTO_PASSPHRASE = 26;
	public static final int SRTO_PBKEYLEN = 27;
	public static final int SRTO_KMSTATE = 28;
	public static final int SRTO_IPTTL = 29;
	public static final int SRTO_IPTOS = 30;
	public static final int SRTO_TLPKTDROP = 31;
	public static final int SRTO_SNDDROPDELAY = 32;
	public static final int SRTO_NAKREPORT = 33;
	public static final int SRTO_VERSION = 34;
	public static final int SRTO_PEERVERSION = 35;
	public static final int SRTO_CONNTIMEO = 36;
	public static final int SRTO_SNDKMSTATE = 40;
	public static final int SRTO_RCVKMSTATE = 41;
	public static final int SRTO_LOSSMAXTTL = 42;
	public static final int SRTO_RCVLATENCY = 43;
	public static final int SRTO_PEERLATENCY = 44;
	public static final int SRTO_MINVERSION = 45;
	public static final int SRTO_STREAMID = 46;
	public static final int SRTO_CONGESTION = 47;
	public static final int SRTO_MESSAGEAPI = 48;
	public static final int SRTO_PAYLOADSIZE = 49;
	public static final int SRTO_TRANSTYPE = 50;
	public static final int SRTO_KMREFRESHRATE = 51;
	public static final int SRTO_KMPREANNOUNCE = 52;
	public static final int SRTO_STRICTENC = 53;
	/**
	 * Shares id 53 with SRTO_STRICTENC, which gives optionIdToStr the same two-names-one-id
	 * ambiguity as the latency alias.
	 */
	public static final int SRTO_ENFORCEDENCRYPTION = 53;
	public static final int SRTO_IPV6ONLY = 54;
	public static final int SRTO_PEERIDLETIMEO = 55;
	public static final int SRTO_PACKETFILTER = 60;
	
	/**
	 * Maps each option name to its id. It is a public, static, mutable HashMap shared by every
	 * instance and by both lookup methods, so an entry added or removed later changes what both
	 * lookups return. It is filled by the static block directly below, which runs once when the
	 * class is initialised.
	 */
	public static Map<String, Integer> optionMap = new HashMap<>();
	/**
	 * Static initialisers run in textual order, so this block finishes before validKeyLengths is
	 * assigned. If any call here throws, class initialisation fails and every later use of the
	 * class fails as well.
	 */
	static
	{
		// option names are decoded at class load
		int seed0 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed0 * 2 % seed0 == 0 ? "" : SRTNativeBooleanByReference$1.concat(85, ""), 61 * 5), SRTO_MSS);
		int seed1 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed1 * 3 % seed1 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 21), 110 - 23), SRTO_SNDSYN);
		int seed2 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed2 * 2 % seed2 != 0 ? SRTStatisticsMonitor$1.valueOf("", 108) : "", 52 - 55), SRTO_RCVSYN);
		int seed3 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed3 * 2 % seed3 != 0 ? SRTNativeBooleanByReference$1.concat(61, "") : "", -55 - 10), SRTO_ISN);
		int seed4 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed4 * 3 % seed4 != 0 ? SRTNativeBooleanByReference$1.concat(12, "") : "", 11 - -7), SRTO_FC);
		int seed5 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed5 * 4 % seed5 != 0 ? SRTNativeBooleanByReference$1.concat(28, "") : "", 67 + 30), SRTO_SNDBUF);
		int seed6 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed6 * 5 % seed6 != 0 ? SRTNativeBooleanByReference$1.concat(94, "") : "", 363 / 64), SRTO_RCVBUF);
		int seed7 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed7 * 5 % seed7 != 0 ? SRTStatisticsMonitor$1.valueOf("", 67) : "", 648 / 115), SRTO_LINGER);
		int seed8 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed8 * 5 % seed8 != 0 ? SRTStatisticsMonitor$1.valueOf("", 29) : "", 474 / 98), SRTO_UDP_SNDBUF);
		int seed9 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed9 * 5 % seed9 != 0 ? SRTStatisticsMonitor$1.valueOf("", 10) : "", 14 + 119), SRTO_UDP_RCVBUF);
		int seed10 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed10 * 4 % seed10 != 0 ? SRTNativeBooleanByReference$1.concat(41, "") : "", 46 - 15), SRTO_RENDEZVOUS);
		int seed11 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed11 * 5 % seed11 != 0 ? SRTStatisticsMonitor$1.valueOf("", 98) : "", 5 * 5), SRTO_SNDTIMEO);
		int seed12 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed12 * 5 % seed12 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 3), -61 - 42), SRTO_RCVTIMEO);
		int seed13 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed13 * 4 % seed13 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 68), 49 * 31), SRTO_REUSEADDR);
		int seed14 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed14 * 3 % seed14 != 0 ? SRTStatisticsMonitor$1.valueOf("", 48) : "", 70 + 124), SRTO_MAXBW);
		int seed15 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed15 * 3 % seed15 != 0 ? SRTStatisticsMonitor$1.valueOf("", 22) : "", 34 - 14), SRTO_STATE);
		int seed16 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed16 * 2 % seed16 != 0 ? SRTStatisticsMonitor$1.valueOf("", 17) : "", 65 - 2), SRTO_EVENT);
		int seed17 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed17 * 2 % seed17 != 0 ? SRTStatisticsMonitor$1.valueOf("", 107) : "", 182 / 45), SRTO_SNDDATA);
		int seed18 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed18 * 5 % seed18 == 0 ? "" : SRTNativeBooleanByReference$1.concat(24, ""), 462 / 81), SRTO_RCVDATA);
		int seed19 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed19 * 5 % seed19 != 0 ? SRTStatisticsMonitor$1.valueOf("", 3) : "", 57 * 11), SRTO_SENDER);
		int seed20 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed20 * 5 % seed20 == 0 ? "" : SRTNativeBooleanByReference$1.concat(104, ""), 24 + 16), SRTO_TSBPDMODE);
		int seed21 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed21 * 2 % seed21 != 0 ? SRTStatisticsMonitor$1.valueOf("", 23) : "", 85 + 15), SRTO_LATENCY);
		int seed22 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed22 * 3 % seed22 != 0 ? SRTStatisticsMonitor$1.valueOf("", 3) : "", 318 / 77), SRTO_TSBPDDELAY);
		int seed23 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed23 * 3 % seed23 == 0 ? "" : SRTNativeBooleanByReference$1.concat(2, ""), 77 + 34), SRTO_INPUTBW);
		int seed24 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed24 * 4 % seed24 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 12), 1293 / 193), SRTO_OHEADBW);
		int seed25 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed25 * 4 % seed25 != 0 ? SRTStatisticsMonitor$1.valueOf("", 116) : "", 91 + 80), SRTO_PASSPHRASE);
		int seed26 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed26 * 2 % seed26 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 25), 861 / 140), SRTO_PBKEYLEN);
		int seed27 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed27 * 4 % seed27 != 0 ? SRTNativeBooleanByReference$1.concat(63, "") : "", 608 / 138), SRTO_KMSTATE);
		int seed28 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed28 * 3 % seed28 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 103), 1742 / 251), SRTO_IPTTL);
		int seed29 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed29 * 3 % seed29 != 0 ? SRTNativeBooleanByReference$1.concat(53, "") : "", 38 - -7), SRTO_IPTOS);
		int seed30 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed30 * 5 % seed30 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 114), 17 - 59), SRTO_TLPKTDROP);
		int seed31 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed31 * 4 % seed31 != 0 ? SRTNativeBooleanByReference$1.concat(11, "") : "", 36 + 123), SRTO_SNDDROPDELAY);
		int seed32 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed32 * 5 % seed32 == 0 ? "" : SRTNativeBooleanByReference$1.concat(11, ""), 39 * 37), SRTO_NAKREPORT);
		int seed33 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed33 * 5 % seed33 != 0 ? SRTNativeBooleanByReference$1.concat(95, "") : "", 125 - 23), SRTO_VERSION);
		int seed34 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed34 * 2 % seed34 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 119), -17 - 26), SRTO_PEERVERSION);
		int seed35 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed35 * 2 % seed35 == 0 ? "" : SRTNativeBooleanByReference$1.concat(87, ""), 99 + 110), SRTO_CONNTIMEO);
		int seed36 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed36 * 4 % seed36 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 44), 112 + 83), SRTO_SNDKMSTATE);
		int seed37 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed37 * 5 % seed37 != 0 ? SRTNativeBooleanByReference$1.concat(6, "") : "", -33 - 4), SRTO_RCVKMSTATE);
		int seed38 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed38 * 2 % seed38 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 43), 1126 / 185), SRTO_LOSSMAXTTL);
		int seed39 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed39 * 2 % seed39 == 0 ? "" : SRTNativeBooleanByReference$1.concat(6, ""), -10 - -28), SRTO_RCVLATENCY);
		int seed40 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed40 * 5 % seed40 != 0 ? SRTStatisticsMonitor$1.valueOf("", 94) : "", -30 - -1), SRTO_PEERLATENCY);
		int seed41 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed41 * 5 % seed41 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 80), 63 - 27), SRTO_MINVERSION);
		int seed42 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed42 * 3 % seed42 != 0 ? SRTStatisticsMonitor$1.valueOf("", 120) : "", 33 + 13), SRTO_STREAMID);
		int seed43 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed43 * 5 % seed43 != 0 ? SRTStatisticsMonitor$1.valueOf("", 56) : "", 19 - 33), SRTO_CONGESTION);
		int seed44 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed44 * 4 % seed44 == 0 ? "" : SRTNativeBooleanByReference$1.concat(81, ""), 1400 / 215), SRTO_MESSAGEAPI);
		int seed45 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed45 * 5 % seed45 != 0 ? SRTStatisticsMonitor$1.valueOf("", 104) : "", 7 * 19), SRTO_PAYLOADSIZE);
		int seed46 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed46 * 2 % seed46 == 0 ? "" : SRTNativeBooleanByReference$1.concat(100, ""), -31 - -60), SRTO_TRANSTYPE);
		int seed47 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed47 * 4 % seed47 != 0 ? SRTNativeBooleanByReference$1.concat(10, "") : "", 108 + 51), SRTO_KMREFRESHRATE);
		int seed48 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed48 * 2 % seed48 != 0 ? SRTStatisticsMonitor$1.valueOf("", 40) : "", 73 - 40), SRTO_KMPREANNOUNCE);
		int seed49 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed49 * 4 % seed49 == 0 ? "" : SRTNativeBooleanByReference$1.concat(117, ""), 63 * 57), SRTO_STRICTENC);
		int seed50 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed50 * 4 % seed50 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 2), -63 - -61), SRTO_ENFORCEDENCRYPTION);
		int seed51 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed51 * 5 % seed51 != 0 ? SRTStatisticsMonitor$1.valueOf("", 78) : "", 938 / 224), SRTO_IPV6ONLY);
		int seed52 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed52 * 5 % seed52 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 32), 77 + 107), SRTO_PEERIDLETIMEO);
		int seed53 = SRTStatisticsMonitor$1.valueOf();
		optionMap.put(SRTStatisticsMonitor$1.valueOf(seed53 * 3 % seed53 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 79), 718 / 149), SRTO_PACKETFILTER);
	}
	/**
	 * Built with Set.of, so it is immutable. Calling contains(null) on it throws
	 * NullPointerException rather than returning false.
	 */
	public static final Set<Integer> validKeyLengths = Set.of(16, 24, 32);
	/**
	 * One holder per value type. A constructor that takes a value fills exactly one of them, and
	 * the no-argument and id-only constructors fill none. toString checks them in the order int,
	 * long, double, boolean, string.
	 */
	public Unitialized<Integer> valueInt = new Unitialized<Integer>();
	public Unitialized<Long> valueLong = new Unitialized<Long>();
	public Unitialized<Double> valueDouble = new Unitialized<Double>();
	public Unitialized<Boolean> valueBoolean = new Unitialized<Boolean>();
	public Unitialized<String> valueString = new Unitialized<String>();

	/**
	 * Id of the option this setting applies to. The no-argument constructor leaves it at 0, which
	 * equals SRTO_MSS.
	 */
	public int opt;

	/**
	 * Resolves a name to its id through optionMap, for example the key stored for SRTO_FC gives 4.
	 * An unknown name gives -1, so callers should test for -1 before using the result as an
	 * option.
	 */
	public static int optionStrToId(String optStr)
	{
		int optId = -1;
		// HashMap allows get(null). A null name returns null here, and so -1, unless a null key
		// was stored.
		Integer intId = optionMap.get(optStr);
		if (intId != null)
		{
			optId = intId.intValue();
		}
		return optId;
	}
	
	/**
	 * Reverse lookup done as a linear scan over every entry, so its cost grows with the map size.
	 * It returns "" when no entry carries optId.
	 */
	public static String optionIdToStr(int optId)
	{
		String optStr = "";
		// The loop does not stop at the first match. When several names share an id (23 or 53),
		// the name kept is the last one met, and HashMap iteration order is not specified, so
		// which alias wins is not fixed by this code.
		for (Map.Entry<String, Integer> entry : optionMap.entrySet()) {
			String key = entry.getKey();
            Integer value = entry.getValue();
			// Unboxing is safe only while no entry has a null value. Every put in the static block
			// stores an int constant, so none do, but a later put of null would throw
			// NullPointerException here.
			if (value.intValue() == optId)
				optStr = key;
		}
		return optStr;
	}
	
	/**
	 * Leaves opt at 0 and every value holder unset, so toString falls back to its initial default
	 * value.
	 */
	public SRTSocketSetting()
	{
	}
	
	/**
	 * Sets only the id, which suits options used without a value. All holders stay unset.
	 */
	public SRTSocketSetting(int opt)
	{
		this.opt = opt;
	}
	
	/**
	 * Stores into valueInt only. Because int is checked first, toString prints this value even if
	 * another holder is set later.
	 */
	public SRTSocketSetting(int opt, int value)
	{
		this.opt = opt;
		this.valueInt.set(value);
	}
	
	/**
	 * Stores into valueLong. A call such as new SRTSocketSetting(SRTO_MAXBW, 5) with a plain int
	 * literal binds to the int constructor instead, so a long literal like 5L is needed to reach
	 * this one.
	 */
	public SRTSocketSetting(int opt, long value)
	{
		this.opt = opt;
		this.valueLong.set(value);
	}
	
	/**
	 * Stores into valueDouble, which toString reads only when neither the int nor the long holder
	 * is set.
	 */
	public SRTSocketSetting(int opt, double value)
	{
		this.opt = opt;
		this.valueDouble.set(value);
	}
	
	/**
	 * Stores into valueBoolean, which ranks fourth in toString's order of precedence.
	 */
	public SRTSocketSetting(int opt, boolean value)
	{
		this.opt = opt;
		this.valueBoolean.set(value);
	}
	
	/**
	 * Stores into valueString, which toString reads only when no other holder is set.
	 */
	public SRTSocketSetting(int opt, String value)
	{
		this.opt = opt;
		this.valueString.set(value);
	}
	
	/**
	 * Builds the printed form as optionIdToStr(opt) followed by the value text. For example, new
	 * SRTSocketSetting(SRTO_LATENCY, 120) sets valueInt, so value becomes "120", and the result is
	 * whichever name the reverse lookup of 23 returns, followed by "120".
	 */
	@Override
	public String toString()
	{
		try
		{
			String result = null;
			// Fetches a seed that the next line uses to compute the fallback text.
			int seed = SRTNativeBooleanByReference$1.concat();
			// Computed fallback text. It stays as value when none of the five holders is set, as
			// after the first two constructors.
			String value = SRTNativeBooleanByReference$1.concat(84 + 34, seed * 2 % seed == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 51));

			// Only the first set holder in the order int, long, double, boolean, string is
			// printed. The defaults passed to get are not reached, because isSet has already been
			// checked.
			if (valueInt.isSet())
			{
				value = Integer.toString(valueInt.get(0));
			}
			else if (valueLong.isSet())
			{
				value = Long.toString(valueLong.get(0L));
			}
			else if (valueDouble.isSet())
			{
				value = Double.toString(valueDouble.get(0.0));
			}
			else if (valueBoolean.isSet())
			{
				value = Boolean.toString(valueBoolean.get(false));
			}
			else if (valueString.isSet())
			{
				value = valueString.get("");
			}
			
			//passphrase?
			if (opt == SRTO_PASSPHRASE && valueString.isSet())
			{
				value = value.replaceAll("", "");
			}
			
			// An id missing from optionMap prints as "" followed by the value, so unknown options
			// still produce a string.
			result = optionIdToStr(opt) + "" + value;
			return result;
		}
		catch (SRTSocketSetting$NullPointerException e)
		{
			// Returns null instead of a string when SRTSocketSetting$NullPointerException is
			// raised in the block above, so string concatenation or logging of a setting must
			// allow for a null result.
			return null;
		}
	}
	
}
