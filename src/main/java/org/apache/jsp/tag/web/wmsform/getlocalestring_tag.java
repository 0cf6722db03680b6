package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:getlocalestring: writes the text of the key "page.obj" from the manager's message
 * bundle, looked up as the pages' fmt:message tags do (the JSTL localization context, bundle
 * "messages", in the request's locale). A missing key writes defaultStr, or "???page.obj???"
 * when no default is given.
 */
public final class getlocalestring_tag extends SimpleTagSupport
{
	/**
	 * JSTL wraps a key it cannot find in this marker on both sides, as in "???page.obj???".
	 */
	private static final String MISSING = "???";

	private String page;
	private String obj;
	private String defaultStr;

	public String getPage()
	{
		return page;
	}

	public void setPage(String page)
	{
		this.page = page;
	}

	public String getObj()
	{
		return obj;
	}

	public void setObj(String obj)
	{
		this.obj = obj;
	}

	public String getDefaultStr()
	{
		return defaultStr;
	}

	public void setDefaultStr(String defaultStr)
	{
		this.defaultStr = defaultStr;
	}

	public void doTag() throws JspException, IOException
	{
		getJspContext().getOut().write(getLocaleString(getJspContext(), page, obj, defaultStr));
	}

	/**
	 * With no page, or an empty one, the key is obj alone. Example: page "home" and obj "title"
	 * give "home.title".
	 */
	public static String getKey(String page, String obj)
	{
		if (page == null || page.isEmpty())
			return obj;
		return page + "." + obj;
	}

	/**
	 * The text of "page.obj", or null when the key is missing.
	 */
	public static String findLocaleString(JspContext context, String page, String obj)
	{
		// The cast requires the tag's JSP context to be a PageContext.
		String text = LocaleSupport.getLocalizedMessage((PageContext)context, getKey(page, obj));
		// JSTL returns "???key???" for a missing key rather than null, so both count as missing. A
		// real text that starts with "???" is treated as missing too.
		if (text == null || text.startsWith(MISSING))
			return null;
		return text;
	}

	public static String getLocaleString(JspContext context, String page, String obj, String defaultStr)
	{
		String text = findLocaleString(context, page, obj);
		if (text != null)
			return text;
		if (defaultStr != null)
			return defaultStr;
		// This is the same form JSTL would show, built from the same key.
		return MISSING + getKey(page, obj) + MISSING;
	}
}
