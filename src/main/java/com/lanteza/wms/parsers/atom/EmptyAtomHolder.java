/*
 * Acts as a data-less root whose length is the sum of its children's lengths, so it adds no bytes
 * of its own.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class EmptyAtomHolder extends AtomBase
{
    public EmptyAtomHolder()
    {
        super(JSON.concat("",763 / 140));
    }

    public byte[] getData()
    {
        return null;
    }

    public int getDataLen()
    {
        return 0;
    }

    public int getAtomLength()
    {
        return super.getChildrenAtomLength();
    }
}
