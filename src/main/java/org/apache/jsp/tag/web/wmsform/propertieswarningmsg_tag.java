/*
 * Writes an alert-warning box with a fa-exclamation-triangle icon before the text of
 * "page.propertiesWarningMsg".
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:propertieswarningmsg: the caution shown above a table of properties (text
 * "page.propertiesWarningMsg").
 */
public final class propertieswarningmsg_tag extends SimpleTagSupport
{
	private String page;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void doTag() throws JspException, IOException
	{
		// No default is passed, so a missing key shows "???page.propertiesWarningMsg???".
		getJspContext().getOut().write("<div class=\"alert alert-warning\"><i class=\"fa fa-exclamation-triangle\"></i> "
				+ getlocalestring_tag.getLocaleString(getJspContext(), page, "propertiesWarningMsg", null) + "</div>\n");
	}
}
