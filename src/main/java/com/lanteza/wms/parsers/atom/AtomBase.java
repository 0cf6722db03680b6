/*
 * Forms a node in a tree of atoms, each with an id, optional data bytes and an ordered list of
 * children. Lookup and removal by id act on the first matching child in insertion order. The
 * prefix variants also require that the child's data starts with the given bytes.
 * getChildrenAtomLength sums each direct child's getAtomLength, so nested sizes come from each
 * child's own implementation.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract public class AtomBase implements IAtom
{
    private String atomId=null;
    private byte[] data=null;
    /**
     * getAtoms returns this list itself, so callers that change it change this atom's children.
     */
    private List<IAtom> children = new ArrayList<IAtom>();
	
	public AtomBase(String id)
	{
		this.atomId=id;
	}
	
	public String getId()
	{
		return atomId;
	}
	
	public byte[] getData()
	{
	    return data;
	}
	
	public int getDataLen()
	{
		// Returns 0 when no data has been set.
		return (data == null ? 0 : data.length);
	}
	
	public void setData(byte[] data)
	{
		this.data=data;
	}
	
	public int getChildrenAtomLength()
	{
		int len = 0;
		for (Iterator<IAtom> it = children.iterator(); it.hasNext();)
		{
			IAtom atom = it.next();
			len += atom.getAtomLength();
		}
	    return len;
	}
	
	public List<IAtom> getAtoms()
	{
	    return children;
	}
	
	public void addAtom(IAtom atom)
	{
	    children.add(atom);
	}
	
	/**
	 * Returns the first child whose id matches, or null; a null id throws a NullPointerException.
	 */
	public IAtom getAtom(String id)
	{
		for (Iterator<IAtom> it = children.iterator(); it.hasNext();)
		{
			IAtom atom = it.next();
			if (id.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	/**
	 * A null prefix returns null rather than falling back to an id-only lookup, and an empty
	 * prefix does exactly that lookup.
	 */
	public IAtom getAtom(String id,byte[] prefixData)
	{
		if (prefixData == null)
			return null;
		
		int prefixDataLen = prefixData.length;
		if (prefixDataLen == 0)
			return getAtom(id);
		
		for (Iterator<IAtom> it = children.iterator(); it.hasNext();)
		{
			IAtom atom = it.next();
			if (id.equals(atom.getId()))
			{
				// Data shorter than the prefix is skipped before comparing: a 4-byte prefix never
				// matches 3-byte data.
				if (prefixDataLen <= atom.getDataLen())
				{
					if (BufferUtils.startsWith(atom.getData(),prefixData))
						return atom;
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first match, so duplicates with the same id stay.
	 */
	public void removeAtom(String id)
	{
		int foundIdx = -1;
		for(int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				foundIdx = i;
				break;
			}
		}
		
		if (foundIdx != -1)
			children.remove(foundIdx);
	}
	
	/**
	 * A null prefix removes nothing, and an empty prefix removes the first child with that id.
	 */
	public void removeAtom(String id, byte[] prefixData)
	{
		if (prefixData == null)
			return;

		int prefixDataLen = prefixData.length;
		if (prefixDataLen == 0)
			removeAtom(id);
		else
		{
			int foundIdx = -1;
			for(int i = 0; i < children.size(); i++)
			{
				IAtom atom = children.get(i);
				if (id.equals(atom.getId()))
				{
					if (prefixDataLen <= atom.getDataLen())
					{
						if (BufferUtils.startsWith(atom.getData(),prefixData))
						{
							foundIdx = i;
							break;
						}
					}
				}
			}
			
			if (foundIdx != -1)
				children.remove(foundIdx);
			
		}
	}
	
	public String toString()
	{
		return String.format(JSON.concat("", 601 / 182) ,getId(),getDataLen(),getDebugAtomBytes(data));
	}
	
    protected String getDebugAtomBytes(byte[] data) 
    {  
    	if (data == null)
    		return "";
    	
    	// Shows at most the first 16 bytes with newlines stripped, so toString stays on one line.
    	int len = Math.min(data.length, 16);
    	return DebugUtils.formatBytes(data, 0, len).replaceAll("\n", "");
    }
}
