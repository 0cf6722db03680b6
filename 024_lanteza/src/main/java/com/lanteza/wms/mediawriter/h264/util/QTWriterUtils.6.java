package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigOpus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterUtils {

	public static boolean loadForAppendParseSTBL(int sampleType, RandomAccessFile file, long maxLength, QTWriterContextTrack context) {
		boolean result = true;
		
		try {
			
			long position = 0;
			QTAtom atom;
		
			do {
				
				if ((atom = QTUtils.readAtomHeader(file)) == null)
					break;
				
				position += atom.getHeaderSize();
				
				int seed1 = QTWriterTrackCodecConfig$1.endsWith();
				String atomPrefix = QTWriterTrackCodecConfig$1.endsWith(29 * 25, seed1 * 5 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 14));
				int seed2 = QTWriterTrackCodecConfig$1.endsWith();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(atomPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(-105 + 124, seed2 * 2 % seed2 == 0 ? "" : MediaWriterH264$1.split("", 110)) + atom.toString());
				
				int seed3 = QTWriterTrackCodecConfig$1.endsWith();
				if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(41 * 15, seed3 * 3 % seed3 == 0 ? "" : MediaWriterH264$1.split("", 69)))) {
					
					if (sampleType == 0) {
						long oldPosition = file.getFilePointer();
						
						// skip the 4 bytes in front of the entry count
						file.seek(oldPosition+4);

						byte[] scratch = new byte[4];
						
						file.readFully(scratch);
						
						long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
						
						int seed4 = QTWriterTrackCodecConfig$1.endsWith();
						String countPrefix = QTWriterTrackCodecConfig$1.endsWith(6 + 64, seed4 * 5 % seed4 != 0 ? MediaWriterH264$1.split("", 123) : "");
						int seed5 = QTWriterTrackCodecConfig$1.endsWith();
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(117 + 86, seed5 * 5 % seed5 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(27, "")) + offsetCount);
						
						QTWriterContextTrackSTTS stts = context.getSTTS();
						
						int block = 0;
						long offset = 0;
						long remaining = offsetCount;
						long pos = file.getFilePointer();
						
						byte[] inBuffer = new byte[4096 * 2 * 4];
						long sampleCount = 0;
						
						do
						{
							
							long numOffsets = remaining > 4096 ? 4096 : remaining;
							int seed6 = QTWriterTrackCodecConfig$1.endsWith();
							// add a block
							stts.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(37 * 13, seed6 * 2 % seed6 != 0 ? MediaWriterH264$1.split("", 55) : ""), pos + offset * 8, (int)(numOffsets * 8));
							file.readFully(inBuffer, 0, (int)(numOffsets * 8));
							
							for(int i=0;i<numOffsets;i++) {
								long sampleCount1 = BufferUtils.byteArrayToLong(inBuffer, i*8, 4);
								sampleCount += sampleCount1;
							}
							
							offset += numOffsets;
							remaining -= numOffsets;
							block++;
						} while (remaining > 0);
						
						int seed7 = QTWriterTrackCodecConfig$1.endsWith();
						String samplePrefix = QTWriterTrackCodecConfig$1.endsWith(-64 - 52, seed7 * 3 % seed7 != 0 ? MediaWriterH264$1.split("", 79) : "");
						int seed8 = QTWriterTrackCodecConfig$1.endsWith();
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(samplePrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(11 * 29, seed8 * 2 % seed8 == 0 ? "" : MediaWriterH264$1.split("", 11)) + sampleCount);
						
						context.setAppendSampleCount(sampleCount);
						stts.setAppendCount((int)offset);
						stts.setAppendBlockCount(block);
						
						file.seek(oldPosition);
					}
					
				} else {
					int seed9 = QTWriterTrackCodecConfig$1.endsWith();
					if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(108 + 105, seed9 * 4 % seed9 != 0 ? QTWriterTrackCodecConfig$1.endsWith(99, "") : ""))) {
						
						if (sampleType == 1) {
							
							long oldPosition = file.getFilePointer();
							
							// skip the 4 bytes in front of the entry count
							file.seek(oldPosition+4);

							byte[] scratch = new byte[4];
							
							file.readFully(scratch);
							long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
							
							int seed10 = QTWriterTrackCodecConfig$1.endsWith();
							String countPrefix = QTWriterTrackCodecConfig$1.endsWith(29 * 13, seed10 * 3 % seed10 != 0 ? QTWriterTrackCodecConfig$1.endsWith(111, "") : "");
							int seed11 = QTWriterTrackCodecConfig$1.endsWith();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(46 - 39, seed11 * 3 % seed11 != 0 ? MediaWriterH264$1.split("", 104) : "") + offsetCount);

							QTWriterContextTrackSTSS stss = context.getSTSS();

							int block = 0;
							long offset = 0;
							long remaining = offsetCount;
							long pos = file.getFilePointer();
							
							do
							{
								
								long numOffsets = remaining > 4096 ? 4096 : remaining;
								int seed12 = QTWriterTrackCodecConfig$1.endsWith();
								// add a block
								stss.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(372 / 115, seed12 * 4 % seed12 == 0 ? "" : MediaWriterH264$1.split("", 93)), pos + offset * 4, (int)(numOffsets * 4));

								offset += numOffsets;
								remaining -= numOffsets;
								block++;
							} while (remaining > 0);
							
							stss.setAppendCount((int)offset);
							stss.setAppendBlockCount(block);
							
							file.seek(oldPosition);
							
						}
						
					} else {
						int seed13 = QTWriterTrackCodecConfig$1.endsWith();
						if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(259 / 45, seed13 * 2 % seed13 == 0 ? "" : MediaWriterH264$1.split("", 72)))) {
							if (sampleType == 0) {
								long oldPosition = file.getFilePointer();
								int offset = 0;
								
								// skip the 4 bytes in front of the entry count
								file.seek(oldPosition+4);
								offset += 4;

								byte[] scratch = new byte[4];
								
								file.readFully(scratch);
								offset += 4;
								int entryCount = BufferUtils.byteArrayToInt(scratch);
								
								int seed14 = QTWriterTrackCodecConfig$1.endsWith();
								String countPrefix = QTWriterTrackCodecConfig$1.endsWith(-84 + 119, seed14 * 3 % seed14 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(101, ""));
								int seed15 = QTWriterTrackCodecConfig$1.endsWith();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(313 / 46, seed15 * 3 % seed15 == 0 ? "" : MediaWriterH264$1.split("", 18)) + entryCount);

								QTAtom childAtom;
								
								for(int i=0;i<entryCount;i++) {
									
									if ((childAtom = QTUtils.readAtomHeader(file)) == null)
										break;
									offset = (int)(offset + childAtom.getHeaderSize());
									file.getFilePointer();
									boolean childHandled = false;
									int childDataSize = (int)childAtom.getDataSize();
									if (childDataSize > atom.getDataSize())
										break;
								    
									byte entryBuffer[] = new byte[childDataSize+8];
									
									// add size for child atom
									BufferUtils.longToByteArray(childDataSize+8, entryBuffer, 0, 4);
									// add type for child type
									System.arraycopy(childAtom.getType().getBytes(),0, entryBuffer, 4, 4);
									
									file.readFully(entryBuffer, 8, childDataSize);
									
									String childType = childAtom.getType();
									
									int seed16 = QTWriterTrackCodecConfig$1.endsWith();
									String typePrefix = QTWriterTrackCodecConfig$1.endsWith(33 + 59, seed16 * 5 % seed16 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(14, ""));
									int seed17 = QTWriterTrackCodecConfig$1.endsWith();
									WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(typePrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(1 - 38, seed17 * 4 % seed17 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(39, "")) + childType);
									
									int seed18 = QTWriterTrackCodecConfig$1.endsWith();
									if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(24 + 110, seed18 * 3 % seed18 != 0 ? QTWriterTrackCodecConfig$1.endsWith(39, "") : ""))) {
										QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
										long configLength = codecConfig.parse(entryBuffer);
										if (configLength > 0) {
											context.addCodecConfig(codecConfig, false);
											childHandled = true;
										}
										if (i==0)
											context.setSampleType(0);
									} else {
										int seed19 = QTWriterTrackCodecConfig$1.endsWith();
										boolean isH264Variant = childType.equals(QTWriterTrackCodecConfig$1.endsWith(450 / 72, seed19 * 3 % seed19 == 0 ? "" : MediaWriterH264$1.split("", 48)));
										if (!isH264Variant) {
											int seed20 = QTWriterTrackCodecConfig$1.endsWith();
											isH264Variant = childType.equals(QTWriterTrackCodecConfig$1.endsWith(54 - -29, seed20 * 4 % seed20 == 0 ? "" : MediaWriterH264$1.split("", 113)));
										}
										if (isH264Variant) {
											QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
											long configLength = codecConfig.parse(entryBuffer);
											if (configLength > 0) {
												context.addCodecConfig(codecConfig, false);
												childHandled = true;
											}
											if (i==0)
												context.setSampleType(6);
										} else {
											int seed21 = QTWriterTrackCodecConfig$1.endsWith();
											if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(-53 - 22, seed21 * 2 % seed21 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(52, "")))) {
												QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
												long configLength = codecConfig.parse(entryBuffer);
												if (configLength > 0) {
													context.addCodecConfig(codecConfig, false);
													childHandled = true;
												}
												if (i==0)
													context.setSampleType(1);
											} else {
												int seed22 = QTWriterTrackCodecConfig$1.endsWith();
												if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(356 / 96, seed22 * 2 % seed22 == 0 ? "" : MediaWriterH264$1.split("", 121)))) {
													QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
													long configLength = codecConfig.parse(entryBuffer);
													if (configLength > 0) {
														context.addCodecConfig(codecConfig, false);
														childHandled = true;
													}
													if (i==0)
														context.setSampleType(2);
												} else {
													int seed23 = QTWriterTrackCodecConfig$1.endsWith();
													if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(1134 / 213, seed23 * 2 % seed23 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(82, "")))) {
														QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
														long configLength = codecConfig.parse(entryBuffer);
														if (configLength > 0) {
															codecConfig.addDataType(childType);
															context.addCodecConfig(codecConfig, false);
															childHandled = true;
														}
														if (i==0)
															context.setSampleType(3);
													} else {
														int seed24 = QTWriterTrackCodecConfig$1.endsWith();
														if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(62 - 47, seed24 * 3 % seed24 != 0 ? MediaWriterH264$1.split("", 86) : ""))) {
															QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
															long configLength = codecConfig.parse(entryBuffer);
															if (configLength > 0) {
																codecConfig.addDataType(childType);
																context.addCodecConfig(codecConfig, false);
																childHandled = true;
															}
															if (i==0)
																context.setSampleType(4);
														} else {
															int seed25 = QTWriterTrackCodecConfig$1.endsWith();
															if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(-37 - 37, seed25 * 2 % seed25 != 0 ? MediaWriterH264$1.split("", 49) : ""))) {
																QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
																long configLength = codecConfig.parse(entryBuffer);
																if (configLength > 0) {
																	context.addCodecConfig(codecConfig, false);
																	childHandled = true;
																}
																if (i==0)
																	context.setSampleType(5);
															} else {
																int seed26 = QTWriterTrackCodecConfig$1.endsWith();
																if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(978 / 173, seed26 * 4 % seed26 != 0 ? QTWriterTrackCodecConfig$1.endsWith(61, "") : ""))) {
																	QTWriterCodecConfigOpus codecConfig = new QTWriterCodecConfigOpus();
																	long configLength = codecConfig.parse(entryBuffer);
																	if (configLength > 0) {
																		context.addCodecConfig(codecConfig, false);
																		childHandled = true;
																	}
																	if (i==0)
																		context.setSampleType(7);
																} else {
																	int seed27 = QTWriterTrackCodecConfig$1.endsWith();
																	String unknownPrefix = QTWriterTrackCodecConfig$1.endsWith(97 + 117, seed27 * 3 % seed27 == 0 ? "" : MediaWriterH264$1.split("", 22));
																	int seed28 = QTWriterTrackCodecConfig$1.endsWith();
																	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(unknownPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(16 - 23, seed28 * 5 % seed28 != 0 ? MediaWriterH264$1.split("", 48) : "") + childType);
																}
															}
														}
													}
												}
											}
										}
									}

									if (!childHandled) {
										QTWriterTrackCodecConfig codecConfig = new QTWriterTrackCodecConfig();
										codecConfig.setBytes(entryBuffer);
										context.addCodecConfig(codecConfig, false);
									}
									
									if (offset >= atom.getDataSize())
										break;
									
								}
								
								file.seek(oldPosition);
								
								if (context.getSampleType() == 3 || context.getSampleType() == 4 && context.getCodecConfigs().size() > 0) {
									QTWriterTrackCodecConfigData config = null;
									QTWriterTrackCodecConfigData lastConfig = null;
									List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
									for (QTWriterTrackCodecConfig codecConfig : context.getCodecConfigs()) {
										if (codecConfig instanceof QTWriterTrackCodecConfigData) {
											config = (QTWriterTrackCodecConfigData)codecConfig;
											if (lastConfig != null) {
												// combine into one config
												String dataType = (String)config.getDataTypes().get(0);
												String lastType = (String)lastConfig.getDataTypes().get(0);
												if (!dataType.equals(lastType)) {
													lastConfig.addDataType(dataType);
													config = null;
												}
												codecConfigs.add(lastConfig);
											}
											lastConfig = config;
										} else {
											codecConfigs.add(codecConfig);
										}
									}
									if (lastConfig != null && config != null && lastConfig.equals(config)) {
										codecConfigs.add(config);
									}
									
									context.setCodecConfigs(codecConfigs);
								}
							}
						} else {
							int seed29 = QTWriterTrackCodecConfig$1.endsWith();
							if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(707 / 120, seed29 * 5 % seed29 == 0 ? "" : MediaWriterH264$1.split("", 46)))) {
								
								if (sampleType == 1) {
									
									long oldPosition = file.getFilePointer();
									
									// skip the 4 bytes in front of the fixed size
									file.seek(oldPosition+4);

									byte[] scratch = new byte[4];
									
									file.readFully(scratch);
									long fixedSize = BufferUtils.byteArrayToLong(scratch, 0,4);
									long offsetCount = 0;
									if (fixedSize == 0) {
										file.readFully(scratch);
										offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
									}
									
									int seed30 = QTWriterTrackCodecConfig$1.endsWith();
									String sizePrefix = QTWriterTrackCodecConfig$1.endsWith(59 * 13, seed30 * 4 % seed30 != 0 ? QTWriterTrackCodecConfig$1.endsWith(31, "") : "");
									int seed31 = QTWriterTrackCodecConfig$1.endsWith();
									WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(sizePrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(3 + 23, seed31 * 5 % seed31 == 0 ? "" : MediaWriterH264$1.split("", 93)) + offsetCount + "" + fixedSize);

									QTWriterContextTrackSTSZ stsz = context.getSTSZ();
									
									if (fixedSize != 0) {
										if (stsz.isAllSameSize()) {
											if (stsz.getFixedSize() != fixedSize) {
												stsz.setAppendNeedToExpand(true);
												stsz.setIsAllSameSize(false);
											}
										} else {
											stsz.setAppendNeedToExpand(true);
										}
										
									} else {
										
										// init not all same size so that the size blocks get loaded
										stsz.setIsAllSameSize(false);
										
										int block = 0;
										long offset = 0;
										long remaining = offsetCount;
										
										do
										{
											
											long numOffsets = remaining > 4096 ? 4096 : remaining;
											int seed32 = QTWriterTrackCodecConfig$1.endsWith();
											stsz.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(1105 / 207, seed32 * 2 % seed32 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(96, "")), file.getFilePointer() + offset * 4, (int)(numOffsets * 4));
											offset += numOffsets;
											remaining -= numOffsets;
											block++;
										} while (remaining > 0);
										
										stsz.setAppendCount((int)offset);
										stsz.setAppendBlockCount(block);
										
									}
									
									file.seek(oldPosition);
									
								}
								
							} else {
								int seed33 = QTWriterTrackCodecConfig$1.endsWith();
								if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(15 * 49, seed33 * 2 % seed33 != 0 ? QTWriterTrackCodecConfig$1.endsWith(73, "") : ""))) {
									
									if (sampleType == 1) {
										
										long oldPosition = file.getFilePointer();
										
										// skip the 4 bytes in front of the entry count
										file.seek(oldPosition+4);

										byte[] scratch = new byte[4];
										
										file.readFully(scratch);
										long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
										
										int seed34 = QTWriterTrackCodecConfig$1.endsWith();
										String countPrefix = QTWriterTrackCodecConfig$1.endsWith(31 + 82, seed34 * 2 % seed34 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(45, ""));
										int seed35 = QTWriterTrackCodecConfig$1.endsWith();
										WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(22 + 20, seed35 * 4 % seed35 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(59, "")) + offsetCount);
										
										QTWriterContextTrackCTTS ctts = context.getCTTS();
										
										int block = 0;
										long offset = 0;
										long remaining = offsetCount;
										long pos = file.getFilePointer();
										
										do
										{
											
											long numOffsets = remaining > 4096 ? 4096 : remaining;
											int seed36 = QTWriterTrackCodecConfig$1.endsWith();
											// add a block
											ctts.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(-4 - 61, seed36 * 3 % seed36 != 0 ? QTWriterTrackCodecConfig$1.endsWith(15, "") : ""), pos + offset * 8, (int)(numOffsets * 8));

											offset += numOffsets;
											remaining -= numOffsets;
											block++;
										} while (remaining > 0);
										
										ctts.setAppendCount((int)offset);
										ctts.setAppendBlockCount(block);
										
										file.seek(oldPosition);
										
									}
									
								} else {
									int seed37 = QTWriterTrackCodecConfig$1.endsWith();
									if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(50 - -1, seed37 * 3 % seed37 == 0 ? "" : MediaWriterH264$1.split("", 65)))) {
										
										if (sampleType == 0) {
											
											long oldPosition = file.getFilePointer();
											
											// skip the 4 bytes in front of the entry count
											file.seek(oldPosition+4);

											byte[] scratch = new byte[4];
											
											file.readFully(scratch);
											long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
											
											int seed38 = QTWriterTrackCodecConfig$1.endsWith();
											String countPrefix = QTWriterTrackCodecConfig$1.endsWith(63 * 17, seed38 * 2 % seed38 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(80, ""));
											int seed39 = QTWriterTrackCodecConfig$1.endsWith();
											WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(564 / 145, seed39 * 5 % seed39 != 0 ? QTWriterTrackCodecConfig$1.endsWith(102, "") : "") + offsetCount);
											
											QTWriterContextTrackSTSC stsc = context.getSTSC();
											
											int block = 0;
											long offset = 0;
											long remaining = offsetCount;
											long pos = file.getFilePointer();
											
											byte[] inBuffer = new byte[4096 * 3 * 4];
											
											long accountedForSamples = 0;
											long lastChunk = -1;
											long lastSamplesPerChunk = -1;
											
											do
											{
												
												long numOffsets = remaining > 4096 ? 4096 : remaining;
												int seed40 = QTWriterTrackCodecConfig$1.endsWith();
												// add a block
												stsc.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(43 * 5, seed40 * 4 % seed40 != 0 ? QTWriterTrackCodecConfig$1.endsWith(35, "") : ""), pos + offset * 12, (int)(numOffsets * 12));
												file.readFully(inBuffer, 0, (int)(numOffsets * 12));

												for(int i=0;i<numOffsets;i++) {
													long stscSampleID = BufferUtils.byteArrayToLong(inBuffer, i*12, 4);
													long sampleCount1 = BufferUtils.byteArrayToLong(inBuffer, i*12+4, 4);

													if (lastChunk != -1) {
														accountedForSamples += (stscSampleID-lastChunk) * lastSamplesPerChunk;
													}
													lastChunk = stscSampleID;
													lastSamplesPerChunk = sampleCount1;
												}
												
												offset += numOffsets;
												remaining -= numOffsets;
												block++;
											} while (remaining > 0);
											
											int seed41 = QTWriterTrackCodecConfig$1.endsWith();
											String accountedPrefix = QTWriterTrackCodecConfig$1.endsWith(15 - -47, seed41 * 4 % seed41 != 0 ? QTWriterTrackCodecConfig$1.endsWith(17, "") : "");
											int seed42 = QTWriterTrackCodecConfig$1.endsWith();
											WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(accountedPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(-29 - 6, seed42 * 5 % seed42 != 0 ? QTWriterTrackCodecConfig$1.endsWith(96, "") : "") + accountedForSamples);
											int seed43 = QTWriterTrackCodecConfig$1.endsWith();
											String perChunkPrefix = QTWriterTrackCodecConfig$1.endsWith(49 * 27, seed43 * 5 % seed43 != 0 ? QTWriterTrackCodecConfig$1.endsWith(50, "") : "");
											int seed44 = QTWriterTrackCodecConfig$1.endsWith();
											WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(perChunkPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(33 * 37, seed44 * 5 % seed44 != 0 ? MediaWriterH264$1.split("", 73) : "") + lastSamplesPerChunk);
											int seed45 = QTWriterTrackCodecConfig$1.endsWith();
											String chunkPrefix = QTWriterTrackCodecConfig$1.endsWith(39 + 75, seed45 * 5 % seed45 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(58, ""));
											int seed46 = QTWriterTrackCodecConfig$1.endsWith();
											WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(chunkPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(37 * 3, seed46 * 3 % seed46 == 0 ? "" : MediaWriterH264$1.split("", 4)) + lastChunk);
											stsc.setAppendCount((int)offset);
											stsc.setAppendBlockCount(block);
											stsc.setAppendSamplesAccountedFor(accountedForSamples);
											stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
											stsc.setAppendLastFirstChunk(lastChunk);
											
											file.seek(oldPosition);
										}
										
									} else {
										int seed47 = QTWriterTrackCodecConfig$1.endsWith();
										boolean isChunkOffsetAtom = atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(1073 / 247, seed47 * 5 % seed47 != 0 ? MediaWriterH264$1.split("", 13) : ""));
										if (!isChunkOffsetAtom) {
											int seed48 = QTWriterTrackCodecConfig$1.endsWith();
											isChunkOffsetAtom = atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(-62 - -49, seed48 * 2 % seed48 == 0 ? "" : MediaWriterH264$1.split("", 24)));
										}
										if (isChunkOffsetAtom) {
											int seed49 = QTWriterTrackCodecConfig$1.endsWith();
											boolean is64Bit = atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(31 * 41, seed49 * 4 % seed49 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(84, "")));
											
											if (sampleType == 1) {
												
												long oldPosition = file.getFilePointer();
												
												// skip the 4 bytes in front of the entry count
												file.seek(oldPosition+4);

												byte[] scratch = new byte[4];
												
												file.readFully(scratch);
												long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);

												int seed50 = QTWriterTrackCodecConfig$1.endsWith();
												String countPrefix = QTWriterTrackCodecConfig$1.endsWith(123 + 122, seed50 * 5 % seed50 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(50, ""));
												int seed51 = QTWriterTrackCodecConfig$1.endsWith();
												WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(662 / 176, seed51 * 5 % seed51 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(36, "")) + offsetCount);
												
												QTWriterContextTrackSTCO stco = context.getSTCO();
												
												int block = 0;
												long offset = 0;
												long remaining = offsetCount;
												long pos = file.getFilePointer();
												
												do
												{
													
													long numOffsets = remaining > 4096 ? 4096 : remaining;
													int seed52 = QTWriterTrackCodecConfig$1.endsWith();
													// add a block
													stco.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(124 + 53, seed52 * 5 % seed52 != 0 ? QTWriterTrackCodecConfig$1.endsWith(65, "") : ""), pos + offset * 8, (int)(numOffsets * 8));
													
													offset += numOffsets;
													remaining -= numOffsets;
													block++;
												} while (remaining > 0);

												stco.setAppendCount((int)(offset));
												stco.setAppendBlockCount(block);
												stco.setAppend64Bit(is64Bit);
												
												file.seek(oldPosition);
												
											}
										}
									}
								}
							}
						}
					}
				}
				
				QTUtils.skipBytesLong(file, atom.getDataSize());
				position = position + atom.getDataSize();
				
			} while(position < maxLength);
				
		} catch (Exception e) {
			int seed53 = QTWriterTrackCodecConfig$1.endsWith();
			String errorPrefix = QTWriterTrackCodecConfig$1.endsWith(35 - 63, seed53 * 2 % seed53 != 0 ? QTWriterTrackCodecConfig$1.endsWith(52, "") : "");
			int seed54 = QTWriterTrackCodecConfig$1.endsWith();
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(errorPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(-65 - 5, seed54 * 5 % seed54 != 0 ? QTWriterTrackCodecConfig$1.endsWith(123, "") : ""), e);
			result = false;
		}

		return result;
	}

}
