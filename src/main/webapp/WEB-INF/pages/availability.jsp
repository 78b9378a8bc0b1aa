<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="availability.title"/></h2>
<s:form action="availability" method="post">
  <label><s:text name="availability.server.mode"/> <s:select name="serverMode" list="clusterMap" listKey="value.key" listValue="value.label"/></label>
  <label><s:text name="availability.heartbeat.interval"/> <s:textfield name="heartbeatInterval"/></label>
  <label><s:text name="availability.failover.heartbeats"/> <s:textfield name="failoverHeartbeats"/></label>
  <label><s:text name="availability.active.nodes"/> <s:textfield name="activeNodes"/></label>
  <s:submit key="button.save"/>
</s:form>
<h3><s:text name="availability.nodes"/></h3>
<ul>
  <s:iterator value="clusterNodes">
    <li><s:property value="name"/> <s:property value="address"/> <s:date name="heartbeat" format="yyyy-MM-dd HH:mm:ss"/></li>
  </s:iterator>
</ul>
