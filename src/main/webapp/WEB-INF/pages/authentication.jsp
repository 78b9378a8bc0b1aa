<%@ taglib prefix="s" uri="/struts-tags" %>
<s:iterator value="validationErrors">
  <p><s:if test="state == -1">warning</s:if><s:else>error</s:else>: <s:property value="title"/> <s:property value="description"/></p>
</s:iterator>
<s:if test="ssoMode != null">
<h2><s:text name="sso.title"/></h2>
<p><s:text name="sso.mode"/>: <s:property value="ssoMode"/></p>
<s:set var="ssoAction" value="authenticationMode == 'cafe' ? 'componentRegistryAuthentication' : 'sso'"/>
<s:form action="%{#ssoAction}" method="post">
<s:if test="authenticationMode == 'cafe'">
  <p><s:text name="authentication.componentregistry.url"/>: <s:property value="componentRegistryUrl"/>,
  <s:text name="authentication.componentregistry.sso.host"/>: <s:property value="ssoBasicHost"/></p>
</s:if><s:else>
  <label><s:text name="sso.authentication.mode"/> <s:select name="authenticationMode" list="#{'ldap':'LDAP','sso':'SSO'}"/></label><br/>
  <label><s:text name="sso.sts.url"/> <s:textfield name="tokenServiceUrl" size="60"/></label><br/>
  <label><s:text name="sso.admin.url"/> <s:textfield name="adminUrl" size="60"/></label><br/>
</s:else>
  <s:if test="advancedSSO">
    <label><s:text name="sso.default.tenant"/> <s:textfield name="defaultTenant"/></label> <s:submit key="sso.basic" method="submitShowBasic"/><br/>
  </s:if>
  <s:else><s:submit key="sso.advanced" method="submitShowAdvanced"/><br/></s:else>
  <label><s:text name="sso.username"/> <s:textfield name="ssoUsername"/></label><br/>
  <label><s:text name="sso.password"/> <s:password name="ssoPassword"/></label><br/>
  <s:if test="ssoMode == 'new'"><s:submit key="sso.register" method="registerSSO"/></s:if>
  <s:else><s:submit key="sso.unregister" method="unregisterSSO"/></s:else>
  <s:if test="unregisterSSOFailed"><s:submit key="sso.delete" method="deleteSSOConfiguration"/></s:if>
</s:form>
<s:if test="ssoMode != 'new'">
<s:form action="%{#ssoAction}" method="post">
  <label><s:text name="sso.group.filter"/> <s:textfield name="groupFilter"/></label> <s:submit key="sso.filter" method="filterSSOGroups"/><br/>
  <label><s:text name="sso.admin.group"/> <s:select name="adminGroup" list="groupList" headerKey="" headerValue="-"/></label><br/>
  <label><s:text name="sso.clock.tolerance"/> <s:textfield name="ssoClockTolerance"/></label><br/>
  <s:submit key="sso.approve" method="approveSSO"/>
</s:form>
</s:if>
<p><a href="authentication!input.action"><s:text name="ldap.title"/></a></p>
</s:if>
<s:else>
<h2><s:text name="ldap.title"/></h2>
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
<p><s:if test="authenticationConfig.action == 'authentication'"><a href="ldapLookup!input.action"><s:text name="ldap.lookup.title"/></a> </s:if><a href="sso!input.action"><s:text name="sso.title"/></a></p>
</s:else>
