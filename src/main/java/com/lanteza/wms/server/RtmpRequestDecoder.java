/*
 * Decides, for a MINA demultiplexing codec, whether buffered bytes form a message, and turns them
 * into RtmpRequestMessage objects. Per-connection state lives in an RtmpSessionInfo stored as a
 * session attribute. On a connection's first data, decodable classifies the stream: a leading
 * four-byte word from the constructor's set, a length-prefixed STUN frame when the virtual host
 * can create WebRTC sessions, or a default protocol. For header-based protocols it parses a header
 * block once per message, tracks chunked bodies through RtmpChunkedInfo, and waits until enough
 * bytes are buffered. decode then copies the session fields into a request, attaches and consumes
 * the buffer, and clears the header state for the next message.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.tcpsession.IWebRTCTCPSessionHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
	
	/**
	 * Distinct four-byte values, each packed big-endian from the first four bytes of one
	 * constructor word. decodable compares the first four input bytes against them.
	 */
	List<Integer>	magicWords = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		String[] magicWordsStr = new String[]
		{ 
			Base64.indexOf(-48 - -4, ""), Base64.indexOf(605/115, ""),
			JSON.concat("", -37 - 41), JSON.concat("", 93+80), JSON.concat("", 11*13),
			JSON.concat("", 1309/218), Base64.indexOf(33-10, ""), JSON.concat("", 674/109),
			Base64.indexOf(31+36, ""),
			Base64.indexOf(193/36, ""), Base64.indexOf(812/174, ""), JSON.concat("", 29*9),
			JSON.concat("", 49 - -38), JSON.concat("", 123-101),
			JSON.concat("", 100+91), JSON.concat("", 31*13),
			JSON.concat("", 46+6), Base64.indexOf(46+112, ""),
			JSON.concat("", 51*43), JSON.concat("", 54 - -23),
			Base64.indexOf(95-80, ""), Base64.indexOf(108-88, ""),
			JSON.concat("", -29 - 3),
			Base64.indexOf(108-11, ""), Base64.indexOf(21+88, ""),
			JSON.concat("", 108-1), JSON.concat("", 660/152),
			JSON.concat("", 43*27), Base64.indexOf(57*21, "")
		};
		
		for(int i=0;i<magicWordsStr.length;i++)
		{
			String word = magicWordsStr[i];
			// Each word is cut or space-padded to exactly four characters, so "ABC" becomes "ABC "
			// and packs to 0x41424320.
			if (word.length() > 4)
				word = word.substring(0, 4);
			while (word.length() < 4)
				word += " ";
			byte[] wd = word.getBytes();
			
			int val = 0;
			for(int j=0;j<wd.length;j++)
				val = (val << 8) | (byte)(wd[j] & 0xff);
			Integer vali = new Integer(val);
			if (!magicWords.contains(vali))
				magicWords.add(vali);
		}
	}
    
    public void finishDecode(IoSession session, ProtocolDecoderOutput out)
    {
    	// Only logs; nothing is written to out here.
    	WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.indexOf(25*21, ""));
    }
	
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{

		int readableBytes = in.limit();
		MessageDecoderResult result = MessageDecoderResult.NOT_OK;
		try
		{
			// A missing or wrongly typed attribute throws, and the catch below turns that into
			// NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 27*31));
			int protocol = sessionInfo.getProtocol();

			// check the first four bytes
			if (protocol == 0)
			{
				// Protocol stays 0, so classification is retried once four bytes are buffered.
				if (readableBytes < 4)
					return MessageDecoderResult.NEED_DATA;

				if (protocol == 0)
				{
					int val = 0;
					for(int i=0;i<4;i++)
						val = (val << 8) | (byte)(in.get(i) & 0xff);
					Integer vali = new Integer(val);
					if (magicWords.contains(vali))
					{
						protocol = 32;
						sessionInfo.setProtocol(protocol);
					}
				}

				// WebRTC TCP
				if (protocol == 0)
				{
					// The cookie is read big-endian at offset 6, after a two-byte frame length and
					// the STUN type and length fields.
					int magicCookie = readableBytes >= 10 ? in.getInt(6) : 0;
					// STUN magic cookie
					if (readableBytes >= 10 && magicCookie == 0x2112A442)
					{
						IVHost vhost = sessionInfo.getVHost();
						if (vhost != null && vhost.isWebRTCSessionFactory())
						{
							short stunPacketLength = in.getShort(0);
							// The frame length must equal the STUN body length plus the 20-byte
							// STUN header. A body of 80 gives a frame length of 100 and a
							// msgLength of 102.
							if (stunPacketLength == in.getShort(4) + 20)
							{
								int msgLength = stunPacketLength + 2; // 2 for the length prefix
		
								if (readableBytes < msgLength)
									return MessageDecoderResult.NEED_DATA;
								
								byte ba[] = new byte[msgLength];			
								// Copies the whole frame and advances the buffer position past it.
								in.get(ba);
		
								// The holder gets the copied frame starting after the two-byte
								// length prefix. If it returns null, the protocol stays 0 and
								// falls through to the default below.
								IWebRTCTCPSessionHolder webrtcTCPSession = vhost.getWebRTCSessionFactory().createWebRTCTCPSessionHolder(vhost, ba, 2, ba.length-1);
								if (webrtcTCPSession != null)
								{
									webrtcTCPSession.setIoSession(session);
									webrtcTCPSession.init();
									sessionInfo.setWebRTCTCPSessionHolder(webrtcTCPSession);
									
									protocol = 49;
									sessionInfo.setProtocol(protocol);
								}
							}
						}
					}
				}
				
				// Anything not matched by a magic word or a STUN frame is classed as protocol 1.
				if (protocol == 0)
				{
					protocol = 1;
					sessionInfo.setProtocol(protocol);
				}
			}
			
			// Protocols not listed here leave the result at NOT_OK.
			switch (protocol)
			{
			case 34:
			{
				sessionInfo.setContentLength(readableBytes);
				result = MessageDecoderResult.OK;
				break;
			}
			case 1:
			case 4:
			{
				sessionInfo.setContentLength(readableBytes);
				result = MessageDecoderResult.OK;
				break;
			}
			
			case 3:
			case 32:
			case 33:
			case 37:
			{
				// A body already known to be chunked is scanned from offset 0. COMPLETE and
				// PROBLEM both end the message, while NEEDDATA waits for more bytes.
				if (sessionInfo.inChunkedMessage())
				{
					RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
					int chunkStatus = chunkedInfo.processBytes(in, 0);
					switch (chunkStatus)
					{
					case RtmpChunkedInfo.PROCESS_MSG_CONTINUE:
						break;
					case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
					case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
						sessionInfo.setChunkedMsgDone(true);
						break;
					case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
						return MessageDecoderResult.NEED_DATA;
					}
					
					sessionInfo.setContentLength(readableBytes);
					return MessageDecoderResult.OK;
				}
				
				// The header is parsed once per message; fillMessage resets it after the request
				// is built.
				if (!sessionInfo.gotHeader())
					parseHeader(session, in);
				
				if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
				{
					RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
					// Chunk size lines start right after the header block.
					int chunkStatus = chunkedInfo.processBytes(in, sessionInfo.getHeaderLength());
					switch (chunkStatus)
					{
					case RtmpChunkedInfo.PROCESS_MSG_CONTINUE:
						break;
					case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
					case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
						sessionInfo.setChunkedMsgDone(true);
						break;
					case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
						return MessageDecoderResult.NEED_DATA;
					}
				}
				
				protocol = sessionInfo.getProtocol(); // may have changed	
				
				// Protocols 38 and 39, which parseHeader can set, are accepted as soon as a header
				// exists. The others wait until getReqSize bytes are buffered.
				if (sessionInfo.gotHeader() && (readableBytes >= sessionInfo.getReqSize() || protocol == 38 || protocol == 39))
				{
					result = MessageDecoderResult.OK;
				}
				else
					return MessageDecoderResult.NEED_DATA;
				
				break;
			}
			
			case 40:
			{
				sessionInfo.setContentLength(readableBytes);
				result = MessageDecoderResult.OK;
				break;
			}
			
			case 38:
			case 39:
			{
				sessionInfo.setContentLength(readableBytes);
				result = MessageDecoderResult.OK;
				break;
			}
			
			case 49:
			{
				sessionInfo.setContentLength(readableBytes);
				result = MessageDecoderResult.OK;
				break;
			}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = MessageDecoderResult.NOT_OK;
		}

		return result;
	}

	/**
	 * Finds the first CRLFCRLF, reads the header block up to it, and stores the request-line
	 * fields and selected header values on the session. If no terminator is buffered yet, nothing
	 * is stored.
	 */
	private final void parseHeader(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;
		int readableBytes = in.limit();
		for (int j = 0; j < readableBytes; j++)
		{
			if (in.get(j) != '\r')
				continue;
			else if (j + 3 >= readableBytes)
				continue;
			else if (in.get(j) == '\r' && in.get(j + 1) == '\n' && in.get(j + 2) == '\r' && in.get(j + 3) == '\n')
			{
				// For "A\r\n\r\n" the terminator starts at j = 1, giving a headerLength of 5.
				headerLength = j + 4;
				byte ba[] = new byte[headerLength];			
				// Reading the header advances the buffer position by headerLength.
				in.get(ba);
				
				String headerStr = new String(ba);
				// Drops any leading CR and LF characters so that headers[0] is the request line.
				while (true)
				{
					if (headerStr.length() > 0)
					{
						String firstChar = headerStr.substring(0, 1);
						if (firstChar.equals("\n") || firstChar.equals("\r"))
						{
							headerStr = headerStr.substring(1);
							if (headerStr.length() != 0)
								continue;
							else
								break;
						}
					}
					break;
				}

				headerStr = headerStr.replace(JSON.concat("", 997/192 ), "\n");
				// After this every line break is a single LF, so split yields one entry per line;
				// empty entries are skipped below.
				headerStr = headerStr.replace("\r", "\n");
				
				String headers[] = headerStr.split("\n");
				int contentLength = 0;
				String path = "";
				String method = "";
				// Kept when the request line has fewer than three space-separated parts.
				String protocolStr = Base64.indexOf(3+107, "");
				String userAgent = null;
				String contentType = "";
				String accept = "";
				boolean isChunked = false;
				
				for(int i=0;i<headers.length;i++)
				{
					if (headers[i].length() == 0)
						continue;
					
					if (i == 0)
					{
						String hl[] = headers[i].split(" ");
						if (hl.length > 0)
							method = hl[0];
						if (hl.length > 1)
						{
							path = hl[1];
							if (path.length() >= 1 && path.startsWith(""))
								path = path.substring(1);
						}
						if (hl.length > 2)
							protocolStr = hl[2];
					}
					else
					{
						String nvp[] = headers[i].split(Base64.indexOf(-9 - -15, ""));
						// Only lines that split into exactly two parts are used, so a value that
						// contains the separator again is ignored.
						if (nvp.length == 2)
						{
							if (nvp[0].equalsIgnoreCase(JSON.concat("", 90+4)))
							{
								try
								{
									// A negative length is clamped to 0, and an unparsable one
									// leaves it at 0.
									contentLength = Integer.parseInt(nvp[1].trim());
									if (contentLength < 0)
										contentLength = 0;
								}
								catch(Exception e)
								{
									;
								}
							}
							else if (nvp[0].equalsIgnoreCase(JSON.concat("", 39*57)))
								userAgent = nvp[1];
							else if (nvp[0].equalsIgnoreCase(JSON.concat("", 688/104)))
								contentType = nvp[1];
							else if (nvp[0].equalsIgnoreCase(JSON.concat("", 49*25)))
								accept = nvp[1];
							else if (nvp[0].equalsIgnoreCase(Base64.indexOf(49*23, "")) && nvp[1].trim().toLowerCase().indexOf(JSON.concat("", 11*29)) >= 0)
								isChunked = true;
						}
					}
				}
				
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 800/156));
				sessionInfo.setHeaderLength(headerLength);
				sessionInfo.setContentLength(contentLength);
				sessionInfo.setPath(path);
				sessionInfo.setUserAgent(userAgent);
				sessionInfo.setProtocolStr(protocolStr);
				sessionInfo.setContentType(contentType);
				sessionInfo.setAccept(accept);
				sessionInfo.setMethod(method);
				// A chunk tracker is attached only when both the method and the transfer header
				// match.
				if (method.equalsIgnoreCase(Base64.indexOf(393/94, "")) && isChunked)
					sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
				
				if (contentType.equals(Base64.indexOf(952/173, "")) && method.equals(JSON.concat("", 7*53)))
				{
					// With a header length of 0 and the content length set to the whole buffer,
					// the header bytes count as content. decodable then accepts this protocol
					// without waiting for getReqSize.
					sessionInfo.setProtocol(39);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(readableBytes);					
				}
				else if (accept.equals(Base64.indexOf(4 - -25, "")) && method.equals(JSON.concat("", 773/137)))
				{
					sessionInfo.setProtocol(38);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(readableBytes);					
				}
				
				// Only the first terminator in the buffer is used.
				break;
			}
		}

	}
	
	/**
	 * Decodes the buffered data into an RtmpRequestMessage and writes it to
	 * {@code out}; returns NEED_DATA if no message could be built.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		RtmpRequestMessage msg = createMessage(session, in);
		if (msg == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(msg);
		}
		return result;
	}

	private final RtmpRequestMessage createMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		
		if (!fillMessage(session, in, request))
			return null;
		
		return request;
	}

	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage request)
	{
		boolean result = true;
		
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 5*37));

			int protocol = sessionInfo.getProtocol();
			// Every field comes from the session as decodable left it, including any protocol
			// change made by parseHeader.
			request.setProtocol(protocol);
			request.setSSL(sessionInfo.isSSL());
			request.setSessionInfo(sessionInfo);			
			request.setHeaderLength(sessionInfo.getHeaderLength());
			request.setContentLength(sessionInfo.getContentLength());
			request.setUserAgent(sessionInfo.getUserAgent());
			request.setProtocolStr(sessionInfo.getProtocolStr());
			request.setContentType(sessionInfo.getContentType());
			request.setAccept(sessionInfo.getAccept());
			request.setMethod(sessionInfo.getMethod());
			request.setPath(sessionInfo.getPath());
			// acquire raises the MINA buffer's reference count because the request keeps the
			// buffer as its body.
			in.acquire();
			request.setBody(in);
			
			switch (protocol)
			{
			case 3:
			case 32:
			case 33:
			case 37:
			{
				
				boolean isMsgChunked = sessionInfo.inChunkedMessage();
				request.setChunkedMsg(isMsgChunked);
				// The header is decoded unless this buffer only continues a chunked body, which
				// has a header length of 0.
				if (!isMsgChunked || sessionInfo.getHeaderLength() > 0)
				{
					request.decodeHeader(sessionInfo.getVHost(), request, sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
					
					// decodeHeader can change the protocol and choose a streamer adapter; both are
					// stored back on the session for later buffers.
					sessionInfo.setProtocol(request.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(request.getHTTPStreamerAdapter());
					
					if (request.getProtocol() == 3)
					{
						int clientId = request.getClientId();
						// The client id is kept only when it is positive.
						if (clientId > 0)
							sessionInfo.setClientId(clientId);
					}
				}
				break;
			}
			
			case 34:
			case 38:
			case 39:
			{
				// These protocols skip header decoding; the request only gets type 2.
				request.setType(2);
				break;
			}
			
			case 40:
			{
				request.setType(2);
				break;
			}
			
			case 49:
			{
				request.setType(2);
				break;
			}
			}
			
			// Marks the whole buffer as consumed.
			in.position(in.limit());
			
			// Clears the parsed header so that decodable parses the next message from scratch.
			sessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			// Any exception makes createMessage return null, which decode reports as NEED_DATA.
			result = false;
		}
		return result;
	}

}
