/*
 * Serializes a box tree depth-first into one array sized from the root's getAtomLength, writing
 * each box as a big-endian size, a four-character id, its data, then its children.
 */
package com.lanteza.wms.parsers.atom;

/**
 * Writes a box tree built by AtomBytesToTree back to bytes. The holder returned by
 * AtomBytesToTree.bytesToAtoms writes only its children.
 */
public class AtomTreeToBytes
{
	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom rootAtom)
	{
		byte[] data = new byte[rootAtom.getAtomLength()];
		int pos = 0;
		if (rootAtom instanceof EmptyAtomHolder)
		{
			for (IAtom atom : rootAtom.getAtoms())
				pos = writeAtom(atom, data, pos);
		}
		else
			pos = writeAtom(rootAtom, data, pos);
		return data;
	}

	/**
	 * Returns the position just past this box; its size comes from getAtomLength, so it already
	 * counts the children written after the data.
	 */
	private int writeAtom(IAtom atom, byte[] data, int pos)
	{
		int size = atom.getAtomLength();
		data[pos] = (byte)((size >> 24) & 0xFF);
		data[pos + 1] = (byte)((size >> 16) & 0xFF);
		data[pos + 2] = (byte)((size >> 8) & 0xFF);
		data[pos + 3] = (byte)(size & 0xFF);
		String id = atom.getId();
		// Ids shorter than four characters are padded with spaces, and only the low byte of each
		// char is kept.
		for (int i = 0; i < 4; i++)
			data[pos + 4 + i] = (byte)(i < id.length() ? id.charAt(i) : ' ');
		pos += 8;

		byte[] atomData = atom.getData();
		if (atomData != null)
		{
			System.arraycopy(atomData, 0, data, pos, atomData.length);
			pos += atomData.length;
		}
		for (IAtom child : atom.getAtoms())
			pos = writeAtom(child, data, pos);
		return pos;
	}
}
