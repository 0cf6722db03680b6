/*
 * Renders a modal dialog that asks whether to restart an application, plus inline script that
 * shows it, hides it and posts the restart request. The container calls setJspContext, then
 * setPage, then doTag. doTag writes fixed markup and hands the localized text and the two buttons
 * to nested tag instances, one helper method each. Values for appName, vhost, appType, appSection
 * and page come from EL lookups through the wrapped context. The finally block in doTag puts the
 * caller's context back into the EL context whether rendering succeeds or fails.
 */
package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.ProtectedFunctionMapper;

/**
 * The five helper methods each build a fresh nested tag, give it this page context and this tag as
 * parent, set its attributes, run it and return false.
 */
public final class restartapplication_tag extends javax.servlet.jsp.tagext.SimpleTagSupport
    implements org.apache.jasper.runtime.JspSourceDependent {

    /**
     * Maps the wmsutil:escapeHtml EL function to TaglibUtils.escapeHtml(String); only the appName
     * in the dialog body uses it.
     */
    private static ProtectedFunctionMapper _jspx_fnmap_0;
    /**
     * Maps wmsutil:urlEncode to TaglibUtils.urlEncode(String); used for both values in the posted
     * form body, vhost and appName.
     */
    private static ProtectedFunctionMapper _jspx_fnmap_1;

    static {
        _jspx_fnmap_0 = ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", com.lanteza.util.TaglibUtils.class, "escapeHtml", new Class[] {java.lang.String.class});
        _jspx_fnmap_1 = ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[] {java.lang.String.class});
    }

    private static final javax.servlet.jsp.JspFactory _jspxFactory =
            javax.servlet.jsp.JspFactory.getDefaultFactory();

    /**
     * The four tag files this tag embeds, filled once in the static block below and returned by
     * getDependants for the JspSourceDependent contract.
     */
    private static java.util.List _jspx_dependants;

    /**
     * Wrapper around the caller's context; doTag, setPage and every EL lookup in doTag go through
     * it rather than the raw context.
     */
    private javax.servlet.jsp.JspContext jspContext;
    private java.io.Writer _jspx_sout;
    private javax.el.ExpressionFactory _el_expressionfactory;
    private org.apache.AnnotationProcessor _jsp_annotationprocessor;

    /**
     * Value of the page attribute; stays null when the caller does not supply it.
     */
    private java.lang.String page;

    static {
        _jspx_dependants = new java.util.ArrayList(4);
        _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
        _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
        _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
        _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonok.tag");
    }

    /**
     * Must run before setPage, because setPage writes into this.jspContext; calling setPage first
     * would throw NullPointerException. The wrapper is built with no declared variable lists.
     */
    public void setJspContext(javax.servlet.jsp.JspContext ctx) {
        super.setJspContext(ctx);
        this.jspContext = new JspContextWrapper(ctx, null, null, null, null);
    }

    public javax.servlet.jsp.JspContext getJspContext() {
        return this.jspContext;
    }

    public String getPage()
    {
        return this.page;
    }
    /**
     * Besides storing the value, publishes it as "page" in the wrapper so that ${page} in doTag
     * and in the nested tags resolves to it.
     */
    public void setPage(String val )
    {
        this.page = val;
        this.jspContext.setAttribute("page", val);
    }
    public Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Called at the start of every doTag, so the expression factory and annotation processor are
     * fetched again for each rendering. The processor is whatever the servlet context holds under
     * that class name, possibly null.
     */
    private void _jspInit(ServletConfig config) {
        _el_expressionfactory = _jspxFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
        _jsp_annotationprocessor = (org.apache.AnnotationProcessor) config.getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
    }

    public void _jspDestroy() {
    }

    /**
     * Writes the dialog in document order. Stopping early requires a helper to return true, which
     * none of the five here do.
     */
    public void doTag() throws JspException, IOException {
        PageContext _jspx_page_context = (PageContext)jspContext;
        HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
        HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
        // The session and servlet context results are discarded.
        _jspx_page_context.getSession();
        _jspx_page_context.getServletContext();
        ServletConfig config = _jspx_page_context.getServletConfig();
        JspWriter out = jspContext.getOut();
        _jspInit(config);
        // Registers the wrapper as the JspContext for EL evaluation while this tag renders; the
        // finally block swaps the caller's context back in.
        jspContext.getELContext().putContext(JspContext.class,jspContext);

        // Skipped when page was never set, so no attribute is written. Otherwise it repeats, on
        // the same wrapper, what setPage already stored.
        if(null != getPage())
        {
          _jspx_page_context.setAttribute("page", getPage());
        }

        try {
            out.write("\n\n\n\n\n\n\n\n\n\n<div id=\"restartApplicationModal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"restartApplicationModalLabel\" aria-hidden=\"true\">\n\t<div class=\"modal-dialog\">\n\t\t<div class=\"modal-content\">\n\t\t\t<form class=\"form-modal\"><fieldset>\n\t\t\t\t  <div class=\"modal-header\">\n\t\t\t\t\t<button type=\"button\" class=\"close\" onClick=\"javascript:restartApplicationClose()\">x</button>\n\t\t\t\t\t<h4 id=\"restartApplicationModalLabel\" class=\"modal-title\">");
            // The title, message and warning come from three getLocaleString calls that differ
            // only in their key.
            if (_jspx_meth_wmstd_getLocaleString_0(_jspx_page_context))
                return;
            out.write("</h4>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-body\">\n\t\t\t\t\t\t<p class=\"breakall\">");
            if (_jspx_meth_wmstd_getLocaleString_1(_jspx_page_context))
                return;
            out.write(" <b>");
            // appName is resolved through the wrapper's scopes and passed through escapeHtml
            // before it is placed inside the bold element.
            out.write( (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (PageContext)getJspContext(), _jspx_fnmap_0, false ) );
            out.write("</b>?</p>\n\t\t\t\t\t\t<p class=\"text-warning\">");
            if (_jspx_meth_wmstd_getLocaleString_2(_jspx_page_context))
                return;
            out.write("</p>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-footer\">\n\t\t\t\t\t");
            if (_jspx_meth_wmf_buttonCancel_0(_jspx_page_context))
                return;
            out.write("\n\t\t\t\t\t");
            if (_jspx_meth_wmf_buttonOk_0(_jspx_page_context))
                return;
            // The page value is written straight into a JavaScript string literal. Because loose
            // == converts the String object to a primitive, a page of "streamTargets" matches, and
            // opening the dialog calls stopRefresh.
            out.write("\n\t\t\t\t  </div>\n\t\t\t</fieldset></form>\n\t\t</div>\n\t</div>\n</div>\n<script>\n$(document).ready(function() {\n});\n\nfunction restartApplicationShow() {\n\t$('#restartApplicationModal').modal('show');\n\tvar pageName = new String(\"");
            out.write( (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext)getJspContext(), null, false ) );
            // Closing the dialog calls startRefresh for the same page, pairing with the
            // stopRefresh in restartApplicationShow.
            out.write("\");\n\tif ( pageName == 'streamTargets' )\n\t{\n\t\tstopRefresh();\n\t}\n\n}\n\n\nfunction restartApplicationClose() {\n\t$('#restartApplicationModal').modal('hide');\n\tvar pageName = new String(\"");
            out.write( (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext)getJspContext(), null, false ) );
            out.write("\");\n\tif ( pageName == 'streamTargets' )\n\t{\n\t\tstartRefresh();\n\t}\n\n}\n\nfunction doRestart() {\n\tvar pageName = new String(\"");
            out.write( (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext)getJspContext(), null, false ) );
            // doRestart attaches a one-time handler for hidden.bs.modal and then closes the
            // dialog, so the POST is sent only once the modal has finished hiding. With appType
            // "live" and appSection "main" the URL becomes applications/live/main/restart.htm.
            out.write("\");\n\tif ( pageName == 'streamTargets' )\n\t{\n\t\tstopRefresh();\n\t}\n\t$('#restartApplicationModal').one('hidden.bs.modal', function() {\n\t\tpostAJAXForm('applications/");
            out.write( (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${appType}", java.lang.String.class, (PageContext)getJspContext(), null, false ) );
            out.write('/');
            out.write( (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${appSection}", java.lang.String.class, (PageContext)getJspContext(), null, false ) );
            out.write("/restart.htm','restartVhostName=");
            // vhost and appName are URL-encoded before they enter the body. A vhost of "a b" and
            // appName "x&y" yield a body along the lines of
            // restartVhostName=a+b&restartAppName=x%26y, so the ampersand cannot split the pair.
            out.write( (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (PageContext)getJspContext(), _jspx_fnmap_1, false ) );
            out.write("&restartAppName=");
            out.write( (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, (PageContext)getJspContext(), _jspx_fnmap_1, false ) );
            out.write("');\n\t});\n\trestartApplicationClose();\n}\n\n</script>\n");
        } catch( Throwable t ) {
            // SkipPageException, IOException, IllegalStateException and JspException are rethrown
            // unchanged. Anything else, Errors included, is wrapped in a JspException, which keeps
            // the method within its declared exceptions.
            if( t instanceof SkipPageException )
                throw (SkipPageException) t;
            if( t instanceof IOException )
                throw (IOException) t;
            if( t instanceof IllegalStateException )
                throw (IllegalStateException) t;
            if( t instanceof JspException )
                throw (JspException) t;
            throw new JspException(t);
        } finally {
            // Restores the caller's context in the EL context so later evaluations outside this
            // tag no longer resolve against the wrapper, then has the wrapper run its
            // end-of-tag-file sync.
            jspContext.getELContext().putContext(JspContext.class,super.getJspContext());
            ((JspContextWrapper) this.jspContext).syncEndTagFile();
        }
    }

    /**
     * Renders the title key restartApplicationDialog.title. The page value is evaluated fresh from
     * ${page} rather than read from the field.
     */
    private boolean _jspx_meth_wmstd_getLocaleString_0(PageContext context)
            throws Throwable {
        // The returned writer is not used.
        context.getOut();
        org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmstd_getLocaleString_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
        // postConstruct and preDestroy bracket the nested tag's single doTag call. If doTag
        // throws, preDestroy is skipped and the exception propagates to the catch in doTag.
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmstd_getLocaleString_0);
        _jspx_th_wmstd_getLocaleString_0.setJspContext(context);
        _jspx_th_wmstd_getLocaleString_0.setParent(new TagAdapter(this));
        _jspx_th_wmstd_getLocaleString_0.setPage((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext)getJspContext(), null, false ));
        _jspx_th_wmstd_getLocaleString_0.setObj("restartApplicationDialog.title");
        _jspx_th_wmstd_getLocaleString_0.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmstd_getLocaleString_0);
        return false;
    }

    /**
     * Same steps as the title helper, using the key restartApplicationDialog.message for the
     * question text that precedes the application name.
     */
    private boolean _jspx_meth_wmstd_getLocaleString_1(PageContext context)
            throws Throwable {
        context.getOut();
        org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmstd_getLocaleString_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmstd_getLocaleString_1);
        _jspx_th_wmstd_getLocaleString_1.setJspContext(context);
        _jspx_th_wmstd_getLocaleString_1.setParent(new TagAdapter(this));
        _jspx_th_wmstd_getLocaleString_1.setPage((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext)getJspContext(), null, false ));
        _jspx_th_wmstd_getLocaleString_1.setObj("restartApplicationDialog.message");
        _jspx_th_wmstd_getLocaleString_1.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmstd_getLocaleString_1);
        return false;
    }

    /**
     * Same steps again with restartApplicationDialog.warning, which doTag places in the
     * text-warning paragraph.
     */
    private boolean _jspx_meth_wmstd_getLocaleString_2(PageContext context)
            throws Throwable {
        context.getOut();
        org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmstd_getLocaleString_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmstd_getLocaleString_2);
        _jspx_th_wmstd_getLocaleString_2.setJspContext(context);
        _jspx_th_wmstd_getLocaleString_2.setParent(new TagAdapter(this));
        _jspx_th_wmstd_getLocaleString_2.setPage((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${page}", java.lang.String.class, (PageContext)getJspContext(), null, false ));
        _jspx_th_wmstd_getLocaleString_2.setObj("restartApplicationDialog.warning");
        _jspx_th_wmstd_getLocaleString_2.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmstd_getLocaleString_2);
        return false;
    }

    /**
     * Cancel button wired to restartApplicationClose, the same handler as the header's x button,
     * so both routes restart refresh on streamTargets.
     */
    private boolean _jspx_meth_wmf_buttonCancel_0(PageContext context)
            throws Throwable {
        context.getOut();
        org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_wmf_buttonCancel_0 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmf_buttonCancel_0);
        _jspx_th_wmf_buttonCancel_0.setJspContext(context);
        _jspx_th_wmf_buttonCancel_0.setParent(new TagAdapter(this));
        _jspx_th_wmf_buttonCancel_0.setOnClick("javascript:restartApplicationClose()");
        _jspx_th_wmf_buttonCancel_0.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmf_buttonCancel_0);
        return false;
    }

    /**
     * OK button wired to doRestart, the only path in the emitted script that sends the restart
     * POST.
     */
    private boolean _jspx_meth_wmf_buttonOk_0(PageContext context)
            throws Throwable {
        context.getOut();
        org.apache.jsp.tag.web.wmsform.buttonok_tag _jspx_th_wmf_buttonOk_0 = new org.apache.jsp.tag.web.wmsform.buttonok_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmf_buttonOk_0);
        _jspx_th_wmf_buttonOk_0.setJspContext(context);
        _jspx_th_wmf_buttonOk_0.setParent(new TagAdapter(this));
        _jspx_th_wmf_buttonOk_0.setOnClick("javascript:doRestart()");
        _jspx_th_wmf_buttonOk_0.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmf_buttonOk_0);
        return false;
    }
}
