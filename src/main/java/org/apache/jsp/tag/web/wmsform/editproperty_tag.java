/*
 * Builds a form-group div with id "objGroup", an optional label, a column div holding a Spring
 * input or password field bound to path obj, and Spring's error output for the same path. The
 * input-filter markup is written last, after the group is closed. Each Spring tag is created
 * afresh on every call, configured, then run through WmsFormTagUtils.runTag with this tag as
 * parent.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.web.servlet.tags.form.ErrorsTag;
import org.springframework.web.servlet.tags.form.InputTag;
import org.springframework.web.servlet.tags.form.PasswordInputTag;

/**
 * Tag wmsform:editproperty: one labeled text field bound to the form model's property obj, with
 * the property's errors below it. inputType "password" makes a password field (showing the
 * current value), readonly "true" a read-only one; showTitle "false" leaves out the label,
 * required "true" marks it; inputFilter limits the keys the field takes.
 */
public final class editproperty_tag extends SimpleTagSupport
{
	private String page;
	private String obj;
	private String cssClass;
	private String cssSize;
	private String inputFilter;
	private String inputType;
	private String readonly;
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

	public void setCssClass(String cssClass)
	{
		this.cssClass = cssClass;
	}

	public void setCssSize(String cssSize)
	{
		this.cssSize = cssSize;
	}

	public void setInputFilter(String inputFilter)
	{
		this.inputFilter = inputFilter;
	}

	public void setInputType(String inputType)
	{
		this.inputType = inputType;
	}

	public void setReadonly(String readonly)
	{
		this.readonly = readonly;
	}

	public void setRequired(String required)
	{
		this.required = required;
	}

	public void setShowTitle(String showTitle)
	{
		this.showTitle = showTitle;
	}

	public void doTag() throws JspException, IOException
	{
		JspWriter out = getJspContext().getOut();
		out.write("<div class=\"form-group\" id=\"" + WmsFormTagUtils.escape(obj) + "Group\">\n");
		// Only the exact text "false", in any letter case, hides the label. A null showTitle or
		// any other value shows it.
		if (!"false".equalsIgnoreCase(showTitle))
			WmsFormTagUtils.writeLabel(getJspContext(), out, page, obj, null, WmsFormTagUtils.isTrue(required));
		// When cssSize is null the column defaults to "col-md-12". This column div wraps the input
		// alone and is closed before the errors.
		out.write("<div class=\"" + WmsFormTagUtils.escape(cssSize != null ? cssSize : "col-md-12") + "\">\n");

		InputTag input = null;
		if ("password".equalsIgnoreCase(inputType))
		{
			PasswordInputTag password = new PasswordInputTag();
			// By default Spring's password tag leaves the value empty. Showing the password fills
			// the field with the bound property's current value.
			password.setShowPassword(true);
			input = password;
		}
		else
		{
			input = new InputTag();
		}
		input.setPath(obj);
		// The field's id is obj itself, alongside the "objGroup" id of the container written
		// above.
		input.setId(obj);
		// When cssClass is null the field gets "form-control".
		input.setCssClass(cssClass != null ? cssClass : "form-control");
		if (WmsFormTagUtils.isTrue(readonly))
			input.setReadonly(true);
		WmsFormTagUtils.runTag(input, this, getJspContext());

		out.write("\n</div>\n");
		// The errors are written after the column div closes but still inside the form group. This
		// places them below the field with the class "help-block text-danger".
		ErrorsTag errors = new ErrorsTag();
		errors.setPath(obj);
		errors.setCssClass("help-block text-danger");
		WmsFormTagUtils.runTag(errors, this, getJspContext());
		out.write("</div>\n");

		// The filter for obj is written after the group div is closed.
		WmsFormTagUtils.writeInputFilter(out, obj, inputFilter);
	}
}
