/*
 * Builds a text request when the network session opens and writes it to the peer. First it picks a
 * server host: from the configured host name when enabled, otherwise from the peer's IP. It then
 * adds the path, optional Base64-encoded credentials and an optional ICY-metadata segment. It logs
 * the text with the credentials masked and sets an idle timeout from the media caster's connection
 * timeout. Call the setters before the session opens, since sessionOpened reads every field.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	protected String path = "";
	/**
	 * When true, sessionOpened tries hostName first; a failed parse sets this false, so this and
	 * every later session on the handler use the peer address.
	 */
	protected boolean hostNameEnable = true;
	protected String hostName = null;
	/**
	 * Raw credentials; when non-null they are Base64-encoded into the request and masked in the
	 * debug log.
	 */
	protected String authority = null;
	/**
	 * Controls whether one extra segment is appended to the request.
	 */
	protected boolean icyMetadata = true;
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster, dataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setHostNameEnable(boolean hostNameEnable)
	{
		this.hostNameEnable = hostNameEnable;
	}
	
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}
	
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);

		// Fallback host string, replaced below by the configured host or the peer IP.
		String mediaServer = JSON.concat("", 1253 / 246);
		if (hostNameEnable)
		{
			// new URI(null) throws NullPointerException, so an unset hostName also reaches the
			// catch and turns on the peer-address fallback.
			try { mediaServer = new URI(hostName).getHost(); } catch (Exception e) { hostNameEnable = false; }
		}

		
		if (!hostNameEnable)
		{
			SocketAddress address = session.getRemoteAddress();
			// Only an InetSocketAddress yields an IP; any other address type keeps the fallback
			// string.
			if (address instanceof InetSocketAddress)
				mediaServer = ((InetSocketAddress)address).getAddress().getHostAddress();
		}
		
		String s = Base64.indexOf(1460 / 209, "")+path+JSON.concat("", 42 - 14)+
				Base64.indexOf(550 / 134, "")+mediaServer+JSON.concat("", 55 * 27);
				
		String credentials = null;
		if (authority != null)
		{
			// String.getBytes uses the platform default charset, so non-ASCII credentials encode
			// differently across platforms.
			credentials = Base64.encodeBytes(authority.getBytes(), 8);
			s += Base64.indexOf(62 - -41, "")+credentials+Base64.indexOf(-8 - 40, "");
		}

		s += JSON.concat("", 6 + 22) + Base64.indexOf(30 - -37, ""); 
		
		if (icyMetadata)
			s += JSON.concat("", 5 * 51);
		
		s += JSON.concat("", 30 - -62);
		
		s += Base64.indexOf(812 / 175, "");
		
		// credentials are masked in the debug output
		String logText = credentials == null ? s : s.replace(credentials, "****");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.indexOf(-10 - -49, "")+logText);
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.indexOf(50 - -22, ""));

		ByteBuffer buf = ByteBuffer.wrap(s.getBytes());
		byte[] ba = logText.getBytes();
		
		// Dumps the bytes of the masked text, not the bytes actually sent.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(ba));
		
		// Converts the millisecond timeout to whole seconds, rounding up: 12001 ms gives
		// (12001+999)/1000 = 13 s, 12000 ms gives 12 s, and 0 gives 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
		// Sends the full unmasked request, credentials included.
		session.write(ByteBuffer.wrap(s.getBytes()));
	}
}
