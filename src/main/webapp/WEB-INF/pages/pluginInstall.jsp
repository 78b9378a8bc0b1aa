<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/pages/plugins.jsp"/>
