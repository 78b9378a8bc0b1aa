<%@ taglib prefix="s" uri="/struts-tags" %>
<h3><s:text name="network.address.title"/></h3>
<s:if test="ipAddresses != null">
<s:iterator value="validateConfiguration(null)"><p class="error"><s:property value="title"/></p></s:iterator>
<s:form action="network" method="post">
  <label><s:text name="network.ip.address"/> <s:select name="selectedIp" list="ipAddresses" value="%{selectedIp == null ? adresseIp : selectedIp}" headerKey="-1" headerValue="%{getText('network.ip.none')}"/></label>
  <button type="submit" formaction="networkChangeIP.action"><s:text name="network.dns.lookup"/></button>
  <s:submit key="button.save"/>
</s:form>
<s:if test="dnsNames != null"><ul><s:iterator value="ipAddresses" status="st"><li><s:property/>: <s:property value="dnsNames[#st.index]"/></li></s:iterator></ul></s:if>
<s:form action="networkConfiguration" method="post">
  <label><s:text name="network.dns.name"/> <s:textfield name="DNSName"/></label>
  <s:submit key="button.save"/>
</s:form>
</s:if>
<s:else><p><a href="network!input.action"><s:text name="network.ip.address"/></a>: <s:property value="adresseIp"/> (<s:property value="DNSName"/>)</p></s:else>
<h3><s:text name="network.certificates.title"/></h3>
<table>
  <tr><th><s:text name="network.certificate.alias"/></th><th><s:text name="network.certificate.subject"/></th><th><s:text name="network.certificate.expiry"/></th><th></th></tr>
  <s:iterator value="trustedCertificates">
  <tr><td><s:property value="alias"/></td><td><s:property value="subject"/></td><td><s:date name="expiry" format="yyyy-MM-dd"/></td>
    <td><s:form action="networkCertificateRemove" method="post"><s:hidden name="certificate" value="%{alias}"/><s:submit key="network.certificate.remove"/></s:form></td></tr>
  </s:iterator>
</table>
<s:form action="networkImportFileCertificate" method="post" enctype="multipart/form-data">
  <label><s:text name="network.import.file"/> <s:file name="certificateFile"/></label>
  <s:submit key="network.import"/>
</s:form>
<s:form action="networkImportRemoteCertificate" method="post">
  <label><s:text name="network.import.remote"/> <s:textfield name="remoteServerUrl"/></label>
  <s:submit key="network.import"/>
</s:form>
