<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="ldap.browser.title"/></h2>
<s:form action="ldapBrowser" method="post">
  <s:hidden name="ldapSoftware"/><s:hidden name="primaryLdapHost"/><s:hidden name="secondaryLdapHost"/>
  <s:hidden name="ldapPort"/><s:hidden name="sslBox"/><s:hidden name="gcBox"/><s:hidden name="ldapRoot"/>
  <s:hidden name="ldapUsername"/><s:hidden name="encPassword"/><s:hidden name="ldapUserLookupBase"/>
  <s:hidden name="ldapGroupLookupBase"/><s:hidden name="VSOAdmin"/><s:hidden name="derefBox"/>
  <s:hidden name="filterBox"/><s:hidden name="ldapTimeout"/>
  <s:hidden name="paramNameToSet"/><s:hidden name="objectType"/>
  <label><s:text name="ldap.browser.query"/> <s:textfield name="query"/></label> <s:submit key="ldap.browser.search"/>
  <s:if test="query != null && messages.isEmpty()">
    <ul>
      <s:iterator value="ldapElementList">
        <li><label><input type="radio" name="chosenValue" value="<s:property value='dn'/>"/> <s:property value="name"/> (<s:property value="dn"/>)</label></li>
      </s:iterator>
    </ul>
    <button type="submit" name="sub" value="true"><s:text name="ldap.browser.choose"/></button>
  </s:if>
</s:form>
