<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="plugins.db.title"/> <s:property value="pluginName"/></h2>
<s:iterator value="validationErrors">
  <p><s:property value="title"/>: <s:property value="description"/></p>
</s:iterator>
<form action="dbPluginConfig.action" method="post">
  <s:hidden name="pluginName"/>
  <label><input type="radio" name="theConnection" value="0"<s:if test="theConnection == 0"> checked</s:if>/><s:text name="plugins.db.buildin"/></label>
  <s:radio name="theConnection" list="connectionType"/>
  <s:if test="theConnection == 2"><s:select name="selectedDB" list="dbTypes" value="%{currentDB.databaseName}"/></s:if>
  <s:submit key="button.apply"/>
</form>
<s:if test="theConnection >= 0">
<form action="dbPluginConfigSave.action" method="post">
  <s:hidden name="pluginName"/><s:hidden name="theConnection"/><input type="hidden" name="fieldChanged" value="save"/>
  <s:if test="theConnection == 2">
    <label><s:text name="database.url"/> <s:textfield name="connectionUrl" value="%{currentDB.connectionUrl}"/></label>
    <label><s:text name="database.username"/> <s:textfield name="username" value="%{currentDB.username}"/></label>
    <label><s:text name="database.password"/> <s:password name="password"/></label>
  </s:if>
  <s:submit key="button.save"/>
</form>
</s:if>
<a href="plugins!input.action"><s:text name="tab.plugins"/></a>
