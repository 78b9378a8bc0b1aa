<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="vcsa.title"/></h2>
<s:iterator value="validationErrors">
  <p><s:if test="state == 1">ok</s:if><s:else>error</s:else>: <s:property value="title"/>: <s:property value="description"/></p>
</s:iterator>
<s:form action="vcsa" method="post">
  <p><label><s:text name="vcsa.cm.url"/> <s:textfield name="cmUrl" size="50"/></label></p>
  <p><label><s:text name="vcsa.cm.username"/> <s:textfield name="cmUsername"/></label></p>
  <p><label><s:text name="vcsa.cm.password"/> <s:password name="cmPassword"/></label></p>
  <s:submit key="vcsa.lookup" method="lookup"/>
  <s:if test="!certificates.isEmpty()">
    <h3><s:text name="vcsa.certificates"/></h3>
    <ul><s:iterator value="certificates"><li><s:property value="key"/></li></s:iterator></ul>
  </s:if>
  <s:if test="ssoDomains != null && !ssoDomains.isEmpty()">
    <p><label><s:text name="vcsa.sso.domain"/> <s:select name="ssoDomain" list="ssoDomains" headerKey="-1" headerValue="-"/></label>
    <label><s:text name="vcsa.group.filter"/> <s:textfield name="adminGroupFilter"/></label> <s:submit key="vcsa.filter" method="filterGroups"/></p>
    <p><label><s:text name="vcsa.admin.group"/> <s:select name="adminGroup" list="ssoGroupsForDomain" headerKey="-1" headerValue="-"/></label></p>
  </s:if>
  <s:if test="allVcenters != null && !allVcenters.isEmpty()">
    <p><s:text name="vcsa.vcenters"/>: <s:checkboxlist name="selectedVcenters" list="allVcenters"/></p>
  </s:if>
  <p><label><s:checkbox name="importCertificates"/> <s:text name="vcsa.import.certificates"/></label>
  <label><s:checkbox name="configSso"/> <s:text name="vcsa.config.sso"/></label>
  <label><s:checkbox name="configLicensing"/> <s:text name="vcsa.config.licensing"/></label>
  <label><s:checkbox name="configVcPlugin"/> <s:text name="vcsa.config.vcplugin"/></label></p>
  <s:submit key="button.save" method="save"/>
</s:form>
