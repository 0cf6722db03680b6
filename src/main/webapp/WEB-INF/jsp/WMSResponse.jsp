<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="m" uri="/WEB-INF/manager.tld" %>
<%-- The answer of an action, or the failure of a page (ControllerBase.GetErrorMsg, ApplicationHelper): response is a WMSResponse. --%>
<div class="col-md-12 main-content">
<p class="alert ${response.success ? 'alert-success' : 'alert-danger'}">${response.success ? 'Done' : 'Failed'}: ${m:escapeHtml(response.message)}</p>
</div>
