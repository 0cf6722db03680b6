package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:setpagetitle: sets the browser window's title to "page.title", followed by the
 * application name when one is given.
 */
public final class setpagetitle_tag extends SimpleTagSupport
{
	private String page;
	private String appName;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public void doTag() throws JspException, IOException
	{
		// A missing "page.title" falls back to the page name itself. Example: page "users" and
		// appName "App" give "users - App".
		String title = getlocalestring_tag.getLocaleString(getJspContext(), page, "title", page);
		if (appName != null && !appName.isEmpty())
			title += " - " + appName;
		// The title is escaped because it is written inside a double-quoted script string.
		getJspContext().getOut().write("<script>document.title = \"" + escapeJs(title) + "\";</script>\n");
	}

	/**
	 * Makes the text safe inside a double-quoted script string: quotes, backslashes, line breaks
	 * and '<' are escaped.
	 */
	static String escapeJs(String text)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003c"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
