/*
 * Renders a confirmation dialog for disabling a stream target, as an HTML modal plus inline
 * JavaScript. The container first calls setJspContext, then may call setPage, and then calls
 * doTag. setPage writes into the wrapped context, so it fails if setJspContext has not run. doTag
 * writes the markup in fixed pieces and hands the localized texts and the two buttons to nested
 * tag handlers, which all write to the same output. It also evaluates EL expressions into the AJAX
 * query string, URL-encoding each value on the server first.
 */
package org.apache.jsp.tag.web.wmsdialog;

import java.io.Writer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.ProtectedFunctionMapper;

/**
 * A simple tag handler that also reports, through getDependants, the tag files its output relies
 * on.
 */
public final class disablestreamtarget_tag
    extends javax.servlet.jsp.tagext.SimpleTagSupport
    implements org.apache.jasper.runtime.JspSourceDependent {


  /**
   * Binds the EL function wmsutil:urlEncode to TaglibUtils.urlEncode(String). The four evaluations
   * in doTag need this mapper to resolve that function.
   */
  private static ProtectedFunctionMapper functionMapper;

  static {
    functionMapper = ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[] {java.lang.String.class});
  }

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Holds the paths of the four tag files used below. The initial capacity of 4 matches the four
   * entries added.
   */
  private static java.util.List<String> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList<String>(4);
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonok.tag");
  }

  /**
   * Holds the wrapper built in setJspContext, not the raw context that the caller passed in.
   */
  private JspContext jspContext;
  private Writer _jspx_sout;
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;
  private String page;

  /**
   * Wraps the caller's context in a JspContextWrapper, which gives this tag its own page scope.
   * Because the three variable lists are null, no variables are declared for syncing back to the
   * caller.
   */
  public void setJspContext(JspContext ctx) {
    super.setJspContext(ctx);
    java.util.ArrayList _jspx_nested = null;
    java.util.ArrayList _jspx_at_begin = null;
    java.util.ArrayList _jspx_at_end = null;
    this.jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, _jspx_nested, _jspx_at_begin, _jspx_at_end, null);
  }

  public JspContext getJspContext() {
    return this.jspContext;
  }

  public String getPage() {
    return this.page;
  }

  /**
   * Also publishes the value as the page-scope attribute "page", which the
   * ${wmsutil:urlEncode(page)} expression in doTag reads.
   */
  public void setPage(String page) {
    this.page = page;
    jspContext.setAttribute("page", page);
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Looks up the EL expression factory and the annotation processor through the servlet context.
   * The processor is the servlet context attribute keyed by its own class name.
   */
  private void _jspInit(ServletConfig config) {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) config.getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Writes the whole dialog to the wrapped context's writer, in document order.
   */
  public void doTag() throws JspException, java.io.IOException {
    PageContext _jspx_page_context = (PageContext)jspContext;
    HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
    HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
    HttpSession session = _jspx_page_context.getSession();
    ServletContext application = _jspx_page_context.getServletContext();
    ServletConfig config = _jspx_page_context.getServletConfig();
    JspWriter out = jspContext.getOut();
    // Runs on every doTag call and must come before the nested-tag helpers, because they pass
    // _jsp_annotationprocessor to AnnotationHelper.
    _jspInit(config);
    // Makes EL evaluation during this tag resolve against the wrapper's scope. The finally block
    // puts the outer context back.
    jspContext.getELContext().putContext(JspContext.class, jspContext);

    // Writes the attribute again only when a page value was set. With null, nothing is written
    // here.
    if (getPage() != null)
      _jspx_page_context.setAttribute("page", getPage());
    try {
      out.write("\n\n\n\n\n\n\n\n\n\n<div id=\"disableStreamTargetModal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"disableStreamTargetModalLabel\" aria-hidden=\"true\">\n\t<div class=\"modal-dialog\">\n\t\t<div class=\"modal-content\">\n\t\t\t<form class=\"form-modal\"><fieldset>\n\t\t\t\t  <div class=\"modal-header\">\n\t\t\t\t\t<button type=\"button\" class=\"close\" onClick=\"javascript:disableStreamTargetClose()\">x</button>\n\t\t\t\t\t<h4 id=\"disableStreamTargetModalLabel\" class=\"modal-title\">");
      // Each helper returns false, so these early returns are not taken and rendering goes on to
      // the next fragment.
      if (_jspx_meth_getlocalestring_0(_jspx_page_context))
        return;
      out.write("</h4>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-body\">\n\t\t\t\t\t\t<p class=\"breakall\">");
      if (_jspx_meth_getlocalestring_1(_jspx_page_context))
        return;
      out.write(" <b><span id=\"disableStreamTargetName\"></span></b>?</p>\n\t\t\t\t\t\t<p class=\"text-warning\">");
      if (_jspx_meth_getlocalestring_2(_jspx_page_context))
        return;
      out.write("</p>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-footer\">\n\t\t\t\t\t");
      if (_jspx_meth_buttoncancel_0(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t");
      if (_jspx_meth_buttonok_0(_jspx_page_context))
        return;
      // The emitted script keeps the chosen app and stream target in global variables.
      // doDisableStreamTarget registers a one-time 'hidden.bs.modal' handler and then closes the
      // dialog, so the POST to streamTarget/disable.htm is sent only after the modal has finished
      // hiding.
      out.write("\n\t\t\t\t  </div>\n\t\t\t</fieldset></form>\n\t\t</div>\n\t</div>\n</div>\n<script>\nvar currentStreamTarget;\nvar currentApp;\n\nfunction disableStreamTargetShow(app, streamTargetName) {\n\t$('#disableStreamTargetName').text(streamTargetName);\n\tcurrentApp=app;\n\tcurrentStreamTarget=streamTargetName;\n\t$('#disableStreamTargetModal').on(\"shown.bs.modal\", function() {});\n\t$('#disableStreamTargetModal').modal('show');\n}\n\nfunction disableStreamTargetClose() {\n\t$('#disableStreamTargetModal').modal('hide');\n\tstartRefresh();\n}\n\nfunction doDisableStreamTarget() {\n\t$('#disableStreamTargetModal').one('hidden.bs.modal', function() {\n\t\tpostAJAXForm('streamTarget/disable.htm','vhost=");
      // vhost, appType, appSection and page are URL-encoded on the server when the page is built.
      // appName and streamTargetName are encoded in the browser with encodeURIComponent, because
      // they are only known once disableStreamTargetShow runs.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (PageContext)getJspContext(), functionMapper, false));
      out.write("&appName='+encodeURIComponent(currentApp)+'&appType=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, (PageContext)getJspContext(), functionMapper, false));
      out.write("&appSection=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appSection)}", java.lang.String.class, (PageContext)getJspContext(), functionMapper, false));
      out.write("&streamTargetName='+encodeURIComponent(currentStreamTarget)+'&returnPage=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(page)}", java.lang.String.class, (PageContext)getJspContext(), functionMapper, false));
      out.write("');\n\t});\n\tdisableStreamTargetClose();\n}\n\n</script>");
    } catch( Throwable t ) {
      if( t instanceof SkipPageException )
          throw (SkipPageException) t;
      if( t instanceof java.io.IOException )
          throw (java.io.IOException) t;
      if( t instanceof IllegalStateException )
          throw (IllegalStateException) t;
      if( t instanceof JspException )
          throw (JspException) t;
      throw new JspException(t);
    } finally {
      // Runs even after an exception, so the outer context is always restored in the EL context
      // and the wrapper is synced with the caller's page.
      jspContext.getELContext().putContext(JspContext.class,super.getJspContext());
      ((org.apache.jasper.runtime.JspContextWrapper) jspContext).syncEndTagFile();
    }
  }

  /**
   * Creates a getlocalestring handler and gives it this tag's wrapped context and a parent. It
   * then asks for the "title" entry of the "disableStreamTargetDialog" page, and its doTag writes
   * that text straight to the output.
   */
  private boolean _jspx_meth_getlocalestring_0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_0);
    _jspx_th_wmsform_getlocalestring_0.setJspContext(_jspx_page_context);
    // TagAdapter wraps this SimpleTag so that it can be set as the parent that setParent expects.
    _jspx_th_wmsform_getlocalestring_0.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) this ));
    _jspx_th_wmsform_getlocalestring_0.setPage("disableStreamTargetDialog");
    _jspx_th_wmsform_getlocalestring_0.setObj( "title" );
    _jspx_th_wmsform_getlocalestring_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_0);
    return false;
  }

  /**
   * Same steps as the title helper, but it looks up the "message" entry, which comes before the
   * stream target's name.
   */
  private boolean _jspx_meth_getlocalestring_1(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_1);
    _jspx_th_wmsform_getlocalestring_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_1.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) this ));
    _jspx_th_wmsform_getlocalestring_1.setPage("disableStreamTargetDialog");
    _jspx_th_wmsform_getlocalestring_1.setObj( "message" );
    _jspx_th_wmsform_getlocalestring_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_1);
    return false;
  }

  /**
   * Same steps again, this time for the "warning" entry that appears in the text-warning
   * paragraph.
   */
  private boolean _jspx_meth_getlocalestring_2(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_2);
    _jspx_th_wmsform_getlocalestring_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_2.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) this ));
    _jspx_th_wmsform_getlocalestring_2.setPage("disableStreamTargetDialog");
    _jspx_th_wmsform_getlocalestring_2.setObj( "warning" );
    _jspx_th_wmsform_getlocalestring_2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_2);
    return false;
  }

  /**
   * Renders the cancel button, whose onClick calls disableStreamTargetClose from the emitted
   * script. That function hides the modal and calls startRefresh.
   */
  private boolean _jspx_meth_buttoncancel_0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttoncancel
    org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_wmsform_buttoncancel_0 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttoncancel_0);
    _jspx_th_wmsform_buttoncancel_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttoncancel_0.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) this ));
    _jspx_th_wmsform_buttoncancel_0.setOnClick("javascript:disableStreamTargetClose()");
    _jspx_th_wmsform_buttoncancel_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttoncancel_0);
    return false;
  }

  /**
   * Renders the OK button, wired to doDisableStreamTarget, which queues the disable request and
   * closes the dialog.
   */
  private boolean _jspx_meth_buttonok_0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonok
    org.apache.jsp.tag.web.wmsform.buttonok_tag _jspx_th_wmsform_buttonok_0 = new org.apache.jsp.tag.web.wmsform.buttonok_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonok_0);
    _jspx_th_wmsform_buttonok_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonok_0.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) this ));
    _jspx_th_wmsform_buttonok_0.setOnClick("javascript:doDisableStreamTarget()");
    _jspx_th_wmsform_buttonok_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonok_0);
    return false;
  }
}
