/*
 * Renders, for each request, the page where one of twelve numbered publisher sections of an
 * application is chosen. The page holds a localized header, a grid of twelve publisher buttons,
 * page-indicator dots, a form of hidden fields bound to the formData bean, a help panel chosen by
 * locale, and a script that turns a button number into an Ajax load of that section's edit page.
 * _jspInit must run first to build the three tag-handler pools, which the helper methods borrow
 * from and return to, and _jspDestroy releases them. _jspService writes the markup in order and
 * calls one helper per tag; a true return from any helper ends the page at that point. The values
 * appName, appType and vhost are read through EL and are URL-encoded or HTML-escaped by the two
 * mapped functions before they reach the script.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers;

public final class ViewBasic_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Binds the EL function wmsutil:urlEncode to the static urlEncode(String) of TaglibUtils. Every
   * expression that calls urlEncode is evaluated with this mapper; without it, the function name
   * in those expressions could not be resolved.
   */
  private static org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_0;
  static {
    _jspx_fnmap_0= org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[] {java.lang.String.class});
  }

  /**
   * Same kind of binding for wmsutil:escapeHtml. It is passed only where appName and appType are
   * written as single-quoted JavaScript string arguments to loadApplication; values that go into
   * URLs use the urlEncode mapper instead.
   */
  private static org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_1;
  static {
    _jspx_fnmap_1= org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", com.lanteza.util.TaglibUtils.class, "escapeHtml", new Class[] {java.lang.String.class});
  }

  /**
   * One factory shared by every instance of the page. _jspService borrows a PageContext from it
   * for each request and must hand it back through releasePageContext, and _jspInit asks it for
   * the application-wide EL expression factory.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Paths of the seven included page and tag files this page is built from. The list is filled
   * once when the class loads and is handed out by getDependants, so the container can tell which
   * files the page depends on.
   */
  private static java.util.List<String> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList<String>(7);
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/setpagetitle.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/rightrailhideshow.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pageerror.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonpublishers.tag");
  }

  /**
   * Pool of JSTL SetTag handlers configured with only a var attribute. A handler taken with get()
   * must go back through reuse() after doEndTag so that a later request can use it again.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005fc_005fset_0026_005fvar;
  /**
   * Pool of Spring FormTag handlers that carry commandName, id and onsubmit attributes; the form
   * helper borrows from it and returns to it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005fform_005fform_0026_005fonsubmit_005fid_005fcommandName;
  /**
   * Pool of Spring HiddenInputTag handlers that have only a path attribute and no body; all five
   * hidden-field helpers draw from it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody;

  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Annotation processor that the container stores as a servlet-context attribute. Each simple-tag
   * helper passes it to AnnotationHelper right after creating a handler and again right before
   * dropping it, so lifecycle callbacks run on those tag instances.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Gives the container the dependency list. The same list object is returned on every call.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Must run before any request is served, because _jspService and its helpers use the pools and
   * the annotation processor set up here without null checks. Each pool is built from this
   * servlet's configuration.
   */
  public void _jspInit() {
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fform_005fform_0026_005fonsubmit_005fid_005fcommandName = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Whatever object the container stored under the AnnotationProcessor class name is cast and
    // kept here; the simple-tag helpers pass it to AnnotationHelper as it is.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases the handlers held by the three pools when the page is taken out of service, pairing
   * with _jspInit. The simple tags are created fresh for each use and are never pooled, so they
   * need no release here.
   */
  public void _jspDestroy() {
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.release();
    _005fjspx_005ftagPool_005fform_005fform_0026_005fonsubmit_005fid_005fcommandName.release();
    _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.release();
  }

  /**
   * Handles every request: it sets up the page context and writer, then writes the page from top
   * to bottom. Each tag helper is called in document order. When one returns true, meaning its tag
   * asked to skip the rest of the page, this method returns at once and nothing after that tag is
   * written; the finally block still releases the page context.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;

    java.lang.Object _jspx_temp0 = null;
    java.lang.Object _jspx_temp1 = null;
    java.lang.Object _jspx_temp2 = null;
    java.lang.Object _jspx_temp3 = null;
    java.lang.Object _jspx_temp4 = null;

    try {
      // The content type is set before the page context exists, so it is in place before any
      // output is buffered.
      response.setContentType("text/html");
      // Arguments: no error-page URL, a session is required (so getSession below returns one), an
      // 8192-character output buffer, and automatic flushing whenever that buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Bare newlines ahead of the first tag; they reach the client only as whitespace.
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
 // Defines the page variable queryParam from the URL-encoded appName and vhost. A true return
 // means the tag ended the page, so nothing more is written.
 if (_jspx_meth_c_005fset_005f0(_jspx_page_context)) return;
      out.write('\n');
 // Sets the page title from the appconfig.publishers key and the current appName.
 if (_jspx_meth_wmsform_005fsetpagetitle_005f0(_jspx_page_context)) return;
      // Opens the main content column. It holds everything up to and including the form; the help
      // rail follows later as a sibling column.
      out.write("\n\n<div class=\"col-md-8 main-content\">\n\t");
      out.write('\n');
      out.write('	');
 // Renders the control that shows or hides the right-hand help rail.
 if (_jspx_meth_wmsform_005frightrailhideshow_005f0(_jspx_page_context)) return;
      out.write("\n\t<div class=\"row\">\n\t\t");
      out.write('\n');
      out.write('	');
      out.write('	');
 // Writes any page-level error in its own row, ahead of the header.
 if (_jspx_meth_wmsform_005fpageerror_005f0(_jspx_page_context)) return;
      out.write("\n\t</div>\n\t<div class=\"row\">\n\t\t<div class=\"col-md-12\">\n\t\t\t<h4>\n\t\t\t\t");
 // Header text looked up under page key appconfig.publishers with object key header3.
 if (_jspx_meth_wmsform_005fgetlocalestring_005f0(_jspx_page_context)) return;
      out.write("\n\t\t\t</h4>\n\t\t\t<p>\n\t\t\t\t");
 // Description paragraph from the same page key, with object key description3.
 if (_jspx_meth_wmsform_005fgetlocalestring_005f1(_jspx_page_context)) return;
      // Starts the publisher grid, with each publisher in its own three-column cell. The left and
      // right scroll arrows exist only inside HTML comments, so no scrolling control is rendered.
      out.write("\n\t\t\t</p>\n\t\t</div>\n\t</div>\n\t<div class=\"row container\">\n\t\t<!-- <div id=\"encoderPageLeft\" class=\"col-md-1\">\n\t\t\t<a href=\"javascript:pageScrollLeft()\" class=\"vertical-align\"><i\n\t\t\t\tclass=\"fa fa-chevron-left fa-4x \" class=\"btn-group-vertical\"></i> </a>\n\t\t</div> -->\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t<!-- This is an alphabetized list with Wowza GoCoder first, and other last -->\n\t\t\t\t");
 // Button 0 comes first. The numbers 0 to 11 given to the buttonpublishers tags are the same
 // numbers used in the element ids the script binds hover handlers to and in the cases of
 // publisherClick, so adding or reordering a button means changing both places.
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f0(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 // Button 1. Each following cell repeats the same wrapper markup around one button, with the index
 // rising by one.
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f1(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f2(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 // Button 3; the cell markup is identical to the others and differs only in which helper fills it.
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f3(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f4(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f5(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 // Button 6; as before, the helper's index must match the publisherClick case that loads its
 // section.
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f6(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f7(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f8(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 // Button 9. Its publisherClick case is the one place where the section name stored in
 // lastApplicationSection differs from the path segment used in the edit URL.
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f9(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f10(_jspx_page_context)) return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
 // Button 11, the last cell; publisherClick maps it to the publishers_other section.
 if (_jspx_meth_wmsform_005fbuttonpublishers_005f11(_jspx_page_context)) return;
      // Closes the grid and writes four page-indicator dots whose links call noop(), so clicking
      // them does nothing. The dots sit in a div whose id starts with encoderPage, and the page
      // script hides every such div on load.
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<!-- <div id=\"encoderPageRight\" class=\"col-md-1\" class=\"text-center\">\n\t\t\t<a href=\"javascript:pageScrollRight()\"><i\n\t\t\t\tclass=\"fa fa-chevron-right fa-4x\"></i> </a>\n\t\t</div> -->\n\t</div>\n\t<div class=\"row container\">\n\t\t<div id=\"encoderPageIndecator\" class=\"col-md-12 \">\n\t\t\t<p class=\"text-center\">\n\t\t\t\t<!-- replace class attribute with jquery noop because duplicate functionality of fa-chevron-right & left-->\n\t\t\t\t<a href=\"javascript:noop()\" ><i id=\"encoderPageOne\" class=\"fa fa-circle fa-3x\"></i></a>\n\t\t\t\t<a href=\"javascript:noop()\" ><i id=\"encoderPageTwo\" class=\"fa fa-circle fa-3x\"></i></a>\n\t\t\t\t<a href=\"javascript:noop()\" ><i id=\"encoderPageThree\" class=\"fa fa-circle fa-3x\"></i></a>\n\t\t\t\t<a href=\"javascript:noop()\" ><i id=\"encoderPageFour\" class=\"fa fa-circle fa-3x\"></i></a>\n\t\t\t</p>\n\t\t</div>\n\t</div>\n\t");
 // Writes the defaultForm form and its hidden fields; a true return again ends the page.
 if (_jspx_meth_form_005fform_005f0(_jspx_page_context)) return;
      // Closes the main column and opens the help rail column.
      out.write("\n</div>\n<div id=\"HelpBasic\" class=\"col-md-4 right-rail well-help pull-right\">\n\t");
      // Builds the help file name from formData's current locale; for example, a currentLocale of
      // en gives HelpBasic_en.jsp, resolved relative to this page. A missing formData or locale
      // coerces to an empty string, giving HelpBasic_.jsp. The include flushes the buffer first,
      // so after this point an exception can no longer clear what has already been sent.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, (java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("HelpBasic_${formData.currentLocale}.jsp", java.lang.String.class, _jspx_page_context, null, false), out, true);
      // Starts the page script. Pressing Enter (key code 13) inside defaultForm is swallowed, so
      // it cannot submit the form or fire other handlers. Every div whose id starts with
      // encoderPage is hidden. On document ready, each publisherBtnN from 0 to 11 gets a hover
      // handler that marks encoderBtnN active and turns encoderBtnTextN white, and undoes both
      // when the pointer leaves.
      out.write("\n</div>\n\n<script>\n\t// problem with defaultForm where return key on all objects calls sendGoCoderEmail().\n\t$(\"#defaultForm\").bind(\"keypress\", function(e) {\n\t\tif (e.keyCode == 13) {\n\t\t\treturn false;\n\t\t}\n\t});\n\n\t//todo: don't hide all id's begining with encoderPage when we have two pages of publishers\n\t$(\"div[id^=encoderPage]\").hide();\n\n\t$(document).ready(function() {\n\t\t$('#publisherBtn0').hover(function() {\n\t\t\t$('#encoderBtn0').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText0').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn0').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText0').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn1').hover(function() {\n\t\t\t$('#encoderBtn1').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText1').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn1').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText1').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn2').hover(function() {\n\t\t\t$('#encoderBtn2').addClass(\"btn-publisher-active\");\n");
      // The hover handlers continue in the same pattern. The literal is split across writes at
      // arbitrary points, so a handler can begin in one write and end in the next; edits must keep
      // the braces balanced across the pieces.
      out.write("\t\t\t$('#encoderBtnText2').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn2').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText2').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn3').hover(function() {\n\t\t\t$('#encoderBtn3').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText3').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn3').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText3').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn4').hover(function() {\n\t\t\t$('#encoderBtn4').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText4').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn4').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText4').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn5').hover(function() {\n\t\t\t$('#encoderBtn5').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText5').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn5').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText5').attr('style', 'color:black');\n");
      out.write("\t\t});\n\t\t$('#publisherBtn6').hover(function() {\n\t\t\t$('#encoderBtn6').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText6').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn6').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText6').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn7').hover(function() {\n\t\t\t$('#encoderBtn7').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText7').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn7').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText7').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn8').hover(function() {\n\t\t\t$('#encoderBtn8').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText8').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn8').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText8').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn9').hover(function() {\n\t\t\t$('#encoderBtn9').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText9').attr('style', 'color:white');\n");
      // After handler 11, an image-swap hover appears only inside a JavaScript block comment, so
      // it never runs.
      out.write("\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn9').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText9').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn10').hover(function() {\n\t\t\t$('#encoderBtn10').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText10').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn10').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText10').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn11').hover(function() {\n\t\t\t$('#encoderBtn11').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText11').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn11').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText11').attr('style', 'color:black');\n\t\t});\n\n\t\t// Use an image swap on hover for encoder buttons,\n/*\t\t<input id=\"encoderPageSwap\" type=\"image\" src=\"img/icon-other.png\" >\n\t\t$('#encoderPageSwap').hover(function() {\n\t\t\t$('#encoderPageSwap').attr('src', 'img/icon-teradek.png');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderPageSwap').attr('src', 'img/icon-other.png');\n");
      // Defines publisherClick(encoderVal). It first clears the active class and restores black
      // text on all encoder buttons, then parses the value as a base-10 integer. For each case it
      // sets lastApplicationSection so the hash in the browser URL follows, calls
      // setDocumentLocation, and loads applications/{appType}/{section}/edit.htm with vhost and
      // appName as the query.
      out.write("\t\t});*/\n\t});\n\n\tfunction pageScrollLeft()\n\t{\n\t\t//todo for second page of encoders: hide old page, show new\n\t}\n\tfunction pageScrollRight()\n\t{\n\t\t//todo for second page of encoders: hide old page, show new\n\t}\n\n\tfunction publisherClick (encoderVal)\n\t{\n\t\t// these are alphabetized with \"other\" at bottom and GoCoder at top\n\t\t$(\"div[id*='encoderBtn']\").removeClass(\"btn-publisher-active\");\n\t\t$(\"div[id*='encoderBtnText']\").attr('style', 'color:black');\n\t\tswitch(parseInt(encoderVal,10)) {\n\t\t\tcase 0:\n\t\t\t\t//set section so hash tag updates in browser url.\n\t\t\t\tlastApplicationSection=\"publishers_wowzagocoder\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      // appType, vhost and appName are evaluated anew at each insertion, each looked up in page,
      // request, session and application scope. They are URL-encoded because they land in a URL
      // path or query string that is itself inside a single-quoted JavaScript string.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_wowzagocoder/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\t//loadApplication('");
      // Here and in the default case the values are HTML-escaped rather than URL-encoded, because
      // they are plain string arguments to loadApplication. In this case the call sits behind a
      // JavaScript line comment, so only the default case actually runs it.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_1, false));
      out.write("' , '");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_1, false));
      // From here on each case has the same shape as the first; only the section name and the path
      // segment change.
      out.write("' , 'publishers_wowzagocoder'); //, 'instance=_definst_&uiAppType=' + uiAppType.value + '&uiAppName=' + uiAppName.value\n\t\t\t\tbreak;\n\t\t\tcase 1:\n\t\t\t\tlastApplicationSection=\"publishers_axis\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_axis/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 2:\n\t\t\t\tlastApplicationSection=\"publishers_epiphan\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_epiphan/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 3:\n\t\t\t\tlastApplicationSection=\"publishers_hauppauge\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_hauppauge/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 4:\n\t\t\t\tlastApplicationSection=\"publishers_jvc\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_jvc/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 5:\n\t\t\t\tlastApplicationSection=\"publishers_matrox\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_matrox/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 6:\n\t\t\t\tlastApplicationSection=\"publishers_newtek\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_newtek/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 7:\n\t\t\t\tlastApplicationSection=\"publishers_sony\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_sony/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 8:\n\t\t\t\tlastApplicationSection=\"publishers_telestream\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_telestream/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 9:\n\t\t\t\tlastApplicationSection=\"publishers_telos-alliance\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_telos/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 10:\n\t\t\t\tlastApplicationSection=\"publishers_teradek\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_teradek/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      // Worked example: encoderVal '11' with appType live and vhost v1 sets lastApplicationSection
      // to publishers_other and loads applications/live/publishers_other/edit.htm with the query
      // vhost=v1&appName= followed by the encoded appName.
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 11:\n\t\t\t\tlastApplicationSection=\"publishers_other\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("/publishers_other/edit.htm','vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      out.write("&appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
      // Any value that parses to something outside 0 to 11, including NaN from a non-numeric
      // string, falls to the default. The default selects the same section as case 0, but loads it
      // through loadApplication instead of loadAjaxMainContent.
      out.write("');\n\t\t\t\tbreak;\n\t\t\tdefault:\n\t\t\t\tlastApplicationSection=\"publishers_wowzagocoder\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadApplication('");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_1, false));
      out.write("' , '");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appType)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_1, false));
      // Closes publisherClick and the script; this is the last output of the page.
      out.write("' , 'publishers_wowzagocoder');\n\t\t\t\tbreak;\n\t\t}\n\t}\n</script>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException only means a tag ended the page early, so it is ignored here. Any other
      // throwable discards the unflushed output and goes to the page context's error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Only a buffered writer can be cleared. An IOException from clearing is ignored, so the
        // original throwable is the one that gets handled.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // handlePageException forwards to the configured error handling. It is skipped when
        // getPageContext itself failed and no context exists.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after tag helpers, so the page context and
      // its writer go back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the c:set tag that builds queryParam. A pooled SetTag receives the page context and the
   * var name, its body is written into a pushed BodyContent, and at doEndTag JSTL stores the
   * trimmed body text in page scope. Example: appName live and vhost v1 give the body newline,
   * tab, appName=live&vhost=v1, newline, which is stored as appName=live&vhost=v1. Returns true
   * only when doEndTag asks to skip the rest of the page.
   */
  private boolean _jspx_meth_c_005fset_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_005fset_005f0 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_005fset_005f0.setPageContext(_jspx_page_context);
    // The tag is not nested in another tag, so its parent is null.
    _jspx_th_c_005fset_005f0.setParent(null);
    _jspx_th_c_005fset_005f0.setVar("queryParam");
    int _jspx_eval_c_005fset_005f0 = _jspx_th_c_005fset_005f0.doStartTag();
    // A SKIP_BODY start means the body is never evaluated, and nothing from it is stored.
    if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
      // Any start result other than EVAL_BODY_INCLUDE means the body output must be captured.
      // pushBody swaps the page writer for a BodyContent that the tag reads at doEndTag, and
      // doInitBody runs before the first pass.
      if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_005fset_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_005fset_005f0.doInitBody();
      }
      // The body is written once per pass and is repeated only while doAfterBody returns
      // EVAL_BODY_AGAIN.
      do {
        out.write("\n\tappName=");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
        out.write("&vhost=");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_005fset_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // popBody must mirror the earlier pushBody so that the page writer is restored; otherwise
      // the rest of the page would be written into the tag's body buffer.
      if (_jspx_eval_c_005fset_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    // The handler goes back to the pool on both outcomes; only a SKIP_PAGE result tells
    // _jspService to stop.
    if (_jspx_th_c_005fset_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f0);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f0);
    return false;
  }

  /**
   * Sets the page title through a simple tag. Simple tags are created fresh for each use rather
   * than pooled: postConstruct runs before any attribute is set, and preDestroy runs after doTag.
   * The method always returns false, because a simple tag ends the page by throwing
   * SkipPageException, which passes up to the catch in _jspService.
   */
  private boolean _jspx_meth_wmsform_005fsetpagetitle_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:setpagetitle
    org.apache.jsp.tag.web.wmsform.setpagetitle_tag _jspx_th_wmsform_005fsetpagetitle_005f0 = new org.apache.jsp.tag.web.wmsform.setpagetitle_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fsetpagetitle_005f0);
      _jspx_th_wmsform_005fsetpagetitle_005f0.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fsetpagetitle_005f0.setPage("appconfig.publishers");
      // appName is read through EL without any function mapper or escaping; a missing value is
      // coerced to an empty string.
      _jspx_th_wmsform_005fsetpagetitle_005f0.setAppName((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${appName}", java.lang.String.class, _jspx_page_context, null, false));
    _jspx_th_wmsform_005fsetpagetitle_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fsetpagetitle_005f0);
    return false;
  }

  /**
   * Right-rail toggle, with the same simple-tag lifecycle and no attributes.
   */
  private boolean _jspx_meth_wmsform_005frightrailhideshow_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:rightrailhideshow
    org.apache.jsp.tag.web.wmsform.rightrailhideshow_tag _jspx_th_wmsform_005frightrailhideshow_005f0 = new org.apache.jsp.tag.web.wmsform.rightrailhideshow_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005frightrailhideshow_005f0);
      _jspx_th_wmsform_005frightrailhideshow_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005frightrailhideshow_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005frightrailhideshow_005f0);
    return false;
  }

  /**
   * Page-error tag, with the same lifecycle and no attributes.
   */
  private boolean _jspx_meth_wmsform_005fpageerror_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:pageerror
    org.apache.jsp.tag.web.wmsform.pageerror_tag _jspx_th_wmsform_005fpageerror_005f0 = new org.apache.jsp.tag.web.wmsform.pageerror_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fpageerror_005f0);
      _jspx_th_wmsform_005fpageerror_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_005fpageerror_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fpageerror_005f0);
    return false;
  }

  /**
   * Header string. The two getlocalestring uses share the page key and differ only in the object
   * key: header3 here, description3 in the next helper.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f0);
      _jspx_th_wmsform_005fgetlocalestring_005f0.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fgetlocalestring_005f0.setPage("appconfig.publishers");
      _jspx_th_wmsform_005fgetlocalestring_005f0.setObj("header3");
    _jspx_th_wmsform_005fgetlocalestring_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f0);
    return false;
  }

  /**
   * Description string, paired with the header helper above.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f1);
      _jspx_th_wmsform_005fgetlocalestring_005f1.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fgetlocalestring_005f1.setPage("appconfig.publishers");
      _jspx_th_wmsform_005fgetlocalestring_005f1.setObj("description3");
    _jspx_th_wmsform_005fgetlocalestring_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f1);
    return false;
  }

  /**
   * Renders publisher button 0. buttonNumber is passed as the string 0, matching the value
   * publisherClick switches on. The other attributes are literal strings: an image path, a
   * localization page key and object key, and a link. This button uses object key buttonName,
   * while buttons 1 to 11 use name. Its body is a Helper with discriminator 0.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f0 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f0);
      _jspx_th_wmsform_005fbuttonpublishers_005f0.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f0.setButtonNumber("0");
      _jspx_th_wmsform_005fbuttonpublishers_005f0.setSrc("img/icon-gocoder.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f0.setPage("appconfig.publishers.encoders.gocoder");
      _jspx_th_wmsform_005fbuttonpublishers_005f0.setObj("buttonName");
      _jspx_th_wmsform_005fbuttonpublishers_005f0.setHref("http://www.vendor.example/docredirect.php?doc=goCoderHome");
      // The discriminator selects invoke0 when the tag invokes its body. The null body-count array
      // is stored by Helper and not used in its shown methods.
      _jspx_th_wmsform_005fbuttonpublishers_005f0.setJspBody(new Helper( 0, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f0, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f0);
    return false;
  }

  /**
   * Button 1: same pattern as button 0, with index 1 and object key name.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f1 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f1);
      _jspx_th_wmsform_005fbuttonpublishers_005f1.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f1.setButtonNumber("1");
      _jspx_th_wmsform_005fbuttonpublishers_005f1.setSrc("img/icon-axis.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f1.setPage("appconfig.publishers.encoders.axis");
      _jspx_th_wmsform_005fbuttonpublishers_005f1.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f1.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaAxis");
      _jspx_th_wmsform_005fbuttonpublishers_005f1.setJspBody(new Helper( 1, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f1, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f1);
    return false;
  }

  /**
   * Button 2: same pattern, index 2.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f2 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f2);
      _jspx_th_wmsform_005fbuttonpublishers_005f2.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f2.setButtonNumber("2");
      _jspx_th_wmsform_005fbuttonpublishers_005f2.setSrc("img/icon-epiphan.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f2.setPage("appconfig.publishers.encoders.epiphan");
      _jspx_th_wmsform_005fbuttonpublishers_005f2.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f2.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaEpiphan");
      _jspx_th_wmsform_005fbuttonpublishers_005f2.setJspBody(new Helper( 2, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f2, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f2);
    return false;
  }

  /**
   * Button 3: same pattern, index 3.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f3(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f3 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f3);
      _jspx_th_wmsform_005fbuttonpublishers_005f3.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f3.setButtonNumber("3");
      _jspx_th_wmsform_005fbuttonpublishers_005f3.setSrc("img/icon-hauppauge.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f3.setPage("appconfig.publishers.encoders.hauppauge");
      _jspx_th_wmsform_005fbuttonpublishers_005f3.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f3.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaHauppage");
      _jspx_th_wmsform_005fbuttonpublishers_005f3.setJspBody(new Helper( 3, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f3, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f3);
    return false;
  }

  /**
   * Button 4: same pattern, index 4.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f4(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f4 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f4);
      _jspx_th_wmsform_005fbuttonpublishers_005f4.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f4.setButtonNumber("4");
      _jspx_th_wmsform_005fbuttonpublishers_005f4.setSrc("img/icon-jvc.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f4.setPage("appconfig.publishers.encoders.jvc");
      _jspx_th_wmsform_005fbuttonpublishers_005f4.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f4.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaJVC");
      _jspx_th_wmsform_005fbuttonpublishers_005f4.setJspBody(new Helper( 4, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f4, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f4);
    return false;
  }

  /**
   * Button 5: same pattern, index 5.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f5(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f5 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f5);
      _jspx_th_wmsform_005fbuttonpublishers_005f5.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f5.setButtonNumber("5");
      _jspx_th_wmsform_005fbuttonpublishers_005f5.setSrc("img/icon-matrox.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f5.setPage("appconfig.publishers.encoders.matrox");
      _jspx_th_wmsform_005fbuttonpublishers_005f5.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f5.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaMatrox");
      _jspx_th_wmsform_005fbuttonpublishers_005f5.setJspBody(new Helper( 5, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f5, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f5.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f5);
    return false;
  }

  /**
   * Button 6: same pattern, index 6.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f6(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f6 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f6);
      _jspx_th_wmsform_005fbuttonpublishers_005f6.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f6.setButtonNumber("6");
      _jspx_th_wmsform_005fbuttonpublishers_005f6.setSrc("img/icon-newtek.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f6.setPage("appconfig.publishers.encoders.newtek");
      _jspx_th_wmsform_005fbuttonpublishers_005f6.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f6.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaNewTek");
      _jspx_th_wmsform_005fbuttonpublishers_005f6.setJspBody(new Helper( 6, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f6, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f6.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f6);
    return false;
  }

  /**
   * Button 7: same pattern, index 7.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f7(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f7 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f7);
      _jspx_th_wmsform_005fbuttonpublishers_005f7.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f7.setButtonNumber("7");
      _jspx_th_wmsform_005fbuttonpublishers_005f7.setSrc("img/icon-sony.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f7.setPage("appconfig.publishers.encoders.sony");
      _jspx_th_wmsform_005fbuttonpublishers_005f7.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f7.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaSony");
      _jspx_th_wmsform_005fbuttonpublishers_005f7.setJspBody(new Helper( 7, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f7, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f7.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f7);
    return false;
  }

  /**
   * Button 8: same pattern, index 8.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f8(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f8 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f8);
      _jspx_th_wmsform_005fbuttonpublishers_005f8.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f8.setButtonNumber("8");
      _jspx_th_wmsform_005fbuttonpublishers_005f8.setSrc("img/icon-telestream.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f8.setPage("appconfig.publishers.encoders.telestream");
      _jspx_th_wmsform_005fbuttonpublishers_005f8.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f8.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaTelestream");
      _jspx_th_wmsform_005fbuttonpublishers_005f8.setJspBody(new Helper( 8, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f8, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f8.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f8);
    return false;
  }

  /**
   * Button 9: same pattern, index 9. Its page key uses the hyphenated name that also appears in
   * its icon path.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f9(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f9 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f9);
      _jspx_th_wmsform_005fbuttonpublishers_005f9.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f9.setButtonNumber("9");
      _jspx_th_wmsform_005fbuttonpublishers_005f9.setSrc("img/icon-telos-alliance.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f9.setPage("appconfig.publishers.encoders.telos-alliance");
      _jspx_th_wmsform_005fbuttonpublishers_005f9.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f9.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaTelos");
      _jspx_th_wmsform_005fbuttonpublishers_005f9.setJspBody(new Helper( 9, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f9, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f9.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f9);
    return false;
  }

  /**
   * Button 10: same pattern, index 10.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f10(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f10 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f10);
      _jspx_th_wmsform_005fbuttonpublishers_005f10.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f10.setButtonNumber("10");
      _jspx_th_wmsform_005fbuttonpublishers_005f10.setSrc("img/icon-teradek.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f10.setPage("appconfig.publishers.encoders.teradek");
      _jspx_th_wmsform_005fbuttonpublishers_005f10.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f10.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaTeradek");
      _jspx_th_wmsform_005fbuttonpublishers_005f10.setJspBody(new Helper( 10, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f10, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f10.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f10);
    return false;
  }

  /**
   * Button 11, the last one. Its page key and icon are those of the publishers_other section in
   * publisherClick.
   */
  private boolean _jspx_meth_wmsform_005fbuttonpublishers_005f11(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_005fbuttonpublishers_005f11 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f11);
      _jspx_th_wmsform_005fbuttonpublishers_005f11.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fbuttonpublishers_005f11.setButtonNumber("11");
      _jspx_th_wmsform_005fbuttonpublishers_005f11.setSrc("img/icon-other.png");
      _jspx_th_wmsform_005fbuttonpublishers_005f11.setPage("appconfig.publishers.encoders.other");
      _jspx_th_wmsform_005fbuttonpublishers_005f11.setObj("name");
      _jspx_th_wmsform_005fbuttonpublishers_005f11.setHref("http://www.vendor.example/docredirect.php?doc=worksWithWowzaOtherEncoders");
      _jspx_th_wmsform_005fbuttonpublishers_005f11.setJspBody(new Helper( 11, _jspx_page_context, _jspx_th_wmsform_005fbuttonpublishers_005f11, null));
    _jspx_th_wmsform_005fbuttonpublishers_005f11.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fbuttonpublishers_005f11);
    return false;
  }

  /**
   * Renders the Spring form tag bound to the formData command object. Its id defaultForm is the id
   * the page script attaches its Enter-key filter to, and onsubmit returns false so the browser
   * never submits the form by itself. The five hidden-field helpers run inside its body with this
   * tag as parent. A true return from any of them, or a SKIP_PAGE end tag, makes this method
   * return true.
   */
  private boolean _jspx_meth_form_005fform_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {//  form:form
    // Taken once up front. The form body writes straight to the page writer, because this method
    // never pushes a BodyContent.
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    org.springframework.web.servlet.tags.form.FormTag _jspx_th_form_005fform_005f0 = (org.springframework.web.servlet.tags.form.FormTag) _005fjspx_005ftagPool_005fform_005fform_0026_005fonsubmit_005fid_005fcommandName.get(org.springframework.web.servlet.tags.form.FormTag.class);
    _jspx_th_form_005fform_005f0.setPageContext(_jspx_page_context);
    _jspx_th_form_005fform_005f0.setParent(null);
    _jspx_th_form_005fform_005f0.setCommandName("formData");
    _jspx_th_form_005fform_005f0.setId("defaultForm");
    _jspx_th_form_005fform_005f0.setOnsubmit("return false;");
    // Counter of bodies pushed inside this tag. The array is passed by reference to the child
    // helpers, and the catch block pops that many bodies to restore the page writer.
    int[] _jspx_push_body_count_form_005fform_005f0 = new int[] { 0 };
    try {
      int _jspx_eval_form_005fform_005f0 = _jspx_th_form_005fform_005f0.doStartTag();
      if (_jspx_eval_form_005fform_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // Same loop as in c:set: one pass unless doAfterBody asks for another.
        do {
          out.write("\n\t\t<fieldset>\n\t\t\t");
          // Returning from inside the body still runs the finally below, so the form handler is
          // returned to the pool even on an early stop.
          if (_jspx_meth_form_005fhidden_005f0(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("\n\t\t\t");
          if (_jspx_meth_form_005fhidden_005f1(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("\n\t\t\t");
          if (_jspx_meth_form_005fhidden_005f2(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("\n\t\t\t");
          if (_jspx_meth_form_005fhidden_005f3(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("\n\t\t\t");
          if (_jspx_meth_form_005fhidden_005f4(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("\n\t\t</fieldset>\n\t");
          int evalDoAfterBody = _jspx_th_form_005fform_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_form_005fform_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      return false;
    } catch (java.lang.Throwable _jspx_exception) {
      // Before doCatch runs, any bodies pushed since the start are popped so that later output
      // reaches the page writer again.
      while (_jspx_push_body_count_form_005fform_005f0[0]-- > 0)
        _jspx_page_context.popBody();
      // doCatch decides what happens to the exception. If it returns normally, execution falls
      // through to the final return false and the page goes on.
      _jspx_th_form_005fform_005f0.doCatch(_jspx_exception);
    } finally {
      // doFinally runs after success, an early return or a failure alike. Returning the handler to
      // the pool comes after it, so the next borrower gets a handler whose cleanup has already
      // run.
      _jspx_th_form_005fform_005f0.doFinally();
      _005fjspx_005ftagPool_005fform_005fform_0026_005fonsubmit_005fid_005fcommandName.reuse(_jspx_th_form_005fform_005f0);
    }
    return false;
  }

  /**
   * Writes a hidden input bound to formData's vhost property. The pooled HiddenInputTag gets the
   * page context and the enclosing form as parent, and its path is relative to the form's command
   * object. As a body-less tag, it only needs doEndTag to be checked for SKIP_PAGE. Error handling
   * mirrors the form helper: pop pushed bodies, call doCatch, then doFinally and reuse on every
   * path.
   */
  private boolean _jspx_meth_form_005fhidden_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {//  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_005fhidden_005f0 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_005fhidden_005f0.setPageContext(_jspx_page_context);
    _jspx_th_form_005fhidden_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_005fform_005f0);
    _jspx_th_form_005fhidden_005f0.setPath("vhost");
    int[] _jspx_push_body_count_form_005fhidden_005f0 = new int[] { 0 };
    try {
      // The return value is ignored because the tag has no body to evaluate.
      _jspx_th_form_005fhidden_005f0.doStartTag();
      if (_jspx_th_form_005fhidden_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      return false;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_005fhidden_005f0[0]-- > 0)
        _jspx_page_context.popBody();
      _jspx_th_form_005fhidden_005f0.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_005fhidden_005f0.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.reuse(_jspx_th_form_005fhidden_005f0);
    }
    return false;
  }

  /**
   * Same as the vhost field, but bound to uiAppName.
   */
  private boolean _jspx_meth_form_005fhidden_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {//  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_005fhidden_005f1 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_005fhidden_005f1.setPageContext(_jspx_page_context);
    _jspx_th_form_005fhidden_005f1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_005fform_005f0);
    _jspx_th_form_005fhidden_005f1.setPath("uiAppName");
    int[] _jspx_push_body_count_form_005fhidden_005f1 = new int[] { 0 };
    try {
      _jspx_th_form_005fhidden_005f1.doStartTag();
      if (_jspx_th_form_005fhidden_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      return false;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_005fhidden_005f1[0]-- > 0)
        _jspx_page_context.popBody();
      _jspx_th_form_005fhidden_005f1.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_005fhidden_005f1.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.reuse(_jspx_th_form_005fhidden_005f1);
    }
    return false;
  }

  /**
   * Same pattern, bound to uiAppType.
   */
  private boolean _jspx_meth_form_005fhidden_005f2(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {//  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_005fhidden_005f2 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_005fhidden_005f2.setPageContext(_jspx_page_context);
    _jspx_th_form_005fhidden_005f2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_005fform_005f0);
    _jspx_th_form_005fhidden_005f2.setPath("uiAppType");
    int[] _jspx_push_body_count_form_005fhidden_005f2 = new int[] { 0 };
    try {
      _jspx_th_form_005fhidden_005f2.doStartTag();
      if (_jspx_th_form_005fhidden_005f2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      return false;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_005fhidden_005f2[0]-- > 0)
        _jspx_page_context.popBody();
      _jspx_th_form_005fhidden_005f2.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_005fhidden_005f2.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.reuse(_jspx_th_form_005fhidden_005f2);
    }
    return false;
  }

  /**
   * Same pattern, bound to the section property.
   */
  private boolean _jspx_meth_form_005fhidden_005f3(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {//  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_005fhidden_005f3 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_005fhidden_005f3.setPageContext(_jspx_page_context);
    _jspx_th_form_005fhidden_005f3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_005fform_005f0);
    _jspx_th_form_005fhidden_005f3.setPath("section");
    int[] _jspx_push_body_count_form_005fhidden_005f3 = new int[] { 0 };
    try {
      _jspx_th_form_005fhidden_005f3.doStartTag();
      if (_jspx_th_form_005fhidden_005f3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      return false;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_005fhidden_005f3[0]-- > 0)
        _jspx_page_context.popBody();
      _jspx_th_form_005fhidden_005f3.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_005fhidden_005f3.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.reuse(_jspx_th_form_005fhidden_005f3);
    }
    return false;
  }

  /**
   * Same pattern, bound to streamCreateConnect. This is the last of the five fields; the fieldset
   * closes after it.
   */
  private boolean _jspx_meth_form_005fhidden_005f4(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {//  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_005fhidden_005f4 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_005fhidden_005f4.setPageContext(_jspx_page_context);
    _jspx_th_form_005fhidden_005f4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_005fform_005f0);
    _jspx_th_form_005fhidden_005f4.setPath("streamCreateConnect");
    int[] _jspx_push_body_count_form_005fhidden_005f4 = new int[] { 0 };
    try {
      _jspx_th_form_005fhidden_005f4.doStartTag();
      if (_jspx_th_form_005fhidden_005f4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      return false;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_005fhidden_005f4[0]-- > 0)
        _jspx_page_context.popBody();
      _jspx_th_form_005fhidden_005f4.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_005fhidden_005f4.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath_005fnobody.reuse(_jspx_th_form_005fhidden_005f4);
    }
    return false;
  }

  /**
   * Body fragment handed to each publisher button tag. The discriminator given at construction
   * selects which invokeN method runs. Each of the twelve writes a single space, so every button
   * receives the same one-character body. The parent tag and the body-count array are kept as
   * fields.
   */
  private class Helper
      extends org.apache.jasper.runtime.JspFragmentHelper
  {
    private javax.servlet.jsp.tagext.JspTag _jspx_parent;
    private int[] _jspx_push_body_count;

    /**
     * Passes the discriminator, context and parent to JspFragmentHelper, which keeps them as the
     * discriminator and jspContext fields that invoke reads.
     */
    public Helper( int discriminator, javax.servlet.jsp.JspContext jspContext, javax.servlet.jsp.tagext.JspTag _jspx_parent, int[] _jspx_push_body_count ) {
      super( discriminator, jspContext, _jspx_parent );
      this._jspx_parent = _jspx_parent;
      this._jspx_push_body_count = _jspx_push_body_count;
    }
    /**
     * Body for button 0: writes one space. invoke discards the boolean returned here.
     */
    public boolean invoke0( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 1, identical to button 0's.
     */
    public boolean invoke1( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 2, identical.
     */
    public boolean invoke2( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 3, identical.
     */
    public boolean invoke3( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 4, identical.
     */
    public boolean invoke4( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 5, identical.
     */
    public boolean invoke5( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 6, identical.
     */
    public boolean invoke6( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 7, identical.
     */
    public boolean invoke7( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 8, identical.
     */
    public boolean invoke8( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 9, identical.
     */
    public boolean invoke9( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 10, identical.
     */
    public boolean invoke10( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Body for button 11, identical.
     */
    public boolean invoke11( javax.servlet.jsp.JspWriter out )
            throws java.lang.Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Called by a tag to evaluate its body. A non-null writer means the tag wants the output
     * captured there, so pushBody redirects the context's out to it; a null writer means the body
     * writes straight to the current out. The JspContext is registered in the EL context before
     * the body runs.
     */
    @Override
    public void invoke( java.io.Writer writer )
            throws javax.servlet.jsp.JspException
    {
      javax.servlet.jsp.JspWriter out = null;
      if( writer != null ) {
        out = this.jspContext.pushBody(writer);
      } else {
        out = this.jspContext.getOut();
      }
      try {
        javax.el.ELContext elContext = jspContext.getELContext();
        elContext.putContext(javax.servlet.jsp.JspContext.class,jspContext);
        // Discriminators 0 to 11 map to invoke0 through invoke11; any other value matches no case
        // and writes nothing.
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
        }
      }
      catch( java.lang.Throwable e ) {
        // SkipPageException is rethrown unchanged so the page can still end early; anything else
        // is wrapped in a JspException to fit the declared throws clause.
        if (e instanceof javax.servlet.jsp.SkipPageException)
            throw (javax.servlet.jsp.SkipPageException) e;
        throw new javax.servlet.jsp.JspException(e);
      }
      finally {
        // Pops only when a body was pushed above, so pushes and pops stay paired even if a body
        // method threw.
        if( writer != null ) {
          this.jspContext.popBody();
        }
      }
    }
  }
}
