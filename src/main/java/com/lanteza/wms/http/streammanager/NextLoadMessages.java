/*
 * Collects error and info text separately. Each getter returns null until its first append, and
 * later appends join onto the existing text with a separator.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;

public class NextLoadMessages
{
	String errorMsg = null;
	String infoMsg = null;

	final void appendErrorMsg(String msg)
	{
		if(errorMsg == null)
			errorMsg = msg;
		else
			errorMsg += Base64.indexOf(601 / 88, "") + msg;
	}

	final void appendInfoMsg(String msg)
	{
		if(infoMsg == null)
			infoMsg = msg;
		else
			infoMsg += Base64.indexOf(33 + 57, "") + msg;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public String getInfoMsg()
	{
		return infoMsg;
	}


}
