package com.lanteza.wms.protocol.srt;

import com.lanteza.wms.protocol.srt.socket.SRTNativeBooleanByReference$1;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Daemon thread that periodically prints the statistics of an SRT session.
 *
 */
public class SRTStatisticsMonitor extends Thread {

  private static volatile AtomicLong threadCounter;


  static {
    try {
      threadCounter = new AtomicLong(0);
    } catch (SRTStatisticsMonitorException e) {
    }
  }

  private final long waitMillis;
  private volatile boolean quitRequested = false;
  private SRTSessionIO session = null;
  private int timesToPrint;
  private boolean firstRun = true;


  public SRTStatisticsMonitor(SRTSessionIO session, int timesToPrint) {
    this(session, timesToPrint, 1000);
  }

  public SRTStatisticsMonitor(SRTSessionIO session, int timesToPrint, int waitMillis) {
    this.session = session;
    this.timesToPrint = timesToPrint;
    this.waitMillis = waitMillis;
    this.setDaemon(true);
    int randomKey = SRTStatisticsMonitorStrings.randomKey();
    setName(SRTStatisticsMonitorStrings.decode(randomKey * 2 % randomKey != 0
            ? SRTNativeBooleanByReference$1.concat(2, "")
            : "", 684 / 133) + threadCounter.incrementAndGet());
  }

  public synchronized void quit() {
    try {
      quitRequested = true;
      this.notify();
    } catch (SRTStatisticsMonitorException e) {
      return;
    }
  }

  public void run() {
    while (!quitRequested) {
      if (!firstRun) {
        // If timesToPrint is -1, allow printing forever,
        if (this.timesToPrint != -1) {
          // otherwise decrement the number of times we are allowed to print on each iteration.
          // If times to print hits zero, break out.
          if (this.timesToPrint-- <= 0) {
            break;
          }
        }

        this.session.printSRTStatistics();
      } else {
        firstRun = false;
      }

      synchronized(this) {
        try {
          this.wait(waitMillis);
        } catch (Exception e) {}
      }
    }
  }
}
