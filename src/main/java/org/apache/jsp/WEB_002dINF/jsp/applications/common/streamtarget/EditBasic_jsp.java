/*
 * Renders the basic-settings edit panel for a stream target as HTML, then an inline script that
 * checks the visible fields. _jspService writes markup in a fixed order and delegates tags to
 * private helpers, each of which returns true only when its tag asks to skip the rest of the page;
 * the service method then returns. The c:set helpers store localized messages and request-derived
 * flags in page scope, where later expressions and tag attributes read them, so they must run
 * before those readers. Tag handler pools live from _jspInit to _jspDestroy, and the inner Helper
 * supplies the re:mark tag bodies.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.streamtarget;

import javax.el.ExpressionFactory;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

/**
 * One instance serves every request for this page, so the fields below are written only in
 * _jspInit and only read after that. Per-request state lives in the locals of _jspService and in
 * the page context passed to each helper. The container calls _jspInit before the first request
 * and _jspDestroy after the last, and those two calls bracket the lifetime of the tag handler
 * pools.
 */
public final class EditBasic_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Class-wide factory. _jspService borrows a page context from it at the start of each request
   * and hands it back through releasePageContext in its finally block. _jspInit asks it for the
   * application context that owns the expression factory.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of the page includes and tag files this page depends on. The static block fills it once,
   * and getDependants hands it out so the container can tell when any of them changes.
   */
  private static java.util.List<String> _jspx_dependants;

  /**
   * Pool of JSTL set-tag handlers shared by the nine c:set helpers. Each helper takes a handler
   * with get, configures it for its own variable, and hands it back with reuse after doEndTag.
   * Handlers are recycled between calls, so every helper sets the page context, parent and var
   * afresh before starting the tag.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005fc_005fset_0026_005fvar;
  /**
   * Pool for the single form:hidden helper. That helper returns its handler in a finally block, so
   * the handler goes back to the pool even when the tag throws.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody;

  /**
   * Expression factory of the web application's JSP context, looked up once in _jspInit.
   */
  private ExpressionFactory _el_expressionfactory;
  /**
   * Read from a servlet context attribute named after the AnnotationProcessor class. Each
   * simple-tag helper passes it to AnnotationHelper.postConstruct before using a new tag instance,
   * and to preDestroy after doTag returns.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  static {
    // Sized for the sixteen entries added below, so the list never has to grow.
    _jspx_dependants = new java.util.ArrayList<String>(16);
    // The first two entries are page includes under /WEB-INF/jsp; the remaining fourteen are tag
    // files under /WEB-INF/tags.
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/jsp/applications/common/streamtarget/EditBasicConfigs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/errors.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/rightrailhideshow.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonsave.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertycheckbox.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertydropdown.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvaluearray.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvalue.tag");
  }

  /**
   * Returns the static list itself rather than a copy. Every instance therefore reports the same
   * sixteen paths, and a caller that modified the list would change it for all of them.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  private static String jsEscape(String value) {
    if (value == null) {
      return "";
    }
    return org.springframework.web.util.JavaScriptUtils.javaScriptEscape(value)
        .replace("<", "\\u003C").replace(">", "\\u003E");
  }

  /**
   * Runs once before the first request. It creates the two tag handler pools, each configured from
   * the servlet configuration, and caches the expression factory and annotation processor that
   * later requests use.
   */
  public void _jspInit() {
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    // Resolved through the page factory's JSP application context for this servlet context, so the
    // factory belongs to the web application rather than to this page alone.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // ServletContext.getAttribute returns null when nothing is stored under that name. In that
    // case this field stays null for the life of the instance and is passed as null to every
    // AnnotationHelper call.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Counterpart of _jspInit. It releases both pools, which lets go of the handlers they still
   * hold. It runs when the container takes the page out of service, after which the helpers are
   * not called again.
   */
  public void _jspDestroy() {
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.release();
    _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.release();
  }

  /**
   * Handles one request by streaming the page's HTML. Each tag helper returns true when its tag's
   * doEndTag asked to skip the rest of the page; the method then returns immediately, keeping the
   * output already written, and the finally block still releases the page context. Any Throwable
   * other than SkipPageException discards the unflushed buffer and goes to the page context's
   * error handling.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    JspWriter out = null;
    final Object page = this;
    // Keeps the page-level writer apart from out, so the catch block can go back to the page's own
    // writer before clearing it, whatever body writers a helper may have pushed.
    JspWriter _jspx_out = null;
    // Stays null until getPageContext succeeds. The catch block uses that to skip error handling
    // when no page context was ever created.
    PageContext _jspx_page_context = null;


    try {
      // Set before the page context is created, because creating it obtains the response writer,
      // and the content type must already be in place by then.
      response.setContentType("text/html");
      // Arguments: no error page URL, a session is required, an 8192-byte buffer, and automatic
      // flushing. With autoflush on, output reaches the client in chunks whenever the buffer
      // fills, so an exception late in the page can only discard the part not yet flushed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // The page context was created with session support, so this is the request's session,
      // created if the client did not already have one.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Leading whitespace written before any markup; it only adds blank text to the HTML.
      out.write("\n\n\n\n\n\n\n\n");
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
      // Stores the localized form-error text in the page variable pageErrors. This must happen
      // before the ${pageErrors} expression below reads it; otherwise that expression would find
      // no variable and write an empty string.
      if (_jspx_meth_c_005fset_005f0(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\r\n<div class=\"col-md-12 main-content\">\r\n\t\t");
      // Server-side error block for the form's errorMessage path, styled with the alert classes.
      if (_jspx_meth_wmsform_005ferrors_005f0(_jspx_page_context)) {
        return;
      }
      // The pageErrorMessage div starts hidden. validateBasicConfigOptions in the script below
      // shows it when any check fails and hides it when all checks pass.
      out.write("\r\n\t\t<div id=\"pageErrorMessage\" class=\"col-md-12\" style=\"display:none\">\r\n\t\t\t<div class=\"alert alert-danger\">\r\n\t\t\t\t<strong>");
      // Evaluated with escaping turned off, so the text goes into the markup exactly as the
      // pageErrors variable holds it.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${pageErrors}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      out.write("</strong>\r\n\t\t\t</div>\r\n\t\t</div>\r\n\t\t");
      // Emits a hidden input bound, through Spring's form tag support, to the ignoreWarnings
      // property.
      if (_jspx_meth_form_005fhidden_005f0(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t\t");
      // Right-rail hide/show tag, written with no attributes.
      if (_jspx_meth_wmsform_005frightrailhideshow_005f0(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t\t<p>");
      // Localized requiredField note from the common string page, in a paragraph above the first
      // button pair.
      if (_jspx_meth_wmsform_005fgetlocalestring_005f1(_jspx_page_context)) {
        return;
      }
      out.write("</p>\r\n\r\n\t\t<p>\r\n\t\t\t");
      // First save and cancel pair, wired to saveStreamTarget() and showStreamTarget(). An
      // identical pair is written again after the connection-code block near the end of the page.
      if (_jspx_meth_wmsform_005fbuttonsave_005f0(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t\t\t");
      if (_jspx_meth_wmsform_005fbuttoncancel_005f0(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t\t</p>\r\n\r\n\t\t");
      // Eight page-scoped variables are set here, ahead of the markup and script that read them.
      // Three are localized messages used by the script (streamNameInvalid, fieldEmpty,
      // noCupertinoRenditions). Four are required flags taken from form data and passed to
      // editproperty helpers further down. The last copies the destination type for the script's
      // log output.
      if (_jspx_meth_c_005fset_005f1(_jspx_page_context)) {
        return;
      }
      // Between variable setters only a bare CR and LF are written, one character per call.
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_c_005fset_005f2(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_c_005fset_005f3(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_c_005fset_005f4(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_c_005fset_005f5(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_c_005fset_005f6(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_c_005fset_005f7(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_c_005fset_005f8(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\r\n\r\n");
      // The nineteen re:mark calls each build a new Helper with their own discriminator, 0 through
      // 18. Those bodies write fixed separator lines and group labels next to the field groups
      // below.
      if (_jspx_meth_re_005fmark_005f0(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_re_005fmark_005f1(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_re_005fmark_005f2(_jspx_page_context)) {
        return;
      }
      // Every field group below starts with display:none and is marked by a custom attribute such
      // as basicCommonEdit. Validation only looks at fields that are visible, so whatever reveals
      // these groups also decides which checks run.
      out.write("\r\n\r\n<!-- \"streamTargetName\" is only displayed on the wizard Configure Target page. -->\r\n<div basicWizardOnlyEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f0(_jspx_page_context)) {
        return;
      }
      // The sourceStreamName field sits in a wrapper with its own id, sourceStreamNameEdit, so it
      // can be found apart from the rest of the basicCommonEdit group.
      out.write("\r\n</div>\r\n\r\n<div basicCommonEdit style=\"display:none\">\r\n\t<div id=\"sourceStreamNameEdit\">\r\n\t\t");
      if (_jspx_meth_wmsform_005feditproperty_005f1(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t</div>\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f3(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_re_005fmark_005f4(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_re_005fmark_005f5(_jspx_page_context)) {
        return;
      }
      // basicShoutcastGenericEdit holds host and port. User, password, destination, description
      // and server details each get a group of their own, so each can be shown independently.
      out.write("\r\n\r\n<div basicShoutcastGenericEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f2(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f3(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastUserEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f4(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastPasswordEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f5(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastDestinationEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f6(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastDescriptionEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f7(_jspx_page_context)) {
        return;
      }
      // basicShoutcastServerEdit holds name and genre, which the script checks when visible, then
      // five optional fields the script never checks, and finally the shoutcastPublic checkbox.
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastServerEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f8(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f9(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f10(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f11(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f12(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f13(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f14(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditpropertycheckbox_005f0(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f6(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_re_005fmark_005f7(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_re_005fmark_005f8(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f9(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      if (_jspx_meth_re_005fmark_005f10(_jspx_page_context)) {
        return;
      }
      // basicRTMPGenericEdit holds application, application instance and host. The first two take
      // their required flag from page variables rather than a fixed value.
      out.write("\r\n\r\n<div basicRTMPGenericEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f15(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f16(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f17(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f11(_jspx_page_context)) {
        return;
      }
      // basicRTMPCommonEdit holds port, stream name, username and password. The username and
      // password required flags come from the usernameRequired and passwordRequired page variables
      // set earlier.
      out.write("\r\n\r\n<div basicRTMPCommonEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f18(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f19(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f20(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f21(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f12(_jspx_page_context)) {
        return;
      }
      // basicRTMPAkamaiEdit holds the stream id field and a checkbox whose label comes from a
      // localized string written into a control-label element.
      out.write("\r\n\r\n<div basicRTMPAkamaiEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f22(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t<label class=\"control-label\">");
      if (_jspx_meth_wmsform_005fgetlocalestring_005f5(_jspx_page_context)) {
        return;
      }
      out.write("</label>\r\n\t");
      if (_jspx_meth_wmsform_005feditpropertycheckbox_005f1(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f13(_jspx_page_context)) {
        return;
      }
      // basicRTPEdit holds stream name, host, video port, audio port, and two optional integer
      // fields that the script leaves unchecked.
      out.write("\r\n\r\n<div basicRTPEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f23(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f24(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f25(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f26(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f27(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f28(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f14(_jspx_page_context)) {
        return;
      }
      // basicMPEGTSEdit holds stream name, host, port, an optional integer field, and the RTP-wrap
      // checkbox with its localized label.
      out.write("\r\n\r\n<div basicMPEGTSEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f29(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f30(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f31(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f32(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t<label class=\"control-label\">");
      if (_jspx_meth_wmsform_005fgetlocalestring_005f6(_jspx_page_context)) {
        return;
      }
      out.write("</label>\r\n\t");
      if (_jspx_meth_wmsform_005feditpropertycheckbox_005f2(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f15(_jspx_page_context)) {
        return;
      }
      // basicAkamaiHttpCommonEdit holds stream name, stream id and host id, which are checked when
      // visible. It also holds three optional fields and a required three-option server dropdown.
      out.write("\r\n\r\n<div basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f33(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f34(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f35(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f36(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f37(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditproperty_005f38(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditpropertydropdown_005f0(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f16(_jspx_page_context)) {
        return;
      }
      // This group also carries the id akamaiHttpHLSConfigs, because the script tests that id's
      // visibility before counting the checked boxes inside the checkCupertinoRenditionsArray
      // fieldset.
      out.write("\r\n\r\n<div id=\"akamaiHttpHLSConfigs\" basicAkamaiHttpHLSEdit style=\"display:none\">\r\n\t<label class=\"control-label\">");
      if (_jspx_meth_wmsform_005fgetlocalestring_005f7(_jspx_page_context)) {
        return;
      }
      out.write("</label>\r\n\t<fieldset id=\"checkCupertinoRenditionsArray\">\r\n\t\t");
      if (_jspx_meth_wmsform_005feditpropertycheckbox_005f3(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_005feditpropertycheckbox_005f4(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t</fieldset>\r\n\t<span class=\"help-block-has-error\" id=\"cupertinoRenditionsErrorMsg\" style=\"display:none\">");
      // The noCupertinoRenditions message is written into a hidden span, unescaped. The script
      // shows that span when no rendition box is checked.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${noCupertinoRenditions}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      out.write("</span>\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f17(_jspx_page_context)) {
        return;
      }
      // basicAkamaiHttpHDSEdit holds a single optional field with no client-side check.
      out.write("\r\n\r\n<div basicAkamaiHttpHDSEdit style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f39(_jspx_page_context)) {
        return;
      }
      out.write("\r\n</div>\r\n\r\n");
      if (_jspx_meth_re_005fmark_005f18(_jspx_page_context)) {
        return;
      }
      // basicWowzaStreamingCloudEdittranscoder holds only the autoStart checkbox.
      out.write("\r\n\r\n<div basicWowzaStreamingCloudEdittranscoder style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditpropertycheckbox_005f5(_jspx_page_context)) {
        return;
      }
      // basicWowzaStreamingCloudEditstreamTarget holds the sourceStreamNamePrefix field and the
      // destination-server dropdown. connectionCodeVerify reads and writes both elements.
      out.write("\r\n\t</div>\r\n\r\n<div basicWowzaStreamingCloudEditstreamTarget style=\"display:none\">\r\n\t");
      if (_jspx_meth_wmsform_005feditproperty_005f40(_jspx_page_context)) {
        return;
      }
      out.write('\r');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_005feditpropertydropdown_005f1(_jspx_page_context)) {
        return;
      }
      // The script begins with a document-ready handler that logs four form values to the browser
      // console.
      out.write("\r\n</div>\r\n\r\n<script>\r\n\r\n$(document).ready(function() {\r\n\tconsole.log(\"doit: ");
      // Each logged value is request data placed inside a double-quoted string, so it goes through
      // jsEscape; a null entry logs as an empty string.
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['streamTargetName']}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("\");\r\n\tconsole.log(\"doit: ");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['connectionCode']}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("\");\r\n\tconsole.log(\"doit: ");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['wowzaCloudDestinationType']}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("\");\r\n\tconsole.log(\"doit: ");
      // ${wowzaCloudDestType} reads the page variable set by the last c:set helper, so it shows
      // the same form entry as the previous log line after the set tag has captured and trimmed
      // it.
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wowzaCloudDestType}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("\");\r\n\r\n/* \tif (\"");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['wowzaCloudDestinationType']}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("\" == \"transcoder\")\r\n\t{\r\n\t\tconsole.log(\"trans\");\r\n\t}\r\n\tif (\"");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wowzaCloudDestType}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // validateBasicConfigOptions starts with ok set to true. It checks streamTargetName
      // unconditionally, then each optional field only when it is visible. It then folds in
      // connectionCodeVerify and shows or hides the page-level error box. The stream name is first
      // tested for emptiness after trimming, and only a non-empty name is passed to
      // isValidStreamName. Each failure marks the field's CtrlGroup element with has-error and
      // fills its ErrorMsg element.
      out.write("\".localeCompare(\"streamTarget\"))\r\n\t{\r\n\t\tconsole.log(\"st\");\r\n\t}\r\n*/\r\n});\r\n\r\nfunction validateBasicConfigOptions()\r\n{\r\n\tvar ok = true;\r\n\tvar value= $('#streamTargetName').val().trim();\r\n\r\n\tif (!value || (value.length == 0))\r\n\t{\r\n\t\t$('#streamTargetNameCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t$('#streamTargetNameErrorMsg').html(\"");
      // The fieldEmpty message text is inserted into the script once for every field that can
      // report an empty value.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      out.write("\");\r\n\t\t$('#streamTargetNameErrorMsg').show();\r\n\t\tok=false;\r\n\t} else if(!isValidStreamName(value))\r\n\t{\r\n\t\t$('#streamTargetNameCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t$('#streamTargetNameErrorMsg').html(\"");
      // The streamNameInvalid message is used only for a non-empty stream name that
      // isValidStreamName rejects. This branch assigns ok=false directly, while every later check
      // uses ok&=false.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${streamNameInvalid}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // From here each check follows one pattern. If the field is visible, trim its value; when it
      // is empty, set its CtrlGroup class to form-group has-error and show its ErrorMsg; otherwise
      // reset the class to form-group and hide the message. ok&=false turns ok into the number 0,
      // which still compares equal to false at the end.
      out.write("\");\r\n\t\t$('#streamTargetNameErrorMsg').show();\r\n\t\tok=false;\r\n\t}\r\n\telse\r\n\t{\r\n\t\t$('#streamTargetNameCtrlGroup').attr('class', 'form-group');\r\n\t\t$('#streamTargetNameErrorMsg').hide();\r\n\t}\r\n\r\n\tif ($('#sourceStreamName').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#sourceStreamName').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#sourceStreamNameCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#sourceStreamNameErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // Same check for sourceStreamNamePrefix, which sits in the streamTarget group; a prefix
      // hidden with that group is never required.
      out.write("\");\r\n\t\t\t$('#sourceStreamNameErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#sourceStreamNameCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#sourceStreamNameErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#sourceStreamNamePrefix').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#sourceStreamNamePrefix').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#sourceStreamNamePrefixCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#sourceStreamNamePrefixErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // shoutcastHost check. As with every visibility-gated check, a hidden field is skipped
      // entirely, including resetting its error styling.
      out.write("\");\r\n\t\t\t$('#sourceStreamNamePrefixErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#sourceStreamNamePrefixCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#sourceStreamNamePrefixErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#shoutcastHost').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#shoutcastHost').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#shoutcastHostCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#shoutcastHostErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // shoutcastPort check. Its tag carries no required attribute, yet the script still rejects
      // it when it is visible and blank.
      out.write("\");\r\n\t\t\t$('#shoutcastHostErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#shoutcastHostCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#shoutcastHostErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#shoutcastPort').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#shoutcastPort').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#shoutcastPortCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#shoutcastPortErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // shoutcastUsername check. It lives in its own group, basicShoutcastUserEdit, so it can be
      // shown without the host and port.
      out.write("\");\r\n\t\t\t$('#shoutcastPortErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#shoutcastPortCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#shoutcastPortErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#shoutcastUsername').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#shoutcastUsername').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#shoutcastUsernameCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#shoutcastUsernameErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // shoutcastPassword check, gated on the visibility of its own basicShoutcastPasswordEdit
      // group.
      out.write("\");\r\n\t\t\t$('#shoutcastUsernameErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#shoutcastUsernameCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#shoutcastUsernameErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#shoutcastPassword').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#shoutcastPassword').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#shoutcastPasswordCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#shoutcastPasswordErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // shoutcastDestination check.
      out.write("\");\r\n\t\t\t$('#shoutcastPasswordErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#shoutcastPasswordCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#shoutcastPasswordErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#shoutcastDestination').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#shoutcastDestination').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#shoutcastDestinationCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#shoutcastDestinationErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // shoutcastDescription check.
      out.write("\");\r\n\t\t\t$('#shoutcastDestinationErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#shoutcastDestinationCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#shoutcastDestinationErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#shoutcastDescription').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#shoutcastDescription').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#shoutcastDescriptionCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#shoutcastDescriptionErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // shoutcastName check; this field and shoutcastGenre are the only checked fields in
      // basicShoutcastServerEdit.
      out.write("\");\r\n\t\t\t$('#shoutcastDescriptionErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#shoutcastDescriptionCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#shoutcastDescriptionErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#shoutcastName').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#shoutcastName').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#shoutcastNameCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#shoutcastNameErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // shoutcastGenre check. The block comment that follows lists the five server fields that
      // have no check.
      out.write("\");\r\n\t\t\t$('#shoutcastNameErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#shoutcastNameCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#shoutcastNameErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#shoutcastGenre').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#shoutcastGenre').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#shoutcastGenreCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#shoutcastGenreErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destHostRTMP check. This host field sits in the generic RTMP group and is required
      // whenever that group is visible.
      out.write("\");\r\n\t\t\t$('#shoutcastGenreErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#shoutcastGenreCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#shoutcastGenreErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n/*\r\nshoutcastMetaFormat\r\nshoutcastURL\r\nshoutcastAIM\r\nshoutcastICQ\r\nshoutcastIRC\r\n*/\r\n\r\n\tif ($('#destHostRTMP').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destHostRTMP').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destHostRTMPCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destHostRTMPErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destStreamNameRTMP check.
      out.write("\");\r\n\t\t\t$('#destHostRTMPErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destHostRTMPCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destHostRTMPErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destStreamNameRTMP').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destStreamNameRTMP').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destStreamNameRTMPCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destStreamNameRTMPErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destApplication differs from the other fields: it is flagged only when the element with id
      // destApplicationRequired has the value "true" and the field is blank. Example: that element
      // holds "false" and the field is empty, so the else branch runs and clears any earlier
      // error.
      out.write("\");\r\n\t\t\t$('#destStreamNameRTMPErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destStreamNameRTMPCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destStreamNameRTMPErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destApplication').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destApplication').val().trim();\r\n\t\tif ($(\"#destApplicationRequired\").val()==\"true\" && (!value || (value.length == 0)))\r\n\t\t{\r\n\t\t\t$('#destApplicationCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destApplicationErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destAppInstance uses the same conditional rule, keyed on the value of the element with id
      // destAppInstanceRequired.
      out.write("\");\r\n\t\t\t$('#destApplicationErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destApplicationCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destApplicationErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destAppInstance').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destAppInstance').val().trim();\r\n\t\tif ($(\"#destAppInstanceRequired\").val()==\"true\" && (!value || (value.length == 0)))\r\n\t\t{\r\n\t\t\t$('#destAppInstanceCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destAppInstanceErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destPortRTMP check. Like shoutcastPort, its tag has only an integer input filter, yet the
      // script treats it as required when it is visible.
      out.write("\");\r\n\t\t\t$('#destAppInstanceErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destAppInstanceCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destAppInstanceErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destPortRTMP').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destPortRTMP').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destPortRTMPCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destPortRTMPErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // username is flagged only when the usernameRequired element holds "true"; a blank username
      // otherwise passes.
      out.write("\");\r\n\t\t\t$('#destPortRTMPErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destPortRTMPCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destPortRTMPErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#username').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#username').val().trim();\r\n\t\tif ($(\"#usernameRequired\").val()==\"true\" && (!value || (value.length == 0)))\r\n\t\t{\r\n\t\t\t$('#usernameCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#usernameErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // password follows the same rule, keyed on the passwordRequired element.
      out.write("\");\r\n\t\t\t$('#usernameErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#usernameCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#usernameErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#password').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#password').val().trim();\r\n\t\tif ($(\"#passwordRequired\").val()==\"true\" && (!value || (value.length == 0)))\r\n\t\t{\r\n\t\t\t$('#passwordCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#passwordErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // akamaiStreamIdRTMP check for the RTMP group that has the backup-server checkbox.
      out.write("\");\r\n\t\t\t$('#passwordErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#passwordCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#passwordErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#akamaiStreamIdRTMP').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#akamaiStreamIdRTMP').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#akamaiStreamIdRTMPCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#akamaiStreamIdRTMPErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destStreamNameRTP check; the RTP group's four required fields are checked in the order
      // they appear on the page.
      out.write("\");\r\n\t\t\t$('#akamaiStreamIdRTMPErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#akamaiStreamIdRTMPCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#akamaiStreamIdRTMPErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destStreamNameRTP').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destStreamNameRTP').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destStreamNameRTPCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destStreamNameRTPErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destHostRTP check.
      out.write("\");\r\n\t\t\t$('#destStreamNameRTPErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destStreamNameRTPCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destStreamNameRTPErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destHostRTP').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destHostRTP').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destHostRTPCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destHostRTPErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // videoPort check. Only emptiness is tested here; any numeric restriction comes from the
      // integer input filter on the tag.
      out.write("\");\r\n\t\t\t$('#destHostRTPErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destHostRTPCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destHostRTPErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#videoPort').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#videoPort').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#videoPortCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#videoPortErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // audioPort check.
      out.write("\");\r\n\t\t\t$('#videoPortErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#videoPortCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#videoPortErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#audioPort').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#audioPort').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#audioPortCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#audioPortErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destStreamNameMPEGTS check.
      out.write("\");\r\n\t\t\t$('#audioPortErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#audioPortCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#audioPortErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destStreamNameMPEGTS').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destStreamNameMPEGTS').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destStreamNameMPEGTSCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destStreamNameMPEGTSErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destHostMPEGTS check.
      out.write("\");\r\n\t\t\t$('#destStreamNameMPEGTSErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destStreamNameMPEGTSCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destStreamNameMPEGTSErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destHostMPEGTS').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destHostMPEGTS').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destHostMPEGTSCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destHostMPEGTSErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destPortMPEGTS check; the optional time-to-live field next to it is not checked.
      out.write("\");\r\n\t\t\t$('#destHostMPEGTSErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destHostMPEGTSCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destHostMPEGTSErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destPortMPEGTS').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destPortMPEGTS').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destPortMPEGTSCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destPortMPEGTSErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // destStreamNameHTTP check for the HTTP common group.
      out.write("\");\r\n\t\t\t$('#destPortMPEGTSErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destPortMPEGTSCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destPortMPEGTSErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#destStreamNameHTTP').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#destStreamNameHTTP').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#destStreamNameHTTPCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#destStreamNameHTTPErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // akamaiStreamIdHTTP check.
      out.write("\");\r\n\t\t\t$('#destStreamNameHTTPErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#destStreamNameHTTPCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#destStreamNameHTTPErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#akamaiStreamIdHTTP').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#akamaiStreamIdHTTP').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#akamaiStreamIdHTTPCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#akamaiStreamIdHTTPErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // akamaiHostId check. The HLS rendition check follows, then the connection code.
      out.write("\");\r\n\t\t\t$('#akamaiStreamIdHTTPErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#akamaiStreamIdHTTPCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#akamaiStreamIdHTTPErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#akamaiHostId').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#akamaiHostId').val().trim();\r\n\t\tif (!value || (value.length == 0))\r\n\t\t{\r\n\t\t\t$('#akamaiHostIdCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#akamaiHostIdErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // The HLS check counts checked boxes inside the renditions fieldset and fails when the count
      // is 0. The function then combines ok with connectionCodeVerify, shows pageErrorMessage when
      // ok equals false, and returns ok, which can be true or the number 0 or 1.
      // connectionCodeVerify returns true when the code field is hidden. A visible code of already
      // used is kept, and only a destination type other than transcoder or streamTarget is reset
      // to transcoder with the server cleared.
      out.write("\");\r\n\t\t\t$('#akamaiHostIdErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#akamaiHostIdCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#akamaiHostIdErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tif ($('#akamaiHttpHLSConfigs').is(\":visible\"))\r\n\t{\r\n\t\tvar atLeastOneIsChecked = $('#checkCupertinoRenditionsArray :checkbox:checked').length;\r\n\t\tif (atLeastOneIsChecked == 0)\r\n\t\t{\r\n\t\t\t$('#cupertinoRenditionsCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t$('#cupertinoRenditionsErrorMsg').show();\r\n\t\t\tok&=false;\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\t$('#cupertinoRenditionsCtrlGroup').attr('class', 'form-group');\r\n\t\t\t$('#cupertinoRenditionsErrorMsg').hide();\r\n\t\t}\r\n\t}\r\n\r\n\tok &= connectionCodeVerify();\r\n\r\n\tif (ok == false)\r\n\t{\r\n\t\t$('#pageErrorMessage').show();\r\n\t}\r\n\telse\r\n\t{\r\n\t\t$('#pageErrorMessage').hide();\r\n\t}\r\n\treturn ok;\r\n}\r\n\r\nfunction connectionCodeVerify ()\r\n{\r\n\tvar ok = true;\r\n\tif ($('#connectionCode').is(\":visible\"))\r\n\t{\r\n\t\tvalue = $('#connectionCode').val().trim();\r\n\r\n\t\tif (value == \"already used\")\r\n\t\t{\r\n\t\t\tstType = $(\"#wowzaCloudDestinationType\").val();\r\n");
      // For any other code, the first character decides the type: it is parsed as a base-10
      // integer, and the checks run in order empty, not a number, outside 0..1. Example: an empty
      // code gives charAt(0) "" and parseInt NaN, but the empty test fires first and shows
      // fieldEmpty.
      out.write("\t\t\tif (stType != \"transcoder\" && stType != \"streamTarget\")\r\n\t\t\t{\r\n\t\t\t\t$(\"#wowzaCloudDestinationType\").val(\"transcoder\");\r\n\t\t\t\t$(\"#wowzaCloudDestinationServer\").val(null);\r\n\t\t\t}\r\n\t\t}\r\n\t\telse\r\n\t\t{\r\n\t\t\tstType = value.charAt(0);\r\n\t\t\tstInt = parseInt(stType,10);\r\n\t\t\tif (!value || (value.length == 0))\r\n\t\t\t{\r\n\t\t\t\t$('#connectionCodeCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t\t$('#connectionCodeErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fieldEmpty}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // isNaN is applied to the character itself. Example: a code starting with x fails here with
      // invalidConnectionCode.
      out.write("\");\r\n\t\t\t\t$('#connectionCodeErrorMsg').show();\r\n\t\t\t\tok&=false;\r\n\t\t\t}\r\n\t\t\telse if (isNaN(stType))\r\n\t\t\t{\r\n\t\t\t\t$('#connectionCodeCtrlGroup').attr('class', 'form-group has-error');\r\n\t\t\t\t$('#connectionCodeErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${invalidConnectionCode}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // Example: 7abc parses to 7, which is above 1, so the invalidConnectionCode message is shown
      // and ok turns to 0.
      out.write("\");\r\n\t\t\t\t$('#connectionCodeErrorMsg').show();\r\n\t\t\t\tok&=false;\r\n\t\t\t}\r\n\t\t\telse if ((stInt < 0) || (stInt > 1))\r\n\t\t\t{\r\n\t\t\t\t$('#connectionCodeErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${invalidConnectionCode}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
      // On success, 0 sets the destination type to transcoder, clears the server, and copies a
      // non-empty prefix into an empty source stream name. 1 sets the type to streamTarget and
      // copies a non-empty name into an empty prefix. Example: 1abc with name live and empty
      // prefix leaves the prefix live.
      out.write("\");\r\n\t\t\t\t$('#connectionCodeErrorMsg').show();\r\n\t\t\t\tok&=false;\r\n\t\t\t}\r\n\t\t\telse\r\n\t\t\t{\r\n\t\t\t\t$('#connectionCodeCtrlGroup').attr('class', 'form-group');\r\n\t\t\t\t$('#connectionCodeErrorMsg').hide();\r\n\t\t\t}\r\n\r\n\t\t\tif (ok == true)\r\n\t\t\t{\r\n\t\t\t\tname = $(\"#sourceStreamName\").val();\r\n\t\t\t\tnamePrefix = $(\"#sourceStreamNamePrefix\").val();\r\n\r\n\t\t\t\tif (stInt == 0)\r\n\t\t\t\t{\r\n\t\t\t\t\t$(\"#wowzaCloudDestinationType\").val(\"transcoder\");\r\n\t\t\t\t\t$(\"#wowzaCloudDestinationServer\").val(null);\r\n\r\n\t\t\t\t\tif (name == \"\" && namePrefix != \"\")\r\n\t\t\t\t\t\t$(\"#sourceStreamName\").val(namePrefix);\r\n\t\t\t\t}\r\n\t\t\t\tif (stInt == 1)\r\n\t\t\t\t{\r\n\t\t\t\t\t$(\"#wowzaCloudDestinationType\").val(\"streamTarget\");\r\n\r\n\t\t\t\t\tif (namePrefix == \"\" && name != \"\")\r\n\t\t\t\t\t\t$(\"#sourceStreamNamePrefix\").val(name);\r\n\t\t\t\t}\r\n\t\t\t}\r\n\t\t}\r\n\t}\r\n\treturn ok;\r\n}\r\n</script>\r\n\r\n");
      // After the script, the connection-code group is written inside the main column, followed by
      // the second button pair, and then the help column opens.
      out.write("\r\n\t\t<!-- This is here instead of in the ViewBasicConfigs.jsp because we need to enter the code on page 2 of the stream targets instead of page 3\r\n\t         like all the other targets.. so it's kinda hacktastic, it's Sam's fault  -->\r\n\t\t<div basicWowzaStreamingCloudEditConnectionCode style=\"display:none\">\r\n\t\t\t");
      // The connectionCode field is required. connectionCodeVerify reads it by that id and checks
      // it only while this group is visible.
      if (_jspx_meth_wmsform_005feditproperty_005f41(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t\t</div>\r\n\r\n\t\t<p>\r\n\t\t\t");
      // Second save and cancel pair, with the same handlers as the first.
      if (_jspx_meth_wmsform_005fbuttonsave_005f1(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t\t\t");
      if (_jspx_meth_wmsform_005fbuttoncancel_005f1(_jspx_page_context)) {
        return;
      }
      out.write("\r\n\t\t</p>\r\n</div>\r\n\r\n<div id=\"HelpBasic\" class=\"col-md-4 right-rail well-help pull-right\">\r\n\t");
      // The help page name is built from the current locale in the form data. Example: en gives
      // HelpBasic_en.jsp, resolved relative to this page; a missing locale gives HelpBasic_.jsp.
      // The true argument flushes this page's buffered output before the include runs.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("HelpBasic_${formData.currentLocale}.jsp", java.lang.String.class, (PageContext)_jspx_page_context, null, false), out, true);
      out.write("\r\n</div>\r\n");
    } catch (Throwable t) {
      // SkipPageException only means a tag ended the page early, so it is swallowed without any
      // error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Discards buffered output that has not been flushed. A failure while clearing is ignored
        // so that the original Throwable can still be reported.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // Passes the Throwable to the page context's handling when a page context exists; without
        // one, nothing further is done here.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after a skipped page, so the borrowed page
      // context always goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Sets the page variable pageErrors from the text the nested getlocalestring tag writes. When
   * the set tag asks for a buffered body, the page context pushes a BodyContent, the nested tag
   * writes into it, and popBody restores the outer writer. The handler returns to the pool after
   * doEndTag, and the method returns true only for SKIP_PAGE.
   */
  private boolean _jspx_meth_c_005fset_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f0 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f0.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f0.setParent(null);
    _jspx_th_c_005fset_005f0.setVar("pageErrors");
    int _jspx_eval_c_005fset_005f0 = _jspx_th_c_005fset_005f0.doStartTag();
    // SKIP_BODY means the tag needs no body at all, so the nested tag is never run.
    if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // EVAL_BODY_INCLUDE writes the body straight to the current writer; any other result needs a
      // BodyContent so the tag can capture the body as its value.
      if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f0.doInitBody();
      }
      // Repeats the body while doAfterBody asks for EVAL_BODY_AGAIN; for a set tag that normally
      // means a single pass.
      do {
        // The nested helper shown always returns false, so this early return does not fire in
        // practice.
        if (_jspx_meth_wmsform_005fgetlocalestring_005f0(_jspx_th_c_005fset_005f0, _jspx_page_context))
          return true;
      } while (_jspx_th_c_005fset_005f0.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // Restores the outer writer only when a BodyContent was pushed, matching the pushBody
        // above one for one.
        out = _jspx_page_context.popBody();
      }
    }
    // SKIP_PAGE ends the whole page: the handler still goes back to the pool first, and true tells
    // _jspService to stop writing.
    if (_jspx_th_c_005fset_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f0);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f0);
    return false;
  }

  /**
   * Looks up the common/formError string and writes it to the page context's current writer.
   * Inside the set tag that writer is the pushed BodyContent, so the text becomes the value of
   * pageErrors instead of page output. A new tag instance is made per call, with annotation
   * processing before and after.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_c_005fset_005f0, PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f0);
    _jspx_th_wmsform_005fgetlocalestring_005f0.setJspContext(_jspx_page_context);
    // The parent link lets the nested tag find its enclosing set tag if it searches the tag
    // hierarchy.
    _jspx_th_wmsform_005fgetlocalestring_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_005fset_005f0);
    _jspx_th_wmsform_005fgetlocalestring_005f0.setPage("common");
    _jspx_th_wmsform_005fgetlocalestring_005f0.setObj("formError");
    _jspx_th_wmsform_005fgetlocalestring_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f0);
    return false;
  }

  /**
   * Writes the error block for the errorMessage path with the alert CSS classes. A new instance
   * per call; the helper always returns false.
   */
  private boolean _jspx_meth_wmsform_005ferrors_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:errors
    org.apache.jsp.tag.web.wmsform.errors_tag _jspx_th_wmsform_005ferrors_005f0 = new org.apache.jsp.tag.web.wmsform.errors_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005ferrors_005f0);
    _jspx_th_wmsform_005ferrors_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005ferrors_005f0.setPath("errorMessage");
    _jspx_th_wmsform_005ferrors_005f0.setCssClass("alert alert-danger");
    _jspx_th_wmsform_005ferrors_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005ferrors_005f0);
    return false;
  }

  /**
   * Renders the ignoreWarnings hidden input with a handler taken from its own pool. doCatch and
   * doFinally give the tag its try-catch-finally callbacks, and the finally block returns the
   * handler even when the tag throws or skips the page.
   */
  private boolean _jspx_meth_form_005fhidden_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_005fhidden_005f0 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_005fhidden_005f0.setPageContext(_jspx_page_context);
    _jspx_th_form_005fhidden_005f0.setParent(null);
    _jspx_th_form_005fhidden_005f0.setPath("ignoreWarnings");
    // Counter of bodies pushed inside this tag. It is never incremented here, since the tag has no
    // body, so the loop in the catch block pops nothing.
    int[] _jspx_push_body_count_form_005fhidden_005f0 = new int[] { 0 };
    try {
      int _jspx_eval_form_005fhidden_005f0 = _jspx_th_form_005fhidden_005f0.doStartTag();
      // doStartTag's result is not needed because a bodiless tag goes straight to doEndTag.
      if (_jspx_th_form_005fhidden_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
      return false;
    } catch (Throwable _jspx_exception) {
      // Pops as many bodies as were pushed so the page's writer is back in place before the tag
      // sees the exception.
      while (_jspx_push_body_count_form_005fhidden_005f0[0]-- > 0)
        out = _jspx_page_context.popBody();
      // Hands the Throwable to the tag's own doCatch, which decides whether it propagates out of
      // this method.
      _jspx_th_form_005fhidden_005f0.doCatch(_jspx_exception);
    } finally {
      // doFinally runs before the handler is handed back, so the tag can reset itself while still
      // owned by this call.
      _jspx_th_form_005fhidden_005f0.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.reuse(_jspx_th_form_005fhidden_005f0);
    }
    // Reached only when doCatch returns without throwing; the page then continues as if the tag
    // had finished normally.
    return false;
  }

  /**
   * Writes the right-rail hide/show control with a fresh tag instance; it has no attributes and
   * the helper always returns false.
   */
  private boolean _jspx_meth_wmsform_005frightrailhideshow_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:rightrailhideshow
    org.apache.jsp.tag.web.wmsform.rightrailhideshow_tag _jspx_th_wmsform_005frightrailhideshow_005f0 = new org.apache.jsp.tag.web.wmsform.rightrailhideshow_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005frightrailhideshow_005f0);
    _jspx_th_wmsform_005frightrailhideshow_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005frightrailhideshow_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005frightrailhideshow_005f0);
    return false;
  }

  /**
   * Writes the common/requiredField string straight into the page. It is not nested, so no parent
   * is set.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f1(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f1);
    _jspx_th_wmsform_005fgetlocalestring_005f1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fgetlocalestring_005f1.setPage("common");
    _jspx_th_wmsform_005fgetlocalestring_005f1.setObj("requiredField");
    _jspx_th_wmsform_005fgetlocalestring_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f1);
    return false;
  }

  /**
   * First save button; its click runs saveStreamTarget().
   */
  private boolean _jspx_meth_wmsform_005fbuttonsave_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:buttonsave
    org.apache.jsp.tag.web.wmsform.buttonsave_tag _jspx_th_wmsform_005fbuttonsave_005f0 = new org.apache.jsp.tag.web.wmsform.buttonsave_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonsave_005f0);
    _jspx_th_wmsform_005fbuttonsave_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fbuttonsave_005f0.setOnClick("javascript:saveStreamTarget()");
    _jspx_th_wmsform_005fbuttonsave_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonsave_005f0);
    return false;
  }

  /**
   * First cancel button; its click runs showStreamTarget().
   */
  private boolean _jspx_meth_wmsform_005fbuttoncancel_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:buttoncancel
    org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_wmsform_005fbuttoncancel_005f0 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttoncancel_005f0);
    _jspx_th_wmsform_005fbuttoncancel_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fbuttoncancel_005f0.setOnClick("javascript:showStreamTarget()");
    _jspx_th_wmsform_005fbuttoncancel_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttoncancel_005f0);
    return false;
  }

  /**
   * Sets streamNameInvalid from the nested string tag. The CR, LF and tab written around the
   * nested output land in the captured body, but JSTL's set tag trims body content, so the
   * variable holds only the message. The script inserts this variable where isValidStreamName
   * rejects a name.
   */
  private boolean _jspx_meth_c_005fset_005f1(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f1 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f1.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f1.setParent(null);
    _jspx_th_c_005fset_005f1.setVar("streamNameInvalid");
    int _jspx_eval_c_005fset_005f1 = _jspx_th_c_005fset_005f1.doStartTag();
    if (_jspx_eval_c_005fset_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f1.doInitBody();
      }
      do {
        out.write('\r');
        out.write('\n');
        out.write('\t');
        if (_jspx_meth_wmsform_005fgetlocalestring_005f2(_jspx_th_c_005fset_005f1, _jspx_page_context))
          return true;
        out.write('\r');
        out.write('\n');
      } while (_jspx_th_c_005fset_005f1.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f1);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f1);
    return false;
  }

  /**
   * Looks up common/invalidStreamName and writes it into the streamNameInvalid body.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f2(javax.servlet.jsp.tagext.JspTag _jspx_th_c_005fset_005f1, PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f2);
    _jspx_th_wmsform_005fgetlocalestring_005f2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fgetlocalestring_005f2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_005fset_005f1);
    _jspx_th_wmsform_005fgetlocalestring_005f2.setPage("common");
    _jspx_th_wmsform_005fgetlocalestring_005f2.setObj("invalidStreamName");
    _jspx_th_wmsform_005fgetlocalestring_005f2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f2);
    return false;
  }

  /**
   * Sets fieldEmpty, the message the script shows for every blank field and for an empty
   * connection code. The nested output is padded with whitespace that the set tag trims.
   */
  private boolean _jspx_meth_c_005fset_005f2(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f2 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f2.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f2.setParent(null);
    _jspx_th_c_005fset_005f2.setVar("fieldEmpty");
    int _jspx_eval_c_005fset_005f2 = _jspx_th_c_005fset_005f2.doStartTag();
    if (_jspx_eval_c_005fset_005f2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f2.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f2.doInitBody();
      }
      do {
        out.write('\r');
        out.write('\n');
        out.write('\t');
        if (_jspx_meth_wmsform_005fgetlocalestring_005f3(_jspx_th_c_005fset_005f2, _jspx_page_context))
          return true;
        out.write('\r');
        out.write('\n');
      } while (_jspx_th_c_005fset_005f2.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f2);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f2);
    return false;
  }

  /**
   * Looks up common/emptyField and writes it into the fieldEmpty body.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f3(javax.servlet.jsp.tagext.JspTag _jspx_th_c_005fset_005f2, PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f3 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f3);
    _jspx_th_wmsform_005fgetlocalestring_005f3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fgetlocalestring_005f3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_005fset_005f2);
    _jspx_th_wmsform_005fgetlocalestring_005f3.setPage("common");
    _jspx_th_wmsform_005fgetlocalestring_005f3.setObj("emptyField");
    _jspx_th_wmsform_005fgetlocalestring_005f3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f3);
    return false;
  }

  /**
   * Sets noCupertinoRenditions, written later into the hidden span of the HLS rendition group.
   */
  private boolean _jspx_meth_c_005fset_005f3(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f3 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f3.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f3.setParent(null);
    _jspx_th_c_005fset_005f3.setVar("noCupertinoRenditions");
    int _jspx_eval_c_005fset_005f3 = _jspx_th_c_005fset_005f3.doStartTag();
    if (_jspx_eval_c_005fset_005f3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f3.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f3.doInitBody();
      }
      do {
        out.write('\r');
        out.write('\n');
        out.write('\t');
        if (_jspx_meth_wmsform_005fgetlocalestring_005f4(_jspx_th_c_005fset_005f3, _jspx_page_context))
          return true;
        out.write('\r');
        out.write('\n');
      } while (_jspx_th_c_005fset_005f3.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f3);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f3);
    return false;
  }

  /**
   * Takes its string from appconfig.streamTarget.entry, a different page key from the
   * configureTarget strings the field tags use.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f4(javax.servlet.jsp.tagext.JspTag _jspx_th_c_005fset_005f3, PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f4 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f4);
    _jspx_th_wmsform_005fgetlocalestring_005f4.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fgetlocalestring_005f4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_005fset_005f3);
    _jspx_th_wmsform_005fgetlocalestring_005f4.setPage("appconfig.streamTarget.entry");
    _jspx_th_wmsform_005fgetlocalestring_005f4.setObj("noCupertinoRendition");
    _jspx_th_wmsform_005fgetlocalestring_005f4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f4);
    return false;
  }

  /**
   * Copies the form entry destApplicationRequired into a page variable of the same name, which
   * editproperty for destApplication later reads as its required value. Example: entry true is
   * written as CR, LF, tab, true, CR, LF; the set tag trims that to true. A missing entry yields
   * an empty string.
   */
  private boolean _jspx_meth_c_005fset_005f4(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f4 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f4.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f4.setParent(null);
    _jspx_th_c_005fset_005f4.setVar("destApplicationRequired");
    int _jspx_eval_c_005fset_005f4 = _jspx_th_c_005fset_005f4.doStartTag();
    if (_jspx_eval_c_005fset_005f4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f4.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f4.doInitBody();
      }
      do {
        out.write('\r');
        out.write('\n');
        out.write('\t');
        // Evaluated with escaping off; the result only goes into the set tag's body and is never
        // written to the page.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['destApplicationRequired']}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
        out.write('\r');
        out.write('\n');
      } while (_jspx_th_c_005fset_005f4.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f4);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f4);
    return false;
  }

  /**
   * Same pattern for destAppInstanceRequired, which feeds the required attribute of the
   * destAppInstance field.
   */
  private boolean _jspx_meth_c_005fset_005f5(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f5 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f5.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f5.setParent(null);
    _jspx_th_c_005fset_005f5.setVar("destAppInstanceRequired");
    int _jspx_eval_c_005fset_005f5 = _jspx_th_c_005fset_005f5.doStartTag();
    if (_jspx_eval_c_005fset_005f5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f5.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f5.doInitBody();
      }
      do {
        out.write('\r');
        out.write('\n');
        out.write('\t');
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['destAppInstanceRequired']}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
        out.write('\r');
        out.write('\n');
      } while (_jspx_th_c_005fset_005f5.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f5);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f5);
    return false;
  }

  /**
   * Same pattern for usernameRequired, read by the username field's required attribute.
   */
  private boolean _jspx_meth_c_005fset_005f6(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f6 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f6.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f6.setParent(null);
    _jspx_th_c_005fset_005f6.setVar("usernameRequired");
    int _jspx_eval_c_005fset_005f6 = _jspx_th_c_005fset_005f6.doStartTag();
    if (_jspx_eval_c_005fset_005f6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f6 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f6.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f6.doInitBody();
      }
      do {
        out.write('\r');
        out.write('\n');
        out.write('\t');
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['usernameRequired']}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
        out.write('\r');
        out.write('\n');
      } while (_jspx_th_c_005fset_005f6.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f6 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f6);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f6);
    return false;
  }

  /**
   * Same pattern for passwordRequired, read by the password field's required attribute.
   */
  private boolean _jspx_meth_c_005fset_005f7(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f7 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f7.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f7.setParent(null);
    _jspx_th_c_005fset_005f7.setVar("passwordRequired");
    int _jspx_eval_c_005fset_005f7 = _jspx_th_c_005fset_005f7.doStartTag();
    if (_jspx_eval_c_005fset_005f7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f7 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f7.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f7.doInitBody();
      }
      do {
        out.write('\r');
        out.write('\n');
        out.write('\t');
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['passwordRequired']}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
        out.write('\r');
        out.write('\n');
      } while (_jspx_th_c_005fset_005f7.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f7 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f7);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f7);
    return false;
  }

  /**
   * Copies the form entry wowzaCloudDestinationType into wowzaCloudDestType, which the
   * document-ready handler logs.
   */
  private boolean _jspx_meth_c_005fset_005f8(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f8 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f8.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f8.setParent(null);
    _jspx_th_c_005fset_005f8.setVar("wowzaCloudDestType");
    int _jspx_eval_c_005fset_005f8 = _jspx_th_c_005fset_005f8.doStartTag();
    if (_jspx_eval_c_005fset_005f8 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f8 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f8.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f8.doInitBody();
      }
      do {
        out.write('\r');
        out.write('\n');
        out.write('\t');
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${requestScope.formData['wowzaCloudDestinationType']}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
        out.write('\r');
        out.write('\n');
      } while (_jspx_th_c_005fset_005f8.doAfterBody() == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN);
      if (_jspx_eval_c_005fset_005f8 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f8);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f8);
    return false;
  }

  /**
   * Runs a fresh re:mark tag whose body is Helper discriminator 0, a dashed separator line. The
   * Helper is bound to this tag as its parent, and the last argument leaves it without a push-body
   * counter.
   */
  private boolean _jspx_meth_re_005fmark_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f0 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f0);
    _jspx_th_re_005fmark_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f0.setJspBody(new Helper(0, _jspx_page_context, _jspx_th_re_005fmark_005f0, null));
    _jspx_th_re_005fmark_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f0);
    return false;
  }

  /**
   * re:mark with discriminator 1, whose body writes the label for the group that applies to all
   * profiles.
   */
  private boolean _jspx_meth_re_005fmark_005f1(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f1 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f1);
    _jspx_th_re_005fmark_005f1.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f1.setJspBody(new Helper(1, _jspx_page_context, _jspx_th_re_005fmark_005f1, null));
    _jspx_th_re_005fmark_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f1);
    return false;
  }

  /**
   * re:mark with discriminator 2, another dashed separator closing the all-profiles label.
   */
  private boolean _jspx_meth_re_005fmark_005f2(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f2 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f2);
    _jspx_th_re_005fmark_005f2.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f2.setJspBody(new Helper(2, _jspx_page_context, _jspx_th_re_005fmark_005f2, null));
    _jspx_th_re_005fmark_005f2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f2);
    return false;
  }

  /**
   * streamTargetName field from the configureTarget string page, marked required and full width.
   * It sits in the basicWizardOnlyEdit group. The script checks it without any visibility test:
   * blank after trimming shows fieldEmpty, and otherwise isValidStreamName must accept it.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f0 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f0);
    _jspx_th_wmsform_005feditproperty_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f0.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f0.setObj("streamTargetName");
    _jspx_th_wmsform_005feditproperty_005f0.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f0.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f0.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f0);
    return false;
  }

  /**
   * sourceStreamName field, required and full width, inside the basicCommonEdit group.
   * connectionCodeVerify may also fill it from the prefix when code 0 is accepted.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f1(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f1 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f1);
    _jspx_th_wmsform_005feditproperty_005f1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f1.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f1.setObj("sourceStreamName");
    _jspx_th_wmsform_005feditproperty_005f1.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f1.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f1.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f1);
    return false;
  }

  /**
   * re:mark with discriminator 3, a dashed separator before the basicShoutcast groups.
   */
  private boolean _jspx_meth_re_005fmark_005f3(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f3 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f3);
    _jspx_th_re_005fmark_005f3.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f3.setJspBody(new Helper(3, _jspx_page_context, _jspx_th_re_005fmark_005f3, null));
    _jspx_th_re_005fmark_005f3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f3);
    return false;
  }

  /**
   * re:mark with discriminator 4, the label naming the profile family of the groups that follow.
   */
  private boolean _jspx_meth_re_005fmark_005f4(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f4 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f4);
    _jspx_th_re_005fmark_005f4.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f4.setJspBody(new Helper(4, _jspx_page_context, _jspx_th_re_005fmark_005f4, null));
    _jspx_th_re_005fmark_005f4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f4);
    return false;
  }

  /**
   * re:mark with discriminator 5, a dashed separator closing that label.
   */
  private boolean _jspx_meth_re_005fmark_005f5(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f5 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f5);
    _jspx_th_re_005fmark_005f5.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f5.setJspBody(new Helper(5, _jspx_page_context, _jspx_th_re_005fmark_005f5, null));
    _jspx_th_re_005fmark_005f5.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f5);
    return false;
  }

  /**
   * shoutcastHost field, required; checked by the script only while basicShoutcastGenericEdit is
   * visible.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f2(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f2 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f2);
    _jspx_th_wmsform_005feditproperty_005f2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f2.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f2.setObj("shoutcastHost");
    _jspx_th_wmsform_005feditproperty_005f2.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f2.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f2.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f2);
    return false;
  }

  /**
   * shoutcastPort field with an integer input filter and no required attribute; the script still
   * reports it as empty when it is visible and blank.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f3(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f3 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f3);
    _jspx_th_wmsform_005feditproperty_005f3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f3.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f3.setObj("shoutcastPort");
    _jspx_th_wmsform_005feditproperty_005f3.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f3.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f3.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f3);
    return false;
  }

  /**
   * shoutcastUsername field, required, alone in basicShoutcastUserEdit.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f4(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f4 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f4);
    _jspx_th_wmsform_005feditproperty_005f4.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f4.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f4.setObj("shoutcastUsername");
    _jspx_th_wmsform_005feditproperty_005f4.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f4.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f4.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f4);
    return false;
  }

  /**
   * shoutcastPassword field, required, alone in basicShoutcastPasswordEdit.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f5(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f5 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f5);
    _jspx_th_wmsform_005feditproperty_005f5.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f5.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f5.setObj("shoutcastPassword");
    _jspx_th_wmsform_005feditproperty_005f5.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f5.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f5.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f5.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f5);
    return false;
  }

  /**
   * shoutcastDestination field, required, alone in basicShoutcastDestinationEdit.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f6(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f6 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f6);
    _jspx_th_wmsform_005feditproperty_005f6.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f6.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f6.setObj("shoutcastDestination");
    _jspx_th_wmsform_005feditproperty_005f6.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f6.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f6.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f6.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f6);
    return false;
  }

  /**
   * shoutcastDescription field, required, alone in basicShoutcastDescriptionEdit.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f7(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f7 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f7);
    _jspx_th_wmsform_005feditproperty_005f7.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f7.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f7.setObj("shoutcastDescription");
    _jspx_th_wmsform_005feditproperty_005f7.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f7.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f7.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f7.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f7);
    return false;
  }

  /**
   * shoutcastName field, required, first of the basicShoutcastServerEdit fields.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f8(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f8 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f8);
    _jspx_th_wmsform_005feditproperty_005f8.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f8.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f8.setObj("shoutcastName");
    _jspx_th_wmsform_005feditproperty_005f8.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f8.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f8.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f8.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f8);
    return false;
  }

  /**
   * shoutcastGenre field, required; the last server field the script checks.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f9(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f9 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f9);
    _jspx_th_wmsform_005feditproperty_005f9.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f9.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f9.setObj("shoutcastGenre");
    _jspx_th_wmsform_005feditproperty_005f9.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f9.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f9.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f9.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f9);
    return false;
  }

  /**
   * shoutcastMetaFormat field, explicitly not required, and absent from the script's checks.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f10(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f10 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f10);
    _jspx_th_wmsform_005feditproperty_005f10.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f10.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f10.setObj("shoutcastMetaFormat");
    _jspx_th_wmsform_005feditproperty_005f10.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f10.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f10.setRequired("false");
    _jspx_th_wmsform_005feditproperty_005f10.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f10);
    return false;
  }

  /**
   * shoutcastURL field, not required and not checked by the script.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f11(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f11 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f11);
    _jspx_th_wmsform_005feditproperty_005f11.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f11.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f11.setObj("shoutcastURL");
    _jspx_th_wmsform_005feditproperty_005f11.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f11.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f11.setRequired("false");
    _jspx_th_wmsform_005feditproperty_005f11.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f11);
    return false;
  }

  /**
   * shoutcastAIM field, not required and not checked by the script.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f12(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f12 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f12);
    _jspx_th_wmsform_005feditproperty_005f12.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f12.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f12.setObj("shoutcastAIM");
    _jspx_th_wmsform_005feditproperty_005f12.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f12.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f12.setRequired("false");
    _jspx_th_wmsform_005feditproperty_005f12.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f12);
    return false;
  }

  /**
   * shoutcastICQ field, not required and not checked by the script.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f13(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f13 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f13);
    _jspx_th_wmsform_005feditproperty_005f13.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f13.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f13.setObj("shoutcastICQ");
    _jspx_th_wmsform_005feditproperty_005f13.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f13.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f13.setRequired("false");
    _jspx_th_wmsform_005feditproperty_005f13.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f13);
    return false;
  }

  /**
   * shoutcastIRC field, not required and not checked by the script.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f14(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f14 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f14);
    _jspx_th_wmsform_005feditproperty_005f14.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f14.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f14.setObj("shoutcastIRC");
    _jspx_th_wmsform_005feditproperty_005f14.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f14.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f14.setRequired("false");
    _jspx_th_wmsform_005feditproperty_005f14.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f14);
    return false;
  }

  /**
   * shoutcastPublic checkbox, the last item of basicShoutcastServerEdit. It takes only the page
   * and obj attributes, with no CSS or required settings.
   */
  private boolean _jspx_meth_wmsform_005feditpropertycheckbox_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_005feditpropertycheckbox_005f0 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f0);
    _jspx_th_wmsform_005feditpropertycheckbox_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditpropertycheckbox_005f0.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditpropertycheckbox_005f0.setObj("shoutcastPublic");
    _jspx_th_wmsform_005feditpropertycheckbox_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f0);
    return false;
  }

  /**
   * re:mark with discriminator 6, a dashed separator before the RTMP groups.
   */
  private boolean _jspx_meth_re_005fmark_005f6(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f6 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f6);
    _jspx_th_re_005fmark_005f6.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f6.setJspBody(new Helper(6, _jspx_page_context, _jspx_th_re_005fmark_005f6, null));
    _jspx_th_re_005fmark_005f6.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f6);
    return false;
  }

  /**
   * re:mark with discriminator 7, the label for the RTMP profile family.
   */
  private boolean _jspx_meth_re_005fmark_005f7(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f7 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f7);
    _jspx_th_re_005fmark_005f7.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f7.setJspBody(new Helper(7, _jspx_page_context, _jspx_th_re_005fmark_005f7, null));
    _jspx_th_re_005fmark_005f7.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f7);
    return false;
  }

  /**
   * re:mark with discriminator 8, a dashed separator closing the RTMP label.
   */
  private boolean _jspx_meth_re_005fmark_005f8(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f8 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f8);
    _jspx_th_re_005fmark_005f8.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f8.setJspBody(new Helper(8, _jspx_page_context, _jspx_th_re_005fmark_005f8, null));
    _jspx_th_re_005fmark_005f8.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f8);
    return false;
  }

  /**
   * re:mark with discriminator 9, describing which RTMP destinations the generic group covers.
   */
  private boolean _jspx_meth_re_005fmark_005f9(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f9 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f9);
    _jspx_th_re_005fmark_005f9.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f9.setJspBody(new Helper(9, _jspx_page_context, _jspx_th_re_005fmark_005f9, null));
    _jspx_th_re_005fmark_005f9.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f9);
    return false;
  }

  /**
   * re:mark with discriminator 10, a note listing further destinations that share the rtmp
   * profile.
   */
  private boolean _jspx_meth_re_005fmark_005f10(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f10 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f10);
    _jspx_th_re_005fmark_005f10.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f10.setJspBody(new Helper(10, _jspx_page_context, _jspx_th_re_005fmark_005f10, null));
    _jspx_th_re_005fmark_005f10.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f10);
    return false;
  }

  /**
   * destApplication field. Its required attribute is the page variable destApplicationRequired, so
   * it reflects the form data copied earlier; an absent entry gives an empty string.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f15(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f15 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f15);
    _jspx_th_wmsform_005feditproperty_005f15.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f15.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f15.setObj("destApplication");
    _jspx_th_wmsform_005feditproperty_005f15.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f15.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f15.setRequired((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${destApplicationRequired}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_wmsform_005feditproperty_005f15.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f15);
    return false;
  }

  /**
   * destAppInstance field, with the required attribute taken from the destAppInstanceRequired page
   * variable.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f16(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f16 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f16);
    _jspx_th_wmsform_005feditproperty_005f16.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f16.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f16.setObj("destAppInstance");
    _jspx_th_wmsform_005feditproperty_005f16.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f16.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f16.setRequired((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${destAppInstanceRequired}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_wmsform_005feditproperty_005f16.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f16);
    return false;
  }

  /**
   * destHostRTMP field, always required, last of the basicRTMPGenericEdit fields.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f17(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f17 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f17);
    _jspx_th_wmsform_005feditproperty_005f17.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f17.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f17.setObj("destHostRTMP");
    _jspx_th_wmsform_005feditproperty_005f17.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f17.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f17.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f17.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f17);
    return false;
  }

  /**
   * re:mark with discriminator 11, describing the RTMP common group that follows.
   */
  private boolean _jspx_meth_re_005fmark_005f11(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f11 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f11);
    _jspx_th_re_005fmark_005f11.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f11.setJspBody(new Helper(11, _jspx_page_context, _jspx_th_re_005fmark_005f11, null));
    _jspx_th_re_005fmark_005f11.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f11);
    return false;
  }

  /**
   * destPortRTMP field with an integer input filter; no required attribute, though the script
   * treats it as required while visible.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f18(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f18 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f18);
    _jspx_th_wmsform_005feditproperty_005f18.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f18.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f18.setObj("destPortRTMP");
    _jspx_th_wmsform_005feditproperty_005f18.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f18.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f18.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f18.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f18);
    return false;
  }

  /**
   * destStreamNameRTMP field, always required.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f19(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f19 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f19);
    _jspx_th_wmsform_005feditproperty_005f19.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f19.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f19.setObj("destStreamNameRTMP");
    _jspx_th_wmsform_005feditproperty_005f19.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f19.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f19.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f19.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f19);
    return false;
  }

  /**
   * username field, with the required attribute taken from the usernameRequired page variable.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f20(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f20 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f20);
    _jspx_th_wmsform_005feditproperty_005f20.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f20.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f20.setObj("username");
    _jspx_th_wmsform_005feditproperty_005f20.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f20.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f20.setRequired((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${usernameRequired}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_wmsform_005feditproperty_005f20.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f20);
    return false;
  }

  /**
   * password field, with the required attribute taken from the passwordRequired page variable.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f21(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f21 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f21);
    _jspx_th_wmsform_005feditproperty_005f21.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f21.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f21.setObj("password");
    _jspx_th_wmsform_005feditproperty_005f21.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f21.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f21.setRequired((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${passwordRequired}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_wmsform_005feditproperty_005f21.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f21);
    return false;
  }

  /**
   * re:mark with discriminator 12, describing the group with only the akamai RTMP profile.
   */
  private boolean _jspx_meth_re_005fmark_005f12(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f12 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f12);
    _jspx_th_re_005fmark_005f12.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f12.setJspBody(new Helper(12, _jspx_page_context, _jspx_th_re_005fmark_005f12, null));
    _jspx_th_re_005fmark_005f12.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f12);
    return false;
  }

  /**
   * akamaiStreamIdRTMP field, required, first item of basicRTMPAkamaiEdit.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f22(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f22 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f22);
    _jspx_th_wmsform_005feditproperty_005f22.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f22.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f22.setObj("akamaiStreamIdRTMP");
    _jspx_th_wmsform_005feditproperty_005f22.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f22.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f22.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f22.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f22);
    return false;
  }

  /**
   * Localized SendTargetToBackupServer text, written directly into the control-label element above
   * its checkbox.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f5(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f5 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f5);
    _jspx_th_wmsform_005fgetlocalestring_005f5.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fgetlocalestring_005f5.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005fgetlocalestring_005f5.setObj("SendTargetToBackupServer");
    _jspx_th_wmsform_005fgetlocalestring_005f5.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f5);
    return false;
  }

  /**
   * akamaiSendToBackupServer checkbox; the label above it comes from a separate string lookup, not
   * from this tag's attributes.
   */
  private boolean _jspx_meth_wmsform_005feditpropertycheckbox_005f1(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_005feditpropertycheckbox_005f1 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f1);
    _jspx_th_wmsform_005feditpropertycheckbox_005f1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditpropertycheckbox_005f1.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditpropertycheckbox_005f1.setObj("akamaiSendToBackupServer");
    _jspx_th_wmsform_005feditpropertycheckbox_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f1);
    return false;
  }

  /**
   * re:mark with discriminator 13, describing the RTP group.
   */
  private boolean _jspx_meth_re_005fmark_005f13(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f13 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f13);
    _jspx_th_re_005fmark_005f13.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f13.setJspBody(new Helper(13, _jspx_page_context, _jspx_th_re_005fmark_005f13, null));
    _jspx_th_re_005fmark_005f13.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f13);
    return false;
  }

  /**
   * destStreamNameRTP field, required.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f23(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f23 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f23);
    _jspx_th_wmsform_005feditproperty_005f23.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f23.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f23.setObj("destStreamNameRTP");
    _jspx_th_wmsform_005feditproperty_005f23.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f23.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f23.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f23.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f23);
    return false;
  }

  /**
   * destHostRTP field, required.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f24(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f24 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f24);
    _jspx_th_wmsform_005feditproperty_005f24.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f24.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f24.setObj("destHostRTP");
    _jspx_th_wmsform_005feditproperty_005f24.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f24.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f24.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f24.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f24);
    return false;
  }

  /**
   * videoPort field, both required and limited by the integer input filter.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f25(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f25 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f25);
    _jspx_th_wmsform_005feditproperty_005f25.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f25.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f25.setObj("videoPort");
    _jspx_th_wmsform_005feditproperty_005f25.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f25.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f25.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f25.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f25.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f25);
    return false;
  }

  /**
   * audioPort field, required and integer-filtered.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f26(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f26 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f26);
    _jspx_th_wmsform_005feditproperty_005f26.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f26.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f26.setObj("audioPort");
    _jspx_th_wmsform_005feditproperty_005f26.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f26.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f26.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f26.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f26.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f26);
    return false;
  }

  /**
   * streamWaitTimeout field, integer-filtered and optional; the script does not check it.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f27(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f27 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f27);
    _jspx_th_wmsform_005feditproperty_005f27.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f27.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f27.setObj("streamWaitTimeout");
    _jspx_th_wmsform_005feditproperty_005f27.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f27.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f27.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f27.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f27);
    return false;
  }

  /**
   * timeToLiveRTP field, integer-filtered and optional; no script check.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f28(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f28 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f28);
    _jspx_th_wmsform_005feditproperty_005f28.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f28.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f28.setObj("timeToLiveRTP");
    _jspx_th_wmsform_005feditproperty_005f28.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f28.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f28.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f28.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f28);
    return false;
  }

  /**
   * re:mark with discriminator 14, describing the MPEG-TS group.
   */
  private boolean _jspx_meth_re_005fmark_005f14(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f14 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f14);
    _jspx_th_re_005fmark_005f14.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f14.setJspBody(new Helper(14, _jspx_page_context, _jspx_th_re_005fmark_005f14, null));
    _jspx_th_re_005fmark_005f14.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f14);
    return false;
  }

  /**
   * destStreamNameMPEGTS field, required.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f29(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f29 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f29);
    _jspx_th_wmsform_005feditproperty_005f29.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f29.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f29.setObj("destStreamNameMPEGTS");
    _jspx_th_wmsform_005feditproperty_005f29.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f29.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f29.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f29.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f29);
    return false;
  }

  /**
   * destHostMPEGTS field, required.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f30(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f30 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f30);
    _jspx_th_wmsform_005feditproperty_005f30.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f30.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f30.setObj("destHostMPEGTS");
    _jspx_th_wmsform_005feditproperty_005f30.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f30.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f30.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f30.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f30);
    return false;
  }

  /**
   * destPortMPEGTS field, required and integer-filtered.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f31(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f31 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f31);
    _jspx_th_wmsform_005feditproperty_005f31.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f31.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f31.setObj("destPortMPEGTS");
    _jspx_th_wmsform_005feditproperty_005f31.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f31.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f31.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f31.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f31.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f31);
    return false;
  }

  /**
   * timeToLiveMPEGTS field, integer-filtered and optional; no script check.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f32(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f32 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f32);
    _jspx_th_wmsform_005feditproperty_005f32.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f32.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f32.setObj("timeToLiveMPEGTS");
    _jspx_th_wmsform_005feditproperty_005f32.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f32.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f32.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f32.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f32);
    return false;
  }

  /**
   * Localized wrapMpegtsInRtp text for the control label above the rtpWrap checkbox.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f6(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f6 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f6);
    _jspx_th_wmsform_005fgetlocalestring_005f6.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fgetlocalestring_005f6.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005fgetlocalestring_005f6.setObj("wrapMpegtsInRtp");
    _jspx_th_wmsform_005fgetlocalestring_005f6.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f6);
    return false;
  }

  /**
   * rtpWrap checkbox, last item of basicMPEGTSEdit.
   */
  private boolean _jspx_meth_wmsform_005feditpropertycheckbox_005f2(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_005feditpropertycheckbox_005f2 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f2);
    _jspx_th_wmsform_005feditpropertycheckbox_005f2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditpropertycheckbox_005f2.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditpropertycheckbox_005f2.setObj("rtpWrap");
    _jspx_th_wmsform_005feditpropertycheckbox_005f2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f2);
    return false;
  }

  /**
   * re:mark with discriminator 15, describing the HTTP common group.
   */
  private boolean _jspx_meth_re_005fmark_005f15(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f15 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f15);
    _jspx_th_re_005fmark_005f15.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f15.setJspBody(new Helper(15, _jspx_page_context, _jspx_th_re_005fmark_005f15, null));
    _jspx_th_re_005fmark_005f15.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f15);
    return false;
  }

  /**
   * destStreamNameHTTP field, required.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f33(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f33 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f33);
    _jspx_th_wmsform_005feditproperty_005f33.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f33.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f33.setObj("destStreamNameHTTP");
    _jspx_th_wmsform_005feditproperty_005f33.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f33.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f33.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f33.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f33);
    return false;
  }

  /**
   * akamaiStreamIdHTTP field, required.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f34(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f34 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f34);
    _jspx_th_wmsform_005feditproperty_005f34.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f34.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f34.setObj("akamaiStreamIdHTTP");
    _jspx_th_wmsform_005feditproperty_005f34.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f34.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f34.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f34.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f34);
    return false;
  }

  /**
   * akamaiHostId field, required; the last text field the script checks before the rendition
   * boxes.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f35(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f35 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f35);
    _jspx_th_wmsform_005feditproperty_005f35.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f35.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f35.setObj("akamaiHostId");
    _jspx_th_wmsform_005feditproperty_005f35.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f35.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f35.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f35.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f35);
    return false;
  }

  /**
   * httpPlaylistCount field, integer-filtered and optional.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f36(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f36 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f36);
    _jspx_th_wmsform_005feditproperty_005f36.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f36.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f36.setObj("httpPlaylistCount");
    _jspx_th_wmsform_005feditproperty_005f36.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f36.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f36.setInputFilter("integer");
    _jspx_th_wmsform_005feditproperty_005f36.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f36);
    return false;
  }

  /**
   * akamaiEventName field with only layout attributes: not required and not filtered.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f37(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f37 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f37);
    _jspx_th_wmsform_005feditproperty_005f37.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f37.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f37.setObj("akamaiEventName");
    _jspx_th_wmsform_005feditproperty_005f37.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f37.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f37.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f37);
    return false;
  }

  /**
   * adaptiveGroups field, likewise optional and unfiltered.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f38(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f38 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f38);
    _jspx_th_wmsform_005feditproperty_005f38.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f38.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f38.setObj("adaptiveGroups");
    _jspx_th_wmsform_005feditproperty_005f38.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f38.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f38.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f38);
    return false;
  }

  /**
   * akamaiDestinationServer dropdown. Its options are the comma-separated list
   * primary,backup,redundant, it is half width (col-md-6), and its required value is yes rather
   * than the true used by the text fields.
   */
  private boolean _jspx_meth_wmsform_005feditpropertydropdown_005f0(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editpropertydropdown
    org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag _jspx_th_wmsform_005feditpropertydropdown_005f0 = new org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertydropdown_005f0);
    _jspx_th_wmsform_005feditpropertydropdown_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditpropertydropdown_005f0.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditpropertydropdown_005f0.setObj("akamaiDestinationServer");
    _jspx_th_wmsform_005feditpropertydropdown_005f0.setCssClassTitle("control-label");
    _jspx_th_wmsform_005feditpropertydropdown_005f0.setRequired("yes");
    _jspx_th_wmsform_005feditpropertydropdown_005f0.setOptions("primary,backup,redundant");
    _jspx_th_wmsform_005feditpropertydropdown_005f0.setCssSize("col-md-6");
    _jspx_th_wmsform_005feditpropertydropdown_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertydropdown_005f0);
    return false;
  }

  /**
   * re:mark with discriminator 16, describing the HLS rendition group.
   */
  private boolean _jspx_meth_re_005fmark_005f16(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f16 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f16);
    _jspx_th_re_005fmark_005f16.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f16.setJspBody(new Helper(16, _jspx_page_context, _jspx_th_re_005fmark_005f16, null));
    _jspx_th_re_005fmark_005f16.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f16);
    return false;
  }

  /**
   * Localized AppleHLSStreamRenditions label written above the rendition fieldset.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f7(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f7 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f7);
    _jspx_th_wmsform_005fgetlocalestring_005f7.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fgetlocalestring_005f7.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005fgetlocalestring_005f7.setObj("AppleHLSStreamRenditions");
    _jspx_th_wmsform_005fgetlocalestring_005f7.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f7);
    return false;
  }

  /**
   * cupertinoRenditionAudioVideo checkbox, one of the two boxes counted by the script; at least
   * one of them must be checked while the group is visible.
   */
  private boolean _jspx_meth_wmsform_005feditpropertycheckbox_005f3(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_005feditpropertycheckbox_005f3 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f3);
    _jspx_th_wmsform_005feditpropertycheckbox_005f3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditpropertycheckbox_005f3.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditpropertycheckbox_005f3.setObj("cupertinoRenditionAudioVideo");
    _jspx_th_wmsform_005feditpropertycheckbox_005f3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f3);
    return false;
  }

  /**
   * cupertinoRenditionAudioOnly checkbox, the second box in the counted fieldset.
   */
  private boolean _jspx_meth_wmsform_005feditpropertycheckbox_005f4(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_005feditpropertycheckbox_005f4 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f4);
    _jspx_th_wmsform_005feditpropertycheckbox_005f4.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditpropertycheckbox_005f4.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditpropertycheckbox_005f4.setObj("cupertinoRenditionAudioOnly");
    _jspx_th_wmsform_005feditpropertycheckbox_005f4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f4);
    return false;
  }

  /**
   * re:mark with discriminator 17, describing the HDS group.
   */
  private boolean _jspx_meth_re_005fmark_005f17(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f17 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f17);
    _jspx_th_re_005fmark_005f17.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f17.setJspBody(new Helper(17, _jspx_page_context, _jspx_th_re_005fmark_005f17, null));
    _jspx_th_re_005fmark_005f17.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f17);
    return false;
  }

  /**
   * sanjoseRepresentationId field, optional, the only field of basicAkamaiHttpHDSEdit.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f39(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f39 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f39);
    _jspx_th_wmsform_005feditproperty_005f39.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f39.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f39.setObj("sanjoseRepresentationId");
    _jspx_th_wmsform_005feditproperty_005f39.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f39.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f39.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f39);
    return false;
  }

  /**
   * re:mark with discriminator 18, describing the cloud destination groups.
   */
  private boolean _jspx_meth_re_005fmark_005f18(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_005fmark_005f18 = new org.apache.jsp.tag.web.re.mark_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f18);
    _jspx_th_re_005fmark_005f18.setJspContext(_jspx_page_context);
    _jspx_th_re_005fmark_005f18.setJspBody(new Helper(18, _jspx_page_context, _jspx_th_re_005fmark_005f18, null));
    _jspx_th_re_005fmark_005f18.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fmark_005f18);
    return false;
  }

  /**
   * autoStart checkbox, alone in the transcoder group.
   */
  private boolean _jspx_meth_wmsform_005feditpropertycheckbox_005f5(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_005feditpropertycheckbox_005f5 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f5);
    _jspx_th_wmsform_005feditpropertycheckbox_005f5.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditpropertycheckbox_005f5.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditpropertycheckbox_005f5.setObj("autoStart");
    _jspx_th_wmsform_005feditpropertycheckbox_005f5.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertycheckbox_005f5);
    return false;
  }

  /**
   * sourceStreamNamePrefix field, required and checked while visible. connectionCodeVerify copies
   * the source stream name into it when code 1 is accepted and the prefix is empty.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f40(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f40 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f40);
    _jspx_th_wmsform_005feditproperty_005f40.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f40.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f40.setObj("sourceStreamNamePrefix");
    _jspx_th_wmsform_005feditproperty_005f40.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f40.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f40.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f40.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f40);
    return false;
  }

  /**
   * wowzaCloudDestinationServer dropdown with options primary, backup and redundant.
   * connectionCodeVerify clears its value whenever it resets the destination type to transcoder.
   */
  private boolean _jspx_meth_wmsform_005feditpropertydropdown_005f1(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editpropertydropdown
    org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag _jspx_th_wmsform_005feditpropertydropdown_005f1 = new org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertydropdown_005f1);
    _jspx_th_wmsform_005feditpropertydropdown_005f1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditpropertydropdown_005f1.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditpropertydropdown_005f1.setObj("wowzaCloudDestinationServer");
    _jspx_th_wmsform_005feditpropertydropdown_005f1.setCssClassTitle("control-label");
    _jspx_th_wmsform_005feditpropertydropdown_005f1.setRequired("yes");
    _jspx_th_wmsform_005feditpropertydropdown_005f1.setOptions("primary,backup,redundant");
    _jspx_th_wmsform_005feditpropertydropdown_005f1.setCssSize("col-md-6");
    _jspx_th_wmsform_005feditpropertydropdown_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditpropertydropdown_005f1);
    return false;
  }

  /**
   * connectionCode field, required. connectionCodeVerify validates its first character and uses it
   * to set the destination type.
   */
  private boolean _jspx_meth_wmsform_005feditproperty_005f41(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_005feditproperty_005f41 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f41);
    _jspx_th_wmsform_005feditproperty_005f41.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005feditproperty_005f41.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_wmsform_005feditproperty_005f41.setObj("connectionCode");
    _jspx_th_wmsform_005feditproperty_005f41.setCssClass("form-control");
    _jspx_th_wmsform_005feditproperty_005f41.setCssSize("col-md-12");
    _jspx_th_wmsform_005feditproperty_005f41.setRequired("true");
    _jspx_th_wmsform_005feditproperty_005f41.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005feditproperty_005f41);
    return false;
  }

  /**
   * Second save button, same handler as the first.
   */
  private boolean _jspx_meth_wmsform_005fbuttonsave_005f1(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:buttonsave
    org.apache.jsp.tag.web.wmsform.buttonsave_tag _jspx_th_wmsform_005fbuttonsave_005f1 = new org.apache.jsp.tag.web.wmsform.buttonsave_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonsave_005f1);
    _jspx_th_wmsform_005fbuttonsave_005f1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fbuttonsave_005f1.setOnClick("javascript:saveStreamTarget()");
    _jspx_th_wmsform_005fbuttonsave_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonsave_005f1);
    return false;
  }

  /**
   * Second cancel button, same handler as the first.
   */
  private boolean _jspx_meth_wmsform_005fbuttoncancel_005f1(PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    // wmsform:buttoncancel
    org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_wmsform_005fbuttoncancel_005f1 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttoncancel_005f1);
    _jspx_th_wmsform_005fbuttoncancel_005f1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fbuttoncancel_005f1.setOnClick("javascript:showStreamTarget()");
    _jspx_th_wmsform_005fbuttoncancel_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttoncancel_005f1);
    return false;
  }

  // Bodies of the re:mark tags, selected by the fragment discriminator.
  private class Helper
          extends org.apache.jasper.runtime.JspFragmentHelper
  {
    /**
     * Parent tag passed to the constructor, kept here as well as in the superclass.
     */
    private javax.servlet.jsp.tagext.JspTag _jspx_parent;
    /**
     * Push-body counter, given as null by every re:mark helper in this page.
     */
    private int[] _jspx_push_body_count;

    /**
     * The discriminator picks which invokeN body runs; the context and parent go to
     * JspFragmentHelper, which makes them available as jspContext and discriminator.
     */
    public Helper( int discriminator, JspContext jspContext, javax.servlet.jsp.tagext.JspTag _jspx_parent, int[] _jspx_push_body_count ) {
      super( discriminator, jspContext, _jspx_parent );
      this._jspx_parent = _jspx_parent;
      this._jspx_push_body_count = _jspx_push_body_count;
    }

    /**
     * Discriminators 0, 2, 3, 5, 6 and 8 each map to a separate method that writes the same dashed
     * rule. The boolean result is ignored by invoke.
     */
    public boolean invoke0( JspWriter out )
            throws Throwable
    {
      out.write("-------------");
      return false;
    }

    public boolean invoke1( JspWriter out )
            throws Throwable
    {
      // Fixed label for the all-profiles marker, discriminator 1.
      out.write("All profiles");
      return false;
    }

    public boolean invoke2( JspWriter out )
            throws Throwable
    {
      out.write("-------------");
      return false;
    }

    public boolean invoke3( JspWriter out )
            throws Throwable
    {
      out.write("-------------");
      return false;
    }

    public boolean invoke4( JspWriter out )
            throws Throwable
    {
      out.write("Shoutcast profiles");
      return false;
    }

    public boolean invoke5( JspWriter out )
            throws Throwable
    {
      out.write("-------------");
      return false;
    }

    public boolean invoke6( JspWriter out )
            throws Throwable
    {
      out.write("-------------");
      return false;
    }

    public boolean invoke7( JspWriter out )
            throws Throwable
    {
      out.write("RTMP profiles");
      return false;
    }

    public boolean invoke8( JspWriter out )
            throws Throwable
    {
      out.write("-------------");
      return false;
    }

    public boolean invoke9( JspWriter out )
            throws Throwable
    {
      // The text bodies from discriminator 9 on describe which destinations the group after each
      // marker covers.
      out.write("RTMP Generic - Includes all RTMP destinations/profiles except rtmp-akamai");
      return false;
    }

    public boolean invoke10( JspWriter out )
            throws Throwable
    {
      out.write("        Note - This DOES include 'rtmp-limelight' and the other destinations that use the 'rtmp' profile (Tata, Limelight, MirrorImage, YouTube)");
      return false;
    }

    public boolean invoke11( JspWriter out )
            throws Throwable
    {
      out.write("RTMP Common - Includes all RTMP destinations, including Akamai");
      return false;
    }

    public boolean invoke12( JspWriter out )
            throws Throwable
    {
      out.write("RTMP Akamai - Includes only the RTMP Akamai destination-profile");
      return false;
    }

    public boolean invoke13( JspWriter out )
            throws Throwable
    {
      out.write("RTP - Includes only the RTP destination/profile");
      return false;
    }

    public boolean invoke14( JspWriter out )
            throws Throwable
    {
      out.write("MPEGTS - Includes only the MPEG-TS destination/profile");
      return false;
    }

    public boolean invoke15( JspWriter out )
            throws Throwable
    {
      out.write("Akamai HTTP - Includes all of the Akamai HTTP destinations/profiles");
      return false;
    }

    public boolean invoke16( JspWriter out )
            throws Throwable
    {
      out.write("Akamai HTTP HLS - Includes the Akamai HTTP HLS destination-profile");
      return false;
    }

    public boolean invoke17( JspWriter out )
            throws Throwable
    {
      out.write("Akamai HTTP HDS - Includes the Akamai HTTP HDS destinations-profile");
      return false;
    }

    public boolean invoke18( JspWriter out )
            throws Throwable
    {
      out.write("Wowza Streaming Cloud - Includes the Wowza Streaming Cloud destinations-profile");
      return false;
    }

    /**
     * Runs the body chosen by the discriminator. With a writer, output goes into a pushed body
     * that wraps that writer and is popped in finally; with null, it goes to the context's current
     * writer. The JspContext is registered in the EL context first, and any failure other than
     * SkipPageException is wrapped in a JspException.
     */
    public void invoke( java.io.Writer writer )
            throws javax.servlet.jsp.JspException
    {
      JspWriter out = null;
      // A non-null writer means the tag wants the body captured rather than written to the page.
      if( writer != null ) {
        out = this.jspContext.pushBody(writer);
      } else {
        out = this.jspContext.getOut();
      }
      try {
        // Registers the JspContext with the EL context, so expressions evaluated while the body
        // runs resolve against this page's context.
        jspContext.getELContext().putContext(JspContext.class,jspContext);
        // Each case matches one re:mark call site: discriminator N runs invokeN.
        switch( discriminator ) {
          case 0:
            invoke0( out );
            break;
          case 1:
            invoke1( out );
            break;
          case 2:
            invoke2( out );
            break;
          case 3:
            invoke3( out );
            break;
          case 4:
            invoke4( out );
            break;
          case 5:
            invoke5( out );
            break;
          case 6:
            invoke6( out );
            break;
          case 7:
            invoke7( out );
            break;
          case 8:
            invoke8( out );
            break;
          case 9:
            invoke9( out );
            break;
          case 10:
            invoke10( out );
            break;
          case 11:
            invoke11( out );
            break;
          case 12:
            invoke12( out );
            break;
          case 13:
            invoke13( out );
            break;
          case 14:
            invoke14( out );
            break;
          case 15:
            invoke15( out );
            break;
          case 16:
            invoke16( out );
            break;
          case 17:
            invoke17( out );
            break;
          case 18:
            invoke18( out );
            break;
          // A discriminator outside 0 to 18 writes nothing; no call site in this class passes one.
          default:
            break;
        }
      }
      catch( Throwable e ) {
        // SkipPageException passes through unwrapped so the page can still be cut short cleanly.
        if (e instanceof SkipPageException)
          throw (SkipPageException) e;
        // Every other Throwable becomes a JspException, the only checked exception invoke
        // declares.
        throw new JspException( e );
      }
      finally {
        // Pops only when a body was pushed, keeping the page context's writer stack balanced even
        // after an exception.
        if( writer != null ) {
          this.jspContext.popBody();
        }
      }
    }
  }
}
