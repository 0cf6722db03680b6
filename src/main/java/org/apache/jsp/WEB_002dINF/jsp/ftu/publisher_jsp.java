/*
 * Serves one step of a multi-step setup sequence, named in its breadcrumb, as an HTML page.
 * _jspService streams fixed markup and, at set points, calls private render helpers; each runs one
 * custom tag against the shared page context and writes into the same output. A helper returns
 * true only to tell its caller to stop the page, so every call site returns at once on true; all
 * helpers except renderForm always return false. renderForm drives a pooled Spring form tag whose
 * body calls the three field helpers, and the form id it sets is the one the embedded done()
 * script serializes and posts. _jspInit must run before any request, since it creates the tag pool
 * and looks up the annotation processor the helpers use, and _jspDestroy releases that pool.
 */
package org.apache.jsp.WEB_002dINF.jsp.ftu;

import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.TagHandlerPool;
import org.springframework.web.servlet.tags.form.FormTag;

/**
 * One instance serves every request for this page, so its fields hold only per-servlet objects set
 * up once; all per-request state lives in locals and the page context.
 */
public final class publisher_jsp extends HttpJspBase implements JspSourceDependent {

  /**
   * Shared factory used to obtain the per-request page context, to release it in _jspService's
   * finally block, and to reach the application context in _jspInit.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Context-relative paths of the included page and tag files, sized for exactly the ten entries
   * added below and filled once in the static block.
   */
  private static java.util.List<String> _jspx_dependants = new ArrayList<>(10);

  static {
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/errors.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/button.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonprimary.tag");
  }

  /**
   * Pool of Spring form tag handlers; renderForm borrows one per request and gives it back in its
   * finally block, so a handler is reused across requests rather than recreated each time.
   */
  private TagHandlerPool _jspx_tagPool_spring_form_form_id_method_commandName;

  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Fetched from a servlet context attribute in _jspInit and passed to AnnotationHelper around
   * each simple tag's lifetime; getAttribute yields null if the attribute was never set, and the
   * helpers pass the value on as is.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the static list itself, so every caller sees the same dependency list, which lets the
   * container tell when an included file changes.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before the first request; all three lookups must be done before _jspService, because
   * renderForm needs the pool and every helper needs the annotation processor.
   */
  public void _jspInit() {
    _jspx_tagPool_spring_form_form_id_method_commandName = TagHandlerPool.getTagHandlerPool(
        getServletConfig());
    _el_expressionfactory =
        _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext())
            .getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig()
        .getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases the pooled form tag handlers at shutdown, the counterpart of the pool creation in
   * _jspInit.
   */
  public void _jspDestroy() {
    _jspx_tagPool_spring_form_form_id_method_commandName.release();
  }

  /**
   * Writes the page top to bottom in document order; each render helper is called exactly where
   * its output belongs, since they all write to the same buffered writer taken from the page
   * context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
      throws java.io.IOException, ServletException {

    final Object page = this;

    final javax.servlet.jsp.PageContext pageContext;
    final javax.servlet.http.HttpSession session;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;

    javax.servlet.jsp.JspWriter out = null;
    // _jspx_out keeps a second reference to the top-level writer; the catch block restores out
    // from it before clearing the buffer.
    javax.servlet.jsp.JspWriter _jspx_out = null;

    PageContext _jspx_page_context = null;

    try {
      // The content type is set before the page context exists, so it is in place before any
      // output is buffered.
      response.setContentType("text/html");
      // Arguments: no error page URL, a session is required and created if absent, an 8192-byte
      // buffer and auto-flush on; with auto-flush, output beyond the buffer is sent to the client
      // and can no longer be cleared by the catch block.
      pageContext = _jspxFactory.getPageContext(this, request, response,
          null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("<html>\r\n");
      // Static head and navigation markup up to the breadcrumb; the stylesheet, script and image
      // paths start with ../, so they resolve against the parent of this page's URL directory.
      out.write("\n" +
          "\n" +
          "\n" +
          "\n" +
          "\n" +
          "\n" +
          "\n" +
          "\n" +
          "\r\n" +
          "<head>\r\n" +
          "<!-- Forces user OUT of IE's compatibility mode and removes \"broken page\" icon --> \r\n" +
          "\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\">\r\n" +
          "    <meta charset=\"utf-8\">\r\n" +
          "    <title>Wowza Streaming Engine Manager</title>\r\n" +
          "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\r\n" +
          "    <meta name=\"description\" content=\"\">\r\n" +
          "    <meta name=\"author\" content=\"\">\r\n" +
          "\r\n" +
          "\t<!-- Le styles -->\r\n" +
          "\t<link href=\"../bootstrap/css/bootstrap.css\" rel=\"stylesheet\">\r\n" +
          "\t<link href=\"../bootstrap/css/bootstrap-responsive.css\" rel=\"stylesheet\">\r\n" +
          "\t<link href=\"../font-awesome/css/font-awesome.css\" rel=\"stylesheet\" >\r\n" +
          "\t<link href=\"../css/wowza.css\" rel=\"stylesheet\">\r\n" +
          "\r\n" +
          "\t<!-- HTML5 shim, for IE6-8 support of HTML5 elements -->\r\n" +
          "\t<!-- [if lt IE 9]>\r\n" +
          "\t  <script src=\"http://html5shim.googlecode.com/svn/trunk/html5.js\"></script>\r\n" +
          "\t<![endif] -->\r\n" +
          "\t<script src=\"../include.js\"></script>\r\n" +
          "\t\r\n" +
          "\t<!-- Fav and touch icons -->\r\n" +
          "\t<link rel=\"shortcut icon\" type=\"../image/x-icon\" href=\"../img/ico/favicon.ico?v=2\">\r\n"
          +
          "\t<link rel=\"apple-touch-icon-precomposed\" sizes=\"144x144\" href=\"../img/ico/apple-touch-icon-144-precomposed.png\">\r\n"
          +
          "\t<link rel=\"apple-touch-icon-precomposed\" sizes=\"114x114\" href=\"../img/ico/apple-touch-icon-114-precomposed.png\">\r\n"
          +
          "\t<link rel=\"apple-touch-icon-precomposed\" sizes=\"72x72\" href=\"../img/ico/apple-touch-icon-72-precomposed.png\">\r\n"
          +
          "\t<link rel=\"apple-touch-icon-precomposed\" href=\"../img/ico/apple-touch-icon-57-precomposed.png\">\r\n"
          +
          "</head>\r\n" +
          "<body>\r\n" +
          "\r\n" +
          "\t<nav class=\"navbar navbar-inverse navbar-static-top\">\r\n" +
          "\t    <div class=\"container-full\">\r\n" +
          "\t      \t<a class=\"navbar-brand hidden-sm hidden-xs\" href=\"javascript:loadAjaxSideBar('home/main.htm','')\"><img style=\"height:44px; width:44px;float:left;\" src=\"../img/icon-product_128.png\" /><div style=\"float:left;padding-left:10px;\"><div class=\"navbar-brand-wse\">Wowza\r\n"
          +
          "\t\t\t\t\tStreaming Engine</div><div class=\"navbar-brand-mgr\">Manager</div></div></a>\r\n"
          +
          "\t\t\t<a class=\"navbar-brand visible-sm visible-xs\" href=\"javascript:loadAjaxSideBar('home/main.htm','')\"><img style=\"height:44px; width:44px;\" src=\"../img/icon-product_128.png\" /></a>\r\n"
          +
          "\t  </div>\r\n" +
          "\t</nav>\r\n" +
          "\r\n" +
          "\t<div class=\"container-full\">\r\n" +
          "\t\t<ol class=\"breadcrumb\">\r\n");
      // Breadcrumb that marks this step, the last item, as active; the earlier items are plain
      // list text, not links.
      out.write("  \t\t\t<li>Welcome</li>\r\n" +
          "  \t\t\t<li>Video Workflow Overview</li>\r\n" +
          "  \t\t\t<li>Sign In</li>\r\n" +
          "  \t\t\t<li class=\"active\" style=\"font-weight:bold;color:#000000;\">Source User Name and Password</li>\r\n"
          +
          "\t\t</ol>\r\n" +
          "\t\t\r\n" +
          "\t\t<div class=\"welcome-well\">\r\n");
      // Title and description come from the same tag type with page key ftu.publisher and
      // different object keys; see renderTitle.
      out.write("\t\t\t<h2>");
      // A true return means the rest of the page is skipped; the finally block still releases the
      // page context.
      if (renderTitle(_jspx_page_context))
        return;
      out.write("</h2>\r\n" +
          "\t\t\t");
      if (renderDescription(_jspx_page_context))
        return;
      out.write("\r\n" +
          "\t\t\t");
      // renderForm writes the form with id defaultForm, the same id the done() script below
      // serializes.
      if (renderForm(_jspx_page_context))
        return;
      out.write("\r\n" +
          "\t\t\t<div class=\"row\">\r\n" +
          "\t\t\t\t<div class=\"col-md-12\">\r\n" +
          "\t\t\t\t\t<span class=\"pull-right\">\r\n" +
          "\t\t\t\t\t\t");
      // The button click handlers name prev() and done(), which the inline script near the end of
      // this output defines.
      if (renderPreviousButton(_jspx_page_context))
        return;
      out.write("\r\n" +
          "\t\t\t\t\t\t");
      if (renderDoneButton(_jspx_page_context))
        return;
      out.write("\r\n" +
          "\t\t\t\t\t</span>\r\n" +
          "\t\t\t\t</div>\r\n" +
          "\t\t\t</div>\r\n" +
          "\t\t</div>\r\n" +
          "\t<div class=\"row\">\r\n" +
          "\t\t<hr>\r\n" +
          "        <footer>\r\n" +
          "        <!--\r\n" +
          "        <div class=\"col-md-8\">\r\n" +
          "\t\t\t<p><a href=\"?lang=en\">English</a> \r\n" +
          "\t\t\t   | \r\n" +
          "\t\t\t   <a href=\"?lang=es\">Espa&ntilde;ol</a>\r\n" +
          "\t\t\t   | \r\n" +
          "\t\t\t   <a href=\"?lang=zh\">&#20013;&#25991;(&#31616;&#20307;)</a></p>\r\n" +
          "        </div>\r\n" +
          " -->\r\n" +
          "        <div class=\"col-md-2\">\r\n" +
          "            <p><img class=\"img-responsive footer-logo\" src=\"../img/wowza-logo.png\"></p>\r\n"
          +
          "        </div>\r\n" +
          "        <div class=\"col-md-10\">\r\n" +
          "            <p class=\"text-muted\"><small>");
      if (renderCopyright(_jspx_page_context))
        return;
      // Inline script: prev() goes back to the workflow step; done() sets a cookie, posts the
      // serialized defaultForm fields, and goes to the home page if the returned HTML contains the
      // success marker, otherwise replaces the whole document with that HTML. The marker is built
      // from two literals, so this script's own text never holds it in one piece, and a post that
      // returns this same page again does not match.
      out.write("</small></p>\r\n" +
          "        </div>\r\n" +
          "        </footer>\r\n" +
          "        </div>\r\n" +
          "\t</div>\r\n" +
          "\r\n" +
          "\t<!-- Placed at the end of the document so the pages load faster -->\r\n" +
          "\t<script src=\"../js/jquery.js\"></script>\r\n" +
          "\t<script src=\"../bootstrap/js/bootstrap.js\"></script>\r\n" +
          "\t<script type=\"text/javascript\" src=\"../js/jquery.js\"></script>\r\n" +
          "</body>\r\n" +
          "\r\n" +
          "<script>\r\n" +
          "function prev()\r\n" +
          "{\r\n" +
          "\twindow.location=\"../ftu/workflow.htm\";\r\n" +
          "}\r\n" +
          "function done()\r\n" +
          "{\r\n" +
          "\tcreateCookie(\"DoNotShowFTU\",\"true\",730);\r\n" +
          "\t//postAJAXForm('publisher.htm','');\r\n" +
          "\tvar form_data = $('#defaultForm').serialize();   \r\n" +
          "\t$.post($(this).attr(\"action\"), form_data, function(html) {\r\n" +
          "\t\tif(html.indexOf(\"response.success\" + \"=true\")!=-1)\r\n" +
          "\t\t{\r\n" +
          "\t\t\twindow.location=\"../Home.htm\";\r\n" +
          "\t\t}\r\n" +
          "\t\telse \r\n" +
          "\t\t{\r\n" +
          "\t\t\tvar newDoc = document.open(\"text/html\", \"replace\");\r\n" +
          "\t\t\tnewDoc.write(html);\r\n" +
          "\t\t\tnewDoc.close();\r\n" +
          "\t\t}\r\n" +
          "\t});\r\n" +
          "\treturn false; \r\n" +
          "\r\n" +
          "}\r\n" +
          "</script>\r\n" +
          "</html>\r\n" +
          "\t      ");
    } catch (Throwable t) {
      // SkipPageException only signals that the rest of the page was skipped on purpose, so it is
      // dropped without clearing output or reporting anything.
      if (!(t instanceof SkipPageException)) {
        out = _jspx_out;
        // Clearing only affects output still held in the buffer; a buffer size of 0 means nothing
        // is held, and an IOException while clearing is ignored so the original throwable is still
        // reported.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {
          }
        // _jspx_page_context stays null when getPageContext itself throws, so in that case the
        // throwable is not passed on here.
        if (_jspx_page_context != null) {
          _jspx_page_context.handlePageException(t);
        }
      }
    } finally {
      // Runs on every path, including the early returns after a helper returns true, so the page
      // context goes back to the factory once per request.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Creates a new handler for this single use, runs postConstruct, binds it to the page context,
   * sets page key ftu.publisher and object key title, lets doTag write its output, then runs
   * preDestroy. It always returns false; if doTag throws, preDestroy is skipped and the throwable
   * reaches _jspService's catch.
   */
  private boolean renderTitle(PageContext _jspx_page_context)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    {
      //  wmsform:getlocalestring
      org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_web_getlocalestring_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_web_getlocalestring_0);
      _jspx_th_web_getlocalestring_0.setJspContext(_jspx_page_context);
      _jspx_th_web_getlocalestring_0.setPage("ftu.publisher");
      _jspx_th_web_getlocalestring_0.setObj("title");
      _jspx_th_web_getlocalestring_0.doTag();
      AnnotationHelper
          .preDestroy(_jsp_annotationprocessor, _jspx_th_web_getlocalestring_0);
    }
    return false;
  }

  /**
   * Same pattern as renderTitle with object key description; it runs after the closing h2 is
   * written, so its output follows the heading.
   */
  private boolean renderDescription(PageContext _jspx_page_context)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    {
      //  wmsform:getlocalestring
      org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_web_getlocalestring_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_web_getlocalestring_1);
      _jspx_th_web_getlocalestring_1.setJspContext(_jspx_page_context);
      _jspx_th_web_getlocalestring_1.setPage("ftu.publisher");
      _jspx_th_web_getlocalestring_1.setObj("description");
      _jspx_th_web_getlocalestring_1.doTag();
      AnnotationHelper
          .preDestroy(_jsp_annotationprocessor, _jspx_th_web_getlocalestring_1);
    }
    return false;
  }

  /**
   * Borrows a FormTag from the pool, sets it up as a POST form with id defaultForm bound to the
   * model attribute formData, and drives the classic tag sequence doStartTag, body, doAfterBody,
   * doEndTag. Returns true when a field helper returns true or doEndTag returns SKIP_PAGE, which
   * makes _jspService stop the page.
   */
  private boolean renderForm(PageContext _jspx_page_context)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    //  form:form
    FormTag _jspx_th_form_form_0 = (FormTag) _jspx_tagPool_spring_form_form_id_method_commandName
        .get(FormTag.class);
    _jspx_th_form_form_0.setPageContext(_jspx_page_context);
    // No enclosing tag: the form sits directly in the page, while the three field tags below get
    // this form as their parent.
    _jspx_th_form_form_0.setParent(null);
    _jspx_th_form_form_0.setMethod("post");
    _jspx_th_form_form_0.setCommandName("formData");
    _jspx_th_form_form_0.setId("defaultForm");
    // One-element array so the count of pushed body writers can be shared by reference with the
    // nested helpers; the catch block pops exactly that many.
    int[] _jspx_push_body_count_form_form_0 = new int[] {0};
    try {
      int _jspx_eval_form_form_0 = _jspx_th_form_form_0.doStartTag();
      // On SKIP_BODY the fields are not written, but control still reaches doEndTag below.
      if (_jspx_eval_form_form_0 != Tag.SKIP_BODY) {
        do {
          _jspx_out.write("\r\n" +
              "\t\t\t\t");
          // A true return leaves through the finally block, so the handler still runs doFinally
          // and goes back to the pool on early exit.
          if (renderPublisherName(_jspx_th_form_form_0, _jspx_page_context,
              _jspx_push_body_count_form_form_0))
            return true;
          _jspx_out.write("\r\n" +
              "\t\t\t\t");
          if (renderPublishPassword(_jspx_th_form_form_0, _jspx_page_context,
              _jspx_push_body_count_form_form_0))
            return true;
          _jspx_out.write("\r\n" +
              "\t\t\t\t");
          if (renderPublishPassword2(_jspx_th_form_form_0, _jspx_page_context,
              _jspx_push_body_count_form_form_0))
            return true;
          _jspx_out.write("\r\n" +
              "\t\t\t");
          // Any value other than EVAL_BODY_AGAIN ends the loop, so the body is written once unless
          // the tag asks to repeat it.
          int evalDoAfterBody = _jspx_th_form_form_0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_form_form_0.doEndTag() == Tag.SKIP_PAGE)
        return true;
    } catch (Throwable _jspx_exception) {
      // Pops as many bodies as the counter records, restoring the page's own writer before doCatch
      // sees the throwable; with a count of 0 nothing is popped. If doCatch rethrows,
      // _jspService's catch handles it, otherwise false is returned and the page continues.
      while (_jspx_push_body_count_form_form_0[0]-- > 0)
        pageContext.popBody();
      _jspx_th_form_form_0.doCatch(_jspx_exception);
    } finally {
      // doFinally runs before reuse, so the handler finishes its own cleanup before another
      // request can borrow it from the pool.
      _jspx_th_form_form_0.doFinally();
      _jspx_tagPool_spring_form_form_id_method_commandName.reuse(_jspx_th_form_form_0);
    }
    return false;
  }

  /**
   * Same single-use handler sequence as renderTitle for the publisherName property, with the
   * enclosing form tag set as parent so the field tag can reach it; always returns false.
   */
  private boolean renderPublisherName(JspTag _jspx_th_form_form_0, PageContext _jspx_page_context,
      int[] _jspx_push_body_count_form_form_0)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    {
      //  wmsform:editproperty
      org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_web_editproperty_0 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
      AnnotationHelper
          .postConstruct(_jsp_annotationprocessor, _jspx_th_web_editproperty_0);
      _jspx_th_web_editproperty_0.setJspContext(_jspx_page_context);
      _jspx_th_web_editproperty_0.setParent(_jspx_th_form_form_0);
      _jspx_th_web_editproperty_0.setPage("ftu.publisher");
      _jspx_th_web_editproperty_0.setObj("publisherName");
      _jspx_th_web_editproperty_0.doTag();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_web_editproperty_0);
    }
    return false;
  }

  /**
   * Differs from renderPublisherName only in object key publishPassword and the password input
   * type, which the tag receives before doTag.
   */
  private boolean renderPublishPassword(JspTag _jspx_th_form_form_0, PageContext _jspx_page_context,
      int[] _jspx_push_body_count_form_form_0)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    {
      //  wmsform:editproperty
      org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_web_editproperty_1 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
      AnnotationHelper
          .postConstruct(_jsp_annotationprocessor, _jspx_th_web_editproperty_1);
      _jspx_th_web_editproperty_1.setJspContext(_jspx_page_context);
      _jspx_th_web_editproperty_1.setParent(_jspx_th_form_form_0);
      _jspx_th_web_editproperty_1.setInputType("password");
      _jspx_th_web_editproperty_1.setPage("ftu.publisher");
      _jspx_th_web_editproperty_1.setObj("publishPassword");
      _jspx_th_web_editproperty_1.doTag();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_web_editproperty_1);
    }
    return false;
  }

  /**
   * Second password field under key publishPassword2, otherwise identical to
   * renderPublishPassword, including the form tag as parent.
   */
  private boolean renderPublishPassword2(JspTag _jspx_th_form_form_0,
      PageContext _jspx_page_context, int[] _jspx_push_body_count_form_form_0)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    {
      //  wmsform:editproperty
      org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_web_editproperty_2 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
      AnnotationHelper
          .postConstruct(_jsp_annotationprocessor, _jspx_th_web_editproperty_2);
      _jspx_th_web_editproperty_2.setJspContext(_jspx_page_context);
      _jspx_th_web_editproperty_2.setParent(_jspx_th_form_form_0);
      _jspx_th_web_editproperty_2.setInputType("password");
      _jspx_th_web_editproperty_2.setPage("ftu.publisher");
      _jspx_th_web_editproperty_2.setObj("publishPassword2");
      _jspx_th_web_editproperty_2.doTag();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_web_editproperty_2);
    }
    return false;
  }

  /**
   * Back button under the shared common page key with object key previous; the click handler
   * prev() and the left-arrow icon classes are handed to the tag as attributes.
   */
  private boolean renderPreviousButton(PageContext _jspx_page_context)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    {
      //  wmsform:button
      org.apache.jsp.tag.web.wmsform.button_tag _jspx_th_wmsform_button_0 = new org.apache.jsp.tag.web.wmsform.button_tag();
      AnnotationHelper
          .postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_button_0);
      _jspx_th_wmsform_button_0.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_button_0.setPage("common");
      _jspx_th_wmsform_button_0.setObj("previous");
      _jspx_th_wmsform_button_0.setOnClick("javascript:prev()");
      _jspx_th_wmsform_button_0.setIcon("fa fa-arrow-left");
      _jspx_th_wmsform_button_0.doTag();
      AnnotationHelper
          .preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_button_0);
    }
    return false;
  }

  /**
   * Primary button under ftu.publisher with key done; the icon goes through setIconRight rather
   * than setIcon, and the click calls done(), which posts the form.
   */
  private boolean renderDoneButton(PageContext _jspx_page_context)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    {
      //  wmsform:buttonprimary
      org.apache.jsp.tag.web.wmsform.buttonprimary_tag _jspx_th_wmsform_buttonprimary_0 = new org.apache.jsp.tag.web.wmsform.buttonprimary_tag();
      AnnotationHelper
          .postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonprimary_0);
      _jspx_th_wmsform_buttonprimary_0.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_buttonprimary_0.setPage("ftu.publisher");
      _jspx_th_wmsform_buttonprimary_0.setObj("done");
      _jspx_th_wmsform_buttonprimary_0.setOnClick("javascript:done()");
      _jspx_th_wmsform_buttonprimary_0.setIconRight("fa fa-arrow-right");
      _jspx_th_wmsform_buttonprimary_0.doTag();
      AnnotationHelper
          .preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonprimary_0);
    }
    return false;
  }

  private boolean renderCopyright(PageContext _jspx_page_context)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter _jspx_out = pageContext.getOut();
    {
      //  wmsform:getlocalestring
      org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_web_getlocalestring_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_web_getlocalestring_2);
      _jspx_th_web_getlocalestring_2.setJspContext(_jspx_page_context);
      _jspx_th_web_getlocalestring_2.setPage("common");
      _jspx_th_web_getlocalestring_2.setObj("copyright");
      _jspx_th_web_getlocalestring_2.doTag();
      AnnotationHelper
          .preDestroy(_jsp_annotationprocessor, _jspx_th_web_getlocalestring_2);
    }
    return false;
  }
}
