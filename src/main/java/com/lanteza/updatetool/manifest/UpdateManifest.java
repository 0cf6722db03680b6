/*
 * Holds a manifest's file and action entries, loads it from and saves it to JSON with Jackson, and
 * hands out filtered iterators. Each iterator method builds a new ManifestFileIterator or
 * ManifestActionIterator over this manifest, sets its filters, then takes one snapshot iterator;
 * the iterators read the public lists directly. Both lists start null until filled by JSON,
 * addFileEntry or setFileEntries.
 */
package com.lanteza.updatetool.manifest;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UpdateManifest implements Cloneable
{
	/**
	 * Public so the iterators in this package and Jackson can reach them; methods that read a list
	 * without a null check need it to be set.
	 */
	public LinkedList<ManifestFileEntry> fileEntries = null;
	public LinkedList<ManifestActionEntry> actionEntries = null;

	public static UpdateManifest readManifest(InputStream inStream) throws JsonParseException, JsonMappingException,
			IOException
	{

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		// Jackson builds the manifest and its entries from the JSON stream; parse and mapping
		// errors are thrown to the caller.
		UpdateManifest um = mapper.readValue(inStream, UpdateManifest.class);

		return um;
	}

	public void addFileEntry(ManifestFileEntry entry)
	{
		if (this.fileEntries == null)
			fileEntries = new LinkedList<ManifestFileEntry>();

		fileEntries.add(entry);
	}

	public void removeFileEntry(ManifestFileEntry entry)
	{
		// Removes the first entry equal by ManifestFileEntry.equals, not necessarily the same
		// object.
		fileEntries.remove(entry);
	}

	public void writeManifest(File file)
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

		// Write errors are printed and swallowed, so the caller cannot tell whether the file was
		// written.
		try
		{
			mapper.writeValue(file, this);
		}
		catch (JsonGenerationException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public Iterator<ManifestFileEntry> fileIterator()
	{
		return new ManifestFileIterator(this).iterator();
	}

	public Iterator<ManifestFileEntry> fileIteratorByOS(String osDependency)
	{
		ManifestFileIterator itr = new ManifestFileIterator(this);
		itr.setOSFilter(osDependency);
		return itr.iterator();
	}
	
	public Iterator<ManifestFileEntry> fileIteratorByAction(String action)
	{
		ManifestFileIterator itr = new ManifestFileIterator(this);
		itr.addActionFilter(action);
		return itr.iterator();
	}

	public Iterator<ManifestFileEntry> fileIteratorByActionAndOS(String osFilter, String actionFilter)
	{
		ManifestFileIterator itr = new ManifestFileIterator(this);
		itr.setOSFilter(osFilter);
		// A null action is ignored by addActionFilter, and a null OS filter skips OS filtering, so
		// null arguments widen the result.
		itr.addActionFilter(actionFilter);
		return itr.iterator();
	}

	public Iterator<ManifestFileEntry> fileIteratorByActionAndOS(String osFilter, List<String> actionFilters)
	{
		ManifestFileIterator itr = new ManifestFileIterator(this);
		itr.setOSFilter(osFilter);
		itr.addActionFilters(actionFilters);
		return itr.iterator();
	}

	public Iterator<ManifestFileEntry> fileIteratorByActionAndOSAndExtension(String osFilter,
			List<String> actionFilters, List<String> extensionFilters)
	{
		ManifestFileIterator itr = new ManifestFileIterator(this);
		itr.setOSFilter(osFilter);
		itr.addActionFilters(actionFilters);
		// An empty extension list still turns the extension check on, and then no entry is
		// returned.
		itr.addExtensionFilters(extensionFilters);
		return itr.iterator();
	}

	public Iterator<ManifestActionEntry> actionIterator()
	{
		return new ManifestActionIterator(this).iterator();
	}

	public Iterator<ManifestActionEntry> actionIteratorByOS(String osDependency)
	{
		ManifestActionIterator itr = new ManifestActionIterator(this);
		itr.setOSFilter(osDependency);
		return itr.iterator();
	}

	public boolean containsFile(ManifestFileEntry entry)
	{
		return fileEntries.contains(entry);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("UpdateManifest:\n");

		if (fileEntries == null)
			sb.append("Empty.");
		else
		{
			try
			{
				// Only file entries are listed; action entries are left out of the text.
				for (ManifestFileEntry entry : fileEntries)
				{
					sb.append("\t" + entry.toString() + "\n");
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}

		return sb.toString();
	}

	public LinkedList<ManifestFileEntry> getFileEntries()
	{
		return fileEntries;
	}

	public void setFileEntries(LinkedList<ManifestFileEntry> entries)
	{
		this.fileEntries = entries;
	}

	@Override
	public Object clone()
	{
		// Shallow copy: the new lists hold the same entry objects, so changing an entry shows in
		// both manifests; both lists must be non-null here.
		UpdateManifest clone = new UpdateManifest();

		clone.fileEntries = new LinkedList<ManifestFileEntry>();
		clone.fileEntries.addAll(this.fileEntries);
		
		clone.actionEntries = new LinkedList<ManifestActionEntry>();
		clone.actionEntries.addAll(this.actionEntries);

		return clone;

	}
}
