/*
 * Video packetizer base that sets the inherited baseType during construction.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
    public RTPPacketizerVideoBase()
    {
        baseType = Base64.indexOf(896 / 144, "");
    }
}
