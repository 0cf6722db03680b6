/*
 * Whole-chunk encryption: segment bytes are passed through the shared cipher as one continuous
 * stream, with update for each chunk and doFinal for the last one. The per-sample methods are
 * final no-ops, so a subclass cannot act as a sample encryptor. Cipher errors are logged and
 * reported to the caller as a null result.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

public abstract class EncryptorAES128Chunk extends EncryptorAES128Base
{

    public final boolean isChunkEncryptor()
    {
        return true;
    }

    public final boolean isSampleEncryptor()
    {
        return false;
    }

    /**
     * Final and empty, so video frames pass through unchanged in chunk mode.
     */
    public final void encryptVideoFrame(int codec, long frameTime, long frameTime90, List<PacketFragment> fragList)
    {

    }

    public final void encryptAudioFrames(int codec, long frameTime, List<PacketFragment> fragList)
    {

    }

    /**
     * Always returns null; callers in chunk mode must not rely on per-frame output.
     */
    public final byte[] encryptAudioFrame(int codec, byte[] frameData, int headerSize, int frameLen, int offset)
    {
        return null;
    }

    /**
     * Chunks must arrive in stream order, because the cipher carries state between calls. For a
     * block mode, update emits only whole blocks: for example, 20 bytes with nothing pending
     * returns 16 and holds 4 for the next call, and it can return null when too little input is
     * present. doFinal flushes what remains and resets the cipher. On an exception the method logs
     * and returns null.
     */
    public byte[] encryptChunk(byte[] chunk, int pos, int len, boolean lastSegment)
    {
        byte[] encryptedChunk = null;
        try
        {
            if (lastSegment)
            {
                encryptedChunk = cipher.doFinal(chunk, pos, len);
            }
            else
            {
                encryptedChunk = cipher.update(chunk, pos, len);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + JSON.concat("", 807 / 177), e);
        }
        return encryptedChunk;
    }

    /**
     * Stores into the base class field encryptorContextStr.
     */
    public final void setEncryptorContextStr(String encryptorContextStr)
    {
        this.encryptorContextStr = encryptorContextStr;
    }

}
