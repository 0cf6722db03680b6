/*
 * Renders the server log viewer page and the client script that drives it. _jspService first
 * stores three localized messages in page-scope variables, then writes a post form bound to
 * formData. Most of its controls and the log output area sit inside a sec:authorize block with the
 * access expression hasAnyRole('admin'). Last comes an inline script that pages log lines from
 * server/logs/getlog.jsdata into a table. A true result from any helper means the rest of the page
 * is skipped, and every caller returns at once on it. Core and Spring tag handlers come from pools
 * set up in _jspInit and released in _jspDestroy, while custom tag handlers are created fresh for
 * each use.
 */
package org.apache.jsp.WEB_002dINF.jsp.server.logs;

/**
 * Served through HttpJspBase, which hands each request to _jspService and calls _jspInit before
 * the first request and _jspDestroy when the servlet is taken out of service. JspSourceDependent
 * exposes getDependants, so the container can see which included page and tag files this page
 * rests on.
 */
public final class index_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Binds the EL function fn:length to the static length(Object) method of the JSTL Functions
   * class. Only the c:if test in _jspx_meth_c_if_005f0 passes this mapper when it evaluates. Every
   * other expression here passes null, because none of them calls a function.
   */
  private static org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_0 =
          org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("fn:length", org.apache.taglibs.standard.functions.Functions.class, "length", new java.lang.Class[] {java.lang.Object.class});

  /**
   * Shared by every request: _jspService uses it to obtain and release each PageContext, and
   * _jspInit uses it to reach the application's EL ExpressionFactory.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Paths of the taglib include and of the tag files this page uses. The static block fills it
   * with exactly 17 entries, which matches the initial capacity, and getDependants hands back this
   * same list.
   */
  private static java.util.List<java.lang.String> _jspx_dependants;
  static {
    _jspx_dependants = new java.util.ArrayList<java.lang.String>(17);
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/setpagetitle.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pageerror.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pagewarning.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pageinformation.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertyhorizontalradiolist.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvaluearray.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvalue.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/errors.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertycheckbox.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertydropdown.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
  }

  /**
   * One pool per tag type and attribute combination. get lends out a handler and reuse puts it
   * back for the next use, so every attribute is set again on each use. All seven fields are null
   * until _jspInit runs, and every pooled helper depends on them.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_set_var;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_form_form_method_commandName;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_sec_authorize_access;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_form_hidden_path;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_if_test;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_forEach_varStatus_items_var;

  /**
   * Filled once in _jspInit from the JSP application context of this servlet's ServletContext.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Read in _jspInit from the servlet-context attribute named after the AnnotationProcessor class.
   * Each custom tag helper passes it to AnnotationHelper.postConstruct before the tag runs and to
   * preDestroy after it, which gives annotated tag handlers their lifecycle callbacks.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the static list itself rather than a copy, so every caller shares the one instance
   * filled by the static block.
   */
  public java.lang.Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Must finish before any request reaches _jspService, because every pooled tag helper calls get
   * on these fields. Each pool is built from this servlet's config, so pool settings come from the
   * servlet's init parameters.
   */
  public void _jspInit() {
    _jspx_tagPool_set_var = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_form_form_method_commandName = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_sec_authorize_access = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_form_hidden_path = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_fmt_message_key = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_if_test = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_forEach_varStatus_items_var = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    // The expression factory and the annotation processor both come from the ServletContext, so
    // they are shared application-wide rather than made per page.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases the handlers each pool holds, undoing the seven pool creations in _jspInit. Custom
   * tag handlers are not pooled, so they need no release here.
   */
  public void _jspDestroy() {
    _jspx_tagPool_set_var.release();
    _jspx_tagPool_form_form_method_commandName.release();
    _jspx_tagPool_sec_authorize_access.release();
    _jspx_tagPool_form_hidden_path.release();
    _jspx_tagPool_fmt_message_key.release();
    _jspx_tagPool_c_if_test.release();
    _jspx_tagPool_c_forEach_varStatus_items_var.release();
  }

  /**
   * Writes the whole page from top to bottom: blank lines, the three localized message variables,
   * the page title, the form with its controls, and finally the client script. Each helper call
   * that returns true ends the method early. The finally block releases the page context on that
   * path as well.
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


    try {
      // Set before the page context and writer are obtained, so the content type is in place
      // before any body text can be flushed.
      response.setContentType("text/html");
      // Arguments: no error page URL, a session is required, an 8192-character output buffer, and
      // autoflush on. Output beyond 8192 characters is therefore flushed to the client rather than
      // raising a buffer overflow.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // _jspx_out keeps the top-level writer, so the catch block can write through it even when a
      // tag helper had swapped out for a body writer.
      _jspx_out = out;

      // Thirteen newline characters come before the first markup; they only add whitespace to the
      // HTML.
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
      out.write('\n');
      // The three c:set helpers run first so that the page-scope variables errorLoadingFile,
      // noDataInFile and fileNotFound exist when the script text below evaluates
      // ${errorLoadingFile}, ${noDataInFile} and ${fileNotFound}. If they ran after the script,
      // those expressions would find no variable.
      if (_jspx_meth_set_005f0(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_set_005f1(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_set_005f2(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\n');
      out.write('\n');
      // Runs the setpagetitle tag with the serverLogs page before the form is written.
      if (_jspx_meth_setpagetitle_005f0(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\n');
      // The form holds every visible control. If it reports that the page is to be skipped, the
      // client script below is never written.
      if (_jspx_meth_form_005fform_005f0(_jspx_page_context))
        return;
      // Opens the client script. The keypress handler on the form id serverLogsForm treats key
      // code 13 (Enter) like the View Logs button. The globals start, end and length hold the
      // offsets and file length last returned by the server, and they are sent back with the next
      // request. count is the 500-line page size and refreshRate is the 5000 ms auto-refresh
      // period. Each width array gives five column widths, one for the engine layout and one for
      // the manager layout.
      out.write("\n<script type=\"text/javascript\">\n// call same function as View Logs button on key down of return \n$(\"#serverLogsForm\").bind(\"keypress\", function(e) {\n\tif (e.keyCode == 13) {\n\t\tloadLogFile('load');\n\t}\n});\n\nvar start = 0;\nvar end = 0;\nvar length = 0;\nvar count = 500;\nvar contentLoadTriggered = false;\nvar reverseDisplay = false;\nvar engineColWidths = [\"8px\",\"28px\",\"23px\",\"60px\",\"50px\"];\nvar managerColWidths = [\"8px\",\"28px\",\"23px\",\"40px\",\"60px\"];\nvar refreshIntervalId = null;\nvar refreshRate = 5000;\nvar position = 0;\nvar noMoreData = false;\nvar dateToFile = {};\n\n$(document).ready(function() {\n\t// build file date to file name map\n\t");
      // Writes one dateToFile assignment per start-date option inside the document-ready handler.
      // The map is therefore complete before any control handler can call getFileNameFromDate.
      if (_jspx_meth_c_forEach_005f1(_jspx_page_context))
        return;
      // The scroll handler compares the new scroll top with the previous one. Only a downward move
      // while noMoreData is false consults loadMoreData, and position is updated on every event.
      // In the isAdmin branch the first end-date option is removed and the list is refilled as a
      // clone of the start-date list, with the same selection. Handlers are wired to the first two
      // logMode radios and the first two logType radios by index, so each list must render at
      // least two.
      out.write("\n\t\n\t$(document).on(\"preContentNavigation\", function(e) {\n\t\tstopAutoRefresh();\n\t\t$(document).off(\"preContentNavigation\", arguments.callee);\n\t});\n\n\t$(window).scroll(function(e) {\n\t\tvar scroll = $(window).scrollTop();\n\t    if(scroll > position && !noMoreData) {\n\t\t    if (loadMoreData()) {\n\t\t   \t\tloadLogFile(\"next\");\n\t\t    }\n\t    } else {\n\t         // scrolling upwards\n\t    }\n\t    position = scroll;\n\t});\n\t\n\tif (isAdmin) {\n\t\t// populate the endDate options with options from startDate and set endDate selection\n\t\t$('#endDate option')[0].remove();\n\t\t$('#startDate option').clone().appendTo('#endDate');\n\t\t$('#endDate').val($('#startDate').val());\n\t\t$(\"#startDate\")[0].onchange = startDateChanged;\n\t\t$(\"#endDate\")[0].onchange = endDateChanged;\n\t\t\n\t\t$(\"[name='logMode']\")[0].onclick = enableDisableControls;\n\t\t$(\"[name='logMode']\")[1].onclick = enableDisableControls;\n\t\n\t\t$(\"[name='logType']\")[0].onclick = logTypeChanged;\n\t\t$(\"[name='logType']\")[1].onclick = logTypeChanged;\n\t\n\t\t$('#reverseDisplay1')[0].onclick = clearTableData;\n");
      // showLogsTab marks the engine tab active for 'engine' and the manager tab for any other
      // value, then calls enableDisableControls. downloadLogFile sends only the start date's file
      // name, so a download always covers a single file. On 'load', loadLogFile resets noMoreData
      // and clears the table. It then starts real-time views at the last lines with reverse
      // display forced on, and historical views at the first lines.
      out.write("\t\t\n\t\tshowLogsTab($('#logSource').val());\n\t}\n});\n\nfunction showLogsTab(tab) {\n//\tcreateCookie(\"serverLogsSelectedTab\", tabSelected);\n\tif (tab=='engine')\n\t{\n\t\t$('#serverManagerTab').removeClass('active');\n\t\t$('#serverEngineTab').addClass('active');\n\t}\n\telse // manager\n\t{\n\t\t$('#serverEngineTab').removeClass('active');\n\t\t$('#serverManagerTab').addClass('active');\n\t}\n\tenableDisableControls(); \n}\n\nfunction downloadLogFile() {\n\t// load loglines for selected log file\n\tvar startDate = $(\"#startDate option:selected\").val();\n\tvar logType = $('input[name=\"logType\"]:checked').val();\n\tvar logSource = $('#logSource').val();\n\t// get filename from startDate\n\tvar logName = getFileNameFromDate(startDate);\n\t\n\tif (logName != null) {\n\t\twindow.open(\"server/logs/download?\"+\"logType=\"+logType+\"&logName=\"+logName+\"&logSource=\"+logSource, \"_blank\");\n\t}\n}\n\nfunction loadLogFile(action) {\n\tvar logMode = $('input[name=\"logMode\"]:checked').val();\n\tvar reverseDisplay = $('#reverseDisplay1').is(':checked');\n\t\n\tif (action == \"load\") {\n\t\tnoMoreData = false;\n");
      // In historical mode with reverse display, each direction is swapped with its opposite:
      // first with last and next with prev. For example, scrolling down with reverse checked sends
      // 'prev', so earlier lines are fetched. The guard then drops historical requests that would
      // step past either end. With start at 0, a 'prev' returns without a request, and with end
      // equal to length, a 'next' does too.
      out.write("\t    // remove old table\n\t    clearTableData();\n\t    if (logMode == \"realTime\") {\n\t    \treverseDisplay = true;\n\t\t\taction = \"last\";\n\t    } else {\n\t\t\taction = \"first\";\n\t    }\n\t}\n\n\tif (logMode == \"realTime\") {\n\t\tif (action == \"next\") {\n\t\t\treverseDisplay = false;\n\t\t}\n\t} else if (logMode == \"historical\" && reverseDisplay) {\n\t\tif (action == \"first\")\n\t\t\taction = \"last\";\n\t\telse if (action == \"last\")\n\t\t\taction = \"first\";\n\t\telse if (action == \"next\")\n\t\t\taction = \"prev\";\n\t\telse if (action == \"prev\")\n\t\t\taction = \"next\";\n\t}\n\t\n\tif (logMode == \"historical\" && ((action == \"prev\" && start <= 0) || (action == \"next\" && end >= length) || (logMode == \"realTime\" && action != \"last\"))) {\n\t\treturn;\n\t} else {\n\t\tloadLogData(action, logMode, start, end, count, reverseDisplay);\n\t}\n}\n\nfunction loadLogData(action, logMode, reqStart, reqEnd, reqCount, reqReverseDisplay) {\n\tvar logType = $('input[name=\"logType\"]:checked').val();\n\tvar logSource = $('#logSource').val();\n\tvar searchString = $('#keyword').val();\n\tvar startDate = $(\"#startDate option:selected\").val();\n");
      // The start and end dates in milliseconds are sent only when the two dropdowns differ; equal
      // dates send 0 for both. The filter starts as noHeader and gains one suffix per unchecked
      // level. For example, with Info and Debug unchecked it becomes noHeader|noInfo|noDebug.
      // contentLoadTriggered is set before the request goes out, so loadMoreData refuses to start
      // another request while this one is pending.
      out.write("\tvar endDate = $(\"#endDate option:selected\").val();\n\tvar logName = getFileNameFromDate(startDate);\n\tvar startDateMS = 0;\n\tvar endDateMS = 0;\n\tvar filter = \"noHeader\";\n\t\n\tif (logName == null)\n\t\treturn;\n\t\n\tconsole.log(\"loading: \"+logName);\n\n\tif (startDate != endDate) {\n\t\tstartDateMS = dateToFile[startDate].ms;\t\n\t\tendDateMS = dateToFile[endDate].ms;\t\n\t}\n\t\n\tif (!$('input[name=\"showInfo\"]').is(':checked')) {\n\t\tfilter = filter + \"|noInfo\";\n\t}\n\tif (!$('input[name=\"showWarning\"]').is(':checked')) {\n\t\tfilter = filter + \"|noWarn\";\n\t}\n\tif (!$('input[name=\"showError\"]').is(':checked')) {\n\t\tfilter = filter + \"|noError\";\n\t}\n\tif (!$('input[name=\"showDebug\"]').is(':checked')) {\n\t\tfilter = filter + \"|noDebug\";\n\t}\n\n\tcontentLoadTriggered = true;\n\t\n\t// make data request\n\t$.ajax({\n\t  url: \"server/logs/getlog.jsdata?\"+\"action=\"+action+\"&logType=\"+logType+\"&logMode=\"+logMode+\"&logSource=\"+logSource+\"&logName=\"+encodeURI(logName)+\"&start=\"+reqStart+\"&end=\"+reqEnd+\n\t\t\t  \"&count=\"+reqCount+\"&filter=\"+filter+\"&reverseDisplay=\"+reqReverseDisplay+\n");
      // On a failed request, the localized error text is shown in the log area and
      // contentLoadTriggered is cleared, so scrolling can start a new load.
      out.write("\t\t\t  \"&keyword=\"+encodeURI(searchString)+\"&startDate=\"+startDateMS+\"&endDate=\"+endDateMS,\n\t  context: document.body\n\t}).fail(function(jqXHR, textStatus) {\n\t\tupdateErrorText(\"");
      // The value of errorLoadingFile is written verbatim between the double quotes of a script
      // string literal. The localized text must therefore contain no double quote or line break
      // for the script to parse.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${errorLoadingFile}", java.lang.String.class, _jspx_page_context, null, false));
      // A string response that begins with redirectLoginString sends the browser to login.htm,
      // keeping the current hash. Historical paging stops when a response repeats the sent start,
      // end and length with a count of 0. For example, if start 0, end 4096 and length 4096 are
      // sent and come back unchanged with count 0, noMoreData becomes true and scrolling stops
      // fetching. After that check, the globals take the server's offsets.
      out.write("\");\n\t\tcontentLoadTriggered = false;\n\t}).done(function(data, textStatus, jqXHR) {\n\t\tif (!(data instanceof Object)\n\t\t\t\t&& data.substring(0, redirectLoginString.length) == redirectLoginString) {\n\t\t\tdocument.location = \"login.htm\" + location.hash;\n\t\t\treturn;\n\t\t}\n\t\tcontentLoadTriggered = false;\n\t\tvar logLines = data.logLines;\n\t    var div = document.getElementById('logLines');\n\n\t\tconsole.log(\"req  start:\"+start+\" end:\"+end+\" count:\"+count+\" length:\"+length);\n\t\t\n\t\t// if there is no more data, stop requestsing data on page down\n\t\tif (logMode == \"historical\" && start ==  data.startOffset && end == data.endOffset && length == data.fileLength && data.count == 0) {\n\t\t\tnoMoreData = true;\n\t\t}\n\t\t\n\t\t// update the global vars\n\t\tstart = data.startOffset;\n\t\tend = data.endOffset;\n\t\tlength = data.fileLength;\n\t\tconsole.log(\"resp start:\"+start+\" end:\"+end+\" count:\"+data.count+\" length:\"+length);\n\t\t\n\t\tif (logLines != null && logLines.length > 0) {\n\t\t\t// get the logLines div \n\t\t    var div = document.getElementById(\"logLines\");\n\t\t    // remove the no log file loaded text\n");
      // The version, start-date, software and date lines are filled only while the version div is
      // empty. They therefore come from the first response after clearTableData, and each value is
      // escaped before insertion. The table and its header are built when the first data arrives,
      // and that response's tableHeadings fix the column count.
      out.write("\t\t    var errorText = document.getElementById(\"errorText\");\n\t\t    if (errorText) {\n\t\t    \terrorText.parentNode.removeChild(errorText);\n\t\t    }\n\t\t    // update version, start-date, software and date if not populated\n\t\t    if (document.getElementById(\"logVersion\").innerHTML == \"\") {\n\t\t    \tdocument.getElementById(\"logVersion\").innerHTML = \"Version: \"+escapeHtml(data.logVersion)+\"<br>\";\n\t\t\t    document.getElementById(\"logStartDate\").innerHTML = \"Start-Date: \"+escapeHtml(data.logStartDate)+\"<br>\";\n\t\t\t    document.getElementById(\"logSoftware\").innerHTML = \"Software: \"+escapeHtml(data.logSoftware)+\"<br>\";\n\t\t\t    document.getElementById(\"logDate\").innerHTML = \"Date: \"+escapeHtml(data.logDate)+\"<br>\";\n\t\t    }\n\n\t\t    var tbl = document.getElementById(\"logLinesTable\");\n\t\t    // create table if missing\n\t\t\tvar tableHeadings = data.tableHeadings;\n\t\t    if (tbl == null) {\n\t\t        tbl = document.createElement('table');\n\t\t        tbl.id = \"logLinesTable\";\n\t\t        tbl.className = \"table table-striped table-fixed\";\n\t\t    \tcreateTableHeader(tbl, tableHeadings);\n\t\t\t\tdiv.appendChild(tbl);\n");
      // In real time, a 'next' response is prepended and the body is then cut back to count rows.
      // For example, with count 500 and 510 rows, rows 509 down to 500 are deleted, keeping the
      // newest 500 on top. Every other response appends. When a historical response brings no
      // lines and no table body exists yet, a non-null list shows noDataInFile and a null list
      // shows fileNotFound. Once rows exist, an empty response leaves the table as it is.
      out.write("\t\t    }\n\t\t    var tbody = document.getElementById(\"logData\");\n\t\t    // create table body if missing\n\t\t    if (tbody == null) {\n\t\t\t\ttbody = document.createElement(\"tbody\");\n\t\t\t\ttbody.id = \"logData\";\n\t\t    \ttbl.appendChild(tbody);\n\t\t    }\n\t\t    \n\t\t    if (logMode == \"realTime\" && action == \"next\") {\n\t\t    \taddTableData(tbody, tableHeadings, logLines, true);\n\t\t    \t// trim table data by loglines.length to maintain count lines\n\t\t    \tvar rows = document.getElementById('logData').rows;\n\t    \t\tfor (var i = rows.length-1; i > count-1; i--) {\n\t    \t\t\ttbody.deleteRow(i);\n\t    \t\t}\n\t\t    } else {\n\t\t    \taddTableData(tbody, tableHeadings, logLines, false);\n\t\t    }\n\t\t} else if (logMode == \"historical\" && document.getElementById(\"logData\") == null) { \n\t\t\tif (logLines != null ) {\n\t\t\t\tupdateErrorText(\"");
      // Same rule as for errorLoadingFile: the localized text lands between double quotes of a
      // script literal.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${noDataInFile}", java.lang.String.class, _jspx_page_context, null, false));
      out.write("\");\n\t\t\t} else {\n\t\t\t\tupdateErrorText(\"");
      // The fileNotFound text is likewise written verbatim into a double-quoted script literal.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fileNotFound}", java.lang.String.class, _jspx_page_context, null, false));
      // loadMoreData answers true only in historical mode, when the last table row lies fully
      // inside the viewport and no request is pending. With no rows, offset() is null and it
      // answers false. formatInfoText adds a bold label, the text and a trailing comma, and adds
      // nothing for null or a dash. clearTableData removes the whole table and empties the four
      // header lines, so the next response refills them.
      out.write("\");\n\t\t\t}\n\t\t}\n\t});\n}\n\nfunction loadMoreData() {\n\tvar logMode = $('input[name=\"logMode\"]:checked').val();\n    var retVal = false;\n\n\tif (logMode == \"historical\") {\n\t    var docViewTop = $(window).scrollTop();\n\t    var docViewBottom = docViewTop + $(window).height();\n\t    var last = $( \"tr:last\");\n\n\t    if (last.offset() != null) {\n\t\t    var elemTop = last.offset().top;\n\t\t    var elemBottom = elemTop + last.height();\n\t\t \n\t\t    if ((elemBottom <= docViewBottom) && (elemTop >= docViewTop) && !contentLoadTriggered) {\n\t\t    \tretVal = true;\n\t\t    }\n\t    }\n\t}    \n    return retVal;\n}\n\nfunction formatInfoText(text, label) {\n\tvar ret = \"\";\n    if (text !== null && text !== \"-\")\n    \tret += \"<b>\"+label+\"</b>\"+text+\",\";\n    return ret;\n}\n\nfunction clearTableData() {\n    // remove old table\n    var tbl = document.getElementById(\"logLinesTable\");\n    if (tbl != null)\n    \ttbl.parentNode.removeChild(tbl);\n    // clear version, software, startdate, etc\n    document.getElementById(\"logVersion\").innerHTML = \"\";\n    document.getElementById(\"logStartDate\").innerHTML = \"\";\n");
      // updateErrorText creates the errorText div inside logLines when it is absent and sets its
      // HTML without escaping; every caller here passes localized text from the page.
      // enableDisableControls, in historical mode, stops the refresh timer and shows the filter
      // and view areas. Otherwise it hides the filter area, shows the refresh area, loads the
      // latest lines and starts the timer. The closing clearTableData runs right after the request
      // is sent and before its done handler, which then builds a fresh table.
      out.write("    document.getElementById(\"logSoftware\").innerHTML = \"\";\n    document.getElementById(\"logDate\").innerHTML = \"\";\n}\n\nfunction updateErrorText(text) {\n    var div = document.getElementById('logLines');\n    // remove the no log file loaded text\n    var errorText = document.getElementById(\"errorText\");\n    // create error text div if necessary\n    if (errorText == null) {\n    \terrorText = document.createElement('div');\n    \terrorText.id = \"errorText\";\n    \tdiv.appendChild(errorText);\n    }\n    errorText.innerHTML = text;\n}\n\nfunction enableDisableControls() { \n\tvar logMode = $('input[name=\"logMode\"]:checked').val();\n\tif (logMode == \"historical\") {\n\t\tstopAutoRefresh();\n\t\t$('#reverseDisplayId').show();\n\t\t$('#filterOptions, #viewLogFileId, #serverLogsDownloadId').show();\n\t\t$('#buttonRefresh, #logFileImportantRealTimeId').hide();\n\t} else {\n\t\t$('#filterOptions, #viewLogFileId #serverLogsDownloadId, #reverseDisplayId').hide();\n\t\t$('#buttonRefresh, #logFileImportantRealTimeId').show();\n\t\tloadLogFile(\"load\");\n\t\tstartAutoRefresh(refreshRate);\n");
      // startDateChanged keeps the end-date list equal to the start-date options from index 0
      // through the selected one. For example, if endDate holds 3 options and index 5 is chosen,
      // clones of options 3, 4 and 5 are added. Choosing index 1 with 6 end options removes
      // indices 5 down to 2. It then selects the same date in both lists and calls endDateChanged,
      // which shows the download button only while the two dates match.
      out.write("\t}\n\tclearTableData();\n}\n\n// set end date to match start date \nfunction startDateChanged() {\n \tvar startDateSelected = $(\"#startDate option:selected\").val();\n\tvar selectedIndex = $(\"#startDate\")[0].selectedIndex;\n\tvar endDateOptions = $(\"#endDate option\");\n\tvar startDateOptions = $(\"#startDate option\");\n\t\n \tif (selectedIndex > endDateOptions.length-1) {\n \t\t// add options in endDate upto the selected date\n \t\tvar endDate = $(\"#endDate\")[0];\n\t\tfor (i=endDateOptions.length; i <= selectedIndex; i++) {\n\t\t\tendDate.add($(startDateOptions[i]).clone()[0]);\n\t\t}\n \t} else {\n\t\t// remove options in endDate after selected date\n\t\tfor (i=endDateOptions.length-1; i > selectedIndex; i--) {\n\t\t\tendDateOptions[i].remove();\n\t\t}\n \t}\n\t\n\t$(\"#endDate\").val(startDateSelected);\n\tendDateChanged();\n}\n\n//clear/set download button \nfunction endDateChanged() {\n \tvar startDateSelected = $(\"#startDate option:selected\").val();\n \tvar endDateSelected = $(\"#endDate option:selected\").val();\n\n \tif (startDateSelected == endDateSelected) {\n \t\t$('#serverLogsDownloadId').show();\t\n");
      // logTypeChanged reloads the whole content area through loadAjaxMainContent with the current
      // log type, mode and source, so the date lists are rebuilt for the new type. The tab links
      // call loadLogFileList directly with 'engine' or 'manager'. createTableHeader does its work
      // only while no header exists and at least one heading has arrived. For each heading it adds
      // a col element with the width at the same index, then a th cell.
      out.write(" \t} else {\n \t\t$('#serverLogsDownloadId').hide();\t\n \t}\n \t\n \t\n}\n\nfunction logTypeChanged() {\n\tloadLogFileList($('#logSource').val());\n}\n\nfunction loadLogFileList(tabSelected) {\n\tvar logType = $('input[name=\"logType\"]:checked').val();\n\tvar logMode = $('input[name=\"logMode\"]:checked').val();\n\n\tloadAjaxMainContent('server/logs/view.htm','logType='+logType+'&logMode='+logMode+'&logSource='+tabSelected);\n}\n\nfunction createTableHeader(tbl, tableHeadings) {\n    var theader = document.getElementById(\"logLinesHeader\");\n    // add the table headers if necessary\n\tif (theader == null && tableHeadings.length > 0) {\n\t\t// create new theader\n\t    var thead = tbl.createTHead();\n\t\tthead.id = \"logLinesHeader\";\n\t    tbl.appendChild(thead);\n\t    // create new row for headers\n\t\tvar tr = thead.insertRow();\n\t    thead.appendChild(tr);\n\t    // for each tableHeading, add a <TH> cell\n    \tfor(var i = 0; i < tableHeadings.length; i++) {\n\t\t    // set column widths based on the tableHeading width\n    \t\tvar col = document.createElement(\"COL\");\n");
      // Column widths come from engineColWidths when logSource is 'engine' and from
      // managerColWidths otherwise; each array holds five widths. When prepend is set,
      // addTableData inserts every line at row 0. A prepended batch therefore ends up in reverse
      // order of logLines, with the last line of the batch on top. Each row gets one cell per
      // heading, filled from data at the same index.
      out.write("\t\t    if (logSource == \"engine\") {\n\t\t    \tcol.width = engineColWidths[i];\n\t\t    } else {\n\t\t    \tcol.width = managerColWidths[i];\n\t\t    }\n    \t\ttbl.appendChild(col);\n    \t\t// add column heading to the row\n    \t\tvar th = document.createElement(\"TH\");\n          \tth.innerHTML = tableHeadings[i].text;\n          \ttr.appendChild(th);\n    \t}\n\t}\n}\n\nfunction addTableData(tbody, tableHeadings, logLines, prepend) {\n    // for each entry in the logLines list add a row to the table body\n    for(var i = 0; i < logLines.length; i++) {\n        var data = logLines[i].data;\n        var tr ;\n        if (prepend) {\n        \ttr = tbody.insertRow(0);\n        } else {\n        \ttr = tbody.insertRow();\n        }\n        \n        // for each table column, get the cell text from logline data\n    \tfor (var j = 0; j < tableHeadings.length; j++) {\n    \t\tvar text = data[j];\n        \tvar td = tr.insertCell(j);\n        \tvar cellDiv = document.createElement(\"div\");\n        \ttd.appendChild(cellDiv);\n    \t\tcellDiv.style.wordWrap = 'break-word';\n\t\t\tif (text == \"ERROR\")\n");
      // Cells holding exactly ERROR, WARN, DEBUG or INFO are shown as coloured icons; every other
      // value is escaped before insertion. escapeHtml converts the ampersand first, so the
      // entities added by the later replacements are not escaped again: '<a&b>' becomes
      // '&lt;a&amp;b&gt;'. The refresh helpers keep the timer id, so stopAutoRefresh can clear it
      // and reset it to null. In getFileNameFromDate, a date with no map entry yields undefined,
      // and reading id from it throws.
      out.write("\t\t\t\ttext = \"<div style='font-size: 23px'><I class='fa fa-times-circle' style='color:#b94a48'></i></div>\";\n\t\t\telse if (text == \"WARN\")\n\t\t\t\ttext = \"<div style='font-size: 23px'><I class='fa fa-exclamation-triangle' style='color:#fbab00'></i></div>\";\n\t\t\telse if (text == \"DEBUG\")\n\t\t\t\ttext = \"<div style='font-size: 23px'><I class='fa fa-bug' style='color:#3CA91F'></i></div>\";\n\t\t\telse if (text == \"INFO\")\n\t\t\t\ttext = \"<div style='font-size: 23px'><I class='fa fa-exclamation-circle' style='color:#3d73a5'></i></div>\";\n\t\t\telse\n\t\t\t\ttext = escapeHtml(text);\n\t\t\t\t\n    \t\tcellDiv.innerHTML = text;\n    \t}\n    }\n}\n\nfunction escapeHtml(value) {\n\treturn String(value).replace(/&/g, \"&amp;\").replace(/</g, \"&lt;\").replace(/>/g, \"&gt;\").replace(/\"/g, \"&quot;\").replace(/'/g, \"&#39;\");\n}\n\nfunction refreshData() {\n\tloadLogFile('next');\n}\n\nfunction startAutoRefresh(rate) {\n\trefreshIntervalId = setInterval(refreshData, rate);\n}\n\nfunction stopAutoRefresh() {\n\tif (refreshIntervalId != null) {\n\t\tclearInterval(refreshIntervalId);\n\t\trefreshIntervalId = null;\n\t}\n}\n\nfunction getFileNameFromDate(date)\n{\n\tif (dateToFile != null && date != null) {\n\t\treturn dateToFile[date].id;\n\t} else {\n\t\treturn null;\n\t}\n}\n</script>\n<script type=\"text/javascript\">\n    $(function () {\n");
      // Initialises tooltips on every element marked data-toggle='tooltip' once the document is
      // ready; the trailing newlines only add whitespace.
      out.write("        $(\"[data-toggle='tooltip']\").tooltip();\n    });\n</script>\n\n\n\n\n\n\n");
    } catch (java.lang.Throwable t) {
      // A SkipPageException means a tag chose to end the page, so it is not handled as a failure.
      // For any other throwable, out is reset to the top-level writer and buffered text is
      // discarded, so error output does not follow half a page. The throwable is then handed to
      // handlePageException.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            // An IOException while clearing is ignored, so the original throwable is still
            // reported below.
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit, including the early returns after a helper reports a skipped page, so
      // the PageContext always goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Stores the localized errorLoadingFile text in a page-scope variable through a pooled JSTL set
   * tag. The tag's body is the output of the getlocalestring helper. Returns true only when
   * doEndTag asks to skip the rest of the page, and the handler goes back to its pool on both
   * paths that reach doEndTag.
   */
  private boolean _jspx_meth_set_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_set_005f0 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_set_005f0.setPageContext(_jspx_page_context);
    // No parent, because the set tag sits at the top level of the page.
    _jspx_th_set_005f0.setParent(null);
    _jspx_th_set_005f0.setVar("errorLoadingFile");
    int _jspx_eval_set_005f0 = _jspx_th_set_005f0.doStartTag();
    // Any result other than SKIP_BODY means the body is evaluated. Unless the result is
    // EVAL_BODY_INCLUDE, the body is buffered: pushBody swaps out for a BodyContent that captures
    // the text. The localized string then reaches the set tag as its value instead of going to the
    // response.
    if (_jspx_eval_set_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_set_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_set_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_set_005f0.doInitBody();
      }
      // The body repeats while doAfterBody returns EVAL_BODY_AGAIN. The newline and tab around the
      // string are written into the same captured body.
      do {
        out.write('\n');
        out.write('\t');
        if (_jspx_meth_getlocalestring_005f0(_jspx_th_set_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_set_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // popBody restores the enclosing writer only when one was pushed above, which keeps pushes
      // and pops paired.
      if (_jspx_eval_set_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    // doEndTag is where the set tag assigns the captured body to errorLoadingFile, so the variable
    // exists only after this call.
    if (_jspx_th_set_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_set_var.reuse(_jspx_th_set_005f0);
      return true;
    }
    _jspx_tagPool_set_var.reuse(_jspx_th_set_005f0);
    return false;
  }

  /**
   * Writes the localized string for page serverLogs and obj errorLoadingFile into the current
   * writer, which here is the set tag's captured body. The handler is a fresh instance rather than
   * a pooled one. The method always returns false, so it never ends the page.
   */
  private boolean _jspx_meth_getlocalestring_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_set_005f0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    // postConstruct comes before the setters and doTag, and preDestroy after doTag, so any
    // annotated lifecycle methods on the handler run around its single use.
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f0);
    _jspx_th_re_005fgetlocalestring_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f0.setParent(_jspx_th_set_005f0);
    _jspx_th_re_005fgetlocalestring_005f0.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f0.setObj("errorLoadingFile");
    _jspx_th_re_005fgetlocalestring_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f0);
    return false;
  }

  /**
   * Same buffered c:set sequence as _jspx_meth_set_005f0, storing the noDataInFile text. The
   * script shows it when a historical file returns an empty line list before any table body
   * exists.
   */
  private boolean _jspx_meth_set_005f1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_set_005f1 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_set_005f1.setPageContext(_jspx_page_context);
    _jspx_th_set_005f1.setParent(null);
    _jspx_th_set_005f1.setVar("noDataInFile");
    int _jspx_eval_set_005f1 = _jspx_th_set_005f1.doStartTag();
    if (_jspx_eval_set_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_set_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_set_005f1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_set_005f1.doInitBody();
      }
      do {
        out.write('\n');
        out.write('\t');
        if (_jspx_meth_getlocalestring_005f1(_jspx_th_set_005f1, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_set_005f1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_set_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_set_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_set_var.reuse(_jspx_th_set_005f1);
      return true;
    }
    _jspx_tagPool_set_var.reuse(_jspx_th_set_005f1);
    return false;
  }

  /**
   * Produces the noDataInFile string inside the second set tag's captured body; always returns
   * false.
   */
  private boolean _jspx_meth_getlocalestring_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_set_005f1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f1);
    _jspx_th_re_005fgetlocalestring_005f1.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f1.setParent(_jspx_th_set_005f1);
    _jspx_th_re_005fgetlocalestring_005f1.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f1.setObj("noDataInFile");
    _jspx_th_re_005fgetlocalestring_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f1);
    return false;
  }

  /**
   * Same c:set sequence for fileNotFound, which the script shows when a historical response
   * carries no line list at all.
   */
  private boolean _jspx_meth_set_005f2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_set_005f2 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_set_005f2.setPageContext(_jspx_page_context);
    _jspx_th_set_005f2.setParent(null);
    _jspx_th_set_005f2.setVar("fileNotFound");
    int _jspx_eval_set_005f2 = _jspx_th_set_005f2.doStartTag();
    if (_jspx_eval_set_005f2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_set_005f2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.pushBody();
        _jspx_th_set_005f2.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_set_005f2.doInitBody();
      }
      do {
        out.write('\n');
        out.write('\t');
        if (_jspx_meth_getlocalestring_005f2(_jspx_th_set_005f2, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_set_005f2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_set_005f2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = pageContext.popBody();
      }
    }
    if (_jspx_th_set_005f2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_set_var.reuse(_jspx_th_set_005f2);
      return true;
    }
    _jspx_tagPool_set_var.reuse(_jspx_th_set_005f2);
    return false;
  }

  /**
   * Produces the fileNotFound string inside the third set tag's captured body; always returns
   * false.
   */
  private boolean _jspx_meth_getlocalestring_005f2(javax.servlet.jsp.tagext.JspTag _jspx_th_set_005f2, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f2);
    _jspx_th_re_005fgetlocalestring_005f2.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f2.setParent(_jspx_th_set_005f2);
    _jspx_th_re_005fgetlocalestring_005f2.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f2.setObj("fileNotFound");
    _jspx_th_re_005fgetlocalestring_005f2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f2);
    return false;
  }

  /**
   * Runs the setpagetitle custom tag for page serverLogs as a top-level tag, so no parent is set;
   * always returns false.
   */
  private boolean _jspx_meth_setpagetitle_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:setpagetitle
    org.apache.jsp.tag.web.wmsform.setpagetitle_tag _jspx_th_re_005fsetpagetitle_005f0 = new org.apache.jsp.tag.web.wmsform.setpagetitle_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fsetpagetitle_005f0);
    _jspx_th_re_005fsetpagetitle_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005fsetpagetitle_005f0.setPage("serverLogs");
    _jspx_th_re_005fsetpagetitle_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fsetpagetitle_005f0);
    return false;
  }

  /**
   * Writes the post form bound to the formData command object with id serverLogsForm, the id the
   * script's Enter-key handler binds to. The one-element array counts body pushes made inside the
   * form, so the catch block can pop exactly that many writers; it is passed to every child
   * helper. A throwable goes to doCatch, and doFinally plus the return to the pool run on every
   * path.
   */
  private boolean _jspx_meth_form_005fform_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  form:form
    org.springframework.web.servlet.tags.form.FormTag _jspx_th_form_005fform_005f0 = (org.springframework.web.servlet.tags.form.FormTag) _jspx_tagPool_form_form_method_commandName.get(org.springframework.web.servlet.tags.form.FormTag.class);
    _jspx_th_form_005fform_005f0.setPageContext(_jspx_page_context);
    _jspx_th_form_005fform_005f0.setParent(null);
    _jspx_th_form_005fform_005f0.setMethod("post");
    _jspx_th_form_005fform_005f0.setCommandName("formData");
    _jspx_th_form_005fform_005f0.setId("serverLogsForm");
    int[] _jspx_push_body_count_form_005fform_005f0 = new int[] { 0 };
    try {
      int _jspx_eval_form_005fform_005f0 = _jspx_th_form_005fform_005f0.doStartTag();
      // The form body is written straight to out; the loop ends as soon as doAfterBody returns
      // anything but EVAL_BODY_AGAIN.
      if (_jspx_eval_form_005fform_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          out.write("<fieldset>\n");
          out.write("<div>\n");
          out.write("\t<div class=\"row\">\n");
          out.write("\t\t");
          // The error, warning and information tags share the first row, ahead of the header text.
          if (_jspx_meth_re_005fpageError_005f0(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write('\n');
          out.write('\t');
          out.write('\t');
          if (_jspx_meth_re_005fpageWarning_005f0(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write('\n');
          out.write('\t');
          out.write('\t');
          if (_jspx_meth_re_005fpageInformation_005f0(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("\n");
          out.write("\t</div>\n");
          out.write("\t<div class=\"row\">\n");
          out.write("\t\t<div class=\"col-md-12\">\n");
          out.write("\t\t\t<happ>");
          // Header text for page serverlogs and obj header, written inside the happ element.
          if (_jspx_meth_getlocalestring_005f3(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("</happ>\n");
          out.write("\t\t\t<br>\n");
          out.write("\t\t\t<small class=\"text-muted\">");
          // The adminPrivilegesRequired text is followed by a link labelled Users that loads a
          // sidebar through loadAjaxSideBar.
          if (_jspx_meth_getlocalestring_005f4(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("<a href=\"javascript:lastServerMC='serverusers';loadAjaxSideBar('SB_Server.html','')\">Users</a><br></br></small>\n");
          out.write("\t\t</div>\n");
          out.write("\t</div>\n");
          out.write("\t");
          // From the hidden logSource field to the log output area, everything is written inside
          // the authorize tag.
          if (_jspx_meth_sec_005fauthorize_005f0(_jspx_th_form_005fform_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
            return true;
          out.write("\n");
          out.write("\t\n");
          out.write("</div>\n");
          out.write("</fieldset>");
          int evalDoAfterBody = _jspx_th_form_005fform_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // A page-skip request returns true, but the finally block still runs doFinally and returns
      // the handler to its pool.
      if (_jspx_th_form_005fform_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      // Each pass pops one pushed writer until the count is used up, so out points back to the
      // form's writer before doCatch sees the throwable.
      while (_jspx_push_body_count_form_005fform_005f0[0]-- > 0)
        out = _jspx_page_context.popBody();
      // doCatch receives the throwable. Unless doCatch throws, the method then returns false and
      // the page carries on.
      _jspx_th_form_005fform_005f0.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_005fform_005f0.doFinally();
      _jspx_tagPool_form_form_method_commandName.reuse(_jspx_th_form_005fform_005f0);
    }
    return false;
  }

  /**
   * Runs the pageerror custom tag inside the form. It gets only its context and parent, and the
   * method always returns false.
   */
  private boolean _jspx_meth_re_005fpageError_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:pageerror
    org.apache.jsp.tag.web.wmsform.pageerror_tag _jspx_th_re_005fpageError_005f0 = new org.apache.jsp.tag.web.wmsform.pageerror_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fpageError_005f0);
    _jspx_th_re_005fpageError_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005fpageError_005f0.setParent(_jspx_th_form_005fform_005f0);
    _jspx_th_re_005fpageError_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fpageError_005f0);
    return false;
  }

  /**
   * Runs the pagewarning custom tag inside the form with only its context and parent; always
   * returns false.
   */
  private boolean _jspx_meth_re_005fpageWarning_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:pagewarning
    org.apache.jsp.tag.web.wmsform.pagewarning_tag _jspx_th_re_005fpageWarning_005f0 = new org.apache.jsp.tag.web.wmsform.pagewarning_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fpageWarning_005f0);
    _jspx_th_re_005fpageWarning_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005fpageWarning_005f0.setParent(_jspx_th_form_005fform_005f0);
    _jspx_th_re_005fpageWarning_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fpageWarning_005f0);
    return false;
  }

  /**
   * Runs the pageinformation custom tag inside the form with only its context and parent; always
   * returns false.
   */
  private boolean _jspx_meth_re_005fpageInformation_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:pageinformation
    org.apache.jsp.tag.web.wmsform.pageinformation_tag _jspx_th_re_005fpageInformation_005f0 = new org.apache.jsp.tag.web.wmsform.pageinformation_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fpageInformation_005f0);
    _jspx_th_re_005fpageInformation_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005fpageInformation_005f0.setParent(_jspx_th_form_005fform_005f0);
    _jspx_th_re_005fpageInformation_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fpageInformation_005f0);
    return false;
  }

  /**
   * Writes the string for page serverlogs and obj header; always returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f3(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f3 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f3);
    _jspx_th_re_005fgetlocalestring_005f3.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f3.setParent(_jspx_th_form_005fform_005f0);
    _jspx_th_re_005fgetlocalestring_005f3.setPage("serverlogs");
    _jspx_th_re_005fgetlocalestring_005f3.setObj("header");
    _jspx_th_re_005fgetlocalestring_005f3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f3);
    return false;
  }

  /**
   * Writes the adminPrivilegesRequired string for page serverLogs ahead of the Users link; always
   * returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f4(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f4 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f4);
    _jspx_th_re_005fgetlocalestring_005f4.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f4.setParent(_jspx_th_form_005fform_005f0);
    _jspx_th_re_005fgetlocalestring_005f4.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f4.setObj("adminPrivilegesRequired");
    _jspx_th_re_005fgetlocalestring_005f4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f4);
    return false;
  }

  /**
   * Pooled Spring Security authorize tag with access hasAnyRole('admin'). When doStartTag returns
   * SKIP_BODY, none of the block is written. The hidden field, the radios, the date dropdowns, the
   * filters and the log area then do not exist, and the script's lookups find nothing. The body is
   * not buffered and goes straight to out. Returns true only when doEndTag asks to skip the page.
   */
  private boolean _jspx_meth_sec_005fauthorize_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_form_005fform_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  sec:authorize
    org.springframework.security.taglibs.authz.JspAuthorizeTag _jspx_th_sec_005fauthorize_005f0 = (org.springframework.security.taglibs.authz.JspAuthorizeTag) _jspx_tagPool_sec_authorize_access.get(org.springframework.security.taglibs.authz.JspAuthorizeTag.class);
    _jspx_th_sec_005fauthorize_005f0.setPageContext(_jspx_page_context);
    _jspx_th_sec_005fauthorize_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_005fform_005f0);
    _jspx_th_sec_005fauthorize_005f0.setAccess("hasAnyRole('admin')");
    int _jspx_eval_sec_005fauthorize_005f0 = _jspx_th_sec_005fauthorize_005f0.doStartTag();
    if (_jspx_eval_sec_005fauthorize_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      out.write('\n');
      out.write('\t');
      out.write('\t');
      // The hidden logSource field comes first. The script reads it as #logSource to pick the
      // active tab, the column widths and the request parameters.
      if (_jspx_meth_form_005fhidden_005f0(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("\n");
      out.write("\t\t<div class=\"row\">\n");
      out.write("\t\t\t<div class=\"col-md-12\">\n");
      // Both tabs call loadLogFileList with 'engine' or 'manager', which reloads the content area
      // for that source through the server.
      out.write("\t\t\t\t<ul class=\"nav nav-tabs\">\n");
      out.write("\t\t\t\t\t<li id=\"serverEngineTab\" class=\"active\"><a href=\"javascript:loadLogFileList('engine')\">Mediacaster Server Logs</a></li>\n");
      out.write("\t\t\t\t\t<li id=\"serverManagerTab\"><a href=\"javascript:loadLogFileList('manager')\">Mediacaster Manager Logs</a></li>\n");
      out.write("\t\t\t\t</ul>\n");
      out.write("\t\t\t</div>\n");
      out.write("\t\t</div>\n");
      out.write("\t\n");
      out.write("\t\t<div id=\"logType\" style=\"float:left;width:170px;\">");
      if (_jspx_meth_re_005feditPropertyHorizontalRadioList_005f0(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t<div id=\"logMode\" style=\"float:left;width:210px;\">");
      if (_jspx_meth_re_005feditPropertyHorizontalRadioList_005f1(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      // reverseDisplayId, filterOptions, viewLogFileId, serverLogsDownloadId and
      // logFileImportantRealTimeId are the ids that enableDisableControls shows and hides when the
      // mode changes.
      out.write("\t\t<div id=\"reverseDisplayId\" style=\"float:left;width:280px;margin:26px 0 0 0;\">");
      if (_jspx_meth_re_005feditPropertyCheckBox_005f0(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t<div style=\"clear:both;\"></div>\n");
      out.write("\n");
      // filterOptions holds the date range, the level checkboxes and the keyword field;
      // enableDisableControls shows it in historical mode and hides it otherwise.
      out.write("\t\t<div id=\"filterOptions\" class=\"row\" style=\"margin:10px 0;max-width:980px;color:#000;border-radius:5px;padding:10px;background:#efefef;\">\n");
      out.write("\t\t\t<div style=\"float:left;width:190px;margin:0 0 0 0;\">\n");
      out.write("\t\t\t\t<div style=\"margin:0 0 0 5px;color:#000;font-weight: bold;\">");
      if (_jspx_meth_getlocalestring_005f5(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t<div style=\"margin:5px 0 0 0;\">");
      if (_jspx_meth_re_005feditPropertyDropdown_005f0(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t</div>\n");
      out.write("\t\t\t<div style=\"float:left;width:190px;margin:0 0 0 5px;\">\n");
      out.write("\t\t\t\t<div style=\"margin:0 0 0 5px;color:#000;font-weight: bold;\">");
      if (_jspx_meth_getlocalestring_005f6(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t<div style=\"margin:5px 0 0 0;\">");
      if (_jspx_meth_re_005feditPropertyDropdown_005f1(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t</div>\n");
      out.write("\t\t\t<div style=\"float:left;width:275px;margin:0 0 0 10px;\">\n");
      out.write("\t\t\t\t<div style=\"margin:0;color:#000;font-weight: bold;\">");
      if (_jspx_meth_getlocalestring_005f7(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t<div style=\"float:left;padding:0;margin:11px 0 0 0;\">\n");
      out.write("\t\t\t\t\t<div style=\"float:left;margin:0 0 0 0;\">");
      if (_jspx_meth_re_005feditPropertyCheckBox_005f1(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t\t<div style=\"float:left;margin:0 0 0 12px;\">");
      if (_jspx_meth_re_005feditPropertyCheckBox_005f2(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t\t<div style=\"float:left;margin:0 0 0 12px;\">");
      if (_jspx_meth_re_005feditPropertyCheckBox_005f3(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t\t<div style=\"float:left;margin:0 0 0 12px;\">");
      if (_jspx_meth_re_005feditPropertyCheckBox_005f4(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t</div>\n");
      out.write("\t\t\t</div>\n");
      out.write("\t\t\t<div style=\"float:left;width:174px;margin:0 0 0 10px;\">\n");
      out.write("\t\t\t\t<div style=\"margin:0;color:#000;font-weight: bold;\">");
      if (_jspx_meth_getlocalestring_005f8(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t<div style=\"float:left;padding:0;margin:5px 0 0 0;\">\n");
      out.write("\t\t\t\t\t<div style=\"float:left;margin:0\">");
      if (_jspx_meth_re_005feditProperty_005f0(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</div>\n");
      out.write("\t\t\t\t</div>\n");
      out.write("\t\t\t</div>\n");
      out.write("\t\t\t\n");
      // The View Logs button starts a fresh load through loadLogFile('load'), which clears the
      // table and resets noMoreData.
      out.write("\t\t\t<div id=\"viewLogFileId\" class=\"row\" style=\"margin:10px 0;max-width:860px;\">\n");
      out.write("\t\t\t\t<div style=\"float:left;width:196px;margin:0 10 0 0;\">\n");
      out.write("\t\t\t\t\t<a class=\"btn btn-primary md\" onclick=\"javascript:loadLogFile('load')\" style=\"width:186px;\"><i class=\"fa fa-file-text-o\"></i> ");
      if (_jspx_meth_fmt_005fmessage_005f0(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</a>\n");
      out.write("\t\t\t\t</div>\n");
      out.write("\t\t\t\t<div class=\"text-muted\" style=\"float:left;width:380px;margin:0 0 0 0;\">\n");
      out.write("\t\t\t\t\t");
      if (_jspx_meth_getlocalestring_005f9(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("\n");
      out.write("\t\t\t\t</div>\n");
      out.write("\t\t\t</div>\n");
      // endDateChanged hides this download area whenever the end date differs from the start date.
      out.write("\t\t\t<div id=\"serverLogsDownloadId\" class=\"row\" style=\"margin:10px 0;max-width:860px;\">\n");
      out.write("\t\t\t\t<div style=\"float:left;width:196px;margin:0 10 0 0;\">\n");
      out.write("\t\t\t\t\t<a class=\"btn btn-default btn-xs\" onclick=\"javascript:downloadLogFile()\" style=\"width:186px;\"><i class=\"fa fa-download\"></i> ");
      if (_jspx_meth_fmt_005fmessage_005f1(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("</a>\n");
      out.write("\t\t \t\t</div>\n");
      out.write("\t\t\t\t<div class=\"text-muted\" style=\"float:left;width:380px;margin:0 0 0 0;\">\n");
      out.write("\t\t\t\t\t");
      if (_jspx_meth_getlocalestring_005f10(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("\n");
      out.write("\t\t \t\t</div>\n");
      out.write("\t\t\t</div>\n");
      out.write("\t\t</div>\t\t\t\n");
      out.write("\t\t\n");
      // The real-time area holds the refresh button, which calls refreshData for the next lines at
      // once rather than waiting for the 5000 ms timer.
      out.write("\t\t<div id=\"logFileImportantRealTimeId\" class=\"row\" style=\"margin:10px 0;max-width:980px;color:#000;border-radius:5px;padding:10px;background:#efefef;\">\n");
      out.write("\t\t\t<div class=\"row\" style=\"margin:10px 0;max-width:860px;\">\n");
      out.write("\t\t\t\t<div style=\"float:left;width:196px;margin:0 10 0 0;\">\n");
      out.write("\t\t\t\t\t<input type=\"button\" class=\"btn btn-primary md\" style=\"width:186px;\" value=\"");
      if (_jspx_meth_fmt_005fmessage_005f2(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("\" onClick=\"javascript:refreshData()\" >\n");
      out.write("\t\t\t\t</div>\n");
      out.write("\t\t\t\t<div class=\"text-muted\" style=\"float:left;width:380px;margin:0 0 0 0;\">\n");
      out.write("\t\t\t\t\t");
      if (_jspx_meth_getlocalestring_005f11(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("\n");
      out.write("\t\t\t\t</div>\n");
      out.write("\t\t\t</div>\n");
      out.write("\t\t</div>\n");
      out.write("\t\t<hr/>\n");
      out.write("\t\t\n");
      // These four divs receive the version, start-date, software and date lines from the first
      // response, and clearTableData empties them again.
      out.write("\t\t<div id=\"logVersion\"></div>\n");
      out.write("\t\t<div id=\"logStartDate\"></div>\n");
      out.write("\t\t<div id=\"logSoftware\"></div>\n");
      out.write("\t\t<div id=\"logDate\"></div>\n");
      out.write("\t\t<br/>\n");
      out.write("\t\t\n");
      // logLines is the container the script appends the table and the errorText div to.
      out.write("\t\t<div id=\"logLines\">\n");
      out.write("\t\t\t");
      // The c:if helper writes the initial errorText message here.
      if (_jspx_meth_c_if_005f0(_jspx_th_sec_005fauthorize_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
        return true;
      out.write("\n");
      out.write("\t\t\t<br>\n");
      out.write("\t\t</div>\n");
      out.write("\t");
    }
    // A page-skip request from doEndTag returns true; on both paths the handler is returned to its
    // pool first.
    if (_jspx_th_sec_005fauthorize_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_sec_authorize_access.reuse(_jspx_th_sec_005fauthorize_005f0);
      return true;
    }
    _jspx_tagPool_sec_authorize_access.reuse(_jspx_th_sec_005fauthorize_005f0);
    return false;
  }

  /**
   * Writes a Spring hidden input bound to formData.logSource through a pooled tag; Spring gives it
   * an id equal to its path, which is the #logSource the script reads. Returns true only on a
   * page-skip request. A throwable goes to doCatch, and the handler is always returned to its
   * pool.
   */
  private boolean _jspx_meth_form_005fhidden_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_005fhidden_005f0 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_005fhidden_005f0.setPageContext(_jspx_page_context);
    _jspx_th_form_005fhidden_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_sec_005fauthorize_005f0);
    _jspx_th_form_005fhidden_005f0.setPath("logSource");
    int[] _jspx_push_body_count_form_005fhidden_005f0 = new int[] { 0 };
    try {
      int _jspx_eval_form_005fhidden_005f0 = _jspx_th_form_005fhidden_005f0.doStartTag();
      if (_jspx_th_form_005fhidden_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_005fhidden_005f0[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_form_005fhidden_005f0.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_005fhidden_005f0.doFinally();
      _jspx_tagPool_form_hidden_path.reuse(_jspx_th_form_005fhidden_005f0);
    }
    return false;
  }

  /**
   * Writes the logType radio list for page serverLogs. The script attaches logTypeChanged to the
   * first two radios named logType, so this list must render at least two.
   */
  private boolean _jspx_meth_re_005feditPropertyHorizontalRadioList_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertyhorizontalradiolist
    org.apache.jsp.tag.web.wmsform.editpropertyhorizontalradiolist_tag _jspx_th_re_005feditPropertyHorizontalRadioList_005f0 = new org.apache.jsp.tag.web.wmsform.editpropertyhorizontalradiolist_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyHorizontalRadioList_005f0);
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f0.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f0.setPage("serverLogs");
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f0.setObj("logType");
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyHorizontalRadioList_005f0);
    return false;
  }

  /**
   * Writes the logMode radio list. The script compares its checked value with 'historical' and
   * 'realTime' and wires its first two radios to enableDisableControls.
   */
  private boolean _jspx_meth_re_005feditPropertyHorizontalRadioList_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertyhorizontalradiolist
    org.apache.jsp.tag.web.wmsform.editpropertyhorizontalradiolist_tag _jspx_th_re_005feditPropertyHorizontalRadioList_005f1 = new org.apache.jsp.tag.web.wmsform.editpropertyhorizontalradiolist_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyHorizontalRadioList_005f1);
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f1.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f1.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f1.setPage("serverLogs");
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f1.setObj("logMode");
    _jspx_th_re_005feditPropertyHorizontalRadioList_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyHorizontalRadioList_005f1);
    return false;
  }

  /**
   * Writes the reverseDisplay checkbox. The script reads it and wires clearTableData to it under
   * the id reverseDisplay1, so the id this tag renders must match.
   */
  private boolean _jspx_meth_re_005feditPropertyCheckBox_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_re_005feditPropertyCheckBox_005f0 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f0);
    _jspx_th_re_005feditPropertyCheckBox_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyCheckBox_005f0.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyCheckBox_005f0.setPage("serverLogs");
    _jspx_th_re_005feditPropertyCheckBox_005f0.setObj("reverseDisplay");
    _jspx_th_re_005feditPropertyCheckBox_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f0);
    return false;
  }

  /**
   * Label text for the start-date dropdown; always returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f5(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f5 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f5);
    _jspx_th_re_005fgetlocalestring_005f5.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f5.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005fgetlocalestring_005f5.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f5.setObj("startDate");
    _jspx_th_re_005fgetlocalestring_005f5.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f5);
    return false;
  }

  /**
   * Start-date dropdown without a title. The script clones its options into the end-date list and
   * looks up each selected value in dateToFile, so its option values must match the keys the
   * forEach helper writes.
   */
  private boolean _jspx_meth_re_005feditPropertyDropdown_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertydropdown
    org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag _jspx_th_re_005feditPropertyDropdown_005f0 = new org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyDropdown_005f0);
    _jspx_th_re_005feditPropertyDropdown_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyDropdown_005f0.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyDropdown_005f0.setPage("serverLogs");
    _jspx_th_re_005feditPropertyDropdown_005f0.setObj("startDate");
    _jspx_th_re_005feditPropertyDropdown_005f0.setShowTitle("false");
    _jspx_th_re_005feditPropertyDropdown_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyDropdown_005f0);
    return false;
  }

  /**
   * Label text for the end-date dropdown; always returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f6(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f6 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f6);
    _jspx_th_re_005fgetlocalestring_005f6.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f6.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005fgetlocalestring_005f6.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f6.setObj("endDate");
    _jspx_th_re_005fgetlocalestring_005f6.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f6);
    return false;
  }

  /**
   * End-date dropdown written with bind set to false and no title. For admins the script removes
   * its first option and refills it from the start-date list on page load.
   */
  private boolean _jspx_meth_re_005feditPropertyDropdown_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertydropdown
    org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag _jspx_th_re_005feditPropertyDropdown_005f1 = new org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyDropdown_005f1);
    _jspx_th_re_005feditPropertyDropdown_005f1.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyDropdown_005f1.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyDropdown_005f1.setPage("serverLogs");
    _jspx_th_re_005feditPropertyDropdown_005f1.setObj("endDate");
    _jspx_th_re_005feditPropertyDropdown_005f1.setShowTitle("false");
    _jspx_th_re_005feditPropertyDropdown_005f1.setBind("false");
    _jspx_th_re_005feditPropertyDropdown_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyDropdown_005f1);
    return false;
  }

  /**
   * Label above the four level checkboxes; always returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f7(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f7 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f7);
    _jspx_th_re_005fgetlocalestring_005f7.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f7.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005fgetlocalestring_005f7.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f7.setObj("logLevelFilter");
    _jspx_th_re_005fgetlocalestring_005f7.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f7);
    return false;
  }

  /**
   * showInfo checkbox; when it is unchecked, loadLogData adds |noInfo to the filter.
   */
  private boolean _jspx_meth_re_005feditPropertyCheckBox_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_re_005feditPropertyCheckBox_005f1 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f1);
    _jspx_th_re_005feditPropertyCheckBox_005f1.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyCheckBox_005f1.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyCheckBox_005f1.setPage("serverLogs");
    _jspx_th_re_005feditPropertyCheckBox_005f1.setObj("showInfo");
    _jspx_th_re_005feditPropertyCheckBox_005f1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f1);
    return false;
  }

  /**
   * showWarning checkbox; when it is unchecked, loadLogData adds |noWarn to the filter.
   */
  private boolean _jspx_meth_re_005feditPropertyCheckBox_005f2(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_re_005feditPropertyCheckBox_005f2 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f2);
    _jspx_th_re_005feditPropertyCheckBox_005f2.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyCheckBox_005f2.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyCheckBox_005f2.setPage("serverLogs");
    _jspx_th_re_005feditPropertyCheckBox_005f2.setObj("showWarning");
    _jspx_th_re_005feditPropertyCheckBox_005f2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f2);
    return false;
  }

  /**
   * showError checkbox; when it is unchecked, loadLogData adds |noError to the filter.
   */
  private boolean _jspx_meth_re_005feditPropertyCheckBox_005f3(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_re_005feditPropertyCheckBox_005f3 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f3);
    _jspx_th_re_005feditPropertyCheckBox_005f3.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyCheckBox_005f3.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyCheckBox_005f3.setPage("serverLogs");
    _jspx_th_re_005feditPropertyCheckBox_005f3.setObj("showError");
    _jspx_th_re_005feditPropertyCheckBox_005f3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f3);
    return false;
  }

  /**
   * showDebug checkbox; when it is unchecked, loadLogData adds |noDebug to the filter.
   */
  private boolean _jspx_meth_re_005feditPropertyCheckBox_005f4(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertycheckbox
    org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_re_005feditPropertyCheckBox_005f4 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f4);
    _jspx_th_re_005feditPropertyCheckBox_005f4.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditPropertyCheckBox_005f4.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditPropertyCheckBox_005f4.setPage("serverLogs");
    _jspx_th_re_005feditPropertyCheckBox_005f4.setObj("showDebug");
    _jspx_th_re_005feditPropertyCheckBox_005f4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditPropertyCheckBox_005f4);
    return false;
  }

  /**
   * Label text for the keyword field; always returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f8(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f8 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f8);
    _jspx_th_re_005fgetlocalestring_005f8.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f8.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005fgetlocalestring_005f8.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f8.setObj("keyword");
    _jspx_th_re_005fgetlocalestring_005f8.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f8);
    return false;
  }

  /**
   * Keyword input without a title. loadLogData sends its value, passed through encodeURI, as the
   * keyword parameter on every request.
   */
  private boolean _jspx_meth_re_005feditProperty_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_re_005feditProperty_005f0 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005feditProperty_005f0);
    _jspx_th_re_005feditProperty_005f0.setJspContext(_jspx_page_context);
    _jspx_th_re_005feditProperty_005f0.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005feditProperty_005f0.setPage("serverLogs");
    _jspx_th_re_005feditProperty_005f0.setObj("keyword");
    _jspx_th_re_005feditProperty_005f0.setShowTitle("false");
    _jspx_th_re_005feditProperty_005f0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005feditProperty_005f0);
    return false;
  }

  /**
   * Writes the message for key serverLogs.viewLogs through a pooled fmt:message tag with no body,
   * so the text is resolved and written by doEndTag. Returns true only on a page-skip request.
   */
  private boolean _jspx_meth_fmt_005fmessage_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_005fmessage_005f0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_tagPool_fmt_message_key.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_005fmessage_005f0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_005fmessage_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_sec_005fauthorize_005f0);
    _jspx_th_fmt_005fmessage_005f0.setKey("serverLogs.viewLogs");
    int _jspx_eval_fmt_005fmessage_005f0 = _jspx_th_fmt_005fmessage_005f0.doStartTag();
    if (_jspx_th_fmt_005fmessage_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_005fmessage_005f0);
      return true;
    }
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_005fmessage_005f0);
    return false;
  }

  /**
   * Note text beside the View Logs button, for page serverLogs and obj logFileImportant; always
   * returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f9(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f9 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f9);
    _jspx_th_re_005fgetlocalestring_005f9.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f9.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005fgetlocalestring_005f9.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f9.setObj("logFileImportant");
    _jspx_th_re_005fgetlocalestring_005f9.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f9);
    return false;
  }

  /**
   * Writes the message for key serverLogs.download as the download button label; returns true only
   * on a page-skip request.
   */
  private boolean _jspx_meth_fmt_005fmessage_005f1(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_005fmessage_005f1 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_tagPool_fmt_message_key.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_005fmessage_005f1.setPageContext(_jspx_page_context);
    _jspx_th_fmt_005fmessage_005f1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_sec_005fauthorize_005f0);
    _jspx_th_fmt_005fmessage_005f1.setKey("serverLogs.download");
    int _jspx_eval_fmt_005fmessage_005f1 = _jspx_th_fmt_005fmessage_005f1.doStartTag();
    if (_jspx_th_fmt_005fmessage_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_005fmessage_005f1);
      return true;
    }
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_005fmessage_005f1);
    return false;
  }

  /**
   * Note text beside the download button, for obj downloadingLargeFiles; always returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f10(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f10 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f10);
    _jspx_th_re_005fgetlocalestring_005f10.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f10.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005fgetlocalestring_005f10.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f10.setObj("downloadingLargeFiles");
    _jspx_th_re_005fgetlocalestring_005f10.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f10);
    return false;
  }

  /**
   * Writes the message for key serverLogs.refreshNow into the value attribute of the refresh
   * button. A double quote in that text would end the attribute early.
   */
  private boolean _jspx_meth_fmt_005fmessage_005f2(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_005fmessage_005f2 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_tagPool_fmt_message_key.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_005fmessage_005f2.setPageContext(_jspx_page_context);
    _jspx_th_fmt_005fmessage_005f2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_sec_005fauthorize_005f0);
    _jspx_th_fmt_005fmessage_005f2.setKey("serverLogs.refreshNow");
    int _jspx_eval_fmt_005fmessage_005f2 = _jspx_th_fmt_005fmessage_005f2.doStartTag();
    if (_jspx_th_fmt_005fmessage_005f2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_005fmessage_005f2);
      return true;
    }
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_005fmessage_005f2);
    return false;
  }

  /**
   * Note text beside the refresh button, for obj logFileImportantRealTime; always returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f11(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f11 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f11);
    _jspx_th_re_005fgetlocalestring_005f11.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f11.setParent(_jspx_th_sec_005fauthorize_005f0);
    _jspx_th_re_005fgetlocalestring_005f11.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f11.setObj("logFileImportantRealTime");
    _jspx_th_re_005fgetlocalestring_005f11.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f11);
    return false;
  }

  /**
   * Pooled JSTL if tag. The test applies fn:length to requestScope.formData indexed by the EL
   * variable logLines and shows the noLogFileLoaded message when the length is 0 or less.
   * fn:length returns 0 for null, so a lookup that finds nothing also shows the message. The
   * message sits in the errorText div, which the script later removes or rewrites.
   */
  private boolean _jspx_meth_c_if_005f0(javax.servlet.jsp.tagext.JspTag _jspx_th_sec_005fauthorize_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:if
    org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_005f0 = (org.apache.taglibs.standard.tag.rt.core.IfTag) _jspx_tagPool_c_if_test.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
    _jspx_th_c_if_005f0.setPageContext(_jspx_page_context);
    _jspx_th_c_if_005f0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_sec_005fauthorize_005f0);
    _jspx_th_c_if_005f0.setTest((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${fn:length(requestScope.formData[logLines])<=0}", java.lang.Boolean.class, _jspx_page_context, _jspx_fnmap_0, false));
    int _jspx_eval_c_if_005f0 = _jspx_th_c_if_005f0.doStartTag();
    // The body is written straight to out, and it is written once when the test holds.
    if (_jspx_eval_c_if_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n");
        out.write("\t\t\t\t<div id=\"errorText\">");
        if (_jspx_meth_getlocalestring_005f12(_jspx_th_c_if_005f0, _jspx_page_context, _jspx_push_body_count_form_005fform_005f0))
          return true;
        out.write("</div>\n");
        out.write("\t\t\t");
        int evalDoAfterBody = _jspx_th_c_if_005f0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_005f0);
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_005f0);
    return false;
  }

  /**
   * Writes the noLogFileLoaded string inside the errorText div; always returns false.
   */
  private boolean _jspx_meth_getlocalestring_005f12(javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_005f0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_005fform_005f0)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_re_005fgetlocalestring_005f12 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f12);
    _jspx_th_re_005fgetlocalestring_005f12.setJspContext(_jspx_page_context);
    _jspx_th_re_005fgetlocalestring_005f12.setParent(_jspx_th_c_if_005f0);
    _jspx_th_re_005fgetlocalestring_005f12.setPage("serverLogs");
    _jspx_th_re_005fgetlocalestring_005f12.setObj("noLogFileLoaded");
    _jspx_th_re_005fgetlocalestring_005f12.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_re_005fgetlocalestring_005f12);
    return false;
  }

  /**
   * Runs a pooled JSTL forEach over formData.startDateOptions and writes one script line per
   * option, setting dateToFile[date] to an object with id and ms. Both values come from
   * formData.logFiles at the same loop position, so the two lists must be in the same order: the
   * option at index 2 pairs with logFiles[2]. Values go between single quotes unescaped, so none
   * may contain a single quote.
   */
  private boolean _jspx_meth_c_forEach_005f1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:forEach
    org.apache.taglibs.standard.tag.rt.core.ForEachTag _jspx_th_c_forEach_005f1 = (org.apache.taglibs.standard.tag.rt.core.ForEachTag) _jspx_tagPool_c_forEach_varStatus_items_var.get(org.apache.taglibs.standard.tag.rt.core.ForEachTag.class);
    _jspx_th_c_forEach_005f1.setPageContext(_jspx_page_context);
    _jspx_th_c_forEach_005f1.setParent(null);
    // Items are evaluated as a plain Object; null items give no iterations, which leaves
    // dateToFile empty.
    _jspx_th_c_forEach_005f1.setItems(org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${formData.startDateOptions}", java.lang.Object.class, _jspx_page_context, null, false));
    _jspx_th_c_forEach_005f1.setVar("date");
    // index is the loop status object, whose zero-based index property selects the matching log
    // file entry.
    _jspx_th_c_forEach_005f1.setVarStatus("index");
    int[] _jspx_push_body_count_c_forEach_005f1 = new int[] { 0 };
    try {
      int _jspx_eval_c_forEach_005f1 = _jspx_th_c_forEach_005f1.doStartTag();
      if (_jspx_eval_c_forEach_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          out.write("\n");
          out.write("\t\tdateToFile['");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${date}", java.lang.String.class, _jspx_page_context, null, false));
          out.write("'] = {id:'");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${formData.logFiles[index.index].id}", java.lang.String.class, _jspx_page_context, null, false));
          out.write("',ms:'");
          // The ms value is written as a quoted string, so the script later sends it as text in
          // the startDate and endDate request parameters.
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${formData.logFiles[index.index].startDateMS}", java.lang.String.class, _jspx_page_context, null, false));
          out.write("'} ;\n");
          out.write("\t");
          // doAfterBody moves to the next option and returns EVAL_BODY_AGAIN while options remain.
          int evalDoAfterBody = _jspx_th_c_forEach_005f1.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_c_forEach_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      // As in the form helper, the catch pops any writers the body pushed before doCatch sees the
      // throwable, and finally returns the handler to its pool.
      while (_jspx_push_body_count_c_forEach_005f1[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_c_forEach_005f1.doCatch(_jspx_exception);
    } finally {
      _jspx_th_c_forEach_005f1.doFinally();
      _jspx_tagPool_c_forEach_varStatus_items_var.reuse(_jspx_th_c_forEach_005f1);
    }
    return false;
  }
}
