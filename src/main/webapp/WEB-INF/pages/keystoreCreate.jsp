<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="tab.certificate"/></h2>
<p><a href="miscellaneous!input.action"><s:text name="tab.general"/></a></p>
<s:set var="ck" value="getConfigurationEntry('certificate').configElement"/>
<s:if test="#ck.subject != null">
  <p><s:text name="keystore.subject"/>: <s:property value="#ck.subject"/></p>
  <p><s:text name="keystore.issuer"/>: <s:property value="#ck.issuer"/></p>
  <p><s:text name="keystore.expiry"/>: <s:date name="#ck.expiry" format="yyyy-MM-dd HH:mm"/></p>
</s:if>
<s:else><p><s:text name="keystore.none"/></p></s:else>
<h3><s:text name="keystore.create.title"/></h3>
<s:if test="countries == null"><p><a href="keystoreCreate!input.action"><s:text name="keystore.create.title"/></a></p></s:if>
<s:else><s:form action="keystoreCreate" method="post">
  <label><s:text name="keystore.commonName"/> <s:textfield name="commonName"/></label>
  <label><s:text name="keystore.organization"/> <s:textfield name="organization"/></label>
  <label><s:text name="keystore.organizationalUnit"/> <s:textfield name="organizationalUnit"/></label>
  <label><s:text name="keystore.country"/> <s:select name="selectedCountry" list="countries" listKey="code" listValue="name"/></label>
  <s:submit key="keystore.create.title"/>
</s:form></s:else>
<h3><s:text name="keystore.export.title"/></h3>
<s:if test="exportResult != null"><p><s:property value="exportResult"/></p></s:if>
<s:form action="keystoreExport" method="post">
  <label><s:text name="keystore.password"/> <s:password name="password"/></label>
  <s:submit key="keystore.export.title"/>
</s:form>
<h3><s:text name="keystore.import.title"/></h3>
<s:form action="keystoreImport" method="post" enctype="multipart/form-data">
  <label><s:text name="keystore.file"/> <s:file name="importFile"/></label>
  <label><s:text name="keystore.password"/> <s:password name="importCertPassword"/></label>
  <s:submit key="keystore.import.title"/>
</s:form>
<h3><s:text name="keystore.chain.title"/></h3>
<s:form action="keystoreImportCertificateChain" method="post" enctype="multipart/form-data">
  <label><s:text name="keystore.chain.file"/> <s:file name="importFile"/></label>
  <s:submit key="keystore.chain.title"/>
</s:form>
