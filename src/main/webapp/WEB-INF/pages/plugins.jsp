<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="tab.plugins"/></h2>
<s:set var="cp" value="getConfigurationEntry('plugins').configElement"/>
<form action="plugins.action" method="post">
  <table>
    <tr><th><s:text name="plugins.name"/></th><th><s:text name="plugins.version"/></th><th><s:text name="plugins.enabled"/></th><th></th></tr>
    <s:iterator value="#cp.plugins">
      <tr>
        <td><s:property value="configurationName"/></td>
        <td><s:property value="version"/></td>
        <td><input type="checkbox" name="enabledPlugins" value="<s:property value='configurationName'/>"<s:if test="#cp.enabledPlugins.contains(configurationName)"> checked</s:if>/></td>
        <td><button type="submit" form="configure" name="pluginName" value="<s:property value='configurationName'/>"><s:text name="plugins.configure"/></button></td>
      </tr>
    </s:iterator>
  </table>
  <input type="hidden" name="__multiselect_enabledPlugins" value=""/>
  <s:submit key="button.save"/>
</form>
<form id="configure" action="pluginConfig.action" method="post"></form>
<form action="pluginInstall!accept.action" method="post" enctype="multipart/form-data">
  <label><s:text name="plugins.install"/> <s:file name="fileToInstall"/></label>
  <s:submit key="button.apply"/>
</form>
