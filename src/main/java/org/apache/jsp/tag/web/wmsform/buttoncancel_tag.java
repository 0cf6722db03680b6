/*
 * Writes a default-styled button labeled with the text of "common.cancel", whose onclick is the
 * onClick attribute passed through WmsFormTagUtils.escape.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:buttoncancel: the Cancel button of a form or dialog (label "common.cancel").
 */
public final class buttoncancel_tag extends SimpleTagSupport
{
	private String onClick;

	public void setOnClick(String onClick)
	{
		this.onClick = onClick;
	}

	public void doTag() throws JspException, IOException
	{
		// No default is passed, so a missing "common.cancel" key shows the label
		// "???common.cancel???".
		getJspContext().getOut().write("<button type=\"button\" class=\"btn btn-default\" onclick=\"" + WmsFormTagUtils.escape(onClick) + "\">"
				+ getlocalestring_tag.getLocaleString(getJspContext(), "common", "cancel", null) + "</button>");
	}
}
