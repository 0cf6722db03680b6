/*
 * Renders the read-only summary of one stream target: a main column with a heading, an edit button
 * shown only to holders of the admin role, and many hidden groups of property views, followed by a
 * help column whose included page is picked by locale. _jspService writes static markup in
 * document order and calls one private method per custom tag. A method returns true only when its
 * tag asks to skip the rest of the page, and _jspService then returns at once. A set tag near the
 * top stores a localized placeholder in the page attribute notSet, which every later property view
 * reads through ${notSet}, so that call must stay ahead of them. Classic tags are borrowed from
 * two pools opened in _jspInit and released in _jspDestroy, while simple tags are built fresh per
 * use. The inner Helper class supplies the fragment bodies of the mark tags, chosen by an index.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.streamtarget;

import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.jasper.runtime.AnnotationHelper;

/**
 * Servlet behind the page. The container calls _jspInit once, _jspService once per request and
 * _jspDestroy at shutdown. Per-request state lives in locals and the page context; the fields
 * below are shared by every request that runs through this instance, so they are only written
 * during init.
 */
public final class ViewBasic_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * One factory shared by all instances. It hands out the page context at the start of
   * _jspService, takes it back in the finally block, and supplies the application's EL expression
   * factory in _jspInit.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of the included page and the tag files this page depends on, returned by getDependants
   * so the runtime can tell when any of them has changed. It is filled once in the static block
   * below and no shown code changes it afterwards.
   */
  private static java.util.List _jspx_dependants;

  static {
    // The initial capacity of 11 equals the eleven paths added below, so the list never has to
    // grow while it is filled.
    _jspx_dependants = new ArrayList(11);
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/jsp/applications/common/streamtarget/ViewBasicConfigs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/rightrailhideshow.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonedit.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/viewproperty.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvalue.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/viewpropertycheckbox.tag");
  }

  /**
   * Pool of authorize tag handlers used by _jspx_meth_authz_005fauthorize_005f0. A handler is
   * taken with get and handed back with reuse, so one instance can serve many requests in turn
   * without being rebuilt.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_authz_authorize_access;
  /**
   * Pool of JSTL set tag handlers used by _jspx_meth_c_005fset_005f0, borrowed and returned the
   * same way as the authorize pool.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_set_var;

  /**
   * EL expression factory of this web application, looked up once in _jspInit through the shared
   * JspFactory.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Annotation processor stored as a servlet context attribute under its own class name.
   * AnnotationHelper receives it right after each simple tag handler is built and again just
   * before the handler is dropped, to run that handler's lifecycle callbacks. It holds null if the
   * context has no such attribute.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the shared list itself, not a copy, so a caller could see or change the same entries
   * this class filled.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Sets up the shared fields before the first request. The work needs the servlet config, which
   * is only present once the servlet has been initialized, so it cannot be done in field
   * initializers.
   */
  public void _jspInit() {
    // Each pool is configured from the servlet config handed to getTagHandlerPool; the two pools
    // are separate instances, so handlers of one tag type never mix with the other.
    _jspx_tagPool_authz_authorize_access = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_set_var = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    // The expression factory is reached through the application's JspApplicationContext, which the
    // factory builds from the servlet context.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Casting a null attribute gives null without error, so a missing attribute leaves the field
    // null rather than failing init.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases all pooled handlers when the page is taken out of service. Neither pool may be used
   * after this call, so it must only run once no request is still inside _jspService.
   */
  public void _jspDestroy() {
    _jspx_tagPool_authz_authorize_access.release();
    _jspx_tagPool_c_set_var.release();
  }

  /**
   * Builds the response for one request. It sets up the page context and its writer, then writes
   * markup and tag output in document order. If a tag method returns true, meaning its tag asked
   * to skip the rest of the page, the method returns without writing anything more; the finally
   * block still releases the page context on that path and on every exception path.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
      // Set before any output is produced, so the header can still be changed; once the response
      // is committed, a content type change has no effect.
      response.setContentType("text/html");
      // Arguments after the servlet, request and response: no error page URL, a session is wanted,
      // an output buffer of 8192 characters, and auto-flush on. With auto-flush, a full buffer is
      // sent to the client instead of raising an overflow, so long pages still render.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      // The second reference is what the catch and finally blocks use. It stays null if
      // getPageContext itself fails, and the catch block checks for that before calling
      // handlePageException.
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Because the page context was created wanting a session, this is the request's session,
      // created on demand if the client had none.
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Keeps the top-level writer apart from out: tag methods can push body writers, and the
      // catch block needs the writer that feeds the response to clear its buffer.
      _jspx_out = out;

      out.write("\n\n\n\n\n\n\n\n");
      // Opens the main column and an empty warnings box that starts hidden. The main column is not
      // closed until after the connection-code group near the end, just before the help column
      // opens.
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n<div class=\"col-md-8 main-content\">\r\n    <div id=\"view.vhostsetup.generic.warnings\" class=\"alert alert-warning with-right-rail\" style=\"display:none\"></div>\r\n\t");
      // The right-rail toggle tag comes first inside the main column. Like every simple tag method
      // in this class it returns false unconditionally, so it can only stop the page by throwing.
      if (_jspx_meth_tag_005fre_005frightRailHideShow_005f0(_jspx_page_context))
        return;
      out.write("\r\n\t<p>");
      // Its output lands between the opening and closing p tags written on either side, forming
      // the page's heading paragraph.
      if (_jspx_meth_tag_005fre_005fgetLocaleString_005f0(_jspx_page_context))
        return;
      out.write("</p>\r\n\t");
      // The edit button sits inside the authorize tag, so only users granted the admin role get
      // the paragraph with the button; everyone else gets nothing in its place.
      if (_jspx_meth_authz_005fauthorize_005f0(_jspx_page_context))
        return;
      out.write("\r\n\t\r\n");
      // Must run before any property view: it fills the page attribute notSet, which all of them
      // read through ${notSet}. Moved below them, each view would evaluate ${notSet} while the
      // attribute is still absent.
      if (_jspx_meth_c_005fset_005f0(_jspx_page_context))
        return;
      out.write("\r\n\r\n");
      // Three mark tags with Helper bodies 0, 1 and 2 follow: a dashed rule, a label, and another
      // dashed rule, in that order.
      if (_jspx_meth_tag_005fre_005fmark_005f0(_jspx_page_context))
        return;
      out.write("\r\n");
      if (_jspx_meth_tag_005fre_005fmark_005f1(_jspx_page_context))
        return;
      out.write("\r\n");
      if (_jspx_meth_tag_005fre_005fmark_005f2(_jspx_page_context))
        return;
      // From here on each property group is a div carrying an attribute that names it and an
      // inline display:none, so none of the views inside is visible until that style is changed on
      // the client.
      out.write("\r\n\r\n<!-- These settings are not actually displayed at this point, but they're left here for future use. -->\r\n<div basicHiddenView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f0(_jspx_page_context))
        return;
      // The source stream name view is wrapped in its own div with the id sourceStreamNameView,
      // nested inside the common group, so it can be addressed alone.
      out.write("\r\n</div>\r\n\r\n<div basicCommonView style=\"display:none\">\r\n\t<div id=\"sourceStreamNameView\">\r\n\t\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f1(_jspx_page_context))
        return;
      out.write("\r\n\t</div>\r\n</div>\r\n\r\n");
      // Marks 3, 4 and 5 divide the page before the first family of destination groups: dashed
      // rule, label, dashed rule.
      if (_jspx_meth_tag_005fre_005fmark_005f3(_jspx_page_context))
        return;
      out.write("\r\n");
      if (_jspx_meth_tag_005fre_005fmark_005f4(_jspx_page_context))
        return;
      out.write("\r\n");
      if (_jspx_meth_tag_005fre_005fmark_005f5(_jspx_page_context))
        return;
      // Each group below lists only the properties that apply to one kind of destination; two
      // views open the first group, for host and port.
      out.write("\r\n\r\n<div basicShoutcastGenericView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f2(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f3(_jspx_page_context))
        return;
      // User-name group holding a single view; the next five groups follow the same
      // one-div-per-field layout except the last, which gathers eight views.
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastUserView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f4(_jspx_page_context))
        return;
      // Password group with one view, set apart from the user name group so each can be shown on
      // its own.
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastPasswordView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f5(_jspx_page_context))
        return;
      // Destination group with one view.
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastDestinationView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f6(_jspx_page_context))
        return;
      // Description group with one view.
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastDescriptionView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f7(_jspx_page_context))
        return;
      // Last group of this family: seven text views followed by one checkbox view, the only
      // checkbox in this family.
      out.write("\r\n</div>\r\n\r\n<div basicShoutcastServerView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f8(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f9(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f10(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f11(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f12(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f13(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f14(_jspx_page_context))
        return;
      out.write("\r\n\t");
      // The checkbox view is called without a showEmptyString value, unlike the text views around
      // it, so the ${notSet} placeholder is not passed to it.
      if (_jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f0(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Marks 6, 7 and 8 start the RTMP part, then marks 9 and 10 add two more label lines before
      // its first group.
      if (_jspx_meth_tag_005fre_005fmark_005f6(_jspx_page_context))
        return;
      out.write("\r\n");
      if (_jspx_meth_tag_005fre_005fmark_005f7(_jspx_page_context))
        return;
      out.write("\r\n");
      if (_jspx_meth_tag_005fre_005fmark_005f8(_jspx_page_context))
        return;
      out.write("\r\n\r\n");
      if (_jspx_meth_tag_005fre_005fmark_005f9(_jspx_page_context))
        return;
      out.write("\r\n");
      if (_jspx_meth_tag_005fre_005fmark_005f10(_jspx_page_context))
        return;
      // RTMP group for application, application instance and host; each view gets the same
      // ${notSet} placeholder.
      out.write("\r\n\r\n<div basicRTMPGenericView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f16(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f17(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f18(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Mark 11 labels the next group.
      if (_jspx_meth_tag_005fre_005fmark_005f11(_jspx_page_context))
        return;
      // Common RTMP group with port, stream name, user name and password views.
      out.write("\r\n\r\n<div basicRTMPCommonView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f19(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f20(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f21(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f22(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Mark 12 labels the next group, which mixes a text view, a plain label and a checkbox.
      if (_jspx_meth_tag_005fre_005fmark_005f12(_jspx_page_context))
        return;
      // The label written after the first view holds the text of a getLocaleString lookup; the
      // checkbox view after it carries no text of its own in this markup.
      out.write("\r\n\r\n<div basicRTMPAkamaiView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f23(_jspx_page_context))
        return;
      out.write("\r\n\t<label class=\"control-label\" style=\"margin-bottom:2px\">");
      if (_jspx_meth_tag_005fre_005fgetLocaleString_005f1(_jspx_page_context))
        return;
      out.write("</label>\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f1(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Mark 13 labels the RTP group.
      if (_jspx_meth_tag_005fre_005fmark_005f13(_jspx_page_context))
        return;
      // RTP group with six views: stream name, host, video port, audio port, stream wait timeout
      // and time to live.
      out.write("\r\n\r\n<div basicRTPView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f24(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f25(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f26(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f27(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f28(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f29(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Mark 14 labels the MPEG-TS group.
      if (_jspx_meth_tag_005fre_005fmark_005f14(_jspx_page_context))
        return;
      // MPEG-TS group: four text views, then a label from getLocaleString and a checkbox view, the
      // same label-then-checkbox pattern used two groups earlier.
      out.write("\r\n\r\n<div basicMPEGTSView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f30(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f31(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f32(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f33(_jspx_page_context))
        return;
      out.write("\r\n\t<label class=\"control-label\" style=\"margin-bottom:2px\">");
      if (_jspx_meth_tag_005fre_005fgetLocaleString_005f2(_jspx_page_context))
        return;
      out.write("</label>\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f2(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Mark 15 labels the HTTP common group.
      if (_jspx_meth_tag_005fre_005fmark_005f15(_jspx_page_context))
        return;
      // Common HTTP group with seven views, covering stream name, stream id, host id, playlist
      // count, event name, adaptive groups and destination server.
      out.write("\r\n\r\n<div basicAkamaiHttpCommonView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f34(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f35(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f36(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f37(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f38(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f39(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f40(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Mark 16 labels the next group, which has no text views, only a label and two checkboxes.
      if (_jspx_meth_tag_005fre_005fmark_005f16(_jspx_page_context))
        return;
      // The label's text comes from a getLocaleString lookup, then two checkbox views follow, one
      // per rendition choice.
      out.write("\r\n\r\n<div basicAkamaiHttpHLSView style=\"display:none\">\r\n\t<label class=\"control-label\" style=\"margin-bottom:2px\">");
      if (_jspx_meth_tag_005fre_005fgetLocaleString_005f3(_jspx_page_context))
        return;
      out.write("</label>\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f3(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f4(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Mark 17 labels the next group, which holds a single view.
      if (_jspx_meth_tag_005fre_005fmark_005f17(_jspx_page_context))
        return;
      out.write("\r\n\r\n<div basicAkamaiHttpHDSView style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f41(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n");
      // Mark 18 labels the final two groups of the main column.
      if (_jspx_meth_tag_005fre_005fmark_005f18(_jspx_page_context))
        return;
      // A group with one checkbox view, followed by a group with two text views for the stream
      // name prefix and destination server.
      out.write("\r\n\r\n<div basicWowzaStreamingCloudViewtranscoder style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f5(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n\r\n<div basicWowzaStreamingCloudViewstreamTarget style=\"display:none\">\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f42(_jspx_page_context))
        return;
      out.write("\r\n\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f43(_jspx_page_context))
        return;
      out.write("\r\n</div>\r\n");
      // Connection-code group. The closing tags written after its view end both this group and the
      // main column opened at the top.
      out.write("\r\n\t<div basicWowzaStreamingCloudViewConnectionCode style=\"display:none\">\r\n\t    <!-- This is here instead of in the ViewBasicConfigs.jsp because we need to enter the code on page 2 of the stream targets instead of page 3\r\n\t    like all the other targets.. so it's kinda hacktastic, it's Dana's fault  -->\r\n\t\t");
      if (_jspx_meth_tag_005fre_005fviewProperty_005f44(_jspx_page_context))
        return;
      // Opens the help column, placed after the main column in the markup and pulled to the right
      // by its classes.
      out.write("\r\n\t</div>\r\n</div>\r\n\r\n<div id=\"HelpBasic\" class=\"col-md-4 right-rail well-help pull-right\">\r\n    ");
      // The help page path is built per request from formData.currentLocale; a locale of en, for
      // example, gives HelpBasic_en.jsp, resolved relative to this page. A null locale becomes an
      // empty string under EL, giving HelpBasic_.jsp. The final true flushes the current output
      // before the included page writes.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, (String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("HelpBasic_${formData.currentLocale}.jsp", String.class, (PageContext) _jspx_page_context, null, false), out, true);
      out.write("\r\n</div>\r\n");
    } catch (Throwable t) {
      // SkipPageException is the normal way a tag ends a page, so it is dropped silently instead
      // of being reported as an error.
      if (!(t instanceof SkipPageException)){
        // Switches back to the top-level writer, since out may still point at a body writer pushed
        // by a tag that failed midway.
        out = _jspx_out;
        // Only the unsent part of the buffer can be discarded. For example, if 10000 characters
        // were written with the 8192-character buffer and auto-flush, the first full buffer has
        // already gone to the client and only the remainder is cleared. An IOException from
        // clearing is ignored so the original error is still handled.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // Hands the error to the page context, which sends it to an error page or rethrows it; it
        // is skipped when setup failed before the page context existed.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after a tag asks to skip the page, so each
      // page context obtained is given back exactly once per request.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Builds a fresh handler, hands it the page context, runs it and then runs its destroy callback.
   * Output goes straight to the page's current writer. There is no try block, so if doTag throws,
   * preDestroy is not reached and the exception travels up to the catch block in _jspService.
   */
  private boolean _jspx_meth_tag_005fre_005frightRailHideShow_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:rightrailhideshow
    org.apache.jsp.tag.web.wmsform.rightrailhideshow_tag _jspx_th_tag_005fre_005frightRailHideShow_005f0 = new org.apache.jsp.tag.web.wmsform.rightrailhideshow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005frightRailHideShow_005f0);
    _jspx_th_tag_005fre_005frightRailHideShow_005f0.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005frightRailHideShow_005f0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005frightRailHideShow_005f0);
    return false;
  }

  /**
   * Same build, run and destroy sequence as the other simple tags, with a page key and an entry
   * name as the tag's inputs. Whatever it writes lands inside the heading paragraph opened just
   * before the call.
   */
  private boolean _jspx_meth_tag_005fre_005fgetLocaleString_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_tag_005fre_005fgetLocaleString_005f0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f0);
    _jspx_th_tag_005fre_005fgetLocaleString_005f0.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fgetLocaleString_005f0.setPage("streamTargets.streamTarget");
    _jspx_th_tag_005fre_005fgetLocaleString_005f0.setObj("header");
    _jspx_th_tag_005fre_005fgetLocaleString_005f0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f0);
    return false;
  }

  /**
   * Classic tag path: the handler comes from the pool, is given the page context and a null parent
   * because it sits at the top level, and is returned to the pool on both normal exits.
   */
  private boolean _jspx_meth_authz_005fauthorize_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  sec:authorize
    org.springframework.security.taglibs.authz.JspAuthorizeTag _jspx_th_authz_005fauthorize_005f0 = (org.springframework.security.taglibs.authz.JspAuthorizeTag) _jspx_tagPool_authz_authorize_access.get(org.springframework.security.taglibs.authz.JspAuthorizeTag.class);
    _jspx_th_authz_005fauthorize_005f0.setPageContext(_jspx_page_context);
    _jspx_th_authz_005fauthorize_005f0.setParent(null);
    // The library evaluates this expression against the current user; a false result makes
    // doStartTag return SKIP_BODY, which leaves out the whole button paragraph.
    _jspx_th_authz_005fauthorize_005f0.setAccess("hasAnyRole('admin')");
    int _jspx_eval_authz_005fauthorize_005f0 = _jspx_th_authz_005fauthorize_005f0.doStartTag();
    // Any other start result is treated as including the body directly: the markup and the nested
    // button go straight to the page writer without buffering.
    if (_jspx_eval_authz_005fauthorize_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      out.write("\r\n\t\t<p>");
      // A true from the nested button would mean skip the page, so it is passed straight up to
      // _jspService.
      if (_jspx_meth_tag_005fre_005feditbutton_005f0(_jspx_th_authz_005fauthorize_005f0, _jspx_page_context))
        return true;
      out.write("</p>\r\n\t");
    }
    // doEndTag can still end the page; the handler goes back to the pool on that path too, so
    // pooled instances are not lost.
    if (_jspx_th_authz_005fauthorize_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_authz_authorize_access.reuse(_jspx_th_authz_005fauthorize_005f0);
      return true;
    }
    _jspx_tagPool_authz_authorize_access.reuse(_jspx_th_authz_005fauthorize_005f0);
    return false;
  }

  /**
   * Nested simple tag: setParent links it to the authorize handler so ancestor lookups work, and
   * it is handed the onClick string javascript:editStreamTarget().
   */
  private boolean _jspx_meth_tag_005fre_005feditbutton_005f0(JspTag _jspx_th_authz_005fauthorize_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonedit
    org.apache.jsp.tag.web.wmsform.buttonedit_tag _jspx_th_tag_005fre_005feditbutton_005f0 = new org.apache.jsp.tag.web.wmsform.buttonedit_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005feditbutton_005f0);
    _jspx_th_tag_005fre_005feditbutton_005f0.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005feditbutton_005f0.setParent(_jspx_th_authz_005fauthorize_005f0);
    _jspx_th_tag_005fre_005feditbutton_005f0.setOnClick("javascript:editStreamTarget()");
    _jspx_th_tag_005fre_005feditbutton_005f0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005feditbutton_005f0);
    return false;
  }

  /**
   * Sets page attribute notSet from the text its body writes. It follows the full body-tag
   * protocol: start, optional body buffer, body loop, end, and a return to the pool.
   */
  private boolean _jspx_meth_c_005fset_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f0 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_c_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f0.setPageContext(_jspx_page_context);
    _jspx_th_c_005fset_005f0.setParent(null);
    // Only var is given, so the value goes to the default page scope under the name notSet, and
    // the value itself comes from the body rather than an attribute.
    _jspx_th_c_005fset_005f0.setVar("notSet");
    // The start result decides how the body runs: SKIP_BODY skips it, EVAL_BODY_INCLUDE writes it
    // straight through, and any other value has it buffered.
    int _jspx_eval_c_005fset_005f0 = _jspx_th_c_005fset_005f0.doStartTag();
    if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // pushBody swaps the page's current writer for a BodyContent. The nested tag fetches its
        // writer from the page context, so its text goes into this buffer instead of the response.
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f0.doInitBody();
      }
      do {
        // A true from the nested tag returns before popBody; on that path the page is being
        // skipped anyway.
        if (_jspx_meth_tag_005fre_005fgetLocaleString_005f4(_jspx_th_c_005fset_005f0, _jspx_page_context))
          return true;
        // The body runs again only while doAfterBody returns EVAL_BODY_AGAIN; for any other value
        // it runs exactly once.
        int evalDoAfterBody = _jspx_th_c_005fset_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        // Restores the outer writer; it must pair with the push above, or every later write of the
        // page would go into the discarded buffer.
        out = _jspx_page_context.popBody();
      }
    }
    // doEndTag stores the captured body as the notSet attribute, with JSTL trimming surrounding
    // whitespace first, then the handler goes back to the pool.
    if (_jspx_th_c_005fset_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_set_var.reuse(_jspx_th_c_005fset_005f0);
      return true;
    }
    _jspx_tagPool_c_set_var.reuse(_jspx_th_c_005fset_005f0);
    return false;
  }

  /**
   * Looks up entry stringVal.notSet under page key appconfig.streamTargets. Its output is captured
   * by the enclosing set tag, so changing this key changes the showEmptyString value handed to
   * every text property view below.
   */
  private boolean _jspx_meth_tag_005fre_005fgetLocaleString_005f4(JspTag _jspx_th_c_005fset_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_tag_005fre_005fgetLocaleString_005f4 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f4);
    _jspx_th_tag_005fre_005fgetLocaleString_005f4.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fgetLocaleString_005f4.setParent(_jspx_th_c_005fset_005f0);
    _jspx_th_tag_005fre_005fgetLocaleString_005f4.setPage("appconfig.streamTargets");
    _jspx_th_tag_005fre_005fgetLocaleString_005f4.setObj("stringVal.notSet");
    _jspx_th_tag_005fre_005fgetLocaleString_005f4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f4);
    return false;
  }

  /**
   * Mark tag whose body is Helper index 0, which makes invoke call invoke0. The tag decides
   * whether and when to run the body. The last constructor argument, the push-body count, is null
   * here as in every mark call.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f0 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f0);
    _jspx_th_tag_005fre_005fmark_005f0.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f0.setJspBody(new Helper(0, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f0, null));
    _jspx_th_tag_005fre_005fmark_005f0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f0);
    return false;
  }

  /**
   * Same as the previous mark method with Helper index 1, whose body writes a label line.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f1 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f1);
    _jspx_th_tag_005fre_005fmark_005f1.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f1.setJspBody(new Helper(1, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f1, null));
    _jspx_th_tag_005fre_005fmark_005f1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f1);
    return false;
  }

  /**
   * Helper index 2, a dashed rule that closes the first divider block.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f2(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f2 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f2);
    _jspx_th_tag_005fre_005fmark_005f2.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f2.setJspBody(new Helper(2, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f2, null));
    _jspx_th_tag_005fre_005fmark_005f2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f2);
    return false;
  }

  /**
   * Text view for streamTargetName under the configureTarget page key. ${notSet} is evaluated on
   * each call, so it reflects the attribute set earlier in this same request; were the attribute
   * missing, coercion to String would yield an empty string rather than null.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f0 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f0);
    _jspx_th_tag_005fre_005fviewProperty_005f0.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f0.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f0.setObj("streamTargetName");
    _jspx_th_tag_005fre_005fviewProperty_005f0.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f0);
    return false;
  }

  /**
   * Text view for sourceStreamName, placed inside the div with id sourceStreamNameView; it uses
   * the same page key and placeholder as the view above.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f1 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f1);
    _jspx_th_tag_005fre_005fviewProperty_005f1.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f1.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f1.setObj("sourceStreamName");
    _jspx_th_tag_005fre_005fviewProperty_005f1.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f1);
    return false;
  }

  /**
   * Helper index 3, a dashed rule starting the second divider block.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f3(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f3 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f3);
    _jspx_th_tag_005fre_005fmark_005f3.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f3.setJspBody(new Helper(3, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f3, null));
    _jspx_th_tag_005fre_005fmark_005f3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f3);
    return false;
  }

  /**
   * Helper index 4, the label of the second divider block.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f4(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f4 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f4);
    _jspx_th_tag_005fre_005fmark_005f4.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f4.setJspBody(new Helper(4, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f4, null));
    _jspx_th_tag_005fre_005fmark_005f4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f4);
    return false;
  }

  /**
   * Helper index 5, a dashed rule closing the second divider block.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f5(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f5 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f5);
    _jspx_th_tag_005fre_005fmark_005f5.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f5.setJspBody(new Helper(5, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f5, null));
    _jspx_th_tag_005fre_005fmark_005f5.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f5);
    return false;
  }

  /**
   * First view of the host-and-port group: the host property, with the shared placeholder.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f2(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f2 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f2);
    _jspx_th_tag_005fre_005fviewProperty_005f2.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f2.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f2.setObj("shoutcastHost");
    _jspx_th_tag_005fre_005fviewProperty_005f2.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f2);
    return false;
  }

  /**
   * Port property of the same group; because the tag takes a showEmptyString value, an unset port
   * can be given the placeholder instead of appearing blank.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f3(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f3 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f3);
    _jspx_th_tag_005fre_005fviewProperty_005f3.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f3.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f3.setObj("shoutcastPort");
    _jspx_th_tag_005fre_005fviewProperty_005f3.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f3);
    return false;
  }

  /**
   * The only view in the user name group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f4(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f4 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f4);
    _jspx_th_tag_005fre_005fviewProperty_005f4.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f4.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f4.setObj("shoutcastUsername");
    _jspx_th_tag_005fre_005fviewProperty_005f4.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f4);
    return false;
  }

  /**
   * The only view in the password group; the value goes to the tag like any other property, with
   * the same placeholder.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f5(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f5 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f5);
    _jspx_th_tag_005fre_005fviewProperty_005f5.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f5.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f5.setObj("shoutcastPassword");
    _jspx_th_tag_005fre_005fviewProperty_005f5.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f5.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f5);
    return false;
  }

  /**
   * The only view in the destination group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f6(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f6 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f6);
    _jspx_th_tag_005fre_005fviewProperty_005f6.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f6.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f6.setObj("shoutcastDestination");
    _jspx_th_tag_005fre_005fviewProperty_005f6.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f6.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f6);
    return false;
  }

  /**
   * The only view in the description group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f7(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f7 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f7);
    _jspx_th_tag_005fre_005fviewProperty_005f7.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f7.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f7.setObj("shoutcastDescription");
    _jspx_th_tag_005fre_005fviewProperty_005f7.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f7.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f7);
    return false;
  }

  /**
   * First of the eight views in the last group of this family: the name property.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f8(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f8 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f8);
    _jspx_th_tag_005fre_005fviewProperty_005f8.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f8.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f8.setObj("shoutcastName");
    _jspx_th_tag_005fre_005fviewProperty_005f8.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f8.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f8);
    return false;
  }

  /**
   * Genre property, second view of the same group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f9(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f9 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f9);
    _jspx_th_tag_005fre_005fviewProperty_005f9.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f9.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f9.setObj("shoutcastGenre");
    _jspx_th_tag_005fre_005fviewProperty_005f9.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f9.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f9);
    return false;
  }

  /**
   * Metadata format property, third view.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f10(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f10 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f10);
    _jspx_th_tag_005fre_005fviewProperty_005f10.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f10.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f10.setObj("shoutcastMetaFormat");
    _jspx_th_tag_005fre_005fviewProperty_005f10.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f10.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f10);
    return false;
  }

  /**
   * URL property, fourth view.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f11(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f11 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f11);
    _jspx_th_tag_005fre_005fviewProperty_005f11.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f11.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f11.setObj("shoutcastURL");
    _jspx_th_tag_005fre_005fviewProperty_005f11.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f11.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f11);
    return false;
  }

  /**
   * Fifth view of the group, for the AIM property.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f12(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f12 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f12);
    _jspx_th_tag_005fre_005fviewProperty_005f12.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f12.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f12.setObj("shoutcastAIM");
    _jspx_th_tag_005fre_005fviewProperty_005f12.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f12.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f12);
    return false;
  }

  /**
   * Sixth view of the group, for the ICQ property.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f13(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f13 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f13);
    _jspx_th_tag_005fre_005fviewProperty_005f13.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f13.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f13.setObj("shoutcastICQ");
    _jspx_th_tag_005fre_005fviewProperty_005f13.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f13.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f13);
    return false;
  }

  /**
   * Seventh and last text view of the group, for the IRC property.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f14(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f14 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f14);
    _jspx_th_tag_005fre_005fviewProperty_005f14.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f14.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f14.setObj("shoutcastIRC");
    _jspx_th_tag_005fre_005fviewProperty_005f14.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f14.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f14);
    return false;
  }

  /**
   * Checkbox view for the public flag, closing the group. It takes only a page key and a property
   * name, with no empty-value placeholder.
   */
  private boolean _jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewpropertycheckbox
    org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f0 = new org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f0);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f0.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f0.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f0.setObj("shoutcastPublic");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f0);
    return false;
  }

  /**
   * Helper index 6, a dashed rule starting the RTMP divider block.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f6(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f6 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f6);
    _jspx_th_tag_005fre_005fmark_005f6.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f6.setJspBody(new Helper(6, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f6, null));
    _jspx_th_tag_005fre_005fmark_005f6.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f6);
    return false;
  }

  /**
   * Helper index 7, the label of the RTMP divider block.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f7(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f7 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f7);
    _jspx_th_tag_005fre_005fmark_005f7.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f7.setJspBody(new Helper(7, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f7, null));
    _jspx_th_tag_005fre_005fmark_005f7.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f7);
    return false;
  }

  /**
   * Helper index 8, a dashed rule closing the RTMP divider block.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f8(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f8 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f8);
    _jspx_th_tag_005fre_005fmark_005f8.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f8.setJspBody(new Helper(8, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f8, null));
    _jspx_th_tag_005fre_005fmark_005f8.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f8);
    return false;
  }

  /**
   * Helper index 9, a label line describing which destinations the next group covers.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f9(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f9 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f9);
    _jspx_th_tag_005fre_005fmark_005f9.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f9.setJspBody(new Helper(9, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f9, null));
    _jspx_th_tag_005fre_005fmark_005f9.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f9);
    return false;
  }

  /**
   * Helper index 10, a second, indented note line following the one above.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f10(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f10 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f10);
    _jspx_th_tag_005fre_005fmark_005f10.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f10.setJspBody(new Helper(10, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f10, null));
    _jspx_th_tag_005fre_005fmark_005f10.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f10);
    return false;
  }

  /**
   * First view of the RTMP generic group: destination application.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f16(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f16 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f16);
    _jspx_th_tag_005fre_005fviewProperty_005f16.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f16.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f16.setObj("destApplication");
    _jspx_th_tag_005fre_005fviewProperty_005f16.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f16.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f16);
    return false;
  }

  /**
   * Destination application instance, second view of the generic group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f17(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f17 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f17);
    _jspx_th_tag_005fre_005fviewProperty_005f17.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f17.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f17.setObj("destAppInstance");
    _jspx_th_tag_005fre_005fviewProperty_005f17.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f17.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f17);
    return false;
  }

  /**
   * Destination host, third and last view of the generic group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f18(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f18 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f18);
    _jspx_th_tag_005fre_005fviewProperty_005f18.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f18.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f18.setObj("destHostRTMP");
    _jspx_th_tag_005fre_005fviewProperty_005f18.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f18.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f18);
    return false;
  }

  /**
   * Helper index 11, the label for the RTMP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f11(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f11 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f11);
    _jspx_th_tag_005fre_005fmark_005f11.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f11.setJspBody(new Helper(11, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f11, null));
    _jspx_th_tag_005fre_005fmark_005f11.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f11);
    return false;
  }

  /**
   * Destination port, first view of the RTMP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f19(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f19 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f19);
    _jspx_th_tag_005fre_005fviewProperty_005f19.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f19.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f19.setObj("destPortRTMP");
    _jspx_th_tag_005fre_005fviewProperty_005f19.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f19.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f19);
    return false;
  }

  /**
   * Destination stream name, second view of the common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f20(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f20 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f20);
    _jspx_th_tag_005fre_005fviewProperty_005f20.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f20.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f20.setObj("destStreamNameRTMP");
    _jspx_th_tag_005fre_005fviewProperty_005f20.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f20.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f20);
    return false;
  }

  /**
   * User name, third view of the common group; the property name is generic, unlike the prefixed
   * names of the other families.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f21(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f21 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f21);
    _jspx_th_tag_005fre_005fviewProperty_005f21.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f21.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f21.setObj("username");
    _jspx_th_tag_005fre_005fviewProperty_005f21.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f21.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f21);
    return false;
  }

  /**
   * Password, last view of the common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f22(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f22 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f22);
    _jspx_th_tag_005fre_005fviewProperty_005f22.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f22.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f22.setObj("password");
    _jspx_th_tag_005fre_005fviewProperty_005f22.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f22.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f22);
    return false;
  }

  /**
   * Helper index 12, the label for the next group.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f12(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f12 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f12);
    _jspx_th_tag_005fre_005fmark_005f12.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f12.setJspBody(new Helper(12, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f12, null));
    _jspx_th_tag_005fre_005fmark_005f12.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f12);
    return false;
  }

  /**
   * Stream id view, the first entry in the next group, ahead of its label and checkbox.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f23(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f23 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f23);
    _jspx_th_tag_005fre_005fviewProperty_005f23.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f23.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f23.setObj("akamaiStreamIdRTMP");
    _jspx_th_tag_005fre_005fviewProperty_005f23.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f23.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f23);
    return false;
  }

  /**
   * Label text for the checkbox below, looked up under entry SendTargetToBackupServer of the
   * configureTarget page key.
   */
  private boolean _jspx_meth_tag_005fre_005fgetLocaleString_005f1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_tag_005fre_005fgetLocaleString_005f1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f1);
    _jspx_th_tag_005fre_005fgetLocaleString_005f1.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fgetLocaleString_005f1.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fgetLocaleString_005f1.setObj("SendTargetToBackupServer");
    _jspx_th_tag_005fre_005fgetLocaleString_005f1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f1);
    return false;
  }

  /**
   * Checkbox view for the send-to-backup-server property, paired with the label just written.
   */
  private boolean _jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f1(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewpropertycheckbox
    org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f1 = new org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f1);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f1.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f1.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f1.setObj("akamaiSendToBackupServer");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f1);
    return false;
  }

  /**
   * Helper index 13, the label for the RTP group.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f13(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f13 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f13);
    _jspx_th_tag_005fre_005fmark_005f13.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f13.setJspBody(new Helper(13, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f13, null));
    _jspx_th_tag_005fre_005fmark_005f13.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f13);
    return false;
  }

  /**
   * Destination stream name, first view of the RTP group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f24(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f24 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f24);
    _jspx_th_tag_005fre_005fviewProperty_005f24.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f24.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f24.setObj("destStreamNameRTP");
    _jspx_th_tag_005fre_005fviewProperty_005f24.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f24.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f24);
    return false;
  }

  /**
   * Destination host, second view of the RTP group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f25(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f25 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f25);
    _jspx_th_tag_005fre_005fviewProperty_005f25.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f25.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f25.setObj("destHostRTP");
    _jspx_th_tag_005fre_005fviewProperty_005f25.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f25.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f25);
    return false;
  }

  /**
   * Video port, third view of the RTP group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f26(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f26 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f26);
    _jspx_th_tag_005fre_005fviewProperty_005f26.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f26.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f26.setObj("videoPort");
    _jspx_th_tag_005fre_005fviewProperty_005f26.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f26.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f26);
    return false;
  }

  /**
   * Audio port, fourth view of the RTP group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f27(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f27 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f27);
    _jspx_th_tag_005fre_005fviewProperty_005f27.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f27.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f27.setObj("audioPort");
    _jspx_th_tag_005fre_005fviewProperty_005f27.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f27.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f27);
    return false;
  }

  /**
   * Stream wait timeout, fifth view of the RTP group; the tag receives only the property name, so
   * any unit shown comes from the tag.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f28(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f28 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f28);
    _jspx_th_tag_005fre_005fviewProperty_005f28.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f28.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f28.setObj("streamWaitTimeout");
    _jspx_th_tag_005fre_005fviewProperty_005f28.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f28.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f28);
    return false;
  }

  /**
   * Time to live, sixth and last view of the RTP group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f29(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f29 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f29);
    _jspx_th_tag_005fre_005fviewProperty_005f29.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f29.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f29.setObj("timeToLiveRTP");
    _jspx_th_tag_005fre_005fviewProperty_005f29.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f29.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f29);
    return false;
  }

  /**
   * Helper index 14, the label for the MPEG-TS group.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f14(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f14 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f14);
    _jspx_th_tag_005fre_005fmark_005f14.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f14.setJspBody(new Helper(14, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f14, null));
    _jspx_th_tag_005fre_005fmark_005f14.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f14);
    return false;
  }

  /**
   * Destination stream name, first view of the MPEG-TS group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f30(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f30 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f30);
    _jspx_th_tag_005fre_005fviewProperty_005f30.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f30.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f30.setObj("destStreamNameMPEGTS");
    _jspx_th_tag_005fre_005fviewProperty_005f30.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f30.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f30);
    return false;
  }

  /**
   * Destination host, second view of the MPEG-TS group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f31(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f31 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f31);
    _jspx_th_tag_005fre_005fviewProperty_005f31.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f31.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f31.setObj("destHostMPEGTS");
    _jspx_th_tag_005fre_005fviewProperty_005f31.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f31.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f31);
    return false;
  }

  /**
   * Destination port, third view of the MPEG-TS group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f32(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f32 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f32);
    _jspx_th_tag_005fre_005fviewProperty_005f32.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f32.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f32.setObj("destPortMPEGTS");
    _jspx_th_tag_005fre_005fviewProperty_005f32.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f32.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f32);
    return false;
  }

  /**
   * Time to live, fourth view, the last text view of the MPEG-TS group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f33(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f33 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f33);
    _jspx_th_tag_005fre_005fviewProperty_005f33.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f33.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f33.setObj("timeToLiveMPEGTS");
    _jspx_th_tag_005fre_005fviewProperty_005f33.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f33.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f33);
    return false;
  }

  /**
   * Label text for the wrap checkbox, looked up under entry wrapMpegtsInRtp.
   */
  private boolean _jspx_meth_tag_005fre_005fgetLocaleString_005f2(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_tag_005fre_005fgetLocaleString_005f2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f2);
    _jspx_th_tag_005fre_005fgetLocaleString_005f2.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fgetLocaleString_005f2.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fgetLocaleString_005f2.setObj("wrapMpegtsInRtp");
    _jspx_th_tag_005fre_005fgetLocaleString_005f2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f2);
    return false;
  }

  /**
   * Checkbox view for the rtpWrap property, closing the MPEG-TS group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f2(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewpropertycheckbox
    org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f2 = new org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f2);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f2.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f2.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f2.setObj("rtpWrap");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f2);
    return false;
  }

  /**
   * Helper index 15, the label for the HTTP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f15(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f15 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f15);
    _jspx_th_tag_005fre_005fmark_005f15.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f15.setJspBody(new Helper(15, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f15, null));
    _jspx_th_tag_005fre_005fmark_005f15.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f15);
    return false;
  }

  /**
   * Destination stream name, first view of the HTTP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f34(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f34 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f34);
    _jspx_th_tag_005fre_005fviewProperty_005f34.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f34.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f34.setObj("destStreamNameHTTP");
    _jspx_th_tag_005fre_005fviewProperty_005f34.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f34.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f34);
    return false;
  }

  /**
   * Stream id, second view of the HTTP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f35(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f35 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f35);
    _jspx_th_tag_005fre_005fviewProperty_005f35.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f35.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f35.setObj("akamaiStreamIdHTTP");
    _jspx_th_tag_005fre_005fviewProperty_005f35.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f35.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f35);
    return false;
  }

  /**
   * Host id, third view of the HTTP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f36(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f36 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f36);
    _jspx_th_tag_005fre_005fviewProperty_005f36.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f36.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f36.setObj("akamaiHostId");
    _jspx_th_tag_005fre_005fviewProperty_005f36.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f36.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f36);
    return false;
  }

  /**
   * Playlist count, fourth view of the HTTP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f37(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f37 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f37);
    _jspx_th_tag_005fre_005fviewProperty_005f37.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f37.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f37.setObj("httpPlaylistCount");
    _jspx_th_tag_005fre_005fviewProperty_005f37.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f37.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f37);
    return false;
  }

  /**
   * Event name, fifth view of the HTTP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f38(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f38 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f38);
    _jspx_th_tag_005fre_005fviewProperty_005f38.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f38.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f38.setObj("akamaiEventName");
    _jspx_th_tag_005fre_005fviewProperty_005f38.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f38.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f38);
    return false;
  }

  /**
   * Adaptive groups, sixth view of the HTTP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f39(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f39 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f39);
    _jspx_th_tag_005fre_005fviewProperty_005f39.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f39.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f39.setObj("adaptiveGroups");
    _jspx_th_tag_005fre_005fviewProperty_005f39.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f39.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f39);
    return false;
  }

  /**
   * Destination server, seventh and last view of the HTTP common group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f40(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f40 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f40);
    _jspx_th_tag_005fre_005fviewProperty_005f40.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f40.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f40.setObj("akamaiDestinationServer");
    _jspx_th_tag_005fre_005fviewProperty_005f40.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f40.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f40);
    return false;
  }

  /**
   * Helper index 16, the label for the next checkbox-only group.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f16(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f16 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f16);
    _jspx_th_tag_005fre_005fmark_005f16.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f16.setJspBody(new Helper(16, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f16, null));
    _jspx_th_tag_005fre_005fmark_005f16.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f16);
    return false;
  }

  /**
   * Label text for the two rendition checkboxes that follow, looked up under entry
   * AppleHLSStreamRenditions.
   */
  private boolean _jspx_meth_tag_005fre_005fgetLocaleString_005f3(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_tag_005fre_005fgetLocaleString_005f3 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f3);
    _jspx_th_tag_005fre_005fgetLocaleString_005f3.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fgetLocaleString_005f3.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fgetLocaleString_005f3.setObj("AppleHLSStreamRenditions");
    _jspx_th_tag_005fre_005fgetLocaleString_005f3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fgetLocaleString_005f3);
    return false;
  }

  /**
   * Checkbox view for the audio-and-video rendition.
   */
  private boolean _jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f3(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewpropertycheckbox
    org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f3 = new org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f3);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f3.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f3.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f3.setObj("cupertinoRenditionAudioVideo");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f3);
    return false;
  }

  /**
   * Checkbox view for the audio-only rendition, the last entry of that group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f4(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewpropertycheckbox
    org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f4 = new org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f4);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f4.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f4.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f4.setObj("cupertinoRenditionAudioOnly");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f4);
    return false;
  }

  /**
   * Helper index 17, the label for the single-view group.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f17(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f17 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f17);
    _jspx_th_tag_005fre_005fmark_005f17.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f17.setJspBody(new Helper(17, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f17, null));
    _jspx_th_tag_005fre_005fmark_005f17.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f17);
    return false;
  }

  /**
   * The one view of that group, for the representation id property.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f41(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f41 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f41);
    _jspx_th_tag_005fre_005fviewProperty_005f41.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f41.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f41.setObj("sanjoseRepresentationId");
    _jspx_th_tag_005fre_005fviewProperty_005f41.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f41.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f41);
    return false;
  }

  /**
   * Helper index 18, the label for the last groups of the main column.
   */
  private boolean _jspx_meth_tag_005fre_005fmark_005f18(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_tag_005fre_005fmark_005f18 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f18);
    _jspx_th_tag_005fre_005fmark_005f18.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fmark_005f18.setJspBody(new Helper(18, _jspx_page_context, _jspx_th_tag_005fre_005fmark_005f18, null));
    _jspx_th_tag_005fre_005fmark_005f18.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fmark_005f18);
    return false;
  }

  /**
   * Checkbox view for autoStart, the only entry of its group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewPropertyCheckbox_005f5(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewpropertycheckbox
    org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f5 = new org.apache.jsp.tag.web.wmsform.viewpropertycheckbox_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f5);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f5.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f5.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f5.setObj("autoStart");
    _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f5.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewPropertyCheckbox_005f5);
    return false;
  }

  /**
   * Source stream name prefix, first of the two views in the next group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f42(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f42 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f42);
    _jspx_th_tag_005fre_005fviewProperty_005f42.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f42.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f42.setObj("sourceStreamNamePrefix");
    _jspx_th_tag_005fre_005fviewProperty_005f42.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f42.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f42);
    return false;
  }

  /**
   * Destination server, second view of that group.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f43(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f43 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f43);
    _jspx_th_tag_005fre_005fviewProperty_005f43.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f43.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f43.setObj("wowzaCloudDestinationServer");
    _jspx_th_tag_005fre_005fviewProperty_005f43.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f43.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f43);
    return false;
  }

  /**
   * Connection code view, the only content of the last group before the help column.
   */
  private boolean _jspx_meth_tag_005fre_005fviewProperty_005f44(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewproperty
    org.apache.jsp.tag.web.wmsform.viewproperty_tag _jspx_th_tag_005fre_005fviewProperty_005f44 = new org.apache.jsp.tag.web.wmsform.viewproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f44);
    _jspx_th_tag_005fre_005fviewProperty_005f44.setJspContext(_jspx_page_context);
    _jspx_th_tag_005fre_005fviewProperty_005f44.setPage("appconfig.streamTargets.wizard.configureTarget");
    _jspx_th_tag_005fre_005fviewProperty_005f44.setObj("connectionCode");
    _jspx_th_tag_005fre_005fviewProperty_005f44.setShowEmptyString((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notSet}", java.lang.String.class, (PageContext) _jspx_page_context, null, false));
    _jspx_th_tag_005fre_005fviewProperty_005f44.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_tag_005fre_005fviewProperty_005f44);
    return false;
  }

  /**
   * Fragment body for every mark tag on the page. One class serves all nineteen bodies, and the
   * discriminator passed to the constructor picks which invokeN method runs.
   */
  private class Helper
      extends org.apache.jasper.runtime.JspFragmentHelper
  {
    /**
     * Enclosing tag handler, kept here as well as handed to the superclass.
     */
    private JspTag _jspx_parent;
    /**
     * Push-body count slot; each construction on this page passes null for it.
     */
    private int[] _jspx_push_body_count;

    /**
     * Order matters only for the superclass call, which must come first; the two assignments then
     * store the arguments as given.
     */
    public Helper( int discriminator, JspContext jspContext, JspTag _jspx_parent, int[] _jspx_push_body_count ) {
      super( discriminator, jspContext, _jspx_parent );
      this._jspx_parent = _jspx_parent;
      this._jspx_push_body_count = _jspx_push_body_count;
    }
    /**
     * Body 0, a dashed rule. Each invokeN returns false, and invoke ignores the returned value
     * anyway.
     */
    public boolean invoke0( JspWriter out )
      throws Throwable
    {
      out.write("-------------");
      return false;
    }

    /**
     * Body 1, the label of the first divider block.
     */
    public boolean invoke1( JspWriter out )
      throws Throwable
    {
      out.write("All profiles");
      return false;
    }

    /**
     * Body 2, the same dashed rule as body 0.
     */
    public boolean invoke2( JspWriter out )
      throws Throwable
    {
      out.write("-------------");
      return false;
    }

    /**
     * Body 3, a dashed rule.
     */
    public boolean invoke3( JspWriter out )
      throws Throwable
    {
      out.write("-------------");
      return false;
    }

    /**
     * Body 4, the label of the second divider block.
     */
    public boolean invoke4( JspWriter out )
      throws Throwable
    {
      out.write("Shoutcast profiles");
      return false;
    }

    /**
     * Body 5, a dashed rule.
     */
    public boolean invoke5( JspWriter out )
      throws Throwable
    {
      out.write("-------------");
      return false;
    }

    /**
     * Body 6, a dashed rule.
     */
    public boolean invoke6( JspWriter out )
      throws Throwable
    {
      out.write("-------------");
      return false;
    }

    /**
     * Body 7, the label of the RTMP divider block.
     */
    public boolean invoke7( JspWriter out )
      throws Throwable
    {
      out.write("RTMP profiles");
      return false;
    }

    /**
     * Body 8, a dashed rule.
     */
    public boolean invoke8( JspWriter out )
      throws Throwable
    {
      out.write("-------------");
      return false;
    }

    /**
     * Body 9, a one-line description of the group that follows it.
     */
    public boolean invoke9( JspWriter out )
      throws Throwable
    {
      out.write("RTMP Generic - Includes all RTMP destinations/profiles except rtmp-akamai");
      return false;
    }

    /**
     * Body 10, an indented note line; its leading spaces are written as they stand.
     */
    public boolean invoke10( JspWriter out )
      throws Throwable
    {
      out.write("        Note - This DOES include 'rtmp-limelight' and the other destinations that use the 'rtmp' profile (Tata, Limelight, MirrorImage, YouTube)");
      return false;
    }

    /**
     * Body 11, a description line for the RTMP common group.
     */
    public boolean invoke11( JspWriter out )
      throws Throwable
    {
      out.write("RTMP Common - Includes all RTMP destinations, including Akamai");
      return false;
    }

    /**
     * Body 12, a description line for the next group.
     */
    public boolean invoke12( JspWriter out )
      throws Throwable
    {
      out.write("RTMP Akamai - Includes only the RTMP Akamai destination-profile");
      return false;
    }

    /**
     * Body 13, a description line for the RTP group.
     */
    public boolean invoke13( JspWriter out )
      throws Throwable
    {
      out.write("RTP - Includes only the RTP destination/profile");
      return false;
    }

    /**
     * Body 14, a description line for the MPEG-TS group.
     */
    public boolean invoke14( JspWriter out )
      throws Throwable
    {
      out.write("MPEGTS - Includes only the MPEGTS destination/profile");
      return false;
    }

    /**
     * Body 15, a description line for the HTTP common group.
     */
    public boolean invoke15( JspWriter out )
      throws Throwable
    {
      out.write("Akamai HTTP - Includes all of the Akamai HTTP destinations/profiles");
      return false;
    }

    /**
     * Body 16, a description line for the checkbox-only group.
     */
    public boolean invoke16( JspWriter out )
      throws Throwable
    {
      out.write("Akamai HTTP HLS - Includes the Akamai HTTP HLS destination-profile");
      return false;
    }

    /**
     * Body 17, a description line for the single-view group.
     */
    public boolean invoke17( JspWriter out )
      throws Throwable
    {
      out.write("Akamai HTTP HDS - Includes the Akamai HTTP HDS destinations-profile");
      return false;
    }

    /**
     * Body 18, a description line for the last groups.
     */
    public boolean invoke18( JspWriter out )
      throws Throwable
    {
      out.write("Wowza Streaming Cloud - Includes the Wowza Streaming Cloud destinations-profile");
      return false;
    }

    /**
     * Called by a mark tag to run its body. With a writer, output is redirected to it through
     * pushBody and restored in finally; with null, output goes to the page's current writer. For
     * example, invoke(null) on the Helper built with index 7 writes its label straight into the
     * page.
     */
    public void invoke( java.io.Writer writer )
      throws JspException
    {
      JspWriter out = null;
      if( writer != null ) {
        // pushBody returns a writer that feeds the given Writer, so the body's text goes to the
        // caller rather than the page.
        out = this.jspContext.pushBody(writer);
      } else {
        out = this.jspContext.getOut();
      }
      try {
        // The JspContext is placed in the EL context under its class key before the body runs, so
        // EL evaluated during the body can reach it.
        this.jspContext.getELContext().putContext(JspContext.class,this.jspContext);
        // Dispatch on the index given at construction; a value outside 0 to 18 matches no case and
        // writes nothing.
        switch( this.discriminator ) {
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
        }
      }
      catch( Throwable e ) {
        // SkipPageException passes through unchanged so the page can still stop; any other
        // throwable is wrapped in JspException, the only checked type invoke may throw.
        if (e instanceof SkipPageException)
            throw (SkipPageException) e;
        throw new JspException( e );
      }
      finally {
        // Pops only when a body was pushed above, keeping the writer stack balanced even when the
        // body throws.
        if( writer != null ) {
          this.jspContext.popBody();
        }
      }
    }
  }
}
