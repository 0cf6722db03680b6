package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.web.servlet.tags.form.ErrorsTag;

/**
 * Tag wmsform:errors: the errors of the form model's property path, in an element of class
 * cssClass (nothing when the property has no error).
 */
public final class errors_tag extends SimpleTagSupport
{
	private String path;
	private String cssClass;

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setCssClass(String cssClass)
	{
		this.cssClass = cssClass;
	}

	public void doTag() throws JspException, IOException
	{
		ErrorsTag errors = new ErrorsTag();
		errors.setPath(path);
		// Errors go in a div rather than the Spring tag's default span element.
		errors.setElement("div");
		// The class is set only when the attribute is given, so an absent attribute leaves the
		// Spring tag's own class handling alone.
		if (cssClass != null)
			errors.setCssClass(cssClass);
		WmsFormTagUtils.runTag(errors, this, getJspContext());
	}
}
