package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag wmsform:viewtargetpropertyrow: one hidden table row showing a stream target property (the
 * counterpart of edittargetpropertyrow): its name, the form model's value of obj and a help
 * popover. group is written into the row's start tag as the marker attribute the page's script
 * shows the row by.
 */
public final class viewtargetpropertyrow_tag extends SimpleTagSupport
{
	/**
	 * The name and the description come from two different bundle pages.
	 */
	private static final String NAME_PAGE = "appconfig.streamTargets.wizard.configureTarget";
	private static final String DESCRIPTION_PAGE = "appconfigAdv.advancedTables.streamTarget.description";

	private String obj;
	private String group;

	public void setObj(String obj)
	{
		this.obj = obj;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public void doTag() throws JspException, IOException
	{
		JspWriter out = getJspContext().getOut();
		String objName = getlocalestring_tag.getLocaleString(getJspContext(), NAME_PAGE, obj, null);
		// The default for a missing description includes the name, so objName must be looked up
		// first.
		String objDesc = getlocalestring_tag.getLocaleString(getJspContext(), DESCRIPTION_PAGE, obj, "Missing description for " + objName);
		Object value = WmsFormTagUtils.getProperty(getJspContext(), obj);
		String id = WmsFormTagUtils.escape(obj);

		// group goes into the start tag as it is, so it must be a whole attribute or be empty.
		out.write("<tr " + (group != null ? group : "") + " style=\"display:none\">\n");
		// The name is written unescaped in the cell but escaped in the popover title.
		out.write("\t<td>" + objName + "</td>\n");
		out.write("\t<td id=\"" + id + "View\">" + WmsFormTagUtils.escape(value) + "</td>\n");
		out.write("\t<td>\n\t\t<i id=\"" + id + "ViewDesc\" class=\"fa fa-question-circle fa-2x\" style=\"float:right\" rel=\"popover\" data-html=\"true\" data-content=\""
				+ WmsFormTagUtils.escape(objDesc) + "\" data-trigger=\"click\" data-animation=\"true\" data-placement=\"left\" data-delay=\"150\" data-original-title=\""
				+ WmsFormTagUtils.escape(objName) + "\"></i>\n");
		// Each row starts its own popover by the icon's id, so obj must be unique on the page.
		out.write("\t\t<script>$(\"#" + id + "ViewDesc\").popover();</script>\n\t</td>\n</tr>\n");
	}
}
