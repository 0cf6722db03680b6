/*
 * Writes a default-styled button with a fa-pencil icon before the text of "common.edit", whose
 * onclick is the onClick attribute passed through WmsFormTagUtils.escape.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:buttonedit: the Edit button of a view page (label "common.edit").
 */
public final class buttonedit_tag extends SimpleTagSupport
{
	private String onClick;

	public void setOnClick(String onClick)
	{
		this.onClick = onClick;
	}

	public void doTag() throws JspException, IOException
	{
		// No default is passed, so a missing key gives the label "???common.edit???".
		getJspContext().getOut().write("<button type=\"button\" class=\"btn btn-default\" onclick=\"" + WmsFormTagUtils.escape(onClick) + "\"><i class=\"fa fa-pencil\"></i> "
				+ getlocalestring_tag.getLocaleString(getJspContext(), "common", "edit", null) + "</button>");
	}
}
