/*
 * Writes a primary-styled button labeled with the text of "common.ok", whose onclick is the
 * onClick attribute passed through WmsFormTagUtils.escape.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:buttonok: the OK button of a dialog (label "common.ok").
 */
public final class buttonok_tag extends SimpleTagSupport
{
	private String onClick;

	public void setOnClick(String onClick)
	{
		this.onClick = onClick;
	}

	public void doTag() throws JspException, IOException
	{
		// No default is passed, so a missing key gives the label "???common.ok???".
		getJspContext().getOut().write("<button type=\"button\" class=\"btn btn-primary\" onclick=\"" + WmsFormTagUtils.escape(onClick) + "\">"
				+ getlocalestring_tag.getLocaleString(getJspContext(), "common", "ok", null) + "</button>");
	}
}
