/*
 * Renders a tree of IAtom nodes as indented text with one line per atom, and either prints it to
 * standard output or returns it as a string. There are two parallel walks. The plain walk uses
 * each atom's toString and adds a GUID type name for one atom id. The detailed walk sends
 * recognized atom ids and data prefixes to AtomDetailParser to get a parsed description. Each walk
 * appends the current atom's line and then recurses into getAtoms() with a longer indent, so
 * children follow their parent depth-first in iteration order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.Iterator;

public class AtomDebugUtils
{
    /**
     * tabStr becomes the root line's indent; since the formatted text already ends in a newline,
     * println leaves one blank line after the dump.
     */
    public static void dumpAtomTree(String tabStr, IAtom atom)
    {
        String dump = formatAtomTree(atom, tabStr);
        System.out.println(dump);
    }

    public static void dumpAtomTree(IAtom atom)
    {
        String dump = formatAtomTree(atom);
        System.out.println(dump);
    }

    public static String formatAtomTree(IAtom atom)
    {
        return formatAtomTree(atom, "");
    }

    /**
     * Child indent is a constant prefix placed in front of the parent's tabStr, so an atom n
     * levels down gets n copies of that prefix followed by the caller's original tabStr.
     */
    public static String formatAtomTree(IAtom atom, String tabStr)
    {
        StringBuilder builder = new StringBuilder();

        builder.append(tabStr).append(describeAtom(atom)).append("\n");
        Iterator<IAtom> childIterator = atom.getAtoms().iterator();
        while (childIterator.hasNext())
        {
            builder.append(formatAtomTree(childIterator.next(), JSON.concat("'(", 35 * 45) + tabStr));
        }

        return builder.toString();
    }


    private static String describeAtom(IAtom atom)
    {
        String descriptor = atom.toString();
        // Only atoms whose id equals this constant get a GUID name spliced into their description;
        // every other atom keeps its toString text unchanged.
        if (JSON.concat("-,3?", 12 - 20).equals(atom.getId()))
        {
            // Replaces each occurrence of one looked-up substring with another followed by the
            // GUID type name; if the substring does not occur, the description stays as toString
            // produced it.
            descriptor = descriptor.replace(Base64.indexOf(75 - 26, ""), Base64.indexOf(35 * 9, "") + guidTypeName(atom));
        }
        return descriptor;
    }

    // Names the GUID type found in the first 16 bytes of the atom data
    private static String guidTypeName(IAtom atom)
    {
        // Default name, returned when none of the five prefix checks below matches.
        String guidTypeName = JSON.concat("5/)-+2(", -54 - -22);
        byte[] guid = new byte[16];
        // Copies exactly 16 bytes, so getData() must hold at least 16 bytes or System.arraycopy
        // throws an IndexOutOfBoundsException.
        System.arraycopy(atom.getData(), 0, guid, 0, 16);
        // Checks run in this order and the first matching prefix wins; PLAYREADY_GUID_BYTES is not
        // among them, so such an atom gets the default name here.
        if (BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES))
        {
            guidTypeName = Base64.indexOf(1031 / 177, "");
        }
        else if (BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
        {
            guidTypeName = Base64.indexOf(10 - -50, "");
        }
        else if (BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
        {
            guidTypeName = JSON.concat("", 349 / 64);
        }
        else if (BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
        {
            guidTypeName = JSON.concat("", 520 / 82);
        }
        else if (BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
        {
            guidTypeName = Base64.indexOf(746 / 233, "");
        }
        return guidTypeName;

    }

    public static void dumpDetailedAtomTree(String tabStr, IAtom atom)
    {
        // Unlike dumpAtomTree, tabStr is not an indent here: it is printed once with a colon
        // before the whole dump, and the tree itself starts unindented.
        String dump = formatDetailedAtomTree(atom);
        System.out.println(tabStr + ":" + dump);
    }

    public static String formatDetailedAtomTree(IAtom atom)
    {
        return formatDetailedAtom(atom, "");
    }

    /**
     * Same depth-first recursion as formatAtomTree, but lines come from describeDetailedAtom and
     * children use a different constant indent prefix.
     */
    public static String formatDetailedAtom(IAtom atom, String tabStr)
    {
        StringBuilder builder = new StringBuilder();

        builder.append(tabStr).append(describeDetailedAtom(atom)).append("\n");
        Iterator<IAtom> childIterator = atom.getAtoms().iterator();
        while (childIterator.hasNext())
        {
            builder.append(formatDetailedAtom(childIterator.next(), JSON.concat("/0", 7 * 57) + tabStr));
        }
        return builder.toString();
    }

    private static String describeDetailedAtom(IAtom atom)
    {
        String descriptor = atom.toString();

        String atomType = atom.getId();
        byte[] atomDataBytes = atom.getData();
        // For this id, the data prefix chooses the parser; prefixes are compared against the whole
        // data array in order, and the first match wins.
        if (Base64.indexOf(21 * 19, "").equals(atomType))
        {
            if (BufferUtils.startsWith(atomDataBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
            {
                descriptor = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(atomDataBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
            {
                descriptor = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(atomDataBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
            {
                descriptor = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(atomDataBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
            {
                descriptor = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
            }
            else if (BufferUtils.startsWith(atomDataBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
            {
                descriptor = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(atomDataBytes, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
            {
                descriptor = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
            }
            else
            {
                // No known prefix matched, so the looked-up substring in toString is replaced with
                // a fixed unknown-GUID marker.
                descriptor = atom.toString().replace(Base64.indexOf(15 * 55, "lorx"), "uuid - unknown GUID type");
            }
        }

        else if (Base64.indexOf(397 / 57, "").equals(atomType))
        {
            descriptor = AtomDetailParser.parseMfhdAtom(atom).toString();
        }
        else if (Base64.indexOf(21 - -3, "").equals(atomType))
        {
            descriptor = AtomDetailParser.parseTfhdAtom(atom).toString();
        }
        else if (JSON.concat("", 111 + 44).equals(atomType))
        {
            descriptor = AtomDetailParser.parseTrunAtom(atom).toString();
        }
        else if (JSON.concat("warw", 311 / 64).equals(atomType))
        {
            descriptor = AtomDetailParser.parseSdtpAtom(atom).toString();
        }
        // Atoms with any other id fall through with their plain toString.
        return descriptor;
    }

}
