package org.apache.jsp.tag.web.wmsdialog;

import com.lanteza.util.TaglibUtils;

import java.io.IOException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspWriter;

import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;

/**
 * What the wmsdialog tags share: the modal dialog frame (title, body, Cancel and OK buttons) and
 * the page values the dialogs put into their requests.
 */
final class WmsDialogTagUtils
{
	private WmsDialogTagUtils()
	{
	}

	/**
	 * A page attribute (such as vhost or appName) as a URL query value.
	 */
	public static String urlValue(JspContext context, String name)
	{
		// A missing attribute gives an empty value rather than the text "null", so the query
		// string keeps its shape.
		Object value = context.findAttribute(name);
		return value == null ? "" : TaglibUtils.urlEncode(value.toString());
	}

	/**
	 * The start of the requests' URLs: "server" for the server's own pages (no application type),
	 * otherwise "applications/appType".
	 */
	public static String urlBase(JspContext context)
	{
		Object appType = context.findAttribute("appType");
		// An empty appType counts as none, so the base is never "applications/" with nothing after
		// it.
		if (appType == null || appType.toString().isEmpty())
			return "server";
		return "applications/" + TaglibUtils.urlEncode(appType.toString());
	}

	/**
	 * Element ids are id + "Modal" and id + "ModalLabel", which the tags' scripts select. Title,
	 * body and scripts are written exactly as given. cancelScript serves both the header x and
	 * Cancel.
	 */
	public static void writeDialog(JspContext context, JspWriter out, String id, String title, String body, String cancelScript, String okScript) throws IOException
	{
		out.write("<div id=\"" + id + "Modal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"" + id + "ModalLabel\" aria-hidden=\"true\">\n");
		// Returning false stops Enter in a field from submitting the form; only the OK script
		// acts.
		out.write("\t<div class=\"modal-dialog\">\n\t\t<div class=\"modal-content\">\n\t\t\t<form class=\"form-modal\" onsubmit=\"return false;\"><fieldset>\n");
		out.write("\t\t\t\t<div class=\"modal-header\">\n\t\t\t\t\t<button type=\"button\" class=\"close\" onclick=\"" + cancelScript + "\">x</button>\n");
		out.write("\t\t\t\t\t<h4 id=\"" + id + "ModalLabel\" class=\"modal-title\">" + title + "</h4>\n\t\t\t\t</div>\n");
		out.write("\t\t\t\t<div class=\"modal-body\">\n" + body + "\n\t\t\t\t</div>\n");
		out.write("\t\t\t\t<div class=\"modal-footer\">\n");
		out.write("\t\t\t\t\t<button type=\"button\" class=\"btn btn-default\" onclick=\"" + cancelScript + "\">" + getlocalestring_tag.getLocaleString(context, "common", "cancel", null) + "</button>\n");
		out.write("\t\t\t\t\t<button type=\"button\" class=\"btn btn-primary\" onclick=\"" + okScript + "\">" + getlocalestring_tag.getLocaleString(context, "common", "ok", null) + "</button>\n");
		out.write("\t\t\t\t</div>\n\t\t\t</fieldset></form>\n\t\t</div>\n\t</div>\n</div>\n");
	}
}
