package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:buttonprimary: the main button of a page or dialog, with id obj (the page's script
 * enables and disables it by that id), the label "page.obj", an optional icon before (icon) or
 * after (iconRight) the label, calling onClick.
 */
public final class buttonprimary_tag extends SimpleTagSupport
{
	private String page;
	private String obj;
	private String icon;
	private String iconRight;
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

	public void setIconRight(String iconRight)
	{
		this.iconRight = iconRight;
	}

	public void setOnClick(String onClick)
	{
		this.onClick = onClick;
	}

	public void doTag() throws JspException, IOException
	{
		getJspContext().getOut().write(render(getJspContext(), "btn btn-primary", page, obj, icon, iconRight, onClick));
	}

	/**
	 * Shared by the three button tags, which pass different cssClass values. cssClass is the one
	 * argument written without escaping, so callers pass only fixed class strings. obj serves both
	 * as the element id and as the label key under page.
	 */
	static String render(JspContext context, String cssClass, String page, String obj, String icon, String iconRight, String onClick)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<button type=\"button\" class=\"").append(cssClass).append("\" id=\"").append(WmsFormTagUtils.escape(obj));
		sb.append("\" onclick=\"").append(WmsFormTagUtils.escape(onClick)).append("\">");
		// A null or empty icon writes no empty i element. The trailing space keeps the icon apart
		// from the label.
		if (icon != null && !icon.isEmpty())
			sb.append("<i class=\"").append(WmsFormTagUtils.escape(icon)).append("\"></i> ");
		// The label looked up from page and obj is appended as returned, without further escaping.
		sb.append(getlocalestring_tag.getLocaleString(context, page, obj, null));
		if (iconRight != null && !iconRight.isEmpty())
			sb.append(" <i class=\"").append(WmsFormTagUtils.escape(iconRight)).append("\"></i>");
		sb.append("</button>");
		return sb.toString();
	}
}
