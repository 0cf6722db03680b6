/*
 * Generic box whose written size is the 8-byte header plus its data and children.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
