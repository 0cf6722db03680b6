/*
 * Renders a list of transcoder encode presets as an HTML fragment: a localized heading, then
 * either a "-None-" note or a striped table built from the entry of the request attribute formData
 * whose key is held in the page variable obj. Each table row shows an enabled checkbox, a
 * clickable encode name, the stream name and, for users allowed by the admin access expression,
 * edit, delete and copy icons. doTag drives the output by calling the private handle methods in
 * document order, then adds the delete and copy dialog tags and a script whose functions load view
 * or edit pages with URL-encoded vhost, appName and templateName values. All helpers share the
 * wrapped JspContext, whose page scope carries page, obj, item and count, and the tag pools that
 * doTag creates at its start and releases in its finally block.
 */
package org.apache.jsp.tag.web.wmstable;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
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
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.jsp.tag.web.re.mark_tag;
import org.apache.jsp.tag.web.wmsdialog.copytranscoderencode_tag;
import org.apache.jsp.tag.web.wmsdialog.deletetranscoderencode_tag;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.ForEachTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.springframework.security.taglibs.authz.JspAuthorizeTag;

/**
 * Display the available encodes as a table
 */
public final class viewencodes_tag extends SimpleTagSupport
		implements JspSourceDependent {

	// fn:length(Object)
	private static ProtectedFunctionMapper fnLengthMap;
	// wmsutil:escapeHtml(String)
	private static ProtectedFunctionMapper fnEscapeHtmlMap;
	// wmsutil:urlEncode(String) - encodes URL parameter values
	private static ProtectedFunctionMapper fnUrlEncodeMap;

	static {
		// Runs once when the class loads; if the standard functions class is absent, the
		// ClassNotFoundException becomes a NoClassDefFoundError, so the class fails to initialise
		// instead of failing later during rendering.
		Class functionsClass;
		try {
			functionsClass = Class.forName("org.apache.taglibs.standard.functions.Functions");
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
		{
			// Binds the EL name fn:length to the one-argument length(Object) method; fnLengthMap
			// is passed only to the expression that tests whether the encode list is empty.
			Class[] parameters = new Class[1];
			parameters[0] = java.lang.Object.class;
			fnLengthMap = ProtectedFunctionMapper.
					getMapForFunction("fn:length", functionsClass,
							"length", parameters);
		}
	}

	static {
		{
			// Same pattern as the block above, for escapeHtml(String) on TaglibUtils; each block
			// loads the class on its own, so a missing class fails at class load time.
			Class[] parameters = new Class[1];
			Class taglibUtilsClass;
			try {
				taglibUtilsClass = Class.forName("com.lanteza.util.TaglibUtils");
			} catch (ClassNotFoundException x) {
				throw new NoClassDefFoundError(x.getMessage());
			}
			parameters[0] = java.lang.String.class;
			fnEscapeHtmlMap = ProtectedFunctionMapper.
					getMapForFunction("wmsutil:escapeHtml", taglibUtilsClass,
							"escapeHtml", parameters);
		}
	}

	static {
		{
			// urlEncode(String) is bound here and used only for the vhost, appName and
			// templateName values that doTag writes into the script's query strings.
			Class[] parameters = new Class[1];
			Class taglibUtilsClass;
			try {
				taglibUtilsClass = Class.forName("com.lanteza.util.TaglibUtils");
			} catch (ClassNotFoundException x) {
				throw new NoClassDefFoundError(x.getMessage());
			}
			parameters[0] = java.lang.String.class;
			fnUrlEncodeMap = ProtectedFunctionMapper.
					getMapForFunction("wmsutil:urlEncode", taglibUtilsClass,
							"urlEncode", parameters);
		}
	}

	/**
	 * Shared by all instances; it supplies the JspApplicationContext from which _jspInit takes the
	 * ExpressionFactory.
	 */
	private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

	/**
	 * Filled once in the static block below and returned by getDependants, so the container can
	 * check the six listed tag files alongside this class.
	 */
	private static List dependants;

	/**
	 * Holds the JspContextWrapper built in setJspContext, not the caller's context; every
	 * attribute set and EL evaluation in this class goes through it, so page-scope variables such
	 * as obj and count stay private to this tag.
	 */
	private JspContext jspContext;
	private Writer sout;
	/**
	 * Value of the page attribute; setPage also copies it into the wrapper's page scope so that
	 * ${page} expressions can read it.
	 */
	private java.lang.String page;

	static {
		dependants = new ArrayList(6);
		dependants.add("/WEB-INF/tags/re/mark.tag");
		dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
		dependants.add("/WEB-INF/tags/wmsdialog/deletetranscoderencode.tag");
		dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
		dependants.add("/WEB-INF/tags/wmsform/buttonok.tag");
		dependants.add("/WEB-INF/tags/wmsdialog/copytranscoderencode.tag");
	}

	public viewencodes_tag() {
		super();
	}

	/**
	 * The container calls this before any attribute setter or doTag; the wrapper gives the tag its
	 * own page scope over the caller's context, and all three variable lists are passed as null.
	 */
	public void setJspContext(JspContext ctx) {
		super.setJspContext(ctx);
		ArrayList _jspx_nested = null;
		ArrayList _jspx_at_begin = null;
		ArrayList _jspx_at_end = null;
		this.jspContext = new JspContextWrapper(ctx, _jspx_nested, _jspx_at_begin, _jspx_at_end, null);

	}

	/**
	 * Returns the wrapper, not the context given to setJspContext; nested tags that call
	 * getJspContext therefore read this tag's page scope.
	 */
	public JspContext getJspContext() {
		return this.jspContext;
	}

	public java.lang.String getPage() {
		return this.page;
	}

	/**
	 * Must run after setJspContext, because it writes into jspContext; if it ran first, jspContext
	 * would still be null and this line would throw a NullPointerException.
	 */
	public void setPage(java.lang.String page) {
		this.page = page;
		jspContext.setAttribute("page", page);
	}

	/**
	 * Part of JspSourceDependent: it returns the shared static list itself rather than a copy.
	 */
	public Object getDependants() {
		return dependants;
	}

	/**
	 * One pool per tag class and attribute set; the choose, when, otherwise and set_var_value
	 * pools are each shared by two call sites, and every handler returns its tag to the pool it
	 * came from.
	 */
	private TagHandlerPool _jsp_tagPool_c_set_var;
	private TagHandlerPool _jsp_tagPool_c_choose;
	private TagHandlerPool _jsp_tagPool_c_when_test;
	private TagHandlerPool _jsp_tagPool_c_otherwise;
	private TagHandlerPool _jsp_tagPool_c_forEach_var_varStatus_items;
	private TagHandlerPool _jsp_tagPool_sec_authorize_access;
	private TagHandlerPool _jsp_tagPool_c_set_var_value;
	private TagHandlerPool _jsp_tagPool_c_forEach_items;

	/**
	 * Both values are fetched from the servlet context in _jspInit; the annotation processor may
	 * be null if no such attribute is registered.
	 */
	private ExpressionFactory _el_expressionfactory;
	private AnnotationProcessor _jsp_annotationprocessor;

	/**
	 * doTag calls this on every render, so each call gets new pools and these fields are
	 * overwritten each time; _jspDestroy must follow, which doTag ensures in its finally block.
	 */
	private void _jspInit(ServletConfig config) {
		_jsp_tagPool_c_set_var = TagHandlerPool.getTagHandlerPool(config);
		_jsp_tagPool_c_choose = TagHandlerPool.getTagHandlerPool(config);
		_jsp_tagPool_c_when_test = TagHandlerPool.getTagHandlerPool(config);
		_jsp_tagPool_c_otherwise = TagHandlerPool.getTagHandlerPool(config);
		_jsp_tagPool_c_forEach_var_varStatus_items = TagHandlerPool.getTagHandlerPool(config);
		_jsp_tagPool_sec_authorize_access = TagHandlerPool.getTagHandlerPool(config);
		_jsp_tagPool_c_set_var_value = TagHandlerPool.getTagHandlerPool(config);
		_jsp_tagPool_c_forEach_items = TagHandlerPool.getTagHandlerPool(config);
		// The ExpressionFactory comes from the JspApplicationContext of the current servlet
		// context.
		this._el_expressionfactory = jspFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
		// Read under the AnnotationProcessor class name; the simple tags created in the handlers
		// pass it to AnnotationHelper.postConstruct and preDestroy.
		this._jsp_annotationprocessor = (AnnotationProcessor) config.getServletContext().getAttribute(AnnotationProcessor.class.getName());
	}

	/**
	 * Releases every pool created in _jspInit; calling it before _jspInit would throw a
	 * NullPointerException on the first null pool field.
	 */
	public void _jspDestroy() {
		_jsp_tagPool_c_set_var.release();
		_jsp_tagPool_c_choose.release();
		_jsp_tagPool_c_when_test.release();
		_jsp_tagPool_c_otherwise.release();
		_jsp_tagPool_c_forEach_var_varStatus_items.release();
		_jsp_tagPool_sec_authorize_access.release();
		_jsp_tagPool_c_set_var_value.release();
		_jsp_tagPool_c_forEach_items.release();
	}

	/**
	 * Writes the whole fragment in order: mark tag, obj setup, heading, the choose between the
	 * empty note and the table, the two dialogs, then the script. A handler that returns true ends
	 * the output at that point; otherwise each one finishes its part, or throws SkipPageException
	 * when a tag asks to skip the rest of the page.
	 */
	public void doTag() throws JspException, IOException {
		// The cast works because the JspContextWrapper set in setJspContext is a PageContext;
		// calling doTag without setJspContext would fail here.
		PageContext _jspx_page_context = (PageContext) jspContext;
		HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
		HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
		_jspx_page_context.getSession();
		_jspx_page_context.getServletContext();
		ServletConfig config = _jspx_page_context.getServletConfig();
		JspWriter out = jspContext.getOut();
		// Pools and the factory must exist before any handler runs, since every pooled tag is
		// taken from a field that this call sets.
		_jspInit(config);
		// EL evaluated while this tag runs resolves against the wrapper; the finally block puts
		// the caller's context back.
		jspContext.getELContext().putContext(JspContext.class, jspContext);
		// Copies page into page scope again in case it was set before the context existed or was
		// later overwritten; a null page leaves the attribute untouched.
		if (getPage() != null) {
			_jspx_page_context.setAttribute("page", getPage());
		}
		try {
			out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
			if (handleMarkTag((PageContext) jspContext)) return;
			out.write("\r\n\r\n");
			// Must run before the heading and the table, because both read the page variable obj
			// that this handler sets.
			if (handleSetEncodesList((PageContext) jspContext)) return;
			out.write("\r\n<h5>");
			if (handleGetLocaleStringTitle((PageContext) jspContext)) return;
			out.write("</h5> \r\n");
			// Picks between the "-None-" note and the table from the size of formData[obj].
			if (handleChooseEncodes((PageContext) jspContext)) return;
			out.write('\r');
			out.write('\n');
			// The delete and copy dialogs are written after the table; the removeEncode and
			// copyEncode script functions below call their show functions.
			if (handleDeleteEncodeDialog((PageContext) jspContext)) return;
			out.write('\r');
			out.write('\n');
			if (handleCopyEncodeDialog((PageContext) jspContext)) return;
			// The script written from here defines showEncode and showEditEncode; encodeName is
			// encoded in the browser with encodeURIComponent, while the other query values are
			// URL-encoded on the server.
			out.write("\r\n<script>\r\n\r\nfunction showEncode(encodeName)\r\n{\r\n\tencodeName=encodeURIComponent(encodeName);\r\n\tif(\"");
			// appType is written inside a script string literal and compared with an empty string
			// in the browser: empty selects the server/transcoderencode path, otherwise for an
			// appType of live the request goes to applications/live/transcoderencode/view.htm and
			// also carries appName.
			out.write((String) PageContextImpl.proprietaryEvaluate("${appType}", java.lang.String.class, (PageContext) getJspContext(), null, false));
			out.write("\" == \"\")\r\n\t{\r\n\t\tloadAjaxMainContent(\"server/transcoderencode/view.htm\", \"vhost=");
			// urlEncode runs on the server, so, for example, a vhost value containing a space or
			// an ampersand reaches the query string in encoded form and does not split the
			// parameter list.
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			out.write("&templateName=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(templateName)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			out.write("&encodeName=\"+encodeName); \t\r\n\t}\r\n\telse \r\n\t{\r\n\t\tloadAjaxMainContent(\"applications/");
			out.write((String) PageContextImpl.proprietaryEvaluate("${appType}", java.lang.String.class, (PageContext) getJspContext(), null, false));
			out.write("/transcoderencode/view.htm\", \"vhost=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			out.write("&appName=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			out.write("&templateName=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(templateName)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			out.write("&encodeName=\"+encodeName);\t\t\r\n\t}\r\n\t\r\n}\r\n\r\nfunction showEditEncode(encodeName)\r\n{\r\n\tencodeName=encodeURIComponent(encodeName);\r\n\tif(\"");
			out.write((String) PageContextImpl.proprietaryEvaluate("${appType}", java.lang.String.class, (PageContext) getJspContext(), null, false));
			out.write("\" == \"\")\r\n\t{\r\n\t\tloadAjaxMainContent(\"server/transcoderencode/edit.htm\", \"vhost=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			out.write("&templateName=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(templateName)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			// The edit variant appends action=quickEdit after the encode name; otherwise it builds
			// the same two paths as showEncode.
			out.write("&encodeName=\"+encodeName+\"&action=quickEdit\"); \t\r\n\t}\r\n\telse \r\n\t{\r\n\t\tloadAjaxMainContent(\"applications/");
			out.write((String) PageContextImpl.proprietaryEvaluate("${appType}", java.lang.String.class, (PageContext) getJspContext(), null, false));
			out.write("/transcoderencode/edit.htm\", \"vhost=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			out.write("&appName=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			out.write("&templateName=");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(templateName)}", java.lang.String.class, (PageContext) getJspContext(), fnUrlEncodeMap, false));
			// Defines copyEncode and removeEncode, which store the chosen name in page-level
			// script variables before calling the show functions of the copy and delete dialogs;
			// the text then opens the block that the next two handlers fill.
			out.write("&encodeName=\"+encodeName+\"&action=quickEdit\");\t\t\r\n\t}\r\n\t\r\n}\r\nfunction copyEncode(encodeName,templateDisplayName)\r\n{\r\n\tcopyEncodeName=encodeName;\r\n\tcopyEncodeDisplayName=encodeName;\r\n\tcopyTranscoderEncodeShow();\r\n\treturn;\r\n}\r\n\r\nfunction removeEncode(encodeName)\r\n{\r\n\tdeleteEncode=encodeName;\r\n\tdeleteEncodeShow();\r\n}\r\n/*\r\nvar tblDataEncode = new Array();\r\nvar tblIdxEncode=0;\r\n\r\ninitTableDataEncode();\r\n\r\nfunction initTableDataEncode()\r\n{\r\n\t");
			// Starts count at "0" before the loop below adds one per item.
			if (handleSetCount((PageContext) jspContext)) return;
			out.write('\r');
			out.write('\n');
			out.write('\t');
			// Writes one script object literal per element of formData[obj], using the same
			// collection as the table.
			if (handleForEachItems((PageContext) jspContext)) return;
			out.write("\r\n}\r\n*/\r\n</script>\r\n<script type=\"text/javascript\">\r\n    $(function () {\r\n        $(\"[data-toggle='tooltip']\").tooltip();\r\n    });\r\n</script>");
		} catch (Throwable t) {
			if (t instanceof SkipPageException)
				throw (SkipPageException) t;
			if (t instanceof IOException)
				throw (IOException) t;
			if (t instanceof IllegalStateException)
				throw (IllegalStateException) t;
			if (t instanceof JspException)
				throw (JspException) t;
			throw new JspException(t);
		} finally {
			// Restores the caller's context in the EL context even on error, then syncEndTagFile
			// copies variables back through the wrapper before the pools are released.
			jspContext.getELContext().putContext(JspContext.class, super.getJspContext());
			((JspContextWrapper) jspContext).syncEndTagFile();
			_jspDestroy();
		}
	}

	/**
	 * Runs the mark tag file with a fragment body whose text comes from Helper discriminator 0;
	 * the tag is created fresh, not pooled, so the annotation hooks run around doTag.
	 */
	private boolean handleMarkTag(PageContext _jspx_page_context)
			throws Throwable {
		// The writer is not needed here because mark_tag writes through the context it receives.
		_jspx_page_context.getOut();
		// re:mark
		mark_tag _jspx_th_re_mark_0 = new mark_tag();
		AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_mark_0);
		_jspx_th_re_mark_0.setJspContext(_jspx_page_context);
		_jspx_th_re_mark_0.setParent(new TagAdapter(this));
		_jspx_th_re_mark_0.setJspBody(new Helper(0, _jspx_page_context, _jspx_th_re_mark_0, null));
		_jspx_th_re_mark_0.doTag();
		AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_mark_0);
		return false;
	}

	/**
	 * Sets the page variable obj from the tag body; c:set trims its body content, so obj holds
	 * encodesList, and later lookups become formData["encodesList"] and locale keys such as
	 * encodesList.enabled.
	 */
	private boolean handleSetEncodesList(PageContext _jspx_page_context)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:set
		SetTag _jspx_th_c_set_0 = (SetTag) _jsp_tagPool_c_set_var.get(SetTag.class);
		_jspx_th_c_set_0.setPageContext(_jspx_page_context);
		_jspx_th_c_set_0.setParent(new TagAdapter(this));
		_jspx_th_c_set_0.setVar("obj");
		int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
		// SKIP_BODY would leave obj unset; any result other than EVAL_BODY_INCLUDE means the body
		// must be captured in a BodyContent so that c:set can read it as the value.
		if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = _jspx_page_context.pushBody();
				_jspx_th_c_set_0.setBodyContent((BodyContent) out);
				_jspx_th_c_set_0.doInitBody();
			}
			do {
				out.write("\r\n\tencodesList\r\n");
			} while (_jspx_th_c_set_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
			// Pops only when a body was pushed above, so the page writer is restored to what it
			// was before the tag.
			if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
				out = _jspx_page_context.popBody();
			}
		}
		// The tag is returned to the pool before SkipPageException is thrown, so a skipped page
		// does not leak the pooled instance.
		if (_jspx_th_c_set_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
		return false;
	}

	/**
	 * Writes the heading text: the locale string for key encodesList under the current page value.
	 */
	private boolean handleGetLocaleStringTitle(PageContext _jspx_page_context)
			throws Throwable {
		_jspx_page_context.getOut();
		// wmsform:getlocalestring
		getlocalestring_tag _jspx_th_wowza_getLocaleString_0 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_0);
		_jspx_th_wowza_getLocaleString_0.setJspContext(_jspx_page_context);
		_jspx_th_wowza_getLocaleString_0.setParent(new TagAdapter(this));
		// ${page} reads the page attribute that setPage and doTag put into page scope.
		_jspx_th_wowza_getLocaleString_0.setPage((java.lang.String) PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_getLocaleString_0.setObj("encodesList");
		_jspx_th_wowza_getLocaleString_0.doTag();
		AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_0);
		return false;
	}

	/**
	 * c:choose lets only the first matching child run: the when test for an empty list, otherwise
	 * the table.
	 */
	private boolean handleChooseEncodes(PageContext _jspx_page_context)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:choose
		ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jsp_tagPool_c_choose.get(ChooseTag.class);
		_jspx_th_c_choose_0.setPageContext(_jspx_page_context);
		_jspx_th_c_choose_0.setParent(new TagAdapter(this));
		int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
		if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			// The body is written directly to out; a true result from either branch handler makes
			// this method return true at once.
			do {
				out.write('\r');
				out.write('\n');
				out.write('\t');
				if (handleWhenEmpty(_jspx_th_c_choose_0, _jspx_page_context))
					return true;
				out.write('\r');
				out.write('\n');
				out.write('\t');
				if (handleOtherwiseTable(_jspx_th_c_choose_0, _jspx_page_context))
					return true;
				out.write('\r');
				out.write('\n');
			} while (_jspx_th_c_choose_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
		}
		// Same pool rule as for c:set: the tag goes back to its pool on both the skip path and the
		// normal path.
		if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
		return false;
	}

	/**
	 * Shows the "-None-" note when fn:length of formData[obj] is 0.
	 */
	private boolean handleWhenEmpty(JspTag _jspx_th_c_choose_0,
			PageContext _jspx_page_context)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:when
		WhenTag _jspx_th_c_when_0 = (WhenTag) _jsp_tagPool_c_when_test.get(WhenTag.class);
		_jspx_th_c_when_0.setPageContext(_jspx_page_context);
		_jspx_th_c_when_0.setParent((Tag) _jspx_th_c_choose_0);
		// fn:length returns 0 for null, so a missing formData attribute or a missing encodesList
		// entry is treated the same as an empty list; a list with two entries makes the test false
		// and the otherwise branch renders instead.
		_jspx_th_c_when_0.setTest(((java.lang.Boolean) PageContextImpl.proprietaryEvaluate("${fn:length(requestScope.formData[obj]) == 0}", java.lang.Boolean.class, (PageContext) getJspContext(), fnLengthMap, false)).booleanValue());
		int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
		if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				out.write("\r\n\t\t<div class=\"value\">\r\n\t\t\t-None-\r\n\t\t</div>\r\n\t");
			} while (_jspx_th_c_when_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
		}
		if (_jspx_th_c_when_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
		return false;
	}

	/**
	 * Renders the table with a localized header row and one data row per encode; it runs only when
	 * the when test above was false.
	 */
	private boolean handleOtherwiseTable(JspTag _jspx_th_c_choose_0,
			PageContext _jspx_page_context)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:otherwise
		OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jsp_tagPool_c_otherwise.get(OtherwiseTag.class);
		_jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
		_jspx_th_c_otherwise_0.setParent((Tag) _jspx_th_c_choose_0);
		int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
		if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				// The four header cells are filled by the four locale lookups below, in column
				// order: enabled, encode, stream name, action.
				out.write("\r\n\t\t<table class=\"table table-striped\">\r\n\t\t\t<tr>\r\n\t\t\t\t<th>");
				if (handleGetLocaleStringEnabled(_jspx_th_c_otherwise_0, _jspx_page_context))
					return true;
				out.write("</th>\r\n\t\t\t\t<th>");
				if (handleGetLocaleStringEncode(_jspx_th_c_otherwise_0, _jspx_page_context))
					return true;
				out.write("</th>\r\n\t\t\t\t<th>");
				if (handleGetLocaleStringStreamName(_jspx_th_c_otherwise_0, _jspx_page_context))
					return true;
				out.write("</th>\r\n\t\t\t\t<th>");
				if (handleGetLocaleStringAction(_jspx_th_c_otherwise_0, _jspx_page_context))
					return true;
				out.write("</th>\r\n\t\t\t</tr>\r\n\t\t\t");
				// The rows come after the header and before the closing table tag, so the row
				// handler must not write anything outside its tr elements.
				if (handleForEachEncodes(_jspx_th_c_otherwise_0, _jspx_page_context))
					return true;
				out.write("\r\n\t\t</table>\r\n\t");
			} while (_jspx_th_c_otherwise_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
		}
		if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
		return false;
	}

	/**
	 * Builds the key from obj; with obj holding encodesList this evaluates to encodesList.enabled.
	 */
	private boolean handleGetLocaleStringEnabled(JspTag _jspx_th_c_otherwise_0,
			PageContext _jspx_page_context)
			throws Throwable {
		_jspx_page_context.getOut();
		// wmsform:getlocalestring
		getlocalestring_tag _jspx_th_wowza_getLocaleString_1 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_1);
		_jspx_th_wowza_getLocaleString_1.setJspContext(_jspx_page_context);
		_jspx_th_wowza_getLocaleString_1.setParent(_jspx_th_c_otherwise_0);
		_jspx_th_wowza_getLocaleString_1.setPage((java.lang.String) PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext) getJspContext(), null, false));
		// ${obj}.enabled is a composite expression: the EL part is evaluated and the literal
		// suffix appended, giving a String key.
		_jspx_th_wowza_getLocaleString_1.setObj((java.lang.String) PageContextImpl.proprietaryEvaluate("${obj}.enabled", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_getLocaleString_1.doTag();
		AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_1);
		return false;
	}

	/**
	 * Header cell for the encode name column, with key ${obj}.encode, e.g. encodesList.encode.
	 */
	private boolean handleGetLocaleStringEncode(JspTag _jspx_th_c_otherwise_0,
			PageContext _jspx_page_context)
			throws Throwable {
		_jspx_page_context.getOut();
		// wmsform:getlocalestring
		getlocalestring_tag _jspx_th_wowza_getLocaleString_2 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_2);
		_jspx_th_wowza_getLocaleString_2.setJspContext(_jspx_page_context);
		_jspx_th_wowza_getLocaleString_2.setParent(_jspx_th_c_otherwise_0);
		_jspx_th_wowza_getLocaleString_2.setPage((java.lang.String) PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_getLocaleString_2.setObj((java.lang.String) PageContextImpl.proprietaryEvaluate("${obj}.encode", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_getLocaleString_2.doTag();
		AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_2);
		return false;
	}

	/**
	 * Header cell for the stream name column, with key ${obj}.streamName.
	 */
	private boolean handleGetLocaleStringStreamName(JspTag _jspx_th_c_otherwise_0,
			PageContext _jspx_page_context)
			throws Throwable {
		_jspx_page_context.getOut();
		// wmsform:getlocalestring
		getlocalestring_tag _jspx_th_wowza_getLocaleString_3 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_3);
		_jspx_th_wowza_getLocaleString_3.setJspContext(_jspx_page_context);
		_jspx_th_wowza_getLocaleString_3.setParent(_jspx_th_c_otherwise_0);
		_jspx_th_wowza_getLocaleString_3.setPage((java.lang.String) PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_getLocaleString_3.setObj((java.lang.String) PageContextImpl.proprietaryEvaluate("${obj}.streamName", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_getLocaleString_3.doTag();
		AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_3);
		return false;
	}

	/**
	 * Header cell for the action column, with key ${obj}.action.
	 */
	private boolean handleGetLocaleStringAction(JspTag _jspx_th_c_otherwise_0,
			PageContext _jspx_page_context)
			throws Throwable {
		_jspx_page_context.getOut();
		// wmsform:getlocalestring
		getlocalestring_tag _jspx_th_wowza_getLocaleString_4 = new getlocalestring_tag();
		AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_4);
		_jspx_th_wowza_getLocaleString_4.setJspContext(_jspx_page_context);
		_jspx_th_wowza_getLocaleString_4.setParent(_jspx_th_c_otherwise_0);
		_jspx_th_wowza_getLocaleString_4.setPage((java.lang.String) PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_getLocaleString_4.setObj((java.lang.String) PageContextImpl.proprietaryEvaluate("${obj}.action", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_getLocaleString_4.doTag();
		AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_getLocaleString_4);
		return false;
	}

	/**
	 * Iterates formData[obj] as item, writing one table row per element; item, and varStatus, are
	 * set in this tag's page scope for the expressions in the row.
	 */
	private boolean handleForEachEncodes(JspTag _jspx_th_c_otherwise_0,
			PageContext _jspx_page_context)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:forEach
		ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jsp_tagPool_c_forEach_var_varStatus_items.get(ForEachTag.class);
		_jspx_th_c_forEach_0.setPageContext(_jspx_page_context);
		_jspx_th_c_forEach_0.setParent((Tag) _jspx_th_c_otherwise_0);
		_jspx_th_c_forEach_0.setItems((java.lang.Object) PageContextImpl.proprietaryEvaluate("${requestScope.formData[obj]}", java.lang.Object.class, (PageContext) getJspContext(), null, false));
		_jspx_th_c_forEach_0.setVar("item");
		_jspx_th_c_forEach_0.setVarStatus("varStatus");
		// Counts bodies pushed by nested tags during the loop; it is passed down so that the catch
		// block can pop each of them and restore the writer after a failure.
		int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
		try {
			int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
			if (_jspx_eval_c_forEach_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
				do {
					out.write("\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td>\r\n\t\t\t\t\t\t");
					if (handleChooseEnabled(_jspx_th_c_forEach_0, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
						return true;
					out.write("\r\n\t\t\t\t\t</td>\r\n\t\t\t\t\t<td class=\"breakall\">\r\n\t\t\t\t\t\t<a onclick=\"javascript:showEncode('");
					// The encode name is passed through escapeHtml both as the argument to
					// showEncode and as the link text, and the stream name on the next line is
					// escaped the same way.
					out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(item['encodeName'])}", java.lang.String.class, (PageContext) getJspContext(), fnEscapeHtmlMap, false));
					out.write("')\">");
					out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(item['encodeName'])}", java.lang.String.class, (PageContext) getJspContext(), fnEscapeHtmlMap, false));
					out.write("</a>\r\n\t\t\t\t\t</td>\r\n\t\t\t\t\t<td>");
					out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(item['streamName'])}", java.lang.String.class, (PageContext) getJspContext(), fnEscapeHtmlMap, false));
					out.write("</td>\r\n\t\t\t\t\t<td>\r\n\t\t\t\t\t\t");
					if (handleAuthorizeEdit(_jspx_th_c_forEach_0, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
						return true;
					out.write("\r\n\t\t\t\t\t</td>\r\n\t\t\t\t</tr>\r\n\t\t\t");
				} while (_jspx_th_c_forEach_0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
			}
			// On SKIP_PAGE this throws, and the throw passes through the catch below to doCatch;
			// the finally block still returns the tag to its pool.
			if (_jspx_th_c_forEach_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				throw new SkipPageException();
			}
			return false;
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_c_forEach_0.doCatch(_jspx_exception);
		} finally {
			_jspx_th_c_forEach_0.doFinally();
			_jsp_tagPool_c_forEach_var_varStatus_items.reuse(_jspx_th_c_forEach_0);
		}
		return false;
	}

	/**
	 * Chooses the checked or unchecked disabled checkbox for the current item; the push-body
	 * counter is passed through to the nested handlers.
	 */
	private boolean handleChooseEnabled(JspTag _jspx_th_c_forEach_0,
			PageContext _jspx_page_context,
			int[] _jspx_push_body_count_c_forEach_0)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:choose
		ChooseTag _jspx_th_c_choose_1 = (ChooseTag) _jsp_tagPool_c_choose.get(ChooseTag.class);
		_jspx_th_c_choose_1.setPageContext(_jspx_page_context);
		_jspx_th_c_choose_1.setParent((Tag) _jspx_th_c_forEach_0);
		int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
		if (_jspx_eval_c_choose_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				out.write("\r\n\t\t\t\t\t\t\t");
				if (handleWhenEnabled(_jspx_th_c_choose_1, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
					return true;
				out.write("\r\n\t\t\t\t\t\t\t");
				if (handleOtherwiseEnabled(_jspx_th_c_choose_1, _jspx_page_context, _jspx_push_body_count_c_forEach_0))
					return true;
				out.write("\r\n\t\t\t\t\t\t");
			} while (_jspx_th_c_choose_1.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
		}
		if (_jspx_th_c_choose_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
		return false;
	}

	/**
	 * Outputs a checked, disabled checkbox when the item's enable value equals 'true'.
	 */
	private boolean handleWhenEnabled(JspTag _jspx_th_c_choose_1,
			PageContext _jspx_page_context,
			int[] _jspx_push_body_count_c_forEach_0)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:when
		WhenTag _jspx_th_c_when_1 = (WhenTag) _jsp_tagPool_c_when_test.get(WhenTag.class);
		_jspx_th_c_when_1.setPageContext(_jspx_page_context);
		_jspx_th_c_when_1.setParent((Tag) _jspx_th_c_choose_1);
		// EL coerces both sides of == to one type: a Boolean true or the String "true" both pass,
		// while a missing enable key gives null and fails, so the otherwise branch draws an
		// unchecked box.
		_jspx_th_c_when_1.setTest(((java.lang.Boolean) PageContextImpl.proprietaryEvaluate("${item['enable']=='true'}", java.lang.Boolean.class, (PageContext) getJspContext(), null, false)).booleanValue());
		int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
		if (_jspx_eval_c_when_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				out.write("\r\n\t\t\t\t\t\t\t\t<center><input type=\"checkbox\" disabled=\"disabled\" checked=\"checked\"></center>\r\n\t\t\t\t\t\t\t");
			} while (_jspx_th_c_when_1.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
		}
		if (_jspx_th_c_when_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
		return false;
	}

	/**
	 * Fallback of the choose above: an unchecked, disabled checkbox for any item whose enable test
	 * failed.
	 */
	private boolean handleOtherwiseEnabled(JspTag _jspx_th_c_choose_1,
			PageContext _jspx_page_context,
			int[] _jspx_push_body_count_c_forEach_0)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:otherwise
		OtherwiseTag _jspx_th_c_otherwise_1 = (OtherwiseTag) _jsp_tagPool_c_otherwise.get(OtherwiseTag.class);
		_jspx_th_c_otherwise_1.setPageContext(_jspx_page_context);
		_jspx_th_c_otherwise_1.setParent((Tag) _jspx_th_c_choose_1);
		int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
		if (_jspx_eval_c_otherwise_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			do {
				out.write("\r\n\t\t\t\t\t\t\t\t<center><input type=\"checkbox\" disabled=\"disabled\"></center>\r\n\t\t\t\t\t\t\t");
			} while (_jspx_th_c_otherwise_1.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
		}
		if (_jspx_th_c_otherwise_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
		return false;
	}

	/**
	 * Writes the edit, delete and copy links only when the Spring Security access expression
	 * hasAnyRole('admin') allows the current user; otherwise the action cell stays empty.
	 */
	private boolean handleAuthorizeEdit(JspTag _jspx_th_c_forEach_0,
			PageContext _jspx_page_context,
			int[] _jspx_push_body_count_c_forEach_0)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// sec:authorize
		JspAuthorizeTag _jspx_th_sec_authorize_0 = (JspAuthorizeTag) _jsp_tagPool_sec_authorize_access.get(JspAuthorizeTag.class);
		_jspx_th_sec_authorize_0.setPageContext(_jspx_page_context);
		_jspx_th_sec_authorize_0.setParent((Tag) _jspx_th_c_forEach_0);
		_jspx_th_sec_authorize_0.setAccess("hasAnyRole('admin')");
		int _jspx_eval_sec_authorize_0 = _jspx_th_sec_authorize_0.doStartTag();
		// The body is written straight to out, with no pushed body, so only the SKIP_BODY result
		// matters here.
		if (_jspx_eval_sec_authorize_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
			out.write("\t\t\r\n\t\t\t\t\t\t\t<a onclick=\"javascript:showEditEncode('");
			// Each link passes the escaped encode name to a script function from doTag:
			// showEditEncode, removeEncode and copyEncode.
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(item['encodeName'])}", java.lang.String.class, (PageContext) getJspContext(), fnEscapeHtmlMap, false));
			out.write("')\" ><i class='fa fa-pencil fa-2x icon-standalone-link' title='' data-placement='left' data-toggle='tooltip' data-delay='250' data-original-title='Edit this preset'></i></a>\r\n\t\t\t\t\t\t\t<a onclick=\"javascript:removeEncode('");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(item['encodeName'])}", java.lang.String.class, (PageContext) getJspContext(), fnEscapeHtmlMap, false));
			out.write("')\"><i class='fa fa-trash-o fa-2x icon-standalone-link' title='' data-placement='right' data-toggle='tooltip' data-delay='250' data-original-title='Delete this preset'></i></a>\r\n\t\t\t\t\t\t\t<a onclick=\"javascript:copyEncode('");
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(item['encodeName'])}", java.lang.String.class, (PageContext) getJspContext(), fnEscapeHtmlMap, false));
			out.write('\'');
			out.write(',');
			out.write('\'');
			// The copy link's second argument is templateDisplayName from the EL context, escaped
			// like the name; it is the same for every row.
			out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(templateDisplayName)}", java.lang.String.class, (PageContext) getJspContext(), fnEscapeHtmlMap, false));
			out.write("')\"><i class='fa fa-files-o fa-2x icon-standalone-link' title='' data-placement='right' data-toggle='tooltip' data-delay='250' data-original-title='Copy this preset to create a new preset'></i></a>\r\n\t\t\t\t\t\t");
		}
		if (_jspx_th_sec_authorize_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_sec_authorize_access.reuse(_jspx_th_sec_authorize_0);
			throw new SkipPageException();
		}
		_jsp_tagPool_sec_authorize_access.reuse(_jspx_th_sec_authorize_0);
		return false;
	}

	/**
	 * Adds the delete dialog tag with the current page value; doTag places it after the table so
	 * that removeEncode can call its show function.
	 */
	private boolean handleDeleteEncodeDialog(PageContext _jspx_page_context)
			throws Throwable {
		_jspx_page_context.getOut();
		// wmsdialog:deletetranscoderencode
		deletetranscoderencode_tag _jspx_th_wowza_deletetranscoderencode_0 = new deletetranscoderencode_tag();
		AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_deletetranscoderencode_0);
		_jspx_th_wowza_deletetranscoderencode_0.setJspContext(_jspx_page_context);
		_jspx_th_wowza_deletetranscoderencode_0.setParent(new TagAdapter(this));
		_jspx_th_wowza_deletetranscoderencode_0.setPage((java.lang.String) PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_deletetranscoderencode_0.doTag();
		AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_deletetranscoderencode_0);
		return false;
	}

	/**
	 * Adds the copy dialog tag with the current page value; it is created fresh for each call,
	 * like the delete dialog.
	 */
	private boolean handleCopyEncodeDialog(PageContext _jspx_page_context)
			throws Throwable {
		_jspx_page_context.getOut();
		// wmsdialog:copytranscoderencode
		copytranscoderencode_tag _jspx_th_wowza_copytranscoderencode_0 = new copytranscoderencode_tag();
		AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_copytranscoderencode_0);
		_jspx_th_wowza_copytranscoderencode_0.setJspContext(_jspx_page_context);
		_jspx_th_wowza_copytranscoderencode_0.setParent(new TagAdapter(this));
		_jspx_th_wowza_copytranscoderencode_0.setPage((java.lang.String) PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext) getJspContext(), null, false));
		_jspx_th_wowza_copytranscoderencode_0.doTag();
		AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_copytranscoderencode_0);
		return false;
	}

	/**
	 * Sets the page variable count to the String "0"; the c:set tag has no body, so the doStartTag
	 * result is not checked.
	 */
	private boolean handleSetCount(PageContext _jspx_page_context)
			throws Throwable {
		_jspx_page_context.getOut();
		// c:set
		SetTag _jspx_th_c_set_1 = (SetTag) _jsp_tagPool_c_set_var_value.get(SetTag.class);
		_jspx_th_c_set_1.setPageContext(_jspx_page_context);
		_jspx_th_c_set_1.setParent(new TagAdapter(this));
		_jspx_th_c_set_1.setVar("count");
		_jspx_th_c_set_1.setValue(new String("0"));
		_jspx_th_c_set_1.doStartTag();
		if (_jspx_th_c_set_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_set_var_value.reuse(_jspx_th_c_set_1);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_set_var_value.reuse(_jspx_th_c_set_1);
		return false;
	}

	/**
	 * Second pass over formData[obj] with var item and no varStatus; for each element it writes a
	 * script object with removed, enable, encodeName and streamName, then increments count.
	 */
	private boolean handleForEachItems(PageContext _jspx_page_context)
			throws Throwable {
		JspWriter out = _jspx_page_context.getOut();
		// c:forEach
		ForEachTag _jspx_th_c_forEach_1 = (ForEachTag) _jsp_tagPool_c_forEach_items.get(ForEachTag.class);
		_jspx_th_c_forEach_1.setPageContext(_jspx_page_context);
		_jspx_th_c_forEach_1.setParent(new TagAdapter(this));
		_jspx_th_c_forEach_1.setItems((java.lang.Object) PageContextImpl.proprietaryEvaluate("${requestScope.formData[obj]}", java.lang.Object.class, (PageContext) getJspContext(), null, false));
		_jspx_th_c_forEach_1.setVar("item");
		// Same body-count scheme as the row loop; the catch path pops every body counted here
		// before calling doCatch.
		int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
		try {
			int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
			if (_jspx_eval_c_forEach_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
				do {
					out.write("\r\n\t\tvar newItem = new Object();\r\n\t\tnewItem.orgIdx = tblIdxEncode++;\r\n\t\tnewItem.removed = \"");
					// These four values are written as they are, without the escapeHtml call used
					// in the table rows.
					out.write((String) PageContextImpl.proprietaryEvaluate("${item['removed']}", java.lang.String.class, (PageContext) getJspContext(), null, false));
					out.write("\"===\"true\";\r\n\t\tnewItem.enable = \"");
					out.write((String) PageContextImpl.proprietaryEvaluate("${item['enable']}", java.lang.String.class, (PageContext) getJspContext(), null, false));
					out.write("\"==\"true\";\r\n\t\tnewItem.encodeName = \"");
					out.write((String) PageContextImpl.proprietaryEvaluate("${item['encodeName']}", java.lang.String.class, (PageContext) getJspContext(), null, false));
					out.write("\";\r\n\t\tnewItem.streamName = \"");
					out.write((String) PageContextImpl.proprietaryEvaluate("${item['streamName']}", java.lang.String.class, (PageContext) getJspContext(), null, false));
					out.write("\";\r\n\t\ttblDataEncode.push(newItem);\r\n\t\t");
					if (handleIncrementCount(_jspx_th_c_forEach_1, _jspx_page_context, _jspx_push_body_count_c_forEach_1))
						return true;
					out.write('\r');
					out.write('\n');
					out.write('\t');
				} while (_jspx_th_c_forEach_1.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
			}
			// The throw on SKIP_PAGE passes through the catch below to doCatch; the finally block
			// still returns the tag to its pool.
			if (_jspx_th_c_forEach_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
				throw new SkipPageException();
			}
			return false;
		} catch (Throwable _jspx_exception) {
			while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
				out = _jspx_page_context.popBody();
			_jspx_th_c_forEach_1.doCatch(_jspx_exception);
		} finally {
			_jspx_th_c_forEach_1.doFinally();
			_jsp_tagPool_c_forEach_items.reuse(_jspx_th_c_forEach_1);
		}
		return false;
	}

	/**
	 * Sets count to count + 1; EL turns the String "0" into a number, so after three items count
	 * holds 3.
	 */
	private boolean handleIncrementCount(JspTag _jspx_th_c_forEach_1,
			PageContext _jspx_page_context,
			int[] _jspx_push_body_count_c_forEach_1)
			throws Throwable {
		_jspx_page_context.getOut();
		// c:set
		SetTag _jspx_th_c_set_2 = (SetTag) _jsp_tagPool_c_set_var_value.get(SetTag.class);
		_jspx_th_c_set_2.setPageContext(_jspx_page_context);
		_jspx_th_c_set_2.setParent((Tag) _jspx_th_c_forEach_1);
		_jspx_th_c_set_2.setVar("count");
		// The sum is passed as an Object, so count becomes a number after the first item; if the
		// loop has no items it stays the String "0".
		_jspx_th_c_set_2.setValue((java.lang.Object) PageContextImpl.proprietaryEvaluate("${count + 1}", java.lang.Object.class, (PageContext) getJspContext(), null, false));
		_jspx_th_c_set_2.doStartTag();
		if (_jspx_th_c_set_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
			_jsp_tagPool_c_set_var_value.reuse(_jspx_th_c_set_2);
			throw new SkipPageException();
		}
		_jsp_tagPool_c_set_var_value.reuse(_jspx_th_c_set_2);
		return false;
	}

	/**
	 * Fragment body handed to the mark tag in handleMarkTag; the discriminator chooses which
	 * invokeN method runs, and only 0 exists.
	 */
	private class Helper extends JspFragmentHelper {
		private JspTag parent;
		private int[] _jspx_push_body_count;

		public Helper(int discriminator, JspContext jspContext, JspTag parent, int[] _jspx_push_body_count) {
			super(discriminator, jspContext, parent);
			this.parent = parent;
			this._jspx_push_body_count = _jspx_push_body_count;
		}

		/**
		 * Writes the fixed text of the mark tag's body; it returns false, and invoke ignores the
		 * result.
		 */
		public boolean invoke0(JspWriter out)
				throws Throwable {
			out.write("Display all encodes tables");
			return false;
		}

		/**
		 * With a non-null writer the fragment output is captured by pushing a body onto that
		 * writer; with null it goes to the context's current out.
		 */
		public void invoke(Writer writer)
				throws JspException {
			JspWriter out = null;
			if (writer != null) {
				out = this.jspContext.pushBody(writer);
			} else {
				out = this.jspContext.getOut();
			}
			try {
				// Points the EL context at the fragment's context before the body runs, as doTag
				// does for the tag itself.
				this.jspContext.getELContext().putContext(JspContext.class, this.jspContext);
				// A discriminator other than 0 matches no case, so nothing is written.
				switch (this.discriminator) {
					case 0:
						invoke0(out);
						break;
				}
			} catch (Throwable e) {
				// SkipPageException passes through unchanged so the page can stop; any other
				// Throwable is wrapped in a JspException.
				if (e instanceof SkipPageException)
					throw (SkipPageException) e;
				throw new JspException(e);
			} finally {
				// Pops only when a body was pushed above, restoring the writer even if the body
				// failed.
				if (writer != null) {
					this.jspContext.popBody();
				}
			}
		}
	}

}
