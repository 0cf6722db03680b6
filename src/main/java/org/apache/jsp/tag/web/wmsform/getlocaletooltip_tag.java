package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:getlocaletooltip: writes the tooltip of a property, the tooltip attribute when one
 * is given, otherwise the text of "page.obj.tooltip" (nothing when that key is missing).
 */
public final class getlocaletooltip_tag extends SimpleTagSupport
{
	private String page;
	private String obj;
	private String tooltip;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void setObj(String obj)
	{
		this.obj = obj;
	}

	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}

	public void doTag() throws JspException, IOException
	{
		String text = tooltip;
		// An empty tooltip attribute counts as absent and falls back to the bundle.
		if (text == null || text.isEmpty())
			text = getlocalestring_tag.findLocaleString(getJspContext(), page, obj + ".tooltip");
		if (text != null)
			getJspContext().getOut().write(text);
	}
}
