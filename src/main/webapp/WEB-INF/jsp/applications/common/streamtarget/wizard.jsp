<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="m" uri="/WEB-INF/manager.tld" %>
<%--
	A new stream target (StreamTargetsController wizard and add answers): formData is a new
	StreamTargetModel, edited in the compiled piece EditBasic beside the wizard help, and posted
	to add.htm.
--%>
<div class="col-md-12 main-content">
<h3>New stream target of ${m:escapeHtml(appName)}</h3>
<m:if test="${not empty formData.errorMessage}"><p class="alert alert-danger">${m:escapeHtml(formData.errorMessage)}</p></m:if>
</div>
<m:form modelAttribute="formData" method="post" action="${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtarget/add.htm">
	<input type="hidden" name="vhost" value="${m:escapeHtml(vhost)}"/>
	<input type="hidden" name="appName" value="${m:escapeHtml(appName)}"/>
	<input type="hidden" name="action" value="new"/>
	<jsp:include page="/WEB-INF/jsp/applications/common/streamtarget/EditBasic.jsp"/>
</m:form>
<div class="col-md-4"><jsp:include page="/WEB-INF/jsp/applications/common/streamtarget/HelpWizard_en.jsp"/></div>
<script>
function showStreamTarget() {
	location.href = '${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtargets/view.htm?vhost=${m:urlEncode(vhost)}&appName=${m:urlEncode(appName)}';
}

<%@ include file="save.jspf" %>
</script>
