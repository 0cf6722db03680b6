<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="m" uri="/WEB-INF/manager.tld" %>
<%--
	One stream target (StreamTargetsController view, edit, save and add answers): formData is a
	StreamTargetModel, shown by the compiled pieces ViewBasic and ViewAdv (mode view) or edited
	in EditBasic (mode edit), which calls the functions of the script below.
--%>
<div class="col-md-12 main-content">
<h3>Stream target ${m:escapeHtml(streamTargetName)} of ${m:escapeHtml(appName)}</h3>
<m:if test="${not empty formData.errorMessage}"><p class="alert alert-danger">${m:escapeHtml(formData.errorMessage)}</p></m:if>
<m:forEach items="${formData.genericMessages}" var="message"><p class="alert alert-success">${m:escapeHtml(message)}</p></m:forEach>
<m:forEach items="${formData.warningMessages}" var="message"><p class="alert alert-warning">${m:escapeHtml(message)}</p></m:forEach>
<m:if test="${empty formData.streamTargetConfig}"><p class="alert alert-danger">The stream target could not be read from the server (REST call failed).</p></m:if>
<p><a href="${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtargets/view.htm?vhost=${m:urlEncode(vhost)}&amp;appName=${m:urlEncode(appName)}">All stream targets</a></p>
</div>
<m:if test="${mode != 'edit'}">
<jsp:include page="ViewBasic.jsp"/>
<jsp:include page="ViewAdv.jsp"/>
</m:if>
<m:if test="${mode == 'edit'}">
<m:form modelAttribute="formData" method="post" action="${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtarget/edit.htm">
	<input type="hidden" name="vhost" value="${m:escapeHtml(vhost)}"/>
	<input type="hidden" name="uiAppName" value="${m:escapeHtml(appName)}"/>
	<input type="hidden" name="appType" value="${m:escapeHtml(appType)}"/>
	<input type="hidden" name="version" value="${formData.version}"/>
	<jsp:include page="EditBasic.jsp"/>
</m:form>
</m:if>
<script>
var streamTargetQuery = 'vhost=${m:urlEncode(vhost)}&appName=${m:urlEncode(appName)}&streamTargetName=${m:urlEncode(streamTargetName)}';
var streamTargetBase = '${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtarget/';

function editStreamTarget() {
	location.href = streamTargetBase + 'edit.htm?' + streamTargetQuery;
}

function showStreamTarget() {
	location.href = streamTargetBase + 'view.htm?' + streamTargetQuery;
}

<%@ include file="save.jspf" %>
</script>
