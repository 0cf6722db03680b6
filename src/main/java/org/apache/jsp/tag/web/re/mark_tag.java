package org.apache.jsp.tag.web.re;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag re:mark, a remark: its body is a note for the page's authors and is not written.
 */
public final class mark_tag extends SimpleTagSupport
{
	/**
	 * The body fragment is never invoked, so nothing is written.
	 */
	public void doTag() throws JspException, IOException
	{
	}
}
