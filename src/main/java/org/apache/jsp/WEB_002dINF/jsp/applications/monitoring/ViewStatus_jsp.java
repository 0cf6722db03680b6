/*
 * Renders the status page for a single application: a header, page messages and action buttons,
 * then live connection, uptime and throughput figures. _jspService writes the static markup and
 * delegates each custom or JSTL tag to a private helper method that receives the shared
 * PageContext. The c:choose branch shows one of three things: a notice when statistics are
 * disabled, a notice carrying the error text, or the monitoring panels with an inline script. That
 * script seeds a pie chart and uptime labels from request attributes, polls app.jsdata every 5000
 * ms, and loads historical series charts. Helpers return true only when a tag's doEndTag asks to
 * skip the rest of the page; callers then stop writing.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.monitoring;

/**
 * The servlet container drives instances through HttpJspBase, calling _jspInit once, _jspService
 * for each request and _jspDestroy at shutdown. The tag pools and factories stored in fields are
 * shared by every request that this instance serves.
 */
public final class ViewStatus_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Binds the EL function wmsutil:escapeHtml to TaglibUtils.escapeHtml(String). The header and
   * each uptime label pass appName through it before the value is inserted into HTML.
   */
  private static org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_escapeHtml;
  /**
   * Binds wmsutil:urlEncode to TaglibUtils.urlEncode(String). The inline polling script uses it to
   * encode vhost and appName into its query string.
   */
  private static org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_urlEncode;

  /**
   * The container's default JspFactory. It hands out and reclaims the per-request PageContext, and
   * it supplies the application context that _jspInit reads the expression factory from.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Holds the paths of the included JSP and tag files that this page depends on. The static block
   * adds exactly 17 entries, which matches the initial capacity, so the list never needs to grow.
   */
  private static java.util.List _jspx_dependants = new java.util.ArrayList<>(17);

  /**
   * Reuses ChooseTag handlers across requests. Each handler is taken with get and handed back with
   * reuse once its doEndTag has returned.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_choose;
  /**
   * Pool for the WhenTag handlers. Both c:when branches draw from it, one after the other inside
   * the same c:choose body.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_when_test;
  /**
   * Pool for the OtherwiseTag handler used by the monitoring branch of the c:choose.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_otherwise;
  /**
   * Pool for the IfTag handlers. The two complementary tests on app inside the otherwise branch
   * share it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_if_test;

  /**
   * Taken from the JSP application context in _jspInit. It is kept alongside the other
   * per-instance state but is not read anywhere else in this class.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Passed to AnnotationHelper.postConstruct and preDestroy around every simple tag handler that
   * this page creates. It is read from a servlet-context attribute, so it is null if nothing
   * registered one under that name.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  static {
    // Each mapper binds a single prefixed function name to a static method taking one String.
    // proprietaryEvaluate needs the matching mapper to resolve the function inside an expression;
    // the expressions with no function call pass null instead.
    _jspx_fnmap_escapeHtml = org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", com.lanteza.util.TaglibUtils.class, "escapeHtml", new Class[] {java.lang.String.class});
    _jspx_fnmap_urlEncode = org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[] {java.lang.String.class});
    // The order here does not matter for rendering. getDependants exposes the list so that a
    // change to any of these tag files or includes can be detected.
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/setpagetitle.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pageerror.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pagewarning.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pageinformation.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/applicationbuttons.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttontest.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncopy.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonrestart.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttondelete.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsdialog/copyapplication.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonok.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsdialog/restartapplication.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsdialog/deleteapplication.tag");
  }

  /**
   * Returns the same static list on every call rather than a copy. Anything that mutates the
   * result would change it for all instances of the page.
   */
  public java.lang.Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Creates the four tag pools from this servlet's config before any request is served.
   * _jspService depends on that order, because the c:choose, c:when, c:otherwise and c:if helpers
   * call get on these pools without checking for null.
   */
  public void _jspInit() {
    _jspx_tagPool_c_choose = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_when_test = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_otherwise = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_if_test = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    // Resolves the EL expression factory through the servlet context that the config exposes.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Casts whatever object is stored under the AnnotationProcessor class name. A stored value of
    // any other type would make this cast throw a ClassCastException during initialisation.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases all four pools so that the pooled handlers are let go when the page is taken out of
   * service. This is the counterpart to the pool creation in _jspInit.
   */
  public void _jspDestroy() {
    _jspx_tagPool_c_choose.release();
    _jspx_tagPool_c_when_test.release();
    _jspx_tagPool_c_otherwise.release();
    _jspx_tagPool_c_if_test.release();
  }

  /**
   * Writes the whole response through a single JspWriter taken from the page context. Each helper
   * call sits between literal chunks, so the HTML stays correctly nested only if the calls and
   * writes keep their current order. A true result from any helper ends the method early and skips
   * the remaining output.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type is set before the page context is created and before anything is written,
      // because headers cannot change once the buffer has flushed.
      response.setContentType("text/html");
      // The arguments request no error page (null), session participation (true), an
      // 8192-character output buffer and autoflush (true). With autoflush on, output longer than
      // 8192 characters is flushed as the page runs, and after that the buffer can no longer be
      // cleared.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // These blank lines come from directives and includes at the top of the page source. They
      // carry no content, but they do count toward the buffer.
      out.write("\n\n\n\n\n\n\n\n");
      out.write("\r\n\r\n\r\n\r\n\r\n");
      // Sets the title through setPageTitle. That helper always returns false when doTag does not
      // throw, so the early return only guards against the general tag contract.
      if (_jspx_meth_wms_form_setPageTitle_0(_jspx_page_context))
        return;
      // The stylesheet link and the outer row markup are opened here. The rows are closed only by
      // the literal written after the application buttons.
      out.write("\r\n\r\n<link href=\"css/wowza-charts.css\" rel=\"stylesheet\">\r\n\r\n<div class=\"row hidden-sm\">\r\n\t<div class=\"row\">\r\n\t\t");
      // The error, warning and information tags run in that order inside the inner row, each
      // separated by whitespace literals.
      if (_jspx_meth_wowza_pageError_0(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wowza_pageWarning_0(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wowza_pageInformation_0(_jspx_page_context))
        return;
      // The heading is assembled from three writes: "<h", "app" and ">". The closing tag is built
      // the same way after the heading text.
      out.write("\r\n\t</div>\r\n\t<div class=\"col-md-5\">\r\n\t\t<h");
      out.write("app");
      out.write('>');
      // Evaluates appName through the escapeHtml mapper. If appName is not set in any scope, EL
      // coerces the missing value to an empty string for this String target, so the heading still
      // renders.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, _jspx_fnmap_escapeHtml, false));
      out.write(' ');
      // The locale text with obj "head" follows the application name, separated by the single
      // space written just before this call.
      if (_jspx_meth_wms_form_getLocaleString_0(_jspx_page_context))
        return;
      out.write("</h");
      out.write("app");
      out.write(">\r\n\t\t<br /><small class=\"text-muted\">");
      // The small muted line below the heading takes its text from the common page with obj
      // "LocalBrowserTime".
      if (_jspx_meth_wms_form_getLocaleString_1(_jspx_page_context))
        return;
      out.write("</small>\r\n\t</div>\r\n\t");
      // The buttons tag receives page "monitoring". It renders inside the first row, after the
      // heading column.
      if (_jspx_meth_wms_form_applicationButtons_0(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n<div style=\"margin-top:-10px\">\r\n<hr>\r\n</div>\r\n");
      // Everything that depends on the monitoring state is delegated to this c:choose. It is the
      // only call in _jspService that can actually return true, which happens when a pooled tag
      // returns SKIP_PAGE.
      if (_jspx_meth_c_choose_0(_jspx_page_context))
        return;
      out.write('\r');
      out.write('\n');
    } catch (java.lang.Throwable t) {
      // SkipPageException means a tag deliberately ended the page, so it is swallowed without
      // error handling. Every other Throwable goes through the buffer reset and the page-exception
      // handling below.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Discards any unflushed output so that the error page does not start after partial HTML.
        // If the buffer has already been flushed, clearBuffer throws an IOException, and that
        // exception is ignored here.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // The null check covers failures thrown by getPageContext itself. In that case there is no
        // context to handle the exception, and it is dropped.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit path, including the early returns after a helper returns true, so the
      // page context is always handed back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Creates a new setpagetitle_tag for each call rather than taking one from a pool. The handler
   * is bound to the page context, given page "appconfig.monitoring" and the raw appName, and then
   * run once with doTag.
   */
  private boolean _jspx_meth_wms_form_setPageTitle_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:setPageTitle
    final org.apache.jsp.tag.web.wmsform.setpagetitle_tag _jspx_th_wms_form_setPageTitle_0 = new org.apache.jsp.tag.web.wmsform.setpagetitle_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_setPageTitle_0);
    _jspx_th_wms_form_setPageTitle_0.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_setPageTitle_0.setPage("appconfig.monitoring");
    // This expression contains no function, so no mapper is passed. The tag receives appName
    // without escaping, and a missing attribute becomes an empty string.
    _jspx_th_wms_form_setPageTitle_0.setAppName((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${appName}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
    _jspx_th_wms_form_setPageTitle_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_setPageTitle_0);
    return false;
  }

  /**
   * Runs pageerror_tag with no attributes. Whatever it shows comes from the page context it is
   * bound to, and the method returns false whenever doTag completes.
   */
  private boolean _jspx_meth_wowza_pageError_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wowza:pageError
    final org.apache.jsp.tag.web.wmsform.pageerror_tag _jspx_th_wowza_pageError_0 = new org.apache.jsp.tag.web.wmsform.pageerror_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_pageError_0);
    _jspx_th_wowza_pageError_0.setJspContext(_jspx_page_context);
    _jspx_th_wowza_pageError_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_pageError_0);
    return false;
  }

  /**
   * Same lifecycle as the error tag, using pagewarning_tag. It runs second among the three message
   * tags.
   */
  private boolean _jspx_meth_wowza_pageWarning_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wowza:pageWarning
    final org.apache.jsp.tag.web.wmsform.pagewarning_tag _jspx_th_wowza_pageWarning_0 = new org.apache.jsp.tag.web.wmsform.pagewarning_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_pageWarning_0);
    _jspx_th_wowza_pageWarning_0.setJspContext(_jspx_page_context);
    _jspx_th_wowza_pageWarning_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_pageWarning_0);
    return false;
  }

  /**
   * Same lifecycle again with pageinformation_tag. It is the last of the three message tags, and
   * it closes the inner row opened in _jspService.
   */
  private boolean _jspx_meth_wowza_pageInformation_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wowza:pageInformation
    final org.apache.jsp.tag.web.wmsform.pageinformation_tag _jspx_th_wowza_pageInformation_0 = new org.apache.jsp.tag.web.wmsform.pageinformation_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wowza_pageInformation_0);
    _jspx_th_wowza_pageInformation_0.setJspContext(_jspx_page_context);
    _jspx_th_wowza_pageInformation_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wowza_pageInformation_0);
    return false;
  }

  /**
   * Looks up obj "head" on page "appconfig.monitoring". It has no parent tag because it sits
   * directly in the page, outside any JSTL tag.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_0);
    _jspx_th_wms_form_getLocaleString_0.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_0.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_0.setObj("head");
    _jspx_th_wms_form_getLocaleString_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_0);
    return false;
  }

  /**
   * Uses the common page and obj "LocalBrowserTime" for the small subtitle under the heading.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_1);
    _jspx_th_wms_form_getLocaleString_1.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_1.setPage("common");
    _jspx_th_wms_form_getLocaleString_1.setObj("LocalBrowserTime");
    _jspx_th_wms_form_getLocaleString_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_1);
    return false;
  }

  /**
   * A new applicationbuttons_tag is created for each request and given page "monitoring" before
   * doTag runs.
   */
  private boolean _jspx_meth_wms_form_applicationButtons_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:applicationButtons
    final org.apache.jsp.tag.web.wmsform.applicationbuttons_tag _jspx_th_wms_form_applicationButtons_0 = new org.apache.jsp.tag.web.wmsform.applicationbuttons_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_applicationButtons_0);
    _jspx_th_wms_form_applicationButtons_0.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_applicationButtons_0.setPage("monitoring");
    _jspx_th_wms_form_applicationButtons_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_applicationButtons_0);
    return false;
  }

  /**
   * Runs the classic-tag protocol: doStartTag, then a body loop that repeats while doAfterBody
   * returns EVAL_BODY_AGAIN, then doEndTag. ChooseTag lets only the first c:when with a true test
   * render, and c:otherwise renders only when no c:when matched. The result is therefore one of
   * three blocks, chosen in the order tested here.
   */
  private boolean _jspx_meth_c_choose_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:choose
    final org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
    _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
    _jspx_th_c_choose_0.setParent(null);
    // The c:choose has no parent, set above. A result of SKIP_BODY would skip all three branches
    // and go straight to doEndTag.
    final int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
    if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write('\r');
        out.write('\n');
        // Each branch gets the choose handler as its parent. That link is how WhenTag and
        // OtherwiseTag find the shared state that records whether an earlier branch has already
        // matched.
        if (_jspx_meth_c_when_0((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write('\r');
        out.write('\n');
        if (_jspx_meth_c_when_1((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write('\r');
        out.write('\n');
        if (_jspx_meth_c_otherwise_0((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write('\r');
        out.write('\n');
        // A ChooseTag body runs once. Any result other than EVAL_BODY_AGAIN leaves the loop, so
        // the branches are not written twice.
        int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // The handler goes back to the pool on both the SKIP_PAGE path and the normal path. The only
    // difference is the boolean that tells _jspService whether to stop.
    if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
    return false;
  }

  /**
   * The first branch. It renders a warning alert when the statistics flag is false and fills the
   * heading and body text from two locale tags.
   */
  private boolean _jspx_meth_c_when_0(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:when
    final org.apache.taglibs.standard.tag.rt.core.WhenTag _jspx_th_c_when_0 = (org.apache.taglibs.standard.tag.rt.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
    _jspx_th_c_when_0.setPageContext(_jspx_page_context);
    _jspx_th_c_when_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
    // The test is true only when statsEnabled compares equal to false. An unset attribute is null,
    // and EL treats null==false as false, so a missing flag falls through to the later branches.
    _jspx_th_c_when_0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${statsEnabled==false}", java.lang.Boolean.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
    final int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\r\n\t<div class=\"row\">\r\n\t\t<div class=\"alert alert-warning\">\r\n\t\t\t<h4>");
        if (_jspx_meth_wms_form_getLocaleString_2((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_when_0, _jspx_page_context))
          return true;
        out.write("</h4>\r\n\t\t\t");
        if (_jspx_meth_wms_form_getLocaleString_3((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_when_0, _jspx_page_context))
          return true;
        out.write("\r\n\t\t</div>\r\n\t</div>\r\n");
        int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_when_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
    return false;
  }

  /**
   * Writes into the alert's h4 under the c:when parent, with common page and obj
   * "MonitoringDisabled".
   */
  private boolean _jspx_meth_wms_form_getLocaleString_2(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_when_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_2);
    _jspx_th_wms_form_getLocaleString_2.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_2.setParent(_jspx_th_c_when_0);
    _jspx_th_wms_form_getLocaleString_2.setPage("common");
    _jspx_th_wms_form_getLocaleString_2.setObj("MonitoringDisabled");
    _jspx_th_wms_form_getLocaleString_2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_2);
    return false;
  }

  /**
   * The alert body text comes from common obj "MonitoringDisabledExtended" and is written right
   * after the h4 closes.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_3(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_when_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_3 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_3);
    _jspx_th_wms_form_getLocaleString_3.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_3.setParent(_jspx_th_c_when_0);
    _jspx_th_wms_form_getLocaleString_3.setPage("common");
    _jspx_th_wms_form_getLocaleString_3.setObj("MonitoringDisabledExtended");
    _jspx_th_wms_form_getLocaleString_3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_3);
    return false;
  }

  /**
   * The second branch. It shows the same style of alert when an error attribute exists, but only
   * if statsEnabled==false did not already match.
   */
  private boolean _jspx_meth_c_when_1(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:when
    final org.apache.taglibs.standard.tag.rt.core.WhenTag _jspx_th_c_when_1 = (org.apache.taglibs.standard.tag.rt.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
    _jspx_th_c_when_1.setPageContext(_jspx_page_context);
    _jspx_th_c_when_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
    // Any non-null error value selects this branch, including an empty string.
    _jspx_th_c_when_1.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${error!=null}", java.lang.Boolean.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
    final int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
    if (_jspx_eval_c_when_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\r\n\t<div class=\"row\">\r\n\t\t<div class=\"alert alert-warning\">\r\n\t\t\t<h4>");
        if (_jspx_meth_wms_form_getLocaleString_4((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_when_1, _jspx_page_context))
          return true;
        out.write("</h4>\r\n\t\t\t");
        // The error value is written as evaluated, with no escape function applied. This differs
        // from appName in the header, which goes through escapeHtml.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${error}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("\r\n\t\t</div>\r\n\t</div>\r\n");
        int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_when_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
    return false;
  }

  /**
   * The heading of the error alert reuses common obj "MonitoringDisabled", the same key the first
   * branch uses, with the second c:when as its parent.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_4(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_when_1, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_4 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_4);
    _jspx_th_wms_form_getLocaleString_4.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_4.setParent(_jspx_th_c_when_1);
    _jspx_th_wms_form_getLocaleString_4.setPage("common");
    _jspx_th_wms_form_getLocaleString_4.setObj("MonitoringDisabled");
    _jspx_th_wms_form_getLocaleString_4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_4);
    return false;
  }

  /**
   * The default branch, which holds the live monitoring view. It writes the current-figures
   * panels, a hidden no-data notice, the series-chart container, and a script whose literal values
   * are filled in from request attributes as the markup is written.
   */
  private boolean _jspx_meth_c_otherwise_0(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:otherwise
    final org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_0 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
    _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
    _jspx_th_c_otherwise_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
    final int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
    if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // app-monitoring-now wraps both c:if blocks. Because their tests are app!=null and
        // app==null, exactly one of them renders.
        out.write("\r\n<div>\r\n\t<div id=\"app-monitoring-now\">\r\n\t\t");
        if (_jspx_meth_c_if_0((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_otherwise_0, _jspx_page_context))
          return true;
        out.write("\r\n\t\t");
        if (_jspx_meth_c_if_1((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_otherwise_0, _jspx_page_context))
          return true;
        // The noData alert starts hidden. The script below fades it in only when the series data
        // has no connections entry.
        out.write("\r\n\t\t<div id=\"noData\" class=\"alert alert-warning\" style=\"display: none;\">\r\n\t\t\t<h3>");
        if (_jspx_meth_wms_form_getLocaleString_23((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_otherwise_0, _jspx_page_context))
          return true;
        // On document ready, the script checks uptime first. A value that is not a number, or a
        // zero value, shows the down labels; any other value shows the up labels.
        out.write("</h3>\r\n\t\t</div>\r\n\t</div>\r\n\t<div id=\"series-charts\" class=\"wowza-series-chart row\" style=\"margin-left:-15px\"></div>\r\n</div>\r\n\r\n<script language=\"javascript\">\r\n$(document).ready(function() {\r\n\r\n\tif(isNaN(");
        // app.uptime is written as a bare JavaScript expression. If app is null the EL value is
        // empty, so the generated code reads isNaN() and ==0, and isNaN() with no argument returns
        // true, which leads to the not-running text.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.uptime}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write(")||");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.uptime}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("==0) {\r\n\t\t$(\"#uptime-pretty\").html(\"not running\");\r\n\t\t$(\"#uptime-time\").html(\"not running\");\r\n\t\t$(\"#uptime-time-up-label\").hide();\r\n\t\t$(\"#uptime-pretty-up-label\").hide();\r\n\t\t$(\"#uptime-time-down-label\").show();\r\n\t\t$(\"#uptime-pretty-down-label\").show();\r\n\t} else {\r\n\t\t$(\"#uptime-time-down-label\").hide();\r\n\t\t$(\"#uptime-pretty-down-label\").hide();\r\n\t\t$(\"#uptime-time-up-label\").show();\r\n\t\t$(\"#uptime-pretty-up-label\").show();\r\n\t\tWOWZA.Util.setUptimeSeconds(");
        // Uptime arrives in seconds and is multiplied by 1000 before it reaches setUptimeSeconds.
        // For example, 90 becomes 90000, which the helper then renders into both #uptime-pretty
        // and #uptime-time.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.uptime}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("*1000, \"#uptime-pretty\", \"#uptime-time\",false);\r\n\t}\r\n \tvar pieData = {\r\n\t\tconnections:{label: \"\",\r\n\t\t\tdata: [\r\n\t\t\t {label:\"HDS\", data: ");
        // Seeds the pie with one slice per connection type. The slice labelled HDS takes SANJOSE,
        // HLS takes CUPERTINO, DASH takes MPEGDASH, and RTSP/RTP takes RTP, matching the table
        // rows rendered above.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.SANJOSE}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("},\r\n\t\t\t {label:\"RTMP\", data: ");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.RTMP}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("},\r\n\t\t\t {label:\"HLS\", data: ");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.CUPERTINO}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("},\r\n\t\t\t {label:\"DASH\", data: ");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.MPEGDASH}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("},\r\n\t\t\t {label:\"Smooth\", data: ");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.SMOOTH}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("},\r\n\t\t\t {label:\"RTSP/RTP\", data: ");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.RTP}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        // Builds the pie inside #piecharts, then registers updateFn to run every 5000 ms. The
        // interval id is kept so that the preContentNavigation handler can clear it and then
        // detach itself, which stops the polling when another view loads.
        out.write("}\r\n\t\t\t ]\r\n\t\t}\r\n\t};\r\n\tvar pies = WOWZA.Charts.Pie(\"piecharts\", pieData,{legend: {\r\n\t\tshow: false\r\n\t},\r\n\tcolors: WOWZA.Util.FlotColors, classes:\"col-md-12\"});\r\n\tvar updateFn = function() {\r\n\t\tthis.charts = pies;\r\n\t\tthis.id = updateIntervalId;\r\n\t\tupdateCharts(charts);\r\n\t}\r\n\tvar updateIntervalId = setInterval(updateFn, 5000);\r\n\tpies.id = updateIntervalId;\r\n\t$(document).on(\"preContentNavigation\", function(e) {\r\n\t\tclearInterval(updateIntervalId);\r\n\t\t$(document).off(\"preContentNavigation\", arguments.callee);\r\n\t});\r\n\t$(\"#bytes-in-rate\").html(WOWZA.Util.HumanReadableBits(");
        // Rates are in bytes per second and are multiplied by 8 for the bits display. For example,
        // a bytesInRate of 125000 is passed as 1000000 with the unit 'bits/s'. This replaces the
        // raw rate that the span held in the markup.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.bytesInRate}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("*8, 'bits/s'));\r\n\t$(\"#bytes-out-rate\").html(WOWZA.Util.HumanReadableBits(");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.bytesOutRate}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("*8, 'bits/s'));\r\n\tshowPastStatistics();\r\n});\r\nfunction showPastStatistics() {\r\n\twindow.setTimeout(function() {\r\n\t\tvar seriesData = ");
        // series is inserted unquoted, so it must already be a JavaScript object or array literal.
        // The 100 ms timeout delays chart creation until the ready handler has finished.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${series}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write(";\r\n\t\tvar charts = WOWZA.Charts.Series(\"series-charts\", seriesData, {\r\n\t\t\tbaseUrl: \"applications/monitoring/historical.jsdata\",\r\n\t\t\tvhost: \"");
        // vhost and appName go through escapeJavaScript because they sit inside double-quoted
        // string literals. The historical chart requests use these values together with the
        // historical.jsdata base URL.
        out.write(org.apache.commons.lang.StringEscapeUtils.escapeJavaScript((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${vhost}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false)));
        out.write("\",\r\n\t\t\tappName: \"");
        out.write(org.apache.commons.lang.StringEscapeUtils.escapeJavaScript((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${appName}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false)));
        // If seriesData.data has a connections entry, the script fires a change on the default
        // time pickers for both the connections and network charts to load their data. If it does
        // not, the noData alert fades in over 1000 ms.
        out.write("\",\r\n\t\t\tresize: true,\r\n\t\t\tlegend:{\r\n\t\t\t\tshow: true\r\n\t\t\t},\r\n\t\t\tgrid: {\r\n\t\t\t\thoverable: true,\r\n\t\t\t\tclickable: true,\r\n\t\t\t\tborderWidth: 1,\r\n\t\t\t\tbackgroundColor: '#f5f5f5'\r\n\t\t\t},\r\n\t\t\txaxis: {\r\n\t\t\t\tmode: \"time\",\r\n\t\t\t\ttimezone: \"browser\",\r\n\t\t\t\ttwelveHourClock:true\r\n\t\t\t},\r\n\t\t\tseries: {\r\n\t\t\t\tpoints: {\r\n\t\t\t\t\tradius: 3,\r\n\t\t\t\t\tshow: false\r\n\t\t\t\t}\r\n\t\t\t},\r\n\t\t\tcolors: WOWZA.Util.FlotColors\r\n\t\t});\r\n\t\tif(seriesData.data[\"connections\"]) {\r\n\t\t\tcharts.series.controls[\"connections\"].defaultTimePicker.selector.trigger('change');\r\n\t\t\tcharts.series.controls[\"network\"].defaultTimePicker.selector.trigger('change');\r\n\t\t} else {\r\n\t\t\t$(\"#noData\").fadeIn(1000);\r\n\t\t}\r\n\t},100);\r\n\r\n};\r\n\r\nfunction updateCharts(context) {\r\n \t$.ajax({\r\n\t\turl: 'applications/monitoring/app.jsdata?vhost=");
        // The polling URL is built from the urlEncode mapper output, so vhost and appName are
        // percent-encoded in the query string. cache:false appends a cache-busting parameter to
        // each request.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, _jspx_fnmap_urlEncode, false));
        out.write("&appName=");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, _jspx_fnmap_urlEncode, false));
        // A failed request shows an alert and clears the interval through context.id, which stops
        // polling. A string response that begins with the six characters "Error:" replaces
        // #mainContent. A string response that begins with redirectLoginString sends the browser
        // to login.htm and keeps the current hash.
        out.write("',\r\n\t\tcache: false\r\n\t}).fail(function(jqXHR, textStatus) {\r\n\t\talert(\"Request failed: \"+textStatus);\r\n\t\tclearInterval(context.id);\r\n\t}).done( function(newData) {\r\n\t\tif (!(newData instanceof Object) && newData.substring(0, 6) == \"Error:\") {\r\n\t\t\t$('#mainContent').html(newData);\r\n\t\t\treturn;\r\n\t\t} else if (!(newData instanceof Object) && newData.substring(0, redirectLoginString.length) == redirectLoginString) {\r\n\t\t\tdocument.location = \"login.htm\" + location.hash;\r\n\t\t\treturn;\r\n\t\t}\r\n\t\tvar app = newData.appStats;\r\n\t\tif(isNaN(app.uptime)||app.uptime==0) {\r\n\t\t\t$(\"#uptime-pretty\").html(\"not running\");\r\n\t\t\t$(\"#uptime-time\").html(\"not running\");\r\n\t\t\t$(\"#uptime-time-up-label\").hide();\r\n\t\t\t$(\"#uptime-pretty-up-label\").hide();\r\n\t\t\t$(\"#uptime-time-down-label\").show();\r\n\t\t\t$(\"#uptime-pretty-down-label\").show();\r\n\t\t} else {\r\n\t\t\t$(\"#uptime-time-down-label\").hide();\r\n\t\t\t$(\"#uptime-pretty-down-label\").hide();\r\n\t\t\t$(\"#uptime-time-up-label\").show();\r\n\t\t\t$(\"#uptime-pretty-up-label\").show();\r\n\t\t\tWOWZA.Util.setUptimeSeconds(app.uptime*1000, \"#uptime-pretty\", \"#uptime-time\",false);\r\n");
        // Each poll rewrites the same element ids that the c:if table and the throughput block
        // render. Renaming an id on either side silently stops that field from updating.
        out.write("\t\t}\r\n\t\t$(\"#bytes-in\").html(app.bytesIn);\r\n\t\t$(\"#bytes-in-rate\").html(WOWZA.Util.HumanReadableBits(app.bytesInRate*8, 'bits/s'));\r\n\t\t$(\"#bytes-out\").html(app.bytesOut);\r\n\t\t$(\"#bytes-out-rate\").html(WOWZA.Util.HumanReadableBits(app.bytesOutRate*8, 'bits/s'));\r\n\r\n\t\t$(\"#app-total-connections\").html(app.totalConnections);\r\n\t\t$(\"#app-sanjose-connections\").html(app.connectionCount.SANJOSE);\r\n\t\t$(\"#app-rtmp-connections\").html(app.connectionCount.RTMP);\r\n\t\t$(\"#app-cupertino-connections\").html(app.connectionCount.CUPERTINO);\r\n\t\t$(\"#app-dash-connections\").html(app.connectionCount.MPEGDASH);\r\n\t\t$(\"#app-smooth-connections\").html(app.connectionCount.SMOOTH);\r\n\t\t$(\"#app-rtp-connections\").html(app.connectionCount.RTP);\r\n\r\n\t\tcontext.plots.connections.setData([\r\n\t\t\t\t {label:\"HDS\", data: app.connectionCount.SANJOSE, color: WOWZA.Util.ProtocolColorMap['HDS']},\r\n\t\t\t\t {label:\"RTMP\", data: app.connectionCount.RTMP, color: WOWZA.Util.ProtocolColorMap['RTMP']},\r\n\t\t\t\t {label:\"HLS\", data: app.connectionCount.CUPERTINO, color: WOWZA.Util.ProtocolColorMap['HLS']},\r\n");
        out.write("\t\t\t\t {label:\"DASH\", data: app.connectionCount.MPEGDASH, color: WOWZA.Util.ProtocolColorMap['DASH']},\r\n\t\t\t\t {label:\"Smooth\", data: app.connectionCount.SMOOTH, color: WOWZA.Util.ProtocolColorMap['Smooth']},\r\n\t\t\t\t {label:\"RTSP/RTP\", data: app.connectionCount.RTP, color: WOWZA.Util.ProtocolColorMap['RTSP/RTP']}\r\n\t\t\t\t ]);\r\n\t\tcontext.plots.connections.draw();\r\n\t});\r\n};\r\n</script>\r\n");
        // The otherwise body runs once. The pooled handler is then returned to its pool by the
        // doEndTag branch below.
        int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
    return false;
  }

  /**
   * Renders the current-figures panel: a connections table beside the pie container, plus the
   * uptime and throughput column. Every value comes from the app attribute.
   */
  private boolean _jspx_meth_c_if_0(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:if
    final org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_0 = (org.apache.taglibs.standard.tag.rt.core.IfTag) _jspx_tagPool_c_if_test.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
    _jspx_th_c_if_0.setPageContext(_jspx_page_context);
    _jspx_th_c_if_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
    // A null app skips this whole block. The complementary app==null check in c:if_1 then shows
    // the no-data heading instead.
    _jspx_th_c_if_0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app!=null}", java.lang.Boolean.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
    final int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
    if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\r\n\t\t\t<div class=\"row\">\r\n\t\t\t\t<div class=\"col-md-6\">\r\n\t\t\t\t\t<h4>");
        if (_jspx_meth_wms_form_getLocaleString_5((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write(" <small>");
        if (_jspx_meth_wms_form_getLocaleString_6((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</small></h4>\r\n\t\t\t\t\t<div class=\"row\">\r\n\t\t\t\t\t\t<div class=\"col-md-6\">\r\n\t\t\t\t\t\t\t<table class=\"table table-condensed table-hover\">\r\n\t\t\t\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t\t\t\t<td><strong><strong>");
        if (_jspx_meth_wms_form_getLocaleString_7((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</strong></td>\r\n\t\t\t\t\t\t\t\t\t<td><strong><span class=\"app-connection-count pull-right\" id=\"app-total-connections\">");
        // totalConnections is shown in bold. The poller later replaces it through the id
        // app-total-connections.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.totalConnections}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span></strong></td>\r\n\t\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t\t\t\t<td>");
        if (_jspx_meth_wms_form_getLocaleString_8((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</td>\r\n\t\t\t\t\t\t\t\t\t<td><span class=\"app-connection-count pull-right\" id=\"app-sanjose-connections\">");
        // Each count span carries an id that updateCharts writes to. The table rows for HDS, RTMP,
        // HLS, Smooth, DASH and RTSP/RTP map to SANJOSE, RTMP, CUPERTINO, SMOOTH, MPEGDASH and
        // RTP.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.SANJOSE}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span></td>\r\n\t\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t\t\t\t<td>");
        if (_jspx_meth_wms_form_getLocaleString_9((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</td>\r\n\t\t\t\t\t\t\t\t\t<td><span class=\"app-connection-count pull-right\" id=\"app-rtmp-connections\">");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.RTMP}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span></td>\r\n\t\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t\t\t\t<td>");
        if (_jspx_meth_wms_form_getLocaleString_10((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</td>\r\n\t\t\t\t\t\t\t\t\t<td><span class=\"app-connection-count pull-right\" id=\"app-cupertino-connections\">");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.CUPERTINO}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span></td>\r\n\t\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t\t\t\t<td>");
        if (_jspx_meth_wms_form_getLocaleString_11((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</td>\r\n\t\t\t\t\t\t\t\t\t<td><span class=\"app-connection-count\" id=\"app-smooth-connections\">");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.SMOOTH}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span></td>\r\n\t\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t\t\t\t<td>");
        if (_jspx_meth_wms_form_getLocaleString_12((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</td>\r\n\t\t\t\t\t\t\t\t\t<td><span class=\"app-connection-count\" id=\"app-dash-connections\">");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.MPEGDASH}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span></td>\r\n\t\t\t\t\t\t\t\t</tr>\r\n\t\t\t\t\t\t\t\t<tr>\r\n\t\t\t\t\t\t\t\t\t <td>");
        if (_jspx_meth_wms_form_getLocaleString_13((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</td>\r\n\t\t\t\t\t\t\t\t\t <td><span class=\"app-connection-count\" id=\"app-rtp-connections\">");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.connectionCount.RTP}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        // The #piecharts div is 180px high and is the target that the ready script passes to
        // Charts.Pie. It exists only when app is not null.
        out.write("</span></td>\r\n\t\t\t\t\t\t\t\t </tr>\r\n\t\t\t\t\t\t\t </table>\r\n\t\t\t\t\t\t</div>\r\n\t\t\t\t\t\t<div class=\"col-md-6\">\r\n\t\t\t\t\t\t\t<div id=\"piecharts\" style=\"height: 180px;margin-top:40px;\" class=\"wowza-pie-charts\"></div>\r\n\t\t\t\t\t\t</div>\r\n\t\t\t\t\t</div>\r\n\t\t\t\t</div>\r\n\t\t\t\t<div class=\"col-md-6\">\r\n\t\t\t\t\t<h4>");
        if (_jspx_meth_wms_form_getLocaleString_14((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</h4>\r\n\t\t\t\t\t<div id=\"uptime-time-up-label\"><p><strong>");
        // All four uptime label divs are rendered, each starting with the escaped appName. The
        // script then shows either the up pair or the down pair depending on app.uptime.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, _jspx_fnmap_escapeHtml, false));
        out.write("</strong>");
        if (_jspx_meth_wms_form_getLocaleString_15((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("<span id=\"uptime-time\"></span></p></div>\r\n\t\t\t\t\t<div id=\"uptime-time-down-label\"><p><strong>");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, _jspx_fnmap_escapeHtml, false));
        out.write("</strong>");
        if (_jspx_meth_wms_form_getLocaleString_16((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</span></p></div>\r\n\t\t\t\t\t<div id=\"uptime-pretty-up-label\"><p><strong>");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, _jspx_fnmap_escapeHtml, false));
        out.write("</strong>");
        if (_jspx_meth_wms_form_getLocaleString_17((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("<span id=\"uptime-pretty\"></span></p></div>\r\n\t\t\t\t\t<div id=\"uptime-pretty-down-label\"><p><strong>");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, _jspx_fnmap_escapeHtml, false));
        out.write("</strong>");
        if (_jspx_meth_wms_form_getLocaleString_18((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</p></div>\r\n\t\t\t\t\t<h4>");
        if (_jspx_meth_wms_form_getLocaleString_19((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</h4>\r\n\t\t\t\t\t<p><strong>");
        if (_jspx_meth_wms_form_getLocaleString_20((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</strong> <span id=\"bytes-in\">");
        // The bytes-in and bytes-out totals are written raw. Polling replaces them with
        // app.bytesIn and app.bytesOut.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.bytesIn}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span>\r\n\t\t\t\t\t&nbsp;@&nbsp;\r\n\t\t\t\t\t<span id=\"bytes-in-rate\" style=\"display: inline;\">");
        // This raw bytes-per-second value stays visible only until the ready handler overwrites
        // the span with the bit-rate text.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.bytesInRate}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span></p>\r\n\t\t\t\t\t<p><strong>");
        if (_jspx_meth_wms_form_getLocaleString_21((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</strong> <span id=\"bytes-out\">");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.bytesOut}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span>\r\n\t\t\t\t\t&nbsp;@&nbsp;\r\n\t\t\t\t\t<span id=\"bytes-out-rate\" style=\"display: inline;\">");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app.bytesOutRate}", java.lang.String.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
        out.write("</span></p>\r\n\t\t\t\t</div>\r\n\t\t\t</div>\r\n\t\t\t<hr />\r\n\t\t");
        int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
    return false;
  }

  /**
   * The section heading uses obj "connections" on the appconfig.monitoring page, with c:if_0 as
   * its parent.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_5(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_5 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_5);
    _jspx_th_wms_form_getLocaleString_5.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_5.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_5.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_5.setObj("connections");
    _jspx_th_wms_form_getLocaleString_5.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_5);
    return false;
  }

  /**
   * The small text beside the connections heading uses obj "connections.sub".
   */
  private boolean _jspx_meth_wms_form_getLocaleString_6(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_6 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_6);
    _jspx_th_wms_form_getLocaleString_6.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_6.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_6.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_6.setObj("connections.sub");
    _jspx_th_wms_form_getLocaleString_6.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_6);
    return false;
  }

  /**
   * Labels the total row with common obj "total". The output sits inside nested strong tags opened
   * by the literal before the call.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_7(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_7 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_7);
    _jspx_th_wms_form_getLocaleString_7.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_7.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_7.setPage("common");
    _jspx_th_wms_form_getLocaleString_7.setObj("total");
    _jspx_th_wms_form_getLocaleString_7.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_7);
    return false;
  }

  /**
   * The HDS row label, common obj "adobeHDS". It sits beside the SANJOSE count.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_8(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_8 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_8);
    _jspx_th_wms_form_getLocaleString_8.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_8.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_8.setPage("common");
    _jspx_th_wms_form_getLocaleString_8.setObj("adobeHDS");
    _jspx_th_wms_form_getLocaleString_8.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_8);
    return false;
  }

  /**
   * The RTMP row label, common obj "adobeRTMP".
   */
  private boolean _jspx_meth_wms_form_getLocaleString_9(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_9 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_9);
    _jspx_th_wms_form_getLocaleString_9.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_9.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_9.setPage("common");
    _jspx_th_wms_form_getLocaleString_9.setObj("adobeRTMP");
    _jspx_th_wms_form_getLocaleString_9.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_9);
    return false;
  }

  /**
   * The HLS row label, common obj "appleHLS". It sits beside the CUPERTINO count.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_10(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_10 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_10);
    _jspx_th_wms_form_getLocaleString_10.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_10.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_10.setPage("common");
    _jspx_th_wms_form_getLocaleString_10.setObj("appleHLS");
    _jspx_th_wms_form_getLocaleString_10.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_10);
    return false;
  }

  /**
   * The Smooth row label, common obj "microsoftSmooth". In the table this row comes before DASH,
   * even though the pie data lists DASH first.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_11(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_11 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_11);
    _jspx_th_wms_form_getLocaleString_11.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_11.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_11.setPage("common");
    _jspx_th_wms_form_getLocaleString_11.setObj("microsoftSmooth");
    _jspx_th_wms_form_getLocaleString_11.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_11);
    return false;
  }

  /**
   * The DASH row label, common obj "mpegDash". It sits beside the MPEGDASH count.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_12(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_12 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_12);
    _jspx_th_wms_form_getLocaleString_12.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_12.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_12.setPage("common");
    _jspx_th_wms_form_getLocaleString_12.setObj("mpegDash");
    _jspx_th_wms_form_getLocaleString_12.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_12);
    return false;
  }

  /**
   * The RTSP/RTP row label, common obj "rtspRtp".
   */
  private boolean _jspx_meth_wms_form_getLocaleString_13(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_13 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_13);
    _jspx_th_wms_form_getLocaleString_13.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_13.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_13.setPage("common");
    _jspx_th_wms_form_getLocaleString_13.setObj("rtspRtp");
    _jspx_th_wms_form_getLocaleString_13.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_13);
    return false;
  }

  /**
   * The heading of the right-hand column, appconfig.monitoring obj "applicationUptime".
   */
  private boolean _jspx_meth_wms_form_getLocaleString_14(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_14 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_14);
    _jspx_th_wms_form_getLocaleString_14.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_14.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_14.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_14.setObj("applicationUptime");
    _jspx_th_wms_form_getLocaleString_14.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_14);
    return false;
  }

  /**
   * Follows the app name in the up label for the time display, before the #uptime-time span that
   * setUptimeSeconds fills in.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_15(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_15 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_15);
    _jspx_th_wms_form_getLocaleString_15.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_15.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_15.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_15.setObj("applicationUptime.date");
    _jspx_th_wms_form_getLocaleString_15.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_15);
    return false;
  }

  /**
   * The down label for the time display, with obj "applicationUptime.down". The same key is used
   * again for the pretty down label.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_16(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_16 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_16);
    _jspx_th_wms_form_getLocaleString_16.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_16.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_16.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_16.setObj("applicationUptime.down");
    _jspx_th_wms_form_getLocaleString_16.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_16);
    return false;
  }

  /**
   * Precedes the #uptime-pretty span in the up label, with obj "applicationUptime.uptime".
   */
  private boolean _jspx_meth_wms_form_getLocaleString_17(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_17 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_17);
    _jspx_th_wms_form_getLocaleString_17.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_17.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_17.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_17.setObj("applicationUptime.uptime");
    _jspx_th_wms_form_getLocaleString_17.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_17);
    return false;
  }

  /**
   * The second use of obj "applicationUptime.down", for the pretty down label. The script shows
   * this label together with the time down label.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_18(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_18 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_18);
    _jspx_th_wms_form_getLocaleString_18.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_18.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_18.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_18.setObj("applicationUptime.down");
    _jspx_th_wms_form_getLocaleString_18.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_18);
    return false;
  }

  /**
   * The throughput heading uses obj "networkTroughput", spelled exactly as the key appears here.
   * Correcting the spelling would require the same change in the locale data.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_19(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_19 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_19);
    _jspx_th_wms_form_getLocaleString_19.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_19.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_19.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_19.setObj("networkTroughput");
    _jspx_th_wms_form_getLocaleString_19.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_19);
    return false;
  }

  /**
   * Labels the incoming total with common obj "bytesIn".
   */
  private boolean _jspx_meth_wms_form_getLocaleString_20(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_20 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_20);
    _jspx_th_wms_form_getLocaleString_20.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_20.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_20.setPage("common");
    _jspx_th_wms_form_getLocaleString_20.setObj("bytesIn");
    _jspx_th_wms_form_getLocaleString_20.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_20);
    return false;
  }

  /**
   * Labels the outgoing total with common obj "bytesOut".
   */
  private boolean _jspx_meth_wms_form_getLocaleString_21(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_21 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_21);
    _jspx_th_wms_form_getLocaleString_21.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_21.setParent(_jspx_th_c_if_0);
    _jspx_th_wms_form_getLocaleString_21.setPage("common");
    _jspx_th_wms_form_getLocaleString_21.setObj("bytesOut");
    _jspx_th_wms_form_getLocaleString_21.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_21);
    return false;
  }

  /**
   * Shows the no-data heading when the app attribute is absent. Its test is the exact complement
   * of c:if_0, so the two blocks never both render.
   */
  private boolean _jspx_meth_c_if_1(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:if
    final org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_1 = (org.apache.taglibs.standard.tag.rt.core.IfTag) _jspx_tagPool_c_if_test.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
    _jspx_th_c_if_1.setPageContext(_jspx_page_context);
    _jspx_th_c_if_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
    // True only when app evaluates to null, whether it is unset or explicitly null.
    _jspx_th_c_if_1.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${app==null}", java.lang.Boolean.class, (javax.servlet.jsp.PageContext) _jspx_page_context, null, false));
    final int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
    if (_jspx_eval_c_if_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\r\n\t\t\t<h3>");
        if (_jspx_meth_wms_form_getLocaleString_22((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_if_1, _jspx_page_context))
          return true;
        out.write("</h3>\r\n\t\t");
        int evalDoAfterBody = _jspx_th_c_if_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
    return false;
  }

  /**
   * Writes appconfig.monitoring obj "noData" into the visible h3, with c:if_1 as its parent.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_22(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_1, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_22 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_22);
    _jspx_th_wms_form_getLocaleString_22.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_22.setParent(_jspx_th_c_if_1);
    _jspx_th_wms_form_getLocaleString_22.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_22.setObj("noData");
    _jspx_th_wms_form_getLocaleString_22.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_22);
    return false;
  }

  /**
   * Uses the same "noData" key as the previous helper, but its parent is the otherwise tag, and
   * its output sits in the #noData alert that stays hidden until the script fades it in.
   */
  private boolean _jspx_meth_wms_form_getLocaleString_23(final javax.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wms-form:getLocaleString
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wms_form_getLocaleString_23 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_23);
    _jspx_th_wms_form_getLocaleString_23.setJspContext(_jspx_page_context);
    _jspx_th_wms_form_getLocaleString_23.setParent(_jspx_th_c_otherwise_0);
    _jspx_th_wms_form_getLocaleString_23.setPage("appconfig.monitoring");
    _jspx_th_wms_form_getLocaleString_23.setObj("noData");
    _jspx_th_wms_form_getLocaleString_23.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_form_getLocaleString_23);
    return false;
  }
}
