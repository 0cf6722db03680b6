/*
 * Renders an HTML fragment for viewing advanced stream-target settings: a hidden warnings
 * container, a warning-message paragraph, an edit button shown only to admin-role users, and an
 * initially hidden table of named properties broken up by label rows. _jspService writes the
 * static markup in a fixed order and, between the pieces, calls one private method per custom tag.
 * Each of those methods builds or borrows a tag handler, sets its attributes, runs it and returns
 * whether the rest of the page must be skipped. Label rows receive a Helper body whose
 * discriminator picks one fixed string. The pooled authorize handlers exist only after _jspInit
 * has run, and _jspDestroy releases them.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.streamtarget;

import javax.servlet.jsp.JspContext;

import org.apache.jasper.runtime.AnnotationHelper;

/**
 * Page servlet reached through the HttpJspBase service path, which hands each request to
 * _jspService; the container reads getDependants to learn which included page and tag files belong
 * to this page. Instance fields are assigned in _jspInit and afterwards only read, so concurrent
 * requests share them, while each request gets its own page context and its own simple-tag
 * handlers.
 */
public final class ViewAdv_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Static and shared by every request: it hands out and takes back the per-request page context,
   * and in _jspInit it supplies the application's JSP context.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Paths of the included page and tag files this page relies on; filled once by the static block
   * below and exposed as-is through getDependants.
   */
  private static java.util.List _jspx_dependants;

  static {
    // Initial capacity 7 matches the seven paths added next, so the list does not need to grow.
    _jspx_dependants = new java.util.ArrayList(7);
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/jsp/applications/common/streamtarget/ViewAdvConfigs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/propertieswarningmsg.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonedit.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/viewtargetpropertyrow.tag");
  }

  /**
   * Expression factory of the application's JSP context, looked up once in _jspInit.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Read from the servlet context attribute named after the AnnotationProcessor class, and passed
   * to AnnotationHelper before and after the life of each simple-tag handler. If the attribute is
   * absent, the field holds null.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the static list object itself rather than a copy, so a caller that changes it changes
   * what every later call sees.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Must run before the first request: the authorize pool field is null until this line, and
   * _jspx_meth_sec_authorize_0 dereferences it. The pool is built from this servlet's config, and
   * the expression factory and annotation processor both come from the same servlet context.
   */
  public void _jspInit() {
    _jspx_tagPool_sec_authorize_access = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Pairs with _jspInit and is the only place the authorize pool's handlers are released.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sec_authorize_access.release();
  }

  /**
   * Produces the whole page for one request. Output goes through the page context's writer, and
   * the tag methods are called in document order. A true result from any of them returns at once
   * without writing the closing markup, which is how a SKIP_PAGE from a tag reaches this level.
   * Any Throwable, including one thrown inside a tag handler, lands in the catch block at the end.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    // session and out start as null because the catch block can run before getPageContext has
    // returned; _jspx_out keeps the writer for that block.
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // Set before the page context exists so the content type is in place before any output is
      // buffered.
      response.setContentType("text/html");
      // Arguments: no error-page URL, a session is required (true), a buffer size of 8192, and
      // auto-flush on, so output larger than the buffer is flushed to the client as it fills
      // instead of raising an overflow error.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Because the page context was created with a session required, this is the request's
      // session.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Leading blank lines, then the outer column container, an empty warnings container hidden
      // with display:none, and the opening of the paragraph that holds the warning tag's output.
      out.write("\n\n\n\n\n\n\n\n"); out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n<div class=\"col-md-12\">\r\n\t<div id=\"view.vhostsetup.generic.warnings\"\r\n\t\tclass=\"alert alert-warning with-right-rail\" style=\"display: none\"></div>\r\n\t<p>\r\n\t\t");
      // The warning-message method always returns false, so this return is not taken; the check
      // keeps the stop-on-true contract shared by every tag call in this method.
      if (_jspx_meth_wmsform_propertieswarningmsg_0(_jspx_page_context))
        return;
      out.write("\r\n\t</p>\r\n\t");
      // Writes the edit-button paragraph only for users the authorize tag admits; the method
      // returns true only when that tag ends with SKIP_PAGE.
      if (_jspx_meth_sec_authorize_0(_jspx_page_context))
        return;
      // Whitespace between the authorize block and the table markup, written one character at a
      // time.
      out.write('\r');
      out.write('\n');
      out.write('	');
      out.write('\r');
      out.write('\n');
      // Starts the property table, hidden with display:none and carrying a bare advancedCommonView
      // attribute, plus a header row of Name, Value and an empty third column. Every row after the
      // header comes from a tag call, not from literal markup here.
      out.write("\r\n\r\n<table id=\"advancedConfigsViewTable\" advancedCommonView style=\"display:none\" class=\"table table-striped table-fixed\">\r\n\t<tbody>\r\n\t\t<tr>\r\n\t\t\t<th>Name</th>\r\n\t\t\t<th>Value</th>\r\n\t\t\t<th></th>\r\n\t\t</tr>\r\n\r\n\t\t");
      // Label rows 0 to 2 come first. Each mark method builds a Helper whose discriminator equals
      // the method's own suffix, so mark_1 writes the second label, and the same holds up to
      // mark_15.
      if (_jspx_meth_re_mark_0(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_re_mark_1(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_re_mark_2(_jspx_page_context))
        return;
      out.write("\r\n\r\n   \t\t");
      // The only property row placed before the RTMP label marks, and the only one using its group
      // value.
      if (_jspx_meth_wmsform_viewtargetpropertyrow_0(_jspx_page_context))
        return;
      out.write("\r\n\r\n\t\t");
      // Marks 3 to 8 print a separator, the RTMP heading, another separator and three description
      // lines before any RTMP property row.
      if (_jspx_meth_re_mark_3(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_re_mark_4(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_re_mark_5(_jspx_page_context))
        return;
      out.write("\r\n\r\n\t\t");
      if (_jspx_meth_re_mark_6(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_re_mark_7(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      // Together with the previous write, only whitespace separates mark 7 from mark 8.
      out.write("\r\n\r\n\t\t");
      if (_jspx_meth_re_mark_8(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      // Rows 1 to 13 all share one group value and follow mark 8 directly; a new row for this
      // block needs its own method with the same group string and a call placed here in order.
      if (_jspx_meth_wmsform_viewtargetpropertyrow_1(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_2(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_3(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_4(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_5(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_6(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_7(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_8(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_9(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_10(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_11(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_12(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_13(_jspx_page_context))
        return;
      out.write("\r\n\r\n\t\t");
      // Mark 9 heads exactly one row, row 14, which has a group value of its own.
      if (_jspx_meth_re_mark_9(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_14(_jspx_page_context))
        return;
      out.write("\r\n\r\n\t\t");
      // Marks 10 and 11 label sections with no property rows after them; only whitespace follows
      // each.
      if (_jspx_meth_re_mark_10(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      out.write("\r\n\r\n\t\t");
      if (_jspx_meth_re_mark_11(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      out.write("\r\n\r\n\t\t");
      // Mark 12 heads rows 15 to 18, which share one group value.
      if (_jspx_meth_re_mark_12(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_15(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_16(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_17(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_18(_jspx_page_context))
        return;
      out.write("\r\n\r\n\t\t");
      // Marks 13 and 14 also stand without rows, each followed only by whitespace written partly
      // one character at a time.
      if (_jspx_meth_re_mark_13(_jspx_page_context))
        return;
      out.write('\r');
      out.write('\n');
      out.write('	');
      out.write('	');
      out.write("\r\n\r\n\t\t");
      if (_jspx_meth_re_mark_14(_jspx_page_context))
        return;
      out.write('\r');
      out.write('\n');
      out.write('	');
      out.write('	');
      out.write("\r\n\r\n\t\t");
      // The last label, mark 15, heads row 19, the final property row.
      if (_jspx_meth_re_mark_15(_jspx_page_context))
        return;
      out.write("\r\n\t\t");
      if (_jspx_meth_wmsform_viewtargetpropertyrow_19(_jspx_page_context))
        return;
      // Closes the table body and the table, then the outer column container opened at the start.
      out.write("\r\n\r\n\t</tbody>\r\n</table>\r\n");
      out.write("\r\n</div>\r\n\r\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException means a tag asked to end the page quietly, so it is dropped without
      // error handling. Any other Throwable first discards unflushed buffered output so a partial
      // page is not sent, then goes to the page context's error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // A buffer size of 0 means an unbuffered writer with nothing to clear; an IOException from
        // clearing is ignored so the original Throwable is still the one handled.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // If getPageContext itself threw, there is no page context and the Throwable is not passed
        // on.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after a tag call, so the page context is
      // handed back once per request.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Renders the warning-message tag with its page attribute set to adv. A fresh handler is built
   * per call rather than pooled; postConstruct runs before any setup and preDestroy after doTag.
   * If doTag throws, preDestroy is skipped and the Throwable reaches the catch in _jspService.
   * Always returns false.
   */
  private boolean _jspx_meth_wmsform_propertieswarningmsg_0(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:propertieswarningmsg
    org.apache.jsp.tag.web.wmsform.propertieswarningmsg_tag _jspx_th_wmsform_propertieswarningmsg_0 = new org.apache.jsp.tag.web.wmsform.propertieswarningmsg_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_propertieswarningmsg_0);
    _jspx_th_wmsform_propertieswarningmsg_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_propertieswarningmsg_0.setPage("adv");
    _jspx_th_wmsform_propertieswarningmsg_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_propertieswarningmsg_0);
    return false;
  }

  /**
   * Pool of authorize handlers, created in _jspInit and released in _jspDestroy; each call borrows
   * one handler and hands it back with reuse.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_sec_authorize_access;
  /**
   * Runs the authorize tag with the access expression hasAnyRole('admin'), writing its body
   * straight to the page writer rather than buffering it. Example: for a user without the admin
   * role, doStartTag returns SKIP_BODY, no paragraph or button is written, doEndTag lets the page
   * continue, the handler goes back to the pool and false is returned. For an admin user the
   * paragraph with the edit button is written before the same end steps.
   */
  private boolean _jspx_meth_sec_authorize_0(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  sec:authorize
    org.springframework.security.taglibs.authz.JspAuthorizeTag _jspx_th_sec_authorize_0 = (org.springframework.security.taglibs.authz.JspAuthorizeTag) _jspx_tagPool_sec_authorize_access.get(org.springframework.security.taglibs.authz.JspAuthorizeTag.class);
    _jspx_th_sec_authorize_0.setPageContext(_jspx_page_context);
    // Null parent marks this as a top-level tag, not nested inside another tag.
    _jspx_th_sec_authorize_0.setParent(null);
    _jspx_th_sec_authorize_0.setAccess("hasAnyRole('admin')");
    int _jspx_eval_sec_authorize_0 = _jspx_th_sec_authorize_0.doStartTag();
    // Any start result other than SKIP_BODY writes the body: a paragraph wrapping the edit button.
    if (_jspx_eval_sec_authorize_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      out.write("\r\n\t\t<p>\r\n\t\t\t");
      // The button method always returns false, so this early return is not taken.
      if (_jspx_meth_wmsform_buttonedit_0(_jspx_th_sec_authorize_0, _jspx_page_context))
        return true;
      out.write("\r\n\t\t</p>\r\n\t");
    }
    int tmp_sec_authorize_0 = _jspx_th_sec_authorize_0.doEndTag();
    // SKIP_PAGE from doEndTag makes this method return true so _jspService stops; the handler goes
    // back to the pool on this path as well as on the normal one.
    if (tmp_sec_authorize_0 == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sec_authorize_access.reuse(_jspx_th_sec_authorize_0);
      return true;
    }
    _jspx_tagPool_sec_authorize_access.reuse(_jspx_th_sec_authorize_0);
    return false;
  }

  /**
   * Renders the edit button nested inside the authorize tag. Its parent is set to that authorize
   * handler, and its click action is the script call editStreamTarget(). A fresh handler is built
   * per call, wrapped in postConstruct and preDestroy like the other simple tags. Always returns
   * false.
   */
  private boolean _jspx_meth_wmsform_buttonedit_0(final javax.servlet.jsp.tagext.JspTag _jspx_th_sec_authorize_0, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonedit
    org.apache.jsp.tag.web.wmsform.buttonedit_tag _jspx_th_wmsform_buttonedit_0 = new org.apache.jsp.tag.web.wmsform.buttonedit_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_buttonedit_0);
    _jspx_th_wmsform_buttonedit_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonedit_0.setParent(_jspx_th_sec_authorize_0);
    _jspx_th_wmsform_buttonedit_0.setOnClick("javascript:editStreamTarget()");
    _jspx_th_wmsform_buttonedit_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_buttonedit_0);
    return false;
  }

  /**
   * Pattern shared by every mark method: a fresh mark handler gets a Helper as its body, and the
   * tag itself decides whether and how often to invoke that body. Discriminator 0 makes the body
   * write the first separator line. The push-body count is null because no body-buffering tag
   * encloses the mark.
   */
  private boolean _jspx_meth_re_mark_0(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_0 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_0);
    _jspx_th_re_mark_0.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_0.setJspBody(new Helper( 0, _jspx_page_context, _jspx_th_re_mark_0, null ));
    _jspx_th_re_mark_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_0);
    return false;
  }

  /**
   * Discriminator 1 makes the body write the All profiles heading.
   */
  private boolean _jspx_meth_re_mark_1(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_1 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_1);
    _jspx_th_re_mark_1.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_1.setJspBody(new Helper( 1, _jspx_page_context, _jspx_th_re_mark_1, null ));
    _jspx_th_re_mark_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_1);
    return false;
  }

  /**
   * Discriminator 2 writes the separator that closes the All profiles heading.
   */
  private boolean _jspx_meth_re_mark_2(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_2 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_2);
    _jspx_th_re_mark_2.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_2.setJspBody(new Helper( 2, _jspx_page_context, _jspx_th_re_mark_2, null ));
    _jspx_th_re_mark_2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_2);
    return false;
  }

  /**
   * Property row for obj debugLog in group advancedCommonView. Every row method follows the same
   * steps: fresh handler, postConstruct, page context, the obj and group attributes, doTag,
   * preDestroy, then false. A row's position on the page depends only on where _jspService calls
   * it, not on the number in its name.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_0(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_0 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_0);
    // The JSP context is set before the attributes and doTag so the tag has this request's context
    // when it runs.
    _jspx_th_wmsform_viewtargetpropertyrow_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_0.setObj("debugLog");
    _jspx_th_wmsform_viewtargetpropertyrow_0.setGroup("advancedCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_0);
    return false;
  }

  /**
   * Discriminator 3 writes the separator above the RTMP heading.
   */
  private boolean _jspx_meth_re_mark_3(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_3 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_3);
    _jspx_th_re_mark_3.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_3.setJspBody(new Helper( 3, _jspx_page_context, _jspx_th_re_mark_3, null ));
    _jspx_th_re_mark_3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_3);
    return false;
  }

  /**
   * Discriminator 4 writes the RTMP profiles heading.
   */
  private boolean _jspx_meth_re_mark_4(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_4 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_4);
    _jspx_th_re_mark_4.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_4.setJspBody(new Helper( 4, _jspx_page_context, _jspx_th_re_mark_4, null ));
    _jspx_th_re_mark_4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_4);
    return false;
  }

  /**
   * Discriminator 5 writes the separator below the RTMP heading.
   */
  private boolean _jspx_meth_re_mark_5(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_5 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_5);
    _jspx_th_re_mark_5.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_5.setJspBody(new Helper( 5, _jspx_page_context, _jspx_th_re_mark_5, null ));
    _jspx_th_re_mark_5.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_5);
    return false;
  }

  /**
   * Discriminator 6 writes the first description line of the RTMP section.
   */
  private boolean _jspx_meth_re_mark_6(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_6 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_6);
    _jspx_th_re_mark_6.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_6.setJspBody(new Helper( 6, _jspx_page_context, _jspx_th_re_mark_6, null ));
    _jspx_th_re_mark_6.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_6);
    return false;
  }

  /**
   * Discriminator 7 writes an indented note line that belongs under the description from mark 6.
   */
  private boolean _jspx_meth_re_mark_7(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_7 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_7);
    _jspx_th_re_mark_7.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_7.setJspBody(new Helper( 7, _jspx_page_context, _jspx_th_re_mark_7, null ));
    _jspx_th_re_mark_7.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_7);
    return false;
  }

  /**
   * Discriminator 8 writes the description heading the thirteen rows that share the RTMP common
   * group.
   */
  private boolean _jspx_meth_re_mark_8(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_8 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_8);
    _jspx_th_re_mark_8.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_8.setJspBody(new Helper( 8, _jspx_page_context, _jspx_th_re_mark_8, null ));
    _jspx_th_re_mark_8.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_8);
    return false;
  }

  /**
   * First of the thirteen rows, numbered 1 to 13, that share group advancedRTMPCommonView; they
   * differ only in their obj value and are called one after another under mark 8.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_1(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_1 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_1);
    _jspx_th_wmsform_viewtargetpropertyrow_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_1.setObj("sendSSL");
    _jspx_th_wmsform_viewtargetpropertyrow_1.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_1);
    return false;
  }

  /**
   * Row for the obj value secureTokenSharedSecret; this method passes only the property name and
   * the group, and the row tag produces whatever appears in the row.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_2(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_2 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_2);
    _jspx_th_wmsform_viewtargetpropertyrow_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_2.setObj("secureTokenSharedSecret");
    _jspx_th_wmsform_viewtargetpropertyrow_2.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_2);
    return false;
  }

  /**
   * Row for adaptiveStreaming in the same RTMP common group.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_3(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_3 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_3);
    _jspx_th_wmsform_viewtargetpropertyrow_3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_3.setObj("adaptiveStreaming");
    _jspx_th_wmsform_viewtargetpropertyrow_3.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_3);
    return false;
  }

  /**
   * sendFCPublish and sendReleaseStream come next, in the order their rows are called from
   * _jspService.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_4(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_4 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_4);
    _jspx_th_wmsform_viewtargetpropertyrow_4.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_4.setObj("sendFCPublish");
    _jspx_th_wmsform_viewtargetpropertyrow_4.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_4);
    return false;
  }

  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_5(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_5 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_5);
    _jspx_th_wmsform_viewtargetpropertyrow_5.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_5.setObj("sendReleaseStream");
    _jspx_th_wmsform_viewtargetpropertyrow_5.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_5.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_5);
    return false;
  }

  /**
   * Row for sendStreamCloseCommands, still in the RTMP common group.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_6(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_6 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_6);
    _jspx_th_wmsform_viewtargetpropertyrow_6.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_6.setObj("sendStreamCloseCommands");
    _jspx_th_wmsform_viewtargetpropertyrow_6.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_6.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_6);
    return false;
  }

  /**
   * Row for removeDefaultAppInstance, still in the RTMP common group.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_7(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_7 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_7);
    _jspx_th_wmsform_viewtargetpropertyrow_7.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_7.setObj("removeDefaultAppInstance");
    _jspx_th_wmsform_viewtargetpropertyrow_7.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_7.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_7);
    return false;
  }

  /**
   * sendOriginalTimecodes and originalTimecodeThreshold are called one after the other, so their
   * rows appear next to each other.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_8(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_8 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_8);
    _jspx_th_wmsform_viewtargetpropertyrow_8.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_8.setObj("sendOriginalTimecodes");
    _jspx_th_wmsform_viewtargetpropertyrow_8.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_8.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_8);
    return false;
  }

  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_9(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_9 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_9);
    _jspx_th_wmsform_viewtargetpropertyrow_9.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_9.setObj("originalTimecodeThreshold");
    _jspx_th_wmsform_viewtargetpropertyrow_9.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_9.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_9);
    return false;
  }

  /**
   * Row for connectionFlashVersion in the RTMP common group.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_10(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_10 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_10);
    _jspx_th_wmsform_viewtargetpropertyrow_10.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_10.setObj("connectionFlashVersion");
    _jspx_th_wmsform_viewtargetpropertyrow_10.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_10.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_10);
    return false;
  }

  /**
   * Row for queryString in the RTMP common group.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_11(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_11 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_11);
    _jspx_th_wmsform_viewtargetpropertyrow_11.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_11.setObj("queryString");
    _jspx_th_wmsform_viewtargetpropertyrow_11.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_11.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_11);
    return false;
  }

  /**
   * Row for localBindAddress in the RTMP common group.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_12(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_12 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_12);
    _jspx_th_wmsform_viewtargetpropertyrow_12.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_12.setObj("localBindAddress");
    _jspx_th_wmsform_viewtargetpropertyrow_12.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_12.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_12);
    return false;
  }

  /**
   * Last of the thirteen RTMP common rows, for debugPackets; mark 9 follows it on the page.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_13(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_13 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_13);
    _jspx_th_wmsform_viewtargetpropertyrow_13.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_13.setObj("debugPackets");
    _jspx_th_wmsform_viewtargetpropertyrow_13.setGroup("advancedRTMPCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_13.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_13);
    return false;
  }

  /**
   * Discriminator 9 writes the description heading the single row built by row method 14.
   */
  private boolean _jspx_meth_re_mark_9(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_9 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_9);
    _jspx_th_re_mark_9.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_9.setJspBody(new Helper( 9, _jspx_page_context, _jspx_th_re_mark_9, null ));
    _jspx_th_re_mark_9.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_9);
    return false;
  }

  /**
   * Row 14, for akamaiHdNetwork; its group value is used by no other row.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_14(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_14 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_14);
    _jspx_th_wmsform_viewtargetpropertyrow_14.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_14.setObj("akamaiHdNetwork");
    _jspx_th_wmsform_viewtargetpropertyrow_14.setGroup("advancedRTMPAkamaiView");
    _jspx_th_wmsform_viewtargetpropertyrow_14.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_14);
    return false;
  }

  /**
   * Discriminator 10 writes a section description that has no property rows under it.
   */
  private boolean _jspx_meth_re_mark_10(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_10 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_10);
    _jspx_th_re_mark_10.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_10.setJspBody(new Helper( 10, _jspx_page_context, _jspx_th_re_mark_10, null ));
    _jspx_th_re_mark_10.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_10);
    return false;
  }

  /**
   * Discriminator 11 writes another section description with no property rows under it.
   */
  private boolean _jspx_meth_re_mark_11(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_11 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_11);
    _jspx_th_re_mark_11.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_11.setJspBody(new Helper( 11, _jspx_page_context, _jspx_th_re_mark_11, null ));
    _jspx_th_re_mark_11.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_11);
    return false;
  }

  /**
   * Discriminator 12 writes the description heading rows 15 to 18.
   */
  private boolean _jspx_meth_re_mark_12(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_12 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_12);
    _jspx_th_re_mark_12.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_12.setJspBody(new Helper( 12, _jspx_page_context, _jspx_th_re_mark_12, null ));
    _jspx_th_re_mark_12.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_12);
    return false;
  }

  /**
   * First of four rows, 15 to 18, that share one group value and are called in sequence under mark
   * 12.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_15(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_15 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_15);
    _jspx_th_wmsform_viewtargetpropertyrow_15.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_15.setObj("httpPlaylistAcrossSessions");
    _jspx_th_wmsform_viewtargetpropertyrow_15.setGroup("advancedAkamaiHttpCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_15.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_15);
    return false;
  }

  /**
   * Row for httpPlaylistTimeout in the same four-row group.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_16(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_16 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_16);
    _jspx_th_wmsform_viewtargetpropertyrow_16.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_16.setObj("httpPlaylistTimeout");
    _jspx_th_wmsform_viewtargetpropertyrow_16.setGroup("advancedAkamaiHttpCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_16.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_16);
    return false;
  }

  /**
   * Row for httpFakePosts in the same four-row group.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_17(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_17 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_17);
    _jspx_th_wmsform_viewtargetpropertyrow_17.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_17.setObj("httpFakePosts");
    _jspx_th_wmsform_viewtargetpropertyrow_17.setGroup("advancedAkamaiHttpCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_17.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_17);
    return false;
  }

  /**
   * Last of the four-row group, for httpWriterDebug; marks 13 and 14 follow it.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_18(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_18 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_18);
    _jspx_th_wmsform_viewtargetpropertyrow_18.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_18.setObj("httpWriterDebug");
    _jspx_th_wmsform_viewtargetpropertyrow_18.setGroup("advancedAkamaiHttpCommonView");
    _jspx_th_wmsform_viewtargetpropertyrow_18.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_18);
    return false;
  }

  /**
   * Discriminator 13 writes a section description with no property rows under it.
   */
  private boolean _jspx_meth_re_mark_13(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_13 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_13);
    _jspx_th_re_mark_13.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_13.setJspBody(new Helper( 13, _jspx_page_context, _jspx_th_re_mark_13, null ));
    _jspx_th_re_mark_13.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_13);
    return false;
  }

  /**
   * Discriminator 14 writes a section description with no property rows under it.
   */
  private boolean _jspx_meth_re_mark_14(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_14 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_14);
    _jspx_th_re_mark_14.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_14.setJspBody(new Helper( 14, _jspx_page_context, _jspx_th_re_mark_14, null ));
    _jspx_th_re_mark_14.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_14);
    return false;
  }

  /**
   * Discriminator 15 writes the last description, which heads row 19.
   */
  private boolean _jspx_meth_re_mark_15(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  re:mark
    org.apache.jsp.tag.web.re.mark_tag _jspx_th_re_mark_15 = new org.apache.jsp.tag.web.re.mark_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_re_mark_15);
    _jspx_th_re_mark_15.setJspContext(_jspx_page_context);
    _jspx_th_re_mark_15.setJspBody(new Helper( 15, _jspx_page_context, _jspx_th_re_mark_15, null ));
    _jspx_th_re_mark_15.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_re_mark_15);
    return false;
  }

  /**
   * Row 19, for debugLogChildren; it is the final row before the table closes, and its group value
   * is used by no other row.
   */
  private boolean _jspx_meth_wmsform_viewtargetpropertyrow_19(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:viewtargetpropertyrow
    org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag _jspx_th_wmsform_viewtargetpropertyrow_19 = new org.apache.jsp.tag.web.wmsform.viewtargetpropertyrow_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_19);
    _jspx_th_wmsform_viewtargetpropertyrow_19.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_viewtargetpropertyrow_19.setObj("debugLogChildren");
    _jspx_th_wmsform_viewtargetpropertyrow_19.setGroup("advancedWowzaStreamingCloudView");
    _jspx_th_wmsform_viewtargetpropertyrow_19.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor,_jspx_th_wmsform_viewtargetpropertyrow_19);
    return false;
  }

  /**
   * Body fragment for the mark tags: one class serves all sixteen labels, and the discriminator
   * stored by JspFragmentHelper chooses which invokeN runs. Each instance is tied to the page
   * context and the mark handler it was built for.
   */
  private class Helper extends org.apache.jasper.runtime.JspFragmentHelper
  {
    /**
     * The enclosing mark handler, also passed to the superclass.
     */
    private javax.servlet.jsp.tagext.JspTag _jspx_parent;
    /**
     * Null for every Helper built in this page.
     */
    private int[] _jspx_push_body_count;

    /**
     * Only discriminators 0 to 15 lead to output; super keeps the discriminator, context and
     * parent for invoke to use.
     */
    public Helper( int discriminator, javax.servlet.jsp.JspContext jspContext, javax.servlet.jsp.tagext.JspTag _jspx_parent, int[] _jspx_push_body_count ) {
      super( discriminator, jspContext, _jspx_parent );
      this._jspx_parent = _jspx_parent;
      this._jspx_push_body_count = _jspx_push_body_count;
    }
    /**
     * invoke0 to invoke15 each write one fixed string to the writer they are given and return
     * false. Separators come from 0, 2, 3 and 5; the other discriminators write headings or
     * descriptions.
     */
    public boolean invoke0( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("-------------");
      return false;
    }
    public boolean invoke1( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("All profiles");
      return false;
    }
    public boolean invoke2( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("-------------");
      return false;
    }
    public boolean invoke3( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("-------------");
      return false;
    }
    public boolean invoke4( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("RTMP profiles");
      return false;
    }
    public boolean invoke5( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("-------------");
      return false;
    }
    public boolean invoke6( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("RTMP Generic - Includes all RTMP destinations/profiles except rtmp-akamai");
      return false;
    }
    public boolean invoke7( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      // The leading spaces indent this note under the description written by invoke6.
      out.write("        Note - This DOES include 'rtmp-limelight' and the other destinations that use the 'rtmp' profile (Tata, Limelight, MirrorImage, YouTube)");
      return false;
    }
    public boolean invoke8( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("RTMP Common - Includes all RTMP destinations, including Akamai");
      return false;
    }
    public boolean invoke9( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("RTMP Akamai - Includes only the RTMP Akamai destination-profile");
      return false;
    }
    public boolean invoke10( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("RTP - Includes only the RTP destination/profile");
      return false;
    }
    public boolean invoke11( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("MPEGTS - Includes only the MPEGTS destination/profile");
      return false;
    }
    public boolean invoke12( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("Akamai HTTP - Includes all of the Akamai HTTP destinations/profiles");
      return false;
    }
    public boolean invoke13( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("Akamai HTTP HLS - Includes the Akamai HTTP HLS destination-profile");
      return false;
    }
    public boolean invoke14( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("Akamai HTTP HDS - Includes the Akamai HTTP HDS destinations-profile");
      return false;
    }
    public boolean invoke15( javax.servlet.jsp.JspWriter out )
      throws java.lang.Throwable
    {
      out.write("Wowza Streaming Cloud - Includes the Wowza Streaming Cloud destinations-profile");
      return false;
    }
    /**
     * Runs the selected label body. With a non-null writer, pushBody sends output into that
     * writer, so the label lands where the calling tag asked; with null, it goes to the current
     * page writer. Example: a mark tag calling invoke(null) on a Helper with discriminator 4
     * writes RTMP profiles straight into the page output.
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
        // Makes this JSP context available to EL evaluation during the body.
        this.jspContext.getELContext().putContext(JspContext.class,this.jspContext);
        // A discriminator outside 0 to 15 matches no case, and the body writes nothing.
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
        }
      }
      catch( Throwable e ) {
        // SkipPageException passes through unchanged so a request to stop the page still reaches
        // the caller; any other Throwable is wrapped in JspException to fit invoke's declared
        // exception.
        if (e instanceof javax.servlet.jsp.SkipPageException)
            throw (javax.servlet.jsp.SkipPageException) e;
        throw new javax.servlet.jsp.JspException( e );
      }
      finally {
        // Pops only when a body was pushed above, keeping the writer stack balanced even when the
        // body threw.
        if( writer != null ) {
          this.jspContext.popBody();
        }
      }
    }
  }
}
