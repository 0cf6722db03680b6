/*
 * Renders the basic view of a generic publisher type for an application: a back link to the
 * application's publishers page, then a localized heading and a localized description. _jspService
 * first runs setEncoderName, which stores the value other under the attribute encoderName through
 * a pooled JSTL set tag. It then writes markup interleaved with EL output and three
 * getlocalestring_tag lookups under page appconfig.publishers. The set-tag pool is created in
 * _jspInit, shared by all requests and released in _jspDestroy, so get and reuse must stay paired
 * on each normal path.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers_005fother;

import com.lanteza.util.TaglibUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;

public final class EditBasic_jsp extends HttpJspBase implements JspSourceDependent {

	/**
	 * Lets the back link's EL call wmsutil:escapeHtml, which resolves to
	 * TaglibUtils.escapeHtml(String).
	 */
	private static ProtectedFunctionMapper escapeHtmlFunctions = ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", TaglibUtils.class, "escapeHtml", new Class[] { String.class });
	private static final JspFactory jspFactory = JspFactory.getDefaultFactory();
	/**
	 * Holds three resources, reported by getDependants, whose changes the container treats as
	 * making this page out of date.
	 */
	private static List dependants = new ArrayList(3);

	static {
		dependants.add("/WEB-INF/jsp/taglibs.jsp");
		dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
		dependants.add("/WEB-INF/tags/re/mark.tag");
	}

	public Object getDependants() {
		return dependants;
	}

	/**
	 * Pool of JSTL SetTag handlers shared across requests; every handler borrowed with get must be
	 * handed back with reuse.
	 */
	private TagHandlerPool setVarTagPool;

	private ExpressionFactory elExpressionFactory;

	private AnnotationProcessor annotationProcessor;

	/**
	 * The pool has to exist before the first request because setEncoderName borrows from it;
	 * annotationProcessor is applied around each getlocalestring_tag.
	 */
	public void _jspInit() {
		setVarTagPool = TagHandlerPool.getTagHandlerPool(getServletConfig());
		elExpressionFactory = jspFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
		annotationProcessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
	}

	/**
	 * Releases the pooled SetTag handlers once the servlet is taken out of service.
	 */
	public void _jspDestroy() {
		setVarTagPool.release();
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {

		Object page = this;
		JspWriter _jspx_out = null;
		PageContext _jspx_page_context = null;

		try {
			response.setContentType("text/html");
			PageContext pageContext = _jspx_page_context = jspFactory.getPageContext(this, request, response, null, true, 8192, true);
			ServletContext application = pageContext.getServletContext();
			ServletConfig config = pageContext.getServletConfig();
			HttpSession session = pageContext.getSession();
			JspWriter out = pageContext.getOut();
			_jspx_out = out;

			out.write("\n\n\n\n\n\n\n\n");
			out.write('\n');
			out.write('\n');
			out.write('\n');
			// Must run before any later output that relies on encoderName; it returns true only
			// when the set tag's doEndTag asks to skip the rest of the page.
			if (setEncoderName(_jspx_page_context))
				return;
			// The writes below assemble javascript:loadApplication('<escaped
			// appName>','<appType>','publishers'); for appName live and appType live, the href
			// becomes javascript:loadApplication('live','live','publishers'). Only appName passes
			// through escapeHtml.
			out.write("\n\n<p><a href=\"javascript:loadApplication('");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (PageContext) _jspx_page_context, escapeHtmlFunctions, false));
			out.write('\'');
			out.write(',');
			out.write('\'');
			out.write((String) PageContextImpl.proprietaryEvaluate("${appType}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
			out.write("','publishers')\"><i class=\"fa fa-arrow-left\"></i>");
			// Writes the localized link text inside the anchor, after the arrow icon.
			if (localeReturnLink(_jspx_page_context))
				return;
			out.write("</a></p>\n\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t<h4 style=\"padding-top: 0px\">\n\t\t\t");
			if (localeEncoderName(_jspx_page_context))
				return;
			out.write("\n\t\t</h4>\n\t</div>\n</div>\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t<p>\n\t\t\t");
			if (localeEncoderDescription(_jspx_page_context))
				return;
			out.write("\n\t\t</p>\n\t</div>\n</div>\n");
		} catch (Throwable t) {
			if (!(t instanceof SkipPageException)) {
				JspWriter out = _jspx_out;
				if (out != null && out.getBufferSize() != 0)
					try {
						out.clearBuffer();
					} catch (java.io.IOException e) {
					}
				if (_jspx_page_context != null)
					_jspx_page_context.handlePageException(t);
			}
		} finally {
			// Releases the page context on every exit, including the early returns after helper
			// calls.
			jspFactory.releasePageContext(_jspx_page_context);
		}
	}

	/**
	 * Borrows a SetTag, marks it top-level with a null parent and names the variable encoderName.
	 * Unless doStartTag returns SKIP_BODY, the literal body other is written into a pushed
	 * BodyContent when the tag asks for buffering, or straight to the page writer for
	 * EVAL_BODY_INCLUDE. doEndTag then stores the body as the value, in page scope since no scope
	 * is given.
	 */
	private boolean setEncoderName(PageContext _jspx_page_context) throws Throwable {
		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		String _jspx_th_c_set_0_var = "encoderName";
		org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_0 = (org.apache.taglibs.standard.tag.rt.core.SetTag) setVarTagPool.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
		_jspx_th_c_set_0.setPageContext(_jspx_page_context);
		_jspx_th_c_set_0.setParent(null);
		_jspx_th_c_set_0.setVar(_jspx_th_c_set_0_var);
		int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
		if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				// pushBody swaps the page writer for a BodyContent, so other is captured as the
				// value and not sent to the client.
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_0.setBodyContent((BodyContent) out);
				_jspx_th_c_set_0.doInitBody();
			}
			do {
				out.write("other");
				int evalDoAfterBody = _jspx_th_c_set_0.doAfterBody();
				// Repeats the body only while the tag returns EVAL_BODY_AGAIN; for any other value
				// the loop ends after one pass.
				if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			// popBody restores the previous writer; without it, later output would go into the
			// tag's buffer.
			if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = _jspx_page_context.popBody();
		}
		// SKIP_PAGE makes this return true so _jspService stops. In both branches the handler goes
		// back to the pool first, but an exception thrown earlier leaves it unreturned.
		if (_jspx_th_c_set_0.doEndTag() == Tag.SKIP_PAGE) {
			setVarTagPool.reuse(_jspx_th_c_set_0);
			return true;
		}
		setVarTagPool.reuse(_jspx_th_c_set_0);
		return false;
	}

	/**
	 * Each locale helper builds a new getlocalestring_tag, runs the post-construct callback, sets
	 * the page context, page appconfig.publishers and one key, lets doTag write the text, then
	 * runs preDestroy. All of them return false, so the caller's early return is never taken. This
	 * one uses key incoming.returnlink.
	 */
	private boolean localeReturnLink(PageContext _jspx_page_context) throws Throwable {
		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_wmsform_getlocalestring_0 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_getlocalestring_0);
		_jspx_th_wmsform_getlocalestring_0.setJspContext(_jspx_page_context);
		_jspx_th_wmsform_getlocalestring_0.setPage("appconfig.publishers");
		_jspx_th_wmsform_getlocalestring_0.setObj("incoming.returnlink");
		_jspx_th_wmsform_getlocalestring_0.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_getlocalestring_0);
		return false;
	}

	/**
	 * Uses key encoders.other.name, written inside the h4 heading.
	 */
	private boolean localeEncoderName(PageContext _jspx_page_context) throws Throwable {
		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_wmsform_getlocalestring_1 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_getlocalestring_1);
		_jspx_th_wmsform_getlocalestring_1.setJspContext(_jspx_page_context);
		_jspx_th_wmsform_getlocalestring_1.setPage("appconfig.publishers");
		_jspx_th_wmsform_getlocalestring_1.setObj("encoders.other.name");
		_jspx_th_wmsform_getlocalestring_1.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_getlocalestring_1);
		return false;
	}

	/**
	 * Uses key encoders.other.description, written inside the paragraph below the heading.
	 */
	private boolean localeEncoderDescription(PageContext _jspx_page_context) throws Throwable {
		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_wmsform_getlocalestring_2 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_getlocalestring_2);
		_jspx_th_wmsform_getlocalestring_2.setJspContext(_jspx_page_context);
		_jspx_th_wmsform_getlocalestring_2.setPage("appconfig.publishers");
		_jspx_th_wmsform_getlocalestring_2.setObj("encoders.other.description");
		_jspx_th_wmsform_getlocalestring_2.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_getlocalestring_2);
		return false;
	}
}
