package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsdialog:pantiltzoom: the place of the camera pan/tilt/zoom dialog.
 * panTiltZoomShow(vhost, appName, instanceName, streamName) loads the dialog page
 * (sourceControlDialog/view.htm, which opens itself) into it.
 */
public final class pantiltzoom_tag extends SimpleTagSupport
{
	private String page;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void doTag() throws JspException, IOException
	{
		JspWriter out = getJspContext().getOut();
		out.write("<div id=\"panTiltZoomDialog\"></div>\n<script>\n");
		out.write("function panTiltZoomShow(vhost, appName, instanceName, streamName) {\n");
		// Each argument goes through encodeURIComponent, so a name holding & or = stays inside its
		// own query parameter. For example, appName "a&b" is sent as "a%26b".
		out.write("\t$('#panTiltZoomDialog').load('sourceControlDialog/view.htm?vhost='+encodeURIComponent(vhost)+'&appName='+encodeURIComponent(appName)"
				+ "+'&instanceName='+encodeURIComponent(instanceName)+'&streamName='+encodeURIComponent(streamName));\n}\n</script>\n");
	}
}
