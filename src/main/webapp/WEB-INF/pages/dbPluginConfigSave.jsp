<%@ taglib prefix="s" uri="/struts-tags" %>
<form action="dbPluginConfig.action" method="post">
  <s:hidden name="pluginName"/>
  <button type="submit"><s:text name="plugins.db.title"/> <s:property value="pluginName"/></button>
</form>
<a href="plugins!input.action"><s:text name="tab.plugins"/></a>
