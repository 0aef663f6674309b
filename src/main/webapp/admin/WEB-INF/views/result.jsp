<%@ include file="header.jspf" %>
<%@ page import="com.braterio.logfaces.server.admin.Result" %>
<%
	Result result = (Result) params.get("result");
%>
  <p class="<%= result.isError() ? "error" : "info" %>"><%= result.getInfo() %></p>
  <p>
<%	for (int i = 0; i < result.getNofLinks(); i++) {
		String id = result.getId(i);
		if ("restartServer".equals(id)) { %>
    <form class="inline" method="post" action="rest">
      <input type="hidden" name="method" value="control">
      <input type="hidden" name="what" value="restart">
      <input type="submit" value="<%= result.getLinkLabel(i) %>">
    </form>
    then continue on <a href="<%= result.getLink(i) %>"><%= result.getLink(i) %></a>
<%		} else { %>
    <a id="<%= id %>" href="<%= result.getLink(i) %>"><%= result.getLinkLabel(i) %></a>
<%		}
	} %>
  </p>
</body>
</html>
