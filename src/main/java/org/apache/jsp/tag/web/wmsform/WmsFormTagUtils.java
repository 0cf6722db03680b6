package org.apache.jsp.tag.web.wmsform;

import com.lanteza.util.TaglibUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * What the wmsform tags share: the page's form model (request attribute "formData") and its
 * properties, running a Spring form tag inside a simple tag, and HTML escaping.
 */
final class WmsFormTagUtils
{
	public static final String FORM_DATA = "formData";

	private WmsFormTagUtils()
	{
	}

	public static Object getFormData(JspContext context)
	{
		// findAttribute searches page, request, session, then application scope, so a page-scoped
		// formData hides the request one.
		return context.findAttribute(FORM_DATA);
	}

	/**
	 * The value of a property of the form model (a bean property or a map entry), or null.
	 */
	public static Object getProperty(JspContext context, String name)
	{
		Object formData = getFormData(context);
		if (formData == null || name == null)
			return null;
		// A missing key and a key mapped to null both give null. isReadable tells them apart.
		if (formData instanceof Map)
			return ((Map<?, ?>)formData).get(name);
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(formData);
		if (!wrapper.isReadableProperty(name))
			return null;
		return wrapper.getPropertyValue(name);
	}

	public static boolean isReadable(JspContext context, String name)
	{
		Object formData = getFormData(context);
		if (formData == null || name == null)
			return false;
		if (formData instanceof Map)
			return ((Map<?, ?>)formData).containsKey(name);
		return PropertyAccessorFactory.forBeanPropertyAccess(formData).isReadableProperty(name);
	}

	/**
	 * The items of a list property of the form model as strings.
	 */
	public static List<String> getOptions(JspContext context, String name)
	{
		List<String> retVal = new ArrayList<String>();
		Object value = getProperty(context, name);
		// A null or non-collection value gives an empty list. A null item becomes "null".
		if (value instanceof Collection)
		{
			for (Object item : (Collection<?>)value)
				retVal.add(String.valueOf(item));
		}
		return retVal;
	}

	public static boolean isTrue(String value)
	{
		// The match is case-insensitive, and null gives false. "Yes" is true and "1" is false.
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
	}

	public static String escape(Object value)
	{
		if (value == null)
			return "";
		return TaglibUtils.escapeHtml(value.toString());
	}

	/**
	 * Runs a classic tag (a Spring form tag) as the child of a simple tag, through its whole
	 * start, end and finally cycle.
	 */
	public static void runTag(Tag tag, SimpleTag parent, JspContext context) throws JspException
	{
		tag.setPageContext((PageContext)context);
		tag.setParent(new TagAdapter(parent));
		try
		{
			tag.doStartTag();
			tag.doEndTag();
		}
		catch (Throwable t)
		{
			// When doCatch returns normally, the exception is swallowed and runTag returns
			// normally.
			if (tag instanceof TryCatchFinally)
			{
				try
				{
					((TryCatchFinally)tag).doCatch(t);
				}
				catch (Throwable t2)
				{
					throw wrap(t2);
				}
			}
			else
			{
				throw wrap(t);
			}
		}
		finally
		{
			if (tag instanceof TryCatchFinally)
				((TryCatchFinally)tag).doFinally();
		}
	}

	private static JspException wrap(Throwable t)
	{
		if (t instanceof JspException)
			return (JspException)t;
		return new JspException(t);
	}

	/**
	 * The label of a property, "page.obj" from the message bundle, with a marker when required.
	 */
	public static void writeLabel(JspContext context, JspWriter out, String page, String obj, String cssClass, boolean required) throws java.io.IOException
	{
		// The for attribute uses the same escaped obj that writeInputFilter targets as the input
		// id.
		out.write("<label class=\"" + (cssClass != null ? cssClass : "control-label") + "\" for=\"" + escape(obj) + "\">");
		out.write(getlocalestring_tag.getLocaleString(context, page, obj, null));
		if (required)
			out.write(" <span class=\"required\">*</span>");
		out.write("</label>\n");
	}

	/**
	 * The key filter of a text input: "numerical" lets through digits and one decimal point,
	 * "integer" digits only, any other value is a regular expression the whole new text must
	 * match. Backspace, delete and tab always pass.
	 */
	public static void writeInputFilter(JspWriter out, String obj, String inputFilter) throws java.io.IOException
	{
		if (inputFilter == null || inputFilter.isEmpty())
			return;
		String id = escape(obj);
		out.write("<script>\n$('#" + id + "').keypress(function(event) {\n");
		out.write("\tif (event.keyCode==8 || event.keyCode==46 || event.keyCode==9)\n\t\treturn;\n");
		out.write("\tvar code = String.fromCharCode(event.which);\n");
		if (inputFilter.equals("integer"))
		{
			out.write("\tif (code.match(/[^0-9]/))\n\t\tevent.preventDefault();\n");
		}
		else
		{
			// newcode is the value with the key inserted at the cursor. For example, value "12.5",
			// cursor 2 and key "3" give "123.5".
			out.write("\tvar pos = $('#" + id + "').getCursorPosition();\n");
			out.write("\tvar newcode = $('#" + id + "').val().substring(0,pos)+code+$('#" + id + "').val().substring(pos);\n");
			// numerical requires a leading digit: "12." passes, while ".5" and "1.2.3" are
			// refused. For custom filters, backslashes are doubled before quotes are escaped,
			// because the reverse order would also double the backslash added before each quote.
			if (inputFilter.equals("numerical"))
				out.write("\tif (!/^[0-9]+(\\.[0-9]*)?$/.test(newcode))\n\t\tevent.preventDefault();\n");
			else
				out.write("\tif (!new RegExp(\"" + inputFilter.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"g\").test(newcode))\n\t\tevent.preventDefault();\n");
		}
		out.write("});\n</script>\n");
	}
}
