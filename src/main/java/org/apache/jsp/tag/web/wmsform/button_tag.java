package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:button: a plain button with id obj, an optional icon before the label "page.obj",
 * calling onClick.
 */
public final class button_tag extends SimpleTagSupport
{
	private String page;
	private String obj;
	private String icon;
	private String onClick;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void setObj(String obj)
	{
		this.obj = obj;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public void setOnClick(String onClick)
	{
		this.onClick = onClick;
	}

	public void doTag() throws JspException, IOException
	{
		// This shares buttonprimary_tag.render and changes only the style, to btn-default.
		// iconRight is always null here, so an icon can only appear before the label.
		getJspContext().getOut().write(buttonprimary_tag.render(getJspContext(), "btn btn-default", page, obj, icon, null, onClick));
	}
}
