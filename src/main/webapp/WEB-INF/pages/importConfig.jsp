<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="general.import.config.title"/></h2>
<s:form action="importConfig" method="post" enctype="multipart/form-data">
  <p><label><s:text name="general.import.config.file.label"/> <s:file name="fileToImport"/></label></p>
  <p><label><s:text name="general.config.password"/> <s:password name="password"/></label></p>
  <p><label><s:checkbox name="importIdentity"/> <s:text name="general.import.config.identity"/></label></p>
  <s:submit key="general.import.config.title"/>
</s:form>
