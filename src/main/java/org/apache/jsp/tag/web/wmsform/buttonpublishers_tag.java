package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:buttonpublishers: the tile of one encoder on the publishers page: its picture (src)
 * and name ("page.obj"), followed by the tag's body and a link to the encoder's documentation
 * (href). Clicking the tile calls the page's publisherClick(buttonNumber); the page's script
 * finds the parts by the ids publisherBtnN, encoderBtnN and encoderBtnTextN.
 */
public final class buttonpublishers_tag extends SimpleTagSupport
{
	private String buttonNumber;
	private String src;
	private String page;
	private String obj;
	private String href;

	public void setButtonNumber(String buttonNumber)
	{
		this.buttonNumber = buttonNumber;
	}

	public void setSrc(String src)
	{
		this.src = src;
	}

	public void setPage(String page)
	{
		this.page = page;
	}

	public void setObj(String obj)
	{
		this.obj = obj;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	public void doTag() throws JspException, IOException
	{
		JspWriter out = getJspContext().getOut();
		// The number is escaped once and reused in every id and in the click call. Example:
		// buttonNumber "2" gives publisherBtn2, encoderBtn2, encoderBtnText2 and
		// publisherClick('2').
		String number = WmsFormTagUtils.escape(buttonNumber);
		out.write("<div id=\"publisherBtn" + number + "\" class=\"col-md-3 publisher-button\" onclick=\"javascript:publisherClick('" + number + "')\">\n");
		out.write("\t<div id=\"encoderBtn" + number + "\" class=\"btn btn-publisher\">\n");
		out.write("\t\t<img src=\"" + WmsFormTagUtils.escape(src) + "\" alt=\"\"/>\n");
		out.write("\t\t<div id=\"encoderBtnText" + number + "\">" + getlocalestring_tag.getLocaleString(getJspContext(), page, obj, null) + "</div>\n");
		out.write("\t</div>\n");
		// The body is written between the tile and the info link. With no body, nothing is added
		// there.
		if (getJspBody() != null)
			getJspBody().invoke(null);
		// A null or empty href leaves out the link. stopPropagation stops a click on the link from
		// also reaching the tile's publisherClick handler.
		if (href != null && !href.isEmpty())
			out.write("\t<a href=\"" + WmsFormTagUtils.escape(href) + "\" target=\"_blank\" onclick=\"event.stopPropagation();\"><i class=\"fa fa-info-circle\"></i></a>\n");
		out.write("</div>\n");
	}
}
