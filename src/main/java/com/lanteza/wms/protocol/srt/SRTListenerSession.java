/*
 * Listener-side SRT session: binds a parent listening socket, accepts one peer and reads from it
 * on a single scheduled thread. startSession creates the parent socket and schedules
 * SrtSourceProcessor, whose runs call readAvailableBlocks. readAvailableBlocks calls
 * attemptConnect, which does nothing while doReconnect is false. Otherwise attemptConnect binds,
 * listens and accepts, waiting reconnectWaitTime after a failure. resetSession replaces the parent
 * socket and drops the accepted one, so the next run accepts a new peer. The read timeout is the
 * context's peer idle timeout or 5000 ms.
 */
package com.lanteza.wms.protocol.srt;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTListener;
import com.lanteza.wms.protocol.srt.socket.SRTNativeBooleanByReference$1;
import com.lanteza.wms.protocol.srt.socket.SRTSocketBase;
import com.lanteza.wms.util.WmsThreadFactory;

import jakarta.validation.constraints.NotNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SRTListenerSession extends SRTSessionBase {

  private static final Class<SRTListenerSession> logClass = SRTListenerSession.class;

  private static final String EMPTY = "";

  /**
   * NORM_PRIORITY (5) + 5 gives 10, the same value as Thread.MAX_PRIORITY.
   */
  private static final int threadPriority = Thread.NORM_PRIORITY + 5;
  public static final int SRT_DEFAULT_DATA_TIMEOUT = 5 * 1000; // milliseconds
  /**
   * The parent socket only binds, listens and accepts; data flows through the accepted srtSocket
   * held by the base class.
   */
  protected SRTListener srtParentSocket;
  protected final long dataTimeout;
  /**
   * Volatile so that disconnect on another thread sees the future assigned by startSession.
   */
  protected volatile ScheduledFuture<?> processor;

  public SRTListenerSession(@NotNull SRTContext srtContext,
                            long reconnectWaitTime,
                            @NotNull SRTInternalNotifier socketNotifier,
                            String loggingContext,
                            boolean debug) {

    super(srtContext, reconnectWaitTime, socketNotifier, loggingContext, debug);

    // With no peer idle timeout in the context, dataTimeout is 5000, and a timeout is reported
    // once more than 5000 ms pass since the last read.
    this.dataTimeout = srtContext.getPeerIdleTimeout().isPresent() ? srtContext.getPeerIdleTimeout().get() : SRT_DEFAULT_DATA_TIMEOUT;
  }

  @Override
  public void disconnect() {
    closeLock.lock();
    try {
      if (!isClosed) {
        if (srtParentSocket != null) {
          srtParentSocket.close(true);
          srtParentSocket = null;
        }
        if (processor != null) {
          // cancel(false) lets a run already in progress finish but stops later scheduled runs.
          processor.cancel(false);
        }
      }
      super.disconnect();

    } finally {
      closeLock.unlock();
    }

  }

  public void startSession() {
    // The parent socket is created once; later calls reuse it, and only the first call schedules
    // the processor.
    if (srtParentSocket == null) {
      srtParentSocket = socketFactory.createSocket(srtContext.getRemotePort(),
                                                   srtContext.getRemoteIPAddress(),
                                                   srtContext.getLocalPort(),
                                                   srtContext.getLocalIPAddress(),
                                                   srtContext.getLoggingContext(),
                                                   srtContext.getSRTSocketSettings(),
                                                   debug);
    }

    if (hasStarted.compareAndSet(false, true)) {
      int randomKey = SRTNativeBooleanByReference$1.concat();
      // The first run starts at once, and each later run begins 10 ms after the previous one ends.
      // A slow read or the reconnect wait therefore delays the next run instead of overlapping it.
      processor = Executors.newSingleThreadScheduledExecutor(new WmsThreadFactory(
              SRTNativeBooleanByReference$1.concat(7 * 5 * 7, (randomKey * 5) % randomKey == 0 ? EMPTY
                      : SRTNativeBooleanByReference$1.concat(13, EMPTY)), threadPriority, true)
      ).scheduleWithFixedDelay(new SrtSourceProcessor(this), 0, 10, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Expects startSession to have created srtParentSocket. Setting doReconnect makes
   * readAvailableBlocks stop draining and the next attemptConnect accept a new peer.
   */
  public void resetSession() {
    closeLock.lock();
    try {
      if (!isClosed) {
        srtParentSocket.close(true);
        srtParentSocket = socketFactory.createSocket(srtContext.getRemotePort(),
                srtContext.getRemoteIPAddress(),
                srtContext.getLocalPort(),
                srtContext.getLocalIPAddress(),
                srtContext.getLoggingContext(),
                srtContext.getSRTSocketSettings(),
                debug);
        if (srtSocket != null) {
          srtSocket.close(true);
          srtSocket = null;
        }
        statsMonitor.quit();
        // A fresh monitor is needed since a thread starts only once; it is started on the next
        // successful accept.
        statsMonitor = new SRTStatisticsMonitor(this, timesToPrintStats); // reset stats monitor
        doReconnect = true;
      }
    } finally {
      closeLock.unlock();
    }
  }

  @Override
  public boolean attemptConnect() {
    closeLock.lock();
    try {
      // Once a peer is accepted this returns true without touching sockets, so each run goes
      // straight to reading.
      if (!doReconnect) {
        return true;
      }

      // The start notice is sent before the isClosed check, so a closed session still reports a
      // start on this path.
      this.socketNotifier.onConnectStart(this);

      if (isClosed) {
        return false;
      }

      // The socket is bound only once, but listen is called on every attempt.
      if (!srtParentSocket.isBound()) {
        srtParentSocket.bind();
      }

      if (srtParentSocket.listen()) {
        srtSocket = srtParentSocket.accept();
      }

      if (srtSocket != null) {
        doReconnect = false;
        // Resetting lastRead makes the idle timeout count from the accept rather than from a read
        // on an earlier peer.
        lastRead = System.currentTimeMillis();
        socketNotifier.onConnectSuccess(this);
        statsMonitor.start();
        return true;
      }

      socketNotifier.onConnectFailure(this);
      // closeLock is still held during this wait, so disconnect and resetSession block for up to
      // reconnectWaitTime.
      synchronized (this) {
        try {
          this.wait(reconnectWaitTime);
        } catch (InterruptedException e) {}
      }
      return false;

    } finally {
      closeLock.unlock();
    }
  }


  /**
   * Returns the listening socket; getDataSocket in the base class still returns the accepted
   * srtSocket.
   */
  @Override
  protected SRTSocketBase getConnectionSocket() {
    return srtParentSocket;
  }

  @Override
  protected long getDataTimeout() {
    return dataTimeout;
  }

  private static class SrtSourceProcessor implements Runnable {

    private final SRTListenerSession session;

    private SrtSourceProcessor(SRTListenerSession session) {
      this.session = session;
    }

    @Override
    public void run() {
      try {
        // Exceptions must not escape, because a scheduleWithFixedDelay task that throws gets no
        // further runs.
        session.readAvailableBlocks();
      } catch (Exception e) {
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
        int firstKey = SRTNativeBooleanByReference$1.concat();
        String prefix = SRTNativeBooleanByReference$1.concat(15 - 8, firstKey * 5 % firstKey != 0
                ? SRTStatisticsMonitorStrings.decode(EMPTY, 88) : EMPTY);
        int secondKey = SRTNativeBooleanByReference$1.concat();
        logger.error(prefix + session.loggerContext + SRTNativeBooleanByReference$1.concat(48 + 33, secondKey * 5 % secondKey != 0
                ? SRTNativeBooleanByReference$1.concat(94, EMPTY) : EMPTY), e);
        try {
          // The one-second pause throttles repeated failures, since the next run would otherwise
          // follow 10 ms later.
          Thread.sleep(1000l);
        } catch (InterruptedException ex) {}
      }
    }
  }

}
