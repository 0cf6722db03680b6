package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.web.servlet.tags.form.CheckboxTag;

/**
 * Tag wmsform:editpropertycheckbox: a checkbox bound to the form model's boolean property obj,
 * labeled with "page.obj". The checkbox keeps the id the form tag gives it ("obj1"), which the
 * pages' scripts use.
 */
public final class editpropertycheckbox_tag extends SimpleTagSupport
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
		out.write("<div class=\"checkbox\" id=\"" + WmsFormTagUtils.escape(obj) + "Group\">\n<label>");
		// No id is set, so the checkbox keeps the id the form tag assigns. It runs inside the open
		// label, so the text that follows belongs to the same label.
		CheckboxTag checkbox = new CheckboxTag();
		checkbox.setPath(obj);
		WmsFormTagUtils.runTag(checkbox, this, getJspContext());
		// The leading space separates the box from the label text.
		out.write(" " + getlocalestring_tag.getLocaleString(getJspContext(), page, obj, null) + "</label>\n</div>\n");
	}
}
