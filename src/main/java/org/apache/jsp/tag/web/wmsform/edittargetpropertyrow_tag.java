/*
 * Renders one hidden table row for editing a single named property: a label cell, a cell with a
 * Spring form input bound to that property, and a help icon with a popover, plus optional
 * keystroke filtering in the browser. The four string attributes are stored on a wrapped
 * JspContext, so EL expressions in doTag and its helpers can read them as obj, tooltip, group and
 * inputFilter. doTag builds the tag handler pools and calls the helpers in a fixed order: the
 * filter-script choice, the c:set and c:if steps that fill tooltip_msg, cssClass, cssSize, cssRow,
 * objName, objDesc and objValue, and then the input. A true result from any helper makes its
 * caller return at once, and a SKIP_PAGE result from a pooled tag becomes a SkipPageException. The
 * finally block restores the caller's EL context and releases the pools, so the pools last for one
 * doTag call.
 */
package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.springframework.web.servlet.tags.form.InputTag;

/**
 * Simple tag handler for the property row; implementing JspSourceDependent lets the container ask
 * which tag files this handler depends on.
 */
public final class edittargetpropertyrow_tag
    extends SimpleTagSupport
    implements JspSourceDependent
{

    /**
     * Shared factory used only to reach the application's JSP context and its expression factory
     * during _jspInit.
     */
    private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();
    /**
     * Paths of the three tag files this row invokes or depends on; the static block fills the list
     * once per class load.
     */
    private static List _jspx_dependants;
    static {
        _jspx_dependants = new ArrayList(3);
        _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
        _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
        _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    }

    /**
     * Wrapper around the caller's context; every attribute set by the setters and every c:set var
     * lands here rather than in the caller's page scope.
     */
    private JspContext jspContext;
    private Writer _jspx_sout;
    /**
     * Pools for the JSTL and Spring tag handlers used below; they are filled in _jspInit and
     * emptied in _jspDestroy, each within a single doTag call.
     */
    private TagHandlerPool _005fjspx_005ftagPool_005fc_005fchoose;
    private TagHandlerPool _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest;
    private TagHandlerPool _005fjspx_005ftagPool_005fc_005fset_0026_005fvar;
    private TagHandlerPool _005fjspx_005ftagPool_005fc_005fif_0026_005ftest;
    private TagHandlerPool _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody;
    private TagHandlerPool _005fjspx_005ftagPool_005fform_005finput_0026_005ftitle_005freadonly_005fpath_005fclass_005fautocapitalize_005fnobody;
    private ExpressionFactory _el_expressionfactory;
    /**
     * Looked up from the servlet context; used to run the life-cycle callbacks on the nested
     * getlocaletooltip and getlocalestring handlers.
     */
    private AnnotationProcessor _jsp_annotationprocessor;

    /**
     * Must run before any attribute setter, because each setter writes straight into the wrapper
     * built here and would fail on a null jspContext.
     */
    public void setJspContext(JspContext ctx) {
        super.setJspContext(ctx);
        ArrayList _jspx_nested = null;
        ArrayList _jspx_at_begin = null;
        ArrayList _jspx_at_end = null;
        // All three variable lists are null, so this tag declares no NESTED, AT_BEGIN or AT_END
        // variables for the wrapper to copy back to the caller.
        this.jspContext = new JspContextWrapper(ctx, _jspx_nested, _jspx_at_begin, _jspx_at_end, null);
    }

    /**
     * Returns the wrapper, not the caller's context, so EL evaluated against getJspContext() sees
     * this tag's own attributes.
     */
    public JspContext getJspContext() {
        return this.jspContext;
    }
    /**
     * Property name for the row; it becomes the form input's path, the id prefix of the help icon
     * and the key looked up in formData.
     */
    private String obj;

    public String getObj() {
        return this.obj;
    }

    /**
     * Besides the field, the value is published as the page attribute obj so EL in the helpers can
     * read it; the other three setters follow the same pattern.
     */
    public void setObj(String obj) {
        this.obj = obj;
        jspContext.setAttribute("obj", obj);
    }

    private String tooltip;

    public String getTooltip() {
        return this.tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
        jspContext.setAttribute("tooltip", tooltip);
    }

    private String group;

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
        jspContext.setAttribute("group", group);
    }

    private String inputFilter;

    public String getInputFilter() {
        return this.inputFilter;
    }

    public void setInputFilter(String inputFilter) {
        this.inputFilter = inputFilter;
        jspContext.setAttribute("inputFilter", inputFilter);
    }

    /**
     * Hands the container the dependency list so it can tell when one of the listed tag files has
     * changed.
     */
    public Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Creates a fresh pool for each tag kind used below; doTag calls this on every invocation,
     * before any helper takes a handler from a pool.
     */
    private void _jspInit(ServletConfig config) {
        this._005fjspx_005ftagPool_005fc_005fchoose = TagHandlerPool.getTagHandlerPool(config);
        this._005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest = TagHandlerPool.getTagHandlerPool(config);
        this._005fjspx_005ftagPool_005fc_005fset_0026_005fvar = TagHandlerPool.getTagHandlerPool(config);
        this._005fjspx_005ftagPool_005fc_005fif_0026_005ftest = TagHandlerPool.getTagHandlerPool(config);
        this._005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody = TagHandlerPool.getTagHandlerPool(config);
        this._005fjspx_005ftagPool_005fform_005finput_0026_005ftitle_005freadonly_005fpath_005fclass_005fautocapitalize_005fnobody = TagHandlerPool.getTagHandlerPool(config);
        this._el_expressionfactory = _jspxFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
        // May yield null if the servlet context has no such attribute; the value is passed as is
        // to AnnotationHelper for the nested tags.
        this._jsp_annotationprocessor = (AnnotationProcessor) config.getServletContext().getAttribute(AnnotationProcessor.class.getName());
    }

    /**
     * Releases every pool created by _jspInit; doTag calls it from its finally block, so handlers
     * are not kept between invocations.
     */
    public void _jspDestroy() {
        _005fjspx_005ftagPool_005fc_005fchoose.release();
        _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.release();
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.release();
        _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.release();
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.release();
        _005fjspx_005ftagPool_005fform_005finput_0026_005ftitle_005freadonly_005fpath_005fclass_005fautocapitalize_005fnobody.release();
    }

    /**
     * Renders the whole row; attribute values must already be set, and an absent attribute leaves
     * its EL name unset, so for example ${group} then writes an empty string.
     */
    public void doTag()
        throws JspException, IOException {
        // The wrapper is cast to PageContext because the JSTL and Spring tags below need a
        // PageContext; the request, response and config come from the caller's page.
        PageContext _jspx_page_context = (PageContext)jspContext;
        HttpServletRequest request = (HttpServletRequest)((PageContext)_jspx_page_context).getRequest();
        HttpServletResponse response = (HttpServletResponse)((PageContext)_jspx_page_context).getResponse();
        ((PageContext)_jspx_page_context).getSession();
        ((PageContext)_jspx_page_context).getServletContext();
        ServletConfig config = ((PageContext)_jspx_page_context).getServletConfig();
        JspWriter out = jspContext.getOut();
        // Pools must exist before the first helper call, since each helper starts with a pool get.
        _jspInit(config);
        ELContext _el_ELContext = jspContext.getELContext();
        // Makes EL functions and resolvers see this tag's wrapper while the body runs; the finally
        // block puts the caller's context back.
        _el_ELContext.putContext(JspContext.class, jspContext);
        // Re-publishes each non-null attribute; a null one is skipped, so an earlier value under
        // that name in the wrapper stays as it was.
        if (getObj() != null) {
            _jspx_page_context.setAttribute("obj",getObj());
        }
        if (getTooltip() != null) {
            _jspx_page_context.setAttribute("tooltip",getTooltip());
        }
        if (getGroup() != null) {
            _jspx_page_context.setAttribute("group",getGroup());
        }
        if (getInputFilter() != null) {
            _jspx_page_context.setAttribute("inputFilter",getInputFilter());
        }

    try{
    out.write("\n\n\n\n\n\n\n\n\n\n\n\n");
    // Writes at most one filter script ahead of the row, chosen from inputFilter; a true result
    // means a nested tag asked to stop and the row is not written.
    if (_jspx_meth_c_005fchoose_005f0(_jspx_page_context))
        return;
    out.write("\n\n<tr ");
    // The group value is written verbatim inside the opening tr tag, so it has to be attribute
    // markup; the row is written with display:none.
    out.write((String) PageContextImpl.proprietaryEvaluate("${group}", String.class, (PageContext)getJspContext(), null, false));
    out.write(" style=\"display:none\">\n\t");
    // Fills tooltip_msg, which later becomes the input's title, so this call must come before the
    // input is rendered.
    if (_jspx_meth_c_005fset_005f0(_jspx_page_context))
        return;
    out.write('\n');
    out.write('\t');
    // The three c:if steps below give cssClass, cssSize and cssRow default values only when EL
    // finds them empty, so a non-empty value found by EL is kept.
    if (_jspx_meth_c_005fif_005f0(_jspx_page_context))
        return;
    out.write('\n');
    out.write('\t');
    if (_jspx_meth_c_005fif_005f1(_jspx_page_context))
        return;
    out.write('\n');
    out.write('\t');
    if (_jspx_meth_c_005fif_005f2(_jspx_page_context))
        return;
    out.write("\n\t\n\t");
    // objName must be set before objDesc, because the default text built for objDesc reads
    // ${objName}.
    if (_jspx_meth_c_005fset_005f4(_jspx_page_context))
        return;
    out.write('\n');
    out.write('\t');
    if (_jspx_meth_c_005fset_005f5(_jspx_page_context))
        return;
    out.write('\n');
    out.write('\t');
    // Stores the submitted form value for obj as objValue in this tag's context.
    if (_jspx_meth_c_005fset_005f6(_jspx_page_context))
        return;
    out.write("\n\t<td>\n\t\t");
    // First cell holds the localized property name produced by the objName step.
    out.write((String) PageContextImpl.proprietaryEvaluate("${objName}", String.class, (PageContext)getJspContext(), null, false));
    out.write("\n\t</td>\n\t<td>\n\t\t<div class=\"");
    out.write((String) PageContextImpl.proprietaryEvaluate("${cssRow}", String.class, (PageContext)getJspContext(), null, false));
    out.write("\">\n\t\t\t<div class=\"");
    out.write((String) PageContextImpl.proprietaryEvaluate("${cssSize}", String.class, (PageContext)getJspContext(), null, false));
    out.write("\">\n\t\t\t\t");
    // Renders the Spring input bound to obj inside the cssRow and cssSize wrappers.
    if (_jspx_meth_form_005finput_005f0(_jspx_page_context))
        return;
    out.write("\n\t\t\t</div>\n\t\t</div>\n\t</td>\n\t<td>\n\t\t<i id=\"");
    out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)getJspContext(), null, false));
    // The icon id is obj plus EditDesc; with obj equal to port it becomes portEditDesc, and the
    // script below selects it as #portEditDesc, so both parts must use the same suffix.
    out.write("EditDesc\" class=\"fa fa-question-circle fa-2x\" style=\"float:right\" rel=\"popover\" data-html=\"true\" data-content=\"");
    // objDesc is written into a double-quoted HTML attribute exactly as the getlocalestring step
    // produced it.
    out.write((String) PageContextImpl.proprietaryEvaluate("${objDesc}", String.class, (PageContext)getJspContext(), null, false));
    out.write("\" data-trigger=\"click\" data-animation=\"true\" data-placement=\"left\" data-delay=\"150\" data-original-title=\"");
    out.write((String) PageContextImpl.proprietaryEvaluate("${objName}", String.class, (PageContext)getJspContext(), null, false));
    out.write("\"></i>\n\t\t<script>WOWZA.Util.Popover(\"#");
    out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)getJspContext(), null, false));
    out.write("EditDesc\");</script>\n\t</td>\n</tr>\n\t");
    } catch( Throwable t ) {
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
        // Runs on success, early return and failure alike, so the caller's EL context is restored
        // even when a nested tag throws.
        jspContext.getELContext().putContext(JspContext.class,super.getJspContext());
        ((JspContextWrapper) jspContext).syncEndTagFile();
        // Releases the pools created at the start of this call; the next doTag builds new ones
        // through _jspInit.
        this._jspDestroy();
    }
  }

  /**
   * Runs the c:choose block; the three c:when children are tried in order and JSTL lets only the
   * first whose test is true write its body.
   */
  private boolean _jspx_meth_c_005fchoose_005f0(PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:choose
      ChooseTag _jspx_th_c_005fchoose_005f0 = (ChooseTag) _005fjspx_005ftagPool_005fc_005fchoose.get(ChooseTag.class);
      _jspx_th_c_005fchoose_005f0.setPageContext(_jspx_page_context);
      // A TagAdapter wraps this simple tag so classic tags such as ChooseTag can take it as a
      // parent Tag.
      _jspx_th_c_005fchoose_005f0.setParent(new TagAdapter(this));
      int _jspx_eval_c_005fchoose_005f0 = _jspx_th_c_005fchoose_005f0.doStartTag();
      // The loop runs while doAfterBody asks for another pass; for a choose block it normally runs
      // once.
      if (_jspx_eval_c_005fchoose_005f0 != Tag.SKIP_BODY) {
          do {
            out.write('\n');
            out.write('\t');
            if (_jspx_meth_c_005fwhen_005f0(_jspx_th_c_005fchoose_005f0, _jspx_page_context))
            return true;
          out.write('\n');
          out.write('\t');
          if (_jspx_meth_c_005fwhen_005f1(_jspx_th_c_005fchoose_005f0, _jspx_page_context))
            return true;
          out.write('\n');
          out.write('\t');
          if (_jspx_meth_c_005fwhen_005f2(_jspx_th_c_005fchoose_005f0, _jspx_page_context))
            return true;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_005fchoose_005f0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
    }
    // SKIP_PAGE returns the handler to the pool before throwing, so the pool gets it back on this
    // path too.
    if (_jspx_th_c_005fchoose_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fchoose.reuse(_jspx_th_c_005fchoose_005f0);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fchoose.reuse(_jspx_th_c_005fchoose_005f0);
    return false;
  }

  /**
   * First branch: for inputFilter equal to numerical, emits a keypress handler that accepts digits
   * and one decimal point.
   */
  private boolean _jspx_meth_c_005fwhen_005f0(JspTag _jspx_th_c_005fchoose_005f0, PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:when
      WhenTag _jspx_th_c_005fwhen_005f0 = (WhenTag) _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.get(WhenTag.class);
      _jspx_th_c_005fwhen_005f0.setPageContext(_jspx_page_context);
      _jspx_th_c_005fwhen_005f0.setParent((Tag) _jspx_th_c_005fchoose_005f0);
      // The EL result is unboxed, so the expression must give a Boolean; an unset inputFilter
      // compares as not equal and the branch is skipped.
      _jspx_th_c_005fwhen_005f0.setTest(((Boolean) PageContextImpl.proprietaryEvaluate("${ inputFilter=='numerical'}", Boolean.class, (PageContext)jspContext, null, false)).booleanValue());
      int _jspx_eval_c_005fwhen_005f0 = _jspx_th_c_005fwhen_005f0.doStartTag();
      if (_jspx_eval_c_005fwhen_005f0 != Tag.SKIP_BODY) {
          do {
            out.write("\n\t\t<script>\n\t\t$( '#");
            out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
            // The script builds the value the field would hold after the key; with value 12 and
            // the cursor at 2, typing a dot gives 12., which matches the pattern, while a second
            // dot gives 12.. and is blocked.
            out.write("' ).keypress(function( event ) {\n\t\t\tvar code = String.fromCharCode(event.which);\n\t\t\tif (code.match(/[^0-9\\.]/) && !(event.keyCode==8 || event.keyCode==46 || event.keyCode==9)){\n\t\t\t\tevent.preventDefault();\n\t\t\t}\n\t\t\tvar pos = $('#");
            out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
          out.write("').getCursorPosition();\n\t\t\tvar newcode = $('#");
          out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
          out.write("').val().substring(0,pos)+code+$('#");
          out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
          // The pattern needs at least one digit before an optional dot and more digits, so a
          // leading dot such as .5 is refused as typed.
          out.write("').val().substring(pos);\n\t\t\tif (!/^[0-9]+(\\.[0-9]*)?$/.test(newcode))\n\t\t\t{\n\t\t\t\tevent.preventDefault();\n\t\t\t}\n\t\t});\n\t\t</script>\n\t");
          int evalDoAfterBody = _jspx_th_c_005fwhen_005f0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
    }
    if (_jspx_th_c_005fwhen_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.reuse(_jspx_th_c_005fwhen_005f0);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.reuse(_jspx_th_c_005fwhen_005f0);
    return false;
  }

  /**
   * Second branch: for inputFilter equal to integer, emits a handler that blocks any non-digit key
   * apart from three listed key codes.
   */
  private boolean _jspx_meth_c_005fwhen_005f1(JspTag _jspx_th_c_005fchoose_005f0, PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:when
      WhenTag _jspx_th_c_005fwhen_005f1 = (WhenTag) _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.get(WhenTag.class);
      _jspx_th_c_005fwhen_005f1.setPageContext(_jspx_page_context);
      _jspx_th_c_005fwhen_005f1.setParent((Tag) _jspx_th_c_005fchoose_005f0);
      _jspx_th_c_005fwhen_005f1.setTest(((Boolean) PageContextImpl.proprietaryEvaluate("${ inputFilter=='integer'}", Boolean.class, (PageContext)jspContext, null, false)).booleanValue());
      int _jspx_eval_c_005fwhen_005f1 = _jspx_th_c_005fwhen_005f1.doStartTag();
      if (_jspx_eval_c_005fwhen_005f1 != Tag.SKIP_BODY) {
          do {
            out.write("\n\t\t<script>\n\t\t$( '#");
            out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
            // Unlike the numerical branch, this script only looks at the key itself, not at the
            // resulting value, so pasting or other non-keypress input is not filtered here.
            out.write("' ).keypress(function( event ) {\n\t\t\tvar code = String.fromCharCode(event.which);\n\t\t\tif (code.match(/[^0-9]/) && !(event.keyCode==8 || event.keyCode==46 || event.keyCode==9)) {\n\t\t\t\tevent.preventDefault();\n\t\t\t}\n\t\t});\n\t\t</script>\n\t");
            int evalDoAfterBody = _jspx_th_c_005fwhen_005f1.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_c_005fwhen_005f1.doEndTag() == Tag.SKIP_PAGE) {
          _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.reuse(_jspx_th_c_005fwhen_005f1);
          throw new SkipPageException();
      }
      _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.reuse(_jspx_th_c_005fwhen_005f1);
      return false;
  }

  /**
   * Last branch: any other non-empty inputFilter is used as a regular expression for the value the
   * field would have after the key.
   */
  private boolean _jspx_meth_c_005fwhen_005f2(JspTag _jspx_th_c_005fchoose_005f0, PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:when
      WhenTag _jspx_th_c_005fwhen_005f2 = (WhenTag) _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.get(WhenTag.class);
      _jspx_th_c_005fwhen_005f2.setPageContext(_jspx_page_context);
      _jspx_th_c_005fwhen_005f2.setParent((Tag) _jspx_th_c_005fchoose_005f0);
      // Reached only when the two earlier tests were false; an empty or unset inputFilter matches
      // no branch and no script is written.
      _jspx_th_c_005fwhen_005f2.setTest(((Boolean) PageContextImpl.proprietaryEvaluate("${ !empty inputFilter}", Boolean.class, (PageContext)jspContext, null, false)).booleanValue());
      int _jspx_eval_c_005fwhen_005f2 = _jspx_th_c_005fwhen_005f2.doStartTag();
      if (_jspx_eval_c_005fwhen_005f2 != Tag.SKIP_BODY) {
          do {
            out.write("\n\t\t<script>\n\t\t$( '#");
            out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
            out.write("' ).keypress(function( event ) {\n\t\t\tvar code = String.fromCharCode(event.which);\n\t\t\tvar pos = $('#");
            out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
          out.write("').getCursorPosition();\n\t\t\tvar newcode = $('#");
          out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
          out.write("').val().substring(0,pos)+code+$('#");
          out.write((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false));
          // inputFilter is inserted into a JavaScript string literal and compiled with the g flag;
          // with ^[a-z]*$ and value ab, typing c tests abc and lets the key through.
          out.write("').val().substring(pos);\n\t\t\tvar newRegex = new RegExp(\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${inputFilter}", String.class, (PageContext)jspContext, null, false));
          // The three listed key codes bypass the test, so those keys are never blocked by this
          // branch.
          out.write("\",\"g\");\n\t\t\tif (!newRegex.test(newcode) && !(event.keyCode==8 || event.keyCode==46 || event.keyCode==9))\n\t\t\t{\n\t\t\t\tevent.preventDefault();\n\t\t\t}\n\t\t});\n\t\t</script>\n\t");
          int evalDoAfterBody = _jspx_th_c_005fwhen_005f2.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
    }
    if (_jspx_th_c_005fwhen_005f2.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.reuse(_jspx_th_c_005fwhen_005f2);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fwhen_0026_005ftest.reuse(_jspx_th_c_005fwhen_005f2);
    return false;
  }

  /**
   * Sets tooltip_msg to the trimmed text written by the nested getlocaletooltip tag; the newline
   * and tabs written around it do not reach the stored value.
   */
  private boolean _jspx_meth_c_005fset_005f0(PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:set
      SetTag _jspx_th_c_005fset_005f0 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(SetTag.class);
      _jspx_th_c_005fset_005f0.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f0.setParent(new TagAdapter(this));
      _jspx_th_c_005fset_005f0.setVar("tooltip_msg");
      int _jspx_eval_c_005fset_005f0 = _jspx_th_c_005fset_005f0.doStartTag();
      if (_jspx_eval_c_005fset_005f0 != Tag.SKIP_BODY) {
          // When the set tag asks for a buffered body, output is redirected into a BodyContent so
          // the nested tag's text is captured rather than sent to the page.
          if (_jspx_eval_c_005fset_005f0 != Tag.EVAL_BODY_INCLUDE) {
              out = _jspx_page_context.pushBody();
              _jspx_th_c_005fset_005f0.setBodyContent((BodyContent) out);
              _jspx_th_c_005fset_005f0.doInitBody();
          }
          do {
            out.write('\n');
            out.write('\t');
            out.write('\t');
            if (_jspx_meth_wmsform_005fgetlocaletooltip_005f0(_jspx_th_c_005fset_005f0, _jspx_page_context))
            return true;
          out.write('\n');
          out.write('\t');
          int evalDoAfterBody = _jspx_th_c_005fset_005f0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
      // The pushed body must be popped before doEndTag, otherwise later writes would keep going
      // into the buffer instead of the page.
      if (_jspx_eval_c_005fset_005f0 != Tag.EVAL_BODY_INCLUDE) {
          _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f0);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f0);
    return false;
  }

  /**
   * Creates a new getlocaletooltip handler for each call rather than taking one from a pool, and
   * wires it to the page context and to the enclosing c:set.
   */
  private boolean _jspx_meth_wmsform_005fgetlocaletooltip_005f0(JspTag _jspx_th_c_005fset_005f0, PageContext _jspx_page_context)
          throws Throwable {
      _jspx_page_context.getOut();
      //  wmsform:getlocaletooltip
      getlocaletooltip_tag _jspx_th_wmsform_005fgetlocaletooltip_005f0 = new getlocaletooltip_tag();
      // Life-cycle callbacks wrap the single doTag call, with postConstruct before the setters and
      // preDestroy after the tag has run.
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocaletooltip_005f0);
      _jspx_th_wmsform_005fgetlocaletooltip_005f0.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fgetlocaletooltip_005f0.setParent(_jspx_th_c_005fset_005f0);
      // page, obj and tooltip are read through EL; page is not one of this tag's attributes, so it
      // resolves from whatever scope EL searches, or to an empty string when absent.
      _jspx_th_wmsform_005fgetlocaletooltip_005f0.setPage(((String) PageContextImpl.proprietaryEvaluate("${page}", String.class, (PageContext)jspContext, null, false)));
      _jspx_th_wmsform_005fgetlocaletooltip_005f0.setObj(((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false)));
      _jspx_th_wmsform_005fgetlocaletooltip_005f0.setTooltip(((String) PageContextImpl.proprietaryEvaluate("${tooltip}", String.class, (PageContext)jspContext, null, false)));
      _jspx_th_wmsform_005fgetlocaletooltip_005f0.doTag();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocaletooltip_005f0);
      return false;
  }

  /**
   * Supplies the default cssClass; the test is evaluated once, before the body.
   */
  private boolean _jspx_meth_c_005fif_005f0(PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:if
      IfTag _jspx_th_c_005fif_005f0 = (IfTag) _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.get(IfTag.class);
      _jspx_th_c_005fif_005f0.setPageContext(_jspx_page_context);
      _jspx_th_c_005fif_005f0.setParent(new TagAdapter(this));
      // An empty or absent cssClass makes the body run; a non-empty value found by EL leaves the
      // body skipped.
      _jspx_th_c_005fif_005f0.setTest(((Boolean) PageContextImpl.proprietaryEvaluate("${ empty cssClass}", Boolean.class, (PageContext)jspContext, null, false)).booleanValue());
      int _jspx_eval_c_005fif_005f0 = _jspx_th_c_005fif_005f0.doStartTag();
      if (_jspx_eval_c_005fif_005f0 != Tag.SKIP_BODY) {
          do {
            out.write("\n\t\t");
            if (_jspx_meth_c_005fset_005f1(_jspx_th_c_005fif_005f0, _jspx_page_context))
            return true;
          out.write("\n\t");
          int evalDoAfterBody = _jspx_th_c_005fif_005f0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
    }
    if (_jspx_th_c_005fif_005f0.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.reuse(_jspx_th_c_005fif_005f0);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.reuse(_jspx_th_c_005fif_005f0);
    return false;
  }

  /**
   * Body-less c:set that stores the fixed CSS class form-control as cssClass in this tag's page
   * scope.
   */
  private boolean _jspx_meth_c_005fset_005f1(JspTag _jspx_th_c_005fif_005f0, PageContext _jspx_page_context)
          throws Throwable {
      _jspx_page_context.getOut();
      //  c:set
      SetTag _jspx_th_c_005fset_005f1 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.get(SetTag.class);
      _jspx_th_c_005fset_005f1.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f1.setParent((Tag) _jspx_th_c_005fif_005f0);
      _jspx_th_c_005fset_005f1.setVar("cssClass");
      _jspx_th_c_005fset_005f1.setValue(new String("form-control"));
      // The return of doStartTag is ignored because this set has no body; only doEndTag decides
      // whether to skip the page.
      _jspx_th_c_005fset_005f1.doStartTag();
      if (_jspx_th_c_005fset_005f1.doEndTag() == Tag.SKIP_PAGE) {
          _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.reuse(_jspx_th_c_005fset_005f1);
          throw new SkipPageException();
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.reuse(_jspx_th_c_005fset_005f1);
    return false;
  }

  /**
   * Supplies the default cssSize of col-md-12 when EL finds none.
   */
  private boolean _jspx_meth_c_005fif_005f1(PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:if
      IfTag _jspx_th_c_005fif_005f1 = (IfTag) _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.get(IfTag.class);
      _jspx_th_c_005fif_005f1.setPageContext(_jspx_page_context);
      _jspx_th_c_005fif_005f1.setParent(new TagAdapter(this));
      _jspx_th_c_005fif_005f1.setTest(((Boolean) PageContextImpl.proprietaryEvaluate("${ empty cssSize}", Boolean.class, (PageContext)jspContext, null, false)).booleanValue());
      int _jspx_eval_c_005fif_005f1 = _jspx_th_c_005fif_005f1.doStartTag();
      if (_jspx_eval_c_005fif_005f1 != Tag.SKIP_BODY) {
          do {
            out.write("\n\t\t");
            if (_jspx_meth_c_005fset_005f2(_jspx_th_c_005fif_005f1, _jspx_page_context))
            return true;
          out.write("\n\t");
          int evalDoAfterBody = _jspx_th_c_005fif_005f1.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
    }
    if (_jspx_th_c_005fif_005f1.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.reuse(_jspx_th_c_005fif_005f1);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.reuse(_jspx_th_c_005fif_005f1);
    return false;
  }

  /**
   * Body-less c:set that stores col-md-12 as cssSize.
   */
  private boolean _jspx_meth_c_005fset_005f2(JspTag _jspx_th_c_005fif_005f1, PageContext _jspx_page_context)
          throws Throwable {
      _jspx_page_context.getOut();
      //  c:set
      SetTag _jspx_th_c_005fset_005f2 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.get(SetTag.class);
      _jspx_th_c_005fset_005f2.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f2.setParent((Tag) _jspx_th_c_005fif_005f1);
      _jspx_th_c_005fset_005f2.setVar("cssSize");
      _jspx_th_c_005fset_005f2.setValue(new String("col-md-12"));
      _jspx_th_c_005fset_005f2.doStartTag();
      if (_jspx_th_c_005fset_005f2.doEndTag() == Tag.SKIP_PAGE) {
          _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.reuse(_jspx_th_c_005fset_005f2);
          throw new SkipPageException();
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.reuse(_jspx_th_c_005fset_005f2);
    return false;
  }

  /**
   * Supplies the default cssRow of row when EL finds none.
   */
  private boolean _jspx_meth_c_005fif_005f2(PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:if
      IfTag _jspx_th_c_005fif_005f2 = (IfTag) _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.get(IfTag.class);
      _jspx_th_c_005fif_005f2.setPageContext(_jspx_page_context);
      _jspx_th_c_005fif_005f2.setParent(new TagAdapter(this));
      _jspx_th_c_005fif_005f2.setTest(((Boolean) PageContextImpl.proprietaryEvaluate("${ empty cssRow}", Boolean.class, (PageContext)jspContext, null, false)).booleanValue());
      int _jspx_eval_c_005fif_005f2 = _jspx_th_c_005fif_005f2.doStartTag();
      if (_jspx_eval_c_005fif_005f2 != Tag.SKIP_BODY) {
          do {
            out.write("\n\t\t");
            if (_jspx_meth_c_005fset_005f3(_jspx_th_c_005fif_005f2, _jspx_page_context))
            return true;
          out.write("\n\t");
          int evalDoAfterBody = _jspx_th_c_005fif_005f2.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
    }
    if (_jspx_th_c_005fif_005f2.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.reuse(_jspx_th_c_005fif_005f2);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.reuse(_jspx_th_c_005fif_005f2);
    return false;
  }

  /**
   * Body-less c:set that stores row as cssRow.
   */
  private boolean _jspx_meth_c_005fset_005f3(JspTag _jspx_th_c_005fif_005f2, PageContext _jspx_page_context)
          throws Throwable {
      _jspx_page_context.getOut();
      //  c:set
      SetTag _jspx_th_c_005fset_005f3 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.get(SetTag.class);
      _jspx_th_c_005fset_005f3.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f3.setParent((Tag) _jspx_th_c_005fif_005f2);
      _jspx_th_c_005fset_005f3.setVar("cssRow");
      _jspx_th_c_005fset_005f3.setValue(new String("row"));
      _jspx_th_c_005fset_005f3.doStartTag();
      if (_jspx_th_c_005fset_005f3.doEndTag() == Tag.SKIP_PAGE) {
          _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.reuse(_jspx_th_c_005fset_005f3);
          throw new SkipPageException();
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.reuse(_jspx_th_c_005fset_005f3);
    return false;
  }

  /**
   * Sets objName to the text produced by getlocalestring for obj under the configureTarget page
   * key.
   */
  private boolean _jspx_meth_c_005fset_005f4(PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:set
      SetTag _jspx_th_c_005fset_005f4 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(SetTag.class);
      _jspx_th_c_005fset_005f4.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f4.setParent(new TagAdapter(this));
      _jspx_th_c_005fset_005f4.setVar("objName");
      int _jspx_eval_c_005fset_005f4 = _jspx_th_c_005fset_005f4.doStartTag();
      if (_jspx_eval_c_005fset_005f4 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f4 != Tag.EVAL_BODY_INCLUDE) {
              // The pushed BodyContent is handed straight to the set tag; the nested tag writes
              // into it through the page context.
              _jspx_th_c_005fset_005f4.setBodyContent((BodyContent) _jspx_page_context.pushBody());
              _jspx_th_c_005fset_005f4.doInitBody();
          }
          do {
            if (_jspx_meth_wmsform_005fgetlocalestring_005f0(_jspx_th_c_005fset_005f4, _jspx_page_context))
            return true;
          int evalDoAfterBody = _jspx_th_c_005fset_005f4.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
      // Popping here restores the page writer before doEndTag stores the captured text as objName.
      if (_jspx_eval_c_005fset_005f4 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f4.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f4);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f4);
    return false;
  }

  /**
   * Fresh getlocalestring handler per call, given a fixed page key and the current obj; it writes
   * its result into the enclosing set tag's body.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f0(JspTag _jspx_th_c_005fset_005f4, PageContext _jspx_page_context)
          throws Throwable {
      _jspx_page_context.getOut();
      //  wmsform:getlocalestring
      getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f0 = new getlocalestring_tag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f0);
      _jspx_th_wmsform_005fgetlocalestring_005f0.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fgetlocalestring_005f0.setParent(_jspx_th_c_005fset_005f4);
      _jspx_th_wmsform_005fgetlocalestring_005f0.setPage("appconfig.streamTargets.wizard.configureTarget");
      _jspx_th_wmsform_005fgetlocalestring_005f0.setObj(((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false)));
      _jspx_th_wmsform_005fgetlocalestring_005f0.doTag();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f0);
      return false;
  }

  /**
   * Sets objDesc to the localized description of obj, captured the same way as objName.
   */
  private boolean _jspx_meth_c_005fset_005f5(PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:set
      SetTag _jspx_th_c_005fset_005f5 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(SetTag.class);
      _jspx_th_c_005fset_005f5.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f5.setParent(new TagAdapter(this));
      _jspx_th_c_005fset_005f5.setVar("objDesc");
      int _jspx_eval_c_005fset_005f5 = _jspx_th_c_005fset_005f5.doStartTag();
      if (_jspx_eval_c_005fset_005f5 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f5 != Tag.EVAL_BODY_INCLUDE) {
              _jspx_th_c_005fset_005f5.setBodyContent((BodyContent) _jspx_page_context.pushBody());
              _jspx_th_c_005fset_005f5.doInitBody();
          }
          do {
            if (_jspx_meth_wmsform_005fgetlocalestring_005f1(_jspx_th_c_005fset_005f5, _jspx_page_context))
            return true;
          int evalDoAfterBody = _jspx_th_c_005fset_005f5.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
      } while (true);
      if (_jspx_eval_c_005fset_005f5 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_005fset_005f5.doEndTag() == Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f5);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f5);
    return false;
  }

  /**
   * Second getlocalestring use, with a fixed description key and a default string for when the
   * nested tag finds no text.
   */
  private boolean _jspx_meth_wmsform_005fgetlocalestring_005f1(JspTag _jspx_th_c_005fset_005f5, PageContext _jspx_page_context)
          throws Throwable {
      _jspx_page_context.getOut();
      //  wmsform:getlocalestring
      getlocalestring_tag _jspx_th_wmsform_005fgetlocalestring_005f1 = new getlocalestring_tag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f1);
      _jspx_th_wmsform_005fgetlocalestring_005f1.setJspContext(_jspx_page_context);
      _jspx_th_wmsform_005fgetlocalestring_005f1.setParent(_jspx_th_c_005fset_005f5);
      _jspx_th_wmsform_005fgetlocalestring_005f1.setPage("appconfigAdv.advancedTables.streamTarget.description");
      _jspx_th_wmsform_005fgetlocalestring_005f1.setObj(((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false)));
      // The default embeds objName, which must already be set; with objName equal to Bitrate it
      // reads Missing description for Bitrate, and with no objName it ends after for and a space.
      _jspx_th_wmsform_005fgetlocalestring_005f1.setDefaultStr(((String) PageContextImpl.proprietaryEvaluate("Missing description for ${objName}", String.class, (PageContext)jspContext, null, false)));
      _jspx_th_wmsform_005fgetlocalestring_005f1.doTag();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_005fgetlocalestring_005f1);
      return false;
  }

  /**
   * Sets objValue from the request-scoped formData map, using obj as the key.
   */
  private boolean _jspx_meth_c_005fset_005f6(PageContext _jspx_page_context)
          throws Throwable {
      JspWriter out = _jspx_page_context.getOut();
      //  c:set
      SetTag _jspx_th_c_005fset_005f6 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(SetTag.class);
      _jspx_th_c_005fset_005f6.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f6.setParent(new TagAdapter(this));
      _jspx_th_c_005fset_005f6.setVar("objValue");
      int _jspx_eval_c_005fset_005f6 = _jspx_th_c_005fset_005f6.doStartTag();
      if (_jspx_eval_c_005fset_005f6 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f6 != Tag.EVAL_BODY_INCLUDE) {
              out = _jspx_page_context.pushBody();
              _jspx_th_c_005fset_005f6.setBodyContent((BodyContent) out);
              _jspx_th_c_005fset_005f6.doInitBody();
          }
          do {
              // formData[obj] is coerced to a String; a missing map or key gives an empty string,
              // so objValue becomes empty.
              out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.formData[obj]}", String.class, (PageContext)jspContext, null, false));
              int evalDoAfterBody = _jspx_th_c_005fset_005f6.doAfterBody();
              if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                  break;
          } while (true);
          if (_jspx_eval_c_005fset_005f6 != Tag.EVAL_BODY_INCLUDE) {
              // Restores the page writer so the trimmed captured text is what doEndTag stores.
              _jspx_page_context.popBody();
          }
      }
      if (_jspx_th_c_005fset_005f6.doEndTag() == Tag.SKIP_PAGE) {
          _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f6);
          throw new SkipPageException();
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_005fset_005f6);
    return false;
  }

  /**
   * Renders the Spring form input bound to obj, with tooltip_msg as its title, cssClass as its
   * class, readonly off and autocapitalize set to none.
   */
  private boolean _jspx_meth_form_005finput_005f0(PageContext _jspx_page_context)
          throws Throwable {
      _jspx_page_context.getOut();
      //  form:input
      InputTag _jspx_th_form_005finput_005f0 = (InputTag) _005fjspx_005ftagPool_005fform_005finput_0026_005ftitle_005freadonly_005fpath_005fclass_005fautocapitalize_005fnobody.get(InputTag.class);
      _jspx_th_form_005finput_005f0.setPageContext(_jspx_page_context);
      _jspx_th_form_005finput_005f0.setParent(new TagAdapter(this));
      // The path is resolved by the Spring tag against the form's bound object, so obj must name a
      // property that object exposes.
      _jspx_th_form_005finput_005f0.setPath(((String) PageContextImpl.proprietaryEvaluate("${obj}", String.class, (PageContext)jspContext, null, false)));
      _jspx_th_form_005finput_005f0.setTitle(((String) PageContextImpl.proprietaryEvaluate("${tooltip_msg}", String.class, (PageContext)jspContext, null, false)));
      // class and autocapitalize go through setDynamicAttribute, and each is written as an HTML
      // attribute with the given value.
      _jspx_th_form_005finput_005f0.setDynamicAttribute(null, "class", PageContextImpl.proprietaryEvaluate("${cssClass}", Object.class, (PageContext)jspContext, null, false));
      _jspx_th_form_005finput_005f0.setReadonly(false);
      _jspx_th_form_005finput_005f0.setDynamicAttribute(null, "autocapitalize", new String("none"));
      // Counts bodies pushed inside this tag; nothing here pushes one, so the counter stays at
      // zero and the catch loop pops nothing.
      int[] _jspx_push_body_count_form_005finput_005f0 = new int[] { 0 };
      try {
        _jspx_th_form_005finput_005f0.doStartTag();
        if (_jspx_th_form_005finput_005f0.doEndTag() == Tag.SKIP_PAGE) {
          throw new SkipPageException();
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_form_005finput_005f0[0]-- > 0)
          _jspx_page_context.popBody();
        // After doCatch, this method returns false, so doTag goes on to write the rest of the row
        // unless doCatch itself throws.
        _jspx_th_form_005finput_005f0.doCatch(_jspx_exception);
        return false;
      } finally {
        _jspx_th_form_005finput_005f0.doFinally();
        // doFinally and the return to the pool run on every path, including the exception path.
        _005fjspx_005ftagPool_005fform_005finput_0026_005ftitle_005freadonly_005fpath_005fclass_005fautocapitalize_005fnobody.reuse(_jspx_th_form_005finput_005f0);
      }
    return false;
  }
}
