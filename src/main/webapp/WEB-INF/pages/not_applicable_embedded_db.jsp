<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:text name="availability.not.applicable"/></p>
