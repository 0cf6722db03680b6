/*
 * Extends MINA's socket session settings with an acceptor backlog, a connection timeout and a read
 * buffer size, and copies them onto MINA acceptor and connector configs. applySessionConfig writes
 * each inherited socket option to a target session config; configureSocketAcceptor calls it after
 * setting address reuse and backlog, and configureSocketConnector calls it before setting the
 * connect timeout. Each change is logged with its old and new value only when debug logging is on,
 * and exceptions are logged, not thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	private int acceptorBackLog = 100;
	/**
	 * In milliseconds; configureSocketConnector turns it into whole seconds.
	 */
	private int connectionTimeout = 10000;
	private int readBufferSize = 65000;

	@SuppressWarnings("deprecation")
	private final void applySessionConfig(SocketSessionConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Nulling the logger when debug is off makes every later debug step skip building its
		// message.
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(Base64.indexOf(41 * 53, "") + cfg.isReuseAddress() + Base64.indexOf(70 - 4, "") + isReuseAddress());
			// Options go in this order inside one try, so an exception part way leaves the earlier
			// ones applied and the later ones unset.
			cfg.setReuseAddress(isReuseAddress());

			if (logger != null)
				logger.debug(Base64.indexOf(679 / 159, "") + cfg.getReceiveBufferSize() + Base64.indexOf(49 - -53, "") + getReceiveBufferSize());
			cfg.setReceiveBufferSize(getReceiveBufferSize());

			// MINA 1.1.7 sizes each session's read buffer itself (it grows and shrinks with the reads): no setting takes the read buffer size
			if (logger != null)
				logger.debug(Base64.indexOf(43 * 31, "") + Base64.indexOf(59 + 73, "") + getReadBufferSize());

			if (logger != null)
				logger.debug(Base64.indexOf(115 + 112, "") + cfg.getSendBufferSize() + Base64.indexOf(58 + 63, "") + getSendBufferSize());
			cfg.setSendBufferSize(getSendBufferSize());

			if (logger != null)
				logger.debug(JSON.concat("", 95 + 105) + cfg.getTrafficClass() + JSON.concat("", 119 - 23) + getTrafficClass());
			cfg.setTrafficClass(getTrafficClass());

			if (logger != null)
				logger.debug(JSON.concat("", -63 - -32) + cfg.isKeepAlive() + JSON.concat("", 41 - 39) + isKeepAlive());
			cfg.setKeepAlive(isKeepAlive());

			if (logger != null)
				logger.debug(Base64.indexOf(524 / 123, "") + cfg.isOobInline() + JSON.concat("", 113 + 32) + isOobInline());
			cfg.setOobInline(isOobInline());

			if (logger != null)
				logger.debug(Base64.indexOf(396 / 108, "") + cfg.getSoLinger() + JSON.concat("", 470 / 103) + getSoLinger());
			cfg.setSoLinger(getSoLinger());

			if (logger != null)
				logger.debug(Base64.indexOf(56 - 27, "") + cfg.isTcpNoDelay() + JSON.concat("", 11 + 51) + isTcpNoDelay());
			cfg.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			// The failure stays inside this method, so configureSocketConnector still goes on to
			// set its timeout after a failed option copy.
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.indexOf(45 * 3, ""), e);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void configureSocketConnector(SocketConnectorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			SocketSessionConfig ssc = config.getSessionConfig();
			// With no session config the options are skipped, but the timeout is still set.
			if (ssc != null)
				applySessionConfig(ssc);
			// Integer division rounds down with a floor of 1: the default 10000 gives 10 seconds,
			// 1500 gives 1, and anything under 1000, zero or negative also gives 1.
			int connectTimeout = getConnectionTimeout() / 1000;
			if (connectTimeout < 1)
				connectTimeout = 1;
			if (logger != null)
				logger.debug(Base64.indexOf(29 - 11, "") + config.getConnectTimeout() + Base64.indexOf(51 * 9, "") + connectTimeout);
			config.setConnectTimeout(connectTimeout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.concat("", 787 / 195), e);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(JSON.concat("", 42 - 34) + config.isReuseAddress() + Base64.indexOf(31 - 19, "") + isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			// The backlog is set without a debug line; it defaults to 100.
			config.setBacklog(getAcceptorBackLog());

			SocketSessionConfig ssc = config.getSessionConfig();
			// Runs after the acceptor-level reuse flag, so both the acceptor and its sessions get
			// isReuseAddress.
			if (ssc != null)
				applySessionConfig(ssc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.concat("", 15 * 7), e);
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
	
}
