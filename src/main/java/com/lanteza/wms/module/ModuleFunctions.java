/*
 * Keeps a registry of module handlers and routes client calls and server events to them. Ordinary
 * functions are kept by name in chains: the handler added most recently is the one invoked, and a
 * handler can pass control to the one added just before it. A fixed set of special names, set up
 * in the constructor, each holds a list of handlers that all run, in registration order, when the
 * matching event method fires. Component functions are reached through a three-part name; their
 * target objects are created by reflection on first use and cached per instance name. Within one
 * library, addComponentClass must run before addComponentFunction, or the function is dropped.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions {
	/**
	 * Registration record for one component library. It holds the class to instantiate and the
	 * functions registered for it; addComponentClass and addComponentFunction fill it in, and
	 * invokeComponent reads it.
	 */
	class ComponentItem {
		public String name = null;
		public String classStr = null;
		/**
		 * Maps a component function name to its ModuleFunction. A second registration under the
		 * same name replaces the first.
		 */
		public Map functions = new HashMap();
		/**
		 * Maps an instance name to its ComponentInstance. invokeComponent creates these entries
		 * lazily and removes one after a particular function name runs.
		 */
		public Map instances = new HashMap();

		ComponentItem(String nameStr, String classStr) {
			this.name = nameStr;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance name with the object created by reflection from the owning ComponentItem's
	 * class. invokeComponent passes that object to the function it invokes.
	 */
	class ComponentInstance {
		public String name = null;
		public Object instance = null;

		ComponentInstance(String nameStr, Object instance) {
			this.name = nameStr;
			this.instance = instance;
		}
	}

	/* names of the special functions, each with its own handler list */
    public static final String SPECIALFUNCTIONS[] = {
            JSON.concat("", 57 * 39),
            JSON.concat("", -40 - 16),
            JSON.concat("", 17 * 27),
            Base64.indexOf(-52 - -43, ""),
            JSON.concat("", 172 / 48),
            Base64.indexOf(1210 / 186, ""),
            JSON.concat("", 15 + 112),
            Base64.indexOf(40 - 39, ""),
            Base64.indexOf(1413 / 246, ""),
            Base64.indexOf(548 / 105, ""),
            JSON.concat("", 82 + 22),
            Base64.indexOf(1 - -46, ""),
            JSON.concat("", 51 * 49),
            JSON.concat("", -52 - -14),
            Base64.indexOf(7 * 15, ""),
            Base64.indexOf(-38 - -36, ""),
            Base64.indexOf(113 - 74, ""),
            Base64.indexOf(872 / 213, ""),
            Base64.indexOf(-5 - 34, ""),
            Base64.indexOf(18 - -39, ""),
            Base64.indexOf(14 - -57, ""),
            JSON.concat("", 61 * 3),
            Base64.indexOf(983 / 163, ""),
            JSON.concat("", 337 / 75),
            Base64.indexOf(-65 - -64, ""),
            Base64.indexOf(23 * 53, ""),
            JSON.concat("", 36 + 3),
            JSON.concat("", 13 * 5),
            JSON.concat("", 55 * 43),
            JSON.concat("", 506 / 73),
            JSON.concat("", 85 + 28),
            JSON.concat("", 55 + 122),
            JSON.concat("", 61 * 35),
            JSON.concat("", 7 * 35),
            Base64.indexOf(-27 - 6, ""),
            JSON.concat("", 26 + 49),
            Base64.indexOf(647 / 160, ""),
            JSON.concat("", -46 - 37),
            Base64.indexOf(529 / 82, ""),
            JSON.concat("", 61 * 37),
            JSON.concat("", 1016 / 185),
            Base64.indexOf(477 / 127, ""),
            JSON.concat("", -44 - 56) };

	/**
	 * Maps an ordinary function name to a List of ModuleFunction handlers, in the order add
	 * received them. A list is created only on the first add, so no stored list is empty.
	 */
	private Map functionsByName = new HashMap();
	/**
	 * Maps each special name to its handler list. Only the constructor adds keys, so the key set
	 * stays fixed for the life of the object.
	 */
	private Map specialHandlers = new HashMap();
	/**
	 * Maps a library name to its ComponentItem.
	 */
	private Map components = new HashMap();

	/**
	 * Every special name gets an empty list up front, so addSpecial can append without creating
	 * lists and the dispatch helpers can iterate without finding a missing key. If
	 * SPECIALFUNCTIONS held the same name twice, the later put would replace the earlier list,
	 * leaving one list per distinct name.
	 */
	public ModuleFunctions() {
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialHandlers.put(SPECIALFUNCTIONS[i], new ArrayList());
	}

	/**
	 * Appends to the chain for the name, so repeated adds under one name stack up rather than
	 * replace. The last one added becomes the handler that get(String) returns and invoke runs.
	 * Adding the same ModuleFunction twice stores it twice.
	 */
	public void add(String function, ModuleFunction moduleFunction) {
		List functions = (List) functionsByName.get(function);
		if (functions == null) {
			functions = new ArrayList();
			functionsByName.put(function, functions);
		}
		functions.add(moduleFunction);
	}

	/**
	 * Names the constructor did not set up have no list here, so a handler registered under such a
	 * name is dropped silently, with no error.
	 */
	public void addSpecial(String function, ModuleFunction moduleFunction) {
		List functions = (List) specialHandlers.get(function);
		if (functions != null)
			functions.add(moduleFunction);
	}

	/**
	 * Counts distinct ordinary function names, not handlers: two handlers added under one name
	 * give a size of 1. Special and component registrations are not counted.
	 */
	public int size() {
		return functionsByName.size();
	}

	/**
	 * The chain's last element is the most recent add, so with handlers A then B under one name
	 * this returns B. Stored chains are never empty, so size() - 1 is at least 0.
	 */
	public ModuleFunction get(String function) {
		ModuleFunction ret = null;
		List functions = (List) functionsByName.get(function);
		if (functions != null) {
			ret = (ModuleFunction) functions.get(functions.size() - 1);
		}
		return ret;
	}

	/**
	 * Index 0 is the first handler added. An index outside the chain makes ArrayList.get throw
	 * IndexOutOfBoundsException, while an unknown name gives null.
	 */
	public ModuleFunction get(String function, int chainIndex) {
		ModuleFunction ret = null;
		List functions = (List) functionsByName.get(function);
		if (functions != null) {
			ret = (ModuleFunction) functions.get(chainIndex);
		}
		return ret;
	}

	/**
	 * Compares handlerInstance by reference (==), not equals, so only the very object that was
	 * registered matches. Returns the position of the first match, or -1 when the name is unknown
	 * or no entry holds that handler.
	 */
	public int getIndex(String function, Object handler) {
		List functions = (List) functionsByName.get(function);
		int index = 0;
		if (functions != null) {
			Iterator it = functions.iterator();
			while (it.hasNext()) {
				ModuleFunction moduleFunction = (ModuleFunction) it.next();
				if (moduleFunction.handlerInstance == handler)
					return index;
				index++;
			}
		}
		return -1;
	}

	public boolean exists(String function) {
		return functionsByName.containsKey(function);
	}

	/**
	 * Lets a handler pass a call down its chain: it finds the caller's own position and invokes
	 * the entry added just before it. With chain [A, B, C] and handler C, getIndex gives 2, the
	 * index becomes 1, and B runs. Returns false when the handler is first in the chain (index 0)
	 * or not found (-1), because both fail the index > 0 test.
	 */
	public boolean invokePrevious(String function, Object handler,
			IClient client, RequestFunction request, AMFDataList params) {
		boolean ret = false;

		int index = getIndex(function, handler);
		if (index > 0) {
			index--;
			ModuleFunction moduleFunction1 = get(function, index);
			if (moduleFunction1 != null) {
				moduleFunction1.invoke(client, request, params);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Runs only the newest handler for the name; earlier ones run only if that handler calls
	 * invokePrevious. Returns false for an unknown name without calling anything.
	 */
	public boolean invoke(String function, IClient client,
			RequestFunction request, AMFDataList params) {
		boolean ret = false;
		ModuleFunction moduleFunction = get(function);
		if (moduleFunction != null) {
			moduleFunction.invoke(client, request, params);
			ret = true;
		}
		return ret;
	}

	/**
	 * Routes a call whose name joins a library, an instance and a function to a component. Returns
	 * true only when the name splits into three parts, the library and function are registered,
	 * and the function ran. Any other shape, or an unknown library or function, yields false.
	 */
	public boolean invokeComponent(String function, IClient client,
			RequestFunction request, AMFDataList params) {
        // String.split treats the separator as a regular expression. The test below accepts
        // exactly three parts, so a name split into "chat", "room1" and "send" targets library
        // chat, instance room1 and function send, while names with fewer or more parts fall
        // through to false.
        String nameParts[] = function.split(JSON.concat("", 1404 / 231));
		if (nameParts.length == 3) {
			String lib = nameParts[0];
			String libinst = nameParts[1];
			String libfun = nameParts[2];
			ComponentItem componentItem = (ComponentItem) components.get(lib);
			if (componentItem != null) {
				ComponentInstance inst = (ComponentInstance) componentItem.instances.get(libinst);
				// The first call for an instance name creates the object through its no-argument
				// constructor and caches it. Later calls with the same instance name reuse that
				// object and its state, while another instance name under the same library gets
				// its own object.
				if (inst == null) {
					try {

						// Reflection failures, such as a class that cannot be found or cannot be
						// instantiated, are caught and logged here rather than thrown to the
						// caller.
						Class class1 = Class.forName(componentItem.classStr);
						if (class1 != null) {
							Object componentInstance = class1.newInstance();
							inst = new ComponentInstance(libinst, componentInstance);
							componentItem.instances.put(libinst, inst);
						}

					} catch (Exception e) {
						// The log message wraps the configured class name between two fixed pieces
						// of text, and the exception is passed along for its stack trace.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(
                                JSON.concat("", 61 * 35)
										+ componentItem.classStr
                                        + JSON.concat("", 23 + 26), e);
					}
				}

				// The lookup uses only the third part, so function names are shared by all
				// instances of one library.
				ModuleFunction moduleFunction = (ModuleFunction) componentItem.functions
						.get(libfun);
				if (moduleFunction != null) {
					moduleFunction.invoke(client, request, params, inst.instance);

                    // After one specific function name runs, the cached instance is dropped, so
                    // the next call with the same instance name builds a new object.
                    if (libfun.equals(JSON.concat("", 47 - -48))) {
						componentItem.instances.remove(libinst);
					}
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Each dispatch helper below runs every handler in the special list for the given name, in
	 * registration order, skips null entries, and returns true if at least one ran. The name must
	 * be one the constructor registered, since the list is fetched and iterated with no null
	 * check. This helper also passes along the name of the function the client called.
	 */
	private final boolean dispatchNamedCall(String function,
			String handlerFunction, IClient client, RequestFunction request,
			AMFDataList params) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(handlerFunction, client, request, params);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes the client, request and params, the same arguments invoke uses for ordinary
	 * functions.
	 */
	private final boolean dispatchClientCall(String function, IClient client,
			RequestFunction request, AMFDataList params) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(client, request, params);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes the generic HTTP streamer session and its request context.
	 */
	private final boolean dispatchHTTPStreamer(String function,
			IHTTPStreamerSession httpSession,
			IHTTPStreamerRequestContext requestContext) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(httpSession, requestContext);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes a Cupertino session together with the HTTP request, the response and a byte array of
	 * key data.
	 */
	private final boolean dispatchCupertinoKeyData(String function,
			HTTPStreamerSessionCupertino session, IHTTPRequest httpReq,
			IHTTPResponse httpResp, byte[] data) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, httpReq, httpResp, data);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Same shape as dispatchCupertinoKeyData, without the byte array.
	 */
	private final boolean dispatchCupertinoRequest(String function,
			HTTPStreamerSessionCupertino session, IHTTPRequest httpReq,
			IHTTPResponse httpResp) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, httpReq, httpResp);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes a Cupertino session and its protocol-specific request context.
	 */
	private final boolean dispatchCupertinoContext(String function,
			HTTPStreamerSessionCupertino session,
			HTTPStreamerCupertinoRequestContext requestContext) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, requestContext);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes a San Jose session with the HTTP request and response.
	 */
	private final boolean dispatchSanJoseRequest(String function,
			HTTPStreamerSessionSanJose session, IHTTPRequest httpReq,
			IHTTPResponse httpResp) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, httpReq, httpResp);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes a San Jose session and its protocol-specific request context.
	 */
	private final boolean dispatchSanJoseContext(String function,
			HTTPStreamerSessionSanJose session,
			HTTPStreamerSanJoseRequestContext requestContext) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, requestContext);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes a Cupertino session and a byte array.
	 */
	private final boolean dispatchCupertinoBytes(String function,
			HTTPStreamerSessionCupertino session, byte[] data) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, data);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes per-chunk data for a Cupertino session: the index, the encryption info, the chunk
	 * start time as a long and the duration as an int.
	 */
	private final boolean dispatchCupertinoChunk(String function,
			HTTPStreamerSessionCupertino session,
			IHTTPStreamerCupertinoIndex cupIndex, CupertinoEncInfo cupEncInfo, long chunkStartTime, int chunkDuration) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, cupIndex, cupEncInfo, chunkStartTime, chunkDuration);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes a San Jose session and a byte array.
	 */
	private final boolean dispatchSanJoseBytes(String function,
			HTTPStreamerSessionSanJose session, byte[] data) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, data);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes an application instance, a stream password and a byte array.
	 * onHTTPCupertinoEncryptionKeyCreateLive and onHTTPSanJoseEncryptionKeyCreateLive both use it,
	 * each with its own special name.
	 */
	private final boolean dispatchInstanceBytes(String function,
			IApplicationInstance appInstance, String streamPassword, byte[] data) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(appInstance, streamPassword, data);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Live counterpart of dispatchCupertinoChunk: a packetizer and a stream file name take the
	 * place of the session and index.
	 */
	private final boolean dispatchPacketizerChunk(String function,
			ILiveStreamPacketizer packetizer, String streamFilename, CupertinoEncInfo cupEncInfo, long chunkStartTime,
			int chunkDuration) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(packetizer, streamFilename, cupEncInfo,
						chunkStartTime, chunkDuration);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes a Smooth Streaming session and its PlayReady key info.
	 */
	private final boolean dispatchSmoothPlayReady(String function,
			HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo playReadyInfo) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, playReadyInfo);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes a Smooth Streaming session and its protocol-specific request context.
	 */
	private final boolean dispatchSmoothContext(String function,
			HTTPStreamerSessionSmoothStreamer session,
			HTTPStreamerSmoothStreamingRequestContext requestContext) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, requestContext);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes per-chunk data for an MPEG-DASH session: the index, the CENC info and the chunk start
	 * time. Unlike the Cupertino form, it passes no duration.
	 */
	private final boolean dispatchDashChunk(String function,
			HTTPStreamerSessionMPEGDash session,
			IHTTPStreamerMPEGDashIndex dashIndex, CencInfo cencInfo, long chunkStartTime) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, dashIndex, cencInfo, chunkStartTime);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes an MPEG-DASH session and its protocol-specific request context.
	 */
	private final boolean dispatchDashContext(String function,
			HTTPStreamerSessionMPEGDash session,
			HTTPStreamerMPEGDashRequestContext requestContext) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(session, requestContext);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Live counterpart of dispatchDashChunk, keyed by packetizer and stream file name instead of
	 * session and index.
	 */
	private final boolean dispatchPacketizerDash(String function,
			ILiveStreamPacketizer packetizer, String streamFilename, CencInfo cencInfo, long chunkStartTime) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(packetizer, streamFilename, cencInfo, chunkStartTime);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes an application instance, a stream password and PlayReady key info.
	 */
	private final boolean dispatchInstancePlayReady(String function,
			IApplicationInstance appInstance, String streamPassword, PlayReadyKeyInfo playReadyKeyInfo) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(appInstance, streamPassword,
						playReadyKeyInfo);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Passes the server name, the media stream and the push publish session.
	 */
	private final boolean dispatchPushPublish(String function,
			String serverName, IMediaStream stream, IPushPublishSession session) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(serverName, stream, session);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Single-argument form used by most lifecycle events. The argument is typed Object, so
	 * application, client, stream, session and RTP events can all share it.
	 */
	private final boolean dispatchObjectCall(String function, Object object) {
		boolean ret = false;
		List functions = (List) specialHandlers.get(function);
		Iterator it = functions.iterator();
		while (it.hasNext()) {
			ModuleFunction moduleFunction = (ModuleFunction) it.next();
			if (moduleFunction != null) {
				moduleFunction.invoke(object);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Each public event method from here on fires one special name through the helper that matches
	 * its argument types. It discards the helper's boolean result, so callers cannot tell whether
	 * any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		dispatchObjectCall(JSON.concat("", 46 - -19), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance) {
		dispatchObjectCall(Base64.indexOf(19 - -64, ""), appInstance);
	}

	public void onAppCreate(IApplicationInstance appInstance) {
		dispatchObjectCall(JSON.concat("", 81 + 111), appInstance);
	}

	public void onAppDestroy(IApplicationInstance appInstance) {
		dispatchObjectCall(Base64.indexOf(357 / 55, ""), appInstance);
	}

	/**
	 * Unlike the other client events, this one also passes the request and params, through
	 * dispatchClientCall.
	 */
	public void onConnect(IClient client, RequestFunction request,
			AMFDataList params) {
		dispatchClientCall(JSON.concat("", 42 - -27), client, request, params);
	}

	public void onDisconnect(IClient client) {
		dispatchObjectCall(Base64.indexOf(35 - -2, ""), client);
	}

	public void onConnectAccept(IClient client) {
		dispatchObjectCall(JSON.concat("", 59 * 37), client);
	}

	public void onConnectReject(IClient client) {
		dispatchObjectCall(Base64.indexOf(42 - 1, ""), client);
	}

	public void onStreamCreate(IMediaStream stream) {
		dispatchObjectCall(JSON.concat("", 103 - 29), stream);
	}

	public void onStreamDestroy(IMediaStream stream) {
		dispatchObjectCall(Base64.indexOf(228 / 55, ""), stream);
	}

	/**
	 * Session create and destroy use the same helper and differ only in the special name.
	 */
	public void onPushPublishSessionCreate(String serverName,
			IMediaStream stream, IPushPublishSession session) {
		dispatchPushPublish(Base64.indexOf(59 + 99, ""), serverName, stream,
				session);
	}

	public void onPushPublishSessionDestroy(String serverName,
			IMediaStream stream, IPushPublishSession session) {
		dispatchPushPublish(JSON.concat("", 26 - -56), serverName, stream,
				session);
	}

	/**
	 * Generic HTTP streamer event, separate from the per-protocol request events further down.
	 */
	public void onHTTPStreamerRequest(IHTTPStreamerSession httpSession,
			IHTTPStreamerRequestContext requestContext) {
		dispatchHTTPStreamer(JSON.concat("", -62 - -51), httpSession,
				requestContext);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) {
		dispatchObjectCall(Base64.indexOf(100 + 41, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
		dispatchObjectCall(JSON.concat("", 120 + 46), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(
			HTTPStreamerSessionCupertino httpSession) {
		dispatchObjectCall(Base64.indexOf(27 * 61, ""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(
			HTTPStreamerSessionSanJose httpSession) {
		dispatchObjectCall(JSON.concat("", 40 - 6), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(
			HTTPStreamerSessionCupertino httpSession) {
		dispatchObjectCall(JSON.concat("", 55 + 104), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(
			HTTPStreamerSessionSanJose httpSession) {
		dispatchObjectCall(Base64.indexOf(19 * 17, ""), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(
			HTTPStreamerSessionSmoothStreamer httpSession) {
		dispatchObjectCall(JSON.concat("", 57 + 80), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(
			HTTPStreamerSessionSmoothStreamer httpSession) {
		dispatchObjectCall(Base64.indexOf(1356 / 212, ""), httpSession);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(
			HTTPStreamerSessionMPEGDash httpSession) {
		dispatchObjectCall(JSON.concat("", 316 / 47), httpSession);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(
			HTTPStreamerSessionMPEGDash httpSession) {
		dispatchObjectCall(JSON.concat("", 59 * 19), httpSession);
	}

	/**
	 * Each per-protocol request event passes its own session and request context types to a helper
	 * typed for them.
	 */
	public void onHTTPCupertinoStreamerRequest(
			HTTPStreamerSessionCupertino httpSession,
			HTTPStreamerCupertinoRequestContext requestContext) {
		dispatchCupertinoContext(
				JSON.concat("", 8 - 7), httpSession, requestContext);
	}

	public void onHTTPSanJoseStreamerRequest(
			HTTPStreamerSessionSanJose httpSession,
			HTTPStreamerSanJoseRequestContext requestContext) {
		dispatchSanJoseContext(Base64.indexOf(102 + 104, ""),
				httpSession, requestContext);
	}

	public void onHTTPSmoothStreamingStreamerRequest(
			HTTPStreamerSessionSmoothStreamer httpSession,
			HTTPStreamerSmoothStreamingRequestContext requestContext) {
		dispatchSmoothContext((Base64.indexOf(59 * 5, "")),
				httpSession, requestContext);
	}

	public void onHTTPMPEGDashStreamerRequest(
			HTTPStreamerSessionMPEGDash httpSession,
			HTTPStreamerMPEGDashRequestContext requestContext) {
		dispatchDashContext(JSON.concat("", 610 / 95),
				httpSession, requestContext);
	}

	public void onRTPSessionCreate(RTPSession rtpSession) {
		dispatchObjectCall(Base64.indexOf(5 * 59, ""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession) {
		dispatchObjectCall(Base64.indexOf(69 + 58, ""), rtpSession);
	}

	/**
	 * Cupertino key events come in several shapes: request and response; request and response plus
	 * key bytes; key bytes alone; and chunk data.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(
			HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpReq,
			IHTTPResponse httpResp) {
		dispatchCupertinoRequest(JSON.concat("", 39 * 59),
				httpSession, httpReq, httpResp);
	}

	public void onHTTPCupertinoEncryptionKeyData(
			HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpReq,
			IHTTPResponse httpResp, byte[] keyString) {
		dispatchCupertinoKeyData(Base64.indexOf(1109 / 186, ""),
				httpSession, httpReq, httpResp, keyString);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(
			HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpReq,
			IHTTPResponse httpResp) {
		dispatchSanJoseRequest(Base64.indexOf(43 + 64, ""),
				httpSession, httpReq, httpResp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(
			HTTPStreamerSessionCupertino httpSession, byte[] keyBytes) {
		dispatchCupertinoBytes(JSON.concat("", 25 * 47),
				httpSession, keyBytes);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(
			HTTPStreamerSessionCupertino httpSession,
			IHTTPStreamerCupertinoIndex cupIndex, CupertinoEncInfo cupEncInfo,
			long chunkStartTime, int chunkDuration) {
		dispatchCupertinoChunk(Base64.indexOf(693 / 201, ""),
				httpSession, cupIndex, cupEncInfo, chunkStartTime, chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(
			HTTPStreamerSessionSanJose httpSession, byte[] keyBytes) {
		dispatchSanJoseBytes(Base64.indexOf(19 * 29, ""),
				httpSession, keyBytes);
	}

	/**
	 * Live key creation has no session, so handlers receive the application instance and stream
	 * password instead.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(
			IApplicationInstance appInstance, String streamPassword,
			byte[] keyBytes) {
		dispatchInstanceBytes(JSON.concat("", 23 * 5),
				appInstance, streamPassword, keyBytes);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(
			ILiveStreamPacketizer packetizer, String streamFilename, CupertinoEncInfo cupEncInfo, long chunkStartTime,
			int chunkDuration) {
		dispatchPacketizerChunk(JSON.concat("", 57 * 53),
				packetizer, streamFilename, cupEncInfo, chunkStartTime, chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(
			IApplicationInstance appInstance, String streamPassword,
			byte[] keyBytes) {
		dispatchInstanceBytes(Base64.indexOf(3 + 64, ""),
				appInstance, streamPassword, keyBytes);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(
			HTTPStreamerSessionSmoothStreamer httpSession,
			PlayReadyKeyInfo playReadyKeyInfo) {
		dispatchSmoothPlayReady(JSON.concat("",
				49 + 77), httpSession, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(
			IApplicationInstance appInstance, String streamPassword,
			PlayReadyKeyInfo playReadyKeyInfo) {
		dispatchInstancePlayReady(Base64.indexOf(240 / 41, ""),
				appInstance, streamPassword, playReadyKeyInfo);
	}

	public void onHTTPMPEGDashEncryptionKeyVODChunk(
			HTTPStreamerSessionMPEGDash httpSession,
			IHTTPStreamerMPEGDashIndex dashIndex, CencInfo cencInfo, long chunkStartTime) {
		dispatchDashChunk(Base64.indexOf(-51 - 40, ""), httpSession,
				dashIndex, cencInfo, chunkStartTime);
	}

	public void onHTTPMPEGDashEncryptionKeyLiveChunk(
			ILiveStreamPacketizer packetizer, String streamFilename, CencInfo cencInfo, long chunkStartTime) {
		dispatchPacketizerDash(JSON.concat("", 1558 / 225),
				packetizer, streamFilename, cencInfo, chunkStartTime);
	}

	/**
	 * The name of the function the client called travels as handlerFunction, while the fixed
	 * special name selects which handler list runs.
	 */
	public void onCall(String functionName, IClient client,
			RequestFunction request, AMFDataList params) {
		dispatchNamedCall(JSON.concat("", 262 / 79), functionName, client,
				request, params);
	}

	/**
	 * Reports whether the special list under one fixed name has any handlers, without running
	 * them.
	 */
	public boolean isOnCall() {
		return (((List) specialHandlers.get(Base64.indexOf(7 * 61, "")))
				.size() > 0);
	}

	/**
	 * True for any name the constructor registered, whether or not handlers were added to it. It
	 * reads only the special map, not ordinary or component functions.
	 */
	public boolean isSpecial(String functionName) {
		return specialHandlers.containsKey(functionName);
	}

	/**
	 * Does nothing unless addComponentClass has already registered the library, so the class must
	 * be registered first. A second function with the same name replaces the first.
	 */
	public void addComponentFunction(String lib, String libfun,
			ModuleFunction moduleFunction) {
		ComponentItem componentItem = (ComponentItem) components.get(lib);
		if (componentItem != null) {
			componentItem.functions.put(libfun, moduleFunction);
		}
	}

	/**
	 * The first class registered for a library wins. A later call with the same library name and a
	 * different class is ignored, so existing functions and cached instances are kept.
	 */
	public void addComponentClass(String lib, String classStr) {
		ComponentItem componentItem = (ComponentItem) components.get(lib);
		if (componentItem == null) {
			componentItem = new ComponentItem(lib, classStr);
			components.put(lib, componentItem);
		}
	}

}
