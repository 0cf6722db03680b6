/*
 * Keeps two shared in-memory indexes of ISO 639 language mappings, one keyed by two-letter code
 * and one by three-letter code, and answers code conversions and name lookups against them.
 * Loading the class fills both maps once: the static field initializer calls initLanguages, which
 * creates the maps and passes each built-in table entry to addLanguage. addLanguage and
 * removeLanguage are public, so callers can change the shared maps after loading. The converters
 * and getters read the maps directly, while resolveLanguageToISO639ThreeLetter and
 * determineCaptionLanguageName add fallbacks on top of the getters to accept two-letter,
 * three-letter or hyphenated tags. Unknown codes come back as null, or as the input code for the
 * caption name.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static, so there is no per-instance state, and every method reads or writes the
 * same two maps declared below.
 */
public class TimedTextLanguageUtils
{
    private static final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;
    
    /**
     * Index from two-letter code to mapping. Each mapping is stored here only under its twoLetter
     * value, and a later mapping with the same twoLetter replaces the earlier one.
     */
    private static HashMap<String, ISO639LanguageMapping> twoLetterMap;
    /**
     * Index from three-letter code to mapping. A mapping is stored under its primary threeLetter
     * and under each of its threeLetterAlternatives, so several keys can point at one mapping
     * object.
     */
    private static HashMap<String, ISO639LanguageMapping> threeLetterMap;
    /**
     * Initializing this field runs initLanguages during class initialization, before any static
     * method can use the maps. The two map fields above have no initializers of their own, so the
     * maps that initLanguages assigns are not overwritten afterwards. The stored true value is not
     * read anywhere in this class.
     */
    private static boolean _init = initLanguages();
    
    /**
     * Looks up the mapping stored under the two-letter key and returns its primary threeLetter,
     * never one of its alternatives.
     */
    public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetterLangCode)
    {
        // Keys must match exactly: HashMap compares strings case-sensitively, so a code that
        // differs from a stored key only in letter case does not match.
        ISO639LanguageMapping mapping = twoLetterMap.get(twoLetterLangCode);
        // An unknown code, or a null argument (HashMap.get(null) finds nothing unless a null key
        // was added), gives null rather than an exception.
        if (mapping == null)
            return null;
        
        return mapping.threeLetter;
    }
    
    /**
     * Converts in the other direction. Alternatives are also keys in threeLetterMap, so an
     * alternative three-letter code resolves to the same two-letter code as the primary one.
     */
    public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetterLangCode)
    {
        ISO639LanguageMapping mapping = threeLetterMap.get(threeLetterLangCode);
        // Unknown codes give null, matching the two-letter converter above.
        if (mapping == null)
            return null;
        
        return mapping.twoLetter;
    }
    
    /**
     * Builds both maps from scratch and loads the built-in table. It is private and called only
     * from the static field initializer, so it runs once per class load. Each entry is a new
     * ISO639LanguageMapping whose second argument is either null or a freshly built alternatives
     * list and whose last argument is the language's English name. The code arguments are computed
     * by calls to JSON.concat and Base64.indexOf rather than written as literals.
     */
    private static synchronized boolean initLanguages()
    {
        // The maps must exist before the first addLanguage call, because addLanguage writes into
        // whatever these fields hold and would throw NullPointerException on null fields.
        twoLetterMap = new HashMap<String, ISO639LanguageMapping>();
        threeLetterMap = new HashMap<String, ISO639LanguageMapping>();
        
        // Entries are added in table order. If two entries share a key, the later entry replaces
        // the earlier one in that map.
        addLanguage(new ISO639LanguageMapping(JSON.concat("dgu", 31-26), null, JSON.concat("be", 620/191), "Afar"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("ppx", 25*57), null, JSON.concat("eg", 995/239), "Abkhaz"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(214/64, "br`"), null, Base64.indexOf(-24 - -16, "9<"), "Avestan"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("x|i", 17*41), null, JSON.concat("d`", 9*29), "Afrikaans"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(823/234, "bod"), null, JSON.concat("2?", 47*29), "Akan"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-24 - -34, "kfd"), null, Base64.indexOf(21 - -44, " /"), "Amharic"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("4$0", -39 - -28), null, Base64.indexOf(33*53, "48"), "Aragonese"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("ewg", 1017/220), null, Base64.indexOf(108-42, "#1"), "Arabic"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(109-97, "m~c"), null, JSON.concat("8)", -10-29), "Assamese"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(35*47, ",8."), null, Base64.indexOf(562/103, "dp"), "Avaric"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("g~e", 55-17), null, JSON.concat("?&", 109+17), "Aymara"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(927/241, "b~`"), null, Base64.indexOf(121-115, "g}"), "Azerbaijani"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("fdm", 922/202), null, JSON.concat("59", 45*51), "Bashkir"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(444/83, "gck"), null, JSON.concat("-5", 2+77), "Belarusian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("$2$", -7-51), null, JSON.concat("ac", 609/194), "Bulgarian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-16-48, "\"(*"), null, Base64.indexOf(24+64, ":1"), "Bihari"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(62-6, "zpi"), null, JSON.concat("(\"", -36-18), "Bislama"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("aeh", 252/66), null, Base64.indexOf(27*23, "/#"), "Bambara"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(86+1, "5=7"), null, JSON.concat("cl", -5 - -6), "Bengali"));
        // The alternatives variable is reused for the whole table. It is pointed at a new
        // ArrayList before each entry that has alternatives, so one entry's extra codes are not
        // carried into the next; entries without alternatives pass null instead.
        List alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(71+16, "#1;"));
        // This mapping can be reached in threeLetterMap under both its primary code and the code
        // added to the list just above.
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(841/209, "fjb"), alternatives, Base64.indexOf(19*9, "ic"), "Tibetan Standard, Tibetan, Central"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(82-36, "l}u"), null, Base64.indexOf(126+41, "ez"), "Breton"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("hd\u007f", 62-52), null, Base64.indexOf(55*27, "/="), "Bosnian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("fgs", 967/193), null, JSON.concat("\"#", 37+60), "Catalan; Valencian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(11+17, "\u007fu{"), null, JSON.concat("xy", 9*3), "Chechen"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(54-29, "zrz"), null, JSON.concat("bj", 11*3), "Chamorro"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("twj", 54 - -1), null, JSON.concat("{v", 48 - -8), "Corsican"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("!1!", 41 - -25), null, JSON.concat("ft", 418/78), "Cree"));
        alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(31+106, "jpn"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(110+93, "()>"), alternatives, JSON.concat("|3", -26-39), "Czech"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("eo}", 1426/229), null, JSON.concat("`q", 321/103), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(8+1, "jb}"), null, Base64.indexOf(713/146, "gs"), "Chuvash"));
        alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(15*53, "lyq"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("e~e", 1072/174), alternatives, JSON.concat(".7", 116+89), "Welsh"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(7*47, "-+%"), null, JSON.concat("ge", 165/44), "Danish"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("daw", 385/105));
        addLanguage(new ISO639LanguageMapping(JSON.concat("&&1", -6-56), alternatives, Base64.indexOf(17+71, "<<"), "German"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(35*35, "-#="), null, Base64.indexOf(49 - -36, "1 "), "Divehi; Dhivehi; Maldivian;"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(35 - -33, " ?)"), null, Base64.indexOf(80+52, "`\u007f"), "Dzongkha"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("0!2", 45+40), null, Base64.indexOf(17+63, "54"), "Ewe"));
        alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(471/102, "cwc"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("hbc", 49*61), alternatives, Base64.indexOf(-4 - -43, "bd"), "Greek, Modern"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("pxp", 23*51), null, JSON.concat(".\"", 35*25), "English"));
        addLanguage(new ISO639LanguageMapping(JSON.concat(",:$", 53 - -20), null, JSON.concat("/$", 52 - -22), "Esperanto"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(37*5, "jjz"), null, Base64.indexOf(-52-43, "dq"), "Spanish; Castilian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(445/74, "ct|"), null, Base64.indexOf(11*39, "hz"), "Estonian"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("ggv", 560/107));
        addLanguage(new ISO639LanguageMapping(JSON.concat("h{|", -9 - -22), alternatives, JSON.concat("fq", 606/165), "Basque"));
        alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(-84+93, "yoy"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("-->", 33*11), alternatives, Base64.indexOf(-53-43, "f`"), "Persian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(39-61, ",> "), null, Base64.indexOf(5*59, "an"), "Fula; Fulah; Pulaar; Pular"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(25-11, "hf~"), null, JSON.concat(". ", 63+9), "Finnish"));
        addLanguage(new ISO639LanguageMapping(JSON.concat(":44", 26-62), null, JSON.concat("la", 12-2), "Fijian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(17*15, "9an"), null, Base64.indexOf(5+119, ":2"), "Faroese"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("`um", 1332/196));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-33-21, ",9-"), alternatives, Base64.indexOf(117+86, "->"), "French"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("`uq", 708/118), null, JSON.concat("b|", 552/128), "Western Frisian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(77-34, "l`h"), null, Base64.indexOf(1010/244, "cd"), "Irish"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("{q\u007f", -2 - -30), null, Base64.indexOf(1014/149, "ac"), "Scottish Gaelic; Gaelic"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(5*61, "v~t"), null, JSON.concat("dh", 798/236), "Galician"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(307/60, "bti"), null, Base64.indexOf(1186/219, "bh"), "Guaraní"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("cpl", 855/205), null, JSON.concat("dq", 950/248), "Gujarati"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("ak~", 1507/228), null, Base64.indexOf(62 - -21, "4\""), "Manx"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("`h\u007f", -45-43), null, Base64.indexOf(17*21, "-'"), "Hausa"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(387/63, "nbj"), null, JSON.concat("\u007f}", 27*53), "Hebrew (modern)"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(12+9, "}\u007fy"), null, Base64.indexOf(-44-26, "rr"), "Hindi"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("lhi", 170/38), null, Base64.indexOf(56-19, "mi"), "Hiri Motu"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(31 - -59, "2)*"), null, JSON.concat("%<", 19*31), "Croatian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("keq", 323/97), null, JSON.concat("\"?", 117+85), "Haitian; Haitian Creole"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(593/138, "lph"), null, JSON.concat("lp", 59-55), "Hungarian"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("m\u007fc", 108+32));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(45-37, "`po"), alternatives, JSON.concat("7y", 46-47), "Armenian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(19-47, ", 4"), null, JSON.concat("</", -23-21), "Herero"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("35=", 30+92), null, Base64.indexOf(909/139, "of"), "Interlingua"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(5*41, "$ +"), null, Base64.indexOf(33+104, "`n"), "Indonesian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(529/90, "ljb"), null, Base64.indexOf(7+19, "s~"), "Interlingue"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("~zv", 19 - -4), null, Base64.indexOf(45*11, "&7"), "Igbo"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(119-82, "lon"), null, JSON.concat("32", 3+87), "Nuosu"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("8\"8", 53 - -28), null, Base64.indexOf(-13+69, "qr"), "Inupiaq"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("><6", 59*21), null, JSON.concat("jk", 657/219), "Ido"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("|ur", 31*43));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(291/67, "mvj"), alternatives, Base64.indexOf(75+51, "7,"), "Icelandic"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-45-21, "wk!"), null, JSON.concat("c\u007f", 47-5), "Italian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("mns", 350/77), null, JSON.concat("\"9", -6-47), "Inuktitut"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(1 - -22, "}hw"), null, Base64.indexOf(39 - -28, ")%"), "Japanese"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("am{", 23*13), null, Base64.indexOf(1697/244, "lq"), "Javanese"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("c`i", 799/165));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(11+42, "~wc"), alternatives, JSON.concat("r{", 45*61), "Georgian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("hkk", 49*19), null, Base64.indexOf(700/129, "na"), "Kongo"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("rsp", 97-72), null, Base64.indexOf(13-24, ">?"), "Kikuyu, Gikuyu"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("\"?*", 23*31), null, JSON.concat("ww", -9-59), "Kwanyama, Kuanyama"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("}vb", 91-69), null, JSON.concat("ho", 684/182), "Kazakh"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("!* ", 117-11), null, Base64.indexOf(-32 - -57, "rv"), "Kalaallisut, Greenlandic"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(50+76, "57m"), null, Base64.indexOf(49*47, "4m"), "Khmer"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(83-45, "mff"), null, Base64.indexOf(1045/228, "ok"), "Kannada"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("ilv", -59-35), null, Base64.indexOf(47*43, ".)"), "Korean"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(37*11, "|yl"), null, Base64.indexOf(59-55, "ow"), "Kanuri"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(14+47, "v\u007fl"), null, JSON.concat("mt", 1053/157), "Kashmiri"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("opt", 632/138), null, Base64.indexOf(118-36, "9&"), "Kurdish"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(565/101, "nij"), null, Base64.indexOf(85-58, "pj"), "Komi"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(248/82, "`kw"), null, Base64.indexOf(8 - -30, "mp"), "Cornish"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(188/54, "hmw"), null, JSON.concat("di", 49*63), "Kyrgyz"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(790/159, "hdr"), null, Base64.indexOf(-53-35, "dh"), "Latin"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-9 - -20, "gxw"), null, Base64.indexOf(43 - -41, "87"), "Luxembourgish, Letzeburgesch"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(693/219, "oqb"), null, Base64.indexOf(21 - -2, "{\u007f"), "Ganda"));
        addLanguage(new ISO639LanguageMapping(JSON.concat(")/*", 39 - -30), null, JSON.concat("62", -30+120), "Limburgish, Limburgan, Limburger"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("~zz", 61-43), null, Base64.indexOf(21*33, "yx"), "Lingala"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("cq~", 69-22), null, Base64.indexOf(36+106, "b`"), "Lao"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("+!=", 113-10), null, JSON.concat("=&", 29-44), "Lithuanian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("e\u007fi", 59*11), null, Base64.indexOf(820/218, "oq"), "Luba-Katanga"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-39 - -4, "1?)"), null, JSON.concat("hs", 184/38), "Latvian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-45 - -26, " \"("), null, JSON.concat("7<", -46 - -40), "Malagasy"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(46 - -16, "s~("), null, JSON.concat("{\u007f", 61+89), "Marshallese"));
        alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(165/40, "idi"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("dxb", 3 - -38), alternatives, Base64.indexOf(-22 - -14, "50"), "Maori"));
        alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(345/96, "nef"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(51*29, "*#-"), alternatives, Base64.indexOf(90-87, "no"), "Macedonian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(122+54, "}p~"), null, JSON.concat("<>", 19*11), "Malayalam"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("lmm", -54-41), null, JSON.concat("sq", 94-64), "Mongolian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("idt", 488/118), null, Base64.indexOf(121+19, "a\u007f"), "Marathi (Mara?hi)"));
        alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(89-44, "`ov"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(85+31, "9&7"), alternatives, Base64.indexOf(201/56, "nw"), "Malay"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("99\"", 101-17), null, Base64.indexOf(812/182, "iq"), "Maltese"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("drz", 72+94));
        addLanguage(new ISO639LanguageMapping(JSON.concat(">-4", 124-41), alternatives, JSON.concat("h\u007f", 714/139), "Burmese"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(970/240, "jds"), null, Base64.indexOf(420/99, "jd"), "Nauru"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("}{w", -64-45), null, Base64.indexOf(15*33, "!2"), "Norwegian Bokmål"));
        addLanguage(new ISO639LanguageMapping(JSON.concat(",'!", 12 - -54), null, JSON.concat(",'", -60-2), "North Ndebele"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(51*35, "7?+"), null, Base64.indexOf(853/148, "kc"), "Nepali"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("kbh", 47*11), null, Base64.indexOf(17*17, "oe"), "Ndonga"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("'11", 33*3));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(83-69, "`ct"), alternatives, JSON.concat("ps", -32 - -62), "Dutch"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(13*31, "}zz"), null, Base64.indexOf(690/149, "jk"), "Norwegian Nynorsk"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(39*41, "q/3"), null, JSON.concat("yw", 43*37), "Norwegian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(3*51, "wxw"), null, Base64.indexOf(7*27, "sl"), "South Ndebele"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(55 - -13, "*$0"), null, JSON.concat("i~", 13*3), "Navajo, Navaho"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("\"4/", 38+70), null, JSON.concat("{o", 16 - -37), "Chichewa; Chewa; Nyanja"));
        addLanguage(new ISO639LanguageMapping(JSON.concat(",',", 23*53), null, JSON.concat("id", 615/102), "Occitan"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(6 - -7, "bdf"), null, JSON.concat("jl", 782/138), "Ojibwe, Ojibwa"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(1309/203, "iue"), null, Base64.indexOf(-34 - -52, "}~"), "Oromo"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("}a}", 63-13), null, JSON.concat("xj", 11*37), "Oriya"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(63*29, "lwv"), null, JSON.concat("(;", 43*53), "Ossetian, Ossetic"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(87+11, "2\"*"), null, Base64.indexOf(77+75, "hx"), "Panjabi, Punjabi"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(37-29, "xec"), null, Base64.indexOf(95+59, "jr"), "Pali"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(109-103, "vhd"), null, JSON.concat("5*", -55 - -28), "Polish"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("ecd", -30-45), null, Base64.indexOf(104+47, "gk"), "Pashto, Pushto"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("\u007f\u007fc", 13*43), null, JSON.concat("af", 41*41), "Portuguese"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("fm|", 32+119), null, JSON.concat("wr", 361/52), "Quechua"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("th`", 512/81), null, JSON.concat("qi", 926/253), "Romansh"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(61-38, "emw"), null, Base64.indexOf(122-13, "? "), "Kirundi"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("kov", 106+47));
        addLanguage(new ISO639LanguageMapping(JSON.concat("jvt", 63-39), alternatives, Base64.indexOf(4+52, "jv"), "Romanian, Moldavian, Moldovan"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("tr{", 533/87), null, Base64.indexOf(33-27, "tr"), "Russian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("olh", 553/112), null, Base64.indexOf(47-2, "\u007fy"), "Kinyarwanda"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(5*63, "h}s"), null, JSON.concat("?,", 13-33), "Sanskrit (Sa?sk?ta)"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("pva", 446/125), null, JSON.concat("3\"", 67-3), "Sardinian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat(":$/", 41*33), null, Base64.indexOf(524/94, "vb"), "Sindhi"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("ujm", 54-48), null, JSON.concat("l%", 57+6), "Northern Sami"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("8-*", 51 - -24), null, JSON.concat("|w", 5*35), "Sango"));
        addLanguage(new ISO639LanguageMapping(JSON.concat(")22", -2-36), null, JSON.concat(",i", -24 - -23), "Sinhala, Sinhalese"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("a\u007f{", -13 - -31));
        addLanguage(new ISO639LanguageMapping(JSON.concat("zf`", 110-69), alternatives, JSON.concat("ul", 97-91), "Slovak"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("llw", 28 - -3), null, Base64.indexOf(14-7, "td"), "Slovene"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("pij", 200/53), null, Base64.indexOf(39*37, "pi"), "Samoan"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(13*47, "0*$"), null, JSON.concat("jt", 53+100), "Shona"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("wjk", 329/67), null, JSON.concat("wj", 766/166), "Somali"));
        alternatives = new ArrayList();
        alternatives.add(JSON.concat("'+*", 45 - -57));
        addLanguage(new ISO639LanguageMapping(JSON.concat("$)0", 99+116), alternatives, Base64.indexOf(40+53, "./"), "Albanian"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("vtw", 454/86), null, Base64.indexOf(15*59, "&$"), "Serbian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(747/207, "pwr"), null, JSON.concat("x\u007f", 52-9), "Swati"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(18-17, "rmw"), null, JSON.concat("17", 42 - -56), "Southern Sotho"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(15*3, "~{a"), null, Base64.indexOf(3-61, "52"), "Sundanese"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("|gt", 37-22), null, JSON.concat("uq", 728/120), "Swedish"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(55*19, "fav"), null, JSON.concat("do", 53*27), "Swahili"));
        addLanguage(new ISO639LanguageMapping(JSON.concat(";1<", 36 - -43), null, JSON.concat("we", 76+87), "Tamil"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("ew\u007f", 7*39), null, Base64.indexOf(55+112, "sm"), "Telugu"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-32-8, ",>1"), null, JSON.concat("/;", -20-17), "Tajik"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("'<4", 29*47), null, JSON.concat("'<", 20-33), "Thai"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(394/106, "wmw"), null, Base64.indexOf(307/66, "pl"), "Tigrinya"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(15+102, "!#<"), null, JSON.concat(";;", 27*61), "Turkmen"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("\"04", -9-1), null, JSON.concat("op", 94-35), "Tagalog"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("rtf", 1525/229), null, JSON.concat("f}", 43 - -7), "Tswana"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("=%%", -41-14), null, JSON.concat("k/", 39*41), "Tonga (Tonga Islands)"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(40 - -28, "004"), null, JSON.concat("-(", -61 - -22), "Turkish"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("quh", 1025/179), null, JSON.concat("ww", 803/237), "Tsonga"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(759/131, "qgs"), null, JSON.concat("wp", 642/202), "Tatar"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("{gx", -29 - -44), null, JSON.concat("{g", 13*43), "Twi"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(47*43, "1'/"), null, JSON.concat("ca", 63*41), "Tahitian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(803/170, "qla"), null, JSON.concat("s`", 697/100), "Uighur, Uyghur"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(632/189, "vow"), null, Base64.indexOf(757/170, "qn"), "Ukrainian"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(293/56, "ptc"), null, Base64.indexOf(41-29, "y\u007f"), "Urdu"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(39+31, "3=*"), null, Base64.indexOf(31*21, "~v"), "Uzbek"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("gw}", 43*51), null, Base64.indexOf(15+21, "r`"), "Venda"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("2,#", -4-56), null, JSON.concat("6(", 18-50), "Vietnamese"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(-32 - -7, "1'%"), null, Base64.indexOf(1483/236, "ph"), "Volapük"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("4(+", -43 - -14), null, Base64.indexOf(47*49, "(a"), "Walloon"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("rik", 786/140), null, JSON.concat("7.", 63 - -1), "Wolof"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("/06", 13*19), null, JSON.concat("|m", 624/129), "Xhosa"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(94+81, "vyu"), null, Base64.indexOf(100-56, "ud"), "Yiddish"));
        addLanguage(new ISO639LanguageMapping(Base64.indexOf(624/132, "}jt"), null, JSON.concat(":+", 47*45), "Yoruba"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("n}w", 63-11), null, Base64.indexOf(47-36, "qm"), "Zhuang, Chuang"));
        alternatives = new ArrayList();
        alternatives.add(Base64.indexOf(90+115, ".&&"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("l\u007fw", 94-72), alternatives, Base64.indexOf(45*7, "at"), "Chinese"));
        addLanguage(new ISO639LanguageMapping(JSON.concat("~pj", 969/198), null, Base64.indexOf(-21-16, "!)"), "Zulu"));
        
        // The return value exists only so that this method can serve as the initializer of the
        // static field _init.
        return true;
    }
    
    /**
     * Registers one mapping in both indexes, overwriting any existing keys, so it can also replace
     * a built-in entry. It is public and synchronized on the class, which gives it the same lock
     * as removeLanguage and initLanguages.
     */
    public static synchronized void addLanguage(ISO639LanguageMapping mapping)
    {
        // For example, a mapping with twoLetter "xx", threeLetter "xxx" and alternative "yyy" ends
        // up under key xx in twoLetterMap and under keys xxx and yyy in threeLetterMap, all three
        // keys holding the same object.
        twoLetterMap.put(mapping.twoLetter, mapping);
        threeLetterMap.put(mapping.threeLetter, mapping);
        // Entries built with null alternatives skip the loop, and an empty list adds nothing
        // either.
        if (mapping.threeLetterAlternatives != null)
        {
            // Alternatives go only into threeLetterMap. The mapping's own threeLetter field is
            // unchanged, so the two-to-three converter still returns the primary code.
            for(String three : mapping.threeLetterAlternatives)
                threeLetterMap.put(three, mapping);
        }
    }
    
    /**
     * Removes by key: whatever mapping is currently stored under the given mapping's twoLetter and
     * threeLetter values is dropped, whether or not it is the same object as the argument.
     */
    public static synchronized void removeLanguage(ISO639LanguageMapping mapping)
    {
        // HashMap.remove ignores a key that is absent, so removing a mapping that was never added
        // does nothing and raises no error.
        twoLetterMap.remove(mapping.twoLetter);
        threeLetterMap.remove(mapping.threeLetter);
    }
    
    /**
     * Direct lookup in threeLetterMap, so alternative codes are accepted as well as primary ones.
     * Returns null when the code is not a key.
     */
    public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetterLangCode)
    {
        return threeLetterMap.get(threeLetterLangCode);
    }

    /**
     * Direct lookup in twoLetterMap. It returns null for unknown codes, which the resolver and
     * name lookup below rely on to move to their next fallback.
     */
    public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetterLangCode)
    {
        return twoLetterMap.get(twoLetterLangCode);
    }
    
    /**
     * Normalizes a language tag to a three-letter code by trying, in order: a known three-letter
     * code, a known two-letter code, and the two-letter prefix of a hyphenated tag. Anything else
     * returns null.
     */
    public static String resolveLanguageToISO639ThreeLetter(String langCode)
    {
        // StringUtils.isEmpty catches both null and "", so the length checks below never see a
        // null string.
        if (StringUtils.isEmpty(langCode))
            return null;
        
        // A recognised three-letter code is returned unchanged, so an alternative code stays an
        // alternative here instead of being replaced by the mapping's primary threeLetter. An
        // unrecognised three-letter code fails every later test and ends up null.
        if (langCode.length() == 3 && getLanguageByIso639ThreeLetterCode(langCode) != null)
            return langCode;
        
        // A known two-letter code goes through its mapping to give the primary three-letter code.
        // An unknown two-letter code falls through to null.
        if (langCode.length() == 2)
        {
            ISO639LanguageMapping iso639Mapping = getLanguageByIso639TwoLetterCode(langCode);
            if (iso639Mapping != null)
                return iso639Mapping.threeLetter;
        }
        
        // Handles region-style tags: "xx-YY" (length 5) is looked up by its first two characters,
        // "xx". The hyphen may sit anywhere and only the first two characters are used, so a tag
        // such as "abc-DE" is looked up as "ab", not "abc".
        if (langCode.length() > 3 && langCode.contains("-"))
        {
            ISO639LanguageMapping iso639Mapping = getLanguageByIso639TwoLetterCode(langCode.substring(0, 2));
            if (iso639Mapping != null)
                return iso639Mapping.threeLetter;
        }
        
        // Reached for one-character codes, unknown codes, and longer codes without a hyphen, such
        // as "xx_YY".
        return null;
    }
    
    /**
     * Produces a display name for a caption track by looking the code up in the three-letter
     * index, then the two-letter index, and falling back to the code itself when no mapping or no
     * name is found.
     */
    public static String determineCaptionLanguageName(String languageCode)
    {
        // Starting from the input means an unknown code is returned as its own display name.
        String languageName = languageCode;
        // The code's length is not checked, so any string is offered to both maps; a three-letter
        // hit wins over a two-letter one.
        ISO639LanguageMapping iso639Mapping = getLanguageByIso639ThreeLetterCode(languageCode);
        if (iso639Mapping == null)
            iso639Mapping = getLanguageByIso639TwoLetterCode(languageCode);
        
        // Only a found mapping replaces the default, and its name may still be empty, which the
        // next check handles.
        if (iso639Mapping != null)
            languageName = iso639Mapping.name;
        
        // Covers a mapping whose name is null or empty by showing the raw code instead of a blank
        // name. For a null languageCode both lookups miss and null is returned.
        if (StringUtils.isEmpty(languageName))
            languageName = languageCode;
        
        return languageName;
    }
}
