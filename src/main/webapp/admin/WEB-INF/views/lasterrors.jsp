<%@ include file="header.jspf" %>
<%@ page import="com.braterio.logfaces.server.util.LastError" %>
  <h2>Last errors</h2>
  <table class="list">
    <tr><th>Time</th><th>Code</th><th>Error</th><th>Cause</th></tr>
<%	for (Object o : (Collection) params.get("lastErrors")) {
		LastError e = (LastError) o; %>
    <tr>
      <td><%= e.getTimeStamp() %></td>
      <td><%= e.getCode() %></td>
      <td><%= StringEscapeUtils.escapeHtml4(e.getText()) %></td>
      <td><pre><%= e.getThrown() != null ? StringEscapeUtils.escapeHtml4(e.getThrown()) : "" %></pre></td>
    </tr>
<%	} %>
  </table>
  <form method="post" action="resetLastErrors">
    <input type="submit" value="Clear the list">
  </form>
</body>
</html>
