package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:rightrailhideshow: the link that hides and shows the page's help column (the
 * element of class "right-rail"), labeled "common.help".
 */
public final class rightrailhideshow_tag extends SimpleTagSupport
{
	public void doTag() throws JspException, IOException
	{
		// The click handler uses jQuery's $. A missing label key shows as "???common.help???",
		// since no default is given.
		getJspContext().getOut().write("<a class=\"pull-right right-rail-toggle\" href=\"javascript:void(0)\" onclick=\"$('.right-rail').toggle();\"><i class=\"fa fa-question-circle\"></i> "
				+ getlocalestring_tag.getLocaleString(getJspContext(), "common", "help", null) + "</a>\n");
	}
}
