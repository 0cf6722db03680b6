<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="m" uri="/WEB-INF/manager.tld" %>
<%--
	The stream targets of an application (StreamTargetsController list and enable/disable answers,
	ApplicationHelper.showApp for the section streamtargets): formData is a StreamTargetsModel.
	The actions are plain forms.
--%>
<div class="col-md-12 main-content">
<h3>Stream targets of ${m:escapeHtml(appName)}</h3>
<m:if test="${not empty formData.errorMessage}"><p class="alert alert-danger">${m:escapeHtml(formData.errorMessage)}</p></m:if>
<m:forEach items="${formData.genericMessages}" var="message"><p class="alert alert-success">${m:escapeHtml(message)}</p></m:forEach>
<m:forEach items="${formData.warningMessages}" var="message"><p class="alert alert-warning">${m:escapeHtml(message)}</p></m:forEach>
<m:if test="${empty formData.modulesConfig}"><p class="alert alert-danger">The application's settings could not be read from the server (REST call failed).</p></m:if>
<p>Stream targets are ${formData.enableStreamTargets ? 'on' : 'off'} for this application:
<m:if test="${formData.enableStreamTargets}"><a href="${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtargets/disableStreamTargetsBtn.htm?vhost=${m:urlEncode(vhost)}&amp;appName=${m:urlEncode(appName)}">turn them off</a></m:if>
<m:if test="${!formData.enableStreamTargets}"><a href="${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtargets/enableStreamTargetsBtn.htm?vhost=${m:urlEncode(vhost)}&amp;appName=${m:urlEncode(appName)}">turn them on</a></m:if>
| <a href="${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtarget/wizard.htm?vhost=${m:urlEncode(vhost)}&amp;appName=${m:urlEncode(appName)}">add a stream target</a></p>
<table class="table">
<tr><th>Name</th><th>Source stream</th><th>Profile</th><th>Host</th><th>Enabled</th><th></th></tr>
<m:forEach items="${formData.streamTargets}" var="target">
<tr>
	<td><a href="${pageContext.request.contextPath}/applications/${m:urlEncode(appType)}/streamtarget/view.htm?vhost=${m:urlEncode(vhost)}&amp;appName=${m:urlEncode(appName)}&amp;streamTargetName=${m:urlEncode(target.entryName)}">${m:escapeHtml(target.entryName)}</a></td>
	<td>${m:escapeHtml(target.sourceStreamName)}</td>
	<td>${m:escapeHtml(target.profile)}</td>
	<td>${m:escapeHtml(target.host)}</td>
	<td>${target.enabled}</td>
	<td><form method="post" action="${pageContext.request.contextPath}/streamTarget/restart.htm">
		<input type="hidden" name="vhost" value="${m:escapeHtml(vhost)}"/>
		<input type="hidden" name="appName" value="${m:escapeHtml(appName)}"/>
		<input type="hidden" name="appType" value="${m:escapeHtml(appType)}"/>
		<input type="hidden" name="appSection" value="streamtargets"/>
		<input type="hidden" name="streamTargetName" value="${m:escapeHtml(target.entryName)}"/>
		<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"/>
		<button type="submit">Restart</button>
		<m:if test="${target.enabled}"><button type="submit" formaction="${pageContext.request.contextPath}/streamTarget/disable.htm">Disable</button></m:if>
		<m:if test="${!target.enabled}"><button type="submit" formaction="${pageContext.request.contextPath}/streamTarget/enable.htm">Enable</button></m:if>
		<button type="submit" formaction="${pageContext.request.contextPath}/streamTarget/delete.htm">Delete</button>
	</form></td>
</tr>
</m:forEach>
</table>
</div>
