/*
 * Renders the HTML form page for setting up an encoder publisher. _jspService writes fixed markup
 * and calls one private render method per custom tag, in page order. Each render method returns
 * true only when its tag's doEndTag asks to skip the rest of the page, and _jspService then
 * returns at once. Classic tag handlers come from three TagHandlerPool fields that are created in
 * _jspInit and released in _jspDestroy. Simple tags are created fresh on each call and passed
 * through the annotation processor. The page ends with c:set blocks that store localized messages
 * in page variables, followed by a script that embeds appName and appType through the mapped
 * urlEncode and escapeHtml EL functions.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers_005fsony;

import com.lanteza.util.TaglibUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.jsp.tag.web.re.mark_tag;
import org.apache.jsp.tag.web.wmsdialog.pantiltzoom_tag;
import org.apache.jsp.tag.web.wmsform.buttonprimary_tag;
import org.apache.jsp.tag.web.wmsform.editproperty_tag;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;
import org.apache.jsp.tag.web.wmsform.setpagetitle_tag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.springframework.web.servlet.tags.form.HiddenInputTag;

public final class EditBasic_jsp extends HttpJspBase 
		implements JspSourceDependent {

	/**
	 * Binds the EL function name wmsutil:urlEncode to the static TaglibUtils.urlEncode(String).
	 * Every expression here that calls urlEncode passes this map to proprietaryEvaluate; without
	 * it the prefixed call would have nothing to resolve to.
	 */
	private static ProtectedFunctionMapper _jspx_fnmap_1 = 
			ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", TaglibUtils.class, "urlEncode", new Class[] {java.lang.String.class});
	/**
	 * Binds wmsutil:escapeHtml to TaglibUtils.escapeHtml(String). It is used only by the three
	 * escapeHtml expressions in the closing script, each of which writes its value inside
	 * JavaScript string or URL text.
	 */
	private static ProtectedFunctionMapper _jspx_fnmap_2 = 
			ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", TaglibUtils.class, "escapeHtml", new Class[] {java.lang.String.class});
	
	/**
	 * Single factory shared by all instances. _jspInit uses it to reach the application's
	 * ExpressionFactory, and _jspService uses it to get a PageContext per request and to hand that
	 * context back in its finally block.
	 */
	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

	/**
	 * Holds the paths of the included page and the ten tag files this page depends on. It is
	 * filled once in the static block and handed out by getDependants, so the container can tell
	 * that a change to any listed file affects this page.
	 */
	private static List jspDependants;

	/**
	 * Pool of c:set handlers shared by the seven c:set render methods. Each method takes a handler
	 * with get, drives it through start, body and end, and then gives it back with reuse.
	 */
	private TagHandlerPool _jspx_tagPool_c_set_var;
	/**
	 * Pool of form:hidden handlers that are configured with a path attribute only. It serves the
	 * vhost, uiAppName, uiAppType, instanceName, section and version fields, and each handler is
	 * returned in a finally block so it goes back even when the tag throws.
	 */
	private TagHandlerPool _005fjspx_tagPool_form_hidden_path;
	/**
	 * Separate pool for form:hidden handlers that carry a dynamic value attribute as well as a
	 * path. It serves driverName and ptzEnabled, so handlers set up with the extra attribute are
	 * kept apart from the path-only ones.
	 */
	private TagHandlerPool _005fjspx_tagPool_form_hidden_value_path;

	/**
	 * EL ExpressionFactory of the web application, looked up once in _jspInit through the JSP
	 * application context of the servlet context.
	 */
	private ExpressionFactory
			elExpressionFactory;
	/**
	 * Read in _jspInit from the servlet context attribute keyed by the AnnotationProcessor class
	 * name. Every simple tag created with new is passed to AnnotationHelper.postConstruct before
	 * use and to preDestroy after doTag.
	 */
	private AnnotationProcessor annotationProcessor;

	static {
		// The initial capacity of 11 matches the eleven paths added below, so the list never has
		// to grow.
		jspDependants = new ArrayList(11);
		jspDependants.add("/WEB-INF/jsp/taglibs.jsp");
		jspDependants.add("/WEB-INF/tags/wmsform/setpagetitle.tag");
		jspDependants.add("/WEB-INF/tags/re/mark.tag");
		jspDependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
		jspDependants.add("/WEB-INF/tags/wmsdialog/pantiltzoom.tag");
		jspDependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
		jspDependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
		jspDependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
		jspDependants.add("/WEB-INF/tags/wmsform/errors.tag");
		jspDependants.add("/WEB-INF/tags/wmsform/warnings.tag");
		jspDependants.add("/WEB-INF/tags/wmsform/buttonprimary.tag");
	}

	/**
	 * Returns the shared static list itself rather than a copy, so every caller sees the same
	 * eleven entries.
	 */
	public Object getDependants() {
		return jspDependants;
	}

	/**
	 * Runs once before the first request. The pools must exist before _jspService runs, because
	 * every pooled render method calls get on them and would fail on a null field.
	 */
	public void _jspInit() {
		_jspx_tagPool_c_set_var = TagHandlerPool
				.getTagHandlerPool(getServletConfig());
		_005fjspx_tagPool_form_hidden_path = TagHandlerPool
				.getTagHandlerPool(getServletConfig());
		_005fjspx_tagPool_form_hidden_value_path = TagHandlerPool
				.getTagHandlerPool(getServletConfig());
		// Walks from the factory to the JspApplicationContext of this servlet context and keeps
		// its ExpressionFactory.
		elExpressionFactory = _jspxFactory
				.getJspApplicationContext(getServletConfig().getServletContext())
				.getExpressionFactory();
		annotationProcessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(
				AnnotationProcessor.class.getName());
	}

	/**
	 * Called when the servlet is taken out of service. It releases the handlers held by all three
	 * pools, so no render method may run after it.
	 */
	public void _jspDestroy() {
		_jspx_tagPool_c_set_var.release();
		_005fjspx_tagPool_form_hidden_path.release();
		_005fjspx_tagPool_form_hidden_value_path.release();
	}

	/**
	 * Writes the page strictly top to bottom, because each render call emits its tag's output at
	 * the current writer position. Any render method that returns true ends the response with
	 * whatever was written so far. Every Throwable, including the Throwable declared by the render
	 * methods, is caught here rather than passed to the container.
	 */
	public void _jspService(HttpServletRequest request,
			HttpServletResponse response) throws java.io.IOException,
			ServletException {

		Object page = this;
		Object _jspx_page = page;

		JspWriter _jspx_out = null;
		PageContext _jspx_page_context = null;

		try {
			// The content type is set before getPageContext obtains the page writer. The servlet
			// API applies the content type to a writer only if it is set before that writer is
			// obtained.
			response.setContentType("text/html");
			// The arguments are this servlet, the request and response, no error page URL (null),
			// a session (true), an 8192 character buffer and autoFlush (true). With autoFlush, a
			// full buffer is sent to the client, so only output still in the buffer can be cleared
			// if an error occurs later.
			PageContext pageContext = _jspxFactory.getPageContext(this,
					request, response, null, true, 8192, true);
			_jspx_page_context = pageContext;
			pageContext.getServletContext();
			pageContext.getServletConfig();
			pageContext.getSession();
			JspWriter out = pageContext.getOut();
			_jspx_out = out;
			// The leading blank lines are written as literal text before any tag output.
			out.write("\n\n\n\n\n\n\n\n");

			out.write("\n\n\n\n");
			// The page title tag runs first, before any visible markup. Like every simple-tag
			// method here, it returns false, so this early return is never taken for it.
			if (renderSetPageTitle(pageContext))
				return;
			out.write('\n');
			// Emits the pan-tilt-zoom dialog markup, using the same page key as the title.
			if (renderPanTiltZoom(pageContext))
				return;
			out.write('\n');
			out.write('\n');
			// Captures an appName and vhost query string into the page variable queryParam.
			// Nothing is written to the page, because the c:set body is buffered rather than
			// shown.
			if (renderQueryParamSet(pageContext))
				return;
			// The back link runs returnStreamFile, which is defined in the closing script and
			// reloads the application view.
			out.write("\n\n<p><a href=\"javascript:returnStreamFile()\"><i class=\"fa fa-arrow-left\"></i>");
			if (renderReturnLinkLabel(pageContext))
				return;
			out.write("</a></p>\n<p>");
			if (renderRequiredFieldLabel(pageContext))
				return;
			out.write("</p>\n\n");
			// Emits the mark tag. The tag's body is the fixed sentence supplied by Helper.invoke0.
			if (renderMark(pageContext))
				return;
			// Each hidden field in this fieldset is a Spring form:hidden bound by path to a
			// property of the form-backing object. The order of these calls only affects the order
			// of the inputs in the markup.
			out.write("\n<fieldset>\n\t");
			if (renderHiddenVhost(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			if (renderHiddenUiAppName(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			if (renderHiddenUiAppType(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			if (renderHiddenInstanceName(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			if (renderHiddenSection(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			if (renderHiddenVersion(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			// driverName and ptzEnabled come from the value pool because each one also sets a
			// fixed value attribute.
			if (renderHiddenDriverName(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			if (renderHiddenPtzEnabled(pageContext))
				return;
			out.write("\n</fieldset>\n\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t");
			// Static heading block. The localized description text is inserted into the lead
			// paragraph by the next call.
			out.write("\n\t\t<div class=\"media\">\n\t\t\t<!-- removed. Sony's requirement. <img src=\"img/sony-logo.png\" /> -->\n\t\t\t<div class=\"media-body\">\n\t\t\t\t<p class=\"h2 cite\">\n\t\t\t\t\tSony<br />\n\t\t\t\t</p>\n\t\t\t\t<p class=\"lead\">\n\t\t\t\t\t");
			if (renderDescriptionLabel(pageContext))
				return;
			out.write("\n\t\t\t\t</p>\n\t\t\t</div>\n\t\t</div>\n\t</div>\n</div>\n\n\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t");
			// The stream name field is marked required. It is followed by an empty alert div with
			// a fixed id, which the document-ready script hides on load.
			if (renderEditStreamFileName(pageContext))
				return;
			out.write("\n\t\t<div id=\"publishersStreamFileNameWarnings\" class=\"alert alert-danger\"></div>\n\n\t\t");
			// This field renders the input that the script's document-ready handler makes editable
			// by removing its readonly attribute.
			if (renderEditCameraIpAddress(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			out.write('\t');
			if (renderEditCameraUsername(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			out.write('\t');
			if (renderEditCameraPassword(pageContext))
				return;
			out.write('\n');
			out.write('\t');
			out.write('\t');
			// Second password field. Its element id, cameraPassword2, is one of the error-message
			// ids that createConnection hides before posting.
			if (renderEditCameraPassword2(pageContext))
				return;
			out.write("\n\t\t<br/>\n\t\t");
			// Renders the CreateConnectionRTSP button, whose click runs createConnection. The
			// document-ready handler removes the disabled class from the element with that id.
			if (renderCreateConnectionButton(pageContext))
				return;
			out.write("\n\t\t<br />\n\t\t<br />\n\t\t<b>");
			if (renderConfigureEncoderLabel(pageContext))
				return;
			out.write("</b>\n\t\t<br />\n\t\t<div class=\"container\">\n\t\t\t");
			if (renderConfigureEncoder2Label(pageContext))
				return;
			out.write("\n\t\t</div>\n\t</div>\n</div>\n\n");
			// The six c:set blocks store localized validation texts in page variables named by
			// their var attributes. They run after all form markup, so nothing written above them
			// can read these variables.
			if (renderDupStreamFileNameSet(pageContext))
				return;
			out.write('\n');
			if (renderBlankNameSet(pageContext))
				return;
			out.write('\n');
			if (renderInvalidNameSet(pageContext))
				return;
			out.write('\n');
			if (renderInvalidNameLengthSet(pageContext))
				return;
			out.write('\n');
			if (renderNotANumberSet(pageContext))
				return;
			out.write('\n');
			if (renderPasswordMismatchSet(pageContext))
				return;
			// The script has three parts. On document ready it hides the warnings div, unlocks the
			// IP field and enables the button. returnStreamFile calls loadApplication with
			// appName, appType and the fixed section 'publishers'. createConnection hides the old
			// error messages and posts the form via postAJAXForm.
			out.write("\n\n<script>\n//default page layout\n$(document).ready(function() {\n\t$('#publishersStreamFileNameWarnings').hide();\n\t$('#cameraIpAddress').removeAttr('readonly');\n\t$('#CreateConnectionRTSP').removeClass('disabled');\n});\n\nfunction returnStreamFile() \n{\n\tloadApplication('");
			// The final argument to proprietaryEvaluate turns off XML escaping by the evaluator,
			// so the only processing this value gets is the mapped escapeHtml call before it lands
			// inside a single-quoted JavaScript string.
			out.write((java.lang.String) PageContextImpl
					.proprietaryEvaluate(
							"${wmsutil:escapeHtml(appName)}",
							java.lang.String.class, (PageContext) _jspx_page_context,
							_jspx_fnmap_2, false));
			// These three characters close the first string argument, add a comma and open the
			// second, giving loadApplication('appName','appType','publishers').
			out.write('\'');
			out.write(',');
			out.write('\'');
			out.write((java.lang.String) PageContextImpl.proprietaryEvaluate(
					"${wmsutil:escapeHtml(appType)}", java.lang.String.class,
					(PageContext) _jspx_page_context, _jspx_fnmap_2, false));
			out.write("','publishers');\n}\n\nfunction createConnection() \n{\n\t$('#publishersStreamFileNameErrorMsg').hide();\n\t$('#cameraIpAddressErrorMsg').hide();\n\t$('#cameraUsernameErrorMsg').hide();\n\t$('#cameraPasswordErrorMsg').hide();\n\t$('#cameraPassword2ErrorMsg').hide();\n\n\tpostAJAXForm(\"applications/");
			// appType forms part of the AJAX URL path, so it uses the escapeHtml mapping like the
			// other values inside script strings.
			out.write((java.lang.String) PageContextImpl.proprietaryEvaluate(
					"${wmsutil:escapeHtml(appType)}", java.lang.String.class,
					(PageContext) _jspx_page_context, _jspx_fnmap_2, false));
			out.write("/publishers/encoder/Sony.htm\",'appType=");
			// The appType and appName values in the form-encoded data string go through urlEncode,
			// not escapeHtml, because they are joined with & and = into parameter pairs.
			out.write((java.lang.String) PageContextImpl.proprietaryEvaluate(
					"${wmsutil:urlEncode(appType)}", java.lang.String.class,
					(PageContext) _jspx_page_context, _jspx_fnmap_1, false));
			out.write("&appName=");
			out.write((java.lang.String) PageContextImpl
					.proprietaryEvaluate(
							"${wmsutil:urlEncode(appName)}",
							java.lang.String.class, (PageContext) _jspx_page_context,
							_jspx_fnmap_1, false));
			out.write("');\n}\n</script>\n");
		} catch (Throwable t) {
			// SkipPageException means a tag asked to end the page, so it is dropped quietly and
			// the output written so far stays. Any other throwable triggers an attempt to clear
			// the buffer and is then handed to handlePageException.
			if (!(t instanceof SkipPageException)) {
				JspWriter out = _jspx_out;
				// A buffer size of 0 means output is unbuffered and cannot be taken back.
				// clearBuffer throws IOException once the response is committed, and that
				// exception is ignored so the original error still reaches the page context.
				if (out != null && out.getBufferSize() != 0)
					try {
						out.clearBuffer();
					} catch (IOException e) {
					}
				// The context is null only if getPageContext itself threw, in which case there is
				// nothing to report through.
				if (_jspx_page_context != null)
					_jspx_page_context.handlePageException(t);
			}
		} finally {
			// Runs on every exit from _jspService, including the early returns after SKIP_PAGE, so
			// the page context is always given back to the factory.
			_jspxFactory.releasePageContext(_jspx_page_context);
		}
	}

	/**
	 * Creates a setpagetitle simple tag, not from a pool, and calls postConstruct before
	 * setJspContext and preDestroy after doTag. If doTag throws, preDestroy is skipped and the
	 * exception goes up to _jspService's catch block. Always returns false, because simple tags
	 * have no end-tag result that could request SKIP_PAGE.
	 */
	private boolean renderSetPageTitle(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		setpagetitle_tag _jspx_th_setpagetitle_0 = new setpagetitle_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_setpagetitle_0);
		_jspx_th_setpagetitle_0.setJspContext(_jspx_page_context);
		_jspx_th_setpagetitle_0.setPage("publishersSony");
		_jspx_th_setpagetitle_0.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_setpagetitle_0);
		return false;
	}

	/**
	 * Same simple-tag sequence as renderSetPageTitle, for the pan-tilt-zoom dialog tag with the
	 * same page key. Its output goes directly to the page writer.
	 */
	private boolean renderPanTiltZoom(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		pantiltzoom_tag _jspx_th_pantiltzoom_0 = new pantiltzoom_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_pantiltzoom_0);
		_jspx_th_pantiltzoom_0.setJspContext(_jspx_page_context);
		_jspx_th_pantiltzoom_0.setPage("publishersSony");
		_jspx_th_pantiltzoom_0.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_pantiltzoom_0);
		return false;
	}

	/**
	 * Drives c:set through the classic body-tag protocol. If doStartTag returns SKIP_BODY, no body
	 * is produced. If it returns EVAL_BODY_INCLUDE, the body writes to the current writer.
	 * Otherwise the body is buffered into a pushed BodyContent, which c:set reads at doEndTag. For
	 * example, if both encoded values are ab and cd, the captured body is a newline, a tab,
	 * appName=ab&vhost=cd and a newline.
	 */
	private boolean renderQueryParamSet(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		SetTag _jspx_th_c_set_0 = (SetTag) _jspx_tagPool_c_set_var
				.get(SetTag.class);
		// The handler's parent is null because it is a top-level tag. setPageContext must come
		// before doStartTag, since the handler stores its result through that context.
		_jspx_th_c_set_0.setPageContext(_jspx_page_context);
		_jspx_th_c_set_0.setParent(null);
		_jspx_th_c_set_0.setVar("queryParam");
		int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
		if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				// Pushing replaces the local out with a BodyContent, so the writes in the loop go
				// into the tag's body rather than to the page.
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_0
						.setBodyContent((BodyContent) out);
				_jspx_th_c_set_0.doInitBody();
			}
			do {
				out.write("\n\tappName=");
				out.write((java.lang.String) PageContextImpl
						.proprietaryEvaluate(
								"${wmsutil:urlEncode(appName)}",
								java.lang.String.class, (PageContext) _jspx_page_context,
								_jspx_fnmap_1, false));
				out.write("&vhost=");
				out.write((java.lang.String) PageContextImpl
						.proprietaryEvaluate(
								"${wmsutil:urlEncode(vhost)}",
								java.lang.String.class, (PageContext) _jspx_page_context,
								_jspx_fnmap_1, false));
				out.write('\n');
				// The body is written again only while doAfterBody returns EVAL_BODY_AGAIN. A
				// c:set handler returns something else after the first pass, so the loop runs
				// once.
				int evalDoAfterBody = _jspx_th_c_set_0.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			// The pop is done under the same condition as the push, which keeps the page context's
			// writer stack balanced and restores the page writer before doEndTag.
			if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = _jspx_page_context.popBody();
		}
		// On SKIP_PAGE the handler is still returned to the pool before the method returns true to
		// stop the page.
		if (_jspx_th_c_set_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
			return true;
		}
		_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
		return false;
	}

	/**
	 * Writes the localized text for key incoming.returnlink from the appconfig.publishers page
	 * bundle as the label of the back link.
	 */
	private boolean renderReturnLinkLabel(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_0 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_0);
		_jspx_th_getlocalestring_0.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_0.setPage("appconfig.publishers");
		_jspx_th_getlocalestring_0.setObj("incoming.returnlink");
		_jspx_th_getlocalestring_0.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_0);
		return false;
	}

	/**
	 * Writes the common requiredField text. It is shown above the form as the explanation for the
	 * required markers.
	 */
	private boolean renderRequiredFieldLabel(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_1 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_1);
		_jspx_th_getlocalestring_1.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_1.setPage("common");
		_jspx_th_getlocalestring_1.setObj("requiredField");
		_jspx_th_getlocalestring_1.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_1);
		return false;
	}

	/**
	 * Gives the mark tag a Helper fragment with discriminator 0 and no push-body counter. The mark
	 * tag decides if and where the fragment's fixed text is written by invoking it.
	 */
	private boolean renderMark(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		mark_tag _jspx_th_mark_0 = new mark_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_mark_0);
		_jspx_th_mark_0.setJspContext(_jspx_page_context);
		_jspx_th_mark_0.setJspBody(new Helper(0, _jspx_page_context,
				_jspx_th_mark_0, null));
		_jspx_th_mark_0.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_mark_0);
		return false;
	}

	/**
	 * Drives a pooled Spring form:hidden handler through start, end, catch and finally. The
	 * push-body counter stays at 0 because no body is pushed, so the pop loop in the catch block
	 * does nothing. doFinally and reuse sit in finally so the handler returns to its pool on a
	 * SKIP_PAGE return and on an exception.
	 */
	private boolean renderHiddenVhost(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		HiddenInputTag _jspx_th_form_hidden_0 = (HiddenInputTag) _005fjspx_tagPool_form_hidden_path
				.get(HiddenInputTag.class);
		_jspx_th_form_hidden_0.setPageContext(_jspx_page_context);
		_jspx_th_form_hidden_0.setParent(null);
		// The path names the property on the bound form object whose value the hidden input
		// carries.
		_jspx_th_form_hidden_0.setPath("vhost");
		int[] _jspx_push_body_count_form_hidden_0 = new int[] { 0 };
		try {
			int _jspx_eval_form_hidden_0 = 0;
			if (true) {
				_jspx_eval_form_hidden_0 = _jspx_th_form_hidden_0.doStartTag();
			}
			// The doStartTag result is stored but not used to decide anything. Only the doEndTag
			// result can stop the page.
			if (_jspx_th_form_hidden_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				return true;
			}
		} catch (Throwable _jspx_exception) {
			// Pops as many bodies as were pushed while this tag ran before handing the throwable
			// to doCatch, so the page writer is restored first.
			while (_jspx_push_body_count_form_hidden_0[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_form_hidden_0.doCatch(_jspx_exception);
		} finally {
			_jspx_th_form_hidden_0.doFinally();
			_005fjspx_tagPool_form_hidden_path
					.reuse(_jspx_th_form_hidden_0);
		}
		return false;
	}

	/**
	 * Same pooled hidden-input sequence as renderHiddenVhost, bound to the uiAppName property.
	 */
	private boolean renderHiddenUiAppName(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		HiddenInputTag _jspx_th_form_hidden_1 = (HiddenInputTag) _005fjspx_tagPool_form_hidden_path
				.get(HiddenInputTag.class);
		_jspx_th_form_hidden_1.setPageContext(_jspx_page_context);
		_jspx_th_form_hidden_1.setParent(null);
		_jspx_th_form_hidden_1.setPath("uiAppName");
		int[] _jspx_push_body_count_form_hidden_1 = new int[] { 0 };
		try {
			int _jspx_eval_form_hidden_1 = 0;
			if (true) {
				_jspx_eval_form_hidden_1 = _jspx_th_form_hidden_1.doStartTag();
			}
			if (_jspx_th_form_hidden_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				return true;
			}
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_form_hidden_1[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_form_hidden_1.doCatch(_jspx_exception);
		} finally {
			_jspx_th_form_hidden_1.doFinally();
			_005fjspx_tagPool_form_hidden_path
					.reuse(_jspx_th_form_hidden_1);
		}
		return false;
	}

	/**
	 * Same pooled hidden-input sequence, bound to the uiAppType property.
	 */
	private boolean renderHiddenUiAppType(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		HiddenInputTag _jspx_th_form_hidden_2 = (HiddenInputTag) _005fjspx_tagPool_form_hidden_path
				.get(HiddenInputTag.class);
		_jspx_th_form_hidden_2.setPageContext(_jspx_page_context);
		_jspx_th_form_hidden_2.setParent(null);
		_jspx_th_form_hidden_2.setPath("uiAppType");
		int[] _jspx_push_body_count_form_hidden_2 = new int[] { 0 };
		try {
			int _jspx_eval_form_hidden_2 = 0;
			if (true) {
				_jspx_eval_form_hidden_2 = _jspx_th_form_hidden_2.doStartTag();
			}
			if (_jspx_th_form_hidden_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				return true;
			}
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_form_hidden_2[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_form_hidden_2.doCatch(_jspx_exception);
		} finally {
			_jspx_th_form_hidden_2.doFinally();
			_005fjspx_tagPool_form_hidden_path
					.reuse(_jspx_th_form_hidden_2);
		}
		return false;
	}

	/**
	 * Same pooled hidden-input sequence, bound to the instanceName property.
	 */
	private boolean renderHiddenInstanceName(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		HiddenInputTag _jspx_th_form_hidden_3 = (HiddenInputTag) _005fjspx_tagPool_form_hidden_path
				.get(HiddenInputTag.class);
		_jspx_th_form_hidden_3.setPageContext(_jspx_page_context);
		_jspx_th_form_hidden_3.setParent(null);
		_jspx_th_form_hidden_3.setPath("instanceName");
		int[] _jspx_push_body_count_form_hidden_3 = new int[] { 0 };
		try {
			int _jspx_eval_form_hidden_3 = 0;
			if (true) {
				_jspx_eval_form_hidden_3 = _jspx_th_form_hidden_3.doStartTag();
			}
			if (_jspx_th_form_hidden_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				return true;
			}
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_form_hidden_3[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_form_hidden_3.doCatch(_jspx_exception);
		} finally {
			_jspx_th_form_hidden_3.doFinally();
			_005fjspx_tagPool_form_hidden_path
					.reuse(_jspx_th_form_hidden_3);
		}
		return false;
	}

	/**
	 * Same pooled hidden-input sequence, bound to the section property.
	 */
	private boolean renderHiddenSection(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		HiddenInputTag _jspx_th_form_hidden_4 = (HiddenInputTag) _005fjspx_tagPool_form_hidden_path
				.get(HiddenInputTag.class);
		_jspx_th_form_hidden_4.setPageContext(_jspx_page_context);
		_jspx_th_form_hidden_4.setParent(null);
		_jspx_th_form_hidden_4.setPath("section");
		int[] _jspx_push_body_count_form_hidden_4 = new int[] { 0 };
		try {
			int _jspx_eval_form_hidden_4 = 0;
			if (true) {
				_jspx_eval_form_hidden_4 = _jspx_th_form_hidden_4.doStartTag();
			}
			if (_jspx_th_form_hidden_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				return true;
			}
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_form_hidden_4[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_form_hidden_4.doCatch(_jspx_exception);
		} finally {
			_jspx_th_form_hidden_4.doFinally();
			_005fjspx_tagPool_form_hidden_path
					.reuse(_jspx_th_form_hidden_4);
		}
		return false;
	}

	/**
	 * Same pooled hidden-input sequence, bound to the version property.
	 */
	private boolean renderHiddenVersion(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		HiddenInputTag _jspx_th_form_hidden_5 = (HiddenInputTag) _005fjspx_tagPool_form_hidden_path
				.get(HiddenInputTag.class);
		_jspx_th_form_hidden_5.setPageContext(_jspx_page_context);
		_jspx_th_form_hidden_5.setParent(null);
		_jspx_th_form_hidden_5.setPath("version");
		int[] _jspx_push_body_count_form_hidden_5 = new int[] { 0 };
		try {
			int _jspx_eval_form_hidden_5 = 0;
			if (true) {
				_jspx_eval_form_hidden_5 = _jspx_th_form_hidden_5.doStartTag();
			}
			if (_jspx_th_form_hidden_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				return true;
			}
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_form_hidden_5[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_form_hidden_5.doCatch(_jspx_exception);
		} finally {
			_jspx_th_form_hidden_5.doFinally();
			_005fjspx_tagPool_form_hidden_path
					.reuse(_jspx_th_form_hidden_5);
		}
		return false;
	}

	/**
	 * Hidden input for driverName, taken from the value pool. Apart from the extra attribute, its
	 * lifecycle matches the other hidden fields.
	 */
	private boolean renderHiddenDriverName(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		HiddenInputTag _jspx_th_form_hidden_6 = (HiddenInputTag) _005fjspx_tagPool_form_hidden_value_path
				.get(HiddenInputTag.class);
		_jspx_th_form_hidden_6.setPageContext(_jspx_page_context);
		_jspx_th_form_hidden_6.setParent(null);
		_jspx_th_form_hidden_6.setPath("driverName");
		// A null namespace URI adds value as a plain dynamic attribute with a fixed literal, on
		// top of the path binding.
		_jspx_th_form_hidden_6.setDynamicAttribute(
				null,
				"value",
				new String(
						"Sony")
						);
		int[] _jspx_push_body_count_form_hidden_6 = new int[] { 0 };
		try {
			int _jspx_eval_form_hidden_6 = 0;
			if (true) {
				_jspx_eval_form_hidden_6 = _jspx_th_form_hidden_6.doStartTag();
			}
			if (_jspx_th_form_hidden_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				return true;
			}
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_form_hidden_6[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_form_hidden_6.doCatch(_jspx_exception);
		} finally {
			_jspx_th_form_hidden_6.doFinally();
			_005fjspx_tagPool_form_hidden_value_path
					.reuse(_jspx_th_form_hidden_6);
		}
		return false;
	}

	/**
	 * Hidden input for ptzEnabled, taken from the value pool like driverName.
	 */
	private boolean renderHiddenPtzEnabled(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		HiddenInputTag _jspx_th_form_hidden_7 = (HiddenInputTag) _005fjspx_tagPool_form_hidden_value_path
				.get(HiddenInputTag.class);
		_jspx_th_form_hidden_7.setPageContext(_jspx_page_context);
		_jspx_th_form_hidden_7.setParent(null);
		_jspx_th_form_hidden_7.setPath("ptzEnabled");
		// The fixed value is the literal string true, not a boolean, because dynamic attributes
		// are passed as objects.
		_jspx_th_form_hidden_7.setDynamicAttribute(null, "value", new String(
				"true"));
		int[] _jspx_push_body_count_form_hidden_7 = new int[] { 0 };
		try {
			int _jspx_eval_form_hidden_7 = 0;
			if (true) {
				_jspx_eval_form_hidden_7 = _jspx_th_form_hidden_7.doStartTag();
			}
			if (_jspx_th_form_hidden_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				return true;
			}
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_form_hidden_7[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_form_hidden_7.doCatch(_jspx_exception);
		} finally {
			_jspx_th_form_hidden_7.doFinally();
			_005fjspx_tagPool_form_hidden_value_path
					.reuse(_jspx_th_form_hidden_7);
		}
		return false;
	}

	/**
	 * Writes the localized description from the encoder's page bundle into the lead paragraph of
	 * the heading.
	 */
	private boolean renderDescriptionLabel(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_2 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_2);
		_jspx_th_getlocalestring_2.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_2.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_getlocalestring_2.setObj("description");
		_jspx_th_getlocalestring_2.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_2);
		return false;
	}

	/**
	 * Renders the required, editable stream-file-name property from the encoder's page bundle. The
	 * warnings div written after it is the script's target for name problems.
	 */
	private boolean renderEditStreamFileName(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		editproperty_tag _jspx_th_editproperty_0 = new editproperty_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_editproperty_0);
		_jspx_th_editproperty_0.setJspContext(_jspx_page_context);
		_jspx_th_editproperty_0.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_editproperty_0.setObj("publishersStreamFileName");
		_jspx_th_editproperty_0.setRequired("true");
		_jspx_th_editproperty_0.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_editproperty_0);
		return false;
	}

	/**
	 * Renders the required camera IP address field.
	 */
	private boolean renderEditCameraIpAddress(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		editproperty_tag _jspx_th_editproperty_1 = new editproperty_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_editproperty_1);
		_jspx_th_editproperty_1.setJspContext(_jspx_page_context);
		_jspx_th_editproperty_1.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_editproperty_1.setObj("cameraIpAddress");
		_jspx_th_editproperty_1.setRequired("true");
		_jspx_th_editproperty_1.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_editproperty_1);
		return false;
	}

	/**
	 * Renders the required camera username field with the default input type.
	 */
	private boolean renderEditCameraUsername(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		editproperty_tag _jspx_th_editproperty_2 = new editproperty_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_editproperty_2);
		_jspx_th_editproperty_2.setJspContext(_jspx_page_context);
		_jspx_th_editproperty_2.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_editproperty_2.setObj("cameraUsername");
		_jspx_th_editproperty_2.setRequired("true");
		_jspx_th_editproperty_2.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_editproperty_2);
		return false;
	}

	/**
	 * Same as the username field, but setInputType("password") makes the field a password input.
	 */
	private boolean renderEditCameraPassword(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		editproperty_tag _jspx_th_editproperty_3 = new editproperty_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_editproperty_3);
		_jspx_th_editproperty_3.setJspContext(_jspx_page_context);
		_jspx_th_editproperty_3.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_editproperty_3.setObj("cameraPassword");
		_jspx_th_editproperty_3.setInputType("password");
		_jspx_th_editproperty_3.setRequired("true");
		_jspx_th_editproperty_3.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_editproperty_3);
		return false;
	}

	/**
	 * Second required password input. It matches the first apart from its property name.
	 */
	private boolean renderEditCameraPassword2(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		editproperty_tag _jspx_th_editproperty_4 = new editproperty_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_editproperty_4);
		_jspx_th_editproperty_4.setJspContext(_jspx_page_context);
		_jspx_th_editproperty_4.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_editproperty_4.setObj("cameraPassword2");
		_jspx_th_editproperty_4.setInputType("password");
		_jspx_th_editproperty_4.setRequired("true");
		_jspx_th_editproperty_4.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_editproperty_4);
		return false;
	}

	/**
	 * Renders the primary button with a camera icon. Its onClick runs createConnection from the
	 * closing script, which posts the form rather than submitting it normally.
	 */
	private boolean renderCreateConnectionButton(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		buttonprimary_tag _jspx_th_buttonprimary_0 = new buttonprimary_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_buttonprimary_0);
		_jspx_th_buttonprimary_0.setJspContext(_jspx_page_context);
		_jspx_th_buttonprimary_0.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_buttonprimary_0.setObj("CreateConnectionRTSP");
		_jspx_th_buttonprimary_0.setOnClick("javascript:createConnection()");
		_jspx_th_buttonprimary_0.setIcon("fa fa-video-camera");
		_jspx_th_buttonprimary_0.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_buttonprimary_0);
		return false;
	}

	/**
	 * Writes the bold configureEncoder heading text from the encoder bundle.
	 */
	private boolean renderConfigureEncoderLabel(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_3 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_3);
		_jspx_th_getlocalestring_3.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_3.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_getlocalestring_3.setObj("configureEncoder");
		_jspx_th_getlocalestring_3.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_3);
		return false;
	}

	/**
	 * Writes the configureEncoder2 text inside the container div below that heading.
	 */
	private boolean renderConfigureEncoder2Label(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_4 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_4);
		_jspx_th_getlocalestring_4.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_4.setPage("appconfig.publishers.encoders.sony");
		_jspx_th_getlocalestring_4.setObj("configureEncoder2");
		_jspx_th_getlocalestring_4.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_4);
		return false;
	}

	/**
	 * Same c:set protocol as renderQueryParamSet, but the body is a nested localized-string tag.
	 * Its text is captured into the pushed BodyContent and so becomes the value of
	 * dupStreamFileNameError instead of appearing on the page.
	 */
	private boolean renderDupStreamFileNameSet(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		SetTag _jspx_th_c_set_1 = (SetTag) _jspx_tagPool_c_set_var
				.get(SetTag.class);
		_jspx_th_c_set_1.setPageContext(_jspx_page_context);
		_jspx_th_c_set_1.setParent(null);
		_jspx_th_c_set_1.setVar("dupStreamFileNameError");
		int _jspx_eval_c_set_1 = _jspx_th_c_set_1.doStartTag();
		if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_1
						.setBodyContent((BodyContent) out);
				_jspx_th_c_set_1.doInitBody();
			}
			do {
				out.write('\n');
				out.write('\t');
				// The c:set handler is passed as the JspTag parent, so the nested tag can find its
				// enclosing tag.
				if (renderDupStreamFileNameText((JspTag) _jspx_th_c_set_1,
						_jspx_page_context))
					return true;
				out.write('\n');
				int evalDoAfterBody = _jspx_th_c_set_1.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = _jspx_page_context.popBody();
		}
		if (_jspx_th_c_set_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_1);
			return true;
		}
		_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_1);
		return false;
	}

	/**
	 * getOut on the page context returns the BodyContent pushed by the caller, so the
	 * StreamFileName.dup text is written into the c:set body, not into the page.
	 */
	private boolean renderDupStreamFileNameText(JspTag _jspx_th_c_set_1,
			PageContext _jspx_page_context) throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_5 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_5);
		_jspx_th_getlocalestring_5.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_5.setParent(_jspx_th_c_set_1);
		_jspx_th_getlocalestring_5.setPage("common");
		_jspx_th_getlocalestring_5.setObj("StreamFileName.dup");
		_jspx_th_getlocalestring_5.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_5);
		return false;
	}

	/**
	 * Captures the common emptyField text into blankNameError, using the same buffered-body
	 * sequence as the other message setters.
	 */
	private boolean renderBlankNameSet(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		SetTag _jspx_th_c_set_2 = (SetTag) _jspx_tagPool_c_set_var
				.get(SetTag.class);
		_jspx_th_c_set_2.setPageContext(_jspx_page_context);
		_jspx_th_c_set_2.setParent(null);
		_jspx_th_c_set_2.setVar("blankNameError");
		int _jspx_eval_c_set_2 = _jspx_th_c_set_2.doStartTag();
		if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_2
						.setBodyContent((BodyContent) out);
				_jspx_th_c_set_2.doInitBody();
			}
			do {
				out.write('\n');
				out.write('\t');
				if (renderBlankNameText((JspTag) _jspx_th_c_set_2,
						_jspx_page_context))
					return true;
				out.write('\n');
				int evalDoAfterBody = _jspx_th_c_set_2.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = _jspx_page_context.popBody();
		}
		if (_jspx_th_c_set_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_2);
			return true;
		}
		_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_2);
		return false;
	}

	/**
	 * Nested tag for blankNameError. Its parent is the enclosing c:set, and its output goes into
	 * that tag's body.
	 */
	private boolean renderBlankNameText(JspTag _jspx_th_c_set_2,
			PageContext _jspx_page_context) throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_6 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_6);
		_jspx_th_getlocalestring_6.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_6.setParent(_jspx_th_c_set_2);
		_jspx_th_getlocalestring_6.setPage("common");
		_jspx_th_getlocalestring_6.setObj("emptyField");
		_jspx_th_getlocalestring_6.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_6);
		return false;
	}

	/**
	 * Captures the common invalidFileName text into invalidNameError.
	 */
	private boolean renderInvalidNameSet(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		SetTag _jspx_th_c_set_3 = (SetTag) _jspx_tagPool_c_set_var
				.get(SetTag.class);
		_jspx_th_c_set_3.setPageContext(_jspx_page_context);
		_jspx_th_c_set_3.setParent(null);
		_jspx_th_c_set_3.setVar("invalidNameError");
		int _jspx_eval_c_set_3 = _jspx_th_c_set_3.doStartTag();
		if (_jspx_eval_c_set_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_3
						.setBodyContent((BodyContent) out);
				_jspx_th_c_set_3.doInitBody();
			}
			do {
				out.write('\n');
				out.write('\t');
				if (renderInvalidNameText((JspTag) _jspx_th_c_set_3,
						_jspx_page_context))
					return true;
				out.write('\n');
				int evalDoAfterBody = _jspx_th_c_set_3.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_c_set_3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = _jspx_page_context.popBody();
		}
		if (_jspx_th_c_set_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_3);
			return true;
		}
		_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_3);
		return false;
	}

	/**
	 * Nested tag for invalidNameError. It writes into the body pushed by renderInvalidNameSet.
	 */
	private boolean renderInvalidNameText(JspTag _jspx_th_c_set_3,
			PageContext _jspx_page_context) throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_7 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_7);
		_jspx_th_getlocalestring_7.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_7.setParent(_jspx_th_c_set_3);
		_jspx_th_getlocalestring_7.setPage("common");
		_jspx_th_getlocalestring_7.setObj("invalidFileName");
		_jspx_th_getlocalestring_7.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_7);
		return false;
	}

	/**
	 * Captures the common invalidFileNameLength text into invalidNameLengthError.
	 */
	private boolean renderInvalidNameLengthSet(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		SetTag _jspx_th_c_set_4 = (SetTag) _jspx_tagPool_c_set_var
				.get(SetTag.class);
		_jspx_th_c_set_4.setPageContext(_jspx_page_context);
		_jspx_th_c_set_4.setParent(null);
		_jspx_th_c_set_4.setVar("invalidNameLengthError");
		int _jspx_eval_c_set_4 = _jspx_th_c_set_4.doStartTag();
		if (_jspx_eval_c_set_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_4
						.setBodyContent((BodyContent) out);
				_jspx_th_c_set_4.doInitBody();
			}
			do {
				out.write('\n');
				out.write('\t');
				if (renderInvalidNameLengthText((JspTag) _jspx_th_c_set_4,
						_jspx_page_context))
					return true;
				out.write('\n');
				int evalDoAfterBody = _jspx_th_c_set_4.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_c_set_4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = _jspx_page_context.popBody();
		}
		if (_jspx_th_c_set_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_4);
			return true;
		}
		_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_4);
		return false;
	}

	/**
	 * Nested tag for invalidNameLengthError, with the enclosing c:set as its parent.
	 */
	private boolean renderInvalidNameLengthText(JspTag _jspx_th_c_set_4,
			PageContext _jspx_page_context) throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_8 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_8);
		_jspx_th_getlocalestring_8.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_8.setParent(_jspx_th_c_set_4);
		_jspx_th_getlocalestring_8.setPage("common");
		_jspx_th_getlocalestring_8.setObj("invalidFileNameLength");
		_jspx_th_getlocalestring_8.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_8);
		return false;
	}

	/**
	 * Captures the common invalidNumber text into notANumberError.
	 */
	private boolean renderNotANumberSet(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		SetTag _jspx_th_c_set_5 = (SetTag) _jspx_tagPool_c_set_var
				.get(SetTag.class);
		_jspx_th_c_set_5.setPageContext(_jspx_page_context);
		_jspx_th_c_set_5.setParent(null);
		_jspx_th_c_set_5.setVar("notANumberError");
		int _jspx_eval_c_set_5 = _jspx_th_c_set_5.doStartTag();
		if (_jspx_eval_c_set_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_5
						.setBodyContent((BodyContent) out);
				_jspx_th_c_set_5.doInitBody();
			}
			do {
				out.write('\n');
				out.write('\t');
				if (renderNotANumberText((JspTag) _jspx_th_c_set_5,
						_jspx_page_context))
					return true;
				out.write('\n');
				int evalDoAfterBody = _jspx_th_c_set_5.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_c_set_5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = _jspx_page_context.popBody();
		}
		if (_jspx_th_c_set_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_5);
			return true;
		}
		_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_5);
		return false;
	}

	/**
	 * Nested tag for notANumberError. It writes into the c:set body rather than the page.
	 */
	private boolean renderNotANumberText(JspTag _jspx_th_c_set_5,
			PageContext _jspx_page_context) throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_9 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_9);
		_jspx_th_getlocalestring_9.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_9.setParent(_jspx_th_c_set_5);
		_jspx_th_getlocalestring_9.setPage("common");
		_jspx_th_getlocalestring_9.setObj("invalidNumber");
		_jspx_th_getlocalestring_9.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_9);
		return false;
	}

	/**
	 * Captures the common passwordMisMatch text into a page variable of the same name. It is the
	 * last of the six message setters before the script.
	 */
	private boolean renderPasswordMismatchSet(PageContext _jspx_page_context)
			throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		SetTag _jspx_th_c_set_6 = (SetTag) _jspx_tagPool_c_set_var
				.get(SetTag.class);
		_jspx_th_c_set_6.setPageContext(_jspx_page_context);
		_jspx_th_c_set_6.setParent(null);
		_jspx_th_c_set_6.setVar("passwordMisMatch");
		int _jspx_eval_c_set_6 = _jspx_th_c_set_6.doStartTag();
		if (_jspx_eval_c_set_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_6 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_6
						.setBodyContent((BodyContent) out);
				_jspx_th_c_set_6.doInitBody();
			}
			do {
				out.write('\n');
				out.write('\t');
				if (renderPasswordMismatchText((JspTag) _jspx_th_c_set_6,
						_jspx_page_context))
					return true;
				out.write('\n');
				int evalDoAfterBody = _jspx_th_c_set_6.doAfterBody();
				if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
					break;
			} while (true);
			if (_jspx_eval_c_set_6 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
				out = _jspx_page_context.popBody();
		}
		if (_jspx_th_c_set_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_6);
			return true;
		}
		_jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_6);
		return false;
	}

	/**
	 * Nested tag for passwordMisMatch. Its output becomes the value that renderPasswordMismatchSet
	 * stores.
	 */
	private boolean renderPasswordMismatchText(JspTag _jspx_th_c_set_6,
			PageContext _jspx_page_context) throws Throwable {

		PageContext pageContext = _jspx_page_context;
		JspWriter out = _jspx_page_context.getOut();
		getlocalestring_tag _jspx_th_getlocalestring_10 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_getlocalestring_10);
		_jspx_th_getlocalestring_10.setJspContext(_jspx_page_context);
		_jspx_th_getlocalestring_10.setParent(_jspx_th_c_set_6);
		_jspx_th_getlocalestring_10.setPage("common");
		_jspx_th_getlocalestring_10.setObj("passwordMisMatch");
		_jspx_th_getlocalestring_10.doTag();
		AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_getlocalestring_10);
		return false;
	}

	/**
	 * Body fragment for simple tags. The discriminator chosen at construction selects which invoke
	 * method writes the body; renderMark uses 0.
	 */
	private class Helper extends JspFragmentHelper {
		/**
		 * The parent tag passed at construction, kept alongside the copy given to the superclass.
		 */
		private JspTag jspParent;
		/**
		 * Counter of pushed bodies. renderMark passes null here.
		 */
		private int[] pushBodyCounter;

		public Helper(int discriminator, JspContext jspContext,
				JspTag jspParent, int[] pushBodyCounter) {
			super(discriminator, jspContext, jspParent);
			this.jspParent = jspParent;
			this.pushBodyCounter = pushBodyCounter;
		}

		/**
		 * Writes the mark tag's body, a fixed sentence, to the given writer. Returns false because
		 * nothing in this body can end the page.
		 */
		public boolean invoke0(JspWriter out) throws Throwable {
			out.write("hidden attributes are added to query params so don't include them on AJAX calls");
			return false;
		}

		/**
		 * With a non-null writer, pushBody redirects the fragment's output into that writer until
		 * the finally block pops it. With null, the output goes to the current out. The JspContext
		 * is placed in the EL context before the body runs. A discriminator other than 0 writes
		 * nothing.
		 */
		public void invoke(Writer writer) throws JspException {
			JspWriter out = null;
			if (writer != null) {
				out = this.jspContext.pushBody(writer);
			} else {
				out = this.jspContext.getOut();
			}
			try {
				this.jspContext.getELContext().putContext(JspContext.class,
						this.jspContext);

				switch (this.discriminator) {
				case 0:
					invoke0(out);
					break;
				}

			} catch (Throwable e) {
				// SkipPageException is rethrown unchanged so the page can still end quietly. Any
				// other throwable is wrapped in JspException to fit the invoke signature.
				if (e instanceof SkipPageException)
					throw (SkipPageException) e;
				throw new JspException(e);
			} finally {
				if (writer != null) {
					this.jspContext.popBody();
				}
			}
		}
	}
}
