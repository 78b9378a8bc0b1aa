<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="keystoreCreate.jsp"/>
