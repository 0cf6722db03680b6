/*
 * Writes a read-only form group for one property of the form model. The group is a div whose id is
 * the escaped property name plus "ViewGroup", holding the label from WmsFormTagUtils.writeLabel
 * and a static paragraph with the value. The property is read once, through
 * WmsFormTagUtils.getProperty, before anything is written.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:viewproperty: the value of the form model's property obj as read-only text,
 * labeled with "page.obj". An empty value shows showEmptyString; a password shows as stars.
 */
public final class viewproperty_tag extends SimpleTagSupport
{
	private String page;
	private String obj;
	private String showEmptyString;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void setObj(String obj)
	{
		this.obj = obj;
	}

	public void setShowEmptyString(String showEmptyString)
	{
		this.showEmptyString = showEmptyString;
	}

	public void doTag() throws JspException, IOException
	{
		JspWriter out = getJspContext().getOut();
		Object value = WmsFormTagUtils.getProperty(getJspContext(), obj);
		// A null property value is treated like an empty string, so it ends in the showEmptyString
		// branch below.
		String text = value == null ? "" : value.toString();

		out.write("<div class=\"form-group\" id=\"" + WmsFormTagUtils.escape(obj) + "ViewGroup\">\n");
		WmsFormTagUtils.writeLabel(getJspContext(), out, page, obj, null, false);
		out.write("<p class=\"form-control-static\" id=\"" + WmsFormTagUtils.escape(obj) + "Value\">");
		// The empty check comes first, so an empty password property shows showEmptyString and not
		// stars. The password test ignores case and matches anywhere in obj, so "adminPassword" is
		// masked too.
		if (text.isEmpty())
			out.write(showEmptyString != null ? showEmptyString : "");
		else if (obj.toLowerCase().contains("password"))
			out.write("********");
		else
			out.write(WmsFormTagUtils.escape(text));
		out.write("</p>\n</div>\n");
	}
}
