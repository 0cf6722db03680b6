/*
 * Renders a modal dialog that asks the user to confirm deleting a stream target, plus the inline
 * script that opens, closes and submits it with jQuery and Bootstrap modal calls. The container
 * first hands in a context through setJspContext, which wraps it, and may then set page. doTag
 * writes the static markup in order and delegates the title, message, warning and the two buttons
 * to nested tags, each built, configured, run and released by its own helper. The page attribute
 * is copied into both the wrapper and the page context so that ${page} can fill the returnPage
 * parameter of the delete request, next to vhost, appType and appSection read from the context.
 */
package org.apache.jsp.tag.web.wmsdialog;

import javax.el.ExpressionFactory;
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
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;

public final class deletestreamtarget_tag
        extends javax.servlet.jsp.tagext.SimpleTagSupport
        implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Binds the EL function used in the vhost expression to the one-String urlEncode method of the
   * utility class; the other expressions call no functions, so they pass a null mapper.
   */
  private static ProtectedFunctionMapper urlEncodeFunctionMapper = ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[] {java.lang.String.class});
  
  private static final JspFactory jspFactory = JspFactory.getDefaultFactory();

  /**
   * Lists the four tag files this tag uses; getDependants returns it so the container can tell
   * when any of them changes.
   */
  private static java.util.List dependants;
  static {
    dependants = new java.util.ArrayList(4);
    dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    dependants.add("/WEB-INF/tags/re/mark.tag");
    dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
    dependants.add("/WEB-INF/tags/wmsform/buttonok.tag");
  }

  private JspContext jspContext;
  private java.io.Writer _jspx_sout;
  private ExpressionFactory elExpressionFactory;
  private org.apache.AnnotationProcessor annotationProcessor;
  /**
   * Wraps the context with no nested, at-begin or at-end variables, so attributes this tag sets
   * live in the wrapper; syncEndTagFile in doTag's finally later reconciles the wrapper with the
   * caller's context.
   */
  public void setJspContext(JspContext ctx) {
    super.setJspContext(ctx);
    java.util.ArrayList _jspx_nested = null;
    java.util.ArrayList _jspx_at_begin = null;
    java.util.ArrayList _jspx_at_end = null;
    jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, _jspx_nested, _jspx_at_begin, _jspx_at_end, null);
  }

  public JspContext getJspContext() {
    return jspContext;
  }



private java.lang.String page;

public java.lang.String getPage()
{
  return page;
}

/**
 * Relies on setJspContext having run first, since it writes into the wrapper and jspContext is
 * null before that.
 */
public void setPage(java.lang.String p)
{
  this.page = p;
  this.jspContext.setAttribute("page", p);
}

public java.lang.Object getDependants() {
    return dependants;
  }

  /**
   * Runs at the start of every doTag; the annotation processor is read from the servlet context
   * under its class name and may be null, and is passed to AnnotationHelper for each nested tag.
   */
  private void jspInit(javax.servlet.ServletConfig config) {
    this.elExpressionFactory = jspFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
    annotationProcessor = (org.apache.AnnotationProcessor) config.getServletContext().getAttribute( org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  public void doTag() throws JspException, java.io.IOException {
    // The cast holds because setJspContext installed a JspContextWrapper, which is a PageContext.
    PageContext _jspx_page_context = (PageContext)jspContext;
    HttpServletRequest request = (HttpServletRequest)_jspx_page_context.getRequest();
    HttpServletResponse response = (HttpServletResponse)_jspx_page_context.getResponse();
    HttpSession session = _jspx_page_context.getSession();
    ServletContext application = _jspx_page_context.getServletContext();
    ServletConfig config = _jspx_page_context.getServletConfig();

    JspWriter out = jspContext.getOut();
    jspInit(config);

    // Makes this tag's wrapped context the one EL resolves against while rendering; the finally
    // block puts the caller's context back.
    jspContext.getELContext().putContext(JspContext.class,jspContext);
      		// Copies page into page scope only when it was set, so a null page adds no attribute.
      		if (getPage() != null) {
      	  _jspx_page_context.setAttribute("page", getPage());
      	}
    try {
      out.write("\n\n\n");
      out.write("\n\n\n\n\n\n\n<div id=\"deleteStreamTargetModal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"deleteStreamTargetModalLabel\" aria-hidden=\"true\">\n\t<div class=\"modal-dialog\">\n\t\t<div class=\"modal-content\">\n\t\t\t<form class=\"form-modal\"><fieldset>\n\t\t\t\t  <div class=\"modal-header\">\n\t\t\t\t\t<button type=\"button\" class=\"close\" onClick=\"javascript:deleteStreamTargetClose()\">x</button>\n\t\t\t\t\t<h4 id=\"deleteStreamTargetModalLabel\" class=\"modal-title\">");
// A helper returning true stops rendering at that point; every helper here returns false, so
// output continues through all five nested tags.
if (getLocaleStringTag0(_jspx_page_context))
      return;
      out.write("</h4>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-body\">\n\t\t\t\t\t\t<p class=\"breakall\">");
if (getLocaleStringTag1(_jspx_page_context))
      return;
      out.write(" <b><span id=\"deleteStreamTargetName\"></span></b>?</p>\n\t\t\t\t\t\t<p class=\"text-warning\">");
if (getLocaleStringTag2(_jspx_page_context))
      return;
      out.write("</p>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-footer\">\n\t\t\t\t\t");
if (getButtonCancelTag0(_jspx_page_context))
      return;
      out.write("\n\t\t\t\t\t");
if (getButtonOkTag0(_jspx_page_context))
      return;
      out.write("\n\t\t\t\t  </div>\n\t\t\t</fieldset></form>\n\t\t</div>\n\t</div>\n</div>\n<script>\nvar currentStreamTarget;\nvar currentApp;\n\nfunction deleteStreamTargetShow(app, streamTargetName) {\n\t$('#deleteStreamTargetName').text(streamTargetName);\n\tcurrentApp=app;\n\tcurrentStreamTarget=streamTargetName;\n\t$('#deleteStreamTargetModal').on(\"shown.bs.modal\", function() {});\n\t$('#deleteStreamTargetModal').modal('show');\n}\n\nfunction deleteStreamTargetClose() {\n\t$('#deleteStreamTargetModal').modal('hide');\n");
      out.write("\tstartRefresh();\n");
      // The post to streamTarget/delete.htm is bound with one() to hidden.bs.modal, so it fires
      // once, after the dialog has finished hiding; the app and stream target names are encoded in
      // the browser with encodeURIComponent, while vhost is encoded on the server.
      out.write("}\n\nfunction doDeleteStreamTarget() {\n\t$('#deleteStreamTargetModal').one('hidden.bs.modal', function() {\n\t\tpostAJAXForm('streamTarget/delete.htm','vhost=");
      out.write( (String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)getJspContext(), urlEncodeFunctionMapper, false ));
      out.write("&appName='+encodeURIComponent(currentApp)+'&appType=");
      // appType, appSection and page are written into the script string as EL produces them,
      // without the urlEncode call used for vhost.
      out.write( (String) PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)getJspContext(), null, false ));
      out.write("&appSection=");
      out.write( (String) PageContextImpl.proprietaryEvaluate("${appSection}", String.class, (PageContext)getJspContext(), null, false ));
      out.write("&streamTargetName='+encodeURIComponent(currentStreamTarget)+'&returnPage=");
      out.write( (String) PageContextImpl.proprietaryEvaluate("${page}", String.class, (PageContext)getJspContext(), null, false ));
      out.write("');\n");
      out.write("\t});\n");
      out.write("\tdeleteStreamTargetClose();\n");
      out.write("}\n\n");
      out.write("</script>");
    }
    catch( Throwable t ) {
      if( t instanceof SkipPageException )
          throw (SkipPageException) t;
      if( t instanceof java.io.IOException )
          throw (java.io.IOException) t;
      if( t instanceof java.lang.IllegalStateException )
          throw (java.lang.IllegalStateException) t;
      if( t instanceof JspException )
          throw (JspException) t;
      throw new JspException(t);
    }
    finally {
      // Runs on normal return, on SkipPageException and on any error, so the caller's EL context
      // and variables are restored in every case.
      jspContext.getELContext().putContext(JspContext.class,super.getJspContext());
      ((JspContextWrapper) jspContext).syncEndTagFile();
    }

  }
  /**
   * Every helper follows the same order: create the tag, run postConstruct, bind it to the page
   * context, set this tag as parent through TagAdapter, set its attributes, run doTag, then
   * preDestroy, which is reached only when doTag returns normally.
   */
  private boolean getLocaleStringTag0( PageContext _jspx_page_context )
          throws Throwable
  {
    JspWriter out = _jspx_page_context.getOut();
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wowza_getLocaleString_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wowza_getLocaleString_0);
    _jspx_th_wowza_getLocaleString_0.setJspContext( _jspx_page_context );
    _jspx_th_wowza_getLocaleString_0.setParent(new TagAdapter( this ));
    // The page and obj pair selects the localized text the nested tag writes; here obj title fills
    // the modal header.
    _jspx_th_wowza_getLocaleString_0.setPage("deleteStreamTargetDialog");
    _jspx_th_wowza_getLocaleString_0.setObj("title");
    _jspx_th_wowza_getLocaleString_0.doTag();
    AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wowza_getLocaleString_0);
    return false;
  }



  private boolean getLocaleStringTag1( PageContext _jspx_page_context )
          throws Throwable
  {
    JspWriter out = _jspx_page_context.getOut();
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wowza_getLocaleString_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wowza_getLocaleString_1);
    _jspx_th_wowza_getLocaleString_1.setJspContext( _jspx_page_context );
    _jspx_th_wowza_getLocaleString_1.setParent(new TagAdapter( this ));
    _jspx_th_wowza_getLocaleString_1.setPage("deleteStreamTargetDialog");
    // obj message fills the body text shown before the stream target name that the script inserts.
    _jspx_th_wowza_getLocaleString_1.setObj("message");
    _jspx_th_wowza_getLocaleString_1.doTag();
    AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wowza_getLocaleString_1);
    return false;
  }
  private boolean getLocaleStringTag2( PageContext _jspx_page_context )
          throws Throwable
  {
    JspWriter out = _jspx_page_context.getOut();
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wowza_getLocaleString_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wowza_getLocaleString_2);
    _jspx_th_wowza_getLocaleString_2.setJspContext( _jspx_page_context );
    _jspx_th_wowza_getLocaleString_2.setParent(new TagAdapter( this ));
    _jspx_th_wowza_getLocaleString_2.setPage("deleteStreamTargetDialog");
    // obj warning fills the paragraph styled with text-warning below the question.
    _jspx_th_wowza_getLocaleString_2.setObj("warning");
    _jspx_th_wowza_getLocaleString_2.doTag();
    AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wowza_getLocaleString_2);
    return false;
  }
  private boolean getButtonCancelTag0( PageContext _jspx_page_context )
          throws Throwable
  {
    JspWriter out = _jspx_page_context.getOut();
    org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_wowza_buttonCancel_0 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
    AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wowza_buttonCancel_0);
    _jspx_th_wowza_buttonCancel_0.setJspContext( _jspx_page_context );
    _jspx_th_wowza_buttonCancel_0.setParent(new TagAdapter( this ));
    // Cancel runs deleteStreamTargetClose, which hides the modal and then calls startRefresh, the
    // same handler as the header's close button.
    _jspx_th_wowza_buttonCancel_0.setOnClick("javascript:deleteStreamTargetClose()");
    _jspx_th_wowza_buttonCancel_0.doTag();
    AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wowza_buttonCancel_0);
    return false;
  }



  private boolean getButtonOkTag0( PageContext _jspx_page_context )
          throws Throwable
  {
    JspWriter out = _jspx_page_context.getOut();
    org.apache.jsp.tag.web.wmsform.buttonok_tag _jspx_th_wowza_buttonOK_0 = new org.apache.jsp.tag.web.wmsform.buttonok_tag();
    AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_wowza_buttonOK_0);
    _jspx_th_wowza_buttonOK_0.setJspContext( _jspx_page_context );
    _jspx_th_wowza_buttonOK_0.setParent(new TagAdapter( this ));
    // OK runs doDeleteStreamTarget, which first registers the one-time hidden handler and then
    // closes the dialog; closing triggers hidden.bs.modal, which sends the delete post using the
    // currentApp and currentStreamTarget values set by deleteStreamTargetShow.
    _jspx_th_wowza_buttonOK_0.setOnClick("javascript:doDeleteStreamTarget()");
    _jspx_th_wowza_buttonOK_0.doTag();
    AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_wowza_buttonOK_0);
    return false;
  }



}
