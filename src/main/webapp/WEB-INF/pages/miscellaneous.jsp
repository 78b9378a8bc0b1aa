<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="general.title"/></h2>
<s:form action="miscellaneous" method="post">
  <label><s:text name="general.miscellaneous.webviewsPort"/> <s:textfield name="webviewsPort"/></label>
  <s:submit key="button.save"/>
</s:form>
<ul>
  <li><a href="changePassword!input.action"><s:text name="general.change.password.title"/></a></li>
  <li><s:form action="webviews" method="post"><s:submit key="general.webviews.title"/></s:form></li>
  <li><a href="install!input.action"><s:text name="plugins.install"/></a></li>
  <li><a href="log!input.action"><s:text name="log.title"/></a></li>
  <li><a href="exportConfig!input.action"><s:text name="general.export.config.title"/></a></li>
  <li><a href="importConfig!input.action"><s:text name="general.import.config.title"/></a></li>
  <li><a href="vcsa!input.action"><s:text name="vcsa.title"/></a></li>
  <li><a href="componentRegistry!input.action"><s:text name="general.componentregistry.title"/></a></li>
</ul>
