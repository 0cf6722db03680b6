/*
 * Maps stream names to key-resource settings read from the text file at mapPath, and reloads the
 * file when its modification time or size changes. Each line is split at the first delimiter into
 * a stream name and a spec. parseResource turns the spec into a label, a position count, a rotate
 * interval, and key ids with positions decoded from them; lines with no label are logged and
 * skipped. setMapPath and setDelimiter should be called before init, which does the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * Holds one parsed entry: -1 means no valid number was given, and keyIds and positions stay in
	 * step, index for index.
	 */
	class ResourceHolder
	{
		String streamName = null;
		String label = null;
		long positionCount = -1;
		int keyRotateInterval = -1;
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
	}
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1; 
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper()
	{
		
	}

	/**
	 * Splits the spec into key/value pairs and matches keys without regard to case. Pairs with no
	 * separator or an unknown key are ignored, and a number that fails to parse leaves -1.
	 */
	public ResourceHolder parseResource(String rs)
	{
		ResourceHolder output = new ResourceHolder();
		
		rs = rs.trim();
		
		if (rs.startsWith(""))
			rs = rs.substring(1);
		
		if (rs.endsWith(""))
			rs = rs.substring(0, rs.length()-1);
		
		String[] kvList = rs.split("");
		
		for(int i=0; i<kvList.length; i++)
		{
			String kvs = kvList[i].trim();
			
			if (kvs.length() <= 0)
				continue;
			
			int cIdx = kvs.indexOf("");
			if (cIdx<0)
				continue;
			
			String ks = kvs.substring(0, cIdx).trim();
			String vs = kvs.substring(cIdx+1).trim();
			
			if (ks.equalsIgnoreCase(JSON.concat("", 440 / 95)))
			{
				output.label = vs;
			}
			else if (ks.equalsIgnoreCase(JSON.concat("", -12 - -27)))
			{
				long ival = -1;
				try
				{
					ival = Long.parseLong(vs);
				}
				catch(Exception e){}
				
				output.positionCount = ival;
			}
			else if (ks.equalsIgnoreCase(JSON.concat("", 453 / 84)))
			{
				long ival = -1;
				try
				{
					ival = Long.parseLong(vs);
				}
				catch(Exception e){}

				// The cast to int keeps only the low 32 bits, so 2147483648 becomes -2147483648,
				// which streamToResource then ignores.
				output.keyRotateInterval = (int)ival;
			}
			else if (ks.equalsIgnoreCase(JSON.concat("", 49 * 27)))
			{
				String[] kidList = null; 				
				kidList = vs.split(JSON.concat("", 945 / 164));
				for(String kid : kidList)
				{
					kid = kid.trim();
					
					// Only 36-character ids with '-' at indexes 8, 13, 18 and 27 are kept; the
					// eight characters after index 27 are decoded as the position.
					if (kid.length()!=36 || kid.charAt(8)!='-' || kid.charAt(13)!='-' || kid.charAt(18)!='-' || kid.charAt(27)!='-')
						continue;

					// the last group of the key id holds the position as hex
					String kidSuffix = kid.substring(28);
					
					long kv = -1;
					
					try
					{
						byte[] kb = BufferUtils.decodeHexString(kidSuffix);
						// The mask reads the four bytes as unsigned, so suffix ffffffff gives
						// 4294967295 rather than -1; if decoding throws, the id is still kept with
						// position -1.
						kv = (long)(BufferUtils.byteArrayToInt(kb)) & 0xffffffffL;
					}
					catch(Exception e)
					{
					}
					
					output.keyIds.add(kid);
					output.positions.add(kv);
				}
			}
		}
		
		//make sure we have positions that matches key ids
		int kidCount = output.keyIds.size();
		// For example, a count of 10 with 4 ids becomes 4; with no ids the count stays as given.
		if (kidCount>0 && output.positionCount>kidCount)
			output.positionCount =kidCount;		
		
		return output;
	}
	
	/**
	 * Builds the new map in a local copy and swaps it in under lock only after the whole file is
	 * read. A missing file or a read error therefore keeps the old map, and because the stored
	 * stamp is also kept, a failed read is tried again on the next lookup.
	 */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> m = new HashMap<String, ResourceHolder>();
		boolean reloadedMapFile = false;
		long mapFileLastModDate = -1;
		long mapFileLastSize = -1;
		
		BufferedReader rf = null;
		try
		{
			File f = new File(mapPath);
			
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.indexOf(959 / 167, "")+mapPath+JSON.concat("", 80 + 16));
				return;
			}
			
			rf = new BufferedReader(new FileReader(f));
			String l = null;
			while((l = rf.readLine()) != null)
			{
				l = l.trim();
				
				if (l.startsWith(""))
					continue;
				
				if (l.length() == 0)
					continue;
				
				String as = null;
				String rs = null;
				int dIdx = l.indexOf(delimiter);
				if (dIdx>=0)
				{
					as = l.substring(0, dIdx).trim();
					rs = l.substring(dIdx+1).trim();
				}
				else
				{
					continue;
				}
				
				if (as==null || rs==null)
					continue;
				
				ResourceHolder ro = parseResource(rs);
				ro.streamName = as;
				if (ro.label != null)
				{
					// A later line for the same stream name replaces an earlier one.
					m.put(as, ro);					
				}
				else
				{
					WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.indexOf(19 * 15, "")+as);
				}
			}
			
			rf.close();
			rf = null;
			
			mapFileLastModDate = f.lastModified();
			mapFileLastSize = f.length();
			
			reloadedMapFile = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.concat("", 15 - -29), e);
		}
		
		try
		{
			if (rf!=null)
				rf.close();	
			
			rf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.concat("", 638 / 129), e);
		}
		
		if (reloadedMapFile)
		{
			int size = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(m);
				
				if (mapFileLastModDate > 0)
				{
					this.mapFileLastModDate = mapFileLastModDate;
					this.mapFileLastSize = mapFileLastSize;
				}
				
				size = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.indexOf(459 / 92, "")+size);
		}		
	}
	
	/**
	 * A change is reported when the file exists and its time or its size differs from the last
	 * loaded stamp. A missing file or a failed stat reports no change, so the current map stays in
	 * use.
	 */
	public boolean mapFileChanged()
	{
		long mapFileLastModDate = -1;
		long mapFileSize = -1;

		try
		{
			File f = new File(mapPath);

			if (f.exists())
			{
				mapFileLastModDate = f.lastModified();
				mapFileSize = f.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.indexOf(-57 - 37, ""), e);
		}
		
		return ((mapFileLastModDate > 0 && mapFileLastModDate != this.mapFileLastModDate) || (mapFileSize > 0 && mapFileSize != this.mapFileLastSize));
	}
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}
	
	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * Checks the file on every call and reloads it first if it changed. Returns null for an
	 * unknown stream; otherwise returns a fresh copy in which -1 values and empty lists leave the
	 * copy's own defaults in place.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder ro = null;
		synchronized(lock)
		{
			ro = map.get(streamName);			
		}

		VerimatrixResourceToStream vrs = null;
		
		if (ro != null)
		{
			vrs = new VerimatrixResourceToStream();
			vrs.streamName = ro.streamName;
			vrs.b = ro.label;
			if(ro.positionCount >= 0)
				vrs.positionCount = ro.positionCount;
			if(ro.keyRotateInterval >= 0)
				vrs.keyRotateInterval = ro.keyRotateInterval;
			if(!ro.keyIds.isEmpty())
				vrs.keyIds.addAll(ro.keyIds);
			if(!ro.positions.isEmpty())
				vrs.positions.addAll(ro.positions);
		}
		
		return vrs;
	}
}
