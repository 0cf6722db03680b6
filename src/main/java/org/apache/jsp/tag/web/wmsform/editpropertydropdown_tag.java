/*
 * Builds a form-group div with id "objGroup", an optional label, and a selection for obj inside a
 * column div. getItems chooses the choices: the parsed options attribute, or else the model's
 * "objOptions" list, or else just the property's current value. With bind "false" the select
 * markup is written by hand and is not bound to the model. Otherwise Spring's SelectTag binds it
 * to path obj.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.web.servlet.tags.form.SelectTag;

/**
 * Tag wmsform:editpropertydropdown: a labeled selection for the form model's property obj. The
 * choices are the comma separated options attribute, or else the model's list property
 * "objOptions". bind "false" makes a plain selection that the form does not bind (the page's
 * script fills and reads it).
 */
public final class editpropertydropdown_tag extends SimpleTagSupport
{
	private String page;
	private String obj;
	private String options;
	private String bind;
	private String cssClassTitle;
	private String cssSize;
	private String required;
	private String showTitle;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void setObj(String obj)
	{
		this.obj = obj;
	}

	public void setOptions(String options)
	{
		this.options = options;
	}

	public void setBind(String bind)
	{
		this.bind = bind;
	}

	public void setCssClassTitle(String cssClassTitle)
	{
		this.cssClassTitle = cssClassTitle;
	}

	public void setCssSize(String cssSize)
	{
		this.cssSize = cssSize;
	}

	public void setRequired(String required)
	{
		this.required = required;
	}

	public void setShowTitle(String showTitle)
	{
		this.showTitle = showTitle;
	}

	/**
	 * When no options attribute is given and "objOptions" is not readable, the list holds one
	 * item, the property's current value. A null value becomes "".
	 */
	private List<String> getItems()
	{
		List<String> items = new ArrayList<String>();
		if (options == null)
		{
			if (WmsFormTagUtils.isReadable(getJspContext(), obj + "Options"))
				return WmsFormTagUtils.getOptions(getJspContext(), obj + "Options");
			Object value = WmsFormTagUtils.getProperty(getJspContext(), obj);
			items.add(value != null ? value.toString() : "");
			return items;
		}
		// The attribute is split on commas, each part is trimmed and empty parts are dropped. For
		// example " a, ,b" gives ["a","b"], and "" gives an empty list.
		for (String option : options.split(","))
		{
			if (!option.trim().isEmpty())
				items.add(option.trim());
		}
		return items;
	}

	public void doTag() throws JspException, IOException
	{
		JspWriter out = getJspContext().getOut();
		out.write("<div class=\"form-group\" id=\"" + WmsFormTagUtils.escape(obj) + "Group\">\n");
		// Only "false", in any letter case, hides the label. cssClassTitle is passed to the label
		// writer for this tag alone.
		if (!"false".equalsIgnoreCase(showTitle))
			WmsFormTagUtils.writeLabel(getJspContext(), out, page, obj, cssClassTitle, WmsFormTagUtils.isTrue(required));
		out.write("<div class=\"" + WmsFormTagUtils.escape(cssSize != null ? cssSize : "col-md-12") + "\">\n");

		List<String> items = getItems();
		// The hand-written select marks no option as selected. Each item is both an option's value
		// and its text, each passed through escape.
		if ("false".equalsIgnoreCase(bind))
		{
			out.write("<select id=\"" + WmsFormTagUtils.escape(obj) + "\" name=\"" + WmsFormTagUtils.escape(obj) + "\" class=\"form-control\">\n");
			for (String item : items)
				out.write("<option value=\"" + WmsFormTagUtils.escape(item) + "\">" + WmsFormTagUtils.escape(item) + "</option>\n");
			out.write("</select>\n");
		}
		else
		{
			// Spring's SelectTag receives the item strings and binds path obj, so the option
			// matching the model's value is rendered as selected.
			SelectTag select = new SelectTag();
			select.setPath(obj);
			select.setId(obj);
			select.setCssClass("form-control");
			select.setItems(items);
			WmsFormTagUtils.runTag(select, this, getJspContext());
		}
		out.write("\n</div>\n</div>\n");
	}
}
