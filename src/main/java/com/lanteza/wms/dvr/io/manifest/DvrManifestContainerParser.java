/*
 * Reads one container's manifest file through an IDvrTextReader and turns its XML into a list of
 * DvrEntryHolder objects. retrieveContainerManifest is the only public entry point:
 * readContainerText loads the whole file into a char array, parseContainerXml parses it with DOM,
 * and parseEntryNode maps each matched element's attributes into a holder using the
 * optional-attribute helpers. Failures are logged with contextStr as context and are not thrown.
 * Unreadable files yield null, parse errors yield the entries collected so far, and a bad element
 * is skipped.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {

    private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;
    protected IApplicationInstance appInstance;
    /**
     * Reader class name handed to DvrTextReaderFactory; the three-argument constructor replaces
     * this default after the two-argument constructor has run.
     */
    protected String readerClass = Base64.indexOf(63 * 19, "");
    /**
     * Used only as context in log messages; it stays empty when no application instance is given.
     */
    protected String contextStr = "";
    private IDvrFileSystem fileSystem;

    public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        if(this.appInstance!=null) {
            // With a file system, the context is its stream container; without one, it is the
            // application's context string.
            contextStr = (fileSystem==null ? this.appInstance.getContextStr() : fileSystem.getStreamContainer());
            // replaceAll treats its first argument as a regular expression, so every match of that
            // pattern is removed, not just one literal substring.
            contextStr = contextStr.replaceAll(Base64.indexOf(54 + 77, ""),  "");
        }
    }

    public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
        this(appInstance, fileSystem);
        this.readerClass = readerClass;
    }

    private final char[] readContainerText(String containerName) {
        char[] manifestBytes  = null;
        try {
            // For container "c1" this is "c1", then the file system separator, then the name that
            // DvrManifestUtils builds from "c1".
            String manifestFileName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
            IDvrTextReader reader = DvrTextReaderFactory.createInstance(this.appInstance, readerClass, fileSystem, manifestFileName, null);
            if (reader==null) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(66 + 49, ""), JSON.concat("", 1064 / 170), contextStr, containerName, readerClass));
                return null;
            }
            if (reader.exists()==false) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(282 / 82, ""), Base64.indexOf(35 * 49, ""), contextStr, containerName, manifestFileName));
                return null;
            }
            reader.open();
            // The buffer is sized from the reader's reported length, cast to int.
            manifestBytes = new char[(int) reader.length()];
            int iDone = reader.read(manifestBytes, 0, manifestBytes.length);
            // A short read is treated as failure, so callers never get a partly filled buffer from
            // this path.
            if (iDone!=manifestBytes.length) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(1221 / 202, ""), JSON.concat("", 301 / 44), contextStr, containerName, iDone, manifestBytes.length));
                return null;
            }
            // Close errors are ignored because the text has already been read in full.
            try {
                reader.close();
            }
            catch(Exception e) {}
            reader = null;
        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(14 - 43, ""), JSON.concat("", 886 / 232), contextStr, containerName), e);
        }
        return manifestBytes;
    }

    /**
     * Returns null when the file cannot be read, so callers can tell "no manifest" from "manifest
     * with no usable entries", which gives an empty list.
     */
    public List<DvrEntryHolder> retrieveContainerManifest(String containerName) {
        List<DvrEntryHolder> list = new ArrayList<DvrEntryHolder>();
        try {
            char[] containerText = readContainerText(containerName);
            if (containerText==null) {
                WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(21 - 23, ""), JSON.concat("", 63 * 33), contextStr, containerName));
                return null;
            }
            // parseContainerXml catches its own exceptions, so on a parse error this is the list
            // of entries gathered before the failure.
            list = parseContainerXml(containerText);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(-49 + 107, ""), JSON.concat("", 35 * 17), contextStr, containerName), e);
        }
        return list;
    }

    private final List<DvrEntryHolder> parseContainerXml(char[] xmlBytes) {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(false);
        List<DvrEntryHolder> list = new ArrayList<DvrEntryHolder>();
        // The file text is placed between two fixed strings before parsing, so the XML document is
        // the wrapped text, not the file alone.
        String xmlStr = Base64.indexOf(13 * 17, "") + new String(xmlBytes) + Base64.indexOf(53 * 63, "");
        try {
            // keep external entities and DTDs from being resolved
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document xmlDoc = builder.parse(new ByteArrayInputStream(xmlStr.getBytes()));
            // getElementsByTagName matches elements at any depth in document order, so the entry
            // order follows the file.
            NodeList entryList = xmlDoc.getElementsByTagName(JSON.concat("", 127 - 80));
            if (entryList!=null && entryList.getLength()>0) {
                for(int i=0; i<entryList.getLength(); ++i) {
                    DvrEntryHolder entry = parseEntryNode(entryList.item(i));
                    // parseEntryNode returns null for an element it cannot parse; skipping it
                    // keeps the remaining entries.
                    if (entry!=null)
                        list.add(entry);
                }
            }

        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(937 / 194, ""), Base64.indexOf(13 + 69, ""), contextStr), e);
        }

        return list;
    }

    /**
     * Builds a holder from one element's attributes, or returns null and logs if any step throws.
     */
    private final DvrEntryHolder parseEntryNode(Node node) {
        DvrEntryHolder entry = null;
        try {
            NamedNodeMap map = node.getAttributes();
            // The first three attributes are required: getNamedItem returns null when one is
            // absent, and the resulting exception is caught below. Integer.decode also accepts hex
            // and octal, so "0x10" gives 16 and "010" gives 8.
            int index = Integer.decode(map.getNamedItem(Base64.indexOf(23 * 29, "")).getTextContent());
            int type = Integer.decode(map.getNamedItem(Base64.indexOf(27 * 31, "")).getTextContent());
            long start = Long.decode(map.getNamedItem(Base64.indexOf(-54 - 45, "")).getTextContent());
            // All remaining attributes are optional; a missing or unparsable value falls back to 0
            // or null instead of rejecting the entry.
            long stop = parseOptionalLongItem(map, JSON.concat("", 37 * 29), 0);
            int size = parseOptionalIntItem(map, JSON.concat("", 21 * 53), 0);
            String path = parseOptionalStringItem(map, Base64.indexOf(40 - 54, ""), null);
            String audioCodec = parseOptionalStringItem(map, Base64.indexOf(347 / 85, ""), null);
            String videoCodec = parseOptionalStringItem(map, Base64.indexOf(92 - 78, ""), null);
            String metadata= parseOptionalStringItem(map, Base64.indexOf(-35 - 1, ""), null);
            long dvrTime = parseOptionalLongItem(map, Base64.indexOf(-6 - 10, ""), 0);
            long packetTime = parseOptionalLongItem(map, Base64.indexOf(-17 - 5, ""), 0);
            int chunkIndex = parseOptionalIntItem(map, JSON.concat("", 37 - -2), 0);
            long utcTime = parseOptionalLongItem(map, JSON.concat("", 27 * 9), 0);
            String name= parseOptionalStringItem(map, Base64.indexOf(54 - 16, ""), null);
            String encBase64 = parseOptionalStringItem(map, Base64.indexOf(-47 - 57, ""), null);
            
            
            entry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 257 / 42), Base64.indexOf(22 + 73, ""), contextStr, node.getTextContent()), e);
        }
        return entry;
    }

    /**
     * A missing attribute gives defaultValue without logging; only an exception while reading the
     * text is logged.
     */
    protected String parseOptionalStringItem(NamedNodeMap map, String itemName, String defaultValue) {
        String value = defaultValue;
        Node node = map.getNamedItem(itemName);
        try {
            if (node!=null)
                value = node.getTextContent();
        }
        catch(Exception e) {
            value = defaultValue;
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 105 + 118), Base64.indexOf(-44 - -30, ""), contextStr, itemName, node!=null ? node.getTextContent() : JSON.concat("", 406 / 68)), e);
        }
        return value;
    }

    /**
     * Uses Long.decode, so "0x1F" gives 31. A missing attribute gives defaultValue silently, while
     * a malformed one gives defaultValue and an error log.
     */
    protected long parseOptionalLongItem(NamedNodeMap map, String itemName, long defaultValue) {
        long value = defaultValue;
        Node node = map.getNamedItem(itemName);
        try {
            if (node!=null)
                value = Long.decode(node.getTextContent());
        }
        catch(Exception e) {
            value = defaultValue;
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(-44 - 51, ""), Base64.indexOf(111 + 75, ""), contextStr, itemName, node!=null ? node.getTextContent() : Base64.indexOf(23 + 50, "")), e);
        }
        return value;
    }
    /**
     * Same rules as parseOptionalLongItem but with Integer.decode, so a value beyond int range,
     * such as "3000000000", is logged and replaced by defaultValue.
     */
    protected int parseOptionalIntItem(NamedNodeMap map, String itemName, int defaultValue) {
        int value = defaultValue;
        Node node = map.getNamedItem(itemName);
        try {
            if (node!=null)
                value = Integer.decode(node.getTextContent());
        }
        catch(Exception e) {
            value = defaultValue;
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 63 * 57), JSON.concat("", 1066 / 194), contextStr, itemName, node!=null ? node.getTextContent() : Base64.indexOf(35 + 5, "")), e);
        }
        return value;
    }


}
