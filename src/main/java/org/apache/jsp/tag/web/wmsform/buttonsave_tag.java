/*
 * Writes a primary-styled button labeled with the text of "common.save", whose onclick is the
 * onClick attribute passed through WmsFormTagUtils.escape.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:buttonsave: the Save button of an edit page (label "common.save").
 */
public final class buttonsave_tag extends SimpleTagSupport
{
	private String onClick;

	public void setOnClick(String onClick)
	{
		this.onClick = onClick;
	}

	public void doTag() throws JspException, IOException
	{
		// No default is passed, so a missing key gives the label "???common.save???".
		getJspContext().getOut().write("<button type=\"button\" class=\"btn btn-primary\" onclick=\"" + WmsFormTagUtils.escape(onClick) + "\">"
				+ getlocalestring_tag.getLocaleString(getJspContext(), "common", "save", null) + "</button>");
	}
}
