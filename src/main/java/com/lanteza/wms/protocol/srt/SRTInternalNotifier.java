package com.lanteza.wms.protocol.srt;

import java.nio.ByteBuffer;

public interface SRTInternalNotifier {


  /**
   *
   * On connect start
   *
   * @param srtSession SRT session
   *
   */
  void onConnectStart(SRTSessionIO srtSession);

  /**
   *
   * on connect success
   *
   * @param srtSession SRT session
   *
   */
  void onConnectSuccess(SRTSessionIO srtSession);

  /**
   *
   * on connect failure
   *
   * @param srtSession SRT session
   *
   */
  void onConnectFailure(SRTSessionIO srtSession);

  /**
   *
   * on disconnect
   *
   * @param srtSession SRT session
   *
   */
  void onDisconnect(SRTSessionIO srtSession);

  /**
   *
   * on data read
   *
   * @param srtSession SRT session
   * @param buffer     data read
   *
   */
  void onDataRead(SRTSessionIO srtSession, ByteBuffer buffer);

  /**
   *
   * on data read timeout
   *
   * @param srtSession SRT session
   * @param timeout    data read timeout
   *
   */
  void onDataReadTimeout(SRTSessionIO srtSession, long timeout);

  /**
   *
   * on data write failure
   *
   * @param srtSession SRT session
   *
   */
  void onDataWriteFailure(SRTSessionIO srtSession);
}
