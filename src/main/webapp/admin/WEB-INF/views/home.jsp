<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List, java.util.Map, com.braterio.logfaces.server.admin.models.MenuItem" %>
<%
	Map params = (Map) request.getAttribute("params");
	List<MenuItem> menu = (List<MenuItem>) params.get("menu");
	String title = "";
%>
<!DOCTYPE html>
<html>
<head>
  <title>logFaces server - administration</title>
  <link rel="stylesheet" href="css/admin.css">
</head>
<body>
  <div class="menu">
<%	for (MenuItem item : menu) {
		if (item.isHeader()) {
			title = item.getTitle();
			continue;
		} %>
    <a class="<%= item.isActive() ? "tab active" : "tab" %>" href="<%= item.getUrl() %>"><%= item.getTitle() %></a>
<%	} %>
    <a class="tab logout" href="logout">Logout</a>
  </div>
  <h1><%= title %></h1>
  <p>Choose a tab to see and change the server's settings.</p>
</body>
</html>
