<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:property value="pluginName"/></h2>
<s:iterator value="config.allConfigurationElement">
  <s:if test="configurationName == pluginName">
    <p><s:property value="version"/></p>
    <s:iterator value="configurationAdaptor.validateConfiguration()">
      <p><s:property value="severity"/>: <s:property value="description"/></p>
    </s:iterator>
  </s:if>
</s:iterator>
<a href="plugins!input.action"><s:text name="tab.plugins"/></a>
