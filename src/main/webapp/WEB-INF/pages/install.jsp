<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="plugins.install"/></h2>
<form action="install!accept.action" method="post" enctype="multipart/form-data">
  <s:file name="fileToInstall"/>
  <s:submit key="button.apply"/>
</form>
