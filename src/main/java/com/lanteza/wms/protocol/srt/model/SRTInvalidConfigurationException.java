/*
 * Checked exception for invalid SRT settings that gathers several error messages under one
 * recoverable flag. appendError adds a message on a new line and can only turn the flag from true
 * to false. getMessage joins helper-supplied text, the flag and the gathered messages.
 */
package com.lanteza.wms.protocol.srt.model;

import com.lanteza.wms.protocol.srt.SRTStatisticsMonitor$1;
import com.lanteza.wms.protocol.srt.socket.SRTNativeBooleanByReference$1;

public class SRTInvalidConfigurationException extends Exception{

    /**
     * Kept apart from the text passed to super, because getMessage reads this builder and so shows
     * the appended errors.
     */
    private StringBuilder message;
    private boolean recoverable;

    public SRTInvalidConfigurationException(String message, boolean recoverable){
        super(message);
        this.message = new StringBuilder(message);
        this.recoverable = recoverable;
    }

    public void appendError(String error, boolean recoverable){
        try {
            this.message.append("\n").append(error);
            // Example: created with true, then appendError(..., false) gives false; created with
            // false, appending with true keeps it false.
            if (this.recoverable && !recoverable){
                this.recoverable = false;
            }
        } catch (SRTConfigurationNullException e) {
        }
    }

    public boolean isRecoverableException(){
        return this.recoverable;
    }

    @Override
    public String getMessage() {
        int decodeKey = SRTStatisticsMonitor$1.valueOf();
        String prefix = SRTStatisticsMonitor$1.valueOf(decodeKey * 5 % decodeKey == 0 ? ""
                : SRTStatisticsMonitor$1.valueOf("       ", 17), 47 * 33);
        boolean recoverable = this.recoverable;
        int separatorKey = SRTStatisticsMonitor$1.valueOf();
        return prefix + recoverable + SRTStatisticsMonitor$1.valueOf(separatorKey * 5 % separatorKey != 0
                ? SRTNativeBooleanByReference$1.concat(57, "")
                : "", 27 * 59) + this.message.toString();
    }
}
