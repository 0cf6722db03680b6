/*
 * Renders an English HTML help fragment for a stream-target wizard as a servlet page. _jspInit
 * builds three tag handler pools and looks up the expression factory and annotation processor.
 * _jspService then writes fixed help sections, runs the re:mark tag through renderMarkTag, and
 * runs a c:choose block through chooseTag, whose when and otherwise children write the same
 * per-protocol field help. The pools belong to the servlet instance, serve every request and are
 * released only in _jspDestroy, so _jspInit must run before any request. A true result from a tag
 * method ends the page early.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.streamtarget;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;

/**
 * The container calls this class as a servlet. HttpJspBase routes init, service and destroy to
 * _jspInit, _jspService and _jspDestroy. JspSourceDependent exposes the list of files this output
 * depends on.
 */
public final class HelpWizard_005fen_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

/**
 * Obtained once when the class loads and shared by all instances. It supplies the per-request
 * PageContext and the JSP application context that holds the EL expression factory.
 */
private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  
	/**
	 * The initial capacity of 3 matches the three paths added in the static block. The list is
	 * mutable, and getDependants hands out this same object to every caller.
	 */
	private static java.util.List _jspx_dependants = new java.util.ArrayList(3);
	
  static {
    // Paths are relative to the web application: a shared taglib page, the English basic help
    // page, and the tag file behind the re:mark tag that renderMarkTag runs. The container can
    // compare these files against this class to tell when the output may be out of date.
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/jsp/applications/common/streamtarget/HelpBasic_en.jsp");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
  }

  /**
   * Reusable c:choose handlers. chooseTag borrows one with get for each request and hands it back
   * with reuse on both of its normal exits.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_choose;
  /**
   * Kept apart from the other pools because these handlers carry a test attribute. whenTag sets
   * that attribute afresh on every borrow, before doStartTag.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_when_test;
  /**
   * c:otherwise handlers, borrowed and returned by otherwiseTag the same way. They are given only
   * a page context and a parent, with no attributes.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_otherwise;
  /**
   * Filled in _jspInit from the application context. In the shown methods, the EL test in whenTag
   * is evaluated through PageContextImpl rather than through this field.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Looked up by class name among the servlet context attributes, so it is null when nothing is
   * stored under that key. renderMarkTag hands it to AnnotationHelper around the life of each mark
   * tag.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the shared static list itself, not a copy. The declared type is Object, so callers
   * must cast it to a List to read the paths.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once, before the first request. All three pools come from the same servlet config. The
   * annotation processor must be read here because renderMarkTag uses the field without looking it
   * up again.
   */
  public void _jspInit() {
    _jspx_tagPool_c_choose = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_when_test = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_otherwise = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    // The expression factory comes from the JSP application context tied to this servlet context,
    // so every page in the same web application shares it.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // The cast accepts a null attribute. Any other type stored under this key would raise
    // ClassCastException and fail initialization.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases the three pools when the servlet is taken out of service. After this, chooseTag,
   * whenTag and otherwiseTag must not run, because their pools are gone. The expression factory
   * and annotation processor fields are left as they are.
   */
  public void _jspDestroy() {
    _jspx_tagPool_c_choose.release();
    _jspx_tagPool_c_when_test.release();
    _jspx_tagPool_c_otherwise.release();
  }

  /**
   * Handles one request. It sets up a PageContext, writes the top-level help sections, then runs
   * the mark tag and the choose block in that order. The PageContext is released in finally on
   * every exit, including the early returns taken when a tag method reports true.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    // These locals start as null so the catch and finally blocks can tell how far setup got. If
    // getPageContext throws, _jspx_page_context stays null and handlePageException is not reached.
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    // Keeps the page's top-level writer. The catch block reads the writer from this copy, so it
    // gets the page writer even if out were reassigned.
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      // The content type is set before the page context and its writer exist, so the header is in
      // place before any output is buffered.
      response.setContentType("text/html");
      // The arguments mean: no error page URL, a session is required, an 8192-byte buffer, and
      // auto-flush on. With auto-flush, output larger than the buffer is sent to the client in
      // pieces instead of raising an overflow.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Because the session flag passed to getPageContext is true, the page context can supply a
      // session here.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      // These line breaks, and the CR/LF run after them, are whitespace written ahead of the first
      // div. Browsers ignore it, but it still fills the buffer and is sent before any markup.
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
      // First visible section: destination-selection help with a heading, two paragraphs and a
      // notes block. Symbols are written as numeric character references, so they render the same
      // under any response charset.
      out.write("<div id=\"select-destination-help\">\r\n\t<h4>Selecting Destinations</h4>\r\n\t<p>Stream target destinations re-distribute your incoming live source streams to users, allowing you to scale and add redundancy to your live streaming workflow. You can send your source streams to destinations such as Wowza Streaming Cloud&#8482;, content delivery networks (CDNs), and even to other Wowza Streaming Engine&#8482; instances.</p>\r\n\r\n\t<p>Click the icon for the stream target destination to which you want to send your source stream.</p>\r\n\r\n\t<blockquote><strong>Notes:</strong><br />You may need to create an account with the provider for your selected stream target destination and configure the destination to ingest your source stream. Click the <strong>Learn more</strong> link underneath each icon to get detailed configuration instructions.\r\n\t<br /><br />You can send the same source stream to different stream target destinations. After you finish configuring a stream target, return to the <strong>Stream Targets</strong> page to add another stream target.</blockquote>\r\n");
      // Writes the destination-options help and two protocol sub-sections, then opens a
      // connection-code div hidden with display:none. The bare words in that start tag are
      // attribute names with no values. The div stays open into the next write.
      out.write("</div>\r\n\r\n<div id=\"destination-options-help\">\r\n\t<h4>Destination Options</h4>\r\n\t<p>If your selected destination has one or more preliminary options that drive specific configuration on the next page, then those options will be displayed here.</p>\r\n</div>\r\n\r\n<div id=\"destination-options-help-dest-shoutcast\">\r\n\t<h5>Shoutcast Protocol</h5>\r\n\t<p>Your selected stream target can send a source stream to a destination over multiple protocols, select the protocol that you want to use. If you configured an entry point at the destination to use a specific protocol, be sure to select the matching protocol.</p>\r\n</div>\r\n\r\n<div id=\"destination-options-help-dest-protocol\">\r\n\t<h5>Destination Protocol</h5>\r\n\t<p>Your selected stream target can send a source stream to a destination over multiple protocols, select the protocol that you want to use. If you configured an entry point at the destination to use a specific protocol, be sure to select the matching protocol.</p>\r\n</div>\r\n\r\n<!-- destination-options-help-cloud -->\r\n<div id=\"WowzaStreamingCloudPage2\" WowzaStreamingCloudPage2 basicWowzaStreamingCloudView basicWowzaStreamingCloudEdit style=\"display:none\">\r\n");
      // Closes the connection-code div and opens configure-target-help. That div stays open across
      // the two tag calls below, so their output lands inside it. Its closing tag is written only
      // after chooseTag returns.
      out.write("\t<h5>Connection Code</h5>\r\n\t<p>The connection code provided by Wowza Streaming Cloud. To get the connection code, you must set up a live stream in Wowza Streaming Cloud and specify that Wowza Streaming Engine provides the source stream. For details, see <a href=\"http://www.lanteza.com/docredirect.php?doc=cloudConnectStreamingEngine\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;How to stream to Wowza Streaming Cloud</a>.</p>\r\n</div>\r\n\r\n<div id=\"configure-target-help\">\r\n\t");
      // renderMarkTag returns false in every path shown, so this return is not taken. The check
      // follows the same rule as chooseTag, where true means the rest of the page must be skipped.
      if (renderMarkTag(_jspx_page_context))
        return;
      out.write('\r');
      out.write('\n');
      out.write('\t');
      // True here means a nested tag's doEndTag returned SKIP_PAGE. Returning at once skips the
      // closing write for configure-target-help, but finally still releases the page context.
      if (chooseTag(_jspx_page_context))
        return;
      // Closes configure-target-help. Reached only when both tag methods returned false.
      out.write("\r\n</div>\r\n\r\n\r\n\r\n");
    } catch (Throwable t) {
      // SkipPageException is the normal way for a tag to stop a page, so it is swallowed without
      // clearing the output. Every other Throwable, Errors included, goes to the page context's
      // handler.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // A buffer size of 0 means the writer is unbuffered and nothing can be taken back.
        // Otherwise, output not yet flushed is discarded so a partial help page is not mixed with
        // error output. Bytes already sent by auto-flush stay with the client.
        if (out != null && out.getBufferSize() != 0)
          try {
            // The IOException is ignored so that a failure to clear the buffer does not keep the
            // original Throwable from reaching handlePageException.
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // Skipped when getPageContext itself threw, since there is then no context to report
        // through.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit, including the early returns after the tag calls, and returns the page
      // context to the factory. Neither the context nor its writer may be used after this call.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the re:mark simple tag once. A new handler is created for each call rather than drawn
   * from a pool, so there is no reuse step. The annotation processor is given postConstruct before
   * setup and preDestroy after doTag. The method returns false on every normal exit.
   */
  private boolean renderMarkTag(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_0 = new org.apache.jsp.tag.web.re.mark_tag();
    // The lifecycle callback runs before the tag is given any context, so the handler is fully
    // constructed before setJspContext.
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_mark_0);
    // The page context serves as the tag's JspContext, so the tag writes into the same buffered
    // output as the surrounding page.
    _jspx_th_re_mark_0.setJspContext(_jspx_page_context);
    // The body is a MarkBodyHelper with discriminator 0, the only case its invoke handles. It is
    // bound to this request's page context and has the mark tag as its parent. The push-body count
    // is passed as null.
    _jspx_th_re_mark_0.setJspBody(new MarkBodyHelper(0,_jspx_page_context,_jspx_th_re_mark_0,null));
    // doTag decides whether, and how often, the body fragment is invoked. Each invoke with a null
    // writer writes the fragment's fixed text to the page. With a non-null writer, the text is
    // captured in that writer instead.
    _jspx_th_re_mark_0.doTag();
    // preDestroy runs only after doTag returns normally. The handler is then dropped, not pooled.
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_mark_0);
    return false;
  }

  /**
   * Runs c:choose as a classic tag. It borrows a handler and gives it the page context and a null
   * parent, because the tag sits at the top level. It then evaluates the body, in which whenTag
   * and otherwiseTag run in that order as children. Returns true when some part asks to skip the
   * rest of the page.
   */
  private boolean chooseTag(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:choose
    org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
    _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
    _jspx_th_c_choose_0.setParent(null);
    // The body runs unless doStartTag returns SKIP_BODY. Its output is written straight to out,
    // not collected into a separate body buffer.
    int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
    if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // Whitespace between the child tags is written as is, so it reaches the output whichever
        // branch is taken.
        out.write("\r\n\t\t");
        // The choose handler is passed as the parent so the when tag can ask it for permission to
        // run. A true result means the when tag returned SKIP_PAGE, and returning at once passes
        // that request up to _jspService.
        if (whenTag((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write("\r\n\t\t");
        // The otherwise tag writes its body only when the parent records that no earlier when
        // succeeded. With currentLocale "fr", the when test is false and this branch writes the
        // help. With "en", the when branch has already written it and this call writes nothing.
        if (otherwiseTag((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_choose_0, _jspx_page_context))
          return true;
        out.write('\r');
        out.write('\n');
        out.write('\t');
        // ChooseTag keeps TagSupport's default doAfterBody, which returns SKIP_BODY, so the loop
        // body runs once and break ends it. The do/while form matters only for tags that return
        // EVAL_BODY_AGAIN.
        int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // Whatever doEndTag returns, the handler goes back to the pool. SKIP_PAGE becomes true so the
    // caller stops writing; any other value becomes false.
    if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
      return true;
    }
    _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
    return false;
  }

  /**
   * Runs c:when with its test bound to formData.currentLocale being 'en'. The test is set before
   * doStartTag, which lets the body run only when the test is true. Returns true only if doEndTag
   * asks to skip the page.
   */
  private boolean whenTag(javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:when
    org.apache.taglibs.standard.tag.rt.core.WhenTag _jspx_th_c_when_0 = (org.apache.taglibs.standard.tag.rt.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
    _jspx_th_c_when_0.setPageContext(_jspx_page_context);
    // The cast to Tag is needed because the parent arrives typed as JspTag. The when tag finds its
    // enclosing choose through this parent.
    _jspx_th_c_when_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
    // The EL expression is evaluated against the page context with Boolean as the target type. If
    // formData is missing or currentLocale is null, the comparison is null == 'en', which EL
    // yields as false rather than as an error. A locale of "en" gives true. The Boolean is then
    // unboxed with booleanValue.
    _jspx_th_c_when_0.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${formData.currentLocale=='en'}", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    // With a false test, doStartTag returns SKIP_BODY and none of the help below is written. With
    // a true test, it also tells the parent choose that a branch has run, which later stops the
    // otherwise tag.
    int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
    if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // These writes are whitespace around the help text. They reach the output only when the
        // test is true.
        out.write("\r\n\t\t\t");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\r\n\r\n");
        // From here to doAfterBody is the English basic help. Each div is hidden with display:none
        // and carries bare attribute names ending in View or Edit. The otherwise branch writes the
        // same text, so any change to the wording must be made in both methods.
        out.write("<!------------------>\r\n<!-- All profiles -->\r\n<!------------------>\r\n\r\n");
        // General fields. The stream target name help lists the characters a name may not contain
        // as numeric references, so they render literally instead of being read as HTML.
        out.write("<div id=\"streamTargetNameHelp\" basicWizardOnlyEdit style=\"display:none\">\r\n<h4>Configuring Stream Targets</h4>\r\n<p>Use the following settings to map the incoming live source stream to the stream target destination.</p>\r\n<blockquote><strong>Note:</strong> If you change the settings for a stream target that has an active stream, the stream target will be restarted.</blockquote>\r\n\r\n\t<h5>Stream Target Name</h5>\r\n\t<p>The name of the stream target. Use a name to help you identify it from other stream targets. For example, name a stream target to indicate its destination, protocol, and rendition (<strong>myDestination-RTMP-720p</strong>). The name must be unique and can't contain less-than (&lt;), greater-than (&gt;), colon (&#58;), quotation (&#39; and &quot;), forward slash (&#47;), backslash (&#92;), pipe (&#124;), question mark (&#63;), asterisk (&#42;), double-dot (..), and tilde (&#126;) characters.</p>\r\n</div>\r\n<div id=\"sourceStreamNameHelp\" basicCommonView basicCommonEdit style=\"display:none\">\r\n");
        out.write("\t<h5>Source Stream Name</h5>\r\n\t<p>The name of the incoming source stream that will be sent to the destination.</p>\r\n</div>\r\n\r\n");
        // Start of the first protocol group. The HTML comments in these writes are sent to the
        // client too, so they appear in the page source.
        out.write("<!------------------->\r\n");
        out.write("<!-- Shoutcast profiles -->\r\n");
        out.write("<!------------------->\r\n\r\n");
        out.write("<div id=\"shoutcastHostHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Destination Host</h5>\r\n\t<p>The hostname or IP address of the destination server that the source stream will be sent to.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"destPortRTMPHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Destination Port</h5>\r\n\t<p>The port on the destination server that the source stream will be sent to.</p>\r\n</div>\r\n\r\n");
        // The paragraph string contains a CR/LF inside the sentence, which HTML renders as a
        // single space.
        out.write("<div id=\"shoutcastUsernameHelp\" basicShoutcastUserView basicShoutcastUserEdit style=\"display:none\">\r\n\t<h5>User Name/Auth Hash</h5>\r\n\t<p>The user name or auth hash to access the destination. For Icecast2 this is commonly source for Shoutcast2\r\n\tthis is an authhash.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastPasswordHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n");
        out.write("\t<h5>Password</h5>\r\n\t<p>The password to access the destination server, if the destination server authenticates the connection.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastDestinationHelp\" basicShoutcastDestinationView basicShoutcastDestinationEdit style=\"display:none\">\r\n\t<h5>Destination Mountpoint/ID</h5>\r\n\t<p>The destination stream name. This is a mountpoint name for Icecast2 or Stream ID for Shoutcast2.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastDescriptionHelp\" basicShoutcastDescriptionView basicShoutcastDescriptionEdit style=\"display:none\">\r\n\t<h5>Description</h5>\r\n\t<p>The short description sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastNameHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Server Name</h5>\r\n\t<p>The name sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        // The genre paragraph carries a literal anchor. Like all text here, the string is written
        // unchanged, with no escaping at runtime.
        out.write("<div id=\"shoutcastGenreHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Genre</h5>\r\n\t<p>The genre of the audio style being sent to the server. For Shoutcast this should be one of the types outlined <a href=\"http://wiki.shoutcast.com/wiki/SHOUTcast_Radio_Authhash_API#Supported_Genres\">here</a>. Icecast2 servers allow user defined genres.</p>\r\n");
        out.write("</div>\r\n\r\n");
        out.write("<div id=\"shoutcastMetaFormatHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Meta Data Format</h5>\r\n\t<p>This defines the format of the updates for track title information. It allows you to define how meta data in the source stream is used.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastURLHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>URL</h5>\r\n\t<p>The URL sent to the server when the connection is established. It should be a fully qualitied URL and begin http://.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastAIMHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>AIM</h5>\r\n\t<p>The AIM number sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastICQHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>ICQ</h5>\r\n\t<p>The ICQ number sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastIRCHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n");
        out.write("\t<h5>IRC</h5>\r\n\t<p>The IRC number sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastPublicHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Directory Listing</h5>\r\n\t<p>This flag is sent to the destination to inform it that the stream information may/may not be sent to a\r\n\tconfigured directory service. The destination server may be configured to ignore this flag.</p>\r\n</div>\r\n\r\n");
        // Start of the RTMP group. Its sections use attribute names containing RTMPCommon,
        // RTMPGeneric or RTMPAkamai.
        out.write("<!------------------->\r\n");
        out.write("<!-- RTMP profiles -->\r\n");
        out.write("<!------------------->\r\n\r\n");
        // The note on which destinations this group covers is itself sent to the browser as a
        // multi-line HTML comment.
        out.write("<!-- RTMP Generic - Includes all RTMP destinations/profiles except rtmp-akamai\r\n             Note - This includes 'rtmp-limelight' and the other destinations that use the 'rtmp' profile (Tata, Limelight, MirrorImage, YouTube)\r\n-->\r\n\r\n");
        out.write("<div id=\"destApplicationRTMPHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Destination Application Name</h5>\r\n\t<p>The name of the application that you provisioned at this stream target's destination. The stream target will send the stream to this application.</p>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"destAppInstanceRTMPHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Destination Application Instance</h5>\r\n\t<p>The name of the application instance that you provisioned at this stream target's destination. The stream target will send the stream to this application instance, or if none is specified, to the default application instance.</p>\r\n</div>\r\n");
        out.write("<div id=\"destHostRTMPHelp\" basicRTMPGenericView basicRTMPGenericEdit style=\"display:none\">\r\n\t<h5>Destination Host</h5>\r\n\t<p>The hostname or IP address of the destination server that the source stream will be sent to.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- RTMP Common - Includes all RTMP destinations, including Akamai -->\r\n\r\n");
        out.write("<div id=\"destPortRTMPHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Destination Port</h5>\r\n\t<p>The port on the destination server that the source stream will be sent to.</p>\r\n</div>\r\n");
        out.write("<div id=\"destStreamNameRTMPHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Destination Stream Name</h5>\r\n");
        out.write("\t<p>The name of the stream that the stream target will send to the destination. Some destinations will require that you use a specific stream name, which you must enter here.</p>\r\n</div>\r\n");
        out.write("<div id=\"usernameHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>User Name</h5>\r\n\t<p>The user name to access the destination, if the destination server authenticates the connection.</p>\r\n</div>\r\n");
        out.write("<div id=\"passwordHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Password</h5>\r\n\t<p>The password to access the destination server, if the destination server authenticates the connection.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- RTMP Akamai - Includes only the RTMP Akamai destination-profile -->\r\n\r\n");
        out.write("<div id=\"akamaiStreamIdRTMPHelp\" basicRTMPAkamaiView basicRTMPAkamaiEdit style=\"display:none\">\r\n\t<h5>Akamai Stream ID</h5>\r\n\t<p>The identifier assigned to the live stream that you provisioned in Akamai Luna Control Center.</p>\r\n</div>\r\n");
        out.write("<div id=\"akamaiSendToBackupServerHelp\" basicRTMPAkamaiView basicRTMPAkamaiEdit style=\"display:none\">\r\n");
        out.write("\t<h5>Send To Backup Server</h5>\r\n\t<p>If this Wowza Streaming Engine&#8482; instance will send a redundant stream for failover purposes if the primary Streaming Engine instance fails, select the check box to send the stream to the backup entry point at the destination. If this Wowza Streaming Engine instance will send the stream to the primary entry point at the destination, clear the check box.</p>\r\n</div>\r\n\r\n\r\n");
        // RTP group. Every div in it carries basicRTPView and basicRTPEdit.
        out.write("<!-- RTP - Includes only the RTP destination/profile -->\r\n\r\n");
        out.write("<div id=\"destStreamNameRTPHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Destination Stream Name</h5>\r\n\t<p>The name of the Session Description Protocol (SDP) file to create in the <strong>&#91;install-dir&#93;&#47;applications&#47;&#91;application-name&#93;&#47;sdp</strong> folder. Media players that support RTP playback use this file to play the stream.</p>\r\n</div>\r\n");
        out.write("<div id=\"destHostRTPHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Destination Host</h5>\r\n\t<p>The destination hostname or IP address that the source stream will be sent to.</p>\r\n");
        out.write("</div>\r\n");
        // The port numbers in this paragraph are display text only; nothing in this method reads
        // or checks port values.
        out.write("<div id=\"videoPortHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Destination Video Port</h5>\r\n\t<p>An even-numbered UDP port that the video portion of the source stream will be sent to. The video is sent to the specified port number (for example, <strong>10002</strong>) and the adjacent (higher) port (<strong>10003</strong>).</p>\r\n\t<blockquote><strong>Note:</strong> The port number you specify and the adjacent port are used only for video. The audio portion of the stream must use different ports.</blockquote>\r\n</div>\r\n");
        out.write("<div id=\"audioPortHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Destination Audio Port</h5>\r\n\t<p>An even-numbered UDP port that the audio portion of the source stream will be sent to. The audio is sent to the specified port number (for example, <strong>10004</strong>) and the adjacent (higher) port (<strong>10005</strong>).</p>\r\n<blockquote><strong>Note:</strong> The port number you specify and the adjacent port are used only for audio. The video portion of the stream must use different ports.</blockquote>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"streamWaitTimeoutHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Stream Wait Timeout</h5>\r\n\t<p>The time, in milliseconds, that the stream target waits for the streams defined in the Session Description Protocol (SDP) file to arrive from the native RTP encoder.</p>\r\n</div>\r\n");
        out.write("<div id=\"timeToLiveRTPHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Time To Live</h5>\r\n\t<p>For multicast streaming, the time to live (TTL) value for the multicast UDP packets. This indicates the number of routers that the packets can pass through before they expire on the network.</p>\r\n</div>\r\n\r\n\r\n");
        // MPEG-TS group. Its divs carry basicMPEGTSView and basicMPEGTSEdit.
        out.write("<!-- MPEGTS - Includes only the RTP destination/profile -->\r\n\r\n");
        out.write("<div id=\"destStreamNameMPEGTSHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>Destination Stream Name</h5>\r\n\t<p>The name of the Session Description Protocol (SDP) file to create in the <strong>&#91;install-dir&#93;&#47;applications&#47;&#91;application-name&#93;&#47;sdp</strong> folder. Media players that support RTP playback use this file to play the stream.</p>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"destHostMPEGTSHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>Destination Host</h5>\r\n\t<p>The destination hostname or IP address that the source stream will be sent to.</p>\r\n</div>\r\n");
        out.write("<div id=\"destPortMPEGTSHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>Destination Port</h5>\r\n\t<p>The destination port that the source stream will be sent to.</p>\r\n</div>\r\n");
        out.write("<div id=\"timeToLiveMPEGTSHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>Time To Live</h5>\r\n\t<p>For multicast streaming, the time to live (TTL) value for the multicast UDP packets. This indicates the number of routers that the packets can pass through before they expire on the network.</p>\r\n</div>\r\n");
        out.write("<div id=\"rtpWrapHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>RTP Wrap</h5>\r\n\t<p>Select this option to \"wrap\" the MPEG-TS stream data in RTP and send a native RTP stream to the destination. Clear this option to send raw MPEG-TS data to the destination.</p>\r\n</div>\r\n\r\n\r\n");
        // HTTP group. Common sections carry AkamaiHttpCommon attributes, while the playlist-count
        // and rendition sections carry the HLS or HDS variants.
        out.write("<!-- Akamai HTTP - Includes all of the Akamai HTTP destinations/profiles -->\r\n");
        out.write("\r\n");
        out.write("<div id=\"destStreamNameHTTPHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Destination Stream Name</h5>\r\n\t<p>The name of the stream that you provisioned at this stream target's destination. The stream target will send the stream with this stream name.</p>\r\n</div>\r\n");
        out.write("<div id=\"akamaiStreamIdHTTPHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Akamai Stream ID</h5>\r\n\t<p>The identifier assigned to the live stream that you provisioned in Akamai Luna Control Center.</p>\r\n</div>\r\n");
        out.write("<div id=\"akamaiHostIdHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Akamai Host ID</h5>\r\n\t<p>The hostname that you created in Akamai Luna Control Center for your streaming configuration.</p>\r\n</div>\r\n");
        out.write("<div id=\"httpCupertinoPlaylistCountHelp\" basicAkamaiHttpHLSView basicAkamaiHttpHLSEdit style=\"display:none\">\r\n\t<h5>Playlist Count</h5>\r\n\t<p>The number of time-based Apple HLS chunks to maintain in the destination stream's playlist. The default value (<strong>0</strong>) means this application's associated live stream packetizer property (<strong>cupertinoPlaylistChunkCount</strong>) specifies the value.</p>\r\n");
        out.write("\t<blockquote><strong>Note:</strong> For details on how to configure the live stream packetizer properties, see <a href=\"http://www.lanteza.com/docredirect.php?doc=hlsPacketization\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;How to configure Apple HLS packetization (cupertinostreaming)</a>.</blockquote>\r\n</div>\r\n");
        out.write("<div id=\"httpSanJosePlaylistCountHelp\" basicAkamaiHttpHDSView basicAkamaiHttpHDSEdit style=\"display:none\">\r\n\t<h5>Playlist Count</h5>\r\n\t<p>The number of time-based Adobe HDS chunks to maintain in the destination stream's playlist. The default value (<strong>0</strong>) means this application's associated live stream packetizer property (<strong>sanjosePlaylistChunkCount</strong>) specifies the value.</p>\r\n\t<blockquote><strong>Note:</strong> For details on how to configure the live stream packetizer properties, see <a href=\"http://www.lanteza.com/docredirect.php?doc=hdsPacketization\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;How to configure Adobe HDS packetization (sanjosestreaming)</a>.</blockquote>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"akamaiEventNameHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Akamai Event Name</h5>\r\n\t<p>The name of the live streaming event that you scheduled in the Event Scheduler in Luna Control Center for this stream.</p>\r\n</div>\r\n");
        out.write("<div id=\"adaptiveGroupsHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Adaptive Groups</h5>\r\n\t<p>The name of an adaptive group to which this stream target belongs. If the stream target belongs to more than one adaptive group, you can enter the group names as a comma-separated list. Adaptive groups enable you to collect all streams with the same adaptive group name into one adaptive bitrate stream that has unique adaptive bitrate playback URLs. For details, see <a href=\"http://www.lanteza.com/docredirect.php?doc=streamTargetAdaptiveGroup\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;About adaptive groups</a>.</p>\r\n</div>\r\n");
        out.write("<div id=\"akamaiDestinationServerHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n");
        out.write("\t<h5>Destination Server</h5>\r\n\t<p>The Akamai entry point that the source stream will be sent to. You can send the stream to the <strong>primary</strong> entry point, the <strong>backup</strong> entry point, or to both the primary and backup (<strong>redundant</strong>) entry points. If you select redundant entry points, a manifest or playlist is generated that has playback URLs for the primary and backup streams.</p>\r\n</div>\r\n\r\n");
        out.write("<!-- Akamai HTTP HLS - Includes the Akamai HTTP HLS destination-profile -->\r\n\r\n");
        out.write("<div id=\"cupertinoRenditionsHelp\" basicAkamaiHttpHLSView basicAkamaiHttpHLSEdit style=\"display:none\">\r\n\t<h5>Apple HLS Stream Renditions</h5>\r\n\t<p>The rendition types in the stream. <strong>Audio and video</strong> is selected by default because most streams will have a rendition that has audio and video. If your source stream only has audio or if the audio is in a rendition that's separate from the video, select <strong>Audio only</strong>.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- Akamai HTTP HDS - Includes the Akamai HTTP HDS destinations-profile -->\r\n");
        out.write("\r\n");
        out.write("<div id=\"sanjoseRepresentationIdHelp\" basicAkamaiHttpHDSView basicAkamaiHttpHDSEdit style=\"display:none\">\r\n\t<h5>Adobe HDS Representation ID</h5>\r\n\t<p>A unique alphanumeric identifier for the stream representation, which is used to name the HDS stream-level manifest and bootstrap files, and in the <strong>bootstrapInfo</strong> ID and media URL values in the stream-level manifest. If not provided, the identifier is calculated from the bitrate of the stream (such as <strong>752kbps</strong>).</p>\r\n</div>\r\n\r\n");
        // Cloud group. The attribute names here end in streamTarget or transcoder, run together
        // with the View or Edit part, and are written exactly as shown.
        out.write("<!-- Wowza Streaming Cloud - Includes the Wowza Streaming Cloud destinations-profile -->\r\n\r\n");
        out.write("<div id=\"sourceStreamNamePrefixHelp\" basicWowzaStreamingCloudViewstreamTarget basicWowzaStreamingCloudEditstreamTarget style=\"display:none\">\r\n\t<h5>Source Stream Name Prefix</h5>\r\n\t<p>The string to match against incoming source streams to determine which should be sent to the destination, allowing all bitrate stream renditions beginning with the stream name prefix to be sent to the destination as a group. Exact matches are excluded to avoid unintentionally sending the original source stream when the renditions are created with the Wowza Streaming Engine transcoder.</p>\r\n");
        out.write("</div>\r\n");
        out.write("\r\n");
        out.write("<div id=\"wowzaStreamingCloudDestinationHelp\" basicWowzaStreamingCloudViewstreamTarget basicWowzaStreamingCloudEditstreamTarget style=\"display:none\">\r\n\t<h5>Destination Server</h5>\r\n\t<p>The destination entry point that the source stream will be sent to. You can send the stream to the <strong>primary</strong> entry point, the <strong>backup</strong> entry point, or to both the primary and backup (<strong>redundant</strong>) entry points.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"wowzaStreamingCloudAutoStartHelp\" basicWowzaStreamingCloudViewtranscoder basicWowzaStreamingCloudEdittranscoder style=\"display:none\">\r\n\t<h5>Auto Start</h5>\r\n\t<p>If the <Strong>Start Wowza Streaming Cloud service automatically</strong> check box is selected, Wowza Streaming Engine tries to start the transcoder in Wowza Streaming Cloud immediately and publish the source stream.  If it isn't selected, you must start the transcoder manually in the web-based Wowza Streaming Cloud manager before the source stream is published.</p>\r\n</div>\r\n\r\n");
        out.write("<!-- destination-options-help-cloud -->\r\n");
        // Its id ends in _help, so it differs from the connection-code div written in _jspService
        // while sharing that div's bare attribute names.
        out.write("<div id=\"WowzaStreamingCloudPage2_help\" WowzaStreamingCloudPage2 basicWowzaStreamingCloudView basicWowzaStreamingCloudEdit style=\"display:none\">\r\n\t<h5>Connection Code</h5>\r\n\t<p>The connection code provided by Wowza Streaming Cloud&#8482;. To get the connection code, you must set up a live stream in Wowza Streaming Cloud and specify that a Wowza Streaming Engine instance provides the source stream. For details, see <a href=\"http://www.lanteza.com/docredirect.php?doc=cloudConnectStreamingEngine\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;How to send live streams from Wowza Streaming Engine to Wowza Streaming Cloud</a>.</p>\r\n\t<blockquote><strong>Note:</strong> The <strong>already used</strong> value means that a valid connection code was used to connect this stream target to the Wowza Streaming Cloud destination. If you regenerate the connection code in Wowza Streaming Cloud for this connection, be sure to enter this new value.</blockquote>\r\n</div>\r\n\r\n");
        out.write("\r\n\t\t");
        // WhenTag keeps TagSupport's default doAfterBody, which returns SKIP_BODY, so this help is
        // written once per request.
        int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // The handler goes back to the when pool on both paths. Its test value is overwritten by the
    // next whenTag call before that call uses it.
    if (_jspx_th_c_when_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
      return true;
    }
    _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
    return false;
  }

  /**
   * Runs c:otherwise as the fallback child of the choose handler. It takes no test and writes its
   * body only when the parent reports that the when branch did not run. It follows the same return
   * rule as whenTag.
   */
  private boolean otherwiseTag(javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:otherwise
    org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_0 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
    _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
    // The otherwise tag finds its choose through this parent, which is how it learns whether an
    // earlier branch already ran.
    _jspx_th_c_otherwise_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
    // When the locale test was true, the parent has recorded a success, so doStartTag returns
    // SKIP_BODY and nothing below is written.
    int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
    if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // The text written in this loop is the same as in the when branch. This path is taken for
        // any currentLocale other than 'en', including a null locale or a missing formData.
        out.write("\r\n\t\t\t");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\n");
        out.write("\r\n\r\n");
        out.write("<!------------------>\r\n<!-- All profiles -->\r\n<!------------------>\r\n\r\n");
        // The same general-field help as in the when branch. An edit to this wording belongs in
        // both places.
        out.write("<div id=\"streamTargetNameHelp\" basicWizardOnlyEdit style=\"display:none\">\r\n<h4>Configuring Stream Targets</h4>\r\n<p>Use the following settings to map the incoming live source stream to the stream target destination.</p>\r\n<blockquote><strong>Note:</strong> If you change the settings for a stream target that has an active stream, the stream target will be restarted.</blockquote>\r\n\r\n\t<h5>Stream Target Name</h5>\r\n\t<p>The name of the stream target. Use a name to help you identify it from other stream targets. For example, name a stream target to indicate its destination, protocol, and rendition (<strong>myDestination-RTMP-720p</strong>). The name must be unique and can't contain less-than (&lt;), greater-than (&gt;), colon (&#58;), quotation (&#39; and &quot;), forward slash (&#47;), backslash (&#92;), pipe (&#124;), question mark (&#63;), asterisk (&#42;), double-dot (..), and tilde (&#126;) characters.</p>\r\n</div>\r\n<div id=\"sourceStreamNameHelp\" basicCommonView basicCommonEdit style=\"display:none\">\r\n");
        out.write("\t<h5>Source Stream Name</h5>\r\n\t<p>The name of the incoming source stream that will be sent to the destination.</p>\r\n</div>\r\n\r\n");
        out.write("<!------------------->\r\n");
        out.write("<!-- Shoutcast profiles -->\r\n");
        out.write("<!------------------->\r\n\r\n");
        out.write("<div id=\"shoutcastHostHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Destination Host</h5>\r\n\t<p>The hostname or IP address of the destination server that the source stream will be sent to.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"destPortRTMPHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Destination Port</h5>\r\n\t<p>The port on the destination server that the source stream will be sent to.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastUsernameHelp\" basicShoutcastUserView basicShoutcastUserEdit style=\"display:none\">\r\n\t<h5>User Name/Auth Hash</h5>\r\n\t<p>The user name or auth hash to access the destination. For Icecast2 this is commonly source for Shoutcast2\r\n\tthis is an authhash.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastPasswordHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n");
        out.write("\t<h5>Password</h5>\r\n\t<p>The password to access the destination server, if the destination server authenticates the connection.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastDestinationHelp\" basicShoutcastDestinationView basicShoutcastDestinationEdit style=\"display:none\">\r\n\t<h5>Destination Mountpoint/ID</h5>\r\n\t<p>The destination stream name. This is a mountpoint name for Icecast2 or Stream ID for Shoutcast2.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastDescriptionHelp\" basicShoutcastDescriptionView basicShoutcastDescriptionEdit style=\"display:none\">\r\n\t<h5>Description</h5>\r\n\t<p>The short description sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastNameHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Server Name</h5>\r\n\t<p>The name sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastGenreHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Genre</h5>\r\n\t<p>The genre of the audio style being sent to the server. For Shoutcast this should be one of the types outlined <a href=\"http://wiki.shoutcast.com/wiki/SHOUTcast_Radio_Authhash_API#Supported_Genres\">here</a>. Icecast2 servers allow user defined genres.</p>\r\n");
        out.write("</div>\r\n\r\n");
        out.write("<div id=\"shoutcastMetaFormatHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Meta Data Format</h5>\r\n\t<p>This defines the format of the updates for track title information. It allows you to define how meta data in the source stream is used.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastURLHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>URL</h5>\r\n\t<p>The URL sent to the server when the connection is established. It should be a fully qualitied URL and begin http://.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastAIMHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>AIM</h5>\r\n\t<p>The AIM number sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastICQHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>ICQ</h5>\r\n\t<p>The ICQ number sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastIRCHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n");
        out.write("\t<h5>IRC</h5>\r\n\t<p>The IRC number sent to the server when the connection is established.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"shoutcastPublicHelp\" basicShoutcastGenericView basicShoutcastGenericEdit style=\"display:none\">\r\n\t<h5>Directory Listing</h5>\r\n\t<p>This flag is sent to the destination to inform it that the stream information may/may not be sent to a\r\n\tconfigured directory service. The destination server may be configured to ignore this flag.</p>\r\n</div>\r\n\r\n");
        // The RTMP, RTP, MPEG-TS, HTTP and cloud groups follow in the same order as in whenTag.
        out.write("<!------------------->\r\n");
        out.write("<!-- RTMP profiles -->\r\n");
        out.write("<!------------------->\r\n\r\n");
        out.write("<!-- RTMP Generic - Includes all RTMP destinations/profiles except rtmp-akamai\r\n             Note - This includes 'rtmp-limelight' and the other destinations that use the 'rtmp' profile (Tata, Limelight, MirrorImage, YouTube)\r\n-->\r\n\r\n");
        out.write("<div id=\"destApplicationRTMPHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Destination Application Name</h5>\r\n\t<p>The name of the application that you provisioned at this stream target's destination. The stream target will send the stream to this application.</p>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"destAppInstanceRTMPHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Destination Application Instance</h5>\r\n\t<p>The name of the application instance that you provisioned at this stream target's destination. The stream target will send the stream to this application instance, or if none is specified, to the default application instance.</p>\r\n</div>\r\n");
        out.write("<div id=\"destHostRTMPHelp\" basicRTMPGenericView basicRTMPGenericEdit style=\"display:none\">\r\n\t<h5>Destination Host</h5>\r\n\t<p>The hostname or IP address of the destination server that the source stream will be sent to.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- RTMP Common - Includes all RTMP destinations, including Akamai -->\r\n\r\n");
        out.write("<div id=\"destPortRTMPHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Destination Port</h5>\r\n\t<p>The port on the destination server that the source stream will be sent to.</p>\r\n</div>\r\n");
        out.write("<div id=\"destStreamNameRTMPHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Destination Stream Name</h5>\r\n");
        out.write("\t<p>The name of the stream that the stream target will send to the destination. Some destinations will require that you use a specific stream name, which you must enter here.</p>\r\n</div>\r\n");
        out.write("<div id=\"usernameHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>User Name</h5>\r\n\t<p>The user name to access the destination, if the destination server authenticates the connection.</p>\r\n</div>\r\n");
        out.write("<div id=\"passwordHelp\" basicRTMPCommonView basicRTMPCommonEdit style=\"display:none\">\r\n\t<h5>Password</h5>\r\n\t<p>The password to access the destination server, if the destination server authenticates the connection.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- RTMP Akamai - Includes only the RTMP Akamai destination-profile -->\r\n\r\n");
        out.write("<div id=\"akamaiStreamIdRTMPHelp\" basicRTMPAkamaiView basicRTMPAkamaiEdit style=\"display:none\">\r\n\t<h5>Akamai Stream ID</h5>\r\n\t<p>The identifier assigned to the live stream that you provisioned in Akamai Luna Control Center.</p>\r\n</div>\r\n");
        out.write("<div id=\"akamaiSendToBackupServerHelp\" basicRTMPAkamaiView basicRTMPAkamaiEdit style=\"display:none\">\r\n");
        out.write("\t<h5>Send To Backup Server</h5>\r\n\t<p>If this Wowza Streaming Engine&#8482; instance will send a redundant stream for failover purposes if the primary Streaming Engine instance fails, select the check box to send the stream to the backup entry point at the destination. If this Wowza Streaming Engine instance will send the stream to the primary entry point at the destination, clear the check box.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- RTP - Includes only the RTP destination/profile -->\r\n\r\n");
        out.write("<div id=\"destStreamNameRTPHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Destination Stream Name</h5>\r\n\t<p>The name of the Session Description Protocol (SDP) file to create in the <strong>&#91;install-dir&#93;&#47;applications&#47;&#91;application-name&#93;&#47;sdp</strong> folder. Media players that support RTP playback use this file to play the stream.</p>\r\n</div>\r\n");
        out.write("<div id=\"destHostRTPHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Destination Host</h5>\r\n\t<p>The destination hostname or IP address that the source stream will be sent to.</p>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"videoPortHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Destination Video Port</h5>\r\n\t<p>An even-numbered UDP port that the video portion of the source stream will be sent to. The video is sent to the specified port number (for example, <strong>10002</strong>) and the adjacent (higher) port (<strong>10003</strong>).</p>\r\n\t<blockquote><strong>Note:</strong> The port number you specify and the adjacent port are used only for video. The audio portion of the stream must use different ports.</blockquote>\r\n</div>\r\n");
        out.write("<div id=\"audioPortHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Destination Audio Port</h5>\r\n\t<p>An even-numbered UDP port that the audio portion of the source stream will be sent to. The audio is sent to the specified port number (for example, <strong>10004</strong>) and the adjacent (higher) port (<strong>10005</strong>).</p>\r\n<blockquote><strong>Note:</strong> The port number you specify and the adjacent port are used only for audio. The video portion of the stream must use different ports.</blockquote>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"streamWaitTimeoutHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Stream Wait Timeout</h5>\r\n\t<p>The time, in milliseconds, that the stream target waits for the streams defined in the Session Description Protocol (SDP) file to arrive from the native RTP encoder.</p>\r\n</div>\r\n");
        out.write("<div id=\"timeToLiveRTPHelp\" basicRTPView basicRTPEdit style=\"display:none\">\r\n\t<h5>Time To Live</h5>\r\n\t<p>For multicast streaming, the time to live (TTL) value for the multicast UDP packets. This indicates the number of routers that the packets can pass through before they expire on the network.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- MPEGTS - Includes only the RTP destination/profile -->\r\n\r\n");
        out.write("<div id=\"destStreamNameMPEGTSHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>Destination Stream Name</h5>\r\n\t<p>The name of the Session Description Protocol (SDP) file to create in the <strong>&#91;install-dir&#93;&#47;applications&#47;&#91;application-name&#93;&#47;sdp</strong> folder. Media players that support RTP playback use this file to play the stream.</p>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"destHostMPEGTSHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>Destination Host</h5>\r\n\t<p>The destination hostname or IP address that the source stream will be sent to.</p>\r\n</div>\r\n");
        out.write("<div id=\"destPortMPEGTSHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>Destination Port</h5>\r\n\t<p>The destination port that the source stream will be sent to.</p>\r\n</div>\r\n");
        out.write("<div id=\"timeToLiveMPEGTSHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>Time To Live</h5>\r\n\t<p>For multicast streaming, the time to live (TTL) value for the multicast UDP packets. This indicates the number of routers that the packets can pass through before they expire on the network.</p>\r\n</div>\r\n");
        out.write("<div id=\"rtpWrapHelp\" basicMPEGTSView basicMPEGTSEdit style=\"display:none\">\r\n\t<h5>RTP Wrap</h5>\r\n\t<p>Select this option to \"wrap\" the MPEG-TS stream data in RTP and send a native RTP stream to the destination. Clear this option to send raw MPEG-TS data to the destination.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- Akamai HTTP - Includes all of the Akamai HTTP destinations/profiles -->\r\n");
        out.write("\r\n");
        out.write("<div id=\"destStreamNameHTTPHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Destination Stream Name</h5>\r\n\t<p>The name of the stream that you provisioned at this stream target's destination. The stream target will send the stream with this stream name.</p>\r\n</div>\r\n");
        out.write("<div id=\"akamaiStreamIdHTTPHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Akamai Stream ID</h5>\r\n\t<p>The identifier assigned to the live stream that you provisioned in Akamai Luna Control Center.</p>\r\n</div>\r\n");
        out.write("<div id=\"akamaiHostIdHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Akamai Host ID</h5>\r\n\t<p>The hostname that you created in Akamai Luna Control Center for your streaming configuration.</p>\r\n</div>\r\n");
        out.write("<div id=\"httpCupertinoPlaylistCountHelp\" basicAkamaiHttpHLSView basicAkamaiHttpHLSEdit style=\"display:none\">\r\n\t<h5>Playlist Count</h5>\r\n\t<p>The number of time-based Apple HLS chunks to maintain in the destination stream's playlist. The default value (<strong>0</strong>) means this application's associated live stream packetizer property (<strong>cupertinoPlaylistChunkCount</strong>) specifies the value.</p>\r\n");
        out.write("\t<blockquote><strong>Note:</strong> For details on how to configure the live stream packetizer properties, see <a href=\"http://www.lanteza.com/docredirect.php?doc=hlsPacketization\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;How to configure Apple HLS packetization (cupertinostreaming)</a>.</blockquote>\r\n</div>\r\n");
        out.write("<div id=\"httpSanJosePlaylistCountHelp\" basicAkamaiHttpHDSView basicAkamaiHttpHDSEdit style=\"display:none\">\r\n\t<h5>Playlist Count</h5>\r\n\t<p>The number of time-based Adobe HDS chunks to maintain in the destination stream's playlist. The default value (<strong>0</strong>) means this application's associated live stream packetizer property (<strong>sanjosePlaylistChunkCount</strong>) specifies the value.</p>\r\n\t<blockquote><strong>Note:</strong> For details on how to configure the live stream packetizer properties, see <a href=\"http://www.lanteza.com/docredirect.php?doc=hdsPacketization\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;How to configure Adobe HDS packetization (sanjosestreaming)</a>.</blockquote>\r\n");
        out.write("</div>\r\n");
        out.write("<div id=\"akamaiEventNameHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Akamai Event Name</h5>\r\n\t<p>The name of the live streaming event that you scheduled in the Event Scheduler in Luna Control Center for this stream.</p>\r\n</div>\r\n");
        out.write("<div id=\"adaptiveGroupsHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n\t<h5>Adaptive Groups</h5>\r\n\t<p>The name of an adaptive group to which this stream target belongs. If the stream target belongs to more than one adaptive group, you can enter the group names as a comma-separated list. Adaptive groups enable you to collect all streams with the same adaptive group name into one adaptive bitrate stream that has unique adaptive bitrate playback URLs. For details, see <a href=\"http://www.lanteza.com/docredirect.php?doc=streamTargetAdaptiveGroup\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;About adaptive groups</a>.</p>\r\n</div>\r\n");
        out.write("<div id=\"akamaiDestinationServerHelp\" basicAkamaiHttpCommonView basicAkamaiHttpCommonEdit style=\"display:none\">\r\n");
        out.write("\t<h5>Destination Server</h5>\r\n\t<p>The Akamai entry point that the source stream will be sent to. You can send the stream to the <strong>primary</strong> entry point, the <strong>backup</strong> entry point, or to both the primary and backup (<strong>redundant</strong>) entry points. If you select redundant entry points, a manifest or playlist is generated that has playback URLs for the primary and backup streams.</p>\r\n</div>\r\n\r\n");
        out.write("<!-- Akamai HTTP HLS - Includes the Akamai HTTP HLS destination-profile -->\r\n\r\n");
        out.write("<div id=\"cupertinoRenditionsHelp\" basicAkamaiHttpHLSView basicAkamaiHttpHLSEdit style=\"display:none\">\r\n\t<h5>Apple HLS Stream Renditions</h5>\r\n\t<p>The rendition types in the stream. <strong>Audio and video</strong> is selected by default because most streams will have a rendition that has audio and video. If your source stream only has audio or if the audio is in a rendition that's separate from the video, select <strong>Audio only</strong>.</p>\r\n</div>\r\n\r\n\r\n");
        out.write("<!-- Akamai HTTP HDS - Includes the Akamai HTTP HDS destinations-profile -->\r\n");
        out.write("\r\n");
        out.write("<div id=\"sanjoseRepresentationIdHelp\" basicAkamaiHttpHDSView basicAkamaiHttpHDSEdit style=\"display:none\">\r\n\t<h5>Adobe HDS Representation ID</h5>\r\n\t<p>A unique alphanumeric identifier for the stream representation, which is used to name the HDS stream-level manifest and bootstrap files, and in the <strong>bootstrapInfo</strong> ID and media URL values in the stream-level manifest. If not provided, the identifier is calculated from the bitrate of the stream (such as <strong>752kbps</strong>).</p>\r\n</div>\r\n\r\n");
        out.write("<!-- Wowza Streaming Cloud - Includes the Wowza Streaming Cloud destinations-profile -->\r\n\r\n");
        out.write("<div id=\"sourceStreamNamePrefixHelp\" basicWowzaStreamingCloudViewstreamTarget basicWowzaStreamingCloudEditstreamTarget style=\"display:none\">\r\n\t<h5>Source Stream Name Prefix</h5>\r\n\t<p>The string to match against incoming source streams to determine which should be sent to the destination, allowing all bitrate stream renditions beginning with the stream name prefix to be sent to the destination as a group. Exact matches are excluded to avoid unintentionally sending the original source stream when the renditions are created with the Wowza Streaming Engine transcoder.</p>\r\n");
        out.write("</div>\r\n");
        out.write("\r\n");
        out.write("<div id=\"wowzaStreamingCloudDestinationHelp\" basicWowzaStreamingCloudViewstreamTarget basicWowzaStreamingCloudEditstreamTarget style=\"display:none\">\r\n\t<h5>Destination Server</h5>\r\n\t<p>The destination entry point that the source stream will be sent to. You can send the stream to the <strong>primary</strong> entry point, the <strong>backup</strong> entry point, or to both the primary and backup (<strong>redundant</strong>) entry points.</p>\r\n</div>\r\n\r\n");
        out.write("<div id=\"wowzaStreamingCloudAutoStartHelp\" basicWowzaStreamingCloudViewtranscoder basicWowzaStreamingCloudEdittranscoder style=\"display:none\">\r\n\t<h5>Auto Start</h5>\r\n\t<p>If the <Strong>Start Wowza Streaming Cloud service automatically</strong> check box is selected, Wowza Streaming Engine tries to start the transcoder in Wowza Streaming Cloud immediately and publish the source stream.  If it isn't selected, you must start the transcoder manually in the web-based Wowza Streaming Cloud manager before the source stream is published.</p>\r\n</div>\r\n\r\n");
        out.write("<!-- destination-options-help-cloud -->\r\n");
        out.write("<div id=\"WowzaStreamingCloudPage2_help\" WowzaStreamingCloudPage2 basicWowzaStreamingCloudView basicWowzaStreamingCloudEdit style=\"display:none\">\r\n\t<h5>Connection Code</h5>\r\n\t<p>The connection code provided by Wowza Streaming Cloud&#8482;. To get the connection code, you must set up a live stream in Wowza Streaming Cloud and specify that a Wowza Streaming Engine instance provides the source stream. For details, see <a href=\"http://www.lanteza.com/docredirect.php?doc=cloudConnectStreamingEngine\" target=\"_blank\"><i class=\"fa fa-external-link\"></i>&nbsp;How to send live streams from Wowza Streaming Engine to Wowza Streaming Cloud</a>.</p>\r\n\t<blockquote><strong>Note:</strong> The <strong>already used</strong> value means that a valid connection code was used to connect this stream target to the Wowza Streaming Cloud destination. If you regenerate the connection code in Wowza Streaming Cloud for this connection, be sure to enter this new value.</blockquote>\r\n</div>\r\n\r\n");
        out.write("\r\n\t\t");
        // As with the when tag, doAfterBody ends the loop after one pass.
        int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // Same pool handling as whenTag: the handler goes back to its pool before the method reports
    // SKIP_PAGE as true and anything else as false.
    if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
      return true;
    }
    _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
    return false;
  }

  /**
   * JspFragment for the re:mark body. The discriminator picks which body invokeBody writes. invoke
   * decides whether the text goes to the current page writer or to a writer the tag supplies. Each
   * call to renderMarkTag makes a new helper bound to that request's page context.
   */
  private class MarkBodyHelper extends org.apache.jasper.runtime.JspFragmentHelper
  {
    /**
     * The mark tag that owns this fragment. The superclass is given it as well.
     */
    private JspTag _jspx_parent;
    /**
     * renderMarkTag passes null here.
     */
    private int[] _jspx_push_body_count;

    /**
     * 0 is the only discriminator that invoke acts on; any other value makes invoke write nothing.
     */
    public MarkBodyHelper( int discriminator, JspContext jspContext, JspTag _jspx_parent, int[] _jspx_push_body_count ) {
      super( discriminator, jspContext, _jspx_parent );
      this._jspx_parent = _jspx_parent;
      this._jspx_push_body_count = _jspx_push_body_count;
    }
    /**
     * Writes a fixed two-part note to the given writer and returns false. invoke ignores the
     * result.
     */
    public boolean invokeBody( JspWriter out ) throws Throwable {
      out.write("We have to include HelpBasic_xx.jsp directly as text using \"%@ include\" since the file(s) are included in multiple places, and including a jsp file multiple times using the normal \"jsp:include\" syntax causes issues.");
      out.write("\r\n");
      out.write("\t         Add includes for help files for other languages as required.");
      return false;
    }
    /**
     * With a non-null writer, pushBody sends the context's output to that writer for this call,
     * and popBody in finally restores the previous writer even if the body throws. With null,
     * output goes straight to the current page writer.
     */
    public void invoke( java.io.Writer writer )
      throws JspException
    {
      JspWriter out = null;
      if( writer != null ) {
        out = this.jspContext.pushBody(writer);
      } else {
        out = this.jspContext.getOut();
      }
      try {
        // Registers the JspContext with the EL context so that expressions in a body resolve
        // against this page. This step comes before the switch, so it applies to every case.
        this.jspContext.getELContext().putContext(JspContext.class,this.jspContext);

        // Any discriminator other than 0 falls through the switch and writes nothing, with no
        // error.
        switch( this.discriminator ) {
          case 0:
            invokeBody( out );
            break;
        }
      }
      catch( Throwable e ) {
        // SkipPageException passes through unchanged so the page still stops quietly. Every other
        // Throwable is wrapped in JspException, the only checked exception invoke may throw.
        if (e instanceof SkipPageException)
            throw (SkipPageException) e;
        throw new JspException( e );
      }
      finally {
        // popBody is paired only with the pushBody done above. When writer was null nothing was
        // pushed, so nothing is popped.
        if( writer != null ) {
          this.jspContext.popBody();
        }
      }
    }
  }
}
