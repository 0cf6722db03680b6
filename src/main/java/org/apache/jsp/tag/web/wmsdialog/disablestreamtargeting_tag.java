/*
 * Renders a modal dialog that asks the user to confirm disabling stream targeting, along with the
 * inline JavaScript that shows, closes and confirms it. doTag writes the static markup and script
 * in order. Between those writes it calls one helper per nested tag; each helper creates that tag,
 * sets its attributes and runs it, producing the localized title, message and warning and the
 * cancel and OK buttons. The confirm script loads a URL built from the EL values appType, vhost
 * and appName, and only vhost and appName go through the URL-encoding function. setJspContext must
 * run before setPage or doTag, because both use the wrapper context it creates.
 */
package org.apache.jsp.tag.web.wmsdialog;

public final class disablestreamtargeting_tag extends javax.servlet.jsp.tagext.SimpleTagSupport
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Binds the EL function wmsutil:urlEncode to TaglibUtils.urlEncode(String); only the two
   * evaluations that call that function are given this mapper.
   */
  private static org.apache.jasper.runtime.ProtectedFunctionMapper urlEncodeMapper = org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[]{String.class});

    private static final javax.servlet.jsp.JspFactory pageFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
    
    /**
     * Paths of the four tag files this tag uses, returned through the JspSourceDependent interface
     * so changes to them can be detected.
     */
    private static java.util.List dependants = new java.util.ArrayList(4);
    static {
        dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
        dependants.add("/WEB-INF/tags/re/mark.tag");
        dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
        dependants.add("/WEB-INF/tags/wmsform/buttonok.tag");
    }
    
    /**
     * Wrapper built in setJspContext; getJspContext returns it, so every read in doTag, setPage
     * and the EL evaluations goes through it rather than the raw context.
     */
    private javax.servlet.jsp.JspContext jspContext;
    private java.io.Writer _jspx_sout;

    /**
     * Reads the expression factory and annotation processor from the servlet context; doTag calls
     * this first, so annotationProcessor is set before any helper passes it to postConstruct and
     * preDestroy.
     */
    private void init(javax.servlet.ServletConfig config) {
        this.expressionFactory = pageFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
        this.annotationProcessor = (org.apache.AnnotationProcessor) config.getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
        }

    public void _jspDestroy() {
    }


    /**
     * Writes the dialog in document order; if a helper returned true the method would stop early,
     * leaving the markup unfinished.
     */
    public void doTag() throws javax.servlet.jsp.JspException, java.io.IOException {
        // The cast holds because the wrapper set in setJspContext is a PageContext subclass.
        javax.servlet.jsp.PageContext _jspx_page_context = (javax.servlet.jsp.PageContext) jspContext;
        @SuppressWarnings("unused")
        javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) _jspx_page_context.getRequest();
        @SuppressWarnings("unused")
        javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) _jspx_page_context.getResponse();
        @SuppressWarnings("unused")
        javax.servlet.http.HttpSession session = _jspx_page_context.getSession();
        @SuppressWarnings("unused")
        javax.servlet.ServletContext application = _jspx_page_context.getServletContext();
        javax.servlet.ServletConfig config = _jspx_page_context.getServletConfig();
        javax.servlet.jsp.JspWriter out = jspContext.getOut();
        init(config);
        // Registers the wrapper as the EL context's JspContext for the body; the finally block
        // puts the superclass context back afterwards.
        jspContext.getELContext().putContext(javax.servlet.jsp.JspContext.class,jspContext);
        // The page value is copied into page scope only when set; setPage has already stored it
        // there as well.
        if (getPage() != null) {
        _jspx_page_context.setAttribute("page", getPage());
        }
        try {

      out.write("\n\n\n\n\n\n\n\n\n\n<div id=\"disableStreamTargetingModal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"disableStreamTargetingModalLabel\" aria-hidden=\"true\">\n\t<div class=\"modal-dialog\">\n\t\t<div class=\"modal-content\">\n\t\t\t<form class=\"form-modal\"><fieldset>\n\t\t\t\t  <div class=\"modal-header\">\n\t\t\t\t\t<button type=\"button\" class=\"close\" onClick=\"javascript:disableStreamTargetingClose()\">x</button>\n\t\t\t\t\t<h4 id=\"disableStreamTargetingModalLabel\" class=\"modal-title\">");
      // Each helper returns false in every case, so rendering always continues to the next
      // fragment.
      if (_jspx_meth_wmsform_getlocalestring_1(_jspx_page_context))
        return;
      out.write("</h4>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-body\">\n\t\t\t\t\t\t<p class=\"breakall\">");
      if (_jspx_meth_wmsform_getlocalestring_2(_jspx_page_context))
        return;
      out.write("</p>\n\t\t\t\t\t\t<p class=\"text-warning\">");
      if (_jspx_meth_wmsform_getlocalestring_3(_jspx_page_context))
        return;
      out.write("</p>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-footer\">\n\t\t\t\t\t");
      if (_jspx_meth_wmsform_buttoncancel_0(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t");
      if (_jspx_meth_wmsform_buttonok_0(_jspx_page_context))
        return;
      // In this script, disableStreamTargetingShow stores the app and target name in page globals
      // before opening the modal. doDisableStreamTargeting registers a one-time handler for the
      // hide event and then closes the modal, so the AJAX load runs only after the dialog is
      // hidden. Closing also calls startRefresh.
      out.write("\n\t\t\t\t  </div>\n\t\t\t</fieldset></form>\n\t\t</div>\n\t</div>\n</div>\n<script>\nvar currentStreamTarget;\nvar currentApp;\n\nfunction disableStreamTargetingShow(app, streamTargetName) {\n\t$('#disableStreamTargetingName').text(streamTargetName);\n\tcurrentApp=app;\n\tcurrentStreamTarget=streamTargetName;\n\t$('#disableStreamTargetingModal').on(\"shown.bs.modal\", function() {});\n\t$('#disableStreamTargetingModal').modal('show');\n}\n\nfunction disableStreamTargetingClose() {\n\t$('#disableStreamTargetingModal').modal('hide');\n\tstartRefresh();\n}\n\nfunction doDisableStreamTargeting() {\n\t$('#disableStreamTargetingModal').one('hidden.bs.modal', function() {\n\t\tloadAjaxMainContent('applications/");
      // appType is inserted into the path unencoded; for example, appType "live" produces
      // applications/live/streamtargets/disableStreamTargetsBtn.htm.
      out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${appType}", String.class,
              (javax.servlet.jsp.PageContext) getJspContext(), null, false));
      out.write("/streamtargets/disableStreamTargetsBtn.htm','vhost=");
      out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class,
              (javax.servlet.jsp.PageContext) getJspContext(), urlEncodeMapper, false));
      out.write("&appName=");
      out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class,
              (javax.servlet.jsp.PageContext) getJspContext(), urlEncodeMapper, false));
      out.write("&banner=disable');\n\t});\n\tdisableStreamTargetingClose();\n}\n\n</script>");
    } catch( Throwable t ) {
      if( t instanceof javax.servlet.jsp.SkipPageException )
          throw (javax.servlet.jsp.SkipPageException) t;
      if( t instanceof java.io.IOException )
          throw (java.io.IOException) t;
      if( t instanceof java.lang.IllegalStateException )
          throw (java.lang.IllegalStateException) t;
      if( t instanceof javax.servlet.jsp.JspException )
          throw (javax.servlet.jsp.JspException) t;
      throw new javax.servlet.jsp.JspException(t);
    } finally {
    // Runs on both success and failure, so the EL context never keeps pointing at this tag's
    // wrapper after it ends.
    jspContext.getELContext().putContext(javax.servlet.jsp.JspContext.class,super.getJspContext());
    ((org.apache.jasper.runtime.JspContextWrapper) jspContext).syncEndTagFile();
    }
  }

  /**
   * Produces the dialog title by running a new locale-string tag with page
   * "disableStreamTargetingDialog" and obj "title". Each helper builds a fresh tag instance and
   * runs it through postConstruct, context, parent, attributes, doTag and preDestroy. The
   * TagAdapter lets this simple tag act as a classic parent.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_getlocalestring_1);
    _jspx_th_wmsform_getlocalestring_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_1.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
    _jspx_th_wmsform_getlocalestring_1.setPage("disableStreamTargetingDialog");
    _jspx_th_wmsform_getlocalestring_1.setObj("title");
    _jspx_th_wmsform_getlocalestring_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_getlocalestring_1);
    return false;
  }

  /**
   * Same lifecycle as the title helper, but with obj "message"; its output lands inside the
   * breakall paragraph.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_getlocalestring_2);
    _jspx_th_wmsform_getlocalestring_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_2.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
    _jspx_th_wmsform_getlocalestring_2.setPage("disableStreamTargetingDialog");
    _jspx_th_wmsform_getlocalestring_2.setObj("message");
    _jspx_th_wmsform_getlocalestring_2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_getlocalestring_2);
    return false;
  }

  /**
   * Same lifecycle as the title helper, but with obj "warning"; its output lands inside the
   * text-warning paragraph.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_3(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_3 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_getlocalestring_3);
    _jspx_th_wmsform_getlocalestring_3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_3.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
    _jspx_th_wmsform_getlocalestring_3.setPage("disableStreamTargetingDialog");
    _jspx_th_wmsform_getlocalestring_3.setObj("warning");
    _jspx_th_wmsform_getlocalestring_3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_getlocalestring_3);
    return false;
  }

  /**
   * Renders the cancel button, wired to the same close function as the header's x button, so both
   * paths hide the modal and call startRefresh.
   */
  private boolean _jspx_meth_wmsform_buttoncancel_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttoncancel
    org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_wmsform_buttoncancel_0 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_buttoncancel_0);
    _jspx_th_wmsform_buttoncancel_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttoncancel_0.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
    _jspx_th_wmsform_buttoncancel_0.setOnClick("javascript:disableStreamTargetingClose()");
    _jspx_th_wmsform_buttoncancel_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_buttoncancel_0);
    return false;
  }

  /**
   * Renders the OK button, whose click runs doDisableStreamTargeting, the only path in this dialog
   * that loads the disable URL.
   */
  private boolean _jspx_meth_wmsform_buttonok_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonok
    org.apache.jsp.tag.web.wmsform.buttonok_tag _jspx_th_wmsform_buttonok_0 = new org.apache.jsp.tag.web.wmsform.buttonok_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wmsform_buttonok_0);
    _jspx_th_wmsform_buttonok_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonok_0.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
    _jspx_th_wmsform_buttonok_0.setOnClick("javascript:doDisableStreamTargeting()");
    _jspx_th_wmsform_buttonok_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wmsform_buttonok_0);
    return false;
  }

  /**
   * Set by init on each doTag call.
   */
  private javax.el.ExpressionFactory expressionFactory;

  private org.apache.AnnotationProcessor annotationProcessor;
  private String page;

  /**
   * Wraps the given context with no declared attributes; this must run before setPage, because
   * setPage writes into the wrapper and would fail on a null field.
   */
  public void setJspContext(javax.servlet.jsp.JspContext ctx) {
    super.setJspContext(ctx);
    java.util.ArrayList<javax.servlet.jsp.tagext.TagAttributeInfo> attrs = null;
    this.jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, attrs, null, null, null);
  }

  /**
   * Overrides the superclass getter so the EL evaluations in doTag resolve against the wrapper.
   */
  public javax.servlet.jsp.JspContext getJspContext() {
    return this.jspContext;
  }

  public String getPage() {
    return this.page;
  }

  /**
   * Stores the value and also writes it to the wrapper's page scope, so it is visible to EL before
   * doTag runs.
   */
  public void setPage(String page) {
    this.page = page;
    this.jspContext.setAttribute("page", page);
  }

  /**
   * Returns the shared static list itself, not a copy.
   */
  public Object getDependants() {
    return dependants;
  }

}
