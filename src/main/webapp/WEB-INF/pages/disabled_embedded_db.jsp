<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:text name="keystore.disabled"/></p>
