/*
 * Writes the confirmation dialog for deleting a transcoder encode: the modal frame with a question
 * naming the encode, and a script. The page sets deleteEncode and calls deleteEncodeShow. OK posts
 * the delete request after the modal has hidden.
 */
package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;

/**
 * Tag wmsdialog:deletetranscoderencode: the dialog that confirms deleting an encode of a
 * transcoder template. deleteEncodeShow() opens it for the encode the page put in deleteEncode;
 * OK posts the template and the encode to .../transcoderencode/delete.htm.
 */
public final class deletetranscoderencode_tag extends SimpleTagSupport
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
		// The question ends with the encode's name, which deleteEncodeShow puts into the span.
		String body = "\t\t\t\t\t<p class=\"breakall\">" + getlocalestring_tag.getLocaleString(getJspContext(), page, "deleteTranscoderEncodeDialog.message", null)
				+ " <b><span id=\"deleteTranscoderEncodeName\"></span></b>?</p>";
		WmsDialogTagUtils.writeDialog(context, out, "deleteTranscoderEncode", getlocalestring_tag.getLocaleString(getJspContext(), page, "deleteTranscoderEncodeDialog.title", null), body,
				"javascript:deleteEncodeClose()", "javascript:doDeleteEncode()");
		// deleteEncode is a page-wide variable set by the page, and it is read both when the
		// dialog opens and when OK posts.
		out.write("<script>\nvar deleteEncode;\n\n");
		out.write("function deleteEncodeShow() {\n\t$('#deleteTranscoderEncodeName').text(deleteEncode);\n\t$('#deleteTranscoderEncodeModal').modal('show');\n}\n\n");
		out.write("function deleteEncodeClose() {\n\t$('#deleteTranscoderEncodeModal').modal('hide');\n}\n\n");
		// Unlike the other dialogs, this one has no input to check, so OK always posts.
		out.write("function doDeleteEncode() {\n\t$('#deleteTranscoderEncodeModal').one('hidden.bs.modal', function() {\n");
		// The request goes to the same base as the copy dialog. vhost, appName and templateName
		// are fixed on the server, and the encode name is encoded in the browser.
		out.write("\t\tpostAJAXForm('" + WmsDialogTagUtils.urlBase(context) + "/transcoderencode/delete.htm','vhost=" + WmsDialogTagUtils.urlValue(context, "vhost")
				+ "&appName=" + WmsDialogTagUtils.urlValue(context, "appName") + "&templateName=" + WmsDialogTagUtils.urlValue(context, "templateName")
				+ "&encodeName='+encodeURIComponent(deleteEncode));\n\t});\n");
		out.write("\tdeleteEncodeClose();\n}\n</script>\n");
	}
}
