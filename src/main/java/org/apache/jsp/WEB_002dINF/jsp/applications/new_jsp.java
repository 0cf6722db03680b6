/*
 * Builds the HTML page where a user picks what kind of application to create: Live, LiveEdge, VOD
 * and VODEdge buttons, plus Live and VOD HTTP origin buttons that are active or disabled depending
 * on the `HttpOriginAvailable` attribute. `_jspService` writes the static markup in document order
 * and, between the fragments, calls one private helper per tag; each helper runs a single custom
 * tag or JSTL core tag and writes into the same page-context writer. A helper that returns true
 * means a tag asked to skip the rest of the page, and every caller up the chain returns at once.
 * The `c:choose`, `c:when` and `c:otherwise` handlers are borrowed from pools that `_jspInit`
 * creates and `_jspDestroy` releases, so init must run before any request. Custom tags are created
 * new for each use and pass through the annotation processor before and after `doTag`.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.AnnotationHelper;

/**
 * `HttpJspBase` forwards the servlet lifecycle to `_jspInit`, `_jspService` and `_jspDestroy`.
 * Implementing `JspSourceDependent` lets the container read `getDependants` to learn which
 * included page and tag files this page is built from.
 */
public final class new_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * A single factory is shared by all instances. It hands out and takes back the per-request page
   * context, and at init it supplies the application context that holds the expression factory.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Static, so every instance shares one list. It is filled once when the class loads and is never
   * changed afterwards.
   */
  private static java.util.List _jspx_dependants;

  static {
    // The list is given a capacity of 14, which matches the 14 paths added below. The entries are
    // the included taglib declaration page and every tag file that this page's output depends on,
    // so the container can notice when any of them changes.
    _jspx_dependants = new java.util.ArrayList(14);
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/setpagetitle.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/statuslabel.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/rightrailhideshow.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsdialog/addapplication.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/errors.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonadd.tag");
  }

  /**
   * There is one pool per JSTL core tag type. Both `choose` blocks share each pool, taking a
   * handler with `get` and handing it back with `reuse`. A handler is therefore never held across
   * requests, but it can be reused by a later request.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_choose;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_when;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_otherwise;

  /**
   * Obtained from the JSP application context during init so that EL-aware code on this servlet
   * has the container's factory.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Looked up in the servlet context under the class name of `AnnotationProcessor`. Each
   * custom-tag helper passes it to `AnnotationHelper.postConstruct` before using the tag and to
   * `preDestroy` after `doTag` returns.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the shared static list itself rather than a copy, so callers see the same 14 paths
   * that the static block added.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before the first request. Each of the three pools is configured from this servlet's
   * config, which is why `getServletConfig()` must already be set when the method runs.
   */
  public void _jspInit() {
    _jspx_tagPool_c_choose = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_when = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_otherwise = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    // The expression factory comes from the application context that is bound to this servlet's
    // `ServletContext`, so it is shared across the web application rather than created per page.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases the three JSTL handler pools. The custom tags used by the helpers are created per
   * call and dropped afterwards, so they leave nothing here to release.
   */
  public void _jspDestroy() {
    _jspx_tagPool_c_choose.release();
    _jspx_tagPool_c_when.release();
    _jspx_tagPool_c_otherwise.release();
  }

  /**
   * Renders one response. The page context obtained at the start carries the writer and the scopes
   * that every helper reads from. It is released in `finally`, whether rendering finishes, returns
   * early or throws.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type is set before the page context creates its writer. Once a response writer
      // exists, the character encoding implied by the content type can no longer take effect.
      response.setContentType("text/html");
      // The arguments are: no error page URL, join or create a session, an 8192-byte output
      // buffer, and autoflush on, so output that overflows 8 KB is flushed to the client rather
      // than raising an overflow error.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // `_jspx_out` keeps the page's top-level writer so the catch block can clear it even if a
      // nested tag has pushed another writer onto the context.
      _jspx_out = out;

      // These writes produce only the blank lines left over from directives at the top of the page
      // source. The browser ignores them, but they occupy the start of the buffer.
      out.write("\n\n\n\n\n\n\n\n");
      out.write('\r');
      out.write('\n');
 // Each helper call follows the same pattern: a true result means a tag requested that the rest of
 // the page be skipped, so the method returns without writing further markup. The `finally` block
 // still releases the page context.
 if (setPageTitle(_jspx_page_context)) return; 
      // Emits a page-level script that resets the client-side global `lastAppname` to null each
      // time this page loads, before the status label and the title are written.
      out.write("\r\n\r\n<script>\r\n\tlastAppname=null;\r\n</script>\r\n<div>\r\n\t");
 if (statusLabel(_jspx_page_context)) return; 
      out.write("\r\n\t<h3>");
 if (getLocaleStringPageTitle(_jspx_page_context)) return; 
      out.write("</h3>\r\n\t<div class=\"row\">\r\n\t\t<div class=\"col-md-8 main-content\"> \r\n\t\t\t");
 // The right-rail toggle is written inside the main content column, ahead of the lead paragraph,
 // so its output appears above the option panels.
 if (rightRailHideShow(_jspx_page_context)) return; 
      out.write("\r\n\t\t\t<p class=\"lead\">");
 if (getLocaleStringLeadText(_jspx_page_context)) return; 
      out.write("</p>\r\n\t\t\t<fieldset>\t\r\n\t\t\t\t<div class=\"row\">\r\n\t\t\t\t\t<div class=\"col-md-6\">\r\n\t\t\t\t\t\t<div class=\"well\">\r\n\t\t\t\t\t\t\t<h4><center>");
 if (getLocaleStringHeaderLive(_jspx_page_context)) return; 
      // Each option button calls the client-side `newApplicationShow` with a type string ('Live'
      // here). Its `id` is what the closing admin script uses to disable it.
      out.write("</center></h4>\r\n\t\t\t\t\t\t\t<a href=\"javascript:newApplicationShow('Live')\" class=\"btn btn-default btn-lg btn-block\" type=\"button\" id=\"newLiveBtn\"><i class=\"fa fa-video-camera\"></i>");
 if (getLocaleStringLiveBtn(_jspx_page_context)) return; 
      out.write("<br /><span class=\"btn-subtext\">");
 if (getLocaleStringLiveBtnDescription(_jspx_page_context)) return; 
      out.write("</span></a>\r\n\t\t\t\t\t\t\t<a href=\"javascript:newApplicationShow('LiveEdge')\" class=\"btn btn-default btn-lg btn-block\" type=\"button\" id=\"newLiveEdgeBtn\"><i class=\"fa fa-video-camera\"></i>");
 if (getLocaleStringLiveEdgeBtn(_jspx_page_context)) return; 
      out.write("</a>\r\n\t\t\t\t\t\t\t");
 // Produces exactly one of two anchors under the Live panel: an active `LiveHTTPOrigin` button
 // when `HttpOriginAvailable` is true, or a disabled placeholder with a "not available" note
 // otherwise.
 if (chooseLive(_jspx_page_context)) return; 
      out.write("\r\n\t\t\t\t\t\t</div>\r\n\t\t\t\t\t</div>\r\n\t\t\t\t\t<div class=\"col-md-6\">\r\n\t\t\t\t\t\t<div class=\"well\">\r\n\t\t\t\t\t\t\t<h4><center><center>");
 if (getLocaleStringHeaderVod(_jspx_page_context)) return; 
      out.write("</center></h4>\r\n\t\t\t\t\t\t\t<a href=\"javascript:newApplicationShow('VOD')\" class=\"btn btn-default btn-lg btn-block\" type=\"button\" id=\"newVODBtn\"><i class=\"fa fa-hdd-o\"></i>");
 if (getLocaleStringVodBtn(_jspx_page_context)) return; 
      out.write("<br /><span class=\"btn-subtext\">");
 if (getLocaleStringVodBtnDescription(_jspx_page_context)) return; 
      out.write("</span></a>\r\n\t\t\t\t\t\t\t<a href=\"javascript:newApplicationShow('VODEdge')\" class=\"btn btn-default btn-lg btn-block\" type=\"button\" id=\"newVODEdgeBtn\"><i class=\"fa fa-hdd-o\"></i>");
 if (getLocaleStringVodEdgeBtn(_jspx_page_context)) return; 
      out.write("<br /></a>\r\n\t\t\t\t\t\t\t");
 // Same choice as `chooseLive`, but for the VOD panel. Both panels test the same
 // `HttpOriginAvailable` flag, so they are either both active or both disabled.
 if (chooseVod(_jspx_page_context)) return; 
      out.write("\r\n\t\t\t\t\t\t</div>\r\n\t\t\t\t\t</div>\r\n\t\t\t\t</div>\r\n\t\t\t</div>\r\n\t\t</fieldset>\r\n\t\t<div id=\"HelpStores\" class=\"col-md-4 right-rail well-help pull-right\">\r\n\t\t\t");
      // The include target is built from EL. For example, with `formData.currentLocale` equal to
      // "en" the path becomes "HelpBasic_en.jsp", resolved relative to this page. The final `true`
      // flushes `out` before the included page writes, so the help text lands inside the
      // `HelpStores` div rather than ahead of the buffered markup.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, (String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("HelpBasic_${formData.currentLocale}.jsp", String.class, (PageContext)_jspx_page_context, null, false), out, true);
      out.write("\r\n\t\t</div>\r\n\t</div>\r\n</div>\r\n");
 // The add-application dialog markup is written after the main layout has been closed, so it sits
 // outside the two-column row.
 if (addApplication(_jspx_page_context)) return; 
      // This client-side script disables six buttons by id when `isAdmin` is false. The two HTTP
      // origin ids exist only when the `when` branch rendered, and a jQuery selector that matches
      // nothing leaves the page unchanged. The disabled placeholders have no id and were already
      // written as disabled.
      out.write("\r\n\r\n<script>\r\nif(!isAdmin)\r\n{\r\n\t$(\"#newLiveBtn\").attr(\"disabled\", \"true\");\r\n\t$(\"#newLiveEdgeBtn\").attr(\"disabled\", \"true\");\r\n\t$(\"#newLiveHTTPOriginBtn\").attr(\"disabled\", \"true\");\r\n\t$(\"#newVODBtn\").attr(\"disabled\", \"true\");\r\n\t$(\"#newVODEdgeBtn\").attr(\"disabled\", \"true\");\r\n\t$(\"#newVODHTTPOriginBtn\").attr(\"disabled\", \"true\");\r\n}\r\n\r\n</script>\r\n");
    } catch (Throwable t) {
      // A `SkipPageException` is a tag's way of stopping the page, not an error. It falls through
      // to `finally` with whatever output has been produced so far.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Buffered output that has not yet been sent is discarded, so the error handling does not
        // append to half a page. If the buffer was already flushed, `clearBuffer` throws an
        // `IOException`, which is ignored, and the partial page remains.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // Nothing can be handled if obtaining the page context itself failed, because
        // `_jspx_page_context` is still null at that point.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit, including the early `return` statements after a helper reports a skip.
      // This keeps the factory's page contexts from being lost.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Each custom-tag helper follows the same lifecycle: create a new handler, run `postConstruct`,
   * bind the page context, set attributes, call `doTag`, then run `preDestroy`. They return false
   * unconditionally. A tag that wants to stop the page throws `SkipPageException` from `doTag`,
   * which skips `preDestroy` and propagates to the catch in `_jspService`.
   */
  private boolean setPageTitle(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:setPageTitle
    org.apache.jsp.tag.web.wmsform.setpagetitle_tag _jspx_th_wmsform_setPageTitle_0 = new org.apache.jsp.tag.web.wmsform.setpagetitle_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_setPageTitle_0);
    _jspx_th_wmsform_setPageTitle_0.setJspContext(_jspx_page_context);
    // Uses the key "appconfigNew", unlike the locale-string helpers, which all pass the page name
    // "applicationAdd".
    _jspx_th_wmsform_setPageTitle_0.setPage("appconfigNew");
    _jspx_th_wmsform_setPageTitle_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_setPageTitle_0);
    return false;
  }

  /**
   * Has no attributes; the tag receives only the page context, so anything it writes depends on
   * scoped data it finds there.
   */
  private boolean statusLabel(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:statusLabel
    org.apache.jsp.tag.web.wmsform.statuslabel_tag _jspx_th_wmsform_statusLabel_0 = new org.apache.jsp.tag.web.wmsform.statuslabel_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_statusLabel_0);
    _jspx_th_wmsform_statusLabel_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_statusLabel_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_statusLabel_0);
    return false;
  }

  /**
   * The locale-string helpers differ only in the `obj` key they pass with page "applicationAdd".
   * This one uses "pageTitle", and whatever the tag writes appears between the `h3` tags opened
   * just before the call.
   */
  private boolean getLocaleStringPageTitle(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_0);
    _jspx_th_wmsform_getLocaleString_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_0.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_0.setObj("pageTitle");
    _jspx_th_wmsform_getLocaleString_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_0);
    return false;
  }

  /**
   * Writes its output at the top of the main content column, before the lead paragraph. It takes
   * no attributes.
   */
  private boolean rightRailHideShow(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:rightRailHideShow
    org.apache.jsp.tag.web.wmsform.rightrailhideshow_tag _jspx_th_wmsform_rightRailHideShow_0 = new org.apache.jsp.tag.web.wmsform.rightrailhideshow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_rightRailHideShow_0);
    _jspx_th_wmsform_rightRailHideShow_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_rightRailHideShow_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_rightRailHideShow_0);
    return false;
  }

  /**
   * Key "leadText"; its output fills the `p` element with class `lead`.
   */
  private boolean getLocaleStringLeadText(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_1);
    _jspx_th_wmsform_getLocaleString_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_1.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_1.setObj("leadText");
    _jspx_th_wmsform_getLocaleString_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_1);
    return false;
  }

  /**
   * Key "headerLive"; its output fills the `h4` heading of the Live panel.
   */
  private boolean getLocaleStringHeaderLive(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_2);
    _jspx_th_wmsform_getLocaleString_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_2.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_2.setObj("headerLive");
    _jspx_th_wmsform_getLocaleString_2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_2);
    return false;
  }

  /**
   * Key "liveBtn"; its output is the main label of the `newLiveBtn` anchor, written after the
   * camera icon and before the line break.
   */
  private boolean getLocaleStringLiveBtn(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_3 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_3);
    _jspx_th_wmsform_getLocaleString_3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_3.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_3.setObj("liveBtn");
    _jspx_th_wmsform_getLocaleString_3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_3);
    return false;
  }

  /**
   * Key "liveBtn.description"; its output goes into the `btn-subtext` span under the Live button
   * label.
   */
  private boolean getLocaleStringLiveBtnDescription(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_4 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_4);
    _jspx_th_wmsform_getLocaleString_4.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_4.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_4.setObj("liveBtn.description");
    _jspx_th_wmsform_getLocaleString_4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_4);
    return false;
  }

  /**
   * Key "liveEdgeBtn"; its output is the only label of the LiveEdge button, which has no subtext
   * span.
   */
  private boolean getLocaleStringLiveEdgeBtn(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_5 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_5);
    _jspx_th_wmsform_getLocaleString_5.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_5.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_5.setObj("liveEdgeBtn");
    _jspx_th_wmsform_getLocaleString_5.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_5);
    return false;
  }

  /**
   * Borrows a `ChooseTag` with a null parent, because it is not nested in another tag. The body
   * holds the `when` and the `otherwise` child, and under JSTL rules only the first child whose
   * condition holds renders. The loop repeats only if `doAfterBody` returns `EVAL_BODY_AGAIN`. The
   * handler goes back to the pool on both normal exits, and the method returns true only when
   * `doEndTag` reports `SKIP_PAGE`.
   */
  private boolean chooseLive(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:choose
    org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
    _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
    _jspx_th_c_choose_0.setParent(null);
    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
    if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // The line breaks and tabs written around the children are body content of the choose tag,
        // so they appear in the output whichever branch renders.
        out.write("\r\n\t\t\t\t\t\t\t\t");
        if (whenHttpOriginAvailable(_jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write("\r\n\t\t\t\t\t\t\t\t");
        if (otherwiseLive(_jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write("\r\n\t\t\t\t\t\t\t");
        int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
    return false;
  }

  /**
   * Receives the enclosing choose handler as its parent. `WhenTag` consults that parent to learn
   * whether an earlier sibling already matched, so the `setParent` call must come before
   * `doStartTag`.
   */
  private boolean whenHttpOriginAvailable(javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:when
    org.apache.taglibs.standard.tag.rt.core.WhenTag _jspx_th_c_when_0 = (org.apache.taglibs.standard.tag.rt.core.WhenTag) _jspx_tagPool_c_when.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
    _jspx_th_c_when_0.setPageContext(_jspx_page_context);
    _jspx_th_c_when_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
    // The EL lookup searches the page, request, session and application scopes for
    // `HttpOriginAvailable` and coerces the result to a Boolean. Under EL rules, a missing
    // attribute coerces to false, so the `otherwise` branch renders instead.
    _jspx_th_c_when_0.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${HttpOriginAvailable}", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // The active origin button passes 'LiveHTTPOrigin' to `newApplicationShow`. Its id,
        // `newLiveHTTPOriginBtn`, is one of those the admin script disables.
        out.write("\r\n\t\t\t\t\t\t\t\t\t<a href=\"javascript:newApplicationShow('LiveHTTPOrigin')\" class=\"btn btn-default btn-lg btn-block\" type=\"button\" id=\"newLiveHTTPOriginBtn\"><i class=\"fa fa-video-camera\"></i>");
        if (getLocaleStringLiveOriginBtnWhen(_jspx_th_c_when_0, _jspx_page_context))
          return true;
        out.write("<br /><span class=\"btn-subtext\">");
        if (getLocaleStringLiveOriginBtnDescriptionWhen(_jspx_th_c_when_0, _jspx_page_context))
          return true;
        out.write("</span></a>\r\n\t\t\t\t\t\t\t\t");
        int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_when_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_when.reuse(_jspx_th_c_when_0);
      return true;
    }
    _jspx_tagPool_c_when.reuse(_jspx_th_c_when_0);
    return false;
  }

  /**
   * The nested locale tag gets the `when` handler as its parent, so the tag can look up its
   * enclosing tags. Key "liveOriginBtn" provides the button label.
   */
  private boolean getLocaleStringLiveOriginBtnWhen(javax.servlet.jsp.tagext.JspTag _jspx_th_c_when_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_6 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_6);
    _jspx_th_wmsform_getLocaleString_6.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_6.setParent(_jspx_th_c_when_0);
    _jspx_th_wmsform_getLocaleString_6.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_6.setObj("liveOriginBtn");
    _jspx_th_wmsform_getLocaleString_6.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_6);
    return false;
  }

  /**
   * Key "liveOriginBtn.description"; its output fills the subtext span of the active Live origin
   * button.
   */
  private boolean getLocaleStringLiveOriginBtnDescriptionWhen(javax.servlet.jsp.tagext.JspTag _jspx_th_c_when_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_7 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_7);
    _jspx_th_wmsform_getLocaleString_7.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_7.setParent(_jspx_th_c_when_0);
    _jspx_th_wmsform_getLocaleString_7.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_7.setObj("liveOriginBtn.description");
    _jspx_th_wmsform_getLocaleString_7.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_7);
    return false;
  }

  /**
   * Its body renders only when no earlier `when` in the same choose has matched, which here means
   * `HttpOriginAvailable` evaluated to false. It shares the `otherwise` pool with the VOD branch.
   */
  private boolean otherwiseLive(javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:otherwise
    org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_0 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
    _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
    _jspx_th_c_otherwise_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
    int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
    if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // The placeholder carries a `disabled` attribute and no id. It keeps the panel's layout,
        // and its subtext uses `text-warning` styling for the unavailable message.
        out.write("\r\n\t\t\t\t\t\t\t\t\t<a href=\"javascript:#\" class=\"btn btn-default btn-lg btn-block\" type=\"button\" disabled=\"true\"><i class=\"fa fa-video-camera\"></i>");
        if (getLocaleStringLiveOriginBtnOtherwise(_jspx_th_c_otherwise_0, _jspx_page_context))
          return true;
        out.write("<br /><span class=\"btn-subtext text-warning\">");
        if (getLocaleStringNotAvailableLive(_jspx_th_c_otherwise_0, _jspx_page_context))
          return true;
        out.write("</span></a>\r\n\t\t\t\t\t\t\t\t");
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
   * Uses the same "liveOriginBtn" key as the `when` branch, so the label reads the same whether
   * the button is active or disabled.
   */
  private boolean getLocaleStringLiveOriginBtnOtherwise(javax.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_8 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_8);
    _jspx_th_wmsform_getLocaleString_8.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_8.setParent(_jspx_th_c_otherwise_0);
    _jspx_th_wmsform_getLocaleString_8.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_8.setObj("liveOriginBtn");
    _jspx_th_wmsform_getLocaleString_8.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_8);
    return false;
  }

  /**
   * Key "notAvailable", the same key the VOD placeholder uses; it fills the warning span of the
   * disabled button.
   */
  private boolean getLocaleStringNotAvailableLive(javax.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_9 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_9);
    _jspx_th_wmsform_getLocaleString_9.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_9.setParent(_jspx_th_c_otherwise_0);
    _jspx_th_wmsform_getLocaleString_9.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_9.setObj("notAvailable");
    _jspx_th_wmsform_getLocaleString_9.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_9);
    return false;
  }

  /**
   * Key "headerVOD"; its output fills the `h4` heading of the VOD panel, which sits inside two
   * nested `center` elements.
   */
  private boolean getLocaleStringHeaderVod(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_10 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_10);
    _jspx_th_wmsform_getLocaleString_10.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_10.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_10.setObj("headerVOD");
    _jspx_th_wmsform_getLocaleString_10.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_10);
    return false;
  }

  /**
   * Key "VODBtn"; its output is the main label of `newVODBtn`, written after the disk icon.
   */
  private boolean getLocaleStringVodBtn(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_11 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_11);
    _jspx_th_wmsform_getLocaleString_11.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_11.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_11.setObj("VODBtn");
    _jspx_th_wmsform_getLocaleString_11.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_11);
    return false;
  }

  /**
   * Key "VODBtn.description"; its output goes into the subtext span under the VOD button label.
   */
  private boolean getLocaleStringVodBtnDescription(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_12 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_12);
    _jspx_th_wmsform_getLocaleString_12.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_12.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_12.setObj("VODBtn.description");
    _jspx_th_wmsform_getLocaleString_12.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_12);
    return false;
  }

  /**
   * Key "VODEdgeBtn"; its output is the VODEdge button's label, followed only by a line break with
   * no subtext.
   */
  private boolean getLocaleStringVodEdgeBtn(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_13 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_13);
    _jspx_th_wmsform_getLocaleString_13.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_13.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_13.setObj("VODEdgeBtn");
    _jspx_th_wmsform_getLocaleString_13.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_13);
    return false;
  }

  /**
   * Mirrors `chooseLive`, using a second handler taken from the same `choose` pool. The children
   * read the same `HttpOriginAvailable` flag, so for a given request both panels take the same
   * branch.
   */
  private boolean chooseVod(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:choose
    org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_1 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
    _jspx_th_c_choose_1.setPageContext(_jspx_page_context);
    _jspx_th_c_choose_1.setParent(null);
    int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
    if (_jspx_eval_c_choose_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\r\n\t\t\t\t\t\t\t\t");
        if (whenVodHttpOriginAvailable(_jspx_th_c_choose_1, _jspx_page_context))
          return true;
        out.write("\r\n\t\t\t\t\t\t\t\t");
        if (otherwiseVod(_jspx_th_c_choose_1, _jspx_page_context))
          return true;
        out.write("\r\n\t\t\t\t\t\t\t");
        int evalDoAfterBody = _jspx_th_c_choose_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_choose_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
    return false;
  }

  /**
   * Same structure as `whenHttpOriginAvailable`, but its parent is the VOD choose handler, so a
   * match recorded here affects only the VOD `otherwise` sibling.
   */
  private boolean whenVodHttpOriginAvailable(javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:when
    org.apache.taglibs.standard.tag.rt.core.WhenTag _jspx_th_c_when_1 = (org.apache.taglibs.standard.tag.rt.core.WhenTag) _jspx_tagPool_c_when.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
    _jspx_th_c_when_1.setPageContext(_jspx_page_context);
    _jspx_th_c_when_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_1);
    // Evaluated separately from the Live panel's test. If the attribute changed between the two
    // evaluations within one request, the panels could differ; otherwise both see the same value.
    _jspx_th_c_when_1.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${HttpOriginAvailable}", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
    if (_jspx_eval_c_when_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // The active VOD origin button passes 'VODHTTPOrigin' to `newApplicationShow`. Its id is
        // covered by the admin script.
        out.write("\r\n\t\t\t\t\t\t\t\t\t<a href=\"javascript:newApplicationShow('VODHTTPOrigin')\" class=\"btn btn-default btn-lg btn-block\" type=\"button\" id=\"newVODHTTPOriginBtn\"><i class=\"fa fa-hdd-o\"></i>");
        if (getLocaleStringVodOriginBtnWhen(_jspx_th_c_when_1, _jspx_page_context))
          return true;
        out.write("<br /><span class=\"btn-subtext\">");
        if (getLocaleStringVodOriginBtnDescriptionWhen(_jspx_th_c_when_1, _jspx_page_context))
          return true;
        out.write("</span></a>\r\n\t\t\t\t\t\t\t\t");
        int evalDoAfterBody = _jspx_th_c_when_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_when_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_when.reuse(_jspx_th_c_when_1);
      return true;
    }
    _jspx_tagPool_c_when.reuse(_jspx_th_c_when_1);
    return false;
  }

  /**
   * Key "VODOriginBtn"; its parent is the VOD `when` handler, and its output becomes the active
   * VOD origin button label.
   */
  private boolean getLocaleStringVodOriginBtnWhen(javax.servlet.jsp.tagext.JspTag _jspx_th_c_when_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_14 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_14);
    _jspx_th_wmsform_getLocaleString_14.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_14.setParent(_jspx_th_c_when_1);
    _jspx_th_wmsform_getLocaleString_14.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_14.setObj("VODOriginBtn");
    _jspx_th_wmsform_getLocaleString_14.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_14);
    return false;
  }

  /**
   * Key "VODOriginBtn.description"; its output fills the subtext span of the active VOD origin
   * button.
   */
  private boolean getLocaleStringVodOriginBtnDescriptionWhen(javax.servlet.jsp.tagext.JspTag _jspx_th_c_when_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_15 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_15);
    _jspx_th_wmsform_getLocaleString_15.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_15.setParent(_jspx_th_c_when_1);
    _jspx_th_wmsform_getLocaleString_15.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_15.setObj("VODOriginBtn.description");
    _jspx_th_wmsform_getLocaleString_15.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_15);
    return false;
  }

  /**
   * Renders the disabled VOD origin placeholder only when the VOD `when` did not match. The
   * handler is returned to the `otherwise` pool on normal exit.
   */
  private boolean otherwiseVod(javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:otherwise
    org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_1 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
    _jspx_th_c_otherwise_1.setPageContext(_jspx_page_context);
    _jspx_th_c_otherwise_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_1);
    int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
    if (_jspx_eval_c_otherwise_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // Like the Live placeholder, it has a disabled attribute and no id, so the admin script
        // leaves it alone.
        out.write("\r\n\t\t\t\t\t\t\t\t\t<a href=\"javascript:#\" class=\"btn btn-default btn-lg btn-block\" type=\"button\" disabled=\"true\"><i class=\"fa fa-hdd-o\"></i>");
        if (getLocaleStringVodOriginBtnOtherwise(_jspx_th_c_otherwise_1, _jspx_page_context))
          return true;
        out.write("<br /><span class=\"btn-subtext text-warning\">");
        if (getLocaleStringNotAvailableVod(_jspx_th_c_otherwise_1, _jspx_page_context))
          return true;
        out.write("</span></a>\r\n\t\t\t\t\t\t\t\t");
        int evalDoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_otherwise_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
    return false;
  }

  /**
   * Uses the same "VODOriginBtn" key as the active branch, keeping the label identical in both
   * states.
   */
  private boolean getLocaleStringVodOriginBtnOtherwise(javax.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_16 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_16);
    _jspx_th_wmsform_getLocaleString_16.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_16.setParent(_jspx_th_c_otherwise_1);
    _jspx_th_wmsform_getLocaleString_16.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_16.setObj("VODOriginBtn");
    _jspx_th_wmsform_getLocaleString_16.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_16);
    return false;
  }

  /**
   * Shares the "notAvailable" key with the Live placeholder, so both panels show the same message.
   */
  private boolean getLocaleStringNotAvailableVod(javax.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getLocaleString
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_17 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_17);
    _jspx_th_wmsform_getLocaleString_17.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_17.setParent(_jspx_th_c_otherwise_1);
    _jspx_th_wmsform_getLocaleString_17.setPage("applicationAdd");
    _jspx_th_wmsform_getLocaleString_17.setObj("notAvailable");
    _jspx_th_wmsform_getLocaleString_17.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_17);
    return false;
  }

  /**
   * Runs the add-application dialog tag with a `page` attribute evaluated from `${page}`. That
   * expression names a scoped attribute called `page`, not the implicit page object. Under EL
   * coercion, a missing attribute becomes an empty string.
   */
  private boolean addApplication(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsdialog:addApplication
    org.apache.jsp.tag.web.wmsdialog.addapplication_tag _jspx_th_wmsdialog_addApplication_0 = new org.apache.jsp.tag.web.wmsdialog.addapplication_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsdialog_addApplication_0);
    _jspx_th_wmsdialog_addApplication_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsdialog_addApplication_0.setPage((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
    _jspx_th_wmsdialog_addApplication_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsdialog_addApplication_0);
    return false;
  }
}
