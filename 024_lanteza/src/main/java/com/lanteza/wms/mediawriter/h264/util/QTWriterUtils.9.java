package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

public class QTWriterUtils 
{
    /**
     * Scans the atoms of an existing file, copies its moov atom to the end of targetFile
     * and truncates sourceFile after the mdat atom so that writing can continue.
     */
    public static boolean loadForAppend(RandomAccessFile sourceFile, RandomAccessFile targetFile, QTWriterContext context)
    {
    	boolean retVal = false;

    	QTAtom mdatAtom = null;
    	QTAtom moovAtom = null;

    	try
	    {
			long fileLen = sourceFile.length();
			
			if (fileLen == 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 4 % seed != 0 ? MediaWriterH264$1.split("", 45) : "", 22 - 25);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(12, ""), 33 - 11));
				return retVal;
			}

	        int atomCount = 0;
            
			sourceFile.seek(0L);
			do
			{
	            QTAtom atom = QTUtils.readAtomHeader(sourceFile);
	            if (atom == null)
	            	break;
                
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 4 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(37, ""), 10 + 20);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.debug(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 46), 13 * 7)+atom.toString());
                
				String atomType = atom.getType();
				int seed2 = MediaWriterH264$1.split();
	            if (atomType.equals(MediaWriterH264$1.split(seed2 * 5 % seed2 != 0 ? QTWriterTrackCodecConfig$1.endsWith(86, "") : "", 1 + 65)))
                {
                	context.setMdatAppendOffset(atom.getOffset());
                	context.setMdatAppendAtom(atom);
                	mdatAtom = atom;
                }
                else
                {
                	String atomType1 = atom.getType();
                	int seed3 = MediaWriterH264$1.split();
                	if (atomType1.equals(MediaWriterH264$1.split(seed3 * 2 % seed3 == 0 ? "" : MediaWriterH264$1.split("", 41), 17 - -51)))
                	{ 
                		context.setMoovAppendOffset(atom.getOffset());
                		moovAtom = atom;
                	}
                }

	            // data size is less than zero
	            if (atom.getDataSize() < 0L)
	            {
					WMSLogger errLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int errSeed = MediaWriterH264$1.split();
					String errPrefix = MediaWriterH264$1.split(errSeed * 4 % errSeed == 0 ? "" : MediaWriterH264$1.split("", 21), 1520 / 236);
					String errOutPath = context.getOutPath();
					int errSeed1 = MediaWriterH264$1.split();
					errLogger.error(errPrefix+errOutPath+MediaWriterH264$1.split(errSeed1 * 2 % errSeed1 == 0 ? "" : MediaWriterH264$1.split("", 78), 107 + 98)+atom.getDataSize());
	                break;
	            }
	            
	            // abandon search after 100 atoms
	            if (++atomCount > 100)
	            {
					WMSLogger errLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int errSeed = MediaWriterH264$1.split();
					String errPrefix = MediaWriterH264$1.split(errSeed * 4 % errSeed == 0 ? "" : MediaWriterH264$1.split("", 12), -41 - -55);
					String errOutPath = context.getOutPath();
					int errSeed1 = MediaWriterH264$1.split();
					errLogger.error(errPrefix+errOutPath+MediaWriterH264$1.split(errSeed1 * 5 % errSeed1 == 0 ? "" : MediaWriterH264$1.split("", 13), -66 - -37)+atomCount);
	                break;
	            }
				
				QTUtils.skipBytesLong(sourceFile, atom.getDataSize());
	        }
	        while(sourceFile.getFilePointer() < fileLen);
        }
        catch (Exception e) 
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 4 % seed != 0 ? QTWriterTrackCodecConfig$1.endsWith(88, "") : "", 43 * 43);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 5 % seed1 != 0 ? QTWriterTrackCodecConfig$1.endsWith(125, "") : "", 31 * 13), e);
        }
	    
	    if (mdatAtom == null)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 5 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(19, ""), 1334 / 199);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 3 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 95), 43 + 70));
	    }
	    else if (moovAtom == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 3 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(80, ""), 31 - 56);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 5 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 28), -8 - 10));
		}
	    else if (context.isMoovAboveMDat() == true)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 5 % seed == 0 ? "" : MediaWriterH264$1.split("", 41), 25 - 39);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 3 % seed1 != 0 ? MediaWriterH264$1.split("", 91) : "", 53 - 25));
		}
	    else
	    {
		    long moovLength = moovAtom.getHeaderSize()+moovAtom.getDataSize();
		    try
		    {
	        	sourceFile.seek(moovAtom.getOffset());
		    	
				// copy the moov atom to the end of the target file
				targetFile.seek(targetFile.length());
		        byte[] moovFullBytes = new byte[8];
		        int seed = MediaWriterH264$1.split();
		        byte[] moovTypeBytes = MediaWriterH264$1.split(seed * 2 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(107, ""), 5 - 42).getBytes();
		        System.arraycopy(moovTypeBytes, 0, moovFullBytes, 0, 4);
		        BufferUtils.intToByteArray((int)moovLength, moovFullBytes, 4, 4);
		        targetFile.write(moovFullBytes);
		        
		        long moovStartOffset = targetFile.getFilePointer();
		        int moovBufferSize = 48*1024;
		        
		        byte[] buffer = new byte[moovBufferSize];
		        int totalLen = 0;
		        do
		        {
			    	int readLen = (int)moovLength;
		    		if (readLen > buffer.length)
		    			readLen = buffer.length;

			    	sourceFile.readFully(buffer,0,readLen);
			    	targetFile.write(buffer, 0, readLen);
			        moovLength -= readLen;
			       	totalLen += readLen;
		        }
		        while(moovLength > 0);

				int seed1 = MediaWriterH264$1.split();
				QTWriterTmpItem moovTmpItem = new QTWriterTmpItem(MediaWriterH264$1.split(seed1 * 2 % seed1 != 0 ? MediaWriterH264$1.split("", 32) : "", 127 / 38), moovStartOffset, totalLen);
				moovTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				context.setMoovAtomTmpItem(moovTmpItem);
		        targetFile.seek(moovTmpItem.getOffset()+moovTmpItem.getHeaderSize());
		        loadForAppendParseMOOV(0, targetFile, moovAtom.getDataSize(), context);
		    }
		    catch (Exception e) 
		    {
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 3 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(105, ""), 35 * 43);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 121), 17 * 51), e);
		    }

		    try
		    {
				targetFile.seek(targetFile.length());
		    }
		    catch (Exception e) 
		    {
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 5 % seed == 0 ? "" : MediaWriterH264$1.split("", 126), 957 / 240);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 66), -11 - -49), e);
		    }

		    if (moovLength != 0)
		    {
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 5 % seed != 0 ? QTWriterTrackCodecConfig$1.endsWith(21, "") : "", 1494 / 253);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 3 % seed1 != 0 ? MediaWriterH264$1.split("", 24) : "", 54 - 19));
		    }
		    else
		    {	    	
		        long truncateFileLen = mdatAtom.getOffset()+mdatAtom.getHeaderSize()+mdatAtom.getDataSize();
		        
		        long virtualLen = 0;
		        
		        try
		        {
		        	sourceFile.seek(truncateFileLen);
		        	sourceFile.setLength(truncateFileLen);
		        	virtualLen = sourceFile.length();
		        }
		        catch (Exception e) 
		        {
					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int seed = MediaWriterH264$1.split();
					String prefix = MediaWriterH264$1.split(seed * 5 % seed == 0 ? "" : MediaWriterH264$1.split("", 110), 674 / 112);
					String outPath = context.getOutPath();
					int seed1 = MediaWriterH264$1.split();
					logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(39, ""), 35 * 23), e);
		        }
		        
		        if (virtualLen != truncateFileLen)
		        {
					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int seed = MediaWriterH264$1.split();
					String prefix = MediaWriterH264$1.split(seed * 4 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(84, ""), -63 - 3);
					String outPath = context.getOutPath();
					int seed1 = MediaWriterH264$1.split();
					logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 4 % seed1 != 0 ? MediaWriterH264$1.split("", 114) : "", 12 - 7));
		        }
		        else
		        {
	    			context.setIsAppend(true);
	    			
	    			// verified that we have set length properly
	    			retVal = true;
		        }
		    } 
	    }
        return retVal;
    }

    public static void writeNewFileHeader(RandomAccessFile targetFile, QTWriterContext context)
    {
		try
		{
			writeAtomFTYP(targetFile, context);
			writeAtomWIDE(targetFile, context);
			writeStartMDAT(targetFile, context);
		}
        catch (Exception e) 
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 3 % seed != 0 ? QTWriterTrackCodecConfig$1.endsWith(76, "") : "", -62 - 23);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 4 % seed1 != 0 ? MediaWriterH264$1.split("", 58) : "", -13 - 9), e);
        }
    }
	
    public static int writeTracks(int trackId, RandomAccessFile targetFile, QTWriterContext context, int trackType)
    {
		try
		{
			int newTrackId = trackId;
	        QTWriterContextTrack track = null;    
	        Iterator<QTWriterContextTrack> itr = context.getTracks().iterator();
	        while(itr.hasNext())
	        {
	            track = itr.next();
	            if (track.getTrackType() == trackType && track.getTotalSampleCount() > 0)
	            {            	
	                writeStartTRAK(targetFile, context, track);
	                writeAtomTKHD(targetFile, context, track, newTrackId);
	                writeStartMDIA(targetFile, context, track);
	                writeAtomMDHD(targetFile, context, track);
	                writeAtomMDIAHDLR(targetFile, context, track);
	                writeStartMINF(targetFile, context, track);
	    			switch(track.getTrackType())
	    			{
	    				case 0:
	    	                writeAtomMINFVMHD(targetFile, context, track);
	    	                break;
	    				case 1:
	    	                writeAtomMINFSMHD(targetFile, context, track);
	    	                break;
	    				case 2:
	    	                writeAtomMINFNMHD(targetFile, context, track);
	    	                break;
	    			}
	                writeAtomMINFDINF(targetFile, context, track);
	                writeStartSTBL(targetFile, context, track);
	                writeAtomSTSD(targetFile, context, track, newTrackId);
	                writeAtomSTTS(targetFile, context, track);
	                writeAtomCTTS(targetFile, context, track);
	                writeAtomSTSC(targetFile, context, track);
	                writeAtomSTSZ(targetFile, context, track);
	                writeAtomSTCO(targetFile, context, track);
	                if (track.isVideo())
		                writeAtomSTSS(targetFile, context, track);
	                writeStopSTBL(targetFile, context, track);
	                writeStopMINF(targetFile, context, track);
	                writeStopMDIA(targetFile, context, track);
	                writeStopTRAK(targetFile, context, track);	                
	                newTrackId++;
	            }
	        } 
	        return newTrackId;
		}
        catch (QTWriterUtils$Exception ioe)
        {
        	return 0;
        }
    }

    public static void writeMOOVAtom(RandomAccessFile targetFile, QTWriterContext context)
    {
		try
		{
	        int trackId = 0;
            writeStartMOOV(targetFile, context);
            writeAtomMVHD(targetFile, context);
            // track types: 0 video, 1 audio, 2 data
            int videoTrackCount = writeTracks(trackId,targetFile, context, 0);
            int audioTrackCount = writeTracks(videoTrackCount,targetFile, context, 1);
            writeTracks(audioTrackCount,targetFile, context, 2);
            writeStopMOOV(targetFile, context);
            if (context.getHighestAtomVersion() >= 1)
            {
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 2 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(81, ""), 34 + 12);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 3 % seed1 != 0 ? MediaWriterH264$1.split("", 114) : "", 616 / 97));
            }
		}
        catch (Exception e) 
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 5 % seed != 0 ? MediaWriterH264$1.split("", 51) : "", 111 + 68);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 5 % seed1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(90, ""), 5 - 35), e);
        }
    }
    
    public static void extractMP3CodecInfoFromPacket(byte packet[], QTWriterContextTrack track)
    {
		try 
		{
			QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packet, track);
		} 
		catch (QTWriterUtils$Exception e) 
		{
		}
    }

    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long frameClip)
	{
		try 
		{
			QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, frameClip, null);
		} 
		catch (QTWriterUtils$Exception e) 
		{
		}
	}

    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long frameClip)
	{
		try 
		{
			QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, frameClip, null);
		} 
		catch (QTWriterUtils$Exception e) 
		{
		}
	}

    public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long frameClip)
	{
		try 
		{
			QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, frameClip, null);
		} 
		catch (QTWriterUtils$Exception e) 
		{
		}
	}


}
