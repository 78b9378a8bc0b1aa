<%@ taglib prefix="s" uri="/struts-tags" %>
<s:iterator value="validationErrors">
  <p>warning: <s:property value="title"/></p>
</s:iterator>
<h2><s:text name="general.componentregistry.title"/></h2>
<s:form action="componentRegistry" method="post">
  <label><s:text name="general.componentregistry.host"/> <s:textfield name="vcoServiceProperties.componentRegistryHost"/></label><br/>
  <label><s:text name="general.componentregistry.url"/> <s:textfield name="vcoServiceProperties.componentRegistryUrl" size="60"/></label><br/>
  <label><s:text name="general.componentregistry.serviceid"/> <s:textfield name="vcoServiceProperties.serviceId" size="40"/></label><br/>
  <s:submit key="button.save"/>
</s:form>
