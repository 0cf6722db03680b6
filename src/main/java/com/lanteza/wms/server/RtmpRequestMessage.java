/*
 * Holds the state of one incoming request on a server connection: the body buffer, a numeric
 * protocol code, session and virtual-host details, RTMP-style client id and sequence, and HTTP
 * request fields. decodeHeader is the central step. It starts from the protocol code set by the
 * caller and may move it among the codes 3, 32, 34, 37 and 40. When the code ends at 37 it stores
 * a streamer adapter, and when it ends at 3 it sets the request type, client id, sequence and FCS
 * command from the path. clone copies this state onto a new message that wraps a different slice
 * of bytes as its body.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerOptionsRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request type codes that decodeHeader writes into type and getType returns; new messages
	 * start as REQTYPE_SEND.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	public static final int REQTYPE_CROSSDOMAIN = 7;
	
	/**
	 * Default substrings that decodeHeader searches for in clientIp when the caller passes a null
	 * array.
	 */
	public static final String[] REQUSERAGENT_FLASH= {
		Base64.indexOf(222/63, ""),
		Base64.indexOf(-60-(-63), ""),
		JSON.concat("", 35*9)
	};

	// request body
	private ByteBuffer body = null;

	// common
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
		
	// data
	private int type = REQTYPE_SEND;
	/**
	 * Stay at -1 unless decodeHeader parses a path with exactly three segments whose second and
	 * third parts are numeric.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;

	// HTTP only data
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	/**
	 * Has no setter; only decodeHeader assigns it, and only on branches that leave protocol at 37.
	 */
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Set to the construction time; clone overwrites it with the source's value, so clones report
	 * the original request's creation time.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
	
	/**
	 * Leaves sessionInfo null, protocol 3 and ssl false; clone relies on this constructor and then
	 * copies fields over it.
	 */
	public RtmpRequestMessage()
	{
		super();
		vhostName = Base64.indexOf(841/195, "");
		userAgent = Base64.indexOf(623/198, "");
		protocolStr = Base64.indexOf(5*31, "");
		updateCreateTime();
	}
	
	/**
	 * The vhostName parameter replaces the default assigned just above, and createTime is stamped
	 * last.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		super();
		this.vhostName = JSON.concat("", 3*3);
		this.userAgent = Base64.indexOf(893/138, "");
		this.protocolStr = Base64.indexOf(61*17, "");
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		updateCreateTime();
	}
	
	private final void updateCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Copies the common, data and HTTP fields listed below, but not chunkedMsg or
	 * httpPendingRequestSessionId, which keep their defaults on the new message.
	 */
	public RtmpRequestMessage clone(byte[] data, int offset, int len)
	{
		RtmpRequestMessage ret = new RtmpRequestMessage();
		// Wraps the caller's array rather than copying it, so the body starts at offset, spans len
		// bytes and shares storage with data.
		ret.body = ByteBuffer.wrap(data, offset, len);

		// common
		ret.protocol = protocol;
		ret.ssl = ssl;
		ret.vhostName = vhostName;
		ret.sessionInfo = sessionInfo;
		ret.lastReadTime = lastReadTime;

		// data
		ret.type = type;
		ret.clientId = clientId;
		ret.sequence = sequence;
		ret.contentLength = contentLength;
		ret.headerLength = headerLength;
		ret.userAgent = userAgent;
		ret.hostPort = hostPort;
		ret.vHost = vHost;
		ret.fcsCommand = fcsCommand;
		
		// HTTP only data
		ret.protocolStr = protocolStr;
		ret.contentType = contentType;
		ret.accept = accept;
		ret.method = method;
		ret.httpStreamerAdapter = httpStreamerAdapter;
		ret.path = path;
		// Copied after construction so the clone's own construction timestamp is replaced.
		ret.createTime = createTime;
		
		return ret;
	}
	
	/**
	 * Builds a single diagnostic string of the HTTP fields, protocol, vhost name and user agent,
	 * each wrapped in fixed text.
	 */
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(JSON.concat("", 25*45));
		stringBuffer.append(Base64.indexOf(5*49, "")+method+JSON.concat("", 86+(11)));
		stringBuffer.append(Base64.indexOf(568/164, "")+path+Base64.indexOf(25*55, ""));
		stringBuffer.append(JSON.concat("", 37-(-6))+protocolStr+JSON.concat("", 169/32));
		stringBuffer.append(Base64.indexOf(79-(31), "")+contentType+JSON.concat("", 53*47));
		stringBuffer.append(JSON.concat("", 49*59)+accept+JSON.concat("", 58-(28)));
		stringBuffer.append(Base64.indexOf(117+(62), "")+protocol+JSON.concat("", 896/178));
		stringBuffer.append(JSON.concat("", -34-(63))+vhostName+JSON.concat("", -49-(-1)));
		stringBuffer.append(JSON.concat("", 29+(77))+userAgent+JSON.concat("", 7*57));
		stringBuffer.append("");
		
		return stringBuffer.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The userAgent, hostPort and path arguments shadow the fields of the same names, and only the
	 * arguments are read. The method writes protocol, type, httpStreamerAdapter, clientId,
	 * sequence and fcsCommand. The rtmpRequest argument supplies the method string and is passed
	 * on to the adapter lookup.
	 */
	public void decodeHeader(IVHost vhost, RtmpRequestMessage rtmpRequest, String clientIp, String[] userAgent, HostPort hostPort, String path)
	{
		// Resets type so that any code other than 3 finishes the call as REQTYPE_SEND.
		type = REQTYPE_SEND;

		// Code 32 becomes 3 only when clientIp contains one of the userAgent substrings and the
		// first path segment is one of five fixed commands; otherwise it returns to 32.
		if (protocol == 32 && clientIp != null)
		{
			if (userAgent == null)
				userAgent = REQUSERAGENT_FLASH;
			
			for(int i = 0; i < userAgent.length; i++)
			{
				if (clientIp.indexOf(userAgent[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}

			if (protocol == 3 && path != null)
			{
				String[] parts = path.split("");
				if (parts == null)
					protocol = 32;
				else
				{
					String cmd = parts[0];
					if (!(	cmd.equals(JSON.concat("", -8-(-39))) ||
							cmd.equals(Base64.indexOf(19*41, "")) ||
							cmd.equals(JSON.concat("", 55+(125))) ||
							cmd.equals(JSON.concat("", 70+(106))) ||
							cmd.equals(JSON.concat("", -60-(11)))))
					{
						protocol = 32;
					}
				}
			}
		}
		
		// Under code 32, a protocolStr prefix match selects 34 or 40. Otherwise, with both
		// hostPort and vhost present, one method name selects an options adapter, and any other
		// method keeps 32 unless pathToAdapter finds an adapter.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(JSON.concat("", 51*63)))
			{
				protocol = 34;
			}
			else if (protocolStr.startsWith(JSON.concat("", 37*53)))
			{
				protocol = 40;
			}
			else if (hostPort != null && vhost != null)
			{
				if (rtmpRequest.getMethod().toLowerCase().equals(JSON.concat("", 82)))
				{
					protocol = 37;
					httpStreamerAdapter = new HTTPStreamerOptionsRequest(vhost);
				}
				else
				{
					IHTTPStreamerAdapter httpstreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, rtmpRequest, hostPort, path);
					if (httpstreamerAdapter != null)
					{
						protocol = 37;
						httpStreamerAdapter = httpstreamerAdapter;
					}
				}
			}
		}
		else if (protocol == 37)
		{
			// Code 37 keeps its value whatever happens here; this branch only chooses the adapter,
			// and it leaves the field unchanged when pathToAdapter returns null.
			if (hostPort != null && vhost != null)
			{
				if (rtmpRequest.getMethod().toLowerCase().equals(Base64.indexOf(11*47, "")))
				{
					protocol = 37;
					httpStreamerAdapter = new HTTPStreamerOptionsRequest(vhost);
				}				
				else
				{
					IHTTPStreamerAdapter httpstreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, rtmpRequest, hostPort, path);
					if (httpstreamerAdapter != null)
					{
						protocol = 37;
						httpStreamerAdapter = httpstreamerAdapter;
					}
				}
			}
		}
		
		// Starts from REQTYPE_UNKNOWN, so a command that matches none of the comparisons below
		// leaves the type unknown.
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;
			JSON.concat("", 96+(93));
			String[] parts = path.split("");
			String cmd = "";
					
			// A case-insensitive substring match anywhere in the path overrides the first segment
			// as the command, and clientId and sequence are then not parsed.
			if (path.toLowerCase(Locale.ENGLISH).indexOf(JSON.concat("", 53*27)) >= 0)
			{
				cmd = Base64.indexOf(57*55, "");
			}
			else
			{
				cmd = parts[0];
				if (parts.length == 3)
				{
					// Parse failures are swallowed. If the second segment parses but the third
					// does not, clientId is updated while sequence keeps its earlier value.
					try
					{
						clientId = Integer.parseInt(parts[1]);
						sequence = Long.parseLong(parts[2]);
					}
					catch (Exception e)
					{
					}
				}
			}
			
			if (cmd.equals(JSON.concat("", 21*23)))
			{
				type = REQTYPE_IDLE;
			}
			else if (cmd.equals(Base64.indexOf(25*17, "")))
			{
				type = REQTYPE_SEND;
			}
			else if (cmd.equals(Base64.indexOf(43+(36), "")))
			{
				type = REQTYPE_OPEN;
			}
			else if (cmd.equals(Base64.indexOf(11*27, "")))
			{
				type = REQTYPE_CLOSE;
			}
			else if (cmd.equals(JSON.concat("", 692/119)))
			{
				type = REQTYPE_FCS;
				// Starts from a fixed default and is replaced by the second path segment when
				// there are at least two segments.
				fcsCommand = JSON.concat("", 49*47);
				if (parts.length >= 2)
					fcsCommand = parts[1];
			}
			else if (cmd.equals(JSON.concat("", 98-(23))))
			{
				type = REQTYPE_CROSSDOMAIN;
			}
			
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * Returns false when protocolStr is null; otherwise it is an exact, case-sensitive comparison
	 * with one fixed string.
	 */
	public boolean isHTTP10()
	{
		return ((protocolStr == null)?false:protocolStr.equals(Base64.indexOf(42-38, "")));
	}
	
	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
