<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="general.change.password.title"/></h2>
<p><s:text name="general.change.password.user"/>: <s:property value="userName"/></p>
<s:form action="changePassword" method="post">
  <p><label><s:text name="general.change.password.old"/> <s:password name="oldPassword"/></label></p>
  <p><label><s:text name="general.change.password.new"/> <s:password name="newPassword"/></label></p>
  <p><label><s:text name="general.change.password.confirmation"/> <s:password name="newPasswordConfirmation"/></label></p>
  <s:submit key="button.save"/>
</s:form>
