<%@ taglib prefix="s" uri="/struts-tags" %>
<h2><s:text name="log.title"/></h2>
<s:form action="log" method="post">
  <label><s:text name="log.level"/> <s:select name="level" list="levels"/></label>
  <s:submit key="button.save"/>
</s:form>
