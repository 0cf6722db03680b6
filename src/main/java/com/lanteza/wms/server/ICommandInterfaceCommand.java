package com.lanteza.wms.server;

/**
 * A command of the server's command interface (the signed HTTP requests sent by "Bootstrap stop"
 * and the admin tools). CommandInterfaceCommandHandler keeps them by name and picks the first
 * one whose canHandle accepts the request.
 */
public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
	/**
	 * True when this command takes the request; the handler uses the first command that answers
	 * true, so order matters.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request);
}
