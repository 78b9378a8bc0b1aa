<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Orchestrator Configuration</title></head>
<body>
<h1>Orchestrator Configuration</h1>
<s:if test="hasTabs">
  <ul>
    <s:iterator value="config.configurationEntries">
      <li>
        <a href="<s:property value='action'/>!input.action"><s:if test="tabName == selectedTabName"><b><s:text name="tab.%{name}"/></b></s:if><s:else><s:text name="tab.%{name}"/></s:else></a>
        (<s:if test="finalState == -2"><s:text name="state.error"/></s:if><s:elseif test="finalState == -1"><s:text name="state.warning"/></s:elseif><s:else><s:text name="state.ok"/></s:else>)
      </li>
    </s:iterator>
  </ul>
</s:if>
<s:if test="titleKey != null"><h2><s:text name="%{titleKey}"/></h2></s:if>
<s:iterator value="messages">
  <p class="<s:property value='type'/>"><s:property value="type"/>: <s:property value="text"/></p>
</s:iterator>
<s:actionerror/>
<s:fielderror/>
<s:include value="%{templatePath}"/>
</body>
</html>
