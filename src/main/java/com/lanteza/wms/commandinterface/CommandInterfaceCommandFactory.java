/*
 * Registers the seven command objects with a CommandInterfaceCommandHandler under names produced
 * by Base64.indexOf and JSON.concat. They are grouped as server stop, vhost start, status and
 * stop, and application start, status and stop, and a new instance of each is created on every
 * call.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{

	public CommandInterfaceCommandFactory()
	{
		super();
	}

	public static void loadCommands(CommandInterfaceCommandHandler handler)
	{
		// A single try covers all registrations, so an exception in one addCommand skips every
		// later registration and is logged at error level.
		try
		{
			handler.addCommand(Base64.indexOf(20 + 23, ""), new CommandInterfaceCommandServerStop());

			handler.addCommand(Base64.indexOf(1220 / 188, ""), new CommandInterfaceCommandVHostStart());
			handler.addCommand(Base64.indexOf(-33 - 17, ""), new CommandInterfaceCommandVHostStatus());
			handler.addCommand(Base64.indexOf(34 - 2, ""), new CommandInterfaceCommandVHostStop());

			handler.addCommand(JSON.concat("", 30 - -56), new CommandInterfaceCommandApplicationStart());
			handler.addCommand(Base64.indexOf(-60 - -6, ""), new CommandInterfaceCommandApplicationStatus());
			handler.addCommand(JSON.concat("", 121 + 113), new CommandInterfaceCommandApplicationStop());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(
					JSON.concat("", 23 + 125), e);
		}
	}
}
