package org.apache.jsp.tag.web.wmsdialog;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jsp.tag.web.wmsform.buttoncancel_tag;
import org.apache.jsp.tag.web.wmsform.buttonok_tag;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;

public final class disablestreamtargeting_tag
   extends SimpleTagSupport
   implements JspSourceDependent
{
private JspContext jspContext;
private java.io.Writer _jspx_sout;
private ExpressionFactory _el_expressionfactory;
private AnnotationProcessor _jsp_annotationprocessor;
private String page;
public void setJspContext(JspContext ctx) {
   super.setJspContext(ctx);
   java.util.ArrayList _jspx_nested = null;
   java.util.ArrayList _jspx_at_begin = null;
   java.util.ArrayList _jspx_at_end = null;
   // All nested, at-begin and at-end variable lists are null, so the wrapper syncs no scripting
   // variables back to the caller. Only the finally block's syncEndTagFile runs at the end.
   jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, _jspx_nested, _jspx_at_begin, _jspx_at_end, null);
}
public JspContext getJspContext() {
   return this.jspContext;
}
public String getPage() {
   return page;
}
public void setPage(String page) {
   this.page=page;
   // Requires setJspContext to have run first. Otherwise jspContext is still null and this throws
   // a NullPointerException.
   jspContext.setAttribute("page", page);
}
private static org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_0;
static {
  // Maps the EL function wmsutil:urlEncode to the one-argument String method, so the expressions
  // in doTag can call it.
  _jspx_fnmap_0= org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[] {java.lang.String.class});
}

private static final javax.servlet.jsp.JspFactory _jspxFactory =
        javax.servlet.jsp.JspFactory.getDefaultFactory();

private static java.util.List _jspx_dependants;

static {
  // These are the tag files this output was built from. A container that tracks dependants can
  // rebuild this class when any of them changes.
  _jspx_dependants = new java.util.ArrayList(4);
  _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
  _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
  _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
  _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonok.tag");
}

public Object getDependants() {
  return _jspx_dependants;
}

/**
 * Called on every doTag, so the expression factory and annotation processor are looked up again on
 * each use of the tag. If no processor is registered under that attribute, the field is null.
 */
private void _jspInit(ServletConfig config) {
  _el_expressionfactory = _jspxFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
  javax.servlet.ServletContext _servletContext = config.getServletContext();
  _jsp_annotationprocessor = (AnnotationProcessor) _servletContext.getAttribute(AnnotationProcessor.class.getName());
}
public void _jspDestroy() {
}
public void doTag() throws JspException, java.io.IOException {
  PageContext _jspx_page_context = (PageContext)jspContext;
  HttpServletRequest request = (HttpServletRequest)_jspx_page_context.getRequest();
  HttpServletResponse response = (HttpServletResponse)_jspx_page_context.getResponse();
  // The result is discarded. The call is kept for its effect of creating or joining the session
  // before output begins.
  _jspx_page_context.getSession();
  ServletContext application = _jspx_page_context.getServletContext();
  ServletConfig config = _jspx_page_context.getServletConfig();
  JspWriter out = jspContext.getOut();
  _jspInit(config);
  ELContext elc = jspContext.getELContext();
  // Expressions evaluated in the body must resolve against this tag's wrapper context, not the
  // caller's. The finally block restores the caller's context.
  elc.putContext(JspContext.class, jspContext);
  // A null page is not copied into the page scope, so ${page} falls back to whatever an outer
  // scope holds.
  if (getPage()!=null) {
    _jspx_page_context.setAttribute("page", getPage());
  }
  try {
      out.write("\n\n\n\n\n\n\n\n\n\n<div id=\"disableStreamTargetingModal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"disableStreamTargetingModalLabel\" aria-hidden=\"true\">\n\t<div class=\"modal-dialog\">\n\t\t<div class=\"modal-content\">\n\t\t\t<form class=\"form-modal\"><fieldset>\n\t\t\t\t  <div class=\"modal-header\">\n\t\t\t\t\t<button type=\"button\" class=\"close\" onClick=\"javascript:disableStreamTargetingClose()\">x</button>\n\t\t\t\t\t<h4 id=\"disableStreamTargetingModalLabel\" class=\"modal-title\">");
      // Each helper returns true only to stop the page. All the helpers shown always return false,
      // so every fragment is written in order.
      if (_jspx_meth_wmsform_005fgetlocalestring_005f0(_jspx_page_context))
        return;
      out.write("</h4>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-body\">\n\t\t\t\t\t\t<p class=\"breakall\">");
      if (_jspx_meth_wmsform_005fgetlocalestring_005f1(_jspx_page_context))
        return;
      out.write("</p>\n\t\t\t\t\t\t<p class=\"text-warning\">");
      if (_jspx_meth_wmsform_005fgetlocalestring_005f2(_jspx_page_context))
        return;
      out.write("</p>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-footer\">\n\t\t\t\t\t");
      if (_jspx_meth_wmsform_005fbuttoncancel_005f0(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t");
      if (_jspx_meth_wmsform_005fbuttonok_005f0(_jspx_page_context))
        return;
      // The AJAX reload is registered on 'hidden.bs.modal' before the dialog is closed. That way
      // the main content reloads only after the modal has finished hiding. The same handler is
      // added again on every confirm.
      out.write("\n\t\t\t\t  </div>\n\t\t\t</fieldset></form>\n\t\t</div>\n\t</div>\n</div>\n<script>\nvar currentStreamTarget;\nvar currentApp;\n\nfunction disableStreamTargetingShow(app, streamTargetName) {\n\t$('#disableStreamTargetingName').text(streamTargetName);\n\tcurrentApp=app;\n\tcurrentStreamTarget=streamTargetName;\n\t$('#disableStreamTargetingModal').on(\"shown.bs.modal\", function() {});\n\t$('#disableStreamTargetingModal').modal('show');\n}\n\nfunction disableStreamTargetingClose() {\n\t$('#disableStreamTargetingModal').modal('hide');\n\tstartRefresh();\n}\n\nfunction doDisableStreamTargeting() {\n\t$('#disableStreamTargetingModal').on('hidden.bs.modal', function() {\n\t\tloadAjaxMainContent('applications/");
      // appType is written into the URL path without encoding. vhost and appName below go through
      // wmsutil:urlEncode because they become query parameter values.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${appType}", java.lang.String.class, (PageContext)getJspContext(), null, false));
      out.write("/streamtargets/disableStreamTargetsBtn.htm','vhost=");
      // _jspx_fnmap_0 binds the wmsutil:urlEncode prefix to TaglibUtils.urlEncode(String). Without
      // it the function cannot be resolved.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (PageContext)getJspContext(), _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, (PageContext)getJspContext(), _jspx_fnmap_0, false));
      out.write("&banner=disable');\n\t});\n\tdisableStreamTargetingClose();\n}\n\n</script>");
    }
  catch( Throwable t ) {
    // Skip-page, IO, illegal-state and JSP exceptions are rethrown unchanged so callers can tell
    // them apart. Any other Throwable is wrapped in a JspException.
    if (t instanceof SkipPageException)
        throw (SkipPageException) t;
    if (t instanceof java.io.IOException)
        throw (java.io.IOException) t;
    if (t instanceof IllegalStateException)
        throw (IllegalStateException) t;
    if (t instanceof JspException)
        throw (JspException) t;
    throw new JspException(t);
  }
  finally {
    // Put the caller's JspContext back into the shared ELContext and sync the wrapper's page-scope
    // changes back to the caller. This runs even when the body throws, so the enclosing page never
    // keeps this tag's wrapper as its EL context.
    jspContext.getELContext().putContext(JspContext.class,super.getJspContext());
      ((org.apache.jasper.runtime.JspContextWrapper) jspContext).syncEndTagFile();
  }
}
/**
 * Writes the localized "title" string for page "disableStreamTargetingDialog" into the modal
 * heading. The helpers below follow the same pattern with "message" and "warning".
 */
private boolean _jspx_meth_wmsform_005fgetlocalestring_005f0(PageContext _jspx_page_context)
  throws Throwable
{
  JspWriter out = _jspx_page_context.getOut();
  getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f0 = new getlocalestring_tag();
  // A fresh tag instance is made for each use. It is handed to the annotation processor before its
  // setters run and again after doTag returns.
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f0);
  _jspx_th_wmsform_005fgetlocalestring_005f0.setJspContext(_jspx_page_context);
  // SimpleTag parents must be JSP Tag instances, so this simple tag is wrapped in a TagAdapter.
  _jspx_th_wmsform_005fgetlocalestring_005f0.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
  _jspx_th_wmsform_005fgetlocalestring_005f0.setPage("disableStreamTargetingDialog");
  _jspx_th_wmsform_005fgetlocalestring_005f0.setObj("title");
  _jspx_th_wmsform_005fgetlocalestring_005f0.doTag();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f0);
  return false;
}
private boolean _jspx_meth_wmsform_005fgetlocalestring_005f1(PageContext _jspx_page_context)
  throws Throwable
{
  JspWriter out = _jspx_page_context.getOut();
  getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f1 = new getlocalestring_tag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f1);
  _jspx_th_wmsform_005fgetlocalestring_005f1.setJspContext(_jspx_page_context);
  _jspx_th_wmsform_005fgetlocalestring_005f1.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
  _jspx_th_wmsform_005fgetlocalestring_005f1.setPage("disableStreamTargetingDialog");
  _jspx_th_wmsform_005fgetlocalestring_005f1.setObj("message");
  _jspx_th_wmsform_005fgetlocalestring_005f1.doTag();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f1);
  return false;
}
private boolean _jspx_meth_wmsform_005fgetlocalestring_005f2(PageContext _jspx_page_context)
  throws Throwable
{
  JspWriter out = _jspx_page_context.getOut();
  getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f2 = new getlocalestring_tag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f2);
  _jspx_th_wmsform_005fgetlocalestring_005f2.setJspContext(_jspx_page_context);
  _jspx_th_wmsform_005fgetlocalestring_005f2.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
  _jspx_th_wmsform_005fgetlocalestring_005f2.setPage("disableStreamTargetingDialog");
  _jspx_th_wmsform_005fgetlocalestring_005f2.setObj("warning");
  _jspx_th_wmsform_005fgetlocalestring_005f2.doTag();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f2);
  return false;
}
private boolean _jspx_meth_wmsform_005fbuttoncancel_005f0(PageContext _jspx_page_context)
  throws Throwable
{
  JspWriter out = _jspx_page_context.getOut();
  buttoncancel_tag _jspx_th_wmsform_005fbuttoncancel_005f0 = new buttoncancel_tag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttoncancel_005f0);
  _jspx_th_wmsform_005fbuttoncancel_005f0.setJspContext(_jspx_page_context);
  _jspx_th_wmsform_005fbuttoncancel_005f0.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
  // Cancel only hides the dialog and restarts refreshing. The disable request is sent only from
  // the OK handler.
  _jspx_th_wmsform_005fbuttoncancel_005f0.setOnClick("javascript:disableStreamTargetingClose()");
  _jspx_th_wmsform_005fbuttoncancel_005f0.doTag();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttoncancel_005f0);
  return false;
}
private boolean _jspx_meth_wmsform_005fbuttonok_005f0(PageContext _jspx_page_context)
  throws Throwable
{
  JspWriter out = _jspx_page_context.getOut();
  buttonok_tag _jspx_th_wmsform_005fbuttonok_005f0 = new buttonok_tag();
  AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonok_005f0);
  _jspx_th_wmsform_005fbuttonok_005f0.setJspContext(_jspx_page_context);
  _jspx_th_wmsform_005fbuttonok_005f0.setParent(new javax.servlet.jsp.tagext.TagAdapter(this));
  _jspx_th_wmsform_005fbuttonok_005f0.setOnClick("javascript:doDisableStreamTargeting()");
  _jspx_th_wmsform_005fbuttonok_005f0.doTag();
  AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonok_005f0);
  return false;
}
}
