/*
 * Writes the dialog for copying a transcoder encode: the modal frame, with a line naming the
 * source encode and a field for the new name, and a script. The page sets copyEncodeName and
 * copyEncodeDisplayName and then calls copyTranscoderEncodeShow. OK sends the copy request after
 * the modal has hidden.
 */
package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;

/**
 * Tag wmsdialog:copytranscoderencode: the dialog that copies an encode of a transcoder template
 * under a new name. copyTranscoderEncodeShow() opens it for the encode the page put in
 * copyEncodeName; OK posts the template, the encode and the new name to
 * .../transcoderencode/copy.htm.
 */
public final class copytranscoderencode_tag extends SimpleTagSupport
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
		// The span is left empty here. copyTranscoderEncodeShow fills it with
		// copyEncodeDisplayName, using text() so the name is not read as HTML.
		String body = "\t\t\t\t\t<p class=\"breakall\">" + getlocalestring_tag.getLocaleString(getJspContext(), page, "copyTranscoderEncodeDialog.message", null)
				+ " <b><span id=\"copyTranscoderEncodeSource\"></span></b></p>\n\t\t\t\t\t<label class=\"control-label\" for=\"copyTranscoderEncodeName\">"
				+ getlocalestring_tag.getLocaleString(getJspContext(), page, "copyTranscoderEncodeDialog.name", null)
				+ "</label>\n\t\t\t\t\t<input type=\"text\" id=\"copyTranscoderEncodeName\" class=\"form-control\" autocapitalize=\"none\"/>";
		WmsDialogTagUtils.writeDialog(context, out, "copyTranscoderEncode", getlocalestring_tag.getLocaleString(getJspContext(), page, "copyTranscoderEncodeDialog.title", null), body,
				"javascript:copyTranscoderEncodeClose()", "javascript:doCopyTranscoderEncode()");
		// There are two variables: copyEncodeDisplayName is only shown, while copyEncodeName is
		// the value posted as srcEncode.
		out.write("<script>\nvar copyEncodeName;\nvar copyEncodeDisplayName;\n\n");
		out.write("function copyTranscoderEncodeShow() {\n\t$('#copyTranscoderEncodeSource').text(copyEncodeDisplayName);\n\t$('#copyTranscoderEncodeName').val('');\n\t$('#copyTranscoderEncodeModal').modal('show');\n}\n\n");
		out.write("function copyTranscoderEncodeClose() {\n\t$('#copyTranscoderEncodeModal').modal('hide');\n}\n\n");
		// An empty new name returns without any action, and the dialog stays open.
		out.write("function doCopyTranscoderEncode() {\n\tvar dstEncode=$('#copyTranscoderEncodeName').val();\n\tif (dstEncode.length == 0)\n\t\treturn;\n");
		// Posting from the hidden.bs.modal event, with one(), sends the request once, after the
		// modal has closed.
		out.write("\t$('#copyTranscoderEncodeModal').one('hidden.bs.modal', function() {\n");
		// urlBase gives "server" when appType is absent or empty, otherwise
		// applications/{appType}. vhost, appName and templateName are fixed into the script when
		// the page is written, and each becomes an empty string when its attribute is missing.
		out.write("\t\tpostAJAXForm('" + WmsDialogTagUtils.urlBase(context) + "/transcoderencode/copy.htm','vhost=" + WmsDialogTagUtils.urlValue(context, "vhost")
				+ "&appName=" + WmsDialogTagUtils.urlValue(context, "appName") + "&templateName=" + WmsDialogTagUtils.urlValue(context, "templateName")
				+ "&srcEncode='+encodeURIComponent(copyEncodeName)+'&dstEncode='+encodeURIComponent(dstEncode));\n\t});\n");
		out.write("\tcopyTranscoderEncodeClose();\n}\n</script>\n");
	}
}
