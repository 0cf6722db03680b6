package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * A node of an MP4 box tree: four character id, data (leaf boxes) and child boxes (container boxes).
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	/**
	 * 0 when the data is null.
	 */
	public int getDataLen();

	public void setData(byte[] data);

	/**
	 * Size of the box when written: 8 byte header, data and children.
	 */
	public int getAtomLength();

	/**
	 * Full written size of all children, 0 when there are none.
	 */
	public int getChildrenAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	/**
	 * First child with the id whose data starts with prefixData (e.g. the GUID of a uuid box).
	 */
	public IAtom getAtom(String id, byte[] prefixData);

	/**
	 * Removes only the first child with the id.
	 */
	public void removeAtom(String id);

	/**
	 * Same matching as getAtom(id, prefixData); removes the first match only.
	 */
	public void removeAtom(String id, byte[] prefixData);
}
