/*
 * Renders a pan/tilt/zoom control dialog for one stream: an HTML modal with a polling image
 * preview, direction and zoom buttons, and inline script that sends each button press to the
 * server as a POST. `_jspInit` caches the expression factory and annotation processor.
 * `_jspService` then writes the markup in order, running localized-text and button tags between
 * the static chunks. It inserts the request-scoped values `vhost`, `appName`, `instanceName`,
 * `streamName` and `refreshRate` into the script, escaped for JavaScript in the image-polling code
 * and URL-encoded in the command URLs. Errors clear the unflushed buffer before being handed to
 * the page context, and the finally block returns the page context to the factory on every path.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.sourcecontrol;

import com.lanteza.util.TaglibUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jsp.tag.web.wmsform.buttonprimary_tag;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;

public final class index_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Binds the EL function `wmsutil:urlEncode(String)` to `TaglibUtils.urlEncode`. Only the
   * command-URL evaluations pass this mapper, so only they can resolve
   * `${wmsutil:urlEncode(...)}`. The plain `${vhost}`-style evaluations call no function and pass
   * null instead.
   */
  private static ProtectedFunctionMapper urlEncodeMap = ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", TaglibUtils.class, "urlEncode", new Class[] {String.class});
	
  /**
   * Shared by every request. It hands out and takes back page contexts in `_jspService` and
   * supplies the application context in `_jspInit`.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Page and tag resources this page includes, returned by `getDependants` so the container can
   * check them for changes alongside this page.
   */
  private static List<String> _jspx_dependants;

  static {
    // Capacity 4 matches the four entries added below.
    _jspx_dependants = new ArrayList<>(4);
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonprimary.tag");
  }

  /**
   * Set once in `_jspInit` from the application's JSP context, so it is only available after init
   * has run.
   */
  private ExpressionFactory elExpressionFactory;
  /**
   * Read by every tag lifecycle call in `_jspService`, so `_jspInit` must run before the first
   * request.
   */
  private AnnotationProcessor annotationProcessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
elExpressionFactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
// Looked up as a servlet-context attribute keyed by the processor's class name, and then passed to
// `AnnotationHelper` around each tag's use.
annotationProcessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Nothing is held that needs releasing.
   */
  public void _jspDestroy() {
  }

  // Escapes a value for use inside a double-quoted JavaScript string literal
  private static String escapeJs(String value) {
    // A null value comes back as null rather than as an empty string, so the caller sees exactly
    // what the expression produced.
    if (value == null) {
      return null;
    }
    // Sized to the input length as a starting point. The builder grows when escaping adds
    // characters, for example a quote that becomes two characters.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Each input character is examined once and mapped on its own, so an already-escaped
      // sequence is not escaped twice. Example: `a"b<c` becomes `a\"b\x3cc`, which stays inside a
      // double-quoted literal and contains no literal `<`.
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        // Writing `<` and `>` as hex escapes means a value containing `</script>` reaches the
        // browser without a literal tag. The HTML parser therefore cannot end the script element
        // early.
        case '<': sb.append("\\x3c"); break;
        case '>': sb.append("\\x3e"); break;
        // A raw CR or LF inside a quoted JavaScript string is a syntax error, so both are turned
        // into their escape sequences.
        case '\r': sb.append("\\r"); break;
        case '\n': sb.append("\\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Writes the whole dialog in document order. Markup, tag output and evaluated expressions are
   * interleaved on the same writer, so moving a write changes where its text lands in the page.
   */
  public void _jspService(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException {

    final PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    JspWriter out = null;
    final java.lang.Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
      // Set before the page context is obtained, so the writer it creates produces HTML output.
      response.setContentType("text/html");
      // No error page, a session is requested, there is an 8192-character buffer, and autoflush is
      // on. Output stays in the buffer until it fills, which is what lets the catch block discard
      // a partly written page.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Leading line breaks, sent before the modal markup starts.
      out.write("\n\n\n\n\n\n\n\n");
      // Opens the modal. The header close button calls `panTiltZoomClose`, which the script at the
      // end of the page defines.
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n<div id=\"panTiltZoomModal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"panTiltZoomModalLabel\" aria-hidden=\"true\">\r\n\t<div class=\"modal-dialog\">\r\n\t\t<div class=\"modal-content\">\r\n\t\t\t<form class=\"form-modal\"><fieldset>\r\n\t\t\t\t<div class=\"modal-header\">\r\n\t\t\t\t\t<button type=\"button\" class=\"close\" onClick=\"javascript:panTiltZoomClose()\">x</button>\r\n\t\t\t\t\t<h4 id=\"panTiltZoomModalLabel\" class=\"modal-title\">");

// Each tag follows the same order: construct, `postConstruct`, bind to the page context, set
// attributes, `doTag`, `preDestroy`. A fresh instance is used per occurrence, so no tag state
// carries between uses. This one is given page `pantiltzoom` and key `pantiltzoomdialog.title`.
final getlocalestring_tag _jspx_th_tag_wmsform_getlocaleString_0 = new getlocalestring_tag();
AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_tag_wmsform_getlocaleString_0);
_jspx_th_tag_wmsform_getlocaleString_0.setJspContext(pageContext);
_jspx_th_tag_wmsform_getlocaleString_0.setPage("pantiltzoom");
_jspx_th_tag_wmsform_getlocaleString_0.setObj("pantiltzoomdialog.title");
_jspx_th_tag_wmsform_getlocaleString_0.doTag();
AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_tag_wmsform_getlocaleString_0);
      out.write("</h4> ");
      out.write("\r\n\t\t\t\t</div>\r\n\t\t\t\t<div class=\"modal-body\">\r\n\t\t\t\t\t<p class=\"breakall\">");

// Same tag sequence, with key `pantiltzoomdialog.message`, writing into the dialog body paragraph.
final getlocalestring_tag _jspx_th_tag_wmsform_getlocaleString_1 = new getlocalestring_tag();
AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_tag_wmsform_getlocaleString_1);
_jspx_th_tag_wmsform_getlocaleString_1.setJspContext(pageContext);
_jspx_th_tag_wmsform_getlocaleString_1.setPage("pantiltzoom");
_jspx_th_tag_wmsform_getlocaleString_1.setObj("pantiltzoomdialog.message");
_jspx_th_tag_wmsform_getlocaleString_1.doTag();
AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_tag_wmsform_getlocaleString_1);
      out.write(" </p>\r\n");
      // Each d-pad and zoom div calls one of the `ptz*` functions in the script. The `img` with id
      // `image` is the element that `loadImage` fills with each fetched frame.
      out.write("\t\t\t\t\t<div id=\"ptz-preview\">\r\n\t\t\t\t\t\r\n\t\t\t\t\t</div>\r\n\t\t\t\t\t<div id=\"ptz-controls\">\r\n\t\t\t\t\t\t<div id=\"ptz-dpad\">\r\n\t\t\t\t\t\t\t<div id=\"ptz-dpad-top\" onclick=\"javascript:ptzUp();\"></div>\r\n\t\t\t\t\t\t\t<div id=\"ptz-dpad-left\" onclick=\"javascript:ptzLeft();\"></div>\r\n\t\t\t\t\t\t\t<div id=\"ptz-dpad-center\" onclick=\"javascript:ptzRecallHome();\"></div>\r\n\t\t\t\t\t\t\t<div id=\"ptz-dpad-right\" onclick=\"javascript:ptzRight();\"></div>\r\n\t\t\t\t\t\t\t<div id=\"ptz-dpad-bottom\" onclick=\"javascript:ptzDown();\"></div>\r\n\t\t\t\t\t\t</div>\r\n\t\t\t\t\t\t<div id=\"ptz-zoom\">\r\n\t\t\t\t\t\t\t<div id=\"ptz-zoom-in\" onclick=\"javascript:ptzZoomIn();\"></div>\r\n\t\t\t\t\t\t\t<div id=\"ptz-zoom-out\" onclick=\"javascript:ptzZoomOut();\"></div>\r\n\t\t\t\t\t\t</div>\r\n\t\t\t\t\t</div>\r\n\t\t\t\t\t<div id=\"imageCapture\">\r\n\t\t\t\t\t\t<img src=\"\" style=\"width:auto; height:180px;\" id=\"image\"/>\r\n\t\t\t\t\t</div>\r\n\t\t\t\t\t\r\n\t\t\t\t\t<div id=\"cameraWarning\" class=\"alert alert-warning\" > \r\n\t\t\t\t\t\t<p class=\"text-warning\">");

// Same tag sequence, with key `pantiltzoomdialog.warning`, inside the warning alert box.
final getlocalestring_tag _jspx_th_tag_wmsform_getlocaleString_2 = new getlocalestring_tag();
AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_tag_wmsform_getlocaleString_2);
_jspx_th_tag_wmsform_getlocaleString_2.setJspContext(pageContext);
_jspx_th_tag_wmsform_getlocaleString_2.setPage("pantiltzoom");
_jspx_th_tag_wmsform_getlocaleString_2.setObj("pantiltzoomdialog.warning");
_jspx_th_tag_wmsform_getlocaleString_2.doTag();
AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_tag_wmsform_getlocaleString_2);
      out.write("</p>\r\n\t\t\t\t\t</div>\r\n\t\t\t\t</div>\r\n\t\t\t\t<div class=\"modal-footer\">\r\n\t\t\t\t\t");

// A button tag given page `common`, key `close` and an onClick of `panTiltZoomClose()`. It
// therefore takes the same path as the header's close button, stopping polling before hiding the
// modal.
final buttonprimary_tag _jspx_th_tag_wmsform_buttonPrimarypanTiltZoominlineClose_0 = new buttonprimary_tag();
AnnotationHelper.postConstruct(annotationProcessor, _jspx_th_tag_wmsform_buttonPrimarypanTiltZoominlineClose_0);
_jspx_th_tag_wmsform_buttonPrimarypanTiltZoominlineClose_0.setJspContext(pageContext);
_jspx_th_tag_wmsform_buttonPrimarypanTiltZoominlineClose_0.setPage("common");
_jspx_th_tag_wmsform_buttonPrimarypanTiltZoominlineClose_0.setObj("close");
_jspx_th_tag_wmsform_buttonPrimarypanTiltZoominlineClose_0.setOnClick("javascript:panTiltZoomClose();");
_jspx_th_tag_wmsform_buttonPrimarypanTiltZoominlineClose_0.doTag();
AnnotationHelper.preDestroy(annotationProcessor, _jspx_th_tag_wmsform_buttonPrimarypanTiltZoominlineClose_0);
      // Closes the form and modal containers opened in the first markup chunk.
      out.write("\r\n\t\t\t\t</div>\r\n\t\t\t</fieldset></form>\r\n\t\t</div>\r\n\t</div>\r\n</div>\r\n");
      // On document ready the script shows the modal, hooks the modal's hidden event to
      // `stopPolling`, and starts polling. `loadImage` schedules its next run with `setTimeout`
      // only while `keepPolling` is true. It does so right after sending its request, not after
      // the reply. `stopPolling` clears the flag and cancels any pending timeout, so closing the
      // modal ends the chain.
      out.write("\r\n<script type=\"text/javascript\">\r\n\r\nvar refreshIntervalId = null;\r\nvar keepPolling = false;\r\n\r\n$(document).ready(function() {\r\n\t$(\"#panTiltZoomModal\").modal('show');\r\n\t$('#panTiltZoomModal').on('hidden.bs.modal', function() \r\n\t\t{\r\n\t\t\tstopPolling();\r\n\t    });\r\n\tstartPolling();\r\n})\r\n\r\nfunction startPolling()\r\n{\r\n\tkeepPolling = true;\r\n\tloadImage();\r\n}\r\n\r\nfunction stopPolling()\r\n{\r\n\tkeepPolling = false;\r\n\tif (refreshIntervalId != null)\r\n\t{\r\n\t\tclearTimeout(refreshIntervalId);\r\n\t\trefreshIntervalId = null;\r\n\t}\r\n}\r\n\r\nfunction panTiltZoomClose() {\r\n\tstopPolling();\t\r\n\t$(\"#panTiltZoomModal\").modal('hide');\r\n}\r\n\r\nfunction loadImage()\r\n{\r\n\tvar vhost = \"");
      // `${vhost}` is evaluated without a function mapper and passed through `escapeJs` before
      // landing between double quotes. Example: a vhost of `a"b` is written as `a\"b`. The browser
      // then applies `encodeURIComponent` when building the image URL.
      out.write(escapeJs((String) PageContextImpl.proprietaryEvaluate("${vhost}", String.class, (PageContext) _jspx_page_context, null, false)));
      out.write("\";\r\n\tvar appName = \"");
      // Same escaping for `appName`, which becomes the `appName` query parameter of the image
      // request.
      out.write(escapeJs((String) PageContextImpl.proprietaryEvaluate("${appName}", String.class, (PageContext) _jspx_page_context, null, false)));
      out.write("\";\r\n\tvar instanceName = \"");
      // `instanceName` is sent under the query name `instance`.
      out.write(escapeJs((String) PageContextImpl.proprietaryEvaluate("${instanceName}", String.class, (PageContext) _jspx_page_context, null, false)));
      out.write("\";\r\n\tvar streamName = \"");
      // `streamName` is sent under the query name `stream`.
      out.write(escapeJs((String) PageContextImpl.proprietaryEvaluate("${streamName}", String.class, (PageContext) _jspx_page_context, null, false)));
      out.write("\";\r\n\tvar refreshRate = \"");
      // `refreshRate` is written as a string literal and later passed to `setTimeout` as the delay
      // between image requests.
      out.write(escapeJs((String) PageContextImpl.proprietaryEvaluate("${refreshRate}", String.class, (PageContext) _jspx_page_context, null, false)));
      // In the done handler, a string reply that begins with `redirectLoginString` sends the
      // browser to `login.htm`, keeping the current hash. Any other non-empty reply is treated as
      // base64 JPEG data and set as the preview image. An empty reply leaves the previous frame in
      // place, and a failed request is only logged.
      out.write("\";\r\n\t$.ajax({\r\n\t\turl:\"sourceControlDialog/getImage.jsdata?vhost=\" + encodeURIComponent(vhost) + \"&appName=\" + encodeURIComponent(appName) + \"&instance=\" + encodeURIComponent(instanceName) + \"&stream=\" + encodeURIComponent(streamName),\r\n        context: document.body,\r\n        global: false\r\n\t}).fail(function(jqXHR, textStatus) {\r\n\t\tconsole.log(\"failed to get image\");\r\n\t}).done(function(data, textStatus, jqXHR) {\r\n\t\tif (!(data instanceof Object) && data.substring(0, redirectLoginString.length) == redirectLoginString) {\r\n\t\t\tdocument.location = \"login.htm\" + location.hash;\r\n\t\t\treturn;\r\n\t\t}\r\n\t\tif (data.length > 0)\r\n\t\t\tdocument.images['image'].src = \"data:image/jpeg;base64,\" + data;\r\n\t});\t\r\n\tif (keepPolling)\r\n\t\trefreshIntervalId = setTimeout(loadImage, refreshRate);\r\n}");
      out.write("\r\n\t\r\nfunction ptzUp() {\r\n\t$.ajax({\r\n\t\ttype: \"POST\",\r\n\t\turl:\"sourceControlDialog/panTilt?vhost=");
      // Command URLs are built here on the server. Each value goes through `wmsutil:urlEncode` and
      // is written straight into the JavaScript string, unlike the image URL, which is encoded in
      // the browser. The same four parameters are repeated in every command function below.
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&appName=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&instance=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(instanceName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&stream=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(streamName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      // `ptzUp` posts to `panTilt` with `direction=PanTiltUp`. The other direction functions
      // differ only in the direction value and their log text.
      out.write("&direction=PanTiltUp\",\r\n\t\tcontext: document.body,\r\n\t\tglobal: false\r\n\t}).fail(function(jqXHR, testStatus) {\r\n\t\tconsole.log(\"failed to tilt up\");\r\n\t}).done(function(data, textStatus, jqXHR){\r\n\t\tconsole.log(\"Tilted up\");\r\n\t});\r\n}\r\n\r\nfunction ptzRight() {\r\n\t$.ajax({\r\n\t\ttype: \"POST\",\r\n\t\turl:\"sourceControlDialog/panTilt?vhost=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&appName=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&instance=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(instanceName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&stream=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(streamName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      // `ptzRight` sends `PanTiltRight`.
      out.write("&direction=PanTiltRight\",\r\n\t\tcontext: document.body,\r\n\t\tglobal: false\r\n\t}).fail(function(jqXHR, testStatus) {\r\n\t\tconsole.log(\"failed to pan right\");\r\n\t}).done(function(data, textStatus, jqXHR){\r\n\t\tconsole.log(\"pan right\");\r\n\t});\r\n}\r\n\r\nfunction ptzDown() {\r\n\t$.ajax({\r\n\t\ttype: \"POST\",\r\n\t\turl:\"sourceControlDialog/panTilt?vhost=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&appName=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&instance=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(instanceName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&stream=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(streamName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      // `ptzDown` sends `PanTiltDown`.
      out.write("&direction=PanTiltDown\",\r\n\t\tcontext: document.body,\r\n\t\tglobal: false\r\n\t}).fail(function(jqXHR, testStatus) {\r\n\t\tconsole.log(\"failed to tilt Down\");\r\n\t}).done(function(data, textStatus, jqXHR){\r\n\t\tconsole.log(\"Tilted Down\");\r\n\t});\r\n}\r\n\r\nfunction ptzLeft() {\r\n\t$.ajax({\r\n\t\ttype: \"POST\",\r\n\t\turl:\"sourceControlDialog/panTilt?vhost=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&appName=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&instance=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(instanceName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&stream=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(streamName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      // `ptzLeft` sends `PanTiltLeft`.
      out.write("&direction=PanTiltLeft\",\r\n\t\tcontext: document.body,\r\n\t\tglobal: false\r\n\t}).fail(function(jqXHR, testStatus) {\r\n\t\tconsole.log(\"failed to pan left\");\r\n\t}).done(function(data, textStatus, jqXHR){\r\n\t\tconsole.log(\"Panned left\");\r\n\t});\t\r\n}\r\n\r\nfunction ptzRecallHome() {\r\n\t$.ajax({\r\n\t\ttype: \"POST\",\r\n\t\turl:\"sourceControlDialog/panTilt?vhost=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&appName=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&instance=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(instanceName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&stream=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(streamName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      // `ptzRecallHome`, bound to the d-pad center, sends `PanTiltHome` to the same `panTilt`
      // endpoint. The zoom functions that follow post to `zoom` instead.
      out.write("&direction=PanTiltHome\",\r\n\t\tcontext: document.body,\r\n\t\tglobal: false\r\n\t}).fail(function(jqXHR, testStatus) {\r\n\t\tconsole.log(\"failed to pan home\");\r\n\t}).done(function(data, textStatus, jqXHR){\r\n\t\tconsole.log(\"panned home\");\r\n\t});\r\n}\r\n\r\nfunction ptzZoomIn() {\r\n\t$.ajax({\r\n\t\ttype: \"POST\",\r\n\t\turl:\"sourceControlDialog/zoom?vhost=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&appName=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&instance=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(instanceName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&stream=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(streamName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      // `ptzZoomIn` sends `ZoomIn` to the `zoom` endpoint.
      out.write("&direction=ZoomIn\",\r\n\t\tcontext: document.body,\r\n\t\tglobal: false\r\n\t}).fail(function(jqXHR, testStatus) {\r\n\t\tconsole.log(\"failed to zoom in\");\r\n\t}).done(function(data, textStatus, jqXHR){\r\n\t\tconsole.log(\"zoomed in\");\r\n\t});\r\n}\r\n\r\nfunction ptzZoomOut() {\r\n\t$.ajax({\r\n\t\ttype: \"POST\",\r\n\t\turl:\"sourceControlDialog/zoom?vhost=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&appName=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&instance=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(instanceName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      out.write("&stream=");
      out.write((String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(streamName)}", String.class, (PageContext) _jspx_page_context, urlEncodeMap, false));
      // `ptzZoomOut` sends `ZoomOut`. This chunk also ends the script element.
      out.write("&direction=ZoomOut\",\r\n\t\tcontext: document.body,\r\n\t\tglobal: false\r\n\t}).fail(function(jqXHR, testStatus) {\r\n\t\tconsole.log(\"failed to zoom out\");\r\n\t}).done(function(data, textStatus, jqXHR){\r\n\t\tconsole.log(\"Zoomed out\");\r\n\t});\t\r\n}\r\n</script>");
    } catch (java.lang.Throwable t) {
      // `SkipPageException` marks a deliberate stop of page processing, so it is neither cleared
      // nor reported.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Discards any unflushed output so a half-rendered dialog is not sent ahead of the error
        // handling. A zero-size buffer has nothing to clear.
        if (out != null && out.getBufferSize() != 0)
          try {
            // An `IOException` while clearing is ignored so that handling of the original
            // throwable still proceeds.
            out.clearBuffer();
          } catch (IOException e) {}
        // The page context is null when `getPageContext` itself failed. In that case there is no
        // context to report through, and the throwable is not passed on here.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success, on error and on skip. It returns the page context and its writer to the
      // factory, including when the context was never obtained.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
