<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="general.export.config.title"/></h2>
<s:form action="exportConfig" method="post">
  <label><s:text name="general.config.password"/> <s:password name="password"/></label>
  <s:submit key="general.export.config.title"/>
</s:form>
