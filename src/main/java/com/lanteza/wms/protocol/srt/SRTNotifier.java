package com.lanteza.wms.protocol.srt;

import java.nio.ByteBuffer;

public interface SRTNotifier {
  /**
   *
   * on connect starting
   *
   * @param sourceSession SRT session
   *
   */
  void onConnectStart(SRTSessionIO sourceSession);

  /**
   *
   * on connection success
   *
   * @param sourceSession SRT session
   *
   */
  void onConnectSuccess(SRTSessionIO sourceSession);

  /**
   *
   * on connection failure
   *
   * @param sourceSession SRT session
   *
   */
  void onConnectFailure(SRTSessionIO sourceSession);

  /**
   *
   * on disconnect
   *
   * @param sourceSession SRT session
   *
   */
  void onDisconnect(SRTSessionIO sourceSession);

  /**
   *
   * on read data
   *
   * @param sourceSession SRT session
   * @param buffer        data read
   *
   */
  void onDataRead(SRTSessionIO sourceSession, ByteBuffer buffer);

  /**
   *
   * on read data timeout
   *
   * @param sourceSession SRT session
   * @param timeout       timeout occurred
   *
   */
  void onDataReadTimeout(SRTSessionIO sourceSession, long timeout);

  /**
   *
   * on data write failure
   *
   * @param sourceSession SRT session
   *
   */
  void onDataWriteFailure(SRTSessionIO sourceSession);
}
