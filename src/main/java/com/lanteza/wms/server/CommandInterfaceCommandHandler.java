/*
 * Keeps an ordered list of command objects for each command name and picks the first one that
 * accepts a given request. Registration by class name instantiates the class through its
 * no-argument constructor, then uses the same insertion path. Every read and write of the map
 * happens under one lock, and the getters return copies.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * Keys match exactly and case-sensitively; a name may map to several commands, which are tried
	 * in list order.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String name, String className)
	{
		addCommand(name, className, -1);
	}

	public void addCommand(String name, ICommandInterfaceCommand commandHandler)
	{
		addCommand(name, commandHandler, -1);
	}

	public void addCommand(String name, String className, int index)
	{
		ICommandInterfaceCommand commandHandler = null;

		try
		{
			Class<?> c = Class.forName(className);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.indexOf(218/50, "")+className);
			}
			else
			{
				// This needs a no-argument constructor. A missing class, a failed construction or
				// a class that does not implement ICommandInterfaceCommand is logged, and nothing
				// is added.
				commandHandler = (ICommandInterfaceCommand) c.newInstance();
				if (commandHandler == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.concat("", 1039/171)+className);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.concat("", 41*11), e);
		}

		if (commandHandler != null)
		{
			addCommand(name, commandHandler, index);
		}
	}

	public void addCommand(String name, ICommandInterfaceCommand commandHandler, int index)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> cmdList = commandsByName.get(name);
			if (cmdList == null)
			{
				cmdList = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name, cmdList);
			}

			// An index outside the list appends. With [A, B], index 0 gives [C, A, B], while index
			// 2 or -1 gives [A, B, C].
			if (index < 0 || index >= cmdList.size())
				cmdList.add(commandHandler);
			else
				cmdList.add(index, commandHandler);
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (lock)
		{
			names.addAll(commandsByName.keySet());
		}
		return names;
	}

	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> cmdList = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> tmpCmdList = commandsByName.get(name);
			if (tmpCmdList != null)
				cmdList.addAll(tmpCmdList);
		}
		return cmdList;
	}

	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand commandHandler = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> cmdList = commandsByName.get(name);
			if (cmdList != null)
			{
				for (ICommandInterfaceCommand commandHandlerTemp : cmdList)
				{
					
					boolean canHandle = false;
					try
					{
						// canHandle runs while the lock is held, so a slow check delays
						// registrations and other lookups. An exception from it counts as false,
						// and the next command is tried.
						canHandle = commandHandlerTemp.canHandle(message);
					}
					catch (Exception e)
					{
					}
					
					if (canHandle)
					{
						commandHandler = commandHandlerTemp;
						break;
					}
				}
			}
		}
		// Null when the name is unknown or no command accepts the request.
		return commandHandler;
	}

}
