/*
 * Writes the dialog for a new application: the modal frame from WmsDialogTagUtils, with a name
 * field, and a script. In the script, newApplicationShow records the type and opens the modal, and
 * doNewApplication posts once the modal has hidden.
 */
package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;

/**
 * Tag wmsdialog:addapplication: the dialog that asks for the name of a new application.
 * newApplicationShow(appType) opens it; OK posts vhost, appType and the name to
 * applications/new.htm.
 */
public final class addapplication_tag extends SimpleTagSupport
{
	private String page;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void doTag() throws JspException, IOException
	{
		JspContext context = getJspContext();
		JspWriter out = context.getOut();
		// The label text comes from the message bundle named by the page attribute.
		String body = "\t\t\t\t\t<label class=\"control-label\" for=\"newApplicationName\">" + getlocalestring_tag.getLocaleString(getJspContext(), page, "addApplicationDialog.name", null)
				+ "</label>\n\t\t\t\t\t<input type=\"text\" id=\"newApplicationName\" class=\"form-control\" autocapitalize=\"none\"/>";
		WmsDialogTagUtils.writeDialog(context, out, "addApplication", getlocalestring_tag.getLocaleString(getJspContext(), page, "addApplicationDialog.title", null), body,
				"javascript:newApplicationClose()", "javascript:doNewApplication()");
		// newApplicationType is a page-wide variable that newApplicationShow sets, so it keeps the
		// type between opening the dialog and pressing OK.
		out.write("<script>\nvar newApplicationType;\n\n");
		out.write("function newApplicationShow(appType) {\n\tnewApplicationType=appType;\n\t$('#newApplicationName').val('');\n\t$('#addApplicationModal').modal('show');\n}\n\n");
		out.write("function newApplicationClose() {\n\t$('#addApplicationModal').modal('hide');\n}\n\n");
		// An empty name returns without any action, so the dialog stays open.
		out.write("function doNewApplication() {\n\tvar appName=$('#newApplicationName').val();\n\tif (appName.length == 0)\n\t\treturn;\n");
		// The post is registered to run on the hidden.bs.modal event, and one() makes it run only
		// once per OK.
		out.write("\t$('#addApplicationModal').one('hidden.bs.modal', function() {\n");
		// The vhost is URL-encoded on the server when the page is written. The type and the name
		// are encoded in the browser with encodeURIComponent.
		out.write("\t\tpostAJAXForm('applications/new.htm','vhost=" + WmsDialogTagUtils.urlValue(context, "vhost")
				+ "&appType='+encodeURIComponent(newApplicationType)+'&appName='+encodeURIComponent(appName));\n\t});\n");
		out.write("\tnewApplicationClose();\n}\n</script>\n");
	}
}
