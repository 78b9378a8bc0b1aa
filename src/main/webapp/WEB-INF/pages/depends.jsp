<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:text name="depends.text"/></p>
<ul>
  <s:iterator value="dependencyErrors">
    <li><a href="<s:property value='action'/>!input.action"><s:text name="tab.%{name}"/></a></li>
  </s:iterator>
</ul>
