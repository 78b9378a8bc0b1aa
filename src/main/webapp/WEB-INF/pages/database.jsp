<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="database.title"/></h2>
<s:iterator value="databaseConfig.doValidation()">
  <p><s:property value="title"/>: <s:property value="description"/></p>
</s:iterator>
<s:form action="databaseChange" method="post">
  <label><s:text name="database.type"/> <s:select name="currentDB" list="databaseConfig.configElement.DBFactory.availableDatabases" value="databaseConfig.configElement.currentDB.databaseName"/></label>
  <s:submit key="button.apply"/>
</s:form>
<s:form action="database" method="post">
  <label><s:text name="database.url"/> <s:textfield name="connectionUrl" value="%{databaseConfig.configElement.currentDB.connectionUrl}"/></label>
  <label><s:text name="database.username"/> <s:textfield name="username" value="%{databaseConfig.configElement.currentDB.username}"/></label>
  <label><s:text name="database.password"/> <s:password name="password"/></label>
  <s:submit key="button.save"/>
</s:form>
