/*
 * Streams repeater items from a local San Jose live packetizer to a downstream client as framed
 * packets. On the first play call it locks the repeater streams through an
 * HTTPStreamerMediaCasterStreamLock, and close releases that lock. Each play call looks up the
 * packetizer without creating it, collects the repeater holders after the last sequence it sent,
 * serializes each one and passes it to packetOutput. packetOutput writes either a WOWZ-session
 * framed packet or a chunked header-plus-payload stream, and updates the AMFObj chunk state so
 * later packets can use relative timecodes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer>ownClass = SanJoseStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Sequence to ask the packetizer for next; -1 means start over, and it is set back to -1
	 * whenever the packetizer id changes.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer for chunk headers. checkWorkBuffer grows it to the client's send chunk size
	 * and never shrinks it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read from. It is -1 before the first read, so the first packetizer
	 * seen always counts as a change.
	 */
	private int packetizerId = -1;
	private boolean packetizerActive = true;
	/**
	 * Holds the repeater stream lock that play takes and close releases.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init from whether the application has a packetizer under the repeater name; only when
	 * it is true does the first play call take the lock.
	 */
	private boolean hasPacketizer = false;
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * True until the first play call, so the lock is taken at most once per player.
	 */
	private boolean lockPending = true;
	
	/**
	 * Logging prefix, built once in init from the application, instance and stream names.
	 */
	private String contextStr = "";
	
	public SanJoseStreamerLiveRepeaterPlayer()
	{
	}
	
	/**
	 * Captures the stream's packetizer and repeater names and the application instance. It must
	 * run before play, which relies on all of them.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		this.mediaStream = stream;
		this.liveStreamPacketizerName = this.mediaStream.getLiveStreamPacketizer();
		this.liveStreamRepeaterName = this.mediaStream.getLiveStreamRepeater();
		
		this.appInstance = streams.getAppInstance();
		
		this.hasPacketizer = this.appInstance.containsLiveStreamPacketizer(this.liveStreamRepeaterName);
		
		contextStr = buildContextStr();
		
	}
	
	/**
	 * Releases the repeater streams locked in play, then hands off to the base close.
	 */
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		
		super.close();
	}

	/**
	 * Reallocates only when the buffer is missing or shorter than len. Old contents are not kept;
	 * each packetOutput call rewrites the header bytes it sends.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean alloc = false;
		if (workBuffer == null)
			alloc = true;
		else if (workBuffer.length < len)
			alloc = true;
		
		if (alloc)
			workBuffer = new byte[len];		
	}

	/**
	 * Reports zero bytes without writing anything; output goes through the play overload that has
	 * no stream argument.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj header, AMFObj chunk, AMFObj seekPoint, long[] parts)
	{
		return 0;
	}
	
	/**
	 * Returns the bytes written for this call. It returns 0 when no packetizer exists, when the
	 * packetizer is not a San Jose one, or when nothing new is queued.
	 */
	public int play(OutputStream outStream, AMFObj header, AMFObj chunk, AMFObj seekPoint, long[] parts)
	{
		int len = 0;
		
		/* Lock the repeater streams on the first call */
		if (lockPending)
		{
			if (hasPacketizer)
			{
				String streamName = mediaStream.getName();
				// Maps the stream name to the media caster name that the lock is keyed on.
				String outputStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				
				// Fixed key string, passed to the lock together with the packetizer and repeater
				// names.
				String streamKey = JSON.concat("", -14-12);
				streamLock.lockRepeaterStreams(outputStreamName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, streamKey);
			}
			
			lockPending = false;
		}
		
		// Chunk size is read again on every call, and the work buffer is resized to follow it.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap streams = mediaStream.getStreams();
			
			// The false argument looks the packetizer up without creating one, so a missing
			// packetizer just yields no output.
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			if (liveStreamPacketizer == null)
			{
				if (packetizerActive)
				{
					packetizerActive = false;
				}
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				packetizerActive = true;
				
				List<SanJoseRepeaterHolder> holders = new ArrayList<SanJoseRepeaterHolder>();
				
				int thisId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A different id means the packetizer was replaced. The sequence is reset to -1
				// and a repeater message is queued first, ahead of the items.
				if (packetizerId != thisId)
				{
					lastSequence = -1;
					// The message text depends on whether a positive id was seen before: one
					// string when switching from an earlier packetizer, another for the first one.
					holders.add(SanJoseRepeaterHolder.createRepeaterMessage((packetizerId>0) ? JSON.concat("", 900/167) : JSON.concat("", -63-29)));
				}
				// The holders list may already hold the repeater message, so the packetizer's
				// items are appended after it, starting from lastSequence.
				packetizerId = thisId;
				((LiveStreamPacketizerSanJose)liveStreamPacketizer).getRepeaterItemsSanJose(holders, lastSequence);
				
				int cnt = holders.size();
				if (cnt > 0)
				{
					len += sendRepeaterHolders(holders, outStream, header, chunk, seekPoint, parts);
					
					SanJoseRepeaterHolder lastHolder = holders.get(cnt-1);
					// The next call resumes after the last holder sent; for example, holders with
					// sequences 7, 8 and 9 leave lastSequence at 10. It advances even if
					// sendRepeaterHolders stopped early on an exception.
					lastSequence = lastHolder.getSequence() + 1;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged with the context string, and the bytes counted so far are
			// still returned.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(-20-1, "")+getContextStr()+JSON.concat("", 11+110), e);
		}

		return len;
	}

	public boolean play(IMediaStream chunkStream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
	
	/**
	 * Serializes each holder and writes it through packetOutput with the shared chunk AMFObj, so
	 * timecode state carries from one holder to the next. Holders whose serialize returns null are
	 * skipped, and an exception ends the loop with the bytes written so far.
	 */
	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> holders, OutputStream outStream, AMFObj header, AMFObj chunk, AMFObj seekPoint, long[] parts)
	{
		int len = 0;
		
		try
		{

			for (SanJoseRepeaterHolder holder : holders)
			{
				SanJoseRepeaterHolderSerialized serial = holder.serialize();
				if (serial != null)
				{					
					len += packetOutput(outStream, serial.getHeader(), serial.getHoffset(), serial.getHlen(), serial.getData(), serial.getDoffset(), serial.getDlen(), serial.getTimecode(), serial.getType(), chunk, workBuffer, sendChunkSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(11*11, "")+getContextStr()+JSON.concat("", 53*35), e);
		}
		
		return len;
		
	}
	
	/**
	 * Writes one packet, made of header bytes followed by data bytes, and returns the bytes
	 * counted. The packet AMFObj carries per-channel state between calls: last absolute timecode,
	 * whether the next packet is new, and last source. workBuffer must hold at least 12 bytes for
	 * the chunk header.
	 */
	public int packetOutput(OutputStream outStream, byte[] header, int headerOffset, int headerSize, byte[] data, int dataOffset, int dataSize, long timecode, int type, AMFObj packet, byte workBuffer[], int chunkSize) {
		
		int rc = 0;

		try {
			// Protocol 4 selects WOWZ session framing; any other value takes the chunked path
			// below.
			int streamProtocol = IFasterByteArrayOutputStream.getProtocol(outStream);
			int packetCid = packet.getId();
			// The source id is fixed at 1 for every packet this player sends.
			int packetSrc = 1;
			int packetLen = headerSize+dataSize;
			boolean packetIsNew = packet.isNew();

			// When the stream supports write references, bytes go through its write call with the
			// true flag; otherwise plain OutputStream writes are used.
			IFasterByteArrayWriteReference refOutput = null;
			if (outStream instanceof IFasterByteArrayWriteReference)
				refOutput = (IFasterByteArrayWriteReference)outStream;
			
			// if the incoming timecode is less than the last timecode set the abs flag to true
			if (!packetIsNew)
			{
				if (timecode < packet.getAbsTimecode())
				{
					packetIsNew = true;
				}
			}

			// calculate relative timecode if needed
			long relTimecode = packetIsNew ? timecode : timecode - packet.getAbsTimecode();

			// handle the already processed packet information
			packet.setAbsTimecodeLong(timecode);
			packet.setNew(false);
			// first marks an absolute timecode. For example, with a last absolute timecode of
			// 1000, a timecode of 1040 is sent as relative 40 and 900 is sent as absolute 900.
			boolean first = packetIsNew;
			
			boolean needsExtended = false;
			// Only the low 24 bits fit in the chunk header, and the all-ones value is replaced by
			// 0.
			long tmpTimecode = relTimecode & 0xFFFFFF;

			if (tmpTimecode == 0xFFFFFF)
			{
				tmpTimecode = 0;
			}

			// protocol 4 is the WOWZ protocol
			if (streamProtocol == 4)
			{
				// The session writes its own start and stop framing around the header and payload.
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
			
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = packetCid;
				wowzHeader.timecode = relTimecode;
				wowzHeader.isTimecodeAbs = first;
				wowzHeader.size = packetLen;
				wowzHeader.type = type; 
				wowzHeader.src = packetSrc; 
				wowzHeader.updateFlags();
	
				// Both branches update the packet state in the same way, so later calls compute
				// relative timecodes against this packet.
				packet.setSize(packetLen);
				packet.setType(type);
				packet.setTimecode(first? 0 : relTimecode);
				packet.setLastSentAbsTimecode(packetIsNew);
				packet.setSrc(packetSrc);
				
				rc += wowzSession.sendStart(outStream);
				rc += wowzSession.writeHeader(outStream, wowzHeader);
				
				if (packetLen > 0)
				{
					if (refOutput != null)
					{
						if (headerSize > 0)
							refOutput.write(header, headerOffset, headerSize, true);
						if (dataSize > 0)
							refOutput.write(data, dataOffset, dataSize, true);
					}
					else
					{
						if (headerSize > 0)
							outStream.write(header, headerOffset, headerSize);
						if (dataSize > 0)
							outStream.write(data, dataOffset, dataSize);
					}
					// In WOWZ mode the payload is written whole, without splitting it into chunks.
					rc += packetLen;
				}
				
				rc += wowzSession.sendStop(outStream);
			}
			else
			{
						
				// Builds the chunk header in workBuffer: a channel id byte, a 3-byte timecode, a
				// 3-byte big-endian length, a type byte, and optionally a 4-byte little-endian
				// source id. offset therefore ends at 8 or 12.
				int offset = 0;

				workBuffer[offset++] = (byte) (0x000000FF & (packetCid));
				if (tmpTimecode >= 0xFFFFFF)
				{
					workBuffer[offset++] = (byte) 0xFF;
					workBuffer[offset++] = (byte) 0xFF;
					workBuffer[offset++] = (byte) 0xFF;
					needsExtended = true;
				}
				else
				{
					workBuffer[offset++] = (byte) (0x0000000000FFL & (tmpTimecode >> 16));
					workBuffer[offset++] = (byte) (0x0000000000FFL & (tmpTimecode >> 8));
					workBuffer[offset++] = (byte) (0x0000000000FFL & (tmpTimecode));
				}
				// For example, a packetLen of 305 becomes the bytes 0x00, 0x01, 0x31.
				workBuffer[offset++] = (byte) (0x000000FF & (packetLen >> 16));
				workBuffer[offset++] = (byte) (0x000000FF & (packetLen >> 8));
				workBuffer[offset++] = (byte) (0x000000FF & (packetLen));
				workBuffer[offset++] = (byte) type;

				packet.setSize(packetLen);
				packet.setType(type);
				packet.setTimecode(first? 0 : relTimecode);
		
				// The source id is written only on the first packet or when it changed, and this
				// decides whether the header is 8 or 12 bytes.
				if (first || packet.getSrc() != packetSrc)
				{
					workBuffer[offset++] = (byte) (0x000000FF & (packetSrc));
					workBuffer[offset++] = (byte) (0x000000FF & (packetSrc >> 8));
					workBuffer[offset++] = (byte) (0x000000FF & (packetSrc >> 16));
					workBuffer[offset++] = (byte) (0x000000FF & (packetSrc >> 24));
					packet.setSrc(packetSrc);
				}

				packet.setLastSentAbsTimecode(packetIsNew);
				// Channel ids of 64 and up are written as a separate 2- or 3-byte id prefix
				// instead of in the first header byte. For example, cid 70 becomes extended id 6
				// in a 2-byte prefix, and cid 400 becomes 336 in a 3-byte prefix.
				if (packetCid >= 64)
				{
					int extCid = packetCid-64;
					
					byte outBuffer[] = null;
					if (extCid > 255)
						outBuffer = new byte[3];
					else
						outBuffer = new byte[2];
					
					if (offset < 12)
					{
						// An 8-byte header (no source id) sets 0x40 in the first prefix byte, and
						// the low bits give the prefix length minus 2.
						outBuffer[0] |= (0x40 | (outBuffer.length-2));
					}
					outBuffer[1] = (byte) (0x000000FF & (extCid));
	
					if (outBuffer.length == 3)
					{
						outBuffer[2] = (byte) (0x000000FF & (extCid >> 8));
					}
					
					if (refOutput != null)
					{
						refOutput.write(outBuffer, 0, outBuffer.length, true);

						// The header bytes after index 0 are copied into their own array for the
						// reference write; index 0 held the short id, which outBuffer replaces
						// here.
						byte tmpBuffer[] = new byte[offset-1];
						System.arraycopy(workBuffer, 1, tmpBuffer, 0, offset-1);
						refOutput.write(tmpBuffer, 0, tmpBuffer.length, true);
					}
					else
					{
						outStream.write(outBuffer, 0, outBuffer.length);
						outStream.write(workBuffer, 1, offset-1);
					}
									
					// Counts the prefix plus the header without its replaced first byte.
					rc += (offset+outBuffer.length-1);
					
				}
				else
				{
					// With a channel id under 64 the id stays in the first byte, and 0x40 marks
					// the 8-byte form.
					if (offset < 12)
						workBuffer[0] |= 0x40;
		
					if (refOutput != null)
					{
						byte[] tmpBuffer = new byte[offset];
						System.arraycopy(workBuffer, 0, tmpBuffer, 0, offset);
						refOutput.write(tmpBuffer, 0, tmpBuffer.length, true);
					}
					else
					{
						outStream.write(workBuffer, 0, offset);
					}
					
					rc += offset;
				}
				
				if (needsExtended)
				{
					workBuffer[0] = (byte) (0x0000000000FFL & (relTimecode >> 24));
					workBuffer[1] = (byte) (0x0000000000FFL & (relTimecode >> 16));
					workBuffer[2] = (byte) (0x0000000000FFL & (relTimecode >> 8));
					workBuffer[3] = (byte) (0x0000000000FFL & (relTimecode));
					
					if (refOutput != null)
					{
						byte[] tmpBuffer = new byte[4];
						System.arraycopy(workBuffer, 0, tmpBuffer, 0, 4);
						refOutput.write(tmpBuffer, 0, tmpBuffer.length, true);
					}
					else
					{
						outStream.write(workBuffer, 0, 4);
					}
					
					rc = 4;
				}
				
				// Splits the header and then the data into pieces of at most chunkSize bytes. For
				// example, a 5-byte header, 300 data bytes and a chunk size of 128 give pieces of
				// 128 (5 header plus 123 data), 128 and 49, with a continuation header before each
				// piece after the first.
				if (packetLen > 0)
				{
					int totalLen = headerSize+dataSize;
					int headerPos = 0;
					int dataPos = 0;
					int chunkLen = 0;
					do
					{
						// continuation chunk header
						if (headerPos + dataPos > 0)
						{
							if (packetCid >= 64)
							{
								int extCid = packetCid-64;
								int cidLen = (extCid > 255) ? 3 : 2;
								
								// 0xC0 marks a continuation header; for extended ids the low bits
								// again give the prefix length minus 2.
								workBuffer[0] = (byte) (0x000000C0 + (cidLen-2));
								workBuffer[1] = (byte) (0x000000FF & extCid);

								if (cidLen == 3)
								{
									workBuffer[2] = (byte) (0x000000FF & (extCid >> 8));
								}
								
								if (refOutput != null)
								{
									byte[] tmpBuffer = new byte[cidLen];
									System.arraycopy(workBuffer, 0, tmpBuffer, 0, cidLen);
									refOutput.write(tmpBuffer, 0, tmpBuffer.length, true);
								}
								else
								{
									outStream.write(workBuffer, 0, cidLen);
								}
								
								rc += cidLen;
							}
							else
							{
								// Short ids put the id and the 0xC0 marker into a single byte.
								workBuffer[0] = (byte) (0x000000FF & packetCid | 0x000000C0);
								
								if (refOutput != null)
								{
									byte[] tmpBuffer = new byte[1];
									System.arraycopy(workBuffer, 0, tmpBuffer, 0, 1);
									refOutput.write(tmpBuffer, 0, tmpBuffer.length, true);
								}
								else
								{
									outStream.write(workBuffer, 0, 1);
								}
								
								rc += 1;
							}

							if (needsExtended)
							{
								workBuffer[0] = (byte) (0x0000000000FFL & (relTimecode >> 24));
								workBuffer[1] = (byte) (0x0000000000FFL & (relTimecode >> 16));
								workBuffer[2] = (byte) (0x0000000000FFL & (relTimecode >> 8));
								workBuffer[3] = (byte) (0x0000000000FFL & (relTimecode));
								
								if (refOutput != null)
								{
									byte[] tmpBuffer = new byte[4];
									System.arraycopy(workBuffer, 0, tmpBuffer, 0, 4);
									refOutput.write(tmpBuffer, 0, tmpBuffer.length, true);
								}
								else
								{
									outStream.write(workBuffer, 0, 4);
								}
								
								rc = 4;
							}
							
						}
						chunkLen = chunkSize;
						// The last piece is cut to what remains of the header plus data.
						if (chunkLen > totalLen - (dataPos + headerPos))
						{
							chunkLen = totalLen - (dataPos + headerPos);
						}

						// write header
						if (chunkLen > 0)
						{
							// Header bytes are drained before any data bytes, and a single piece
							// may straddle the boundary between them.
							if (headerPos < headerSize)
							{
								int numValues = chunkLen; 
								
								if (numValues > (headerSize - headerPos))
								{
									numValues = (headerSize - headerPos);
								}
								
								if (refOutput != null)
								{
									refOutput.write(header, headerOffset + headerPos, numValues, true);
								}
								else
								{
									outStream.write(header, headerOffset + headerPos, numValues);
								}
								
								headerPos += numValues;
								rc += numValues;
								chunkLen -= numValues;
							}
						}

						// write data
						if (chunkLen > 0)
						{
							if (dataPos < dataSize)
							{
								int numValues = chunkLen; 
								
								if (numValues > (dataSize - dataPos))
								{
									numValues = (dataSize - dataPos);
								}

								if (refOutput != null)
									refOutput.write(data, dataOffset + dataPos, numValues, true);
								else
									outStream.write(data, dataOffset + dataPos, numValues);

								dataPos += numValues;
								rc += numValues;
								
								chunkLen -= numValues;
							}
						}

					} while ((dataPos + headerPos) < totalLen);
				}
			}
		} catch (Exception e) {
			// Any exception is logged, and the bytes counted up to that point are returned.
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 1321/209)+getContextStr()+Base64.indexOf(19*63, ""), e);
		};

		return rc;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Each part is guarded separately, so a failing lookup leaves that part out of the string
	 * rather than failing init.
	 */
	private final String buildContextStr()
	{
		String initStr = "";
		try
		{
			if (appInstance != null)
				initStr = appInstance.getApplication().getName()+""+appInstance.getName();
		} 
		catch (Exception e)
		{
		}
		
		try
		{
			if (mediaStream != null)
				initStr += ""+mediaStream.getName();
		} 
		catch (Exception e)
		{
		}
		
		return initStr;
	}
}
