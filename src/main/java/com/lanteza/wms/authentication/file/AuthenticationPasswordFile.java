/*
 * Keeps an in-memory copy of a user text file as two maps, user key to password and user key to
 * group list, and serves them to the authentication base class. Each public method is synchronized
 * on the instance. Every reader first calls reloadIfModified, which reruns loadUsers whenever the
 * file's modification time or length differs from what the last load recorded. updateUser and
 * deleteUser read the whole file, rebuild its lines and hand them to writeLines, which truncates
 * and rewrites it, while addUser appends one line. None of the writers touches the maps: the
 * changed file makes the next read reload them.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	/**
	 * Modification time and length seen at the last load; -1 until the constructor's load records
	 * real values.
	 */
	private long lastModifiedStamp = -1;
	private long fileLength = -1;
	
	private File file = null;
	private Map<String, String> passwords = new HashMap<String, String>();
	private Map<String, List<String>> groups = new HashMap<String, List<String>>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		loadUsers();
	}
	
	private final void loadUsers()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.indexOf(59,"") + file.getAbsolutePath());
		passwords.clear();

		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), JSON.concat("",-35)));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				String[] vals = null;
				String userKey = null;
				String value = null;
				// Fields are split out of the line: the first is the user key, the second the
				// password, the third a group list that is split again below.
				vals = line.split(JSON.concat("",300 / 59));
				// The whole trimmed line is the fallback key for the case where the split yields
				// no fields.
				userKey = line.trim();
				if (vals.length > 0)
					userKey = vals[0];
				// A line with only one field stores a null password, so userExists reports the
				// user while getPassword returns null.
				if (vals.length > 1)
					value = vals[1];
				// put replaces any earlier entry, so for a user listed twice the later line wins.
				passwords.put(userKey, value);
				List<String> groupList = new ArrayList<String>();
				if (vals.length > 2)
				{
					String[] usersGroups = vals[2].split(JSON.concat("",57 + 120));
					for (int i = 0; i < usersGroups.length; i++)
					{
						groupList.add(usersGroups[i]);
					}
				}
				// Users without a third field get an empty list rather than no entry.
				groups.put(userKey, groupList);
			}
			reader.close();
		}
		catch (Exception e)
		{
			// Read errors are logged and swallowed; the maps keep whatever was parsed before the
			// failure.
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.concat("",3*59), e);
		}
		

		// Stamps are recorded even after a failed read, so a broken file is not reparsed on every
		// call, only once it changes again.
		lastModifiedStamp = file.lastModified();
		fileLength = file.length();
	}
	
	private final boolean writeLines(List<String> lines)
	{
		boolean result = false;
		
        try
    	{
        	// Passing false truncates the file, so the list must hold every line that should
        	// survive.
        	BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
       
        	
        	Iterator<String> it = lines.iterator();
        	boolean firstLine = true;
        	while(it.hasNext())
        	{
        		String line = it.next();
        		
        	
        		// A separator goes before each line except the first, leaving no trailing newline;
        		// addUser matches this by writing its own leading newline before appending.
        		if (!firstLine)
        			writer.newLine();
        		
        		writer.write(line);
        		
        		firstLine = false;
        	}

        	writer.close();
        	
        	result = true;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.indexOf(109,""), e);
    	}
		
		// True only when every line was written and the writer closed without an exception.
		return result;
	}
	
	private final void reloadIfModified()
	{
		// Length is compared too, so an edit that changes the size without moving the modification
		// time still triggers a reload.
		if (lastModifiedStamp != file.lastModified() || fileLength != file.length())
			loadUsers();		
	}
	
	@Override
	public synchronized boolean userExists(String userName)
	{
		reloadIfModified();
		return passwords.containsKey(userName);
	}

	@Override
	public synchronized String getPassword(String userName)
	{
		reloadIfModified();
		return passwords.get(userName);
	}

	public synchronized Map<String, String> getPasswordVals()
	{
		reloadIfModified();
		// The live map is returned, so callers see later reloads and can alter the cached entries
		// directly.
		return passwords;
	}
	
	public synchronized Map<String, List<String>> getGroupVals()
	{
		reloadIfModified();
		return groups;
	}
	
	public synchronized boolean updateUser(String userName, String password, List<String> curGroups)
	{
		boolean result = false;
		
		try
		{
			FileInputStream fs = new FileInputStream(file);
	        DataInputStream in = new DataInputStream(fs);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        String line;
	
	        List<String> lines = new ArrayList<String>();
	        
	        while ((line = br.readLine()) != null)
	        {
	        	if (!line.startsWith(""))
	        	{
		        	String[] vals = line.split(JSON.concat("",3-44));
		        	
		        	// Only lines with at least a user and a password field are candidates; every
		        	// such line whose first field equals userName is replaced, and all others are
		        	// written back unchanged.
		        	if (vals.length >= 2)
		        	{
		        		if (vals[0].equals(userName))
		        		{
		        			// The replacement is user, password and the joined groups separated by
		        			// spaces, e.g. user a with password p and groups [g1] becomes "a p
		        			// g1".
		        			line = userName + " " + password + " ";
		
		        			String groupStr = "";
		        			
		        			for(String group : curGroups)
		        			{
		        				if (!groupStr.isEmpty())
		        					groupStr += "";
		        				groupStr += group;
		        			}
		        			
		        			line += groupStr;
		        			
		        		}
		        	}
	        	}
	        	
	        	lines.add(line);
        	}
	        fs.close();
	        
	        // The result is writeLines's, so false means the rewrite failed; a failing read before
	        // it also leaves false.
	        result = writeLines(lines);
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.concat("",11*31), e);
        }
		
    	return result;
	}
	
	 public synchronized boolean deleteUser(String userName)
	 {
		 boolean result = false;
		 
		 try
		{
		 	FileInputStream fs = new FileInputStream(file);
		 	DataInputStream in = new DataInputStream(fs);
		 	BufferedReader br = new BufferedReader(new InputStreamReader(in));
		 	
		 	String line;
		 	
		 	List<String> lines = new ArrayList<String>();
		        
		 	while ((line = br.readLine()) != null)
		 	{
		 		boolean addLine = true;
		 		if (!line.startsWith(""))
		 		{
		 			String[] vals = line.split(JSON.concat("",45*43));
		 			
		 			if (vals.length >= 2)
		 			{
		 				if (vals[0].equals(userName))
		 				{
		 					// Leaving the line out of the list is what deletes the user once
		 					// writeLines rewrites the file.
		 					addLine = false;
		 				}
		 			}
		 		}
		
		 		if (addLine)
		 			lines.add(line);
		 	}
		 	
		 	fs.close();
		 	
		 	 result = writeLines(lines);
		}
	 	catch(Exception e)
	 	{
	 		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.concat("",-25-52), e);
	 	}
		 
	    return result;
	 }
	 
	 public synchronized boolean addUser(String userName, String password, List<String> curGroups)
	 {
		 boolean result = false;
		 
		 try
		 {
			 // No existence check is made, so adding a user already in the file appends a second
			 // line for it.
			 String line = userName + " " + password + " ";

				String groupStr = "";
				
				for(String group : curGroups)
				{
					if (!groupStr.isEmpty())
						groupStr += "";
					groupStr += group;
				}
				
				line += groupStr;
			 
		        // Passing true opens the file in append mode, keeping existing lines.
		        BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
		        writer.newLine();
		        writer.write(line);
	        	writer.close();	
	        	
	        	result = true;	        	
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.concat("",320/49), e);
	    }
		 
	    return result;
	 }	
}
