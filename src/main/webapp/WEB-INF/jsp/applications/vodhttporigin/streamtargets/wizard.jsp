<%@ include file="/WEB-INF/jsp/applications/common/streamtarget/wizard.jsp" %>
