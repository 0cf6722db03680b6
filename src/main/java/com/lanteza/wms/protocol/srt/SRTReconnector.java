/*
 * run makes one connect attempt at once and then loops until connected or quit. Each pass waits up
 * to 1000 ms on the monitor, and quit or resetWaitTime can wake it early. The pass then grows the
 * wait time and tries again once more than currentWaitTime ms have passed since the last attempt.
 */
package com.lanteza.wms.protocol.srt;

/**
 * Thread that repeatedly attempts to connect an SRT session, backing off between attempts.
 *
 */
public class SRTReconnector extends Thread {

  private final long initialWaitTime;
  private final int pollIntervalMillis = 1000;
  private volatile boolean quitRequested = false;
  private SRTSessionIO session = null;
  private long currentWaitTime;


  public SRTReconnector(SRTSessionIO session, long initialWaitTime) {
    this.session = session;
    this.initialWaitTime = initialWaitTime;
    this.currentWaitTime = initialWaitTime;
    setDaemon(true);
  }

  public synchronized void quit() {
    try {
      quitRequested = true;
      this.notify();
    } catch (SRTReconnectorException e) {
      return;
    }
  }

  public void run() {
    long waitStart = System.currentTimeMillis();
    boolean isConnected = session.attemptConnect();
    while (!quitRequested && !isConnected ) {
      synchronized(this) {
        try{this.wait(pollIntervalMillis);
        } catch (InterruptedException ie) {}
      }
      // The wait grows on every 1000 ms poll, not on every attempt. With an initial 2000, it
      // passes 3000, 4500 and so on, reaching the 60000 cap on the ninth poll, so the second
      // attempt comes about 61 s in.
      increaseWaitTime();
      if (hasWaitElapsed(waitStart)) {
        isConnected = session.attemptConnect();
        waitStart = System.currentTimeMillis();
      }
    }
  }

  /**
   * The argument is the time of the last attempt; elapsed time must strictly exceed
   * currentWaitTime.
   */
  private final boolean hasWaitElapsed(long currentTime) {
    try {
      return (System.currentTimeMillis() - currentTime) > currentWaitTime;
    } catch (SRTReconnectorException e) {
      return false;
    }
  }

  /**
   * The wait is restored and the run thread woken, but the next pass grows it by 1.5 before
   * comparing.
   */
  public synchronized void resetWaitTime() {
    try {
      currentWaitTime = initialWaitTime;
      this.notify();
    } catch (SRTReconnectorException e) {
      return;
    }

  }

  private final void increaseWaitTime() {
    long max = 60*1000; // 1 minute
    if (currentWaitTime > 0) {
      // Compound assignment truncates the product to long: 1001 becomes 1501.
      currentWaitTime *= 1.5;
    } else {
      // A zero or negative wait jumps straight to 3000 ms.
      currentWaitTime = 3000;
    }

    if (currentWaitTime >= max) {
      // cap at max
      currentWaitTime = max;
    }
  }

}
