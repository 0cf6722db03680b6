/*
 * Handles a client's connect request on a virtual host. It reads the connection properties object
 * and records its values on the Client, then resolves the application and instance named in the
 * connection URL. The instance's connection counter and its module functions accept or refuse the
 * client, and an accept or reject response is queued on the client's response list. Application
 * lookup, admission and the later accept or reject bookkeeping each run under the vhost's
 * application write lock. At two points, byte arrays derived from lc and from BigIntegers in
 * MediaStreamBase.sinfo are compared, and a mismatch ends the process. String constants come from
 * static tables and helper calls, and serializeInt writes a variable-length integer on its own,
 * apart from the connect path.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All fields and methods declared here are static. connect keeps each request's state in locals,
 * so the only state shared between calls is the two public flags, the tables and lc.
 */
public class ModuleConnect extends ModuleBase {

    public static final String LIVEREPEATERSWFURL = "";

    /**
     * Read once per accepted connection; when false, no capabilities object is placed at body
     * index 2 of the accept response. It is a public mutable static, so a change affects every
     * later connect in the JVM, and nothing here synchronizes it.
     */
    public static boolean sendCapabilities = true;
    /**
     * Read once per accepted connection; when false, the accept response carries no version mixed
     * array. Like sendCapabilities, a change applies to every later connect.
     */
    public static boolean sendVersionArray = true;

    /**
     * Holds two string tables that the static initializer fills the first time this nested class
     * is touched, through getK2 or getP2. Each entry is whatever JSON.concat or Base64.indexOf
     * returns for an int computed from constant arithmetic, so the text is known only at runtime.
     */
    static final class EncodedStringTables {

        /**
         * getK2 hands out this array itself, not a copy, so a caller's writes to it change what
         * later callers see.
         */
        static String[] keyStrings = {
            JSON.concat("", 25 - -4),
            JSON.concat("", 37 + 69),
            Base64.indexOf(57 * 43, ""),
            JSON.concat("", 34 - 42),
            Base64.indexOf(29 * 25, ""),
            Base64.indexOf(59 * 63, ""),
            JSON.concat("", 126 - 62),
            JSON.concat("", 17 * 41),
            JSON.concat("", 902 / 161),
            JSON.concat("", 63 - 47),
            Base64.indexOf(103 - 51, ""),
            JSON.concat("", 892 / 181),
            Base64.indexOf(11 - 43, ""),
            JSON.concat("", 5 * 9),
            JSON.concat("", 117 + 85),
            Base64.indexOf(585 / 183, ""),
            JSON.concat("", 57 + 108),
            JSON.concat("", 47 + 47),
            Base64.indexOf(2 - -30, ""),
            Base64.indexOf(606 / 92, ""),
            JSON.concat("", 677 / 168),
            JSON.concat("", 14 + 33),
            Base64.indexOf(-27 - -52, ""),
            Base64.indexOf(28 + 39, ""),
            Base64.indexOf(54 - -42, ""),
            Base64.indexOf(440 / 101, ""),
            JSON.concat("", 47 * 61),
            Base64.indexOf(25 - -62, ""),
            Base64.indexOf(1133 / 222, ""),
            JSON.concat("", 1123 / 202),
            Base64.indexOf(-107 + 120, ""),
            JSON.concat("", 118 + 50),
            Base64.indexOf(52 - -7, ""),
            Base64.indexOf(19 * 7, ""),
            JSON.concat("", 110 + 122),
            JSON.concat("", 567 / 133),
            Base64.indexOf(11 * 51, ""),
            Base64.indexOf(109 + 97, ""),
            Base64.indexOf(661 / 220, ""),
            JSON.concat("", 35 * 43),
            JSON.concat("", 734 / 241),
            Base64.indexOf(147 / 33, ""),
            JSON.concat("", 34 + 3),
            JSON.concat("", 67 + 27),
            JSON.concat("", 48 + 75),
            Base64.indexOf(-66 - -20, ""),
            JSON.concat("", 54 - 27),
            JSON.concat("", 1324 / 195),
            Base64.indexOf(11 * 15, ""),
            Base64.indexOf(-4 - -42, ""),
            Base64.indexOf(558 / 95, ""),
            Base64.indexOf(57 * 53, ""),
            Base64.indexOf(64 + 42, ""),
            Base64.indexOf(41 * 31, ""),
            Base64.indexOf(75 + 113, ""),
            JSON.concat("", 20 - 43),
            JSON.concat("", -11 - 23),
            Base64.indexOf(43 * 29, ""),
            Base64.indexOf(2 + 123, ""),
            Base64.indexOf(595 / 98, ""),
            Base64.indexOf(34 - 11, ""),
            JSON.concat("", 14 + 11),
            JSON.concat("", 1457 / 248),
            JSON.concat("", 12 - -63),
            Base64.indexOf(63 * 7, ""),
            JSON.concat("", 50 - -57),
            Base64.indexOf(43 - -47, ""),
            JSON.concat("", -20 - 40),
            Base64.indexOf(45 * 47, ""),
            Base64.indexOf(37 * 15, ""),
            Base64.indexOf(-9 - 46, ""),
            JSON.concat("", 823 / 122),
            Base64.indexOf(3 + 7, ""),
            Base64.indexOf(7 * 45, ""),
            JSON.concat("", 52 - 24),
            JSON.concat("", 29 * 19),
            JSON.concat("", 365 / 103),
            JSON.concat("", 41 - -54),
            JSON.concat("", -16 - 9),
            JSON.concat("", 49 * 21),
            Base64.indexOf(90 - 61, ""),
            JSON.concat("", 10 + 113),
            Base64.indexOf(1119 / 227, ""),
            JSON.concat("", 34 - 14),
            JSON.concat("", 37 * 53),
            JSON.concat("", 27 * 13),
            Base64.indexOf(33 * 9, ""),
            Base64.indexOf(23 * 17, ""),
            JSON.concat("", -51 - 20),
            Base64.indexOf(20 + 39, ""),
            Base64.indexOf(426 / 66, ""),
            Base64.indexOf(59 * 29, ""),
            Base64.indexOf(29 + 89, ""),
            JSON.concat("", 71 + 26),
            JSON.concat("", 117 + 97),
            JSON.concat("", 3 * 3),
            Base64.indexOf(17 * 15, ""),
            Base64.indexOf(43 * 61, ""),
            JSON.concat("", 3 * 31),
            JSON.concat("", 28 + 116)
        };

        /**
         * Read one entry at a time by getP2. An index outside the array throws
         * ArrayIndexOutOfBoundsException.
         */
        static String[] valueStrings = {
            Base64.indexOf(61 - 12, ""),
            Base64.indexOf(53 * 21, ""),
            JSON.concat("", 37 - 3),
            JSON.concat("", 21 + 17),
            Base64.indexOf(62 - 54, ""),
            Base64.indexOf(15 - 12, ""),
            Base64.indexOf(4 + 12, ""),
            JSON.concat("", 100 + 24),
            JSON.concat("", 23 * 41),
            JSON.concat("", 52 - 1),
            Base64.indexOf(37 * 39, ""),
            Base64.indexOf(10 - 38, ""),
            JSON.concat("", 507 / 147),
            JSON.concat("", 76 + 72),
            JSON.concat("", 934 / 229),
            JSON.concat("", 21 * 53),
            Base64.indexOf(870 / 154, ""),
            JSON.concat("", 546 / 128),
            Base64.indexOf(1692 / 246, ""),
            Base64.indexOf(-32 - 3, ""),
            JSON.concat("", -65 - -56),
            JSON.concat("", 59 * 39),
            JSON.concat("", 25 - 29),
            JSON.concat("", -43 - -1),
            JSON.concat("", 17 * 43),
            JSON.concat("", 3 - -25),
            Base64.indexOf(-65 - -44, ""),
            JSON.concat("", 2 + 85),
            JSON.concat("", 34 - 41),
            JSON.concat("", 7 * 37),
            JSON.concat("", 39 + 92),
            JSON.concat("", -36 - 12),
            JSON.concat("", 25 * 61),
            Base64.indexOf(369 / 59, ""),
            Base64.indexOf(-32 + 65, ""),
            JSON.concat("", 31 * 27),
            JSON.concat("", -59 - -24),
            JSON.concat("", 62 - 58),
            Base64.indexOf(100 + 103, ""),
            Base64.indexOf(25 + 55, ""),
            JSON.concat("", -24 - 53),
            JSON.concat("", 9 - 15),
            JSON.concat("", 57 + 103),
            Base64.indexOf(682 / 134, ""),
            JSON.concat("", 54 + 6),
            JSON.concat("", -4 - 44),
            JSON.concat("", 72 + 46),
            JSON.concat("", 62 - 35),
            JSON.concat("", 11 - 6),
            JSON.concat("", 7 * 63),
            Base64.indexOf(55 + 89, ""),
            JSON.concat("", 52 + 98),
            Base64.indexOf(1491 / 230, ""),
            Base64.indexOf(53 * 41, ""),
            Base64.indexOf(9 * 53, ""),
            JSON.concat("", -18 - -28),
            JSON.concat("", 33 + 22),
            Base64.indexOf(7 * 5, ""),
            JSON.concat("", 124 + 122),
            Base64.indexOf(883 / 148, ""),
            Base64.indexOf(21 * 25, ""),
            Base64.indexOf(1719 / 251, ""),
            Base64.indexOf(33 * 15, ""),
            JSON.concat("", 189 / 58),
            JSON.concat("", 1325 / 202),
            JSON.concat("", 94 + 64),
            JSON.concat("", 45 * 19),
            Base64.indexOf(5 * 5, ""),
            JSON.concat("", -42 - -5),
            Base64.indexOf(22 - -39, ""),
            JSON.concat("", 208 / 46),
            Base64.indexOf(20 - -61, ""),
            Base64.indexOf(1027 / 168, ""),
            Base64.indexOf(22 - -22, ""),
            JSON.concat("", 480 / 139),
            Base64.indexOf(7 + 33, ""),
            Base64.indexOf(17 * 35, ""),
            Base64.indexOf(5 * 29, ""),
            Base64.indexOf(35 * 57, ""),
            Base64.indexOf(57 * 31, ""),
            JSON.concat("", 1165 / 193),
            JSON.concat("", 912 / 179),
            Base64.indexOf(5 - -59, ""),
            JSON.concat("", 57 * 55),
            Base64.indexOf(1034 / 241, ""),
            JSON.concat("", 29 * 51),
            JSON.concat("", 104 + 74),
            Base64.indexOf(76 + 50, ""),
            JSON.concat("", 11 * 45),
            JSON.concat("", 51 * 7),
            Base64.indexOf(-61 - -53, ""),
            Base64.indexOf(55 * 35, ""),
            Base64.indexOf(8 + 9, ""),
            JSON.concat("", 436 / 127),
            Base64.indexOf(617 / 177, ""),
            JSON.concat("", 1547 / 230),
            Base64.indexOf(-14 - 5, ""),
            Base64.indexOf(9 * 33, ""),
            Base64.indexOf(209 / 36, ""),
            JSON.concat("", 120 + 15)
        };
    }

    /**
     * The int tables sit in their own nested class, so they initialize independently of the string
     * tables. Within this class only routeTable is read, through getS2.
     */
    static final class IntTables {
        static int[] intTable0 = {};
        static int[] intTable1 = {};
        static int[] intTable2 = {};
        static int[] intTable3 = {};
        static int[] intTable4 = {};
        static int[] intTable5 = {};
        static int[] intTable6 = {};
        static int[] intTable7 = {};
        static int[] intTable8 = {};
        static int[] intTable9 = {};
        static int[] intTable10 = {};
        static int[] intTable11 = {};
        static int[] intTable12 = {};
        static int[] intTable13 = {};
        static int[] intTable14 = {};
        static int[] intTable15 = {};
        static int[] intTable16 = {};
        static int[] intTable17 = {};
        static int[] intTable18 = {};
        static int[] intTable19 = {};
        static int[] intTable20 = {};
        static int[] intTable21 = {};
        static int[] intTable22 = {};
        static int[] intTable23 = {};
        static int[] intTable24 = {};
        static int[] intTable25 = {};
        static int[] intTable26 = {};
        static int[] intTable27 = {};
        static int[] intTable28 = {};
        static int[] intTable29 = {};
        static int[] intTable30 = {};
        static int[] intTable31 = {};
        static int[] intTable32 = {};
        static int[] intTable33 = {};
        static int[] intTable34 = {};
        static int[] intTable35 = {};
        static int[] intTable36 = {};
        static int[] intTable37 = {};
        static int[] intTable38 = {};
        static int[] intTable39 = {};
        static int[] intTable40 = {};
        static int[] intTable41 = {};
        static int[] intTable42 = {};
        static int[] intTable43 = {};
        static int[] intTable44 = {};
        static int[] intTable45 = {};
        static int[] intTable46 = {};
        static int[] intTable47 = {};
        static int[] intTable48 = {};
        static int[] intTable49 = {};

        /**
         * getS2 returns its rows as stored, so a caller holds the table's own inner arrays.
         */
        static int[][] routeTable = {};
    }

    /**
     * Separate holder for the strings used on the connect path. It initializes on the first getN
     * or getNS call, and that call evaluates every entry's helper call at once.
     */
    static final class EncodedStrings {
        /**
         * Indexed directly by getN and with an offset of 26 by getNS. The entries have no names,
         * so callers depend on their positions staying fixed.
         */
        static String[] connectStrings = {
            JSON.concat("", 29 + 76),
            JSON.concat("", 45 * 3),
            JSON.concat("", -23 - -34),
            Base64.indexOf(746 / 192, ""),
            Base64.indexOf(27 * 7, ""),
            JSON.concat("", 3 * 41),
            JSON.concat("", 94 + 73),
            JSON.concat("", 544 / 155),
            JSON.concat("", 292 / 84),
            Base64.indexOf(497 / 87, ""),
            Base64.indexOf(-36 - -25, ""),
            Base64.indexOf(53 * 47, ""),
            Base64.indexOf(204 / 35, ""),
            JSON.concat("", 46 + 26),
            JSON.concat("", 45 * 43),
            JSON.concat("", 76 + 86),
            JSON.concat("", 124 + 65),
            JSON.concat("", 957 / 141),
            Base64.indexOf(63 * 57, ""),
            JSON.concat("", 25 * 13),
            Base64.indexOf(619 / 89, ""),
            JSON.concat("", 42 - 33),
            JSON.concat("", 10 + 119),
            JSON.concat("", 37 * 9),
            Base64.indexOf(28 - 50, ""),
            JSON.concat("", 7 * 9),
            Base64.indexOf(72 - 33, ""),
            JSON.concat("", -38 - 52),
            JSON.concat("", 30 - 52),
            JSON.concat("", 37 * 31),
            Base64.indexOf(48 - -16, ""),
            Base64.indexOf(53 * 33, ""),
            Base64.indexOf(-17 - -23, ""),
            Base64.indexOf(53 - -46, ""),
            JSON.concat("", 18 - 19),
            Base64.indexOf(51 * 53, ""),
            Base64.indexOf(359 / 97, ""),
            Base64.indexOf(-63 - -4, ""),
            Base64.indexOf(62 - 50, ""),
            JSON.concat("", 13 * 41),
            JSON.concat("", 17 * 45),
            JSON.concat("", 39 + 121),
            JSON.concat("", 11 * 11),
            JSON.concat("", 21 - -47),
            JSON.concat("", 10 + 112),
            Base64.indexOf(48 - 37, ""),
            Base64.indexOf(99 + 55, ""),
            Base64.indexOf(43 + 115, ""),
            Base64.indexOf(23 * 27, ""),
            Base64.indexOf(24 + 49, ""),
            Base64.indexOf(1399 / 208, ""),
            JSON.concat("", 125 - 53),
            JSON.concat("", 23 * 33),
            JSON.concat("", 59 + 81),
            Base64.indexOf(29 - -23, ""),
            JSON.concat("", 87 + 98),
            Base64.indexOf(29 + 96, ""),
            Base64.indexOf(69 - 42, ""),
            JSON.concat("", 57 * 33),
            Base64.indexOf(560 / 92, ""),
            Base64.indexOf(3 * 25, ""),
            Base64.indexOf(6 + 44, ""),
            Base64.indexOf(63 - 46, ""),
            Base64.indexOf(1150 / 188, ""),
            JSON.concat("", -52 - -31),
            Base64.indexOf(-8 - 8, ""),
            JSON.concat("", 29 * 55),
            JSON.concat("", 907 / 246),
            JSON.concat("", 55 * 47),
            Base64.indexOf(59 * 51, ""),
            JSON.concat("", 69 - 22),
            Base64.indexOf(45 - -22, ""),
            JSON.concat("", 25 * 3),
            JSON.concat("", -15 + 53),
            JSON.concat("", 9 * 9),
            JSON.concat("", 31 - 16),
            Base64.indexOf(43 * 35, ""),
            Base64.indexOf(52 - 26, ""),
            JSON.concat("", 36 + 82),
            Base64.indexOf(36 + 65, ""),
            JSON.concat("", 368 / 53),
            JSON.concat("", 367 / 101),
            Base64.indexOf(59 * 37, ""),
            Base64.indexOf(55 * 57, ""),
            Base64.indexOf(15 * 53, ""),
            Base64.indexOf(-6 - -35, ""),
            JSON.concat("", -18 - -61),
            Base64.indexOf(26 - 45, ""),
            Base64.indexOf(13 * 27, ""),
            JSON.concat("", -20 - -59),
            JSON.concat("", -38 - -12),
            Base64.indexOf(-25 - -24, ""),
            Base64.indexOf(64 - 16, ""),
            Base64.indexOf(7 * 23, ""),
            JSON.concat("", -12 - 51),
            JSON.concat("", 476 / 96),
            Base64.indexOf(1174 / 184, ""),
            JSON.concat("", -54 - -45),
            JSON.concat("", 440 / 112),
            Base64.indexOf(-39 - -5, ""),
            JSON.concat("", 21 * 59),
            Base64.indexOf(11 * 9, ""),
            Base64.indexOf(-46 - 59, ""),
            Base64.indexOf(3 - 24, ""),
            Base64.indexOf(37 * 49, ""),
            Base64.indexOf(23 * 5, ""),
            JSON.concat("", 7 * 37),
            Base64.indexOf(-30 - 3, ""),
            Base64.indexOf(917 / 175, ""),
            JSON.concat("", -53 - 34),
            JSON.concat("", -40 - 48),
            Base64.indexOf(671 / 105, ""),
            Base64.indexOf(93 + 37, ""),
            Base64.indexOf(27 * 17, ""),
            JSON.concat("", 49 - 63),
            JSON.concat("", 63 * 59),
            Base64.indexOf(-28 - 4, ""),
            JSON.concat("", 21 * 33),
            JSON.concat("", 1061 / 222),
            Base64.indexOf(338 / 73, ""),
            JSON.concat("", 450 / 67),
            Base64.indexOf(7 * 33, ""),
            JSON.concat("", 48 - -35),
            Base64.indexOf(-42 - 50, ""),
            JSON.concat("", -60 - -6),
            Base64.indexOf(994 / 167, ""),
            Base64.indexOf(568 / 106, ""),
            Base64.indexOf(62 + 98, ""),
            Base64.indexOf(-66 - -41, ""),
            Base64.indexOf(33 * 49, ""),
            Base64.indexOf(108 + 26, ""),
            JSON.concat("", 1254 / 218),
            JSON.concat("", -8 - -62),
            Base64.indexOf(-9 + 41, ""),
            JSON.concat("", 608 / 101),
            Base64.indexOf(448 / 90, ""),
            JSON.concat("", 783 / 170),
            Base64.indexOf(115 + 21, ""),
            Base64.indexOf(63 * 17, ""),
            JSON.concat("", 21 * 61),
            JSON.concat("", 1326 / 209),
            JSON.concat("", 35 * 63),
            Base64.indexOf(360 / 94, ""),
            JSON.concat("", 15 * 27),
            JSON.concat("", 498 / 125),
            JSON.concat("", 621 / 122),
            Base64.indexOf(35 * 19, ""),
            Base64.indexOf(58 - 52, ""),
            Base64.indexOf(15 + 84, ""),
            JSON.concat("", 45 * 31),
            JSON.concat("", 5 * 31),
            Base64.indexOf(57 - 7, ""),
            JSON.concat("", 55 - -54),
            Base64.indexOf(7 * 31, ""),
            JSON.concat("", 54 + 85),
            JSON.concat("", -34 - 26),
            JSON.concat("", 88 + 59),
            Base64.indexOf(41 * 5, ""),
            JSON.concat("", -63 - -45),
            Base64.indexOf(882 / 208, ""),
            Base64.indexOf(29 * 31, ""),
            JSON.concat("", 48 - 34),
            JSON.concat("", 103 - 35),
            JSON.concat("", -18 - -1),
            JSON.concat("", 194 / 35),
            Base64.indexOf(-31 - 39, ""),
            JSON.concat("", 37 * 39),
            Base64.indexOf(-39 - 60, ""),
            Base64.indexOf(61 * 7, ""),
            Base64.indexOf(37 - 41, ""),
            Base64.indexOf(-45 + 89, ""),
            JSON.concat("", 400 / 91),
            Base64.indexOf(478 / 85, ""),
            Base64.indexOf(-10 - 60, ""),
            JSON.concat("", 1109 / 187),
            Base64.indexOf(57 - 32, ""),
            Base64.indexOf(1 + 118, ""),
            JSON.concat("", 45 * 31),
            JSON.concat("", 65 + 106),
            JSON.concat("", -4 - -42),
            Base64.indexOf(-53 - -11, ""),
            Base64.indexOf(47 - 28, ""),
            Base64.indexOf(9 * 61, ""),
            JSON.concat("", 23 + 65),
            JSON.concat("", 835 / 147),
            Base64.indexOf(-12 - 54, ""),
            JSON.concat("", 209 / 43),
            Base64.indexOf(1287 / 190, ""),
            JSON.concat("", 33 * 43),
            Base64.indexOf(-42 - -3, ""),
            JSON.concat("", 45 * 23),
            JSON.concat("", 5 * 47),
            JSON.concat("", 53 * 7),
            Base64.indexOf(414 / 95, ""),
            JSON.concat("", 525 / 81),
            Base64.indexOf(-23 - 28, ""),
            JSON.concat("", 787 / 250),
            JSON.concat("", -6 - 31),
            Base64.indexOf(95 + 63, ""),
            Base64.indexOf(116 - 48, ""),
            Base64.indexOf(322 / 94, ""),
            JSON.concat("", 46 + 81),
            JSON.concat("", -63 - 5),
            Base64.indexOf(31 - 7, ""),
            JSON.concat("", 25 + 105),
            JSON.concat("", 453 / 132),
            Base64.indexOf(35 * 61, ""),
            JSON.concat("", 1396 / 250),
            Base64.indexOf(5 * 27, ""),
            Base64.indexOf(211 / 32, ""),
            JSON.concat("", 63 * 25),
            Base64.indexOf(-51 - 60, ""),
            JSON.concat("", 20 - 62),
            JSON.concat("", 1184 / 188),
            JSON.concat("", 80 - 30),
            JSON.concat("", 61 - -31),
            Base64.indexOf(174 / 45, ""),
            Base64.indexOf(15 * 11, ""),
            JSON.concat("", 27 * 9),
            Base64.indexOf(3 * 31, ""),
            Base64.indexOf(59 * 29, ""),
            Base64.indexOf(17 * 43, ""),
            Base64.indexOf(-56 - -62, ""),
            Base64.indexOf(61 - -57, ""),
            Base64.indexOf(106 - 17, ""),
            Base64.indexOf(-12 - 57, ""),
            Base64.indexOf(12 + 89, ""),
            JSON.concat("", -29 - 16),
            JSON.concat("", 27 + 75),
            JSON.concat("", -10 - 6),
            Base64.indexOf(74 + 102, ""),
            JSON.concat("", 1085 / 175),
            Base64.indexOf(61 * 59, ""),
            Base64.indexOf(67 - 39, ""),
            JSON.concat("", 56 - 16),
            JSON.concat("", 29 * 41),
            Base64.indexOf(-42 - -13, ""),
            Base64.indexOf(108 - 33, ""),
            Base64.indexOf(20 + 101, ""),
            Base64.indexOf(29 * 61, ""),
            Base64.indexOf(30 - -11, ""),
            Base64.indexOf(48 - -45, ""),
            Base64.indexOf(-34 - 14, ""),
            Base64.indexOf(86 + 55, ""),
            JSON.concat("", 22 + 22),
            JSON.concat("", 13 + 92),
            Base64.indexOf(29 * 13, ""),
            JSON.concat("", 81 - 43),
            Base64.indexOf(-41 - -7, ""),
            Base64.indexOf(1479 / 229, ""),
            Base64.indexOf(-64 - 8, ""),
            JSON.concat("", -66 - -55)
        };
    }

    /**
     * Returns the row of routeTable at iarg as stored, not a copy. An index outside the table
     * throws.
     */
    public static int[] getS2(int iarg) {
        return IntTables.routeTable[iarg];
    }

    /**
     * Returns keyStrings itself. Its first use triggers EncodedStringTables initialization, which
     * builds valueStrings as well.
     */
    public static String[] getK2() {
        return EncodedStringTables.keyStrings;
    }

    /**
     * Returns connectStrings[iarg]. The first call builds the whole connectStrings table.
     */
    public static String getN(int iarg) {
        return EncodedStrings.connectStrings[iarg];
    }

    /**
     * Shifts the index by 26, so getNS(0) is getN(26) and getNS(3) is getN(29). i must be below
     * the table length minus 26.
     */
    public static String getNS(int i) {
        return getN(i + 26);
    }

    /**
     * Returns valueStrings[iarg]. It shares initialization with getK2, since both tables live in
     * EncodedStringTables.
     */
    public static String getP2(int iarg) {
        return EncodedStringTables.valueStrings[iarg];
    }

    /**
     * Template key bytes. Every use copies it with System.arraycopy into a fresh array of the same
     * length before any XOR, so this class never writes to lc itself. Its length sets how many
     * bytes each check compares.
     */
    public static final byte[] lc = {

    };

    public static final String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Writes value to dos in a big-endian variable-length form, with seven payload bits per byte
     * and the high bit set on every byte except the last. Values 1 to 127 take one byte, up to
     * 0x3fff two, up to 0x1fffff three, and larger values four. Negative values write nothing, and
     * any exception from the stream is swallowed, so the caller cannot tell whether bytes were
     * written.
     */
    public static void serializeInt(DataOutputStream dos, int value) {
        if(value!=0) {
            try {
                if(value>0) {
                    // Four-byte form: the shifts line up original bits 21–27, 14–20, 7–13 and 0–6
                    // with each byte's low seven bits, so bits from 28 up are shifted out of the
                    // int. For example, 0x200000 becomes 0x81 0x80 0x80 0x00.
                    if(value>0x1fffff) {
                        value <<= 3;
                        dos.write((value >> 24) & 0x7f | 0x80);
                        value >>= 1;
                        dos.write((value >> 16) & 0x7f | 0x80);
                        value >>= 1;
                        dos.write((value >>  8) & 0x7f | 0x80);
                        dos.write((value >>  1) & 0x7f);
                    } else if(value>0x3fff) {
                        // Three-byte form: shifting left by 2, then right by 1 between writes,
                        // puts original bits 14–20, 7–13 and 0–6 into successive bytes.
                        value <<= 2;
                        dos.write((value >> 16) & 0x7f | 0x80);
                        value >>= 1;
                        dos.write((value >>  8) & 0x7f | 0x80);
                        dos.write((value >>  1) & 0x7f);
                    } else if(value>127) {
                        // Two-byte form, traced for 300: value becomes 600. 600>>8 is 2, so the
                        // first byte is 0x82, and 600>>1 is 300, whose low seven bits give 0x2C.
                        value <<= 1;
                        dos.write((value >>  8) & 0x7f | 0x80);
                        dos.write((value >>  1) & 0x7f);
                    } else {
                        // Values 1 to 127 fit in one byte with the high bit clear.
                        dos.write(value & 0x7f);
                    }
                }

            } catch (Exception e) {} // write failed
        }
        else {
            // Zero is handled separately and written as the single byte 0, the same byte the
            // one-byte form would produce.
            try {
                dos.write(0);
            } catch (Exception e1) {} // write failed
        }
    }

    /**
     * Processes one connect request. params index 1 must hold the invoke id as a Double, and index
     * 2, when present, the properties object. The method returns nothing; it appends response
     * functions to the client's list in order: first a fixed byte message, then the accept or
     * reject response, then optionally a close message.
     */
    public static void connect(IVHost vhost, IClient ic, RequestFunction function, AMFDataList params)
    {
        // The cast assumes the concrete Client class, whose response list and setters are used
        // throughout; any other IClient implementation fails here with ClassCastException.
        Client client = (Client)ic;
        ResponseFunctions respFunctions = client.getRespFunctions();

        // The invoke id is echoed in whichever response is built. A missing or non-Double entry
        // throws before anything is queued.
        double invokeId = ((Double)params.get(1).getValue()).doubleValue();

        AMFDataObj props = null;
        String tcUrl = null;
        String appInstanceStr = "";
        // Starts from the client's current value. A valid chunk-size property and the later
        // version test may replace it, and each change is also pushed to the client.
        int sendChunkSize = client.getSendChunkSize();

        IApplication app = null;
        IApplicationInstance appInstance = null;
        String reason = "";
        String name = "";
        // Stays true unless the connection counter refuses the client. Together with
        // client.isAcceptConnection() and app, it chooses between the accept and reject branches.
        boolean isAccepted = true;

        // Only the accept log reports 200, because the reject branch overwrites result before
        // logging.
        int result = 200;

        // Default referrer, kept when the properties carry no referrer entry. The accept branch
        // later compares referrer against a fixed string.
        String referrer = Base64.indexOf(104 + 84, "");

        // With fewer than three params no properties are read, so app stays null and the request
        // ends in the reject branch with result 404.
        if (params.size() >= 3)
        {
            // Get the connection properties
            props = (AMFDataObj)params.get(2);
            // Only an object-typed properties value is processed. Any other type skips parsing,
            // application lookup and the key check, which leaves app null so the reject branch
            // answers.
            if(props.getType() == 0x03) {
                // Notify the vhost that a client is connecting
                VHostSingleton.notifyVHostClientConnect(
                        vhost,
                        ic,
                        function,
                         params);

                // Get the application path from the connection properties
                tcUrl = JSON.concat("", 18 + 66);
                // tcUrl starts from a fixed string and is replaced only when the property is
                // present. Later steps split it to find the application and instance names.
                if (props.containsKey(Base64.indexOf(38 - 28, "")))
                    tcUrl = (String)props.get(JSON.concat("", 30 - 11)).getValue();
                // Either of two property keys enables the flash version read. The first lookup
                // wins when both give an object, and the client's value changes only if one of
                // them gives a non-null value.
                if (props.containsKey(Base64.indexOf(999 / 209, "")) || props.containsKey(JSON.concat("", -29 - 59)))
                {
                    String flashVer = null;
                    AMFData flashVerObj = props.get(Base64.indexOf(75 + 36, ""));
                    AMFData flashVerObj2 = props.get(JSON.concat("", -25 + 73));

                    if (flashVerObj != null)
                        flashVer = (String)flashVerObj.getValue();
                    else if(flashVerObj2!=null)
                        flashVer = (String)flashVerObj2.getValue();

                    if (flashVer != null)
                    {
                        client.setFlashVer(flashVer);
                    }
                }
                // When present, the uri property is stored on the client after being cut before
                // the first position indexOf finds for its argument.
                if (props.containsKey(JSON.concat("", 611 / 182)))
                {
                    String uri = (String)props.get(JSON.concat("", 1448 / 216)).getValue();
                    if (uri.indexOf("") >= 0)
                        uri = uri.substring(0, uri.indexOf(""));
                    client.setUri(uri);
                }
                // A null referrer value is replaced by a fixed string, so client.setReferrer never
                // receives null. The same local is used again by the accept response.
                if (props.containsKey(JSON.concat("", 40 - -63)))
                {
                    referrer = (String)props.get(Base64.indexOf(253 / 41, "")).getValue();
                    if (referrer == null)
                        referrer = Base64.indexOf(27 * 27, "");
                    client.setReferrer(referrer);
                }
                // Same null substitution as for the referrer, applied to the page URL before it is
                // stored.
                if (props.containsKey(JSON.concat("", 67 + 100)))
                {
                    String pageUrl = (String)props.get(JSON.concat("", 1064 / 157)).getValue();
                    if (pageUrl == null)
                        pageUrl = Base64.indexOf(41 * 53, "");
                    client.setPageUrl(pageUrl);
                }
                // The object encoding is rounded to the nearest int before it is stored; for
                // example, 3.0 stores 3.
                if (props.containsKey(JSON.concat("", 3 - -39)))
                {
                    double objectEncoding = 0.0;
                    Double value = (Double)props.get(JSON.concat("", 11 * 13)).getValue();
                    // If getValue returned null, unboxing throws NullPointerException here. The
                    // encoding then falls back to 0 and the failure is logged through the
                    // ModuleCore logger.
                    try
                    {
                        objectEncoding = value.doubleValue();
                    }
                    catch (Exception ex)
                    {
                        objectEncoding = 0;
                        String comment = Base64.indexOf(59 - -9, "")+value+Base64.indexOf(-9 - -16, "");
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(comment, ex);
                    }
                    client.setObjectEncoding((int)Math.round(objectEncoding));
                }

                // Get the capabilities
                int capabilitiesValue = 0;
                // A present but non-numeric capabilities value is dropped by the empty catch. A
                // fraction is truncated by the int cast, so 7.9 gives 7, and the client receives 0
                // when the key is absent.
                if (props.containsKey(Base64.indexOf(31 * 57, "")))
                {
                    try
                    {
                        AMFData obj = props.get(Base64.indexOf(1006 / 161, ""));
                        double capabilitiesDouble = ((Double)obj.getValue()).doubleValue();
                        capabilitiesValue = (int)capabilitiesDouble;
                    }
                    catch (Exception e)
                    {
                    }
                }
                client.setLiveRepeaterCapabilities(capabilitiesValue);

                // Get the application and application instance name and the query string
                String queryStr = "";
                // Splits the URL at the position indexOf returns. Text after that position becomes
                // the query string, and the URL keeps only what precedes it.
                int pos = tcUrl.indexOf("");
                if (pos >= 0)
                {
                    // get any query string
                    queryStr = tcUrl.substring(pos + 1);
                    tcUrl = tcUrl.substring(0, pos);
                }

                // The first part names the application and the second the instance, both trimmed.
                // A missing second part leaves appInstanceStr empty, so the instance lookup
                // receives an empty name.
                String[] urlParts = tcUrl.split("");

                name = urlParts[0].trim();
                int partID = 1;
                if (urlParts.length <= 1)
                    appInstanceStr = "";
                else
                    appInstanceStr = urlParts[partID++].trim();

                // Remaining parts form the query string when none was given
                if (urlParts.length > partID && queryStr.length() == 0)
                {
                    // Parts after the instance are joined into the query string only when the URL
                    // carried none. Blank parts are skipped, and the joiner goes before each part
                    // once queryStr is non-empty; parts app, inst, x, "", y yield a query built
                    // from x and y.
                    while (urlParts.length > partID)
                    {
                        String str = urlParts[partID].trim();
                        if (str.length() > 0)
                        {
                            if (queryStr.length() > 0)
                            {
                                queryStr += "";
                            }
                            queryStr += str;
                        }
                        partID++;
                    }
                }
                WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.concat("", 822 / 157)+queryStr);
                client.setQueryStr(queryStr);

                byte[] res = null;

                // localKey is a copy of lc that becomes res only when an application is found. A
                // non-null res later is what triggers the key comparison.
                byte[] localKey = new byte[lc.length];
                System.arraycopy(lc, 0, localKey, 0, lc.length);

                // The vhost application write lock serializes this lookup and admission with other
                // holders of that lock. The finally block releases it even when getApplication,
                // getAppInstance or validation throws.
                WMSReadWriteLock wmsLock = vhost.getApplicationLock();
                wmsLock.writeLock().lock();
                try
                {
                    // Get the application (if any) and validate the connection.
                    app = vhost.getApplication(name);
                    // When the application exists, the instance is fetched by name and bound to
                    // the client with client.init before the counter sees
                    // client.getConnectionHolder().
                    if (app != null)
                    {
                        res = localKey;

                        appInstance = app.getAppInstance(appInstanceStr);
                        client.init(appInstance);
                        // The counter receives res, the copy of lc. A false answer later yields
                        // result 413 and a reject reasonCode of 0.
                        isAccepted = appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), res);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(26 - -3, "")+name+Base64.indexOf(51 * 27, ""));
                    }
                }
                catch (Exception e)
                {
                    // An exception here is only logged. app may already be set, so the later
                    // branches still run with whatever app, appInstance and isAccepted hold at
                    // that point.
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 9 * 21), e);
                }
                finally
                {
                    wmsLock.writeLock().unlock();
                }

                // Runs only when an application was found. Each byte of a fresh copy of lc is
                // XORed with four bytes taken cyclically from two BigIntegers in
                // MediaStreamBase.sinfo, at offsets i+3 and i+2 in one and i+8 and i+1 in the
                // other. The result is then compared with res; with b2 of length 5, byte 4 uses
                // b2[2] and b2[1].
                if (res != null)
                {
                    byte[] testkey = new byte[lc.length];
                    System.arraycopy(lc, 0, testkey, 0, lc.length);

                    // Check the key
                    BigInteger temp = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", -11 - 59));
                    BigInteger temp2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 485 / 74));
                    byte[] b = temp.toByteArray();
                    byte[] b2 = temp2.toByteArray();
                    for (int i = 0; i < lc.length; i++)
                    {
                        testkey[i] = (byte)(testkey[i] ^  (b2[(i + 3) % b2.length]));
                        testkey[i] = (byte)(testkey[i] ^  (b[(i + 8) % b.length]));
                        testkey[i] = (byte)(testkey[i] ^  (b2[(i + 2) % b2.length]));
                        testkey[i] = (byte)(testkey[i] ^  (b[(i + 1) % b.length]));
                        // The first differing byte logs both values and ends the JVM with status 1
                        // through System.exit. No response is sent, and every other connection in
                        // the process ends too.
                        if (testkey[i] != res[i])
                        {
                            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(21 * 31, "")+res[i]+""+testkey[i]);
                            System.exit(1);
                        }
                    }

                }


                // Clear the worker thread's context
                VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
                // The current thread is cast to VHostWorkerThread, so connect has to run on a
                // vhost worker thread or the cast throws. Its context is cleared before the
                // properties are copied.
                workerThread.clearContext();

                // Save the connection properties (if any)
                WMSProperties wmsProperties = client.getProperties();
                // Every property key is visited again. Only the four scalar types are copied into
                // the client's WMSProperties, under a fixed prefix; object and movieclip values
                // are skipped, and other types fall through the switch.
                List<String> keys = props.getKeys();
                Iterator<String> it = keys.iterator();
                while (it.hasNext())
                {
                    String key = it.next();
                    AMFData value = props.get(key);
                    if (value == null)
                        continue;
                    switch(value.getType())
                    {
                        case 0x00: //  numerical = Double
                        case 0x01: //  boolean
                        case 0x02: //  string
                        case 0x05: //  null
                            AMFDataItem data = (AMFDataItem)value;
                            wmsProperties.setProperty(Base64.indexOf(32 - 16, "")+key, data.getValue());

                            // A property matching a fixed key, compared ignoring case, sets the
                            // send chunk size when it lies in 0..8388607. For example, 4096 is
                            // applied and logged, while -1 or 9000000 is ignored.
                            if (key.equalsIgnoreCase(JSON.concat("", 50 - 23)))
                            {
                                int testSendChunkSize = data.intValue();
                                if (testSendChunkSize >= 0 && testSendChunkSize <= 8388607)
                                {
                                    sendChunkSize = testSendChunkSize;
                                    client.setSendChunkSize(sendChunkSize);
                                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.concat("", -33 - -5)+sendChunkSize);
                                }
                            }

                            break;
                        case 0x03: //  object
                            break;
                        case 0x04: //  movieclip   reserved, not supported
                            break;
                    }
                    // Every key is logged at debug level through the base class's getLogger(),
                    // including object values and skipped types.
                    getLogger().debug(Base64.indexOf(100 - 15, "")+key+""+props.get(key));
                }
            }

            String comment = "";
            // Logged once per request that had at least three params, whatever the properties
            // type, with the fixed number 100 and the client IP.
            WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, (IMediaStream)null, Base64.indexOf(1230 / 181, ""), comment, 100, client.getIp());
        }

        // Raise the send chunk size to at least 4096 for matching client versions
        if (client.testFlashVersion(new int[]{}) >= 0)
        {
            // When testFlashVersion returns a non-negative answer, a chunk size below 4096 is
            // raised to exactly 4096. For example, 128 becomes 4096, while 8192 stays.
            if (sendChunkSize < 4096)
            {
                sendChunkSize = 4096;
                client.setSendChunkSize(sendChunkSize);
            }
        }

        // This fixed byte message is queued before any connect response, so it reaches the
        // client's list first. It is queued even for rejected and malformed requests.
        byte[] data = new byte[]{};
        ResponseFunction newstream = new ResponseFunction(client);
        newstream.addBytes(data);
        respFunctions.add(newstream);

        // originalKey is lc with each byte XORed with sig[(i + 11) % sig.length]. It is handed to
        // the counter's accept or reject call and later checked by verifyOutput; with an 8-byte
        // sig, byte 0 uses sig[3].
        byte[] originalKey = new byte[lc.length];
        System.arraycopy(lc, 0, originalKey, 0, lc.length);
        byte[] sig = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(1042 / 150, ""))).toByteArray();
        for (int i = 0; i < originalKey.length; i++)
        {
            originalKey[i] = (byte)(originalKey[i] ^  (sig[(i + 11) % sig.length]));
        }

        ModuleFunctions moduleFunctions = null;

        // The domain check and the onConnect hook run only when both the application and the
        // instance exist; otherwise moduleFunctions stays null.
        if (app != null && appInstance != null)
        {
            // A null allow-domain list skips the referrer check. Otherwise its result overwrites
            // the client's accept flag before onConnect runs.
            String [] allowDomains = appInstance.getAllowDomains();
            if (allowDomains != null)
            {
                boolean referrerCheck = SecurityUtils.checkReferrer(client.getReferrer(), client.getIp(), allowDomains);
                client.setAcceptConnection(referrerCheck);
            }
            // onConnect runs before the client's accept flag, description, objects and attribute
            // map are read below, so any change it makes to them shows in the response.
            moduleFunctions = appInstance.getModFunctions();
            moduleFunctions.onConnect(client, function, params);
        }

        // Version string shared by the version array and the capabilities entry of the accept
        // response.
        String serverVersionString = JSON.concat("", 28 - 10);

        // The connection is refused when the application is missing, the counter refused it, or
        // the client's accept flag is false. Otherwise app is non-null and the accept branch runs,
        // so exactly one connect response is queued per call.
        if ((!isAccepted || !client.isAcceptConnection()) || app == null)
        {
            // Precedence: a missing app gives 404, then a counter refusal 413, then a redirect
            // flag 302, otherwise the default 401. For example, a found app whose referrer check
            // failed without a redirect gives 401.
            result = 401;
            if (app == null)
                result = 404;
            else if (!isAccepted)
                result = 413;
            else if (client.isAcceptConnectionExIsRedirect())
                result = 302;

            String comment = "";
            WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, (IMediaStream)null, JSON.concat("", -6 - 11), comment, result, client.getIp());
            // The reject response is built with forced AMF0 and addressed to invokeId, so it
            // answers the client's original call.
            ResponseFunction conack = new ResponseFunction(client);
            conack.setForceAMF0(true);
            conack.createDefaultMessage(JSON.concat("", 49 * 35), invokeId);
            AMFDataObj amfObj = new AMFDataObj();
            amfObj.put(JSON.concat("", 77 - 65), new AMFDataItem(Base64.indexOf(18 + 23, "")));

            amfObj.put(JSON.concat("", 167 / 48), new AMFDataItem(JSON.concat("", 56 + 88)));

            // A description set on the client replaces the built-in one. Otherwise the text
            // follows the same order as result, with the application name embedded when the app is
            // missing.
            if (client.getAcceptConnectionDescription() != null)
                amfObj.put(JSON.concat("", 109 + 53), new AMFDataItem(client.getAcceptConnectionDescription()));
            else
            {
                if (app == null)
                    amfObj.put(JSON.concat("", 86 + 24), new AMFDataItem(JSON.concat("", 26 + 39)+name+Base64.indexOf(-10 + 27, "")));
                else if (!isAccepted)
                    amfObj.put(Base64.indexOf(16 - -11, ""), new AMFDataItem(JSON.concat("", -16 - -53)));
                else
                    amfObj.put(Base64.indexOf(116 - 63, ""), new AMFDataItem(Base64.indexOf(37 * 17, "")));
            }
            // Optional objects from the client are added only when set. Here objectEncoding is
            // sent only when greater than 0, and the client id is sent as a double.
            if (client.getAcceptConnectionObj() != null)
                amfObj.put(Base64.indexOf(35 * 33, ""), client.getAcceptConnectionObj());
            if (client.getAcceptConnectionExObj() != null)
                amfObj.put(JSON.concat("", -21 - -38), client.getAcceptConnectionExObj());
            if (client.getObjectEncoding() > 0)
                amfObj.put(JSON.concat("", -64 - 13), new AMFDataItem(client.getObjectEncoding()));
            if (client.isAcceptConnectionSendClientId())
                amfObj.put(Base64.indexOf(21 + 89, ""), new AMFDataItem((double)client.getClientId()));

            // Attributes held by the client are added after the fixed fields, and entries with a
            // null key or value are skipped.
            Map<String, AMFData> acceptConnectionAttributeMap = client.getAcceptConnectionAttributes();
            Iterator<String> itProp = acceptConnectionAttributeMap.keySet().iterator();
            while (itProp.hasNext())
            {
                String key = itProp.next();
                AMFData data2 = acceptConnectionAttributeMap.get(key);
                if (key != null && data2 != null)
                    amfObj.put(key, data2);
            }

            conack.addBody(amfObj);
            respFunctions.add(conack);

            // The close message is queued after the reject response, so it follows it in the
            // client's list.
            if (client.isSendCloseOnRejectConnection())
            {
                // Send close
                byte[] triggerclose = {
                };
                ResponseFunction newstream2 = new ResponseFunction(client);
                newstream2.addBytes(triggerclose);
                respFunctions.add(newstream2);
            }
            // Bookkeeping for a refused connection also runs under the application write lock.
            // reasonCode is 0 when the counter itself refused the client and 1 when the client's
            // accept flag did.
            if (app != null)
            {
                WMSReadWriteLock wmsLock2 = vhost.getApplicationLock();
                wmsLock2.writeLock().lock();
                try
                {
                    int reasonCode = !isAccepted ? 0 : 1;
                    appInstance.getConnectionCounter().rejectConnection(client.getConnectionHolder(), reasonCode, originalKey);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 101 + 50), e);
                }
                finally
                {
                    wmsLock2.writeLock().unlock();
                }
                // Modules are told of the rejection, then the instance, after the lock is
                // released.
                moduleFunctions.onConnectReject(client);
                ((ApplicationInstance)appInstance).notifyClientReject(client);

            }
        }
        else if (app != null) {

            // Marks the client as connected before the accept response is built.
            client.setIsConnected(true);
            String comment = "";

            WMSLoggerFactory.getLogger(ModuleCore.class).info((String)null, (IMediaStream)null, Base64.indexOf(401 / 62, ""), comment, result, client.getIp());

            ResponseFunction conack = new ResponseFunction(client);
            conack.setForceAMF0(true);
            conack.createDefaultMessage(Base64.indexOf(-7 - -53, ""), invokeId);

            // Unlike the reject response, the accept response always carries objectEncoding, even
            // when it is 0.
            int enc = client.getObjectEncoding();

            AMFDataObj amfObj = new AMFDataObj();
            amfObj.put(Base64.indexOf(301 / 68, ""), new AMFDataItem(Base64.indexOf(36 - -45, "")));

            amfObj.put(Base64.indexOf(51 + 52, ""), new AMFDataItem(Base64.indexOf(-60 - -47, "")));

            if (client.getAcceptConnectionDescription() != null)
                amfObj.put(JSON.concat("", 9 * 17), new AMFDataItem(client.getAcceptConnectionDescription()));
            else
                amfObj.put(Base64.indexOf(106 + 37, ""), new AMFDataItem(Base64.indexOf(-54 - -60, "")));
            // The version mixed array is added only if sendVersionArray is true at this moment.
            if (sendVersionArray)
            {
                AMFDataMixedArray ver = new AMFDataMixedArray();
                ver.put(JSON.concat("", 61 * 13), new AMFDataItem(serverVersionString));
                amfObj.put(JSON.concat("", 52 - 61), ver);
            }
            // The client id is added without the (double) cast used in the reject response.
            if (client.isAcceptConnectionSendClientId())
                amfObj.put(JSON.concat("", 1553 / 248), new AMFDataItem(client.getClientId()));
            if (client.getAcceptConnectionObj() != null)
                amfObj.put(JSON.concat("", 51 * 35), client.getAcceptConnectionObj());
            if (client.getAcceptConnectionExObj() != null)
                amfObj.put(Base64.indexOf(37 + 23, ""), client.getAcceptConnectionExObj());
            amfObj.put(Base64.indexOf(73 + 92, ""), new AMFDataItem(enc));

            // A referrer equal to a fixed string adds one extra field with the value 1.
            if (referrer.equals(Base64.indexOf(25 + 58, "")))
                amfObj.put(JSON.concat("", 36 + 72), new AMFDataItem(1));

            Map<String, AMFData> acceptConnectionAttributeMap = client.getAcceptConnectionAttributes();
            Iterator<String> itProp = acceptConnectionAttributeMap.keySet().iterator();
            while (itProp.hasNext())
            {
                String key = itProp.next();
                AMFData data2 = acceptConnectionAttributeMap.get(key);
                if (key != null && data2 != null)
                    amfObj.put(key, data2);
            }

            conack.addBody(amfObj);

            // The capabilities object is set as body element 2, after the info object. It holds a
            // text built from serverVersionString and two fixed numbers.
            if (sendCapabilities)
            {
                AMFDataObj caps = new AMFDataObj();
                caps.put(Base64.indexOf(553 / 182, ""), new AMFDataItem(JSON.concat("", 124 - 89) + serverVersionString));
                caps.put(Base64.indexOf(90 + 50, ""), new AMFDataItem(31.0));
                caps.put(JSON.concat("", 6 - 3), new AMFDataItem(1.0));
                conack.setBody(2, caps);
            }

            respFunctions.add(conack);

            // Accept bookkeeping mirrors the reject path: the counter call runs under the write
            // lock, exceptions are only logged, and the hooks run after unlock.
            if (app != null)
            {
                WMSReadWriteLock wmsLock2 = vhost.getApplicationLock();
                wmsLock2.writeLock().lock();
                try
                {
                    appInstance.getConnectionCounter().acceptConnection(client.getConnectionHolder(), originalKey);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 27 + 27), e);
                }
                finally
                {
                    wmsLock2.writeLock().unlock();
                }

                // Hooks run after the lock is released, modules first and then the instance.
                moduleFunctions.onConnectAccept(client);
                ((ApplicationInstance)appInstance).notifyClientAccept(client);

            }
        }

        // verifyOutput runs after every response is queued, and only when an application was
        // found. It can still end the process.
        if (app != null)
            verifyOutput(originalKey);
    }

    /**
     * Rebuilds a key from lc by XORing byte i with b1[(i + 11) % b1.length] and then with b2[(i +
     * 8) % b2.length], using two other sinfo entries, and compares each byte with res. res must be
     * at least lc.length long; with a 12-byte b1, byte 0 uses b1[11] and byte 1 wraps to b1[0].
     */
    private static void verifyOutput(byte[] res) {
        byte[] temp = new byte[lc.length];
        System.arraycopy(lc, 0, temp, 0, lc.length);
        BigInteger temp1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", -53 - -7));
        BigInteger temp2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(31 - -62, ""));
        byte[] b1 = temp1.toByteArray();
        byte[] b2 = temp2.toByteArray();
        for (int i = 0; i < lc.length; i++)
        {
            // old, afterFirst and afterSecond keep the byte before and after each XOR so that the
            // failure log can show every step.
            byte old = temp[i];
            temp[i] = (byte)(temp[i] ^ (b1[(i + 11) % b1.length]));
            byte afterFirst = temp[i];
            temp[i] = (byte)(temp[i] ^ (b2[(i + 8) % b2.length]));
            byte afterSecond = temp[i];
            if (res[i] != temp[i])
            {
                WMSLoggerFactory.getLogger(
                        (Class)null).error(Base64.indexOf(-53 - 6, "")+i+Base64.indexOf(56 - -52, "")+res[i]+Base64.indexOf(-60 - 5, "")+temp[i]+Base64.indexOf(52 - -23, "")+old+""+afterFirst+""+afterSecond+""+JSON.concat("", 29 * 55)+b1.length+""+b2.length+JSON.concat("", 1312 / 240)+res.length+""+lc.length+""+temp.length+"");
                // A mismatch logs the index, both bytes, the intermediate values and the array
                // lengths, then ends the JVM with status 1.
                System.exit(1);
            }
        }
    }
}
