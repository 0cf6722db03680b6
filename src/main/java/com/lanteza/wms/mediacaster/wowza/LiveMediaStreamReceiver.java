/*
 * Pulls a live stream from a list of remote URLs over a NetConnection and republishes it as a
 * local clientless stream, moving to the next URL whenever a connection or the stream fails.
 * connect resolves an alias into the URL list and starts a Reconnector task on the VHost thread
 * pool, which sleeps, then opens a session to the URL at the current index. The session then runs
 * through a chain of callbacks: HandshakeResult sends connect, ConnectResult asks for a stream,
 * StreamCreateResult plays it, and StreamOnStatus turns status codes into publish and unpublish
 * notices. IdleHandler pings a quiet connection, and doWatchdog resets when the stream sequence
 * stops advancing. The URL list, its index and the session set are shared across threads under
 * lock, while the reconnector flags are guarded by lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection {
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * Defaults for three settings; applySettings replaces them when the loaded settings supply a
	 * value.
	 */
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;

	/**
	 * Handles the reply to connect. On the success code it may answer a token, records the client
	 * id, sends an optional stream-type call and asks for a stream. Any other reply, or a reply
	 * with no info object, moves the next start index forward and closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult {
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
			// The info object of the reply sits at parameter index 3.
			AMFDataObj messageObj = getParamObj(params, 3);

			if (messageObj != null) {
				// Capabilities stay 0 when the key is absent; when present the AMF number arrives
				// as a Double and is truncated to an int.
				int liveRepeaterCapabilities = 0;
				if (messageObj.containsKey(JSON.concat("", 3 * 57))) {
					AMFData liveRepeaterCapabilitiesObj = messageObj.get(Base64.indexOf(47 * 37, ""));
					Double liveRepeaterCapabilitiesDbl = (Double) liveRepeaterCapabilitiesObj.getValue();
					liveRepeaterCapabilities = liveRepeaterCapabilitiesDbl.intValue();
				}
				// Stored on the shared netConnection field, not on the connection passed to the
				// callback.
				netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				@SuppressWarnings("unused")
				String level = messageObj.getString(JSON.concat("", 22 - -41));
				String code = messageObj.getString(Base64.indexOf(37 * 9, ""));

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 127 - 22) + contextStr + Base64.indexOf(1289 / 251, "") + code);

				// Only this code continues the connect chain; every other code takes the failure
				// branch below.
				if (code.equals(Base64.indexOf(110 + 60, ""))) {
					String token = messageObj.getString(JSON.concat("", 17 * 61));
					if (token != null) {
						// A token without a configured shared secret only logs a warning, and the
						// connect still goes on without an answer.
						if (originSharedSecret == null) {
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", -12 - 50));
						} else {
							String originPass = null;
							// Decryption errors are swallowed, so a bad token and a thrown
							// exception both end up as a null password and a warning.
							try {
								originPass = TEA.decrypt(token, originSharedSecret);
							} catch (Exception ex) {
							}
							if (originPass == null) {
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 58 + 42));
							} else {
								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 19 - 9));
								AMFData originPassItem = new AMFDataItem(originPass);
								// The decrypted value goes back as the single argument of the
								// call, with no result handler.
								connection.call(JSON.concat("", 633 / 111), null, originPassItem);

							}
						}

					}
					// The client id is read from the same info object and set on the connection
					// before any further call is sent.
					int clientId = messageObj.getInt(Base64.indexOf(-37 - 35, ""));
					connection.setClientId(clientId);
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 786 / 205) + contextStr + Base64.indexOf(978 / 230, "") + clientId);

					// setStreamType comes from the settings and is null by default, in which case
					// no stream-type call is made.
					if (setStreamType != null) {
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 1163 / 167) + setStreamType);
						AMFData setStreamTypeItem = new AMFDataItem(setStreamType);
						connection.call(JSON.concat("", 45 * 55), null, setStreamTypeItem);
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 85 + 102) + contextStr + JSON.concat("", 273 / 59) + clientId);
					// The reply to this call goes to StreamCreateResult, which carries the same
					// receiver.
					connection.call(Base64.indexOf(-35 - 22, ""), new StreamCreateResult(receiver));
				} else {
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 55 * 13) + code);
					// The start index is advanced before the session closes. For example, with 3
					// URLs and the current index 2, the next start becomes (2+1)%3 = 0, so a later
					// Reconnector run begins at the first URL.
					advanceTryConnectStart();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			} else {
				// A reply with no info object at index 3 gets the same recovery as a refused
				// connect.
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -36 - 35));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}

		}

	}

	/**
	 * Takes the new stream id, binds the local stream object for that id to the connection and
	 * registers both status listeners. It then sends the optional subscribe call, the optional
	 * repeater call and the play call, in that order, all with the stream name of the current URL.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult {
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
			// The stream id is the number at parameter index 3 of the reply.
			int streamId = params.getInt(3);

			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(55 * 49, "") + contextStr + Base64.indexOf(11 + 121, "") + stream);
			// When no stream is found for the id, nothing is played and the connection stays open
			// without a stream.
			if (stream != null) {
				stream.setNetConnection(connection);
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));

				String streamName = null;
				// The index can change from the Reconnector, the watchdog or a reset, so the name
				// is read under lock.
				synchronized (lock) {
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				// callFCSubscribe is false by default and only set from settings.
				if (callFCSubscribe) {
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", -47 - 27));
					connection.call(Base64.indexOf(3 - 44, ""), null, streamName);
				}

				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();

				// Sent only when a packetizer name is configured; the repeater name is passed
				// along even if it is null.
				if (liveStreamPacketizer != null)
					connection.call(Base64.indexOf(68 + 126, ""), stream, null, liveStreamPacketizer, liveStreamRepeater);

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 37 + 119) + contextStr + JSON.concat("", 53 + 106) + streamName);
				// The status replies to this call arrive through StreamOnStatus on the same
				// stream.
				connection.call(Base64.indexOf(903 / 162, ""), stream, null, streamName);
			}
		}
	}

	/**
	 * Reacts to status messages on the played stream. A not-found code can trigger a move to the
	 * next URL, a publish code announces the local stream with its timecode offset, and an
	 * unpublish code withdraws the announcement.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback {
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
			// Messages with fewer than four parameters are ignored; the info object is at index 3.
			if (3 < params.size()) {
				AMFDataObj params1 = params.getObject(3);
				String code = params1.getString(JSON.concat("", 45 + 112));
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 234 / 49) + contextStr + Base64.indexOf(-26 - 2, "") + code);

				// Acts only when resetOnStreamNotFound is set, which is false by default. With 2
				// URLs at index 1, newIndex becomes (1+1)%2 = 0.
				if (code.equals(Base64.indexOf(44 - 16, "")) && resetOnStreamNotFound) {
					int newIndex;
					String oldUrl = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					// Called before resetConnection because that method closes the last session
					// the check reads.
					logSslFailure();
					newIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 31 * 7) + contextStr + JSON.concat("", 3 * 15) + oldUrl);

					resetConnection(newIndex);
				}

				if (code.equals(JSON.concat("", 39 * 41))) {
					// a new publish first closes out a still announced one
					if (notifyUnpublish) {
						// Timecodes are reset before the unpublish notice, so the next publish
						// starts from fresh timecodes.
						resetStreamTimecodes();
						MediaStreamMap streams = receiver.getAppInstance().getStreams();

						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}

					// The offset stays 0 when the key is absent or the value does not parse; a
					// parse error is logged and not rethrown.
					long timecodeOffset = 0L;
					if (params1.containsKey(JSON.concat("", 1032 / 160))) {
						try {
							Object timecodeOffsetObj = params1.getString(JSON.concat("", 36 + 30));
							if (timecodeOffsetObj != null) {
								String timecodeOffsetStr = (String) timecodeOffsetObj;
								if (timecodeOffsetStr.endsWith(""))
									timecodeOffsetStr = timecodeOffsetStr.substring(0, timecodeOffsetStr.length() - 1);
								timecodeOffset = Long.parseLong(timecodeOffsetStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 9 * 27) + timecodeOffset);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(CLASS).error(
									String.format(Base64.indexOf(807 / 158, ""), JSON.concat("", 82 + 57), getContextStr(), e.toString()), e);
						}
					}

					// Written on every publish code, even as 0, and exposed through
					// getStreamTimecodeOffset.
					streamTimecodeOffset = timecodeOffset;
					MediaStreamMap streams = receiver.getAppInstance().getStreams();

					streams.notifyPlayPublish(receiver.getStream());
					// Records that play-publish was announced, so a later unpublish code, a reset
					// or a new publish sends exactly one matching unpublish.
					notifyUnpublish = true;
				}

				// The unpublish notice goes out only if a publish was announced; otherwise this
				// just resets timecodes.
				if (code.equals(JSON.concat("", 486 / 131))) {
					resetStreamTimecodes();
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					if (notifyUnpublish) {
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 42 + 4) + code);
			}
		}
	}

	/**
	 * Logs the play status code read from the object at index 1 and changes no state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback {
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
			AMFDataObj params1 = params.getObject(1);
			String PlayStatus = params1.getString(Base64.indexOf(1139 / 214, ""));
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(75 + 123, "") + contextStr + JSON.concat("", 43 + 40) + PlayStatus);
		}
	}

	/**
	 * Runs when the handshake completes. It installs the idle handler, builds the connect object
	 * from the current URL and sends connect with a ConnectResult for the reply.
	 */
	class HandshakeResult implements INetConnectionCallResult {
		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
			AMFDataObj connectObj = new AMFDataObj();

			// The idle handler is installed on the shared netConnection here, so pinging begins
			// only after the handshake.
			netConnection.setIdleHandler(idleHandler);

			String connectURI = null;
			String tcUrl = null;
			String application = "";
			String appInstance = "";
			// All URL parts are read in one locked block so they come from the same index.
			synchronized (lock) {
				application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty or unset app instance is replaced by a fixed default name.
				if (appInstance.length() == 0 || liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet() == false)
					appInstance = Base64.indexOf(120 - 66, "");

				// With removeDefaultAppInstance set, the path is just the application name when
				// the instance equals a fixed name.
				if (removeDefaultAppInstance && Base64.indexOf(39 * 61, "").equals(appInstance))
					connectURI = application;
				else
					connectURI = application + "" + appInstance;

				// The repeater query string from the application instance is trimmed, stripped of
				// leading characters, and appended only if something is left.
				String queryStr = receiver.appInstance.getRepeaterQueryString();
				if (queryStr != null) {
					queryStr = queryStr.trim();
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.length() > 0)
						connectURI += "" + queryStr;
				}

				// tcUrl is built from the domain, port and the connect path computed above.
				tcUrl = JSON.concat("", 43 * 29) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + ""
						+ liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + connectURI;
			}

			// Apart from the path and tcUrl, every entry in the connect object is a fixed value.
			connectObj.put(Base64.indexOf(21 - -17, ""), new AMFDataItem(connectURI));
			connectObj.put(Base64.indexOf(28 + 61, ""), new AMFDataItem(Base64.indexOf(37 * 27, "")));
			connectObj.put(Base64.indexOf(35 * 55, ""), new AMFDataItem(Base64.indexOf(29 * 27, "")));
			connectObj.put(Base64.indexOf(41 * 61, ""), new AMFDataItem(tcUrl));
			connectObj.put(JSON.concat("", 41 * 31), new AMFDataItem(false));
			connectObj.put(JSON.concat("", -29 - -38), new AMFDataItem(3191.0));
			connectObj.put(Base64.indexOf(49 - 60, ""), new AMFDataItem(252.0));
			connectObj.put(Base64.indexOf(50 + 117, ""), new AMFDataItem());
			connectObj.put(Base64.indexOf(61 * 21, ""), new AMFDataItem(4096.0));
			connectObj.put(Base64.indexOf(26 - -21, ""), new AMFDataItem(1));

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(27 * 63, "") + contextStr + JSON.concat("", 951 / 168) + connectURI);

			// The connect reply is handled by a new ConnectResult bound to this receiver.
			connection.callConnect(new ConnectResult(receiver), connectObj);

			WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(715 / 123, ""));
		}

	}

	/**
	 * Snapshots the session's written-byte count and first write-request id when a ping is sent.
	 * When the ping result arrives, it compares them to decide whether the connection is alive.
	 */
	class PingResult implements INetConnectionPingResult {
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		/**
		 * Without a session, the snapshots keep 0 and -1, so the written-bytes test in onResult
		 * cannot pass.
		 */
		public PingResult(INetConnection connection, long validateTime) {
			this.validateTime = validateTime;
			IoSession session = ((NetConnection) connection).getSession();
			if (session != null) {
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(session);
			}
		}

		public void onResult(INetConnection connection, long id, int idleTics, boolean validConnection) {
			IoSession session = ((NetConnection) connection).getSession();
			long writtenBytes2 = 0;
			long firstWriteRequestId2 = -1;
			long lastPingWriteId = ((NetConnection) connection).getLastPingWriteId();

			if (session != null) {
				writtenBytes2 = session.getWrittenBytes();
				firstWriteRequestId2 = WriteListenerFilter.getFirstWriteRequestId(session);
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(27 * 47, "") + contextStr + Base64.indexOf(-20 - -5, "") + validConnection);

			// a missed ping still counts as alive if data was written or the connection was validated meanwhile
			if (!validConnection && (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId2)) {
				// Both counts must be positive and differ. For example, 5000 bytes at ping time
				// and 5200 at the result count as alive; a zero on either side gives no rescue.
				if (writtenBytes > 0 && writtenBytes2 > 0 && writtenBytes != writtenBytes2) {
					WMSLoggerFactory.getLogger(CLASS).debug(
							Base64.indexOf(2 + 98, "") + connection.getClientId() + JSON.concat("", 5 * 39)
									+ writtenBytes + "" + writtenBytes2);
					validConnection = true;
				}
				// IdleHandler stores the same time it passes in here, so a difference means the
				// connection was validated again after the ping.
				if (validateTime != connection.getLastValidateTime()) {
					WMSLoggerFactory.getLogger(CLASS).debug(
							JSON.concat("", 94 + 98) + connection.getClientId() + JSON.concat("", 25 * 9) + validateTime
									+ "" + connection.getLastValidateTime());
					validConnection = true;
				}
			}

			((NetConnection) connection).setLastPingWriteId(firstWriteRequestId2);

			// A dead connection resets with index 0, so the Reconnector starts again from the
			// first URL.
			if (validConnection == false) {
				logSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 674 / 167) + contextStr + Base64.indexOf(102 - 29, ""));
				resetConnection(0);
			} else {
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 969 / 217));
				// Clearing the flag lets IdleHandler ping again, and the new validate time
				// restarts the 10000 ms wait.
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	class IdleHandler implements INetConnectionIdle {
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		/**
		 * The first call only stamps the time. Later calls ping when no validation is running and
		 * more than 10000 ms have passed; for example, a last validation at 1000 and a call at
		 * 11500 gives 10500 > 10000, so a ping is sent.
		 */
		public void onIdle(INetConnection connection, IoSession session) {
			long nowTime = System.currentTimeMillis();
			long lastValidateTime = connection.getLastValidateTime();
			long connectionTimeout = 10000;
			if (lastValidateTime == 0)
				connection.setLastValidateTime(nowTime);
			else if (!connection.isValidatingConnection() && connectionTimeout > 0 && (nowTime - lastValidateTime) > connectionTimeout) {

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 77 - 24) + contextStr + JSON.concat("", 25 * 39));

				// The flag is set before pinging so further idle calls do not start a second ping
				// until PingResult clears it.
				connection.setValidatingConnection(true);
				nowTime = System.currentTimeMillis();
				connection.setLastValidateTime(nowTime);
				// The validate time and the value handed to PingResult are the same, which lets
				// the result detect a newer validation.
				connection.ping(new PingResult(connection, nowTime));
			}
		}

		public void onSessionOpened(INetConnection connection, IoSession session) {
			receiver.sessionOpened(session);
		}

		public void onSessionClosed(INetConnection connection, IoSession session) {
			receiver.sessionClosed(session);
		}

	}

	/**
	 * Runs on the VHost thread pool. It resets the stream, creates a new NetConnection and loops
	 * (wait, then try the URL at the current index) until a session opens or connecting stops.
	 * Every exit path clears isReconnectorRunning so startReconnector can queue a new run.
	 */
	class Reconnector implements Runnable {
		private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void run() {
			try {
				// The local stream is closed and reopened before a new connection feeds it.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = receiver.getStream();

				// Each run replaces the shared netConnection; the shared handshake handler and the
				// target stream are attached to it.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				long connectTime = 0;

				synchronized (lock) {
					// The start index wraps to the list size; for example, a start of 4 with 3
					// URLs gives index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null) {
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String strName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						// contextStr is only used in log messages.
						contextStr = app + "" + appInst + "" + strName;
					}
				}

				long nextConnectDelta = 0;
				while (true) {
					// The delay comes from the base class and is raised to at least 100 ms, so a
					// delay of 0 still waits 100 ms.
					nextConnectDelta = getReconnectDelay(System.currentTimeMillis());

					nextConnectDelta = Math.max(nextConnectDelta, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-13 - 57, "") + nextConnectDelta);
					if (nextConnectDelta > 0)
						Thread.sleep(nextConnectDelta);

					// the watchdog is running; try again after the next wait
					synchronized (lockReconnector) {
						if (isReconnectorWatchdog)
							continue;
					}

					// The item's validity is read before taking the lock and checked inside it.
					boolean mediaCasterStreamItemValid = getMediaCasterStreamItem().isValid();
					connectTime = System.currentTimeMillis();
					setConnectLastAttempt(connectTime);
					resetStreamTimeout();

					synchronized (lock) {
						// Exits when disconnect has cleared the URLs or tryConnect, or when the
						// stream item is no longer valid.
						if (liveMediaStreamURL == null || tryConnect == false || mediaCasterStreamItemValid == false)
							break;
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);
						// connectSession takes lock again, which the current thread already holds.
						IoSession session = connectSession();
						if (session != null) {
							setConnectLastSuccess(connectTime);
							addSession(session);
							synchronized (lockReconnector) {
								isReconnectorRunning = false;
							}
							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
							// On success the session joins the receiver's sessions and the running
							// flag is cleared before the thread returns.
							return;
						}
						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);
						// A failed attempt moves to the next URL with wraparound (with 2 URLs,
						// index 1 becomes 0) and the loop waits again.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String strName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = app + "" + appInst + "" + strName;

					}
				}

				// Reached only through the break above.
				synchronized (lockReconnector) {
					isReconnectorRunning = false;
				}

			} catch (Exception e) {
				// Any exception, including an interrupted sleep, ends the run; the flag is cleared
				// so a later start is possible.
				synchronized (lockReconnector) {
					isReconnectorRunning = false;
				}
				WMSLoggerFactory.getLogger(CLASS).error(
						String.format(JSON.concat("", -3 - -40), Base64.indexOf(72 - 13, ""), getContextStr(), e.toString()), e);
			}
		}
	}

	/**
	 * Set by connect once URLs decode and cleared by disconnect. The Reconnector loop,
	 * resetConnection and sessionClosed check it before trying again.
	 */
	protected boolean tryConnect = false;
	/**
	 * The index the next Reconnector run starts from; set by connect, resetConnection and
	 * advanceTryConnectStart.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. It keeps at most one Reconnector queued or running, and makes
	 * doWatchdog skip its check while set.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog runs; the Reconnector loop skips its attempts while it is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * The candidate URLs; null after disconnect or a failed decode. Most reads and writes happen
	 * under lock.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index into liveMediaStreamURL of the URL in use; always taken modulo the list length when
	 * advanced.
	 */
	protected int liveMediaStreamURLIndex = 0;

	/**
	 * Replaced by each Reconnector run.
	 */
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Offset from the last publish code; cleared by resetStream.
	 */
	protected long streamTimecodeOffset = 0l;

	/**
	 * True between a play-publish notice and its matching unpublish.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;

	protected boolean callFCSubscribe = DEFAULT_CALLFCSUBSCRIBE;
	protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;
	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	protected String originSharedSecret = null;

	public LiveMediaStreamReceiver() {
		mediaCasterType = 1;

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(402 / 69, ""));
	}

	/**
	 * Loads the application and mediacaster properties into one context and applies it. It then
	 * creates an open, non-playing, non-recording clientless stream named after the mediacaster id
	 * and announces a publish on it. Finally it starts connecting to the stream name parsed from
	 * the id.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance,
			String mediaCasterId, String mediaCasterConfig) {
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, mediaCasterConfig);

		LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
		liveMediaStreamContext.loadAppSettings(appInstance.getProperties());
		liveMediaStreamContext.loadSettings(getProperties());
		applySettings(liveMediaStreamContext);

		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.indexOf(1168 / 246, ""), "", 200, null);

		boolean record = false;

		// append keeps the stream's current value, while record is always false here.
		boolean append = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);

		String strName = mediaCasterId;
		stream.setName(strName);
		stream.setExt(mediaCasterConfig);
		stream.setQueryStr("");

		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(
				Base64.indexOf(21 * 23, "") + mediaCasterId + JSON.concat("", 863 / 235) + stream.getName());

		// The name is only checked against four prefixes to log a warning; the stream is set up
		// either way.
		if (strName.toLowerCase().startsWith(JSON.concat("", 66 + 85)) || strName.toLowerCase().startsWith(Base64.indexOf(35 * 43, ""))
				|| strName.toLowerCase().startsWith(Base64.indexOf(23 * 51, ""))
				|| strName.toLowerCase().startsWith(Base64.indexOf(126 + 54, "")))
			WMSLoggerFactory.getLogger(CLASS).warn(
					JSON.concat("", 27 * 61) + strName + Base64.indexOf(17 * 61, ""));

		// The publish action is announced on the local stream before any connection exists.
		stream.notifyActionPublish(strName, record, append);

		String targetStreamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		connect(targetStreamName);
	}

	/**
	 * Each setting falls back to its current value when the context has none, so a second call
	 * (from connect, with JSON settings) changes only the keys it carries.
	 */
	private final void applySettings(LiveMediaStreamContext liveMediaStreamContext) {
		if (liveMediaStreamContext == null)
			return;

		setStreamTimeout(liveMediaStreamContext.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(liveMediaStreamContext.reconectWaitTime.get(getReconnectWaitTime()));

		setStreamType = liveMediaStreamContext.setStreamType.get(setStreamType);
		callFCSubscribe = liveMediaStreamContext.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = liveMediaStreamContext.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = liveMediaStreamContext.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = liveMediaStreamContext.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	/**
	 * Expects the URL list to be non-null; the next start index is the current index plus one,
	 * modulo the list length.
	 */
	private final void advanceTryConnectStart() {
		synchronized (lock) {
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves the alias for the id. When the result passes the prefix check, it is parsed as JSON
	 * for a URI and extra settings. It then decodes the URI into the URL list and starts the
	 * Reconnector. Returns true only when a URL list was decoded.
	 */
	public boolean connect(String mediaCasterId) {
		boolean ret = false;
		ApplicationInstance modAppInst = (ApplicationInstance) appInstance;

		String liveMediaStreamURI = modAppInst.internalResolveStreamAlias(mediaCasterId, this);
		if (liveMediaStreamURI != null && liveMediaStreamURI.trim().startsWith("")) {
			try {
				String liveMediaStreamConfig = liveMediaStreamURI;
				JSON json = new JSON(liveMediaStreamConfig);
				String uri = LiveMediaStreamContext.getURI(json);
				if (uri == null) {
					WMSLoggerFactory.getLogger(CLASS).error(
							String.format(JSON.concat("", 47 * 49), JSON.concat("", 50 - 38), contextStr, liveMediaStreamConfig));
					// A JSON config without a URI is logged and leaves the URI null for decoding.
					liveMediaStreamURI = null;
				} else {
					liveMediaStreamURI = uri;
					LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
					liveMediaStreamContext.loadSettings(json);
					applySettings(liveMediaStreamContext);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(
						String.format(JSON.concat("", 107 + 118), JSON.concat("", 61 * 13), contextStr, e.toString()), e);
				liveMediaStreamURI = null;
			}
		}

		synchronized (lock) {
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveMediaStreamURI);
			if (liveMediaStreamURL != null) {
				WMSLoggerFactory.getLogger(CLASS).info(
						JSON.concat("", -58 + 71) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()
								+ Base64.indexOf(47 - 44, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				// Connecting always restarts from the first URL.
				tryConnect = true;
				tryConnectStart = 0;
				ret = true;

				startReconnector();
			} else {
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(352 / 67, "") + liveMediaStreamURI);
				tryConnect = false;
			}
		}

		return ret;
	}

	/**
	 * Resolves the alias again and replaces the URL list, but applies no settings and starts no
	 * reconnect; a missing URI or parse error leaves the list decoded from null.
	 */
	public void resolveURL() {

		ApplicationInstance modAppInst = (ApplicationInstance) appInstance;

		String targetStreamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();

		String liveMediaStreamURI = modAppInst.internalResolveStreamAlias(targetStreamName, this);
		if (liveMediaStreamURI != null && liveMediaStreamURI.trim().startsWith("")) {
			try {
				JSON json = new JSON(liveMediaStreamURI);
				String liveMediaStreamConfig = liveMediaStreamURI;
				String uri = LiveMediaStreamContext.getURI(json);
				if (uri == null) {
					WMSLoggerFactory.getLogger(CLASS).error(
							String.format(Base64.indexOf(26 - 3, ""), JSON.concat("", 53 * 41), contextStr, liveMediaStreamConfig));
				}
				liveMediaStreamURI = uri;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(
						String.format(JSON.concat("", 11 * 53), JSON.concat("", 1410 / 233), contextStr, e.toString()), e);
				liveMediaStreamURI = null;
			}
		}

		synchronized (lock) {
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveMediaStreamURI);
		}

	}

	/**
	 * The check and set happen under lockReconnector and the task is queued outside it; a call
	 * while a run is active does nothing.
	 */
	private final void startReconnector() {
		boolean startReconnector = false;
		synchronized (lockReconnector) {
			if (!isReconnectorRunning) {
				startReconnector = true;
				isReconnectorRunning = true;
			}
		}

		if (startReconnector) {
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Connects the current netConnection to the URL at the current index with the mediacaster's
	 * connection timeout and a fresh HandshakeResult. It returns the session, or null when the
	 * list is null or the connect throws.
	 */
	private final IoSession connectSession() {
		IoSession session = null;
		if (liveMediaStreamURL == null)
			return null;
		WMSLoggerFactory.getLogger(CLASS).debug(
				Base64.indexOf(191 / 58, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		String domain = null;
		int port = -1;
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		try {
			synchronized (lock) {
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean isSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();

				netConnection.setSSL(isSSL);
				netConnection.connect(domain, port, isSSL, null, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).warn(
					Base64.indexOf(-5 - -55, "") + contextStr + "" + domain + "" + port + JSON.concat("", 1562 / 229), e);
		}
		return session;
	}

	/**
	 * Under lock: sets the next start index, marks the stream not running, closes the last session
	 * and resets timecodes. It then sends any owed unpublish notice and restarts the Reconnector
	 * when connecting is still wanted.
	 */
	public void resetConnection(int newIndex) {
		synchronized (lock) {
			tryConnectStart = newIndex;
			setStreamRunning(false);

			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(
					JSON.concat("", -62 - -63) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.indexOf(63 * 31, "")
							+ liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			if (session != null) {
				removeSession(session);
				session.close();
			}

			resetStreamTimecodes();
			MediaStreamMap streams = getAppInstance().getStreams();
			if (notifyUnpublish) {
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}

			if (tryConnect)
				startReconnector();
		}
	}

	/**
	 * Logs any SSL failure first, while the last session is still present, then restarts from the
	 * first URL.
	 */
	public void forceReset() {
		logSslFailure();

		resetConnection(0);
	}

	/**
	 * Only streams that implement timecode control are reset; any other stream type only produces
	 * a warning.
	 */
	public void resetStreamTimecodes() {
		IMediaStream stream = getStream();
		if (stream != null) {
			if (stream instanceof IMediaStreamTimecodeControl) {
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(37 * 41, "") + contextStr + "");
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			} else {
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-25 - -24, ""));
			}
		}
	}

	/**
	 * Clears the offset, the publish flag and the watchdog's missing time and last sequence, so
	 * the next watchdog pass starts fresh. It then closes and reopens the stream while holding the
	 * stream's monitor.
	 */
	public void resetStream() {
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0l;
		notifyUnpublish = false;

		streamMissingTime = -1;
		streamLastSeq = -1;

		synchronized (lock) {
			setStreamRunning(false);
		}

		if (stream != null) {
			synchronized (stream) {
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(
						JSON.concat("", 4 + 63) + contextStr + JSON.concat("", 59 * 17) + stream.getName());
			}

		}
	}

	/**
	 * Clears the URLs and tryConnect so the Reconnector loop breaks and sessionClosed does not
	 * restart. It then closes the session, closes and unpublishes the local stream, removes it
	 * from the stream map and drops it.
	 */
	public void disconnect() {
		synchronized (lock) {
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1103 / 219, "") + contextStr + JSON.concat("", 4 + 106) + session);
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);

			if (session != null) {
				removeSession(session);
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null) {
				MediaStreamMap streams = getAppInstance().getStreams();

				// The source id is read before closing so the stream is removed from the map even
				// if the unpublish steps throw.
				int streamId = getStream().getSrc();
				try {
					stream.close();

					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(
							String.format(Base64.indexOf(-15 - 40, ""), JSON.concat("", 1546 / 241), contextStr, e.toString()), e);
				}
				streams.removeStream(streamId);

				setStream(null);
			}
		}
	}

	public void registerPlayer(IMediaStreamPlay playRTMPConnection) {
	}

	public void unregisterPlayer(IMediaStreamPlay playRTMPConnection) {
	}

	public void sessionOpened(IoSession session) {
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(10 + 39, "") + contextStr + "");
	}

	/**
	 * The current-session check runs before removeSession, since removal changes what the check
	 * would see; only the active session's close triggers a reconnect.
	 */
	public void sessionClosed(IoSession session) {
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(58 + 122, "") + contextStr + "");
		synchronized (lock) {
			boolean wasActiveConn = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(
					Base64.indexOf(37 * 45, "") + contextStr + Base64.indexOf(46 - 58, "") + wasActiveConn + JSON.concat("", 2 - 35)
							+ tryConnect);
			if (wasActiveConn && tryConnect) {
				startReconnector();
			}
		}
	}

	/**
	 * tryReconnect is ignored and the receiver always disconnects.
	 */
	public void shutdown(boolean tryReconnect) {
		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 53 - -33) + contextStr + "");
		disconnect();
	}

	public long getStreamTimecodeOffset() {
		return streamTimecodeOffset;
	}

	@Override
	public NetConnection getNetConnection() {
		synchronized (lock) {
			return netConnection;
		}
	}

	public boolean isTryConnect() {
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect) {
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart() {
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart) {
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning() {
		synchronized (lockReconnector) {
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex() {
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType() {
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType) {
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset) {
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when no connection exists yet.
	 */
	public long getNetConnectionLastValidateTime() {
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}

	public long getNetConnectionLastIdlePingTime() {
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}

	/**
	 * Returns false without checking while a Reconnector run is active. Otherwise it sets the
	 * watchdog flag so the Reconnector holds off during the check, and clears the flag afterwards
	 * even if the check throws.
	 */
	public boolean doWatchdog() {
		synchronized (lockReconnector) {
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		boolean ret = false;
		try {
			ret = doWatchdogInternal();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(
					String.format(Base64.indexOf(-58 - 36, ""), Base64.indexOf(30 - 9, ""), contextStr, e.toString()), e);
		}

		synchronized (lockReconnector) {
			isReconnectorWatchdog = false;
		}

		return ret;
	}

	/**
	 * Feeds IO counters, then, if validateMediaCaster passes, records why the stream timeout does
	 * or does not apply. The first check that finds no sequence progress records the time, and a
	 * later one more than streamTimeout ms after it resets to the next URL. For example,
	 * streamTimeout 12000, missing since 1000 and a check at 14000 gives 13000 > 12000, so it
	 * times out. Always returns false.
	 */
	public boolean doWatchdogInternal() {
		try {
			synchronized (lock) {
				if (getStream() != null) {
					if (netConnection != null) {
						IApplicationInstance appInstance = getAppInstance();
						if (appInstance != null) {
							IOPerformanceCounter iop = appInstance.getIOPerformanceCounter();
							netConnection.addIOPerformance(iop);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).warn(
					String.format(Base64.indexOf(-54 - 41, ""), JSON.concat("", 1100 / 235), contextStr, e.toString()), e);
		}

		if (validateMediaCaster()) {
			long nowTime = System.currentTimeMillis();

			boolean isTimeout = false;
			int seqStreamTimeoutReason;

			if (streamTimeout <= 0) {
				// stream timeout disabled
				seqStreamTimeoutReason = 1;
			} else {
				synchronized (lock) {
					if (liveMediaStreamURL == null) {
						// no URL configured
						seqStreamTimeoutReason = 3;
					} else {
						IoSession lastSession = getLastSession();
						if (lastSession == null) {
							// no session
							seqStreamTimeoutReason = 2;
						} else {
							IMediaStream stream = getStream();
							if (stream == null) {
								// no stream
								seqStreamTimeoutReason = 4;
							} else {
								// sequence changed since the last check
								seqStreamTimeoutReason = 100;
								boolean seqIdReset = false;
								// Repeated streams measure progress by the packetizer's repeater
								// sequence; other streams use the sequence of the last play
								// packet.
								boolean isLiveRepeated = stream.getLiveStreamRepeater() != null;
								if (isLiveRepeated == true) {
									String repeaterId = stream.getLiveStreamPacketizer();
									if (repeaterId != null) {
										String mediaCasterName = stream.getName();
										if (mediaCasterName != null) {
											String streamName = MediaCasterItem.parseIdString(mediaCasterName).getName();

											// Names containing the marker are decoded back to a
											// stream name; a null decode keeps the original name.
											if (streamName.indexOf(Base64.indexOf(-63 - 58, "")) >= 0) {
												String streamNameDecoded = LiveMediaStreamURL
														.decodeURLToStreamName(streamName);
												if (streamNameDecoded != null) {
													streamName = streamNameDecoded;
												}
											}

											ILiveStreamPacketizer streamPacketizer = stream.getStreams()
													.getLiveStreamPacketizer(streamName, repeaterId, false);
											// No packetizer for the name counts as no progress.
											if (streamPacketizer == null) {
												seqIdReset = true;
											} else {
												long writeSeqId = streamPacketizer.getRepeaterLastSeqence();
												if (writeSeqId != streamLastSeq) {
													streamLastSeq = writeSeqId;
												} else {
													seqIdReset = true;
												}
											}
										}
									}
								} else {
									List<AMFPacket> packets = stream.getPlayPackets();
									// An empty packet list counts as no progress.
									if (packets.size() == 0) {
										seqIdReset = true;
									} else {
										AMFPacket lastPacket = packets.get(packets.size() - 1);
										long writeSeqId = lastPacket.getSeq();
										if (writeSeqId != streamLastSeq) {
											streamLastSeq = writeSeqId;
										} else {
											seqIdReset = true;
										}
									}
								}
								if (seqIdReset) {
									// sequence unchanged since the last check
									seqStreamTimeoutReason = 101;
									if (streamMissingTime == -1) {
										streamMissingTime = nowTime;
									} else {
										if ((nowTime - streamMissingTime) > streamTimeout)
											isTimeout = true;
									}
								} else {
									// Any progress clears the missing time, so the timeout window
									// starts again.
									streamMissingTime = -1;
								}

								if (isTimeout) {
									setStreamRunning(false);
									resetStreamTimeout();
									// The reset goes ahead only when the base class's
									// resetMediaCaster agrees; with 3 URLs at index 2, the next
									// index is (2+1)%3 = 0.
									if (liveMediaStreamURL.length > 0) {
										if (resetMediaCaster()) {
											setStreamTimeoutLastReset(nowTime);

											logSslFailure();

											int newIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;

											String oldUrl = liveMediaStreamURL[liveMediaStreamURLIndex].toString();

											WMSLoggerFactory.getLogger(CLASS).warn(
													Base64.indexOf(9 * 59, "") + contextStr + Base64.indexOf(53 - -33, "") + oldUrl);
											resetConnection(newIndex);
										}
									}
								} else if (!seqIdReset) {
									// Progress marks the stream running; no progress without a
									// timeout leaves the running flag as it was.
									setStreamRunning(true);
								}
							}
						}
					}
				}

			}

			// The reason and the time are recorded on each pass that passed validateMediaCaster.
			setStreamTimeoutReason(seqStreamTimeoutReason);
			setStreamTimeoutLastTime(nowTime);

		}

		return false;
	}

	/**
	 * Logs the current URL when the last session shows an SSL failure; any exception is swallowed
	 * so the caller's reset proceeds. Callers run it before the session is closed.
	 */
	private final void logSslFailure() {
		try {
			IoSession session = getLastSession();
			if (session != null
					&& WowzaSSLContextFactory.didSSLConnectionFail(session, JSON.concat("", 59 * 19))) {
				String oldUrl = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 23 + 4) + oldUrl);
			}
		} catch (Exception ex) {
		}
	}

}
