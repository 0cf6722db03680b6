/*
 * Shared base for caller and listener sessions, holding the context, notifier, current data
 * socket, closed flag and statistics monitor. readAvailableBlocks calls the subclass's
 * attemptConnect and hands each available buffer to onDataRead. Under closeLock it then reports a
 * read timeout when the socket state exceeds 5 or reads have been idle longer than getDataTimeout.
 * Accessors return null or 0 while there is no data socket. Subclass disconnect methods take
 * closeLock before calling the base disconnect, which sets isClosed.
 */
package com.lanteza.wms.protocol.srt;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTNativeBooleanByReference$1;
import com.lanteza.wms.protocol.srt.socket.SRTNativeTraceStats;
import com.lanteza.wms.protocol.srt.socket.SRTSocketBase;
import com.lanteza.wms.protocol.srt.socket.SRTSocketFactory;

import jakarta.validation.constraints.NotNull;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SRTSessionBase implements SRTSessionIO {

  /**
   * Static, so every session shares one factory; the listener builds its parent socket with it.
   */
  public static SRTSocketFactory socketFactory;

  static {
    try {
      socketFactory = new SRTSocketFactory();
    } catch (SRTSessionBaseException e) {
    }
  }

  protected final SRTContext srtContext;
  protected final AtomicBoolean hasStarted = new AtomicBoolean(false);
  /**
   * Held by subclasses around connect, reset and disconnect, and here around the timeout check.
   */
  protected final ReentrantLock closeLock = new ReentrantLock();
  protected long reconnectWaitTime;
  protected final SRTInternalNotifier socketNotifier;
  protected SRTSocketBase srtSocket;
  /**
   * Volatile because reconnector and processor threads read it without always holding closeLock.
   */
  protected volatile boolean isClosed = false;
  protected SRTStatisticsMonitor statsMonitor;
  /**
   * Starts at construction time, so the first idle timeout is measured from creation until a
   * connect or read updates it.
   */
  protected long lastRead = System.currentTimeMillis();

  /**
   * Set to true by the listener's reset; the read loop stops draining once it is true.
   */
  protected volatile boolean doReconnect = true;
  protected int timesToPrintStats;
  protected String loggerContext;
  protected boolean debug;

  public SRTSessionBase(@NotNull SRTContext srtContext,
                        long reconnectWaitTime,
                        @NotNull SRTInternalNotifier socketNotifier,
                        String loggingContext,
                        boolean debug) {

    this.debug = debug;
    this.srtContext = srtContext;
    this.socketNotifier = socketNotifier;
    this.reconnectWaitTime = reconnectWaitTime;
    this.timesToPrintStats = srtContext.getTimesToPrintStats();
    this.loggerContext = loggingContext;
    // The monitor is created but not started; subclasses start it after a successful connect.
    statsMonitor = new SRTStatisticsMonitor(this, timesToPrintStats);
  }

  @Override
  public boolean isConnected() {
    try {
      return getDataSocket() != null && getDataSocket().isConnected();
    } catch (SRTSessionBaseException e) {
      return false;
    }
  }

  @Override
  public void disconnect() {
    // A second call does nothing, so onDisconnect fires at most once per session.
    if (!isClosed) {
      isClosed = true;
      if (srtSocket != null) {
        srtSocket.close(true);
        srtSocket = null;
      }

      statsMonitor.quit();
      socketNotifier.onDisconnect(this);
    }
  }

  protected abstract long getDataTimeout();

  @Override
  public boolean hasData() {
    try {
      SRTSocketBase socket = getDataSocket();
      return socket != null && socket.hasData();
    } catch (SRTSessionBaseException e) {
      return false;
    }
  }

  @Override
  public ByteBuffer getData() {
    try {
      SRTSocketBase socket = getDataSocket();
      return socket == null ? null : socket.getData();
    } catch (SRTSessionBaseException e) {
      return null;
    }
  }

  @Override
  public SRTNativeTraceStats getSRTStatistics() {
    try {
      return getSRTStatistics(false);
    } catch (SRTSessionBaseException e) {
      return null;
    }

  }

  @Override
  public SRTNativeTraceStats getSRTStatistics(boolean toClear) {
    try {
      SRTSocketBase socket = getDataSocket();
      return socket == null ? null : socket.getStats(toClear);
    } catch (SRTSessionBaseException e) {
      return null;
    }
  }

  @Override
  public void printSRTStatistics() {
    try {
      WMSLogger logger = WMSLoggerFactory.getLogger(this.getClass());
      int randomKey = SRTNativeBooleanByReference$1.concat();
      logger.info(this.srtContext.getLoggingContext() + " " + getDataSocket().getStats()
              + SRTNativeBooleanByReference$1.concat(63 * 29, randomKey * 4 % randomKey != 0 ? SRTStatisticsMonitorStrings.decode("", 22)
              : "") + getDataSocket().getSocketState());
    } catch (SRTSessionBaseException e) {
      return;
    }

  }

  @Override
  public int getSocketState() {
    SRTSocketBase socket = getDataSocket();
    // Returns 0 without a socket; sendData treats states up to 5 as alive, so sending with no
    // socket is dropped without reporting a write failure.
    return socket == null ? 0 : socket.getSocketState();
  }

  @Override
  public String getRemoteIpAddress() {
    try {
      return this.srtContext.getRemoteIPAddress();
    } catch (SRTSessionBaseException sse) {
      return null;
    }
  }

  @Override
  public int getRemoteAddressPort() {
    try {
      return this.srtContext.getRemotePort();
    } catch (SRTSessionBaseException sse) {
      return 0;
    }
  }

  @Override
  public void sendData(byte[] buffer, int length) {
    SRTSocketBase socket = getDataSocket();
    boolean success = (socket != null && socket.sendData(buffer, length));
    if (!success) {
      // Only states above 5 count as a broken socket and trigger onDataWriteFailure.
      boolean socketAlive = getSocketState() <= 5;
      if (socketAlive) {
        return;
      }

      socketNotifier.onDataWriteFailure(this);
    }
  }

  protected void readAvailableBlocks() {
    if (attemptConnect()) {
      boolean isAvail = hasData();
      // Draining stops when a reset sets doReconnect, when no data remains or when getData returns
      // null.
      while (!doReconnect && isAvail) {
        ByteBuffer buffer = getData();
        if (buffer == null) {
          break;
        }

        lastRead = System.currentTimeMillis();
        socketNotifier.onDataRead(this, buffer);

        isAvail = hasData();
      }

      closeLock.lock();
      try {
        if (getSocketState() > 5) {
          // A state above 5 reports a timeout of 0, however long ago the last read was.
          socketNotifier.onDataReadTimeout(this, 0);
        } else {
          long delta = System.currentTimeMillis() - lastRead;
          // For example, lastRead 10000, now 16000 and a timeout of 5000 give delta 6000, which is
          // reported. The notice repeats on each call until a read updates lastRead.
          if (delta > getDataTimeout()) {
            socketNotifier.onDataReadTimeout(this, delta);
          }
        }
      } finally {
        closeLock.unlock();
      }
    }
  }

  /**
   * The listener overrides this to return its listening socket.
   */
  protected SRTSocketBase getConnectionSocket() {
    return srtSocket;
  }

  protected SRTSocketBase getDataSocket() {
    return srtSocket;
  }
}
