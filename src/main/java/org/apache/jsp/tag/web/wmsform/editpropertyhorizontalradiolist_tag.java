package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.web.servlet.tags.form.RadioButtonTag;

/**
 * Tag wmsform:editpropertyhorizontalradiolist: a row of radio buttons bound to the form model's
 * property obj, one for each item of the model's list property "objOptions". The group is
 * labeled with "page.obj" and each button with "page.item" (the item itself when that key is
 * missing).
 */
public final class editpropertyhorizontalradiolist_tag extends SimpleTagSupport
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
		out.write("<div class=\"form-group\" id=\"" + WmsFormTagUtils.escape(obj) + "Group\">\n");
		// The group label is always shown and never marked as required.
		WmsFormTagUtils.writeLabel(getJspContext(), out, page, obj, null, false);
		out.write("<div>\n");
		// The options are read without the isReadable check that the dropdown makes, so there is
		// no single-value fallback here.
		for (String item : WmsFormTagUtils.getOptions(getJspContext(), obj + "Options"))
		{
			out.write("<label class=\"radio-inline\">");
			RadioButtonTag radio = new RadioButtonTag();
			radio.setPath(obj);
			radio.setValue(item);
			WmsFormTagUtils.runTag(radio, this, getJspContext());
			// A found label is written as returned. Only the fallback item text is escaped.
			String label = getlocalestring_tag.findLocaleString(getJspContext(), page, item);
			out.write(" " + (label != null ? label : WmsFormTagUtils.escape(item)) + "</label>\n");
		}
		out.write("</div>\n</div>\n");
	}
}
