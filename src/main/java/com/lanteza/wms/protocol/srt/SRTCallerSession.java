/*
 * Caller-side SRT session that connects out to a remote address and sends data from an
 * SRTDataSource through the socket. The first connect call stores the data source and starts an
 * SRTReconnector thread. That thread calls attemptConnect until it returns true or quit is called.
 * attemptConnect binds and connects the socket under closeLock, then opens the data source's input
 * stream, reporting start, failure or success to the notifier and starting the statistics monitor
 * on success. When a send fails on a socket whose state is above 5, restartConnection rebuilds the
 * socket, reconnector and monitor. disconnect closes the stream and stops the reconnector before
 * the base teardown.
 */
package com.lanteza.wms.protocol.srt;

import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTCallerSocket;
import com.lanteza.wms.pushpublish.protocol.srt.SRTDataSource;

import jakarta.validation.constraints.NotNull;

public class SRTCallerSession extends SRTSessionBase {

  private SRTReconnector reconnector;
  private SRTDataSource dataSource;

  public SRTCallerSession(@NotNull SRTContext srtContext,
                          long reconnectWaitTime,
                          @NotNull SRTInternalNotifier sourceNotifier,
                          String loggingContext,
                          boolean debug) {

    super(srtContext, reconnectWaitTime, sourceNotifier, loggingContext, debug);
    // The reconnector is built here but only started by the first connect call.
    reconnector = new SRTReconnector(this, reconnectWaitTime);

    srtSocket = new SRTCallerSocket(srtContext.getRemotePort(),
                                    srtContext.getRemoteIPAddress(),
                                    srtContext.getLocalPort(),
                                    srtContext.getLoggingContext(),
                                    srtContext.getSRTSocketSettings(),
                                    debug);
  }

  public void connect(@NotNull SRTDataSource dataSource) {
    // Only the first call starts the reconnector; later calls restore its initial wait and wake
    // it, so the next attempt comes sooner.
    if (hasStarted.compareAndSet(false, true)) {
      this.dataSource = dataSource;
      reconnector.start();
    } else {
      reconnector.resetWaitTime();
    }
  }

  @Override
  public void disconnect() {
    closeLock.lock();
    try {
      // Subclass cleanup runs only once; super.disconnect repeats the isClosed check and also does
      // nothing on a second call.
      if (!isClosed) {
        if (dataSource != null) {
          dataSource.destroyInputStream();
        }
        reconnector.quit();
      }
      super.disconnect();
    } finally {
      closeLock.unlock();
    }
  }

  @Override
  public boolean attemptConnect() {
    boolean dataSourceSuccess;
    closeLock.lock();
    try {
      if (isClosed) {
        return false;
      }

      socketNotifier.onConnectStart(this);

      srtSocket.bind();
      boolean socketSuccess = ((SRTCallerSocket) srtSocket).connect();
      if (!socketSuccess) {
        socketNotifier.onConnectFailure(this);

        return false;
      }

      // connect assigns dataSource before starting the reconnector, so it is set whenever the
      // reconnector reaches this line.
      dataSourceSuccess = dataSource.createInputStream();
    } finally {
      closeLock.unlock();
    }
    // The stream failure is reported after the lock is released, and the connected socket is left
    // in place.
    if (!dataSourceSuccess) {
      socketNotifier.onConnectFailure(this);
      return false;
    }
    socketNotifier.onConnectSuccess(this);
    statsMonitor.start();

    return true;
  }

  @Override
  public void sendData(byte[] data, int length) {
    try {
      if (!srtSocket.sendData(data, length)) {
        // States up to 5 count as alive, so a failed send on a live socket is dropped without a
        // restart.
        boolean socketAlive = srtSocket.getSocketState() <= 5;
        if (socketAlive) {
          return;
        }

        restartConnection();
      }
    } catch (SRTCallerSessionIOException e) {
      return;
    }
  }

  @Override
  protected long getDataTimeout() {
    // Reads never time out for a caller, because readAvailableBlocks tests delta > Long.MAX_VALUE,
    // which no long difference exceeds.
    return Long.MAX_VALUE;
  }

  private void restartConnection() {
    // tryLock skips the restart when another thread holds closeLock, for example during disconnect
    // or a connect attempt, so the failed send just returns.
    if (closeLock.tryLock()) {
      try {
        if (isClosed) {
          return;
        }

        dataSource.destroyInputStream();
        srtSocket.close(true);
        srtSocket = new SRTCallerSocket(srtContext.getRemotePort(),
                                        srtContext.getRemoteIPAddress(),
                                        srtContext.getLocalPort(),
                                        srtContext.getLoggingContext(),
                                        srtContext.getSRTSocketSettings(),
                                        debug);

        // A new reconnector is needed because a Java Thread can be started only once.
        reconnector = new SRTReconnector(this, reconnectWaitTime);
        reconnector.start();

        statsMonitor.quit();
        // The replacement monitor is not started here; attemptConnect starts it after the next
        // successful connect.
        statsMonitor = new SRTStatisticsMonitor(this, this.timesToPrintStats); // reset stats monitor
      } finally {
        closeLock.unlock();
      }
    }
  }
}
