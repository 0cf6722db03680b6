/*
 * Shared setup for AES-128 encryptors. init builds a 16-byte IV from the reference key info's IV,
 * or from the segment number when there is none. It then creates a Cipher with the transformation
 * in encryptionStr and initializes it for encryption with the given key. Subclasses can replace
 * encryptionStr before calling init to change the transformation. Failures are logged and not
 * thrown, so cipher may be left null or uninitialized.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Base
{
    protected SecretKeySpec key = null;
    protected Cipher cipher = null;
    protected IvParameterSpec paramSpec = null;
    protected String useClass = null;
    /**
     * Default transformation name; EncryptorAES128Sample overwrites it before delegating to init.
     */
    protected String encryptionStr = JSON.concat("", 53 * 43);
    protected String encryptorContextStr = null;

    public EncryptorAES128Base()
    {
        useClass = JSON.concat("", 43 * 7);
    }

    protected void init(IEncryptionInfo refKeyInfo, long segmentNumber, SecretKeySpec key)
    {
        this.key = key;
        byte[] iv = new byte[16];
        byte[] refIv = refKeyInfo.getEncIVBytes();
        if (refIv != null)
        {
            // Copies at most 16 bytes; a shorter reference IV leaves the remaining bytes zero, so
            // an 8-byte IV yields bytes 8 to 15 as zero.
            System.arraycopy(refKeyInfo.getEncIVBytes(), 0, iv, 0, Math.min(refKeyInfo.getEncIVBytes().length, iv.length));
        }
        else
        {
            // Without a reference IV, the segment number is written from offset 8 for 8 bytes, and
            // bytes 0 to 7 keep their zero default.
            BufferUtils.longToByteArray(segmentNumber, iv, 8, 8);
        }
        paramSpec = new IvParameterSpec(iv);

        try
        {
            // Any exception from getInstance or init is only logged, so init returns normally even
            // when cipher is null or was never initialized.
            cipher = Cipher.getInstance(encryptionStr, Base64.indexOf(30 - 6, ""));
            cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + Base64.indexOf(53 * 55, ""), e);
        }
    }

    /**
     * paramSpec is kept, but the key and cipher are dropped, so encryption calls after close have
     * no cipher to use.
     */
    public void close()
    {
        key = null;
        cipher = null;
    }

}
