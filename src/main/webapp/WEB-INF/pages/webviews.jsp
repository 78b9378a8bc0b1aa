<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="general.webviews.title"/></h2>
<s:if test="serverRunning">
  <p><a href="<s:property value='webviewsUrl'/>"><s:text name="general.webviews.link"/></a></p>
</s:if>
<s:else>
  <p><s:text name="general.webviews.not.running"/></p>
</s:else>
