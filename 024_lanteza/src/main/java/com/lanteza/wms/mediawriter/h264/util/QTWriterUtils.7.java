package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;

import java.io.RandomAccessFile;

@SuppressWarnings("all")
public class QTWriterUtils
{
    public static boolean loadForAppendParseMINF(int level, RandomAccessFile raf, long atomSize, QTWriterContextTrack context)
    {
        boolean bResult = true;

        try
        {
            long bytesParsed = 0;
            do
            {
                QTAtom atom = QTUtils.readAtomHeader(raf);
                if (atom == null)
                    break;

                bytesParsed += atom.getHeaderSize();

                WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                int check = QTWriterTrackCodecConfig$1.endsWith();
                String prefix = QTWriterTrackCodecConfig$1.endsWith(-9 - -8, check * 2 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(63, ""));
                String outPath = context.getContext().getOutPath();
                check = QTWriterTrackCodecConfig$1.endsWith();
                logger.debug(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(53 * 17, check * 4 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(45, "")) + atom.toString());

                // only one child atom type is parsed further; the others are skipped
                String type = atom.getType();
                check = QTWriterTrackCodecConfig$1.endsWith();
                if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(63 * 33, check * 5 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(117, "") : "")))
                {
                    check = QTWriterTrackCodecConfig$1.endsWith();
                    if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(117 + 58, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(81, ""))))
                    {
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(1239 / 189, check * 3 % check != 0 ? MediaWriterH264$1.split("", 98) : "")))
                        {
                            check = QTWriterTrackCodecConfig$1.endsWith();
                            if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(428 / 141, check * 4 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(66, "") : "")))
                            {
                                check = QTWriterTrackCodecConfig$1.endsWith();
                                if (type.equals(QTWriterTrackCodecConfig$1.endsWith(295 / 46, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(110, ""))))
                                {
                                    long nextPos = raf.getFilePointer();
                                    loadForAppendParseSTBL(level, raf, atom.getDataSize(), context);
                                    raf.seek(nextPos);
                                }
                            }
                        }
                    }
                }

                QTUtils.skipBytesLong(raf, atom.getDataSize());
                bytesParsed += atom.getDataSize();
            }
            while (bytesParsed < atomSize);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
            int check = QTWriterTrackCodecConfig$1.endsWith();
            String prefix = QTWriterTrackCodecConfig$1.endsWith(-16 - -32, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(108, ""));
            String outPath = context.getContext().getOutPath();
            check = QTWriterTrackCodecConfig$1.endsWith();
            logger.error(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(58 + 33, check * 5 % check != 0 ? MediaWriterH264$1.split("", 47) : ""), e);
            bResult = false;
        }

        return bResult;
    }

    public static boolean loadForAppendParseMDIA(int level, RandomAccessFile raf, long atomSize, QTWriterContextTrack context)
    {
        boolean bResult = true;
        try
        {
            long bytesParsed = 0;
            do
            {
                QTAtom atom = QTUtils.readAtomHeader(raf);
                if (atom == null)
                    break;

                bytesParsed += atom.getHeaderSize();

                WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                int check = QTWriterTrackCodecConfig$1.endsWith();
                String prefix = QTWriterTrackCodecConfig$1.endsWith(341 / 76, check * 3 % check != 0 ? MediaWriterH264$1.split("", 50) : "");
                String outPath = context.getContext().getOutPath();
                check = QTWriterTrackCodecConfig$1.endsWith();
                logger.debug(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(27 * 17, check * 5 % check == 0 ? "" : MediaWriterH264$1.split("", 60)) + atom.toString());

                String type = atom.getType();
                check = QTWriterTrackCodecConfig$1.endsWith();
                if (type.equals(QTWriterTrackCodecConfig$1.endsWith(60 + 17, check * 2 % check == 0 ? "" : MediaWriterH264$1.split("", 21))))
                {
                    if (level == 0)
                    {
                        long nextPos = raf.getFilePointer();

                        byte[] buf = new byte[8];
                        long timescale = 0;
                        long duration = 0;

                        // first byte of the atom data is the version
                        int version = raf.read() & 0x00FF;
                        WMSLogger versionLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        String versionPrefix = QTWriterTrackCodecConfig$1.endsWith(129 / 39, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(125, ""));
                        String versionOutPath = context.getContext().getOutPath();
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        versionLogger.debug(versionPrefix + versionOutPath + QTWriterTrackCodecConfig$1.endsWith(-36 - -35, check * 2 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(47, "")) + version);

                        if (version == 0)
                        {
                            // skip version/flags + create and modify time
                            raf.seek(nextPos + 4L + 8L);

                            raf.readFully(buf, 0, 4);
                            timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

                            raf.readFully(buf, 0, 4);
                            duration = BufferUtils.byteArrayToLong(buf, 0, 4);
                        }
                        else
                        {
                            // skip version/flags + create and modify time
                            raf.seek(nextPos + 4L + 16L);

                            raf.readFully(buf, 0, 4);
                            timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

                            raf.readFully(buf, 0, 8);
                            duration = BufferUtils.byteArrayToLong(buf, 0, 8);
                        }

                        WMSLogger timescaleLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        String timescalePrefix = QTWriterTrackCodecConfig$1.endsWith(98 / 31, check * 4 % check == 0 ? "" : MediaWriterH264$1.split("", 62));
                        String timescaleOutPath = context.getContext().getOutPath();
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        timescaleLogger.debug(timescalePrefix + timescaleOutPath + QTWriterTrackCodecConfig$1.endsWith(53 * 43, check * 5 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(65, "") : "") + timescale);

                        WMSLogger durationLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        String durationPrefix = QTWriterTrackCodecConfig$1.endsWith(59 * 29, check * 2 % check == 0 ? "" : MediaWriterH264$1.split("", 107));
                        String durationOutPath = context.getContext().getOutPath();
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        durationLogger.debug(durationPrefix + durationOutPath + QTWriterTrackCodecConfig$1.endsWith(815 / 164, check * 3 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(54, "") : "") + duration);

                        context.setTimescale(timescale);
                        context.setAppendDuration(duration);
                        raf.seek(nextPos);
                    }
                }
                else
                {
                    check = QTWriterTrackCodecConfig$1.endsWith();
                    if (type.equals(QTWriterTrackCodecConfig$1.endsWith(60 - -1, check * 4 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(78, ""))))
                    {
                        if (level == 0)
                        {
                            long nextPos = raf.getFilePointer();

                            // handler type starts 8 bytes into the atom data
                            raf.seek(nextPos + 8L);

                            byte[] buf = new byte[4];
                            raf.readFully(buf);

                            String hdlrType = BufferUtils.byteArrayToString(buf);
                            WMSLogger typeLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                            check = QTWriterTrackCodecConfig$1.endsWith();
                            String typePrefix = QTWriterTrackCodecConfig$1.endsWith(32 - -25, check * 3 % check == 0 ? "" : MediaWriterH264$1.split("", 51));
                            String typeOutPath = context.getContext().getOutPath();
                            check = QTWriterTrackCodecConfig$1.endsWith();
                            typeLogger.debug(typePrefix + typeOutPath + QTWriterTrackCodecConfig$1.endsWith(526 / 98, check * 4 % check != 0 ? MediaWriterH264$1.split("", 112) : "") + hdlrType);

                            check = QTWriterTrackCodecConfig$1.endsWith();
                            if (hdlrType.equals(QTWriterTrackCodecConfig$1.endsWith(-9 - 23, check * 3 % check == 0 ? "" : MediaWriterH264$1.split("", 72))))
                            {
                                context.setTrackType(1);
                            }
                            else
                            {
                                check = QTWriterTrackCodecConfig$1.endsWith();
                                if (hdlrType.equals(QTWriterTrackCodecConfig$1.endsWith(864 / 229, check * 4 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(43, "") : "")))
                                {
                                    context.setTrackType(0);
                                }
                                else
                                {
                                    check = QTWriterTrackCodecConfig$1.endsWith();
                                    if (hdlrType.equals(QTWriterTrackCodecConfig$1.endsWith(47 * 23, check * 4 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(76, "") : "")))
                                    {
                                        context.setTrackType(2);
                                    }
                                    else
                                    {
                                        WMSLogger warnLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                                        check = QTWriterTrackCodecConfig$1.endsWith();
                                        String warnPrefix = QTWriterTrackCodecConfig$1.endsWith(795 / 161, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(75, ""));
                                        String warnOutPath = context.getContext().getOutPath();
                                        check = QTWriterTrackCodecConfig$1.endsWith();
                                        warnLogger.warn(warnPrefix + warnOutPath + QTWriterTrackCodecConfig$1.endsWith(9 * 11, check * 3 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(28, "")) + hdlrType);
                                    }
                                }
                            }

                            raf.seek(nextPos);
                        }
                    }
                    else
                    {
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(19 * 45, check * 5 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(94, "") : "")))
                        {
                            check = QTWriterTrackCodecConfig$1.endsWith();
                            if (type.equals(QTWriterTrackCodecConfig$1.endsWith(23 * 25, check * 2 % check == 0 ? "" : MediaWriterH264$1.split("", 118))))
                            {
                                long nextPos = raf.getFilePointer();
                                loadForAppendParseMINF(level, raf, atom.getDataSize(), context);
                                raf.seek(nextPos);
                            }
                        }
                    }
                }

                QTUtils.skipBytesLong(raf, atom.getDataSize());
                bytesParsed += atom.getDataSize();
            }
            while (bytesParsed < atomSize);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
            int check = QTWriterTrackCodecConfig$1.endsWith();
            String prefix = QTWriterTrackCodecConfig$1.endsWith(-10 - -23, check * 2 % check != 0 ? MediaWriterH264$1.split("", 34) : "");
            String outPath = context.getContext().getOutPath();
            check = QTWriterTrackCodecConfig$1.endsWith();
            logger.error(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(-36 + 52, check * 5 % check == 0 ? "" : MediaWriterH264$1.split("", 111)), e);
            bResult = false;
        }

        return bResult;
    }
}
