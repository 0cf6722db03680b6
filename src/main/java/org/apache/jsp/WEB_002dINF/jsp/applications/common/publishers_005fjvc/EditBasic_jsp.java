/*
 * Renders an HTML fragment (no html or body element) for configuring an encoder publisher: a back
 * link, hidden form fields, message areas, an MPEG-TS section with stream name, UDP port and a
 * create button, an RTMP section showing the push URL with an email box, and a script that
 * switches between modes and checks input. _jspService writes the markup in document order and
 * hands each tag to a _jspx_meth_ helper; a helper returns true only when a classic tag's doEndTag
 * asks to skip the page, and the service then stops writing. The c:set helpers capture localized
 * texts into page variables that the script later reads through EL, so they must run before that
 * script. Classic tags come from three pools built in _jspInit and released in _jspDestroy, while
 * tag-file tags are created fresh for each use. Server values placed inside the script go through
 * jsEscape or the wmsutil EL functions.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers_005fjvc;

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
import org.apache.jsp.tag.web.wmsform.buttonprimary_tag;
import org.apache.jsp.tag.web.wmsform.editproperty_tag;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;
import org.apache.jsp.tag.web.wmsform.pageerror_tag;
import org.apache.jsp.tag.web.wmsform.pageinformation_tag;
import org.apache.jsp.tag.web.wmsform.pagewarning_tag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.springframework.web.servlet.tags.form.HiddenInputTag;

/**
 * Page servlet. The container calls _jspInit once, _jspService once per request and _jspDestroy
 * once at unload. Instance fields hold only per-servlet objects (the tag pools, the expression
 * factory and the annotation processor). All per-request state lives in locals and in the
 * PageContext, so concurrent requests share nothing else in this class.
 */
public final class EditBasic_jsp extends HttpJspBase implements JspSourceDependent {

    /**
     * Binds the EL function wmsutil:urlEncode to TaglibUtils.urlEncode(String). Every expression
     * that calls this function passes this map to proprietaryEvaluate, and the evaluator resolves
     * the prefixed name through it. Expressions that call no function pass null instead.
     */
    private static ProtectedFunctionMapper _jspx_fnmap_0 = ProtectedFunctionMapper
            .getMapForFunction("wmsutil:urlEncode", TaglibUtils.class, "urlEncode",
                    new Class[] { String.class });
    /**
     * Same kind of binding for wmsutil:escapeHtml. It is used for appName wherever the name
     * appears in markup or is passed on into jsEscape.
     */
    private static ProtectedFunctionMapper _jspx_fnmap_1 = ProtectedFunctionMapper
            .getMapForFunction("wmsutil:escapeHtml", TaglibUtils.class, "escapeHtml",
                    new Class[] { String.class });

    /**
     * Shared factory that lends out PageContext objects and takes them back. It also supplies the
     * application's JspApplicationContext.
     */
    private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

    /**
     * Pages and tag files this page is built from. The list reaches the container through
     * getDependants, so a change to any of these files can make the container reload the page. It
     * is filled once in the static block and never changed after that.
     */
    private static List dependants;

    static {
        // The initial capacity of 12 equals the number of paths added below. Adding one more path
        // only makes the list grow.
        dependants = new ArrayList(12);
        dependants.add("/WEB-INF/jsp/taglibs.jsp");
        dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
        dependants.add("/WEB-INF/tags/re/mark.tag");
        dependants.add("/WEB-INF/tags/wmsform/pageerror.tag");
        dependants.add("/WEB-INF/tags/wmsform/pagewarning.tag");
        dependants.add("/WEB-INF/tags/wmsform/pageinformation.tag");
        dependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
        dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
        dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
        dependants.add("/WEB-INF/tags/wmsform/errors.tag");
        dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
        dependants.add("/WEB-INF/tags/wmsform/buttonprimary.tag");
    }

    /**
     * Pool of c:set handlers that set only var. Each helper takes one with get and hands it back
     * with reuse, on both the normal path and the SKIP_PAGE path.
     */
    private TagHandlerPool _jspx_tagPool_c_set_var;
    /**
     * Pool of Spring form:hidden handlers that set only path. All eight hidden-field helpers share
     * this one pool.
     */
    private TagHandlerPool _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath;
    /**
     * Pool of JSTL fmt:message handlers that set only key.
     */
    private TagHandlerPool _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey;

    /**
     * Expression factory of the application's JSP context, fetched once in _jspInit.
     */
    private ExpressionFactory _el_expressionfactory;
    /**
     * Read from a servlet-context attribute named after its class. AnnotationHelper uses it around
     * the life of each tag-file tag: postConstruct before the setters run and preDestroy after
     * doTag.
     */
    private AnnotationProcessor _jsp_annotationprocessor;

    /**
     * Returns the static list object itself, so every caller sees the same 12 paths.
     */
    public Object getDependants() {
        return dependants;
    }

    /**
     * Runs once before the first request. It builds the three tag pools from the servlet config
     * and caches the expression factory and the annotation processor. _jspService and every helper
     * assume all of this is already set.
     */
    public void _jspInit() {
        _jspx_tagPool_c_set_var = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath = TagHandlerPool
                .getTagHandlerPool(getServletConfig());
        _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey = TagHandlerPool
                .getTagHandlerPool(getServletConfig());
        // The factory comes from the servlet context, so it is the one shared by the whole web
        // application.
        _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext())
                .getExpressionFactory();
        _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext()
                .getAttribute(AnnotationProcessor.class.getName());
    }

    /**
     * Runs once when the page is taken out of service and releases every handler the three pools
     * hold. It relies on _jspInit having created the pools, and no request may use the pools after
     * this runs.
     */
    public void _jspDestroy() {
        _jspx_tagPool_c_set_var.release();
        _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.release();
        _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey.release();
    }

    /**
     * Renders one request. Static markup and tag output are written in document order into the
     * page's buffered writer. After each helper call, a true result means a tag asked to skip the
     * rest of the page, and the method returns at once. Any throwable other than SkipPageException
     * clears the buffer and is passed to the page context's error handling. The finally block
     * always returns the page context, including after those early returns.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        final PageContext pageContext;
        // Stays null until the page context supplies the session.
        javax.servlet.http.HttpSession session = null;
        final javax.servlet.ServletContext application;
        final javax.servlet.ServletConfig config;
        JspWriter out = null;
        final Object page = this;
        // Declared outside the try block so the catch and finally blocks can still reach these
        // values. Both stay null if getPageContext fails.
        JspWriter _jspx_out = null;
        PageContext _jspx_page_context = null;

        try {
            // Set before any output so the header goes out with the first flush.
            response.setContentType("text/html");
            // Arguments: no error-page URL, a session is needed, an 8192-character buffer and
            // autoflush on. The buffer is what lets the catch block throw away partial output, as
            // long as nothing has been flushed yet.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            // These newlines only add whitespace at the start of the returned fragment.
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');
            // Stores the URL-encoded appName and vhost pair in the page variable queryParam. These
            // three c:set calls come before any visible markup and well before the script that
            // reads emailSubject and emailMessage.
            if (_jspx_meth_c_set_0(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\n');
            // emailSubject is read later by the mailto builder in the script.
            if (_jspx_meth_c_set_1(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\n');
            // emailMessage is placed in front of the RTMP URL in the email body.
            if (_jspx_meth_c_set_2(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\n');
            // Back link. returnStreamFile is defined in the script at the end of this response,
            // which is enough because the function only runs on click.
            out.write("<p><a href=\"javascript:returnStreamFile()\"><i class=\"fa fa-arrow-left\"></i>");
            if (_jspx_meth_m_getLocaleString_0(_jspx_page_context))
                return;
            out.write("</a></p>\n");
            out.write("<p>");
            if (_jspx_meth_m_getLocaleString_1(_jspx_page_context))
                return;
            out.write("</p>\n");
            out.write('\n');
            // The mark tag receives a fixed text fragment (BodyTag0) as its body. Whether and
            // where that text is written depends on the tag.
            if (_jspx_meth_a_mark_0(_jspx_page_context))
                return;
            out.write("\n");
            // Eight hidden inputs that Spring binds to the form object's paths. Their ids equal
            // the paths, which is how the script reads streamCreateConnect, encoderHaveIP,
            // encoderUseMpegTs, uiAppType and uiAppName by id.
            out.write("<fieldset>\n");
            out.write('\t');
            if (_jspx_meth_form_hidden_0(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\t');
            if (_jspx_meth_form_hidden_1(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\t');
            if (_jspx_meth_form_hidden_2(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\t');
            if (_jspx_meth_form_hidden_3(_jspx_page_context))
                return;
            out.write('\t');
            out.write('\n');
            out.write('\t');
            if (_jspx_meth_form_hidden_4(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\t');
            if (_jspx_meth_form_hidden_5(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\t');
            if (_jspx_meth_form_hidden_6(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\t');
            if (_jspx_meth_form_hidden_7(_jspx_page_context))
                return;
            out.write("\n");
            out.write("</fieldset>\n");
            out.write('\n');
            out.write("<div class=\"row\">\n");
            out.write("\t<div class=\"col-md-12\">\n");
            out.write("\t\t<div class=\"row\">\n");
            out.write("\t\t\t");
            // Error, warning and information slots, each rendered by a tag-file tag that takes no
            // attributes.
            if (_jspx_meth_wms_pageError_0(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t");
            if (_jspx_meth_wms_pageWarning_0(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t");
            if (_jspx_meth_wms_pageInformation_0(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t</div>\n");
            out.write("\t\t");
            out.write("\n");
            // Header block with a static logo image and the localized description text.
            out.write("\t\t<div class=\"media\">\n");
            out.write("\t\t\t<img src=\"img/jvc-logo.png\" />\n");
            out.write("\t\t\t<div class=\"media-body\">\n");
            out.write("\t\t\t\t<p class=\"lead\">\n");
            out.write("\t\t\t\t\t");
            if (_jspx_meth_m_getLocaleString_2(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t\t</p>\n");
            out.write("\t\t\t</div>\n");
            out.write("\t\t</div>\n");
            out.write("\t</div>\n");
            out.write("</div>\n");
            out.write("<div class=\"row\">\n");
            out.write("\t<div class=\"col-md-12\">\n");
            out.write("\t\t<b>");
            if (_jspx_meth_m_getLocaleString_3(_jspx_page_context))
                return;
            out.write("</b>\n");
            out.write('\n');
            // MPEG-TS choice, checked in the markup. The ready handler may move the check to
            // another radio. All the radios share one name, so the browser keeps at most one of
            // them checked.
            out.write("\t\t<div class=\"radio\">\n");
            out.write("\t\t\t<label><input type=\"radio\"\n");
            out.write("\t\t\t\tname=\"appconfig.publishers.encoders.jvc\" id=\"radioTs\"\n");
            out.write("\t\t\t\tvalue=\"encoderUseMpegTs\" checked> ");
            if (_jspx_meth_m_getLocaleString_4(_jspx_page_context))
                return;
            out.write("</label>\n");
            out.write("\t\t</div>\n");
            out.write("\t\t<div id=\"setUpMpegTs\" class=\"container\">\n");
            out.write("\t\t\t");
            // Stream file name field, marked required. Its error element is shown and filled by
            // validateStreamName.
            if (_jspx_meth_wms_editProperty_0(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t<div id=\"publishersStreamFileNameWarnings\" class=\"alert alert-danger\"></div>");
            out.write("\n\n");
            out.write("\t\t\t");
            // UDP port field, required and explicitly not read-only. doMpegTsValidation checks its
            // value.
            if (_jspx_meth_wms_editProperty_1(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t<br>\n");
            out.write("\t\t\t<div class=\"control-label\">\n");
            out.write("\t\t\t\t");
            // Create-connection button whose click runs doMpegTsValidation. The script adds or
            // removes the disabled class on #CreateConnectionTS according to the mode.
            if (_jspx_meth_wms_buttonPrimary_0(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t</div>");
            out.write("\n");
            // Link to the incoming stream. The ready handler hides it first and shows it again
            // only in MPEG-TS mode, and only when streamCreateConnect is "true".
            out.write("\t\t\t<div id=\"incomingStreamsLinkTs\"><p><a href=\"javascript:goToIncomingStreams()\"><i class=\"fa fa-arrow-right\"></i> See the incoming stream you created</a></p></div>");
            out.write("\n");
            out.write("\t\t\t<!-- <p><a id=\"incomingStreamsLinkTs\" href=\"javascript:goToIncomingStreams()\"><i class=\"fa fa-arrow-right\"></i> See the incoming stream you created</a></p> -->");
            out.write("\n");
            out.write("\t\t\t<br />");
            out.write("\n");
            out.write("\t\t</div>");
            out.write("\n\t\t\n");
            // RTMP choice. The script later overwrites its value attribute with "true" or "false".
            out.write("\t\t<div class=\"radio\">\n");
            out.write("\t\t\t<label><input type=\"radio\" name=\"appconfig.publishers.encoders.jvc\" id=\"radioRtmp\"\n");
            out.write("\t\t\t\tvalue=\"encoderUseRtmp\"> ");
            if (_jspx_meth_m_getLocaleString_5(_jspx_page_context))
                return;
            out.write("</label>\n");
            out.write("\t\t</div>\n");
            out.write("\t\t<div id=\"setUpRtmp\" class=\"container\">\n");
            out.write("\t\t\t");
            if (_jspx_meth_m_getLocaleString_6(_jspx_page_context))
                return;
            out.write(" <br>\n");
            out.write("\t\t\t<b> ");
            if (_jspx_meth_m_getLocaleString_7(_jspx_page_context))
                return;
            out.write(" </b> rtmp://");
            out.write(TaglibUtils.escapeHtml((String) PageContextImpl.proprietaryEvaluate(
                    "${formData.hostServer}", String.class, _jspx_page_context, null, false)));
            out.write(':');
            out.write(TaglibUtils.escapeHtml((String) PageContextImpl.proprietaryEvaluate(
                    "${formData.hostPort}", String.class, _jspx_page_context, null, false)));
            out.write('/');
            // Map 1 is passed because the expression calls wmsutil:escapeHtml. The final false
            // means the evaluator adds no escaping of its own, so the function's result is written
            // as it stands.
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:escapeHtml(appName)}", String.class, _jspx_page_context,
                    _jspx_fnmap_1, false));
            out.write("<br>");
            out.write("\n");
            out.write("\t\t\t");
            if (_jspx_meth_m_getLocaleString_8(_jspx_page_context))
                return;
            out.write(" <br />");
            out.write("\n");
            out.write("\t\t\t<small class=\"text-muted\">");
            if (_jspx_meth_m_getLocaleString_9(_jspx_page_context))
                return;
            out.write(" </small> <br />");
            out.write("\n");
            out.write("\t\t\t<small class=\"text-muted\">");
            if (_jspx_meth_m_getLocaleString_10(_jspx_page_context))
                return;
            out.write(" </small> <br />");
            out.write("\n\n");
            out.write("\t\t\t<br />");
            out.write("\n");
            out.write("\t\t\t<p>");
            out.write("\n");
            out.write("\t\t\t\t");
            if (_jspx_meth_m_getLocaleString_11(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t</p>");
            out.write("\n");
            out.write("\t\t\t<div class=\"row\">");
            out.write("\n");
            out.write("\t\t\t\t<div class=\"col-md-12\">");
            out.write("\n");
            out.write("\t\t\t\t\t<div class=\"row\">");
            out.write("\n");
            out.write("\t\t\t\t\t\t<div class=\"input-group col-md-7\">");
            out.write("\n");
            // Address box read by the email click handler. The script leaves it editable only in
            // RTMP mode.
            out.write("\t\t\t\t\t\t\t<input class=\"form-control\" name=\"emailAddressRTSP\" id=\"emailAddressRTSP\" type=\"text\" placeholder=\"Email Address\"><span");
            out.write("\n");
            // The script intercepts this button's click and cancels the default action, so
            // pressing it opens a mail link rather than submitting any enclosing form.
            out.write("\t\t\t\t\t\t\t\tclass=\"input-group-btn\"><button class=\"btn btn-default\" name=\"emailLinkRTSP\" id=\"emailLinkRTSP\"> <!-- onClick=\"javascript:sendEmail();return false;\" !!!return false doesn't work in Firefox 33.1 -->\n");
            out.write("\t\t\t\t\t\t\t\t\t<i class=\"fa fa-envelope\"></i>\n");
            out.write("\t\t\t\t\t\t\t\t\t");
            // fmt:message writes the bundle text for common.email. JSTL shows a key with no entry
            // as ???common.email???.
            if (_jspx_meth_fmt_message_0(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t\t\t\t\t\t</button></span>\n");
            out.write("\t\t\t\t\t\t</div>");
            out.write("\n");
            out.write("\t\t\t\t\t</div>");
            out.write("\n");
            out.write("\t\t\t\t\t<div class=\"help-block\">");
            out.write("\n");
            out.write("\t\t\t\t\t\t");
            if (_jspx_meth_m_getLocaleString_12(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t\t\t\t</div>");
            out.write("\n");
            out.write("\t\t\t\t</div>");
            out.write("\n");
            out.write("\t\t\t</div>");
            out.write("\n");
            out.write("\t\t\t");
            out.write("\n");
            out.write("\t\t\t<div class=\"row\">");
            out.write("\n");
            out.write("\t\t\t\t<div class=\"input-group col-md-7\">");
            // The ready handler fills the field below with the same rtmp URL and selects all its
            // text on focus.
            if (_jspx_meth_m_getLocaleString_13(_jspx_page_context))
                return;
            out.write("<br/>\n");
            out.write("\t\t\t\t\t<input class=\"form-control\" name=\"RtmpUrl\" id=\"RtmpUrl\" type=\"text\" placeholder=\"rtmp url\">");
            out.write("\n");
            out.write("\t\t\t\t</div>");
            out.write("\n");
            out.write("\t\t\t</div>");
            out.write("\n");
            out.write("\t\t\t");
            out.write("\n");
            out.write("\t\t</div>");
            out.write("\n\n");
            out.write("\t\t");
            out.write("\n");
            // Empty placeholder that the script shows or hides in the RTSP branch.
            out.write("\t\t<div id=\"incomingStreamsLinkRtsp\"></div>");
            out.write("\n");
            out.write("\n");
            out.write("\t\t<br />");
            out.write("\n\n");
            out.write("\t\t<b>");
            if (_jspx_meth_m_getLocaleString_14(_jspx_page_context))
                return;
            out.write("</b>\n");
            out.write("\t\t<div class=\"container\">\n");
            out.write("\t\t\t");
            if (_jspx_meth_m_getLocaleString_15(_jspx_page_context))
                return;
            out.write("\n");
            out.write("\t\t</div>\n");
            out.write("\t</div>\n");
            out.write("</div>\n");
            // The next seven c:set calls store error texts. They come after the markup but before
            // the script, because the script's EL reads blankNameError, invalidNameError,
            // invalidNameLengthError, blankPortError, notANumberError and invalidPortRangeError.
            // If they ran after the script, those expressions would resolve to empty strings.
            if (_jspx_meth_c_set_3(_jspx_page_context))
                return;
            out.write('\n');
            if (_jspx_meth_c_set_4(_jspx_page_context))
                return;
            out.write('\n');
            if (_jspx_meth_c_set_5(_jspx_page_context))
                return;
            out.write('\n');
            if (_jspx_meth_c_set_6(_jspx_page_context))
                return;
            out.write('\n');
            if (_jspx_meth_c_set_7(_jspx_page_context))
                return;
            out.write('\n');
            if (_jspx_meth_c_set_8(_jspx_page_context))
                return;
            out.write('\n');
            if (_jspx_meth_c_set_9(_jspx_page_context))
                return;
            out.write('\n');
            out.write('\n');
            // Inline script. It sets up the mode radios on load, binds their change handlers and
            // defines the validation and navigation functions called from the markup.
            out.write("<script>");
            out.write("\n");
            out.write("//default page layout");
            out.write("\n");
            out.write("$(document).ready(function() {");
            out.write("\n");
            out.write("\t/* $('#publishersStreamFileNameErrorMsg').hide(); */");
            out.write("\n");
            // The ready handler first hides the warning box, the port error and both
            // incoming-stream links, and greys out the links. The later branches therefore only
            // have to reveal what applies to the active mode.
            out.write("\t$('#publishersStreamFileNameWarnings').hide();");
            out.write("\n");
            out.write("\t$('#mpegTsUdpPortErrorMsg').hide();");
            out.write("\n");
            out.write("\t$('#incomingStreamsLinkTs').hide();");
            out.write("\n");
            out.write("\t$('#incomingStreamsLinkRtsp').hide();");
            out.write("\n\n");
            out.write("\tincomingStreamsLinkRtsp.href = \"javascript:\";/* noStreamYet() */");
            out.write("\n");
            out.write("\tincomingStreamsLinkTs.href = \"javascript:\";");
            out.write("\n");
            out.write("\t$('#incomingStreamsLinkRtsp').addClass('text-muted');");
            out.write("\n");
            out.write("\t$('#incomingStreamsLinkTs').addClass('text-muted');");
            out.write("\n\n");
            out.write("\t//radio state is not being saved to model so we pass it to controller on post. set up radio state here.");
            out.write("\n");
            out.write("\tif ($(\"#encoderHaveIP\").val() == \"true\") //\"");
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate(
                    "${requestScope.formData['encoderHaveIP']}", String.class,
                    _jspx_page_context, null, false)));
            out.write("\"");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            // Three checks run in a row. Each check that finds "true" checks its radio and
            // unchecks the others, so when more than one hidden value is "true" the last check
            // wins. Example: if encoderHaveIP and encoderUseMpegTs are both "true", MPEG-TS ends
            // up checked.
            out.write("\t\t$(\"#radioRtsp\").attr('checked', 'true');");
            out.write("\n");
            out.write("\t\t$(\"#radioRtmp\").removeAttr('checked');");
            out.write("\n");
            out.write("\t\t$(\"#radioTs\").removeAttr('checked');");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\tif ($(\"#encoderUseMpegTs\").val() == \"true\")");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t$(\"#radioTs\").attr('checked', 'true');");
            out.write("\n");
            out.write("\t\t$(\"#radioRtmp\").removeAttr('checked');");
            out.write("\n");
            out.write("\t\t$(\"#radioRtsp\").removeAttr('checked');");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\tif ($(\"#encoderUseRtmp\").val() == \"true\")");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t$(\"#radioRtmp\").attr('checked', 'true');");
            out.write("\n");
            out.write("\t\t$(\"#radioTs\").removeAttr('checked');");
            out.write("\n");
            out.write("\t\t$(\"#radioRtsp\").removeAttr('checked');");
            out.write("\n");
            out.write("\t}");
            out.write("\n\n");
            out.write("\t//set up RTSP, RTMP or MPEG TS on page ready");
            out.write("\n");
            // MPEG-TS branch. It reveals the incoming-stream link only when streamCreateConnect is
            // "true". It makes the camera address and password fields read-only, frees the port
            // and stream-name fields, and locks the email box, the URL field and the email button.
            // It then writes "true" into the MPEG-TS radio's value and "false" into the others.
            out.write("\tif ($(\"#radioTs\").is(':checked'))");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\tif ($(\"#streamCreateConnect\").val() == \"true\"){");
            out.write("\n");
            out.write("\t\t\t$('#incomingStreamsLinkTs').show();");
            out.write("\n");
            out.write("\t\t\t$('#incomingStreamsLinkTs').removeClass('text-muted');");
            out.write("\n");
            out.write("\t\t\tincomingStreamsLinkTs.href = \"javascript:goToIncomingStreams()\";");
            out.write("\n");
            out.write("\t\t}");
            out.write("\n\n");
            out.write("\t\t$('#cameraIpAddress').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#encoderPass').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#encoderPass2').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#CreateConnectionRTSP').addClass('disabled');");
            out.write("\n\n");
            out.write("\t\t$('#mpegTsUdpPort').removeAttr('readonly');");
            out.write("\n");
            out.write("\t\t$('#publishersStreamFileName').removeAttr('readonly');");
            out.write("\n");
            out.write("\t\t$('#CreateConnectionTS').removeClass('disabled');");
            out.write("\n\n\t\t");
            out.write("\n");
            out.write("\t\t$('#emailAddressRTSP').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#RtmpUrl').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#emailLinkRTSP').addClass('disabled');");
            out.write("\n");
            out.write("\t\t");
            out.write("\n");
            out.write("\t\t$('#radioTs').attr('value', 'true');");
            out.write("\n");
            out.write("\t\t$('#radioRtmp').attr('value', 'false');");
            out.write("\n");
            out.write("\t\t$('#radioRtsp').attr('value', 'false');");
            out.write("\n");
            out.write("\t}");
            out.write("\n\n");
            // RTSP branch, the mirror image of the MPEG-TS branch for the camera fields. The
            // camera address and passwords are freed, while the port, stream name, email box and
            // URL field are locked.
            out.write("\tif ($(\"#radioRtsp\").is(':checked'))");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\tif ($(\"#streamCreateConnect\").val() == \"true\"){");
            out.write("\n");
            out.write("\t\t\t$('#incomingStreamsLinkRtsp').show();");
            out.write("\n");
            out.write("\t\t\tincomingStreamsLinkRtsp.href = \"javascript:goToIncomingStreams()\";");
            out.write("\n");
            out.write("\t\t\t$('#incomingStreamsLinkRtsp').removeClass('text-muted');");
            out.write("\n");
            out.write("\t\t}");
            out.write("\n\n");
            out.write("\t\t$('#cameraIpAddress').removeAttr('readonly');");
            out.write("\n");
            out.write("\t\t$('#encoderPass').removeAttr('readonly');");
            out.write("\n");
            out.write("\t\t$('#encoderPass2').removeAttr('readonly');");
            out.write("\n");
            out.write("\t\t$('#CreateConnectionRTSP').removeClass('disabled');");
            out.write("\n\n");
            out.write("\t\t$('#mpegTsUdpPort').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#publishersStreamFileName').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#CreateConnectionTS').addClass('disabled');");
            out.write("\n\n");
            out.write("\t\t$('#emailAddressRTSP').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#RtmpUrl').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#emailLinkRTSP').addClass('disabled');");
            out.write("\n\t\t");
            out.write("\n");
            out.write("\t\t$('#radioTs').attr('value', 'false');");
            out.write("\n");
            out.write("\t\t$('#radioRtmp').attr('value', 'false');");
            out.write("\n");
            out.write("\t\t$('#radioRtsp').attr('value', 'true');");
            out.write("\n");
            out.write("\t}");
            out.write("\n\n");
            // RTMP branch. Only the email box, the URL field and the email button are freed. This
            // branch leaves the incoming-stream links alone, so they stay hidden and greyed from
            // the start of the handler.
            out.write("\tif ($(\"#radioRtmp\").is(':checked'))");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t");
            out.write("\n");
            out.write("\t\t$('#mpegTsUdpPort').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#publishersStreamFileName').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#CreateConnectionTS').addClass('disabled');");
            out.write("\n\n");
            out.write("\t\t$('#cameraIpAddress').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#encoderPass').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#encoderPass2').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t\t$('#CreateConnectionRTSP').addClass('disabled');");
            out.write("\n\n");
            out.write("\t\t$('#emailAddressRTSP').removeAttr('readonly');");
            out.write("\n");
            out.write("\t\t$('#RtmpUrl').removeAttr('readonly');");
            out.write("\n");
            out.write("\t\t$('#emailLinkRTSP').removeClass('disabled');");
            out.write("\n\t\t");
            out.write("\n");
            out.write("\t\t$('#radioTs').attr('value', 'false');");
            out.write("\n");
            out.write("\t\t$('#radioRtsp').attr('value', 'false');");
            out.write("\n");
            out.write("\t\t$('#radioRtmp').attr('value', 'true');");
            out.write("\n");
            out.write("\t}");
            out.write("\n\n");
            out.write("\tvar url = \"rtmp://");
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate(
                    "${formData.hostServer}", String.class, _jspx_page_context, null, false)));
            out.write(':');
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate(
                    "${formData.hostPort}", String.class, _jspx_page_context, null, false)));
            out.write('/');
            // appName is HTML-escaped first and then JavaScript-escaped. The script therefore
            // receives the HTML-escaped form: for example, "a&b" arrives as "a&amp;b".
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:escapeHtml(appName)}", String.class, _jspx_page_context,
                    _jspx_fnmap_1, false)));
            out.write("\";");
            out.write("\n");
            // Email click handler. It cancels the default action, falling back to returnValue for
            // event objects without preventDefault. It then navigates to a mailto: link addressed
            // to whatever is typed in #emailAddressRTSP. Subject and body both pass through
            // encodeURIComponent, and the body is emailMessage followed by url. Example: a subject
            // of Stream link is sent as Stream%20link.
            out.write("\t$('#emailLinkRTSP').click(function(event) {");
            out.write("\n");
            out.write("\t\t\n");
            out.write("\t\t// /*we are in a form:form where method is post (MainAppView.jsp). prevent that.*/");
            out.write("\n");
            out.write("\t\tevent.preventDefault ? event.preventDefault() : event.returnValue = false;");
            out.write("\n\n");
            out.write("\t\tvar emailBody = \"");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${emailMessage}", String.class, _jspx_page_context, null, false));
            out.write("\";");
            out.write("\n");
            out.write("\t\temailBody += url;");
            out.write("\n");
            out.write(
                    "\t\tlocation.href = \"mailto:\" + $(\"#emailAddressRTSP\").val() + \"?subject=\" + encodeURIComponent(\"");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${emailSubject}", String.class, _jspx_page_context, null, false));
            out.write("\")");
            out.write("\n");
            out.write("\t\t\t\t+ \"&body=\" + encodeURIComponent(emailBody);");
            out.write("\n");
            out.write("\t});");
            out.write("\n\n");
            // Fills the URL field and selects its whole text whenever the field gets focus, so a
            // click followed by copy takes the entire URL.
            out.write("\t$(\"#RtmpUrl\").val(url);");
            out.write("\n");
            out.write("\t$(\"#RtmpUrl\").focus(function() {");
            out.write("\n");
            out.write("\t\tthis.select();");
            out.write("\n");
            out.write("\t});");
            out.write("\n\n});");
            out.write("\n\n");
            out.write("// onChange=\"javascript:hasIPAddress() for radioTs object\"");
            out.write("\n");
            // These change handlers are bound immediately rather than in the ready handler. That
            // works because the radios appear earlier in the same response. Each handler repeats
            // the lock and unlock set of the matching ready branch, so a field added to one place
            // must be added to the other, or the page state after load will differ from the state
            // after a click. Unlike the ready branches, these handlers never show or hide the
            // incoming-stream links.
            out.write("$(\"#radioTs\").on(\"change\", function () {");
            out.write("\n");
            out.write("/* \t$('#incomingStreamsLinkTs').removeClass('text-muted');");
            out.write("\n");
            out.write("\t$('#incomingStreamsLinkRtsp').addClass('text-muted');");
            out.write("\n");
            out.write(" */");
            out.write("\n");
            out.write("\t$('#cameraIpAddress').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#encoderPass').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#encoderPass2').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#CreateConnectionRTSP').addClass('disabled');");
            out.write("\n\n");
            out.write("\t$('#radioTs').attr('value', 'true');");
            out.write("\n");
            out.write("\t$('#radioRtmp').attr('value', 'false');");
            out.write("\n");
            out.write("\t$('#radioRtsp').attr('value', 'false');");
            out.write("\n");
            out.write("\t$('#mpegTsUdpPort').removeAttr('readonly');");
            out.write("\n");
            out.write("\t$('#publishersStreamFileName').removeAttr('readonly');");
            out.write("\n");
            out.write("\t$('#CreateConnectionTS').removeClass('disabled');");
            out.write("\n\n");
            out.write("\t$('#emailAddressRTSP').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#RtmpUrl').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#emailLinkRTSP').addClass('disabled');");
            out.write("\n});\n");
            // RTSP change handler. It frees the camera address, both password fields and the RTSP
            // create button, and locks the MPEG-TS and RTMP controls.
            out.write("$(\"#radioRtsp\").on(\"change\", function () {");
            out.write("\n");
            out.write("/* \t$('#incomingStreamsLinkTs').addClass('text-muted');");
            out.write("\n");
            out.write("\t$('#incomingStreamsLinkRtsp').removeClass('text-muted');");
            out.write("\n");
            out.write(" */\t");
            out.write("\n");
            out.write("\t$('#cameraIpAddress').removeAttr('readonly');");
            out.write("\n");
            out.write("\t$('#encoderPass').removeAttr('readonly');");
            out.write("\n");
            out.write("\t$('#encoderPass2').removeAttr('readonly');");
            out.write("\n");
            out.write("\t$('#CreateConnectionRTSP').removeClass('disabled');");
            out.write("\n\t");
            out.write("\n");
            out.write("\t$('#radioTs').attr('value', 'false');");
            out.write("\n");
            out.write("\t$('#radioRtmp').attr('value', 'false');");
            out.write("\n");
            out.write("\t$('#radioRtsp').attr('value', 'true');");
            out.write("\n");
            out.write("\t$('#mpegTsUdpPort').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#publishersStreamFileName').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#CreateConnectionTS').addClass('disabled');");
            out.write("\n\n");
            out.write("\t$('#emailAddressRTSP').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#RtmpUrl').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#emailLinkRTSP').addClass('disabled');");
            out.write("\n});");
            out.write("\n");
            // RTMP change handler. It frees only the email box, the URL field and the email
            // button, and marks the RTMP radio's value "true".
            out.write("$(\"#radioRtmp\").on(\"change\", function () {");
            out.write("\n");
            out.write("\t$('#cameraIpAddress').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#encoderPass').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#encoderPass2').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#CreateConnectionRTSP').addClass('disabled');");
            out.write("\n\t");
            out.write("\n");
            out.write("\t$('#radioTs').attr('value', 'false');");
            out.write("\n");
            out.write("\t$('#radioRtsp').attr('value', 'false');");
            out.write("\n");
            out.write("\t$('#radioRtmp').attr('value', 'true');");
            out.write("\n");
            out.write("\t$('#mpegTsUdpPort').attr('readonly', 'true');");
            out.write("\n\t");
            out.write("$('#publishersStreamFileName').attr('readonly', 'true');");
            out.write("\n");
            out.write("\t$('#CreateConnectionTS').addClass('disabled');");
            out.write("\n\n");
            out.write("\t$('#emailAddressRTSP').removeAttr('readonly');");
            out.write("\n");
            out.write("\t$('#RtmpUrl').removeAttr('readonly');");
            out.write("\n");
            out.write("\t$('#emailLinkRTSP').removeClass('disabled');");
            out.write("\n});");
            out.write("\n");
            // Back-link target. It calls loadApplication with the HTML-escaped appName and the
            // appType, each passed through jsEscape into a single-quoted string, plus the
            // publishers section.
            out.write("function returnStreamFile() {");
            out.write("\n");
            out.write("\tloadApplication('");
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:escapeHtml(appName)}", String.class, _jspx_page_context,
                    _jspx_fnmap_1, false)));
            out.write('\'');
            out.write(',');
            out.write('\'');
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate("${appType}",
                    String.class, _jspx_page_context, null, false)));
            out.write("','publishers');");
            out.write("\n");
            out.write("\t//loadAjaxMainContent(\"applications/");
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate("${appType}",
                    String.class, _jspx_page_context, null, false)));
            out.write("/publishers/view.htm\", \"appName=");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:urlEncode(appName)}", String.class, _jspx_page_context,
                    _jspx_fnmap_0, false));
            out.write("\");");
            out.write("\n");
            out.write("}");
            out.write("\n\n");
            // Opens the incoming-stream details for the name in #publishersStreamFileName with
            // .stream appended, on instance _definst_. It also passes uiAppType and uiAppName from
            // the hidden inputs. Example: a name of cam1 gives stream=cam1.stream.
            out.write("function goToIncomingStreams()");
            out.write("\n");
            out.write("{");
            out.write("\n");
            out.write("\tloadApplication('");
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:escapeHtml(appName)}", String.class, _jspx_page_context,
                    _jspx_fnmap_1, false)));
            out.write("' , '");
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate("${appType}",
                    String.class, _jspx_page_context, null, false)));
            out.write(
                    "' , 'incomingstreams_details' , 'instance=_definst_&stream=' + $(\"#publishersStreamFileName\").val() + '.stream&uiAppType=' + $(\"#uiAppType\").val() + '&uiAppName=' + $(\"#uiAppName\").val());");
            out.write("\n");
            out.write("}");
            out.write("\n\n");
            // Shows a fixed alert asking the user to fill in the fields and create the connection
            // first.
            out.write("function noStreamYet()");
            out.write("\n");
            out.write("{");
            out.write("\n");
            out.write(
                    "\talert(\"Please fill out required fields and click Create Connection to generate the stream you want to see\");");
            out.write("\n");
            out.write("}");
            out.write("\n\n");
            // Returns true when the stream name passes its checks. Otherwise it shows one message
            // in #publishersStreamFileNameErrorMsg and returns false. The value is trimmed first.
            // The tests form a single else-if chain, so at most one message appears. A name found
            // to carry .stream loses its last seven characters and skips the later tests; any
            // other name goes through isValidFileName, then isValidFileNameLength, then the blank
            // test. Example: cam1.stream (length 11) is searched from index 4, .stream is found
            // there, and cam1 is left.
            out.write("function validateStreamName() {");
            out.write("\n");
            out.write("\t$('#publishersStreamFileNameErrorMsg').hide();");
            out.write("\n\n");
            out.write("\tvar ok=true;");
            out.write("\n");
            out.write("\tvar fname= $(\"#publishersStreamFileName\").val().trim();");
            out.write("\n\n");
            out.write("\tif(fname.lastIndexOf(\".stream\", fname.length - 7) != -1)");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\tfname = fname.substr(0,fname.length-7);");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\telse if(!isValidFileName(fname))");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t$('#publishersStreamFileNameErrorMsg').html(\"Stream File: ");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${invalidNameError}", String.class, _jspx_page_context, null, false));
            out.write("\");");
            out.write("\n");
            out.write("\t\t$('#publishersStreamFileNameErrorMsg').show();");
            out.write("\n");
            out.write("\t\tok=false;");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\telse if(!isValidFileNameLength(fname))");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write(
                    "\t\t$('#publishersStreamFileNameErrorMsg').html(\"Stream File: ");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${invalidNameLengthError}", String.class, _jspx_page_context, null,
                    false));
            out.write("\");");
            out.write("\n");
            out.write("\t\t$('#publishersStreamFileNameErrorMsg').show();");
            out.write("\n");
            out.write("\t\tok=false;");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\telse if(fname==\"\")");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t$('#publishersStreamFileNameErrorMsg').html(\"");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${blankNameError}", String.class, _jspx_page_context, null, false));
            out.write("\");");
            out.write("\n");
            out.write("\t\t$('#publishersStreamFileNameErrorMsg').show();");
            out.write("\n");
            out.write("\t\tok=false;");
            out.write("\n");
            out.write("\t}");
            out.write("\n\n");
            out.write("\treturn ok;");
            out.write("\n");
            out.write("} //end validateStreamName");
            out.write("\n\n");
            // Runs validateStreamName and then checks the port. A failure in either leaves ok
            // false, and doMpegTsAction runs only when both pass, so a name error and a port error
            // can show at the same time. isNaN treats an empty string as 0, which sends a blank
            // port to the second branch. The third branch requires 1 to 65535 after parseInt with
            // radix 10. Examples: 70000 shows invalidPortRangeError, abc shows notANumberError,
            // and 8000 passes.
            out.write("function doMpegTsValidation() {");
            out.write("\n");
            out.write("\tvar ok = validateStreamName();");
            out.write("\n");
            out.write("\t//var fname= $(\"#publishersStreamFileName\").val().trim();");
            out.write("\n");
            out.write("\t$('#mpegTsUdpPortErrorMsg').hide();");
            out.write("\n\n");
            out.write("\turi = $(\"#mpegTsUdpPort\").val().trim();");
            out.write("\n");
            out.write("\tif (isNaN(uri))");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t$('#mpegTsUdpPortErrorMsg').html(\"");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${notANumberError}", String.class, _jspx_page_context, null, false));
            out.write("\");");
            out.write("\n");
            out.write("\t\t$('#mpegTsUdpPortErrorMsg').show();");
            out.write("\n");
            out.write("\t\tok=false;");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\telse if(uri==\"\")");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t$('#mpegTsUdpPortErrorMsg').html(\"");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${blankPortError}", String.class, _jspx_page_context, null, false));
            out.write("\");");
            out.write("\n");
            out.write("\t\t$('#mpegTsUdpPortErrorMsg').show();");
            out.write("\n");
            out.write("\t\tok=false;");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\telse if ((parseInt(uri,10) < 1) || (parseInt(uri,10) > 65535))");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t$('#mpegTsUdpPortErrorMsg').html(\"");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${invalidPortRangeError}", String.class, _jspx_page_context, null,
                    false));
            out.write("\");");
            out.write("\n");
            out.write("\t\t$('#mpegTsUdpPortErrorMsg').show();");
            out.write("\n");
            out.write("\t\tok=false;");
            out.write("\n");
            out.write("\t}");
            out.write("\n\n");
            out.write("\tif(ok)");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t//uri = \"udp://0.0.0.0:\"+uri;");
            out.write("\n");
            out.write("\t\tdoMpegTsAction();//fname,uri");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("}//end doMpegTsValidation");
            out.write("\n\n");
            // Posts to the encoder endpoint under applications/<appType>/publishers with appName,
            // URL-encoded on the server, and connectionType. connectionType is the string true
            // when #radioRtsp is checked and false otherwise, since encodeURIComponent(true)
            // yields "true".
            out.write("function  doMpegTsAction() {");
            out.write("\n");
            out.write("\tvar connectionType;");
            out.write("\n");
            out.write("\tif ($(\"#radioRtsp\").is(':checked')){");
            out.write("\n");
            out.write("\t\tconnectionType = true;");
            out.write("\n");
            out.write("\t\tconnectionType=encodeURIComponent(connectionType);");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\telse{");
            out.write("\n");
            out.write("\t\tconnectionType = false;");
            out.write("\n");
            out.write("\t\tconnectionType=encodeURIComponent(connectionType);");
            out.write("\n");
            out.write("\t\t}");
            out.write("\n");
            out.write("\t//uri=encodeURIComponent(uri);");
            out.write("\n");
            out.write("\t//all EDIT form data is available but not in model yet.");
            out.write("\n");
            out.write("\tpostAJAXForm('applications/");
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate("${appType}",
                    String.class, _jspx_page_context, null, false)));
            out.write("/publishers/encoder/JVC.htm','appName=");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:urlEncode(appName)}", String.class, _jspx_page_context,
                    _jspx_fnmap_0, false));
            out.write(
                    "&connectionType='+connectionType); //'uri='+uri+'&publishersStreamFileName='+streamName");
            out.write("\n");
            out.write("}");
            out.write("\n\n");
            // Validates the stream name and checks that the camera IP address is not blank,
            // reusing blankNameError for the address. doRtspAction runs only when both checks
            // pass.
            out.write("function doRtspValidation() {");
            out.write("\n\n");
            out.write("\tvar ok = validateStreamName();");
            out.write("\n");
            out.write("\t");
            out.write("\n");
            out.write("\t$('#cameraIpAddressErrorMsg').hide();");
            out.write("\n\n");
            out.write("\tvar ipAddress= $(\"#cameraIpAddress\").val().trim();");
            out.write("\n");
            out.write("\tif(ipAddress==\"\")");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write(
                    "\t\t$('#cameraIpAddressErrorMsg').html(\"");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${blankNameError}", String.class, _jspx_page_context, null, false));
            out.write("\");");
            out.write("\n");
            out.write("\t\t$('#cameraIpAddressErrorMsg').show();");
            out.write("\n");
            out.write("\t\tok=false;");
            out.write("\n");
            out.write("\t}");
            out.write("\n\n");
            out.write("\tif(ok)");
            out.write("\n");
            out.write("\t{");
            out.write("\n");
            out.write("\t\t//rtspPort is 554, added by server. \"rtsp://prohd:\" + encoderPass + \"@\" + ipAddress + \"/stream\"");
            out.write("\n");
            out.write("\t\tdoRtspAction();");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("}");
            out.write("\n\n");
            // Sends the same request as doMpegTsAction, with connectionType again following
            // #radioRtsp.
            out.write("function doRtspAction() {");
            out.write("\n");
            out.write("\tvar connectionType;");
            out.write("\n");
            out.write("\tif ($(\"#radioRtsp\").is(':checked')){");
            out.write("\n");
            out.write("\t\tconnectionType = true;");
            out.write("\n");
            out.write("\t\tconnectionType=encodeURIComponent(connectionType);");
            out.write("\n");
            out.write("\t}");
            out.write("\n");
            out.write("\telse{");
            out.write("\n");
            out.write("\t\tconnectionType = false;");
            out.write("\n");
            out.write("\t\tconnectionType=encodeURIComponent(connectionType);");
            out.write("\n");
            out.write("\t\t}");
            out.write("\n\n");
            out.write("\tpostAJAXForm('applications/");
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate("${appType}",
                    String.class, _jspx_page_context, null, false)));
            out.write("/publishers/encoder/JVC.htm','appName=");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:urlEncode(appName)}", String.class, _jspx_page_context,
                    _jspx_fnmap_0, false));
            out.write("&connectionType='+connectionType);\t//vhost is included in form:hidden vhost=");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:urlEncode(vhost)}", String.class, _jspx_page_context,
                    _jspx_fnmap_0, false));
            out.write("&");
            out.write("\n");
            out.write("}");
            out.write("\n");
            // Loads the securitypub view. It passes the URL-encoded appName in double quotes,
            // while the back link and the incoming-stream loader pass the HTML-escaped name.
            out.write("function loadSourceSecurity()");
            out.write("\n");
            out.write("{");
            out.write("\n");
            out.write("\tloadApplication(\"");
            out.write((String) PageContextImpl.proprietaryEvaluate(
                    "${wmsutil:urlEncode(appName)}", String.class, _jspx_page_context,
                    _jspx_fnmap_0, false));
            out.write('"');
            out.write(',');
            out.write('"');
            out.write(jsEscape((String) PageContextImpl.proprietaryEvaluate("${appType}",
                    String.class, _jspx_page_context, null, false)));
            out.write("\",\"securitypub\");");
            out.write("\n");
            out.write("}");
            out.write("\n");
            out.write("</script>");
            out.write("\n");
        } catch (Throwable t) {
            // SkipPageException means a tag ended the page on purpose, so it is swallowed and the
            // output written so far is kept.
            if (!(t instanceof SkipPageException)) {
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    try {
                        out.clearBuffer();
                    } catch (IOException e) {
                    }
                // The throwable is reported only when a page context exists, that is, when
                // getPageContext succeeded.
                if (_jspx_page_context != null)
                    _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Runs on every exit, including the early returns after SKIP_PAGE.
            _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }

    /**
     * Sets the page variable queryParam to appName=<url-encoded>&vhost=<url-encoded>. Because no
     * value attribute is set, the JSTL set tag asks for a buffered body. The body is written into
     * that buffer, and doEndTag stores the trimmed text, so the surrounding newline and tab
     * disappear. Example: appName live and vhost v1 give appName=live&vhost=v1.
     */
    private boolean _jspx_meth_c_set_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_0 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_0.setPageContext(_jspx_page_context);
        _jspx_th_c_set_0.setParent(null);
        _jspx_th_c_set_0.setVar("queryParam");
        int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
        // Any result other than SKIP_BODY runs the body. For a buffered body, the writer is
        // swapped for a BodyContent so the text goes into the tag instead of the response.
        if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_0.setBodyContent((BodyContent) out);
                _jspx_th_c_set_0.doInitBody();
            }
            // doAfterBody could ask for another pass with EVAL_BODY_AGAIN. The JSTL set tag does
            // not, so the body runs once.
            do {
                out.write("\n");
                out.write("\tappName=");
                out.write((String) PageContextImpl.proprietaryEvaluate(
                        "${wmsutil:urlEncode(appName)}", String.class, _jspx_page_context,
                        _jspx_fnmap_0, false));
                out.write("&vhost=");
                out.write((String) PageContextImpl.proprietaryEvaluate(
                        "${wmsutil:urlEncode(vhost)}", String.class, _jspx_page_context,
                        _jspx_fnmap_0, false));
                out.write('\n');
                int evalDoAfterBody = _jspx_th_c_set_0.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            // popBody restores the page writer. Without it, the rest of the page would go into
            // this tag's buffer.
            if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
        }
        // The handler goes back to the pool on both paths, and a true result makes _jspService
        // stop writing.
        if (_jspx_th_c_set_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
            return true;
        }
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
        return false;
    }

    /**
     * Captures the localized email subject into emailSubject. The nested tag's output lands in
     * this tag's BodyContent because the body writer was pushed before the loop.
     */
    private boolean _jspx_meth_c_set_1(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_1 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_1.setPageContext(_jspx_page_context);
        _jspx_th_c_set_1.setParent(null);
        _jspx_th_c_set_1.setVar("emailSubject");
        int _jspx_eval_c_set_1 = _jspx_th_c_set_1.doStartTag();
        if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_1.setBodyContent((BodyContent) out);
                _jspx_th_c_set_1.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                // The nested helper always returns false, so the loop always goes on to
                // doAfterBody. An exception from the helper propagates instead.
                if (_jspx_meth_m_getLocaleString_16(_jspx_th_c_set_1, _jspx_page_context))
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
     * Runs the getLocaleString tag with obj email.subject, parented to the enclosing c:set tag. A
     * new instance is made per call because tag-file tags are not pooled. Such a tag can end the
     * page only by throwing SkipPageException, which propagates to _jspService, so this helper
     * always returns false.
     */
    private boolean _jspx_meth_m_getLocaleString_16(JspTag _jspx_th_c_set_1,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_16 = new getlocalestring_tag();
        // postConstruct lets the annotation processor act on the new instance before any setter
        // runs. preDestroy runs only after doTag returns normally.
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_16);
        _jspx_th_m_getLocaleString_16.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_16.setParent(_jspx_th_c_set_1);
        _jspx_th_m_getLocaleString_16.setObj("email.subject");
        _jspx_th_m_getLocaleString_16.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_16.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_16);
        return false;
    }

    /**
     * Captures the localized email body text into emailMessage. The pattern is the same as for
     * emailSubject.
     */
    private boolean _jspx_meth_c_set_2(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_2 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_2.setPageContext(_jspx_page_context);
        _jspx_th_c_set_2.setParent(null);
        _jspx_th_c_set_2.setVar("emailMessage");
        int _jspx_eval_c_set_2 = _jspx_th_c_set_2.doStartTag();
        if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_2.setBodyContent((BodyContent) out);
                _jspx_th_c_set_2.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                if (_jspx_meth_m_getLocaleString_17(_jspx_th_c_set_2, _jspx_page_context))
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
     * Nested text for emailMessage, obj email.message. Its output goes into the parent's buffer
     * rather than the response.
     */
    private boolean _jspx_meth_m_getLocaleString_17(JspTag _jspx_th_c_set_2,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_17 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_17);
        _jspx_th_m_getLocaleString_17.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_17.setParent(_jspx_th_c_set_2);
        _jspx_th_m_getLocaleString_17.setObj("email.message");
        _jspx_th_m_getLocaleString_17.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_17.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_17);
        return false;
    }

    /**
     * Has no parent, so its output goes straight into the response inside the back-link anchor.
     * Page appconfig.publishers, obj incoming.returnlink.
     */
    private boolean _jspx_meth_m_getLocaleString_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_0 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_0);
        _jspx_th_m_getLocaleString_0.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_0.setPage("appconfig.publishers");
        _jspx_th_m_getLocaleString_0.setObj("incoming.returnlink");
        _jspx_th_m_getLocaleString_0.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_0);
        return false;
    }

    /**
     * Text of the required-field note, page common, obj requiredField.
     */
    private boolean _jspx_meth_m_getLocaleString_1(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_1 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_1);
        _jspx_th_m_getLocaleString_1.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_1.setPage("common");
        _jspx_th_m_getLocaleString_1.setObj("requiredField");
        _jspx_th_m_getLocaleString_1.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_1);
        return false;
    }

    /**
     * Builds BodyTag0 with discriminator 0 and no push-body counter, so invoking the fragment runs
     * invoke0.
     */
    private boolean _jspx_meth_a_mark_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        mark_tag _jspx_th_a_mark_0 = new mark_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_a_mark_0);
        _jspx_th_a_mark_0.setJspContext(_jspx_page_context);
        _jspx_th_a_mark_0.setJspBody(new BodyTag0(0, _jspx_page_context, _jspx_th_a_mark_0, null));
        _jspx_th_a_mark_0.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_a_mark_0);
        return false;
    }

    /**
     * Renders the hidden field for path vhost. The Spring tag is pooled and implements
     * TryCatchFinally. On an exception, any bodies this tag pushed are popped first (the counter
     * stays 0 here), then the exception goes to doCatch. doFinally and the pool return run on
     * every path, including the return after SKIP_PAGE.
     */
    private boolean _jspx_meth_form_hidden_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        HiddenInputTag _jspx_th_form_hidden_0 = (HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(HiddenInputTag.class);
        _jspx_th_form_hidden_0.setPageContext(_jspx_page_context);
        _jspx_th_form_hidden_0.setParent(null);
        _jspx_th_form_hidden_0.setPath("vhost");
        // Counter of bodies this tag pushed, held in an int array so called code can change it in
        // place. The hidden tag has no body, so the counter stays 0 and the catch loop pops
        // nothing.
        int[] _jspx_push_body_count_form_hidden_0 = new int[] { 0 };
        try {
            int _jspx_eval_form_hidden_0 = _jspx_th_form_hidden_0.doStartTag();
            if (_jspx_th_form_hidden_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return true;
        } catch (Throwable _jspx_exception) {
            // Pops as many bodies as the counter records before doCatch, so the writer is back at
            // this tag's level.
            while (_jspx_push_body_count_form_hidden_0[0]-- > 0)
                out = _jspx_page_context.popBody();
            _jspx_th_form_hidden_0.doCatch(_jspx_exception);
        } finally {
            // doFinally and the return to the pool run whether the tag ended normally, skipped the
            // page or threw.
            _jspx_th_form_hidden_0.doFinally();
            _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_0);
        }
        return false;
    }

    /**
     * Hidden field for uiAppName, read by id in goToIncomingStreams.
     */
    private boolean _jspx_meth_form_hidden_1(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        HiddenInputTag _jspx_th_form_hidden_1 = (HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(HiddenInputTag.class);
        _jspx_th_form_hidden_1.setPageContext(_jspx_page_context);
        _jspx_th_form_hidden_1.setParent(null);
        _jspx_th_form_hidden_1.setPath("uiAppName");
        int[] _jspx_push_body_count_form_hidden_1 = new int[] { 0 };
        try {
            int _jspx_eval_form_hidden_1 = _jspx_th_form_hidden_1.doStartTag();
            if (_jspx_th_form_hidden_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return true;
        } catch (Throwable _jspx_exception) {
            while (_jspx_push_body_count_form_hidden_1[0]-- > 0)
                out = _jspx_page_context.popBody();
            _jspx_th_form_hidden_1.doCatch(_jspx_exception);
        } finally {
            _jspx_th_form_hidden_1.doFinally();
            _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_1);
        }
        return false;
    }

    /**
     * Hidden field for uiAppType, also read by id in goToIncomingStreams.
     */
    private boolean _jspx_meth_form_hidden_2(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        HiddenInputTag _jspx_th_form_hidden_2 = (HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(HiddenInputTag.class);
        _jspx_th_form_hidden_2.setPageContext(_jspx_page_context);
        _jspx_th_form_hidden_2.setParent(null);
        _jspx_th_form_hidden_2.setPath("uiAppType");
        int[] _jspx_push_body_count_form_hidden_2 = new int[] { 0 };
        try {
            int _jspx_eval_form_hidden_2 = _jspx_th_form_hidden_2.doStartTag();
            if (_jspx_th_form_hidden_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return true;
        } catch (Throwable _jspx_exception) {
            while (_jspx_push_body_count_form_hidden_2[0]-- > 0)
                out = _jspx_page_context.popBody();
            _jspx_th_form_hidden_2.doCatch(_jspx_exception);
        } finally {
            _jspx_th_form_hidden_2.doFinally();
            _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_2);
        }
        return false;
    }

    /**
     * Hidden field for the path section. The pattern is the same as for the vhost field.
     */
    private boolean _jspx_meth_form_hidden_3(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        HiddenInputTag _jspx_th_form_hidden_3 = (HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(HiddenInputTag.class);
        _jspx_th_form_hidden_3.setPageContext(_jspx_page_context);
        _jspx_th_form_hidden_3.setParent(null);
        _jspx_th_form_hidden_3.setPath("section");
        int[] _jspx_push_body_count_form_hidden_3 = new int[] { 0 };
        try {
            int _jspx_eval_form_hidden_3 = _jspx_th_form_hidden_3.doStartTag();
            if (_jspx_th_form_hidden_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return true;
        } catch (Throwable _jspx_exception) {
            while (_jspx_push_body_count_form_hidden_3[0]-- > 0)
                out = _jspx_page_context.popBody();
            _jspx_th_form_hidden_3.doCatch(_jspx_exception);
        } finally {
            _jspx_th_form_hidden_3.doFinally();
            _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_3);
        }
        return false;
    }

    /**
     * Hidden field for the path version.
     */
    private boolean _jspx_meth_form_hidden_4(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        HiddenInputTag _jspx_th_form_hidden_4 = (HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(HiddenInputTag.class);
        _jspx_th_form_hidden_4.setPageContext(_jspx_page_context);
        _jspx_th_form_hidden_4.setParent(null);
        _jspx_th_form_hidden_4.setPath("version");
        int[] _jspx_push_body_count_form_hidden_4 = new int[] { 0 };
        try {
            int _jspx_eval_form_hidden_4 = _jspx_th_form_hidden_4.doStartTag();
            if (_jspx_th_form_hidden_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return true;
        } catch (Throwable _jspx_exception) {
            while (_jspx_push_body_count_form_hidden_4[0]-- > 0)
                out = _jspx_page_context.popBody();
            _jspx_th_form_hidden_4.doCatch(_jspx_exception);
        } finally {
            _jspx_th_form_hidden_4.doFinally();
            _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_4);
        }
        return false;
    }

    /**
     * Hidden field for streamCreateConnect. The ready handler reads it to decide whether an
     * incoming-stream link becomes visible.
     */
    private boolean _jspx_meth_form_hidden_5(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        HiddenInputTag _jspx_th_form_hidden_5 = (HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(HiddenInputTag.class);
        _jspx_th_form_hidden_5.setPageContext(_jspx_page_context);
        _jspx_th_form_hidden_5.setParent(null);
        _jspx_th_form_hidden_5.setPath("streamCreateConnect");
        int[] _jspx_push_body_count_form_hidden_5 = new int[] { 0 };
        try {
            int _jspx_eval_form_hidden_5 = _jspx_th_form_hidden_5.doStartTag();
            if (_jspx_th_form_hidden_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return true;
        } catch (Throwable _jspx_exception) {
            while (_jspx_push_body_count_form_hidden_5[0]-- > 0)
                out = _jspx_page_context.popBody();
            _jspx_th_form_hidden_5.doCatch(_jspx_exception);
        } finally {
            _jspx_th_form_hidden_5.doFinally();
            _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_5);
        }
        return false;
    }

    /**
     * Hidden field for encoderHaveIP, the first of the three radio-state checks in the ready
     * handler.
     */
    private boolean _jspx_meth_form_hidden_6(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        HiddenInputTag _jspx_th_form_hidden_6 = (HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(HiddenInputTag.class);
        _jspx_th_form_hidden_6.setPageContext(_jspx_page_context);
        _jspx_th_form_hidden_6.setParent(null);
        _jspx_th_form_hidden_6.setPath("encoderHaveIP");
        int[] _jspx_push_body_count_form_hidden_6 = new int[] { 0 };
        try {
            int _jspx_eval_form_hidden_6 = _jspx_th_form_hidden_6.doStartTag();
            if (_jspx_th_form_hidden_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return true;
        } catch (Throwable _jspx_exception) {
            while (_jspx_push_body_count_form_hidden_6[0]-- > 0)
                out = _jspx_page_context.popBody();
            _jspx_th_form_hidden_6.doCatch(_jspx_exception);
        } finally {
            _jspx_th_form_hidden_6.doFinally();
            _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_6);
        }
        return false;
    }

    /**
     * Hidden field for encoderUseMpegTs. When it holds "true", the ready handler checks the
     * MPEG-TS radio.
     */
    private boolean _jspx_meth_form_hidden_7(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        HiddenInputTag _jspx_th_form_hidden_7 = (HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(HiddenInputTag.class);
        _jspx_th_form_hidden_7.setPageContext(_jspx_page_context);
        _jspx_th_form_hidden_7.setParent(null);
        _jspx_th_form_hidden_7.setPath("encoderUseMpegTs");
        int[] _jspx_push_body_count_form_hidden_7 = new int[] { 0 };
        try {
            int _jspx_eval_form_hidden_7 = _jspx_th_form_hidden_7.doStartTag();
            if (_jspx_th_form_hidden_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
                return true;
        } catch (Throwable _jspx_exception) {
            while (_jspx_push_body_count_form_hidden_7[0]-- > 0)
                out = _jspx_page_context.popBody();
            _jspx_th_form_hidden_7.doCatch(_jspx_exception);
        } finally {
            _jspx_th_form_hidden_7.doFinally();
            _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_7);
        }
        return false;
    }

    /**
     * Tag-file tag with no attributes. Its output goes directly into the response in the first
     * message slot.
     */
    private boolean _jspx_meth_wms_pageError_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        pageerror_tag pageErrorTag_1 = new pageerror_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, pageErrorTag_1);
        pageErrorTag_1.setJspContext(_jspx_page_context);
        pageErrorTag_1.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, pageErrorTag_1);
        return false;
    }

    /**
     * Warning slot. The pattern matches the error slot.
     */
    private boolean _jspx_meth_wms_pageWarning_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        pagewarning_tag pageWarningTag_1 = new pagewarning_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, pageWarningTag_1);
        pageWarningTag_1.setJspContext(_jspx_page_context);
        pageWarningTag_1.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, pageWarningTag_1);
        return false;
    }

    /**
     * Information slot, the last of the three message slots.
     */
    private boolean _jspx_meth_wms_pageInformation_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        pageinformation_tag pageInformationTag_1 = new pageinformation_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, pageInformationTag_1);
        pageInformationTag_1.setJspContext(_jspx_page_context);
        pageInformationTag_1.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, pageInformationTag_1);
        return false;
    }

    /**
     * Description text inside the lead paragraph next to the logo, obj description.
     */
    private boolean _jspx_meth_m_getLocaleString_2(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_2 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_2);
        _jspx_th_m_getLocaleString_2.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_2.setObj("description");
        _jspx_th_m_getLocaleString_2.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_2.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_2);
        return false;
    }

    /**
     * Bold heading above the mode radios, obj connectionType.
     */
    private boolean _jspx_meth_m_getLocaleString_3(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_3 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_3);
        _jspx_th_m_getLocaleString_3.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_3.setObj("connectionType");
        _jspx_th_m_getLocaleString_3.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_3.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_3);
        return false;
    }

    /**
     * Label text of the MPEG-TS radio, obj encoderUseMpegTs.
     */
    private boolean _jspx_meth_m_getLocaleString_4(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_4 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_4);
        _jspx_th_m_getLocaleString_4.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_4.setObj("encoderUseMpegTs");
        _jspx_th_m_getLocaleString_4.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_4.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_4);
        return false;
    }

    /**
     * Stream-name editor, required. Its id is what the script reads as #publishersStreamFileName
     * and toggles as read-only.
     */
    private boolean _jspx_meth_wms_editProperty_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        editproperty_tag editPropertyTag_1 = new editproperty_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, editPropertyTag_1);
        editPropertyTag_1.setJspContext(_jspx_page_context);
        editPropertyTag_1.setRequired("true");
        editPropertyTag_1.setPage("appconfig.publishers.encoders.jvc");
        editPropertyTag_1.setObj("publishersStreamFileName");
        editPropertyTag_1.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, editPropertyTag_1);
        return false;
    }

    /**
     * Port editor, required, with readonly passed as the string "false". The script reads it as
     * #mpegTsUdpPort.
     */
    private boolean _jspx_meth_wms_editProperty_1(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        editproperty_tag editPropertyTag_2 = new editproperty_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, editPropertyTag_2);
        editPropertyTag_2.setJspContext(_jspx_page_context);
        editPropertyTag_2.setReadonly("false");
        editPropertyTag_2.setRequired("true");
        editPropertyTag_2.setPage("appconfig.publishers.encoders.jvc");
        editPropertyTag_2.setObj("mpegTsUdpPort");
        editPropertyTag_2.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, editPropertyTag_2);
        return false;
    }

    /**
     * Button tag with an icon class, obj CreateConnectionTS, and onClick set to
     * doMpegTsValidation.
     */
    private boolean _jspx_meth_wms_buttonPrimary_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        buttonprimary_tag buttonPrimaryTag_0 = new buttonprimary_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, buttonPrimaryTag_0);
        buttonPrimaryTag_0.setJspContext(_jspx_page_context);
        buttonPrimaryTag_0.setIcon("fa fa-video-camera");
        buttonPrimaryTag_0.setPage("appconfig.publishers.encoders.jvc");
        buttonPrimaryTag_0.setObj("CreateConnectionTS");
        buttonPrimaryTag_0.setOnClick("javascript:doMpegTsValidation()");
        buttonPrimaryTag_0.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, buttonPrimaryTag_0);
        return false;
    }

    /**
     * Label text of the RTMP radio, obj encoderUseRtmp.
     */
    private boolean _jspx_meth_m_getLocaleString_5(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_5 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_5);
        _jspx_th_m_getLocaleString_5.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_5.setObj("encoderUseRtmp");
        _jspx_th_m_getLocaleString_5.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_5.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_5);
        return false;
    }

    /**
     * Intro text of the RTMP section, obj rtmp.
     */
    private boolean _jspx_meth_m_getLocaleString_6(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_6 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_6);
        _jspx_th_m_getLocaleString_6.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_6.setObj("rtmp");
        _jspx_th_m_getLocaleString_6.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_6.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_6);
        return false;
    }

    private boolean _jspx_meth_m_getLocaleString_7(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_7 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_7);
        _jspx_th_m_getLocaleString_7.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_7.setObj("rtmpURL");
        _jspx_th_m_getLocaleString_7.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_7.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_7);
        return false;
    }

    /**
     * Text under the URL line, obj rtmpStreamName.
     */
    private boolean _jspx_meth_m_getLocaleString_8(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_8 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_8);
        _jspx_th_m_getLocaleString_8.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_8.setObj("rtmpStreamName");
        _jspx_th_m_getLocaleString_8.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_8.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_8);
        return false;
    }

    /**
     * First muted note, obj note.
     */
    private boolean _jspx_meth_m_getLocaleString_9(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_9 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_9);
        _jspx_th_m_getLocaleString_9.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_9.setObj("note");
        _jspx_th_m_getLocaleString_9.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_9.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_9);
        return false;
    }

    /**
     * Second muted note, obj note2.
     */
    private boolean _jspx_meth_m_getLocaleString_10(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_10 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_10);
        _jspx_th_m_getLocaleString_10.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_10.setObj("note2");
        _jspx_th_m_getLocaleString_10.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_10.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_10);
        return false;
    }

    /**
     * Paragraph above the email box, obj descriptionEmail.
     */
    private boolean _jspx_meth_m_getLocaleString_11(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_11 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_11);
        _jspx_th_m_getLocaleString_11.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_11.setObj("descriptionEmail");
        _jspx_th_m_getLocaleString_11.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_11.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_11);
        return false;
    }

    /**
     * Pooled JSTL message tag with only a key. The tag has no body, so only doEndTag matters: it
     * looks up common.email and writes the text where the button label goes.
     */
    private boolean _jspx_meth_fmt_message_0(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_fmt_message_0 = (MessageTag) _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey.get(MessageTag.class);
        _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
        _jspx_th_fmt_message_0.setParent(null);
        _jspx_th_fmt_message_0.setKey("common.email");
        int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
        if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey.reuse(_jspx_th_fmt_message_0);
            return true;
        }
        _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey.reuse(_jspx_th_fmt_message_0);
        return false;
    }

    /**
     * Help text under the email row, obj tableFooter.
     */
    private boolean _jspx_meth_m_getLocaleString_12(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_12 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_12);
        _jspx_th_m_getLocaleString_12.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_12.setObj("tableFooter");
        _jspx_th_m_getLocaleString_12.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_12.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_12);
        return false;
    }

    /**
     * Label in front of the URL field, followed by a line break, obj rtmpCopy.
     */
    private boolean _jspx_meth_m_getLocaleString_13(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_13 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_13);
        _jspx_th_m_getLocaleString_13.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_13.setObj("rtmpCopy");
        _jspx_th_m_getLocaleString_13.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_13.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_13);
        return false;
    }

    /**
     * Bold heading of the last block, obj configureEncoder.
     */
    private boolean _jspx_meth_m_getLocaleString_14(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_14 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_14);
        _jspx_th_m_getLocaleString_14.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_14.setObj("configureEncoder");
        _jspx_th_m_getLocaleString_14.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_14.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_14);
        return false;
    }

    /**
     * Text of the last block, obj configureEncoder2.
     */
    private boolean _jspx_meth_m_getLocaleString_15(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_15 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_15);
        _jspx_th_m_getLocaleString_15.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_15.setObj("configureEncoder2");
        _jspx_th_m_getLocaleString_15.setPage("appconfig.publishers.encoders.jvc");
        _jspx_th_m_getLocaleString_15.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_15);
        return false;
    }

    /**
     * Sets dupStreamFileNameError from common StreamFileName.dup. It uses the same buffered-body
     * capture as queryParam.
     */
    private boolean _jspx_meth_c_set_3(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_3 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_3.setPageContext(_jspx_page_context);
        _jspx_th_c_set_3.setParent(null);
        _jspx_th_c_set_3.setVar("dupStreamFileNameError");
        int _jspx_eval_c_set_3 = _jspx_th_c_set_3.doStartTag();
        if (_jspx_eval_c_set_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_3.setBodyContent((BodyContent) out);
                _jspx_th_c_set_3.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                if (_jspx_meth_m_getLocaleString_18(_jspx_th_c_set_3, _jspx_page_context))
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
     * Nested text for dupStreamFileNameError, written into the parent set tag's buffer.
     */
    private boolean _jspx_meth_m_getLocaleString_18(JspTag _jspx_th_c_set_3,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_18 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_18);
        _jspx_th_m_getLocaleString_18.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_18.setParent(_jspx_th_c_set_3);
        _jspx_th_m_getLocaleString_18.setObj("StreamFileName.dup");
        _jspx_th_m_getLocaleString_18.setPage("common");
        _jspx_th_m_getLocaleString_18.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_18);
        return false;
    }

    /**
     * Sets blankNameError. The script uses it both for a blank stream name and for a blank camera
     * address.
     */
    private boolean _jspx_meth_c_set_4(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_4 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_4.setPageContext(_jspx_page_context);
        _jspx_th_c_set_4.setParent(null);
        _jspx_th_c_set_4.setVar("blankNameError");
        int _jspx_eval_c_set_4 = _jspx_th_c_set_4.doStartTag();
        if (_jspx_eval_c_set_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_4.setBodyContent((BodyContent) out);
                _jspx_th_c_set_4.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                if (_jspx_meth_m_getLocaleString_19(_jspx_th_c_set_4, _jspx_page_context))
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
     * Nested text common emptyField for blankNameError.
     */
    private boolean _jspx_meth_m_getLocaleString_19(JspTag _jspx_th_c_set_4,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_19 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_19);
        _jspx_th_m_getLocaleString_19.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_19.setParent(_jspx_th_c_set_4);
        _jspx_th_m_getLocaleString_19.setObj("emptyField");
        _jspx_th_m_getLocaleString_19.setPage("common");
        _jspx_th_m_getLocaleString_19.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_19);
        return false;
    }

    /**
     * Sets invalidNameError, which validateStreamName shows after the prefix "Stream File: ".
     */
    private boolean _jspx_meth_c_set_5(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_5 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_5.setPageContext(_jspx_page_context);
        _jspx_th_c_set_5.setParent(null);
        _jspx_th_c_set_5.setVar("invalidNameError");
        int _jspx_eval_c_set_5 = _jspx_th_c_set_5.doStartTag();
        if (_jspx_eval_c_set_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_5.setBodyContent((BodyContent) out);
                _jspx_th_c_set_5.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                if (_jspx_meth_m_getLocaleString_20(_jspx_th_c_set_5, _jspx_page_context))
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
     * Nested text common invalidFileName for invalidNameError.
     */
    private boolean _jspx_meth_m_getLocaleString_20(JspTag _jspx_th_c_set_5,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_20 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_20);
        _jspx_th_m_getLocaleString_20.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_20.setParent(_jspx_th_c_set_5);
        _jspx_th_m_getLocaleString_20.setObj("invalidFileName");
        _jspx_th_m_getLocaleString_20.setPage("common");
        _jspx_th_m_getLocaleString_20.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_20);
        return false;
    }

    /**
     * Sets invalidNameLengthError, shown when isValidFileNameLength fails.
     */
    private boolean _jspx_meth_c_set_6(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_6 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_6.setPageContext(_jspx_page_context);
        _jspx_th_c_set_6.setParent(null);
        _jspx_th_c_set_6.setVar("invalidNameLengthError");
        int _jspx_eval_c_set_6 = _jspx_th_c_set_6.doStartTag();
        if (_jspx_eval_c_set_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_6 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_6.setBodyContent((BodyContent) out);
                _jspx_th_c_set_6.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                if (_jspx_meth_m_getLocaleString_21(_jspx_th_c_set_6, _jspx_page_context))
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
     * Nested text common invalidFileNameLength.
     */
    private boolean _jspx_meth_m_getLocaleString_21(JspTag _jspx_th_c_set_6,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_21 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_21);
        _jspx_th_m_getLocaleString_21.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_21.setParent(_jspx_th_c_set_6);
        _jspx_th_m_getLocaleString_21.setObj("invalidFileNameLength");
        _jspx_th_m_getLocaleString_21.setPage("common");
        _jspx_th_m_getLocaleString_21.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_21);
        return false;
    }

    /**
     * Sets blankPortError, shown when the trimmed port is empty.
     */
    private boolean _jspx_meth_c_set_7(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_7 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_7.setPageContext(_jspx_page_context);
        _jspx_th_c_set_7.setParent(null);
        _jspx_th_c_set_7.setVar("blankPortError");
        int _jspx_eval_c_set_7 = _jspx_th_c_set_7.doStartTag();
        if (_jspx_eval_c_set_7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_7 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_7.setBodyContent((BodyContent) out);
                _jspx_th_c_set_7.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                if (_jspx_meth_m_getLocaleString_22(_jspx_th_c_set_7, _jspx_page_context))
                    return true;
                out.write('\n');
                int evalDoAfterBody = _jspx_th_c_set_7.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_c_set_7 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
        }
        if (_jspx_th_c_set_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_7);
            return true;
        }
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_7);
        return false;
    }

    /**
     * Nested text common emptyField, the same key as blankNameError, captured into a separate
     * variable.
     */
    private boolean _jspx_meth_m_getLocaleString_22(JspTag _jspx_th_c_set_7,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_22 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_22);
        _jspx_th_m_getLocaleString_22.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_22.setParent(_jspx_th_c_set_7);
        _jspx_th_m_getLocaleString_22.setObj("emptyField");
        _jspx_th_m_getLocaleString_22.setPage("common");
        _jspx_th_m_getLocaleString_22.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_22);
        return false;
    }

    /**
     * Sets notANumberError, shown when isNaN rejects the port.
     */
    private boolean _jspx_meth_c_set_8(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_8 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_8.setPageContext(_jspx_page_context);
        _jspx_th_c_set_8.setParent(null);
        _jspx_th_c_set_8.setVar("notANumberError");
        int _jspx_eval_c_set_8 = _jspx_th_c_set_8.doStartTag();
        if (_jspx_eval_c_set_8 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_8 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_8.setBodyContent((BodyContent) out);
                _jspx_th_c_set_8.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                if (_jspx_meth_m_getLocaleString_23(_jspx_th_c_set_8, _jspx_page_context))
                    return true;
                out.write('\n');
                int evalDoAfterBody = _jspx_th_c_set_8.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_c_set_8 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
        }
        if (_jspx_th_c_set_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_8);
            return true;
        }
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_8);
        return false;
    }

    /**
     * Nested text common invalidNumber.
     */
    private boolean _jspx_meth_m_getLocaleString_23(JspTag _jspx_th_c_set_8,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_23 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_23);
        _jspx_th_m_getLocaleString_23.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_23.setParent(_jspx_th_c_set_8);
        _jspx_th_m_getLocaleString_23.setObj("invalidNumber");
        _jspx_th_m_getLocaleString_23.setPage("common");
        _jspx_th_m_getLocaleString_23.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_23);
        return false;
    }

    /**
     * Sets invalidPortRangeError, shown for ports below 1 or above 65535.
     */
    private boolean _jspx_meth_c_set_9(PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        SetTag _jspx_th_c_set_9 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
        _jspx_th_c_set_9.setPageContext(_jspx_page_context);
        _jspx_th_c_set_9.setParent(null);
        _jspx_th_c_set_9.setVar("invalidPortRangeError");
        int _jspx_eval_c_set_9 = _jspx_th_c_set_9.doStartTag();
        if (_jspx_eval_c_set_9 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
            if (_jspx_eval_c_set_9 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                out = _jspx_page_context.pushBody();
                _jspx_th_c_set_9.setBodyContent((BodyContent) out);
                _jspx_th_c_set_9.doInitBody();
            }
            do {
                out.write('\n');
                out.write('\t');
                if (_jspx_meth_m_getLocaleString_24(_jspx_th_c_set_9, _jspx_page_context))
                    return true;
                out.write('\n');
                int evalDoAfterBody = _jspx_th_c_set_9.doAfterBody();
                if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
            } while (true);
            if (_jspx_eval_c_set_9 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
                out = _jspx_page_context.popBody();
        }
        if (_jspx_th_c_set_9.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
            _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_9);
            return true;
        }
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_9);
        return false;
    }

    /**
     * Nested text common port.error.
     */
    private boolean _jspx_meth_m_getLocaleString_24(JspTag _jspx_th_c_set_9,
            PageContext _jspx_page_context) throws Throwable {
        PageContext pageContext = _jspx_page_context;
        JspWriter out = _jspx_page_context.getOut();
        getlocalestring_tag _jspx_th_m_getLocaleString_24 = new getlocalestring_tag();
        AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_24);
        _jspx_th_m_getLocaleString_24.setJspContext(_jspx_page_context);
        _jspx_th_m_getLocaleString_24.setParent(_jspx_th_c_set_9);
        _jspx_th_m_getLocaleString_24.setObj("port.error");
        _jspx_th_m_getLocaleString_24.setPage("common");
        _jspx_th_m_getLocaleString_24.doTag();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_m_getLocaleString_24);
        return false;
    }

    private static String jsEscape(String s) {
        if (s == null)
            return null;
        // The capacity is the input length. Each escaped character takes six characters, so
        // escaping grows the builder past it.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '/' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Body fragment of the re:mark tag.
    private class BodyTag0 extends JspFragmentHelper {
        /**
         * Parent tag, also passed to the superclass.
         */
        private JspTag _jspx_parent;
        /**
         * Counter of pushed bodies; null for the mark tag's fragment.
         */
        private int[] _jspx_push_body_count;

        /**
         * discriminator selects which invokeN body runs. This page has only body 0.
         */
        public BodyTag0(int discriminator, JspContext jspContext, JspTag _jspx_parent,
                int[] _jspx_push_body_count) {
            super(discriminator, jspContext, _jspx_parent);
            this._jspx_parent = _jspx_parent;
            this._jspx_push_body_count = _jspx_push_body_count;
        }

        /**
         * Body of discriminator 0: one fixed sentence, written to whichever writer invoke chose.
         * It returns false, and invoke ignores the result.
         */
        public boolean invoke0(JspWriter out) throws Throwable {
            out.write("hidden attributes are added to query params so don't include them on AJAX calls");
            return false;
        }

        /**
         * Runs the fragment. Given a writer, pushBody(writer) redirects output to it and the
         * finally block pops it again. Given null, output goes to the context's current writer and
         * nothing is pushed or popped. The JspContext is registered in the EL context before the
         * body runs.
         */
        public void invoke(Writer writer) throws JspException {
            JspWriter out = null;
            if (writer != null) {
                out = this.jspContext.pushBody(writer);
            } else {
                out = this.jspContext.getOut();
            }
            try {
                this.jspContext.getELContext().putContext(JspContext.class, this.jspContext);
                // Only case 0 exists, so any other discriminator writes nothing.
                switch (this.discriminator) {
                case 0:
                    invoke0(out);
                    break;
                }
            } catch (Throwable e) {
                // SkipPageException passes through unchanged so the page can end quietly. Any
                // other throwable is wrapped in JspException.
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
