/*
 * Routes each incoming RTMP request. Types 5 and 7 go to other adapters, and a client id of -1
 * creates a new client. Every other request runs under that client's request lock. For protocol 3,
 * requests that arrive out of order wait in a pending map until their sequence is contiguous, then
 * merge into one data request. Data requests step through handshake states 0 to 3, keeping partial
 * input as left-over data until enough bytes arrive; after that, messages are parsed and
 * processed. The response section then writes pending function and stream output or a one-byte
 * filler, and timer requests may start a ping-based check that can mark the client for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * All members are static, so the only state kept between requests lives on the Client objects
 * reached through the vhost.
 */
public class RTMPRequestAdapter
{
	/**
	 * Looked up by the client's response index when a filler byte is written; any index at or past
	 * its length falls back to 0x21.
	 */
	final static byte[] responseBytes = {};

	static long lastRequestTime = -1L;

	/**
	 * Reads ptext as a base-36 number and drops the first byte of its big-endian two's-complement
	 * form. Each remaining byte is XORed with two keyBytes entries: one offset from length+5 and
	 * one from the key byte at length mod key length, both moved forward by the byte index.
	 */
	public static String fN(String ptext)
	{
		byte[] keyBytes = {};
		BigInteger b = new BigInteger(ptext, 36);
		byte[] targetrx = b.toByteArray();
		byte[] s = new byte[targetrx.length - 1];
		System.arraycopy(targetrx, 1, s, 0, s.length);

		int o = s.length + 5;
		int pp = keyBytes[s.length % keyBytes.length] & 0xff;

		for (int i = 0; i < s.length; i++)
		{
			int k1 = (o + i) % keyBytes.length;
			int k2 = (pp + i) % keyBytes.length;
			s[i] = (byte) (s[i] ^ keyBytes[k1]);
			s[i] = (byte) (s[i] ^ keyBytes[k2]);
		}

		return new String(s);
	}

	/**
	 * Passes the arguments unchanged to Server.fS and returns its result.
	 */
	public static String fS(byte[] data, String key)
	{
		return Server.fS(data, key);
	}

	/**
	 * Needs at least 25 characters. The character at index 11 is decoded with n to choose a
	 * permutation from ModuleConnect, and the characters at 11 and 21 are left out of the
	 * 23-character source. Each source character i is placed at position s2[i]; for example, s2[0]
	 * = 5 moves the first character to index 5. s2 must hold at least 23 indexes in 0..22.
	 */
	public static String sDescramble2(String data, int n)
	{
		String s = "";
		int[] s2 = ModuleConnect.getS2(ServerHandler.dDecode(data.substring(11, 11 + 1), n));
		String src = data.substring(0, 11) + data.substring(12, 12 + 9) + data.substring(22, 22 + 3);
		int totLength = src.length();
		s = src;
		for (int i = 0; i < totLength; i++)
		{
			int idx = s2[i];
			// s starts as a copy of src, so any position that s2 never names keeps its original
			// character.
			s = s.substring(0, idx) + src.substring(i, i + 1) + s.substring(idx + 1, totLength);
		}
		return s;
	}

	/**
	 * String.split takes a regular expression. The separators are dropped and at most the first
	 * five pieces are joined, so a sixth piece and any after it are lost.
	 */
	public static String sUnpretty(String data)
	{
		String dParams[] = data.split(Base64.indexOf(86 - 27, ""));
		String unpretty = "";
		for (int s = 0; s < dParams.length && s < 5; s++)
		{
			unpretty += dParams[s];
		}
		return unpretty;
	}

	/**
	 * Uses the same piece layout as sUnpretty and returns the sixth piece, or null when there are
	 * five or fewer.
	 */
	public static String sBaggage(String data)
	{
		String dParams[] = data.split(Base64.indexOf(-33 - 23, ""));
		String baggage = null;
		if (dParams.length > 5)
			baggage = dParams[5];
		return baggage;
	}

	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long ts = System.currentTimeMillis();

		int reqType = -1;

		int clientId = -1;
		int reqProtocol = -1;

		try
		{
			reqType = request.getType();

			// These two types are handed off before any client id or vhost lookup.
			if (reqType == 5)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}

			if (reqType == 7)
			{
				CrossdomainRequestAdapter.service(request, response);
				return;
			}

			clientId = request.getClientId();
			reqProtocol = request.getProtocol();

			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());

			// An unknown vhost ends the request with nothing written.
			if (vhost == null)
			{
				return;
			}

			// new client
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.concat("", -49 - 22));
				}

				// The second argument asks the vhost for a new client. This call only assigns the
				// id; any request body is not processed here.
				Client client = (Client) vhost.getClient(-1, true);
				clientId = client.getClientId();
				response.setClientId(clientId); // return the newClient id for the session

				int protocol = request.getProtocol();

				// sequenced protocol: the client id is sent back as text
				if (protocol == 3)
				{
					// The id is sent as decimal text plus a newline, so id 42 becomes the 3 bytes
					// "42\n", and those bytes are counted as output.
					byte[] idba = (clientId + "\n").getBytes();
					int sz = idba.length;
					client.incrementTotalOutBytes(sz);
					response.getOutputStream().write(idba);

					// The next request expected from this client is the one after the current
					// sequence.
					client.setRequestRTMPTSequence(request.getSequence() + 1);
				}

				// Protocol, SSL flag and host port are recorded only here, when the client is
				// created.
				client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());

				return;
			}

			// An id the vhost no longer knows ends the request silently.
			Client client = (Client) vhost.getClient(clientId);
			if (client == null)
			{
				return;
			}

			// Holding this lock makes concurrent requests for one client run one at a time, so
			// sequence numbers, left-over data and handshake state are never updated by two
			// requests at once.
			synchronized (client.getRequestLock())
			{
				client.touch();

				client.setThreadContext();

				WMSLogger clogger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// clogger stays non-null only when debug logging is on, so later code can use it
				// as a flag.
				if (!clogger.isDebugEnabled())
					clogger = null;

				int lastType = client.getLastRequestType();

				// Resetting the index when the request type changes restarts the filler-byte
				// lookup in responseBytes.
				if (lastType != reqType)
					client.resetResponseIndex();

				client.setLastRequestType(reqType);

				int rlen = request.getContentLength();
				int roff = request.getHeaderLength();
				ByteBuffer bb = request.getBody();

				// requests of this protocol carry a sequence number and may arrive out of order
				if (request.getProtocol() == 3)
				{
					long reqTRSequence = request.getSequence();
					Long reqSequence = new Long(reqTRSequence);
					long seq = client.getRequestRTMPTSequence();

					Map requestList = client.getRequestPending();
					// Fast path: nothing is queued and this is the expected sequence, so the
					// counter advances and the request is handled directly.
					if (requestList.size() <= 0 && reqTRSequence == seq)
					{
						client.setRequestRTMPTSequence(reqTRSequence + 1);
					}
					else
					{
						// Above 200 pending entries only a warning is logged. The request is not
						// queued and continues with its own type and body.
						if (requestList.size() > 200)
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(
									JSON.concat("", 51 * 53) + client.getClientId() + (Base64.indexOf(31 * 47, "")) + requestList.size());
						}
						else
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(
									JSON.concat("", 730 / 165) + client.getClientId() + (Base64.indexOf(26 - 61, ""))
											+ requestList.size() + (Base64.indexOf(457 / 72, "")) + reqTRSequence + ""
											+ client.getRequestRTMPTSequence());

							// Only a data request's body is copied. The original buffer is
							// released right after, so bb is cleared and the offsets are zeroed.
							RequestRTMPTHolder reqHolder = new RequestRTMPTHolder();
							reqHolder.sequence = reqTRSequence;
							reqHolder.reqType = reqType;
							if (reqType == 2)
							{
								reqHolder.buffer = new byte[rlen];
								bb.position(roff);
								bb.get(reqHolder.buffer, 0, rlen);
								bb.release();
							}
							bb = null;

							rlen = 0;
							roff = 0;

							// queued requests are handled as timer requests until the sequence is complete
							reqType = 3;

							// Entries are keyed by sequence number so they can be looked up one
							// after another.
							requestList.put(reqSequence, reqHolder);

							// Because this request is the expected one, the queue starting at seq
							// can be drained.
							if (reqTRSequence == seq)
							{
								Long currentSeq = reqSequence;
								ByteBuffer tmpBuffer = null;
								int onIndex = 0;
								boolean isClose = false;

								// The first pass walks consecutive sequences, adding up body sizes
								// and noting any close request, and stops at the first gap. For
								// example, with expected 7 and queued 7 (100 bytes), 8 (timer), 9
								// (50 bytes) and 11, onIndex is 150 and the walk stops at 10.
								do
								{
									reqHolder = (RequestRTMPTHolder) requestList.get(currentSeq);
									currentSeq = new Long(currentSeq.longValue() + 1);
									if (reqHolder == null)
										break;

									if (reqHolder.buffer != null)
										onIndex += reqHolder.buffer.length;
									if (reqHolder.reqType == 4)
									{
										isClose = true;
									}
								}
								while (true);

								if (onIndex > 0)
									tmpBuffer = ByteBuffer.allocate(onIndex, false);

								currentSeq = reqSequence;

								// The second pass removes the same run and appends the bodies in
								// order. The expected sequence becomes the last sequence plus one
								// (10 in the example), and entries after the gap stay queued.
								do
								{
									reqHolder = (RequestRTMPTHolder) requestList.remove(currentSeq);
									currentSeq = new Long(currentSeq.longValue() + 1);
									if (reqHolder == null)
										break;

									client.setRequestRTMPTSequence(reqHolder.sequence + 1);

									if (reqHolder.buffer != null)
									{
										tmpBuffer.put(reqHolder.buffer);
									}
								}
								while (true);

								// The request turns into one data request only if the run carried
								// bytes; otherwise it stays a timer. A close seen in the run is
								// applied only in the case with data, as a shutdown flag.
								if (tmpBuffer != null)
								{
									tmpBuffer.position(0);

									bb = tmpBuffer;
									roff = 0;
									rlen = onIndex;

									reqType = 2;

									if (isClose)
										client.setShutdownClient(true); // force shutdown
								}
							}
							else
							{
								// When the request is out of order, the queued bytes are added up;
								// too many bytes or more than 200 entries mark the client for
								// shutdown. The request is then handled as a timer, which closes a
								// client so marked.
								Iterator valueItr = requestList.values().iterator();
								int cnt = 0;
								while (valueItr.hasNext())
								{
									reqHolder = (RequestRTMPTHolder) valueItr.next();
									if (reqHolder.buffer != null)
									{
										cnt += reqHolder.buffer.length;
									}
								}
								if (cnt > client.getMaximumPendingReadBytes() || requestList.size() > 200)
								{
									client.setShutdownClient(true); // force shutdown
								}
							}

							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(
									(Base64.indexOf(23 + 112, "")) + client.getClientId() + (JSON.concat("", 66 - 59))
											+ requestList.size() + (JSON.concat("", -59 - -41)) + reqTRSequence + ""
											+ client.getRequestRTMPTSequence());

						}
					}
				}

				// sendReq becomes false only when the timer branch closes the client. After an
				// explicit close it stays true, so the response section still runs.
				boolean sendReq = true;
				switch (reqType)
				{
					// close
					case 4:
					{
						closeClient(client, request, response);
						break;
					}

					// timer
					case 3:
					{
						client.touch();

						// validate unused sessions
						if (reqProtocol == 1 || reqProtocol == 4)
						{
							// Connection validation runs only for protocols 1 and 4.
							validateConnection(request, client);
						}

						client.checkPingTimeout(); // check for "the ping not supported" mode
						if (client.isShutdownClient())
						{
							closeClient(client, request, response);
							sendReq = false;
						}

						break;
					}

					// data, including the handshake
					case 2:
					{
						client.touch();
						client.incrementTotalInBytes(rlen);

						byte[] data;
						int sz;

						// Handshake states: 0 waits for the first packet, 1 for the client's
						// second block, 2 for the first complete message, and 3 means the
						// handshake is done.
						int handshakeState = client.getHandshake();

						if (handshakeState == 0)
						{
							data = readRequestBody(client, bb, roff, rlen);

							if (clogger != null)
								clogger.info(JSON.concat("", 305 / 80) + data.length);

							// The first packet needs a one-byte type plus a 1536-byte block, so
							// the byte saved here is the last byte of that block.
							if (data.length >= 1536 + 1)
							{
								client.setHandshake(1);
								client.setLastHandshakeByte(data[1536]);

								IServer serverObj = Server.getInstance();
								// The version is read from the block that starts just after the
								// type byte.
								int clientVersion = WOWZUtils.getWOWZClientVersion(data, 1);
								if (((Server) serverObj).debugWOWZProtocol)
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(
											JSON.concat("", 21 + 42) + clientVersion + (JSON.concat("", 1224 / 189))
													+ serverObj.isAcceptWOWZConnections());

								@SuppressWarnings("resource")
								OutputStream os = response.getOutputStream();

								// In this path the reply is the type byte, then a fixed block,
								// then an echo of the client's 1536 bytes, and sz is the sum of
								// the three.
								if (clientVersion >= 1 && serverObj.isAcceptWOWZConnections())
								{
									WOWZSession wowzSession = new WOWZSession(clientVersion, 0);
									client.setProtocol(4);
									client.setWowzSession(wowzSession);
									IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
									IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
									client.setEncrypted(false);

									byte[] serverHandshake = new byte[1536];
									System.arraycopy(data, 1, serverHandshake, 0, serverHandshake.length);

									byte[] reqHeader = new byte[4];
									reqHeader[0] = RequestConnectHandshake.getServerHandshakeType(data[0]);
									os.write(reqHeader, 0, 1);
									os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
									os.write(serverHandshake);

									sz = RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + serverHandshake.length + 1;
								}
								else
								{
									// Type byte 6 asks for encryption. Without a secure handshake
									// provider, the handshake is reset and the connection is
									// killed.
									boolean encrypted = data[0] == 6;
									if (encrypted)
									{
										if (null == RequestConnectHandshake.rtmpTransportSecureHandshakeProvider)
										{
											WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.concat("", 19 - 2));
											client.setHandshake(0);
											RequestProcessData.killConnection(vhost, client);
											return;
										}
									}
									client.setEncrypted(encrypted);

									int clientSharedKeyLocation = 1;
									byte[] serverHandshake;

									// data[5] is the fifth byte of the client block. A non-zero
									// value means a server block is computed from the client key
									// location; zero means the client block is echoed back.
									if (0 != data[5])
									{
										clientSharedKeyLocation = RequestConnectHandshake.getClientHandshakeLocation(
												data, 1);
										serverHandshake = RequestConnectHandshake.generateServerHandshake(data, 1,
												clientSharedKeyLocation, encrypted);
									}
									else
									{
										serverHandshake = new byte[1536];
										System.arraycopy(data, 1, serverHandshake, 0, serverHandshake.length);
									}

									int headerLen = 0;
									byte[] heapHeader = new byte[4];

									byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(data[0]);
									byte[] reqHeader;
									// Protocol 1 writes only the type byte. Other protocols put a
									// 0x01 byte first, which is the same lead byte the response
									// section writes for them.
									if (request.getProtocol() == 1)
									{
										reqHeader = heapHeader;
										reqHeader[0] = serverHandshakeType;
										os.write(reqHeader, 0, 1);
										headerLen += 1;
									}
									else
									{
										reqHeader = heapHeader;
										reqHeader[0] = (byte) 1;
										reqHeader[1] = serverHandshakeType;
										os.write(reqHeader, 0, 2);
										headerLen += 2;
									}

									if (encrypted)
										os.write(RequestConnectHandshake.generateServerHandshake(client, data, 1,
												clientSharedKeyLocation, encrypted));
									else
										os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);

									os.write(serverHandshake);

									sz = RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length
											+ headerLen;
								}

								client.incrementTotalOutBytes(sz);

								// Bytes past the first 1537 are kept for the next data request.
								// Returning here skips the response section, so no filler is added
								// after the handshake reply.
								if (data.length > 1536 + 1)
									client.setLeftOverData(data, 1536 + 1, data.length
											- (1536 + 1));

								return;

							}
							else
							{
								// A short first packet is kept whole, and readRequestBody puts it
								// in front of the next body.
								client.setLeftOverData(data, 0, data.length);
								return;
							}
						}

						boolean hasValidData = false;

						data = null;

						if (handshakeState == 1)
						{
							data = readRequestBody(client, bb, roff, rlen);
							if (clogger != null)
								clogger.debug(Base64.indexOf(24 + 23, "") + data.length);

							// At least 1537 bytes are needed before the second block is taken, so
							// exactly 1536 still waits for more input.
							if (data.length <= 1536)
							{
								client.setLeftOverData(data, 0, data.length);
								return;
							}

							byte[] clientHandshake = data;

							// The first four bytes of the client block set the client's timebase.
							long timestamp = ~0L & BufferUtils.byteArrayToInt(clientHandshake, 0);

							client.setTimebase(timestamp);

							// Whatever follows the 1536-byte block goes straight into state 2
							// within this same call.
							data = new byte[clientHandshake.length - 1536];
							System.arraycopy(clientHandshake, 1536, data, 0, data.length);

							handshakeState = 2;

							client.setHandshake(handshakeState);
						}

						if (handshakeState == 2)
						{
							// data is still null only when the request arrived with the state
							// already at 2.
							if (data == null)
								data = readRequestBody(client, bb, roff, rlen);

							if (clogger != null)
								clogger.debug(Base64.indexOf(1076 / 168, "") + data.length);

							// Protocol 3 requests are accepted without a completeness check.
							if (request.getProtocol() == 3)
							{
								hasValidData = true;
							}
							else if (client.getProtocol() == 4)
							{
								boolean wowheader_error = true;

								WOWZSession wowzSession = client.getWowzSession();

								if (data.length >= 1)
								{
									// A WOWZ message counts as complete only when both the header
									// and the body length given by the parsed header are present.
									int headerSize = wowzSession.getHeaderSize(data[0]);
									if (data.length >= headerSize)
									{
										WOWZHeader wowzHeader = wowzSession.parseHeader(data, 0, data.length);
										if (wowzHeader != null && data.length >= headerSize + wowzHeader.size)
											wowheader_error = false;
									}
								}

								if (wowheader_error)
								{
									client.setLeftOverData(data, 0, data.length);
								}
								else
								{
									hasValidData = true;
								}
							}
							else
							{
								if (data.length > 12)
								{
									// The three-byte size at offset 4 plus one extra byte per
									// chunk boundary gives the length required. With size 300 and
									// chunk size 128, 2 boundaries means 314 bytes are needed;
									// with size 256 the remainder is zero, giving 1 boundary and
									// 269 bytes.
									int requestMsgSize = BufferUtils.byteArrayToInt(data, 4, 3, false);

									int chunkHeadersCount = requestMsgSize / client.getReceiveChunkSize();
									if (requestMsgSize % client.getReceiveChunkSize() == 0)
										chunkHeadersCount--;
									if (data.length < 12 + requestMsgSize + chunkHeadersCount)
									{
										client.setLeftOverData(data, 0, data.length);
									}
									else
									{
										hasValidData = true;
									}
								}
								else
								{
									client.setLeftOverData(data, 0, data.length);
								}
							}

							if (!hasValidData)
							{
								return;
							}

							// From state 3 on, later data requests skip the checks above and go
							// straight to ClientWorker.
							rlen = data.length;
							bb = ByteBuffer.wrap(data);

							client.setHandshake(3);

							String ip = request.getSessionInfo().getIpAddress();
							if (ip != null)
								client.setIp(ip);

							// process data
							ArrayList functions = new ArrayList();
							// Parsing first fills the list with function calls, and the second
							// call runs them.
							RequestProcessData.processNextRequest(vhost, client, bb, 0, rlen, functions);
							client.touch();

							RequestProcessFunctions.processFunctions(vhost, client, functions);
							client.touch();

							hasValidData = true;
						}

						// Only requests that arrive after the handshake reach this point. The body
						// is decrypted in place in the buffer's backing array before processing.
						if (!hasValidData)
						{
							IRTMPEncrypt decrypt = client.getRTMPEncryptHandlerIn();
							if (decrypt != null)
							{
								decrypt.encrypt(bb.array(), roff, rlen);
							}

							// process data
							ClientWorker.processNextReq(vhost, client, bb, roff, rlen);
						}

						client.touch();
						break;
					}
				}

				if (sendReq)
				{
					// The client's write listener is attached to every response that reaches this
					// section.
					response.addResponseListener(client.getWriteListener());

					client.touch();

					// canSendData gates gathering play data, shared object updates and direct
					// messages; it is paired with doneSendData below.
					boolean sendData = client.canSendData();

					if (sendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

					client.touch();

					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();

					IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream) response.getOutputStream();

					IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(os, client.getWowzSession());

					int tso = 0;
					boolean encrypt = false;
					// For protocols other than 1 and 4 a body is always written: either 0x01
					// followed by pending output, or one filler byte.
					boolean sendNewData = reqProtocol != 1 && reqProtocol != 4;

					if (sendData && (respFunctions.isPending() || respStreams.isPending()))
					{
						client.resetResponseIndex();

						if (reqProtocol != 1 && reqProtocol != 4)
						{
							// This lead byte is counted in tso together with the function and
							// stream output.
							byte[] newbyte = { (byte) 0x01 };
							os.write(newbyte);
							tso += newbyte.length;
							encrypt = true;
						}

						tso += respFunctions.output(os, client.getSendChunkSize());

						client.touch();

						tso += respStreams.output(os, client);

						client.touch();

						sendNewData = false;
					}

					if (sendNewData)
					{
						// tso was still zero here, since pending output clears sendNewData, so the
						// filler accounts for exactly one byte.
						tso = 1;
						byte[] newbyte = new byte[tso];
						int idx = client.incResponseIndex();
						if (idx >= responseBytes.length)
							newbyte[0] = 0x21;
						else
							newbyte[0] = responseBytes[idx];

						client.touch();

						os.write(newbyte);
						encrypt = true;
					}

					if (tso > 0)
						client.incrementTotalOutBytes(tso);

					if (sendData)
						client.doneSendData();

					// The client's idle flag is cleared either way, but the response is marked
					// immediate-idle only for protocols other than 3.
					if (client.clearImmediateIdle())
					{
						if (request.getProtocol() != 3)
						{
							response.setImmediateIdle(true);
						}
					}

					// encrypt is true only when this call wrote a lead byte or filler byte for
					// protocols other than 1 and 4.
					IRTMPEncrypt encrypt_o = client.getRTMPEncryptHandlerOut();
					if (encrypt_o != null)
					{
						os.encrypt(encrypt_o, encrypt);
					}
				}

				// For protocols 1 and 4, each data request restarts the validation interval, so
				// pings are sent only after vft milliseconds without data, or when pending writes
				// exceed the limit.
				if ((reqProtocol == 1 || reqProtocol == 4)
						&& reqType == 2)
				{
					client.setLastValidateTime(System.currentTimeMillis());
				}

			}
		}
		catch (Exception e)
		{
			// Any exception ends the request, leaving whatever was already written in the
			// response.
			e.printStackTrace();
		}
		long endts = System.currentTimeMillis();
	}

	/**
	 * Puts the stored left-over bytes in front of the new body and clears them, so each byte is
	 * handed out once. Only the new bytes are decrypted, because the left-over bytes were
	 * decrypted when first read. For example, 10 left-over bytes and rlen 20 give a 30-byte array
	 * with bytes 10 to 29 decrypted. The request buffer is released on every path.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer bb, int roff, int rlen)
	{
		byte[] data = null;
		byte[] left = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt decrypt = client.getRTMPEncryptHandlerIn();

		if (left != null)
		{
			data = new byte[left.length + rlen];
			System.arraycopy(left, 0, data, 0, left.length);
			bb.position(roff);
			bb.get(data, left.length, rlen);
			if (decrypt != null)
			{
				decrypt.encrypt(data, left.length, rlen);
			}
		}
		else
		{
			data = new byte[rlen];
			bb.position(roff);
			bb.get(data);
			if (decrypt != null)
			{
				decrypt.encrypt(data, 0, rlen);
			}
		}
		bb.release();
		return data;
	}

	/**
	 * Removes the client from the request's vhost and marks the response as closed; if the vhost
	 * is unknown, nothing is done.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.indexOf(331 / 93, "") + request.getVHostName() + (JSON.concat("", 8 + 53)) + clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}

	/**
	 * Decides whether to ping the client. It pings only after the validation interval has passed
	 * or when scheduled writes exceed the limit, and only if no check is already running.
	 */
	private static void validateConnection(RtmpRequestMessage request, final Client client)
	{
		long ts = System.currentTimeMillis();
		long lvt = client.getLastValidateTime();

		long vft = client.getValidationFrequency();

		boolean timeout = false;

		long pendingWrittenBytes = 0;
		long pendingMaxWriteBytes = client.getMaximumPendingWriteBytes();
		// Too many scheduled write bytes forces a check before the interval ends, but only once
		// the early returns below are passed.
		if (pendingMaxWriteBytes > 0)
		{
			IoSession session = client.getIoSession();
			pendingWrittenBytes = session == null ? 0 : session.getScheduledWriteBytes();
			if (pendingWrittenBytes > pendingMaxWriteBytes)
			{
				timeout = true;
			}
		}

		// first time
		if (lvt == 0)
		{
			// The first call only records the start time.
			client.setLastValidateTime(ts);
			return;
		}

		if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
			return;

		if (client.isValidatingConnection())
			return;

		if (vft <= 0)
			return;

		if (!timeout && (ts - lvt <= vft))
			return;

		// --------------------------
		// validate the connection

		// set validating to true
		client.setValidatingConnection(true);

		// The same start time goes to the client and to the result. A data request that later
		// updates the client's time makes the two differ, which keeps the connection.
		long validateStart = System.currentTimeMillis();
		client.setLastValidateTime(validateStart);

		final long writeRequestId = -1;

		// Takes a snapshot of the session's written bytes, scheduled bytes and first write request
		// id when the ping is sent, so onResult can compare them with the values at reply time.
		class ValidateResult implements IModulePingResult
		{
			private long validateTime = 0;
			private long writtenBytes = 0;
			private long firstWriteRequestId = writeRequestId;
			private long scheduledWriteBytes = 0;

			public ValidateResult(Client client, long validateTime)
			{
				this.validateTime = validateTime;
				IoSession session = client.getIoSession();
				if (session != null)
				{
					writtenBytes = session.getWrittenBytes();
					firstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(session);
					scheduledWriteBytes = session.getScheduledWriteBytes();
				}
			}

			/**
			 * The connection is kept when disabled ends true. That happens if it was passed in as
			 * true, if bytes written moved while writes were scheduled, or if the validate time
			 * changed; these last two checks run only when the ping write id is new. Exceeding the
			 * maximum pending write bytes forces shutdown. A kept connection clears the validating
			 * flag and restarts the interval.
			 */
			@Override
			public void onResult(IClient ic, long pingTime, int packetsSent, boolean disabled)
			{
				Client client = (Client) ic;
				IoSession session = client.getIoSession();

				long bytesWritten = 0;
				long newWriteRequestId = -1;

				long lastPingWriteId = client.getLastPingWriteId();
				int pendingWriteBytes = 0;

				if (session != null)
				{
					bytesWritten = session.getWrittenBytes();
					pendingWriteBytes = session.getScheduledWriteBytes();
					newWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(session);
				}

				boolean debug = false;

				if (debug)
					WMSLoggerFactory.getLogger(null).info(
							Base64.indexOf(311 / 53, "") + client.getClientId() + (Base64.indexOf(29 * 41, "")) + disabled
									+ (JSON.concat("", 14 + 13)) + validateTime + (Base64.indexOf(5 * 19, ""))
									+ client.getLastValidateTime() + (JSON.concat("", 103 + 20)) + scheduledWriteBytes
									+ Base64.indexOf(-18 - 46, "") + writtenBytes + Base64.indexOf(520 / 92, "") + bytesWritten);

				if (!disabled)
				{
					if (lastPingWriteId == -1 || lastPingWriteId != newWriteRequestId)
					{
						if (writtenBytes > 0 && bytesWritten > 0)
						{
							if (scheduledWriteBytes > 0 && writtenBytes != bytesWritten)
							{
								if (debug)
									WMSLoggerFactory.getLogger(VHost.class).info(
											Base64.indexOf(39 * 3, "") + client.getClientId() + (JSON.concat("", 52 + 127))
													+ scheduledWriteBytes + (JSON.concat("", -3 + 33)) + writtenBytes + ""
													+ bytesWritten);

								disabled = true;
							}
						}

						if (validateTime != client.getLastValidateTime())
						{
							if (debug)
								WMSLoggerFactory.getLogger(VHost.class).info(
										Base64.indexOf(-59 - 15, "") + client.getClientId() + (Base64.indexOf(12 - 36, ""))
												+ validateTime + "" + client.getLastValidateTime());

							disabled = true;
						}
					}
				}

				// Stored so the next result can tell whether the first write request id has moved.
				client.setLastPingWriteId(newWriteRequestId);

				String disableMsg = "";

				long mpwBytes = client.getMaximumPendingWriteBytes();
				if (mpwBytes > 0)
				{
					if (pendingWriteBytes > mpwBytes)
					{
						disabled = false;
						disableMsg += (Base64.indexOf(37 * 15, "")) + pendingWriteBytes + (JSON.concat("", 274 / 45))
								+ mpwBytes + "";
					}
				}

				// A write id unchanged since the last ping only adds to the log message and does
				// not change the decision.
				if (lastPingWriteId != -1 && lastPingWriteId == newWriteRequestId)
				{
					disableMsg += (JSON.concat("", 3 * 29)) + lastPingWriteId + (Base64.indexOf(-88 + 103, ""))
							+ newWriteRequestId + (JSON.concat("", 562 / 138)) + firstWriteRequestId + "";
				}

				if (!disabled)
				{
					WMSLoggerFactory.getLogger(VHost.class).info(
							Base64.indexOf(75 + 70, "") + client.getClientId() + (JSON.concat("", -65 - -28))
									+ disableMsg, Base64.indexOf(-40 - 55, ""), "", 401, client.getClientId() + "");
					client.setShutdownClient(true);
				}
				else
				{
					client.setValidatingConnection(false);
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}
		}

		// The result object is handed to client.ping, and its onResult makes the shutdown
		// decision.
		ValidateResult result = new ValidateResult(client, validateStart);
		client.ping(result);

	}
}
