/*
 * Reads the form model's "warningMessages" property and writes each message as a div inside an
 * alert-warning box with id "pageWarning". A collection gives one entry per element. Any other
 * non-null value gives one entry unless its text is empty.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:pagewarning: the form model's warnings (warningMessages), in an alert box that is
 * hidden when there are none.
 */
public final class pagewarning_tag extends SimpleTagSupport
{
	public void doTag() throws JspException, IOException
	{
		List<String> messages = new ArrayList<String>();
		Object value = WmsFormTagUtils.getProperty(getJspContext(), "warningMessages");
		if (value instanceof Collection)
		{
			// A null element is written as the text "null", through String.valueOf.
			for (Object message : (Collection<?>)value)
				messages.add(String.valueOf(message));
		}
		else if (value != null && !value.toString().isEmpty())
		{
			messages.add(value.toString());
		}

		JspWriter out = getJspContext().getOut();
		// The box is always written. It is only hidden with display:none when no messages were
		// found, so the id "pageWarning" always exists.
		out.write("<div id=\"pageWarning\" class=\"alert alert-warning\"" + (messages.isEmpty() ? " style=\"display:none\"" : "") + ">");
		for (String message : messages)
			out.write("<div>" + WmsFormTagUtils.escape(message) + "</div>");
		out.write("</div>\n");
	}
}
