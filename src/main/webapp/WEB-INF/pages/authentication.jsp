<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="ldap.title"/></h2>
<s:iterator value="validationErrors">
  <p>error: <s:property value="title"/> <s:property value="description"/></p>
</s:iterator>
<s:form action="authentication" method="post">
  <s:hidden name="encPassword"/>
  <label><s:text name="ldap.software"/> <s:select name="ldapSoftware" list="{'OpenLDAP','Active Directory','Sun Java System Directory Server','Novell eDirectory'}"/></label><br/>
  <label><s:text name="ldap.host.primary"/> <s:textfield name="primaryLdapHost"/></label><br/>
  <label><s:text name="ldap.host.secondary"/> <s:textfield name="secondaryLdapHost"/></label><br/>
  <label><s:text name="ldap.port"/> <s:textfield name="ldapPort"/></label>
  (<s:text name="ldap.url"/>: <s:property value="ldapUrl"/>)<br/>
  <label><s:checkbox name="sslBox"/> <s:text name="ldap.ssl"/></label> <s:submit key="button.apply" method="sslBoxChanged"/><br/>
  <label><s:checkbox name="gcBox"/> <s:text name="ldap.gc"/></label> <s:submit key="button.apply" method="gcBoxChanged"/><br/>
  <label><s:text name="ldap.root"/> <s:textfield name="ldapRoot"/></label><br/>
  <label><s:text name="ldap.username"/> <s:textfield name="ldapUsername"/></label><br/>
  <label><s:text name="ldap.password"/> <s:password name="ldapPassword"/></label><br/>
  <label><s:text name="ldap.user.base"/> <s:textfield name="ldapUserLookupBase"/></label>
  <button type="submit" formaction="ldapBrowser.action?objectType=12&amp;paramNameToSet=ldapUserLookupBase"><s:text name="button.browse"/></button><br/>
  <label><s:text name="ldap.group.base"/> <s:textfield name="ldapGroupLookupBase"/></label>
  <button type="submit" formaction="ldapBrowser.action?objectType=12&amp;paramNameToSet=ldapGroupLookupBase"><s:text name="button.browse"/></button><br/>
  <label><s:text name="ldap.admin.group"/> <s:textfield name="VSOAdmin"/></label>
  <button type="submit" formaction="ldapBrowser.action?objectType=1&amp;paramNameToSet=vSOAdmin"><s:text name="button.browse"/></button><br/>
  <label><s:checkbox name="derefBox"/> <s:text name="ldap.deref"/></label><br/>
  <label><s:checkbox name="filterBox"/> <s:text name="ldap.filter"/></label><br/>
  <label><s:text name="ldap.timeout"/> <s:textfield name="ldapTimeout"/></label><br/>
  <s:submit key="button.save"/>
</s:form>
<p><a href="ldapLookup!input.action"><s:text name="ldap.lookup.title"/></a></p>
