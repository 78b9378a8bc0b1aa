<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="ldap.lookup.title"/></h2>
<s:iterator value="validationErrors">
  <p>error: <s:property value="title"/> <s:property value="description"/></p>
</s:iterator>
<s:form action="ldapLookup" method="post">
  <label><s:text name="ldap.user.base"/> <s:textfield name="ldapUserLookupBase"/></label><br/>
  <label><s:text name="ldap.group.base"/> <s:textfield name="ldapGroupLookupBase"/></label><br/>
  <label><s:text name="ldap.admin.group"/> <s:textfield name="VSOAdmin"/></label><br/>
  <s:submit key="button.save"/>
</s:form>
