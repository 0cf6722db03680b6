/*
 * Serves an HTML help fragment for setting up a hardware encoder to publish a live stream to an
 * application. _jspService writes fixed markup in order. It calls localeTableHeader and
 * localeTableSubHeader to insert localized heading text, and evaluates EL expressions for the host
 * server, the host port and the HTML-escaped application name, all resolved through the page
 * context. The static fields and the fields set in _jspInit are shared by all requests, while each
 * request gets its own PageContext, which the finally block releases. Any failure other than
 * SkipPageException discards buffered output and is passed to the page context.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers_005fnewtek;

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

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;

public final class HelpBasic_005fen_jsp extends HttpJspBase implements JspSourceDependent {

	/**
	 * Binds the prefixed EL name wmsutil:escapeHtml to TaglibUtils.escapeHtml(String); only the
	 * application-name expression passes this mapper, and the other expressions call no functions
	 * and pass null.
	 */
	private static ProtectedFunctionMapper escapeHtmlFunctions = ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", TaglibUtils.class, "escapeHtml", new Class[] { String.class });
	private static final JspFactory jspFactory = JspFactory.getDefaultFactory();
	/**
	 * Lists the page and tag files this page depends on, returned by getDependants so the
	 * container can treat a change to any of them as making this page out of date; the initial
	 * capacity matches the four entries added below.
	 */
	private static List dependants = new ArrayList(4);

	static {
		dependants.add("/WEB-INF/jsp/taglibs.jsp");
		dependants.add("/WEB-INF/jsp/applications/common/publishers/ApplicationContentSettings.jsp");
		dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
		dependants.add("/WEB-INF/tags/re/mark.tag");
	}

	public Object getDependants() {
		return dependants;
	}

	private ExpressionFactory elExpressionFactory;

	private AnnotationProcessor annotationProcessor;

	/**
	 * Runs once before any request. The expression factory comes from the application's JSP
	 * context, and the annotation processor is read from a servlet-context attribute keyed by its
	 * class name, so the field is null when that attribute is not set.
	 */
	public void _jspInit() {
		elExpressionFactory = jspFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
		annotationProcessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
	}

	public void _jspDestroy() {
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {

		Object page = this;
		JspWriter _jspx_out = null;
		PageContext _jspx_page_context = null;

		try {
			response.setContentType("text/html");
			// The arguments give no error page URL, turn session participation on, set an
			// 8192-character output buffer and turn auto-flush on; the buffer is what lets the
			// catch block clear partial output.
			PageContext pageContext = _jspx_page_context = jspFactory.getPageContext(this, request, response, null, true, 8192, true);
			ServletContext application = pageContext.getServletContext();
			ServletConfig config = pageContext.getServletConfig();
			HttpSession session = pageContext.getSession();
			JspWriter out = pageContext.getOut();
			_jspx_out = out;

			out.write("\n\n\n\n\n\n\n\n");
			out.write('\r');
			out.write('\n');
			out.write("\n\n\n\n\n\n\n\n");
			out.write("\r\n\r\n<div class=\"row\">\r\n\t<div class=\"col-md-12\">\r\n\t\t<h4>\r\n\t\t\t");
			// Each locale helper writes its text straight to the current writer and returns false
			// in every case, so this early return is not taken; a true result would stop
			// rendering, and the finally block would still release the page context.
			if (localeTableHeader(_jspx_page_context))
				return;
			out.write("\r\n\t\t</h4>\r\n\t\t<p>\r\n\t\t\t");
			if (localeTableSubHeader(_jspx_page_context))
				return;
			out.write("\r\n\t\t</p>\r\n\t\t<table class=\"table table-striped table-condensed\">\r\n\t\t\t<tr>\r\n\t\t\t\t<td><b>Host - Server</b></td>\r\n\t\t\t\t<td>");
			// Evaluated as a String with the escape flag (last argument) false, so host server and
			// port are written as the expression yields them; a null result is coerced to an empty
			// string by EL.
			out.write((String) PageContextImpl.proprietaryEvaluate("${formData.hostServer}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
			out.write("</td>\r\n\t\t\t</tr>\r\n\t\t\t<tr>\r\n\t\t\t\t<td><b>Host - Port</b></td>\r\n\t\t\t\t<td>");
			out.write((String) PageContextImpl.proprietaryEvaluate("${formData.hostPort}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
			out.write("</td>\r\n\t\t\t</tr>\r\n\t\t\t<tr>\r\n\t\t\t\t<td><b>Application</b></td>\r\n\t\t\t\t<td>");
			// Runs appName through TaglibUtils.escapeHtml before it is placed inside the table
			// cell.
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (PageContext) _jspx_page_context, escapeHtmlFunctions, false));
			out.write("</td>\r\n\t\t\t</tr>\r\n\t\t\t<tr>\r\n\t\t\t\t<td><b>Stream Name</b></td>\r\n\t\t\t\t<td><i>The stream name you want to use</i></td>\r\n\t\t\t</tr>\r\n\t\t\t<tr>\r\n\t\t\t\t<td><b>Login</b></td>\r\n\t\t\t\t<td><i>A valid source user name and password</i></td>\r\n\t\t\t</tr>\r\n\t\t</table>\r\n\t</div>\r\n</div>\r\n");
			out.write("\r\n\r\n<h4>About NewTek TriCaster</h4>\r\n<p>NewTek TriCaster hardware encoders provide integrated video production and streaming systems for capturing and publishing live video to Wowza Streaming Engine&#8482; servers. Connect to this page in TriCaster's <strong>Configure Stream Connection</strong> panel (Standard Edition) or from the <strong>Auto-Config Connection</strong> window (Advanced Edition) to create connection settings in a configuration file, and then load the file to configure the TriCaster hardware encoder to publish a live stream to this application. For detailed instructions, see <a href=\"http://docs.vendor.example/docredirect.php?doc=tutorialIncomingPublishers_NewTek\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;How to connect NewTek TriCaster to Wowza Streaming Engine</a>.</p>\r\n\r\n<blockquote><strong>Note:</strong> NewTek is a <a href=\"http://docs.vendor.example/docredirect.php?doc=worksWithWowzaHome\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;Works with Wowza&#8482;</a> partner.</blockquote>\r\n");
			out.write("\r\n<h5>Authenticating Live Sources</h5>\r\n<p>By default, live applications in a Wowza Streaming Engine instance require that RTMP-based and RTSP-based sources provide a user name and password before they can connect. You can create user names and passwords for live sources on the <a href=\"javascript:lastServerMC='serverpublishers';loadAjaxSideBar('SB_Server.html','')\">Source Authentication page</a>.</p>\r\n\r\n<p>In your source connection settings, specify the source login information to use by selecting a source in the <strong>Source User Name</strong> list. This list displays the names of all sources that are configured for the Wowza Streaming Engine instance. The login information (user name and password) for the selected source is included in the application connection settings.</p>\r\n\r\n<p>To turn off the authentication requirement for RTMP-based and RTSP-based sources, click <strong>Source Security</strong> in the contents panel and configure the options to manage incoming connections.</p>");
		} catch (Throwable t) {
			// SkipPageException signals a deliberate stop, so it is dropped without clearing
			// output or reporting an error.
			if (!(t instanceof SkipPageException)) {
				JspWriter out = _jspx_out;
				// A nonzero buffer size means output may still be held in memory, and clearing it
				// keeps partial page content from preceding the error handling. clearBuffer throws
				// IOException once content has already been flushed; that case is ignored so the
				// original throwable is still handled.
				if (out != null && out.getBufferSize() != 0)
					try {
						out.clearBuffer();
					} catch (java.io.IOException e) {
					}
				// The context is null only if getPageContext itself failed. Otherwise
				// handlePageException forwards or rethrows according to the page's error setup,
				// which here has no error page URL.
				if (_jspx_page_context != null)
					_jspx_page_context.handlePageException(t);
			}
		} finally {
			// Runs on every exit path, including the early returns and exceptions, and hands the
			// page context back to the factory.
			jspFactory.releasePageContext(_jspx_page_context);
		}
	}

	/**
	 * Creates a fresh getlocalestring_tag on each call rather than pooling it. It applies the
	 * annotation processor's post-construct callback, gives the tag the page context, selects key
	 * tableHeader under page appconfig.publishers, and lets doTag write the looked-up text. If
	 * doTag throws, preDestroy is skipped and the throwable reaches the catch block in
	 * _jspService.
	 */
	private boolean localeTableHeader(PageContext _jspx_page_context) throws Throwable {
		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_wmsform_getlocalestring_0 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_getlocalestring_0);
		_jspx_th_wmsform_getlocalestring_0.setJspContext(_jspx_page_context);
		_jspx_th_wmsform_getlocalestring_0.setPage("appconfig.publishers");
		_jspx_th_wmsform_getlocalestring_0.setObj("tableHeader");
		_jspx_th_wmsform_getlocalestring_0.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_getlocalestring_0);
		return false;
	}

	/**
	 * Follows the same sequence as localeTableHeader with key tableSubHeader; the SimpleTag
	 * contract requires setJspContext and the attribute setters to run before doTag.
	 */
	private boolean localeTableSubHeader(PageContext _jspx_page_context) throws Throwable {
		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_wmsform_getlocalestring_1 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_getlocalestring_1);
		_jspx_th_wmsform_getlocalestring_1.setJspContext(_jspx_page_context);
		_jspx_th_wmsform_getlocalestring_1.setPage("appconfig.publishers");
		_jspx_th_wmsform_getlocalestring_1.setObj("tableSubHeader");
		_jspx_th_wmsform_getlocalestring_1.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_getlocalestring_1);
		return false;
	}
}
