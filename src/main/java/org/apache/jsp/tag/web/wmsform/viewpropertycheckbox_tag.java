/*
 * Writes the form model's property obj as a disabled checkbox inside a "checkbox" div, with the
 * localized text for page and obj written after it as the label text.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:viewpropertycheckbox: the form model's boolean property obj as a disabled checkbox,
 * labeled with "page.obj".
 */
public final class viewpropertycheckbox_tag extends SimpleTagSupport
{
	private String page;
	private String obj;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void setObj(String obj)
	{
		this.obj = obj;
	}

	public void doTag() throws JspException, IOException
	{
		JspWriter out = getJspContext().getOut();
		Object value = WmsFormTagUtils.getProperty(getJspContext(), obj);
		// Only a value whose string form is "true", in any case, checks the box; null, "yes" or
		// "1" leave it unchecked.
		boolean checked = value != null && Boolean.parseBoolean(value.toString());
		out.write("<div class=\"checkbox\" id=\"" + WmsFormTagUtils.escape(obj) + "ViewGroup\">\n<label>");
		out.write("<input type=\"checkbox\" id=\"" + WmsFormTagUtils.escape(obj) + "View\" disabled=\"disabled\"" + (checked ? " checked=\"checked\"" : "") + "/>");
		out.write(" " + getlocalestring_tag.getLocaleString(getJspContext(), page, obj, null) + "</label>\n</div>\n");
	}
}
