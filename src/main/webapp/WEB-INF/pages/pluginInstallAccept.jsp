<%@ taglib prefix="s" uri="/struts-tags" %>
<s:if test="eulaText != null">
  <pre><s:property value="eulaText"/></pre>
  <form action="pluginInstall.action" method="post">
    <s:hidden name="tempFile"/><s:hidden name="tempFileName"/>
    <button type="submit" name="cancel" value="false"><s:text name="button.accept"/></button>
    <button type="submit" name="cancel" value="true"><s:text name="button.refuse"/></button>
  </form>
</s:if>
<s:else><s:include value="/WEB-INF/pages/plugins.jsp"/></s:else>
