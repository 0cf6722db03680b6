/*
 * Writes a right-aligned div holding one default-styled button with id "restartApplication", the
 * fa-refresh icon and the label "page.restartApplication", whose click calls
 * restartApplicationShow(). It then runs the restart dialog tag inline for the same page, so the
 * dialog's markup follows the div.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jsp.tag.web.wmsdialog.restartapplication_tag;

/**
 * Tag wmsform:applicationbuttons: the buttons of an application page, the Restart button
 * ("page.restartApplication") and the restart dialog it opens.
 */
public final class applicationbuttons_tag extends SimpleTagSupport
{
	private String page;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void doTag() throws JspException, IOException
	{
		getJspContext().getOut().write("<div class=\"pull-right application-buttons\">"
				+ buttonprimary_tag.render(getJspContext(), "btn btn-default", page, "restartApplication", "fa fa-refresh", null, "javascript:restartApplicationShow()") + "</div>\n");

		restartapplication_tag dialog = new restartapplication_tag();
		// The dialog shares this tag's JspContext, so it writes into the same output, and the
		// dialog is given this tag as its parent.
		dialog.setJspContext(getJspContext());
		dialog.setParent(this);
		dialog.setPage(page);
		dialog.doTag();
	}
}
