package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:statuslabel: the place of the page's status label, which the page's script fills.
 */
public final class statuslabel_tag extends SimpleTagSupport
{
	public void doTag() throws JspException, IOException
	{
		// The span is always written empty; the page's script finds it by the id statusLabel.
		getJspContext().getOut().write("<span id=\"statusLabel\" class=\"label\"></span>\n");
	}
}
