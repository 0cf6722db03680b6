<%@ include file="/WEB-INF/jsp/applications/common/streamtargets/index.jsp" %>
